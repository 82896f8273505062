package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.MenuBar;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>MenuBar</b></em>'.
 * @generated
 */
public class MenuBarImpl extends ContainerImpl implements MenuBar {

	/**
	 * @generated
	 */
	protected MenuBarImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.MENU_BAR;
	}


} //MenuBarImpl
