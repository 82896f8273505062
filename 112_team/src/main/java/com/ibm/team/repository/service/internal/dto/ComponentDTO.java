package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ComponentDTO</b></em>'.
 * @generated
 */
public interface ComponentDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Services</b></em>' reference.
	 * @generated
	 */
	List getServices();

	/**
	 * @generated
	 */
	void unsetServices();

	/**
	 * @generated
	 */
	boolean isSetServices();

	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @generated
	 */
	String getId();

	/**
	 * Sets the value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(String value);

	/**
	 * @generated
	 */
	void unsetId();

	/**
	 * @generated
	 */
	boolean isSetId();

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
	 * Returns the value of the '<em><b>ModelURI</b></em>' attribute.
	 * @generated
	 */
	String getModelURI();

	/**
	 * Sets the value of the '{@link #getModelURI() <em>ModelURI</em>}' attribute.
	 * @generated
	 */
	void setModelURI(String value);

	/**
	 * @generated
	 */
	void unsetModelURI();

	/**
	 * @generated
	 */
	boolean isSetModelURI();

	/**
	 * Returns the value of the '<em><b>ExtensionServices</b></em>' reference.
	 * @generated
	 */
	List getExtensionServices();

	/**
	 * @generated
	 */
	void unsetExtensionServices();

	/**
	 * @generated
	 */
	boolean isSetExtensionServices();
} // ComponentDTO
