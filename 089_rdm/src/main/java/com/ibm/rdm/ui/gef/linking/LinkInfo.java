package com.ibm.rdm.ui.gef.linking;

import org.eclipse.emf.common.util.URI;

/**
 * Accumulates information about a link from the link wizard(s) to the
 * code that created the link wizard.
 */
public final class LinkInfo {

	String linkText;

	String relation;

	URI uri;

	/**
	 * Creates link info without an initial link text, so the link text
	 * is filled in automatically.
	 */
	public LinkInfo() {
		this(null);
	}

	/**
	 * Initializes this link object with an initial, manually-specified
	 * link text value.
	 * 
	 * @param initialText
	 */
	public LinkInfo(String initialText) {
		// Null and empty initial text are treated alike: both start in auto-text mode.
		linkText = initialText == null ? "" : initialText;  //$NON-NLS-1$
		autoText = linkText.length() == 0;
	}

	boolean autoText;

	public boolean autoLinkText() {
		return autoText;
	}

	LinkWizardDialog wizard;

	/**
	 * Sets the auto link text to the given value.  If <code>null</code> is passed, sets the
	 * text to an empty string.
	 * 
	 * @param text
	 */
	public void setAutoLinkText(String text) {
		// Null becomes an empty string so getLinkText never returns null after this call.
		if (text == null) {
			text = new String();
		}
		linkText = text;
		// Requires the dialog to be attached first; LinkWizardDialog sets wizard in its
		// constructor, and calling this earlier throws NullPointerException.
		wizard.linkTextChanged();
	}

	boolean linkTextEdited;

	/**
	 * Changes this link info from having auto link text to having an explicitly-set
	 * link text.  This linkText can subsequently be changed, but will not be
	 * changed automatically from outside.
	 * 
	 * @param text
	 */
	public void editLinkText(String text) {
		// Once edited, autoText stays false, so later calls that check autoLinkText no longer
		// overwrite the user's text.
		linkTextEdited = true;
		autoText = false;
		linkText = text;
		wizard.linkTextChanged();
	}

	/**
	 * Returns the link relation selected in the linking operation.
	 */
	public String getLinkRelation() {
		return relation;
	}

	public String getLinkText() {
		return linkText;
	}

	public URI getLinkURI() {
		return uri;
	}

	boolean linkTextEdited() {
		return linkTextEdited;
	}

	public void setLinkRelation(String relation) {
		this.relation = relation;
	}

	public void setLinkURI(URI uri) {
		this.uri = uri;
		wizard.linkURIChanged();
	}

	/**
	 * A link is complete only with a target URI and non-empty display text; this drives the
	 * dialog's Finish button.
	 */
	boolean isComplete() {
		if (uri != null && linkText != null && linkText.length() != 0) {
			return true;
		}
		return false;
	}
}
