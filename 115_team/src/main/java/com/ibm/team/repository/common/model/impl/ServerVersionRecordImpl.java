package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerVersionRecord;
import com.ibm.team.repository.common.model.ServerVersionRecordHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ServerVersionRecord</b></em>'.
 * @generated
 */
public class ServerVersionRecordImpl extends SimpleItemImpl implements ServerVersionRecord {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.SERVER_VERSION_RECORD.getFeatureID(RepositoryPackage.Literals.SERVER_VERSION_RECORD__VERTICAL_ID) - 17;

	/**
	 * The default value of the '{@link #getVerticalId() <em>VerticalId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VERTICAL_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVerticalId() <em>VerticalId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String verticalId = VERTICAL_ID_EDEFAULT;

	/**
	 * The flag representing whether the VerticalId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VERTICAL_ID_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #getVerticalVersion() <em>VerticalVersion</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VERTICAL_VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVerticalVersion() <em>VerticalVersion</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String verticalVersion = VERTICAL_VERSION_EDEFAULT;

	/**
	 * The flag representing whether the VerticalVersion attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VERTICAL_VERSION_ESETFLAG = 1 << 11;

	/**
	 * @generated
	 */
	protected ServerVersionRecordImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.SERVER_VERSION_RECORD;
	}

	/**
	 * @generated
	 */
	public String getVerticalId() {
		return verticalId;
	}

	/**
	 * @generated
	 */
	public void setVerticalId(String newVerticalId) {
		String oldVerticalId = verticalId;
		verticalId = newVerticalId;
		boolean oldVerticalIdESet = (ALL_FLAGS & VERTICAL_ID_ESETFLAG) != 0;
		ALL_FLAGS |= VERTICAL_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldVerticalId, verticalId, !oldVerticalIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetVerticalId() {
		String oldVerticalId = verticalId;
		boolean oldVerticalIdESet = (ALL_FLAGS & VERTICAL_ID_ESETFLAG) != 0;
		verticalId = VERTICAL_ID_EDEFAULT;
		ALL_FLAGS &= ~VERTICAL_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldVerticalId, VERTICAL_ID_EDEFAULT, oldVerticalIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVerticalId() {
		return (ALL_FLAGS & VERTICAL_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getVerticalVersion() {
		return verticalVersion;
	}

	/**
	 * @generated
	 */
	public void setVerticalVersion(String newVerticalVersion) {
		String oldVerticalVersion = verticalVersion;
		verticalVersion = newVerticalVersion;
		boolean oldVerticalVersionESet = (ALL_FLAGS & VERTICAL_VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= VERTICAL_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldVerticalVersion, verticalVersion, !oldVerticalVersionESet));
	}

	/**
	 * @generated
	 */
	public void unsetVerticalVersion() {
		String oldVerticalVersion = verticalVersion;
		boolean oldVerticalVersionESet = (ALL_FLAGS & VERTICAL_VERSION_ESETFLAG) != 0;
		verticalVersion = VERTICAL_VERSION_EDEFAULT;
		ALL_FLAGS &= ~VERTICAL_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldVerticalVersion, VERTICAL_VERSION_EDEFAULT, oldVerticalVersionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVerticalVersion() {
		return (ALL_FLAGS & VERTICAL_VERSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getVerticalId();
			case 18:
				return getVerticalVersion();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				setVerticalId((String)newValue);
				return;
			case 18:
				setVerticalVersion((String)newValue);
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
			case 17:
				unsetVerticalId();
				return;
			case 18:
				unsetVerticalVersion();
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
			case 17:
				return isSetVerticalId();
			case 18:
				return isSetVerticalVersion();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ServerVersionRecordHandle.class) {
			return -1;
		}
		if (baseClass == ServerVersionRecord.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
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
		result.append(" (verticalId: ");
		if ((ALL_FLAGS & VERTICAL_ID_ESETFLAG) != 0) result.append(verticalId); else result.append("<unset>");
		result.append(", verticalVersion: ");
		if ((ALL_FLAGS & VERTICAL_VERSION_ESETFLAG) != 0) result.append(verticalVersion); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ServerVersionRecordImpl
