// Stand-in for the workflow application (the host): the kinds of tracked events.
package com.calvetro.workflow;

public class Tracking {
	public enum TrackEventType {
		Start, Info, Finish
	}

	/** Process: the command line a file task ran; Variable: a "prefix.VAR=value" the run used. */
	public enum TrackInfoType {
		Process, Variable
	}
}
