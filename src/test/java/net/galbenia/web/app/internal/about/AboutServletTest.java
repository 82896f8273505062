/*
 * Runs AboutServlet in an embedded Jetty server on a free loopback port, next to a stub discovery
 * catalog, and checks the RDF/XML about document it serves. Test bootstrap properties point the
 * servlet at the catalog and supply the name, description, version and icon. The catalog lists two
 * applications, and the instance name must come from the one whose context root equals this
 * server's "/rm" root. The bootstrap properties are set through a static method, so the ones
 * registered before are restored in finally and the server is stopped there too.
 */
package net.galbenia.web.app.internal.about;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.galbenia.ajax.AbstractBootstrapProperties;
import net.galbenia.ajax.BootstrapProperties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AboutServletTest {

	/**
	 * These namespace URIs are used for lookups in a namespace-aware parse, so prefixes in the
	 * response don't matter.
	 */
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String DC = "http://purl.org/dc/terms/";
	private static final String JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	private static final String OSLC = "http://open-services.net/ns/core#";

	/** A discovery catalog listing two applications. */
	static class Catalog extends HttpServlet {
		private static final long serialVersionUID = 1L;
		/**
		 * Set only after the server starts, once the port is known; it is null before that.
		 */
		String root;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("application/rdf+xml");
			// The first entry's root differs from the server's, so "RM main" can only appear if
			// the servlet matches on the context root.
			resp.getWriter().write("<rdf:RDF xmlns:rdf=\"" + RDF + "\" xmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\">"
					+ "<jd:Application><jd:contextRoot>http://other.example/qm</jd:contextRoot><jd:instanceName>QM one</jd:instanceName></jd:Application>"
					+ "<jd:Application><jd:contextRoot>" + root + "</jd:contextRoot><jd:instanceName>RM main</jd:instanceName></jd:Application>"
					+ "</rdf:RDF>");
		}
	}

	/**
	 * The fields are mutable so the test can aim at the ephemeral port and later clear the catalog
	 * URL.
	 */
	static class Properties extends AbstractBootstrapProperties {
		String catalog;
		String frontSide;

		public String getDiscoveryServiceUrl(String contextPath) { return catalog; }
		public String getFrontsideUrl() { return frontSide; }
		public String getApplicationAuthToken() { return null; }
		public String getApplicationName(Locale locale) { return "Requirements Management"; }
		public String getApplicationDescription(Locale locale) { return "Manages requirements"; }
		public String getApplicationVersion(Locale locale) { return "3.0.1"; }
		public String getApplicationIdentifier() { return "http://galbenia.net/application/rm"; }
		public String getApplicationIconUrl() { return frontSide + "/icon.png"; }
	}

	@Test
	void theAboutDocumentDescribesTheApplicationAndItsCatalogInstance() throws Exception {
		// Routes Jetty's logging to standard error.
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		// Port 0 lets the system choose a free port, which is read back from the connector below.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/rm");
		Catalog catalog = new Catalog();
		context.addServlet(new ServletHolder(catalog), "/catalog");
		context.addServlet(new ServletHolder(new AboutServlet("/about")), "/about");
		server.setHandler(context);
		server.start();
		// Saved before replacing, so it can be put back; registered() gives null when the getter
		// throws IllegalStateException.
		AbstractBootstrapProperties registered = registered();
		Properties properties = new Properties();
		BootstrapProperties.setBootstrapProperties(properties);
		try {
			String root = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rm";
			// The catalog's second entry now equals the application's own root.
			catalog.root = root;
			properties.catalog = root + "/catalog";
			properties.frontSide = root;

			Element publisher = about(root);
			// The publisher's rdf:about is the URL of the about resource itself.
			assertEquals(root + "/about", publisher.getAttributeNS(RDF, "about"));
			assertEquals("Requirements Management", text(publisher, DC, "title"));
			assertEquals("Manages requirements", text(publisher, DC, "description"));
			assertEquals("3.0.1", text(publisher, JFS, "version"));
			// The icon is given as an rdf:resource attribute, not as text.
			assertEquals(root + "/icon.png", ((Element) publisher.getElementsByTagNameNS(OSLC, "icon").item(0)).getAttributeNS(RDF, "resource"));
			assertEquals("RM main", text(publisher, JFS, "instanceName"));

			// without a catalog there is no instance name
			properties.catalog = null;
			// The servlet must still answer 200, since about() asserts it, but must give no
			// instanceName element.
			assertNull(text(about(root), JFS, "instanceName"));
		} finally {
			// Puts back the earlier properties, which may be null if none were registered.
			BootstrapProperties.setBootstrapProperties(registered);
			server.stop();
		}
	}

	private static AbstractBootstrapProperties registered() {
		try {
			return BootstrapProperties.getBootstrapProperties();
		} catch (IllegalStateException none) {
			return null;
		}
	}

	private static Element about(String root) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(root + "/about").openConnection();
		// The test properties ignore the locale; the header only gives the servlet a locale to
		// pass on.
		connection.setRequestProperty("Accept-Language", "en");
		assertEquals(200, connection.getResponseCode());
		assertEquals("no-cache", connection.getHeaderField("Pragma"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// getElementsByTagNameNS finds nothing unless the parser is namespace-aware.
		factory.setNamespaceAware(true);
		Document document;
		try (InputStream in = connection.getInputStream()) {
			document = factory.newDocumentBuilder().parse(in);
		}
		// Takes the first Publisher at any depth, or null if there is none, in which case later
		// getters throw NullPointerException.
		return (Element) document.getDocumentElement().getElementsByTagNameNS(OSLC, "Publisher").item(0);
	}

	private static String text(Element parent, String ns, String name) {
		// Gives null when no such descendant exists at any depth, otherwise the text of the first
		// match.
		return parent.getElementsByTagNameNS(ns, name).getLength() == 0 ? null
				: parent.getElementsByTagNameNS(ns, name).item(0).getTextContent();
	}
}
