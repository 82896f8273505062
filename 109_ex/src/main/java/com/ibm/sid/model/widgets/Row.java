package com.ibm.sid.model.widgets;

import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>Row</b></em>'.
 * @generated
 */
public interface Row extends Container {
	/**
	 * Returns the value of the '<em><b>Cells</b></em>' reference.
	 * @generated
	 */
	EList<Cell> getCells();
} // Row
