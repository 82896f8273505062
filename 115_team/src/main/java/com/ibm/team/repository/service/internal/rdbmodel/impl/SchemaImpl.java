package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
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
 * An implementation of the model object '<em><b>Schema</b></em>'.
 * @generated
 */
public class SchemaImpl extends DbElementImpl implements Schema {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbPackage.Literals.SCHEMA.getFeatureID(RdbPackage.Literals.SCHEMA__TABLES) - 2;

	/**
	 * The cached value of the '{@link #getTables() <em>Tables</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<Table> tables;

	/**
	 * The cached value of the '{@link #getViews() <em>Views</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<View> views;

	/**
	 * The default value of the '{@link #isVirtual() <em>Virtual</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean VIRTUAL_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isVirtual() <em>Virtual</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int VIRTUAL_EFLAG = 1 << 2;

	/**
	 * The flag representing whether the Virtual attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VIRTUAL_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getDbProvider() <em>DbProvider</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final IDbProvider DB_PROVIDER_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDbProvider() <em>DbProvider</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected IDbProvider dbProvider = DB_PROVIDER_EDEFAULT;

	/**
	 * The flag representing whether the DbProvider attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DB_PROVIDER_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected SchemaImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbPackage.Literals.SCHEMA;
	}

	/**
	 * @generated
	 */
	public EList<Table> getTables() {
		if (tables == null) {
			tables = new EObjectContainmentEList.Unsettable<Table>(Table.class, this, 2 + EOFFSET_CORRECTION);
		}
		return tables;
	}

	/**
	 * @generated
	 */
	public void unsetTables() {
		if (tables != null) ((InternalEList.Unsettable)tables).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetTables() {
		return tables != null && ((InternalEList.Unsettable)tables).isSet();
	}

	/**
	 * @generated
	 */
	public EList<View> getViews() {
		if (views == null) {
			views = new EObjectContainmentEList.Unsettable<View>(View.class, this, 3 + EOFFSET_CORRECTION);
		}
		return views;
	}

	/**
	 * @generated
	 */
	public void unsetViews() {
		if (views != null) ((InternalEList.Unsettable)views).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetViews() {
		return views != null && ((InternalEList.Unsettable)views).isSet();
	}

	/**
	 * @generated
	 */
	public boolean isVirtual() {
		return (ALL_FLAGS & VIRTUAL_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setVirtual(boolean newVirtual) {
		boolean oldVirtual = (ALL_FLAGS & VIRTUAL_EFLAG) != 0;
		if (newVirtual) ALL_FLAGS |= VIRTUAL_EFLAG; else ALL_FLAGS &= ~VIRTUAL_EFLAG;
		boolean oldVirtualESet = (ALL_FLAGS & VIRTUAL_ESETFLAG) != 0;
		ALL_FLAGS |= VIRTUAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldVirtual, newVirtual, !oldVirtualESet));
	}

	/**
	 * @generated
	 */
	public void unsetVirtual() {
		boolean oldVirtual = (ALL_FLAGS & VIRTUAL_EFLAG) != 0;
		boolean oldVirtualESet = (ALL_FLAGS & VIRTUAL_ESETFLAG) != 0;
		if (VIRTUAL_EDEFAULT) ALL_FLAGS |= VIRTUAL_EFLAG; else ALL_FLAGS &= ~VIRTUAL_EFLAG;
		ALL_FLAGS &= ~VIRTUAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldVirtual, VIRTUAL_EDEFAULT, oldVirtualESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVirtual() {
		return (ALL_FLAGS & VIRTUAL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IDbProvider getDbProvider() {
		return dbProvider;
	}

	/**
	 * @generated
	 */
	public void setDbProvider(IDbProvider newDbProvider) {
		IDbProvider oldDbProvider = dbProvider;
		dbProvider = newDbProvider;
		boolean oldDbProviderESet = (ALL_FLAGS & DB_PROVIDER_ESETFLAG) != 0;
		ALL_FLAGS |= DB_PROVIDER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldDbProvider, dbProvider, !oldDbProviderESet));
	}

	/**
	 * @generated
	 */
	public void unsetDbProvider() {
		IDbProvider oldDbProvider = dbProvider;
		boolean oldDbProviderESet = (ALL_FLAGS & DB_PROVIDER_ESETFLAG) != 0;
		dbProvider = DB_PROVIDER_EDEFAULT;
		ALL_FLAGS &= ~DB_PROVIDER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldDbProvider, DB_PROVIDER_EDEFAULT, oldDbProviderESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDbProvider() {
		return (ALL_FLAGS & DB_PROVIDER_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				return ((InternalEList)getTables()).basicRemove(otherEnd, msgs);
			case 3:
				return ((InternalEList)getViews()).basicRemove(otherEnd, msgs);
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
				return getTables();
			case 3:
				return getViews();
			case 4:
				return isVirtual() ? Boolean.TRUE : Boolean.FALSE;
			case 5:
				return getDbProvider();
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
				getTables().clear();
				getTables().addAll((Collection)newValue);
				return;
			case 3:
				getViews().clear();
				getViews().addAll((Collection)newValue);
				return;
			case 4:
				setVirtual(((Boolean)newValue).booleanValue());
				return;
			case 5:
				setDbProvider((IDbProvider)newValue);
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
				unsetTables();
				return;
			case 3:
				unsetViews();
				return;
			case 4:
				unsetVirtual();
				return;
			case 5:
				unsetDbProvider();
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
				return isSetTables();
			case 3:
				return isSetViews();
			case 4:
				return isSetVirtual();
			case 5:
				return isSetDbProvider();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Schema.class) {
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
		result.append(" (virtual: ");
		if ((ALL_FLAGS & VIRTUAL_ESETFLAG) != 0) result.append((ALL_FLAGS & VIRTUAL_EFLAG) != 0); else result.append("<unset>");
		result.append(", dbProvider: ");
		if ((ALL_FLAGS & DB_PROVIDER_ESETFLAG) != 0) result.append(dbProvider); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public Table getTable(String logicalName) {
		for (Object t : getTables()) {
			Table table = (Table)t;
			if (logicalName.equals(table.getLogicalName())) return table;
		}
		return null;
	}
} //SchemaImpl
