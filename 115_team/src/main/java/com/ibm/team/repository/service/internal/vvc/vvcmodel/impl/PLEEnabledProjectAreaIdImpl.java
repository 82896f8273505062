package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>PLEEnabledProjectAreaId</b></em>'.
 * @generated
 */
public class PLEEnabledProjectAreaIdImpl extends SimpleItemImpl implements PLEEnabledProjectAreaId {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = VvcmodelPackage.Literals.PLE_ENABLED_PROJECT_AREA_ID.getFeatureID(VvcmodelPackage.Literals.PLE_ENABLED_PROJECT_AREA_ID__PROJECT_AREA_ID) - 17;

	/**
	 * The default value of the '{@link #getProjectAreaId() <em>ProjectAreaId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID PROJECT_AREA_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getProjectAreaId() <em>ProjectAreaId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID projectAreaId = PROJECT_AREA_ID_EDEFAULT;

	/**
	 * The flag representing whether the ProjectAreaId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PROJECT_AREA_ID_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getEnablementState() <em>EnablementState</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final PLEEnablementState ENABLEMENT_STATE_EDEFAULT = PLEEnablementState.OPT_OUT_LITERAL;

	/**
	 * The cached value of the '{@link #getEnablementState() <em>EnablementState</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected PLEEnablementState enablementState = ENABLEMENT_STATE_EDEFAULT;

	/**
	 * The flag representing whether the EnablementState attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ENABLEMENT_STATE_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected PLEEnabledProjectAreaIdImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.PLE_ENABLED_PROJECT_AREA_ID;
	}

	/**
	 * @generated
	 */
	public UUID getProjectAreaId() {
		return projectAreaId;
	}

	/**
	 * @generated
	 */
	public void setProjectAreaId(UUID newProjectAreaId) {
		UUID oldProjectAreaId = projectAreaId;
		projectAreaId = newProjectAreaId;
		boolean oldProjectAreaIdESet = (ALL_FLAGS & PROJECT_AREA_ID_ESETFLAG) != 0;
		ALL_FLAGS |= PROJECT_AREA_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldProjectAreaId, projectAreaId, !oldProjectAreaIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetProjectAreaId() {
		UUID oldProjectAreaId = projectAreaId;
		boolean oldProjectAreaIdESet = (ALL_FLAGS & PROJECT_AREA_ID_ESETFLAG) != 0;
		projectAreaId = PROJECT_AREA_ID_EDEFAULT;
		ALL_FLAGS &= ~PROJECT_AREA_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldProjectAreaId, PROJECT_AREA_ID_EDEFAULT, oldProjectAreaIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetProjectAreaId() {
		return (ALL_FLAGS & PROJECT_AREA_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public PLEEnablementState getEnablementState() {
		return enablementState;
	}

	/**
	 * @generated
	 */
	public void setEnablementState(PLEEnablementState newEnablementState) {
		PLEEnablementState oldEnablementState = enablementState;
		enablementState = newEnablementState == null ? ENABLEMENT_STATE_EDEFAULT : newEnablementState;
		boolean oldEnablementStateESet = (ALL_FLAGS & ENABLEMENT_STATE_ESETFLAG) != 0;
		ALL_FLAGS |= ENABLEMENT_STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldEnablementState, enablementState, !oldEnablementStateESet));
	}

	/**
	 * @generated
	 */
	public void unsetEnablementState() {
		PLEEnablementState oldEnablementState = enablementState;
		boolean oldEnablementStateESet = (ALL_FLAGS & ENABLEMENT_STATE_ESETFLAG) != 0;
		enablementState = ENABLEMENT_STATE_EDEFAULT;
		ALL_FLAGS &= ~ENABLEMENT_STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldEnablementState, ENABLEMENT_STATE_EDEFAULT, oldEnablementStateESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEnablementState() {
		return (ALL_FLAGS & ENABLEMENT_STATE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getProjectAreaId();
			case 18:
				return getEnablementState();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				setProjectAreaId((UUID)newValue);
				return;
			case 18:
				setEnablementState((PLEEnablementState)newValue);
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
			case 17:
				unsetProjectAreaId();
				return;
			case 18:
				unsetEnablementState();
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
			case 17:
				return isSetProjectAreaId();
			case 18:
				return isSetEnablementState();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == PLEEnabledProjectAreaIdHandle.class) {
			return -1;
		}
		if (baseClass == PLEEnabledProjectAreaId.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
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
		result.append(" (projectAreaId: ");
		if ((ALL_FLAGS & PROJECT_AREA_ID_ESETFLAG) != 0) result.append(projectAreaId); else result.append("<unset>");
		result.append(", enablementState: ");
		if ((ALL_FLAGS & ENABLEMENT_STATE_ESETFLAG) != 0) result.append(enablementState); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //PLEEnabledProjectAreaIdImpl
