package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>IsNull</b></em>'.
 * @generated
 */
public class IsNullImpl extends SimplePredicateImpl implements IsNull {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.IS_NULL.getFeatureID(QueryastPackage.Literals.IS_NULL__FEATURE) - 1;

	/**
	 * The cached value of the '{@link #getFeature() <em>Feature</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FeaturePath feature;

	/**
	 * The flag representing whether the Feature reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FEATURE_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected IsNullImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.IS_NULL;
	}

	/**
	 * @generated
	 */
	public FeaturePath getFeature() {
		return feature;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetFeature(FeaturePath newFeature, NotificationChain msgs) {
		FeaturePath oldFeature = feature;
		feature = newFeature;
		boolean oldFeatureESet = (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
		ALL_FLAGS |= FEATURE_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldFeature, newFeature, !oldFeatureESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setFeature(FeaturePath newFeature) {
		if (newFeature != feature) {
			NotificationChain msgs = null;
			if (feature != null)
				msgs = ((InternalEObject)feature).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			if (newFeature != null)
				msgs = ((InternalEObject)newFeature).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetFeature(newFeature, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFeatureESet = (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
			ALL_FLAGS |= FEATURE_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, newFeature, newFeature, !oldFeatureESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetFeature(NotificationChain msgs) {
		FeaturePath oldFeature = feature;
		feature = null;
		boolean oldFeatureESet = (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
		ALL_FLAGS &= ~FEATURE_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldFeature, null, oldFeatureESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetFeature() {
		if (feature != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)feature).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetFeature(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFeatureESet = (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
			ALL_FLAGS &= ~FEATURE_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, null, null, oldFeatureESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetFeature() {
		return (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return basicUnsetFeature(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getFeature();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				setFeature((FeaturePath)newValue);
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
			case 1:
				unsetFeature();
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
			case 1:
				return isSetFeature();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IsNull.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //IsNullImpl
