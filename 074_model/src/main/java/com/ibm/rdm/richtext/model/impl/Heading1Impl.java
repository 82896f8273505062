package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Heading1</b></em>'.
 * <!-- end-user-doc -->
 *
 * @generated
 */
public class Heading1Impl extends HeadingImpl implements Heading1 {
	/**
	 * @generated
	 */
	protected Heading1Impl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.HEADING1;
	}

	public String getDisplayName() {
		return Messages.Heading1;
	}

} //Heading1Impl
