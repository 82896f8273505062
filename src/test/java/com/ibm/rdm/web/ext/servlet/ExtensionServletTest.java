/*
 * Serves the extension servlet from an embedded Jetty server on a free local port, backed by an
 * extension registry built in memory from plugin XML strings. The tests fetch an extension point's
 * contributions over HTTP and read them as JSON. They also check for 204 on an empty query or an
 * unknown point, that a point contributed after a miss is found later, and for 500 from a
 * destroyed servlet until it is initialized again. All tests share the one server, registry and
 * servlet set up for the class.
 */
package com.ibm.rdm.web.ext.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.ContributorFactorySimple;
import com.ibm.rdm.test.DefaultExtensionRegistry;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtensionServletTest {

	/**
	 * Key object that creates the registry and is passed again to every addContribution; it must
	 * be the same instance both times.
	 */
	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;
	private static Server server;
	private static ExtensionServlet servlet;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		// slf4j-api 1.5 on the build's class path is too old for Jetty's slf4j logger
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		// The new registry is handed to DefaultExtensionRegistry.use before any contribution is
		// added or the servlet is created.
		registry = RegistryFactory.createRegistry(null, TOKEN, null);
		DefaultExtensionRegistry.use(registry);
		// Declares a menus point with one extension holding two menu elements, the second with no
		// attributes.
		contribute("<plugin><extension-point id=\"menus\" name=\"Menus\"/>"
				+ "<extension point=\"com.ibm.rdm.web.ext.servlet.menus\"><menu id=\"m1\" label=\"First\"/><menu/></extension></plugin>");
		// Port 0 makes the system choose a free port, which is read back from the connector after
		// start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/rm");
		servlet = new ExtensionServlet();
		context.addServlet(new ServletHolder(servlet), "/ext");
		server.setHandler(context);
		server.start();
		// The URL is built only after start, since the local port is known only then.
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rm/ext";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static void contribute(String pluginXml) {
		// Setup fails through assertTrue if the registry refuses the contribution. The contributor
		// name is joined with the point id to give the full id, such as
		// "com.ibm.rdm.web.ext.servlet.menus".
		assertTrue(registry.addContribution(new ByteArrayInputStream(pluginXml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("com.ibm.rdm.web.ext.servlet"), false, null, null, TOKEN));
	}

	private static HttpURLConnection get(String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
		// Calling getResponseCode sends the request and reads the status, so callers can check it
		// before or without reading the body.
		connection.getResponseCode();
		return connection;
	}

	private static JSONArray body(HttpURLConnection connection) throws Exception {
		// try-with-resources closes the response stream once it has been parsed.
		try (InputStream in = connection.getInputStream()) {
			return JSONArray.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	void servesTheContributionsOfAnExtensionPointAsJson() throws Exception {
		HttpURLConnection response = get("?menus");
		assertEquals(200, response.getResponseCode());
		// Spaces are stripped so that "application/json; charset=utf-8" and the form without
		// spaces both match.
		assertEquals("application/json;charset=utf-8", response.getContentType().replace(" ", ""));
		JSONArray menus = body(response);
		// the element without attributes is left out
		assertEquals(1, menus.size());
		JSONObject menu = (JSONObject) menus.get(0);
		assertEquals("m1", menu.get("id"));
		assertEquals("First", menu.get("label"));
	}

	@Test
	void noQueryAnswersNoContent() throws Exception {
		// A request with no query string gets 204 No Content.
		assertEquals(204, get("").getResponseCode());
	}

	@Test
	void anUnknownPointAnswersNoContentAndIsLookedUpAgainLater() throws Exception {
		// The first miss must not be remembered: once the toolbars point is contributed, the same
		// query answers 200 with its one bar.
		assertEquals(204, get("?toolbars").getResponseCode());
		contribute("<plugin><extension-point id=\"toolbars\" name=\"Toolbars\"/>"
				+ "<extension point=\"com.ibm.rdm.web.ext.servlet.toolbars\"><bar id=\"b1\"/></extension></plugin>");
		HttpURLConnection response = get("?toolbars");
		assertEquals(200, response.getResponseCode());
		assertEquals("b1", ((JSONObject) body(response).get(0)).get("id"));
	}

	@Test
	void aDestroyedServletRejectsRequests() throws Exception {
		// Because the servlet is shared by all tests, init runs in finally so later tests still
		// get a working servlet.
		servlet.destroy();
		try {
			assertEquals(500, get("?menus").getResponseCode());
		} finally {
			servlet.init();
		}
		// After init, the menus request succeeds again.
		assertEquals(200, get("?menus").getResponseCode());
	}
}
