// Stand-in for the workflow application (the host): one line of a track file.
package com.calvetro.workflow.tracking;

import com.calvetro.workflow.Tracking.TrackEventType;

public class TrackerInfoEntry implements ITrackerInfo {
	final TrackEventType eventType;
	final String eventLine;
	final String logMsg;

	public TrackerInfoEntry(TrackEventType eventType, String eventLine, String logMsg) {
		this.eventType = eventType;
		this.eventLine = eventLine;
		this.logMsg = logMsg;
	}

	public TrackEventType getEventtype() {
		return eventType;
	}

	public String getEventLine() {
		return eventLine;
	}

	@Override
	public String getLogMsg() {
		return logMsg;
	}

	@Override
	public String toString() {
		return eventLine;
	}
}
