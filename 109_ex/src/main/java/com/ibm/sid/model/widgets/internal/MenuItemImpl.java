package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.MenuItem;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>MenuItem</b></em>'.
 * @generated
 */
public class MenuItemImpl extends WidgetImpl implements MenuItem {

	/**
	 * @generated
	 */
	protected MenuItemImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.MENU_ITEM;
	}


} //MenuItemImpl
