package com.ibm.rdm.ba.usecase;

import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.richtext.model.Body;

/**
 * A representation of the model object '<em><b>Usecase</b></em>': a use case, a document of its own with a
 * name, a description and its details (rich text).
 * @see com.ibm.rdm.ba.usecase.UsecasePackage#getUsecase()
 * @model extendedMetaData="name='Usecase' kind='elementOnly'"
 * @generated
 */
public interface Usecase extends ArtifactRoot {
	/**
	 * Returns the value of the '<em><b>Details</b></em>' containment reference.
	 * @return the value of the '<em>Details</em>' containment reference.
	 * @see #setDetails(Body)
	 * @see com.ibm.rdm.ba.usecase.UsecasePackage#getUsecase_Details()
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='details' namespace='##targetNamespace'"
	 * @generated
	 */
	Body getDetails();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecase.Usecase#getDetails <em>Details</em>}' containment reference.
	 * @param value the new value of the '<em>Details</em>' containment reference.
	 * @see #getDetails()
	 * @generated
	 */
	void setDetails(Body value);

} // Usecase
