package com.ibm.sid.model.widgets;



/**
 * A representation of the model object '<em><b>TreeTable</b></em>'.
 * @generated
 */
public interface TreeTable extends Container {
	/**
	 * Returns the value of the '<em><b>Header</b></em>' reference.
	 * @generated
	 */
	ColumnHeader getHeader();

	/**
	 * Sets the value of the '{@link #getHeader() <em>Header</em>}' reference.
	 * @generated
	 */
	void setHeader(ColumnHeader value);
} // TreeTable
