/*
 * Collects RDF/XML describe output into DescribeResult objects through SAX callbacks. Three flags
 * track nesting: rdf:RDF opens the document, an rdf:Description inside it starts a result, and
 * every other element inside that description is read as one property entry. startElement creates
 * each result and entry, characters gathers an entry's text, and endElement stores that text as
 * the entry's value unless an attribute already supplied one. A link element between descriptions
 * records the next page URL. Results pile up in describeResults, which is never cleared, so a
 * second parse with the same instance adds to the first.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXDescribeParser extends DefaultHandler {
	
	/**
	 * Nesting flags; inDescription also stops a second Description from opening while one is open,
	 * so a nested one is read as an entry.
	 */
	boolean inRDF = false;
	boolean inDescription = false;
	boolean inEntry = false;
	String nextPageUrl = null;
	DescribeResult describeResult = null;
	DescribeEntry describeEntry = null;
	
	/**
	 * Text of the current property element; it is replaced by a fresh buffer at each entry start
	 * and end.
	 */
	StringBuffer textContent = new StringBuffer();
	
	public String getNextPageUrl() {
		return nextPageUrl;
	}

	public List<DescribeResult> getDescribeResults() {
		return describeResults;
	}

	List<DescribeResult> describeResults = new ArrayList<DescribeResult>();
	
	/**
	 * When true, a description without rdf:about but with rdf:nodeID is returned as a node result
	 * that carries the nodeID in place of the URL.
	 */
	boolean returnNodes;

	public SAXDescribeParser(boolean returnNodes) {
		this.returnNodes = returnNodes;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes)
	throws SAXException
	{
		if ("RDF".equals(localName) && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri) && !inDescription) {
			inRDF = true;
		} else if ("Description".equals(localName) && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri) && !inDescription && inRDF) {
			if( inRDF )
			{
				// A description with no rdf:about, and no usable rdf:nodeID, still becomes the
				// current result and receives entries, but it is never added to describeResults.
				describeResult = new DescribeResult();
				
				if( attributes != null )
				{
					String url = attributes.getValue( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about" );
					if( url != null )
					{
						describeResult.setAboutResourceURL( url );
						describeResults.add( describeResult );
					}
				}
				
				if( returnNodes && ( describeResult.getAboutResourceURL() == null || describeResult.getAboutResourceURL().length() == 0 )) {
					String nodeName = attributes.getValue( "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "nodeID" );
					if( nodeName != null )
					{
						describeResult.setAboutResourceURL( nodeName );
						describeResult.setIsNode(true);
						describeResults.add( describeResult );
					}
				}

				inDescription = true;
			}
		} else if ("link".equals(localName) && inRDF && !inDescription) {
			// Reads the unprefixed href attribute; a later link overwrites an earlier one.
			nextPageUrl = attributes.getValue("href");
		} else {
			inEntry = inRDF && inDescription;
			if( inEntry )
			{
				describeEntry = new DescribeEntry();
				// Literal is the default; an rdf:resource attribute switches it to URI and
				// rdf:nodeID to NODE, and because nodeID is read last it wins when both appear.
				describeEntry.setBindingType(DescribeEntry.BINDING_TYPE.LITERAL);
				textContent = new StringBuffer();
				describeEntry.setName(localName);
				describeEntry.setNamespace(uri);
				String value = null;

				if( attributes.getLength() > 0 )
				{
					String currentValue = attributes.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "datatype");
					if (currentValue != null) {
						describeEntry.setDatatype(currentValue);
					}
					currentValue = attributes.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
					if (currentValue != null) {
						value = currentValue;
						describeEntry.setBindingType(DescribeEntry.BINDING_TYPE.URI);
						
					}
					currentValue = attributes.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "nodeID");
					if( currentValue != null) {
						value = currentValue;
						describeEntry.setBindingType(DescribeEntry.BINDING_TYPE.NODE);
					}
				}
				
				if (value != null) {
					describeEntry.setValue(value);
				}
				
				// Entries are grouped by local name only, so two dc:title children give the key
				// title a list of two entries, and same-named properties from different namespaces
				// share one list.
				Map<String, List<DescribeEntry>> describeEntryMap = describeResult.getDescribeEntryMap();
				List<DescribeEntry> entryList = describeEntryMap.get(describeEntry.getName());
				if (entryList == null) {
					entryList = new ArrayList<DescribeEntry>(0);
					describeEntryMap.put(describeEntry.getName(),entryList);
				}
				entryList.add(describeEntry);
			}
			else
			{
				// Reached for elements outside any description, and it drops the current result
				// and entry.
				describeResult = null;
				describeEntry = null;
			}
		}
		
	}

	public void endElement(String uri, String localName, String name)
	{
		if ("RDF".equals(localName) && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri)) {
			if (!inDescription) {
				inRDF = false;
			}
		} else if ("Description".equals(localName) && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri)) {
			 if( inRDF )
			 {
				 inDescription = false;
			 }
		} else {
			inEntry = inRDF && inDescription;
			if( inEntry )
			{
				// Only entries without an attribute value take their text, so an rdf:resource
				// entry keeps its URI.
				if (describeEntry != null && describeEntry.getValue() == null) {
					describeEntry.setValue(textContent.toString());
				}
				textContent = new StringBuffer();
				describeEntry = null;
			}
		}
		
	}

	public void characters(char buf[], int offset, int len) throws SAXException
	{
		if( inRDF && inDescription && inEntry ) {
			if (describeEntry != null) {
				// Text is gathered only while the entry has no value yet; attribute-valued entries
				// ignore their content.
				if (describeEntry.getValue() == null) {
					textContent.append(buf,offset,len);
				}
			}			
		}
	}

}
