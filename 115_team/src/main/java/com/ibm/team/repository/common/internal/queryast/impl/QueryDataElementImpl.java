package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>QueryDataElement</b></em>'.
 * @generated
 */
public abstract class QueryDataElementImpl extends FilterElementImpl implements QueryDataElement {

	/**
	 * @generated
	 */
	protected QueryDataElementImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.QUERY_DATA_ELEMENT;
	}


	/**
	 * @generated NOT
	 */
	public String toSelectionNameString() {
		return eClass().getName();
	}
} //QueryDataElementImpl
