package com.ibm.team.repository.migration.internal.export.impl;

import com.ibm.team.repository.migration.internal.export.ExportPackage;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>ExportedItem</b></em>'.
 * @generated
 */
public class ExportedItemImpl extends EObjectImpl implements ExportedItem {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = ExportPackage.Literals.EXPORTED_ITEM.getFeatureID(ExportPackage.Literals.EXPORTED_ITEM__ITEM) - 0;

	/**
	 * The cached value of the '{@link #getItem() <em>Item</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EObject item;

	/**
	 * The flag representing whether the Item reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ITEM_ESETFLAG = 1 << 0;

	/**
	 * @generated
	 */
	protected ExportedItemImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ExportPackage.Literals.EXPORTED_ITEM;
	}

	/**
	 * @generated
	 */
	public EObject getItem() {
		return item;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetItem(EObject newItem, NotificationChain msgs) {
		EObject oldItem = item;
		item = newItem;
		boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
		ALL_FLAGS |= ITEM_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldItem, newItem, !oldItemESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setItem(EObject newItem) {
		if (newItem != item) {
			NotificationChain msgs = null;
			if (item != null)
				msgs = ((InternalEObject)item).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (0 + EOFFSET_CORRECTION), null, msgs);
			if (newItem != null)
				msgs = ((InternalEObject)newItem).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (0 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetItem(newItem, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
			ALL_FLAGS |= ITEM_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, newItem, newItem, !oldItemESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetItem(NotificationChain msgs) {
		EObject oldItem = item;
		item = null;
		boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
		ALL_FLAGS &= ~ITEM_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldItem, null, oldItemESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetItem() {
		if (item != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)item).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (0 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetItem(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
			ALL_FLAGS &= ~ITEM_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, null, null, oldItemESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetItem() {
		return (ALL_FLAGS & ITEM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return basicUnsetItem(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getItem();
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
				setItem((EObject)newValue);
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
				unsetItem();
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
				return isSetItem();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ExportedItem.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ExportedItemImpl
