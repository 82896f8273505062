package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>ColumnHeader</b></em>'.
 * @generated
 */
public interface ColumnHeader extends Container {
} // ColumnHeader
