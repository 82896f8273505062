package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Heading4</b></em>'.
 * <!-- end-user-doc -->
 *
 * @generated
 */
public class Heading4Impl extends HeadingImpl implements Heading4 {
	/**
	 * @generated
	 */
	protected Heading4Impl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.HEADING4;
	}

	public String getDisplayName() {
		return Messages.Heading4;
	}

} //Heading4Impl
