package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Heading2</b></em>'.
 * <!-- end-user-doc -->
 *
 * @generated
 */
public class Heading2Impl extends HeadingImpl implements Heading2 {
	/**
	 * @generated
	 */
	protected Heading2Impl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.HEADING2;
	}

	public String getDisplayName() {
		return Messages.Heading2;
	}

} //Heading2Impl
