package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.ComponentDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ExtensionServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceDTO;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ComponentDTO</b></em>'.
 * @generated
 */
public class ComponentDTOImpl extends EObjectImpl implements ComponentDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.COMPONENT_DTO.getFeatureID(DtoPackage.Literals.COMPONENT_DTO__SERVICES) - 0;

	/**
	 * The cached value of the '{@link #getServices() <em>Services</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList services;

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String id = ID_EDEFAULT;

	/**
	 * The flag representing whether the Id attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ID_ESETFLAG = 1 << 0;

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
	 * The default value of the '{@link #getModelURI() <em>ModelURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String MODEL_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getModelURI() <em>ModelURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String modelURI = MODEL_URI_EDEFAULT;

	/**
	 * The flag representing whether the ModelURI attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MODEL_URI_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getExtensionServices() <em>ExtensionServices</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList extensionServices;

	/**
	 * @generated
	 */
	protected ComponentDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.COMPONENT_DTO;
	}

	/**
	 * @generated
	 */
	public List getServices() {
		if (services == null) {
			services = new EObjectResolvingEList.Unsettable(ServiceDTO.class, this, 0 + EOFFSET_CORRECTION);
		}
		return services;
	}

	/**
	 * @generated
	 */
	public void unsetServices() {
		if (services != null) ((InternalEList.Unsettable)services).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetServices() {
		return services != null && ((InternalEList.Unsettable)services).isSet();
	}

	/**
	 * @generated
	 */
	public String getId() {
		return id;
	}

	/**
	 * @generated
	 */
	public void setId(String newId) {
		String oldId = id;
		id = newId;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		ALL_FLAGS |= ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldId, id, !oldIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetId() {
		String oldId = id;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		id = ID_EDEFAULT;
		ALL_FLAGS &= ~ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT, oldIdESet));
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
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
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
	public String getModelURI() {
		return modelURI;
	}

	/**
	 * @generated
	 */
	public void setModelURI(String newModelURI) {
		String oldModelURI = modelURI;
		modelURI = newModelURI;
		boolean oldModelURIESet = (ALL_FLAGS & MODEL_URI_ESETFLAG) != 0;
		ALL_FLAGS |= MODEL_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldModelURI, modelURI, !oldModelURIESet));
	}

	/**
	 * @generated
	 */
	public void unsetModelURI() {
		String oldModelURI = modelURI;
		boolean oldModelURIESet = (ALL_FLAGS & MODEL_URI_ESETFLAG) != 0;
		modelURI = MODEL_URI_EDEFAULT;
		ALL_FLAGS &= ~MODEL_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldModelURI, MODEL_URI_EDEFAULT, oldModelURIESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetModelURI() {
		return (ALL_FLAGS & MODEL_URI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getExtensionServices() {
		if (extensionServices == null) {
			extensionServices = new EObjectResolvingEList.Unsettable(ExtensionServiceDTO.class, this, 4 + EOFFSET_CORRECTION);
		}
		return extensionServices;
	}

	/**
	 * @generated
	 */
	public void unsetExtensionServices() {
		if (extensionServices != null) ((InternalEList.Unsettable)extensionServices).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetExtensionServices() {
		return extensionServices != null && ((InternalEList.Unsettable)extensionServices).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getServices();
			case 1:
				return getId();
			case 2:
				return getName();
			case 3:
				return getModelURI();
			case 4:
				return getExtensionServices();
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
				getServices().clear();
				getServices().addAll((Collection)newValue);
				return;
			case 1:
				setId((String)newValue);
				return;
			case 2:
				setName((String)newValue);
				return;
			case 3:
				setModelURI((String)newValue);
				return;
			case 4:
				getExtensionServices().clear();
				getExtensionServices().addAll((Collection)newValue);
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
				unsetServices();
				return;
			case 1:
				unsetId();
				return;
			case 2:
				unsetName();
				return;
			case 3:
				unsetModelURI();
				return;
			case 4:
				unsetExtensionServices();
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
				return isSetServices();
			case 1:
				return isSetId();
			case 2:
				return isSetName();
			case 3:
				return isSetModelURI();
			case 4:
				return isSetExtensionServices();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ComponentDTO.class) {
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
		result.append(" (id: ");
		if ((ALL_FLAGS & ID_ESETFLAG) != 0) result.append(id); else result.append("<unset>");
		result.append(", name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", modelURI: ");
		if ((ALL_FLAGS & MODEL_URI_ESETFLAG) != 0) result.append(modelURI); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ComponentDTOImpl
