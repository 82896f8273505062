package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.model.JPIMappingHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>JPIMapping</b></em>'.
 * @generated
 */
public class JPIMappingImpl extends SimpleItemImpl implements JPIMapping {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.JPI_MAPPING.getFeatureID(RepositoryPackage.Literals.JPI_MAPPING__URL) - 17;

	/**
	 * The default value of the '{@link #getUrl() <em>Url</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String URL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUrl() <em>Url</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String url = URL_EDEFAULT;

	/**
	 * The flag representing whether the Url attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int URL_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #getJpi() <em>Jpi</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String JPI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getJpi() <em>Jpi</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String jpi = JPI_EDEFAULT;

	/**
	 * The flag representing whether the Jpi attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int JPI_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getMappingEventId() <em>MappingEventId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID MAPPING_EVENT_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getMappingEventId() <em>MappingEventId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID mappingEventId = MAPPING_EVENT_ID_EDEFAULT;

	/**
	 * The flag representing whether the MappingEventId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MAPPING_EVENT_ID_ESETFLAG = 1 << 12;

	/**
	 * @generated
	 */
	protected JPIMappingImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.JPI_MAPPING;
	}

	/**
	 * @generated
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @generated
	 */
	public void setUrl(String newUrl) {
		String oldUrl = url;
		url = newUrl;
		boolean oldUrlESet = (ALL_FLAGS & URL_ESETFLAG) != 0;
		ALL_FLAGS |= URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldUrl, url, !oldUrlESet));
	}

	/**
	 * @generated
	 */
	public void unsetUrl() {
		String oldUrl = url;
		boolean oldUrlESet = (ALL_FLAGS & URL_ESETFLAG) != 0;
		url = URL_EDEFAULT;
		ALL_FLAGS &= ~URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldUrl, URL_EDEFAULT, oldUrlESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUrl() {
		return (ALL_FLAGS & URL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getJpi() {
		return jpi;
	}

	/**
	 * @generated
	 */
	public void setJpi(String newJpi) {
		String oldJpi = jpi;
		jpi = newJpi;
		boolean oldJpiESet = (ALL_FLAGS & JPI_ESETFLAG) != 0;
		ALL_FLAGS |= JPI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldJpi, jpi, !oldJpiESet));
	}

	/**
	 * @generated
	 */
	public void unsetJpi() {
		String oldJpi = jpi;
		boolean oldJpiESet = (ALL_FLAGS & JPI_ESETFLAG) != 0;
		jpi = JPI_EDEFAULT;
		ALL_FLAGS &= ~JPI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldJpi, JPI_EDEFAULT, oldJpiESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetJpi() {
		return (ALL_FLAGS & JPI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public UUID getMappingEventId() {
		return mappingEventId;
	}

	/**
	 * @generated
	 */
	public void setMappingEventId(UUID newMappingEventId) {
		UUID oldMappingEventId = mappingEventId;
		mappingEventId = newMappingEventId;
		boolean oldMappingEventIdESet = (ALL_FLAGS & MAPPING_EVENT_ID_ESETFLAG) != 0;
		ALL_FLAGS |= MAPPING_EVENT_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldMappingEventId, mappingEventId, !oldMappingEventIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetMappingEventId() {
		UUID oldMappingEventId = mappingEventId;
		boolean oldMappingEventIdESet = (ALL_FLAGS & MAPPING_EVENT_ID_ESETFLAG) != 0;
		mappingEventId = MAPPING_EVENT_ID_EDEFAULT;
		ALL_FLAGS &= ~MAPPING_EVENT_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldMappingEventId, MAPPING_EVENT_ID_EDEFAULT, oldMappingEventIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMappingEventId() {
		return (ALL_FLAGS & MAPPING_EVENT_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getUrl();
			case 18:
				return getJpi();
			case 19:
				return getMappingEventId();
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
				setUrl((String)newValue);
				return;
			case 18:
				setJpi((String)newValue);
				return;
			case 19:
				setMappingEventId((UUID)newValue);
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
				unsetUrl();
				return;
			case 18:
				unsetJpi();
				return;
			case 19:
				unsetMappingEventId();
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
				return isSetUrl();
			case 18:
				return isSetJpi();
			case 19:
				return isSetMappingEventId();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == JPIMappingHandle.class) {
			return -1;
		}
		if (baseClass == JPIMapping.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
				case 19: return 19 + EOFFSET_CORRECTION;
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
		result.append(" (url: ");
		if ((ALL_FLAGS & URL_ESETFLAG) != 0) result.append(url); else result.append("<unset>");
		result.append(", jpi: ");
		if ((ALL_FLAGS & JPI_ESETFLAG) != 0) result.append(jpi); else result.append("<unset>");
		result.append(", mappingEventId: ");
		if ((ALL_FLAGS & MAPPING_EVENT_ID_ESETFLAG) != 0) result.append(mappingEventId); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //JPIMappingImpl
