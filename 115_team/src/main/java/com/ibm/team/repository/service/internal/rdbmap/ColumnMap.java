package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmodel.Column;

/**
 * A representation of the model object '<em><b>ColumnMap</b></em>'.
 * @generated
 */
public interface ColumnMap extends MapElement {
	/**
	 * Returns the value of the '<em><b>Column</b></em>' reference.
	 * @generated
	 */
	Column getColumn();

	/**
	 * Sets the value of the '{@link #getColumn() <em>Column</em>}' reference.
	 * @generated
	 */
	void setColumn(Column value);

	/**
	 * @generated
	 */
	void unsetColumn();

	/**
	 * @generated
	 */
	boolean isSetColumn();

	/**
	 * Returns the value of the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 */
	ColumnKind getKind();

	/**
	 * Sets the value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 */
	void setKind(ColumnKind value);

	/**
	 * @generated
	 */
	void unsetKind();

	/**
	 * @generated
	 */
	boolean isSetKind();

	/** @generated NOT */
	AbstractORMap getParent();
	/** @generated NOT */
	String getDbName();
	/** @generated NOT */
	boolean isNullable();
	/** @generated NOT */
	int getJdbcType();
} // ColumnMap
