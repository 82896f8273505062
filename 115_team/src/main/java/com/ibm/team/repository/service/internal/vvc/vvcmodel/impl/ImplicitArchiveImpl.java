package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchiveHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ImplicitArchive</b></em>'.
 * @generated
 */
public class ImplicitArchiveImpl extends SimpleItemImpl implements ImplicitArchive {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = VvcmodelPackage.Literals.IMPLICIT_ARCHIVE.getFeatureID(VvcmodelPackage.Literals.IMPLICIT_ARCHIVE__ARCHIVED_ITEM) - 17;

	/**
	 * The cached value of the '{@link #getArchivedItem() <em>ArchivedItem</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ItemHandle archivedItem;

	/**
	 * The flag representing whether the ArchivedItem reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_ITEM_ESETFLAG = 1 << 0;

	/**
	 * The cached value of the '{@link #getImplicitlyArchivedItems() <em>ImplicitlyArchivedItems</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList implicitlyArchivedItems;

	/**
	 * @generated
	 */
	protected ImplicitArchiveImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.IMPLICIT_ARCHIVE;
	}

	/**
	 * @generated
	 */
	public ItemHandle getArchivedItem() {
		if (archivedItem != null && ((EObject)archivedItem).eIsProxy()) {
			InternalEObject oldArchivedItem = (InternalEObject)archivedItem;
			archivedItem = (ItemHandle)eResolveProxy(oldArchivedItem);
			if (archivedItem != oldArchivedItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 17 + EOFFSET_CORRECTION, oldArchivedItem, archivedItem));
			}
		}
		return archivedItem;
	}

	/**
	 * @generated
	 */
	public ItemHandle basicGetArchivedItem() {
		return archivedItem;
	}

	/**
	 * @generated
	 */
	public void setArchivedItem(ItemHandle newArchivedItem) {
		ItemHandle oldArchivedItem = archivedItem;
		archivedItem = newArchivedItem;
		boolean oldArchivedItemESet = (ALL_FLAGS & ARCHIVED_ITEM_ESETFLAG) != 0;
		ALL_FLAGS |= ARCHIVED_ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldArchivedItem, archivedItem, !oldArchivedItemESet));
	}

	/**
	 * @generated
	 */
	public void unsetArchivedItem() {
		ItemHandle oldArchivedItem = archivedItem;
		boolean oldArchivedItemESet = (ALL_FLAGS & ARCHIVED_ITEM_ESETFLAG) != 0;
		archivedItem = null;
		ALL_FLAGS &= ~ARCHIVED_ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldArchivedItem, null, oldArchivedItemESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetArchivedItem() {
		return (ALL_FLAGS & ARCHIVED_ITEM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getImplicitlyArchivedItems() {
		if (implicitlyArchivedItems == null) {
			implicitlyArchivedItems = new EObjectResolvingEList.Unsettable(ItemHandle.class, this, 18 + EOFFSET_CORRECTION);
		}
		return implicitlyArchivedItems;
	}

	/**
	 * @generated
	 */
	public void unsetImplicitlyArchivedItems() {
		if (implicitlyArchivedItems != null) ((InternalEList.Unsettable)implicitlyArchivedItems).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetImplicitlyArchivedItems() {
		return implicitlyArchivedItems != null && ((InternalEList.Unsettable)implicitlyArchivedItems).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				if (resolve) return getArchivedItem();
				return basicGetArchivedItem();
			case 18:
				return getImplicitlyArchivedItems();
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
				setArchivedItem((ItemHandle)newValue);
				return;
			case 18:
				getImplicitlyArchivedItems().clear();
				getImplicitlyArchivedItems().addAll((Collection)newValue);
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
				unsetArchivedItem();
				return;
			case 18:
				unsetImplicitlyArchivedItems();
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
				return isSetArchivedItem();
			case 18:
				return isSetImplicitlyArchivedItems();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ImplicitArchiveHandle.class) {
			return -1;
		}
		if (baseClass == ImplicitArchive.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ImplicitArchiveImpl
