/*
 * Builds the objects and enum values of an EMF model of repository service data-transfer types.
 * init finds or creates the factory instance. create maps an EClass's classifier ID to a new
 * implementation object. createFromString and convertToString map an EDataType's classifier ID to
 * per-enum helpers that parse text or print values. Class IDs and data-type IDs share one
 * numbering: 41 to 47 and 50 are data types, while 0 to 40, 48, 49 and 51 are classes. The only
 * state the instance holds is the package link inherited from EFactoryImpl, which getDtoPackage
 * reads.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.AccessPolicy;
import com.ibm.team.repository.service.internal.dto.ActiveServiceDTO;
import com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO;
import com.ibm.team.repository.service.internal.dto.ComponentConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentDTO;
import com.ibm.team.repository.service.internal.dto.ComponentExtensionServiceConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentServiceConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentStatusDTO;
import com.ibm.team.repository.service.internal.dto.ConfigurationPropertyDTO;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.ContributorQueryDTO;
import com.ibm.team.repository.service.internal.dto.CounterDTO;
import com.ibm.team.repository.service.internal.dto.CounterFacetDTO;
import com.ibm.team.repository.service.internal.dto.CounterGroupDTO;
import com.ibm.team.repository.service.internal.dto.CounterType;
import com.ibm.team.repository.service.internal.dto.CountersInfoDTO;
import com.ibm.team.repository.service.internal.dto.DbProviderInfoDTO;
import com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ExtensionServiceDTO;
import com.ibm.team.repository.service.internal.dto.ExternalUserRegistryUpdateResponseDTO;
import com.ibm.team.repository.service.internal.dto.FriendDTO;
import com.ibm.team.repository.service.internal.dto.LDAPPropertyValuesDTO;
import com.ibm.team.repository.service.internal.dto.LicenseUploadResultDTO;
import com.ibm.team.repository.service.internal.dto.MultiLicenseUploadResultDTO;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.dto.PatchInfoDTO;
import com.ibm.team.repository.service.internal.dto.PostOutermostTransactionTaskDTO;
import com.ibm.team.repository.service.internal.dto.ProductInfoDTO;
import com.ibm.team.repository.service.internal.dto.PropertyStatusDTO;
import com.ibm.team.repository.service.internal.dto.PropertyType;
import com.ibm.team.repository.service.internal.dto.RepoItem;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.dto.RoleAssignmentDTO;
import com.ibm.team.repository.service.internal.dto.RoleDTO;
import com.ibm.team.repository.service.internal.dto.RoleInfoDTO;
import com.ibm.team.repository.service.internal.dto.ScheduledTaskDTO;
import com.ibm.team.repository.service.internal.dto.ServerInfoDTO;
import com.ibm.team.repository.service.internal.dto.ClusterMemberDTO;
import com.ibm.team.repository.service.internal.dto.ExternalUserDTO;
import com.ibm.team.repository.service.internal.dto.ServerRenameState;
import com.ibm.team.repository.service.internal.dto.ServerRenameStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServerStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import com.ibm.team.repository.service.internal.dto.ServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServiceVisibility;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.dto.TaskAdministrationDTO;
import com.ibm.team.repository.service.internal.dto.TaskStates;
import com.ibm.team.repository.service.internal.dto.UpdatePolicy;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * EMF's generic factory entry points, create, createFromString and convertToString, are overridden
 * here. Each dispatches on the classifier's integer ID, so the case labels must match the IDs the
 * package assigns.
 */
