package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IColumn;


/**
 * A representation of the model object '<em><b>Column</b></em>'.
 * @generated
 */
public interface Column extends DbElement, IColumn {
	/**
	 * Returns the value of the '<em><b>DbType</b></em>' attribute.
	 * @generated
	 */
	String getDbType();

	/**
	 * Sets the value of the '{@link #getDbType() <em>DbType</em>}' attribute.
	 * @generated
	 */
	void setDbType(String value);

	/**
	 * @generated
	 */
	void unsetDbType();

	/**
	 * @generated
	 */
	boolean isSetDbType();

	/**
	 * Returns the value of the '<em><b>JdbcType</b></em>' attribute.
	 * @generated
	 */
	int getJdbcType();

	/**
	 * Sets the value of the '{@link #getJdbcType() <em>JdbcType</em>}' attribute.
	 * @generated
	 */
	void setJdbcType(int value);

	/**
	 * @generated
	 */
	void unsetJdbcType();

	/**
	 * @generated
	 */
	boolean isSetJdbcType();

	/**
	 * Returns the value of the '<em><b>Nullable</b></em>' attribute.
	 * @generated
	 */
	boolean isNullable();

	/**
	 * Sets the value of the '{@link #isNullable() <em>Nullable</em>}' attribute.
	 * @generated
	 */
	void setNullable(boolean value);

	/**
	 * @generated
	 */
	void unsetNullable();

	/**
	 * @generated
	 */
	boolean isSetNullable();

	/**
	 * Returns the value of the '<em><b>DefaultValueLiteral</b></em>' attribute.
	 * @generated
	 */
	String getDefaultValueLiteral();

	/**
	 * Sets the value of the '{@link #getDefaultValueLiteral() <em>DefaultValueLiteral</em>}' attribute.
	 * @generated
	 */
	void setDefaultValueLiteral(String value);

	/**
	 * @generated
	 */
	void unsetDefaultValueLiteral();

	/**
	 * @generated
	 */
	boolean isSetDefaultValueLiteral();

	/** @generated NOT */
	Table getTable();
} // Column
