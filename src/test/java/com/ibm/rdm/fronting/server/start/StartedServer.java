package com.ibm.rdm.fronting.server.start;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * The server started once per test JVM, for the tests that call its services: {@link RRSServer}
 * runs in a process of its own on a free port (a copy of 037_server/conf whose addresses name
 * it, passed as rrs.conf.dir) with a fresh data folder (rrs.data.dir), the repository is set
 * up as an administrator does it and the sample project as the functional user does it
 * (projectAreaInit). Its output is in {@link #log()}; the process ends with the JVM.
 * <p>
 * Calls: {@link #call(String, String, String)} (and the shorthands {@link #alice}, {@link #admin})
 * sign in by Basic authentication (users of 037_server/conf/jts, password = name);
 * {@link #signed(String, String)} signs by OAuth as the trusted consumer of the storage server
 * with no token, so the call acts as the consumer's functional user (who gets past the licence
 * check). Every call names itself a programmatic one (X-Requested-With), follows no redirect and
 * sends no cookie.
 */
public final class StartedServer {

	/** The project area of 037_server/conf/jts that alice, bob and admin are members of. */
	public static final String PROJECT_AREA_ID = "_sampleProjectArea";

	/**
	 * Overridden by the system property rrs.test.conf; a relative path is taken from the working
	 * directory.
	 */
	private static final String CONF = System.getProperty("rrs.test.conf", "037_server/conf");
	private static final long START_TIMEOUT_MS = 120000;
	/** The process template a project area is initialised with (the server applies its Base project template). */
	private static final String PROCESS_TEMPLATE_ID = "rdm.process";

	/** The header that names the project a new resource is created in. */
	public static final String OWNING_CONTEXT = "net.galbenia.jfs.owning-context";

	/**
	 * Read and set only inside the synchronized get().
	 */
	private static StartedServer instance;

	private final Path home;
	private final Process process;
	private final String frontSide;
	private final String jts;
	private final OAuthConsumerProperties consumer;
	private final DefaultHttpClient client;
	/**
	 * Filled once by initializeProject before any test gets the instance; only read afterwards.
	 */
	private final Map<String, String> types = new HashMap<String, String>();

	/** The started and set up server (started by the first caller). */
	public static synchronized StartedServer get() {
		// If the start throws, instance stays null and the next caller tries a whole new start.
		if (instance == null) {
			try {
				instance = new StartedServer();
			} catch (Exception e) {
				throw new IllegalStateException("The server did not start", e);
			}
		}
		return instance;
	}

	private StartedServer() throws Exception {
		// Configuration, data and log all live here; stop() deletes it unless rrs.test.keep is
		// set.
		home = Files.createTempDirectory("rrs-test");
		Path conf = home.resolve("conf");
		copy(new File(CONF).getAbsoluteFile().toPath(), conf);
		int port = freePort();
		Properties fronting = load(conf.resolve("rm/fronting.properties"));
		URI configuredFrontSide = URI.create(fronting.getProperty("com.ibm.rdm.fronting.server.RDMFrontsideURL"));
		URI configuredJts = URI.create(fronting.getProperty("com.ibm.rdm.fronting.server.serverBaseUrl"));
		// the storage server is served beside the server, on its host and port
		String authority = configuredFrontSide.getHost() + ":" + port;
		// every address of the settings that names the configured port names the free one
		try (Stream<Path> files = Files.walk(conf.resolve("rm"))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties")
					|| f.toString().endsWith(".rdf"))::iterator) {
				// ISO-8859-1 maps every byte to one char and back, so bytes outside ASCII survive
				// the rewrite unchanged.
				String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
				// (and the recent comments feed's worker runs every second instead of every five minutes)
				text = text.replace(configuredFrontSide.getRawAuthority(), authority)
						.replaceAll("(RDMRecentCommentsUpdate\\.interval)=\\d+", "$1=1000");
				Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		frontSide = configuredFrontSide.getScheme() + "://" + authority + configuredFrontSide.getRawPath();
		// The storage server keeps its configured scheme and path but always gets the front side's
		// host and the free port.
		jts = configuredJts.getScheme() + "://" + authority + configuredJts.getRawPath();
		Properties consumers = load(conf.resolve("jts/consumers.properties"));
		// The first name of the comma-separated consumers list is the consumer that signs every
		// signed() call.
		String consumerKey = consumers.getProperty("consumers").split(",")[0].trim();
		consumer = new OAuthConsumerProperties(consumerKey, consumers.getProperty(consumerKey + ".secret"));

		client = new DefaultHttpClient(new PoolingClientConnectionManager());
		// No cookies are kept or sent, so each call is authenticated only by its own headers.
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
		// Redirects are returned as they are, so tests can assert 302 and read Location.
		client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		// 120 s, as long as the start is given.
		HttpConnectionParams.setSoTimeout(client.getParams(), 120000);

		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(classPath());
		command.add("-D" + RRSServer.CONF_PROPERTY + "=" + conf);
		command.add("-D" + RRSServer.DATA_PROPERTY + "=" + home.resolve("data"));
		command.add(RRSServer.class.getName());
		// stderr is merged into server.log, which awaitStart reads for the start marker.
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log().toFile()).start();
		// Registered before awaitStart, so a start that fails still has its process ended when the
		// JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
		awaitStart();
		// The repository setup has to answer 201 before the project can be initialised.
		Response setup = admin("POST", url("configure?setup=true"), null, null);
		if (setup.status != 201) {
			throw new IllegalStateException("The setup answered " + setup.status + ": " + setup.body);
		}
		initializeProject();
	}

	/**
	 * Sets the sample project up as the project initialisation does it (projectAreaInit, as the
	 * functional user): its root folder, the well-known types of the settings' setup/projects and
	 * what the Base project template gives, then waits for the template's application to end.
	 * Done before any test, as the server caches what it finds of a project's types.
	 */
	private void initializeProject() throws Exception {
		Response init = signed("POST", url("projectAreaInit"), "application/xml",
				"<jp10:projectAreaInit xmlns:jp10=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\"><jp10:url>"
						+ projectArea() + "</jp10:url><jp10:processTemplateID>" + PROCESS_TEMPLATE_ID
						+ "</jp10:processTemplateID></jp10:projectAreaInit>");
		if (init.status != 201 || init.header("Status-Location") == null) {
			throw new IllegalStateException("The project initialisation answered " + init);
		}
		Response task = signed("GET", init.header("Status-Location"));
		// Polls every 100 ms for up to 600 rounds (about 60 s) until the task document names its
		// completion status.
		for (int i = 0; i < 600 && !task.body.contains("taskCompletionStatus"); i++) {
			Thread.sleep(100);
			task = signed("GET", init.header("Status-Location"));
		}
		// A status other than OK, or none at all after the polling, fails the start.
		if (!task.body.contains(">OK</rm:taskCompletionStatus>")) {
			throw new IllegalStateException("The Base project template was not applied: " + task);
		}
		types.putAll(types(projectArea()));
	}

	/** The types of a project (its types?resourceContext= feed): their URLs by title. */
	public Map<String, String> types(String projectArea) throws IOException {
		// The project area is a full address, so it is URL-encoded as a query value.
		Response feed = signed("GET", url("types?resourceContext=" + URLEncoder.encode(projectArea, "UTF-8")));
		if (feed.status != 200) {
			throw new IOException("The types were not listed: " + feed);
		}
		// url("types") is the base against which relative URIs in the feed are resolved.
		Model model = ModelFactory.createDefaultModel().read(new StringReader(feed.body), url("types"));
		Map<String, String> byTitle = new HashMap<String, String>();
		for (ResIterator typed = model.listSubjectsWithProperty(DCTerms.title); typed.hasNext();) {
			Resource type = typed.next();
			// Titles are keys: of two types with the same title, only one URL is kept.
			byTitle.put(type.getProperty(DCTerms.title).getString(), type.getURI());
		}
		return byTitle;
	}

	/**
	 * The URL of a type of the sample project by its title: a well-known attribute type (String,
	 * Date Time, Artifact Formats...), attribute definition (Title, Primary Text, Artifact
	 * Format...) or the artifact type Requirement.
	 */
	public String type(String title) {
		// Null for a title the project does not have.
		return types.get(title);
	}

	/** The server's output. */
	public Path log() {
		return home.resolve("server.log");
	}

	/** The server's address, e.g. http://localhost:40123/rm. */
	public String frontSide() {
		return frontSide;
	}

	/** The storage server's address, e.g. http://localhost:40123/jazz. */
	public String jts() {
		return jts;
	}

	/** The storage server's trusted consumer (the first of its consumers), who signs {@link #signed} calls. */
	public OAuthConsumerProperties consumer() {
		return consumer;
	}

	/** The address of a path below the server's, e.g. url("folders?x=y"). */
	public String url(String path) {
		// Joined with one slash, so the path must not start with "/".
		return frontSide + "/" + path;
	}

	/** The sample project area's address (its resource context). */
	public String projectArea() {
		return jts + "/process/project-areas/" + PROJECT_AREA_ID;
	}

	// ---------------------------------------------------------------- calls

	/** A GET as the user. */
	public Response call(String user, String method, String url) throws IOException {
		return call(user, method, url, null, null);
	}

	/**
	 * A call as the user (Basic authentication, password = user name), with the body (null for
	 * none) of the content type and the headers given as name, value, name, value... (a null value
	 * leaves the header out, e.g. X-Requested-With)
	 */
	public Response call(String user, String method, String url, String contentType, String body, String... headers)
			throws IOException {
		HttpRequestBase request = request(method, url, contentType, body, headers);
		String credentials = user + ":" + user;
		request.setHeader("Authorization",
				"Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return execute(request);
	}

	public Response alice(String method, String url, String contentType, String body, String... headers)
			throws IOException {
		return call("alice", method, url, contentType, body, headers);
	}

	public Response admin(String method, String url, String contentType, String body, String... headers)
			throws IOException {
		return call("admin", method, url, contentType, body, headers);
	}

	public Response signed(String method, String url) throws IOException {
		return signed(method, url, null, null);
	}

	/**
	 * A call signed by the trusted consumer without a token (OAuth 1.0, HMAC-SHA1), which the
	 * storage server takes as a call of the consumer's functional user.
	 */
	public Response signed(String method, String url, String contentType, String body, String... headers)
			throws IOException {
		HttpRequestBase request = request(method, url, contentType, body, headers);
		try {
			// The empty token and secret make this a consumer-only signature without a user's
			// token.
			OAuthHelper.addAuthorizationHeader(request, consumer, new OAuthAccessToken("", ""), true);
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
		return execute(request);
	}

	/** A call without credentials. */
	public Response anonymous(String method, String url) throws IOException {
		return execute(request(method, url, null, null));
	}

	private static HttpRequestBase request(String method, String url, String contentType, String body,
			String... headers) {
		// Used for calls without a body; it is replaced below when a body is given.
		HttpRequestBase request = new HttpRequestBase() {
			@Override
			public String getMethod() {
				return method;
			}
		};
		if (body != null) {
			request = new EntityRequest(method);
			ByteArrayEntity entity = new ByteArrayEntity(body.getBytes(StandardCharsets.UTF_8));
			entity.setContentType(contentType);
			((HttpEntityEnclosingRequest) request).setEntity(entity);
		}
		request.setURI(URI.create(url));
		// Set before the caller's headers, so a caller can replace it, or remove it by passing a
		// null value.
		request.setHeader("X-Requested-With", "XMLHttpRequest");
		// An odd last name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			if (headers[i + 1] == null) {
				request.removeHeaders(headers[i]);
			} else {
				request.setHeader(headers[i], headers[i + 1]);
			}
		}
		return request;
	}

	private Response execute(HttpRequestBase request) throws IOException {
		try {
			HttpResponse response = client.execute(request);
			// The body is always read as UTF-8, whatever charset the answer declares; an answer
			// without an entity gives "".
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return new Response(response.getStatusLine().getStatusCode(), response.getAllHeaders(), body);
		} catch (ClientProtocolException e) {
			throw new IOException(e);
		} finally {
			// Releasing the connection in finally returns it to the pool even when reading the
			// body fails.
			request.releaseConnection();
		}
	}

	/** A request of any method that carries a body. */
	private static final class EntityRequest extends HttpRequestBase implements HttpEntityEnclosingRequest {

		private final String method;
		private org.apache.http.HttpEntity entity;

		EntityRequest(String method) {
			this.method = method;
		}

		@Override
		public String getMethod() {
			return method;
		}

		public boolean expectContinue() {
			return false;
		}

		public void setEntity(org.apache.http.HttpEntity entity) {
			this.entity = entity;
		}

		public org.apache.http.HttpEntity getEntity() {
			return entity;
		}
	}

	/** What the server answered: status, headers and the body as text. */
	public static final class Response {

		public final int status;
		public final String body;
		private final Header[] headers;

		Response(int status, Header[] headers, String body) {
			this.status = status;
			this.headers = headers;
			this.body = body;
		}

		/** The first value of the header, or null. */
		public String header(String name) {
			// Names are compared ignoring case; only the first matching header is returned.
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
			return null;
		}

		/** The Location header (the address of what a POST created). */
		public String location() {
			return header("Location");
		}

		@Override
		public String toString() {
			// Cut at 2000 characters to keep assertion messages short.
			return status + " " + (body.length() > 2000 ? body.substring(0, 2000) + "..." : body);
		}
	}

	// ---------------------------------------------------------------- start and stop

	private void awaitStart() throws Exception {
		long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			// The log file may not exist yet in the first rounds.
			String log = Files.exists(log()) ? new String(Files.readAllBytes(log()), StandardCharsets.UTF_8) : "";
			if (log.contains("RRSServer - Serving ")) {
				return;
			}
			// A process that has already ended fails at once with the last 3000 characters of its
			// output.
			if (!process.isAlive()) {
				throw new IllegalStateException("The server ended (" + process.exitValue() + "); its output ends: "
						+ log.substring(Math.max(0, log.length() - 3000)));
			}
			Thread.sleep(200);
		}
		// Gives up after START_TIMEOUT_MS (120 s) of polling every 200 ms.
		throw new IllegalStateException("The server did not start in time; its output: " + log());
	}

	/** The test's class path (a launcher may hold it in a class loader of its own). */
	private static String classPath() throws Exception {
		// Keeps the order of first appearance (the nearest loader first) and drops duplicates.
		Set<String> entries = new LinkedHashSet<String>();
		// Walks up the loader chain because the test classes may have been loaded by a launcher's
		// own loader.
		for (ClassLoader loader = StartedServer.class.getClassLoader(); loader != null; loader = loader.getParent()) {
			if (loader instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) loader).getURLs()) {
					if ("file".equals(url.getProtocol())) {
						entries.add(new File(url.toURI()).getPath());
					}
				}
			}
		}
		// java.class.path goes after the loaders' entries; entries already present are not added
		// again.
		entries.addAll(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		return String.join(File.pathSeparator, entries);
	}

	private void stop() {
		// Waiting for the process to end comes before deleting the folder it writes to.
		process.destroy();
		try {
			process.waitFor();
			if (!Boolean.getBoolean("rrs.test.keep")) {
				delete(home);
			}
		} catch (Exception e) {
			// the JVM ends anyway
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose; the socket is closed before returning, so the server
		// binds the port later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file.toFile())) {
			properties.load(in);
		}
		return properties;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path source : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(source).toString());
				// Files.walk lists a directory before its contents, so targets' directories exist
				// before their files are copied.
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void delete(Path root) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			// Reverse order puts children before their parents, so every directory is empty when
			// it is deleted.
			for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
				Files.deleteIfExists(file);
			}
		}
	}
}
