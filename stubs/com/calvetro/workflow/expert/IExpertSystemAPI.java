// Stand-in for the workflow application (the host): its entry to the expert system.
package com.calvetro.workflow.expert;

import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;

public interface IExpertSystemAPI {
	/** Hands a finished or failed run to the expert system. */
	void diagnose(SubmissionHistoryEntry entry);
}
