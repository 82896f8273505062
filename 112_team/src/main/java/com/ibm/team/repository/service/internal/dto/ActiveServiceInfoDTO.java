package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ActiveServiceInfoDTO</b></em>'.
 * @generated
 */
public interface ActiveServiceInfoDTO extends EObject {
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
	 * Returns the value of the '<em><b>CurrentTime</b></em>' attribute.
	 * @generated
	 */
	long getCurrentTime();

	/**
	 * Sets the value of the '{@link #getCurrentTime() <em>CurrentTime</em>}' attribute.
	 * @generated
	 */
	void setCurrentTime(long value);

	/**
	 * @generated
	 */
	void unsetCurrentTime();

	/**
	 * @generated
	 */
	boolean isSetCurrentTime();
} // ActiveServiceInfoDTO
