package com.ibm.rdm.collection.rrm;

import com.ibm.rdm.collection.rrm.impl.RrmFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.collection.rrm.RrmPackage
 * @generated
 */
public interface RrmFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	RrmFactory eINSTANCE = RrmFactoryImpl.init();

	/** @generated */
	Attribute createAttribute();

	/** @generated */
	AttributeGroup createAttributeGroup();

	/** @generated */
	DocumentRoot createDocumentRoot();

	/** @generated */
	HasAttribute createHasAttribute();

	/** @generated */
	HasAttributeGroup createHasAttributeGroup();

	/** @generated */
	HasLink createHasLink();

	/** @generated */
	Link createLink();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	RrmPackage getRrmPackage();

} //RrmFactory
