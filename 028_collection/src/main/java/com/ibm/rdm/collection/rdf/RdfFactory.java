package com.ibm.rdm.collection.rdf;

import com.ibm.rdm.collection.rdf.impl.RdfFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.collection.rdf.RdfPackage
 * @generated
 */
public interface RdfFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	RdfFactory eINSTANCE = RdfFactoryImpl.init();

	/** @generated */
	DocumentRoot createDocumentRoot();

	/** @generated */
	RDFType createRDFType();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	RdfPackage getRdfPackage();

} //RdfFactory
