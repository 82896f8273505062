package com.ibm.rdm.dublincore.elements.util;

import com.ibm.rdm.dublincore.elements.DCElementsPackage;

import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.util.XMLProcessor;

/**
 * This class contains helper methods to serialize and deserialize XML documents 
 */
public class DCElementsXMLProcessor extends XMLProcessor {

	/**
	 * Public constructor to instantiate the helper.
	 */
	public DCElementsXMLProcessor() {
		super((EPackage.Registry.INSTANCE));
		// Reading the class forces the package to initialize and register itself before any
		// document is parsed.
		DCElementsPackage.eINSTANCE.eClass();
	}
	
	/**
	 * Register for "*" and "xml" file extensions the DCElementsResourceFactoryImpl factory.
	 */
	@Override
	protected Map<String, Resource.Factory> getRegistrations() {
		// Built once and cached; super fills the default entries first, so these two puts replace
		// its "*" mapping.
		if (registrations == null) {
			super.getRegistrations();
			registrations.put("xml", new DCElementsResourceFactoryImpl());
			registrations.put("*", new DCElementsResourceFactoryImpl());
		}
		return registrations;
	}

}