public class DtoFactoryImpl extends EFactoryImpl implements DtoFactory {
	// Uses the factory registered for the package namespace, or a new one if none is registered.
	public static DtoFactory init() {
		try {
			// Looks the factory up in the global EPackage registry by namespace URI. The cast sits
			// inside the try, so a registered factory that is not a DtoFactory throws
			// ClassCastException. That exception is caught and logged the same way as a failure in
			// the lookup itself.
			DtoFactory theDtoFactory = (DtoFactory)EPackage.Registry.INSTANCE.getEFactory("http:///repository_DTO/dto.ecore"); 
			if (theDtoFactory != null) {
				return theDtoFactory;
			}
		}
		catch (Exception exception) {
			// The error is logged, not rethrown, so init still returns a usable factory. Control
			// falls through to the fallback below.
			EcorePlugin.INSTANCE.log(exception);
		}
		// Reached when the registry has no entry for the URI or the lookup failed. The new
		// instance is neither registered nor attached to a package here.
		return new DtoFactoryImpl();
	}

	/**
	 * Returns a new, empty instance of the implementation class for the given classifier ID. Each
	 * case calls one of the typed create methods below, so this generic path and the typed path
	 * build identical objects. The cast to EObject is needed because the typed methods return DTO
	 * interfaces. For example, an EClass with ID 48 yields a new ServerRenameStatusDTOImpl.
	 */
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case 0: return (EObject)createRoleInfoDTO();
			case 1: return (EObject)createRoleDTO();
			case 2: return (EObject)createRoleAssignmentDTO();
			case 3: return (EObject)createCounterGroupDTO();
			case 4: return (EObject)createCounterDTO();
			case 5: return (EObject)createCounterFacetDTO();
			case 6: return (EObject)createCountersInfoDTO();
			case 7: return (EObject)createComponentDTO();
			case 8: return (EObject)createServiceDTO();
			case 9: return (EObject)createStatusDTO();
			case 10: return (EObject)createScheduledTaskDTO();
			case 11: return (EObject)createPostOutermostTransactionTaskDTO();
			case 12: return (EObject)createTaskAdministrationDTO();
			case 13: return (EObject)createActiveServiceDTO();
			case 14: return (EObject)createActiveServiceInfoDTO();
			case 15: return (EObject)createServerInfoDTO();
			case 16: return (EObject)createServiceConfigurationDTO();
			case 17: return (EObject)createConfigurationPropertyDTO();
			case 18: return (EObject)createExtensionServiceDTO();
			case 19: return (EObject)createPropertyStatusDTO();
			case 20: return (EObject)createContributorQueryDTO();
			case 21: return (EObject)createContributorDTO();
			case 22: return (EObject)createLDAPPropertyValuesDTO();
			case 23: return (EObject)createRepoItem();
			case 24: return (EObject)createUserRegistryInfoDTO();
			case 25: return (EObject)createResultSetDTO();
			case 26: return (EObject)createComponentConfigDTO();
			case 27: return (EObject)createComponentExtensionServiceConfigDTO();
			case 28: return (EObject)createComponentServiceConfigDTO();
			case 29: return (EObject)createLicenseUploadResultDTO();
			case 30: return (EObject)createOAuthConsumerRegistrationDTO();
			case 31: return (EObject)createProductInfoDTO();
			case 32: return (EObject)createFriendDTO();
			case 33: return (EObject)createMultiLicenseUploadResultDTO();
			case 34: return (EObject)createDiagnosticTestResultDTO();
			case 35: return (EObject)createExternalUserRegistryUpdateResponseDTO();
			case 36: return (EObject)createComponentStatusDTO();
			case 37: return (EObject)createServiceStatusDTO();
			case 38: return (EObject)createDbProviderInfoDTO();
			case 39: return (EObject)createServerStatusDTO();
			case 40: return (EObject)createPatchInfoDTO();
			// The IDs jump from 40 to 48 because 41 to 47 are enum data types, handled in
			// createFromString and convertToString. Passing one of those IDs to create falls to
			// the default branch.
			case 48: return (EObject)createServerRenameStatusDTO();
			case 49: return (EObject)createExternalUserDTO();
			case 51: return (EObject)createClusterMemberDTO();
			default:
				// Any ID without a case, including the data-type IDs 41 to 47 and 50, ends here.
				// The message names the class so the bad classifier can be found.
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * Parses literal text into an enum value of the data type picked by its classifier ID. For
	 * example, ID 43 with some text goes to createStatusCodeFromString. That helper returns the
	 * matching StatusCode or throws if there is none. Class IDs such as 0 or 48 are not data types
	 * and throw here.
	 */
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case 41:
				return createCounterTypeFromString(eDataType, initialValue);
			case 42:
				return createServiceVisibilityFromString(eDataType, initialValue);
			case 43:
				return createStatusCodeFromString(eDataType, initialValue);
			case 44:
				return createTaskStatesFromString(eDataType, initialValue);
			case 45:
				return createAccessPolicyFromString(eDataType, initialValue);
			case 46:
				return createUpdatePolicyFromString(eDataType, initialValue);
			case 47:
				return createPropertyTypeFromString(eDataType, initialValue);
			case 50:
				return createServerRenameStateFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * The inverse of createFromString, using the same eight IDs. Every helper it calls returns
	 * null for a null value and otherwise the value's toString. An ID that is not one of these
	 * data types throws instead of returning null.
	 */
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case 41:
				return convertCounterTypeToString(eDataType, instanceValue);
			case 42:
				return convertServiceVisibilityToString(eDataType, instanceValue);
			case 43:
				return convertStatusCodeToString(eDataType, instanceValue);
			case 44:
				return convertTaskStatesToString(eDataType, instanceValue);
			case 45:
				return convertAccessPolicyToString(eDataType, instanceValue);
			case 46:
				return convertUpdatePolicyToString(eDataType, instanceValue);
			case 47:
				return convertPropertyTypeToString(eDataType, instanceValue);
			case 50:
				return convertServerRenameStateToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * Each typed create method builds a fresh object on every call, with no caching or sharing.
	 * Two calls therefore give two independent objects that can be changed separately.
	 */
	public RoleInfoDTO createRoleInfoDTO() {
		RoleInfoDTOImpl roleInfoDTO = new RoleInfoDTOImpl();
		return roleInfoDTO;
	}

