package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.Cell;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Cell</b></em>'.
 * @generated
 */
public class CellImpl extends WidgetImpl implements Cell {

	/**
	 * @generated
	 */
	protected CellImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.CELL;
	}


} //CellImpl
