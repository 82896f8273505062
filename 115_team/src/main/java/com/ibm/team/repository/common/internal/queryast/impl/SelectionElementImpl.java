package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.queryast.SelectionElement;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SelectionElement</b></em>'.
 * @generated
 */
public abstract class SelectionElementImpl extends EObjectImpl implements SelectionElement {

	/**
	 * @generated
	 */
	protected SelectionElementImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.SELECTION_ELEMENT;
	}


} //SelectionElementImpl
