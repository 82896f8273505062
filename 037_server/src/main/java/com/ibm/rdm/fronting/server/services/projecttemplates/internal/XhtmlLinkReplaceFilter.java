package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.services.projecttemplates.ProjectTemplateService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Extended link replace filter.<br>
 * RRC embeds links into the rrcContent property, which are within an embedded xml
 * with the wrong namespace, so have to resort to link element matching.<br>
 */
public class XhtmlLinkReplaceFilter extends XhtmlLinkFilter {

	//TODO more link elements will need to be added as they are encountered and shown as unfixed in the log
	//TODO handle RDM Document/Topic class / __modelUri etc some day

	private final String xhtmlNs = XmlNamespaces.XHTML.getURL();
	
	/**
	 * Key is a URL without query or fragment; value is its replacement. It is shared with the
	 * nested RRCContentLinkReplaceFilter.
	 */
	private final Map<String, String> manifestToStubMapping;

	/**
	 * While true, character data is buffered instead of being written, until the matching
	 * rrcContent end tag.
	 */
	private boolean inRRCContent;

	StringBuffer textContent = new StringBuffer();
	
	//the 'old' URL that is being referenced in the current request/response
	//This will be the local workspace stub URL, as the user is editing/creating resources using the UI hence referencing the local workspace stub
	//Other URLs may go direct - (eg Bookmarks - the application top-level services talk directly to the asset services)
	private final String oldLocation;

