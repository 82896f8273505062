/*
 * Stand-in for com.ibm.juno.core.jena.RdfSerializer of a REST/serialization framework
 * which can't be had: writes objects as RDF through Jena. Objects are resources with one
 * property per key (namespace http://www.ibm.com/junobp/), arrays rdf:Seq, links and URIs resource
 * references, other values literals; the root is marked with j:root.
 */
package com.ibm.juno.core.jena;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.WriterSerializer;
import com.ibm.juno.core.utils.Link;
import com.ibm.juno.core.xml.XmlSerializer;

public abstract class RdfSerializer extends WriterSerializer {

	/** Namespace of the framework's own properties (root, value). */
	public static final String NS_JUNO = "http://www.ibm.com/juno/";
	/** Namespace of the properties that hold the keys of objects. */
	public static final String NS_BEAN = "http://www.ibm.com/junobp/";

	public static class Xml extends RdfSerializer {
		public Xml() {
			super("RDF/XML", "text/xml+rdf");
		}
	}

	public static class XmlAbbrev extends RdfSerializer {
		public XmlAbbrev() {
			super("RDF/XML-ABBREV", "text/xml+rdf+abbrev");
		}
	}

	public static class N3 extends RdfSerializer {
		public N3() {
			super("N3", "text/n3");
		}
	}

	public static class NTriple extends RdfSerializer {
		public NTriple() {
			super("N-TRIPLE", "text/n-triple");
		}
	}

	public static class Turtle extends RdfSerializer {
		public Turtle() {
			super("TURTLE", "text/turtle");
		}
	}

	private final String lang;
	private final String mediaType;

	protected RdfSerializer(String lang, String mediaType) {
		this.lang = lang;
		this.mediaType = mediaType;
	}

	@Override
	public String[] getMediaTypes() {
		return new String[] { mediaType };
	}

	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		Model m = ModelFactory.createDefaultModel();
		m.setNsPrefix("j", NS_JUNO);
		m.setNsPrefix("jp", NS_BEAN);
		RDFNode n = toNode(tree, m);
		Resource root;
		if (n.isResource() && !n.equals(RDF.nil)) {
			root = (Resource) n;
		} else {
			root = m.createResource();
			root.addProperty(m.createProperty(NS_JUNO, "value"), n);
		}
		root.addProperty(m.createProperty(NS_JUNO, "root"), "true");
		m.write(out, lang);
		out.flush();
	}

	private static RDFNode toNode(Object v, Model m) {
		if (v == null)
			return RDF.nil;
		if (v instanceof Map) {
			Resource r = m.createResource();
			for (Map.Entry<?,?> e : ((Map<?,?>) v).entrySet())
				r.addProperty(m.createProperty(NS_BEAN, XmlSerializer.encodeName(String.valueOf(e.getKey()))), toNode(e.getValue(), m));
			return r;
		}
		if (v instanceof Iterable) {
			Seq s = m.createSeq();
			for (Object o : (Iterable<?>) v)
				s.add(toNode(o, m));
			return s;
		}
		if (v instanceof Link)
			return m.createResource(((Link) v).getHref());
		if (v instanceof URI || v instanceof URL)
			return m.createResource(v.toString());
		if (v instanceof Number || v instanceof Boolean)
			return m.createTypedLiteral(v);
		return m.createLiteral(v.toString());
	}
}
