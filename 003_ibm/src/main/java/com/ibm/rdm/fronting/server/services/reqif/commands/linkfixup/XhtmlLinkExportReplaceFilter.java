package com.ibm.rdm.fronting.server.services.reqif.commands.linkfixup;

import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.services.repurpose.referenceFixUp.AbstractXhtmlLinkReplaceFilter;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XhtmlLinkExportReplaceFilter extends  AbstractXhtmlLinkReplaceFilter {


	private boolean inWrappedResourceHref = false;
	private boolean inAlternateImageWrappedResource = false;
	private boolean isCombinedHeadingAndPrimaryText = false;
	private final IAlternateIDExportMapping exportMapping;
	
	
	
	private final HashMap<String, WrappedResource> wrappedResourceMap; 
	private final HashMap<String, String> linkedArtifactsToWrappedResources;
	private WrappedResource wrappedResource;
	private WrappedResource alternateImageWrappedResource;
	private String wrappedResourceId = null;
	
	private boolean ignoreNextBR = false;
	public XhtmlLinkExportReplaceFilter(String referenceURL, String oldLocation, IDataTransformService.LinkStyle linkStyle,
			IAlternateIDExportMapping exportMapping,
			HashMap<String, WrappedResource> wrappedResourceMap,
			HashMap<String, String> linkedArtifactsToWrappedResources) {
		super(referenceURL, oldLocation, linkStyle);
		this.exportMapping = exportMapping;
		this.wrappedResourceMap = wrappedResourceMap;
		this.linkedArtifactsToWrappedResources = linkedArtifactsToWrappedResources;
	}
	
	
	protected String getIDAndSetIfNotExist(String uri){
		String identifier= null;
		if(containsReqifIdPattern(uri)){
			// The ID is taken as everything after the last slash, so a URI ending in
			// "/_1234...9012?x=1" would keep the query text in the ID.
			int i = uri.lastIndexOf('/'); // Identify the ReqIfId in URI.
			identifier = uri.substring(i + 1, uri.length()); // Copy ReqIfId to ID variable.
		}
		if(identifier == null){
			identifier = exportMapping.getIDForUri(uri);
			if (identifier == null){ // uri was not found in the export mapping
				// A URI that has no mapping gets a newly generated ID that is stored at once, so
				// later calls for the same URI return the same ID.
				identifier = exportMapping.generateAlternateID();
				exportMapping.setIdForUri(uri, null, identifier);
			}
		}
		return identifier;
	}
	
	/**
	 * @param input specifies the href uri
	 * @return true if reqif id exists inside the URI or returns false otherwise
	 */
	protected boolean containsReqifIdPattern(String input) {
		boolean result = false;
		if (input != null && !input.isEmpty()) {
			// Each dot matches any character, so "_abcdefgh-ijkl-mnop-qrst-uvwxyzabcdef" anywhere
			// in the input counts as a ReqIF ID, and the whole string must match because of the
			// leading and trailing ".*".
			Pattern p = Pattern.compile(".*((_)(.{8})(-)(.{4})(-)(.{4})(-)(.{4})(-)(.{12})).*");// The pattern of a ReqIfId has the format "_12345678-1234-1234-1234-123456789012" where each digit could be any character.
			Matcher m = p.matcher(input);
			if (m.matches()) {
				result = true;
			}
		}
		return result;
	}
	
	protected boolean isWrappedResource(){
		return true;
	}
	
	/* Special handling of hyperlinks to wrapped documents and of alternate images for wrapped resources.
	 */
	protected boolean  shouldProcessStart(String localName, String attrName, String attrValue, AttributesImpl writeableAttributes) {
		boolean shouldProcessStart = true; // true if method super.shouldProcessStart(...) should be executed by caller. 
		
		// First check if localName represents an anchor element which contains a "wrapped resource link".
		if(localName.equalsIgnoreCase("a"))
		{
			// look up the resourceID in the wrapped resource table.
			String oldUrl = attrValue;
			// The query string and then the fragment are stripped so that "doc?v=2#sec" is looked
			// up as "doc" in the wrapped resource table.
			int index = attrValue.indexOf("?");
			if(index > -1) {
				oldUrl = oldUrl.substring(0, index);
			}
			
			 index = oldUrl.lastIndexOf("#");
			if(index > -1) {
				oldUrl = oldUrl.substring(0, index);
			}
			wrappedResourceId = linkedArtifactsToWrappedResources.get(oldUrl);
			
			if (wrappedResourceId != null)
			{
				// This is a wrapped resource link, so get the wrapped resource object out of the wrapped resource map
                wrappedResource = wrappedResourceMap.get(wrappedResourceId);
                
                // Returning false means the anchor start tag is not written, and its text is
                // buffered until endElement replaces the link with an object element.
                if (wrappedResource != null){
                	// Make sure to set the correct wrapped resource content type.
        			MappingValue mappingValueForUri = exportMapping.getMappingValueForUri(oldUrl, null);
        			if(mappingValueForUri != null){
        				String originalContentType = mappingValueForUri.getOriginalContentType();
        				if(originalContentType != null && originalContentType.length()>0){
        	    			wrappedResource.setWrappedResourceContentType(originalContentType);
        				}
        			}
        			
                	// Found a matching wrapped resource, so we don't need to do anything to the anchor element.
        			shouldProcessStart = false;
                	
                	// Any text contained within the href becomes the object's alternate data, any child elements will be stripped,
                	// so save the contents information until endElement.
    				inWrappedResourceHref = true;
    				// The buffer is reset for each wrapped link so text from an earlier anchor is
    				// not carried over.
    				textContent = new StringBuffer();
    				ignoreNextBR = false;
                }
			}
		}
		// else test if localName represents an img element, to establish an alternate image/data combination for a wrapped resource 
		// when the wrapped resource's link is located inside the target string of an img element
		else if(localName.equalsIgnoreCase("img"))
		{
			for(int i=0; i<writeableAttributes.getLength(); i++){//Find the id attribute of the img tag
				String imgattrName = writeableAttributes.getLocalName(i);
				if(imgattrName.equals("id")){
					String imgIDValue = writeableAttributes.getValue(i);
					// Only an img whose id contains "_ALT_IMG_FOR_" is treated as the alternate
					// image of a wrapped resource, and every other img goes through the default
					// handling.
					if(imgIDValue.contains("_ALT_IMG_FOR_")){
						int index = imgIDValue.indexOf("_ALT_IMG_FOR_");					
						String oldUrl = attrValue;
						index = attrValue.indexOf("?");
						if(index > -1) {
							oldUrl = oldUrl.substring(0, index);
						}
						
						index = oldUrl.lastIndexOf("#");
						if(index > -1) {
							oldUrl = oldUrl.substring(0, index);
						}
						
						// look for the wrapped resource whose url the img target starts with
						for(WrappedResource wrappedResourceInSearch: wrappedResourceMap.values()){
							if((wrappedResourceInSearch.getWrappedResourceUrl() != null) && 
							   (oldUrl != null) &&
							   (oldUrl.startsWith(wrappedResourceInSearch.getWrappedResourceUrl()))){
								shouldProcessStart = false;
								// The br that follows a consumed alternate image is dropped in
								// both startElement and endElement, so it leaves no blank line in
								// the output.
								ignoreNextBR = true;
								alternateImageWrappedResource = wrappedResourceInSearch;
								inAlternateImageWrappedResource = true;
								break;
							}
						}
					}
				}
			}								
		}
		
		return shouldProcessStart;
	}


	/*
	 * It's necessary to overwrite the characters() method from AbstractXhtmlLinkReplaceFilter for special handling
	 * of hyperlinks to wrapped documents.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text inside an alternate image is discarded, and text inside a wrapped link is buffered
		// rather than written.
		if (!inWrappedResourceHref && !inAlternateImageWrappedResource)	{
				super.characters(ch, start, length);
		}
		else if (inWrappedResourceHref){
			textContent.append(ch, start, length);
		}
	}
	
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// These branches close the cite element that startElement opened in place of u or del, so
		// the start and end handling must stay paired.
		if (localName.equalsIgnoreCase("u") && xhtmlNs.equals(xhtmlNs))	{
			super.endElement(uri, "cite", "cite");
		}
		
		else if (localName.equalsIgnoreCase("del") && xhtmlNs.equals(xhtmlNs))	{
			super.endElement(uri, "cite", "cite");
		}
				
		else if (localName.equalsIgnoreCase("br") && xhtmlNs.equals(xhtmlNs) && ignoreNextBR){	
			ignoreNextBR = false;
		}
		

		else if (inAlternateImageWrappedResource && localName.equalsIgnoreCase("img")){	
			inAlternateImageWrappedResource = false;
		}
				
		else if (inWrappedResourceHref && localName.equalsIgnoreCase("a")){	
			inWrappedResourceHref = false;
			
			// When the anchor was marked, it is replaced by an object for the wrapped resource,
			// with an optional nested object for its alternate image.
			if (wrappedResource != null){
				//Generate the open RR object element for the wrapped resource
				AttributesImpl opAttributes = new AttributesImpl();
				opAttributes.addAttribute(uri, "data", "data", "", wrappedResource.getWrappedResourceFilename());
				opAttributes.addAttribute(uri, "type", "type", "", wrappedResource.getWrappedResourceContentType());
				super.startElement(uri, "object", "object", opAttributes);
				
				String linkTextContent = null;
				// handle alternate image chars inside xhtml object element (if alternateImageWrappedResource exists)
				if (alternateImageWrappedResource != null){
					// The string written here has five characters, but the length passed is that
					// of a different literal of the same size.
					super.characters("\n    ".toCharArray(), 0, "    \n".length());
					
					AttributesImpl opAttributesAltImage = new AttributesImpl();
					opAttributesAltImage.addAttribute(uri, "data", "data", "", alternateImageWrappedResource.getWrappedResourceFilename());
					opAttributesAltImage.addAttribute(uri, "type", "type", "", alternateImageWrappedResource.getWrappedResourceContentType());
					super.startElement(uri, "object", "object", opAttributesAltImage);

					// text inside the alternate image object element, with a default if the link has none
					String defaultAlternateText = "Embedded Object";//TODO NLS
					
					// If the link has no text of its own, the nested alternate image object falls
					// back to the default text.
					linkTextContent = textContent.toString().trim();
					if (linkTextContent.length() == 0){
						linkTextContent = defaultAlternateText;
					}
					
					super.characters(linkTextContent.toCharArray(), 0, linkTextContent.length());
					super.endElement(uri, "object", "object");
					super.characters("\n".toCharArray(), 0, "\n".length());
				}
				
				
				// copy over any text content found in the href
				linkTextContent = textContent.toString().trim();
				if (linkTextContent.length() > 0){
					super.characters(linkTextContent.toCharArray(), 0, linkTextContent.length());
				}
				super.endElement(uri, "object", "object");
			}
			
			// Both resources are cleared here so that a later anchor cannot reuse them. The
			// alternate image is expected to precede the anchor it belongs to.
			wrappedResource = null;// reset for next event after the anchor element
			alternateImageWrappedResource = null;
		}
				
		else {
			// No data transform qualifications found, so default to parent implementation.
			super.endElement(uri, localName, qName);
		}
	}
	
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase("u") && xhtmlNs.equals(xhtmlNs))	{
			// Write underline as a styled cite element
			AttributesImpl opAttributes = new AttributesImpl();
			opAttributes.addAttribute(uri, "style", "style", "", "text-decoration:underline");
			super.startElement(uri, "cite", "cite", opAttributes);
		}
		
		else if (localName.equalsIgnoreCase("del") && xhtmlNs.equals(xhtmlNs))	{
			// Write strike-through as a styled cite element
			AttributesImpl opAttributes = new AttributesImpl();
			opAttributes.addAttribute(uri, "style", "style", "", "text-decoration:line-through");
			super.startElement(uri, "cite", "cite", opAttributes);
		}
		
		else if (localName.equalsIgnoreCase("br") && xhtmlNs.equals(xhtmlNs) && ignoreNextBR){	
			// ignoring the consumed BR 
		}
		
		else{
			// The flag is set by the first p whose id contains "Reqif.Text" and is never reset, so
			// it holds for the rest of the document.
			if ( ! isCombinedHeadingAndPrimaryText &&
				localName.equalsIgnoreCase("p") && 
				xhtmlNs.equals(xhtmlNs)) {
				// look for "id" attribute.
				String value = attributes.getValue("id");
				if (value!=null && value.contains("Reqif.Text")){
					isCombinedHeadingAndPrimaryText = true;
				}
			}
			super.startElement(uri, localName, name, attributes);
		}
		
	}

	public boolean isCombinedHeadingAndPrimaryText() {
		return isCombinedHeadingAndPrimaryText;
	}
}
