package com.ibm.rdm.fronting.server.services.requirements;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiValueAttributeHelper {

	/**
	 * Values with an ordering in sortMap are ordered by it; otherwise they fall back to plain
	 * string comparison of the values.
	 */
	private static void sortMultivalueList(List<String> unsortedMultiValueURIs, final Map<String, NodeValue> sortMap) {
		Collections.sort(unsortedMultiValueURIs, new Comparator<String>()
				{
					@Override
					public int compare(String enumVal1, String enumVal2) {
						NodeValue ordering1 = sortMap.get(enumVal1);
						NodeValue ordering2 = sortMap.get(enumVal2);
						if (ordering1 != null && ordering2 != null) {
							return NodeValue.compare(ordering1, ordering2);
						}
						else if (enumVal1 != null) {
							return enumVal1.compareTo(enumVal2);
						}
						return 0;
					}
				});
	}

	/**
	 * Helper method to sort a list of enumeration type indexed strings in order
	 * @param multiValueSort		- map of attribute definition to sort map of a once off calculation
	 * @param attrDef 				- attribute definition
	 * @param unsortedMultiValueList- list of sortable values
	 * @param enumUri				- base lookup in case of an array or division attribute
	 * @param context				- context used to read enumeration ordering
	 */
	public static void sortMultiValueList(Map<String, Map<String, NodeValue>> multiValueSort, String attrDef,  List<String> unsortedMultiValueList, String enumUri, IInternalHttpServiceExecutionContext context) {
		final Map<String, NodeValue> sortMap;
		if (attrDef != null) {
			sortMap = multiValueSort.get(attrDef);
		}
		else {
			sortMap = null;
		}
		// The ordering is computed once per attribute definition and cached in multiValueSort; a
		// null attrDef computes it each call without caching.
		if (sortMap == null) {
			// Base case, we don't want to do the calculation every time
			Map<String, NodeValue> sortMap2 = new HashMap<String, NodeValue>();
			// If the ordering cannot be read the list is still sorted, falling back to string
			// order.
			try {
				getSortMap(context, sortMap2, enumUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sortMultivalueList(unsortedMultiValueList, sortMap2);
			if (attrDef != null) {
				multiValueSort.put(attrDef, sortMap2);
			}
		}
		else {
			sortMultivalueList(unsortedMultiValueList, sortMap);
		}
	}

	private static void getSortMap(IInternalHttpServiceExecutionContext context,
			Map<String, NodeValue> multiValueSort, String enumUri) throws Exception {

		String baseUri = enumUri;

		// Anything after the last '#' is dropped, so the ordering is looked up for the enumeration
		// base URI.
		int index = baseUri.lastIndexOf("#");
		if (index != -1) {
			baseUri = baseUri.substring(0, index);
		}

		Resource rangeType = context.getProjectTypeSystem().getAttributeDefinition(context, baseUri);
		if (rangeType != null)
		{
			Statement enumStmt = rangeType.getProperty(RRMType.enumEntries);
			if (enumStmt != null)
			{
				Seq seq = enumStmt.getSeq();
				NodeIterator it = seq.iterator();
				while (it.hasNext()) {
					Resource enumEntry = (Resource)it.next();
					Statement valueStmt = enumEntry.getProperty(RDF.value);
					if (valueStmt != null && valueStmt.getLiteral() != null)
					{
						Literal order = valueStmt.getLiteral();
						// Each order literal becomes a NodeValue so numeric or typed values
						// compare by value rather than as text.
						NodeValue nv = NodeValue.makeNode(Node.createLiteral(order.getLexicalForm(), order.getLanguage(), order.getDatatype()));
						multiValueSort.put(enumEntry.getURI(), nv);
					}
				}
			}
		}
	}

	/**
	 * Helper method to sort a list of enumeration type indexed URIs by enumeration order
	 * @param attributeDefinitionUrl - attribute definition
	 * @param values - list of values to be sorted
	 * @param context - used to read enumeration ordering
	 */
	public static void sortMultiValueList( String attributeDefinitionUrl, List<RDFNode> values, IInternalHttpServiceExecutionContext context) throws Exception 
	{
		// Orderings are keyed by enumeration entry URI, not label, so sorting does not depend on
		// language.
		final Map<String, NodeValue> ordering = new HashMap<String, NodeValue>();
		Resource rangeType = context.getProjectTypeSystem().
				getAttributeTypeFromAttributeDefinitionRange(context, attributeDefinitionUrl);
		if (rangeType != null)
		{
			Statement enumStmt = rangeType.getProperty(RRMType.enumEntries);
			if (enumStmt != null)
			{
				Seq seq = enumStmt.getSeq();
				NodeIterator it = seq.iterator();
				while (it.hasNext()) {
					Resource enumEntry = (Resource)it.next();
					Statement valueStmt = enumEntry.getProperty(RDF.value);
					if (valueStmt != null && valueStmt.getLiteral() != null)
					{
						// we don't want to use label here because it may change based on language so use the enumeration resource URL instead
						String enumUri = enumEntry.getURI();
						Literal order = valueStmt.getLiteral();
						NodeValue nv = NodeValue.makeNode(Node.createLiteral(order.getLexicalForm(), order.getLanguage(), order.getDatatype()));
						ordering.put(enumUri, nv);
					}
				}
			}
		}
		Collections.sort(values,new Comparator<RDFNode>()
		{
			@Override
			public int compare(RDFNode arg0, RDFNode arg1) {
				// Every value must be a resource; a literal in the list makes the cast fail.
				Resource res1 = (Resource) arg0;
				Resource res2 = (Resource) arg1;
				String uri1 = res1.getURI();
				String uri2 = res2.getURI();
				NodeValue ordering1 = ordering.get(uri1);
				NodeValue ordering2 = ordering.get(uri2);
				if (ordering1 != null && ordering2 != null) {
					return NodeValue.compare(ordering1, ordering2);
				}
				// Values without an ordering keep their relative order after the ordered ones.
				return ordering1 != null ? -1 : (ordering2 != null ? 1 : 0);
			}
		});
	}
}
