package com.ibm.sid.model.widgets;

import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>Container</b></em>'.
 * @generated
 */
public interface Container extends Widget {
	/**
	 * Returns the value of the '<em><b>Children</b></em>' reference.
	 * @generated
	 */
	EList<Widget> getChildren();
} // Container
