package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DataField</b></em>'.
 * @generated
 */
public class DataFieldImpl extends HelperImpl implements DataField {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.DATA_FIELD.getFeatureID(RepositoryPackage.Literals.DATA_FIELD__NAME) - 1;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The flag representing whether the Name attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NAME_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getFieldType() <em>FieldType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int FIELD_TYPE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getFieldType() <em>FieldType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int fieldType = FIELD_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the FieldType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FIELD_TYPE_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected DataFieldImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.DATA_FIELD;
	}

	/**
	 * @generated
	 */
	public String getName() {
		return name;
	}

	/**
	 * @generated
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetName() {
		String oldName = name;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetName() {
		return (ALL_FLAGS & NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getFieldType() {
		return fieldType;
	}

	/**
	 * @generated
	 */
	public void setFieldType(int newFieldType) {
		int oldFieldType = fieldType;
		fieldType = newFieldType;
		boolean oldFieldTypeESet = (ALL_FLAGS & FIELD_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= FIELD_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldFieldType, fieldType, !oldFieldTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetFieldType() {
		int oldFieldType = fieldType;
		boolean oldFieldTypeESet = (ALL_FLAGS & FIELD_TYPE_ESETFLAG) != 0;
		fieldType = FIELD_TYPE_EDEFAULT;
		ALL_FLAGS &= ~FIELD_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldFieldType, FIELD_TYPE_EDEFAULT, oldFieldTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFieldType() {
		return (ALL_FLAGS & FIELD_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getName();
			case 2:
				return Integer.valueOf(getFieldType());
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
				setName((String)newValue);
				return;
			case 2:
				setFieldType(((Integer)newValue).intValue());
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
				unsetName();
				return;
			case 2:
				unsetFieldType();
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
				return isSetName();
			case 2:
				return isSetFieldType();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == DataField.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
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
		result.append(" (name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", fieldType: ");
		if ((ALL_FLAGS & FIELD_TYPE_ESETFLAG) != 0) result.append(fieldType); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //DataFieldImpl
