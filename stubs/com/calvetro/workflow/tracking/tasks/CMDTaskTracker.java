// Stand-in for the workflow application (the host): the tracker of one sub task, one FilesTask a
// file index.
package com.calvetro.workflow.tracking.tasks;

import com.calvetro.workflow.tracking.ExecStatus;
import com.calvetro.workflow.tracking.ITrackerInfo;
import com.calvetro.workflow.tracking.TrackerInfoEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CMDTaskTracker extends TaskTracker {

	/** The run of a sub task on one file: its start event, the events between, its finish event. */
	public class FilesTask {
		public final int index;
		TrackerInfoEntry startEvent;
		final List<ITrackerInfo> events = new ArrayList<>();
		TrackerInfoEntry finishEvent;
		ExecStatus status = ExecStatus.Running;

		public FilesTask(int index, TrackerInfoEntry startEvent) {
			this.index = index;
			this.startEvent = startEvent;
		}

		public void finish(TrackerInfoEntry finishEvent, ExecStatus status) {
			this.finishEvent = finishEvent;
			this.status = status;
		}

		public ExecStatus getStatus() {
			return status;
		}

		public TrackerInfoEntry getStartEvent() {
			return startEvent;
		}

		public List<ITrackerInfo> getEvents() {
			return events;
		}

		public TrackerInfoEntry getFinshEvent() {
			return finishEvent;
		}

		public Object[] toTreeList() {
			return events.toArray();
		}

		public CMDTaskTracker getCMDTaskTracker() {
			return CMDTaskTracker.this;
		}

		public String getTitle() {
			return "File " + index + ": " + startEvent.getLogMsg();
		}

		/** The messages of its events, one a line. */
		public String getLog() {
			List<ITrackerInfo> all = new ArrayList<>();
			all.add(startEvent);
			all.addAll(events);
			if (finishEvent != null)
				all.add(finishEvent);
			return all.stream().map(ITrackerInfo::getLogMsg).collect(Collectors.joining("\n"));
		}
	}

	final String varKey;
	final List<FilesTask> filesTasks = new ArrayList<>();

	public CMDTaskTracker(String taskId, String varKey, WorkflowJobTracker parent) {
		super(taskId, parent);
		this.varKey = varKey;
	}

	public String getVarKey() {
		return varKey;
	}

	public List<FilesTask> getCmdTasks() {
		return filesTasks;
	}

	public int nOfTasks() {
		return filesTasks.size();
	}

	/** Failed if a file task failed, else Canceled if one was, else Running if one runs, else Finished. */
	public ExecStatus getStatus() {
		for (ExecStatus status : new ExecStatus[] { ExecStatus.Failed, ExecStatus.Canceled, ExecStatus.Running })
			for (FilesTask filesTask : filesTasks)
				if (filesTask.status == status)
					return status;
		return ExecStatus.Finished;
	}
}
