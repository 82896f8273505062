package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.OrderBy;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>OrderBy</b></em>'.
 * @generated
 */
public class OrderByImpl extends EObjectImpl implements OrderBy {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = ASC_EFLAG;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.ORDER_BY.getFeatureID(QueryastPackage.Literals.ORDER_BY__FIELD) - 0;

	/**
	 * The cached value of the '{@link #getField() <em>Field</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FeaturePath field;

	/**
	 * The flag representing whether the Field reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FIELD_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #isAsc() <em>Asc</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean ASC_EDEFAULT = true;

	/**
	 * The flag representing the value of the '{@link #isAsc() <em>Asc</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int ASC_EFLAG = 1 << 1;

	/**
	 * The flag representing whether the Asc attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ASC_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #isUseLocale() <em>UseLocale</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean USE_LOCALE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isUseLocale() <em>UseLocale</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int USE_LOCALE_EFLAG = 1 << 3;

	/**
	 * The flag representing whether the UseLocale attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int USE_LOCALE_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected OrderByImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.ORDER_BY;
	}

	/**
	 * @generated
	 */
	public FeaturePath getField() {
		return field;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetField(FeaturePath newField, NotificationChain msgs) {
		FeaturePath oldField = field;
		field = newField;
		boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
		ALL_FLAGS |= FIELD_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldField, newField, !oldFieldESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setField(FeaturePath newField) {
		if (newField != field) {
			NotificationChain msgs = null;
			if (field != null)
				msgs = ((InternalEObject)field).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (0 + EOFFSET_CORRECTION), null, msgs);
			if (newField != null)
				msgs = ((InternalEObject)newField).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (0 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetField(newField, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
			ALL_FLAGS |= FIELD_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, newField, newField, !oldFieldESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetField(NotificationChain msgs) {
		FeaturePath oldField = field;
		field = null;
		boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
		ALL_FLAGS &= ~FIELD_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldField, null, oldFieldESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetField() {
		if (field != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)field).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (0 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetField(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
			ALL_FLAGS &= ~FIELD_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, null, null, oldFieldESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetField() {
		return (ALL_FLAGS & FIELD_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isAsc() {
		return (ALL_FLAGS & ASC_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setAsc(boolean newAsc) {
		boolean oldAsc = (ALL_FLAGS & ASC_EFLAG) != 0;
		if (newAsc) ALL_FLAGS |= ASC_EFLAG; else ALL_FLAGS &= ~ASC_EFLAG;
		boolean oldAscESet = (ALL_FLAGS & ASC_ESETFLAG) != 0;
		ALL_FLAGS |= ASC_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldAsc, newAsc, !oldAscESet));
	}

	/**
	 * @generated
	 */
	public void unsetAsc() {
		boolean oldAsc = (ALL_FLAGS & ASC_EFLAG) != 0;
		boolean oldAscESet = (ALL_FLAGS & ASC_ESETFLAG) != 0;
		if (ASC_EDEFAULT) ALL_FLAGS |= ASC_EFLAG; else ALL_FLAGS &= ~ASC_EFLAG;
		ALL_FLAGS &= ~ASC_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldAsc, ASC_EDEFAULT, oldAscESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetAsc() {
		return (ALL_FLAGS & ASC_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isUseLocale() {
		return (ALL_FLAGS & USE_LOCALE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setUseLocale(boolean newUseLocale) {
		boolean oldUseLocale = (ALL_FLAGS & USE_LOCALE_EFLAG) != 0;
		if (newUseLocale) ALL_FLAGS |= USE_LOCALE_EFLAG; else ALL_FLAGS &= ~USE_LOCALE_EFLAG;
		boolean oldUseLocaleESet = (ALL_FLAGS & USE_LOCALE_ESETFLAG) != 0;
		ALL_FLAGS |= USE_LOCALE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldUseLocale, newUseLocale, !oldUseLocaleESet));
	}

	/**
	 * @generated
	 */
	public void unsetUseLocale() {
		boolean oldUseLocale = (ALL_FLAGS & USE_LOCALE_EFLAG) != 0;
		boolean oldUseLocaleESet = (ALL_FLAGS & USE_LOCALE_ESETFLAG) != 0;
		if (USE_LOCALE_EDEFAULT) ALL_FLAGS |= USE_LOCALE_EFLAG; else ALL_FLAGS &= ~USE_LOCALE_EFLAG;
		ALL_FLAGS &= ~USE_LOCALE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldUseLocale, USE_LOCALE_EDEFAULT, oldUseLocaleESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUseLocale() {
		return (ALL_FLAGS & USE_LOCALE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return basicUnsetField(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getField();
			case 1:
				return isAsc() ? Boolean.TRUE : Boolean.FALSE;
			case 2:
				return isUseLocale() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				setField((FeaturePath)newValue);
				return;
			case 1:
				setAsc(((Boolean)newValue).booleanValue());
				return;
			case 2:
				setUseLocale(((Boolean)newValue).booleanValue());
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
			case 0:
				unsetField();
				return;
			case 1:
				unsetAsc();
				return;
			case 2:
				unsetUseLocale();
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
			case 0:
				return isSetField();
			case 1:
				return isSetAsc();
			case 2:
				return isSetUseLocale();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == OrderBy.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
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
		result.append(" (asc: ");
		if ((ALL_FLAGS & ASC_ESETFLAG) != 0) result.append((ALL_FLAGS & ASC_EFLAG) != 0); else result.append("<unset>");
		result.append(", useLocale: ");
		if ((ALL_FLAGS & USE_LOCALE_ESETFLAG) != 0) result.append((ALL_FLAGS & USE_LOCALE_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //OrderByImpl
