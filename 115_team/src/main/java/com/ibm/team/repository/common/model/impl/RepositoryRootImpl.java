package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>RepositoryRoot</b></em>'.
 * @generated
 */
public class RepositoryRootImpl extends AuditableImpl implements RepositoryRoot {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.REPOSITORY_ROOT.getFeatureID(RepositoryPackage.Literals.REPOSITORY_ROOT__NAME) - 20;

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
	protected static final int NAME_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #isResetRequired() <em>ResetRequired</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean RESET_REQUIRED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isResetRequired() <em>ResetRequired</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int RESET_REQUIRED_EFLAG = 1 << 14;

	/**
	 * The flag representing whether the ResetRequired attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RESET_REQUIRED_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getLicenseState() <em>LicenseState</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String LICENSE_STATE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getLicenseState() <em>LicenseState</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String licenseState = LICENSE_STATE_EDEFAULT;

	/**
	 * The flag representing whether the LicenseState attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int LICENSE_STATE_ESETFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #getMode() <em>Mode</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String MODE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getMode() <em>Mode</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String mode = MODE_EDEFAULT;

	/**
	 * The flag representing whether the Mode attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MODE_ESETFLAG = 1 << 17;

	/**
	 * @generated
	 */
	protected RepositoryRootImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.REPOSITORY_ROOT;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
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
	public boolean isResetRequired() {
		return (ALL_FLAGS & RESET_REQUIRED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setResetRequired(boolean newResetRequired) {
		boolean oldResetRequired = (ALL_FLAGS & RESET_REQUIRED_EFLAG) != 0;
		if (newResetRequired) ALL_FLAGS |= RESET_REQUIRED_EFLAG; else ALL_FLAGS &= ~RESET_REQUIRED_EFLAG;
		boolean oldResetRequiredESet = (ALL_FLAGS & RESET_REQUIRED_ESETFLAG) != 0;
		ALL_FLAGS |= RESET_REQUIRED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldResetRequired, newResetRequired, !oldResetRequiredESet));
	}

	/**
	 * @generated
	 */
	public void unsetResetRequired() {
		boolean oldResetRequired = (ALL_FLAGS & RESET_REQUIRED_EFLAG) != 0;
		boolean oldResetRequiredESet = (ALL_FLAGS & RESET_REQUIRED_ESETFLAG) != 0;
		if (RESET_REQUIRED_EDEFAULT) ALL_FLAGS |= RESET_REQUIRED_EFLAG; else ALL_FLAGS &= ~RESET_REQUIRED_EFLAG;
		ALL_FLAGS &= ~RESET_REQUIRED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldResetRequired, RESET_REQUIRED_EDEFAULT, oldResetRequiredESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetResetRequired() {
		return (ALL_FLAGS & RESET_REQUIRED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getLicenseState() {
		return licenseState;
	}

	/**
	 * @generated
	 */
	public void setLicenseState(String newLicenseState) {
		String oldLicenseState = licenseState;
		licenseState = newLicenseState;
		boolean oldLicenseStateESet = (ALL_FLAGS & LICENSE_STATE_ESETFLAG) != 0;
		ALL_FLAGS |= LICENSE_STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldLicenseState, licenseState, !oldLicenseStateESet));
	}

	/**
	 * @generated
	 */
	public void unsetLicenseState() {
		String oldLicenseState = licenseState;
		boolean oldLicenseStateESet = (ALL_FLAGS & LICENSE_STATE_ESETFLAG) != 0;
		licenseState = LICENSE_STATE_EDEFAULT;
		ALL_FLAGS &= ~LICENSE_STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldLicenseState, LICENSE_STATE_EDEFAULT, oldLicenseStateESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetLicenseState() {
		return (ALL_FLAGS & LICENSE_STATE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @generated
	 */
	public void setMode(String newMode) {
		String oldMode = mode;
		mode = newMode;
		boolean oldModeESet = (ALL_FLAGS & MODE_ESETFLAG) != 0;
		ALL_FLAGS |= MODE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldMode, mode, !oldModeESet));
	}

	/**
	 * @generated
	 */
	public void unsetMode() {
		String oldMode = mode;
		boolean oldModeESet = (ALL_FLAGS & MODE_ESETFLAG) != 0;
		mode = MODE_EDEFAULT;
		ALL_FLAGS &= ~MODE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldMode, MODE_EDEFAULT, oldModeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMode() {
		return (ALL_FLAGS & MODE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return getName();
			case 21:
				return isResetRequired() ? Boolean.TRUE : Boolean.FALSE;
			case 22:
				return getLicenseState();
			case 23:
				return getMode();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				setName((String)newValue);
				return;
			case 21:
				setResetRequired(((Boolean)newValue).booleanValue());
				return;
			case 22:
				setLicenseState((String)newValue);
				return;
			case 23:
				setMode((String)newValue);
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
			case 20:
				unsetName();
				return;
			case 21:
				unsetResetRequired();
				return;
			case 22:
				unsetLicenseState();
				return;
			case 23:
				unsetMode();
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
			case 20:
				return isSetName();
			case 21:
				return isSetResetRequired();
			case 22:
				return isSetLicenseState();
			case 23:
				return isSetMode();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == RepositoryRootHandle.class) {
			return -1;
		}
		if (baseClass == IRepositoryRoot.class) {
			return -1;
		}
		if (baseClass == RepositoryRoot.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				case 23: return 23 + EOFFSET_CORRECTION;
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
		result.append(", resetRequired: ");
		if ((ALL_FLAGS & RESET_REQUIRED_ESETFLAG) != 0) result.append((ALL_FLAGS & RESET_REQUIRED_EFLAG) != 0); else result.append("<unset>");
		result.append(", licenseState: ");
		if ((ALL_FLAGS & LICENSE_STATE_ESETFLAG) != 0) result.append(licenseState); else result.append("<unset>");
		result.append(", mode: ");
		if ((ALL_FLAGS & MODE_ESETFLAG) != 0) result.append(mode); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //RepositoryRootImpl
