package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.ItemKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ItemTableMap</b></em>'.
 * @generated
 */
public class ItemTableMapImpl extends TableMapImpl implements ItemTableMap {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.ITEM_TABLE_MAP.getFeatureID(RdbmapPackage.Literals.ITEM_TABLE_MAP__ITEM_CLASS) - 6;

	/**
	 * The cached value of the '{@link #getItemClass() <em>ItemClass</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EClass itemClass;

	/**
	 * The flag representing whether the ItemClass reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ITEM_CLASS_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final ItemKind KIND_EDEFAULT = ItemKind.AUDITABLE_LITERAL;

	/**
	 * The cached value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected ItemKind kind = KIND_EDEFAULT;

	/**
	 * The flag representing whether the Kind attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int KIND_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected ItemTableMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.ITEM_TABLE_MAP;
	}

	/**
	 * @generated
	 */
	public EClass getItemClass() {
		if (itemClass != null && ((EObject)itemClass).eIsProxy()) {
			InternalEObject oldItemClass = (InternalEObject)itemClass;
			itemClass = (EClass)eResolveProxy(oldItemClass);
			if (itemClass != oldItemClass) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 6 + EOFFSET_CORRECTION, oldItemClass, itemClass));
			}
		}
		return itemClass;
	}

	/**
	 * @generated
	 */
	public EClass basicGetItemClass() {
		return itemClass;
	}

	/**
	 * @generated
	 */
	public void setItemClass(EClass newItemClass) {
		EClass oldItemClass = itemClass;
		itemClass = newItemClass;
		boolean oldItemClassESet = (ALL_FLAGS & ITEM_CLASS_ESETFLAG) != 0;
		ALL_FLAGS |= ITEM_CLASS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldItemClass, itemClass, !oldItemClassESet));
	}

	/**
	 * @generated
	 */
	public void unsetItemClass() {
		EClass oldItemClass = itemClass;
		boolean oldItemClassESet = (ALL_FLAGS & ITEM_CLASS_ESETFLAG) != 0;
		itemClass = null;
		ALL_FLAGS &= ~ITEM_CLASS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldItemClass, null, oldItemClassESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetItemClass() {
		return (ALL_FLAGS & ITEM_CLASS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public ItemKind getKind() {
		return kind;
	}

	/**
	 * @generated
	 */
	public void setKind(ItemKind newKind) {
		ItemKind oldKind = kind;
		kind = newKind == null ? KIND_EDEFAULT : newKind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		ALL_FLAGS |= KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldKind, kind, !oldKindESet));
	}

	/**
	 * @generated
	 */
	public void unsetKind() {
		ItemKind oldKind = kind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		kind = KIND_EDEFAULT;
		ALL_FLAGS &= ~KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldKind, KIND_EDEFAULT, oldKindESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetKind() {
		return (ALL_FLAGS & KIND_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 6:
				if (resolve) return getItemClass();
				return basicGetItemClass();
			case 7:
				return getKind();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 6:
				setItemClass((EClass)newValue);
				return;
			case 7:
				setKind((ItemKind)newValue);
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
			case 6:
				unsetItemClass();
				return;
			case 7:
				unsetKind();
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
			case 6:
				return isSetItemClass();
			case 7:
				return isSetKind();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ItemTableMap.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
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
		result.append(" (kind: ");
		if ((ALL_FLAGS & KIND_ESETFLAG) != 0) result.append(kind); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public EClass getTopLevelEClass() {
		return getItemClass();
	}

	/**
	 * Whether subclasses of the item class share this table.
	 * @generated NOT
	 */
	public boolean isInheritanceHierarchy() {
		return !getSubclassContributions().isEmpty();
	}

	/**
	 * Adds the child tables of the features that the given subclass contributes.
	 * @generated NOT
	 */
	public void collectSubclassChildTables(List result, EClass subClass) {
		for (Object s : getSubclassContributions()) {
			SubclassContributionMap contribution = (SubclassContributionMap)s;
			if (contribution.getSubClass() == subClass) collectChildTables(contribution, result);
		}
	}

	/**
	 * @generated NOT
	 */
	public String computeFeaturePath() {
		return getItemClass() == null ? "" : getItemClass().getName(); //$NON-NLS-1$
	}
} //ItemTableMapImpl
