package com.ibm.rdm.requirement.util;

import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.ElementHandlerImpl;

/**
 * Factory used to create Requirement resources.
 * 
 * For each resource that is created by this factory it will
 * apply an instance of {@link RequirementResourceImpl}.  Clients
 * should take care to ensure that any additional resource factories
 * provided honor the {@link RequirementResource} contract.
 */
public class RequirementResourceFactoryImpl extends CommonResourceFactoryImpl implements RequirementResource.Factory { 

	/**
	 * Default load and save options for resources built
	 * by the {@link RequirementResourceFactoryImpl}.
	 */
	public static class ResourceDefaults {

		/**
		 * Default load options; the document root is suppressed.
		 */
		public static Map<Object,Object> DEFAULT_LOAD_OPTIONS = new HashMap<Object,Object>(); static {
			// Suppressing the document root makes the Requirement itself the first content object,
			// which getRichText relies on.
			DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_SUPPRESS_DOCUMENT_ROOT, true);
			// Wrapped as unmodifiable after filling, so later puts on this map throw; per resource
			// copies are made in postCreateResource.
			DEFAULT_LOAD_OPTIONS = Collections.unmodifiableMap(DEFAULT_LOAD_OPTIONS);
		}
		
		/**
		 * Default save options.
		 */
		public static Map<Object,Object> DEFAULT_SAVE_OPTIONS = new HashMap<Object,Object>(); static {
			DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_ELEMENT_HANDLER, new ElementHandlerImpl(false));
			// Values equal to their defaults are still written, so saved files keep explicit
			// content.
			DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_KEEP_DEFAULT_CONTENT, true);
			DEFAULT_SAVE_OPTIONS = Collections.unmodifiableMap(DEFAULT_SAVE_OPTIONS);
		}
	}
	
	@Override
	protected void postCreateResource(CommonResource resource) {
		super.postCreateResource(resource);
		// The defaults are applied after the superclass setup, so on a shared key these values
		// override whatever the superclass put in.
		resource.getDefaultLoadOptions().putAll(ResourceDefaults.DEFAULT_LOAD_OPTIONS);
		resource.getDefaultSaveOptions().putAll(ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	}

	@Override
	protected CommonResource doCreateResource(URI uri) {
		RequirementResourceImpl result = new RequirementResourceImpl(uri);
		// This media type option is set here in doCreateResource, before postCreateResource
		// applies the shared defaults.
		result.getDefaultSaveOptions().put("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE", "application/x-com.ibm.rdm.requirement+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}
}
