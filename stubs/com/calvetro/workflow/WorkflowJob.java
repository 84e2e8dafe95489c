// Stand-in for the workflow application (the host): a job made from a tool, with its variables.
package com.calvetro.workflow;

import com.calvetro.workflow.variables.JobVariable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowJob {
	public static class JobDesc {
		String desc;

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
	}

	String jobId;
	final JobDesc jobDesc = new JobDesc();
	final Map<String, JobVariable> variables = new LinkedHashMap<>();

	public WorkflowJob(String desc) {
		jobDesc.desc = desc;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public JobDesc getJobDesc() {
		return jobDesc;
	}

	/** A variable comes into being when it is first asked for. */
	public JobVariable getVariable(String name) {
		return variables.computeIfAbsent(name, JobVariable::new);
	}

	public Collection<JobVariable> getVariables() {
		return variables.values();
	}

	public void setValue(String name, String value) {
		getVariable(name).setValue(value);
	}

	public String getValue(String name) {
		return getVariable(name).getValue();
	}

	public static void createPrevoiusJobNameVar(WorkflowJob job) {
		job.setValue("PREVIOUS_JOB_NAME", "");
		job.setValue("PREVIOUS_JOB_RESTART", "0");
	}
}
