// Stand-in for the workflow application (the host): the role of a job variable.
package com.calvetro.workflow.descriptors;

public class VariableDescriptor {
	public enum VariableRole {
		Input, Output
	}
}
