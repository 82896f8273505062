package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>View</b></em>'.
 * @generated
 */
public class ViewImpl extends DbElementImpl implements View {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbPackage.Literals.VIEW.getFeatureID(RdbPackage.Literals.VIEW__DB_SELECT) - 2;

	/**
	 * The default value of the '{@link #getDbSelect() <em>DbSelect</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DB_SELECT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDbSelect() <em>DbSelect</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String dbSelect = DB_SELECT_EDEFAULT;

	/**
	 * The flag representing whether the DbSelect attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DB_SELECT_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected ViewImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbPackage.Literals.VIEW;
	}

	/**
	 * @generated
	 */
	public String getDbSelect() {
		return dbSelect;
	}

	/**
	 * @generated
	 */
	public void setDbSelect(String newDbSelect) {
		String oldDbSelect = dbSelect;
		dbSelect = newDbSelect;
		boolean oldDbSelectESet = (ALL_FLAGS & DB_SELECT_ESETFLAG) != 0;
		ALL_FLAGS |= DB_SELECT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldDbSelect, dbSelect, !oldDbSelectESet));
	}

	/**
	 * @generated
	 */
	public void unsetDbSelect() {
		String oldDbSelect = dbSelect;
		boolean oldDbSelectESet = (ALL_FLAGS & DB_SELECT_ESETFLAG) != 0;
		dbSelect = DB_SELECT_EDEFAULT;
		ALL_FLAGS &= ~DB_SELECT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldDbSelect, DB_SELECT_EDEFAULT, oldDbSelectESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDbSelect() {
		return (ALL_FLAGS & DB_SELECT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				return getDbSelect();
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
				setDbSelect((String)newValue);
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
				unsetDbSelect();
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
				return isSetDbSelect();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == View.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 2: return 2 + EOFFSET_CORRECTION;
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
		result.append(" (dbSelect: ");
		if ((ALL_FLAGS & DB_SELECT_ESETFLAG) != 0) result.append(dbSelect); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * The schema that holds this view.
	 * @generated NOT
	 */
	public Schema getSchema() {
		return eContainer() instanceof Schema ? (Schema)eContainer() : null;
	}

	/**
	 * Puts this view into the given schema.
	 * @generated NOT
	 */
	public void setSchema(Schema schema) {
		if (schema != null && !schema.getViews().contains(this)) schema.getViews().add(this);
	}
} //ViewImpl
