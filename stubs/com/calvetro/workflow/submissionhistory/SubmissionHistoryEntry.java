// Stand-in for the workflow application (the host): a run in its submission history, read from the
// run's track file. The format is in the README: an ENTRY line, a TASK line a sub task, then
// START, INFO and FINISH events.
package com.calvetro.workflow.submissionhistory;

import com.calvetro.workflow.Tracking.TrackEventType;
import com.calvetro.workflow.Tracking.TrackInfoType;
import com.calvetro.workflow.tracking.ExecStatus;
import com.calvetro.workflow.tracking.TrackInfo;
import com.calvetro.workflow.tracking.TrackerInfoEntry;
import com.calvetro.workflow.tracking.events.InfoTrackEvent;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker.FilesTask;
import com.calvetro.workflow.tracking.tasks.TaskTracker;
import com.calvetro.workflow.tracking.tasks.WorkflowJobTracker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubmissionHistoryEntry {
	public enum TaskType {
		WorkflowJob, Workflow
	}

	final File trackFile;
	String identifier;
	String taskTemplateId;
	ExecStatus status;
	TaskType taskType;
	WorkflowJobTracker tracker;
	final TrackInfo trackInfo = new TrackInfo();

	public SubmissionHistoryEntry(File trackFile) throws IOException {
		this.trackFile = trackFile;
		Map<String, CMDTaskTracker> tasks = new LinkedHashMap<>();
		Map<String, FilesTask> filesTasks = new LinkedHashMap<>();
		int lineNumber = 0;
		for (String line : Files.readAllLines(trackFile.toPath())) {
			lineNumber++;
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] fields = line.split(" ", 5);
			try {
				switch (fields[0]) {
				case "ENTRY":
					identifier = fields[1];
					taskTemplateId = fields[2];
					status = ExecStatus.valueOf(fields[3]);
					taskType = TaskType.valueOf(fields[4]);
					tracker = new WorkflowJobTracker(taskTemplateId, this);
					continue;
				case "TASK":
					CMDTaskTracker task = new CMDTaskTracker(fields[1], fields[2], tracker);
					tracker.getCmdTasks().add(task);
					tasks.put(fields[1], task);
					continue;
				}
				String message = fields.length > 4 ? fields[4] : "";
				String key = fields[1] + "#" + fields[2];
				TrackerInfoEntry event;
				switch (fields[0]) {
				case "START":
					event = new TrackerInfoEntry(TrackEventType.Start, line, message);
					FilesTask filesTask = tasks.get(fields[1]).new FilesTask(Integer.parseInt(fields[2]), event);
					tasks.get(fields[1]).getCmdTasks().add(filesTask);
					filesTasks.put(key, filesTask);
					break;
				case "INFO":
					event = new InfoTrackEvent(TrackInfoType.valueOf(fields[3]), line, message);
					filesTasks.get(key).getEvents().add(event);
					break;
				case "FINISH":
					event = new TrackerInfoEntry(TrackEventType.Finish, line, message);
					filesTasks.get(key).finish(event, ExecStatus.valueOf(fields[3]));
					break;
				default:
					throw new IllegalArgumentException("unknown event " + fields[0]);
				}
				trackInfo.getTrackerInfoEntries().add(event);
			} catch (RuntimeException e) {
				throw new IOException(trackFile + ":" + lineNumber + ": " + e, e);
			}
		}
	}

	public File getTrackFile() {
		return trackFile;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTaskTemplateId() {
		return taskTemplateId;
	}

	public ExecStatus getStatus() {
		return status;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public TaskTracker getTracker() {
		return tracker;
	}

	public TrackInfo getTrackInfo() {
		return trackInfo;
	}
}
