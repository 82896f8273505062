package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchiveHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class VvcmodelFactoryImpl extends EFactoryImpl implements VvcmodelFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static VvcmodelFactory init() {
		try {
			VvcmodelFactory theVvcmodelFactory = (VvcmodelFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.vvc"); //$NON-NLS-1$
			if (theVvcmodelFactory != null) {
				return theVvcmodelFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new VvcmodelFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public VvcmodelFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case VvcmodelPackage.CONFIGURATION: return (EObject)createConfiguration();
			case VvcmodelPackage.CONFIGURATION_HANDLE: return (EObject)createConfigurationHandle();
			case VvcmodelPackage.VERSION: return (EObject)createVersion();
			case VvcmodelPackage.VERSION_HANDLE: return (EObject)createVersionHandle();
			case VvcmodelPackage.COMPONENT: return (EObject)createComponent();
			case VvcmodelPackage.COMPONENT_HANDLE: return (EObject)createComponentHandle();
			case VvcmodelPackage.CHANGE_SET: return (EObject)createChangeSet();
			case VvcmodelPackage.CHANGE_SET_HANDLE: return (EObject)createChangeSetHandle();
			case VvcmodelPackage.DELIVERED_CHANGE: return (EObject)createDeliveredChange();
			case VvcmodelPackage.DELIVERED_CHANGE_HANDLE: return (EObject)createDeliveredChangeHandle();
			case VvcmodelPackage.DELIVER_SESSION_VERSION_INFO: return (EObject)createDeliverSessionVersionInfo();
			case VvcmodelPackage.DELIVER_SESSION_VERSION_INFO_HANDLE: return (EObject)createDeliverSessionVersionInfoHandle();
			case VvcmodelPackage.DELIVER_SESSION: return (EObject)createDeliverSession();
			case VvcmodelPackage.DELIVER_SESSION_HANDLE: return (EObject)createDeliverSessionHandle();
			case VvcmodelPackage.PLE_ENABLED_PROJECT_AREA_ID: return (EObject)createPLEEnabledProjectAreaId();
			case VvcmodelPackage.PLE_ENABLED_PROJECT_AREA_ID_HANDLE: return (EObject)createPLEEnabledProjectAreaIdHandle();
			case VvcmodelPackage.IMPLICIT_ARCHIVE: return (EObject)createImplicitArchive();
			case VvcmodelPackage.IMPLICIT_ARCHIVE_HANDLE: return (EObject)createImplicitArchiveHandle();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case VvcmodelPackage.CONFIGURATION_TYPE:
				return createConfigurationTypeFromString(eDataType, initialValue);
			case VvcmodelPackage.CHANGE_SET_STATE:
				return createChangeSetStateFromString(eDataType, initialValue);
			case VvcmodelPackage.DELIVER_OPERATION_TYPE:
				return createDeliverOperationTypeFromString(eDataType, initialValue);
			case VvcmodelPackage.DELIVER_SESSION_STATE:
				return createDeliverSessionStateFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case VvcmodelPackage.CONFIGURATION_TYPE:
				return convertConfigurationTypeToString(eDataType, instanceValue);
			case VvcmodelPackage.CHANGE_SET_STATE:
				return convertChangeSetStateToString(eDataType, instanceValue);
			case VvcmodelPackage.DELIVER_OPERATION_TYPE:
				return convertDeliverOperationTypeToString(eDataType, instanceValue);
			case VvcmodelPackage.DELIVER_SESSION_STATE:
				return convertDeliverSessionStateToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public Configuration createConfiguration() {
		ConfigurationImpl configuration = new ConfigurationImpl();
		return configuration;
	}

	/**
	 * @generated
	 */
	public ConfigurationHandle createConfigurationHandle() {
		ConfigurationHandleImpl configurationHandle = new ConfigurationHandleImpl();
		return configurationHandle;
	}

	/**
	 * @generated
	 */
	public Version createVersion() {
		VersionImpl version = new VersionImpl();
		return version;
	}

	/**
	 * @generated
	 */
	public VersionHandle createVersionHandle() {
		VersionHandleImpl versionHandle = new VersionHandleImpl();
		return versionHandle;
	}

	/**
	 * @generated
	 */
	public Component createComponent() {
		ComponentImpl component = new ComponentImpl();
		return component;
	}

	/**
	 * @generated
	 */
	public ComponentHandle createComponentHandle() {
		ComponentHandleImpl componentHandle = new ComponentHandleImpl();
		return componentHandle;
	}

	/**
	 * @generated
	 */
	public ChangeSet createChangeSet() {
		ChangeSetImpl changeSet = new ChangeSetImpl();
		return changeSet;
	}

	/**
	 * @generated
	 */
	public ChangeSetHandle createChangeSetHandle() {
		ChangeSetHandleImpl changeSetHandle = new ChangeSetHandleImpl();
		return changeSetHandle;
	}

	/**
	 * @generated
	 */
	public DeliveredChange createDeliveredChange() {
		DeliveredChangeImpl deliveredChange = new DeliveredChangeImpl();
		return deliveredChange;
	}

	/**
	 * @generated
	 */
	public DeliveredChangeHandle createDeliveredChangeHandle() {
		DeliveredChangeHandleImpl deliveredChangeHandle = new DeliveredChangeHandleImpl();
		return deliveredChangeHandle;
	}

	/**
	 * @generated
	 */
	public DeliverSessionVersionInfo createDeliverSessionVersionInfo() {
		DeliverSessionVersionInfoImpl deliverSessionVersionInfo = new DeliverSessionVersionInfoImpl();
		return deliverSessionVersionInfo;
	}

	/**
	 * @generated
	 */
	public DeliverSessionVersionInfoHandle createDeliverSessionVersionInfoHandle() {
		DeliverSessionVersionInfoHandleImpl deliverSessionVersionInfoHandle = new DeliverSessionVersionInfoHandleImpl();
		return deliverSessionVersionInfoHandle;
	}

	/**
	 * @generated
	 */
	public DeliverSession createDeliverSession() {
		DeliverSessionImpl deliverSession = new DeliverSessionImpl();
		return deliverSession;
	}

	/**
	 * @generated
	 */
	public DeliverSessionHandle createDeliverSessionHandle() {
		DeliverSessionHandleImpl deliverSessionHandle = new DeliverSessionHandleImpl();
		return deliverSessionHandle;
	}

	/**
	 * @generated
	 */
	public PLEEnabledProjectAreaId createPLEEnabledProjectAreaId() {
		PLEEnabledProjectAreaIdImpl pLEEnabledProjectAreaId = new PLEEnabledProjectAreaIdImpl();
		return pLEEnabledProjectAreaId;
	}

	/**
	 * @generated
	 */
	public PLEEnabledProjectAreaIdHandle createPLEEnabledProjectAreaIdHandle() {
		PLEEnabledProjectAreaIdHandleImpl pLEEnabledProjectAreaIdHandle = new PLEEnabledProjectAreaIdHandleImpl();
		return pLEEnabledProjectAreaIdHandle;
	}

	/**
	 * @generated
	 */
	public ImplicitArchive createImplicitArchive() {
		ImplicitArchiveImpl implicitArchive = new ImplicitArchiveImpl();
		return implicitArchive;
	}

	/**
	 * @generated
	 */
	public ImplicitArchiveHandle createImplicitArchiveHandle() {
		ImplicitArchiveHandleImpl implicitArchiveHandle = new ImplicitArchiveHandleImpl();
		return implicitArchiveHandle;
	}

	/**
	 * @generated
	 */
	public ConfigurationType createConfigurationTypeFromString(EDataType eDataType, String initialValue) {
		ConfigurationType result = ConfigurationType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertConfigurationTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public ChangeSetState createChangeSetStateFromString(EDataType eDataType, String initialValue) {
		ChangeSetState result = ChangeSetState.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertChangeSetStateToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public DeliverOperationType createDeliverOperationTypeFromString(EDataType eDataType, String initialValue) {
		DeliverOperationType result = DeliverOperationType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertDeliverOperationTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public DeliverSessionState createDeliverSessionStateFromString(EDataType eDataType, String initialValue) {
		DeliverSessionState result = DeliverSessionState.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertDeliverSessionStateToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public VvcmodelPackage getVvcmodelPackage() {
		return (VvcmodelPackage)getEPackage();
	}
} //VvcmodelFactoryImpl
