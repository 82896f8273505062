package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.service.internal.dto.impl.DtoFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.team.repository.service.internal.dto.DtoPackage
 * @generated
 */
public interface DtoFactory extends EFactory
{
	/**
	 * The singleton instance of the factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	DtoFactory eINSTANCE = DtoFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Role Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Role Info DTO</em>'.
	 * @generated
	 */
	RoleInfoDTO createRoleInfoDTO();

	/**
	 * Returns a new object of class '<em>Role DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Role DTO</em>'.
	 * @generated
	 */
	RoleDTO createRoleDTO();

	/**
	 * Returns a new object of class '<em>Role Assignment DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Role Assignment DTO</em>'.
	 * @generated
	 */
	RoleAssignmentDTO createRoleAssignmentDTO();

	/**
	 * Returns a new object of class '<em>Counter Group DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Counter Group DTO</em>'.
	 * @generated
	 */
	CounterGroupDTO createCounterGroupDTO();

	/**
	 * Returns a new object of class '<em>Counter DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Counter DTO</em>'.
	 * @generated
	 */
	CounterDTO createCounterDTO();

	/**
	 * Returns a new object of class '<em>Counter Facet DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Counter Facet DTO</em>'.
	 * @generated
	 */
	CounterFacetDTO createCounterFacetDTO();

	/**
	 * Returns a new object of class '<em>Counters Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Counters Info DTO</em>'.
	 * @generated
	 */
	CountersInfoDTO createCountersInfoDTO();

	/**
	 * Returns a new object of class '<em>Component DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Component DTO</em>'.
	 * @generated
	 */
	ComponentDTO createComponentDTO();

	/**
	 * Returns a new object of class '<em>Service DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Service DTO</em>'.
	 * @generated
	 */
	ServiceDTO createServiceDTO();

	/**
	 * Returns a new object of class '<em>Status DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Status DTO</em>'.
	 * @generated
	 */
	StatusDTO createStatusDTO();

	/**
	 * Returns a new object of class '<em>Scheduled Task DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Scheduled Task DTO</em>'.
	 * @generated
	 */
	ScheduledTaskDTO createScheduledTaskDTO();

	/**
	 * Returns a new object of class '<em>Post Outermost Transaction Task DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Post Outermost Transaction Task DTO</em>'.
	 * @generated
	 */
	PostOutermostTransactionTaskDTO createPostOutermostTransactionTaskDTO();

	/**
	 * Returns a new object of class '<em>Task Administration DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Task Administration DTO</em>'.
	 * @generated
	 */
	TaskAdministrationDTO createTaskAdministrationDTO();

	/**
	 * Returns a new object of class '<em>Active Service DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Active Service DTO</em>'.
	 * @generated
	 */
	ActiveServiceDTO createActiveServiceDTO();

	/**
	 * Returns a new object of class '<em>Active Service Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Active Service Info DTO</em>'.
	 * @generated
	 */
	ActiveServiceInfoDTO createActiveServiceInfoDTO();

	/**
	 * Returns a new object of class '<em>Server Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Server Info DTO</em>'.
	 * @generated
	 */
	ServerInfoDTO createServerInfoDTO();

	/**
	 * Returns a new object of class '<em>Service Configuration DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Service Configuration DTO</em>'.
	 * @generated
	 */
	ServiceConfigurationDTO createServiceConfigurationDTO();

	/**
	 * Returns a new object of class '<em>Configuration Property DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Configuration Property DTO</em>'.
	 * @generated
	 */
	ConfigurationPropertyDTO createConfigurationPropertyDTO();

	/**
	 * Returns a new object of class '<em>Extension Service DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Extension Service DTO</em>'.
	 * @generated
	 */
	ExtensionServiceDTO createExtensionServiceDTO();

	/**
	 * Returns a new object of class '<em>Property Status DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Property Status DTO</em>'.
	 * @generated
	 */
	PropertyStatusDTO createPropertyStatusDTO();

	/**
	 * Returns a new object of class '<em>Contributor Query DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Contributor Query DTO</em>'.
	 * @generated
	 */
	ContributorQueryDTO createContributorQueryDTO();

	/**
	 * Returns a new object of class '<em>Contributor DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Contributor DTO</em>'.
	 * @generated
	 */
	ContributorDTO createContributorDTO();

	/**
	 * Returns a new object of class '<em>LDAP Property Values DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>LDAP Property Values DTO</em>'.
	 * @generated
	 */
	LDAPPropertyValuesDTO createLDAPPropertyValuesDTO();

