package com.ibm.rdm.ba.usecase.resource;

import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * A resource that holds a use case.
 */
public interface UsecaseResource extends CommonResource {

	public interface Factory extends Resource.Factory {

		/**
		 * One factory shared by all callers, made when this interface is first initialized.
		 */
		public static final Factory INSTANCE = new UsecaseResourceFactoryImpl();
	}
}
