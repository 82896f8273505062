package com.ibm.rdm.fronting.server.services.comments.internal;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NullArgumentException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Due to RDM link usage in the Comments namespace, elements within the
 * namespace need to be handled slightly different than elements that link to RDM
 * artifacts like Requirements etc. This class is generic enough to be used for
 * any link usages in the comment namespace.
 */
public class CommentURXMLLFilter extends XMLFilterImpl {

	private static final String PARENT_COMMENT = "parentComment";

	private static final String ROOT_COMMENT = "rootComment";

	private static final String COMMENTS_NS = "http://com.ibm.rdm.comments";

	private static final String RESOURCE_URI = "resourceUri";

	private static final String DIRECTED_TO = "directedTo";

	protected String referenceURL;
	
	protected XhtmlLinkFilter.LinkStyle linkStyle;
	
	private StringBuilder charactersBuilder = new StringBuilder();

	// indicate if we're currently in a text node of a link and should build up the uri
	private boolean inCandidateElement;

	private List<String> candidateElements = new ArrayList<String>();
	
	/**
	 * Creates a URXMLLFilter based on a reference base
	 * 
	 * IN: The URL used to resolve relative links to absolute or absolute
	 * links to relative.
	 * OUT: The URL used to resolve absolute to relative links or relative to absolute links.
	 * 
	 * @param referenceURL the reference URL to be used to resolve absolute
	 * links to relative or relative to absolute
	 * 
	 * @throws NullArgumentException
	 */
	public CommentURXMLLFilter(String referenceURL, XhtmlLinkFilter.LinkStyle linkStyle ) {
		if (referenceURL == null)
			throw new NullArgumentException("referenceURL");

		this.referenceURL = referenceURL;
		this.linkStyle = linkStyle;
		
		// the comment xml schema has the following candidate elements
		candidateElements.add(PARENT_COMMENT);
		candidateElements.add(ROOT_COMMENT);
		candidateElements.add(RESOURCE_URI);
		candidateElements.add(DIRECTED_TO);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);

		if (isCandidateElement(uri, localName)) {
			inCandidateElement = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		// Only the end of a candidate element is seen here, because a nested start would not reset
		// the flag and its text would be buffered as well.
		if (inCandidateElement) {
			
			// SAX may split text across several characters() calls, so the URL is rewritten only
			// once all pieces are collected.
			String url = charactersBuilder.toString();
			if (linkStyle == XhtmlLinkFilter.LinkStyle.relative) {
				url = RelativeUriUtil.getRelativeUri(url, referenceURL);
			}
			else if(linkStyle == XhtmlLinkFilter.LinkStyle.absolute && url.length() > 0){
				url= RelativeUriUtil.resolveRelativeUri(referenceURL, url);
			}

			// The rewritten text is sent downstream as one characters() event just before the end
			// tag, so the element keeps its content.
			super.characters(url.toCharArray(), 0, url.length());
			// reset the string builder for next use
			charactersBuilder.setLength(0);
			inCandidateElement = false;
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// Inside a candidate element text is held back, not passed on, until endElement writes the
		// converted URL.
		if (inCandidateElement) {
			charactersBuilder.append(ch, start, length);
		} else {
			super.characters(ch, start, length);
		}
	}

	private boolean isCandidateElement(String uri, String localName) {
		// Matching needs both the comments namespace and the local name, so a same-named element
		// in another namespace passes through unchanged.
		if (COMMENTS_NS.equals(uri)) {
			if (candidateElements.contains(localName)) {
				return true;
			}
		}

		return false;
	}
}
