package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>UserRegistryInfoDTO</b></em>'.
 * @generated
 */
public class UserRegistryInfoDTOImpl extends HelperImpl implements UserRegistryInfoDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.USER_REGISTRY_INFO_DTO.getFeatureID(DtoPackage.Literals.USER_REGISTRY_INFO_DTO__QUERYABLE) - 1;

	/**
	 * The default value of the '{@link #isQueryable() <em>Queryable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean QUERYABLE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isQueryable() <em>Queryable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int QUERYABLE_EFLAG = 1 << 1;

	/**
	 * The flag representing whether the Queryable attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int QUERYABLE_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getReadOnlyAttributes() <em>ReadOnlyAttributes</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList readOnlyAttributes;

	/**
	 * The default value of the '{@link #isWritable() <em>Writable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean WRITABLE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isWritable() <em>Writable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int WRITABLE_EFLAG = 1 << 3;

	/**
	 * The flag representing whether the Writable attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int WRITABLE_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected UserRegistryInfoDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.USER_REGISTRY_INFO_DTO;
	}

	/**
	 * @generated
	 */
	public boolean isQueryable() {
		return (ALL_FLAGS & QUERYABLE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setQueryable(boolean newQueryable) {
		boolean oldQueryable = (ALL_FLAGS & QUERYABLE_EFLAG) != 0;
		if (newQueryable) ALL_FLAGS |= QUERYABLE_EFLAG; else ALL_FLAGS &= ~QUERYABLE_EFLAG;
		boolean oldQueryableESet = (ALL_FLAGS & QUERYABLE_ESETFLAG) != 0;
		ALL_FLAGS |= QUERYABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldQueryable, newQueryable, !oldQueryableESet));
	}

	/**
	 * @generated
	 */
	public void unsetQueryable() {
		boolean oldQueryable = (ALL_FLAGS & QUERYABLE_EFLAG) != 0;
		boolean oldQueryableESet = (ALL_FLAGS & QUERYABLE_ESETFLAG) != 0;
		if (QUERYABLE_EDEFAULT) ALL_FLAGS |= QUERYABLE_EFLAG; else ALL_FLAGS &= ~QUERYABLE_EFLAG;
		ALL_FLAGS &= ~QUERYABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldQueryable, QUERYABLE_EDEFAULT, oldQueryableESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetQueryable() {
		return (ALL_FLAGS & QUERYABLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getReadOnlyAttributes() {
		if (readOnlyAttributes == null) {
			readOnlyAttributes = new EDataTypeUniqueEList.Unsettable(String.class, this, 2 + EOFFSET_CORRECTION);
		}
		return readOnlyAttributes;
	}

	/**
	 * @generated
	 */
	public void unsetReadOnlyAttributes() {
		if (readOnlyAttributes != null) ((InternalEList.Unsettable)readOnlyAttributes).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetReadOnlyAttributes() {
		return readOnlyAttributes != null && ((InternalEList.Unsettable)readOnlyAttributes).isSet();
	}

	/**
	 * @generated
	 */
	public boolean isWritable() {
		return (ALL_FLAGS & WRITABLE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setWritable(boolean newWritable) {
		boolean oldWritable = (ALL_FLAGS & WRITABLE_EFLAG) != 0;
		if (newWritable) ALL_FLAGS |= WRITABLE_EFLAG; else ALL_FLAGS &= ~WRITABLE_EFLAG;
		boolean oldWritableESet = (ALL_FLAGS & WRITABLE_ESETFLAG) != 0;
		ALL_FLAGS |= WRITABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldWritable, newWritable, !oldWritableESet));
	}

	/**
	 * @generated
	 */
	public void unsetWritable() {
		boolean oldWritable = (ALL_FLAGS & WRITABLE_EFLAG) != 0;
		boolean oldWritableESet = (ALL_FLAGS & WRITABLE_ESETFLAG) != 0;
		if (WRITABLE_EDEFAULT) ALL_FLAGS |= WRITABLE_EFLAG; else ALL_FLAGS &= ~WRITABLE_EFLAG;
		ALL_FLAGS &= ~WRITABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldWritable, WRITABLE_EDEFAULT, oldWritableESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetWritable() {
		return (ALL_FLAGS & WRITABLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return isQueryable() ? Boolean.TRUE : Boolean.FALSE;
			case 2:
				return getReadOnlyAttributes();
			case 3:
				return isWritable() ? Boolean.TRUE : Boolean.FALSE;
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
				setQueryable(((Boolean)newValue).booleanValue());
				return;
			case 2:
				getReadOnlyAttributes().clear();
				getReadOnlyAttributes().addAll((Collection)newValue);
				return;
			case 3:
				setWritable(((Boolean)newValue).booleanValue());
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
				unsetQueryable();
				return;
			case 2:
				unsetReadOnlyAttributes();
				return;
			case 3:
				unsetWritable();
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
				return isSetQueryable();
			case 2:
				return isSetReadOnlyAttributes();
			case 3:
				return isSetWritable();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == UserRegistryInfoDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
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
		result.append(" (queryable: ");
		if ((ALL_FLAGS & QUERYABLE_ESETFLAG) != 0) result.append((ALL_FLAGS & QUERYABLE_EFLAG) != 0); else result.append("<unset>");
		result.append(", writable: ");
		if ((ALL_FLAGS & WRITABLE_ESETFLAG) != 0) result.append((ALL_FLAGS & WRITABLE_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //UserRegistryInfoDTOImpl
