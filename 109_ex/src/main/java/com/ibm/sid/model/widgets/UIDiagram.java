package com.ibm.sid.model.widgets;

import com.ibm.sid.model.diagram.ModelElement;
import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>UIDiagram</b></em>'.
 * @generated
 */
public interface UIDiagram extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Children</b></em>' reference.
	 * @generated
	 */
	EList<Widget> getChildren();

	/**
	 * Returns the value of the '<em><b>Master</b></em>' reference.
	 * @generated
	 */
	UIDiagram getMaster();

	/**
	 * Sets the value of the '{@link #getMaster() <em>Master</em>}' reference.
	 * @generated
	 */
	void setMaster(UIDiagram value);

	/**
	 * Returns the value of the '<em><b>Width</b></em>' attribute.
	 * @generated
	 */
	int getWidth();

	/**
	 * Sets the value of the '{@link #getWidth() <em>Width</em>}' attribute.
	 * @generated
	 */
	void setWidth(int value);

	/**
	 * Returns the value of the '<em><b>Height</b></em>' attribute.
	 * @generated
	 */
	int getHeight();

	/**
	 * Sets the value of the '{@link #getHeight() <em>Height</em>}' attribute.
	 * @generated
	 */
	void setHeight(int value);
} // UIDiagram
