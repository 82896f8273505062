package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.DBTableSizeDTO;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DBTableSizeDTO</b></em>'.
 * @generated
 */
public class DBTableSizeDTOImpl extends HelperImpl implements DBTableSizeDTO {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.DB_TABLE_SIZE_DTO.getFeatureID(RepositoryPackage.Literals.DB_TABLE_SIZE_DTO__COMPONENT) - 1;

	/**
	 * The default value of the '{@link #getComponent() <em>Component</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String COMPONENT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getComponent() <em>Component</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String component = COMPONENT_EDEFAULT;

	/**
	 * The flag representing whether the Component attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COMPONENT_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getTypeName() <em>TypeName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeName() <em>TypeName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String typeName = TYPE_NAME_EDEFAULT;

	/**
	 * The flag representing whether the TypeName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TYPE_NAME_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getItemCount() <em>ItemCount</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long ITEM_COUNT_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getItemCount() <em>ItemCount</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long itemCount = ITEM_COUNT_EDEFAULT;

	/**
	 * The flag representing whether the ItemCount attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ITEM_COUNT_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getStateCount() <em>StateCount</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long STATE_COUNT_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getStateCount() <em>StateCount</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long stateCount = STATE_COUNT_EDEFAULT;

	/**
	 * The flag representing whether the StateCount attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STATE_COUNT_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #getContentSize() <em>ContentSize</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long CONTENT_SIZE_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getContentSize() <em>ContentSize</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long contentSize = CONTENT_SIZE_EDEFAULT;

	/**
	 * The flag representing whether the ContentSize attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTENT_SIZE_ESETFLAG = 1 << 5;

	/**
	 * @generated
	 */
	protected DBTableSizeDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.DB_TABLE_SIZE_DTO;
	}

	/**
	 * @generated
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * @generated
	 */
	public void setComponent(String newComponent) {
		String oldComponent = component;
		component = newComponent;
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldComponent, component, !oldComponentESet));
	}

	/**
	 * @generated
	 */
	public void unsetComponent() {
		String oldComponent = component;
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		component = COMPONENT_EDEFAULT;
		ALL_FLAGS &= ~COMPONENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldComponent, COMPONENT_EDEFAULT, oldComponentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetComponent() {
		return (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * @generated
	 */
	public void setTypeName(String newTypeName) {
		String oldTypeName = typeName;
		typeName = newTypeName;
		boolean oldTypeNameESet = (ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldTypeName, typeName, !oldTypeNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetTypeName() {
		String oldTypeName = typeName;
		boolean oldTypeNameESet = (ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0;
		typeName = TYPE_NAME_EDEFAULT;
		ALL_FLAGS &= ~TYPE_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldTypeName, TYPE_NAME_EDEFAULT, oldTypeNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTypeName() {
		return (ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getItemCount() {
		return itemCount;
	}

	/**
	 * @generated
	 */
	public void setItemCount(long newItemCount) {
		long oldItemCount = itemCount;
		itemCount = newItemCount;
		boolean oldItemCountESet = (ALL_FLAGS & ITEM_COUNT_ESETFLAG) != 0;
		ALL_FLAGS |= ITEM_COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldItemCount, itemCount, !oldItemCountESet));
	}

	/**
	 * @generated
	 */
	public void unsetItemCount() {
		long oldItemCount = itemCount;
		boolean oldItemCountESet = (ALL_FLAGS & ITEM_COUNT_ESETFLAG) != 0;
		itemCount = ITEM_COUNT_EDEFAULT;
		ALL_FLAGS &= ~ITEM_COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldItemCount, ITEM_COUNT_EDEFAULT, oldItemCountESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetItemCount() {
		return (ALL_FLAGS & ITEM_COUNT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getStateCount() {
		return stateCount;
	}

	/**
	 * @generated
	 */
	public void setStateCount(long newStateCount) {
		long oldStateCount = stateCount;
		stateCount = newStateCount;
		boolean oldStateCountESet = (ALL_FLAGS & STATE_COUNT_ESETFLAG) != 0;
		ALL_FLAGS |= STATE_COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldStateCount, stateCount, !oldStateCountESet));
	}

	/**
	 * @generated
	 */
	public void unsetStateCount() {
		long oldStateCount = stateCount;
		boolean oldStateCountESet = (ALL_FLAGS & STATE_COUNT_ESETFLAG) != 0;
		stateCount = STATE_COUNT_EDEFAULT;
		ALL_FLAGS &= ~STATE_COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldStateCount, STATE_COUNT_EDEFAULT, oldStateCountESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetStateCount() {
		return (ALL_FLAGS & STATE_COUNT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getContentSize() {
		return contentSize;
	}

	/**
	 * @generated
	 */
	public void setContentSize(long newContentSize) {
		long oldContentSize = contentSize;
		contentSize = newContentSize;
		boolean oldContentSizeESet = (ALL_FLAGS & CONTENT_SIZE_ESETFLAG) != 0;
		ALL_FLAGS |= CONTENT_SIZE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldContentSize, contentSize, !oldContentSizeESet));
	}

	/**
	 * @generated
	 */
	public void unsetContentSize() {
		long oldContentSize = contentSize;
		boolean oldContentSizeESet = (ALL_FLAGS & CONTENT_SIZE_ESETFLAG) != 0;
		contentSize = CONTENT_SIZE_EDEFAULT;
		ALL_FLAGS &= ~CONTENT_SIZE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldContentSize, CONTENT_SIZE_EDEFAULT, oldContentSizeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContentSize() {
		return (ALL_FLAGS & CONTENT_SIZE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getComponent();
			case 2:
				return getTypeName();
			case 3:
				return Long.valueOf(getItemCount());
			case 4:
				return Long.valueOf(getStateCount());
			case 5:
				return Long.valueOf(getContentSize());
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
				setComponent((String)newValue);
				return;
			case 2:
				setTypeName((String)newValue);
				return;
			case 3:
				setItemCount(((Long)newValue).longValue());
				return;
			case 4:
				setStateCount(((Long)newValue).longValue());
				return;
			case 5:
				setContentSize(((Long)newValue).longValue());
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
				unsetComponent();
				return;
			case 2:
				unsetTypeName();
				return;
			case 3:
				unsetItemCount();
				return;
			case 4:
				unsetStateCount();
				return;
			case 5:
				unsetContentSize();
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
				return isSetComponent();
			case 2:
				return isSetTypeName();
			case 3:
				return isSetItemCount();
			case 4:
				return isSetStateCount();
			case 5:
				return isSetContentSize();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == DBTableSizeDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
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
		result.append(" (component: ");
		if ((ALL_FLAGS & COMPONENT_ESETFLAG) != 0) result.append(component); else result.append("<unset>");
		result.append(", typeName: ");
		if ((ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0) result.append(typeName); else result.append("<unset>");
		result.append(", itemCount: ");
		if ((ALL_FLAGS & ITEM_COUNT_ESETFLAG) != 0) result.append(itemCount); else result.append("<unset>");
		result.append(", stateCount: ");
		if ((ALL_FLAGS & STATE_COUNT_ESETFLAG) != 0) result.append(stateCount); else result.append("<unset>");
		result.append(", contentSize: ");
		if ((ALL_FLAGS & CONTENT_SIZE_ESETFLAG) != 0) result.append(contentSize); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //DBTableSizeDTOImpl
