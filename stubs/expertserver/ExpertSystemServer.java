// Stand-in for the expert system server: a small HTTP server on loopback that keeps requests and
// logs in memory and diagnoses a request, each time it is read, from a JSON file of resolution
// templates. Start: ExpertSystemServer <port> <templates file>.
package expertserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class ExpertSystemServer {
	static final int PAGE_SIZE = 3;
	static final String[] REQUEST_FIELDS = { "task_id", "entry_id", "task_status", "task_type", "user", "app",
			"app_version" };

	final List<Map<String, Object>> templates;
	final Map<Integer, Map<String, Object>> requests = new LinkedHashMap<>();
	final List<Map<String, Object>> logs = new ArrayList<>();
	/** A resolution keeps its id while the log and template that gave it stay: key "log id/template id". */
	final Map<String, Map<String, Object>> resolutions = new LinkedHashMap<>();

	public ExpertSystemServer(List<Map<String, Object>> templates) {
		this.templates = templates;
	}

	public static HttpServer start(int port, File templatesFile) throws IOException {
		List<Map<String, Object>> templates = new ObjectMapper().readValue(templatesFile,
				new TypeReference<List<Map<String, Object>>>() {});
		ResourceConfig config = new ResourceConfig().register(new ExpertSystemServer(templates))
				.register(MultiPartFeature.class).register(JacksonFeature.class);
		return JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Expert system stand-in listening on http://127.0.0.1:" + args[0] + "/");
	}

	@POST
	@Path("requests")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public synchronized Response createRequest(FormDataMultiPart form) {
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("id", requests.size() + 1);
		for (String field : REQUEST_FIELDS)
			request.put(field, form.getField(field) == null ? null : form.getField(field).getValue());
		request.put("status", 1);
		request.put("problem_class", null);
		request.put("resolutions", new ArrayList<Integer>());
		request.put("logs", new ArrayList<Map<String, Object>>());
		requests.put((Integer) request.get("id"), request);
		return Response.status(Response.Status.CREATED).entity(request).build();
	}

	@POST
	@Path("logs")
	@Consumes(MediaType.APPLICATION_JSON)
	public synchronized Response createLog(Map<String, Object> log) {
		Map<String, Object> request = requests.get(log.get("request"));
		if (request == null)
			return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("request", "unknown request")).build();
		log.put("id", logs.size() + 1);
		logs.add(log);
		requestLogs(request).add(log);
		return Response.status(Response.Status.CREATED).entity(log).build();
	}

	@GET
	@Path("requests/{id}")
	public synchronized Response getRequest(@PathParam("id") int id) {
		Map<String, Object> request = requests.get(id);
		if (request == null)
			return Response.status(Response.Status.NOT_FOUND).entity(Map.of("detail", "Not found.")).build();
		List<Integer> ids = new ArrayList<>();
		for (Map<String, Object> resolution : diagnose(request))
			ids.add((Integer) resolution.get("id"));
		request.put("resolutions", ids);
		request.put("status", 3);
		request.put("problem_class", ids.isEmpty() ? "UI" : "IR");
		return Response.ok(request).build();
	}

	@GET
	@Path("resolutions")
	public synchronized Response getResolutions(@QueryParam("request") int id, @QueryParam("page") Integer page,
			@Context UriInfo uri) {
		Map<String, Object> request = requests.get(id);
		List<Map<String, Object>> all = request == null ? List.of() : diagnose(request);
		int number = page == null ? 1 : page;
		int from = Math.min(all.size(), (number - 1) * PAGE_SIZE), to = Math.min(all.size(), from + PAGE_SIZE);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("count", all.size());
		result.put("next", to < all.size() ? uri.getRequestUriBuilder().replaceQueryParam("page", number + 1).build() : null);
		result.put("previous", number > 1 ? uri.getRequestUriBuilder().replaceQueryParam("page", number - 1).build() : null);
		result.put("results", all.subList(from, to));
		return Response.ok(result).build();
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> requestLogs(Map<String, Object> request) {
		return (List<Map<String, Object>>) request.get("logs");
	}

	/** One resolution for each failed log of the request and each template of the log's sub task, by rank. */
	List<Map<String, Object>> diagnose(Map<String, Object> request) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> log : requestLogs(request)) {
			if (!Boolean.TRUE.equals(log.get("failed")))
				continue;
			for (Map<String, Object> template : templates) {
				if (!Objects.equals(template.get("sub_task_id"), log.get("sub_task_id")))
					continue;
				found.add(resolutions.computeIfAbsent(log.get("id") + "/" + template.get("id"), key -> {
					Map<String, Object> resolution = new LinkedHashMap<>();
					resolution.put("id", resolutions.size() + 1);
					resolution.put("rank", template.get("template_rank"));
					resolution.put("problem_desc", template.get("problem_desc"));
					resolution.put("request", request.get("id"));
					resolution.put("resolution", template);
					return resolution;
				}));
			}
		}
		found.sort(Comparator.comparingInt(resolution -> ((Number) resolution.get("rank")).intValue()));
		return found;
	}
}
