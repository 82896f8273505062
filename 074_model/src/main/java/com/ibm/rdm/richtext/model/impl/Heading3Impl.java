package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Heading3</b></em>'.
 * <!-- end-user-doc -->
 *
 * @generated
 */
public class Heading3Impl extends HeadingImpl implements Heading3 {
	/**
	 * @generated
	 */
	protected Heading3Impl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.HEADING3;
	}

	public String getDisplayName() {
		return Messages.Heading3;
	}

} //Heading3Impl