	/**
	 * Returns a new object of class '<em>Repo Item</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Repo Item</em>'.
	 * @generated
	 */
	RepoItem createRepoItem();

	/**
	 * Returns a new object of class '<em>User Registry Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>User Registry Info DTO</em>'.
	 * @generated
	 */
	UserRegistryInfoDTO createUserRegistryInfoDTO();

	/**
	 * Returns a new object of class '<em>Result Set DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Result Set DTO</em>'.
	 * @generated
	 */
	ResultSetDTO createResultSetDTO();

	/**
	 * Returns a new object of class '<em>Component Config DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Component Config DTO</em>'.
	 * @generated
	 */
	ComponentConfigDTO createComponentConfigDTO();

	/**
	 * Returns a new object of class '<em>Component Extension Service Config DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Component Extension Service Config DTO</em>'.
	 * @generated
	 */
	ComponentExtensionServiceConfigDTO createComponentExtensionServiceConfigDTO();

	/**
	 * Returns a new object of class '<em>Component Service Config DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Component Service Config DTO</em>'.
	 * @generated
	 */
	ComponentServiceConfigDTO createComponentServiceConfigDTO();

	/**
	 * Returns a new object of class '<em>License Upload Result DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>License Upload Result DTO</em>'.
	 * @generated
	 */
	LicenseUploadResultDTO createLicenseUploadResultDTO();

	/**
	 * Returns a new object of class '<em>OAuth Consumer Registration DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>OAuth Consumer Registration DTO</em>'.
	 * @generated
	 */
	OAuthConsumerRegistrationDTO createOAuthConsumerRegistrationDTO();

	/**
	 * Returns a new object of class '<em>Product Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Product Info DTO</em>'.
	 * @generated
	 */
	ProductInfoDTO createProductInfoDTO();

	/**
	 * Returns a new object of class '<em>Friend DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Friend DTO</em>'.
	 * @generated
	 */
	FriendDTO createFriendDTO();

	/**
	 * Returns a new object of class '<em>Multi License Upload Result DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Multi License Upload Result DTO</em>'.
	 * @generated
	 */
	MultiLicenseUploadResultDTO createMultiLicenseUploadResultDTO();

	/**
	 * Returns a new object of class '<em>Diagnostic Test Result DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Diagnostic Test Result DTO</em>'.
	 * @generated
	 */
	DiagnosticTestResultDTO createDiagnosticTestResultDTO();

	/**
	 * Returns a new object of class '<em>External User Registry Update Response DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>External User Registry Update Response DTO</em>'.
	 * @generated
	 */
	ExternalUserRegistryUpdateResponseDTO createExternalUserRegistryUpdateResponseDTO();

	/**
	 * Returns a new object of class '<em>Component Status DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Component Status DTO</em>'.
	 * @generated
	 */
	ComponentStatusDTO createComponentStatusDTO();

	/**
	 * Returns a new object of class '<em>Service Status DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Service Status DTO</em>'.
	 * @generated
	 */
	ServiceStatusDTO createServiceStatusDTO();

	/**
	 * Returns a new object of class '<em>Db Provider Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Db Provider Info DTO</em>'.
	 * @generated
	 */
	DbProviderInfoDTO createDbProviderInfoDTO();

	/**
	 * Returns a new object of class '<em>Server Status DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Server Status DTO</em>'.
	 * @generated
	 */
	ServerStatusDTO createServerStatusDTO();

	/**
	 * Returns a new object of class '<em>Patch Info DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Patch Info DTO</em>'.
	 * @generated
	 */
	PatchInfoDTO createPatchInfoDTO();

	/**
	 * Returns a new object of class '<em>Server Rename Status DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Server Rename Status DTO</em>'.
	 * @generated
	 */
	ServerRenameStatusDTO createServerRenameStatusDTO();

	/**
	 * Returns a new object of class '<em>External User DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>External User DTO</em>'.
	 * @generated
	 */
	ExternalUserDTO createExternalUserDTO();

	/**
	 * Returns a new object of class '<em>Cluster Member DTO</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Cluster Member DTO</em>'.
	 * @generated
	 */
	ClusterMemberDTO createClusterMemberDTO();

	/**
	 * Returns the package supported by this factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the package supported by this factory.
	 * @generated
	 */
	DtoPackage getDtoPackage();

} //DtoFactory
