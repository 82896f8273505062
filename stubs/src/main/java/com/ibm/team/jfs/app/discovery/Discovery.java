/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): discovery documents (RDF)
 * of servers, fetched once and kept by URL (RootServicesUtil.refresh fetches one anew).
 */
package com.ibm.team.jfs.app.discovery;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.app.http.client.HostHttp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Discovery {

	private static final String DCTERMS_TITLE = "http://purl.org/dc/terms/title";
	private static final Map<String, Model> documents = new ConcurrentHashMap<String, Model>();

	private Discovery() {
	}

	/** A helper over the discovery document at the URL, fetched now unless already kept. */
	public static IDiscoveryHelper getHelper(String discoveryUrl) throws IOException {
		Model model = documents.get(discoveryUrl);
		if (model == null) {
			model = fetch(discoveryUrl);
		}
		return new Helper(model);
	}

	/** Fetches the document at the URL anew, replacing any kept copy. */
	public static IDiscoveryHelper refresh(String url) throws IOException {
		return new Helper(fetch(url));
	}

	private static Model fetch(String url) throws IOException {
		HostHttp.Result result = HostHttp.get(url, "application/rdf+xml");
		if (result.status != 200) {
			throw new IOException("GET " + url + " answered " + result.status);
		}
		Model model = ModelFactory.createDefaultModel();
		try {
			model.read(new ByteArrayInputStream(result.body), url);
		} catch (RuntimeException e) {
			throw new IOException("The document at " + url + " is not RDF/XML: " + e.getMessage(), e);
		}
		documents.put(url, model);
		return model;
	}

	private static final class Helper implements IDiscoveryHelper {
		private final Model model;

		Helper(Model model) {
			this.model = model;
		}

		public IServiceResource getService(String serviceType, String title) {
			synchronized (model) {
				ResIterator services = model.listSubjectsWithProperty(RDF.type, model.createResource(serviceType));
				try {
					while (services.hasNext()) {
						Resource service = services.nextResource();
						if (title != null) {
							Statement t = service.getProperty(model.createProperty(DCTERMS_TITLE));
							if (t == null || !t.getObject().isLiteral() || !title.equals(t.getString())) {
								continue;
							}
						}
						return new Service(model, service);
					}
				} finally {
					services.close();
				}
			}
			return null;
		}
	}

	private static final class Service implements IServiceResource {
		private final Model model;
		private final Resource resource;

		Service(Model model, Resource resource) {
			this.model = model;
			this.resource = resource;
		}

		public IServiceResourceProperty getProperty(String propertyUri) {
			synchronized (model) {
				Statement statement = resource.getProperty(model.createProperty(propertyUri));
				if (statement == null) {
					return null;
				}
				final RDFNode value = statement.getObject();
				final String resourceUri = value.isURIResource() ? ((Resource) value).getURI() : null;
				return new IServiceResourceProperty() {
					public String getResourceURI() {
						return resourceUri;
					}
				};
			}
		}
	}
}
