/*
 * Describes glossary-term artifacts for compact display: a glossary-term icon, the rich-text
 * format icon, large-preview support, and a small preview of 400 by 100.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class TermCompactInfo extends ArtifactCompactInfo  {

	@Override
	public String getIconName() {
		return "glossary-term.gif";
	}

	@Override
	public String getFormatIconName() {
		return "richtext.gif";
	}

	@Override
	public boolean getSupportsLargePreview() {
		return true;
	}
	
	
	/**
	 * Returned by the small-preview size overrides below.
	 */
	private static final int TERM_SMALL_PREFERRED_WIDTH = 400;
	private static final int TERM_SMALL_PREFERRED_HEIGHT = 100;

	@Override
	public int getSmallPreferredWidth() {
		return TERM_SMALL_PREFERRED_WIDTH;
	}

	@Override
	public int getSmallPreferredHeight() {
		return TERM_SMALL_PREFERRED_HEIGHT;
	}	
}
