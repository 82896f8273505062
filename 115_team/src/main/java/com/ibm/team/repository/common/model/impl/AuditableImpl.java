package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Auditable</b></em>'.
 * @generated
 */
public abstract class AuditableImpl extends ManagedItemImpl implements Auditable {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.AUDITABLE.getFeatureID(RepositoryPackage.Literals.AUDITABLE__PREDECESSOR) - 16;

	/**
	 * The default value of the '{@link #getPredecessor() <em>Predecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID PREDECESSOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPredecessor() <em>Predecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID predecessor = PREDECESSOR_EDEFAULT;

	/**
	 * The flag representing whether the Predecessor attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PREDECESSOR_ESETFLAG = 1 << 9;

	/**
	 * The default value of the '{@link #getMergePredecessor() <em>MergePredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID MERGE_PREDECESSOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getMergePredecessor() <em>MergePredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID mergePredecessor = MERGE_PREDECESSOR_EDEFAULT;

	/**
	 * The flag representing whether the MergePredecessor attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MERGE_PREDECESSOR_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #getWorkingCopyPredecessor() <em>WorkingCopyPredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID WORKING_COPY_PREDECESSOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getWorkingCopyPredecessor() <em>WorkingCopyPredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID workingCopyPredecessor = WORKING_COPY_PREDECESSOR_EDEFAULT;

	/**
	 * The flag representing whether the WorkingCopyPredecessor attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int WORKING_COPY_PREDECESSOR_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getWorkingCopyMergePredecessor() <em>WorkingCopyMergePredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID WORKING_COPY_MERGE_PREDECESSOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getWorkingCopyMergePredecessor() <em>WorkingCopyMergePredecessor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID workingCopyMergePredecessor = WORKING_COPY_MERGE_PREDECESSOR_EDEFAULT;

	/**
	 * The flag representing whether the WorkingCopyMergePredecessor attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int WORKING_COPY_MERGE_PREDECESSOR_ESETFLAG = 1 << 12;

	/**
	 * @generated
	 */
	protected AuditableImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.AUDITABLE;
	}

	/**
	 * @generated
	 */
	public UUID getPredecessor() {
		return predecessor;
	}

	/**
	 * @generated
	 */
	public void setPredecessor(UUID newPredecessor) {
		UUID oldPredecessor = predecessor;
		predecessor = newPredecessor;
		boolean oldPredecessorESet = (ALL_FLAGS & PREDECESSOR_ESETFLAG) != 0;
		ALL_FLAGS |= PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 16 + EOFFSET_CORRECTION, oldPredecessor, predecessor, !oldPredecessorESet));
	}

	/**
	 * @generated
	 */
	public void unsetPredecessor() {
		UUID oldPredecessor = predecessor;
		boolean oldPredecessorESet = (ALL_FLAGS & PREDECESSOR_ESETFLAG) != 0;
		predecessor = PREDECESSOR_EDEFAULT;
		ALL_FLAGS &= ~PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 16 + EOFFSET_CORRECTION, oldPredecessor, PREDECESSOR_EDEFAULT, oldPredecessorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPredecessor() {
		return (ALL_FLAGS & PREDECESSOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public UUID getMergePredecessor() {
		return mergePredecessor;
	}

	/**
	 * @generated
	 */
	public void setMergePredecessor(UUID newMergePredecessor) {
		UUID oldMergePredecessor = mergePredecessor;
		mergePredecessor = newMergePredecessor;
		boolean oldMergePredecessorESet = (ALL_FLAGS & MERGE_PREDECESSOR_ESETFLAG) != 0;
		ALL_FLAGS |= MERGE_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldMergePredecessor, mergePredecessor, !oldMergePredecessorESet));
	}

	/**
	 * @generated
	 */
	public void unsetMergePredecessor() {
		UUID oldMergePredecessor = mergePredecessor;
		boolean oldMergePredecessorESet = (ALL_FLAGS & MERGE_PREDECESSOR_ESETFLAG) != 0;
		mergePredecessor = MERGE_PREDECESSOR_EDEFAULT;
		ALL_FLAGS &= ~MERGE_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldMergePredecessor, MERGE_PREDECESSOR_EDEFAULT, oldMergePredecessorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMergePredecessor() {
		return (ALL_FLAGS & MERGE_PREDECESSOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public UUID getWorkingCopyPredecessor() {
		return workingCopyPredecessor;
	}

	/**
	 * @generated
	 */
	public void setWorkingCopyPredecessor(UUID newWorkingCopyPredecessor) {
		UUID oldWorkingCopyPredecessor = workingCopyPredecessor;
		workingCopyPredecessor = newWorkingCopyPredecessor;
		boolean oldWorkingCopyPredecessorESet = (ALL_FLAGS & WORKING_COPY_PREDECESSOR_ESETFLAG) != 0;
		ALL_FLAGS |= WORKING_COPY_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldWorkingCopyPredecessor, workingCopyPredecessor, !oldWorkingCopyPredecessorESet));
	}

	/**
	 * @generated
	 */
	public void unsetWorkingCopyPredecessor() {
		UUID oldWorkingCopyPredecessor = workingCopyPredecessor;
		boolean oldWorkingCopyPredecessorESet = (ALL_FLAGS & WORKING_COPY_PREDECESSOR_ESETFLAG) != 0;
		workingCopyPredecessor = WORKING_COPY_PREDECESSOR_EDEFAULT;
		ALL_FLAGS &= ~WORKING_COPY_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldWorkingCopyPredecessor, WORKING_COPY_PREDECESSOR_EDEFAULT, oldWorkingCopyPredecessorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetWorkingCopyPredecessor() {
		return (ALL_FLAGS & WORKING_COPY_PREDECESSOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public UUID getWorkingCopyMergePredecessor() {
		return workingCopyMergePredecessor;
	}

	/**
	 * @generated
	 */
	public void setWorkingCopyMergePredecessor(UUID newWorkingCopyMergePredecessor) {
		UUID oldWorkingCopyMergePredecessor = workingCopyMergePredecessor;
		workingCopyMergePredecessor = newWorkingCopyMergePredecessor;
		boolean oldWorkingCopyMergePredecessorESet = (ALL_FLAGS & WORKING_COPY_MERGE_PREDECESSOR_ESETFLAG) != 0;
		ALL_FLAGS |= WORKING_COPY_MERGE_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldWorkingCopyMergePredecessor, workingCopyMergePredecessor, !oldWorkingCopyMergePredecessorESet));
	}

	/**
	 * @generated
	 */
	public void unsetWorkingCopyMergePredecessor() {
		UUID oldWorkingCopyMergePredecessor = workingCopyMergePredecessor;
		boolean oldWorkingCopyMergePredecessorESet = (ALL_FLAGS & WORKING_COPY_MERGE_PREDECESSOR_ESETFLAG) != 0;
		workingCopyMergePredecessor = WORKING_COPY_MERGE_PREDECESSOR_EDEFAULT;
		ALL_FLAGS &= ~WORKING_COPY_MERGE_PREDECESSOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldWorkingCopyMergePredecessor, WORKING_COPY_MERGE_PREDECESSOR_EDEFAULT, oldWorkingCopyMergePredecessorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetWorkingCopyMergePredecessor() {
		return (ALL_FLAGS & WORKING_COPY_MERGE_PREDECESSOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 16:
				return getPredecessor();
			case 17:
				return getMergePredecessor();
			case 18:
				return getWorkingCopyPredecessor();
			case 19:
				return getWorkingCopyMergePredecessor();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 16:
				setPredecessor((UUID)newValue);
				return;
			case 17:
				setMergePredecessor((UUID)newValue);
				return;
			case 18:
				setWorkingCopyPredecessor((UUID)newValue);
				return;
			case 19:
				setWorkingCopyMergePredecessor((UUID)newValue);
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
			case 16:
				unsetPredecessor();
				return;
			case 17:
				unsetMergePredecessor();
				return;
			case 18:
				unsetWorkingCopyPredecessor();
				return;
			case 19:
				unsetWorkingCopyMergePredecessor();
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
			case 16:
				return isSetPredecessor();
			case 17:
				return isSetMergePredecessor();
			case 18:
				return isSetWorkingCopyPredecessor();
			case 19:
				return isSetWorkingCopyMergePredecessor();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == AuditableHandle.class) {
			return -1;
		}
		if (baseClass == IAuditable.class) {
			return -1;
		}
		if (baseClass == Auditable.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 16: return 16 + EOFFSET_CORRECTION;
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
				case 19: return 19 + EOFFSET_CORRECTION;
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
		result.append(" (predecessor: ");
		if ((ALL_FLAGS & PREDECESSOR_ESETFLAG) != 0) result.append(predecessor); else result.append("<unset>");
		result.append(", mergePredecessor: ");
		if ((ALL_FLAGS & MERGE_PREDECESSOR_ESETFLAG) != 0) result.append(mergePredecessor); else result.append("<unset>");
		result.append(", workingCopyPredecessor: ");
		if ((ALL_FLAGS & WORKING_COPY_PREDECESSOR_ESETFLAG) != 0) result.append(workingCopyPredecessor); else result.append("<unset>");
		result.append(", workingCopyMergePredecessor: ");
		if ((ALL_FLAGS & WORKING_COPY_MERGE_PREDECESSOR_ESETFLAG) != 0) result.append(workingCopyMergePredecessor); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * An auditable is new while its working copy derives from no stored state.
	 * @generated NOT
	 */
	@Override
	public boolean isNewItem() {
		return getWorkingCopyPredecessor() == null;
	}

	/**
	 * @generated NOT
	 */
	public IAuditableHandle getPredecessorState() {
		return getPredecessor() == null ? null : (IAuditableHandle)getItemType().createItemHandle(getItemId(), getPredecessor());
	}

	/**
	 * @generated NOT
	 */
	public IAuditableHandle getMergePredecessorState() {
		return getMergePredecessor() == null ? null : (IAuditableHandle)getItemType().createItemHandle(getItemId(), getMergePredecessor());
	}

	/**
	 * @generated NOT
	 */
	@Override
	protected void initWorkingCopy(ItemImpl original) {
		setWorkingCopyPredecessor(original.getStateId());
		setWorkingCopyMergePredecessor(null);
	}
} //AuditableImpl
