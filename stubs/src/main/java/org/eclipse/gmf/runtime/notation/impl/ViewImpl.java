/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds only what the client models use: the View class with its semantic element and its
 * diagram, and the Diagram class, under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * An implementation of the model object '<em><b>View</b></em>'.
 * @generated
 */
public abstract class ViewImpl extends EObjectImpl implements View {
	/**
	 * The cached value of the '{@link #getElement() <em>Element</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EObject element;

	/** @generated */
	protected ViewImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return NotationPackage.Literals.VIEW;
	}

	/** @generated */
	public EObject getElement() {
		if (element != null && element.eIsProxy()) {
			InternalEObject oldElement = (InternalEObject)element;
			element = eResolveProxy(oldElement);
			if (element != oldElement) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, NotationPackage.VIEW__ELEMENT, oldElement, element));
			}
		}
		return element;
	}

	/** @generated */
	public EObject basicGetElement() {
		return element;
	}

	/** @generated */
	public void setElement(EObject newElement) {
		EObject oldElement = element;
		element = newElement;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.VIEW__ELEMENT, oldElement, element));
	}

	/**
	 * Walks up the containers to the first diagram.
	 * @generated NOT
	 */
	public Diagram getDiagram() {
		for (EObject container = this; container != null; container = container.eContainer()) {
			if (container instanceof Diagram)
				return (Diagram)container;
		}
		return null;
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case NotationPackage.VIEW__ELEMENT:
				if (resolve) return getElement();
				return basicGetElement();
			case NotationPackage.VIEW__DIAGRAM:
				return getDiagram();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case NotationPackage.VIEW__ELEMENT:
				setElement((EObject)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case NotationPackage.VIEW__ELEMENT:
				setElement((EObject)null);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case NotationPackage.VIEW__ELEMENT:
				return element != null;
			case NotationPackage.VIEW__DIAGRAM:
				return getDiagram() != null;
		}
		return super.eIsSet(featureID);
	}

} // ViewImpl