	/**
	 * Like every create method here, this sets no fields. Callers fill in the new DTO through its
	 * setters after creation.
	 */
	public RoleDTO createRoleDTO() {
		RoleDTOImpl roleDTO = new RoleDTOImpl();
		return roleDTO;
	}

	public RoleAssignmentDTO createRoleAssignmentDTO() {
		RoleAssignmentDTOImpl roleAssignmentDTO = new RoleAssignmentDTOImpl();
		return roleAssignmentDTO;
	}

	public CounterGroupDTO createCounterGroupDTO() {
		CounterGroupDTOImpl counterGroupDTO = new CounterGroupDTOImpl();
		return counterGroupDTO;
	}

	public CounterDTO createCounterDTO() {
		CounterDTOImpl counterDTO = new CounterDTOImpl();
		return counterDTO;
	}

	public CounterFacetDTO createCounterFacetDTO() {
		CounterFacetDTOImpl counterFacetDTO = new CounterFacetDTOImpl();
		return counterFacetDTO;
	}

	public CountersInfoDTO createCountersInfoDTO() {
		CountersInfoDTOImpl countersInfoDTO = new CountersInfoDTOImpl();
		return countersInfoDTO;
	}

	public ComponentDTO createComponentDTO() {
		ComponentDTOImpl componentDTO = new ComponentDTOImpl();
		return componentDTO;
	}

	public ServiceDTO createServiceDTO() {
		ServiceDTOImpl serviceDTO = new ServiceDTOImpl();
		return serviceDTO;
	}

	public StatusDTO createStatusDTO() {
		StatusDTOImpl statusDTO = new StatusDTOImpl();
		return statusDTO;
	}

	public ScheduledTaskDTO createScheduledTaskDTO() {
		ScheduledTaskDTOImpl scheduledTaskDTO = new ScheduledTaskDTOImpl();
		return scheduledTaskDTO;
	}

