package com.ibm.rdm.richtext.model.ex.impl;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Embedded Collection</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * </p>
 *
 * @generated
 */
public class EmbeddedCollectionImpl extends EmbeddedRichtextImpl implements EmbeddedCollection {
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected EmbeddedCollectionImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichExtensionsPackage.Literals.EMBEDDED_COLLECTION;
	}
	
	
	

	@Override
	public Body getBody() {
		return null;
	}

} //EmbeddedCollectionImpl
