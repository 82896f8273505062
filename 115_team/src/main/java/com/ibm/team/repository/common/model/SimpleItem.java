package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>SimpleItem</b></em>'.
 * @generated
 */
public interface SimpleItem extends ManagedItem, SimpleItemHandle, ISimpleItem {
	/**
	 * Returns the value of the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 */
	UUID getPredecessor();

	/**
	 * Sets the value of the '{@link #getPredecessor() <em>Predecessor</em>}' attribute.
	 * @generated
	 */
	void setPredecessor(UUID value);

	/**
	 * @generated
	 */
	void unsetPredecessor();

	/**
	 * @generated
	 */
	boolean isSetPredecessor();

	/**
	 * @generated NOT
	 */
	boolean isInitialState();
} // SimpleItem
