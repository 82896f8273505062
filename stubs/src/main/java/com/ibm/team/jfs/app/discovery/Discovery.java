/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): discovery documents (RDF)
 * of servers, fetched once and kept by URL (RootServicesUtil.refresh fetches one anew).
 */
package com.ibm.team.jfs.app.discovery;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.app.http.client.HostHttp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Discovery {

	private static final String DCTERMS_TITLE = "http://purl.org/dc/terms/title";
	private static final Map<String, Model> documents = new ConcurrentHashMap<String, Model>();

	private Discovery() {
	}

	/** A helper over the discovery document at the URL, fetched at the first lookup unless already kept. */
	public static IDiscoveryHelper getHelper(String discoveryUrl) {
		return new Helper(discoveryUrl, documents.get(discoveryUrl));
	}

	/** Fetches the document at the URL anew, replacing any kept copy. */
	public static IDiscoveryHelper refresh(String url) throws IOException {
		return new Helper(url, fetch(url));
	}

	private static Model fetch(String url) throws IOException {
		Model model = read(url);
		documents.put(url, model);
		return model;
	}

	/** Reads the RDF/XML document at the URL (not kept). */
	public static Model read(String url) throws IOException {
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
		return model;
	}

	private static final class Helper implements IDiscoveryHelper {
		private final String url;
		private volatile Model model;

		Helper(String url, Model model) {
			this.url = url;
			this.model = model;
		}

		public void resetCache() {
			try {
				model = fetch(url);
			} catch (IOException e) {
				// the document fetched before stays in use
			}
		}

		private Model model() throws IOException {
			Model model = this.model;
			if (model == null) {
				model = fetch(url);
				this.model = model;
			}
			return model;
		}

		public IServiceResource[] getServices(String[] serviceTypes, String title) throws IOException {
			List<IServiceResource> found = new ArrayList<IServiceResource>();
			for (String serviceType : serviceTypes) {
				for (IServiceResource service : getServices(serviceType, title)) {
					found.add(service);
				}
			}
			return found.toArray(new IServiceResource[found.size()]);
		}

		public IServiceResource getService(String serviceType, String title) throws IOException {
			IServiceResource[] services = getServices(serviceType, title);
			return services.length == 0 ? null : services[0];
		}

		public IServiceResource[] getServices(String serviceType, String title) throws IOException {
			List<IServiceResource> found = new ArrayList<IServiceResource>();
			Model model = model();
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
						found.add(new Service(model, service));
					}
				} finally {
					services.close();
				}
			}
			return found.toArray(new IServiceResource[found.size()]);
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
				return statement == null ? null : property(statement.getObject());
			}
		}

		public IServiceResourceProperty[] getProperties(String propertyUri) {
			List<IServiceResourceProperty> values = new ArrayList<IServiceResourceProperty>();
			synchronized (model) {
				StmtIterator statements = resource.listProperties(model.createProperty(propertyUri));
				try {
					while (statements.hasNext()) {
						values.add(property(statements.nextStatement().getObject()));
					}
				} finally {
					statements.close();
				}
			}
			return values.toArray(new IServiceResourceProperty[values.size()]);
		}

		private static IServiceResourceProperty property(RDFNode value) {
			final String resourceUri = value.isURIResource() ? ((Resource) value).getURI() : null;
			final String literal = value.isLiteral() ? ((Literal) value).getLexicalForm() : null;
			return new IServiceResourceProperty() {
				public String getResourceURI() {
					return resourceUri;
				}

				public String getLiteral() {
					return literal;
				}
			};
		}
	}
}
