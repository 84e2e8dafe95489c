// Stand-in for the workflow application (the host): the status of a run or of a part of it.
package com.calvetro.workflow.tracking;

public enum ExecStatus {
	Finished, Failed, Running, Warning, Paused, Canceled, Unknown
}
