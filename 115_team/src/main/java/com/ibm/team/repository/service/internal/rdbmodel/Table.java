package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.ITable;
import org.eclipse.emf.common.util.EList;
import java.util.List;

/**
 * A representation of the model object '<em><b>Table</b></em>'.
 * @generated
 */
public interface Table extends DbElement, ITable {
	/**
	 * Returns the value of the '<em><b>Columns</b></em>' reference.
	 * @generated
	 */
	EList<Column> getColumns();

	/**
	 * @generated
	 */
	void unsetColumns();

	/**
	 * @generated
	 */
	boolean isSetColumns();

	/**
	 * Returns the value of the '<em><b>PrimaryKey</b></em>' reference.
	 * @generated
	 */
	Key getPrimaryKey();

	/**
	 * Sets the value of the '{@link #getPrimaryKey() <em>PrimaryKey</em>}' reference.
	 * @generated
	 */
	void setPrimaryKey(Key value);

	/**
	 * @generated
	 */
	void unsetPrimaryKey();

	/**
	 * @generated
	 */
	boolean isSetPrimaryKey();

	/**
	 * Returns the value of the '<em><b>Indices</b></em>' reference.
	 * @generated
	 */
	EList<Index> getIndices();

	/**
	 * @generated
	 */
	void unsetIndices();

	/**
	 * @generated
	 */
	boolean isSetIndices();

	/** @generated NOT */
	Schema getSchema();
	/** @generated NOT */
	String getQualifiedName();
	/** @generated NOT */
	Column findColumn(String logicalName);
	/** @generated NOT */
	String getColumnName(String logicalName);
} // Table
