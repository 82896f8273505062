/*
 * Wraps one node of a Jena RDF model and reads and writes its properties by predicate URI.
 * Instance helpers cast the node to Resource and pass it to static helpers that take the model
 * explicitly, so subclasses can also work on other resources of the same model. Setting a property
 * first drops the values the resource already has for it, while reading returns a single
 * statement's object. listedNodes lists the node's statements other than rdf:type, sorted by
 * predicate, and toRdfXml serializes the whole shared model.
 */
package jalvetec.com.ibm.rdm.rql.obj;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jalvetec.com.ibm.rdm.rql.expr.value.UriValue;

public class RdfObj {
	/**
	 * Base URI handed to the RDF/XML writer, against which URIs in the output may be written in
	 * relative form.
	 */
	private static final String SOMETHING = "https://something";
	protected static final String TYPE_P = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	protected Model model;
	protected RDFNode node;

	/**
	 * Pairs a predicate with one object. Ordering compares predicate strings only, so entries with
	 * the same predicate compare equal, and the stable Collections.sort keeps them in iteration
	 * order.
	 */
	public static class Listed implements Comparable<Listed> {
		private Property predicate;
		private RDFNode node;

		public Listed(Property predicate, RDFNode node) {
			this.predicate = predicate;
			this.node = node;
		}

		public int compareTo(Listed o) {
			return predicate.toString().compareTo(o.getPredicate().toString());
		}

		public Property getPredicate() {
			return predicate;
		}

		public RDFNode getNode() {
			return node;
		}
	}

	public RdfObj() {
		this(createModel());
	}

	public RdfObj(Model model) {
		this(model, (String) null);
	}

	/**
	 * A null URI creates a blank node; otherwise the resource is the one with that URI in the
	 * model.
	 */
	public RdfObj(Model model, String about) {
		this(model, about == null ? model.createResource() : model.createResource(about));
	}

	/**
	 * The node may also be a literal, but the methods that cast it to Resource then throw
	 * ClassCastException.
	 */
	public RdfObj(Model model, RDFNode node) {
		this.model = model;
		this.node = node;
	}

	/**
	 * Goes through setProperty, so any rdf:type value that is found is replaced rather than added
	 * to.
	 */
	public void setType(String type) {
		setProperty((Resource) node, TYPE_P, model.getResource(type));
	}

	public Model getModel() {
		return model;
	}

	public RDFNode getNode() {
		return node;
	}

	public Resource getResource() {
		return (Resource) node;
	}

	protected Boolean getBooleanProperty(String propName) {
		String s = getStringProperty((Resource) node, propName);
		if (s == null)
			return null;
		// new Boolean gives true only for the text "true" in any letter case; every other text
		// gives false.
		return new Boolean(s);
	}

	protected String getStringProperty(String propName) {
		return getStringProperty(model, (Resource) node, propName);
	}

	protected String getStringProperty(Resource resource, String propName) {
		return getStringProperty(model, resource, propName);
	}

	protected static String getStringProperty(Model model, Resource resource, String propName) {
		RDFNode value = getProperty(model, resource, propName);
		// String.valueOf uses the node's toString, so a literal yields that text rather than a
		// separately extracted value.
		return value == null ? null : String.valueOf(value);
	}

	protected RDFNode getProperty(String propName) {
		return getProperty((Resource) node, propName);
	}

	protected RDFNode getProperty(Resource resource, String propName) {
		return getProperty(model, resource, propName);
	}

	protected static RDFNode getProperty(Model model, Resource resource, String propName) {
		// A null property or a missing statement both yield null. If the resource has several
		// values for the predicate, only one of them is returned.
		Property prop = model.getProperty(propName);
		if (prop == null)
			return null;
		Statement statement = resource.getProperty(prop);
		return statement == null ? null : statement.getObject();
	}

	protected void setProperty(String propName, Object value) {
		setProperty((Resource) node, propName, value);
	}

	/**
	 * A Resource value becomes a link and a Literal is kept as it is. Any other non-null value is
	 * stored as its String.valueOf text. A null value adds nothing, so it only clears the values
	 * that were removed.
	 */
	protected void setProperty(Resource resource, String propName, Object value) {
		Property prop = model.getProperty(propName);
		if (prop == null) {
			prop = model.createProperty(propName);
		} else {
			resource.removeAll(prop);
		}
		if (value instanceof Resource) {
			resource.addProperty(prop, (Resource) value);
		} else if (value instanceof Literal) {
			resource.addLiteral(prop, (Literal) value);
		} else if (value != null) {
			resource.addProperty(prop, String.valueOf(value));
		}
	}

	protected UriValue getUri(String propName) {
		// The cast assumes the stored value is a resource; a literal value throws
		// ClassCastException.
		Resource uri = (Resource) getProperty(propName);
		return uri == null ? null : new UriValue(uri.getURI());
	}

	/**
	 * A string that UriValue.isUriValue rejects raises a RuntimeException whose message is the
	 * "RdfObj.2" text followed by the string.
	 */
	protected void setUri(String propName, String uri) {
		if (UriValue.isUriValue(uri)) {
			setUri(propName, new UriValue(uri));
		} else {
			throw new RuntimeException(jalvetec.com.ibm.rdm.rql.obj.Messages.getString("RdfObj.2") + uri); //$NON-NLS-1$
		}
	}

	protected void setUri(String propName, UriValue uri) {
		Resource res = model.getResource(uri.getUri());
		setProperty(propName, res);
	}

	protected Seq toSeq() {
		return toSeq(model, (Resource) node);
	}

	protected Seq toSeq(Resource resource) {
		return toSeq(model, resource);
	}

	/**
	 * Model.getSeq views the given resource as an RDF sequence container.
	 */
	protected static Seq toSeq(Model model, Resource resource) {
		return model.getSeq(resource);
	}

	protected List<Listed> listedNodes() {
		return listedNodes(model, (Resource) node);
	}

	protected List<Listed> listedNodes(Resource resource) {
		return listedNodes(model, resource);
	}

	/**
	 * Null predicate and object act as wildcards, so every statement with this subject is visited
	 * before rdf:type ones are filtered out.
	 */
	protected static List<Listed> listedNodes(Model model, Resource resource) {
		List<Listed> listed = new ArrayList<Listed>();
		StmtIterator stmt = model.listStatements(resource, null, (RDFNode) null);
		while (stmt.hasNext()) {
			Statement s = stmt.next();
			Property predicate = s.getPredicate();
			String predicateValue = predicate.getURI();
			if (!isTypeUrl(predicateValue)) {
				Object object = s.getObject();
				listed.add(new Listed(predicate, (RDFNode) object));
			}
		}
		Collections.sort(listed);
		return listed;
	}

	public String toRdfXml() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Writes every statement in the model, not only this node's, in abbreviated RDF/XML.
		model.write(bos, "RDF/XML-ABBREV", SOMETHING); //$NON-NLS-1$
		try {
			// Every JVM supports UTF-8, so the catch exists only because the method declares a
			// checked exception.
			return bos.toString("UTF8");
		} catch (UnsupportedEncodingException ee) {
			throw new RuntimeException(ee);
		}
	}

	public static boolean isTypeUrl(String url) {
		return TYPE_P.equals(url);
	}

	private static Model createModel() {
		return ModelFactory.createDefaultModel();
	}

	/**
	 * Checks nothing here; subclasses can override it to report problems to the context under the
	 * given name.
	 */
	public void validate(String name, ValidationContext context) {
	}
}
