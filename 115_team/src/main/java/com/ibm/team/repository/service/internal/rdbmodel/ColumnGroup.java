package com.ibm.team.repository.service.internal.rdbmodel;

import org.eclipse.emf.common.util.EList;
import java.util.List;

/**
 * A representation of the model object '<em><b>ColumnGroup</b></em>'.
 * @generated
 */
public interface ColumnGroup extends DbElement {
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

	/** @generated NOT */
	Table getTable();
	/** @generated NOT */
	boolean isSubsetOf(ColumnGroup other);
	/** @generated NOT */
	boolean isUnorderedSubsetOf(ColumnGroup other);
} // ColumnGroup
