package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.services.projecttemplates.ProjectTemplateService;

import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Extended link replace filter.<br>
 * RRC embeds links into the rrcContent property, which are within an embedded xml
 * with a default namespace of XHTML.<br>
 * Embedded xhtml links do not have a namespace attached to them so we can't do simple namespace
 * to link replacements, so have to resort to link element matching.<br>
 */
public class RRCContentLinkReplaceFilter extends XhtmlLinkFilter {

	//TODO more link elements will need to be added as they are encountered and shown as unfixed in the log

	private final String xhtmlNs = XmlNamespaces.XHTML.getURL();
	
	/**
	 * Maps a link with its query and fragment removed to its replacement URL. Links with no entry
	 * are left pointing where they resolved to.
	 */
	private final Map<String, String> manifestToStubMapping;

	StringBuffer textContent = new StringBuffer();
	
	//the 'old' URL that is being referenced in the current request/response
	//This will be the local workspace stub URL, as the user is editing/creating resources using the UI hence referencing the local workspace stub
	//Other URLs may go direct - (eg Bookmarks - the application top-level services talk directly to the asset services)
	private final String oldLocation;

	/**
	 * @param referenceURL relative links resolved against this URL
	 * @param linkStyle
	 */
	public RRCContentLinkReplaceFilter(String referenceURL,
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
		// A writable copy of the attributes is made so processLinkElement can rewrite values in
		// place before they are passed on.
		AttributesImpl writeableAttributes = new AttributesImpl(attributes);

		// recognise RM link patterns

		//link element
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "link", "href", "http://galbenia.net/xmlns/alm/rm/Base/v0.1");
		
		//container elements
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "Reuse", "ref", "http://galbenia.net/xmlns/alm/rm/Part/v0.1");
		// Each call only acts when the element name matches case-insensitively and the element's
		// namespace equals the given one. A single element can therefore be rewritten by at most
		// one matching rule.
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "UserImage", "src", "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1");
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "UIActivity", "path", "http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1");

		//Other RRM specific # containers
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "frame", "master", "http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1");
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "diagram", "master", "http://galbenia.net/xmlns/alm/rm/Sketch/v0.1");

		//import
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "import", "location", "http://www.omg.org/bpmn20");
		
		//UC Diagram
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "actor", "href", "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1");
		// Actor and usecase share the same namespace and attribute; only the element name tells
		// them apart.
		RRCContentLinkReplaceFilter.this.processLinkElement(localName, writeableAttributes, uri, "usecase", "href", "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1");

		// The parent filter sees the already-rewritten attributes.
		super.startElement(uri, localName, name, writeableAttributes);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {					
		super.endElement(uri, localName, qName);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		super.characters(ch, start, length);
	}
	
	/**
	 * Updates the resource media uri using the old and new mappings
	 * @param oldValue the old AttachmentUrl
	 * @return the updated linkValue to use, if there is a new mapping else returns the existing media uri value
	 */
	private String updateResourcePropertyUriWithFragment(String oldValue) {

		// If there is no mapping, the input value is returned unchanged.
		String updatedLinkValue = oldValue;

		String oldUrl = oldValue;

		//Strip off any request parameters
		int index = oldValue.lastIndexOf("?");
		// The query is cut at the last '?'. For example, "a/b#f?x=1" becomes "a/b#f".
		if(index > -1) {
			oldUrl = oldUrl.substring(0, index);
		}

		//strip off any link fragment (implicit or explicit), as we want to search the mapping without this
		index = oldUrl.lastIndexOf("#");
		// The fragment is cut at the last '#'. For example, "a/b#f" gives the lookup key "a/b".
		if(index > -1) {
			oldUrl = oldUrl.substring(0, index);
		}

		String newRepoUrl = manifestToStubMapping.get(oldUrl);

		// On a hit, every occurrence of the key inside the full value is replaced, so any query
		// and fragment are kept. For example, "a/b#f" with a/b→c/d becomes "c/d#f".
		if(newRepoUrl != null) {

			//replace up to the last '#' - if there is one		 
			updatedLinkValue = oldValue.replace(oldUrl, newRepoUrl);
		}

		return updatedLinkValue;
	}
	
	/**
	 * Rewrites the matching attribute in place. Attributes must be an AttributesImpl, otherwise
	 * the cast fails.
	 */
	protected void processLinkElement(String localName, Attributes attributes, String namespace, String element, String attribute, String expectedNamespace) {

		AttributesImpl writeableAttributes = (AttributesImpl)attributes;

		if (localName.equalsIgnoreCase(element) && xhtmlNs.equals(xhtmlNs)) {
			for (int i = 0; i < writeableAttributes.getLength(); i++) {
				String attrName = writeableAttributes.getLocalName(i);
				if (attrName.equalsIgnoreCase(attribute) && (expectedNamespace == null || expectedNamespace.equals(namespace))) {
					String attrValue = writeableAttributes.getValue(i);

					// In relative style the link is first resolved against oldLocation. If no
					// mapping changes it, it is re-resolved against referenceURL, logged as not
					// fixed up, and finally made relative to referenceURL.
					if (linkStyle == LinkStyle.relative) {

						String originalValue = attrValue;

						//resolve the link against the 'old'Location
						attrValue = RelativeUriUtil.resolveRelativeUri(oldLocation, attrValue);

						//Optionally update the resolved link if it's different to being relative to the UI URL
						String origAbsoluteValue = attrValue;

						//update if there is a new mapping, if NOT then link to the right asset without changing the stub
						attrValue = updateResourcePropertyUriWithFragment(attrValue);

						//If there wasn't a mapping found for the link value
						//then might need to resolve the existing link against the UI URL and 
						//try updating that fragment and report that it hasn't been changed
						if (attrValue != null && attrValue.equals(origAbsoluteValue)) {

							// This fallback is logged even when the second lookup does find a
							// mapping.
							attrValue = RelativeUriUtil.resolveRelativeUri(referenceURL, originalValue);
							attrValue = updateResourcePropertyUriWithFragment(attrValue);

							//Don't attempt to fix up external link - just report as not fixed up
							ProjectTemplateService.logger.info(NLS.bind(ServerMessages.RRCContentLinkReplaceFilter_RRC_content_link_not_fixed_up_0_,
									new Object[] {originalValue, referenceURL, oldLocation}));
						}

						//make the link relative to the UI request URL
						attrValue = RelativeUriUtil.getRelativeUri(attrValue, referenceURL);

						//Not sure how this would occur, but, if we replace a value that was a '#' only we'll need to account for loss of the leading #
						if (attrName.equalsIgnoreCase("master")) {
							// A "master" value that began with '#' keeps its original text, which
							// undoes the rewrite and keeps the bare fragment form.
							if (originalValue.startsWith("#")) {
								attrValue = originalValue;
							}
						}
					}
					else
					{
						//resolve the link against the 'old'Location
						attrValue = RelativeUriUtil.resolveRelativeUri(oldLocation, attrValue);

						//update if there is a new mapping
						attrValue = updateResourcePropertyUriWithFragment(attrValue);
					}

					// The attribute is written back at the same index, so attribute order is
					// unchanged.
					writeableAttributes.setValue(i, attrValue);
				}
			}
		}
	}	
}
