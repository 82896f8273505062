package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.Relationship;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import java.util.Locale;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>MultivaluedFeatureMap</b></em>'.
 * @generated
 */
public class MultivaluedFeatureMapImpl extends FeatureMapImpl implements MultivaluedFeatureMap {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.MULTIVALUED_FEATURE_MAP.getFeatureID(RdbmapPackage.Literals.MULTIVALUED_FEATURE_MAP__CHILD_TABLE_MAP) - 4;

	/**
	 * The cached value of the '{@link #getChildTableMap() <em>ChildTableMap</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ChildTableMap childTableMap;

	/**
	 * The flag representing whether the ChildTableMap reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHILD_TABLE_MAP_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getOwningRelationship() <em>OwningRelationship</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Relationship owningRelationship;

	/**
	 * The flag representing whether the OwningRelationship reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int OWNING_RELATIONSHIP_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected MultivaluedFeatureMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.MULTIVALUED_FEATURE_MAP;
	}

	/**
	 * @generated
	 */
	public ChildTableMap getChildTableMap() {
		return childTableMap;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetChildTableMap(ChildTableMap newChildTableMap, NotificationChain msgs) {
		ChildTableMap oldChildTableMap = childTableMap;
		childTableMap = newChildTableMap;
		boolean oldChildTableMapESet = (ALL_FLAGS & CHILD_TABLE_MAP_ESETFLAG) != 0;
		ALL_FLAGS |= CHILD_TABLE_MAP_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldChildTableMap, newChildTableMap, !oldChildTableMapESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setChildTableMap(ChildTableMap newChildTableMap) {
		if (newChildTableMap != childTableMap) {
			NotificationChain msgs = null;
			if (childTableMap != null)
				msgs = ((InternalEObject)childTableMap).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			if (newChildTableMap != null)
				msgs = ((InternalEObject)newChildTableMap).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetChildTableMap(newChildTableMap, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldChildTableMapESet = (ALL_FLAGS & CHILD_TABLE_MAP_ESETFLAG) != 0;
			ALL_FLAGS |= CHILD_TABLE_MAP_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, newChildTableMap, newChildTableMap, !oldChildTableMapESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetChildTableMap(NotificationChain msgs) {
		ChildTableMap oldChildTableMap = childTableMap;
		childTableMap = null;
		boolean oldChildTableMapESet = (ALL_FLAGS & CHILD_TABLE_MAP_ESETFLAG) != 0;
		ALL_FLAGS &= ~CHILD_TABLE_MAP_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldChildTableMap, null, oldChildTableMapESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetChildTableMap() {
		if (childTableMap != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)childTableMap).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetChildTableMap(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldChildTableMapESet = (ALL_FLAGS & CHILD_TABLE_MAP_ESETFLAG) != 0;
			ALL_FLAGS &= ~CHILD_TABLE_MAP_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, null, null, oldChildTableMapESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetChildTableMap() {
		return (ALL_FLAGS & CHILD_TABLE_MAP_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Relationship getOwningRelationship() {
		return owningRelationship;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetOwningRelationship(Relationship newOwningRelationship, NotificationChain msgs) {
		Relationship oldOwningRelationship = owningRelationship;
		owningRelationship = newOwningRelationship;
		boolean oldOwningRelationshipESet = (ALL_FLAGS & OWNING_RELATIONSHIP_ESETFLAG) != 0;
		ALL_FLAGS |= OWNING_RELATIONSHIP_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldOwningRelationship, newOwningRelationship, !oldOwningRelationshipESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setOwningRelationship(Relationship newOwningRelationship) {
		if (newOwningRelationship != owningRelationship) {
			NotificationChain msgs = null;
			if (owningRelationship != null)
				msgs = ((InternalEObject)owningRelationship).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (5 + EOFFSET_CORRECTION), null, msgs);
			if (newOwningRelationship != null)
				msgs = ((InternalEObject)newOwningRelationship).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (5 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetOwningRelationship(newOwningRelationship, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldOwningRelationshipESet = (ALL_FLAGS & OWNING_RELATIONSHIP_ESETFLAG) != 0;
			ALL_FLAGS |= OWNING_RELATIONSHIP_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, newOwningRelationship, newOwningRelationship, !oldOwningRelationshipESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetOwningRelationship(NotificationChain msgs) {
		Relationship oldOwningRelationship = owningRelationship;
		owningRelationship = null;
		boolean oldOwningRelationshipESet = (ALL_FLAGS & OWNING_RELATIONSHIP_ESETFLAG) != 0;
		ALL_FLAGS &= ~OWNING_RELATIONSHIP_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldOwningRelationship, null, oldOwningRelationshipESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetOwningRelationship() {
		if (owningRelationship != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)owningRelationship).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (5 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetOwningRelationship(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldOwningRelationshipESet = (ALL_FLAGS & OWNING_RELATIONSHIP_ESETFLAG) != 0;
			ALL_FLAGS &= ~OWNING_RELATIONSHIP_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, null, null, oldOwningRelationshipESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetOwningRelationship() {
		return (ALL_FLAGS & OWNING_RELATIONSHIP_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 4:
				return basicUnsetChildTableMap(msgs);
			case 5:
				return basicUnsetOwningRelationship(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 4:
				return getChildTableMap();
			case 5:
				return getOwningRelationship();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 4:
				setChildTableMap((ChildTableMap)newValue);
				return;
			case 5:
				setOwningRelationship((Relationship)newValue);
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
			case 4:
				unsetChildTableMap();
				return;
			case 5:
				unsetOwningRelationship();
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
			case 4:
				return isSetChildTableMap();
			case 5:
				return isSetOwningRelationship();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == MultivaluedFeatureMap.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * The elements of a multi-valued feature live in the child table.
	 * @generated NOT
	 */
	@Override
	public TableMap getTableMap() {
		return getChildTableMap();
	}

	/**
	 * The column of the owning table that names this collection, for configuration aware items:
	 * the collection id column added for this feature.
	 * @generated NOT
	 */
	public ColumnMap getCollectionIdColumn() {
		AbstractORMap parent = getParent();
		TableMap owner = parent == null ? null : parent.getTableMap();
		if (owner == null) return null;
		String name = getFeature().getName();
		if (parent instanceof SubclassContributionMap) {
			String sub = ((SubclassContributionMap)parent).getSubClass().getName();
			name = sub + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
		} else if (parent instanceof FeatureMap) {
			name = ((FeatureMap)parent).getFeature().getName() + '.' + name;
		}
		for (Object c : owner.getColumnMaps()) {
			ColumnMap map = (ColumnMap)c;
			if (map.getKind() != null && map.getKind().getValue() == ColumnKind.CHILD_COLLECTION_ID
					&& map.getColumn() != null && name.equals(map.getColumn().getLogicalName())) {
				return map;
			}
		}
		return null;
	}

	/** @generated NOT */
	public ColumnMap getPositionColumn() {
		return getChildTableMap() == null ? null : getChildTableMap().getPositionColumn();
	}
} //MultivaluedFeatureMapImpl
