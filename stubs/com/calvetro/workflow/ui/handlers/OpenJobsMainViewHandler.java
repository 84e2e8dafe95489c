// Stand-in for the workflow application (the host): its job editor, which here prints the job it
// is given.
package com.calvetro.workflow.ui.handlers;

import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.variables.JobVariable;

import org.eclipse.e4.core.di.annotations.Execute;

public class OpenJobsMainViewHandler {

	@Execute
	public void execute(WorkflowJob job) {
		System.out.println("Job editor: " + job.getJobId());
		System.out.println("Description: " + job.getJobDesc().getDesc());
		for (JobVariable variable : job.getVariables()) {
			System.out.println("  " + variable.getName() + " = " + variable.getValue() + " (required: "
					+ variable.isRequired() + ", warning: " + variable.getWarning() + ")");
		}
	}
}
