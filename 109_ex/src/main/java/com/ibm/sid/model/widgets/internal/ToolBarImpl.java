package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.ToolBar;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ToolBar</b></em>'.
 * @generated
 */
public class ToolBarImpl extends ContainerImpl implements ToolBar {

	/**
	 * @generated
	 */
	protected ToolBarImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.TOOL_BAR;
	}


} //ToolBarImpl
