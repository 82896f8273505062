/*
 * Turns a Jena model of OSLC query results into a QueryResults. extractHeader reads the title,
 * next page URL and query URL from the first resource typed oslc:ResponseInfo, and extractResults
 * turns every rdfs:member object into one Result. Each Result is a flat map of bindings whose
 * names are property paths rooted at "R1", built by recursing into blank nodes. A per-result
 * counter map adds _1, _2 and so on to repeated names, so multi-valued properties are not
 * overwritten.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Low level converter of OSLC query results RDF model to our own QueryResults
 * object
 */
public class OslcResultsModelToQueryResults {
	private Model model;

	public OslcResultsModelToQueryResults(Model model) {
		this.model = model;
	}

	/**
	 * Convert the model into our own QueryResults objects
	 */
	public QueryResults toQueryResults() {
		QueryResults qr = new QueryResults();

		extractHeader(qr);
		extractResults(qr);

		return qr;
	}

	private void extractHeader(QueryResults qr) {
		// Every subject with an rdf:type is scanned; getProperty yields a single type statement,
		// and only that statement is compared with ResponseInfo.
		ResIterator responseInfoIt = model.listSubjectsWithProperty(model
				.getProperty(XmlNamespaces.Rdf.getURL() + "type"));
		while (responseInfoIt.hasNext()) {
			RDFNode responseInfo = responseInfoIt.next();

			Statement type = responseInfo.asResource().getProperty(
					model.getProperty(XmlNamespaces.Rdf.getURL() + "type"));
			if (type != null
					&& type.getResource().getURI()
							.equals(XmlNamespaces.OSLC_Core.getURL() + "ResponseInfo")) {
				// Ok, this is our ResponseInfo, pull out the data we need
				Statement titleStmt = responseInfo.asResource().getProperty(
						model.getProperty(XmlNamespaces.DcTerms.getURL()
								+ "title"));
				if (titleStmt != null) {
					String title = titleStmt.getString();
					qr.setTitle(title);
				}
				Statement nextPageStmt = responseInfo
						.asResource()
						.getProperty(
								model.getProperty(XmlNamespaces.OSLC_Core.getURL()
										+ "nextPage"));
				if (nextPageStmt != null) {
					// nextPage must be a resource, because getResource on a literal value throws.
					String nextPage = nextPageStmt.getResource().getURI();
					qr.setNextPageUrl(nextPage);
				}
				// The query URL is the ResponseInfo's own URI, which is null when it is a blank
				// node.
				qr.setQueryUrl(responseInfo.asResource().getURI());

				break;// Only the first ResponseInfo is used
			}
		}

	}

	private void extractResults(QueryResults qr) {
		Property memberProperty = model
				.getProperty(XmlNamespaces.Rdfs.getURL() + "member");
		// Members of any subject are collected, and their order follows the iterator;
		// OslcResultsTransformer re-sorts them afterwards.
		NodeIterator it = model.listObjectsOfProperty(memberProperty);
		List<Result> results = new ArrayList<Result>();
		while (it.hasNext()) {
			RDFNode memberNode = it.next();
			Result result = toResult(memberNode);
			results.add(result);
		}
		qr.setResults(results);
	}

	private Result toResult(RDFNode memberNode) {
		// Each member gets a fresh count map and Result, so suffix numbering restarts for every
		// result, and "R1" is the root path.
		return toResult(new HashMap<String, Integer>(), memberNode,
				new Result(), "R1");
	}

	private Result toResult(Map<String, Integer> countMap, RDFNode memberNode,
			Result result, String path) {
		StmtIterator it = memberNode.asResource().listProperties();
		while (it.hasNext()) {
			Statement stmt = it.next();
			RDFNode subject = stmt.getSubject();
			Property predicate = stmt.getPredicate();
			String predicateUri = predicate.getURI();
			RDFNode object = stmt.getObject();
			// rdf:type is always bound under the fixed root "R1", even at nested levels. For
			// example, a member m with types A and B gives R1=m, R1.<type>=A, R1_1=m and
			// R1.<type>_1=B.
			if (predicateUri.equals(XmlNamespaces.Rdf.getURL() + "type")) {
				addUri(countMap, result, "R1", subject.asResource().getURI());
				addUri(countMap, result, "R1.<" + predicateUri + ">", object
						.asResource().getURI());
			} else if (object.isLiteral()) {
				Literal literal = object.asLiteral();
				addLiteral(countMap, result, path + ".<" + predicateUri + ">", literal);
			} else {
				Resource resource = object.asResource();
				// Blank-node objects are flattened into the same Result by extending the path, for
				// example R1.<p>.<q>, and they share the count map.
				if (resource.isAnon()) {
					RDFNode nextLevel = resource;
					toResult(countMap, nextLevel, result, path + ".<" + predicateUri + ">");
				} else {
					addUri(countMap, result, path + ".<" + predicateUri + ">", resource.getURI());
				}
			}
		}
		return result;
	}

	private void addLiteral(Map<String, Integer> countMap, Result r,
			String name, Literal value) {
		Map<String, Binding> map = r.getBindingsMap();
		Binding binding = new Binding();
		binding.setBindingType(Binding.BINDING_TYPE.LITERAL);
		binding.setName(name);
		String v;
		RDFDatatype datatype = value.getDatatype();
		// xsd:time takes the lexical form with a leading "-T" dropped, so "-T10:30:00" becomes
		// "10:30:00". Other literals use their Java value, so an xsd:int written "007" comes out
		// as "7".
		if (datatype != null && XSDDatatype.XSDtime.getURI().equals(datatype.getURI())) {
			// Strip a leading "-T" from time values
			v = String.valueOf(value.getString());
			if (v != null && v.startsWith("-T")) {
				v = v.substring(2);
			}
		}
		else {
			v = String.valueOf(value.getValue());
		}
		com.ibm.rdm.fronting.server.common.query.Literal literal = new com.ibm.rdm.fronting.server.common.query.Literal();
		literal.setContent(v);
		literal.setDatatype(datatype == null ? null : datatype.toString());
		binding.setLiteral(literal);
		
		// The suffixed name goes on both the binding and its map key, whereas addUri suffixes only
		// the key.
		String nameWithCount = getFieldNameWithCount(countMap, name);
		binding.setName(nameWithCount);

		map.put(nameWithCount, binding);
	}

	private void addUri(Map<String, Integer> countMap, Result r,
			String name, String value) {
		Map<String, Binding> map = r.getBindingsMap();
		Binding binding = new Binding();
		binding.setBindingType(Binding.BINDING_TYPE.URI);
		binding.setName(name);
		binding.setUri(value);
		map.put(getFieldNameWithCount(countMap, name), binding);
	}

	/**
	 * The first use of a name returns it unchanged and records 1; the second use returns name_1
	 * and the third name_2.
	 */
	private String getFieldNameWithCount(Map<String, Integer> countMap,
			String fieldName) {
		Integer count = countMap.get(fieldName);
		if (count == null) {
			count = 0;
		}
		String fieldNameWithCount;
		if (count > 0) {
			fieldNameWithCount = fieldName + "_" + count;
		} else {
			fieldNameWithCount = fieldName;
		}
		count = count + 1;
		countMap.put(fieldName, count);

		return fieldNameWithCount;
	}
}
