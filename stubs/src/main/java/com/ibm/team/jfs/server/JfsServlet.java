/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): its
 * HTTP interface. Paths below the server's base URL:
 *   /rootservices, /discovery                  the root services and discovery documents (public)
 *   /oauth-request-token, /oauth-authorize,
 *   /oauth-access-token                        the OAuth 1.0 dance
 *   /auth/authrequired, /j_security_check,
 *   /authenticated/identity, /auth/authfailed  the sign-in form: a request without credentials
 *                                              waits in the session (JSESSIONID cookie) until
 *                                              the user signs in, then the identity page sends
 *                                              the user back to it
 *   /jauth-check-auth                          checks the credentials of a request another server got
 *                                              and answers their access token
 *   /whoami                                    the calling user's URL (as the body)
 *   /users[/id]                                users as RDF (?query=foaf:name="..." or foaf:nick="..."
 *                                              filters); asked for Atom, a feed of the users with the
 *                                              project areas each is a member of
 *   /process/project-areas[/id[/members]]      project areas (?hasMember=, ?includeArchived=)
 *   /process/project-areas/id/roles            the process roles of a project area
 *   /process/project-areas/id/members/user/role-assignments  POST: the member plays the roles it names
 *   /process-security/operations/op/report     whether the caller may do an operation in a context
 *   /service/...IRoleAssertingService/assertRole  whether the caller has a repository role
 *   /service/...IMigrationProgressRestService  migration status: no migration runs
 *   /service/...IAdminRestService/contributors users as contributors (?searchTerm=)
 *   /service/...License...                     licences: always refused
 *   /storage/...                               resources: POST to a collection (named by the Name
 *                                              header, a path segment; at /storage: a storage area),
 *                                              GET/HEAD/PUT/DELETE
 *   /query                                     SPARQL over the stored RDF (Atom feed of bindings, RDF)
 *   /search?q=                                 full-text search of the stored resources (Atom feed)
 *   /indexing                                  the index's status (always up to date), reindex requests
 *   /bulk                                      a batch of requests (multipart), answered part by part
 *   /history?url=                              the revisions of a resource
 *   /changes[/id]                              change sets: POST /changes opens one; writes to /storage
 *                                              with ?change=<its URL> belong to it; POST COMMIT or
 *                                              ROLLBACK to it ends it, GET it is its report
 *   /baselines[/id]                            baselines: POST ?request=<query>&title=&description=
 *                                              takes one (at once), GET /baselines those in progress
 * Everything but the public documents, the sign-in and the OAuth dance needs a signed-in caller:
 * an OAuth signature (a consumer's functional user when it has no token), Basic credentials or a
 * session the sign-in form signed in. A request without any of them is sent to the sign-in form,
 * unless it names itself a programmatic one (X-Requested-With), which is answered 401.
 */
package com.ibm.team.jfs.server;

import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.server.JfsDirectory.ProjectArea;
import com.ibm.team.jfs.server.JfsDirectory.User;
import com.ibm.team.jfs.server.JfsOAuth.Caller;
import com.ibm.team.jfs.server.JfsOAuth.RefusedException;
import com.ibm.team.jfs.server.JfsOAuth.Token;
import com.ibm.team.jfs.server.JfsStorage.Answer;
import com.ibm.team.jfs.server.JfsStorage.Revision;
import com.ibm.team.jfs.server.JfsStorage.StoredResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;

public class JfsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(JfsServlet.class);

	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String JD = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
	private static final String JP06 = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";
	private static final String FOAF = "http://xmlns.com/foaf/0.1/";
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	/** The rel of a user entry's link to a project the user is a member of. */
	private static final String PROJECT_REL = "http://galbenia.net/xmlns/project/v0.6#project";
	/** The namespace of the root services' jfs: entries. */
	private static final String JFS_ROOT_SERVICES = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	private static final String LICENSE_SERVICES = "/service/com.ibm.team.repository.service.internal.";
	private static final String MIGRATION_SERVICE = "/service/com.ibm.team.repository.migration.IMigrationProgressRestService/";
	private static final String ROLE_SERVICE = "/service/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole";
	private static final int MAX_KEPT_RESULTS = 50;
	private static final String SESSION_COOKIE = "JSESSIONID";
	/** The header the sign-in pages carry (the client reads authrequired / authfailed). */
	private static final String WEB_AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";

	private final String base;
	/** The path of the session cookie: the server's own. */
	private final String cookiePath;
	private final JfsDirectory directory;
	private final JfsOAuth oauth;
	private final JfsStorage storage;
	private final String realm;
	/** Query results handed out page by page, by token; the oldest are dropped first. */
	private final Map<String, List<Map<String, RDFNode>>> keptResults = Collections
			.synchronizedMap(new LinkedHashMap<String, List<Map<String, RDFNode>>>() {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, List<Map<String, RDFNode>>> eldest) {
					return size() > MAX_KEPT_RESULTS;
				}
			});
	private final Map<String, List<String>> keptVariables = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
	/** The sign-in sessions, by the id their cookie holds: the signed-in user and the request that waits for the sign-in. */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** The change sets, by URL. */
	private final Map<String, ChangeSet> changeSets = Collections.synchronizedMap(new LinkedHashMap<String, ChangeSet>());

	/** A sign-in session of a browser or client. */
	private static final class Session {
		volatile User user;
		/** The URL of the request that waits for the user to sign in, or null. */
		volatile String waiting;
	}

	/** A change set: the writes done in it, in order, and its state (OPEN, COMMITTED, ROLLED BACK). */
	private static final class ChangeSet {
		final List<Object[]> changes = new ArrayList<Object[]>();
		String status = "OPEN";
	}

	public JfsServlet(String base, JfsDirectory directory, JfsOAuth oauth, JfsStorage storage) {
		this.base = base;
		String path = java.net.URI.create(base).getRawPath();
		this.cookiePath = path == null ? "" : path;
		this.directory = directory;
		this.oauth = oauth;
		this.storage = storage;
		this.realm = directory.getSetting("realm", base);
	}

	@Override
	protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		List<String[]> headers = new ArrayList<String[]>();
		for (Enumeration<String> names = servletRequest.getHeaderNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			for (Enumeration<String> values = servletRequest.getHeaders(name); values.hasMoreElements();) {
				headers.add(new String[] { name, values.nextElement() });
			}
		}
		JfsExchange exchange = new JfsExchange(servletRequest.getMethod(), servletRequest.getRequestURL().toString(),
				servletRequest.getQueryString(), headers, readBody(servletRequest.getInputStream()));
		handle(exchange, null);
		servletResponse.setStatus(exchange.getStatus());
		for (String[] header : exchange.getResponseHeaders()) {
			servletResponse.addHeader(header[0], header[1]);
		}
		byte[] body = exchange.getResponseBody();
		if (!"HEAD".equals(servletRequest.getMethod()) && (body.length > 0 || exchange.getStatus() != 304)) {
			servletResponse.setContentLength(body.length);
			OutputStream out = servletResponse.getOutputStream();
			out.write(body);
			out.flush();
		}
	}

	/**
	 * Answers one request.
	 * @param caller who the request acts for when it is a part of a batch; null to sign it in
	 */
	private void handle(JfsExchange request, User caller) throws IOException {
		JfsExchange response = request;
		String path = request.getUrl().startsWith(base) ? request.getUrl().substring(base.length()) : request.getUrl();
		String method = request.getMethod();
		List<NameValuePair> form = request.getForm();
		try {
			if (caller != null) {
				serve(path, method, request, response, request.getBody(), caller);
			} else if (path.equals("/rootservices")) {
				rootServices(response);
			} else if (path.equals("/discovery")) {
				discovery(response);
			} else if (path.equals("/oauth-request-token")) {
				Token token = oauth.newRequestToken(method, request.getHeader("Authorization"), url(request),
						request.getQueryString(), form);
				sendText(response, 200, "application/x-www-form-urlencoded", "oauth_token=" + JfsOAuth.encode(token.token)
						+ "&oauth_token_secret=" + JfsOAuth.encode(token.secret) + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth-authorize")) {
				authorize(request, response, form);
			} else if (path.equals("/auth/authrequired") || path.equals("/auth/authfailed")) {
				loginPage(path.endsWith("authfailed"), response);
			} else if (path.equals("/j_security_check")) {
				if ("POST".equals(method)) {
					signIn(request, response);
				} else {
					loginPage(false, response);
				}
			} else if (path.equals("/authenticated/identity")) {
				identity(request, response);
			} else if (path.equals("/oauth-access-token")) {
				Token token = oauth.newAccessToken(method, request.getHeader("Authorization"), url(request),
						request.getQueryString(), form);
				sendText(response, 200, "application/x-www-form-urlencoded", "oauth_token=" + JfsOAuth.encode(token.token)
						+ "&oauth_token_secret=" + JfsOAuth.encode(token.secret));
			} else if (path.equals("/jauth-check-auth")) {
				checkAuth(request, response, form);
			} else {
				Caller signedIn = oauth.authenticate(method, request.getHeader("Authorization"), url(request),
						request.getQueryString(), form);
				User user = signedIn != null ? signedIn.user : sessionUser(request);
				if (user == null && signedIn == null && request.getHeader("X-Requested-With") == null) {
					waitForSignIn(request, response, url(request)
							+ (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
				} else if (user == null) {
					challenge(response, null);
				} else {
					serve(path, method, request, response, request.getBody(), user);
				}
			}
		} catch (RefusedException e) {
			challenge(response, e);
		} catch (QueryParseException e) {
			sendText(response, 400, "text/plain", e.getMessage());
		}
		if (logger.isDebugEnabled()) {
			logger.debug(method + " " + url(request) + (request.getQueryString() == null ? "" : "?" + request.getQueryString())
					+ " -> " + response.getStatus());
		}
	}

	private void serve(String path, String method, JfsExchange request, JfsExchange response, byte[] body,
			User user) throws IOException {
		if (path.equals("/whoami")) {
			// the user's URL as the body: the client takes any redirect of this server for its sign-in
			sendText(response, 200, "text/plain", userUrl(user.id));
		} else if (path.equals("/users") || path.startsWith("/users/")) {
			users(path, request, response);
		} else if (path.startsWith("/process/project-areas")) {
			projectAreas(path, method, request, response, body, user);
		} else if (path.startsWith("/process-security/operations/") && path.endsWith("/report")) {
			operationReport(path, request, response, user);
		} else if (path.equals(ROLE_SERVICE)) {
			String role = request.getParameter("roleName");
			sendText(response, 200, "text/xml", soapResponse("<value>" + (role != null && directory.hasRole(user, role)
					? "OK" : "NOT_ASSERTED") + "</value>"));
		} else if (path.startsWith(MIGRATION_SERVICE)) {
			migrationStatus(path.substring(MIGRATION_SERVICE.length()), response);
		} else if (path.startsWith(LICENSE_SERVICES)) {
			licences(path, method, request, response, user);
		} else if (path.startsWith("/storage/")) {
			storage(method, request, response, body, user);
		} else if (path.equals("/query")) {
			query(request, response, body);
		} else if (path.equals("/search")) {
			search(request, response);
		} else if (path.equals("/indexing")) {
			indexing(method, request, response);
		} else if (path.equals("/bulk") && "POST".equals(method)) {
			bulk(request, response, user);
		} else if (path.equals("/history")) {
			history(request, response);
		} else if (path.equals("/changes") || path.startsWith("/changes/")) {
			changes(path, method, request, response, body);
		} else if (path.equals("/baselines") || path.startsWith("/baselines/")) {
			baselines(path, method, request, response, body, user);
		} else {
			sendText(response, 404, "text/plain", "No such service: " + path);
		}
	}

	// ------------------------------------------------------------------ documents

	private void rootServices(JfsExchange response) throws IOException {
		StringBuilder doc = new StringBuilder();
		doc.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		doc.append("<rdf:Description rdf:about=\"").append(xml(base)).append("/rootservices\"")
				.append(" xmlns:rdf=\"").append(RDF).append("\" xmlns:dc=\"").append(JfsStorage.DCTERMS)
				.append("\" xmlns:jd=\"").append(JD).append("\" xmlns:jfs=\"").append(JFS_ROOT_SERVICES)
				.append("\" xmlns:jp06=\"").append(JP06).append("\">\n");
		doc.append("  <dc:title>").append(xml(directory.getSetting("title", "Jazz Team Server"))).append("</dc:title>\n");
		String[][] services = { { "jd:discovery", "/discovery" }, { "jfs:storage", "/storage" },
				{ "jfs:query", "/query" }, { "jfs:history", "/history" }, { "jfs:bulkOperations", "/bulk" },
				{ "jfs:indexing", "/indexing" }, { "jfs:baselines", "/baselines" }, { "jfs:users", "/users" },
				{ "jfs:currentUser", "/whoami" }, { "jp06:projectAreas", "/process/project-areas" },
				{ "jfs:jauthCheckAuthUrl", "/jauth-check-auth" }, { "jfs:oauthRequestTokenUrl", "/oauth-request-token" },
				{ "jfs:oauthUserAuthorizationUrl", "/oauth-authorize" }, { "jfs:oauthAccessTokenUrl", "/oauth-access-token" },
				{ "jfs:search", "/search" } };
		for (String[] service : services) {
			doc.append("  <").append(service[0]).append(" rdf:resource=\"").append(xml(base + service[1])).append("\"/>\n");
		}
		doc.append("  <jfs:oauthRealmName>").append(xml(realm)).append("</jfs:oauthRealmName>\n");
		doc.append("  <jfs:oauthDomain>").append(xml(base)).append("</jfs:oauthDomain>\n");
		doc.append("</rdf:Description>\n");
		sendText(response, 200, "application/rdf+xml", doc.toString());
	}

	private void discovery(JfsExchange response) throws IOException {
		StringBuilder doc = new StringBuilder();
		doc.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		doc.append("<rdf:RDF xmlns:rdf=\"").append(RDF).append("\" xmlns:dcterms=\"").append(JfsStorage.DCTERMS)
				.append("\" xmlns:jd=\"").append(JD).append("\">\n");
		doc.append("  <jd:Discovery rdf:about=\"").append(xml(base)).append("/discovery\">\n");
		doc.append("    <dcterms:title>").append(xml(directory.getSetting("title", "Jazz Team Server"))).append("</dcterms:title>\n");
		doc.append("    <jd:version>").append(xml(directory.getSetting("version", ""))).append("</jd:version>\n");
		doc.append("    <jd:rootServices rdf:resource=\"").append(xml(base)).append("/rootservices\"/>\n");
		doc.append("  </jd:Discovery>\n</rdf:RDF>\n");
		sendText(response, 200, "application/rdf+xml", doc.toString());
	}

	// ------------------------------------------------------------------ sign-in

	/**
	 * Lets a user authorize a request token: by Basic credentials, the user's parameters
	 * (j_username, j_password) or the user the session signed in, then sends the user back to the
	 * callback with the token and its verifier. A request without credentials and without a
	 * signed-in session waits in the session and is sent to the sign-in page.
	 */
	private void authorize(JfsExchange request, JfsExchange response, List<NameValuePair> form)
			throws IOException {
		String token = request.getParameter("oauth_token");
		String callback = request.getParameter("oauth_callback");
		User user = null;
		try {
			Caller caller = oauth.authenticate(request.getMethod(), request.getHeader("Authorization"), url(request),
					request.getQueryString(), form);
			user = caller == null ? null : caller.user;
		} catch (RefusedException e) {
			user = null;
		}
		if (user == null && request.getParameter("j_username") != null) {
			user = directory.signIn(request.getParameter("j_username"), request.getParameter("j_password"));
		}
		if (user == null) {
			user = sessionUser(request);
		}
		if (user == null && request.getHeader("Authorization") == null && request.getParameter("j_username") == null) {
			waitForSignIn(request, response, base + "/oauth-authorize?oauth_token=" + JfsOAuth.encode(token == null ? ""
					: token) + "&oauth_callback=" + JfsOAuth.encode(callback == null ? "" : callback));
			return;
		}
		if (user == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			sendText(response, 401, "text/html; charset=UTF-8", "<html><body><form method=\"POST\" action=\""
					+ xml(base) + "/oauth-authorize\">" + "<input type=\"hidden\" name=\"oauth_token\" value=\""
					+ xml(token == null ? "" : token) + "\"/><input type=\"hidden\" name=\"oauth_callback\" value=\""
					+ xml(callback == null ? "" : callback) + "\"/>User <input name=\"j_username\"/> Password "
					+ "<input type=\"password\" name=\"j_password\"/><input type=\"submit\"/></form></body></html>");
			return;
		}
		String verifier = token == null ? null : oauth.authorize(token, user);
		if (verifier == null) {
			sendText(response, 400, "text/plain", "Unknown request token");
		} else if (callback == null || callback.length() == 0 || "oob".equals(callback)) {
			sendText(response, 200, "text/plain", "oauth_token=" + JfsOAuth.encode(token) + "&oauth_verifier="
					+ JfsOAuth.encode(verifier));
		} else {
			response.setStatus(302);
			response.setHeader("Location", callback + (callback.indexOf('?') >= 0 ? "&" : "?") + "oauth_token="
					+ JfsOAuth.encode(token) + "&oauth_verifier=" + JfsOAuth.encode(verifier));
		}
	}

	/** The sign-in page (after a failed sign-in, saying so): a form that posts to j_security_check. */
	private void loginPage(boolean failed, JfsExchange response) {
		response.setHeader(WEB_AUTH_HEADER, failed ? "authfailed" : "authrequired");
		sendText(response, 200, "text/html; charset=UTF-8", "<html><body>" + (failed ? "<p>Unknown user or wrong password</p>"
				: "") + "<form method=\"POST\" action=\"" + xml(base) + "/j_security_check\">User <input name=\"j_username\"/>"
				+ " Password <input type=\"password\" name=\"j_password\"/><input type=\"submit\"/></form></body></html>");
	}

	/**
	 * Signs the session in with the form's user and password (j_username, j_password) and sends it
	 * on to the authenticated identity; with an unknown user or a wrong password, to the failure
	 * page.
	 */
	private void signIn(JfsExchange request, JfsExchange response) {
		User user = directory.signIn(String.valueOf(request.getParameter("j_username")), request.getParameter("j_password"));
		response.setStatus(302);
		if (user == null) {
			response.setHeader("Location", base + "/auth/authfailed");
			return;
		}
		Session session = sessionOrNew(request, response);
		session.user = user;
		response.setHeader("Location", base + "/authenticated/identity");
	}

	/**
	 * The signed-in session's identity: sends it back to the request that waited for the sign-in,
	 * else to its user; a session not signed in goes to the sign-in page.
	 */
	private void identity(JfsExchange request, JfsExchange response) {
		Session session = session(request);
		response.setStatus(302);
		if (session == null || session.user == null) {
			response.setHeader("Location", base + "/auth/authrequired");
			return;
		}
		String waiting = session.waiting;
		session.waiting = null;
		response.setHeader("Location", waiting != null ? waiting : userUrl(session.user.id));
	}

	/** The user the request's session signed in, or null. */
	private User sessionUser(JfsExchange request) {
		Session session = session(request);
		return session == null ? null : session.user;
	}

	/** Keeps the URL in the request's session (made when it has none) and sends it to the sign-in page. */
	private void waitForSignIn(JfsExchange request, JfsExchange response, String waiting) {
		Session session = sessionOrNew(request, response);
		session.waiting = waiting;
		response.setStatus(302);
		response.setHeader("Location", base + "/auth/authrequired");
	}

	/** The request's sign-in session, or null. */
	private Session session(JfsExchange request) {
		String id = request.getCookie(SESSION_COOKIE);
		return id == null ? null : sessions.get(id);
	}

	/** The request's sign-in session; a new one (its cookie set on the response) when it has none. */
	private Session sessionOrNew(JfsExchange request, JfsExchange response) {
		Session session = session(request);
		return session != null ? session : newSession(response);
	}

	private Session newSession(JfsExchange response) {
		String id = JfsDirectory.newId();
		Session session = new Session();
		sessions.put(id, session);
		response.addHeader("Set-Cookie", CookieUtil.createSetCookieHeader(SESSION_COOKIE, id, cookiePath, null));
		return session;
	}

	/**
	 * Checks the credentials of a request sent to another server (named by the checked-request
	 * headers; without them, of this request) and answers the access token they stand for: the
	 * token of an OAuth signature, an empty token when a consumer signed without one, and for Basic
	 * credentials the user's token for the consumer asked for.
	 */
	private void checkAuth(JfsExchange request, JfsExchange response, List<NameValuePair> form)
			throws IOException, RefusedException {
		String method = request.getHeader(OAuthHelper.CHECKED_REQUEST_METHOD);
		String uri = request.getHeader(OAuthHelper.CHECKED_REQUEST_URI);
		String url = url(request);
		String query = request.getQueryString();
		if (uri != null) {
			int fragment = uri.indexOf('#');
			if (fragment >= 0) {
				uri = uri.substring(0, fragment);
			}
			int q = uri.indexOf('?');
			url = q < 0 ? uri : uri.substring(0, q);
			query = q < 0 ? null : uri.substring(q + 1);
		}
		Caller caller = oauth.authenticate(method != null ? method : request.getMethod(), request.getHeader("Authorization"),
				url, query, form);
		if (caller == null || caller.user == null) {
			challenge(response, null);
			return;
		}
		String token = "";
		String secret = "";
		if (!caller.consumerOnly) {
			Token t = caller.token != null ? caller.token : oauth.accessTokenFor(caller.user.id, consumerKeyForCheck(request));
			token = t.token;
			secret = t.secret;
		}
		sendText(response, 200, "application/x-www-form-urlencoded", "oauth_token=" + JfsOAuth.encode(token)
				+ "&oauth_token_secret=" + JfsOAuth.encode(secret));
	}

	/** The consumer an access token checked out by Basic credentials is for. */
	private String consumerKeyForCheck(JfsExchange request) {
		String key = request.getParameter("oauth_consumer_key");
		if (key != null && directory.getConsumer(key) != null) {
			return key;
		}
		return directory.getSetting("jauth.consumer", null);
	}

	private void challenge(JfsExchange response, RefusedException e) throws IOException {
		String problem = e != null && e.tokenRefused ? ", oauth_problem=\"" + JfsOAuth.encode(e.getMessage()) + "\"" : "";
		response.setHeader("WWW-Authenticate", "OAuth realm=\"" + realm + "\"" + problem);
		response.addHeader("WWW-Authenticate", "JAuth realm=\"" + realm + "\"");
		sendText(response, 401, "text/plain", e == null ? "Authentication required" : e.getMessage());
	}

	// ------------------------------------------------------------------ users

	private void users(String path, JfsExchange request, JfsExchange response) throws IOException {
		List<User> selected = new ArrayList<User>();
		if (path.startsWith("/users/")) {
			User user = directory.getUser(decode(path.substring("/users/".length())));
			if (user == null) {
				sendText(response, 404, "text/plain", "No such user");
				return;
			}
			selected.add(user);
		} else {
			// foaf:name="..." selects by name, foaf:nick="..." by id
			String query = request.getParameter("query");
			String value = null;
			boolean byNick = query != null && query.startsWith("foaf:nick=");
			if (query != null && (byNick || query.startsWith("foaf:name="))) {
				value = query.substring(query.indexOf('=') + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
			}
			for (User user : directory.getUsers()) {
				if (value == null || value.equals(byNick ? user.id : user.name)) {
					selected.add(user);
				}
			}
		}
		String accept = request.getHeader("Accept");
		if (accept != null && accept.contains("application/atom+xml")) {
			usersFeed(selected, response);
			return;
		}
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"")
				.append(RDF).append("\" xmlns:foaf=\"").append(FOAF).append("\">\n");
		for (User user : selected) {
			doc.append("  <rdf:Description rdf:about=\"").append(xml(userUrl(user.id))).append("\">\n");
			doc.append("    <rdf:type rdf:resource=\"").append(FOAF).append("Person\"/>\n");
			doc.append("    <foaf:nick>").append(xml(user.id)).append("</foaf:nick>\n");
			doc.append("    <foaf:name>").append(xml(user.name)).append("</foaf:name>\n");
			if (user.email != null) {
				doc.append("    <foaf:mbox rdf:resource=\"mailto:").append(xml(user.email)).append("\"/>\n");
			}
			doc.append("  </rdf:Description>\n");
		}
		doc.append("</rdf:RDF>\n");
		sendText(response, 200, "application/rdf+xml", doc.toString());
	}

	/**
	 * The users as the desktop client reads them: an Atom entry each (its id and self link the
	 * user's URL, foaf:name, foaf:mbox), with a link to each project area the user is a member of,
	 * the area's name the link's last segment.
	 */
	private void usersFeed(List<User> users, JfsExchange response) throws IOException {
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<atom:feed xmlns:atom=\"")
				.append(ATOM).append("\" xmlns:foaf=\"").append(FOAF).append("\" xmlns:rdf=\"").append(RDF).append("\">\n");
		for (User user : users) {
			feed.append("<atom:entry><atom:id>").append(xml(userUrl(user.id))).append("</atom:id><atom:link rel=\"self\" href=\"")
					.append(xml(userUrl(user.id))).append("\"/><foaf:name>").append(xml(user.name)).append("</foaf:name>");
			if (user.email != null) {
				feed.append("<foaf:mbox rdf:resource=\"mailto:").append(xml(user.email)).append("\"/>");
			}
			for (ProjectArea area : directory.getProjectAreas()) {
				if (!area.archived && isMember(area, user.id)) {
					feed.append("<atom:link rel=\"").append(PROJECT_REL).append("\" href=\"")
							.append(xml(base + "/projects/" + encodePath(area.name))).append("\"/>");
				}
			}
			feed.append("</atom:entry>\n");
		}
		feed.append("</atom:feed>\n");
		sendText(response, 200, "application/atom+xml", feed.toString());
	}

	private String userUrl(String id) {
		return base + "/users/" + encodePath(id);
	}

	// ------------------------------------------------------------------ project areas

	private void projectAreas(String path, String method, JfsExchange request, JfsExchange response,
			byte[] body, User user) throws IOException {
		String rest = path.substring("/process/project-areas".length());
		if (rest.length() <= 1) {
			if ("POST".equals(method)) {
				// a jp06:project-area document: its name attribute, summary and description
				String document = new String(body, StandardCharsets.UTF_8);
				java.util.regex.Matcher nameAttribute = java.util.regex.Pattern
						.compile("<(?:[A-Za-z0-9_.-]+:)?project-area\\b[^>]*?\\s(?:[A-Za-z0-9_.-]+:)?name=\"([^\"]*)\"").matcher(document);
				String name = nameAttribute.find() ? unescapeXml(nameAttribute.group(1)) : null;
				if (name == null || name.length() == 0) {
					sendText(response, 400, "text/plain", "The project area has no name");
					return;
				}
				ProjectArea area = directory.createProjectArea(name, user.id);
				String summary = firstElementText(document, "summary");
				String description = firstElementText(document, "description");
				area.summary = summary == null ? null : unescapeXml(summary);
				area.description = description == null ? null : unescapeXml(description);
				response.setHeader("Location", projectAreaUrl(area.id));
				sendText(response, 201, "application/xml", projectAreasDocument(Collections.singletonList(area), false));
				return;
			}
			String hasMember = request.getParameter("hasMember");
			boolean includeArchived = Boolean.parseBoolean(request.getParameter("includeArchived"));
			List<ProjectArea> selected = new ArrayList<ProjectArea>();
			for (ProjectArea area : directory.getProjectAreas()) {
				if ((includeArchived || !area.archived) && (hasMember == null || isMember(area, hasMember))) {
					selected.add(area);
				}
			}
			sendText(response, 200, "application/xml", projectAreasDocument(selected, false));
			return;
		}
		String[] segments = rest.substring(1).split("/");
		ProjectArea area = directory.getProjectArea(decode(segments[0]));
		if (area == null) {
			sendText(response, 404, "text/plain", "No such project area");
		} else if (segments.length == 1) {
			sendText(response, 200, "application/xml", projectAreasDocument(Collections.singletonList(area), true));
		} else if (segments.length == 2 && segments[1].equals("roles")) {
			StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jp06:roles xmlns:jp06=\"")
					.append(JP06).append("\">\n");
			for (String role : directory.getProcessRoles()) {
				doc.append("  <jp06:role>\n    <jp06:url>").append(xml(roleUrl(area, role))).append("</jp06:url>\n    <jp06:id>")
						.append(xml(role)).append("</jp06:id>\n    <jp06:label>").append(xml(role)).append("</jp06:label>\n  </jp06:role>\n");
			}
			sendText(response, 200, "application/xml", doc.append("</jp06:roles>\n").toString());
		} else if (segments.length == 4 && segments[1].equals("members") && segments[3].equals("role-assignments")
				&& "POST".equals(method)) {
			// a role-assignments document: the member plays each role its role-url names
			String member = decode(segments[2]);
			java.util.regex.Matcher roles = java.util.regex.Pattern.compile("<(?:[A-Za-z0-9_.-]+:)?role-url>([^<]*)</")
					.matcher(new String(body, StandardCharsets.UTF_8));
			synchronized (directory) {
				Set<String> played = area.members.get(member);
				if (played == null) {
					sendText(response, 404, "text/plain", "No such member of the project area");
					return;
				}
				List<String> processRoles = directory.getProcessRoles();
				while (roles.find()) {
					String roleUrl = roles.group(1).trim();
					String role = decode(roleUrl.substring(roleUrl.lastIndexOf('/') + 1));
					if (processRoles.contains(role)) {
						played.add(role);
					}
				}
			}
			response.setHeader("Location", url(request));
			response.setStatus(201);
		} else if (segments.length == 2 && segments[1].equals("members")) {
			StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jp06:members xmlns:jp06=\"")
					.append(JP06).append("\">\n");
			synchronized (directory) {
				for (Map.Entry<String, Set<String>> member : area.members.entrySet()) {
					doc.append("  <jp06:member>\n    <jp06:url>").append(xml(userUrl(member.getKey()))).append("</jp06:url>\n");
					for (String role : member.getValue()) {
						doc.append("    <jp06:role-url>").append(xml(roleUrl(area, role)))
								.append("</jp06:role-url>\n");
					}
					doc.append("  </jp06:member>\n");
				}
			}
			doc.append("</jp06:members>\n");
			sendText(response, 200, "application/xml", doc.toString());
		} else {
			sendText(response, 404, "text/plain", "No such resource of the project area");
		}
	}

	private String projectAreasDocument(List<ProjectArea> areas, boolean single) {
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (!single) {
			doc.append("<jp06:project-areas xmlns:jp06=\"").append(JP06).append("\">\n");
		}
		for (ProjectArea area : areas) {
			String url = projectAreaUrl(area.id);
			doc.append("<jp06:project-area").append(single ? " xmlns:jp06=\"" + JP06 + "\"" : "").append(" jp06:name=\"")
					.append(xml(area.name)).append("\">\n");
			doc.append("  <jp06:summary>").append(xml(area.summary == null ? "" : area.summary)).append("</jp06:summary>\n");
			doc.append("  <jp06:description>").append(xml(area.description == null ? "" : area.description))
					.append("</jp06:description>\n");
			doc.append("  <jp06:url>").append(xml(url)).append("</jp06:url>\n");
			doc.append("  <jp06:members-url>").append(xml(url)).append("/members</jp06:members-url>\n");
			doc.append("  <jp06:roles-url>").append(xml(url)).append("/roles</jp06:roles-url>\n");
			doc.append("  <jp06:links-url>").append(xml(url)).append("/links</jp06:links-url>\n");
			doc.append("  <jp06:archived>").append(area.archived).append("</jp06:archived>\n");
			doc.append("</jp06:project-area>\n");
		}
		if (!single) {
			doc.append("</jp06:project-areas>\n");
		}
		return doc.toString();
	}

	private String roleUrl(ProjectArea area, String role) {
		return projectAreaUrl(area.id) + "/roles/" + encodePath(role);
	}

	private String projectAreaUrl(String id) {
		return base + "/process/project-areas/" + encodePath(id);
	}

	/** True when the user (a user URL or id) is a member of the project area. */
	private boolean isMember(ProjectArea area, String user) {
		String id = user.startsWith(base + "/users/") ? decode(user.substring((base + "/users/").length())) : user;
		synchronized (directory) {
			return area.members.containsKey(id);
		}
	}

	/** The project area a context URL (or its path below the server) names, or null. */
	private ProjectArea projectAreaOf(String context) {
		if (context == null) {
			return null;
		}
		int index = context.indexOf("/process/project-areas/");
		if (index < 0) {
			return null;
		}
		String id = context.substring(index + "/process/project-areas/".length());
		int end = id.indexOf('/');
		return directory.getProjectArea(decode(end >= 0 ? id.substring(0, end) : id));
	}

	// ------------------------------------------------------------------ process security, licences

	/**
	 * Reports whether the caller may do the operation in the context: members of its project area
	 * may; no client access licence is ever granted, so the overall status is never OK.
	 */
	private void operationReport(String path, JfsExchange request, JfsExchange response, User user)
			throws IOException {
		String operation = path.substring("/process-security/operations/".length(), path.length() - "/report".length());
		String action = request.getParameter("action") == null ? "modify" : request.getParameter("action");
		ProjectArea area = projectAreaOf(request.getParameter("context"));
		boolean allowed = area != null && isMember(area, user.id);
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jp06:operation-report xmlns:jp06=\"")
				.append(JP06).append("\" jp06:operationId=\"").append(xml(decode(operation)))
				.append("\" jp06:overallStatus=\"ERROR\">\n");
		if (!allowed) {
			doc.append("  <jp06:message>").append(xml(user.id)).append(area == null ? " asked in no known project area."
					: " is not a member of the project area " + area.name + ".").append("</jp06:message>\n");
		}
		doc.append("  <jp06:message>").append(xml(licenceRefusal(user))).append("</jp06:message>\n");
		doc.append("  <jp06:action jp06:actionId=\"").append(xml(action)).append("\" jp06:allowed=\"").append(allowed)
				.append("\"/>\n");
		doc.append("  <jp06:license-info jp06:granted=\"false\"/>\n");
		doc.append("</jp06:operation-report>\n");
		sendText(response, 200, "application/xml", doc.toString());
	}

	/**
	 * The repository admin services: the contributors, and their licences: no licence is assigned to
	 * anyone, none is granted, none can be assigned.
	 */
	private void licences(String path, String method, JfsExchange request, JfsExchange response, User user)
			throws IOException {
		String service = path.substring(LICENSE_SERVICES.length());
		String returnValue;
		if (service.equals("ILicenseCheckerRestService/checkLicense")) {
			returnValue = "<value><code>NO_LICENSE</code><message>" + xml(licenceRefusal(user)) + "</message></value>";
		} else if (service.equals("ILicenseAdminRestService/assignedLicenses")) {
			returnValue = "";
		} else if (service.equals("IAdminRestService/contributors")) {
			String term = request.getParameter("searchTerm") == null ? "" : request.getParameter("searchTerm");
			StringBuilder elements = new StringBuilder();
			for (User candidate : directory.getUsers()) {
				if (candidate.id.contains(term) || candidate.name.contains(term)) {
					String itemId = "_" + java.util.UUID.nameUUIDFromBytes(candidate.id.getBytes(StandardCharsets.UTF_8));
					elements.append("<elements><itemId>").append(itemId).append("</itemId><stateId>").append(itemId)
							.append("</stateId><userId>").append(xml(candidate.id)).append("</userId><name>")
							.append(xml(candidate.name)).append("</name></elements>");
				}
			}
			returnValue = "<value>" + elements + "</value>";
		} else if (service.equals("IAdminRestService/contributor") && "POST".equals(method)) {
			sendText(response, 403, "text/plain", "Licences can't be assigned or revoked on this server.");
			return;
		} else {
			sendText(response, 404, "text/plain", "No such service: " + service);
			return;
		}
		sendText(response, 200, "text/xml", soapResponse(returnValue));
	}

	private static String soapResponse(String returnValue) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><response>"
				+ "<returnValue>" + returnValue + "</returnValue></response></soapenv:Body></soapenv:Envelope>\n";
	}

	/** The server runs no migrations: none is in progress, the application's migration is not running. */
	private void migrationStatus(String method, JfsExchange response) throws IOException {
		String value;
		if (method.equals("applicationMigrationStatus")) {
			value = "<method>getApplicationMigrationStatus</method><returnValue><value><applicationName>"
					+ xml(directory.getSetting("application", "rm")) + "</applicationName><state>MIGRATION_NOT_RUNNING</state>"
					+ "<startTime></startTime></value></returnValue>";
		} else if (method.equals("isMigrationInProgress")) {
			value = "<method>getIsMigrationInProgress</method><returnValue><value>false</value></returnValue>";
		} else {
			sendText(response, 404, "text/plain", "No such service: " + method);
			return;
		}
		sendText(response, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><response>"
				+ value + "</response></soapenv:Body></soapenv:Envelope>\n");
	}

	private static String licenceRefusal(User user) {
		return "No client access licence is assigned to " + user.id + ".";
	}

	// ------------------------------------------------------------------ storage

	private void storage(String method, JfsExchange request, JfsExchange response, byte[] body, User user)
			throws IOException {
		String uri = url(request);
		while (uri.endsWith("/")) {
			uri = uri.substring(0, uri.length() - 1);
		}
		StoredResource resource = storage.get(uri);
		if ("POST".equals(method)) {
			// the new resource is named by the Name header (at the storage root: a storage area; a
			// name that is a path segment already stays as it is), else by the Slug header when
			// that name is free, else by a new id
			String name = request.getHeader("Name");
			String location = uri + "/" + (name != null ? pathSegment(name) : JfsDirectory.newId());
			if (name != null && exists(location)) {
				sendText(response, 409, "text/plain", "A resource of that name exists");
				return;
			}
			String slug = request.getHeader("Slug");
			if (name == null && slug != null && slug.length() > 0 && !exists(uri + "/" + encodePath(decode(slug)))) {
				location = uri + "/" + encodePath(decode(slug));
			}
			Revision revision = storage.write(location, uri, body, request.getContentType(), title(request),
					owningContext(request), userUrl(user.id), false);
			recordChange(request, location, revision, "Create");
			response.setHeader("Location", location);
			sendStored(response, 201, revision, null);
		} else if ("PUT".equals(method)) {
			boolean exists = resource != null && !resource.current().deleted;
			String ifMatch = request.getHeader("If-Match");
			if ("*".equals(request.getHeader("If-None-Match")) && exists) {
				sendText(response, 412, "text/plain", "The resource exists");
			} else if (ifMatch != null && (!exists || !matches(ifMatch, resource.current()))) {
				sendText(response, 412, "text/plain", "The resource has changed");
			} else {
				String collection = resource != null ? resource.collection : uri.substring(0, uri.lastIndexOf('/'));
				Revision revision = storage.write(uri, collection, body, request.getContentType(), title(request),
						owningContext(request), userUrl(user.id), false);
				recordChange(request, uri, revision, exists ? "Update" : "Create");
				if (!exists) {
					response.setHeader("Location", uri);
				}
				sendStored(response, exists ? 200 : 201, revision, null);
			}
		} else if ("DELETE".equals(method)) {
			String ifMatch = request.getHeader("If-Match");
			if (resource == null || resource.current().deleted) {
				sendText(response, 404, "text/plain", "No such resource");
			} else if (ifMatch != null && ifMatch.length() > 0 && !matches(ifMatch, resource.current())) {
				sendText(response, 412, "text/plain", "The resource has changed");
			} else {
				Revision revision = storage.write(uri, resource.collection, new byte[0], null, null, null, userUrl(user.id), true);
				recordChange(request, uri, revision, "Delete");
				response.setStatus(200);
			}
		} else if ("GET".equals(method) || "HEAD".equals(method)) {
			if (resource == null) {
				List<StoredResource> members = storage.list(uri);
				if (members.isEmpty()) {
					sendText(response, 404, "text/plain", "No such resource");
				} else {
					collectionFeed(response, uri, members);
				}
				return;
			}
			String revisionId = request.getParameter("revision");
			Revision revision = revisionId == null ? resource.current() : resource.getRevision(revisionId);
			if (revision == null || (revisionId == null && revision.deleted)) {
				sendText(response, revision == null ? 404 : 410, "text/plain", revision == null ? "No such revision"
						: "The resource was deleted");
			} else if (revision.deleted) {
				sendText(response, 410, "text/plain", "The resource was deleted in this revision");
			} else if (notModified(request, revision)) {
				setStoredHeaders(response, revision);
				response.setStatus(304);
			} else {
				sendStored(response, 200, revision, "HEAD".equals(method) ? null : revision.content);
			}
		} else {
			response.setHeader("Allow", "GET, HEAD, POST, PUT, DELETE");
			sendText(response, 405, "text/plain", "Method not allowed");
		}
	}

	private boolean exists(String uri) {
		StoredResource resource = storage.get(uri);
		return resource != null && !resource.current().deleted;
	}

	private static boolean matches(String etags, Revision revision) {
		for (String etag : etags.split(",")) {
			String e = etag.trim();
			if (e.equals("*") || e.equals(revision.getETag()) || e.equals(revision.id) || e.equals("W/" + revision.getETag())) {
				return true;
			}
		}
		return false;
	}

	private static boolean notModified(JfsExchange request, Revision revision) {
		String ifNoneMatch = request.getHeader("If-None-Match");
		if (ifNoneMatch != null) {
			return matches(ifNoneMatch, revision);
		}
		long since = -1;
		try {
			since = request.getDateHeader("If-Modified-Since");
		} catch (IllegalArgumentException e) {
			since = -1;
		}
		return since != -1 && revision.modified / 1000 <= since / 1000;
	}

	private void sendStored(JfsExchange response, int status, Revision revision, byte[] content) {
		setStoredHeaders(response, revision);
		response.setStatus(status);
		if (content != null) {
			if (revision.contentType != null) {
				response.setContentType(revision.contentType);
			}
			response.write(content);
		}
	}

	private static void setStoredHeaders(JfsExchange response, Revision revision) {
		response.setHeader("ETag", revision.getETag());
		response.setDateHeader("Last-Modified", revision.modified);
		response.setHeader("X-Last-Modified-XSD", JfsStorage.xsdDateTime(revision.modified));
		response.setHeader("X-Last-Modified-User", revision.userUrl);
		if (revision.owningContext != null) {
			response.setHeader("X-Jazz-Owning-Context", revision.owningContext);
		}
	}

	private static String title(JfsExchange request) {
		String name = request.getHeader("Name");
		if (name == null && request.getHeader("Slug") != null) {
			name = decode(request.getHeader("Slug"));
		}
		return name;
	}

	/** The owning context the request names, as a URL (a path is taken below this server). */
	private String owningContext(JfsExchange request) {
		String context = request.getHeader("net.galbenia.jfs.owning-context");
		if (context == null || context.length() == 0) {
			return null;
		}
		if (context.startsWith("/")) {
			String path = base.substring(base.indexOf("//") + 2);
			path = path.indexOf('/') >= 0 ? path.substring(path.indexOf('/')) : "";
			return context.startsWith(path + "/") && path.length() > 0 ? base + context.substring(path.length())
					: base + context;
		}
		return context;
	}

	private void collectionFeed(JfsExchange response, String uri, List<StoredResource> members) throws IOException {
		StringBuilder feed = feedStart(uri, "Resources");
		for (StoredResource member : members) {
			Revision revision = member.current();
			feed.append("<entry><id>").append(xml(member.uri)).append("</id><title>")
					.append(xml(revision.title == null ? member.uri : revision.title)).append("</title><updated>")
					.append(JfsStorage.xsdDateTime(revision.modified)).append("</updated><link rel=\"alternate\" href=\"")
					.append(xml(member.uri)).append("\"/>");
			if (revision.contentType != null) {
				feed.append("<content type=\"").append(xml(revision.contentType)).append("\" src=\"").append(xml(member.uri))
						.append("\"/>");
			}
			feed.append("</entry>\n");
		}
		feed.append("</feed>\n");
		sendText(response, 200, "application/atom+xml", feed.toString());
	}

	// ------------------------------------------------------------------ indexing

	/**
	 * The index is updated as resources are written, so it is always up to date: its status
	 * names now as the time it has processed to, with no backlog; a reindex request is accepted
	 * and has nothing left to do.
	 */
	private void indexing(String method, JfsExchange request, JfsExchange response) {
		String now = JfsStorage.xsdDateTime(System.currentTimeMillis());
		response.setHeader("X-Last-Modified-XSD", now);
		if ("POST".equals(method)) {
			response.setHeader("Location", base + "/indexing");
			sendText(response, 202, "text/plain", "The index is up to date.");
			return;
		}
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"")
				.append(RDF).append("\" xmlns:jazz=\"").append(JfsStorage.JFS).append("\">\n<jazz:IndexingStatus rdf:about=\"")
				.append(xml(base)).append("/indexing\">\n");
		for (String indexer : new String[] { "queryIndexer", "searchIndexer" }) {
			for (String consumer : directory.getConsumerKeys()) {
				doc.append("  <jazz:").append(indexer).append(" rdf:parseType=\"Resource\">\n    <jazz:consumerKey>")
						.append(xml(consumer)).append("</jazz:consumerKey>\n    <jazz:lastProcessedXSD>").append(now)
						.append("</jazz:lastProcessedXSD>\n    <jazz:backlog>0</jazz:backlog>\n")
						.append("    <jazz:remainingTime>0</jazz:remainingTime>\n  </jazz:").append(indexer).append(">\n");
			}
		}
		doc.append("</jazz:IndexingStatus>\n</rdf:RDF>\n");
		sendText(response, 200, "application/rdf+xml", doc.toString());
	}

	// ------------------------------------------------------------------ bulk operations

	/**
	 * Answers a batch: a multipart body whose parts (application/http) each hold one request to
	 * this server. Each is answered as the caller of the batch; the answer is a multipart body of
	 * the responses, each under the Content-ID of its request.
	 */
	private void bulk(JfsExchange request, JfsExchange response, User user) throws IOException {
		String boundary = null;
		String type = request.getContentType();
		if (type != null) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			boundary = m.find() ? m.group(1) : null;
		}
		if (boundary == null) {
			sendText(response, 400, "text/plain", "The batch is not a multipart body");
			return;
		}
		String body = new String(request.getBody(), StandardCharsets.ISO_8859_1);
		String answerBoundary = "answer" + JfsDirectory.newId();
		StringBuilder answer = new StringBuilder();
		String delimiter = "--" + boundary;
		int at = body.indexOf(delimiter);
		while (at >= 0 && !body.startsWith("--", at + delimiter.length())) {
			int start = body.indexOf('\n', at) + 1;
			int next = body.indexOf("\r\n" + delimiter, start);
			if (start <= 0 || next < 0) {
				break;
			}
			String part = body.substring(start, next);
			at = next + 2;
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String contentId = null;
			for (String line : part.substring(0, headEnd).split("\r\n")) {
				if (line.toLowerCase(Locale.ENGLISH).startsWith("content-id:")) {
					contentId = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			JfsExchange inner = parseRequest(part.substring(headEnd + 4));
			if (inner == null) {
				continue;
			}
			handle(inner, user);
			answer.append("--").append(answerBoundary).append("\r\nContent-Type: application/http\r\n");
			if (contentId != null) {
				answer.append("Content-ID: ").append(contentId).append("\r\n");
			}
			answer.append("\r\nHTTP/1.1 ").append(inner.getStatus()).append(' ')
					.append(org.apache.http.impl.EnglishReasonPhraseCatalog.INSTANCE.getReason(inner.getStatus(), null))
					.append("\r\n");
			byte[] innerBody = inner.getResponseBody();
			for (String[] header : inner.getResponseHeaders()) {
				answer.append(header[0]).append(": ").append(new String(header[1].getBytes(StandardCharsets.UTF_8),
						StandardCharsets.ISO_8859_1)).append("\r\n");
			}
			answer.append("Content-Length: ").append(innerBody.length).append("\r\n\r\n");
			answer.append(new String(innerBody, StandardCharsets.ISO_8859_1)).append("\r\n");
		}
		answer.append("--").append(answerBoundary).append("--\r\n");
		response.setStatus(200);
		response.setContentType("multipart/mixed; boundary=" + answerBoundary);
		response.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The HTTP request a batch part holds (its text in ISO-8859-1), or null when it holds none. */
	private JfsExchange parseRequest(String message) {
		int headEnd = message.indexOf("\r\n\r\n");
		String head = headEnd < 0 ? message : message.substring(0, headEnd);
		String[] lines = head.split("\r\n");
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length < 2) {
			return null;
		}
		List<String[]> headers = new ArrayList<String[]>();
		int length = -1;
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				String name = lines[i].substring(0, colon).trim();
				String value = new String(lines[i].substring(colon + 1).trim().getBytes(StandardCharsets.ISO_8859_1),
						StandardCharsets.UTF_8);
				headers.add(new String[] { name, value });
				if (name.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				}
			}
		}
		String content = headEnd < 0 ? "" : message.substring(headEnd + 4);
		if (length >= 0 && length < content.length()) {
			content = content.substring(0, length);
		}
		String target = requestLine[1];
		if (target.startsWith("/")) {
			target = base.substring(0, base.indexOf('/', base.indexOf("//") + 2)) + target;
		}
		int query = target.indexOf('?');
		return new JfsExchange(requestLine[0], query < 0 ? target : target.substring(0, query),
				query < 0 ? null : target.substring(query + 1), headers, content.getBytes(StandardCharsets.ISO_8859_1));
	}

	// ------------------------------------------------------------------ history

	/** The revisions of a resource, newest first, each linked as "resource?revision=id". */
	private void history(JfsExchange request, JfsExchange response) throws IOException {
		String uri = request.getParameter("url");
		StoredResource resource = uri == null ? null : storage.get(uri);
		if (resource == null) {
			sendText(response, 404, "text/plain", "No such resource");
			return;
		}
		StringBuilder feed = feedStart(base + "/history?url=" + URLEncoder.encode(uri, "UTF-8"), "History of " + uri);
		List<Revision> revisions = resource.getRevisions();
		Collections.reverse(revisions);
		for (Revision revision : revisions) {
			String revisionUrl = uri + "?revision=" + revision.id;
			feed.append("<entry><id>").append(xml(revisionUrl)).append("</id><title>")
					.append(revision.deleted ? "deleted" : xml(revision.title == null ? uri : revision.title))
					.append("</title><updated>").append(JfsStorage.xsdDateTime(revision.modified))
					.append("</updated><author><uri>").append(xml(revision.userUrl)).append("</uri></author>")
					.append("<link rel=\"alternate\" href=\"").append(xml(revisionUrl)).append("\"/></entry>\n");
		}
		feed.append("</feed>\n");
		sendText(response, 200, "application/atom+xml", feed.toString());
	}

	// ------------------------------------------------------------------ query

	/**
	 * Runs the SPARQL of the body (or the query parameter) over the index. SELECT answers an Atom
	 * feed, one entry of bindings per solution, "size" of them per page with a link to the next
	 * page; DESCRIBE and CONSTRUCT answer RDF/XML, each subject an rdf:Description; ASK answers a
	 * SPARQL boolean result.
	 */
	private void query(JfsExchange request, JfsExchange response, byte[] body) throws IOException {
		String resultsToken = request.getParameter("results");
		int size = intParameter(request, "size", Integer.MAX_VALUE);
		int start = intParameter(request, "start", 0);
		List<Map<String, RDFNode>> rows;
		List<String> variables;
		if (resultsToken != null) {
			rows = keptResults.get(resultsToken);
			variables = keptVariables.get(resultsToken);
			if (rows == null) {
				sendText(response, 410, "text/plain", "These results are no longer kept");
				return;
			}
		} else {
			String sparql = body.length > 0 && !isForm(request) ? new String(body, StandardCharsets.UTF_8)
					: request.getParameter("query");
			if (sparql == null || sparql.trim().length() == 0) {
				sendText(response, 400, "text/plain", "No query");
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("SPARQL:\n" + sparql);
			}
			Answer answer = storage.query(sparql);
			if (answer.graph != null) {
				StringWriter rdf = new StringWriter();
				answer.graph.write(rdf, "RDF/XML");
				sendText(response, 200, "application/rdf+xml", rdf.toString());
				return;
			}
			if (answer.truth != null) {
				sendText(response, 200, "application/sparql-results+xml", "<?xml version=\"1.0\"?>\n"
						+ "<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"><head/><boolean>" + answer.truth
						+ "</boolean></sparql>\n");
				return;
			}
			rows = answer.rows;
			variables = answer.variables;
			if (rows.size() > size) {
				resultsToken = JfsDirectory.newId();
				keptResults.put(resultsToken, rows);
				keptVariables.put(resultsToken, variables);
			}
		}
		int end = size == Integer.MAX_VALUE ? rows.size() : (int) Math.min(rows.size(), (long) start + size);
		StringBuilder feed = feedStart(base + "/query", "Query Results");
		feed.append("<os:totalResults>").append(rows.size()).append("</os:totalResults>\n");
		if (end < rows.size() && resultsToken != null) {
			feed.append("<link rel=\"next\" href=\"").append(xml(base + "/query?results=" + resultsToken + "&start=" + end
					+ "&size=" + size)).append("\"/>\n");
		}
		for (int i = start; i < end; i++) {
			feed.append("<entry><id>urn:result:").append(i).append("</id><title>").append(i).append("</title>")
					.append("<content type=\"application/xml\"><rs:result>");
			for (Map.Entry<String, RDFNode> binding : rows.get(i).entrySet()) {
				if (binding.getValue() == null) {
					continue;
				}
				feed.append("<rs:binding name=\"").append(xml(binding.getKey())).append("\">");
				appendNode(feed, binding.getValue());
				feed.append("</rs:binding>");
			}
			feed.append("</rs:result></content></entry>\n");
		}
		feed.append("</feed>\n");
		sendText(response, 200, "application/atom+xml", feed.toString());
	}

	/**
	 * The full-text search of q (JfsSearch syntax): an Atom feed of the resources found, best
	 * first, each entry's content src the resource's URI in the index and relevance:score its
	 * score; "size" of them from "start", with a link to the next page. A parameter named by a
	 * property URI keeps the resources that have that value of it (or one of its comma-separated
	 * values).
	 */
	private void search(JfsExchange request, JfsExchange response) throws IOException {
		String search = request.getParameter("q");
		if (search == null || search.trim().length() == 0) {
			sendText(response, 400, "text/plain", "No search (q) given");
			return;
		}
		Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();
		for (NameValuePair parameter : request.getParameters()) {
			if (parameter.getName().contains("://") && parameter.getValue() != null) {
				List<String> values = filters.get(parameter.getName());
				if (values == null) {
					values = new ArrayList<String>();
					filters.put(parameter.getName(), values);
				}
				values.add(parameter.getValue());
				values.addAll(Arrays.asList(parameter.getValue().split(",")));
			}
		}
		List<JfsStorage.Hit> hits;
		try {
			hits = storage.search(search, filters);
		} catch (IllegalArgumentException e) {
			sendText(response, 400, "text/plain", e.getMessage());
			return;
		}
		int size = intParameter(request, "size", Integer.MAX_VALUE);
		int start = Math.min(intParameter(request, "start", 0), hits.size());
		int end = (int) Math.min(hits.size(), (long) start + size);
		StringBuilder feed = feedStart(base + "/search", "Search Results");
		feed.append("<os:totalResults>").append(hits.size()).append("</os:totalResults>\n");
		if (end < hits.size()) {
			String query = request.getQueryString().replaceAll("(^|&)start=[^&]*", "");
			feed.append("<link rel=\"next\" href=\"").append(xml(base + "/search?" + query + "&start=" + end)).append("\"/>\n");
		}
		for (JfsStorage.Hit hit : hits.subList(start, end)) {
			Revision revision = hit.resource.current();
			feed.append("<entry><id>").append(xml(hit.uri)).append("</id><title>")
					.append(xml(revision.title == null ? hit.uri : revision.title)).append("</title><updated>")
					.append(JfsStorage.xsdDateTime(revision.modified)).append("</updated><link rel=\"alternate\" href=\"")
					.append(xml(hit.uri)).append("\"/><content").append(revision.contentType == null ? ""
							: " type=\"" + xml(revision.contentType) + "\"").append(" src=\"").append(xml(hit.uri))
					.append("\"/><relevance:score xmlns:relevance=\"http://a9.com/-/opensearch/extensions/relevance/1.0/\">")
					.append((float) hit.score).append("</relevance:score></entry>\n");
		}
		feed.append("</feed>\n");
		sendText(response, 200, "application/atom+xml", feed.toString());
	}

	private static void appendNode(StringBuilder out, RDFNode node) {
		if (node.isURIResource()) {
			out.append("<rs:uri>").append(xml(((Resource) node).getURI())).append("</rs:uri>");
		} else if (node.isLiteral()) {
			Literal literal = (Literal) node;
			out.append("<rs:literal");
			if (literal.getDatatypeURI() != null) {
				out.append(" datatype=\"").append(xml(literal.getDatatypeURI())).append("\"");
			}
			if (literal.getLanguage() != null && literal.getLanguage().length() > 0) {
				out.append(" xml:lang=\"").append(xml(literal.getLanguage())).append("\"");
			}
			out.append(">").append(xml(literal.getLexicalForm())).append("</rs:literal>");
		} else {
			out.append("<rs:bnode>").append(xml(((Resource) node).getId().getLabelString())).append("</rs:bnode>");
		}
	}

	private StringBuilder feedStart(String self, String title) {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"").append(ATOM)
				.append("\" xmlns:rs=\"http://www.w3.org/2005/sparql-results#\" xmlns:os=\"http://a9.com/-/spec/opensearch/1.1/\">\n")
				.append("<title>").append(xml(title)).append("</title>\n<id>").append(xml(self)).append("</id>\n<updated>")
				.append(JfsStorage.xsdDateTime(System.currentTimeMillis())).append("</updated>\n<link rel=\"self\" href=\"")
				.append(xml(self)).append("\"/>\n");
	}

	// ------------------------------------------------------------------ change sets

	/**
	 * The change sets. A write to the storage is done at once; when it names an open change set
	 * (?change=<its URL>) the change set keeps it, so that a ROLLBACK takes its writes back (the
	 * last first) and a COMMIT keeps them. The report (GET) states the change set's jfs:status and,
	 * for each write, its jfs:target and jfs:identifier (the operation).
	 */
	private void changes(String path, String method, JfsExchange request, JfsExchange response, byte[] body)
			throws IOException {
		String uri = url(request);
		if (path.equals("/changes")) {
			if (!"POST".equals(method)) {
				response.setHeader("Allow", "POST");
				sendText(response, 405, "text/plain", "Method not allowed");
				return;
			}
			String location = uri + "/" + JfsDirectory.newId();
			changeSets.put(location, new ChangeSet());
			response.setHeader("Location", location);
			response.setStatus(201);
			return;
		}
		ChangeSet changeSet = changeSets.get(uri);
		if (changeSet == null) {
			sendText(response, 404, "text/plain", "No such change set");
		} else if ("POST".equals(method)) {
			String command = new String(body, StandardCharsets.UTF_8).trim();
			synchronized (changeSet) {
				if (!"OPEN".equals(changeSet.status)) {
					sendText(response, 409, "text/plain", "The change set is " + changeSet.status);
				} else if ("COMMIT".equals(command)) {
					changeSet.status = "COMMITTED";
					response.setStatus(200);
				} else if ("ROLLBACK".equals(command)) {
					for (int i = changeSet.changes.size() - 1; i >= 0; i--) {
						Object[] change = changeSet.changes.get(i);
						storage.undo((String) change[0], (Revision) change[1]);
					}
					changeSet.status = "ROLLED BACK";
					response.setStatus(200);
				} else {
					sendText(response, 400, "text/plain", "Unknown command: " + command);
				}
			}
		} else if ("GET".equals(method) || "HEAD".equals(method)) {
			StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"")
					.append(RDF).append("\" xmlns:jfs=\"").append(JfsStorage.JFS).append("\">\n");
			synchronized (changeSet) {
				doc.append("<rdf:Description rdf:about=\"").append(xml(uri)).append("\">\n  <jfs:status>")
						.append(xml(changeSet.status)).append("</jfs:status>\n</rdf:Description>\n");
				for (Object[] change : changeSet.changes) {
					doc.append("<rdf:Description>\n  <jfs:target rdf:resource=\"").append(xml((String) change[0]))
							.append("\"/>\n  <jfs:identifier>com.ibm.team.jfs.storage-changes.").append(change[2])
							.append("</jfs:identifier>\n</rdf:Description>\n");
				}
			}
			sendText(response, 200, "application/rdf+xml", doc.append("</rdf:RDF>\n").toString());
		} else {
			response.setHeader("Allow", "GET, HEAD, POST");
			sendText(response, 405, "text/plain", "Method not allowed");
		}
	}

	/** Keeps a write in the open change set the request names, if it names one. */
	private void recordChange(JfsExchange request, String uri, Revision revision, String operation) {
		String changeUrl = request.getParameter("change");
		ChangeSet changeSet = changeUrl == null ? null : changeSets.get(changeUrl);
		if (changeSet != null) {
			synchronized (changeSet) {
				if ("OPEN".equals(changeSet.status)) {
					changeSet.changes.add(new Object[] { uri, revision, operation });
				}
			}
		}
	}

	// ------------------------------------------------------------------ baselines

	/**
	 * The baselines service. POST /baselines?request=<query>[&title=][&description=] takes a
	 * baseline of what the query names (its issued date dc:issued="..." and its context
	 * jazz:resourceContext=<...>); as every revision is kept, taking it is recording it, so it is
	 * done at once and GET /baselines (the baselines in progress) lists none. /baselines/id is the
	 * baseline, a jfs:Baseline resource (RDF) like any stored one.
	 */
	private void baselines(String path, String method, JfsExchange request, JfsExchange response, byte[] body, User user)
			throws IOException {
		if (!path.equals("/baselines")) {
			storage(method, request, response, body, user);
		} else if ("POST".equals(method)) {
			String query = request.getParameter("request");
			java.util.regex.Matcher issued = java.util.regex.Pattern.compile("dc:issued=\"([^\"^]+)").matcher(
					query == null ? "" : query);
			java.util.regex.Matcher context = java.util.regex.Pattern.compile("resourceContext=<([^>]+)>").matcher(
					query == null ? "" : query);
			if (!issued.find() || !context.find()) {
				sendText(response, 400, "text/plain", "The request names no issued date and context");
				return;
			}
			String title = request.getParameter("title");
			String description = request.getParameter("description");
			StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"")
					.append(RDF).append("\" xmlns:dc=\"").append(JfsStorage.DCTERMS).append("\" xmlns:jfs=\"")
					.append(JfsStorage.JFS).append("\">\n<jfs:Baseline rdf:about=\"\">\n");
			if (title != null) {
				doc.append("  <dc:title>").append(xml(title)).append("</dc:title>\n");
			}
			if (description != null) {
				doc.append("  <dc:description>").append(xml(description)).append("</dc:description>\n");
			}
			doc.append("  <dc:issued rdf:datatype=\"http://www.w3.org/2001/XMLSchema#dateTime\">")
					.append(xml(issued.group(1))).append("</dc:issued>\n");
			doc.append("</jfs:Baseline>\n</rdf:RDF>\n");
			String collection = base + "/baselines";
			String location = collection + "/" + JfsDirectory.newId();
			Revision revision = storage.write(location, collection, doc.toString().getBytes(StandardCharsets.UTF_8),
					"application/rdf+xml", title, context.group(1), userUrl(user.id), false);
			response.setHeader("Location", location);
			sendStored(response, 201, revision, null);
		} else if ("GET".equals(method) || "HEAD".equals(method)) {
			String self = base + "/baselines";
			sendText(response, 200, "application/atom+xml", feedStart(self, "Baselines in progress").append("</feed>\n")
					.toString());
		} else {
			response.setHeader("Allow", "GET, HEAD, POST");
			sendText(response, 405, "text/plain", "Method not allowed");
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The request's URL without its query, as the caller addressed it. */
	private static String url(JfsExchange request) {
		return request.getUrl();
	}

	private static byte[] readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static boolean isForm(JfsExchange request) {
		return request.getForm() != null;
	}

	private static int intParameter(JfsExchange request, String name, int defaultValue) {
		try {
			String value = request.getParameter(name);
			return value == null || value.length() == 0 ? defaultValue : Math.max(0, Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String firstElementText(String xml, String localName) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("<(?:[A-Za-z0-9_.-]+:)?" + localName + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static void sendText(JfsExchange response, int status, String contentType, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		response.setStatus(status);
		response.setContentType(contentType.indexOf("charset") < 0 && !contentType.startsWith("application/x-www")
				? contentType + "; charset=UTF-8" : contentType);
		response.write(bytes);
	}

	private static String unescapeXml(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * A name as a path segment: as it is when it is one (its '%' start escapes), else encoded.
	 */
	private static String pathSegment(String name) {
		return name.matches("([A-Za-z0-9._~!$&'()*+,;=:@-]|%[0-9A-Fa-f]{2})+") ? name : encodePath(name);
	}

	private static String encodePath(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return s;
		}
	}
}
