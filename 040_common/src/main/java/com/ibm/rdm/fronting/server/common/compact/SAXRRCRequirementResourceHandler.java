package com.ibm.rdm.fronting.server.common.compact;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the description of a requirement resource.
 * 
 * Description example:
 * <base:description>....description...</base:description>
 * 
 */
public class SAXRRCRequirementResourceHandler
	extends DefaultHandler 
{
    /**
     * True only between the start and end tags of the Base description element. Text is collected
     * only while it is set.
     */
    private boolean inDescriptionElement;
    private String currentDescription = null;
    /**
     * The buffer is never cleared. A second description element appends to the text of the first,
     * so each currentDescription contains all earlier ones.
     */
    private StringBuilder descriptionBuffer = new StringBuilder();
    
    /**
     * Get the current description
     * 
     * @return The description
     */
    public String getCurrentDescription() {
	// Null until the first description end tag has been seen.
	return this.currentDescription;
    }

    /**
     * When we meet a description element, we set the inDescriptionElement to true
     */
    @Override
    public void startElement(String uri, String localName, String name,
	    Attributes atts) throws SAXException {
	// we switch values to true
	if ("description".equals(localName) && "http://galbenia.net/xmlns/alm/rm/Base/v0.1".equals(uri)){
	    this.inDescriptionElement = true;
	}
    }

    /**
     * when we meet the end of the description, we switch the
     * boolean back to false
     */
    @Override
    public void endElement(String uri, String localName, String name) {
	// The namespace URI and local name must both match, so the same name in another namespace is
	// ignored.
	if ("description".equals(localName)&& "http://galbenia.net/xmlns/alm/rm/Base/v0.1".equals(uri)) {
	    this.inDescriptionElement = false;
	    this.currentDescription = descriptionBuffer.toString();
	}
    }

    /**
     * collect the text of the current description
     */
    @Override
    public void characters(char ch[], int start, int length)
	    throws SAXException {
	
    	// SAX may deliver one text node in several characters() calls, so the chunks are appended
    	// to the buffer rather than replacing it.
    	if (inDescriptionElement) {
    	    String descriptionText = getString(ch, start,
    		    length);
    	    descriptionBuffer.append(descriptionText);
    	}
    }
    /**
     * Return the String value for the characters supplied.
     * 
     * @param ch
     * @param start
     * @param length
     * @return
     */
    private String getString(char[] ch, int start, int length) {
	// Copies exactly length chars starting at start. This is the same as new String(ch, start,
	// length).
	char[] text = new char[length];
	System.arraycopy(ch, start, text, 0, length);
	return new String(text);
    }
}
