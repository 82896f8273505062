package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.ColumnHeader;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ColumnHeader</b></em>'.
 * @generated
 */
public class ColumnHeaderImpl extends ContainerImpl implements ColumnHeader {

	/**
	 * @generated
	 */
	protected ColumnHeaderImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.COLUMN_HEADER;
	}


} //ColumnHeaderImpl
