package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.PropertyStatusDTO;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>PropertyStatusDTO</b></em>'.
 * @generated
 */
public class PropertyStatusDTOImpl extends EObjectImpl implements PropertyStatusDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.PROPERTY_STATUS_DTO.getFeatureID(DtoPackage.Literals.PROPERTY_STATUS_DTO__MESSAGE) - 0;

	/**
	 * The default value of the '{@link #getMessage() <em>Message</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String MESSAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getMessage() <em>Message</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String message = MESSAGE_EDEFAULT;

	/**
	 * The flag representing whether the Message attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MESSAGE_ESETFLAG = 1 << 0;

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
	 * The default value of the '{@link #getCode() <em>Code</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final StatusCode CODE_EDEFAULT = StatusCode.ERROR_LITERAL;

	/**
	 * The cached value of the '{@link #getCode() <em>Code</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected StatusCode code = CODE_EDEFAULT;

	/**
	 * The flag representing whether the Code attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CODE_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getImplementationClassName() <em>ImplementationClassName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String IMPLEMENTATION_CLASS_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getImplementationClassName() <em>ImplementationClassName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String implementationClassName = IMPLEMENTATION_CLASS_NAME_EDEFAULT;

	/**
	 * The flag representing whether the ImplementationClassName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int IMPLEMENTATION_CLASS_NAME_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long ID_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long id = ID_EDEFAULT;

	/**
	 * The flag representing whether the Id attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ID_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected PropertyStatusDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.PROPERTY_STATUS_DTO;
	}

	/**
	 * @generated
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @generated
	 */
	public void setMessage(String newMessage) {
		String oldMessage = message;
		message = newMessage;
		boolean oldMessageESet = (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
		ALL_FLAGS |= MESSAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldMessage, message, !oldMessageESet));
	}

	/**
	 * @generated
	 */
	public void unsetMessage() {
		String oldMessage = message;
		boolean oldMessageESet = (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
		message = MESSAGE_EDEFAULT;
		ALL_FLAGS &= ~MESSAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldMessage, MESSAGE_EDEFAULT, oldMessageESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMessage() {
		return (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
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
	public StatusCode getCode() {
		return code;
	}

	/**
	 * @generated
	 */
	public void setCode(StatusCode newCode) {
		StatusCode oldCode = code;
		code = newCode == null ? CODE_EDEFAULT : newCode;
		boolean oldCodeESet = (ALL_FLAGS & CODE_ESETFLAG) != 0;
		ALL_FLAGS |= CODE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldCode, code, !oldCodeESet));
	}

	/**
	 * @generated
	 */
	public void unsetCode() {
		StatusCode oldCode = code;
		boolean oldCodeESet = (ALL_FLAGS & CODE_ESETFLAG) != 0;
		code = CODE_EDEFAULT;
		ALL_FLAGS &= ~CODE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldCode, CODE_EDEFAULT, oldCodeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCode() {
		return (ALL_FLAGS & CODE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getImplementationClassName() {
		return implementationClassName;
	}

	/**
	 * @generated
	 */
	public void setImplementationClassName(String newImplementationClassName) {
		String oldImplementationClassName = implementationClassName;
		implementationClassName = newImplementationClassName;
		boolean oldImplementationClassNameESet = (ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= IMPLEMENTATION_CLASS_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldImplementationClassName, implementationClassName, !oldImplementationClassNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetImplementationClassName() {
		String oldImplementationClassName = implementationClassName;
		boolean oldImplementationClassNameESet = (ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0;
		implementationClassName = IMPLEMENTATION_CLASS_NAME_EDEFAULT;
		ALL_FLAGS &= ~IMPLEMENTATION_CLASS_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldImplementationClassName, IMPLEMENTATION_CLASS_NAME_EDEFAULT, oldImplementationClassNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetImplementationClassName() {
		return (ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getId() {
		return id;
	}

	/**
	 * @generated
	 */
	public void setId(long newId) {
		long oldId = id;
		id = newId;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		ALL_FLAGS |= ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldId, id, !oldIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetId() {
		long oldId = id;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		id = ID_EDEFAULT;
		ALL_FLAGS &= ~ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT, oldIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetId() {
		return (ALL_FLAGS & ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getMessage();
			case 1:
				return getName();
			case 2:
				return getCode();
			case 3:
				return getImplementationClassName();
			case 4:
				return Long.valueOf(getId());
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
				setMessage((String)newValue);
				return;
			case 1:
				setName((String)newValue);
				return;
			case 2:
				setCode((StatusCode)newValue);
				return;
			case 3:
				setImplementationClassName((String)newValue);
				return;
			case 4:
				setId(((Long)newValue).longValue());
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
				unsetMessage();
				return;
			case 1:
				unsetName();
				return;
			case 2:
				unsetCode();
				return;
			case 3:
				unsetImplementationClassName();
				return;
			case 4:
				unsetId();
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
				return isSetMessage();
			case 1:
				return isSetName();
			case 2:
				return isSetCode();
			case 3:
				return isSetImplementationClassName();
			case 4:
				return isSetId();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == PropertyStatusDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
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
		result.append(" (message: ");
		if ((ALL_FLAGS & MESSAGE_ESETFLAG) != 0) result.append(message); else result.append("<unset>");
		result.append(", name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", code: ");
		if ((ALL_FLAGS & CODE_ESETFLAG) != 0) result.append(code); else result.append("<unset>");
		result.append(", implementationClassName: ");
		if ((ALL_FLAGS & IMPLEMENTATION_CLASS_NAME_ESETFLAG) != 0) result.append(implementationClassName); else result.append("<unset>");
		result.append(", id: ");
		if ((ALL_FLAGS & ID_ESETFLAG) != 0) result.append(id); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //PropertyStatusDTOImpl
