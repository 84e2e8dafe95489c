// Stand-in for the workflow application (the host): the workflow manager it hands to its plug-ins.
package com.calvetro.workflow.manager;

public class WorkflowManager implements IWorkflowManager {
	final JobsCatalog catalog = new JobsCatalog();

	@Override
	public JobsCatalog getJobsCatalog() {
		return catalog;
	}
}
