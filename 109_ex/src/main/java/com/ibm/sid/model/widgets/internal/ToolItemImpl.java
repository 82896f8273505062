package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.ToolItem;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ToolItem</b></em>'.
 * @generated
 */
public class ToolItemImpl extends WidgetImpl implements ToolItem {

	/**
	 * @generated
	 */
	protected ToolItemImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.TOOL_ITEM;
	}


} //ToolItemImpl
