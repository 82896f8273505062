/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.NotationPackage;

/**
 * An implementation of the model object '<em><b>Location</b></em>'.
 * @generated
 */
public class LocationImpl extends LayoutConstraintImpl implements Location {
	/**
	 * The default value of the '{@link #getX() <em>X</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int X_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getX() <em>X</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int x = X_EDEFAULT;

	/**
	 * The default value of the '{@link #getY() <em>Y</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int Y_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getY() <em>Y</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int y = Y_EDEFAULT;

	/** @generated */
	protected LocationImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return NotationPackage.Literals.LOCATION;
	}

	/** @generated */
	public int getX() {
		return x;
	}

	/** @generated */
	public void setX(int newX) {
		int oldX = x;
		x = newX;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.LOCATION__X, oldX, x));
	}

	/** @generated */
	public int getY() {
		return y;
	}

	/** @generated */
	public void setY(int newY) {
		int oldY = y;
		y = newY;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.LOCATION__Y, oldY, y));
	}
	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case NotationPackage.LOCATION__X:
				return getX();
			case NotationPackage.LOCATION__Y:
				return getY();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case NotationPackage.LOCATION__X:
				setX((Integer)newValue);
				return;
			case NotationPackage.LOCATION__Y:
				setY((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case NotationPackage.LOCATION__X:
				setX(X_EDEFAULT);
				return;
			case NotationPackage.LOCATION__Y:
				setY(Y_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case NotationPackage.LOCATION__X:
				return x != X_EDEFAULT;
			case NotationPackage.LOCATION__Y:
				return y != Y_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (x: ");
		result.append(x);
		result.append(", y: ");
		result.append(y);
		result.append(')');
		return result.toString();
	}

} //LocationImpl
