package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>TaskAdministrationDTO</b></em>'.
 * @generated
 */
public interface TaskAdministrationDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>ScheduledTaskDTOs</b></em>' reference.
	 * @generated
	 */
	List getScheduledTaskDTOs();

	/**
	 * @generated
	 */
	void unsetScheduledTaskDTOs();

	/**
	 * @generated
	 */
	boolean isSetScheduledTaskDTOs();

	/**
	 * Returns the value of the '<em><b>PostOutermostTransactionTaskDTOs</b></em>' reference.
	 * @generated
	 */
	List getPostOutermostTransactionTaskDTOs();

	/**
	 * @generated
	 */
	void unsetPostOutermostTransactionTaskDTOs();

	/**
	 * @generated
	 */
	boolean isSetPostOutermostTransactionTaskDTOs();
} // TaskAdministrationDTO
