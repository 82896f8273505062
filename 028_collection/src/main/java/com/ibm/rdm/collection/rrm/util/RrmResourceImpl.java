package com.ibm.rdm.collection.rrm.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * <!-- begin-user-doc -->
 * The <b>Resource </b> associated with the package.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.collection.rrm.util.RrmResourceFactoryImpl
 * @generated
 */
public class RrmResourceImpl extends XMLResourceImpl
{
	/**
	 * Creates an instance of the resource.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public RrmResourceImpl(URI uri)
	{
		super(uri);
	}

} //RrmResourceImpl
