/*
 * Drives ExpertSystemAPI against the expert system server that WithServer starts afresh for each
 * test. Modal dialogs are answered by TestHost.answer callbacks, which fire from the dialog's own
 * event loop while diagnose is blocked in open. The tests cover consent, refusal and an
 * unreachable server for diagnose, plus paging and errors for updateRequestStatus.
 */
package com.calvetro.expert;

import static com.calvetro.expert.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.expert.ExpertSystemAPI.APIError;
import com.calvetro.expert.ExpertSystemAPI.NoAPIConnection;
import com.calvetro.workflow.expert.IExpertSystemAPI;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(2)
class ExpertSystemAPITest extends WithServer {
	/** diagnose, as the host calls it, through the addon's binding of IExpertSystemAPI. */
	void diagnose() throws Exception {
		ContextInjectionFactory.make(IExpertSystemAPI.class, host().context).diagnose(host().entry);
	}

	@Test
	@SuppressWarnings("unchecked")
	void diagnoseWithConsentSendsTheRequestAndItsLogs() throws Exception {
		// The answer must be registered before diagnose, because the dialog's open blocks until
		// the dialog closes.
		answer(ExpertSystemDataPrivacyDialog.class, shell -> {
			// The box is ticked before OK; without the tick, OK keeps the dialog open.
			press(shell, "I agree to the Terms and Conditions and Privacy Policy.");
			press(shell, "OK");
		});
		diagnose();
		flush();

		DiagnoseRequest shown = (DiagnoseRequest) host().context.get("activeDiagnoseRequest");
		// The server is new for each test, so the first request posted gets id 1.
		assertEquals(1, shown.getId());
		Map<String, Object> stored = get("requests/1/");
		assertEquals("align-and-count", stored.get("task_id"));
		assertEquals("Failed", stored.get("task_status"));
		List<Map<String, Object>> logs = (List<Map<String, Object>>) stored.get("logs");
		// The canceled file task gives no log.
		assertEquals(List.of("trim_reads", "bwa_align"), logs.stream().map(log -> log.get("sub_task_id")).toList());
		// trim_reads succeeded and bwa_align failed, in the order the logs were posted.
		assertEquals(List.of(false, true), logs.stream().map(log -> log.get("failed")).toList());
		assertEquals(List.of(1, 1), logs.stream().map(log -> log.get("request")).toList());
	}

	@Test
	void theUploadLeavesNoWorkerThreadBehind() throws Exception {
		Thread[] worker = new Thread[1];
		// The runnable is run directly with no dialog; the lambda records the thread that ran it.
		new CancelableRunnableWithProgress(() -> worker[0] = Thread.currentThread()).run(new NullProgressMonitor());
		// join waits at most five seconds, so a thread left running fails the assertion instead of
		// hanging the test.
		worker[0].join(5000);
		assertFalse(worker[0].isAlive());
	}

	@Test
	void refusedConsentSendsNothing() throws Exception {
		answer(ExpertSystemDataPrivacyDialog.class, shell -> press(shell, "Cancel"));
		diagnose();

		// Nothing was posted, so request 1 is unknown to the server.
		assertEquals(404, get("requests/1/").get("status_code"));
	}

	@Test
	void unreachableServerIsShownInAnErrorDialog() throws Exception {
		// This must come before diagnose, because target reads the URL property at each call.
		serverDown();
		String[] message = new String[1];
		answer(ExpertSystemDataPrivacyDialog.class, shell -> {
			press(shell, "I agree to the Terms and Conditions and Privacy Policy.");
			press(shell, "OK");
		});
		answer(MessageDialog.class, shell -> {
			message[0] = String.join("\n", texts(shell));
			press(shell, "OK");
		});
		diagnose();

		// This text comes from call's NoAPIConnection, shown through error[0].getMessage().
		assertTrue(message[0].contains("The expert system can not be reached"), message[0]);
	}

	@Test
	void updateRequestStatusReadsEveryResolutionInRankOrder() throws Exception {
		DiagnoseRequest request = sentRequest();
		api().updateRequestStatus(request, new NullProgressMonitor());

		assertEquals(DiagnoseRequest.DiagnosticRequestStatus.Finished, request.getStatus());
		assertEquals(DiagnoseRequest.ProblemClass.IdentifiedResolved, request.getProblemClass());
		RequestResolution[] resolutions = request.getResolutions();
		// Four resolutions come on two pages of the server.
		assertEquals(4, resolutions.length);
		// The ranks arrive from two pages and come back sorted ascending.
		assertEquals(List.of(1, 2, 3, 4), List.of(resolutions).stream().map(RequestResolution::getRank).toList());
		assertInstanceOf(RecommendationActionTemplate.class, resolutions[0].getResolutionTemplate());
		assertEquals(2, ((QAResolution) resolutions[1].getResolutionTemplate()).getQAPosts().size());
		Task task = (Task) ((TaskResolutionActionTemplate) resolutions[2].getResolutionTemplate()).task;
		assertEquals("bwa_mem", task.tool_descriptor);
		assertTrue(task.variable_paramaters.get(0).required);
		Workflow workflow = (Workflow) ((TaskResolutionActionTemplate) resolutions[3].getResolutionTemplate()).task;
		assertInstanceOf(Task.class, workflow.tasks.get(1));
		// Each resolution must point back to the same request object that was updated.
		for (RequestResolution resolution : resolutions)
			assertSame(request, resolution.getRequest());
	}

	@Test
	void unreachableServerGivesNoAPIConnection() throws Exception {
		serverDown();
		DiagnoseRequest request = new DiagnoseRequest();
		request.id = 1;
		// The id is irrelevant here: with no listener, invoke fails and call turns the failure
		// into NoAPIConnection.
		assertThrows(NoAPIConnection.class, () -> api().updateRequestStatus(request, new NullProgressMonitor()));
	}

	@Test
	void unknownRequestGivesAPIError() throws Exception {
		DiagnoseRequest request = new DiagnoseRequest();
		request.id = 99;
		// Id 99 was never posted, so the GET answers something other than 200.
		assertThrows(APIError.class, () -> api().updateRequestStatus(request, new NullProgressMonitor()));
	}
}
