package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>SchemaMap</b></em>'.
 * @generated
 */
public class SchemaMapImpl extends AbstractORMapImpl implements SchemaMap {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.SCHEMA_MAP.getFeatureID(RdbmapPackage.Literals.SCHEMA_MAP__SCHEMA) - 2;

	/**
	 * The cached value of the '{@link #getSchema() <em>Schema</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Schema schema;

	/**
	 * The flag representing whether the Schema reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SCHEMA_ESETFLAG = 1 << 0;

	/**
	 * The cached value of the '{@link #getEPackage() <em>EPackage</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EPackage ePackage;

	/**
	 * The flag representing whether the EPackage reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int E_PACKAGE_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getRoots() <em>Roots</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<ItemTableMap> roots;

	/**
	 * @generated
	 */
	protected SchemaMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.SCHEMA_MAP;
	}

	/**
	 * @generated
	 */
	public Schema getSchema() {
		if (schema != null && ((EObject)schema).eIsProxy()) {
			InternalEObject oldSchema = (InternalEObject)schema;
			schema = (Schema)eResolveProxy(oldSchema);
			if (schema != oldSchema) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2 + EOFFSET_CORRECTION, oldSchema, schema));
			}
		}
		return schema;
	}

	/**
	 * @generated
	 */
	public Schema basicGetSchema() {
		return schema;
	}

	/**
	 * @generated
	 */
	public void setSchema(Schema newSchema) {
		Schema oldSchema = schema;
		schema = newSchema;
		boolean oldSchemaESet = (ALL_FLAGS & SCHEMA_ESETFLAG) != 0;
		ALL_FLAGS |= SCHEMA_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldSchema, schema, !oldSchemaESet));
	}

	/**
	 * @generated
	 */
	public void unsetSchema() {
		Schema oldSchema = schema;
		boolean oldSchemaESet = (ALL_FLAGS & SCHEMA_ESETFLAG) != 0;
		schema = null;
		ALL_FLAGS &= ~SCHEMA_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldSchema, null, oldSchemaESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetSchema() {
		return (ALL_FLAGS & SCHEMA_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public EPackage getEPackage() {
		if (ePackage != null && ((EObject)ePackage).eIsProxy()) {
			InternalEObject oldEPackage = (InternalEObject)ePackage;
			ePackage = (EPackage)eResolveProxy(oldEPackage);
			if (ePackage != oldEPackage) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 3 + EOFFSET_CORRECTION, oldEPackage, ePackage));
			}
		}
		return ePackage;
	}

	/**
	 * @generated
	 */
	public EPackage basicGetEPackage() {
		return ePackage;
	}

	/**
	 * @generated
	 */
	public void setEPackage(EPackage newEPackage) {
		EPackage oldEPackage = ePackage;
		ePackage = newEPackage;
		boolean oldEPackageESet = (ALL_FLAGS & E_PACKAGE_ESETFLAG) != 0;
		ALL_FLAGS |= E_PACKAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldEPackage, ePackage, !oldEPackageESet));
	}

	/**
	 * @generated
	 */
	public void unsetEPackage() {
		EPackage oldEPackage = ePackage;
		boolean oldEPackageESet = (ALL_FLAGS & E_PACKAGE_ESETFLAG) != 0;
		ePackage = null;
		ALL_FLAGS &= ~E_PACKAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldEPackage, null, oldEPackageESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEPackage() {
		return (ALL_FLAGS & E_PACKAGE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public EList<ItemTableMap> getRoots() {
		if (roots == null) {
			roots = new EObjectContainmentEList.Unsettable<ItemTableMap>(ItemTableMap.class, this, 4 + EOFFSET_CORRECTION);
		}
		return roots;
	}

	/**
	 * @generated
	 */
	public void unsetRoots() {
		if (roots != null) ((InternalEList.Unsettable)roots).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetRoots() {
		return roots != null && ((InternalEList.Unsettable)roots).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 4:
				return ((InternalEList)getRoots()).basicRemove(otherEnd, msgs);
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
				if (resolve) return getSchema();
				return basicGetSchema();
			case 3:
				if (resolve) return getEPackage();
				return basicGetEPackage();
			case 4:
				return getRoots();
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
				setSchema((Schema)newValue);
				return;
			case 3:
				setEPackage((EPackage)newValue);
				return;
			case 4:
				getRoots().clear();
				getRoots().addAll((Collection)newValue);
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
				unsetSchema();
				return;
			case 3:
				unsetEPackage();
				return;
			case 4:
				unsetRoots();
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
				return isSetSchema();
			case 3:
				return isSetEPackage();
			case 4:
				return isSetRoots();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == SchemaMap.class) {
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
	 * Returns the map of the table that holds items of the given class, or null.
	 * @generated NOT
	 */
	public ItemTableMap getTableMap(EClass itemClass) {
		for (Object r : getRoots()) {
			ItemTableMap map = (ItemTableMap)r;
			if (map.getItemClass() == itemClass) return map;
			for (Object s : map.getSubclassContributions()) {
				if (((SubclassContributionMap)s).getSubClass() == itemClass) return map;
			}
		}
		return null;
	}

	/**
	 * @generated NOT
	 */
	public String computeFeaturePath() {
		return getEPackage() == null ? "" : getEPackage().getName(); //$NON-NLS-1$
	}
} //SchemaMapImpl
