/*
 * Holds the result of copying one item as an EMF helper object: a status code and a handle to the
 * copied item. Each feature has a typed getter, setter, unset and isSet method, and the generic
 * eGet, eSet, eUnset and eIsSet calls route a global feature ID to them through
 * EOFFSET_CORRECTION. Whether a feature is set is tracked in the ALL_FLAGS bits rather than
 * inferred from its value, so a feature set to its default still counts as set. Changes send EMF
 * notifications when listeners require them, and reading the copied item may swap a proxy for its
 * resolved object.
 */
package com.ibm.team.projectmove.internal.projectmovedto.impl;

import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoPackage;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.impl.HelperImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Item Copy Status</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmovedto.impl.ItemCopyStatusImpl#getCopyStatus <em>Copy Status</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmovedto.impl.ItemCopyStatusImpl#getCopiedItem <em>Copied Item</em>}</li>
 * </ul>
 * </p>
 */
public class ItemCopyStatusImpl extends HelperImpl implements ItemCopyStatus {
	/**
	 * Bit set of explicitly set features; copyStatus uses bit 1 and copiedItem bit 2, as given by
	 * the two ESETFLAG constants.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The default value of the '{@link #getCopyStatus() <em>Copy Status</em>}' attribute.
	 * @see #getCopyStatus()
	 */
	protected static final ItemCopyStatusCode COPY_STATUS_EDEFAULT = ItemCopyStatusCode.ITEM_COPIED_SUCCESSFULLY_LITERAL;

	/**
	 * The cached value of the '{@link #getCopyStatus() <em>Copy Status</em>}' attribute.
	 * @see #getCopyStatus()
	 */
	protected ItemCopyStatusCode copyStatus = COPY_STATUS_EDEFAULT;

