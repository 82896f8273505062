package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Helper;

/**
 * A representation of the model object '<em><b>Reference</b></em>'.
 * @generated
 */
public interface Reference extends Helper, IItemReference, IURIReference {
	/**
	 * Returns the value of the '<em><b>ReferencedItem</b></em>' reference.
	 * @generated
	 */
	IItemHandle getReferencedItem();

	/**
	 * Sets the value of the '{@link #getReferencedItem() <em>ReferencedItem</em>}' reference.
	 * @generated
	 */
	void setReferencedItem(IItemHandle value);

	/**
	 * @generated
	 */
	void unsetReferencedItem();

	/**
	 * @generated
	 */
	boolean isSetReferencedItem();

	/**
	 * Returns the value of the '<em><b>Uri</b></em>' attribute.
	 * @generated
	 */
	String getUri();

	/**
	 * Sets the value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * @generated
	 */
	void setUri(String value);

	/**
	 * @generated
	 */
	void unsetUri();

	/**
	 * @generated
	 */
	boolean isSetUri();

	/**
	 * Returns the value of the '<em><b>Comment</b></em>' attribute.
	 * @generated
	 */
	String getComment();

	/**
	 * Sets the value of the '{@link #getComment() <em>Comment</em>}' attribute.
	 * @generated
	 */
	void setComment(String value);

	/**
	 * @generated
	 */
	void unsetComment();

	/**
	 * @generated
	 */
	boolean isSetComment();

	/**
	 * Returns the value of the '<em><b>ExtraInfo</b></em>' attribute.
	 * @generated
	 */
	String getExtraInfo();

	/**
	 * Sets the value of the '{@link #getExtraInfo() <em>ExtraInfo</em>}' attribute.
	 * @generated
	 */
	void setExtraInfo(String value);

	/**
	 * @generated
	 */
	void unsetExtraInfo();

	/**
	 * @generated
	 */
	boolean isSetExtraInfo();

	/**
	 * Returns the value of the '<em><b>ContentType</b></em>' attribute.
	 * @generated
	 */
	String getContentType();

	/**
	 * Sets the value of the '{@link #getContentType() <em>ContentType</em>}' attribute.
	 * @generated
	 */
	void setContentType(String value);

	/**
	 * @generated
	 */
	void unsetContentType();

	/**
	 * @generated
	 */
	boolean isSetContentType();

	/**
	 * Whether the reference refers to an item.
	 * @generated NOT
	 */
	boolean isItemReference();

	/**
	 * Whether the reference refers to a URI.
	 * @generated NOT
	 */
	boolean isURIReference();

	/**
	 * The referenced item handle or URI.
	 * @generated NOT
	 */
	Object resolve();

	/**
	 * The referenced URI, or null.
	 * @generated NOT
	 */
	java.net.URI getURI();
} // Reference
