package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.Shell;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Shell</b></em>'.
 * @generated
 */
public class ShellImpl extends ContainerImpl implements Shell {

	/**
	 * @generated
	 */
	protected ShellImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.SHELL;
	}


} //ShellImpl
