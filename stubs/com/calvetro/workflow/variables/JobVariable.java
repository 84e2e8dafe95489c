// Stand-in for the workflow application (the host): one variable of a job.
package com.calvetro.workflow.variables;

import com.calvetro.workflow.descriptors.VariableDescriptor.VariableRole;

public class JobVariable {
	final String name;
	String value;
	boolean required;
	String warning;

	public JobVariable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	/** A variable whose name starts with OUTPUT is an output of the job. */
	public VariableRole getDescVarRole() {
		return name.startsWith("OUTPUT") ? VariableRole.Output : VariableRole.Input;
	}
}
