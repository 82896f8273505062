package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Strip down the rich text to only include xhtml
 * 
 *
 */
class OnlyXhtmlXMLFilter extends AbstractMigrationFilter {

	
	/**
	 * If there is a result then this filter it complete (done) and this is the result
	 */
	String result = null; 
	
	/**
	 * The string content for one XHTML block.  Reading does
	 * not necessarily happen in one go as startElement gets
	 * callbacks but characters only come in when it wants to
	 * So this accumlates the blocks
	 */
	StringBuilder stringContent = new StringBuilder();
	
	/**
	 * Once set it is never cleared, so after the first XHTML element every later XHTML element
	 * inside a body passes through.
	 */
	boolean isXhtml = false;
	boolean isRichTextBody = false;
	/**
	 * @param filter
	 */
	OnlyXhtmlXMLFilter( XMLReader filter ) {
		super( filter );
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.delegate.AbstractMigrationFilter#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Body elements themselves are forwarded; elements outside a body, and any element inside
		// one that is not XHTML, are dropped, although their text inside a body still passes.
		if ( isRichTextBody(qName))
		{
			isRichTextBody =true;
			super.startElement(uri, localName, qName, attributes);
		}
		else
		{
			if ( isRichTextBody &&  isXhtml(qName))
			{
				isXhtml =true;
				super.startElement(uri, localName, qName, attributes);
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.delegate.AbstractMigrationFilter#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// End events follow the same rule as start events so the output stays balanced.
		if ( isRichTextBody(qName))
		{
			isRichTextBody =false;
			super.endElement( uri, localName, qName);
		}
		else
		{
			if ( isRichTextBody && isXhtml(qName))
				super.endElement( uri, localName, qName);
		}
	}


	/**
	 * @param qName
	 * @return
	 */
	static private boolean isXhtml(String qName) {
		// Matches the "h:" prefix or any name starting with "rte".
		return qName.startsWith("h:") ||qName.startsWith("rte"); //$NON-NLS-1$//$NON-NLS-2$
	}


	/**
	 * @param qName
	 * @return
	 */
	static public boolean isRichTextBody(String qName) {
		return (
				RRC20toRRS30MigrationDelegate.XhtmlTextQName.BODY.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.DETAILS.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.RICHTEXTBODY.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.DEFINITION.equals(qName) );
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.delegate.AbstractMigrationFilter#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside a rich text body is dropped, including whitespace between dropped elements.
		if (isRichTextBody)
			super.characters(ch, start, length);
	}

}
