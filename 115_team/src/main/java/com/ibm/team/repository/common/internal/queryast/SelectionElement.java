package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.ISelectionElement;

/**
 * A representation of the model object '<em><b>SelectionElement</b></em>'.
 * @generated
 */
public interface SelectionElement extends ISelectionElement {
	/**
	 * Returns the text naming this element in a select list.
	 * @generated NOT
	 */
	String toSelectionNameString();
} // SelectionElement
