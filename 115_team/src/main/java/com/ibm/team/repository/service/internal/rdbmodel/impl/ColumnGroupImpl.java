package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.ColumnGroup;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ColumnGroup</b></em>'.
 * @generated
 */
public abstract class ColumnGroupImpl extends DbElementImpl implements ColumnGroup {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbPackage.Literals.COLUMN_GROUP.getFeatureID(RdbPackage.Literals.COLUMN_GROUP__COLUMNS) - 2;

	/**
	 * The cached value of the '{@link #getColumns() <em>Columns</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<Column> columns;

	/**
	 * @generated
	 */
	protected ColumnGroupImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbPackage.Literals.COLUMN_GROUP;
	}

	/**
	 * @generated
	 */
	public EList<Column> getColumns() {
		if (columns == null) {
			columns = new EObjectResolvingEList.Unsettable<Column>(Column.class, this, 2 + EOFFSET_CORRECTION);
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
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				return getColumns();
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
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ColumnGroup.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 2: return 2 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * The table this key or index belongs to.
	 * @generated NOT
	 */
	public Table getTable() {
		return eContainer() instanceof Table ? (Table)eContainer() : null;
	}

	/**
	 * Whether the columns of this group lead the other's columns in the same order, so that the
	 * other's index also serves this one.
	 * @generated NOT
	 */
	public boolean isSubsetOf(ColumnGroup other) {
		List mine = getColumns();
		List theirs = other.getColumns();
		if (mine.size() > theirs.size()) return false;
		for (int i = 0; i < mine.size(); i++) {
			if (mine.get(i) != theirs.get(i)) return false;
		}
		return true;
	}

	/**
	 * Whether every column of this group is also a column of the other, in any order.
	 * @generated NOT
	 */
	public boolean isUnorderedSubsetOf(ColumnGroup other) {
		return other.getColumns().containsAll(getColumns());
	}
} //ColumnGroupImpl
