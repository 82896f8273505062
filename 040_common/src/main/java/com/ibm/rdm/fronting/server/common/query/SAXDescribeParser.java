/*
 * A SAX handler that turns an RDF/XML document into a list of DescribeResult objects, one per
 * rdf:Description directly under rdf:RDF. The inRDF and inDescription flags track nesting. Inside
 * a Description, every other element becomes a DescribeEntry stored in the current result's map
 * under its local name. An entry's value comes from rdf:resource (URI) or rdf:nodeID (NODE), or
 * else from text gathered by characters until its end tag (LITERAL). A link element under RDF sets
 * nextPageUrl from its href.
 */
package com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXDescribeParser extends DefaultHandler {
	boolean inRDF = false;
	boolean inDescription = false;
	boolean inEntry = false;
	String nextPageUrl = null;

	DescribeResult describeResult = null;
	DescribeEntry describeEntry = null;

	StringBuffer textContent = new StringBuffer();
	List<DescribeResult> describeResults = new ArrayList<DescribeResult>();

	/**
	 * When true, Descriptions identified only by rdf:nodeID are also returned, flagged as nodes.
	 */
	boolean returnNodes;

	public SAXDescribeParser(boolean returnNodes) {
		this.returnNodes = returnNodes;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}

	public List<DescribeResult> getDescribeResults() {
		return describeResults;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Matching uses localName and the namespace URI, which SAX fills in only when the parser
		// is namespace-aware.
		if ("RDF".equals(localName)
				&& "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri)
				&& !inDescription) {
			inRDF = true;
		} else if ("Description".equals(localName)
				&& "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri)
				&& !inDescription && inRDF) {
			if (inRDF) {
				describeResult = new DescribeResult();

				if (attributes != null) {
					String url = attributes.getValue(
							"http://www.w3.org/1999/02/22-rdf-syntax-ns#",
							"about");
					// A Description without rdf:about is added to the list only by the nodeID
					// branch below; otherwise its entries are still collected but the result is
					// not returned.
					if (url != null) {
						describeResult.setAboutResourceURL(url);
						describeResults.add(describeResult);
					}
				}
				if (returnNodes) {
					// Falls back to nodeID only when about is missing or empty; rdf:nodeID="b1"
					// gives about "b1" and isNode true.
					if (describeResult.getAboutResourceURL() == null
							|| describeResult.getAboutResourceURL().length() == 0) {
						String nodeName = attributes
								.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#",
										"nodeID");
						if (nodeName != null) {
							describeResult.setAboutResourceURL(nodeName);
							describeResult.setIsNode(true);
							describeResults.add(describeResult);
						}
					}
				}
				inDescription = true;
			}
		} else if ("link".equals(localName) && inRDF && !inDescription) {
			nextPageUrl = attributes.getValue("href");
		} else {
			// Any other element is a property when inside a Description; outside one, the current
			// result and entry are cleared.
			inEntry = inRDF && inDescription;
			if (inEntry) {
				describeEntry = new DescribeEntry();

				describeEntry.setBindingType(DescribeEntry.BINDING_TYPE.LITERAL);
				textContent = new StringBuffer();
				String entryName = localName;
				describeEntry.setName(entryName);
				String namespace = uri;
				describeEntry.setNamespace(namespace);

				String value = null;

				// parse for supported attributes
				// typed literals
				if (attributes.getLength() > 0) {
					String currentValue = attributes.getValue(
							"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "datatype");
					if (currentValue != null) {
						describeEntry.setDatatype(currentValue);
					}

					// rdf:resource attribute on property elements
					currentValue = attributes.getValue(
							"http://www.w3.org/1999/02/22-rdf-syntax-ns#",
							"resource");
					if (currentValue != null) {
						value = currentValue;
						describeEntry
								.setBindingType(DescribeEntry.BINDING_TYPE.URI);
					}

					// nodes denoted by rdf:nodeID
					currentValue = attributes.getValue(
							"http://www.w3.org/1999/02/22-rdf-syntax-ns#",
							"nodeID");
					// nodeID is checked after resource, so when both are present the NODE binding
					// wins.
					if (currentValue != null) {
						value = currentValue;
						describeEntry
								.setBindingType(DescribeEntry.BINDING_TYPE.NODE);
					}

				}

				if (value != null) {
					describeEntry.setValue(value);
				}

				// append
				Map<String, List<DescribeEntry>> describeEntryMap = describeResult
						.getDescribeEntryMap();
				// Entries with the same local name from different namespaces share one list; the
				// NS lookups in DescribeResult tell them apart.
				List<DescribeEntry> entryList = describeEntryMap
						.get(describeEntry.getName());
				if (entryList == null) {
					entryList = new ArrayList<DescribeEntry>(0);
					describeEntryMap.put(describeEntry.getName(), entryList);
				}
				entryList.add(describeEntry);
			} else {
				describeResult = null;
				describeEntry = null;
			}

		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		if ("RDF".equals(localName)
				&& "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri)) {
			if (!inDescription) {
				inRDF = false;
			}
		} else if ("Description".equals(localName)
				&& "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri)) {
			if (inRDF) {
				inDescription = false;
			}
		} else {
			inEntry = inRDF && inDescription;
			if (inEntry) {
				// Text is used only when no attribute supplied a value; an empty property element
				// gets "".
				if (describeEntry != null && describeEntry.getValue() == null) {
					describeEntry.setValue(textContent.toString());
				}
				// reset the StringBuffer
				textContent = new StringBuffer();
				describeEntry = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several calls, so the chunks are appended. Text is
		// gathered only while an entry without an attribute value is open.
		if (inRDF && inDescription && inEntry && describeEntry != null
				&& describeEntry.getValue() == null) {
			textContent.append(ch, start, length);
		}
	}
}
