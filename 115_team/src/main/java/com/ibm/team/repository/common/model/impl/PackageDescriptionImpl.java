package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>PackageDescription</b></em>'.
 * @generated
 */
public class PackageDescriptionImpl extends HelperImpl implements PackageDescription {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.PACKAGE_DESCRIPTION.getFeatureID(RepositoryPackage.Literals.PACKAGE_DESCRIPTION__NS_URI) - 1;

	/**
	 * The default value of the '{@link #getNsURI() <em>NsURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NS_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getNsURI() <em>NsURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String nsURI = NS_URI_EDEFAULT;

	/**
	 * The flag representing whether the NsURI attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NS_URI_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getJavaURI() <em>JavaURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String JAVA_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getJavaURI() <em>JavaURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String javaURI = JAVA_URI_EDEFAULT;

	/**
	 * The flag representing whether the JavaURI attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int JAVA_URI_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String version = VERSION_EDEFAULT;

	/**
	 * The flag representing whether the Version attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VERSION_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected PackageDescriptionImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.PACKAGE_DESCRIPTION;
	}

	/**
	 * @generated
	 */
	public String getNsURI() {
		return nsURI;
	}

	/**
	 * @generated
	 */
	public void setNsURI(String newNsURI) {
		String oldNsURI = nsURI;
		nsURI = newNsURI;
		boolean oldNsURIESet = (ALL_FLAGS & NS_URI_ESETFLAG) != 0;
		ALL_FLAGS |= NS_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldNsURI, nsURI, !oldNsURIESet));
	}

	/**
	 * @generated
	 */
	public void unsetNsURI() {
		String oldNsURI = nsURI;
		boolean oldNsURIESet = (ALL_FLAGS & NS_URI_ESETFLAG) != 0;
		nsURI = NS_URI_EDEFAULT;
		ALL_FLAGS &= ~NS_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldNsURI, NS_URI_EDEFAULT, oldNsURIESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetNsURI() {
		return (ALL_FLAGS & NS_URI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getJavaURI() {
		return javaURI;
	}

	/**
	 * @generated
	 */
	public void setJavaURI(String newJavaURI) {
		String oldJavaURI = javaURI;
		javaURI = newJavaURI;
		boolean oldJavaURIESet = (ALL_FLAGS & JAVA_URI_ESETFLAG) != 0;
		ALL_FLAGS |= JAVA_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldJavaURI, javaURI, !oldJavaURIESet));
	}

	/**
	 * @generated
	 */
	public void unsetJavaURI() {
		String oldJavaURI = javaURI;
		boolean oldJavaURIESet = (ALL_FLAGS & JAVA_URI_ESETFLAG) != 0;
		javaURI = JAVA_URI_EDEFAULT;
		ALL_FLAGS &= ~JAVA_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldJavaURI, JAVA_URI_EDEFAULT, oldJavaURIESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetJavaURI() {
		return (ALL_FLAGS & JAVA_URI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @generated
	 */
	public void setVersion(String newVersion) {
		String oldVersion = version;
		version = newVersion;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldVersion, version, !oldVersionESet));
	}

	/**
	 * @generated
	 */
	public void unsetVersion() {
		String oldVersion = version;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		version = VERSION_EDEFAULT;
		ALL_FLAGS &= ~VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldVersion, VERSION_EDEFAULT, oldVersionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVersion() {
		return (ALL_FLAGS & VERSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getNsURI();
			case 2:
				return getJavaURI();
			case 3:
				return getVersion();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				setNsURI((String)newValue);
				return;
			case 2:
				setJavaURI((String)newValue);
				return;
			case 3:
				setVersion((String)newValue);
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
			case 1:
				unsetNsURI();
				return;
			case 2:
				unsetJavaURI();
				return;
			case 3:
				unsetVersion();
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
			case 1:
				return isSetNsURI();
			case 2:
				return isSetJavaURI();
			case 3:
				return isSetVersion();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == PackageDescription.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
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
		result.append(" (nsURI: ");
		if ((ALL_FLAGS & NS_URI_ESETFLAG) != 0) result.append(nsURI); else result.append("<unset>");
		result.append(", javaURI: ");
		if ((ALL_FLAGS & JAVA_URI_ESETFLAG) != 0) result.append(javaURI); else result.append("<unset>");
		result.append(", version: ");
		if ((ALL_FLAGS & VERSION_ESETFLAG) != 0) result.append(version); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //PackageDescriptionImpl
