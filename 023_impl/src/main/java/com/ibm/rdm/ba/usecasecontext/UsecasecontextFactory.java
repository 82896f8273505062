package com.ibm.rdm.ba.usecasecontext;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model. It provides a create method for each non-abstract class of
 * the model.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage
 * @generated
 */
public interface UsecasecontextFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	UsecasecontextFactory eINSTANCE = com.ibm.rdm.ba.usecasecontext.impl.UsecasecontextFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>ActorRef</em>'.
	 * @generated
	 */
	ActorRef createActorRef();

	/**
	 * Returns a new object of class '<em>Association</em>'.
	 * @generated
	 */
	Association createAssociation();

	/**
	 * Returns a new object of class '<em>DocumentRoot</em>'.
	 * @generated
	 */
	DocumentRoot createDocumentRoot();

	/**
	 * Returns a new object of class '<em>SystemBoundary</em>'.
	 * @generated
	 */
	SystemBoundary createSystemBoundary();

	/**
	 * Returns a new object of class '<em>UseCaseContext</em>'.
	 * @generated
	 */
	UseCaseContext createUseCaseContext();

	/**
	 * Returns a new object of class '<em>UsecaseRef</em>'.
	 * @generated
	 */
	UsecaseRef createUsecaseRef();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	UsecasecontextPackage getUsecasecontextPackage();

} // UsecasecontextFactory
