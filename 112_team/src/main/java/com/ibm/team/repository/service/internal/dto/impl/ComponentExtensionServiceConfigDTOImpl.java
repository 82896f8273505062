package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.ComponentExtensionServiceConfigDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ExtensionServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ComponentExtensionServiceConfigDTO</b></em>'.
 * @generated
 */
public class ComponentExtensionServiceConfigDTOImpl extends HelperImpl implements ComponentExtensionServiceConfigDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.COMPONENT_EXTENSION_SERVICE_CONFIG_DTO.getFeatureID(DtoPackage.Literals.COMPONENT_EXTENSION_SERVICE_CONFIG_DTO__SERVICE) - 1;

	/**
	 * The cached value of the '{@link #getService() <em>Service</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ExtensionServiceDTO service;

	/**
	 * The flag representing whether the Service reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SERVICE_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getConfig() <em>Config</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ServiceConfigurationDTO config;

	/**
	 * The flag representing whether the Config reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONFIG_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected ComponentExtensionServiceConfigDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.COMPONENT_EXTENSION_SERVICE_CONFIG_DTO;
	}

	/**
	 * @generated
	 */
	public ExtensionServiceDTO getService() {
		if (service != null && ((EObject)service).eIsProxy()) {
			InternalEObject oldService = (InternalEObject)service;
			service = (ExtensionServiceDTO)eResolveProxy(oldService);
			if (service != oldService) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 1 + EOFFSET_CORRECTION, oldService, service));
			}
		}
		return service;
	}

	/**
	 * @generated
	 */
	public ExtensionServiceDTO basicGetService() {
		return service;
	}

	/**
	 * @generated
	 */
	public void setService(ExtensionServiceDTO newService) {
		ExtensionServiceDTO oldService = service;
		service = newService;
		boolean oldServiceESet = (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
		ALL_FLAGS |= SERVICE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldService, service, !oldServiceESet));
	}

	/**
	 * @generated
	 */
	public void unsetService() {
		ExtensionServiceDTO oldService = service;
		boolean oldServiceESet = (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
		service = null;
		ALL_FLAGS &= ~SERVICE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldService, null, oldServiceESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetService() {
		return (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public ServiceConfigurationDTO getConfig() {
		if (config != null && ((EObject)config).eIsProxy()) {
			InternalEObject oldConfig = (InternalEObject)config;
			config = (ServiceConfigurationDTO)eResolveProxy(oldConfig);
			if (config != oldConfig) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2 + EOFFSET_CORRECTION, oldConfig, config));
			}
		}
		return config;
	}

	/**
	 * @generated
	 */
	public ServiceConfigurationDTO basicGetConfig() {
		return config;
	}

	/**
	 * @generated
	 */
	public void setConfig(ServiceConfigurationDTO newConfig) {
		ServiceConfigurationDTO oldConfig = config;
		config = newConfig;
		boolean oldConfigESet = (ALL_FLAGS & CONFIG_ESETFLAG) != 0;
		ALL_FLAGS |= CONFIG_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldConfig, config, !oldConfigESet));
	}

	/**
	 * @generated
	 */
	public void unsetConfig() {
		ServiceConfigurationDTO oldConfig = config;
		boolean oldConfigESet = (ALL_FLAGS & CONFIG_ESETFLAG) != 0;
		config = null;
		ALL_FLAGS &= ~CONFIG_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldConfig, null, oldConfigESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetConfig() {
		return (ALL_FLAGS & CONFIG_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				if (resolve) return getService();
				return basicGetService();
			case 2:
				if (resolve) return getConfig();
				return basicGetConfig();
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
				setService((ExtensionServiceDTO)newValue);
				return;
			case 2:
				setConfig((ServiceConfigurationDTO)newValue);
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
				unsetService();
				return;
			case 2:
				unsetConfig();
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
				return isSetService();
			case 2:
				return isSetConfig();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ComponentExtensionServiceConfigDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ComponentExtensionServiceConfigDTOImpl
