// Stand-in for the workflow application (the host): an Info event of a track file.
package com.calvetro.workflow.tracking.events;

import com.calvetro.workflow.Tracking.TrackEventType;
import com.calvetro.workflow.Tracking.TrackInfoType;
import com.calvetro.workflow.tracking.TrackerInfoEntry;

public class InfoTrackEvent extends TrackerInfoEntry {
	final TrackInfoType infoType;

	public InfoTrackEvent(TrackInfoType infoType, String eventLine, String logMsg) {
		super(TrackEventType.Info, eventLine, logMsg);
		this.infoType = infoType;
	}

	public TrackInfoType getInfoType() {
		return infoType;
	}
}
