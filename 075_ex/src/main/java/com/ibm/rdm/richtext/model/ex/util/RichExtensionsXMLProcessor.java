/*
 * Sets up an XMLProcessor over the global package registry so that rich-extensions resources
 * handle both the xml extension and the catch-all extension.
 */
package com.ibm.rdm.richtext.model.ex.util;

import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;

import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.util.XMLProcessor;

public class RichExtensionsXMLProcessor extends XMLProcessor {

	public RichExtensionsXMLProcessor() {
		super((EPackage.Registry.INSTANCE));
		// Touching the package singleton makes sure it is initialized before any document is
		// processed.
		RichExtensionsPackage.eINSTANCE.eClass();
	}
	
	protected Map<String, Resource.Factory> getRegistrations() {
		// Registrations are built only once; the super call sets up the map before these two
		// factories are put under their keys.
		if (registrations == null) {
			super.getRegistrations();
			registrations.put(XML_EXTENSION, new RichExtensionsResourceFactoryImpl());
			registrations.put(STAR_EXTENSION, new RichExtensionsResourceFactoryImpl());
		}
		return registrations;
	}

}