	/**
	 * @param referenceURL relative links resolved against this URL
	 * @param linkStyle
	 */
	public XhtmlLinkReplaceFilter(String referenceURL,
			String oldLocation, LinkStyle linkStyle, Map<String, String> manifestToStubMapping) {
		super(referenceURL, linkStyle);
		
		this.oldLocation = oldLocation;
		this.manifestToStubMapping = manifestToStubMapping;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName,
			String name, Attributes attributes)
	throws SAXException {
		AttributesImpl writeableAttributes = new AttributesImpl(attributes);
		// The element is matched by local name only, case-insensitively, and the buffer is reset
		// at each rrcContent start.
		if (localName.equalsIgnoreCase("rrcContent") && xhtmlNs.equals(xhtmlNs)) { //$NON-NLS-1$
			//start gathering text
			textContent = new StringBuffer();
			inRRCContent = true;
		}	
		
		super.startElement(uri, localName, name, writeableAttributes);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if (localName.equalsIgnoreCase("rrcContent") && xhtmlNs.equals(xhtmlNs)) { //$NON-NLS-1$
			inRRCContent = false;
			
			//this is the final content
			// pass through sub-filter parser
			String rrcContent = textContent.toString();
			
			//strip the xml header from the content 
			final String XML_HEADING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			
			// Only the first occurrence of this exact declaration is handled, and everything
			// before it is dropped along with it. A declaration written differently, for example
			// with single quotes, is left in place.
			int xmlHeading = rrcContent.indexOf(XML_HEADING);
			
			if (xmlHeading != -1) {
				rrcContent = rrcContent.substring(xmlHeading + XML_HEADING.length());
			}

			//process the xml fragment found between the rrcContent tags and returns
			String updatedRequestBodyString = "";
			
			// The buffered rrcContent is parsed as its own document with
			// RRCContentLinkReplaceFilter, which always uses relative link style.
			try {
				XhtmlLinkFilter xhtmlLinkFilter = 
						new RRCContentLinkReplaceFilter(referenceURL, oldLocation, LinkStyle.relative, manifestToStubMapping);
					
				//Creating the RrsXhtmlProcessor currently performs nessesary getBody(), as it processes all the hrefs etc in the content
				//NOTE doesn't do context resolve - may need to run the resolve first on the content before adding it to the relative request body
		        RrsXhtmlProcessor xhtmlProcessor = new RrsXhtmlProcessor();
		        xhtmlProcessor.setDefaultLinkFilter(xhtmlLinkFilter);
		        
		        ByteArrayOutputStream transformedStream = 
		        		xhtmlProcessor.processRequest(new ByteArrayInputStream(rrcContent.getBytes("UTF-8")), referenceURL);
		        
		        // On any failure, the replacement text stays "" and the rrcContent body is written
		        // out empty.
		        updatedRequestBodyString = transformedStream.toString(CharSet.Utf8.toString());
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//update the text content that will get written out
			characters(updatedRequestBodyString.toCharArray(), 0, updatedRequestBodyString.length());					
			// inRRCContent was cleared above, so this characters() call writes straight through to
			// the parent instead of buffering again.
			textContent = new StringBuffer();
		}

		super.endElement(uri, localName, qName);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		// Text inside rrcContent is held back so the embedded XML can be rewritten as a whole at
		// the end tag.
		if (inRRCContent) {
			textContent.append(ch, start, length);
		} else {
			super.characters(ch, start, length);
		}
	}
	
	/**
	 * Updates the resource media uri using the old and new mappings
	 * @param oldValue the old AttachmentUrl
	 * @return the updated linkValue to use, if there is a new mapping else returns the existing media uri value
	 */
	private String updateResourcePropertyUriWithFragment(String oldValue) {

		String updatedLinkValue = oldValue;

		String oldUrl = oldValue;

		//Strip off any request parameters
		int index = oldValue.lastIndexOf("?");
		// The query is cut at the last '?' and then the fragment at the last '#' to form the
		// lookup key. For example, "x/y#z?q" becomes "x/y".
		if(index > -1) {
			oldUrl = oldUrl.substring(0, index);
		}

		//strip off any link fragment (implicit or explicit), as we want to search the mapping without this
		index = oldUrl.lastIndexOf("#");
		if(index > -1) {
			oldUrl = oldUrl.substring(0, index);
		}

		String newRepoUrl = manifestToStubMapping.get(oldUrl);

		if(newRepoUrl != null) {

			//replace up to the last '#' - if there is one		 
			updatedLinkValue = oldValue.replace(oldUrl, newRepoUrl);
		}

		return updatedLinkValue;
	}
	
	/**
	 * Relative style resolves the link against referenceURL, maps it, then makes it relative
	 * again. Other styles resolve against oldLocation and then check whether the link changed.
	 */
	@Override
	protected void processLinkElement(String localName, Attributes attributes, String element, String attribute) {

		AttributesImpl writeableAttributes = (AttributesImpl)attributes;

		//ideally, we would re-use the logic in this method
		//but there's a catch-22;
		//we'd only know that the links ARE fixed up if already had a mapping, so update the mapping value, and compared the finished link with that
		if (localName.equalsIgnoreCase(element) && xhtmlNs.equals(xhtmlNs)) {
			for (int i = 0; i < writeableAttributes.getLength(); i++) {
				String attrName = writeableAttributes.getLocalName(i);
				if (attrName.equalsIgnoreCase(attribute)) {
					String attrValue = writeableAttributes.getValue(i);

					if (linkStyle == LinkStyle.relative) {

										
						attrValue = RelativeUriUtil.resolveRelativeUri(referenceURL, attrValue);

						//update if there is a new mapping
						attrValue = updateResourcePropertyUriWithFragment(attrValue);
						
						//make the link relative to the UI request URL
						attrValue = RelativeUriUtil.getRelativeUri(attrValue, referenceURL);
					}
					else
					{
						// The raw value is kept so verifyLinkFixedUp can tell whether resolving
						// and mapping changed anything.
						String originalAttrValue = attrValue;
						
						//resolve the link against the 'old'Location, so we can check if there is an existing mapping
						attrValue = RelativeUriUtil.resolveRelativeUri(oldLocation, attrValue);

						//update if there is a new mapping
						attrValue = updateResourcePropertyUriWithFragment(attrValue);
						
						verifyLinkFixedUp(attrValue, originalAttrValue);						
					}

					writeableAttributes.setValue(i, attrValue);
				}
			}
		}
	}
	
	/**
	 * Logs only links that come out identical to their original text and share the scheme-and-host
	 * prefix of oldLocation. Nothing is logged when oldLocation is null or has no path after the
	 * host.
	 */
	private void verifyLinkFixedUp(String attrValue, String originalAttrValue) {
		//attrValue should not be the same at this point as the link has been resolved against the old request URL and
		//WILL be the current request URL for the workspace we're now adding
		if (originalAttrValue != null && originalAttrValue.equals(attrValue) && oldLocation != null) {

			//check to see if the url is internal, as if it's external, we can't fix them up into this workspace
			//TODO may need to improve how we detect if a link is external..
			boolean isExternalUri = false;

			int index = oldLocation.indexOf("://"); //$NON-NLS-1$
			if (index != -1) {
				index = oldLocation.indexOf("/", index + "://".length()); //$NON-NLS-1$
				if (index != -1)
					isExternalUri = !attrValue.startsWith(oldLocation.substring(0, index));
			}

			//If not external and not fixed up, then log message
			if (!isExternalUri) {
				ProjectTemplateService.logger.info(NLS.bind(ServerMessages.XhtmlLinkReplaceFilter_Link_not_fixed_up_0_in_resourc_,
						new Object[] {attrValue, referenceURL, oldLocation}));
			}
		}
	}
}
