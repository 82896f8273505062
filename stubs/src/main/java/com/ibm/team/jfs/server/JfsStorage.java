/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): its
 * resource storage and index. Each resource keeps its revisions (content, content type, name,
 * owning context, who wrote it and when; the revision id is its ETag). The current revision of
 * each resource is indexed as one named graph (the resource's URI): the RDF of its content, when
 * it is RDF/XML, and the server's properties of it (dcterms:format, isPartOf, creator,
 * created, contributor, modified, jfs:etag, jfs:resourceContext and, when that is a project
 * area, its id as jfs:resourceContextId). The default graph is the union of all of them. SPARQL
 * queries run over that dataset with ARQ. The words of the current revision (the literals of its
 * RDF, or its text when it is text/*) are kept for the full-text search (JfsSearch). The
 * resources directly below the storage root are its storage areas: a StorageArea document names the front-side URL of the
 * area (the resources of the area are known in the index by their URL below it, are
 * dcterms:isPartOf it and have their storage URL as jfs:resourceLocation), whether their RDF is
 * indexed (indexer "none": not) and whether their revisions are kept (historyMode "none": only
 * the latest).
 */
package com.ibm.team.jfs.server;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.compose.MultiUnion;
import com.hp.hpl.jena.query.DataSource;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JfsStorage {

	public static final String JFS = "http://galbenia.net/xmlns/foundation/1.0/";
	public static final String DCTERMS = "http://purl.org/dc/terms/";
	private static final String PROJECT_AREAS = "/process/project-areas/";
	private static final String RDF_XML_LITERAL = "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral";

	/** One state of a resource. */
	public static final class Revision {
		public final String id;
		public final byte[] content;
		public final String contentType;
		/** The name the resource was stored under (Name or Slug header), or null. */
		public final String title;
		public final String owningContext;
		public final String userUrl;
		public final long modified;
		public final boolean deleted;

		Revision(String id, byte[] content, String contentType, String title, String owningContext, String userUrl,
				long modified, boolean deleted) {
			this.id = id;
			this.content = content;
			this.contentType = contentType;
			this.title = title;
			this.owningContext = owningContext;
			this.userUrl = userUrl;
			this.modified = modified;
			this.deleted = deleted;
		}

		public String getETag() {
			return "\"" + id + "\"";
		}
	}

	/** A stored resource and its revisions, oldest first. */
	public static final class StoredResource {
		public final String uri;
		public final String collection;
		public final String creatorUrl;
		public final long created;
		final List<Revision> revisions = new ArrayList<Revision>();

		StoredResource(String uri, String collection, String creatorUrl, long created) {
			this.uri = uri;
			this.collection = collection;
			this.creatorUrl = creatorUrl;
			this.created = created;
		}

		public Revision current() {
			return revisions.get(revisions.size() - 1);
		}

		public List<Revision> getRevisions() {
			return new ArrayList<Revision>(revisions);
		}

		public Revision getRevision(String id) {
			for (Revision revision : revisions) {
				if (revision.id.equals(id)) {
					return revision;
				}
			}
			return null;
		}
	}

	private final String storageRoot;
	private final Map<String, StoredResource> resources = new LinkedHashMap<String, StoredResource>();
	private final Map<String, Graph> graphs = new LinkedHashMap<String, Graph>();
	/** The words of the indexed resources, by storage URI. */
	private final Map<String, List<String>> words = new LinkedHashMap<String, List<String>>();
	private final MultiUnion union = new MultiUnion();
	private final DataSource dataset = DatasetFactory.create(ModelFactory.createModelForGraph(union));
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * @param storageRoot the URL of the storage; the resources directly below it are its storage
	 *            areas, the others belong to the area of their first path segment below it
	 */
	public JfsStorage(String storageRoot) {
		this.storageRoot = storageRoot;
	}

	/** The resource (deleted ones too), or null. */
	public StoredResource get(String uri) {
		lock.readLock().lock();
		try {
			return resources.get(uri);
		} finally {
			lock.readLock().unlock();
		}
	}

	/** The resources in a collection whose current revision is not deleted. */
	public List<StoredResource> list(String collection) {
		lock.readLock().lock();
		try {
			List<StoredResource> members = new ArrayList<StoredResource>();
			for (StoredResource resource : resources.values()) {
				if (resource.collection.equals(collection) && !resource.current().deleted) {
					members.add(resource);
				}
			}
			return members;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Stores a new revision of the resource (creating it when there is none) and indexes it.
	 * @param deleted true to record its deletion
	 */
	public Revision write(String uri, String collection, byte[] content, String contentType, String title,
			String owningContext, String userUrl, boolean deleted) {
		lock.writeLock().lock();
		try {
			long now = System.currentTimeMillis();
			StoredResource resource = resources.get(uri);
			if (resource == null) {
				resource = new StoredResource(uri, collection, userUrl, now);
				resources.put(uri, resource);
			} else if (!deleted) {
				Revision previous = resource.current();
				if (title == null && !previous.deleted) {
					title = previous.title;
				}
				if (owningContext == null && !previous.deleted) {
					owningContext = previous.owningContext;
				}
			}
			Revision revision = new Revision(JfsDirectory.newId(), content, contentType, title, owningContext, userUrl,
					now, deleted);
			if ("none".equalsIgnoreCase(areaSetting(resource.uri, "historyMode"))) {
				resource.revisions.clear();
			}
			resource.revisions.add(revision);
			index(resource);
			return revision;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Takes back a revision written before (a rolled back change): the resource then is as it was
	 * before it, and is gone when it was its first.
	 */
	public void undo(String uri, Revision revision) {
		lock.writeLock().lock();
		try {
			StoredResource resource = resources.get(uri);
			if (resource == null || !resource.revisions.remove(revision)) {
				return;
			}
			if (resource.revisions.isEmpty()) {
				resources.remove(uri);
				words.remove(uri);
				Graph old = graphs.remove(uri);
				if (old != null) {
					union.removeGraph(old);
					dataset.removeNamedModel(indexUri(uri));
				}
			} else {
				index(resource);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	private void index(StoredResource resource) {
		String indexUri = indexUri(resource.uri);
		Graph old = graphs.remove(resource.uri);
		words.remove(resource.uri);
		if (old != null) {
			union.removeGraph(old);
			dataset.removeNamedModel(indexUri);
		}
		Revision revision = resource.current();
		if (revision.deleted) {
			return;
		}
		Model model = ModelFactory.createDefaultModel();
		boolean indexed = !"none".equalsIgnoreCase(areaSetting(resource.uri, "indexer"));
		StringBuilder text = new StringBuilder();
		if (isRdf(revision.contentType) && revision.content.length > 0 && indexed) {
			try {
				model.read(new ByteArrayInputStream(revision.content), indexUri);
				for (NodeIterator objects = model.listObjects(); objects.hasNext();) {
					RDFNode object = objects.next();
					if (object.isLiteral()) {
						text.append(literalText((Literal) object)).append('\n');
					}
				}
			} catch (RuntimeException e) {
				model.removeAll();
				text.setLength(0);
			}
		} else if (revision.contentType != null && revision.contentType.toLowerCase(Locale.ENGLISH).startsWith("text/")
				&& indexed) {
			text.append(new String(revision.content, StandardCharsets.UTF_8));
		}
		words.put(resource.uri, JfsSearch.words(text.toString()));
		Resource subject = model.createResource(indexUri);
		if (revision.contentType != null) {
			subject.addProperty(dc(model, "format"), revision.contentType);
		}
		String frontside = areaSetting(resource.uri, "frontsideURL");
		subject.addProperty(dc(model, "isPartOf"), model.createResource(frontside != null ? frontside : resource.collection));
		subject.addProperty(model.createProperty(JFS, "resourceLocation"), model.createResource(resource.uri));
		subject.addProperty(dc(model, "creator"), model.createResource(resource.creatorUrl));
		subject.addProperty(dc(model, "created"), dateTime(model, resource.created));
		subject.addProperty(dc(model, "contributor"), model.createResource(revision.userUrl));
		subject.addProperty(dc(model, "modified"), dateTime(model, revision.modified));
		subject.addProperty(model.createProperty(JFS, "etag"), revision.getETag());
		if (revision.owningContext != null) {
			subject.addProperty(model.createProperty(JFS, "resourceContext"), model.createResource(revision.owningContext));
			int area = revision.owningContext.indexOf(PROJECT_AREAS);
			if (area >= 0 && revision.owningContext.indexOf('/', area + PROJECT_AREAS.length()) < 0) {
				subject.addProperty(model.createProperty(JFS, "resourceContextId"),
						decode(revision.owningContext.substring(area + PROJECT_AREAS.length())));
			}
		}
		graphs.put(resource.uri, model.getGraph());
		union.addGraph(model.getGraph());
		dataset.addNamedModel(indexUri, model);
	}

	/**
	 * The URI a resource is known by in the index: below the front-side URL of its storage area
	 * when the area names one, else its storage URL.
	 */
	private String indexUri(String uri) {
		String frontside = areaSetting(uri, "frontsideURL");
		if (frontside == null) {
			return uri;
		}
		String rest = uri.substring(storageRoot.length() + 1);
		return frontside + rest.substring(rest.indexOf('/'));
	}

	/**
	 * A setting (jfs:frontsideURL, jfs:indexer, jfs:historyMode) of the storage area a resource
	 * belongs to, as its StorageArea document states it; null when it states none or the resource
	 * is no area's.
	 */
	private String areaSetting(String uri, String name) {
		if (!uri.startsWith(storageRoot + "/")) {
			return null;
		}
		String rest = uri.substring(storageRoot.length() + 1);
		int slash = rest.indexOf('/');
		if (slash < 0) {
			return null;
		}
		String area = storageRoot + "/" + rest.substring(0, slash);
		Graph graph = graphs.get(area);
		if (graph == null) {
			return null;
		}
		Model model = ModelFactory.createModelForGraph(graph);
		com.hp.hpl.jena.rdf.model.Statement setting = model.getResource(area).getProperty(model.createProperty(JFS, name));
		return setting == null || !setting.getObject().isLiteral() ? null : setting.getString().trim();
	}

	/** The text of a literal: an XML literal's without its markup. */
	private static String literalText(Literal literal) {
		String text = literal.getLexicalForm();
		if (RDF_XML_LITERAL.equals(literal.getDatatypeURI()) || text.trim().startsWith("<")) {
			text = text.replaceAll("<[^<>]*>", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
		}
		return text;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** True for the content types the index reads as RDF/XML. */
	static boolean isRdf(String contentType) {
		if (contentType == null) {
			return false;
		}
		String type = contentType.toLowerCase(Locale.ENGLISH);
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon).trim();
		}
		return type.equals("application/rdf+xml") || type.equals("application/xml") || type.equals("text/xml")
				|| (type.startsWith("application/") && type.endsWith("+xml")) || type.endsWith("/rdf+xml");
	}

	private static Property dc(Model model, String name) {
		return model.createProperty(DCTERMS, name);
	}

	private static Literal dateTime(Model model, long time) {
		return model.createTypedLiteral(xsdDateTime(time), XSDDatatype.XSDdateTime);
	}

	public static String xsdDateTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	// ------------------------------------------------------------------ full-text search

	/** A resource a full-text search found: its URI in the index, the resource and the score. */
	public static final class Hit {
		public final String uri;
		public final StoredResource resource;
		public final double score;

		Hit(String uri, StoredResource resource, double score) {
			this.uri = uri;
			this.resource = resource;
			this.score = score;
		}
	}

	/**
	 * Searches the words of the current revisions (JfsSearch syntax); only resources whose index
	 * properties have one of the given values (property URI -> values) are found. Best score first.
	 * @throws IllegalArgumentException when the search is not valid
	 */
	public List<Hit> search(String search, Map<String, List<String>> filters) {
		JfsSearch.Clause clause = JfsSearch.parse(search);
		lock.readLock().lock();
		try {
			List<Hit> hits = new ArrayList<Hit>();
			for (Map.Entry<String, List<String>> entry : words.entrySet()) {
				String indexUri = indexUri(entry.getKey());
				Model model = ModelFactory.createModelForGraph(graphs.get(entry.getKey()));
				if (!hasValues(model.getResource(indexUri), filters)) {
					continue;
				}
				double score = clause.score(entry.getValue());
				if (score > 0) {
					hits.add(new Hit(indexUri, resources.get(entry.getKey()), score));
				}
			}
			Collections.sort(hits, (a, b) -> Double.compare(b.score, a.score));
			return hits;
		} finally {
			lock.readLock().unlock();
		}
	}

	private static boolean hasValues(Resource subject, Map<String, List<String>> filters) {
		for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
			boolean found = false;
			for (StmtIterator values = subject.listProperties(subject.getModel().createProperty(filter.getKey()));
					values.hasNext() && !found;) {
				RDFNode value = values.next().getObject();
				String text = value.isURIResource() ? ((Resource) value).getURI()
						: value.isLiteral() ? ((Literal) value).getLexicalForm() : null;
				found = filter.getValue().contains(text);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ queries

	/** The answer to a query: solutions (SELECT), a truth value (ASK) or a graph (DESCRIBE, CONSTRUCT). */
	public static final class Answer {
		public final List<String> variables;
		public final List<Map<String, RDFNode>> rows;
		public final Boolean truth;
		public final Model graph;

		Answer(List<String> variables, List<Map<String, RDFNode>> rows, Boolean truth, Model graph) {
			this.variables = variables;
			this.rows = rows;
			this.truth = truth;
			this.graph = graph;
		}
	}

	/**
	 * Runs a SPARQL query (ARQ syntax) over the index.
	 * @throws com.hp.hpl.jena.query.QueryParseException when it is not a valid query
	 */
	public Answer query(String sparql) {
		Query query = QueryFactory.create(sparql, Syntax.syntaxARQ);
		lock.readLock().lock();
		try {
			QueryExecution execution = QueryExecutionFactory.create(query, dataset);
			try {
				if (query.isSelectType()) {
					ResultSet results = execution.execSelect();
					List<Map<String, RDFNode>> rows = new ArrayList<Map<String, RDFNode>>();
					while (results.hasNext()) {
						QuerySolution solution = results.next();
						Map<String, RDFNode> row = new LinkedHashMap<String, RDFNode>();
						for (Iterator<String> names = solution.varNames(); names.hasNext();) {
							String name = names.next();
							row.put(name, solution.get(name));
						}
						rows.add(row);
					}
					return new Answer(results.getResultVars(), rows, null, null);
				}
				if (query.isAskType()) {
					return new Answer(null, null, Boolean.valueOf(execution.execAsk()), null);
				}
				Model graph = ModelFactory.createDefaultModel();
				graph.add(query.isDescribeType() ? execution.execDescribe() : execution.execConstruct());
				graph.setNsPrefixes(query.getPrefixMapping());
				return new Answer(null, null, null, graph);
			} finally {
				execution.close();
			}
		} finally {
			lock.readLock().unlock();
		}
	}
}
