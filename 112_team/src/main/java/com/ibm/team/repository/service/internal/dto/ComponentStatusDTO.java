package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ComponentStatusDTO</b></em>'.
 * @generated
 */
public interface ComponentStatusDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>ServiceStatuses</b></em>' reference.
	 * @generated
	 */
	List getServiceStatuses();

	/**
	 * @generated
	 */
	void unsetServiceStatuses();

	/**
	 * @generated
	 */
	boolean isSetServiceStatuses();

	/**
	 * Returns the value of the '<em><b>Component</b></em>' reference.
	 * @generated
	 */
	ComponentDTO getComponent();

	/**
	 * Sets the value of the '{@link #getComponent() <em>Component</em>}' reference.
	 * @generated
	 */
	void setComponent(ComponentDTO value);

	/**
	 * @generated
	 */
	void unsetComponent();

	/**
	 * @generated
	 */
	boolean isSetComponent();
} // ComponentStatusDTO
