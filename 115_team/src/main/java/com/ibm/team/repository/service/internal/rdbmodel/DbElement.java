package com.ibm.team.repository.service.internal.rdbmodel;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>DbElement</b></em>'.
 * @generated
 */
public interface DbElement extends EObject {
	/**
	 * Returns the value of the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 */
	String getLogicalName();

	/**
	 * Sets the value of the '{@link #getLogicalName() <em>LogicalName</em>}' attribute.
	 * @generated
	 */
	void setLogicalName(String value);

	/**
	 * @generated
	 */
	void unsetLogicalName();

	/**
	 * @generated
	 */
	boolean isSetLogicalName();

	/**
	 * Returns the value of the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 */
	String getDbName();

	/**
	 * Sets the value of the '{@link #getDbName() <em>DbName</em>}' attribute.
	 * @generated
	 */
	void setDbName(String value);

	/**
	 * @generated
	 */
	void unsetDbName();

	/**
	 * @generated
	 */
	boolean isSetDbName();

	/** @generated NOT */
	String getName();
} // DbElement
