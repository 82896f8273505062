package com.ibm.rdm.base.util;

import com.ibm.rdm.base.BasePackage;

import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.util.XMLProcessor;

/**
 * This class contains helper methods to serialize and deserialize XML
 * documents <!-- begin-user-doc --> <!-- end-user-doc -->
 * @generated
 */
public class BaseXMLProcessor extends XMLProcessor {

	/**
	 * Public constructor to instantiate the helper. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public BaseXMLProcessor() {
		super((EPackage.Registry.INSTANCE));
		BasePackage.eINSTANCE.eClass();
	}

	/**
	 * Register for "*" and "xml" file extensions the
	 * BaseResourceFactoryImpl factory. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * @generated NOT
	 */
	protected Map<String, Resource.Factory> getRegistrations() {
		if (registrations == null) {
			super.getRegistrations();
			registrations.put(XML_EXTENSION, new com.ibm.rdm.base.resource.BaseResourceFactoryImpl());
			registrations.put(STAR_EXTENSION, new com.ibm.rdm.base.resource.BaseResourceFactoryImpl());
		}
		return registrations;
	}

} //BaseXMLProcessor