	public PostOutermostTransactionTaskDTO createPostOutermostTransactionTaskDTO() {
		PostOutermostTransactionTaskDTOImpl postOutermostTransactionTaskDTO = new PostOutermostTransactionTaskDTOImpl();
		return postOutermostTransactionTaskDTO;
	}

	public TaskAdministrationDTO createTaskAdministrationDTO() {
		TaskAdministrationDTOImpl taskAdministrationDTO = new TaskAdministrationDTOImpl();
		return taskAdministrationDTO;
	}

	public ActiveServiceDTO createActiveServiceDTO() {
		ActiveServiceDTOImpl activeServiceDTO = new ActiveServiceDTOImpl();
		return activeServiceDTO;
	}

	public ActiveServiceInfoDTO createActiveServiceInfoDTO() {
		ActiveServiceInfoDTOImpl activeServiceInfoDTO = new ActiveServiceInfoDTOImpl();
		return activeServiceInfoDTO;
	}

	public ServerInfoDTO createServerInfoDTO() {
		ServerInfoDTOImpl serverInfoDTO = new ServerInfoDTOImpl();
		return serverInfoDTO;
	}

	public ServiceConfigurationDTO createServiceConfigurationDTO() {
		ServiceConfigurationDTOImpl serviceConfigurationDTO = new ServiceConfigurationDTOImpl();
		return serviceConfigurationDTO;
	}

	public ConfigurationPropertyDTO createConfigurationPropertyDTO() {
		ConfigurationPropertyDTOImpl configurationPropertyDTO = new ConfigurationPropertyDTOImpl();
		return configurationPropertyDTO;
	}

	public ExtensionServiceDTO createExtensionServiceDTO() {
		ExtensionServiceDTOImpl extensionServiceDTO = new ExtensionServiceDTOImpl();
		return extensionServiceDTO;
	}

	public PropertyStatusDTO createPropertyStatusDTO() {
		PropertyStatusDTOImpl propertyStatusDTO = new PropertyStatusDTOImpl();
		return propertyStatusDTO;
	}

	public ContributorQueryDTO createContributorQueryDTO() {
		ContributorQueryDTOImpl contributorQueryDTO = new ContributorQueryDTOImpl();
		return contributorQueryDTO;
	}

	public ContributorDTO createContributorDTO() {
		ContributorDTOImpl contributorDTO = new ContributorDTOImpl();
		return contributorDTO;
	}

	public LDAPPropertyValuesDTO createLDAPPropertyValuesDTO() {
		LDAPPropertyValuesDTOImpl ldapPropertyValuesDTO = new LDAPPropertyValuesDTOImpl();
		return ldapPropertyValuesDTO;
	}

	/**
	 * RepoItem has classifier ID 23. Unlike its neighbours its name has no DTO suffix, but it is
	 * created the same way.
	 */
	public RepoItem createRepoItem() {
		RepoItemImpl repoItem = new RepoItemImpl();
		return repoItem;
	}

	public UserRegistryInfoDTO createUserRegistryInfoDTO() {
		UserRegistryInfoDTOImpl userRegistryInfoDTO = new UserRegistryInfoDTOImpl();
		return userRegistryInfoDTO;
	}

	public ResultSetDTO createResultSetDTO() {
		ResultSetDTOImpl resultSetDTO = new ResultSetDTOImpl();
		return resultSetDTO;
	}

	public ComponentConfigDTO createComponentConfigDTO() {
		ComponentConfigDTOImpl componentConfigDTO = new ComponentConfigDTOImpl();
		return componentConfigDTO;
	}

	public ComponentExtensionServiceConfigDTO createComponentExtensionServiceConfigDTO() {
		ComponentExtensionServiceConfigDTOImpl componentExtensionServiceConfigDTO = new ComponentExtensionServiceConfigDTOImpl();
		return componentExtensionServiceConfigDTO;
	}

