/*
 * Builds the default load and save option maps that the document resource factory merges into each
 * resource it creates.
 */
package com.ibm.rdm.ba.resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.ElementHandlerImpl;

public interface BACommonConstants {
	static class ResourceDefaults {

		public static Map<Object, Object> DEFAULT_LOAD_OPTIONS;
		public static Map<Object, Object> DEFAULT_SAVE_OPTIONS;

		static {
			DEFAULT_LOAD_OPTIONS = new HashMap<Object, Object>();
			DEFAULT_LOAD_OPTIONS.put("SUPPRESS_DOCUMENT_ROOT", Boolean.TRUE);
			// Wrapping the map after the puts means any later put on this shared map throws,
			// rather than changing the defaults of every resource.
			DEFAULT_LOAD_OPTIONS = Collections.unmodifiableMap(DEFAULT_LOAD_OPTIONS);

			DEFAULT_SAVE_OPTIONS = new HashMap<Object, Object>();
			DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_ELEMENT_HANDLER, new ElementHandlerImpl(false));
			DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_KEEP_DEFAULT_CONTENT, Boolean.TRUE);
			DEFAULT_SAVE_OPTIONS = Collections.unmodifiableMap(DEFAULT_SAVE_OPTIONS);
		}
	}
}
