package com.ibm.team.repository.service.internal.dto.util;

import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Virtual;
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
import com.ibm.team.repository.service.internal.dto.CountersInfoDTO;
import com.ibm.team.repository.service.internal.dto.DbProviderInfoDTO;
import com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO;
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
import com.ibm.team.repository.service.internal.dto.RepoItem;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.dto.RoleAssignmentDTO;
import com.ibm.team.repository.service.internal.dto.RoleDTO;
import com.ibm.team.repository.service.internal.dto.RoleInfoDTO;
import com.ibm.team.repository.service.internal.dto.ScheduledTaskDTO;
import com.ibm.team.repository.service.internal.dto.ServerInfoDTO;
import com.ibm.team.repository.service.internal.dto.ClusterMemberDTO;
import com.ibm.team.repository.service.internal.dto.ExternalUserDTO;
import com.ibm.team.repository.service.internal.dto.ServerRenameStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServerStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import com.ibm.team.repository.service.internal.dto.ServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceStatusDTO;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.dto.TaskAdministrationDTO;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.team.repository.service.internal.dto.DtoPackage
 * @generated
 */
public class DtoAdapterFactory extends AdapterFactoryImpl {
	/**
	 * The cached model package.
	 * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
	 * @generated
	 */
	protected static DtoPackage modelPackage;

