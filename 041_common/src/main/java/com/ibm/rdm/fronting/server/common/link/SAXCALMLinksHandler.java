package com.ibm.rdm.fronting.server.common.link;

import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple SAX parser for converting RDF/XML content (from the CALM service) to ClientLinks
 * 
 *
 */
public class SAXCALMLinksHandler extends DefaultHandler
{

	// Flags for the element currently being parsed
	boolean inRDFElement;
	/**
	 * Each flag is set by startElement and cleared by endElement for the matching local name;
	 * characters relies on them to route text.
	 */
	boolean inLinkElement;
	boolean inHasLinkTypeElement;
	boolean inCreatedElement;
	boolean inLabelElement;
	boolean inSourceURLElement;
	boolean inTargetURLElement;
	boolean inHasAttrValElement;
	boolean inHasAttrDefElement;
	boolean inValueElement;
	boolean inFriendStatus;
	boolean inResponseCode;
	boolean inFriend;
	
	String rdfLabel;
	String rrmLink;
	String rrmLinkType;
	Date dcCreated;
	List<String> sourceURLs = new ArrayList<String>();
	List<String> targetURLs = new ArrayList<String>();
	
	// Values for the key are hasAttrDef and the value is the literal value
	Map<String, String> attributeValues = new HashMap<String, String>();
	
	List<ClientLink> clientLinks = new ArrayList<ClientLink>();
	
	String friend;
	/**
	 * Maps each friend's rdf:resource to the last responseCode text seen inside its FriendStatus
	 * element.
	 */
	Map<String, String> friendStatusus = new HashMap<String, String>();
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException
	{
		if( "RDF".equals( localName ))
		{
			inRDFElement = true;
		}
		else if( "Link".equals( localName ))
		{
			inLinkElement = true;
		}
		else if( "label".equals( localName ))
		{
			inLabelElement = true;
			rdfLabel = null;
		}
		else if( "created".equals( localName ))
		{
			inCreatedElement = true;
		}
		else if( "hasLinkType".equals( localName ))
		{
			inHasLinkTypeElement = true;
			// The lookup uses the qualified name "rdf:resource", so it only finds the attribute
			// when the document uses the rdf prefix.
			rrmLinkType = attributes.getValue( "rdf:resource" );
		}
		else if( "linkSource".equals( localName ))
		{
			inSourceURLElement = true;
			sourceURLs.add(attributes.getValue( "rdf:resource" ));
		}
		else if( "linkTarget".equals( localName ))
		{
			inTargetURLElement = true;
			targetURLs.add( attributes.getValue( "rdf:resource" ));
		}
		else if ( "FriendStatus".equals(localName))
		{
			inFriendStatus = true;
		}
		else if ( "responseCode".equals(localName))
		{
			inResponseCode = true;
		}
		else if ( "friend".equals(localName))
		{
			inFriend = true;
			this.friend = attributes.getValue("rdf:resource");
		}
		else if( "hasAttrVal".equals( localName ))
		{
			inHasAttrValElement = true;
		}
		else if( "hasAttrDef".equals( localName ))
		{
			inHasAttrDefElement = true;
			attrDef = attributes.getValue( "rdf:resource");
		}
		else if( "value".equals( localName ))
		{
			inValueElement = true;
			// Starts each value at an empty string so that the text pieces appended in characters
			// build from nothing.
			attrValue = new String();
		}
	}
	private String currentFriendStatus;
	private String attrDef;
	private String attrValue;

	@Override
	public void endElement(String uri, String localName, String name)
	{
		if( "RDF".equals( localName ))
		{
			inRDFElement = false;
		}
		else if( "Link".equals( localName ))
		{
			inLinkElement = false;
			
			// When we get to the end of the Link element, we have a ClientLink to add to the list of objects.
			ClientLink parsedLink = new ClientLink();
			// Fields not set inside this Link still carry null, because they are reset only after
			// each Link ends.
			parsedLink.setLabel( rdfLabel );
			parsedLink.setLinkTypeUrl( rrmLinkType );
			parsedLink.setCreated( dcCreated );
			
			// If there are multiple Source and Target URLs, add them all.
			for( String url: sourceURLs)
			{
				parsedLink.addSourceUrl(url);				
			}
			for( String url: targetURLs )
			{
				parsedLink.addTargetUrl(url);			
			}
			
			for( String attrDef : attributeValues.keySet())
			{
				// Currently we can only handle literal values. Resources are currently ignored.
				parsedLink.putAttributeValue(attrDef, attributeValues.get(attrDef));
			}
			
			// Add the link to the list of client links.
			clientLinks.add(parsedLink);
			
			// Reset the parsed values.
			rdfLabel = null;
			rrmLinkType = null;
			dcCreated = null;
			// The lists are cleared rather than replaced; this is done only after their contents
			// have been copied into parsedLink.
			sourceURLs.clear();
			targetURLs.clear();
			attributeValues.clear();
		}
		else if( "hasLinkType".equals( localName ))
		{
			inHasLinkTypeElement = false;		
		}
		else if( "created".equals( localName ))
		{
			inCreatedElement = false;		
		}
		else if( "label".equals( localName ))
		{
			inLabelElement = false;		
		}
		else if( "linkSource".equals( localName ))
		{
			inSourceURLElement = false;
		}
		else if( "linkTarget".equals( localName ))
		{
			inTargetURLElement = false;
		}
		else if( "FriendStatus".equals( localName ))
		{
			inFriendStatus = false;
			// Runs at the end of FriendStatus, so friend and responseCode must come before it
			// closes; a missing friend element stores a stale or null key.
			friendStatusus.put( friend, currentFriendStatus );
		}
		else if( "responseCode".equals(localName))
		{
			inResponseCode = false;
		}
		else if ( "friend".equals(localName))
		{
			inFriend = false;
		}
		else if( "hasAttrVal".equals( localName ))
		{
			inHasAttrValElement = false;
			// A repeated hasAttrDef within one Link replaces the earlier value, since the map
			// holds one value per key.
			attributeValues.put(attrDef, attrValue);
		}
		else if( "hasAttrDef".equals( localName ) )
		{
			inHasAttrDefElement = false;
		}
		else if( "value".equals( localName ))
		{
			inValueElement = false;
		}
		         
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		if( inLabelElement )
		{
			// Appends, so a label split across several character events is kept whole.
			String piece = getString( ch, start, length );
			rdfLabel = ( rdfLabel == null ) ? piece : rdfLabel + piece;
		}
		if( inCreatedElement )
		{
			// Expects a form like 2010-05-01T12:30:00.000Z; a split text event would be parsed in
			// pieces.
			dcCreated = DateFormatUtil.parse( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", getString( ch, start, length ));
		}
		if( inValueElement )
		{
		    // Character data of a value may arrive in several events, so it is accumulated
		    String attrValue = this.attrValue;
		    // String.valueOf turns a null attrValue into "null", so text outside a value start
		    // would carry that prefix.
		    this.attrValue = new StringBuilder(String.valueOf(attrValue)).append(getString(ch, start, length)).toString();
		}
		if( inResponseCode)
		{
			currentFriendStatus = getString(ch, start, length);
		}
	}
	
	private String getString( char[] ch, int start, int length )
	{
		char[] tmpCh = new char[length];
		// Copies only the slice of the parser's buffer, which the parser may reuse after this call
		// returns.
		System.arraycopy( ch, start, tmpCh, 0, length );
		return new String(tmpCh);
	}
	
	public List<ClientLink> getParsedLinks() 
	{
		  // Returns the live list, so links parsed after this call also show up in it.
		  return clientLinks;
	}
	public Map<String, String> getParsedFriendStatuses() {

		return friendStatusus;
	}

}
