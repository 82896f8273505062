package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DbProviderInfoDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Db Provider Info DTO</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.DbProviderInfoDTOImpl#getId <em>Id</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.DbProviderInfoDTOImpl#getImplementationClass <em>Implementation Class</em>}</li>
 * </ul>
 * </p>
 */
public class DbProviderInfoDTOImpl extends EObjectImpl implements DbProviderInfoDTO {
	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @see #getId()
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @see #getId()
	 */
	protected String id = ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getImplementationClass() <em>Implementation Class</em>}' attribute.
	 * @see #getImplementationClass()
	 */
	protected static final String IMPLEMENTATION_CLASS_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getImplementationClass() <em>Implementation Class</em>}' attribute.
	 * @see #getImplementationClass()
	 */
	protected String implementationClass = IMPLEMENTATION_CLASS_EDEFAULT;

	/**
	 * Bit set recording which attributes have been explicitly set.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * This is true if the Id attribute has been set.
	 */
	protected static final int ID_ESETFLAG = 1 << 0;

	/**
	 * This is true if the Implementation Class attribute has been set.
	 */
	protected static final int IMPLEMENTATION_CLASS_ESETFLAG = 1 << 1;

	/**
	 * The id starts as null while the implementation class starts as the empty string, so the two
	 * defaults differ and an unset implementation class never reads as null.
	 */
	protected DbProviderInfoDTOImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return DtoPackage.Literals.DB_PROVIDER_INFO_DTO;
	}

	public String getId() {
		return id;
	}

	/**
	 * Storing null still raises the set flag, so isSetId() reports true afterwards even though the
	 * value equals the default.
	 */
	public void setId(String newId) {
		String oldId = id;
		id = newId;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		ALL_FLAGS |= ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 0, oldId, id, !oldIdESet));
	}

	/**
	 * The old value and old flag are captured before the reset so the UNSET notification can
	 * report both.
	 */
	public void unsetId() {
		String oldId = id;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		id = ID_EDEFAULT;
		ALL_FLAGS &= ~ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldId, ID_EDEFAULT, oldIdESet));
	}

	public boolean isSetId() {
		return (ALL_FLAGS & ID_ESETFLAG) != 0;
	}

	public String getImplementationClass() {
		return implementationClass;
	}

	/**
	 * Setting the empty string raises the flag even though it matches the default; only
	 * unsetImplementationClass() clears it.
	 */
	public void setImplementationClass(String newImplementationClass) {
		String oldImplementationClass = implementationClass;
		implementationClass = newImplementationClass;
		boolean oldImplementationClassESet = (ALL_FLAGS & IMPLEMENTATION_CLASS_ESETFLAG) != 0;
		ALL_FLAGS |= IMPLEMENTATION_CLASS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 1, oldImplementationClass, implementationClass, !oldImplementationClassESet));
	}

	/**
	 * Unsetting restores the empty string, not null, so callers that check for a missing class
	 * must use isSetImplementationClass() rather than testing for null.
	 */
	public void unsetImplementationClass() {
		String oldImplementationClass = implementationClass;
		boolean oldImplementationClassESet = (ALL_FLAGS & IMPLEMENTATION_CLASS_ESETFLAG) != 0;
		implementationClass = IMPLEMENTATION_CLASS_EDEFAULT;
		ALL_FLAGS &= ~IMPLEMENTATION_CLASS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldImplementationClass, IMPLEMENTATION_CLASS_EDEFAULT, oldImplementationClassESet));
	}

	public boolean isSetImplementationClass() {
		return (ALL_FLAGS & IMPLEMENTATION_CLASS_ESETFLAG) != 0;
	}

	/**
	 * Feature ID 0 is the id and 1 is the implementation class; other IDs are handed to the
	 * superclass.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getId();
			case 1:
				return getImplementationClass();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setId((String)newValue);
				return;
			case 1:
				setImplementationClass((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetId();
				return;
			case 1:
				unsetImplementationClass();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetId();
			case 1:
				return isSetImplementationClass();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * An explicitly set null id prints as "null", while an id that was never set prints as
	 * "<unset>".
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (id: ");
		if ((ALL_FLAGS & ID_ESETFLAG) != 0) result.append(id); else result.append("<unset>");
		result.append(", implementationClass: ");
		if ((ALL_FLAGS & IMPLEMENTATION_CLASS_ESETFLAG) != 0) result.append(implementationClass); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //DbProviderInfoDTOImpl
