/*
 * Wraps one node of a Jena model and gives typed access to that node's properties, each named by a
 * full property URI string. Each instance getter and setter delegates to an overload that takes a
 * resource and then to a static (model, resource, propName) form, so the same logic also works on
 * other resources in the same model. Most instance methods cast the node to Resource, so they need
 * the node to be a resource rather than a literal. Serialization writes out the whole model, not
 * only this node.
 */
package com.ibm.rdm.rql.obj;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.rql.expr.value.UriValue;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RdfObj
{
	/**
	 * One (predicate, object) pair from a resource's statements; compareTo orders by the
	 * predicate's string form, and listedNodes relies on this to sort.
	 */
	public static class Listed implements Comparable<Listed>
	{
		private Property predicate;
		private RDFNode node;

		public Listed( Property predicate, RDFNode node )
		{
			this.predicate = predicate;
			this.node = node;
		}

		public int compareTo( Listed o )
		{
			return predicate.toString().compareTo(o.getPredicate().toString());
		}

		public Property getPredicate()
		{
			return predicate;
		}

		public RDFNode getNode()
		{
			return node;
		}
	}

	/**
	 * Base URI passed to the writer in toRdfXml, used to resolve and abbreviate relative URIs in
	 * the output.
	 */
	private static final String SOMETHING = "https://something";
	protected static final String TYPE_P = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

	protected Model model;
	protected RDFNode node;

	public RdfObj()
	{
		this(createModel());
	}

	public RdfObj( Model model )
	{
		this(model, (String) null);
	}

	public RdfObj( Model model, String about )
	{
		// A null about gives a blank node; otherwise a resource with that URI is created or reused
		// in the model.
		this(model, about == null ? model.createResource() : model
				.createResource(about));
	}

	public RdfObj( Model model, RDFNode node )
	{
		this.model = model;
		// A null node is replaced by a resource built from an empty URI string, so the node field
		// is never null after construction.
		this.node = node == null ? model.createResource("") : node;
	}

	public void setType( String type )
	{
		// setProperty first removes every existing rdf:type value, so this call replaces the type
		// instead of adding a second one.
		setProperty((Resource) node, TYPE_P, model.getResource(type));
	}

	public Model getModel()
	{
		return model;
	}

	public RDFNode getNode()
	{
		return node;
	}

	public Resource getResource()
	{
		return (Resource) node;
	}

	/**
	 * Returns null when the property is absent; otherwise Boolean(String) yields TRUE only for the
	 * text "true", ignoring case, and FALSE for anything else.
	 */
	protected Boolean getBooleanProperty( String propName )
	{
		String s = getStringProperty((Resource) node, propName);
		if( s == null )
		{
			return null;
		}

		return new Boolean(s);
	}

	protected String getStringProperty( String propName )
	{
		return getStringProperty(model, (Resource) node, propName);
	}

	protected String getStringProperty( Resource resource, String propName )
	{
		return getStringProperty(model, resource, propName);
	}

	/**
	 * Converts the node with String.valueOf, which gives the node's toString form, so literals and
	 * resources both produce text.
	 */
	protected static String getStringProperty( Model model, Resource resource,
			String propName )
	{
		RDFNode value = getProperty(model, resource, propName);

		return value == null ? null : String.valueOf(value);
	}

	protected RDFNode getProperty( String propName )
	{
		return getProperty((Resource) node, propName);
	}

	protected RDFNode getProperty( Resource resource, String propName )
	{
		return getProperty(model, resource, propName);
	}

	/**
	 * Resource.getProperty returns a single statement, so when the property has several values,
	 * only one of their objects comes back.
	 */
	protected static RDFNode getProperty( Model model, Resource resource,
			String propName )
	{
		Property prop = model.getProperty(propName);
		if( prop == null )
		{
			return null;
		}
		Statement statement = resource.getProperty(prop);

		return statement == null ? null : statement.getObject();
	}

	protected void setProperty( String propName, Object value )
	{
		setProperty((Resource) node, propName, value);
	}

	/**
	 * Replace semantics: existing values of the property are removed before the new one is added.
	 * A Resource becomes an object node, a Literal is added as given, and any other non-null value
	 * is stored as its String.valueOf text.
	 */
	protected void setProperty( Resource resource, String propName,
			Object value )
	{
		Property prop = model.getProperty(propName);
		if( prop == null )
		{
			prop = model.createProperty(propName);
		}
		else
		{
			resource.removeAll(prop);
		}
		if( value instanceof Resource )
		{
			resource.addProperty(prop, (Resource) value);
		}
		else if( value instanceof Literal )
		{
			resource.addLiteral(prop, (Literal) value);
		}
		else if( value != null )
		{
			// With a null value, no branch adds anything, so the call only clears the property.
			resource.addProperty(prop, String.valueOf(value));
		}
	}

	/**
	 * The stored value must be a resource; a literal value would fail the cast with a
	 * ClassCastException.
	 */
	protected UriValue getUri( String propName )
	{
		Resource uri = (Resource) getProperty(propName);

		return uri == null ? null : new UriValue(uri.getURI());
	}

	/**
	 * The string is checked with UriValue.isUriValue first; when that check fails, a
	 * RuntimeException carrying the localized message and the bad value is thrown.
	 */
	protected void setUri( String propName, String uri )
	{
		if( UriValue.isUriValue(uri) )
		{
			setUri(propName, new UriValue(uri));
		}
		else
		{
			throw new RuntimeException(Messages.getString("RdfObj.2") + uri); //$NON-NLS-1$
		}
	}

	protected void setUri( String propName, UriValue uri )
	{
		final Resource res = model.getResource(uri.getUri());
		setProperty(propName, res);
	}

	protected Seq toSeq()
	{
		return toSeq(model, (Resource) node);
	}

	protected Seq toSeq( Resource resource )
	{
		return toSeq(model, resource);
	}

	/**
	 * Gives an rdf:Seq view of the resource, so its numbered members can be read in order.
	 */
	protected static Seq toSeq( Model model, Resource resource )
	{
		return model.getSeq(resource);
	}

	protected List<Listed> listedNodes()
	{
		return listedNodes(model, (Resource) node);
	}

	protected List<Listed> listedNodes( Resource resource )
	{
		return listedNodes(model, resource);
	}

	/**
	 * Collects every statement whose subject is the resource, except rdf:type statements, as
	 * Listed pairs.
	 */
	protected static List<Listed> listedNodes( Model model, Resource resource )
	{
		List<Listed> listed = new ArrayList<Listed>();
		StmtIterator stmt = model.listStatements(resource, null, (RDFNode) null);
		while (stmt.hasNext())
		{
			Statement s = stmt.next();
			Property predicate = s.getPredicate();
			String predicateValue = predicate.getURI();
			if( !isTypeUrl(predicateValue) )
			{
				Object object = s.getObject();
				listed.add(new Listed(predicate, (RDFNode) object));
			}
		}
		// Sorts by predicate string; Collections.sort is stable, so values that share a predicate
		// keep the iterator's order.
		Collections.sort(listed);

		return listed;
	}

	/**
	 * Serializes the entire model as abbreviated RDF/XML into memory and decodes the bytes as
	 * UTF-8.
	 */
	public String toRdfXml()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		model.write(bos, "RDF/XML-ABBREV", SOMETHING); //$NON-NLS-1$
		try
		{
			return bos.toString("UTF8");
		}
		catch( UnsupportedEncodingException ee )
		{ // can't be, we can't hit this exception because of the encoding used.
			throw new RuntimeException(ee);
		}
	}

	public static boolean isTypeUrl( final String url )
	{
		return TYPE_P.equals(url);
	}

	private static Model createModel()
	{
		return ModelFactory.createDefaultModel();
	}

	/**
	 * Does nothing at this level; subclasses can override it to report problems to the context
	 * under the given name.
	 */
	public void validate( String name, ValidationContext context )
	{		
	}
}
