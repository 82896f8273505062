package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Subscript;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Subscript</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * </p>
 *
 * @generated
 */
public class SubscriptImpl extends InlineMixedContainerImpl implements Subscript {
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected SubscriptImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.SUBSCRIPT;
	}
	
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getDisplayName() {
		return Messages.SubscriptImpl_Subscript;
	}

} //SubscriptImpl
