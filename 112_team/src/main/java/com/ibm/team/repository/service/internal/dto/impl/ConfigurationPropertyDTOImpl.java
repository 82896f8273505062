package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.AccessPolicy;
import com.ibm.team.repository.service.internal.dto.ConfigurationPropertyDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.PropertyType;
import com.ibm.team.repository.service.internal.dto.UpdatePolicy;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>ConfigurationPropertyDTO</b></em>'.
 * @generated
 */
public class ConfigurationPropertyDTOImpl extends EObjectImpl implements ConfigurationPropertyDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.CONFIGURATION_PROPERTY_DTO.getFeatureID(DtoPackage.Literals.CONFIGURATION_PROPERTY_DTO__DISPLAY_NAME) - 0;

	/**
	 * The default value of the '{@link #getDisplayName() <em>DisplayName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DISPLAY_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDisplayName() <em>DisplayName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String displayName = DISPLAY_NAME_EDEFAULT;

	/**
	 * The flag representing whether the DisplayName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DISPLAY_NAME_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The flag representing whether the Name attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NAME_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getDefaultValue() <em>DefaultValue</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_VALUE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefaultValue() <em>DefaultValue</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String defaultValue = DEFAULT_VALUE_EDEFAULT;

	/**
	 * The flag representing whether the DefaultValue attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DEFAULT_VALUE_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getOverrideValue() <em>OverrideValue</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String OVERRIDE_VALUE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getOverrideValue() <em>OverrideValue</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String overrideValue = OVERRIDE_VALUE_EDEFAULT;

	/**
	 * The flag representing whether the OverrideValue attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int OVERRIDE_VALUE_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * The flag representing whether the Description attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DESCRIPTION_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #getAccessPolicy() <em>AccessPolicy</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final AccessPolicy ACCESS_POLICY_EDEFAULT = AccessPolicy.OPEN_LITERAL;

	/**
	 * The cached value of the '{@link #getAccessPolicy() <em>AccessPolicy</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected AccessPolicy accessPolicy = ACCESS_POLICY_EDEFAULT;

	/**
	 * The flag representing whether the AccessPolicy attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ACCESS_POLICY_ESETFLAG = 1 << 5;

	/**
	 * The default value of the '{@link #getUpdatePolicy() <em>UpdatePolicy</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UpdatePolicy UPDATE_POLICY_EDEFAULT = UpdatePolicy.NO_RESTART_LITERAL;

	/**
	 * The cached value of the '{@link #getUpdatePolicy() <em>UpdatePolicy</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UpdatePolicy updatePolicy = UPDATE_POLICY_EDEFAULT;

	/**
	 * The flag representing whether the UpdatePolicy attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int UPDATE_POLICY_ESETFLAG = 1 << 6;

	/**
	 * The default value of the '{@link #getPropertyType() <em>PropertyType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final PropertyType PROPERTY_TYPE_EDEFAULT = PropertyType.STRING_LITERAL;

	/**
	 * The cached value of the '{@link #getPropertyType() <em>PropertyType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected PropertyType propertyType = PROPERTY_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the PropertyType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PROPERTY_TYPE_ESETFLAG = 1 << 7;

	/**
	 * @generated
	 */
	protected ConfigurationPropertyDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.CONFIGURATION_PROPERTY_DTO;
	}

	/**
	 * @generated
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @generated
	 */
	public void setDisplayName(String newDisplayName) {
		String oldDisplayName = displayName;
		displayName = newDisplayName;
		boolean oldDisplayNameESet = (ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= DISPLAY_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldDisplayName, displayName, !oldDisplayNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetDisplayName() {
		String oldDisplayName = displayName;
		boolean oldDisplayNameESet = (ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0;
		displayName = DISPLAY_NAME_EDEFAULT;
		ALL_FLAGS &= ~DISPLAY_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldDisplayName, DISPLAY_NAME_EDEFAULT, oldDisplayNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDisplayName() {
		return (ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getName() {
		return name;
	}

	/**
	 * @generated
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetName() {
		String oldName = name;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetName() {
		return (ALL_FLAGS & NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @generated
	 */
	public void setDefaultValue(String newDefaultValue) {
		String oldDefaultValue = defaultValue;
		defaultValue = newDefaultValue;
		boolean oldDefaultValueESet = (ALL_FLAGS & DEFAULT_VALUE_ESETFLAG) != 0;
		ALL_FLAGS |= DEFAULT_VALUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldDefaultValue, defaultValue, !oldDefaultValueESet));
	}

	/**
	 * @generated
	 */
	public void unsetDefaultValue() {
		String oldDefaultValue = defaultValue;
		boolean oldDefaultValueESet = (ALL_FLAGS & DEFAULT_VALUE_ESETFLAG) != 0;
		defaultValue = DEFAULT_VALUE_EDEFAULT;
		ALL_FLAGS &= ~DEFAULT_VALUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldDefaultValue, DEFAULT_VALUE_EDEFAULT, oldDefaultValueESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDefaultValue() {
		return (ALL_FLAGS & DEFAULT_VALUE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getOverrideValue() {
		return overrideValue;
	}

	/**
	 * @generated
	 */
	public void setOverrideValue(String newOverrideValue) {
		String oldOverrideValue = overrideValue;
		overrideValue = newOverrideValue;
		boolean oldOverrideValueESet = (ALL_FLAGS & OVERRIDE_VALUE_ESETFLAG) != 0;
		ALL_FLAGS |= OVERRIDE_VALUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldOverrideValue, overrideValue, !oldOverrideValueESet));
	}

	/**
	 * @generated
	 */
	public void unsetOverrideValue() {
		String oldOverrideValue = overrideValue;
		boolean oldOverrideValueESet = (ALL_FLAGS & OVERRIDE_VALUE_ESETFLAG) != 0;
		overrideValue = OVERRIDE_VALUE_EDEFAULT;
		ALL_FLAGS &= ~OVERRIDE_VALUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldOverrideValue, OVERRIDE_VALUE_EDEFAULT, oldOverrideValueESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetOverrideValue() {
		return (ALL_FLAGS & OVERRIDE_VALUE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @generated
	 */
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldDescription, description, !oldDescriptionESet));
	}

	/**
	 * @generated
	 */
	public void unsetDescription() {
		String oldDescription = description;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		description = DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT, oldDescriptionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDescription() {
		return (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public AccessPolicy getAccessPolicy() {
		return accessPolicy;
	}

	/**
	 * @generated
	 */
	public void setAccessPolicy(AccessPolicy newAccessPolicy) {
		AccessPolicy oldAccessPolicy = accessPolicy;
		accessPolicy = newAccessPolicy == null ? ACCESS_POLICY_EDEFAULT : newAccessPolicy;
		boolean oldAccessPolicyESet = (ALL_FLAGS & ACCESS_POLICY_ESETFLAG) != 0;
		ALL_FLAGS |= ACCESS_POLICY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldAccessPolicy, accessPolicy, !oldAccessPolicyESet));
	}

	/**
	 * @generated
	 */
	public void unsetAccessPolicy() {
		AccessPolicy oldAccessPolicy = accessPolicy;
		boolean oldAccessPolicyESet = (ALL_FLAGS & ACCESS_POLICY_ESETFLAG) != 0;
		accessPolicy = ACCESS_POLICY_EDEFAULT;
		ALL_FLAGS &= ~ACCESS_POLICY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldAccessPolicy, ACCESS_POLICY_EDEFAULT, oldAccessPolicyESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetAccessPolicy() {
		return (ALL_FLAGS & ACCESS_POLICY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public UpdatePolicy getUpdatePolicy() {
		return updatePolicy;
	}

	/**
	 * @generated
	 */
	public void setUpdatePolicy(UpdatePolicy newUpdatePolicy) {
		UpdatePolicy oldUpdatePolicy = updatePolicy;
		updatePolicy = newUpdatePolicy == null ? UPDATE_POLICY_EDEFAULT : newUpdatePolicy;
		boolean oldUpdatePolicyESet = (ALL_FLAGS & UPDATE_POLICY_ESETFLAG) != 0;
		ALL_FLAGS |= UPDATE_POLICY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldUpdatePolicy, updatePolicy, !oldUpdatePolicyESet));
	}

	/**
	 * @generated
	 */
	public void unsetUpdatePolicy() {
		UpdatePolicy oldUpdatePolicy = updatePolicy;
		boolean oldUpdatePolicyESet = (ALL_FLAGS & UPDATE_POLICY_ESETFLAG) != 0;
		updatePolicy = UPDATE_POLICY_EDEFAULT;
		ALL_FLAGS &= ~UPDATE_POLICY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldUpdatePolicy, UPDATE_POLICY_EDEFAULT, oldUpdatePolicyESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUpdatePolicy() {
		return (ALL_FLAGS & UPDATE_POLICY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public PropertyType getPropertyType() {
		return propertyType;
	}

	/**
	 * @generated
	 */
	public void setPropertyType(PropertyType newPropertyType) {
		PropertyType oldPropertyType = propertyType;
		propertyType = newPropertyType == null ? PROPERTY_TYPE_EDEFAULT : newPropertyType;
		boolean oldPropertyTypeESet = (ALL_FLAGS & PROPERTY_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= PROPERTY_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldPropertyType, propertyType, !oldPropertyTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetPropertyType() {
		PropertyType oldPropertyType = propertyType;
		boolean oldPropertyTypeESet = (ALL_FLAGS & PROPERTY_TYPE_ESETFLAG) != 0;
		propertyType = PROPERTY_TYPE_EDEFAULT;
		ALL_FLAGS &= ~PROPERTY_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldPropertyType, PROPERTY_TYPE_EDEFAULT, oldPropertyTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPropertyType() {
		return (ALL_FLAGS & PROPERTY_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getDisplayName();
			case 1:
				return getName();
			case 2:
				return getDefaultValue();
			case 3:
				return getOverrideValue();
			case 4:
				return getDescription();
			case 5:
				return getAccessPolicy();
			case 6:
				return getUpdatePolicy();
			case 7:
				return getPropertyType();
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
				setDisplayName((String)newValue);
				return;
			case 1:
				setName((String)newValue);
				return;
			case 2:
				setDefaultValue((String)newValue);
				return;
			case 3:
				setOverrideValue((String)newValue);
				return;
			case 4:
				setDescription((String)newValue);
				return;
			case 5:
				setAccessPolicy((AccessPolicy)newValue);
				return;
			case 6:
				setUpdatePolicy((UpdatePolicy)newValue);
				return;
			case 7:
				setPropertyType((PropertyType)newValue);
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
				unsetDisplayName();
				return;
			case 1:
				unsetName();
				return;
			case 2:
				unsetDefaultValue();
				return;
			case 3:
				unsetOverrideValue();
				return;
			case 4:
				unsetDescription();
				return;
			case 5:
				unsetAccessPolicy();
				return;
			case 6:
				unsetUpdatePolicy();
				return;
			case 7:
				unsetPropertyType();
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
				return isSetDisplayName();
			case 1:
				return isSetName();
			case 2:
				return isSetDefaultValue();
			case 3:
				return isSetOverrideValue();
			case 4:
				return isSetDescription();
			case 5:
				return isSetAccessPolicy();
			case 6:
				return isSetUpdatePolicy();
			case 7:
				return isSetPropertyType();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ConfigurationPropertyDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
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
		result.append(" (displayName: ");
		if ((ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0) result.append(displayName); else result.append("<unset>");
		result.append(", name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", defaultValue: ");
		if ((ALL_FLAGS & DEFAULT_VALUE_ESETFLAG) != 0) result.append(defaultValue); else result.append("<unset>");
		result.append(", overrideValue: ");
		if ((ALL_FLAGS & OVERRIDE_VALUE_ESETFLAG) != 0) result.append(overrideValue); else result.append("<unset>");
		result.append(", description: ");
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) result.append(description); else result.append("<unset>");
		result.append(", accessPolicy: ");
		if ((ALL_FLAGS & ACCESS_POLICY_ESETFLAG) != 0) result.append(accessPolicy); else result.append("<unset>");
		result.append(", updatePolicy: ");
		if ((ALL_FLAGS & UPDATE_POLICY_ESETFLAG) != 0) result.append(updatePolicy); else result.append("<unset>");
		result.append(", propertyType: ");
		if ((ALL_FLAGS & PROPERTY_TYPE_ESETFLAG) != 0) result.append(propertyType); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ConfigurationPropertyDTOImpl
