package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RqManagedRequirementWrapper 
{
	public enum RqAction { CREATE, UPDATE }; 
	
	private URL url;
	private URL addressUrl;
	private String name;
	private RqAction action;
	private String docType;
	private String content;
	private String packagePath;
	
	// Required for ReqPro resources
	private static final String resource_mimetype = "application/requisitepro-composer";
	private static final String resource_flag = "2";
	
	public RqManagedRequirementWrapper( 
			RqAction action, 
			URL url, 
			URL addressUrl, 
			String name, 
			String docType) throws Exception
	{
		this.action = action;
		this.name = name;
		this.url = url;
		this.addressUrl = addressUrl;
		this.docType = docType;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setPackagePath(String packagePath)
	{
		this.packagePath = packagePath;
	}

	public InputStream save(String richtext, RqAttributeValue[] attributeValues, boolean isNewAssociation, URL saveURL, String username, String password) throws Exception
	{        
        this.content = buildRequirementContent(richtext, attributeValues, this.url, this.addressUrl, this.docType, this.packagePath, isNewAssociation);

        // The content is only built here; nothing is posted
        return null;
	}

	
	private String buildRequirementContent(
			String richtext, 
			RqAttributeValue[] attributeValues, 
			URL url, 
			URL addressUrl, 
			String docType, 
			String packagePath,
			boolean isNewAssociation) throws Exception
	{
        String hasRichText = "1";
		
        DocumentBuilder domBuilder = RQJRSResultsParser.getDocumentBuilder();
        Document newDoc = domBuilder.newDocument();
        
        try
        {
	        // Prepare the root node 
	        Element rootElement = newDoc.createElement( "Requirements" );
	        newDoc.appendChild( rootElement );     
	
	        // Build the Requirement element
	        Element element = newDoc.createElement("Requirement");
	        // The name
	        RqResourceUtils.buildAttribute(element, "FullName", this.name );
	        // No plain text here - that comes through as a RichText element below
	        RqResourceUtils.buildAttribute(element, "FullText", "" );
	        // The type of requirement to be created
	        RqResourceUtils.buildAttribute(element, "RequirementType", docType );
	        // Indicates whether this requirement has rich text that needs to be posted up as well
	        RqResourceUtils.buildAttribute(element, "hasRichText", hasRichText );
	        // The folder on ReqPro where this requirement will be stored
	        RqResourceUtils.buildAttribute(element, "Package", packagePath );

	        if ( "1".equals( hasRichText ) )
	        {
	        	Element richTextElement = newDoc.createElement("RichText");
	        		
	        	// Rewrite the images, links and embedded items of the incoming richtext
	        	richtext = handleImages( addressUrl, richtext );
	        	richtext = handleLinks( addressUrl, richtext );
		       	richtext = handleEmbed( url, addressUrl, richtext );
	
	        	richTextElement.setTextContent(richtext);
	        	
	        	element.appendChild(richTextElement);
	        }
	        
	        // A new association gets a resource entry linking back to the requirement
	        if(isNewAssociation)
	        {
	        	createResoucesElement(newDoc, element, this.name, addressUrl);
	        }
	        
	        
	        // Now defined the required element for the attribute values 
	        createAttributeValueElements( newDoc, element, attributeValues );

	        
	        rootElement.appendChild( element );
        }
        finally
        {
        	RQJRSResultsParser.returnDocumentBuilder(domBuilder);
        }
        
        
        return RqResourceUtils.writeDocument( newDoc );
	}

	

	private void createAttributeValueElements(
			Document newDoc,
			Element element,
			RqAttributeValue[] attributeValues
			) throws Exception
	{
		
        Element fieldValues = newDoc.createElement("");
        Element listValues = newDoc.createElement("");
        
        // For each value create the required entry ...
        for (RqAttributeValue attributeValue : attributeValues) 
		{
        	// String attributes become field values, all others list values
        	if(RqAttribute.AttributeType.STRING.equals(attributeValue.getAttribute().getType()))
        	{
	    		Element fvElement = newDoc.createElement("");
	            RqResourceUtils.buildAttribute(fvElement, "", attributeValue.getAttribute().getName());
		        RqResourceUtils.buildAttribute(fvElement, "FTxt", attributeValue.getValue());
		        fieldValues.appendChild(fvElement);
        	}
        	else
        	{
        		Element lvElement = newDoc.createElement("");
        		RqResourceUtils.buildAttribute(lvElement, "", attributeValue.getAttribute().getName());
        		RqResourceUtils.buildAttribute(lvElement, "LITxt", attributeValue.getValue());
        		listValues.appendChild(lvElement);
        	}	
		}

        element.appendChild(fieldValues);
        element.appendChild(listValues);
	}

	private void createResoucesElement(Document newDoc, Element element, String name, URL url)
	{
	    Element resources = newDoc.createElement( "Resources" );
	    
	    Element resource = newDoc.createElement( "Resource" );
	    RqResourceUtils.buildAttribute(resource, "Name", "Messages.Product_shortname: " + name);
	    RqResourceUtils.buildAttribute(resource, "Link", RqResourceUtils.convertToRPC(url.toString()));  
	    RqResourceUtils.buildAttribute(resource, "Type", resource_mimetype);
	    RqResourceUtils.buildAttribute(resource, "Flag", resource_flag);
	    resources.appendChild(resource);
	    
	    element.appendChild(resources);  
	}
	
	
	
	/*
	 * Replaces each image in the html with a link to the image's resolved location.
	 */
	private String handleImages( URL reqURL, String html ) throws UnsupportedEncodingException
	{
		// Figure out the text requirement folder location (where any content will be)
        String reqFolder = reqURL.toString().substring(0, reqURL.toString().lastIndexOf("/")+1);
        
		int imgPos1 = html.indexOf( "<img " );
		
		while( imgPos1 != -1 )
		{
			int imgPos2 = html.indexOf( "/>", imgPos1 ) + "/>".length();
			
			int srcPos1 = html.indexOf( "src=\"", imgPos1 ) + "src=\"".length();
			int srcPos2 = html.indexOf( "\"", srcPos1 );
			String src = html.substring( srcPos1, srcPos2 );
			// The source is URL-encoded
			src = java.net.URLDecoder.decode(src, "UTF-8");

			StringBuffer buf = new StringBuffer();
			
			// Content before the link
			buf.append( html.substring( 0, imgPos1 ));
			
			// The link prefix
			buf.append( "" );
			// The start of the href
			buf.append( "href=\"" );
			// The actual resolved location
			buf.append(getResolvedLocation(reqFolder, src));                                    
			// The remaider of the href and start of the tag
			buf.append( "\">" );
			
			// The name prefix
			buf.append( "Composer image: " );
			// The image name
			buf.append( src.substring(src.lastIndexOf("/")+1));					
			// The end of the tag
			buf.append( "" );
			
			// Any content after the embedded element
			buf.append( html.substring( imgPos2 ));
			
			// Change over the html to the new value ...
			html = buf.toString();
			
			// Find the next image
			imgPos1 = html.indexOf( "<img " );
		}
		
		return html;
	}
	
	
	/*
	 * Rewrites relative links in the html to their resolved locations.
	 */
	private String handleLinks( URL reqURL, String html ) throws UnsupportedEncodingException
	{
		// Figure out the text requirement folder location (where any content will be)
        String reqFolder = reqURL.toString().substring(0, reqURL.toString().lastIndexOf("/")+1);
        
		int tagPos1 = html.indexOf( "" );		
		
		while( tagPos1 != -1 )
		{
			int hrefPos1 = html.indexOf( "href=\"", tagPos1 ) + "href=\"".length();
			int hrefPos2 = html.indexOf( "\">", hrefPos1 );
			String href = html.substring( hrefPos1, hrefPos2 );

			if (!href.contains(":"))
			{
				int namePos1 = hrefPos2 + "\">".length();
				int namePos2 = html.indexOf( "", hrefPos2 );
				String name = html.substring( namePos1, namePos2 );
				name = java.net.URLDecoder.decode(name, "UTF-8");
				
				StringBuffer buf = new StringBuffer();
				
				// Content before the link
				buf.append( html.substring( 0, tagPos1 ));
				
				// The link prefix
				buf.append( "" );
				// The start of the href
				buf.append( "href=\"" );
				// The actual resolved location
				buf.append( getResolvedLocation( reqFolder, href ));
				// The remaider of the href and start of the tag
				buf.append( "\">" );
				
				// The name that will be displayed
				buf.append( "Composer: ");
	            buf.append( name);
				
				// The end of the tag
				buf.append( html.substring( namePos2 ));
				
				// Change over the html to the new value ...
				html = buf.toString();
			}
			
			tagPos1 = html.indexOf( "", tagPos1 + 1 );
		}
		
		return html;
	}
	
	
	private String handleEmbed( URL url, URL addressURL, String html) throws MalformedURLException, UnsupportedEncodingException
	{
		String[] embedTypes = {"richtext", "diagram", "sketch", "story"};
		
        // Figure out the requirement folder location (where any content will be)
        String reqFolder = addressURL.toString().substring(0, addressURL.toString().lastIndexOf("/")+1);
        
        // Now set the embedded URL to the values that should be used
    	for (String embedType : embedTypes) 
		{
    		int imgPos1 = html.indexOf( "" + embedType );
			
			while( imgPos1 != -1 )
			{
				int imgPos2 = html.indexOf( "/>", imgPos1 ) + "/>".length();
				
				int srcPos1 = html.indexOf( "src=\"", imgPos1 ) + "src=\"".length();
				
				// Strip any URL anchor to get the actual location of the resource
				int srcPos2 = html.indexOf( "#", srcPos1 );
				int srcPos3 = html.indexOf( "\"", srcPos1 );				
				String src = srcPos2 != -1 && srcPos3 >= srcPos2 ? html.substring( srcPos1, srcPos2 ) : html.substring( srcPos1, srcPos3 );
							
				// The source is URL-encoded
				src = java.net.URLDecoder.decode(src, "UTF-8");
				
				StringBuffer buf = new StringBuffer();
								
				// Content before the link
				buf.append( html.substring( 0, imgPos1 ));
				
				// The link prefix
				buf.append( "" );
				// The start of the href
				buf.append( "href=\"" );
				// The actual resolved location
				buf.append(getResolvedLocation(reqFolder, src));
				
				
				// The remainder of the href and start of the tag
				buf.append( "\">" );
				 
				// The name prefix
				buf.append( "Composer: " );
	            
	            String repoLocation = url.toString().substring(0, url.toString().lastIndexOf("/")+1);
	            getLocation(repoLocation, src);

				// The image name
				buf.append( "resource.getName()" );
				
				// The end of the tag
				buf.append( "" );
				
				// Any content after the embedded element
				buf.append( html.substring( imgPos2 ));
				
				// Change over the html to the new value ...
				html = buf.toString();				
				
				// Find the next embedded item
				imgPos1 = html.indexOf( "" );
			}
		}
    	
    	return html;
	}
	
	
	
	/**
	 * Gets location depending on the location param. In case we fetch resource (ref) from ReqPro project
	 * reqFolder should be prepended to location.
	 * @param reqFolder	targetFolder param value.
	 * @param location	location of the resource is fetched.
	 * @return			resource location with the targetFolder param value prefixed.
	 */
	private String getLocation(String reqFolder, String location)
	{
		if(location.indexOf("resources/rdm/") > 0)
			return location;
		
		StringBuffer buf=new StringBuffer();
		buf.append(reqFolder);
		buf.append(location);
		return buf.toString();
	}

	
	/**
	 * Gets openable location of the resource.
	 * @param reqFolder	targetFolder param value.
	 * @param location	location of the resource.
	 * @return			resource location that can be opened via RPC.
	 */
	private String getResolvedLocation(String reqFolder, String location)
	{
		String loc = getLocation(reqFolder, location);
		loc = RqResourceUtils.convertToRPC(loc);
		return loc;
	}
	
}
