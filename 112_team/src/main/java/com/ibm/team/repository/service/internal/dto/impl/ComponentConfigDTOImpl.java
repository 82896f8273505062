package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.ComponentConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentDTO;
import com.ibm.team.repository.service.internal.dto.ComponentExtensionServiceConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentServiceConfigDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ComponentConfigDTO</b></em>'.
 * @generated
 */
public class ComponentConfigDTOImpl extends HelperImpl implements ComponentConfigDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.COMPONENT_CONFIG_DTO.getFeatureID(DtoPackage.Literals.COMPONENT_CONFIG_DTO__EXTENSION_SERVICES) - 1;

	/**
	 * The cached value of the '{@link #getExtensionServices() <em>ExtensionServices</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList extensionServices;

	/**
	 * The cached value of the '{@link #getServices() <em>Services</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList services;

	/**
	 * The cached value of the '{@link #getComponentInfo() <em>ComponentInfo</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ComponentDTO componentInfo;

	/**
	 * The flag representing whether the ComponentInfo reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COMPONENT_INFO_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected ComponentConfigDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.COMPONENT_CONFIG_DTO;
	}

	/**
	 * @generated
	 */
	public List getExtensionServices() {
		if (extensionServices == null) {
			extensionServices = new EObjectResolvingEList.Unsettable(ComponentExtensionServiceConfigDTO.class, this, 1 + EOFFSET_CORRECTION);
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
	public List getServices() {
		if (services == null) {
			services = new EObjectResolvingEList.Unsettable(ComponentServiceConfigDTO.class, this, 2 + EOFFSET_CORRECTION);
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
	public ComponentDTO getComponentInfo() {
		if (componentInfo != null && ((EObject)componentInfo).eIsProxy()) {
			InternalEObject oldComponentInfo = (InternalEObject)componentInfo;
			componentInfo = (ComponentDTO)eResolveProxy(oldComponentInfo);
			if (componentInfo != oldComponentInfo) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 3 + EOFFSET_CORRECTION, oldComponentInfo, componentInfo));
			}
		}
		return componentInfo;
	}

	/**
	 * @generated
	 */
	public ComponentDTO basicGetComponentInfo() {
		return componentInfo;
	}

	/**
	 * @generated
	 */
	public void setComponentInfo(ComponentDTO newComponentInfo) {
		ComponentDTO oldComponentInfo = componentInfo;
		componentInfo = newComponentInfo;
		boolean oldComponentInfoESet = (ALL_FLAGS & COMPONENT_INFO_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_INFO_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldComponentInfo, componentInfo, !oldComponentInfoESet));
	}

	/**
	 * @generated
	 */
	public void unsetComponentInfo() {
		ComponentDTO oldComponentInfo = componentInfo;
		boolean oldComponentInfoESet = (ALL_FLAGS & COMPONENT_INFO_ESETFLAG) != 0;
		componentInfo = null;
		ALL_FLAGS &= ~COMPONENT_INFO_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldComponentInfo, null, oldComponentInfoESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetComponentInfo() {
		return (ALL_FLAGS & COMPONENT_INFO_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getExtensionServices();
			case 2:
				return getServices();
			case 3:
				if (resolve) return getComponentInfo();
				return basicGetComponentInfo();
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
				getExtensionServices().clear();
				getExtensionServices().addAll((Collection)newValue);
				return;
			case 2:
				getServices().clear();
				getServices().addAll((Collection)newValue);
				return;
			case 3:
				setComponentInfo((ComponentDTO)newValue);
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
				unsetExtensionServices();
				return;
			case 2:
				unsetServices();
				return;
			case 3:
				unsetComponentInfo();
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
				return isSetExtensionServices();
			case 2:
				return isSetServices();
			case 3:
				return isSetComponentInfo();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ComponentConfigDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ComponentConfigDTOImpl
