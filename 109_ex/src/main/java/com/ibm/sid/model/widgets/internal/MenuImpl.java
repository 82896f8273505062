package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.Menu;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Menu</b></em>'.
 * @generated
 */
public class MenuImpl extends ContainerImpl implements Menu {

	/**
	 * @generated
	 */
	protected MenuImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.MENU;
	}


} //MenuImpl
