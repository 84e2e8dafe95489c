/*
 * Sends a run to the expert system server and reads back its diagnosis, using a JAX-RS client with
 * Jackson. diagnose asks for consent, builds a DiagnoseRequest, then posts the request and each of
 * its logs in turn on a worker thread under a progress dialog. Afterwards it puts the request into
 * the application context as "activeDiagnoseRequest" and opens the Expert System view.
 * updateRequestStatus refreshes a request and, once it is Finished, pages through its resolutions.
 * Every exchange goes through target, call and read: an unreachable server becomes
 * NoAPIConnection, and a wrong status or unreadable body becomes APIError.
 */
package com.calvetro.expert;

import com.calvetro.expert.ui.handlers.OpenExpertSystemViewViewHandler;
import com.calvetro.workflow.expert.IExpertSystemAPI;
import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * The plug-in's client of the expert system server. The server's base URL is the system property
 * expert.system.url, read on every call.
 */
@Creatable
@Singleton
public class ExpertSystemAPI implements IExpertSystemAPI {

	/** The server answered an error status, or an answer that does not parse. */
	public static class APIError extends Exception {
		public APIError(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** The server cannot be reached. */
	public static class NoAPIConnection extends Exception {
		public NoAPIConnection(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static final String URL_PROPERTY = "expert.system.url";
	public static final String DEFAULT_URL = "http://localhost:8000/";
	// The plug-in's id and its Bundle-Version in META-INF/MANIFEST.MF.
	static final String PLUGIN_ID = "com.calvetro.expert";
	static final String PLUGIN_VERSION = "1.0.0";

	@Inject MApplication application;
	@Inject @Optional @Named(IServiceConstants.ACTIVE_SHELL) Shell activeShell;

	final ExpertSystemManager manager = new ExpertSystemManager();
	final Client client;

	public ExpertSystemAPI() {
		// These fields are static, so each ExpertSystemAPI that is constructed replaces the
		// manager seen by DiagnoseRequest and RequestResolution with its own.
		DiagnoseRequest.manager = manager;
		RequestResolution.manager = manager;
		// With this setting, JSON fields from the server that have no matching Java property are
		// skipped instead of failing the read.
		final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The ContextResolver makes the Jackson provider use the mapper above for every type it
		// reads or writes.
		client = ClientBuilder.newClient().register(MultiPartFeature.class).register(JacksonFeature.class)
				.register(new ContextResolver<ObjectMapper>() {
					@Override
					public ObjectMapper getContext(Class<?> type) {
						return mapper;
					}
				});
	}

	/**
	 * Sends the run to the expert system once the user agreed to the privacy terms, then shows the
	 * request in the Expert System view. A user cancel stops the upload and shows nothing.
	 */
	@Override
	public void diagnose(SubmissionHistoryEntry entry) {
		ExpertSystemDataPrivacyDialog privacyDialog = new ExpertSystemDataPrivacyDialog(activeShell);
		privacyDialog.open();
		// A refusal returns before anything is sent.
		if (!privacyDialog.getUserSelection())
			return;

		final DiagnoseRequest request = DiagnoseRequest.create(entry, System.getProperty("user.name"), PLUGIN_ID,
				PLUGIN_VERSION);
		// The anonymous Runnable can only capture effectively final locals, so a one-element array
		// carries its failure back to this thread.
		final Exception[] error = new Exception[1];
		CancelableRunnableWithProgress upload = new CancelableRunnableWithProgress(new Runnable() {
			@Override
			public void run() {
				try {
					sendRequest(request);
					for (DiagnoseRequestLog log : request.getLogEvents()) {
						// The loop stops between logs once the worker is interrupted. A request
						// already posted keeps only the logs sent so far.
						if (Thread.currentThread().isInterrupted())
							return;
						sendLog(log);
					}
				} catch (APIError | NoAPIConnection e) {
					error[0] = e;
				}
			}
		});
		try {
			// fork=true runs the upload off the UI thread, and cancelable=true shows a Cancel
			// button. run returns only when the runnable has ended.
			new ProgressMonitorDialog(activeShell).run(true, true, upload);
		} catch (InvocationTargetException | InterruptedException e) {
			error[0] = e;
		}
		// Cancel is checked before the error, so a canceled upload shows neither an error dialog
		// nor the view, even when a failure was recorded.
		if (upload.isCanceled())
			return;
		if (error[0] != null) {
			MessageDialog.openError(activeShell, "Expert System",
					"The run could not be sent to the expert system: " + error[0].getMessage());
			return;
		}
		// The key is set before the handler runs, so the view opened by the handler can find this
		// request in the context.
		application.getContext().set("activeDiagnoseRequest", request);
		ContextInjectionFactory.invoke(new OpenExpertSystemViewViewHandler(), Execute.class, application.getContext());
	}

	/** Posts the request; it takes its id and status from the answer. */
	void sendRequest(DiagnoseRequest request) throws APIError, NoAPIConnection {
		// Only 201 Created is accepted. Any other status, for example 400, becomes an APIError
		// carrying the body text.
		DiagnoseRequest stored = read(call(target("requests/").request(MediaType.APPLICATION_JSON_TYPE)
				.buildPost(request.asEntity())), Response.Status.CREATED, new GenericType<DiagnoseRequest>() {});
		request.id = stored.id;
		request.status = stored.status;
		// The request is registered with the manager only after the server has given it an id.
		manager.addRequest(request);
	}

	void sendLog(DiagnoseRequestLog log) throws APIError, NoAPIConnection {
		// Each log is its own POST, so a request with n logs costs n+1 round trips.
		DiagnoseRequestLog stored = read(call(target("logs/").request(MediaType.APPLICATION_JSON_TYPE)
				.buildPost(Entity.json(log))), Response.Status.CREATED, new GenericType<DiagnoseRequestLog>() {});
		log.id = stored.id;
	}

	/**
	 * Reads the request's status, problem class and resolution ids; once it is Finished, replaces
	 * its resolutions with those the server holds, in rank order.
	 */
	public void updateRequestStatus(DiagnoseRequest request, IProgressMonitor monitor) throws APIError, NoAPIConnection {
		monitor.subTask("Reading request #" + request.getId());
		// The request is registered before the read, so the manager holds it even when the read
		// below fails.
		manager.addRequest(request);
		// The trailing slash is part of the path. An id the server does not know, such as 99,
		// answers a status other than 200 and so gives an APIError.
		DiagnoseRequest stored = read(call(target("requests/" + request.getId() + "/")
				.request(MediaType.APPLICATION_JSON_TYPE).buildGet()), Response.Status.OK,
				new GenericType<DiagnoseRequest>() {});
		request.status = stored.status;
		request.problemClass = stored.problemClass;
		// When the request is not Finished, it keeps the resolutions exactly as this answer gives
		// them.
		request.resolutions = stored.resolutions;
		if (request.status != DiagnoseRequest.DiagnosticRequestStatus.Finished)
			return;

		monitor.subTask("Reading the resolutions of request #" + request.getId());
		ArrayList<RequestResolution> resolutions = new ArrayList<RequestResolution>();
		// The first page is filtered by request id. Later pages come from the server's own next
		// links.
		WebTarget page = target("resolutions/").queryParam("request", request.getId());
		while (page != null) {
			APIPaggeResult<RequestResolution> result = read(call(page.request(MediaType.APPLICATION_JSON_TYPE).buildGet()),
					Response.Status.OK, new GenericType<APIPaggeResult<RequestResolution>>() {});
			resolutions.addAll(result.results);
			// next is taken as a full URL, so the base URL property is not applied again. A null
			// next ends the loop; for example, four resolutions on two pages take two GETs.
			page = result.next == null ? null : client.target(result.next);
		}
		// List.sort is stable, so resolutions with equal rank keep the server's order.
		resolutions.sort(Comparator.comparingInt(RequestResolution::getRank));
		// Clearing first means a repeated update does not duplicate resolutions.
		request.clearResolutionsObjects();
		for (RequestResolution resolution : resolutions)
			request.addResolution(resolution);
	}

	WebTarget target(String path) {
		return client.target(System.getProperty(URL_PROPERTY, DEFAULT_URL)).path(path);
	}

	private Response call(Invocation invocation) throws NoAPIConnection {
		try {
			return invocation.invoke();
		} catch (ProcessingException e) {
			// invoke throws ProcessingException when no answer arrives, for example when the
			// connection is refused.
			throw new NoAPIConnection("The expert system can not be reached: " + e.getMessage(), e);
		}
	}

	private <T> T read(Response response, Response.Status expected, GenericType<T> type) throws APIError {
		try {
			if (response.getStatus() != expected.getStatusCode())
				throw new APIError("The expert system answered " + response.getStatus() + " "
						+ response.readEntity(String.class), null);
			return response.readEntity(type);
		} catch (ProcessingException | WebApplicationException e) {
			throw new APIError("The expert system's answer can not be read: " + e.getMessage(), e);
		} finally {
			// The response is closed on every path, including after a successful readEntity.
			response.close();
		}
	}
}
