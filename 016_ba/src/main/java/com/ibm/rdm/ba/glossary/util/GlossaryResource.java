/*
 * Declares the resource type that holds a glossary and its factory type, whose shared INSTANCE is
 * a GlossaryResourceFactoryImpl.
 */
package com.ibm.rdm.ba.glossary.util;

import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * A resource that holds a glossary.
 */
public interface GlossaryResource extends CommonResource {

	public interface Factory extends Resource.Factory {

		public static final Factory INSTANCE = new GlossaryResourceFactoryImpl();
	}
}
