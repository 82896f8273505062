package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>FeaturePath</b></em>'.
 * @generated
 */
public class FeaturePathImpl extends QueryDataElementImpl implements FeaturePath {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.FEATURE_PATH.getFeatureID(QueryastPackage.Literals.FEATURE_PATH__PATH) - 0;

	/**
	 * The default value of the '{@link #getPath() <em>Path</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String PATH_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPath() <em>Path</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String path = PATH_EDEFAULT;

	/**
	 * The flag representing whether the Path attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PATH_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final ElementType KIND_EDEFAULT = ElementType.INT_LITERAL;

	/**
	 * The cached value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected ElementType kind = KIND_EDEFAULT;

	/**
	 * The flag representing whether the Kind attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int KIND_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getEFeature() <em>EFeature</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EStructuralFeature eFeature;

	/**
	 * The flag representing whether the EFeature reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int E_FEATURE_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getPathRootItemType() <em>PathRootItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final IItemType PATH_ROOT_ITEM_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPathRootItemType() <em>PathRootItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected IItemType pathRootItemType = PATH_ROOT_ITEM_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the PathRootItemType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PATH_ROOT_ITEM_TYPE_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected FeaturePathImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.FEATURE_PATH;
	}

	/**
	 * @generated
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @generated
	 */
	public void setPath(String newPath) {
		String oldPath = path;
		path = newPath;
		boolean oldPathESet = (ALL_FLAGS & PATH_ESETFLAG) != 0;
		ALL_FLAGS |= PATH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldPath, path, !oldPathESet));
	}

	/**
	 * @generated
	 */
	public void unsetPath() {
		String oldPath = path;
		boolean oldPathESet = (ALL_FLAGS & PATH_ESETFLAG) != 0;
		path = PATH_EDEFAULT;
		ALL_FLAGS &= ~PATH_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldPath, PATH_EDEFAULT, oldPathESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPath() {
		return (ALL_FLAGS & PATH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public ElementType getKind() {
		return kind;
	}

	/**
	 * @generated
	 */
	public void setKind(ElementType newKind) {
		ElementType oldKind = kind;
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
		ElementType oldKind = kind;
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
	public EStructuralFeature getEFeature() {
		if (eFeature != null && ((EObject)eFeature).eIsProxy()) {
			InternalEObject oldEFeature = (InternalEObject)eFeature;
			eFeature = (EStructuralFeature)eResolveProxy(oldEFeature);
			if (eFeature != oldEFeature) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2 + EOFFSET_CORRECTION, oldEFeature, eFeature));
			}
		}
		return eFeature;
	}

	/**
	 * @generated
	 */
	public EStructuralFeature basicGetEFeature() {
		return eFeature;
	}

	/**
	 * @generated
	 */
	public void setEFeature(EStructuralFeature newEFeature) {
		EStructuralFeature oldEFeature = eFeature;
		eFeature = newEFeature;
		boolean oldEFeatureESet = (ALL_FLAGS & E_FEATURE_ESETFLAG) != 0;
		ALL_FLAGS |= E_FEATURE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldEFeature, eFeature, !oldEFeatureESet));
	}

	/**
	 * @generated
	 */
	public void unsetEFeature() {
		EStructuralFeature oldEFeature = eFeature;
		boolean oldEFeatureESet = (ALL_FLAGS & E_FEATURE_ESETFLAG) != 0;
		eFeature = null;
		ALL_FLAGS &= ~E_FEATURE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldEFeature, null, oldEFeatureESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEFeature() {
		return (ALL_FLAGS & E_FEATURE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IItemType getPathRootItemType() {
		return pathRootItemType;
	}

	/**
	 * @generated
	 */
	public void setPathRootItemType(IItemType newPathRootItemType) {
		IItemType oldPathRootItemType = pathRootItemType;
		pathRootItemType = newPathRootItemType;
		boolean oldPathRootItemTypeESet = (ALL_FLAGS & PATH_ROOT_ITEM_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= PATH_ROOT_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldPathRootItemType, pathRootItemType, !oldPathRootItemTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetPathRootItemType() {
		IItemType oldPathRootItemType = pathRootItemType;
		boolean oldPathRootItemTypeESet = (ALL_FLAGS & PATH_ROOT_ITEM_TYPE_ESETFLAG) != 0;
		pathRootItemType = PATH_ROOT_ITEM_TYPE_EDEFAULT;
		ALL_FLAGS &= ~PATH_ROOT_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldPathRootItemType, PATH_ROOT_ITEM_TYPE_EDEFAULT, oldPathRootItemTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPathRootItemType() {
		return (ALL_FLAGS & PATH_ROOT_ITEM_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getPath();
			case 1:
				return getKind();
			case 2:
				if (resolve) return getEFeature();
				return basicGetEFeature();
			case 3:
				return getPathRootItemType();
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
				setPath((String)newValue);
				return;
			case 1:
				setKind((ElementType)newValue);
				return;
			case 2:
				setEFeature((EStructuralFeature)newValue);
				return;
			case 3:
				setPathRootItemType((IItemType)newValue);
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
				unsetPath();
				return;
			case 1:
				unsetKind();
				return;
			case 2:
				unsetEFeature();
				return;
			case 3:
				unsetPathRootItemType();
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
				return isSetPath();
			case 1:
				return isSetKind();
			case 2:
				return isSetEFeature();
			case 3:
				return isSetPathRootItemType();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IQueryPath.class) {
			return -1;
		}
		if (baseClass == FeaturePath.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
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
		result.append(" (path: ");
		if ((ALL_FLAGS & PATH_ESETFLAG) != 0) result.append(path); else result.append("<unset>");
		result.append(", kind: ");
		if ((ALL_FLAGS & KIND_ESETFLAG) != 0) result.append(kind); else result.append("<unset>");
		result.append(", pathRootItemType: ");
		if ((ALL_FLAGS & PATH_ROOT_ITEM_TYPE_ESETFLAG) != 0) result.append(pathRootItemType); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public String pathStep() {
		return getPath();
	}

	/**
	 * Whether the path leads anywhere from its root; an empty path is the root item itself.
	 * @generated NOT
	 */
	public boolean hasPath() {
		return getPath() != null && getPath().length() > 0;
	}

	/**
	 * @generated NOT
	 */
	@Override
	public String toSelectionNameString() {
		return getPath();
	}
} //FeaturePathImpl
