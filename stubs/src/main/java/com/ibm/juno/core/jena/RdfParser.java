/*
 * Stand-in for com.ibm.juno.core.jena.RdfParser of a REST/serialization framework
 * which can't be had: reads the RDF that RdfSerializer writes (through Jena) back into
 * objects, arrays and values.
 */
package com.ibm.juno.core.jena;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.ReaderParser;
import com.ibm.juno.core.xml.XmlSerializer;

public abstract class RdfParser extends ReaderParser {

	public static class Xml extends RdfParser {
		public Xml() {
			super("RDF/XML", "text/xml+rdf", "text/xml+rdf+abbrev");
		}
	}

	public static class N3 extends RdfParser {
		public N3() {
			super("N3", "text/n3");
		}
	}

	public static class NTriple extends RdfParser {
		public NTriple() {
			super("N-TRIPLE", "text/n-triple");
		}
	}

	public static class Turtle extends RdfParser {
		public Turtle() {
			super("TURTLE", "text/turtle");
		}
	}

	private final String lang;
	private final String[] mediaTypes;

	protected RdfParser(String lang, String... mediaTypes) {
		this.lang = lang;
		this.mediaTypes = mediaTypes;
	}

	@Override
	public String[] getMediaTypes() {
		return mediaTypes.clone();
	}

	@Override
	protected Object parseTree(Reader in, Map<String,Object> callProperties) throws IOException, ParseException {
		Model m = ModelFactory.createDefaultModel();
		try {
			m.read(in, "http://unknown/", lang);
		} catch (RuntimeException e) {
			throw new ParseException(e);
		}
		Property rootP = m.createProperty(RdfSerializer.NS_JUNO, "root");
		ResIterator i = m.listSubjectsWithProperty(rootP);
		if (!i.hasNext())
			return null;
		Resource root = i.nextResource();
		Statement value = root.getProperty(m.createProperty(RdfSerializer.NS_JUNO, "value"));
		if (value != null)
			return toValue(value.getObject(), m);
		return toValue(root, m);
	}

	private static Object toValue(RDFNode n, Model m) {
		if (n == null || n.equals(RDF.nil))
			return null;
		if (n.isLiteral()) {
			Literal l = n.as(Literal.class);
			return l.getDatatypeURI() == null ? l.getLexicalForm() : l.getValue();
		}
		Resource r = n.as(Resource.class);
		if (r.hasProperty(RDF.type, RDF.Seq)) {
			Seq s = m.getSeq(r);
			ObjectList l = new ObjectList();
			for (int i = 1; i <= s.size(); i++)
				l.add(toValue(s.getObject(i), m));
			return l;
		}
		ObjectMap map = new ObjectMap();
		StmtIterator si = r.listProperties();
		while (si.hasNext()) {
			Statement st = si.nextStatement();
			Property p = st.getPredicate();
			if (p.getURI().startsWith(RdfSerializer.NS_BEAN))
				map.put(XmlSerializer.decodeName(p.getURI().substring(RdfSerializer.NS_BEAN.length())), toValue(st.getObject(), m));
		}
		if (map.isEmpty() && r.isURIResource())
			return r.getURI();
		return map;
	}
}
