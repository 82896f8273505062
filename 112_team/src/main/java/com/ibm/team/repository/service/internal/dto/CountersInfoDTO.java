package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>CountersInfoDTO</b></em>'.
 * @generated
 */
public interface CountersInfoDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Groups</b></em>' reference.
	 * @generated
	 */
	List getGroups();

	/**
	 * @generated
	 */
	void unsetGroups();

	/**
	 * @generated
	 */
	boolean isSetGroups();
} // CountersInfoDTO
