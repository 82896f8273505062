package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>QueryDataElement</b></em>'.
 * @generated
 */
public interface QueryDataElement extends FilterElement, SelectionElement {
} // QueryDataElement
