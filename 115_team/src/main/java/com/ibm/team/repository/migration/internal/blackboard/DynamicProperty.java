package com.ibm.team.repository.migration.internal.blackboard;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>DynamicProperty</b></em>'.
 * @generated
 */
public interface DynamicProperty extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();

	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute.
	 * @generated
	 */
	String getValue();

	/**
	 * Sets the value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @generated
	 */
	void setValue(String value);

	/**
	 * @generated
	 */
	void unsetValue();

	/**
	 * @generated
	 */
	boolean isSetValue();

	/**
	 * Returns the value of the '<em><b>Values</b></em>' reference.
	 * @generated
	 */
	List getValues();

	/**
	 * @generated
	 */
	void unsetValues();

	/**
	 * @generated
	 */
	boolean isSetValues();
} // DynamicProperty
