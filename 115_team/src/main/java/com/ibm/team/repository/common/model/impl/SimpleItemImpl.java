package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>SimpleItem</b></em>'.
 * @generated
 */
public abstract class SimpleItemImpl extends ManagedItemImpl implements SimpleItem {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.SIMPLE_ITEM.getFeatureID(RepositoryPackage.Literals.SIMPLE_ITEM__PREDECESSOR) - 16;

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
	 * @generated
	 */
	protected SimpleItemImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.SIMPLE_ITEM;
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
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 16:
				return getPredecessor();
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
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == SimpleItemHandle.class) {
			return -1;
		}
		if (baseClass == ISimpleItem.class) {
			return -1;
		}
		if (baseClass == SimpleItem.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 16: return 16 + EOFFSET_CORRECTION;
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
		result.append(')');
		return result.toString();
	}

	/**
	 * A simple item with no predecessor has never been stored.
	 * @generated NOT
	 */
	@Override
	public boolean isNewItem() {
		return getPredecessor() == null;
	}

	/**
	 * @generated NOT
	 */
	public boolean isInitialState() {
		return getPredecessor() == null;
	}

	/**
	 * @generated NOT
	 */
	@Override
	protected void initWorkingCopy(ItemImpl original) {
		setPredecessor(original.getStateId());
	}
} //SimpleItemImpl