	public ComponentServiceConfigDTO createComponentServiceConfigDTO() {
		ComponentServiceConfigDTOImpl componentServiceConfigDTO = new ComponentServiceConfigDTOImpl();
		return componentServiceConfigDTO;
	}

	public LicenseUploadResultDTO createLicenseUploadResultDTO() {
		LicenseUploadResultDTOImpl licenseUploadResultDTO = new LicenseUploadResultDTOImpl();
		return licenseUploadResultDTO;
	}

	public OAuthConsumerRegistrationDTO createOAuthConsumerRegistrationDTO() {
		OAuthConsumerRegistrationDTOImpl oAuthConsumerRegistrationDTO = new OAuthConsumerRegistrationDTOImpl();
		return oAuthConsumerRegistrationDTO;
	}

	public ProductInfoDTO createProductInfoDTO() {
		ProductInfoDTOImpl productInfoDTO = new ProductInfoDTOImpl();
		return productInfoDTO;
	}

	public FriendDTO createFriendDTO() {
		FriendDTOImpl friendDTO = new FriendDTOImpl();
		return friendDTO;
	}

	public MultiLicenseUploadResultDTO createMultiLicenseUploadResultDTO() {
		MultiLicenseUploadResultDTOImpl multiLicenseUploadResultDTO = new MultiLicenseUploadResultDTOImpl();
		return multiLicenseUploadResultDTO;
	}

	public DiagnosticTestResultDTO createDiagnosticTestResultDTO() {
		DiagnosticTestResultDTOImpl diagnosticTestResultDTO = new DiagnosticTestResultDTOImpl();
		return diagnosticTestResultDTO;
	}

	public ExternalUserRegistryUpdateResponseDTO createExternalUserRegistryUpdateResponseDTO() {
		ExternalUserRegistryUpdateResponseDTOImpl externalUserRegistryUpdateResponseDTO = new ExternalUserRegistryUpdateResponseDTOImpl();
		return externalUserRegistryUpdateResponseDTO;
	}

	public ComponentStatusDTO createComponentStatusDTO() {
		ComponentStatusDTOImpl componentStatusDTO = new ComponentStatusDTOImpl();
		return componentStatusDTO;
	}

	public ServiceStatusDTO createServiceStatusDTO() {
		ServiceStatusDTOImpl serviceStatusDTO = new ServiceStatusDTOImpl();
		return serviceStatusDTO;
	}

	public DbProviderInfoDTO createDbProviderInfoDTO() {
		DbProviderInfoDTOImpl dbProviderInfoDTO = new DbProviderInfoDTOImpl();
		return dbProviderInfoDTO;
	}

	public ServerStatusDTO createServerStatusDTO() {
		ServerStatusDTOImpl serverStatusDTO = new ServerStatusDTOImpl();
		return serverStatusDTO;
	}

	public PatchInfoDTO createPatchInfoDTO() {
		PatchInfoDTOImpl patchInfoDTO = new PatchInfoDTOImpl();
		return patchInfoDTO;
	}

