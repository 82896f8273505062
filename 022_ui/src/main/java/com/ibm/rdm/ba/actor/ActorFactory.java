package com.ibm.rdm.ba.actor;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model: a create method for each non-abstract class of the model.
 * @see com.ibm.rdm.ba.actor.ActorPackage
 * @generated
 */
public interface ActorFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	ActorFactory eINSTANCE = com.ibm.rdm.ba.actor.impl.ActorFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Actor</em>'.
	 * @return a new object of class '<em>Actor</em>'.
	 * @generated
	 */
	Actor createActor();

	/**
	 * Returns the package supported by this factory.
	 * @return the package supported by this factory.
	 * @generated
	 */
	ActorPackage getActorPackage();

} // ActorFactory
