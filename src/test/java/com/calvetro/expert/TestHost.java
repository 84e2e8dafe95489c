package com.calvetro.expert;

import com.calvetro.workflow.app.HostStart;
import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;
import com.sun.net.httpserver.HttpServer;

import expertserver.ExpertSystemServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What the tests share: the host stand-in's start on stubs/sample.track, made once as the program
 * makes it, the expert system stand-in on a free loopback port, and a user's hands on the dialogs.
 */
public class TestHost {
	public static final Display display = Display.getDefault();
	static HostStart host;

	public static HostStart host() throws Exception {
		if (host == null) {
			host = new HostStart(display, new SubmissionHistoryEntry(new File("stubs/sample.track")));
			host.shell.open();
		}
		return host;
	}

	public static ExpertSystemAPI api() throws Exception {
		return ContextInjectionFactory.make(ExpertSystemAPI.class, host().context);
	}

	/** Tests that talk to the expert system stand-in: it runs on a free loopback port for each test. */
	public abstract static class WithServer {
		protected HttpServer server;

		@BeforeEach
		protected void startServer() throws IOException {
			server = ExpertSystemServer.start(0, new File("stubs/templates.json"));
			System.setProperty(ExpertSystemAPI.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}

		@AfterEach
		protected void stopServer() {
			if (server != null)
				server.stop(0);
		}
	}

	/** Points the client at a loopback port where nothing listens. */
	public static void serverDown() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(ExpertSystemAPI.URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
	}

	/** What the server answers to a GET of this path, as JSON, with the status under "status_code". */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> get(String path) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest
				.newBuilder(URI.create(System.getProperty(ExpertSystemAPI.URL_PROPERTY) + path)).build(),
				HttpResponse.BodyHandlers.ofString());
		Map<String, Object> answer = new ObjectMapper().readValue(response.body(), Map.class);
		answer.put("status_code", response.statusCode());
		return answer;
	}

	/** A request of the sample run, sent with its logs as diagnose sends them. */
	public static DiagnoseRequest sentRequest() throws Exception {
		ExpertSystemAPI api = api();
		DiagnoseRequest request = DiagnoseRequest.create(host().entry, "tester", ExpertSystemAPI.PLUGIN_ID,
				ExpertSystemAPI.PLUGIN_VERSION);
		api.sendRequest(request);
		for (DiagnoseRequestLog log : request.getLogEvents())
			api.sendLog(log);
		return request;
	}

	/** A finished request that the expert system could not identify, holding one recommendation. */
	public static DiagnoseRequest unidentifiedRequest() {
		DiagnoseRequest request = new DiagnoseRequest();
		request.status = DiagnoseRequest.DiagnosticRequestStatus.Finished;
		request.problemClass = DiagnoseRequest.ProblemClass.Unidentified;
		RequestResolution resolution = new RequestResolution();
		resolution.request = request;
		resolution.rank = 1;
		resolution.problemDesc = "bwa stopped with an error the expert system does not know.";
		resolution.resolution = new RecommendationActionTemplate();
		request.addResolution(resolution);
		return request;
	}

	/** Once a dialog of this type is open, hands its shell to the answer, as a user at it would. */
	public static void answer(Class<?> dialogType, Consumer<Shell> answer) {
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (dialogType.isInstance(shell.getData()) && shell.isVisible()) {
						answer.accept(shell);
						return;
					}
				display.timerExec(50, this);
			}
		});
	}

	/** Presses the button with this text (a check box is ticked). */
	public static void press(Composite root, String text) {
		for (Control control : controls(root))
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				if ((control.getStyle() & SWT.CHECK) != 0)
					((Button) control).setSelection(true);
				control.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + text);
	}

	public static List<Control> controls(Composite root) {
		List<Control> all = new ArrayList<>();
		for (Control child : root.getChildren()) {
			all.add(child);
			if (child instanceof Composite)
				all.addAll(controls((Composite) child));
		}
		return all;
	}

	/** The texts of the labels and links below root. */
	public static List<String> texts(Composite root) {
		List<String> texts = new ArrayList<>();
		for (Control control : controls(root))
			if (control instanceof Label)
				texts.add(((Label) control).getText());
			else if (control instanceof Hyperlink)
				texts.add(((Hyperlink) control).getText());
		return texts;
	}

	/** Runs what waits in the event queue. */
	public static void flush() {
		while (display.readAndDispatch())
			;
	}
}
