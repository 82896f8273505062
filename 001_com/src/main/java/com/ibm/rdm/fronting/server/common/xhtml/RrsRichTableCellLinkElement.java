/*
 * Holds the link target and the two class names used when a table cell's link is written:
 * MigrationXhtmlTableWriter.addSpanLinkElement puts cLinkClass on a wrapping span, and puts
 * aLinkClass plus linkURL as href on the inner anchor.
 */
package com.ibm.rdm.fronting.server.common.xhtml;

public class RrsRichTableCellLinkElement 
{
	private String cLinkClass;
	private String aLinkClass;
	private String linkURL;
	
	/** Default style element */
	private String DEFAULT_CLINK_CLASS = "com-ibm-rdm-editor-EmbeddedResourceDecorator minimised";
	private String DEFAULT_ALINK_CLASS = "embedded";
	
	public RrsRichTableCellLinkElement(String linkURL_)
	{
		linkURL = linkURL_;
		
		// Every new link starts with the default class pair; callers can change it afterwards
		// through the setters.
		setDefaultStyle();
	}
	
	public void setDefaultStyle()
	{
		setcLinkClass(DEFAULT_CLINK_CLASS);
		setaLinkClass(DEFAULT_ALINK_CLASS);
	}

	/* Getters */
	
	public String getcLinkClass() {
		return cLinkClass;
	}

	/* Setters */
	
	public void setcLinkClass(String cLinkClass) {
		this.cLinkClass = cLinkClass;
	}

	public String getaLinkClass() {
		return aLinkClass;
	}
	
	public void setaLinkClass(String aLinkClass) {
		this.aLinkClass = aLinkClass;
	}
	
	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}
}
