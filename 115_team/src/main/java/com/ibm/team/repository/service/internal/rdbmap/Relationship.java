package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.common.util.EList;
import java.util.List;

/**
 * A representation of the model object '<em><b>Relationship</b></em>'.
 * @generated
 */
public interface Relationship extends MapElement {
	/**
	 * Returns the value of the '<em><b>Parent</b></em>' reference.
	 * @generated
	 */
	TableMap getParent();

	/**
	 * Sets the value of the '{@link #getParent() <em>Parent</em>}' reference.
	 * @generated
	 */
	void setParent(TableMap value);

	/**
	 * @generated
	 */
	void unsetParent();

	/**
	 * @generated
	 */
	boolean isSetParent();

	/**
	 * Returns the value of the '<em><b>Child</b></em>' reference.
	 * @generated
	 */
	ChildTableMap getChild();

	/**
	 * Sets the value of the '{@link #getChild() <em>Child</em>}' reference.
	 * @generated
	 */
	void setChild(ChildTableMap value);

	/**
	 * @generated
	 */
	void unsetChild();

	/**
	 * @generated
	 */
	boolean isSetChild();

	/**
	 * Returns the value of the '<em><b>ParentColumns</b></em>' reference.
	 * @generated
	 */
	EList<ColumnMap> getParentColumns();

	/**
	 * @generated
	 */
	void unsetParentColumns();

	/**
	 * @generated
	 */
	boolean isSetParentColumns();

	/**
	 * Returns the value of the '<em><b>ChildColumns</b></em>' reference.
	 * @generated
	 */
	EList<ColumnMap> getChildColumns();

	/**
	 * @generated
	 */
	void unsetChildColumns();

	/**
	 * @generated
	 */
	boolean isSetChildColumns();
} // Relationship
