// Stand-in for the workflow application (the host): every event of a run, in the order tracked.
package com.calvetro.workflow.tracking;

import java.util.ArrayList;
import java.util.List;

public class TrackInfo {
	final List<ITrackerInfo> entries = new ArrayList<>();

	public List<ITrackerInfo> getTrackerInfoEntries() {
		return entries;
	}

	public String getLogMsg(ITrackerInfo event) {
		return event.getLogMsg();
	}
}
