/*
 * Runs FolderHandler.doTransaction for a PACKAGES TLog and checks the HTTP requests it sends to
 * the folders service. sync builds a listing of a root folder plus any given folders under it. A
 * dynamic IRESTService proxy answers every request and records it in sent. Activator's static
 * instance is swapped for one whose IConfig supplies the RM and project-areas URLs, and restored
 * afterwards. Each test then asserts on the recorded sequence: the listing GET, then the write its
 * package change calls for.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The folders a ReqPro package tree becomes on the folders service, against a stand-in for the
 * service that lists the project's root folder and the folders of the given ids.
 */
class FolderHandlerTest {

	/**
	 * Folder addresses are this base plus "/" and the folder id.
	 */
	private static final String FOLDERS = "http://localhost:9080/rm/folders";

	/** Each request sent, as its method and address and, for a POST or PUT, its body. */
	private final List<String> sent = new ArrayList<String>();

	/**
	 * One folder entry of the listing: rdf:about is FOLDERS/id, title and description are both the
	 * id, and parent is the given address. The ns prefix is redeclared on each child to switch
	 * between the navigation and Dublin Core namespaces.
	 */
	private static String folder(String id, String parent) {
		return "<ns:folder xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"" + FOLDERS + "/" + id + "\">"
				+ "<ns:title xmlns:ns=\"http://purl.org/dc/terms/\">" + id + "</ns:title>"
				+ "<ns:description xmlns:ns=\"http://purl.org/dc/terms/\">" + id + "</ns:description>"
				+ "<ns:parent rdf:resource=\"" + parent + "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/></ns:folder>";
	}

	private void sync(TransactionType type, Project project, String... existing) throws Exception {
		// The root folder's parent is a project-area address rather than a folder; each id in
		// existing is listed as a child of root.
		StringBuilder listing = new StringBuilder("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ folder("root", "http://localhost:9080/jazz/process/project-areas/_p"));
		for (String id : existing) {
			listing.append(folder(id, FOLDERS + "/root"));
		}
		listing.append("</rdf:RDF>");
		// args[0] is the request body, null for GET and DELETE, and args[1] the request; each call
		// is recorded as method, address and any body.
		Object rest = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRESTService.class }, (proxy, method, args) -> {
			HttpRequest request = (HttpRequest) args[1];
			String name = request.getRequestLine().getMethod();
			sent.add(name + " " + request.getRequestLine().getUri() + (args[0] == null ? "" : " " + args[0]));
			// POST is answered 201 and everything else 200; only a GET carries the listing as its
			// body.
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, "POST".equals(name) ? 201 : 200, "");
			if ("GET".equals(name)) {
				response.setEntity(new StringEntity(listing.toString()));
			} else if ("POST".equals(name)) {
				// Each POST gets the same Location, FOLDERS/posted.
				response.addHeader("Location", FOLDERS + "/posted");
			}
			return response;
		});
		IInternalServiceProvider provider = new IInternalServiceProvider() {
			public <T> T getService(Class<T> clazz) {
				// The same REST proxy is handed out for any class asked for; clazz.cast throws for
				// a class the proxy does not implement.
				return clazz.cast(rest);
			}
		};
		Object config = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfig.class },
				(proxy, method, args) -> "getRDMFrontSideURL".equals(method.getName()) ? "http://localhost:9080/rm"
						: "getJFSProjectAreasUrl".equals(method.getName()) ? "http://localhost:9080/jazz/process/project-areas" : null);
		// Activator.instance is a private static field; reflection replaces it so lookups of
		// IConfig reach the config above, and the finally block puts the earlier instance back.
		Field instance = Activator.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object previous = instance.get(null);
		instance.set(null, new Activator() {
			@Override
			public <T> T getService(Class<T> clazz) {
				return clazz == IConfig.class ? clazz.cast(config) : null;
			}
		});
		try {
			// The TLog carries the project, the change type and the PACKAGES object type to the
			// handler.
			FolderHandler.doTransaction(provider, null, new TLog(project, type, TransactionObjectType.PACKAGES));
		} finally {
			instance.set(null, previous);
		}
	}

	@Test
	void aNewPackageIsPostedAsOneFolderUnderTheRootFolder() throws Exception {
		Project project = new Project();
		// The & in the name checks that the POST body escapes it, since the body must parse as XML
		// below.
		project.getRootPackage().setName("Brakes & lights");

		sync(TransactionType.INSERT, project);

		// The listing is asked for with resourceContext set to the project-areas URL followed by a
		// slash and nothing after it.
		assertEquals("GET " + FOLDERS + "?resourceContext=http://localhost:9080/jazz/process/project-areas/", sent.get(0));
		// Exactly two requests: the listing and one POST for the single package.
		assertEquals(2, sent.size(), sent.toString());
		String post = "POST " + FOLDERS + " ";
		assertTrue(sent.get(1).startsWith(post), sent.get(1));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document body = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(sent.get(1).substring(post.length()).getBytes(StandardCharsets.UTF_8)));
		assertEquals("RDF", body.getDocumentElement().getLocalName());
		assertEquals("Brakes & lights", body.getElementsByTagNameNS("http://purl.org/dc/terms/", "title").item(0).getTextContent());
		// The posted folder's parent is the root folder taken from the listing.
		assertEquals(FOLDERS + "/root", body.getElementsByTagNameNS("http://com.ibm.rdm/navigation#", "parent").item(0)
				.getAttributes().getNamedItem("rdf:resource").getNodeValue());
	}

	@Test
	void aDeletedPackageIsDeletedAtItsFolder() throws Exception {
		Project project = new Project();
		// External id f1 matches a listed folder, so the delete goes to FOLDERS/f1.
		project.getRootPackage().setExternalId("f1");

		sync(TransactionType.DELETE, project, "f1");

		assertEquals("DELETE " + FOLDERS + "/f1", sent.get(1));
	}

	@Test
	void anUpdatedPackageIsPutToItsFolder() throws Exception {
		Project project = new Project();
		project.getRootPackage().setExternalId("f1");

		sync(TransactionType.UPDATE, project, "f1");

		// The listing GET, then one PUT to the folder named by the external id, with the body
		// after a space.
		assertEquals(2, sent.size(), sent.toString());
		assertTrue(sent.get(1).startsWith("PUT " + FOLDERS + "/f1 "), sent.get(1));
	}

	@Test
	void theChildOfAFolderThatIsThereIsLookedUpAndNotPostedAgain() throws Exception {
		Project project = new Project();
		project.getRootPackage().setExternalId("f1");
		// A child package whose external id f2 is already listed is found there; it is neither
		// posted nor sent anything, so the count stays at two.
		new Package(project, project.getRootPackage()).setExternalId("f2");

		sync(TransactionType.UPDATE, project, "f1", "f2");

		assertEquals(2, sent.size(), sent.toString());
		assertTrue(sent.get(1).startsWith("PUT " + FOLDERS + "/f1 "), sent.get(1));
	}
}
