// Stand-in for the workflow application (the host): the base of its task trackers.
package com.calvetro.workflow.tracking.tasks;

public abstract class TaskTracker {
	final String taskId;
	final TaskTracker parent;

	protected TaskTracker(String taskId, TaskTracker parent) {
		this.taskId = taskId;
		this.parent = parent;
	}

	public String getTaskId() {
		return taskId;
	}

	/** The tracker this one belongs to; null for the tracker of a whole run. */
	public TaskTracker getTracker() {
		return parent;
	}
}
