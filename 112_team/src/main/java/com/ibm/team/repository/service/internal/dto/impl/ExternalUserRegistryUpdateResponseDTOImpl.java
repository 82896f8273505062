/*
 * Holds three UUID values of a response (an old and a new contributor state plus a contributor) as
 * an EMF object whose features are numbered 0, 1 and 2. Each feature pairs a field with a bit in
 * ALL_FLAGS that records whether it was explicitly set, so a value set to null still differs from
 * one never set. The typed setters and unsetters update the field and the bit, then notify
 * attached adapters. The generic eGet, eSet, eUnset and eIsSet switch on the feature number and
 * call those typed methods, so both paths share the same state.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ExternalUserRegistryUpdateResponseDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class ExternalUserRegistryUpdateResponseDTOImpl extends EObjectImpl implements ExternalUserRegistryUpdateResponseDTO {
	/**
	 * Bit mask of set states: bit 0 for oldContributorState, bit 1 for newContributorState, bit 2
	 * for contributor. It starts at 0, so every feature begins unset.
	 */
	protected int ALL_FLAGS = 0;
	protected static final UUID OLD_CONTRIBUTOR_STATE_EDEFAULT = null;

	protected UUID oldContributorState = OLD_CONTRIBUTOR_STATE_EDEFAULT;
	protected static final int OLD_CONTRIBUTOR_STATE_ESETFLAG = 1 << 0;

	protected static final UUID NEW_CONTRIBUTOR_STATE_EDEFAULT = null;

	protected UUID newContributorState = NEW_CONTRIBUTOR_STATE_EDEFAULT;
	protected static final int NEW_CONTRIBUTOR_STATE_ESETFLAG = 1 << 1;

	protected static final UUID CONTRIBUTOR_EDEFAULT = null;

	protected UUID contributor = CONTRIBUTOR_EDEFAULT;
	protected static final int CONTRIBUTOR_ESETFLAG = 1 << 2;

	protected ExternalUserRegistryUpdateResponseDTOImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO;
	}

	public UUID getOldContributorState() {
		return this.oldContributorState;
	}
	/**
	 * Captures the old value and the old set bit before writing, because the notification needs
	 * both. The last notification argument is true only when the feature goes from unset to set.
	 * Passing null still marks the feature as set.
	 */
	public void setOldContributorState(UUID newOldContributorState) {
		UUID oldOldContributorState = this.oldContributorState;
		this.oldContributorState = newOldContributorState;
		boolean oldOldContributorStateESet = (this.ALL_FLAGS & OLD_CONTRIBUTOR_STATE_ESETFLAG) != 0;
		this.ALL_FLAGS |= OLD_CONTRIBUTOR_STATE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldOldContributorState, this.oldContributorState, !oldOldContributorStateESet));
		}
	}
	/**
	 * Restores the null default and clears bit 0. The notification reports whether the feature had
	 * been set, so unsetting an already unset feature reports false there.
	 */
	public void unsetOldContributorState() {
		UUID oldOldContributorState = this.oldContributorState;
		boolean oldOldContributorStateESet = (this.ALL_FLAGS & OLD_CONTRIBUTOR_STATE_ESETFLAG) != 0;
		this.oldContributorState = OLD_CONTRIBUTOR_STATE_EDEFAULT;
		this.ALL_FLAGS &= ~OLD_CONTRIBUTOR_STATE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldOldContributorState, OLD_CONTRIBUTOR_STATE_EDEFAULT, oldOldContributorStateESet));
		}
	}

	/**
	 * Reads only the flag bit, not the value: after setOldContributorState(null) this returns true
	 * although the getter returns null.
	 */
	public boolean isSetOldContributorState() {
		if ((this.ALL_FLAGS & OLD_CONTRIBUTOR_STATE_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public UUID getNewContributorState() {
		return this.newContributorState;
	}
	/**
	 * Same order as setOldContributorState, with bit 1 and feature number 1 in the notification.
	 */
	public void setNewContributorState(UUID newNewContributorState) {
		UUID oldNewContributorState = this.newContributorState;
		this.newContributorState = newNewContributorState;
		boolean oldNewContributorStateESet = (this.ALL_FLAGS & NEW_CONTRIBUTOR_STATE_ESETFLAG) != 0;
		this.ALL_FLAGS |= NEW_CONTRIBUTOR_STATE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldNewContributorState, this.newContributorState, !oldNewContributorStateESet));
		}
	}
	public void unsetNewContributorState() {
		UUID oldNewContributorState = this.newContributorState;
		boolean oldNewContributorStateESet = (this.ALL_FLAGS & NEW_CONTRIBUTOR_STATE_ESETFLAG) != 0;
		this.newContributorState = NEW_CONTRIBUTOR_STATE_EDEFAULT;
		this.ALL_FLAGS &= ~NEW_CONTRIBUTOR_STATE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldNewContributorState, NEW_CONTRIBUTOR_STATE_EDEFAULT, oldNewContributorStateESet));
		}
	}

	public boolean isSetNewContributorState() {
		if ((this.ALL_FLAGS & NEW_CONTRIBUTOR_STATE_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public UUID getContributor() {
		return this.contributor;
	}
	/**
	 * Same order as the other setters, with bit 2 and feature number 2.
	 */
	public void setContributor(UUID newContributor) {
		UUID oldContributor = this.contributor;
		this.contributor = newContributor;
		boolean oldContributorESet = (this.ALL_FLAGS & CONTRIBUTOR_ESETFLAG) != 0;
		this.ALL_FLAGS |= CONTRIBUTOR_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldContributor, this.contributor, !oldContributorESet));
		}
	}
	public void unsetContributor() {
		UUID oldContributor = this.contributor;
		boolean oldContributorESet = (this.ALL_FLAGS & CONTRIBUTOR_ESETFLAG) != 0;
		this.contributor = CONTRIBUTOR_EDEFAULT;
		this.ALL_FLAGS &= ~CONTRIBUTOR_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2, oldContributor, CONTRIBUTOR_EDEFAULT, oldContributorESet));
		}
	}

	public boolean isSetContributor() {
		if ((this.ALL_FLAGS & CONTRIBUTOR_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Feature numbers 0 to 2 match the numbers passed in the notifications above. Any other number
	 * goes to EObjectImpl.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getOldContributorState();
			case 1:
				return getNewContributorState();
			case 2:
				return getContributor();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * The cast to UUID throws ClassCastException for a value of another type. A null passes the
	 * cast and marks the feature set.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setOldContributorState((UUID)newValue);
				return;
			case 1:
				setNewContributorState((UUID)newValue);
				return;
			case 2:
				setContributor((UUID)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Routes to the typed unsetters so the flag bit and the notification stay in step with eIsSet.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetOldContributorState();
				return;
			case 1:
				unsetNewContributorState();
				return;
			case 2:
				unsetContributor();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetOldContributorState();
			case 1:
				return isSetNewContributorState();
			case 2:
				return isSetContributor();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Proxies print only the base form. Otherwise each feature prints its value when its flag bit
	 * is on and <unset> when not, so a set null prints as null, e.g. " (oldContributorState: null,
	 * newContributorState: <unset>, contributor: <unset>)".
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (oldContributorState: ");
		if ((this.ALL_FLAGS & OLD_CONTRIBUTOR_STATE_ESETFLAG) != 0)
			result.append(this.oldContributorState);
		else
			result.append("<unset>");
		result.append(", newContributorState: ");
		if ((this.ALL_FLAGS & NEW_CONTRIBUTOR_STATE_ESETFLAG) != 0)
			result.append(this.newContributorState);
		else
			result.append("<unset>");
		result.append(", contributor: ");
		if ((this.ALL_FLAGS & CONTRIBUTOR_ESETFLAG) != 0)
			result.append(this.contributor);
		else
			result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //ExternalUserRegistryUpdateResponseDTOImpl
