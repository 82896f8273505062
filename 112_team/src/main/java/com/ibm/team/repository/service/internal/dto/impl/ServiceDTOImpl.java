package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceVisibility;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>ServiceDTO</b></em>'.
 * @generated
 */
public class ServiceDTOImpl extends EObjectImpl implements ServiceDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.SERVICE_DTO.getFeatureID(DtoPackage.Literals.SERVICE_DTO__INTERFACE_NAME) - 0;

	/**
	 * The default value of the '{@link #getInterfaceName() <em>InterfaceName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String INTERFACE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getInterfaceName() <em>InterfaceName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String interfaceName = INTERFACE_NAME_EDEFAULT;

	/**
	 * The flag representing whether the InterfaceName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int INTERFACE_NAME_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getVisibililty() <em>Visibililty</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final ServiceVisibility VISIBILILTY_EDEFAULT = ServiceVisibility.LOCAL_LITERAL;

	/**
	 * The cached value of the '{@link #getVisibililty() <em>Visibililty</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected ServiceVisibility visibililty = VISIBILILTY_EDEFAULT;

	/**
	 * The flag representing whether the Visibililty attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VISIBILILTY_ESETFLAG = 1 << 1;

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
	protected static final int IMPLEMENTATION_CLASS_NAME_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getAliasName() <em>AliasName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String ALIAS_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getAliasName() <em>AliasName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String aliasName = ALIAS_NAME_EDEFAULT;

	/**
	 * The flag representing whether the AliasName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ALIAS_NAME_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected ServiceDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.SERVICE_DTO;
	}

	/**
	 * @generated
	 */
	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * @generated
	 */
	public void setInterfaceName(String newInterfaceName) {
		String oldInterfaceName = interfaceName;
		interfaceName = newInterfaceName;
		boolean oldInterfaceNameESet = (ALL_FLAGS & INTERFACE_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= INTERFACE_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldInterfaceName, interfaceName, !oldInterfaceNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetInterfaceName() {
		String oldInterfaceName = interfaceName;
		boolean oldInterfaceNameESet = (ALL_FLAGS & INTERFACE_NAME_ESETFLAG) != 0;
		interfaceName = INTERFACE_NAME_EDEFAULT;
		ALL_FLAGS &= ~INTERFACE_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldInterfaceName, INTERFACE_NAME_EDEFAULT, oldInterfaceNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetInterfaceName() {
		return (ALL_FLAGS & INTERFACE_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public ServiceVisibility getVisibililty() {
		return visibililty;
	}

	/**
	 * @generated
	 */
	public void setVisibililty(ServiceVisibility newVisibililty) {
		ServiceVisibility oldVisibililty = visibililty;
		visibililty = newVisibililty == null ? VISIBILILTY_EDEFAULT : newVisibililty;
		boolean oldVisibililtyESet = (ALL_FLAGS & VISIBILILTY_ESETFLAG) != 0;
		ALL_FLAGS |= VISIBILILTY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldVisibililty, visibililty, !oldVisibililtyESet));
	}

	/**
	 * @generated
	 */
	public void unsetVisibililty() {
		ServiceVisibility oldVisibililty = visibililty;
		boolean oldVisibililtyESet = (ALL_FLAGS & VISIBILILTY_ESETFLAG) != 0;
		visibililty = VISIBILILTY_EDEFAULT;
		ALL_FLAGS &= ~VISIBILILTY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldVisibililty, VISIBILILTY_EDEFAULT, oldVisibililtyESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVisibililty() {
		return (ALL_FLAGS & VISIBILILTY_ESETFLAG) != 0;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldImplementationClassName, implementationClassName, !oldImplementationClassNameESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldImplementationClassName, IMPLEMENTATION_CLASS_NAME_EDEFAULT, oldImplementationClassNameESet));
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
	public String getAliasName() {
		return aliasName;
	}

	/**
	 * @generated
	 */
	public void setAliasName(String newAliasName) {
		String oldAliasName = aliasName;
		aliasName = newAliasName;
		boolean oldAliasNameESet = (ALL_FLAGS & ALIAS_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= ALIAS_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldAliasName, aliasName, !oldAliasNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetAliasName() {
		String oldAliasName = aliasName;
		boolean oldAliasNameESet = (ALL_FLAGS & ALIAS_NAME_ESETFLAG) != 0;
		aliasName = ALIAS_NAME_EDEFAULT;
		ALL_FLAGS &= ~ALIAS_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldAliasName, ALIAS_NAME_EDEFAULT, oldAliasNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetAliasName() {
		return (ALL_FLAGS & ALIAS_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getInterfaceName();
			case 1:
				return getVisibililty();
			case 2:
				return getImplementationClassName();
			case 3:
				return getAliasName();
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
				setInterfaceName((String)newValue);
				return;
			case 1:
				setVisibililty((ServiceVisibility)newValue);
				return;
			case 2:
				setImplementationClassName((String)newValue);
				return;
			case 3:
				setAliasName((String)newValue);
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
				unsetInterfaceName();
				return;
			case 1:
				unsetVisibililty();
				return;
			case 2:
				unsetImplementationClassName();
				return;
			case 3:
				unsetAliasName();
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
				return isSetInterfaceName();
			case 1:
				return isSetVisibililty();
			case 2:
				return isSetImplementationClassName();
			case 3:
				return isSetAliasName();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ServiceDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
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
		result.append(" (interfaceName: ");
		if ((ALL_FLAGS & INTERFACE_NAME_ESETFLAG) != 0) result.append(interfaceName); else result.append("<unset>");
		result.append(", visibililty: ");
		if ((ALL_FLAGS & VISIBILILTY_ESETFLAG) != 0) result.append(visibililty); else result.append("<unset>");
		result.append(", implementationClassName: ");
		if ((ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0) result.append(implementationClassName); else result.append("<unset>");
		result.append(", aliasName: ");
		if ((ALL_FLAGS & ALIAS_NAME_ESETFLAG) != 0) result.append(aliasName); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ServiceDTOImpl
