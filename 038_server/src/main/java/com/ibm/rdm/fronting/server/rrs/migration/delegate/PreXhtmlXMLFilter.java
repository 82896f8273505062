package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Prepare the XHTML for translating to xhtml
 * 
 *
 */
class PreXhtmlXMLFilter extends AbstractMigrationFilter {
	
	final private String xhtmlNs = XmlNamespaces.XHTML.getURL();
	final private String RRCLISTLEVEL = "rrclistlevel";//$NON-NLS-1$
	private final static String CDATA = "CDATA";//$NON-NLS-1$

	
	boolean isRichTextBody = false;
	int listLevel = 0;
	
	/**
	 * @param filter
	 */
	PreXhtmlXMLFilter( XMLReader filter ) {
		super( filter );
	}

	

	/**
	 * @param localName
	 * @return true if this is a list tag
	 */
	boolean isListTag( String localName ) {
		return RRC20toRRS30MigrationDelegate.XhtmlTextQName.OL.nsEquals(localName) || RRC20toRRS30MigrationDelegate.XhtmlTextQName.UL.nsEquals(localName);
	}


	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.delegate.AbstractMigrationFilter#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Holds the qualified name that is passed on; it is changed only for "h:" elements inside
		// a body.
		String localNameToUse = qName;
		// We have to create this or the SAX Filter throws away my changes!
		AttributesImpl writeableAttributes = new AttributesImpl( attributes );

		// Each body element is renamed to a div that declares the XHTML namespace as its default,
		// so the unprefixed children below resolve to XHTML.
		if (OnlyXhtmlXMLFilter.isRichTextBody(qName)) {
			isRichTextBody = true;
			writeableAttributes.addAttribute("", "", "xmlns", CDATA, xhtmlNs ); //$NON-NLS-1$
			super.startElement( uri, localName, RRC20toRRS30MigrationDelegate.XhtmlTextQName.DIV.getTag(), writeableAttributes);
			return;
		} else if ( RRC20toRRS30MigrationDelegate.RichTextBodyQName.DIAGRAM.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.RICHTEXT.equals(qName)) {
			// Diagram and rich text elements are passed through unchanged
		} else if ( isRichTextBody && qName.startsWith("h:")) {
			// Fix tag to reflect the new tag, blindly remove the first two
			// characters (this is fine)
			localNameToUse = qName.substring(2);
			
			// Add list information if we need to
			if ( isListTag(localNameToUse)) {
				// The level counts from 1 at the outermost list; each li gets the level of the
				// list that contains it, and an li outside any list gets 0.
				listLevel++;
				writeableAttributes.addAttribute("", "", RRCLISTLEVEL, CDATA, Integer.toString(listLevel));
			}
			else if (RRC20toRRS30MigrationDelegate.XhtmlTextQName.LI.nsEquals(localNameToUse)) {
				writeableAttributes.addAttribute("", "", RRCLISTLEVEL, CDATA, Integer.toString(listLevel));
			}
		}

		super.startElement(uri, localName, localNameToUse, writeableAttributes);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.delegate.AbstractMigrationFilter#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String localNameToUse = qName;
		
		// Closing a body emits the matching div close, and isRichTextBody is reset for the next
		// body.
		if (OnlyXhtmlXMLFilter.isRichTextBody(qName)) {
			isRichTextBody = false;
			super.endElement( uri, localName, RRC20toRRS30MigrationDelegate.XhtmlTextQName.DIV.getTag());
			return;
		} else if ( RRC20toRRS30MigrationDelegate.RichTextBodyQName.DIAGRAM.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.RICHTEXT.equals(qName)) {
			// Diagram and rich text elements are passed through unchanged
		} else if ( isRichTextBody && qName.startsWith("h:")) {
			// Fix tag to reflect the new tag, blindly remove the first two
			// characters (this is fine)
			localNameToUse = qName.substring(2);
			
			// Track list nesting depth
			if ( isListTag(localNameToUse)) {
				// Decrements only when the list's end tag is inside a body, which keeps the
				// counter in step with the increments in startElement.
				listLevel--;
			}
		}

		super.endElement(uri, localName, localNameToUse);
	}
}
