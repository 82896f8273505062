package com.ibm.rdm.ba.usecasecontext;

import com.ibm.rdm.base.ElementWithID;

import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>SystemBoundary</b></em>': a system's boundary around the use cases it holds.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getSystemBoundary()
 * @model extendedMetaData="name='SystemBoundary' kind='elementOnly'"
 * @generated
 */
public interface SystemBoundary extends ElementWithID {
	/**
	 * Returns the value of the '<em><b>Usecaseref</b></em>' containment reference list.
	 * @return the value of the '<em>Usecaseref</em>' containment reference list.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getSystemBoundary_Usecaseref()
	 * @model containment="true" required="true" extendedMetaData="kind='element' name='usecaseref' namespace='##targetNamespace'"
	 * @generated
	 */
	EList<UsecaseRef> getUsecaseref();

} // SystemBoundary
