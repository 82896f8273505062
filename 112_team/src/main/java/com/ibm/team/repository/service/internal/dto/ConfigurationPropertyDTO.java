package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ConfigurationPropertyDTO</b></em>'.
 * @generated
 */
public interface ConfigurationPropertyDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>DisplayName</b></em>' attribute.
	 * @generated
	 */
	String getDisplayName();

	/**
	 * Sets the value of the '{@link #getDisplayName() <em>DisplayName</em>}' attribute.
	 * @generated
	 */
	void setDisplayName(String value);

	/**
	 * @generated
	 */
	void unsetDisplayName();

	/**
	 * @generated
	 */
	boolean isSetDisplayName();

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
	 * Returns the value of the '<em><b>DefaultValue</b></em>' attribute.
	 * @generated
	 */
	String getDefaultValue();

	/**
	 * Sets the value of the '{@link #getDefaultValue() <em>DefaultValue</em>}' attribute.
	 * @generated
	 */
	void setDefaultValue(String value);

	/**
	 * @generated
	 */
	void unsetDefaultValue();

	/**
	 * @generated
	 */
	boolean isSetDefaultValue();

	/**
	 * Returns the value of the '<em><b>OverrideValue</b></em>' attribute.
	 * @generated
	 */
	String getOverrideValue();

	/**
	 * Sets the value of the '{@link #getOverrideValue() <em>OverrideValue</em>}' attribute.
	 * @generated
	 */
	void setOverrideValue(String value);

	/**
	 * @generated
	 */
	void unsetOverrideValue();

	/**
	 * @generated
	 */
	boolean isSetOverrideValue();

	/**
	 * Returns the value of the '<em><b>Description</b></em>' attribute.
	 * @generated
	 */
	String getDescription();

	/**
	 * Sets the value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 */
	void setDescription(String value);

	/**
	 * @generated
	 */
	void unsetDescription();

	/**
	 * @generated
	 */
	boolean isSetDescription();

	/**
	 * Returns the value of the '<em><b>AccessPolicy</b></em>' attribute.
	 * @generated
	 */
	AccessPolicy getAccessPolicy();

	/**
	 * Sets the value of the '{@link #getAccessPolicy() <em>AccessPolicy</em>}' attribute.
	 * @generated
	 */
	void setAccessPolicy(AccessPolicy value);

	/**
	 * @generated
	 */
	void unsetAccessPolicy();

	/**
	 * @generated
	 */
	boolean isSetAccessPolicy();

	/**
	 * Returns the value of the '<em><b>UpdatePolicy</b></em>' attribute.
	 * @generated
	 */
	UpdatePolicy getUpdatePolicy();

	/**
	 * Sets the value of the '{@link #getUpdatePolicy() <em>UpdatePolicy</em>}' attribute.
	 * @generated
	 */
	void setUpdatePolicy(UpdatePolicy value);

	/**
	 * @generated
	 */
	void unsetUpdatePolicy();

	/**
	 * @generated
	 */
	boolean isSetUpdatePolicy();

	/**
	 * Returns the value of the '<em><b>PropertyType</b></em>' attribute.
	 * @generated
	 */
	PropertyType getPropertyType();

	/**
	 * Sets the value of the '{@link #getPropertyType() <em>PropertyType</em>}' attribute.
	 * @generated
	 */
	void setPropertyType(PropertyType value);

	/**
	 * @generated
	 */
	void unsetPropertyType();

	/**
	 * @generated
	 */
	boolean isSetPropertyType();
} // ConfigurationPropertyDTO
