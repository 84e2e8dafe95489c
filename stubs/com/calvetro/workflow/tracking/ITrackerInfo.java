// Stand-in for the workflow application (the host): one tracked event.
package com.calvetro.workflow.tracking;

public interface ITrackerInfo {
	String getLogMsg();
}
