package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.ContentArea;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ContentArea</b></em>'.
 * @generated
 */
public class ContentAreaImpl extends ContainerImpl implements ContentArea {

	/**
	 * @generated
	 */
	protected ContentAreaImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.CONTENT_AREA;
	}


} //ContentAreaImpl
