/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): writes an RDF model as
 * RDF/JSON: {"subject": {"predicate": [{"type": "uri"|"literal"|"bnode", "value": ...,
 * "lang": ..., "datatype": ...}]}}, blank nodes named "_:label".
 */
package com.ibm.team.jfs.app.resource.format;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonRdfEmitter {

	public void write(Model model, Appendable out) throws IOException {
		Map<String, Map<String, List<RDFNode>>> subjects = new LinkedHashMap<String, Map<String, List<RDFNode>>>();
		StmtIterator statements = model.listStatements();
		try {
			while (statements.hasNext()) {
				Statement statement = statements.nextStatement();
				String subject = name(statement.getSubject());
				Map<String, List<RDFNode>> predicates = subjects.get(subject);
				if (predicates == null) {
					predicates = new LinkedHashMap<String, List<RDFNode>>();
					subjects.put(subject, predicates);
				}
				String predicate = statement.getPredicate().getURI();
				List<RDFNode> objects = predicates.get(predicate);
				if (objects == null) {
					objects = new ArrayList<RDFNode>();
					predicates.put(predicate, objects);
				}
				objects.add(statement.getObject());
			}
		} finally {
			statements.close();
		}

		out.append('{');
		boolean firstSubject = true;
		for (Map.Entry<String, Map<String, List<RDFNode>>> s : subjects.entrySet()) {
			if (!firstSubject) {
				out.append(',');
			}
			firstSubject = false;
			string(out, s.getKey());
			out.append(":{");
			boolean firstPredicate = true;
			for (Map.Entry<String, List<RDFNode>> p : s.getValue().entrySet()) {
				if (!firstPredicate) {
					out.append(',');
				}
				firstPredicate = false;
				string(out, p.getKey());
				out.append(":[");
				boolean firstObject = true;
				for (RDFNode o : p.getValue()) {
					if (!firstObject) {
						out.append(',');
					}
					firstObject = false;
					object(out, o);
				}
				out.append(']');
			}
			out.append('}');
		}
		out.append('}');
	}

	private static String name(Resource resource) {
		return resource.isAnon() ? "_:" + resource.getId().getLabelString() : resource.getURI();
	}

	private static void object(Appendable out, RDFNode node) throws IOException {
		out.append("{\"type\":");
		if (node.isLiteral()) {
			Literal literal = (Literal) node;
			string(out, "literal");
			out.append(",\"value\":");
			string(out, literal.getLexicalForm());
			if (literal.getLanguage() != null && literal.getLanguage().length() > 0) {
				out.append(",\"lang\":");
				string(out, literal.getLanguage());
			}
			if (literal.getDatatypeURI() != null) {
				out.append(",\"datatype\":");
				string(out, literal.getDatatypeURI());
			}
		} else {
			Resource resource = (Resource) node;
			string(out, resource.isAnon() ? "bnode" : "uri");
			out.append(",\"value\":");
			string(out, name(resource));
		}
		out.append('}');
	}

	private static void string(Appendable out, String s) throws IOException {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			case '\b':
				out.append("\\b");
				break;
			case '\f':
				out.append("\\f");
				break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}
}
