/*
 * Declares the requirement resource type, whose nested factory type exposes one shared
 * RequirementResourceFactoryImpl as INSTANCE.
 */
package com.ibm.rdm.requirement.util;

import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Adds no methods beyond CommonResource; implementations such as RequirementResourceImpl supply
 * the behavior.
 */
public interface RequirementResource extends CommonResource {

	/**
	 * A RequirementResource factory.
	 */
	interface Factory extends Resource.Factory {

		/**
		 * Singleton instance.
		 */
		Factory INSTANCE = new RequirementResourceFactoryImpl();
	}

}
