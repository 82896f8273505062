package com.ibm.rdm.ba.term.util;

import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Term model resources share their common behavior through CommonResource.
 */
public interface TermResource  extends CommonResource {
	
	/**
	 * Factory to create a term resource
	 */
	public interface Factory extends Resource.Factory {

		/**
		 * The singleton instance of the factory.
		 */
		public static final Factory INSTANCE = new TermResourceFactoryImpl();
	}
}
