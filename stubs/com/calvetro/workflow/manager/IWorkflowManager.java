// Stand-in for the workflow application (the host): its workflow manager and jobs catalog.
package com.calvetro.workflow.manager;

import com.calvetro.workflow.WorkflowJob;

public interface IWorkflowManager {
	class JobsCatalog {
		/** Makes a new job of the tool with this descriptor id. */
		public WorkflowJob createJobInstanceById(String toolDescriptorId) {
			return new WorkflowJob("Job of the tool " + toolDescriptorId);
		}
	}

	JobsCatalog getJobsCatalog();
}
