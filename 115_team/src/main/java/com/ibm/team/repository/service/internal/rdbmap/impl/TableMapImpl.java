package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>TableMap</b></em>'.
 * @generated
 */
public abstract class TableMapImpl extends AbstractORMapImpl implements TableMap {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.TABLE_MAP.getFeatureID(RdbmapPackage.Literals.TABLE_MAP__TABLE) - 2;

	/**
	 * The cached value of the '{@link #getTable() <em>Table</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Table table;

	/**
	 * The flag representing whether the Table reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TABLE_ESETFLAG = 1 << 0;

	/**
	 * The cached value of the '{@link #getVersionTable() <em>VersionTable</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Table versionTable;

	/**
	 * The flag representing whether the VersionTable reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VERSION_TABLE_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getDepth() <em>Depth</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int DEPTH_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getDepth() <em>Depth</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int depth = DEPTH_EDEFAULT;

	/**
	 * The flag representing whether the Depth attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DEPTH_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getSubclassContributions() <em>SubclassContributions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<SubclassContributionMap> subclassContributions;

	/**
	 * @generated
	 */
	protected TableMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.TABLE_MAP;
	}

	/**
	 * @generated
	 */
	public Table getTable() {
		if (table != null && ((EObject)table).eIsProxy()) {
			InternalEObject oldTable = (InternalEObject)table;
			table = (Table)eResolveProxy(oldTable);
			if (table != oldTable) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2 + EOFFSET_CORRECTION, oldTable, table));
			}
		}
		return table;
	}

	/**
	 * @generated
	 */
	public Table basicGetTable() {
		return table;
	}

	/**
	 * @generated
	 */
	public void setTable(Table newTable) {
		Table oldTable = table;
		table = newTable;
		boolean oldTableESet = (ALL_FLAGS & TABLE_ESETFLAG) != 0;
		ALL_FLAGS |= TABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldTable, table, !oldTableESet));
	}

	/**
	 * @generated
	 */
	public void unsetTable() {
		Table oldTable = table;
		boolean oldTableESet = (ALL_FLAGS & TABLE_ESETFLAG) != 0;
		table = null;
		ALL_FLAGS &= ~TABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldTable, null, oldTableESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTable() {
		return (ALL_FLAGS & TABLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Table getVersionTable() {
		if (versionTable != null && ((EObject)versionTable).eIsProxy()) {
			InternalEObject oldVersionTable = (InternalEObject)versionTable;
			versionTable = (Table)eResolveProxy(oldVersionTable);
			if (versionTable != oldVersionTable) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 3 + EOFFSET_CORRECTION, oldVersionTable, versionTable));
			}
		}
		return versionTable;
	}

	/**
	 * @generated
	 */
	public Table basicGetVersionTable() {
		return versionTable;
	}

	/**
	 * @generated
	 */
	public void setVersionTable(Table newVersionTable) {
		Table oldVersionTable = versionTable;
		versionTable = newVersionTable;
		boolean oldVersionTableESet = (ALL_FLAGS & VERSION_TABLE_ESETFLAG) != 0;
		ALL_FLAGS |= VERSION_TABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldVersionTable, versionTable, !oldVersionTableESet));
	}

	/**
	 * @generated
	 */
	public void unsetVersionTable() {
		Table oldVersionTable = versionTable;
		boolean oldVersionTableESet = (ALL_FLAGS & VERSION_TABLE_ESETFLAG) != 0;
		versionTable = null;
		ALL_FLAGS &= ~VERSION_TABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldVersionTable, null, oldVersionTableESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVersionTable() {
		return (ALL_FLAGS & VERSION_TABLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * @generated
	 */
	public void setDepth(int newDepth) {
		int oldDepth = depth;
		depth = newDepth;
		boolean oldDepthESet = (ALL_FLAGS & DEPTH_ESETFLAG) != 0;
		ALL_FLAGS |= DEPTH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldDepth, depth, !oldDepthESet));
	}

	/**
	 * @generated
	 */
	public void unsetDepth() {
		int oldDepth = depth;
		boolean oldDepthESet = (ALL_FLAGS & DEPTH_ESETFLAG) != 0;
		depth = DEPTH_EDEFAULT;
		ALL_FLAGS &= ~DEPTH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldDepth, DEPTH_EDEFAULT, oldDepthESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDepth() {
		return (ALL_FLAGS & DEPTH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public EList<SubclassContributionMap> getSubclassContributions() {
		if (subclassContributions == null) {
			subclassContributions = new EObjectContainmentEList.Unsettable<SubclassContributionMap>(SubclassContributionMap.class, this, 5 + EOFFSET_CORRECTION);
		}
		return subclassContributions;
	}

	/**
	 * @generated
	 */
	public void unsetSubclassContributions() {
		if (subclassContributions != null) ((InternalEList.Unsettable)subclassContributions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetSubclassContributions() {
		return subclassContributions != null && ((InternalEList.Unsettable)subclassContributions).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return ((InternalEList)getSubclassContributions()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				if (resolve) return getTable();
				return basicGetTable();
			case 3:
				if (resolve) return getVersionTable();
				return basicGetVersionTable();
			case 4:
				return Integer.valueOf(getDepth());
			case 5:
				return getSubclassContributions();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				setTable((Table)newValue);
				return;
			case 3:
				setVersionTable((Table)newValue);
				return;
			case 4:
				setDepth(((Integer)newValue).intValue());
				return;
			case 5:
				getSubclassContributions().clear();
				getSubclassContributions().addAll((Collection)newValue);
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
			case 2:
				unsetTable();
				return;
			case 3:
				unsetVersionTable();
				return;
			case 4:
				unsetDepth();
				return;
			case 5:
				unsetSubclassContributions();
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
			case 2:
				return isSetTable();
			case 3:
				return isSetVersionTable();
			case 4:
				return isSetDepth();
			case 5:
				return isSetSubclassContributions();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == TableMap.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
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
		result.append(" (depth: ");
		if ((ALL_FLAGS & DEPTH_ESETFLAG) != 0) result.append(depth); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	@Override
	public TableMap getTableMap() {
		return this;
	}

	/**
	 * @generated NOT
	 */
	public String getDbName() {
		return getTable() == null ? null : getTable().getDbName();
	}

	/**
	 * @generated NOT
	 */
	public String getQualifiedName() {
		return getTable() == null ? null : getTable().getQualifiedName();
	}

	/**
	 * @generated NOT
	 */
	public ColumnMap getInheritanceDiscriminatorColumn() {
		return findColumnByKind(ColumnKind.INHERITANCE_DISCRIMINATOR);
	}

	/**
	 * The maps of the columns of the table's primary key, in key order.
	 * @generated NOT
	 */
	public List getPrimaryKeyColumns() {
		List result = new ArrayList();
		if (getTable() == null || getTable().getPrimaryKey() == null) return result;
		for (Object col : getTable().getPrimaryKey().getColumns()) {
			ColumnMap map = findColumnMap(this, (Column)col);
			if (map != null) result.add(map);
		}
		return result;
	}

	/**
	 * @generated NOT
	 */
	private static ColumnMap findColumnMap(AbstractORMap map, Column column) {
		for (Object c : map.getColumnMaps()) {
			if (((ColumnMap)c).getColumn() == column) return (ColumnMap)c;
		}
		for (Object f : map.getFeatureMaps()) {
			FeatureMap featureMap = (FeatureMap)f;
			if (featureMap.getTableMap() != map.getTableMap()) continue;
			ColumnMap found = findColumnMap(featureMap, column);
			if (found != null) return found;
		}
		for (Object s : map instanceof TableMap ? ((TableMap)map).getSubclassContributions() : new ArrayList()) {
			ColumnMap found = findColumnMap((AbstractORMap)s, column);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Whether this is the table of an item class.
	 * @generated NOT
	 */
	public boolean isItem() {
		return this instanceof ItemTableMap;
	}

	/**
	 * Whether this table holds the elements of a helper collection.
	 * @generated NOT
	 */
	public boolean isHelperCollection() {
		return false;
	}

	/**
	 * Adds the child tables below this table, at any depth, to the list.
	 * @generated NOT
	 */
	public void collectAllChildTables(List result) {
		collectChildTables(this, result);
		for (Object s : getSubclassContributions()) collectChildTables((AbstractORMap)s, result);
	}

	/**
	 * @generated NOT
	 */
	protected static void collectChildTables(AbstractORMap map, List result) {
		for (Object f : map.getFeatureMaps()) {
			FeatureMap featureMap = (FeatureMap)f;
			if (featureMap instanceof MultivaluedFeatureMap && ((MultivaluedFeatureMap)featureMap).getChildTableMap() != null) {
				ChildTableMap child = ((MultivaluedFeatureMap)featureMap).getChildTableMap();
				result.add(child);
				child.collectAllChildTables(result);
			}
			collectChildTables(featureMap, result);
		}
	}
} //TableMapImpl