	/**
	 * CounterType.get decides which enumerator the text names. A null result is turned into an
	 * IllegalArgumentException naming both the rejected text and the data type. Callers therefore
	 * never get null back for unmatched input.
	 */
	public CounterType createCounterTypeFromString(EDataType eDataType, String initialValue) {
		CounterType result = CounterType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Null passes through as null, so an unset attribute serializes as absent rather than as text.
	 * Any other value is printed with toString. For a value to read back,
	 * createCounterTypeFromString must accept that text.
	 */
	public String convertCounterTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Same pattern as the counter-type parser: ServiceVisibility.get does the lookup, and a null
	 * result becomes an exception that names the text and the data type.
	 */
	public ServiceVisibility createServiceVisibilityFromString(EDataType eDataType, String initialValue) {
		ServiceVisibility result = ServiceVisibility.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Null in gives null out. Any other object is printed with toString, and its type is not
	 * checked against ServiceVisibility here.
	 */
	public String convertServiceVisibilityToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * StatusCode.get resolves the text. A null result is rejected with an
	 * IllegalArgumentException, not passed on to the caller.
	 */
	public StatusCode createStatusCodeFromString(EDataType eDataType, String initialValue) {
		StatusCode result = StatusCode.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Returns null for null and otherwise the value's toString. The parser above must accept that
	 * string for a status code to survive being stored and reloaded.
	 */
	public String convertStatusCodeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * TaskStates.get resolves the text, and a null result throws with the text and data-type name
	 * in the message.
	 */
	public TaskStates createTaskStatesFromString(EDataType eDataType, String initialValue) {
		TaskStates result = TaskStates.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Null stays null. Other values are printed with toString, with no check that they are
	 * TaskStates.
	 */
	public String convertTaskStatesToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * AccessPolicy.get resolves the text. If it finds no match the caller gets an
	 * IllegalArgumentException, never null.
	 */
	public AccessPolicy createAccessPolicyFromString(EDataType eDataType, String initialValue) {
		AccessPolicy result = AccessPolicy.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Null stays null, and any other value is printed with its toString.
	 */
	public String convertAccessPolicyToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * UpdatePolicy.get resolves the text, and a null result becomes an IllegalArgumentException
	 * naming the text and the data type.
	 */
	public UpdatePolicy createUpdatePolicyFromString(EDataType eDataType, String initialValue) {
		UpdatePolicy result = UpdatePolicy.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Returns null for null and otherwise toString of the value, mirroring the other enum
	 * printers.
	 */
	public String convertUpdatePolicyToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * PropertyType.get resolves the text, and unmatched text throws rather than returning null.
	 */
	public PropertyType createPropertyTypeFromString(EDataType eDataType, String initialValue) {
		PropertyType result = PropertyType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Null stays null, and any other value is printed with toString.
	 */
	public String convertPropertyTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Classifier ID 48, reached from create. It sits after the enum helpers but behaves like the
	 * other typed create methods.
	 */
	public ServerRenameStatusDTO createServerRenameStatusDTO() {
		ServerRenameStatusDTOImpl serverRenameStatusDTO = new ServerRenameStatusDTOImpl();
		return serverRenameStatusDTO;
	}

	/**
	 * Classifier ID 49. It returns a new ExternalUserDTOImpl with no fields set.
	 */
	public ExternalUserDTO createExternalUserDTO() {
		ExternalUserDTOImpl externalUserDTO = new ExternalUserDTOImpl();
		return externalUserDTO;
	}

	/**
	 * Classifier ID 51. ID 50 between it and ID 49 is the ServerRenameState data type.
	 */
	public ClusterMemberDTO createClusterMemberDTO() {
		ClusterMemberDTOImpl clusterMemberDTO = new ClusterMemberDTOImpl();
		return clusterMemberDTO;
	}

	/**
	 * Data-type ID 50. ServerRenameState.get resolves the text, and a null result throws with the
	 * text and data-type name.
	 */
	public ServerRenameState createServerRenameStateFromString(EDataType eDataType, String initialValue) {
		ServerRenameState result = ServerRenameState.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Returns null for null and otherwise toString, matching the other enum printers used by
	 * convertToString.
	 */
	public String convertServerRenameStateToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Casts the package link inherited from EFactoryImpl. If that link points to a package that is
	 * not a DtoPackage, the cast throws ClassCastException.
	 */
	public DtoPackage getDtoPackage() {
		return (DtoPackage)getEPackage();
	}

	/**
	 * Static accessor that returns the DtoPackage.eINSTANCE singleton directly. It ignores any
	 * factory instance, so it can differ from getDtoPackage on a factory linked to another
	 * package.
	 */
	@Deprecated
	public static DtoPackage getPackage() {
		return DtoPackage.eINSTANCE;
	}

}
