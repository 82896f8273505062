package com.ibm.sid.model.diagram.internal;

import com.ibm.rdm.base.impl.ElementWithIDImpl;
import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.diagram.ModelElement;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ModelElement</b></em>'.
 * @generated
 */
public abstract class ModelElementImpl extends ElementWithIDImpl implements ModelElement {

	/**
	 * @generated
	 */
	protected ModelElementImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DiagramPackage.Literals.MODEL_ELEMENT;
	}


	/**
	 * The class name with a space before each inner capital: ToolItem gives "Tool Item".
	 * @generated NOT
	 */
	public String getClassDisplayName() {
		return eClass().getName().replaceAll("([a-z])([A-Z])", "$1 $2"); //$NON-NLS-1$ //$NON-NLS-2$
	}
} //ModelElementImpl
