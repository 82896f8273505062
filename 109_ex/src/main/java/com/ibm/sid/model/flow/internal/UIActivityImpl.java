package com.ibm.sid.model.flow.internal;

import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.diagram.internal.ModelElementImpl;
import com.ibm.sid.model.flow.FlowPackage;
import com.ibm.sid.model.flow.UIActivity;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>UIActivity</b></em>'.
 * @generated
 */
public class UIActivityImpl extends ModelElementImpl implements UIActivity {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = FlowPackage.Literals.UI_ACTIVITY.getFeatureID(FlowPackage.Literals.UI_ACTIVITY__PATH) - 5;

	/**
	 * The default value of the '{@link #getPath() <em>Path</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final URI PATH_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPath() <em>Path</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected URI path = PATH_EDEFAULT;

	/**
	 * The cached value of the '{@link #getConstraint() <em>Constraint</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ERectangle constraint;

	/**
	 * @generated
	 */
	protected UIActivityImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return FlowPackage.Literals.UI_ACTIVITY;
	}

	/**
	 * @generated
	 */
	public URI getPath() {
		return path;
	}

	/**
	 * @generated
	 */
	public void setPath(URI newPath) {
		URI oldPath = path;
		path = newPath;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldPath, path));
	}

	/**
	 * @generated
	 */
	public ERectangle getConstraint() {
		return constraint;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetConstraint(ERectangle newConstraint, NotificationChain msgs) {
		ERectangle oldConstraint = constraint;
		constraint = newConstraint;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldConstraint, newConstraint);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setConstraint(ERectangle newConstraint) {
		if (newConstraint != constraint) {
			NotificationChain msgs = null;
			if (constraint != null)
				msgs = ((InternalEObject)constraint).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (6 + EOFFSET_CORRECTION), null, msgs);
			if (newConstraint != null)
				msgs = ((InternalEObject)newConstraint).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (6 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetConstraint(newConstraint, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, newConstraint, newConstraint));
		}
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 6:
				return basicSetConstraint(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return getPath();
			case 6:
				return getConstraint();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				setPath((URI)newValue);
				return;
			case 6:
				setConstraint((ERectangle)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				setPath(PATH_EDEFAULT);
				return;
			case 6:
				setConstraint((ERectangle)null);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return PATH_EDEFAULT == null ? path != null : !PATH_EDEFAULT.equals(path);
			case 6:
				return constraint != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == UIActivity.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (path: ");
		result.append(path);
		result.append(')');
		return result.toString();
	}

	/**
	 * The activity's name; without one, the last segment of its path without extension.
	 * @generated NOT
	 */
	public String getDisplayName() {
		if (getName() != null && getName().length() > 0)
			return getName();
		if (getPath() != null && getPath().segmentCount() > 0)
			return org.eclipse.emf.common.util.URI.decode(getPath().trimFileExtension().lastSegment());
		return ""; //$NON-NLS-1$
	}
} //UIActivityImpl