	/**
	 * Creates an instance of the adapter factory.
	 * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
	 * @generated
	 */
	public DtoAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = DtoPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object.
	 * <!-- begin-user-doc -->
     * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
     * <!-- end-user-doc -->
	 * @return whether this factory is applicable for the type of the object.
	 * @generated
	 */
	public boolean isFactoryForType(Object object) {
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			if (((EObject)object).eClass().getEPackage() == modelPackage) {
				return true;
			} else {
				return false;
			}
		} else {
		  return false;
		}
	}

	/**
	 * The switch that delegates to the <code>createXXX</code> methods.
	 * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
	 * @generated
	 */
	protected DtoSwitch modelSwitch =
		new DtoSwitch() {
			public Object caseRoleInfoDTO(RoleInfoDTO object) {
				return createRoleInfoDTOAdapter();
			}
			public Object caseRoleDTO(RoleDTO object) {
				return createRoleDTOAdapter();
			}
			public Object caseRoleAssignmentDTO(RoleAssignmentDTO object) {
				return createRoleAssignmentDTOAdapter();
			}
			public Object caseCounterGroupDTO(CounterGroupDTO object) {
				return createCounterGroupDTOAdapter();
			}
			public Object caseCounterDTO(CounterDTO object) {
				return createCounterDTOAdapter();
			}
			public Object caseCounterFacetDTO(CounterFacetDTO object) {
				return createCounterFacetDTOAdapter();
			}
			public Object caseCountersInfoDTO(CountersInfoDTO object) {
				return createCountersInfoDTOAdapter();
			}
			public Object caseComponentDTO(ComponentDTO object) {
				return createComponentDTOAdapter();
			}
			public Object caseServiceDTO(ServiceDTO object) {
				return createServiceDTOAdapter();
			}
			public Object caseStatusDTO(StatusDTO object) {
				return createStatusDTOAdapter();
			}
			public Object caseScheduledTaskDTO(ScheduledTaskDTO object) {
				return createScheduledTaskDTOAdapter();
			}
			public Object casePostOutermostTransactionTaskDTO(PostOutermostTransactionTaskDTO object) {
				return createPostOutermostTransactionTaskDTOAdapter();
			}
			public Object caseTaskAdministrationDTO(TaskAdministrationDTO object) {
				return createTaskAdministrationDTOAdapter();
			}
			public Object caseActiveServiceDTO(ActiveServiceDTO object) {
				return createActiveServiceDTOAdapter();
			}
			public Object caseActiveServiceInfoDTO(ActiveServiceInfoDTO object) {
				return createActiveServiceInfoDTOAdapter();
			}
			public Object caseServerInfoDTO(ServerInfoDTO object) {
				return createServerInfoDTOAdapter();
			}
			public Object caseServiceConfigurationDTO(ServiceConfigurationDTO object) {
				return createServiceConfigurationDTOAdapter();
			}
			public Object caseConfigurationPropertyDTO(ConfigurationPropertyDTO object) {
				return createConfigurationPropertyDTOAdapter();
			}
			public Object caseExtensionServiceDTO(ExtensionServiceDTO object) {
				return createExtensionServiceDTOAdapter();
			}
			public Object casePropertyStatusDTO(PropertyStatusDTO object) {
				return createPropertyStatusDTOAdapter();
			}
			public Object caseContributorQueryDTO(ContributorQueryDTO object) {
				return createContributorQueryDTOAdapter();
			}
			public Object caseContributorDTO(ContributorDTO object) {
				return createContributorDTOAdapter();
			}
			public Object caseLDAPPropertyValuesDTO(LDAPPropertyValuesDTO object) {
				return createLDAPPropertyValuesDTOAdapter();
			}
			public Object caseRepoItem(RepoItem object) {
				return createRepoItemAdapter();
			}
			public Object caseUserRegistryInfoDTO(UserRegistryInfoDTO object) {
				return createUserRegistryInfoDTOAdapter();
			}
			public Object caseResultSetDTO(ResultSetDTO object) {
				return createResultSetDTOAdapter();
			}
			public Object caseComponentConfigDTO(ComponentConfigDTO object) {
				return createComponentConfigDTOAdapter();
			}
			public Object caseComponentExtensionServiceConfigDTO(ComponentExtensionServiceConfigDTO object) {
				return createComponentExtensionServiceConfigDTOAdapter();
			}
			public Object caseComponentServiceConfigDTO(ComponentServiceConfigDTO object) {
				return createComponentServiceConfigDTOAdapter();
			}
			public Object caseLicenseUploadResultDTO(LicenseUploadResultDTO object) {
				return createLicenseUploadResultDTOAdapter();
			}
			public Object caseOAuthConsumerRegistrationDTO(OAuthConsumerRegistrationDTO object) {
				return createOAuthConsumerRegistrationDTOAdapter();
			}
			public Object caseProductInfoDTO(ProductInfoDTO object) {
				return createProductInfoDTOAdapter();
			}
			public Object caseFriendDTO(FriendDTO object) {
				return createFriendDTOAdapter();
			}
			public Object caseMultiLicenseUploadResultDTO(MultiLicenseUploadResultDTO object) {
				return createMultiLicenseUploadResultDTOAdapter();
			}
			public Object caseDiagnosticTestResultDTO(DiagnosticTestResultDTO object) {
				return createDiagnosticTestResultDTOAdapter();
			}
			public Object caseExternalUserRegistryUpdateResponseDTO(ExternalUserRegistryUpdateResponseDTO object) {
				return createExternalUserRegistryUpdateResponseDTOAdapter();
			}
			public Object caseComponentStatusDTO(ComponentStatusDTO object) {
				return createComponentStatusDTOAdapter();
			}
			public Object caseServiceStatusDTO(ServiceStatusDTO object) {
				return createServiceStatusDTOAdapter();
			}
			public Object caseDbProviderInfoDTO(DbProviderInfoDTO object) {
				return createDbProviderInfoDTOAdapter();
			}
			public Object caseServerStatusDTO(ServerStatusDTO object) {
				return createServerStatusDTOAdapter();
			}
			public Object casePatchInfoDTO(PatchInfoDTO object) {
				return createPatchInfoDTOAdapter();
			}
			public Object caseServerRenameStatusDTO(ServerRenameStatusDTO object) {
				return createServerRenameStatusDTOAdapter();
			}
			public Object caseExternalUserDTO(ExternalUserDTO object) {
				return createExternalUserDTOAdapter();
			}
			public Object caseClusterMemberDTO(ClusterMemberDTO object) {
				return createClusterMemberDTOAdapter();
			}
			public Object caseVirtualFacade(IVirtual object) {
				return createVirtualFacadeAdapter();
			}
			public Object caseVirtual(Virtual object) {
				return createVirtualAdapter();
			}
			public Object caseHelperFacade(IHelper object) {
				return createHelperFacadeAdapter();
			}
			public Object caseHelper(Helper object) {
				return createHelperAdapter();
			}
			public Object defaultCase(EObject object) {
				return createEObjectAdapter();
			}
		};

	/**
	 * Creates an adapter for the <code>target</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param target the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 * @generated
	 */
	public Adapter createAdapter(Notifier target) {
		return (Adapter)modelSwitch.doSwitch((EObject)target);
	}


	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.RoleInfoDTO <em>Role Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.RoleInfoDTO
	 * @generated
	 */
	public Adapter createRoleInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.RoleDTO <em>Role DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.RoleDTO
	 * @generated
	 */
	public Adapter createRoleDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.RoleAssignmentDTO <em>Role Assignment DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.RoleAssignmentDTO
	 * @generated
	 */
	public Adapter createRoleAssignmentDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.CounterGroupDTO <em>Counter Group DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.CounterGroupDTO
	 * @generated
	 */
	public Adapter createCounterGroupDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.CounterDTO <em>Counter DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.CounterDTO
	 * @generated
	 */
	public Adapter createCounterDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.CounterFacetDTO <em>Counter Facet DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.CounterFacetDTO
	 * @generated
	 */
	public Adapter createCounterFacetDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.CountersInfoDTO <em>Counters Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.CountersInfoDTO
	 * @generated
	 */
	public Adapter createCountersInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ComponentDTO <em>Component DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ComponentDTO
	 * @generated
	 */
	public Adapter createComponentDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ServiceDTO <em>Service DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ServiceDTO
	 * @generated
	 */
	public Adapter createServiceDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.StatusDTO <em>Status DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.StatusDTO
	 * @generated
	 */
	public Adapter createStatusDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ScheduledTaskDTO <em>Scheduled Task DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ScheduledTaskDTO
	 * @generated
	 */
	public Adapter createScheduledTaskDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.PostOutermostTransactionTaskDTO <em>Post Outermost Transaction Task DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.PostOutermostTransactionTaskDTO
	 * @generated
	 */
	public Adapter createPostOutermostTransactionTaskDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.TaskAdministrationDTO <em>Task Administration DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.TaskAdministrationDTO
	 * @generated
	 */
	public Adapter createTaskAdministrationDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ActiveServiceDTO <em>Active Service DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ActiveServiceDTO
	 * @generated
	 */
	public Adapter createActiveServiceDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO <em>Active Service Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO
	 * @generated
	 */
	public Adapter createActiveServiceInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ServerInfoDTO <em>Server Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ServerInfoDTO
	 * @generated
	 */
	public Adapter createServerInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO <em>Service Configuration DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO
	 * @generated
	 */
	public Adapter createServiceConfigurationDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ConfigurationPropertyDTO <em>Configuration Property DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ConfigurationPropertyDTO
	 * @generated
	 */
	public Adapter createConfigurationPropertyDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ExtensionServiceDTO <em>Extension Service DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ExtensionServiceDTO
	 * @generated
	 */
	public Adapter createExtensionServiceDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.PropertyStatusDTO <em>Property Status DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.PropertyStatusDTO
	 * @generated
	 */
	public Adapter createPropertyStatusDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ContributorQueryDTO <em>Contributor Query DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ContributorQueryDTO
	 * @generated
	 */
	public Adapter createContributorQueryDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ContributorDTO <em>Contributor DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ContributorDTO
	 * @generated
	 */
	public Adapter createContributorDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.LDAPPropertyValuesDTO <em>LDAP Property Values DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.LDAPPropertyValuesDTO
	 * @generated
	 */
	public Adapter createLDAPPropertyValuesDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.RepoItem <em>Item</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.RepoItem
	 * @generated
	 */
	public Adapter createRepoItemAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO <em>User Registry Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO
	 * @generated
	 */
	public Adapter createUserRegistryInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ResultSetDTO <em>Result Set DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ResultSetDTO
	 * @generated
	 */
	public Adapter createResultSetDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ComponentConfigDTO <em>Component Config DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ComponentConfigDTO
	 * @generated
	 */
	public Adapter createComponentConfigDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ComponentExtensionServiceConfigDTO <em>Component Extension Service Config DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ComponentExtensionServiceConfigDTO
	 * @generated
	 */
	public Adapter createComponentExtensionServiceConfigDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ComponentServiceConfigDTO <em>Component Service Config DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ComponentServiceConfigDTO
	 * @generated
	 */
	public Adapter createComponentServiceConfigDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.LicenseUploadResultDTO <em>License Upload Result DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.LicenseUploadResultDTO
	 * @generated
	 */
	public Adapter createLicenseUploadResultDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO <em>OAuth Consumer Registration DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO
	 * @generated
	 */
	public Adapter createOAuthConsumerRegistrationDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ProductInfoDTO <em>Product Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ProductInfoDTO
	 * @generated
	 */
	public Adapter createProductInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.FriendDTO <em>Friend DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.FriendDTO
	 * @generated
	 */
	public Adapter createFriendDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.MultiLicenseUploadResultDTO <em>Multi License Upload Result DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.MultiLicenseUploadResultDTO
	 * @generated
	 */
	public Adapter createMultiLicenseUploadResultDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO <em>Diagnostic Test Result DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO
	 * @generated
	 */
	public Adapter createDiagnosticTestResultDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ExternalUserRegistryUpdateResponseDTO <em>External User Registry Update Response DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ExternalUserRegistryUpdateResponseDTO
	 * @generated
	 */
	public Adapter createExternalUserRegistryUpdateResponseDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ComponentStatusDTO <em>Component Status DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ComponentStatusDTO
	 * @generated
	 */
	public Adapter createComponentStatusDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ServiceStatusDTO <em>Service Status DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ServiceStatusDTO
	 * @generated
	 */
	public Adapter createServiceStatusDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.DbProviderInfoDTO <em>Db Provider Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.DbProviderInfoDTO
	 * @generated
	 */
	public Adapter createDbProviderInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ServerStatusDTO <em>Server Status DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ServerStatusDTO
	 * @generated
	 */
	public Adapter createServerStatusDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.PatchInfoDTO <em>Patch Info DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.PatchInfoDTO
	 * @generated
	 */
	public Adapter createPatchInfoDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ServerRenameStatusDTO <em>Server Rename Status DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ServerRenameStatusDTO
	 * @generated
	 */
	public Adapter createServerRenameStatusDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ExternalUserDTO <em>External User DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ExternalUserDTO
	 * @generated
	 */
	public Adapter createExternalUserDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.service.internal.dto.ClusterMemberDTO <em>Cluster Member DTO</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.service.internal.dto.ClusterMemberDTO
	 * @generated
	 */
	public Adapter createClusterMemberDTOAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.common.IVirtual <em>Virtual Facade</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.common.IVirtual
	 * @generated
	 */
	public Adapter createVirtualFacadeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.common.model.Virtual <em>Virtual</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.common.model.Virtual
	 * @generated
	 */
	public Adapter createVirtualAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.common.IHelper <em>Helper Facade</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.common.IHelper
	 * @generated
	 */
	public Adapter createHelperFacadeAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.ibm.team.repository.common.model.Helper <em>Helper</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.ibm.team.repository.common.model.Helper
	 * @generated
	 */
	public Adapter createHelperAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for the default case.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @generated
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}

} //DtoAdapterFactory
