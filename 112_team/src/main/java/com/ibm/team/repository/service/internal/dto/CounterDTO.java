package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>CounterDTO</b></em>'.
 * @generated
 */
public interface CounterDTO extends EObject {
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
	 * Returns the value of the '<em><b>Facets</b></em>' reference.
	 * @generated
	 */
	List getFacets();

	/**
	 * @generated
	 */
	void unsetFacets();

	/**
	 * @generated
	 */
	boolean isSetFacets();
} // CounterDTO
