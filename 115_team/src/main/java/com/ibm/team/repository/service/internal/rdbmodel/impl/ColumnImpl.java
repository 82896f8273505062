package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Column</b></em>'.
 * @generated
 */
public class ColumnImpl extends DbElementImpl implements Column {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbPackage.Literals.COLUMN.getFeatureID(RdbPackage.Literals.COLUMN__DB_TYPE) - 2;

	/**
	 * The default value of the '{@link #getDbType() <em>DbType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DB_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDbType() <em>DbType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String dbType = DB_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the DbType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DB_TYPE_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getJdbcType() <em>JdbcType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int JDBC_TYPE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getJdbcType() <em>JdbcType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int jdbcType = JDBC_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the JdbcType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int JDBC_TYPE_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #isNullable() <em>Nullable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean NULLABLE_EDEFAULT = true;

	/**
	 * The flag representing the value of the '{@link #isNullable() <em>Nullable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int NULLABLE_EFLAG = 1 << 4;

	/**
	 * The flag representing whether the Nullable attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NULLABLE_ESETFLAG = 1 << 5;

	/**
	 * The default value of the '{@link #getDefaultValueLiteral() <em>DefaultValueLiteral</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_VALUE_LITERAL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefaultValueLiteral() <em>DefaultValueLiteral</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String defaultValueLiteral = DEFAULT_VALUE_LITERAL_EDEFAULT;

	/**
	 * The flag representing whether the DefaultValueLiteral attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DEFAULT_VALUE_LITERAL_ESETFLAG = 1 << 6;

	/**
	 * @generated
	 */
	protected ColumnImpl() {
		super();
		ALL_FLAGS |= NULLABLE_EFLAG;
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbPackage.Literals.COLUMN;
	}

	/**
	 * @generated
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * @generated
	 */
	public void setDbType(String newDbType) {
		String oldDbType = dbType;
		dbType = newDbType;
		boolean oldDbTypeESet = (ALL_FLAGS & DB_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= DB_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldDbType, dbType, !oldDbTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetDbType() {
		String oldDbType = dbType;
		boolean oldDbTypeESet = (ALL_FLAGS & DB_TYPE_ESETFLAG) != 0;
		dbType = DB_TYPE_EDEFAULT;
		ALL_FLAGS &= ~DB_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldDbType, DB_TYPE_EDEFAULT, oldDbTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDbType() {
		return (ALL_FLAGS & DB_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getJdbcType() {
		return jdbcType;
	}

	/**
	 * @generated
	 */
	public void setJdbcType(int newJdbcType) {
		int oldJdbcType = jdbcType;
		jdbcType = newJdbcType;
		boolean oldJdbcTypeESet = (ALL_FLAGS & JDBC_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= JDBC_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldJdbcType, jdbcType, !oldJdbcTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetJdbcType() {
		int oldJdbcType = jdbcType;
		boolean oldJdbcTypeESet = (ALL_FLAGS & JDBC_TYPE_ESETFLAG) != 0;
		jdbcType = JDBC_TYPE_EDEFAULT;
		ALL_FLAGS &= ~JDBC_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldJdbcType, JDBC_TYPE_EDEFAULT, oldJdbcTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetJdbcType() {
		return (ALL_FLAGS & JDBC_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isNullable() {
		return (ALL_FLAGS & NULLABLE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setNullable(boolean newNullable) {
		boolean oldNullable = (ALL_FLAGS & NULLABLE_EFLAG) != 0;
		if (newNullable) ALL_FLAGS |= NULLABLE_EFLAG; else ALL_FLAGS &= ~NULLABLE_EFLAG;
		boolean oldNullableESet = (ALL_FLAGS & NULLABLE_ESETFLAG) != 0;
		ALL_FLAGS |= NULLABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldNullable, newNullable, !oldNullableESet));
	}

	/**
	 * @generated
	 */
	public void unsetNullable() {
		boolean oldNullable = (ALL_FLAGS & NULLABLE_EFLAG) != 0;
		boolean oldNullableESet = (ALL_FLAGS & NULLABLE_ESETFLAG) != 0;
		if (NULLABLE_EDEFAULT) ALL_FLAGS |= NULLABLE_EFLAG; else ALL_FLAGS &= ~NULLABLE_EFLAG;
		ALL_FLAGS &= ~NULLABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldNullable, NULLABLE_EDEFAULT, oldNullableESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetNullable() {
		return (ALL_FLAGS & NULLABLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getDefaultValueLiteral() {
		return defaultValueLiteral;
	}

	/**
	 * @generated
	 */
	public void setDefaultValueLiteral(String newDefaultValueLiteral) {
		String oldDefaultValueLiteral = defaultValueLiteral;
		defaultValueLiteral = newDefaultValueLiteral;
		boolean oldDefaultValueLiteralESet = (ALL_FLAGS & DEFAULT_VALUE_LITERAL_ESETFLAG) != 0;
		ALL_FLAGS |= DEFAULT_VALUE_LITERAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldDefaultValueLiteral, defaultValueLiteral, !oldDefaultValueLiteralESet));
	}

	/**
	 * @generated
	 */
	public void unsetDefaultValueLiteral() {
		String oldDefaultValueLiteral = defaultValueLiteral;
		boolean oldDefaultValueLiteralESet = (ALL_FLAGS & DEFAULT_VALUE_LITERAL_ESETFLAG) != 0;
		defaultValueLiteral = DEFAULT_VALUE_LITERAL_EDEFAULT;
		ALL_FLAGS &= ~DEFAULT_VALUE_LITERAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldDefaultValueLiteral, DEFAULT_VALUE_LITERAL_EDEFAULT, oldDefaultValueLiteralESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDefaultValueLiteral() {
		return (ALL_FLAGS & DEFAULT_VALUE_LITERAL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				return getDbType();
			case 3:
				return Integer.valueOf(getJdbcType());
			case 4:
				return isNullable() ? Boolean.TRUE : Boolean.FALSE;
			case 5:
				return getDefaultValueLiteral();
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
				setDbType((String)newValue);
				return;
			case 3:
				setJdbcType(((Integer)newValue).intValue());
				return;
			case 4:
				setNullable(((Boolean)newValue).booleanValue());
				return;
			case 5:
				setDefaultValueLiteral((String)newValue);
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
				unsetDbType();
				return;
			case 3:
				unsetJdbcType();
				return;
			case 4:
				unsetNullable();
				return;
			case 5:
				unsetDefaultValueLiteral();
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
				return isSetDbType();
			case 3:
				return isSetJdbcType();
			case 4:
				return isSetNullable();
			case 5:
				return isSetDefaultValueLiteral();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Column.class) {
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
		result.append(" (dbType: ");
		if ((ALL_FLAGS & DB_TYPE_ESETFLAG) != 0) result.append(dbType); else result.append("<unset>");
		result.append(", jdbcType: ");
		if ((ALL_FLAGS & JDBC_TYPE_ESETFLAG) != 0) result.append(jdbcType); else result.append("<unset>");
		result.append(", nullable: ");
		if ((ALL_FLAGS & NULLABLE_ESETFLAG) != 0) result.append((ALL_FLAGS & NULLABLE_EFLAG) != 0); else result.append("<unset>");
		result.append(", defaultValueLiteral: ");
		if ((ALL_FLAGS & DEFAULT_VALUE_LITERAL_ESETFLAG) != 0) result.append(defaultValueLiteral); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * The table that holds this column.
	 * @generated NOT
	 */
	public Table getTable() {
		return eContainer() instanceof Table ? (Table)eContainer() : null;
	}
} //ColumnImpl
