/*
 * Builds a QueryResults object from an Atom feed whose entries carry named bindings, each holding
 * a uri, literal or bnode value. startElement follows the nesting feed, entry, binding, value and
 * creates the matching Result, Binding or Literal. characters buffers text only inside a value
 * element or the feed title, and endElement stores that text on the current binding or on the
 * title. Feed-level link elements fill the query, first, previous, next and last page URLs. The
 * current result and binding live in fields, so events must arrive in document order from one
 * parse.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXQueryParser extends DefaultHandler {
	
	QueryResults queryResults = null;

	protected static Log logger = LogFactory.getLog( SAXQueryParser.class );

	List<Result> resultList = new ArrayList<Result>();

	boolean inFeed = false;
	boolean inEntry = false;
	String nextPageUrl = null;
	
	StringBuffer textContent = new StringBuffer();

	public String getNextPageUrl() {
		return nextPageUrl;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes)
	throws SAXException
	{
		if ("feed".equals(localName) && "http://www.w3.org/2005/Atom".equals(uri) && !inEntry) {
			inFeed = true;
			queryResults = new QueryResults();
			// The same list object is reused, so a second feed clears the results gathered from
			// the first.
			resultList.clear();
			queryResults.setResults( resultList );
		} else if ("entry".equals(localName) && inFeed) {
			inEntry = true;
			result = new Result();
			// The index is the entry's position in the feed: the first entry gets 0, the second 1.
			result.setIndex( resultList.size() );
			resultList.add( result );
		} else if ("binding".equals(localName) && inEntry) {
			inBinding = true;
			String bindingName = attributes.getValue("name");
			binding = new Binding();
			binding.setName(bindingName);
			// Keyed by the name attribute; a repeated binding name replaces the earlier Binding in
			// the map.
			result.getBindingsMap().put(bindingName, binding);
		} else if( inBinding ) {
			// Starts a clean buffer for this value's text.
			textContent = new StringBuffer();
			if ("uri".equals(localName)) {
				inUri = true;
				binding.setBindingType(Binding.BINDING_TYPE.URI);
			} else if ("literal".equals(localName)) {
				inLiteral = true;
				Literal literal = new Literal();
				binding.setLiteral(literal);

				if (attributes != null) {					
					// datatype is read unqualified, while lang is read as xml:lang from the XML
					// namespace.
					String datatype = attributes.getValue("datatype");
					if (datatype != null) {
						literal.setDatatype(datatype);
					}
					String lang = attributes.getValue("http://www.w3.org/XML/1998/namespace","lang");
					if (lang != null) {
						literal.setLang(lang);
					}
				}
				
				binding.setBindingType(Binding.BINDING_TYPE.LITERAL);
			} else if ("bnode".equals(localName)) {
				inBnode = true;
				binding.setBindingType(Binding.BINDING_TYPE.BNODE);
			}
		} else if( "link".equals( localName ) && inFeed && !inEntry )
		{
			// Only links outside entries reach here; a missing rel or href, or a rel other than
			// the five below, is ignored.
			String rel = attributes.getValue( "rel" );
			if( rel != null )
			{
				String href = attributes.getValue( "href" );
				if( href != null )
				{
					if( rel.equals( "self" ))
					{
						queryResults.setQueryUrl( href );
					}
					else if( rel.equals( "first" ))
					{
						queryResults.setFirstPageUrl( href );
					}
					else if( rel.equals( "previous" ))
					{
						queryResults.setPreviousPageUrl( href );
					}
					else if( rel.equals( "next" ))
					{
						queryResults.setNextPageUrl( href );
					}
					else if( rel.equals( "last" ))
					{
						queryResults.setLastPageUrl( href );
					}
				}
			}
		} else if( "title".equals( localName ) && inFeed && !inEntry )
		{
			// Only the feed's own title is captured; titles inside entries are not.
			inTitle = true;
		}
	}

	private boolean inUri;
	private boolean inLiteral;
	private boolean inBnode;
	private Result result;
	private Binding binding;
	boolean inBinding = false;
	boolean inTitle = false;

	public void endElement(String uri, String localName, String name)
	{
		if ("feed".equals(localName) && "http://www.w3.org/2005/Atom".equals(uri)) {
			// A closing feed while an entry is still open leaves inFeed set.
			if( !inEntry )
			{
				inFeed = false;
			}
		} else if ("entry".equals( localName )) {
			if (inFeed) {
				inEntry = false;
			}
		} else if ("binding".equals(localName)) {
			if (inBinding) {
				inBinding = false;
			}
		} else if( inUri && "uri".equals( localName ))
		{
			inUri = false;
			// The URI is the text collected since the uri element started.
			String uritext = textContent.toString();
			binding.setUri(uritext);
			textContent = new StringBuffer();
		} else if( inLiteral && "literal".equals( localName ))
		{
			inLiteral = false;
			String literal = textContent.toString();
			binding.getLiteral().setContent(literal);
			textContent = new StringBuffer();
		} else if( inBnode && "bnode".equals( localName ))
		{
			inBnode = false;
			String bnode = textContent.toString();
			binding.setBnode(bnode);
			textContent = new StringBuffer();
		} else if( inTitle && "title".equals( localName ))
		{
			inTitle = false;
			String title = textContent.toString();
			queryResults.setTitle( title );
			textContent = new StringBuffer();
		}
	}

	public void characters(char buf[], int offset, int len) throws SAXException
	{
		// Text between value elements, such as whitespace in bindings, is dropped.
		if( inUri || inLiteral || inBnode || inTitle ) {
			textContent.append(buf,offset,len);
		}
	}

	public QueryResults getQueryResults() {
		return queryResults;
	}

}
