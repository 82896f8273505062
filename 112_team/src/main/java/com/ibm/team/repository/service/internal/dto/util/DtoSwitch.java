/*
 * Dispatches an EMF object to a per-type handler by looking up the numeric classifier ID of its
 * class within the DTO model package. doSwitch(EObject) reads the object's EClass and climbs first
 * supertypes until it reaches a class that belongs to the package. It then switches on that ID,
 * casts the object and calls the matching case method. Each case method here returns null, meaning
 * "not handled", so dispatch goes on to the handlers for the type's listed supertypes in order and
 * finally defaultCase, returning the first non-null result. Subclasses override only the case
 * methods they need, and all instances share the static package reference set by the constructor.
 */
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

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Extend this and override case methods to compute a value per DTO type. The Object returned by
 * doSwitch is whatever the first non-null handler along the chain yields, or null when nothing
 * handles the object, because defaultCase also returns null unless overridden.
 */
public class DtoSwitch {
    /**
     * Package whose classes own the IDs used in the switch. It is static, so the first constructor
     * sets it and every later instance and subclass reuses it. The containment check in
     * doSwitch(EClass, EObject) compares by reference against this value, so model classes count
     * as "ours" only if their container is this exact instance.
     */
    protected static DtoPackage modelPackage;

    /**
     * Fills the shared package reference only on first construction; later constructions see it
     * non-null and leave it as it is. Until some instance has been constructed, the field stays
     * null.
     */
    public DtoSwitch() {
        if (modelPackage == null) {
            modelPackage = DtoPackage.eINSTANCE;
        }
    }

    /**
     * Entry point that dispatches on the object's own class. A null argument throws
     * NullPointerException at the eClass() call, before any case method runs.
     */
    public Object doSwitch(EObject theEObject) {
        // Only the runtime class of the object decides which branch runs; its field values play no
        // part in the choice of handler.
        return doSwitch(theEObject.eClass(), theEObject);
    }

    /**
     * Finds the nearest class of this package along the chain of first supertypes. Example: an
     * object whose class lives in another package, but whose first supertype is ContributorDTO's
     * class, fails the containment check and recurses with that supertype. That supertype passes
     * the check, so the object is dispatched with ID 21. Only the first supertype at each level is
     * followed, so a class that reaches this package only through a second or later supertype ends
     * in defaultCase.
     */
    protected Object doSwitch(EClass theEClass, EObject theEObject) {
        // Reference comparison: a class is handled by the ID switch only when its container is
        // exactly the package held in modelPackage, not merely an equal one.
        if (theEClass.eContainer() == modelPackage) {
            return doSwitch(theEClass.getClassifierID(), theEObject);
        } else {
            // An empty supertype list means the climb ended without reaching this package, so the
            // object goes straight to defaultCase. Otherwise the first element is cast to EClass
            // and the climb continues one level up.
            List eSuperTypes = theEClass.getESuperTypes();
            // Each recursive step moves one level up the hierarchy, so a finite hierarchy ends
            // either at a class contained in this package or at a class with no supertypes.
            return 
                eSuperTypes.isEmpty() ?
                    defaultCase(theEObject) :
                    doSwitch((EClass)eSuperTypes.get(0), theEObject);
        }
    }

