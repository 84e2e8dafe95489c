// Stand-in for the workflow application (the host): the tracker of a workflow run.
package com.calvetro.workflow.tracking.tasks;

public class WorkflowTracker extends TaskTracker {
	public WorkflowTracker(String taskId) {
		super(taskId, null);
	}
}
