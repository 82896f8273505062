package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Table</b></em>'.
 * @generated
 */
public class TableImpl extends DbElementImpl implements Table {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbPackage.Literals.TABLE.getFeatureID(RdbPackage.Literals.TABLE__COLUMNS) - 2;

	/**
	 * The cached value of the '{@link #getColumns() <em>Columns</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<Column> columns;

	/**
	 * The cached value of the '{@link #getPrimaryKey() <em>PrimaryKey</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Key primaryKey;

	/**
	 * The flag representing whether the PrimaryKey reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PRIMARY_KEY_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getIndices() <em>Indices</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<Index> indices;

	/**
	 * @generated
	 */
	protected TableImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbPackage.Literals.TABLE;
	}

	/**
	 * @generated
	 */
	public EList<Column> getColumns() {
		if (columns == null) {
			columns = new EObjectContainmentEList.Unsettable<Column>(Column.class, this, 2 + EOFFSET_CORRECTION);
		}
		return columns;
	}

	/**
	 * @generated
	 */
	public void unsetColumns() {
		if (columns != null) ((InternalEList.Unsettable)columns).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetColumns() {
		return columns != null && ((InternalEList.Unsettable)columns).isSet();
	}

	/**
	 * @generated
	 */
	public Key getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetPrimaryKey(Key newPrimaryKey, NotificationChain msgs) {
		Key oldPrimaryKey = primaryKey;
		primaryKey = newPrimaryKey;
		boolean oldPrimaryKeyESet = (ALL_FLAGS & PRIMARY_KEY_ESETFLAG) != 0;
		ALL_FLAGS |= PRIMARY_KEY_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldPrimaryKey, newPrimaryKey, !oldPrimaryKeyESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setPrimaryKey(Key newPrimaryKey) {
		if (newPrimaryKey != primaryKey) {
			NotificationChain msgs = null;
			if (primaryKey != null)
				msgs = ((InternalEObject)primaryKey).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			if (newPrimaryKey != null)
				msgs = ((InternalEObject)newPrimaryKey).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetPrimaryKey(newPrimaryKey, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldPrimaryKeyESet = (ALL_FLAGS & PRIMARY_KEY_ESETFLAG) != 0;
			ALL_FLAGS |= PRIMARY_KEY_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, newPrimaryKey, newPrimaryKey, !oldPrimaryKeyESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetPrimaryKey(NotificationChain msgs) {
		Key oldPrimaryKey = primaryKey;
		primaryKey = null;
		boolean oldPrimaryKeyESet = (ALL_FLAGS & PRIMARY_KEY_ESETFLAG) != 0;
		ALL_FLAGS &= ~PRIMARY_KEY_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldPrimaryKey, null, oldPrimaryKeyESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetPrimaryKey() {
		if (primaryKey != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)primaryKey).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetPrimaryKey(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldPrimaryKeyESet = (ALL_FLAGS & PRIMARY_KEY_ESETFLAG) != 0;
			ALL_FLAGS &= ~PRIMARY_KEY_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, null, null, oldPrimaryKeyESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetPrimaryKey() {
		return (ALL_FLAGS & PRIMARY_KEY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public EList<Index> getIndices() {
		if (indices == null) {
			indices = new EObjectContainmentEList.Unsettable<Index>(Index.class, this, 4 + EOFFSET_CORRECTION);
		}
		return indices;
	}

	/**
	 * @generated
	 */
	public void unsetIndices() {
		if (indices != null) ((InternalEList.Unsettable)indices).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetIndices() {
		return indices != null && ((InternalEList.Unsettable)indices).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				return ((InternalEList)getColumns()).basicRemove(otherEnd, msgs);
			case 3:
				return basicUnsetPrimaryKey(msgs);
			case 4:
				return ((InternalEList)getIndices()).basicRemove(otherEnd, msgs);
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
				return getColumns();
			case 3:
				return getPrimaryKey();
			case 4:
				return getIndices();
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
				getColumns().clear();
				getColumns().addAll((Collection)newValue);
				return;
			case 3:
				setPrimaryKey((Key)newValue);
				return;
			case 4:
				getIndices().clear();
				getIndices().addAll((Collection)newValue);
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
				unsetColumns();
				return;
			case 3:
				unsetPrimaryKey();
				return;
			case 4:
				unsetIndices();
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
				return isSetColumns();
			case 3:
				return isSetPrimaryKey();
			case 4:
				return isSetIndices();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Table.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * The schema that holds this table.
	 * @generated NOT
	 */
	public Schema getSchema() {
		return eContainer() instanceof Schema ? (Schema)eContainer() : null;
	}

	/**
	 * The table name qualified with its schema's name, when the schema has one.
	 * @generated NOT
	 */
	public String getQualifiedName() {
		Schema schema = getSchema();
		if (schema == null || schema.getDbName() == null || schema.getDbName().length() == 0) return getDbName();
		return schema.getDbName() + '.' + getDbName();
	}

	/**
	 * Returns the column with the given logical name, or null.
	 * @generated NOT
	 */
	public Column findColumn(String logicalName) {
		for (Object c : getColumns()) {
			Column column = (Column)c;
			if (logicalName.equals(column.getLogicalName())) return column;
		}
		return null;
	}

	/**
	 * Returns the database name of the column with the given logical name.
	 * @generated NOT
	 */
	public String getColumnName(String logicalName) {
		Column column = findColumn(logicalName);
		if (column == null) throw new IllegalArgumentException("No column " + logicalName + " in table " + getLogicalName()); //$NON-NLS-1$ //$NON-NLS-2$
		return column.getDbName();
	}
} //TableImpl
