package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.internal.rdbmodel.DbElement;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>DbElement</b></em>'.
 * @generated
 */
public abstract class DbElementImpl extends EObjectImpl implements DbElement {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbPackage.Literals.DB_ELEMENT.getFeatureID(RdbPackage.Literals.DB_ELEMENT__LOGICAL_NAME) - 0;

	/**
	 * The default value of the '{@link #getLogicalName() <em>LogicalName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String LOGICAL_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getLogicalName() <em>LogicalName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String logicalName = LOGICAL_NAME_EDEFAULT;

	/**
	 * The flag representing whether the LogicalName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int LOGICAL_NAME_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getDbName() <em>DbName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DB_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDbName() <em>DbName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String dbName = DB_NAME_EDEFAULT;

	/**
	 * The flag representing whether the DbName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DB_NAME_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected DbElementImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbPackage.Literals.DB_ELEMENT;
	}

	/**
	 * @generated
	 */
	public String getLogicalName() {
		return logicalName;
	}

	/**
	 * @generated
	 */
	public void setLogicalName(String newLogicalName) {
		String oldLogicalName = logicalName;
		logicalName = newLogicalName;
		boolean oldLogicalNameESet = (ALL_FLAGS & LOGICAL_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= LOGICAL_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldLogicalName, logicalName, !oldLogicalNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetLogicalName() {
		String oldLogicalName = logicalName;
		boolean oldLogicalNameESet = (ALL_FLAGS & LOGICAL_NAME_ESETFLAG) != 0;
		logicalName = LOGICAL_NAME_EDEFAULT;
		ALL_FLAGS &= ~LOGICAL_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldLogicalName, LOGICAL_NAME_EDEFAULT, oldLogicalNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetLogicalName() {
		return (ALL_FLAGS & LOGICAL_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * @generated
	 */
	public void setDbName(String newDbName) {
		String oldDbName = dbName;
		dbName = newDbName;
		boolean oldDbNameESet = (ALL_FLAGS & DB_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= DB_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldDbName, dbName, !oldDbNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetDbName() {
		String oldDbName = dbName;
		boolean oldDbNameESet = (ALL_FLAGS & DB_NAME_ESETFLAG) != 0;
		dbName = DB_NAME_EDEFAULT;
		ALL_FLAGS &= ~DB_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldDbName, DB_NAME_EDEFAULT, oldDbNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDbName() {
		return (ALL_FLAGS & DB_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getLogicalName();
			case 1:
				return getDbName();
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
				setLogicalName((String)newValue);
				return;
			case 1:
				setDbName((String)newValue);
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
				unsetLogicalName();
				return;
			case 1:
				unsetDbName();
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
				return isSetLogicalName();
			case 1:
				return isSetDbName();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == DbElement.class) {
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
		result.append(" (logicalName: ");
		if ((ALL_FLAGS & LOGICAL_NAME_ESETFLAG) != 0) result.append(logicalName); else result.append("<unset>");
		result.append(", dbName: ");
		if ((ALL_FLAGS & DB_NAME_ESETFLAG) != 0) result.append(dbName); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * The name this element has in the database.
	 * @generated NOT
	 */
	public String getName() {
		return getDbName();
	}
} //DbElementImpl
