package com.ibm.rdm.richtext.model;

/**
 * An inline container that is also a hyperlink, so it carries an href and a relationship around
 * its inline content.
 */
public interface Anchor extends InlineMixedContainer, Hyperlink {
	/**
	 * @deprecated Use
	 *             {@link Hyperlink#setRelationship(String)} instead
	 */
	@Deprecated
	public abstract void setRel(String value);

	/**
	 * @deprecated Use
	 *             {@link Hyperlink#getRelationship()} instead
	 */
	@Deprecated
	public abstract String getRel();

	/**
	 * Just the text inside the anchor, without any markup.
	 * @return the text inside the anchor, without any markup
	 */
	public String getText();
}
