package com.ibm.team.repository.migration.internal.export;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ExportedItem</b></em>'.
 * @generated
 */
public interface ExportedItem extends EObject {
	/**
	 * Returns the value of the '<em><b>Item</b></em>' reference.
	 * @generated
	 */
	EObject getItem();

	/**
	 * Sets the value of the '{@link #getItem() <em>Item</em>}' reference.
	 * @generated
	 */
	void setItem(EObject value);

	/**
	 * @generated
	 */
	void unsetItem();

	/**
	 * @generated
	 */
	boolean isSetItem();
} // ExportedItem
