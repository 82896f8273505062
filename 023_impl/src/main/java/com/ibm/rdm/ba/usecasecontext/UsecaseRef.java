package com.ibm.rdm.ba.usecasecontext;

import com.ibm.rdm.base.ElementWithID;
import com.ibm.rdm.richtext.model.Link;

/**
 * A representation of the model object '<em><b>UsecaseRef</b></em>': a use case diagram's reference to a use case.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUsecaseRef()
 * @model extendedMetaData="name='UsecaseRef' kind='elementOnly'"
 * @generated
 */
public interface UsecaseRef extends ElementWithID {
	/**
	 * Returns the value of the '<em><b>Usecase</b></em>' containment reference.
	 * @return the value of the '<em>Usecase</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUsecaseRef_Usecase()
	 * @model containment="true" required="true" extendedMetaData="kind='element' name='usecase' namespace='##targetNamespace'"
	 * @generated
	 */
	Link getUsecase();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.UsecaseRef#getUsecase <em>Usecase</em>}' containment reference.
	 * @param value the new value of the '<em>Usecase</em>' containment reference.
	 * @see #getUsecase()
	 * @generated
	 */
	void setUsecase(Link value);

} // UsecaseRef