	/**
	 * The flag representing whether the Copy Status attribute has been set.
	 */
	protected static final int COPY_STATUS_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getCopiedItem() <em>Copied Item</em>}' reference.
	 * @see #getCopiedItem()
	 */
	protected IItemHandle copiedItem;

	/**
	 * The flag representing whether the Copied Item reference has been set.
	 */
	protected static final int COPIED_ITEM_ESETFLAG = 1 << 2;

    // Shifts feature IDs so that this class's own features map to 1 and 2.
    private static final int EOFFSET_CORRECTION = ProjectmovedtoPackage.Literals.ITEM_COPY_STATUS.getFeatureID(ProjectmovedtoPackage.Literals.ITEM_COPY_STATUS__COPY_STATUS) - 1;

	protected ItemCopyStatusImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProjectmovedtoPackage.Literals.ITEM_COPY_STATUS;
	}

	public ItemCopyStatusCode getCopyStatus() {
		return this.copyStatus;
	}

	public void setCopyStatus(ItemCopyStatusCode newCopyStatus) {
		ItemCopyStatusCode oldCopyStatus = copyStatus;
		// A null argument stores COPY_STATUS_EDEFAULT, so copyStatus is never null, yet the set
		// bit is still raised and isSetCopyStatus then returns true.
		copyStatus = newCopyStatus == null ? COPY_STATUS_EDEFAULT : newCopyStatus;
		boolean oldCopyStatusESet = (ALL_FLAGS & COPY_STATUS_ESETFLAG) != 0;
		ALL_FLAGS |= COPY_STATUS_ESETFLAG;
		// The last argument tells listeners whether the set-state changed, which is true only when
		// the bit was clear before this call.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1+EOFFSET_CORRECTION, oldCopyStatus, copyStatus, !oldCopyStatusESet));
	}

	public void unsetCopyStatus() {
		ItemCopyStatusCode oldCopyStatus = copyStatus;
		boolean oldCopyStatusESet = (ALL_FLAGS & COPY_STATUS_ESETFLAG) != 0;
		// Restores the default value and clears the bit; the notification reports a set-state
		// change only if the feature had been set.
		copyStatus = COPY_STATUS_EDEFAULT;
		ALL_FLAGS &= ~COPY_STATUS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1+EOFFSET_CORRECTION, oldCopyStatus, COPY_STATUS_EDEFAULT, oldCopyStatusESet));
	}

	public boolean isSetCopyStatus() {
		if ((ALL_FLAGS & COPY_STATUS_ESETFLAG) != 0) return true;
		return false;
	}

	public IItemHandle getCopiedItem() {
		// A proxy is resolved on read and the result replaces the cached field, so later reads
		// skip the lookup; a RESOLVE notification goes out only when resolution returned a
		// different object.
		if (copiedItem != null && ((EObject)copiedItem).eIsProxy()) {
			InternalEObject oldCopiedItem = (InternalEObject)copiedItem;
			copiedItem = (IItemHandle)eResolveProxy(oldCopiedItem);
			if (copiedItem != oldCopiedItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2+EOFFSET_CORRECTION, oldCopiedItem, copiedItem));
			}
		}
		return copiedItem;
	}

	/**
	 * Returns the cached reference without resolving it, so the result may still be a proxy; eGet
	 * uses this when resolve is false.
	 */
	public IItemHandle basicGetCopiedItem() {
		return copiedItem;
	}

	public void setCopiedItem(IItemHandle newCopiedItem) {
		IItemHandle oldCopiedItem = copiedItem;
		copiedItem = newCopiedItem;
		boolean oldCopiedItemESet = (ALL_FLAGS & COPIED_ITEM_ESETFLAG) != 0;
		ALL_FLAGS |= COPIED_ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2+EOFFSET_CORRECTION, oldCopiedItem, copiedItem, !oldCopiedItemESet));
	}

	public void unsetCopiedItem() {
		IItemHandle oldCopiedItem = copiedItem;
		boolean oldCopiedItemESet = (ALL_FLAGS & COPIED_ITEM_ESETFLAG) != 0;
		copiedItem = null;
		ALL_FLAGS &= ~COPIED_ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2+EOFFSET_CORRECTION, oldCopiedItem, null, oldCopiedItemESet));
	}

	public boolean isSetCopiedItem() {
		if ((ALL_FLAGS & COPIED_ITEM_ESETFLAG) != 0) return true;
		return false;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Subtracting the offset turns a global feature ID into a local one: if copyStatus had ID
		// 3, the offset would be 2, so ID 3 gives case 1, ID 4 gives case 2, and any other ID
		// falls through to the superclass.
		switch (featureID-EOFFSET_CORRECTION) {
			case 1:
				return getCopyStatus();
			case 2:
				if (resolve) return getCopiedItem();
				return basicGetCopiedItem();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID-EOFFSET_CORRECTION) {
			case 1:
				// A null value passes the cast and is stored as the default status by
				// setCopyStatus; a value of another type throws ClassCastException.
				setCopyStatus((ItemCopyStatusCode)newValue);
				return;
			case 2:
				setCopiedItem((IItemHandle)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID-EOFFSET_CORRECTION) {
			case 1:
				unsetCopyStatus();
				return;
			case 2:
				unsetCopiedItem();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID-EOFFSET_CORRECTION) {
			case 1:
				return isSetCopyStatus();
			case 2:
				return isSetCopiedItem();
		}
		return super.eIsSet(featureID);
	}

	@Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // For IDs relative to the ItemCopyStatus interface, the two own features keep their number
        // and any other ID yields -1; IDs for other base classes are handled by the superclass.
        if (baseClass == ItemCopyStatus.class) {
            switch (baseFeatureID-EOFFSET_CORRECTION) {
                case 1: return 1+EOFFSET_CORRECTION;
                case 2: return 2+EOFFSET_CORRECTION;
                default: return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

	@Override
	public String toString() {
		// Proxies print only the superclass form; otherwise copyStatus is shown when its bit is
		// set, even if it equals the default, and the copied item is not printed.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (copyStatus: ");
		if ((ALL_FLAGS & COPY_STATUS_ESETFLAG) != 0) result.append(copyStatus); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} // ItemCopyStatusImpl
