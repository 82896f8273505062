package com.ibm.rdm.collection.rrm.util;

import com.ibm.rdm.collection.rrm.RrmPackage;

import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.util.XMLProcessor;

/**
 * <!-- begin-user-doc -->
 * This class contains helper methods to serialize and deserialize XML documents
 * <!-- end-user-doc -->
 * @generated
 */
public class RrmXMLProcessor extends XMLProcessor
{
	/**
	 * Public constructor to instantiate the helper.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public RrmXMLProcessor()
	{
		super((EPackage.Registry.INSTANCE));
		RrmPackage.eINSTANCE.eClass();
	}
	
	/**
	 * Register for "*" and "xml" file extensions the RrmResourceFactoryImpl factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected Map<String, Resource.Factory> getRegistrations()
	{
		if (registrations == null)
		{
			super.getRegistrations();
			registrations.put(XML_EXTENSION, new RrmResourceFactoryImpl());
			registrations.put(STAR_EXTENSION, new RrmResourceFactoryImpl());
		}
		return registrations;
	}

} //RrmXMLProcessor
