/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): reads RDF/JSON (see
 * JsonRdfEmitter), given as a parsed JSON object (a Map whose values are Maps, Lists and Strings),
 * into an RDF model.
 */
package com.ibm.team.jfs.app.resource.format;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonRdfParser {

	/**
	 * @throws IOException when the object is not RDF/JSON
	 */
	public Model parse(Map<?, ?> json) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		Map<String, Resource> blankNodes = new HashMap<String, Resource>();
		for (Map.Entry<?, ?> s : json.entrySet()) {
			Resource subject = resource(model, String.valueOf(s.getKey()), blankNodes);
			if (!(s.getValue() instanceof Map)) {
				throw new IOException("The properties of " + s.getKey() + " are not a JSON object");
			}
			for (Map.Entry<?, ?> p : ((Map<?, ?>) s.getValue()).entrySet()) {
				Property predicate = model.createProperty(String.valueOf(p.getKey()));
				if (!(p.getValue() instanceof List)) {
					throw new IOException("The values of " + p.getKey() + " are not a JSON array");
				}
				for (Object o : (List<?>) p.getValue()) {
					if (!(o instanceof Map)) {
						throw new IOException("A value of " + p.getKey() + " is not a JSON object");
					}
					model.add(subject, predicate, object(model, (Map<?, ?>) o, blankNodes));
				}
			}
		}
		return model;
	}

	private static RDFNode object(Model model, Map<?, ?> o, Map<String, Resource> blankNodes) throws IOException {
		Object type = o.get("type");
		Object value = o.get("value");
		if (value == null) {
			throw new IOException("An RDF/JSON value has no \"value\"");
		}
		String v = String.valueOf(value);
		if ("literal".equals(type)) {
			Object lang = o.get("lang");
			Object datatype = o.get("datatype");
			if (datatype != null) {
				return model.createTypedLiteral(v, TypeMapper.getInstance().getSafeTypeByName(String.valueOf(datatype)));
			}
			if (lang != null) {
				return model.createLiteral(v, String.valueOf(lang));
			}
			return model.createLiteral(v);
		}
		if ("uri".equals(type) || "bnode".equals(type)) {
			return resource(model, v, blankNodes);
		}
		throw new IOException("Unknown RDF/JSON value type " + type);
	}

	private static Resource resource(Model model, String name, Map<String, Resource> blankNodes) {
		if (name.startsWith("_:")) {
			Resource node = blankNodes.get(name);
			if (node == null) {
				node = model.createResource();
				blankNodes.put(name, node);
			}
			return node;
		}
		return model.createResource(name);
	}
}
