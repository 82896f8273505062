package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.Combo;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Combo</b></em>'.
 * @generated
 */
public class ComboImpl extends ContainerImpl implements Combo {

	/**
	 * @generated
	 */
	protected ComboImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.COMBO;
	}


} //ComboImpl
