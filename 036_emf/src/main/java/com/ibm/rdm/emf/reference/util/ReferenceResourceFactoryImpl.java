/*
 * Creates ReferenceResourceImpl instances and, after the common setup, copies fixed load and save
 * options into each new resource. The load options suppress the document root; the save options
 * install an element handler and a KEEP_DEFAULT_CONTENT flag.
 */
package com.ibm.rdm.emf.reference.util;

import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.ElementHandlerImpl;

public class ReferenceResourceFactoryImpl extends CommonResourceFactoryImpl  implements ReferenceResource.Factory {

	public static class ResourceDefaults {
		/**
		 * Both maps are wrapped as unmodifiable once populated; postCreateResource copies their
		 * entries into each resource's option maps, so all resources share the single
		 * ElementHandlerImpl instance.
		 */
		public static Map<Object, Object> DEFAULT_LOAD_OPTIONS;
		public static Map<Object, Object> DEFAULT_SAVE_OPTIONS;
		static {
			DEFAULT_LOAD_OPTIONS = new HashMap<Object, Object>();
			
			DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_SUPPRESS_DOCUMENT_ROOT, true);

			DEFAULT_LOAD_OPTIONS = Collections.unmodifiableMap(DEFAULT_LOAD_OPTIONS);

			DEFAULT_SAVE_OPTIONS = new HashMap<Object, Object>();
			DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_ELEMENT_HANDLER, new ElementHandlerImpl(false));
			DEFAULT_SAVE_OPTIONS.put("KEEP_DEFAULT_CONTENT", true);
			DEFAULT_SAVE_OPTIONS = Collections.unmodifiableMap(DEFAULT_SAVE_OPTIONS);
		}
	}


	@Override
	protected void postCreateResource(CommonResource resource) {
		super.postCreateResource(resource);
		resource.getDefaultLoadOptions().putAll(ResourceDefaults.DEFAULT_LOAD_OPTIONS);
		resource.getDefaultSaveOptions().putAll(ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	}


	@Override
	protected CommonResource doCreateResource(URI uri) {
		return new ReferenceResourceImpl(uri);
	}

}
