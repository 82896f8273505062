package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ExtensionServiceDTO;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>ExtensionServiceDTO</b></em>'.
 * @generated
 */
public class ExtensionServiceDTOImpl extends EObjectImpl implements ExtensionServiceDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.EXTENSION_SERVICE_DTO.getFeatureID(DtoPackage.Literals.EXTENSION_SERVICE_DTO__IMPLEMENTATION_CLASS_NAME) - 0;

	/**
	 * The default value of the '{@link #getImplementationClassName() <em>ImplementationClassName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String IMPLEMENTATION_CLASS_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getImplementationClassName() <em>ImplementationClassName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String implementationClassName = IMPLEMENTATION_CLASS_NAME_EDEFAULT;

	/**
	 * The flag representing whether the ImplementationClassName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int IMPLEMENTATION_CLASS_NAME_ESETFLAG = 1 << 0;

	/**
	 * @generated
	 */
	protected ExtensionServiceDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.EXTENSION_SERVICE_DTO;
	}

	/**
	 * @generated
	 */
	public String getImplementationClassName() {
		return implementationClassName;
	}

	/**
	 * @generated
	 */
	public void setImplementationClassName(String newImplementationClassName) {
		String oldImplementationClassName = implementationClassName;
		implementationClassName = newImplementationClassName;
		boolean oldImplementationClassNameESet = (ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= IMPLEMENTATION_CLASS_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldImplementationClassName, implementationClassName, !oldImplementationClassNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetImplementationClassName() {
		String oldImplementationClassName = implementationClassName;
		boolean oldImplementationClassNameESet = (ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0;
		implementationClassName = IMPLEMENTATION_CLASS_NAME_EDEFAULT;
		ALL_FLAGS &= ~IMPLEMENTATION_CLASS_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldImplementationClassName, IMPLEMENTATION_CLASS_NAME_EDEFAULT, oldImplementationClassNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetImplementationClassName() {
		return (ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getImplementationClassName();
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
				setImplementationClassName((String)newValue);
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
				unsetImplementationClassName();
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
				return isSetImplementationClassName();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ExtensionServiceDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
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
		result.append(" (implementationClassName: ");
		if ((ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0) result.append(implementationClassName); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ExtensionServiceDTOImpl
