package com.ibm.rdm.richtext.model;

/**
 * A hyperlink with a title; the relation attribute is deprecated in favour of href.
 */
public interface Link extends Hyperlink {
	/**
	 * Returns the value of the '<em><b>Title</b></em>' attribute.
	 * @return the value of the '<em>Title</em>' attribute.
	 */
	public abstract String getTitle();

	/**
	 * Sets the value of the '{@link Link#getTitle <em>Title</em>}' attribute.
	 * @param value the new value of the '<em>Title</em>' attribute.
	 */
	public abstract void setTitle(String value);
	
	/**
	 * @deprecated Typically you'll be more interested in setting the Href.
	 */
	@Deprecated
	public abstract void setRelation(String value);

	/**
	 * @deprecated Typically you'll be more interested in getting the Href.
	 */
	@Deprecated
	public abstract String getRelation();
	
}
