package com.ibm.rdm.ba.actor.resource;

import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * A resource that holds an actor (a role that takes part in use cases).
 */
public interface ActorResource extends CommonResource {

	/**
	 * The factory of actor resources, one instance shared by all callers.
	 */
	public interface Factory extends Resource.Factory {

		public static final Factory INSTANCE = new ActorResourceFactoryImpl();
	}
}
