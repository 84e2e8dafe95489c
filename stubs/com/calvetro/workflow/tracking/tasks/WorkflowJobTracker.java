// Stand-in for the workflow application (the host): the tracker of a job run, one CMDTaskTracker a
// sub task.
package com.calvetro.workflow.tracking.tasks;

import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;

import java.util.ArrayList;
import java.util.List;

public class WorkflowJobTracker extends TaskTracker {
	final SubmissionHistoryEntry entry;
	final List<CMDTaskTracker> cmdTasks = new ArrayList<>();

	public WorkflowJobTracker(String taskId, SubmissionHistoryEntry entry) {
		super(taskId, null);
		this.entry = entry;
	}

	public List<CMDTaskTracker> getCmdTasks() {
		return cmdTasks;
	}

	public int nOfTasks() {
		return cmdTasks.size();
	}

	public SubmissionHistoryEntry getSubmissionHistoryEntry() {
		return entry;
	}
}
