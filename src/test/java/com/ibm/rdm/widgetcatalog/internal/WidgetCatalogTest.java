/*
 * Tests the widget catalog in two ways. In the first, the catalog servlet serves it over HTTP from
 * an embedded Jetty on a free loopback port. That test parses the JSON array and checks the ids in
 * order and the fields of the fourth entry. In the second, the catalog is read directly, and
 * entries must be built on the first read from the root set before it. Later root changes must not
 * rebuild them.
 */
package com.ibm.rdm.widgetcatalog.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.galbenia.ensemble.catalog.IWidgetCatalogEntry;
import net.galbenia.ensemble.catalog.WidgetCatalogServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class WidgetCatalogTest {

	/**
	 * The root the entries are built from; ENCODED_ROOT is its form-encoded form as it appears in
	 * webUIRoot, with ':' as %3A and '/' as %2F.
	 */
	private static final String ROOT = "http://rm.example:9443/rm";
	private static final String ENCODED_ROOT = "http%3A%2F%2Frm.example%3A9443%2Frm";

	@Test
	void theCatalogServiceListsTheWidgets() throws Exception {
		// slf4j-api 1.5 on the build's class path is too old for Jetty's slf4j logger
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		// Port 0 asks for any free port; the real port is read from the first connector once the
		// server has started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/rm");
		// The servlet is given ROOT rather than the local address, so every entry URL names ROOT,
		// not 127.0.0.1.
		context.addServlet(new ServletHolder(new WidgetCatalogServlet(ROOT, new WidgetCatalog())), "/WidgetCatalog");
		server.setHandler(context);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rm/WidgetCatalog")
					.openConnection();
			// English is asked for so titles and categories come back in English.
			connection.setRequestProperty("Accept-Language", "en");
			assertEquals(200, connection.getResponseCode());
			JSONArray entries;
			try (InputStream in = connection.getInputStream()) {
				entries = JSONArray.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			List<Object> ids = new ArrayList<Object>();
			for (Object entry : entries) {
				ids.add(((JSONObject) entry).get("id"));
			}
			// Ids are expected in exactly this order; the fourth, at index 3, is
			// RecentRequirements, which the checks below inspect.
			assertEquals(Arrays.asList("com.ibm.rdm.web.viewlet.MyProjects", "com.ibm.rdm.web.viewlet.MyReviews",
					"com.ibm.rdm.web.viewlet.RecentComments", "com.ibm.rdm.web.viewlet.RecentRequirements",
					"com.ibm.rdm.web.viewlet.ReqWithImplWorkItems"), ids);
			JSONObject recent = (JSONObject) entries.get(3);
			assertEquals("Recent Changes", recent.get("title"));
			assertEquals("com.ibm.team.dashboard.viewlet", recent.get("type"));
			assertEquals(Arrays.asList("Requirements Management"), recent.get("categories"));
			// This entry's icon is expected from the bundle's web path, under the MyProjects
			// graphics folder.
			assertEquals(ROOT + "/web/com.ibm.rdm.web.viewlet/graphics/MyProjects/icons/obj16/requirements.gif", recent.get("icon"));
			assertEquals(ROOT + "/ViewletService/RecentRequirementsDefinition.json?webUIRoot=" + ENCODED_ROOT,
					recent.get("widgetUri"));
		} finally {
			// Stopped in finally so the port is released even if an assertion fails.
			server.stop();
		}
	}

	@Test
	void theEntriesAreBuiltOnceWithTheRootSetBeforeTheFirstRead() {
		WidgetCatalog catalog = new WidgetCatalog();
		// The root must be set before the first getEntries, since that first read builds the
		// entries.
		catalog.setUrlRoot(ROOT);
		Collection<IWidgetCatalogEntry> entries = catalog.getEntries();
		// Changing the root after the first read must return the same collection, still built from
		// ROOT.
		catalog.setUrlRoot("http://other/rm");
		assertSame(entries, catalog.getEntries());
		// The first entry is MyProjects, whose definition is served from the bundle's web path and
		// whose English title is checked next.
		assertEquals(ROOT + "/web/com.ibm.rdm.web.viewlet/MyProjectsDefinition.json?webUIRoot=" + ENCODED_ROOT,
				entries.iterator().next().getWidgetUri());
		assertEquals("My Requirements Projects", entries.iterator().next().getTitle(Locale.ENGLISH));
	}
}
