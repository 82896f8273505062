package com.ibm.rdm.ba.term;

import com.ibm.rdm.ba.term.impl.TermFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.ba.term.TermPackage
 * @generated
 */
public interface TermFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	TermFactory eINSTANCE = TermFactoryImpl.init();

	/** @generated */
	DocumentRoot createDocumentRoot();

	/** @generated */
	Term createTerm();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	TermPackage getTermPackage();

} //TermFactory
