package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ColumnMap</b></em>'.
 * @generated
 */
public class ColumnMapImpl extends MapElementImpl implements ColumnMap {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.COLUMN_MAP.getFeatureID(RdbmapPackage.Literals.COLUMN_MAP__COLUMN) - 0;

	/**
	 * The cached value of the '{@link #getColumn() <em>Column</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Column column;

	/**
	 * The flag representing whether the Column reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COLUMN_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final ColumnKind KIND_EDEFAULT = ColumnKind.ATTRIBUTE_LITERAL;

	/**
	 * The cached value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected ColumnKind kind = KIND_EDEFAULT;

	/**
	 * The flag representing whether the Kind attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int KIND_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected ColumnMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.COLUMN_MAP;
	}

	/**
	 * @generated
	 */
	public Column getColumn() {
		if (column != null && ((EObject)column).eIsProxy()) {
			InternalEObject oldColumn = (InternalEObject)column;
			column = (Column)eResolveProxy(oldColumn);
			if (column != oldColumn) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 0 + EOFFSET_CORRECTION, oldColumn, column));
			}
		}
		return column;
	}

	/**
	 * @generated
	 */
	public Column basicGetColumn() {
		return column;
	}

	/**
	 * @generated
	 */
	public void setColumn(Column newColumn) {
		Column oldColumn = column;
		column = newColumn;
		boolean oldColumnESet = (ALL_FLAGS & COLUMN_ESETFLAG) != 0;
		ALL_FLAGS |= COLUMN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldColumn, column, !oldColumnESet));
	}

	/**
	 * @generated
	 */
	public void unsetColumn() {
		Column oldColumn = column;
		boolean oldColumnESet = (ALL_FLAGS & COLUMN_ESETFLAG) != 0;
		column = null;
		ALL_FLAGS &= ~COLUMN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldColumn, null, oldColumnESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetColumn() {
		return (ALL_FLAGS & COLUMN_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public ColumnKind getKind() {
		return kind;
	}

	/**
	 * @generated
	 */
	public void setKind(ColumnKind newKind) {
		ColumnKind oldKind = kind;
		kind = newKind == null ? KIND_EDEFAULT : newKind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		ALL_FLAGS |= KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldKind, kind, !oldKindESet));
	}

	/**
	 * @generated
	 */
	public void unsetKind() {
		ColumnKind oldKind = kind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		kind = KIND_EDEFAULT;
		ALL_FLAGS &= ~KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldKind, KIND_EDEFAULT, oldKindESet));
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
			case 0:
				if (resolve) return getColumn();
				return basicGetColumn();
			case 1:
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
			case 0:
				setColumn((Column)newValue);
				return;
			case 1:
				setKind((ColumnKind)newValue);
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
				unsetColumn();
				return;
			case 1:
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
			case 0:
				return isSetColumn();
			case 1:
				return isSetKind();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ColumnMap.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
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
	 * The map that holds this column map.
	 * @generated NOT
	 */
	public AbstractORMap getParent() {
		return eContainer() instanceof AbstractORMap ? (AbstractORMap)eContainer() : null;
	}

	/** @generated NOT */
	public String getDbName() {
		return getColumn() == null ? null : getColumn().getDbName();
	}

	/** @generated NOT */
	public boolean isNullable() {
		return getColumn() != null && getColumn().isNullable();
	}

	/** @generated NOT */
	public int getJdbcType() {
		return getColumn() == null ? 0 : getColumn().getJdbcType();
	}

	/**
	 * @generated NOT
	 */
	public String computeFeaturePath() {
		String name = getColumn() == null ? "" : getColumn().getLogicalName(); //$NON-NLS-1$
		return getParent() == null ? name : getParent().computeFeaturePath() + '/' + name;
	}
} //ColumnMapImpl
