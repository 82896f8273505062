package com.ibm.rdm.richtext.model;

import org.eclipse.emf.common.util.URI;

/**
 * A leaf for an image; border, height and width each have an unset state, so a getter value alone
 * cannot show whether the attribute was given.
 */
public interface ImageType extends FlowLeaf {
	/**
	 * Returns the value of the '<em><b>Alt</b></em>' attribute.
	 * @return the value of the '<em>Alt</em>' attribute.
	 */
	public abstract String getAlt();

	/**
	 * Sets the value of the '{@link ImageType#getAlt <em>Alt</em>}' attribute.
	 * @param value the new value of the '<em>Alt</em>' attribute.
	 */
	public abstract void setAlt(String value);

	/**
	 * Returns the value of the '<em><b>Border</b></em>' attribute.
	 * @return the value of the '<em>Border</em>' attribute.
	 */
	public abstract int getBorder();

	/**
	 * Sets the value of the '{@link ImageType#getBorder <em>Border</em>}' attribute.
	 * @param value the new value of the '<em>Border</em>' attribute.
	 */
	public abstract void setBorder(int value);

	/**
	 * Unsets the value of the '{@link ImageType#getBorder <em>Border</em>}' attribute.
	 */
	public abstract void unsetBorder();

	/**
	 * Returns whether the value of the '{@link ImageType#getBorder <em>Border</em>}' attribute is set.
	 * @return whether the value of the '<em>Border</em>' attribute is set.
	 */
	public abstract boolean isSetBorder();

	/**
	 * Returns the value of the '<em><b>Height</b></em>' attribute.
	 * @return the value of the '<em>Height</em>' attribute.
	 */
	public abstract int getHeight();

	/**
	 * Sets the value of the '{@link ImageType#getHeight <em>Height</em>}' attribute.
	 * @param value the new value of the '<em>Height</em>' attribute.
	 */
	public abstract void setHeight(int value);

	/**
	 * Unsets the value of the '{@link ImageType#getHeight <em>Height</em>}' attribute.
	 */
	public abstract void unsetHeight();

	/**
	 * Returns whether the value of the '{@link ImageType#getHeight <em>Height</em>}' attribute is set.
	 * @return whether the value of the '<em>Height</em>' attribute is set.
	 */
	public abstract boolean isSetHeight();

	/**
	 * Returns the URI that points to the image.
	 * @return The URI that points to the image
	 */
	public abstract URI getUri();

	/**
	 * Sets the URI that points to the image.
	 * @param value the new URI that points to the image
	 */
	public abstract void setUri(URI value);

	/**
	 * Returns the value of the '<em><b>Width</b></em>' attribute.
	 * @return the value of the '<em>Width</em>' attribute.
	 */
	public abstract int getWidth();

	/**
	 * Sets the value of the '{@link ImageType#getWidth <em>Width</em>}' attribute.
	 * @param value the new value of the '<em>Width</em>' attribute.
	 */
	public abstract void setWidth(int value);

	/**
	 * Unsets the value of the '{@link ImageType#getWidth <em>Width</em>}' attribute.
	 */
	public abstract void unsetWidth();

	/**
	 * Returns whether the value of the '{@link ImageType#getWidth <em>Width</em>}' attribute is set.
	 * @return whether the value of the '<em>Width</em>' attribute is set.
	 */
	public abstract boolean isSetWidth();
}
