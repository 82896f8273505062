package com.ibm.rdm.ba.usecasecontext;

import com.ibm.rdm.base.ElementWithID;

import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>Association</b></em>': a link between the actors and use cases it ends at.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getAssociation()
 * @model extendedMetaData="name='Association' kind='elementOnly'"
 * @generated
 */
public interface Association extends ElementWithID {
	/**
	 * Returns the value of the '<em><b>End</b></em>' reference list.
	 * @return the value of the '<em>End</em>' reference list.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getAssociation_End()
	 * @model required="true" extendedMetaData="kind='element' name='end' namespace='##targetNamespace'"
	 * @generated
	 */
	EList<ElementWithID> getEnd();

} // Association
