package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.FilterElement;
import com.ibm.team.repository.common.internal.queryast.IsTypeOf;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>IsTypeOf</b></em>'.
 * @generated
 */
public class IsTypeOfImpl extends SimplePredicateImpl implements IsTypeOf {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.IS_TYPE_OF.getFeatureID(QueryastPackage.Literals.IS_TYPE_OF__FEATURE) - 1;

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
	 * The cached value of the '{@link #getType() <em>Type</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FilterElement type;

	/**
	 * The flag representing whether the Type reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TYPE_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected IsTypeOfImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.IS_TYPE_OF;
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
	public FilterElement getType() {
		return type;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetType(FilterElement newType, NotificationChain msgs) {
		FilterElement oldType = type;
		type = newType;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldType, newType, !oldTypeESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setType(FilterElement newType) {
		if (newType != type) {
			NotificationChain msgs = null;
			if (type != null)
				msgs = ((InternalEObject)type).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			if (newType != null)
				msgs = ((InternalEObject)newType).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetType(newType, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
			ALL_FLAGS |= TYPE_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, newType, newType, !oldTypeESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetType(NotificationChain msgs) {
		FilterElement oldType = type;
		type = null;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		ALL_FLAGS &= ~TYPE_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldType, null, oldTypeESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetType() {
		if (type != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)type).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetType(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
			ALL_FLAGS &= ~TYPE_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, null, null, oldTypeESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetType() {
		return (ALL_FLAGS & TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return basicUnsetFeature(msgs);
			case 2:
				return basicUnsetType(msgs);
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
			case 2:
				return getType();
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
			case 2:
				setType((FilterElement)newValue);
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
			case 2:
				unsetType();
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
			case 2:
				return isSetType();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IsTypeOf.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //IsTypeOfImpl