    /**
     * Maps a classifier ID to its chain of handlers. Each branch casts the object to the type for
     * that ID, so the object must be an instance of that type, or the cast throws
     * ClassCastException. Within a branch, handlers run from the most specific type outward and
     * stop at the first non-null result, with defaultCase last. IDs without a branch, such as 41
     * to 47, 50 and anything above 51, go straight to defaultCase.
     */
    protected Object doSwitch(int classifierID, EObject theEObject) {
        switch (classifierID) {
            // Branches 0 to 19 try only their own handler and then defaultCase; they consult no
            // supertype handlers.
            case 0: {
                RoleInfoDTO roleInfoDTO = (RoleInfoDTO)theEObject;
                Object result = caseRoleInfoDTO(roleInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 1: {
                RoleDTO roleDTO = (RoleDTO)theEObject;
                Object result = caseRoleDTO(roleDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 2: {
                RoleAssignmentDTO roleAssignmentDTO = (RoleAssignmentDTO)theEObject;
                Object result = caseRoleAssignmentDTO(roleAssignmentDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 3: {
                CounterGroupDTO counterGroupDTO = (CounterGroupDTO)theEObject;
                Object result = caseCounterGroupDTO(counterGroupDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 4: {
                CounterDTO counterDTO = (CounterDTO)theEObject;
                Object result = caseCounterDTO(counterDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 5: {
                CounterFacetDTO counterFacetDTO = (CounterFacetDTO)theEObject;
                Object result = caseCounterFacetDTO(counterFacetDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 6: {
                CountersInfoDTO countersInfoDTO = (CountersInfoDTO)theEObject;
                Object result = caseCountersInfoDTO(countersInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 7: {
                ComponentDTO componentDTO = (ComponentDTO)theEObject;
                Object result = caseComponentDTO(componentDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 8: {
                ServiceDTO serviceDTO = (ServiceDTO)theEObject;
                Object result = caseServiceDTO(serviceDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 9: {
                StatusDTO statusDTO = (StatusDTO)theEObject;
                Object result = caseStatusDTO(statusDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 10: {
                ScheduledTaskDTO scheduledTaskDTO = (ScheduledTaskDTO)theEObject;
                Object result = caseScheduledTaskDTO(scheduledTaskDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 11: {
                PostOutermostTransactionTaskDTO postOutermostTransactionTaskDTO = (PostOutermostTransactionTaskDTO)theEObject;
                Object result = casePostOutermostTransactionTaskDTO(postOutermostTransactionTaskDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 12: {
                TaskAdministrationDTO taskAdministrationDTO = (TaskAdministrationDTO)theEObject;
                Object result = caseTaskAdministrationDTO(taskAdministrationDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 13: {
                ActiveServiceDTO activeServiceDTO = (ActiveServiceDTO)theEObject;
                Object result = caseActiveServiceDTO(activeServiceDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 14: {
                ActiveServiceInfoDTO activeServiceInfoDTO = (ActiveServiceInfoDTO)theEObject;
                Object result = caseActiveServiceInfoDTO(activeServiceInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 15: {
                ServerInfoDTO serverInfoDTO = (ServerInfoDTO)theEObject;
                Object result = caseServerInfoDTO(serverInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 16: {
                ServiceConfigurationDTO serviceConfigurationDTO = (ServiceConfigurationDTO)theEObject;
                Object result = caseServiceConfigurationDTO(serviceConfigurationDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 17: {
                ConfigurationPropertyDTO configurationPropertyDTO = (ConfigurationPropertyDTO)theEObject;
                Object result = caseConfigurationPropertyDTO(configurationPropertyDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 18: {
                ExtensionServiceDTO extensionServiceDTO = (ExtensionServiceDTO)theEObject;
                Object result = caseExtensionServiceDTO(extensionServiceDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 19: {
                PropertyStatusDTO propertyStatusDTO = (PropertyStatusDTO)theEObject;
                Object result = casePropertyStatusDTO(propertyStatusDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 20: {
                ContributorQueryDTO contributorQueryDTO = (ContributorQueryDTO)theEObject;
                Object result = caseContributorQueryDTO(contributorQueryDTO);
                // ContributorQueryDTO is also passed as a Virtual and as an IVirtual, so
                // caseVirtual and then caseVirtualFacade get a turn before defaultCase. This is
                // the only branch that reaches either of them.
                if (result == null) result = caseVirtual(contributorQueryDTO);
                if (result == null) result = caseVirtualFacade(contributorQueryDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 21: {
                ContributorDTO contributorDTO = (ContributorDTO)theEObject;
                Object result = caseContributorDTO(contributorDTO);
                // ContributorDTO falls back to caseRepoItem first. An override of caseRepoItem
                // therefore also answers for contributors whenever caseContributorDTO returns
                // null. Example: if caseRepoItem returns "r" and caseContributorDTO is left as it
                // is, a ContributorDTO object makes doSwitch return "r".
                if (result == null) result = caseRepoItem(contributorDTO);
                if (result == null) result = caseHelper(contributorDTO);
                if (result == null) result = caseHelperFacade(contributorDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 22: {
                // Branches 22 to 34 share one shape: the type's own handler, then caseHelper, then
                // caseHelperFacade, then defaultCase.
                LDAPPropertyValuesDTO ldapPropertyValuesDTO = (LDAPPropertyValuesDTO)theEObject;
                Object result = caseLDAPPropertyValuesDTO(ldapPropertyValuesDTO);
                if (result == null) result = caseHelper(ldapPropertyValuesDTO);
                if (result == null) result = caseHelperFacade(ldapPropertyValuesDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 23: {
                RepoItem repoItem = (RepoItem)theEObject;
                // RepoItem's chain is the same tail that ContributorDTO reaches after its own
                // handler returns null. Both therefore end in the two Helper handlers.
                Object result = caseRepoItem(repoItem);
                if (result == null) result = caseHelper(repoItem);
                if (result == null) result = caseHelperFacade(repoItem);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 24: {
                UserRegistryInfoDTO userRegistryInfoDTO = (UserRegistryInfoDTO)theEObject;
                Object result = caseUserRegistryInfoDTO(userRegistryInfoDTO);
                if (result == null) result = caseHelper(userRegistryInfoDTO);
                if (result == null) result = caseHelperFacade(userRegistryInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 25: {
                ResultSetDTO resultSetDTO = (ResultSetDTO)theEObject;
                Object result = caseResultSetDTO(resultSetDTO);
                if (result == null) result = caseHelper(resultSetDTO);
                if (result == null) result = caseHelperFacade(resultSetDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 26: {
                ComponentConfigDTO componentConfigDTO = (ComponentConfigDTO)theEObject;
                Object result = caseComponentConfigDTO(componentConfigDTO);
                if (result == null) result = caseHelper(componentConfigDTO);
                if (result == null) result = caseHelperFacade(componentConfigDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 27: {
                ComponentExtensionServiceConfigDTO componentExtensionServiceConfigDTO = (ComponentExtensionServiceConfigDTO)theEObject;
                Object result = caseComponentExtensionServiceConfigDTO(componentExtensionServiceConfigDTO);
                if (result == null) result = caseHelper(componentExtensionServiceConfigDTO);
                if (result == null) result = caseHelperFacade(componentExtensionServiceConfigDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 28: {
                ComponentServiceConfigDTO componentServiceConfigDTO = (ComponentServiceConfigDTO)theEObject;
                Object result = caseComponentServiceConfigDTO(componentServiceConfigDTO);
                if (result == null) result = caseHelper(componentServiceConfigDTO);
                if (result == null) result = caseHelperFacade(componentServiceConfigDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 29: {
                LicenseUploadResultDTO licenseUploadResultDTO = (LicenseUploadResultDTO)theEObject;
                Object result = caseLicenseUploadResultDTO(licenseUploadResultDTO);
                if (result == null) result = caseHelper(licenseUploadResultDTO);
                if (result == null) result = caseHelperFacade(licenseUploadResultDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 30: {
                OAuthConsumerRegistrationDTO oAuthConsumerRegistrationDTO = (OAuthConsumerRegistrationDTO)theEObject;
                Object result = caseOAuthConsumerRegistrationDTO(oAuthConsumerRegistrationDTO);
                if (result == null) result = caseHelper(oAuthConsumerRegistrationDTO);
                if (result == null) result = caseHelperFacade(oAuthConsumerRegistrationDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 31: {
                ProductInfoDTO productInfoDTO = (ProductInfoDTO)theEObject;
                Object result = caseProductInfoDTO(productInfoDTO);
                if (result == null) result = caseHelper(productInfoDTO);
                if (result == null) result = caseHelperFacade(productInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 32: {
                FriendDTO friendDTO = (FriendDTO)theEObject;
                Object result = caseFriendDTO(friendDTO);
                if (result == null) result = caseHelper(friendDTO);
                if (result == null) result = caseHelperFacade(friendDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 33: {
                MultiLicenseUploadResultDTO multiLicenseUploadResultDTO = (MultiLicenseUploadResultDTO)theEObject;
                Object result = caseMultiLicenseUploadResultDTO(multiLicenseUploadResultDTO);
                if (result == null) result = caseHelper(multiLicenseUploadResultDTO);
                if (result == null) result = caseHelperFacade(multiLicenseUploadResultDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 34: {
                DiagnosticTestResultDTO diagnosticTestResultDTO = (DiagnosticTestResultDTO)theEObject;
                Object result = caseDiagnosticTestResultDTO(diagnosticTestResultDTO);
                if (result == null) result = caseHelper(diagnosticTestResultDTO);
                if (result == null) result = caseHelperFacade(diagnosticTestResultDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 35: {
                // Branches 35 to 39 go straight from their own handler to defaultCase, without the
                // Helper handlers, even though branches 22 to 34 use them.
                ExternalUserRegistryUpdateResponseDTO externalUserRegistryUpdateResponseDTO = (ExternalUserRegistryUpdateResponseDTO)theEObject;
                Object result = caseExternalUserRegistryUpdateResponseDTO(externalUserRegistryUpdateResponseDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 36: {
                ComponentStatusDTO componentStatusDTO = (ComponentStatusDTO)theEObject;
                Object result = caseComponentStatusDTO(componentStatusDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 37: {
                ServiceStatusDTO serviceStatusDTO = (ServiceStatusDTO)theEObject;
                Object result = caseServiceStatusDTO(serviceStatusDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 38: {
                DbProviderInfoDTO dbProviderInfoDTO = (DbProviderInfoDTO)theEObject;
                Object result = caseDbProviderInfoDTO(dbProviderInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 39: {
                ServerStatusDTO serverStatusDTO = (ServerStatusDTO)theEObject;
                Object result = caseServerStatusDTO(serverStatusDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 40: {
                PatchInfoDTO patchInfoDTO = (PatchInfoDTO)theEObject;
                Object result = casePatchInfoDTO(patchInfoDTO);
                // PatchInfoDTO falls back through caseProductInfoDTO. An override of
                // caseProductInfoDTO that returns non-null thus answers for both ID 31 and ID 40
                // objects, unless casePatchInfoDTO returns something non-null first.
                if (result == null) result = caseProductInfoDTO(patchInfoDTO);
                if (result == null) result = caseHelper(patchInfoDTO);
                if (result == null) result = caseHelperFacade(patchInfoDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // IDs 48, 49 and 51 dispatch like 35 to 39: their own handler, then defaultCase.
            case 48: {
                ServerRenameStatusDTO serverRenameStatusDTO = (ServerRenameStatusDTO)theEObject;
                Object result = caseServerRenameStatusDTO(serverRenameStatusDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 49: {
                ExternalUserDTO externalUserDTO = (ExternalUserDTO)theEObject;
                Object result = caseExternalUserDTO(externalUserDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 51: {
                ClusterMemberDTO clusterMemberDTO = (ClusterMemberDTO)theEObject;
                Object result = caseClusterMemberDTO(clusterMemberDTO);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Also reached for IDs that have no branch, such as 41 to 47 and 50; here the object
            // is handed on uncast.
            default: return defaultCase(theEObject);
        }
    }

    /**
     * Handler for ID 0. Returning null, as here, lets dispatch continue to defaultCase; override
     * it to return a non-null value and end the chain there.
     */
    public Object caseRoleInfoDTO(RoleInfoDTO object) {
        return null;
    }

    public Object caseRoleDTO(RoleDTO object) {
        return null;
    }

    public Object caseRoleAssignmentDTO(RoleAssignmentDTO object) {
        return null;
    }

    public Object caseCounterGroupDTO(CounterGroupDTO object) {
        return null;
    }

    /**
     * Handler for ID 4 only. No other branch calls it, so its result affects only CounterDTO
     * objects.
     */
    public Object caseCounterDTO(CounterDTO object) {
        return null;
    }

    public Object caseCounterFacetDTO(CounterFacetDTO object) {
        return null;
    }

    public Object caseCountersInfoDTO(CountersInfoDTO object) {
        return null;
    }

    public Object caseComponentDTO(ComponentDTO object) {
        return null;
    }

    public Object caseServiceDTO(ServiceDTO object) {
        return null;
    }

    public Object caseStatusDTO(StatusDTO object) {
        return null;
    }

    public Object caseScheduledTaskDTO(ScheduledTaskDTO object) {
        return null;
    }

    public Object casePostOutermostTransactionTaskDTO(PostOutermostTransactionTaskDTO object) {
        return null;
    }

    public Object caseTaskAdministrationDTO(TaskAdministrationDTO object) {
        return null;
    }

    public Object caseActiveServiceDTO(ActiveServiceDTO object) {
        return null;
    }

    public Object caseActiveServiceInfoDTO(ActiveServiceInfoDTO object) {
        return null;
    }

    public Object caseServerInfoDTO(ServerInfoDTO object) {
        return null;
    }

    public Object caseServiceConfigurationDTO(ServiceConfigurationDTO object) {
        return null;
    }

    public Object caseConfigurationPropertyDTO(ConfigurationPropertyDTO object) {
        return null;
    }

    public Object caseExtensionServiceDTO(ExtensionServiceDTO object) {
        return null;
    }

    public Object casePropertyStatusDTO(PropertyStatusDTO object) {
        return null;
    }

    /**
     * Reached only from branch 20. A null result passes the same object on to caseVirtual and then
     * caseVirtualFacade.
     */
    public Object caseContributorQueryDTO(ContributorQueryDTO object) {
        return null;
    }

    /**
     * First handler for ID 21. A null result hands the object on to caseRepoItem, so this override
     * takes precedence over any RepoItem handling.
     */
    public Object caseContributorDTO(ContributorDTO object) {
        return null;
    }

    public Object caseLDAPPropertyValuesDTO(LDAPPropertyValuesDTO object) {
        return null;
    }

    /**
     * Called from both branch 21 and branch 23, so a non-null result here covers RepoItem objects
     * and those ContributorDTO objects that caseContributorDTO leaves unhandled.
     */
    public Object caseRepoItem(RepoItem object) {
        return null;
    }

    public Object caseUserRegistryInfoDTO(UserRegistryInfoDTO object) {
        return null;
    }

    public Object caseResultSetDTO(ResultSetDTO object) {
        return null;
    }

    public Object caseComponentConfigDTO(ComponentConfigDTO object) {
        return null;
    }

    public Object caseComponentExtensionServiceConfigDTO(ComponentExtensionServiceConfigDTO object) {
        return null;
    }

    public Object caseComponentServiceConfigDTO(ComponentServiceConfigDTO object) {
        return null;
    }

    public Object caseLicenseUploadResultDTO(LicenseUploadResultDTO object) {
        return null;
    }

    public Object caseOAuthConsumerRegistrationDTO(OAuthConsumerRegistrationDTO object) {
        return null;
    }

    /**
     * Called from branch 31 directly and from branch 40 after casePatchInfoDTO returns null, so it
     * serves as the shared handler for both types.
     */
    public Object caseProductInfoDTO(ProductInfoDTO object) {
        return null;
    }

    public Object caseFriendDTO(FriendDTO object) {
        return null;
    }

    public Object caseMultiLicenseUploadResultDTO(MultiLicenseUploadResultDTO object) {
        return null;
    }

    public Object caseDiagnosticTestResultDTO(DiagnosticTestResultDTO object) {
        return null;
    }

    /**
     * Handler for ID 35. Unlike the neighbouring branches 22 to 34, a null here goes directly to
     * defaultCase.
     */
    public Object caseExternalUserRegistryUpdateResponseDTO(ExternalUserRegistryUpdateResponseDTO object) {
        return null;
    }

    public Object caseComponentStatusDTO(ComponentStatusDTO object) {
        return null;
    }

    public Object caseServiceStatusDTO(ServiceStatusDTO object) {
        return null;
    }

    public Object caseDbProviderInfoDTO(DbProviderInfoDTO object) {
        return null;
    }

    public Object caseServerStatusDTO(ServerStatusDTO object) {
        return null;
    }

    /**
     * Runs before caseProductInfoDTO for ID 40. Return non-null here to treat patch objects
     * differently from plain product objects.
     */
    public Object casePatchInfoDTO(PatchInfoDTO object) {
        return null;
    }

    public Object caseServerRenameStatusDTO(ServerRenameStatusDTO object) {
        return null;
    }

    public Object caseExternalUserDTO(ExternalUserDTO object) {
        return null;
    }

    public Object caseClusterMemberDTO(ClusterMemberDTO object) {
        return null;
    }

    /**
     * Called only from branch 20, after caseContributorQueryDTO returns null, with the object
     * typed as a Virtual.
     */
    public Object caseVirtual(Virtual object) {
        return null;
    }

    /**
     * Called only from branch 20, after caseVirtual returns null, with the same object typed as an
     * IVirtual.
     */
    public Object caseVirtualFacade(IVirtual object) {
        return null;
    }

    /**
     * Tried right after caseHelper in every branch that calls it, taking the object as an IHelper,
     * and only when caseHelper returned null.
     */
    public Object caseHelperFacade(IHelper object) {
        return null;
    }

    /**
     * Reached from branches 21 to 34 and from branch 40, after the type-specific handlers and
     * before caseHelperFacade. A non-null result here answers for every one of those types whose
     * own handlers return null.
     */
    public Object caseHelper(Helper object) {
        return null;
    }

    /**
     * Last resort on every path: the end of each branch, IDs with no branch, and classes whose
     * first-supertype chain never reaches this package. It returns null here, so unhandled objects
     * make doSwitch return null unless this method is overridden.
     */
    public Object defaultCase(EObject object) {
        return null;
    }

}
