package com.ibm.rdm.ba.usecase;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model: a create method for each non-abstract class of the model.
 * @see com.ibm.rdm.ba.usecase.UsecasePackage
 * @generated
 */
public interface UsecaseFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	UsecaseFactory eINSTANCE = com.ibm.rdm.ba.usecase.impl.UsecaseFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Usecase</em>'.
	 * @return a new object of class '<em>Usecase</em>'.
	 * @generated
	 */
	Usecase createUsecase();

	/**
	 * Returns the package supported by this factory.
	 * @return the package supported by this factory.
	 * @generated
	 */
	UsecasePackage getUsecasePackage();

} // UsecaseFactory
