/*
 * Builds the Ecore metamodel for the repository service DTOs: 44 EClasses and 8 EEnums, with their
 * attributes, references, supertypes and annotations, all held in one package registered under the
 * dto.ecore namespace URI. The static init() finds or constructs the single DtoPackageImpl and
 * makes sure RepositoryPackage is loaded. It then runs createPackageContents() to allocate every
 * classifier and feature, and initializePackageContents() to name, type and link them, before
 * freezing the package and storing it in the global EPackage registry. The getters only read the
 * fields and feature lists those two passes fill. Before createPackageContents, class getters
 * return null and feature getters throw NullPointerException; between the passes they return
 * unnamed, untyped objects. Each feature getter picks its feature by position in its class's own
 * feature list, and that position comes from the order of the createEAttribute/createEReference
 * calls, not from the id number passed to them.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.dto.AccessPolicy;
import com.ibm.team.repository.service.internal.dto.ActiveServiceDTO;
import com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO;
import com.ibm.team.repository.service.internal.dto.ClusterMemberDTO;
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
import com.ibm.team.repository.service.internal.dto.ExternalUserDTO;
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

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class DtoPackageImpl extends EPackageImpl implements DtoPackage {
	/**
	 * One field per classifier, each null until createPackageContents assigns it; the getters
	 * return these fields as they stand, so reading one before that pass yields null. The fields
	 * are declared in the same order as the classifier ids 0 to 51 handed to createEClass and
	 * createEEnum.
	 */
	private EClass roleInfoDTOEClass = null;
	private EClass roleDTOEClass = null;
	private EClass roleAssignmentDTOEClass = null;
	private EClass counterGroupDTOEClass = null;
	private EClass counterDTOEClass = null;
	private EClass counterFacetDTOEClass = null;
	private EClass countersInfoDTOEClass = null;
	private EClass componentDTOEClass = null;
	private EClass serviceDTOEClass = null;
	private EClass statusDTOEClass = null;
	private EClass scheduledTaskDTOEClass = null;
	private EClass postOutermostTransactionTaskDTOEClass = null;
	private EClass taskAdministrationDTOEClass = null;
	private EClass activeServiceDTOEClass = null;
	private EClass activeServiceInfoDTOEClass = null;
	private EClass serverInfoDTOEClass = null;
	private EClass serviceConfigurationDTOEClass = null;
	private EClass configurationPropertyDTOEClass = null;
	private EClass extensionServiceDTOEClass = null;
	private EClass propertyStatusDTOEClass = null;
	private EClass contributorQueryDTOEClass = null;
	private EClass contributorDTOEClass = null;
	private EClass ldapPropertyValuesDTOEClass = null;
	private EClass repoItemEClass = null;
	private EClass userRegistryInfoDTOEClass = null;
	private EClass resultSetDTOEClass = null;
	private EClass componentConfigDTOEClass = null;
	private EClass componentExtensionServiceConfigDTOEClass = null;
	private EClass componentServiceConfigDTOEClass = null;
	private EClass licenseUploadResultDTOEClass = null;
	private EClass oAuthConsumerRegistrationDTOEClass = null;
	private EClass productInfoDTOEClass = null;
	private EClass friendDTOEClass = null;
	private EClass multiLicenseUploadResultDTOEClass = null;
	private EClass diagnosticTestResultDTOEClass = null;
	private EClass externalUserRegistryUpdateResponseDTOEClass = null;
	private EClass componentStatusDTOEClass = null;
	private EClass serviceStatusDTOEClass = null;
	private EClass dbProviderInfoDTOEClass = null;
	private EClass serverStatusDTOEClass = null;
	private EClass patchInfoDTOEClass = null;
	/**
	 * The enum fields sit between class fields because the classifier ids interleave: enums take
	 * ids 41 to 47 and 50, while the classes after them take 48, 49 and 51.
	 */
	private EEnum counterTypeEEnum = null;
	private EEnum serviceVisibilityEEnum = null;
	private EEnum statusCodeEEnum = null;
	private EEnum taskStatesEEnum = null;
	private EEnum accessPolicyEEnum = null;
	private EEnum updatePolicyEEnum = null;
	private EEnum propertyTypeEEnum = null;
	private EClass serverRenameStatusDTOEClass = null;
	private EClass externalUserDTOEClass = null;
	private EEnum serverRenameStateEEnum = null;
	private EClass clusterMemberDTOEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 */
	private DtoPackageImpl() {
		// The namespace URI passed here is the same literal that init() uses for every registry
		// lookup and that initializePackageContents sets again with setNsURI, so all three must
		// stay identical. DtoFactory.eINSTANCE becomes the package's factory instance, which
		// getDtoFactory() later casts back.
		super("http:///repository_DTO/dto.ecore", DtoFactory.eINSTANCE);
	}

	/**
	 * Static, so it is shared by every caller of init() in the class loader; only init() sets it,
	 * and nothing ever resets it to false.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this
	 * model, and for any others upon which it depends.  Simple
	 * dependencies are satisfied by calling this method on all
	 * dependent packages before doing anything else.  This method drives
	 * initialization for interdependent packages directly, in parallel
	 * with this package, itself.
	 * <p>Of this package and its interdependencies, all packages which
	 * have not yet been registered by their URI values are first created
	 * and registered.  The packages are then initialized in two steps:
	 * meta-model objects for all of the packages are created before any
	 * are initialized, since one package's meta-model objects may refer to
	 * those of another.
	 * <p>Invocation of this method will not affect any packages that have
	 * already been initialized.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static DtoPackage init() {
		// Once the flag is set, later calls skip all building and fetch the package from the
		// global registry by its namespace URI, so they get the instance that the first call
		// stored at the end of this method.
		if (isInited) return (DtoPackage)EPackage.Registry.INSTANCE.getEPackage("http:///repository_DTO/dto.ecore");

		// Obtain or create and register package
		DtoPackageImpl theDtoPackage = (DtoPackageImpl)(EPackage.Registry.INSTANCE.get("http:///repository_DTO/dto.ecore") instanceof DtoPackageImpl ? EPackage.Registry.INSTANCE.get("http:///repository_DTO/dto.ecore") : new DtoPackageImpl());

		// The line above reuses a DtoPackageImpl already registered under the URI and only
		// constructs a new one when the entry is missing or is some other kind of object. The flag
		// is raised here, before RepositoryPackage is touched, so a call to init() made while that
		// dependency loads returns at the first line instead of building a second package.
		isInited = true;

		// Initialize simple dependencies
		RepositoryPackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theDtoPackage.createPackageContents();

		// Initialize created meta-data
		theDtoPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theDtoPackage.freeze();


		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("http:///repository_DTO/dto.ecore", theDtoPackage);
		// Before this return the package has been created, initialized and frozen, in that order.
		// initializePackageContents needs every classifier from createPackageContents to exist,
		// because features point at classifiers with higher ids, such as ProductInfoDTO.patches at
		// PatchInfoDTO. It also needs the RepositoryPackage loaded by the eINSTANCE access, since
		// it fetches that package from the registry for supertypes and data types. The registry
		// put then overwrites any earlier entry under the URI with this built instance.
		return theDtoPackage;
	}

	/**
	 * Classifier 0. It is the only class whose references have a lower bound of 1, so a valid
	 * RoleInfoDTO needs at least one RoleDTO and one RoleAssignmentDTO.
	 */
	public EClass getRoleInfoDTO() {
		return roleInfoDTOEClass;
	}

	/**
	 * Position 0 of RoleInfoDTO's own features, the first createEReference call for this class;
	 * initializePackageContents makes it the roleDTOs list, typed RoleDTO, non-containing and
	 * resolving proxies.
	 */
	public EReference getRoleInfoDTO_RoleDTOs() {
		return (EReference)roleInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1: the roleAssignmentDTOs list, typed RoleAssignmentDTO, with the same 1..-1 bounds
	 * as roleDTOs, where -1 means no upper limit.
	 */
	public EReference getRoleInfoDTO_RoleAssignmentDTOs() {
		return (EReference)roleInfoDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 1, two optional string attributes, itemId and name; it has no supertype, unlike
	 * RepoItem, which declares its own itemId.
	 */
	public EClass getRoleDTO() {
		return roleDTOEClass;
	}

	/**
	 * Position 0; itemId is typed EString here, not the repository UUID type that
	 * ActiveServiceDTO.serviceId uses.
	 */
	public EAttribute getRoleDTO_ItemId() {
		return (EAttribute)roleDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, the optional name string; its createEAttribute call is the second of two for
	 * RoleDTO.
	 */
	public EAttribute getRoleDTO_Name() {
		return (EAttribute)roleDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 2; links a contributor, by item id and name, to the item ids of the roles
	 * assigned to it.
	 */
	public EClass getRoleAssignmentDTO() {
		return roleAssignmentDTOEClass;
	}

	/**
	 * Position 0, a single optional string; ids for this class start at 0 because it has no
	 * supertype.
	 */
	public EAttribute getRoleAssignmentDTO_ContributorItemId() {
		return (EAttribute)roleAssignmentDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, the contributor's name as a single optional string.
	 */
	public EAttribute getRoleAssignmentDTO_ContributorName() {
		return (EAttribute)roleAssignmentDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2, the only many-valued feature of this class: roleItemIds is declared 0..-1, so it
	 * reads as a list of strings rather than one string.
	 */
	public EAttribute getRoleAssignmentDTO_RoleItemIds() {
		return (EAttribute)roleAssignmentDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Classifier 3. Counters form a three-level tree: CountersInfoDTO holds groups, each
	 * CounterGroupDTO holds counters, and each CounterDTO holds facets; none of these references
	 * is a containment.
	 */
	public EClass getCounterGroupDTO() {
		return counterGroupDTOEClass;
	}

	/**
	 * Position 0, created by the createEAttribute call that precedes the counters reference.
	 */
	public EAttribute getCounterGroupDTO_Name() {
		return (EAttribute)counterGroupDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, after the name attribute created first; a 0..-1 reference to CounterDTO.
	 */
	public EReference getCounterGroupDTO_Counters() {
		return (EReference)counterGroupDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 4, with the same attribute-then-reference shape as CounterGroupDTO, so its name
	 * is at position 0 and its facets list at position 1.
	 */
	public EClass getCounterDTO() {
		return counterDTOEClass;
	}

	public EAttribute getCounterDTO_Name() {
		return (EAttribute)counterDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, a 0..-1 non-containment list of CounterFacetDTO.
	 */
	public EReference getCounterDTO_Facets() {
		return (EReference)counterDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 5, holding eight attributes created in one run, so positions 0 to 7 equal the ids
	 * passed to createEAttribute.
	 */
	public EClass getCounterFacetDTO() {
		return counterFacetDTOEClass;
	}

	/**
	 * Position 0, the facet's name string.
	 */
	public EAttribute getCounterFacetDTO_Name() {
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCounterFacetDTO_Count() {
		// Position 1: count is an ELong, while min, max, stdv and total at positions 2 to 5 and
		// average at 7 are EDouble.
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2, an optional EDouble with no default literal.
	 */
	public EAttribute getCounterFacetDTO_Min() {
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCounterFacetDTO_Max() {
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4, stdv, an EDouble between max and total.
	 */
	public EAttribute getCounterFacetDTO_Stdv() {
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Position 5, total, the last EDouble before the enum-typed counterType.
	 */
	public EAttribute getCounterFacetDTO_Total() {
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * Position 6, the only enum-typed facet attribute; its type is the CounterType EEnum, which
	 * gets RANGE_LITERAL and SCALAR_LITERAL in that order.
	 */
	public EAttribute getCounterFacetDTO_CounterType() {
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Position 7, average, declared last; an attribute appended to this class would take position
	 * 8 and needs its createEAttribute call placed after the one for average.
	 */
	public EAttribute getCounterFacetDTO_Average() {
		return (EAttribute)counterFacetDTOEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * Classifier 6, the root of the counter tree, with a single feature.
	 */
	public EClass getCountersInfoDTO() {
		return countersInfoDTOEClass;
	}

	/**
	 * Position 0, the 0..-1 list of CounterGroupDTO, non-containing.
	 */
	public EReference getCountersInfoDTO_Groups() {
		return (EReference)countersInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Classifier 7. Its features mix kinds: positions 0 and 4 are references and 1 to 3
	 * attributes, matching the alternating createEReference and createEAttribute calls.
	 */
	public EClass getComponentDTO() {
		return componentDTOEClass;
	}

	/**
	 * Position 0, a 0..-1 list of ServiceDTO; ComponentServiceConfigDTO and ServiceStatusDTO also
	 * point at ServiceDTO, each through a single reference.
	 */
	public EReference getComponentDTO_Services() {
		return (EReference)componentDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, id, the first of three string attributes between the two references.
	 */
	public EAttribute getComponentDTO_Id() {
		return (EAttribute)componentDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getComponentDTO_Name() {
		return (EAttribute)componentDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Position 3, modelURI, the last attribute before the extensionServices reference.
	 */
	public EAttribute getComponentDTO_ModelURI() {
		return (EAttribute)componentDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4, the list of ExtensionServiceDTO; the cast to EReference holds only because the
	 * fifth call for this class is createEReference, and a reordered call would make it throw
	 * ClassCastException.
	 */
	public EReference getComponentDTO_ExtensionServices() {
		return (EReference)componentDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Classifier 8; its attributes are strings except visibililty, which is typed by the
	 * ServiceVisibility EEnum.
	 */
	public EClass getServiceDTO() {
		return serviceDTOEClass;
	}

	public EAttribute getServiceDTO_InterfaceName() {
		return (EAttribute)serviceDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1; the spelling visibililty is the feature's registered name, so name-based lookups
	 * must use it exactly.
	 */
	public EAttribute getServiceDTO_Visibililty() {
		return (EAttribute)serviceDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2; implementationClassName is optional here but required in ExtensionServiceDTO and
	 * ServiceConfigurationDTO.
	 */
	public EAttribute getServiceDTO_ImplementationClassName() {
		return (EAttribute)serviceDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getServiceDTO_AliasName() {
		return (EAttribute)serviceDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Classifier 9. Two of its five attributes carry default literals, stacktrace and id, and code
	 * shares the StatusCode EEnum with PropertyStatusDTO and ServerRenameStatusDTO.
	 */
	public EClass getStatusDTO() {
		return statusDTOEClass;
	}

	public EAttribute getStatusDTO_Message() {
		return (EAttribute)statusDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, code, typed by StatusCode, whose literals are ERROR_LITERAL, OK_LITERAL and
	 * WARNING_LITERAL in that order.
	 */
	public EAttribute getStatusDTO_Code() {
		return (EAttribute)statusDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getStatusDTO_InterfaceName() {
		return (EAttribute)statusDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getStatusDTO_Stacktrace() {
		return (EAttribute)statusDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4; id is an ELong with default literal "0", so zero is the attribute's default
	 * value.
	 */
	public EAttribute getStatusDTO_Id() {
		return (EAttribute)statusDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Classifier 10; shares TaskId, State and StackTrace, with the same capitalised names and
	 * positions, with PostOutermostTransactionTaskDTO, and adds FixedDelay and RunAsUserId at
	 * positions 3 and 4.
	 */
	public EClass getScheduledTaskDTO() {
		return scheduledTaskDTOEClass;
	}

	public EAttribute getScheduledTaskDTO_TaskId() {
		return (EAttribute)scheduledTaskDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, typed by the TaskStates EEnum, whose six literals run from CREATED_LITERAL to
	 * ERROR_LITERAL.
	 */
	public EAttribute getScheduledTaskDTO_State() {
		return (EAttribute)scheduledTaskDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getScheduledTaskDTO_StackTrace() {
		return (EAttribute)scheduledTaskDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Position 3; FixedDelay is an ELong with no default literal.
	 */
	public EAttribute getScheduledTaskDTO_FixedDelay() {
		return (EAttribute)scheduledTaskDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4, RunAsUserId, a single optional string.
	 */
	public EAttribute getScheduledTaskDTO_RunAsUserId() {
		return (EAttribute)scheduledTaskDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Classifier 11; positions 0 to 2 line up with those of ScheduledTaskDTO, but the two classes
	 * share no supertype, so their features are distinct objects.
	 */
	public EClass getPostOutermostTransactionTaskDTO() {
		return postOutermostTransactionTaskDTOEClass;
	}

	public EAttribute getPostOutermostTransactionTaskDTO_TaskId() {
		return (EAttribute)postOutermostTransactionTaskDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, State, typed by the same TaskStates EEnum as ScheduledTaskDTO's State.
	 */
	public EAttribute getPostOutermostTransactionTaskDTO_State() {
		return (EAttribute)postOutermostTransactionTaskDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getPostOutermostTransactionTaskDTO_StackTrace() {
		return (EAttribute)postOutermostTransactionTaskDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Classifier 12, grouping both task kinds in two separate non-containment lists.
	 */
	public EClass getTaskAdministrationDTO() {
		return taskAdministrationDTOEClass;
	}

	/**
	 * Position 0, the 0..-1 list of ScheduledTaskDTO.
	 */
	public EReference getTaskAdministrationDTO_ScheduledTaskDTOs() {
		return (EReference)taskAdministrationDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, the 0..-1 list of PostOutermostTransactionTaskDTO.
	 */
	public EReference getTaskAdministrationDTO_PostOutermostTransactionTaskDTOs() {
		return (EReference)taskAdministrationDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 13, twelve attributes at positions 0 to 11, the second-largest class after
	 * ServerInfoDTO.
	 */
	public EClass getActiveServiceDTO() {
		return activeServiceDTOEClass;
	}

	public EAttribute getActiveServiceDTO_Service() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getActiveServiceDTO_Method() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2; startTime is an ELong, as is threadId at position 5, while serviceId at 6 uses
	 * the UUID data type from the repository package.
	 */
	public EAttribute getActiveServiceDTO_StartTime() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getActiveServiceDTO_Stacktrace() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getActiveServiceDTO_UserId() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getActiveServiceDTO_ThreadId() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * Position 6; because its type comes from RepositoryPackage, this attribute can only be
	 * initialized after that package has been fetched from the registry.
	 */
	public EAttribute getActiveServiceDTO_ServiceId() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getActiveServiceDTO_ThreadName() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * Position 8, userName, a plain optional string next to userId at position 4.
	 */
	public EAttribute getActiveServiceDTO_UserName() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(8);
	}

	public EAttribute getActiveServiceDTO_ItemId() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(9);
	}

	public EAttribute getActiveServiceDTO_ScenarioID() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(10);
	}

	public EAttribute getActiveServiceDTO_ScenarioName() {
		return (EAttribute)activeServiceDTOEClass.getEStructuralFeatures().get(11);
	}

	/**
	 * Classifier 14, one of three classes with a containment reference: its services list owns the
	 * ActiveServiceDTO objects added to it.
	 */
	public EClass getActiveServiceInfoDTO() {
		return activeServiceInfoDTOEClass;
	}

	/**
	 * Position 0, the containment list; it does not resolve proxies, unlike the non-containment
	 * lists.
	 */
	public EReference getActiveServiceInfoDTO_Services() {
		return (EReference)activeServiceInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, after the services reference; currentTime is an ELong with default literal "0".
	 */
	public EAttribute getActiveServiceInfoDTO_CurrentTime() {
		return (EAttribute)activeServiceInfoDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 15: fifteen attributes in one run, so positions 0 to 14 equal their
	 * createEAttribute ids. Twelve of them have a lower bound of 1; only usingRepositoryRoles,
	 * publicURI and serverState are optional.
	 */
	public EClass getServerInfoDTO() {
		return serverInfoDTOEClass;
	}

	/**
	 * Position 0, version, a required string.
	 */
	public EAttribute getServerInfoDTO_Version() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1; uptime, like the three memory attributes after it, is a required ELong
	 * defaulting to "0".
	 */
	public EAttribute getServerInfoDTO_Uptime() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2, maxMemory, followed by totalMemory at 3 and freeMemory at 4, all ELong.
	 */
	public EAttribute getServerInfoDTO_MaxMemory() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getServerInfoDTO_TotalMemory() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getServerInfoDTO_FreeMemory() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Position 5, a required EBoolean with no default literal.
	 */
	public EAttribute getServerInfoDTO_DatabaseAvailable() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getServerInfoDTO_VmInfo() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Position 7, the one optional boolean in this class, with default literal "false".
	 */
	public EAttribute getServerInfoDTO_UsingRepositoryRoles() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * Position 8, buildId, a required string like javaVersion, vmVendor, vmName and vmErrorMessage
	 * at 9 to 12.
	 */
	public EAttribute getServerInfoDTO_BuildId() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(8);
	}

	public EAttribute getServerInfoDTO_JavaVersion() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(9);
	}

	public EAttribute getServerInfoDTO_VmVendor() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(10);
	}

	public EAttribute getServerInfoDTO_VmName() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(11);
	}

	public EAttribute getServerInfoDTO_VmErrorMessage() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(12);
	}

	/**
	 * Position 13; publicURI and serverState at 14 are the only optional strings in this class.
	 */
	public EAttribute getServerInfoDTO_PublicURI() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(13);
	}

	public EAttribute getServerInfoDTO_ServerState() {
		return (EAttribute)serverInfoDTOEClass.getEStructuralFeatures().get(14);
	}

	/**
	 * Classifier 16; its properties reference sits between two string attributes, so the reference
	 * is at position 1 and implementationClassName at 2.
	 */
	public EClass getServiceConfigurationDTO() {
		return serviceConfigurationDTOEClass;
	}

	public EAttribute getServiceConfigurationDTO_Service() {
		return (EAttribute)serviceConfigurationDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1, a 0..-1 non-containment list of ConfigurationPropertyDTO.
	 */
	public EReference getServiceConfigurationDTO_Properties() {
		return (EReference)serviceConfigurationDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getServiceConfigurationDTO_ImplementationClassName() {
		return (EAttribute)serviceConfigurationDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Classifier 17; accessPolicy, updatePolicy and propertyType at positions 5 to 7 are each
	 * typed by an EEnum of this package and are all required.
	 */
	public EClass getConfigurationPropertyDTO() {
		return configurationPropertyDTOEClass;
	}

	public EAttribute getConfigurationPropertyDTO_DisplayName() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getConfigurationPropertyDTO_Name() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2; defaultValue and overrideValue at 3 are the only optional attributes of this
	 * class.
	 */
	public EAttribute getConfigurationPropertyDTO_DefaultValue() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getConfigurationPropertyDTO_OverrideValue() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getConfigurationPropertyDTO_Description() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Position 5, typed by AccessPolicy with literals OPEN_LITERAL, RESTRICTED_LITERAL and
	 * SENSITIVE_LITERAL.
	 */
	public EAttribute getConfigurationPropertyDTO_AccessPolicy() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * Position 6, typed by UpdatePolicy with three literals from NO_RESTART_LITERAL to
	 * FRAMEWORK_RESTART_LITERAL.
	 */
	public EAttribute getConfigurationPropertyDTO_UpdatePolicy() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Position 7, typed by PropertyType with STRING_LITERAL, INTEGER_LITERAL, LONG_LITERAL and
	 * BOOLEAN_LITERAL.
	 */
	public EAttribute getConfigurationPropertyDTO_PropertyType() {
		return (EAttribute)configurationPropertyDTOEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * Classifier 18, with one required string; ComponentDTO lists these and
	 * ComponentExtensionServiceConfigDTO points at one.
	 */
	public EClass getExtensionServiceDTO() {
		return extensionServiceDTOEClass;
	}

	public EAttribute getExtensionServiceDTO_ImplementationClassName() {
		return (EAttribute)extensionServiceDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Classifier 19; message, name, code and id mirror StatusDTO, but implementationClassName at
	 * position 3 is required here.
	 */
	public EClass getPropertyStatusDTO() {
		return propertyStatusDTOEClass;
	}

	public EAttribute getPropertyStatusDTO_Message() {
		return (EAttribute)propertyStatusDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getPropertyStatusDTO_Name() {
		return (EAttribute)propertyStatusDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getPropertyStatusDTO_Code() {
		return (EAttribute)propertyStatusDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getPropertyStatusDTO_ImplementationClassName() {
		return (EAttribute)propertyStatusDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4, an ELong with default literal "0", like StatusDTO's id.
	 */
	public EAttribute getPropertyStatusDTO_Id() {
		return (EAttribute)propertyStatusDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Classifier 20, the one class whose supertype is the repository package's Virtual type; it
	 * gets neither the teamClass nor the helper-marker annotation.
	 */
	public EClass getContributorQueryDTO() {
		return contributorQueryDTOEClass;
	}

	/**
	 * Position 0, a containment list of ContributorDTO, so each contributor added here gets this
	 * query result as its container.
	 */
	public EReference getContributorQueryDTO_Contributors() {
		return (EReference)contributorQueryDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getContributorQueryDTO_TotalResults() {
		return (EAttribute)contributorQueryDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2; startIndex and totalResults at 1 are required EInt, and token at 3 is a required
	 * string.
	 */
	public EAttribute getContributorQueryDTO_StartIndex() {
		return (EAttribute)contributorQueryDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getContributorQueryDTO_Token() {
		return (EAttribute)contributorQueryDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Classifier 21, whose supertype is RepoItem, so itemId and stateId are inherited and not in
	 * its own feature list; its createEAttribute ids run 3 to 9 while its positions run 0 to 6.
	 */
	public EClass getContributorDTO() {
		return contributorDTOEClass;
	}

	/**
	 * Position 0 (id 3), archived, an optional EBoolean.
	 */
	public EAttribute getContributorDTO_Archived() {
		return (EAttribute)contributorDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getContributorDTO_EmailAddress() {
		return (EAttribute)contributorDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2 (id 5), name, the first required attribute of this class.
	 */
	public EAttribute getContributorDTO_Name() {
		return (EAttribute)contributorDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Position 3 is photoExists; the getters below are not in position order, as uri sits at
	 * position 4 ahead of userId and roles.
	 */
	public EAttribute getContributorDTO_PhotoExists() {
		return (EAttribute)contributorDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 5, the sixth createEAttribute call for this class (id 8), which
	 * initializePackageContents names userId; the fifth call, id 7, becomes uri.
	 */
	public EAttribute getContributorDTO_UserId() {
		return (EAttribute)contributorDTOEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * Position 6 (id 9): roles, a 0..-1 list of strings.
	 */
	public EAttribute getContributorDTO_Roles() {
		return (EAttribute)contributorDTOEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Position 4 (id 7). Positions and names must stay in step with the initEAttribute order in
	 * initializePackageContents, which initializes uri before userId.
	 */
	public EAttribute getContributorDTO_Uri() {
		return (EAttribute)contributorDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Classifier 22, a Helper subtype whose four query strings are created with ids 1 to 4 and
	 * read at positions 0 to 3.
	 */
	public EClass getLDAPPropertyValuesDTO() {
		return ldapPropertyValuesDTOEClass;
	}

	public EAttribute getLDAPPropertyValuesDTO_FindUsersByUserIdQuery() {
		return (EAttribute)ldapPropertyValuesDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getLDAPPropertyValuesDTO_FindUsersByNameQuery() {
		return (EAttribute)ldapPropertyValuesDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getLDAPPropertyValuesDTO_FindUsersByAnyNameQuery() {
		return (EAttribute)ldapPropertyValuesDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getLDAPPropertyValuesDTO_FindGroupsForUserQuery() {
		return (EAttribute)ldapPropertyValuesDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Classifier 23, supertype of ContributorDTO; because ResultSetDTO.elements is typed RepoItem,
	 * a ContributorDTO can be one of those elements.
	 */
	public EClass getRepoItem() {
		return repoItemEClass;
	}

	/**
	 * Position 0 (id 1), itemId, inherited by ContributorDTO.
	 */
	public EAttribute getRepoItem_ItemId() {
		return (EAttribute)repoItemEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Position 1 (id 2), stateId, also inherited by ContributorDTO.
	 */
	public EAttribute getRepoItem_StateId() {
		return (EAttribute)repoItemEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 24; readOnlyAttributes at position 1 is a 0..-1 string list between two booleans.
	 */
	public EClass getUserRegistryInfoDTO() {
		return userRegistryInfoDTOEClass;
	}

	public EAttribute getUserRegistryInfoDTO_Queryable() {
		return (EAttribute)userRegistryInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getUserRegistryInfoDTO_ReadOnlyAttributes() {
		return (EAttribute)userRegistryInfoDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getUserRegistryInfoDTO_Writable() {
		return (EAttribute)userRegistryInfoDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Classifier 25; count at position 0 is an EInt, and the elements list at position 1 is not a
	 * containment, so adding elements does not change their container.
	 */
	public EClass getResultSetDTO() {
		return resultSetDTOEClass;
	}

	public EAttribute getResultSetDTO_Count() {
		return (EAttribute)resultSetDTOEClass.getEStructuralFeatures().get(0);
	}

	public EReference getResultSetDTO_Elements() {
		return (EReference)resultSetDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 26, joining a ComponentDTO with configuration pairs for its services and
	 * extension services; the two lists come first and componentInfo, a single 0..1 reference, is
	 * at position 2.
	 */
	public EClass getComponentConfigDTO() {
		return componentConfigDTOEClass;
	}

	public EReference getComponentConfigDTO_ExtensionServices() {
		return (EReference)componentConfigDTOEClass.getEStructuralFeatures().get(0);
	}

	public EReference getComponentConfigDTO_Services() {
		return (EReference)componentConfigDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2, componentInfo, single-valued because its upper bound is 1.
	 */
	public EReference getComponentConfigDTO_ComponentInfo() {
		return (EReference)componentConfigDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Classifier 27, a pair of single references: the ExtensionServiceDTO at position 0 and its
	 * ServiceConfigurationDTO at position 1.
	 */
	public EClass getComponentExtensionServiceConfigDTO() {
		return componentExtensionServiceConfigDTOEClass;
	}

	public EReference getComponentExtensionServiceConfigDTO_Service() {
		return (EReference)componentExtensionServiceConfigDTOEClass.getEStructuralFeatures().get(0);
	}

	public EReference getComponentExtensionServiceConfigDTO_Config() {
		return (EReference)componentExtensionServiceConfigDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 28, the same shape as ComponentExtensionServiceConfigDTO, except that its service
	 * points at ServiceDTO.
	 */
	public EClass getComponentServiceConfigDTO() {
		return componentServiceConfigDTOEClass;
	}

	public EReference getComponentServiceConfigDTO_Service() {
		return (EReference)componentServiceConfigDTOEClass.getEStructuralFeatures().get(0);
	}

	public EReference getComponentServiceConfigDTO_Config() {
		return (EReference)componentServiceConfigDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 29; the policy reference at position 2 is a containment typed by the repository
	 * package's LicenseTypeDTO, between attributes at positions 0, 1 and 3.
	 */
	public EClass getLicenseUploadResultDTO() {
		return licenseUploadResultDTOEClass;
	}

	public EAttribute getLicenseUploadResultDTO_FileName() {
		return (EAttribute)licenseUploadResultDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getLicenseUploadResultDTO_KeyType() {
		return (EAttribute)licenseUploadResultDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2, the one reference in this class and the only containment typed from another
	 * package.
	 */
	public EReference getLicenseUploadResultDTO_Policy() {
		return (EReference)licenseUploadResultDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getLicenseUploadResultDTO_Agreement() {
		return (EAttribute)licenseUploadResultDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Classifier 30; key, trusted and secretType are required, and secretType's type comes from
	 * RepositoryPackage.
	 */
	public EClass getOAuthConsumerRegistrationDTO() {
		return oAuthConsumerRegistrationDTOEClass;
	}

	public EAttribute getOAuthConsumerRegistrationDTO_Key() {
		return (EAttribute)oAuthConsumerRegistrationDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getOAuthConsumerRegistrationDTO_Trusted() {
		return (EAttribute)oAuthConsumerRegistrationDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getOAuthConsumerRegistrationDTO_Name() {
		return (EAttribute)oAuthConsumerRegistrationDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getOAuthConsumerRegistrationDTO_UserId() {
		return (EAttribute)oAuthConsumerRegistrationDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4, typed by the repository package's OAuthSecretType rather than by a type of this
	 * package.
	 */
	public EAttribute getOAuthConsumerRegistrationDTO_SecretType() {
		return (EAttribute)oAuthConsumerRegistrationDTOEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getOAuthConsumerRegistrationDTO_Secret() {
		return (EAttribute)oAuthConsumerRegistrationDTOEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * Position 6, a 0..-1 list of strings, the only many-valued feature of this class.
	 */
	public EAttribute getOAuthConsumerRegistrationDTO_ReasonsToDenyDeletion() {
		return (EAttribute)oAuthConsumerRegistrationDTOEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Classifier 31 and supertype of PatchInfoDTO, so PatchInfoDTO inherits id, buildId, name,
	 * version and patches.
	 */
	public EClass getProductInfoDTO() {
		return productInfoDTOEClass;
	}

	public EAttribute getProductInfoDTO_Id() {
		return (EAttribute)productInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getProductInfoDTO_BuildId() {
		return (EAttribute)productInfoDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getProductInfoDTO_Name() {
		return (EAttribute)productInfoDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getProductInfoDTO_Version() {
		return (EAttribute)productInfoDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4, the patches list typed PatchInfoDTO; since a patch is itself a ProductInfoDTO,
	 * it also has a patches list of its own.
	 */
	public EReference getProductInfoDTO_Patches() {
		return (EReference)productInfoDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Classifier 32, seven attributes created with ids 1 to 7 and read at positions 0 to 6.
	 */
	public EClass getFriendDTO() {
		return friendDTOEClass;
	}

	public EAttribute getFriendDTO_Title() {
		return (EAttribute)friendDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getFriendDTO_RootServicesURL() {
		return (EAttribute)friendDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getFriendDTO_OAuthConsumerKey() {
		return (EAttribute)friendDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Position 3, internal, an optional EBoolean.
	 */
	public EAttribute getFriendDTO_Internal() {
		return (EAttribute)friendDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4; id is the only required attribute of this class.
	 */
	public EAttribute getFriendDTO_Id() {
		return (EAttribute)friendDTOEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getFriendDTO_OAuthConsumerSecret() {
		return (EAttribute)friendDTOEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getFriendDTO_ScrURL() {
		return (EAttribute)friendDTOEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Classifier 33, wrapping a 0..-1 list of LicenseUploadResultDTO at position 0, created with
	 * id 1.
	 */
	public EClass getMultiLicenseUploadResultDTO() {
		return multiLicenseUploadResultDTOEClass;
	}

	public EReference getMultiLicenseUploadResultDTO_Licenses() {
		return (EReference)multiLicenseUploadResultDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Classifier 34, nine attributes created with ids 1 to 9; id, title, description, error,
	 * warning and status are required.
	 */
	public EClass getDiagnosticTestResultDTO() {
		return diagnosticTestResultDTOEClass;
	}

	public EAttribute getDiagnosticTestResultDTO_Id() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getDiagnosticTestResultDTO_Title() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getDiagnosticTestResultDTO_Description() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Position 3, error, a required EBoolean; warning at 4 is the same.
	 */
	public EAttribute getDiagnosticTestResultDTO_Error() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getDiagnosticTestResultDTO_Warning() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Position 5; executionTime uses the repository package's Timestamp data type, while
	 * executionDuration at 6 and currentProgress at 8 are EInt.
	 */
	public EAttribute getDiagnosticTestResultDTO_ExecutionTime() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getDiagnosticTestResultDTO_ExecutionDuration() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Position 7, status, a required string rather than one of this package's enums.
	 */
	public EAttribute getDiagnosticTestResultDTO_Status() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(7);
	}

	public EAttribute getDiagnosticTestResultDTO_CurrentProgress() {
		return (EAttribute)diagnosticTestResultDTOEClass.getEStructuralFeatures().get(8);
	}

	/**
	 * Classifier 35; its three attributes all use the repository package's UUID type, and its
	 * createEAttribute ids start at 0, as it has no supertype.
	 */
	public EClass getExternalUserRegistryUpdateResponseDTO() {
		return externalUserRegistryUpdateResponseDTOEClass;
	}

	public EAttribute getExternalUserRegistryUpdateResponseDTO_OldContributorState() {
		return (EAttribute)externalUserRegistryUpdateResponseDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getExternalUserRegistryUpdateResponseDTO_NewContributorState() {
		return (EAttribute)externalUserRegistryUpdateResponseDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getExternalUserRegistryUpdateResponseDTO_Contributor() {
		return (EAttribute)externalUserRegistryUpdateResponseDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Classifier 36; serviceStatuses at 0 and component at 1 are both non-containment references.
	 */
	public EClass getComponentStatusDTO() {
		return componentStatusDTOEClass;
	}

	public EReference getComponentStatusDTO_ServiceStatuses() {
		return (EReference)componentStatusDTOEClass.getEStructuralFeatures().get(0);
	}

	public EReference getComponentStatusDTO_Component() {
		return (EReference)componentStatusDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 37, pairing one StatusDTO with one ServiceDTO through single references.
	 */
	public EClass getServiceStatusDTO() {
		return serviceStatusDTOEClass;
	}

	public EReference getServiceStatusDTO_Status() {
		return (EReference)serviceStatusDTOEClass.getEStructuralFeatures().get(0);
	}

	public EReference getServiceStatusDTO_Service() {
		return (EReference)serviceStatusDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 38, two required strings.
	 */
	public EClass getDbProviderInfoDTO() {
		return dbProviderInfoDTOEClass;
	}

	public EAttribute getDbProviderInfoDTO_Id() {
		return (EAttribute)dbProviderInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getDbProviderInfoDTO_ImplementationClass() {
		return (EAttribute)dbProviderInfoDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Classifier 39; servicesInitSuccess at position 2 is an EInt, not a boolean, while
	 * repoInitSuccess at 3 is an EBoolean.
	 */
	public EClass getServerStatusDTO() {
		return serverStatusDTOEClass;
	}

	public EAttribute getServerStatusDTO_Version() {
		return (EAttribute)serverStatusDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getServerStatusDTO_BuildId() {
		return (EAttribute)serverStatusDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getServerStatusDTO_ServicesInitSuccess() {
		return (EAttribute)serverStatusDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getServerStatusDTO_RepoInitSuccess() {
		return (EAttribute)serverStatusDTOEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Classifier 40. Its own feature list holds only parentVersion; everything else comes from
	 * ProductInfoDTO, so get(0) reads it even though the feature was created with id 6.
	 */
	public EClass getPatchInfoDTO() {
		return patchInfoDTOEClass;
	}

	public EAttribute getPatchInfoDTO_ParentVersion() {
		return (EAttribute)patchInfoDTOEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Classifier 41, the first enum; initializePackageContents adds two literals to it from
	 * constants of CounterType.
	 */
	public EEnum getCounterType() {
		return counterTypeEEnum;
	}

	/**
	 * Classifier 42, typing ServiceDTO.visibililty with LOCAL_LITERAL and REMOTE_LITERAL.
	 */
	public EEnum getServiceVisibility() {
		return serviceVisibilityEEnum;
	}

	/**
	 * Classifier 43; types StatusDTO.code, PropertyStatusDTO.code and
	 * ServerRenameStatusDTO.result.
	 */
	public EEnum getStatusCode() {
		return statusCodeEEnum;
	}

	/**
	 * Classifier 44; shared by the State attribute of both task DTOs.
	 */
	public EEnum getTaskStates() {
		return taskStatesEEnum;
	}

	public EEnum getAccessPolicy() {
		return accessPolicyEEnum;
	}

	public EEnum getUpdatePolicy() {
		return updatePolicyEEnum;
	}

	/**
	 * Classifier 47, typing ConfigurationPropertyDTO.propertyType.
	 */
	public EEnum getPropertyType() {
		return propertyTypeEEnum;
	}

	/**
	 * Classifier 48, created after the enum block; its state attribute uses ServerRenameState,
	 * classifier 50.
	 */
	public EClass getServerRenameStatusDTO() {
		return serverRenameStatusDTOEClass;
	}

	public EAttribute getServerRenameStatusDTO_Name() {
		return (EAttribute)serverRenameStatusDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getServerRenameStatusDTO_State() {
		return (EAttribute)serverRenameStatusDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2, percentComplete, an EInt.
	 */
	public EAttribute getServerRenameStatusDTO_PercentComplete() {
		return (EAttribute)serverRenameStatusDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Position 3, result, typed by StatusCode rather than by ServerRenameState.
	 */
	public EAttribute getServerRenameStatusDTO_Result() {
		return (EAttribute)serverRenameStatusDTOEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getServerRenameStatusDTO_ResultMessage() {
		return (EAttribute)serverRenameStatusDTOEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Classifier 49; name, userId and archived are created with ids 0 to 2.
	 */
	public EClass getExternalUserDTO() {
		return externalUserDTOEClass;
	}

	public EAttribute getExternalUserDTO_Name() {
		return (EAttribute)externalUserDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getExternalUserDTO_UserId() {
		return (EAttribute)externalUserDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getExternalUserDTO_Archived() {
		return (EAttribute)externalUserDTOEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Classifier 50, the last enum; NOT_STARTED_LITERAL, IN_PROGRESS_LITERAL and COMPLETED_LITERAL
	 * are added in that order.
	 */
	public EEnum getServerRenameState() {
		return serverRenameStateEEnum;
	}

	/**
	 * Classifier 51, the highest id; its four attributes are all optional.
	 */
	public EClass getClusterMemberDTO() {
		return clusterMemberDTOEClass;
	}

	public EAttribute getClusterMemberDTO_NodeId() {
		return (EAttribute)clusterMemberDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getClusterMemberDTO_NodeURL() {
		return (EAttribute)clusterMemberDTOEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2; lastHeartbeat is an ELong, and nodeStatus at 3 is an EInt.
	 */
	public EAttribute getClusterMemberDTO_LastHeartbeat() {
		return (EAttribute)clusterMemberDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getClusterMemberDTO_NodeStatus() {
		return (EAttribute)clusterMemberDTOEClass.getEStructuralFeatures().get(3);
	}

	public DtoFactory getDtoFactory() {
		// Casts the factory instance that the constructor passed to the superclass,
		// DtoFactory.eINSTANCE; the cast holds while no other factory is set on the package.
		return (DtoFactory)getEFactoryInstance();
	}

	/**
	 * Instance flag, separate from the static isInited, so createPackageContents does not build
	 * classifiers twice whether it is called by init() or directly.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// The flag is set before any classifier is built, so a call that throws partway still
		// leaves it true and later calls return without retrying.
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		roleInfoDTOEClass = createEClass(0);
		// createEClass(n) appends to the package's classifier list, and these calls run with ids 0
		// to 51 in rising order, so a classifier's list position equals its id. createEReference
		// and createEAttribute append to the owner's own feature list, and that append order, not
		// the number passed, is what the get(i) calls in the getters read.
		createEReference(roleInfoDTOEClass, 0);
		createEReference(roleInfoDTOEClass, 1);

		// RoleDTO and RoleAssignmentDTO use feature ids from 0 because neither gets a supertype.
		roleDTOEClass = createEClass(1);
		createEAttribute(roleDTOEClass, 0);
		createEAttribute(roleDTOEClass, 1);

		roleAssignmentDTOEClass = createEClass(2);
		createEAttribute(roleAssignmentDTOEClass, 0);
		createEAttribute(roleAssignmentDTOEClass, 1);
		createEAttribute(roleAssignmentDTOEClass, 2);

		counterGroupDTOEClass = createEClass(3);
		createEAttribute(counterGroupDTOEClass, 0);
		createEReference(counterGroupDTOEClass, 1);

		counterDTOEClass = createEClass(4);
		createEAttribute(counterDTOEClass, 0);
		createEReference(counterDTOEClass, 1);

		// Eight attribute calls with ids 0 to 7; their order sets positions 0 to 7, read by the
		// CounterFacetDTO getters from name to average.
		counterFacetDTOEClass = createEClass(5);
		createEAttribute(counterFacetDTOEClass, 0);
		createEAttribute(counterFacetDTOEClass, 1);
		createEAttribute(counterFacetDTOEClass, 2);
		createEAttribute(counterFacetDTOEClass, 3);
		createEAttribute(counterFacetDTOEClass, 4);
		createEAttribute(counterFacetDTOEClass, 5);
		createEAttribute(counterFacetDTOEClass, 6);
		createEAttribute(counterFacetDTOEClass, 7);

		countersInfoDTOEClass = createEClass(6);
		createEReference(countersInfoDTOEClass, 0);

		// Reference, three attributes, reference: this call order is why getComponentDTO_Services
		// and getComponentDTO_ExtensionServices cast to EReference while positions 1 to 3 cast to
		// EAttribute.
		componentDTOEClass = createEClass(7);
		createEReference(componentDTOEClass, 0);
		createEAttribute(componentDTOEClass, 1);
		createEAttribute(componentDTOEClass, 2);
		createEAttribute(componentDTOEClass, 3);
		createEReference(componentDTOEClass, 4);

		serviceDTOEClass = createEClass(8);
		createEAttribute(serviceDTOEClass, 0);
		createEAttribute(serviceDTOEClass, 1);
		createEAttribute(serviceDTOEClass, 2);
		createEAttribute(serviceDTOEClass, 3);

		statusDTOEClass = createEClass(9);
		createEAttribute(statusDTOEClass, 0);
		createEAttribute(statusDTOEClass, 1);
		createEAttribute(statusDTOEClass, 2);
		createEAttribute(statusDTOEClass, 3);
		createEAttribute(statusDTOEClass, 4);

		scheduledTaskDTOEClass = createEClass(10);
		createEAttribute(scheduledTaskDTOEClass, 0);
		createEAttribute(scheduledTaskDTOEClass, 1);
		createEAttribute(scheduledTaskDTOEClass, 2);
		createEAttribute(scheduledTaskDTOEClass, 3);
		createEAttribute(scheduledTaskDTOEClass, 4);

		postOutermostTransactionTaskDTOEClass = createEClass(11);
		createEAttribute(postOutermostTransactionTaskDTOEClass, 0);
		createEAttribute(postOutermostTransactionTaskDTOEClass, 1);
		createEAttribute(postOutermostTransactionTaskDTOEClass, 2);

		taskAdministrationDTOEClass = createEClass(12);
		createEReference(taskAdministrationDTOEClass, 0);
		createEReference(taskAdministrationDTOEClass, 1);

		activeServiceDTOEClass = createEClass(13);
		createEAttribute(activeServiceDTOEClass, 0);
		createEAttribute(activeServiceDTOEClass, 1);
		createEAttribute(activeServiceDTOEClass, 2);
		createEAttribute(activeServiceDTOEClass, 3);
		createEAttribute(activeServiceDTOEClass, 4);
		createEAttribute(activeServiceDTOEClass, 5);
		createEAttribute(activeServiceDTOEClass, 6);
		createEAttribute(activeServiceDTOEClass, 7);
		createEAttribute(activeServiceDTOEClass, 8);
		createEAttribute(activeServiceDTOEClass, 9);
		createEAttribute(activeServiceDTOEClass, 10);
		createEAttribute(activeServiceDTOEClass, 11);

		activeServiceInfoDTOEClass = createEClass(14);
		createEReference(activeServiceInfoDTOEClass, 0);
		createEAttribute(activeServiceInfoDTOEClass, 1);

		// Fifteen attributes, ids 0 to 14; ServerInfoDTO has no supertype, so ids and positions
		// coincide.
		serverInfoDTOEClass = createEClass(15);
		createEAttribute(serverInfoDTOEClass, 0);
		createEAttribute(serverInfoDTOEClass, 1);
		createEAttribute(serverInfoDTOEClass, 2);
		createEAttribute(serverInfoDTOEClass, 3);
		createEAttribute(serverInfoDTOEClass, 4);
		createEAttribute(serverInfoDTOEClass, 5);
		createEAttribute(serverInfoDTOEClass, 6);
		createEAttribute(serverInfoDTOEClass, 7);
		createEAttribute(serverInfoDTOEClass, 8);
		createEAttribute(serverInfoDTOEClass, 9);
		createEAttribute(serverInfoDTOEClass, 10);
		createEAttribute(serverInfoDTOEClass, 11);
		createEAttribute(serverInfoDTOEClass, 12);
		createEAttribute(serverInfoDTOEClass, 13);
		createEAttribute(serverInfoDTOEClass, 14);

		// Attribute, reference, attribute, matching the casts in the ServiceConfigurationDTO
		// getters.
		serviceConfigurationDTOEClass = createEClass(16);
		createEAttribute(serviceConfigurationDTOEClass, 0);
		createEReference(serviceConfigurationDTOEClass, 1);
		createEAttribute(serviceConfigurationDTOEClass, 2);

		configurationPropertyDTOEClass = createEClass(17);
		createEAttribute(configurationPropertyDTOEClass, 0);
		createEAttribute(configurationPropertyDTOEClass, 1);
		createEAttribute(configurationPropertyDTOEClass, 2);
		createEAttribute(configurationPropertyDTOEClass, 3);
		createEAttribute(configurationPropertyDTOEClass, 4);
		createEAttribute(configurationPropertyDTOEClass, 5);
		createEAttribute(configurationPropertyDTOEClass, 6);
		createEAttribute(configurationPropertyDTOEClass, 7);

		extensionServiceDTOEClass = createEClass(18);
		createEAttribute(extensionServiceDTOEClass, 0);

		propertyStatusDTOEClass = createEClass(19);
		createEAttribute(propertyStatusDTOEClass, 0);
		createEAttribute(propertyStatusDTOEClass, 1);
		createEAttribute(propertyStatusDTOEClass, 2);
		createEAttribute(propertyStatusDTOEClass, 3);
		createEAttribute(propertyStatusDTOEClass, 4);

		contributorQueryDTOEClass = createEClass(20);
		createEReference(contributorQueryDTOEClass, 0);
		createEAttribute(contributorQueryDTOEClass, 1);
		createEAttribute(contributorQueryDTOEClass, 2);
		createEAttribute(contributorQueryDTOEClass, 3);

		contributorDTOEClass = createEClass(21);
		// Ids 3 to 9 for ContributorDTO, a RepoItem subtype; the positions these calls produce are
		// 0 to 6, so id 7 lands at position 4, the one getContributorDTO_Uri reads.
		createEAttribute(contributorDTOEClass, 3);
		createEAttribute(contributorDTOEClass, 4);
		createEAttribute(contributorDTOEClass, 5);
		createEAttribute(contributorDTOEClass, 6);
		createEAttribute(contributorDTOEClass, 7);
		createEAttribute(contributorDTOEClass, 8);
		createEAttribute(contributorDTOEClass, 9);

		ldapPropertyValuesDTOEClass = createEClass(22);
		// Every class that gains the Helper supertype in initializePackageContents, from
		// LDAPPropertyValuesDTO to DiagnosticTestResultDTO, starts its feature ids at 1 here,
		// while its positions start at 0.
		createEAttribute(ldapPropertyValuesDTOEClass, 1);
		createEAttribute(ldapPropertyValuesDTOEClass, 2);
		createEAttribute(ldapPropertyValuesDTOEClass, 3);
		createEAttribute(ldapPropertyValuesDTOEClass, 4);

		repoItemEClass = createEClass(23);
		// RepoItem takes ids 1 and 2; ContributorDTO's ids continue from 3, after these.
		createEAttribute(repoItemEClass, 1);
		createEAttribute(repoItemEClass, 2);

		userRegistryInfoDTOEClass = createEClass(24);
		createEAttribute(userRegistryInfoDTOEClass, 1);
		createEAttribute(userRegistryInfoDTOEClass, 2);
		createEAttribute(userRegistryInfoDTOEClass, 3);

		resultSetDTOEClass = createEClass(25);
		createEAttribute(resultSetDTOEClass, 1);
		createEReference(resultSetDTOEClass, 2);

		componentConfigDTOEClass = createEClass(26);
		createEReference(componentConfigDTOEClass, 1);
		createEReference(componentConfigDTOEClass, 2);
		createEReference(componentConfigDTOEClass, 3);

		componentExtensionServiceConfigDTOEClass = createEClass(27);
		createEReference(componentExtensionServiceConfigDTOEClass, 1);
		createEReference(componentExtensionServiceConfigDTOEClass, 2);

		componentServiceConfigDTOEClass = createEClass(28);
		createEReference(componentServiceConfigDTOEClass, 1);
		createEReference(componentServiceConfigDTOEClass, 2);

		// policy, the third call, is a reference between attributes, so
		// getLicenseUploadResultDTO_Policy reads position 2.
		licenseUploadResultDTOEClass = createEClass(29);
		createEAttribute(licenseUploadResultDTOEClass, 1);
		createEAttribute(licenseUploadResultDTOEClass, 2);
		createEReference(licenseUploadResultDTOEClass, 3);
		createEAttribute(licenseUploadResultDTOEClass, 4);

		oAuthConsumerRegistrationDTOEClass = createEClass(30);
		createEAttribute(oAuthConsumerRegistrationDTOEClass, 1);
		createEAttribute(oAuthConsumerRegistrationDTOEClass, 2);
		createEAttribute(oAuthConsumerRegistrationDTOEClass, 3);
		createEAttribute(oAuthConsumerRegistrationDTOEClass, 4);
		createEAttribute(oAuthConsumerRegistrationDTOEClass, 5);
		createEAttribute(oAuthConsumerRegistrationDTOEClass, 6);
		createEAttribute(oAuthConsumerRegistrationDTOEClass, 7);

		// ProductInfoDTO ids 1 to 5, with patches last; PatchInfoDTO below continues at 6.
		productInfoDTOEClass = createEClass(31);
		createEAttribute(productInfoDTOEClass, 1);
		createEAttribute(productInfoDTOEClass, 2);
		createEAttribute(productInfoDTOEClass, 3);
		createEAttribute(productInfoDTOEClass, 4);
		createEReference(productInfoDTOEClass, 5);

		friendDTOEClass = createEClass(32);
		createEAttribute(friendDTOEClass, 1);
		createEAttribute(friendDTOEClass, 2);
		createEAttribute(friendDTOEClass, 3);
		createEAttribute(friendDTOEClass, 4);
		createEAttribute(friendDTOEClass, 5);
		createEAttribute(friendDTOEClass, 6);
		createEAttribute(friendDTOEClass, 7);

		multiLicenseUploadResultDTOEClass = createEClass(33);
		createEReference(multiLicenseUploadResultDTOEClass, 1);

		diagnosticTestResultDTOEClass = createEClass(34);
		createEAttribute(diagnosticTestResultDTOEClass, 1);
		createEAttribute(diagnosticTestResultDTOEClass, 2);
		createEAttribute(diagnosticTestResultDTOEClass, 3);
		createEAttribute(diagnosticTestResultDTOEClass, 4);
		createEAttribute(diagnosticTestResultDTOEClass, 5);
		createEAttribute(diagnosticTestResultDTOEClass, 6);
		createEAttribute(diagnosticTestResultDTOEClass, 7);
		createEAttribute(diagnosticTestResultDTOEClass, 8);
		createEAttribute(diagnosticTestResultDTOEClass, 9);

		externalUserRegistryUpdateResponseDTOEClass = createEClass(35);
		// ExternalUserRegistryUpdateResponseDTO and the classes after it, except PatchInfoDTO,
		// have no supertype, and their ids restart at 0.
		createEAttribute(externalUserRegistryUpdateResponseDTOEClass, 0);
		createEAttribute(externalUserRegistryUpdateResponseDTOEClass, 1);
		createEAttribute(externalUserRegistryUpdateResponseDTOEClass, 2);

		componentStatusDTOEClass = createEClass(36);
		createEReference(componentStatusDTOEClass, 0);
		createEReference(componentStatusDTOEClass, 1);

		serviceStatusDTOEClass = createEClass(37);
		createEReference(serviceStatusDTOEClass, 0);
		createEReference(serviceStatusDTOEClass, 1);

		dbProviderInfoDTOEClass = createEClass(38);
		createEAttribute(dbProviderInfoDTOEClass, 0);
		createEAttribute(dbProviderInfoDTOEClass, 1);

		serverStatusDTOEClass = createEClass(39);
		createEAttribute(serverStatusDTOEClass, 0);
		createEAttribute(serverStatusDTOEClass, 1);
		createEAttribute(serverStatusDTOEClass, 2);
		createEAttribute(serverStatusDTOEClass, 3);

		patchInfoDTOEClass = createEClass(40);
		// PatchInfoDTO creates only parentVersion, id 6, one past ProductInfoDTO's last id;
		// inherited features are not created again, so this lone attribute is position 0.
		createEAttribute(patchInfoDTOEClass, 6);

		// Create enums
		counterTypeEEnum = createEEnum(41);
		// Enums take ids 41 to 47 in the same sequence as the classes, since createEEnum also
		// appends to the package's classifier list; their literals are added only in
		// initializePackageContents.
		serviceVisibilityEEnum = createEEnum(42);
		statusCodeEEnum = createEEnum(43);
		taskStatesEEnum = createEEnum(44);
		accessPolicyEEnum = createEEnum(45);
		updatePolicyEEnum = createEEnum(46);
		propertyTypeEEnum = createEEnum(47);

		// Classes created after the enum block continue the shared id sequence at 48 and 49.
		serverRenameStatusDTOEClass = createEClass(48);
		createEAttribute(serverRenameStatusDTOEClass, 0);
		createEAttribute(serverRenameStatusDTOEClass, 1);
		createEAttribute(serverRenameStatusDTOEClass, 2);
		createEAttribute(serverRenameStatusDTOEClass, 3);
		createEAttribute(serverRenameStatusDTOEClass, 4);

		externalUserDTOEClass = createEClass(49);
		createEAttribute(externalUserDTOEClass, 0);
		createEAttribute(externalUserDTOEClass, 1);
		createEAttribute(externalUserDTOEClass, 2);

		// Id 50 goes to an enum between two classes; the fields and getters follow the same
		// interleaving.
		serverRenameStateEEnum = createEEnum(50);

		// Id 51, the last classifier; a classifier appended after it would take 52, keeping list
		// positions equal to ids.
		clusterMemberDTOEClass = createEClass(51);
		createEAttribute(clusterMemberDTOEClass, 0);
		createEAttribute(clusterMemberDTOEClass, 1);
		createEAttribute(clusterMemberDTOEClass, 2);
		createEAttribute(clusterMemberDTOEClass, 3);
	}

	/**
	 * Instance flag guarding the second pass; like isCreated, it is set before any of the work
	 * starts.
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Needs createPackageContents to have run, because every call below fetches a classifier
		// or feature from the fields and lists it filled; otherwise the first supertype step
		// throws NullPointerException. After the classes and enums, it creates a resource for the
		// package under its namespace URI and then adds the teamPackage, teamClass and
		// helper-marker annotations, so annotations attach to classifiers that are already named.
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName("dto");
		// Name, prefix and namespace URI identify the package when models are serialized; the URI
		// is the same literal the constructor and init() use.
		setNsPrefix("repository_DTO.dto");
		setNsURI("http:///repository_DTO/dto.ecore");

		// Obtain other dependent packages
		RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.repository");

		// Add supertypes to classes
		contributorQueryDTOEClass.getESuperTypes().add(theRepositoryPackage.getVirtual());
		// ContributorDTO inherits RepoItem's itemId and stateId, and through RepoItem also the
		// Helper supertype.
		contributorDTOEClass.getESuperTypes().add(this.getRepoItem());
		// Thirteen classes get the Helper supertype directly; together with ContributorDTO they
		// are the fourteen classes marked in createComAnnotations.
		ldapPropertyValuesDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		repoItemEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		userRegistryInfoDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		resultSetDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		componentConfigDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		componentExtensionServiceConfigDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		componentServiceConfigDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		licenseUploadResultDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		oAuthConsumerRegistrationDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		productInfoDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		friendDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		multiLicenseUploadResultDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		diagnosticTestResultDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		// PatchInfoDTO extends ProductInfoDTO and so is a Helper subtype too, yet
		// createTeamClassAnnotations marks it and createComAnnotations does not.
		patchInfoDTOEClass.getESuperTypes().add(this.getProductInfoDTO());

		// Initialize classes and features; add operations and parameters
		initEClass(roleInfoDTOEClass, RoleInfoDTO.class, "RoleInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Arguments after the feature are: type, opposite, name, default literal, lower bound,
		// upper bound (-1 is unbounded), owning Java class, then flags. Every reference in this
		// package has no opposite and is changeable, unsettable, unique and ordered.
		initEReference(getRoleInfoDTO_RoleDTOs(), this.getRoleDTO(), null, "roleDTOs", null, 1, -1, RoleInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getRoleInfoDTO_RoleAssignmentDTOs(), this.getRoleAssignmentDTO(), null, "roleAssignmentDTOs", null, 1, -1, RoleInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(roleDTOEClass, RoleDTO.class, "RoleDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// initEAttribute takes the same leading arguments without an opposite, and its id flag is
		// off for every attribute here; IS_UNSETTABLE lets eIsSet tell an explicit set apart from
		// the default.
		initEAttribute(getRoleDTO_ItemId(), ecorePackage.getEString(), "itemId", null, 0, 1, RoleDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getRoleDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, RoleDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(roleAssignmentDTOEClass, RoleAssignmentDTO.class, "RoleAssignmentDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getRoleAssignmentDTO_ContributorItemId(), ecorePackage.getEString(), "contributorItemId", null, 0, 1, RoleAssignmentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getRoleAssignmentDTO_ContributorName(), ecorePackage.getEString(), "contributorName", null, 0, 1, RoleAssignmentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Upper bound -1 turns roleItemIds into a list of strings.
		initEAttribute(getRoleAssignmentDTO_RoleItemIds(), ecorePackage.getEString(), "roleItemIds", null, 0, -1, RoleAssignmentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(counterGroupDTOEClass, CounterGroupDTO.class, "CounterGroupDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCounterGroupDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, CounterGroupDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Non-containment and resolving proxies, the setting every reference here uses except the
		// three containments in ActiveServiceInfoDTO, ContributorQueryDTO and
		// LicenseUploadResultDTO.
		initEReference(getCounterGroupDTO_Counters(), this.getCounterDTO(), null, "counters", null, 0, -1, CounterGroupDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(counterDTOEClass, CounterDTO.class, "CounterDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCounterDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, CounterDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getCounterDTO_Facets(), this.getCounterFacetDTO(), null, "facets", null, 0, -1, CounterDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(counterFacetDTOEClass, CounterFacetDTO.class, "CounterFacetDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCounterFacetDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCounterFacetDTO_Count(), ecorePackage.getELong(), "count", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCounterFacetDTO_Min(), ecorePackage.getEDouble(), "min", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCounterFacetDTO_Max(), ecorePackage.getEDouble(), "max", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCounterFacetDTO_Stdv(), ecorePackage.getEDouble(), "stdv", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCounterFacetDTO_Total(), ecorePackage.getEDouble(), "total", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Typed by this package's CounterType EEnum, whose literals are added near the end of this
		// method; only the EEnum object, already created, is referenced here.
		initEAttribute(getCounterFacetDTO_CounterType(), this.getCounterType(), "counterType", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCounterFacetDTO_Average(), ecorePackage.getEDouble(), "average", null, 0, 1, CounterFacetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(countersInfoDTOEClass, CountersInfoDTO.class, "CountersInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCountersInfoDTO_Groups(), this.getCounterGroupDTO(), null, "groups", null, 0, -1, CountersInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(componentDTOEClass, ComponentDTO.class, "ComponentDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getComponentDTO_Services(), this.getServiceDTO(), null, "services", null, 0, -1, ComponentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getComponentDTO_Id(), ecorePackage.getEString(), "id", null, 0, 1, ComponentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getComponentDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, ComponentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getComponentDTO_ModelURI(), ecorePackage.getEString(), "modelURI", null, 0, 1, ComponentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getComponentDTO_ExtensionServices(), this.getExtensionServiceDTO(), null, "extensionServices", null, 0, -1, ComponentDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(serviceDTOEClass, ServiceDTO.class, "ServiceDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getServiceDTO_InterfaceName(), ecorePackage.getEString(), "interfaceName", null, 0, 1, ServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The name string visibililty is what reflective, name-based lookups see.
		initEAttribute(getServiceDTO_Visibililty(), this.getServiceVisibility(), "visibililty", null, 0, 1, ServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServiceDTO_ImplementationClassName(), ecorePackage.getEString(), "implementationClassName", null, 0, 1, ServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServiceDTO_AliasName(), ecorePackage.getEString(), "aliasName", null, 0, 1, ServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(statusDTOEClass, StatusDTO.class, "StatusDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getStatusDTO_Message(), ecorePackage.getEString(), "message", null, 0, 1, StatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStatusDTO_Code(), this.getStatusCode(), "code", null, 0, 1, StatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStatusDTO_InterfaceName(), ecorePackage.getEString(), "interfaceName", null, 0, 1, StatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStatusDTO_Stacktrace(), ecorePackage.getEString(), "stacktrace", "", 0, 1, StatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Default literal "0" makes zero the default value, so an unset id reads the same as one
		// set to zero; IS_UNSETTABLE keeps the two apart.
		initEAttribute(getStatusDTO_Id(), ecorePackage.getELong(), "id", "0", 0, 1, StatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(scheduledTaskDTOEClass, ScheduledTaskDTO.class, "ScheduledTaskDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The task attribute names start with a capital letter, unlike the rest of the package;
		// name-based lookups must match this spelling.
		initEAttribute(getScheduledTaskDTO_TaskId(), ecorePackage.getEString(), "TaskId", null, 0, 1, ScheduledTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getScheduledTaskDTO_State(), this.getTaskStates(), "State", null, 0, 1, ScheduledTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getScheduledTaskDTO_StackTrace(), ecorePackage.getEString(), "StackTrace", null, 0, 1, ScheduledTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getScheduledTaskDTO_FixedDelay(), ecorePackage.getELong(), "FixedDelay", null, 0, 1, ScheduledTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getScheduledTaskDTO_RunAsUserId(), ecorePackage.getEString(), "RunAsUserId", null, 0, 1, ScheduledTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(postOutermostTransactionTaskDTOEClass, PostOutermostTransactionTaskDTO.class, "PostOutermostTransactionTaskDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPostOutermostTransactionTaskDTO_TaskId(), ecorePackage.getEString(), "TaskId", null, 0, 1, PostOutermostTransactionTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPostOutermostTransactionTaskDTO_State(), this.getTaskStates(), "State", null, 0, 1, PostOutermostTransactionTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPostOutermostTransactionTaskDTO_StackTrace(), ecorePackage.getEString(), "StackTrace", null, 0, 1, PostOutermostTransactionTaskDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(taskAdministrationDTOEClass, TaskAdministrationDTO.class, "TaskAdministrationDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTaskAdministrationDTO_ScheduledTaskDTOs(), this.getScheduledTaskDTO(), null, "scheduledTaskDTOs", null, 0, -1, TaskAdministrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTaskAdministrationDTO_PostOutermostTransactionTaskDTOs(), this.getPostOutermostTransactionTaskDTO(), null, "postOutermostTransactionTaskDTOs", null, 0, -1, TaskAdministrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(activeServiceDTOEClass, ActiveServiceDTO.class, "ActiveServiceDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getActiveServiceDTO_Service(), ecorePackage.getEString(), "service", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_Method(), ecorePackage.getEString(), "method", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_StartTime(), ecorePackage.getELong(), "startTime", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_Stacktrace(), ecorePackage.getEString(), "stacktrace", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_UserId(), ecorePackage.getEString(), "userId", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_ThreadId(), ecorePackage.getELong(), "threadId", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// serviceId's type is the repository package's UUID data type, which is why
		// theRepositoryPackage is fetched before any class is initialized.
		initEAttribute(getActiveServiceDTO_ServiceId(), theRepositoryPackage.getUUID(), "serviceId", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_ThreadName(), ecorePackage.getEString(), "threadName", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_UserName(), ecorePackage.getEString(), "userName", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_ItemId(), ecorePackage.getEString(), "itemId", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_ScenarioID(), ecorePackage.getEString(), "scenarioID", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceDTO_ScenarioName(), ecorePackage.getEString(), "scenarioName", null, 0, 1, ActiveServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(activeServiceInfoDTOEClass, ActiveServiceInfoDTO.class, "ActiveServiceInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Containment without proxy resolution: services owns its ActiveServiceDTO objects, so
		// adding one moves it out of any previous container.
		initEReference(getActiveServiceInfoDTO_Services(), this.getActiveServiceDTO(), null, "services", null, 0, -1, ActiveServiceInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getActiveServiceInfoDTO_CurrentTime(), ecorePackage.getELong(), "currentTime", "0", 0, 1, ActiveServiceInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(serverInfoDTOEClass, ServerInfoDTO.class, "ServerInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Lower bound 1 makes version required, as are most ServerInfoDTO attributes.
		initEAttribute(getServerInfoDTO_Version(), ecorePackage.getEString(), "version", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// uptime and the three memory attributes after it default to "0" and are required.
		initEAttribute(getServerInfoDTO_Uptime(), ecorePackage.getELong(), "uptime", "0", 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_MaxMemory(), ecorePackage.getELong(), "maxMemory", "0", 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_TotalMemory(), ecorePackage.getELong(), "totalMemory", "0", 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_FreeMemory(), ecorePackage.getELong(), "freeMemory", "0", 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_DatabaseAvailable(), ecorePackage.getEBoolean(), "databaseAvailable", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_VmInfo(), ecorePackage.getEString(), "vmInfo", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The one optional boolean here defaults to false.
		initEAttribute(getServerInfoDTO_UsingRepositoryRoles(), ecorePackage.getEBoolean(), "usingRepositoryRoles", "false", 0, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_BuildId(), ecorePackage.getEString(), "buildId", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_JavaVersion(), ecorePackage.getEString(), "javaVersion", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_VmVendor(), ecorePackage.getEString(), "vmVendor", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_VmName(), ecorePackage.getEString(), "vmName", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_VmErrorMessage(), ecorePackage.getEString(), "vmErrorMessage", null, 1, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_PublicURI(), ecorePackage.getEString(), "publicURI", null, 0, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerInfoDTO_ServerState(), ecorePackage.getEString(), "serverState", null, 0, 1, ServerInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(serviceConfigurationDTOEClass, ServiceConfigurationDTO.class, "ServiceConfigurationDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getServiceConfigurationDTO_Service(), ecorePackage.getEString(), "service", null, 1, 1, ServiceConfigurationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getServiceConfigurationDTO_Properties(), this.getConfigurationPropertyDTO(), null, "properties", null, 0, -1, ServiceConfigurationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServiceConfigurationDTO_ImplementationClassName(), ecorePackage.getEString(), "implementationClassName", null, 1, 1, ServiceConfigurationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(configurationPropertyDTOEClass, ConfigurationPropertyDTO.class, "ConfigurationPropertyDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getConfigurationPropertyDTO_DisplayName(), ecorePackage.getEString(), "displayName", null, 1, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationPropertyDTO_Name(), ecorePackage.getEString(), "name", null, 1, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationPropertyDTO_DefaultValue(), ecorePackage.getEString(), "defaultValue", null, 0, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationPropertyDTO_OverrideValue(), ecorePackage.getEString(), "overrideValue", null, 0, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationPropertyDTO_Description(), ecorePackage.getEString(), "description", null, 1, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The three policy attributes are required and typed by this package's AccessPolicy,
		// UpdatePolicy and PropertyType EEnums.
		initEAttribute(getConfigurationPropertyDTO_AccessPolicy(), this.getAccessPolicy(), "accessPolicy", null, 1, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationPropertyDTO_UpdatePolicy(), this.getUpdatePolicy(), "updatePolicy", null, 1, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationPropertyDTO_PropertyType(), this.getPropertyType(), "propertyType", null, 1, 1, ConfigurationPropertyDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(extensionServiceDTOEClass, ExtensionServiceDTO.class, "ExtensionServiceDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getExtensionServiceDTO_ImplementationClassName(), ecorePackage.getEString(), "implementationClassName", null, 1, 1, ExtensionServiceDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(propertyStatusDTOEClass, PropertyStatusDTO.class, "PropertyStatusDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPropertyStatusDTO_Message(), ecorePackage.getEString(), "message", null, 0, 1, PropertyStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPropertyStatusDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, PropertyStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPropertyStatusDTO_Code(), this.getStatusCode(), "code", null, 0, 1, PropertyStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPropertyStatusDTO_ImplementationClassName(), ecorePackage.getEString(), "implementationClassName", null, 1, 1, PropertyStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPropertyStatusDTO_Id(), ecorePackage.getELong(), "id", "0", 0, 1, PropertyStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(contributorQueryDTOEClass, ContributorQueryDTO.class, "ContributorQueryDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Containment list, so ContributorDTO objects added here take this query result as their
		// container.
		initEReference(getContributorQueryDTO_Contributors(), this.getContributorDTO(), null, "contributors", null, 0, -1, ContributorQueryDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorQueryDTO_TotalResults(), ecorePackage.getEInt(), "totalResults", null, 1, 1, ContributorQueryDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorQueryDTO_StartIndex(), ecorePackage.getEInt(), "startIndex", null, 1, 1, ContributorQueryDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorQueryDTO_Token(), ecorePackage.getEString(), "token", null, 1, 1, ContributorQueryDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(contributorDTOEClass, ContributorDTO.class, "ContributorDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getContributorDTO_Archived(), ecorePackage.getEBoolean(), "archived", null, 0, 1, ContributorDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorDTO_EmailAddress(), ecorePackage.getEString(), "emailAddress", null, 0, 1, ContributorDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorDTO_Name(), ecorePackage.getEString(), "name", null, 1, 1, ContributorDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorDTO_PhotoExists(), ecorePackage.getEBoolean(), "photoExists", null, 0, 1, ContributorDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Initialized before userId, matching positions 4 for uri and 5 for userId in the feature
		// list.
		initEAttribute(getContributorDTO_Uri(), ecorePackage.getEString(), "uri", null, 1, 1, ContributorDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorDTO_UserId(), ecorePackage.getEString(), "userId", null, 1, 1, ContributorDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorDTO_Roles(), ecorePackage.getEString(), "roles", null, 0, -1, ContributorDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(ldapPropertyValuesDTOEClass, LDAPPropertyValuesDTO.class, "LDAPPropertyValuesDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLDAPPropertyValuesDTO_FindUsersByUserIdQuery(), ecorePackage.getEString(), "findUsersByUserIdQuery", null, 0, 1, LDAPPropertyValuesDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLDAPPropertyValuesDTO_FindUsersByNameQuery(), ecorePackage.getEString(), "findUsersByNameQuery", null, 0, 1, LDAPPropertyValuesDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLDAPPropertyValuesDTO_FindUsersByAnyNameQuery(), ecorePackage.getEString(), "findUsersByAnyNameQuery", null, 0, 1, LDAPPropertyValuesDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLDAPPropertyValuesDTO_FindGroupsForUserQuery(), ecorePackage.getEString(), "findGroupsForUserQuery", null, 0, 1, LDAPPropertyValuesDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(repoItemEClass, RepoItem.class, "RepoItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getRepoItem_ItemId(), ecorePackage.getEString(), "itemId", null, 0, 1, RepoItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getRepoItem_StateId(), ecorePackage.getEString(), "stateId", null, 0, 1, RepoItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(userRegistryInfoDTOEClass, UserRegistryInfoDTO.class, "UserRegistryInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getUserRegistryInfoDTO_Queryable(), ecorePackage.getEBoolean(), "queryable", null, 0, 1, UserRegistryInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getUserRegistryInfoDTO_ReadOnlyAttributes(), ecorePackage.getEString(), "readOnlyAttributes", null, 0, -1, UserRegistryInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getUserRegistryInfoDTO_Writable(), ecorePackage.getEBoolean(), "writable", null, 0, 1, UserRegistryInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(resultSetDTOEClass, ResultSetDTO.class, "ResultSetDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getResultSetDTO_Count(), ecorePackage.getEInt(), "count", null, 0, 1, ResultSetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Typed RepoItem, so elements accepts RepoItem and its subtype ContributorDTO.
		initEReference(getResultSetDTO_Elements(), this.getRepoItem(), null, "elements", null, 0, -1, ResultSetDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(componentConfigDTOEClass, ComponentConfigDTO.class, "ComponentConfigDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getComponentConfigDTO_ExtensionServices(), this.getComponentExtensionServiceConfigDTO(), null, "extensionServices", null, 0, -1, ComponentConfigDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getComponentConfigDTO_Services(), this.getComponentServiceConfigDTO(), null, "services", null, 0, -1, ComponentConfigDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Upper bound 1 makes componentInfo a single ComponentDTO rather than a list.
		initEReference(getComponentConfigDTO_ComponentInfo(), this.getComponentDTO(), null, "componentInfo", null, 0, 1, ComponentConfigDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(componentExtensionServiceConfigDTOEClass, ComponentExtensionServiceConfigDTO.class, "ComponentExtensionServiceConfigDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getComponentExtensionServiceConfigDTO_Service(), this.getExtensionServiceDTO(), null, "service", null, 0, 1, ComponentExtensionServiceConfigDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getComponentExtensionServiceConfigDTO_Config(), this.getServiceConfigurationDTO(), null, "config", null, 0, 1, ComponentExtensionServiceConfigDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(componentServiceConfigDTOEClass, ComponentServiceConfigDTO.class, "ComponentServiceConfigDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getComponentServiceConfigDTO_Service(), this.getServiceDTO(), null, "service", null, 0, 1, ComponentServiceConfigDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getComponentServiceConfigDTO_Config(), this.getServiceConfigurationDTO(), null, "config", null, 0, 1, ComponentServiceConfigDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(licenseUploadResultDTOEClass, LicenseUploadResultDTO.class, "LicenseUploadResultDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLicenseUploadResultDTO_FileName(), ecorePackage.getEString(), "fileName", null, 0, 1, LicenseUploadResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLicenseUploadResultDTO_KeyType(), ecorePackage.getEString(), "keyType", null, 0, 1, LicenseUploadResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Containment typed from the repository package: the LicenseTypeDTO set here is owned by
		// this result.
		initEReference(getLicenseUploadResultDTO_Policy(), theRepositoryPackage.getLicenseTypeDTO(), null, "policy", null, 0, 1, LicenseUploadResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLicenseUploadResultDTO_Agreement(), ecorePackage.getEString(), "agreement", null, 0, 1, LicenseUploadResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(oAuthConsumerRegistrationDTOEClass, OAuthConsumerRegistrationDTO.class, "OAuthConsumerRegistrationDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getOAuthConsumerRegistrationDTO_Key(), ecorePackage.getEString(), "key", null, 1, 1, OAuthConsumerRegistrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOAuthConsumerRegistrationDTO_Trusted(), ecorePackage.getEBoolean(), "trusted", null, 1, 1, OAuthConsumerRegistrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOAuthConsumerRegistrationDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, OAuthConsumerRegistrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOAuthConsumerRegistrationDTO_UserId(), ecorePackage.getEString(), "userId", null, 0, 1, OAuthConsumerRegistrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// secretType's type comes from the repository package, and the attribute is required.
		initEAttribute(getOAuthConsumerRegistrationDTO_SecretType(), theRepositoryPackage.getOAuthSecretType(), "secretType", null, 1, 1, OAuthConsumerRegistrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOAuthConsumerRegistrationDTO_Secret(), ecorePackage.getEString(), "secret", null, 0, 1, OAuthConsumerRegistrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOAuthConsumerRegistrationDTO_ReasonsToDenyDeletion(), ecorePackage.getEString(), "reasonsToDenyDeletion", null, 0, -1, OAuthConsumerRegistrationDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(productInfoDTOEClass, ProductInfoDTO.class, "ProductInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProductInfoDTO_Id(), ecorePackage.getEString(), "id", null, 1, 1, ProductInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProductInfoDTO_BuildId(), ecorePackage.getEString(), "buildId", null, 1, 1, ProductInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProductInfoDTO_Name(), ecorePackage.getEString(), "name", null, 1, 1, ProductInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProductInfoDTO_Version(), ecorePackage.getEString(), "version", null, 1, 1, ProductInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// patches holds PatchInfoDTO objects, which are ProductInfoDTO subtypes, so patch lists
		// can nest.
		initEReference(getProductInfoDTO_Patches(), this.getPatchInfoDTO(), null, "patches", null, 0, -1, ProductInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(friendDTOEClass, FriendDTO.class, "FriendDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getFriendDTO_Title(), ecorePackage.getEString(), "title", null, 0, 1, FriendDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFriendDTO_RootServicesURL(), ecorePackage.getEString(), "rootServicesURL", null, 0, 1, FriendDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFriendDTO_OAuthConsumerKey(), ecorePackage.getEString(), "oAuthConsumerKey", null, 0, 1, FriendDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFriendDTO_Internal(), ecorePackage.getEBoolean(), "internal", null, 0, 1, FriendDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFriendDTO_Id(), ecorePackage.getEString(), "id", "", 1, 1, FriendDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getFriendDTO_OAuthConsumerSecret(), ecorePackage.getEString(), "oAuthConsumerSecret", null, 0, 1, FriendDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFriendDTO_ScrURL(), ecorePackage.getEString(), "scrURL", null, 0, 1, FriendDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(multiLicenseUploadResultDTOEClass, MultiLicenseUploadResultDTO.class, "MultiLicenseUploadResultDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getMultiLicenseUploadResultDTO_Licenses(), this.getLicenseUploadResultDTO(), null, "licenses", null, 0, -1, MultiLicenseUploadResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(diagnosticTestResultDTOEClass, DiagnosticTestResultDTO.class, "DiagnosticTestResultDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDiagnosticTestResultDTO_Id(), ecorePackage.getEString(), "id", null, 1, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagnosticTestResultDTO_Title(), ecorePackage.getEString(), "title", null, 1, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagnosticTestResultDTO_Description(), ecorePackage.getEString(), "description", null, 1, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagnosticTestResultDTO_Error(), ecorePackage.getEBoolean(), "error", null, 1, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagnosticTestResultDTO_Warning(), ecorePackage.getEBoolean(), "warning", null, 1, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Timestamp is a data type from the repository package.
		initEAttribute(getDiagnosticTestResultDTO_ExecutionTime(), theRepositoryPackage.getTimestamp(), "executionTime", null, 0, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagnosticTestResultDTO_ExecutionDuration(), ecorePackage.getEInt(), "executionDuration", null, 0, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagnosticTestResultDTO_Status(), ecorePackage.getEString(), "status", null, 1, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDiagnosticTestResultDTO_CurrentProgress(), ecorePackage.getEInt(), "currentProgress", null, 0, 1, DiagnosticTestResultDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(externalUserRegistryUpdateResponseDTOEClass, ExternalUserRegistryUpdateResponseDTO.class, "ExternalUserRegistryUpdateResponseDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// All three attributes of this class use the repository UUID type.
		initEAttribute(getExternalUserRegistryUpdateResponseDTO_OldContributorState(), theRepositoryPackage.getUUID(), "oldContributorState", null, 0, 1, ExternalUserRegistryUpdateResponseDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExternalUserRegistryUpdateResponseDTO_NewContributorState(), theRepositoryPackage.getUUID(), "newContributorState", null, 0, 1, ExternalUserRegistryUpdateResponseDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExternalUserRegistryUpdateResponseDTO_Contributor(), theRepositoryPackage.getUUID(), "contributor", null, 0, 1, ExternalUserRegistryUpdateResponseDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(componentStatusDTOEClass, ComponentStatusDTO.class, "ComponentStatusDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getComponentStatusDTO_ServiceStatuses(), this.getServiceStatusDTO(), null, "serviceStatuses", null, 0, -1, ComponentStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getComponentStatusDTO_Component(), this.getComponentDTO(), null, "component", null, 0, 1, ComponentStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(serviceStatusDTOEClass, ServiceStatusDTO.class, "ServiceStatusDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getServiceStatusDTO_Status(), this.getStatusDTO(), null, "status", null, 0, 1, ServiceStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getServiceStatusDTO_Service(), this.getServiceDTO(), null, "service", null, 0, 1, ServiceStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dbProviderInfoDTOEClass, DbProviderInfoDTO.class, "DbProviderInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDbProviderInfoDTO_Id(), ecorePackage.getEString(), "id", null, 1, 1, DbProviderInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDbProviderInfoDTO_ImplementationClass(), ecorePackage.getEString(), "implementationClass", "", 1, 1, DbProviderInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(serverStatusDTOEClass, ServerStatusDTO.class, "ServerStatusDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getServerStatusDTO_Version(), ecorePackage.getEString(), "version", null, 1, 1, ServerStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerStatusDTO_BuildId(), ecorePackage.getEString(), "buildId", null, 1, 1, ServerStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerStatusDTO_ServicesInitSuccess(), ecorePackage.getEInt(), "servicesInitSuccess", null, 1, 1, ServerStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerStatusDTO_RepoInitSuccess(), ecorePackage.getEBoolean(), "repoInitSuccess", null, 1, 1, ServerStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(patchInfoDTOEClass, PatchInfoDTO.class, "PatchInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPatchInfoDTO_ParentVersion(), ecorePackage.getEString(), "parentVersion", null, 0, 1, PatchInfoDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(counterTypeEEnum, CounterType.class, "CounterType");
		// Literals are added in call order, and the EEnum lists them in that order; CounterType
		// gets two.
		addEEnumLiteral(counterTypeEEnum, CounterType.RANGE_LITERAL);
		addEEnumLiteral(counterTypeEEnum, CounterType.SCALAR_LITERAL);

		initEEnum(serviceVisibilityEEnum, ServiceVisibility.class, "ServiceVisibility");
		addEEnumLiteral(serviceVisibilityEEnum, ServiceVisibility.LOCAL_LITERAL);
		addEEnumLiteral(serviceVisibilityEEnum, ServiceVisibility.REMOTE_LITERAL);

		initEEnum(statusCodeEEnum, StatusCode.class, "StatusCode");
		// StatusCode gets ERROR_LITERAL, OK_LITERAL and WARNING_LITERAL; this EEnum types
		// attributes in StatusDTO, PropertyStatusDTO and ServerRenameStatusDTO.
		addEEnumLiteral(statusCodeEEnum, StatusCode.ERROR_LITERAL);
		addEEnumLiteral(statusCodeEEnum, StatusCode.OK_LITERAL);
		addEEnumLiteral(statusCodeEEnum, StatusCode.WARNING_LITERAL);

		initEEnum(taskStatesEEnum, TaskStates.class, "TaskStates");
		// Six task states, from CREATED_LITERAL to ERROR_LITERAL.
		addEEnumLiteral(taskStatesEEnum, TaskStates.CREATED_LITERAL);
		addEEnumLiteral(taskStatesEEnum, TaskStates.SCHEDULED_LITERAL);
		addEEnumLiteral(taskStatesEEnum, TaskStates.WAITING_TO_RUN_LITERAL);
		addEEnumLiteral(taskStatesEEnum, TaskStates.RUNNING_LITERAL);
		addEEnumLiteral(taskStatesEEnum, TaskStates.CANCELLED_LITERAL);
		addEEnumLiteral(taskStatesEEnum, TaskStates.ERROR_LITERAL);

		initEEnum(accessPolicyEEnum, AccessPolicy.class, "AccessPolicy");
		addEEnumLiteral(accessPolicyEEnum, AccessPolicy.OPEN_LITERAL);
		addEEnumLiteral(accessPolicyEEnum, AccessPolicy.RESTRICTED_LITERAL);
		addEEnumLiteral(accessPolicyEEnum, AccessPolicy.SENSITIVE_LITERAL);

		initEEnum(updatePolicyEEnum, UpdatePolicy.class, "UpdatePolicy");
		addEEnumLiteral(updatePolicyEEnum, UpdatePolicy.NO_RESTART_LITERAL);
		addEEnumLiteral(updatePolicyEEnum, UpdatePolicy.SERVICE_RESTART_LITERAL);
		addEEnumLiteral(updatePolicyEEnum, UpdatePolicy.FRAMEWORK_RESTART_LITERAL);

		initEEnum(propertyTypeEEnum, PropertyType.class, "PropertyType");
		addEEnumLiteral(propertyTypeEEnum, PropertyType.STRING_LITERAL);
		addEEnumLiteral(propertyTypeEEnum, PropertyType.INTEGER_LITERAL);
		addEEnumLiteral(propertyTypeEEnum, PropertyType.LONG_LITERAL);
		addEEnumLiteral(propertyTypeEEnum, PropertyType.BOOLEAN_LITERAL);

		// ServerRenameStatusDTO is initialized after the enum block, following its id 48; its
		// state attribute uses ServerRenameState, whose literals are added further down, and only
		// the EEnum object is needed here.
		initEClass(serverRenameStatusDTOEClass, ServerRenameStatusDTO.class, "ServerRenameStatusDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getServerRenameStatusDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, ServerRenameStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerRenameStatusDTO_State(), this.getServerRenameState(), "state", null, 0, 1, ServerRenameStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerRenameStatusDTO_PercentComplete(), ecorePackage.getEInt(), "percentComplete", null, 0, 1, ServerRenameStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerRenameStatusDTO_Result(), this.getStatusCode(), "result", null, 0, 1, ServerRenameStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerRenameStatusDTO_ResultMessage(), ecorePackage.getEString(), "resultMessage", null, 0, 1, ServerRenameStatusDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(externalUserDTOEClass, ExternalUserDTO.class, "ExternalUserDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getExternalUserDTO_Name(), ecorePackage.getEString(), "name", null, 0, 1, ExternalUserDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExternalUserDTO_UserId(), ecorePackage.getEString(), "userId", null, 0, 1, ExternalUserDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExternalUserDTO_Archived(), ecorePackage.getEBoolean(), "archived", null, 0, 1, ExternalUserDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Literals for the last enum, added after ExternalUserDTO to follow the id order.
		initEEnum(serverRenameStateEEnum, ServerRenameState.class, "ServerRenameState");
		addEEnumLiteral(serverRenameStateEEnum, ServerRenameState.NOT_STARTED_LITERAL);
		addEEnumLiteral(serverRenameStateEEnum, ServerRenameState.IN_PROGRESS_LITERAL);
		addEEnumLiteral(serverRenameStateEEnum, ServerRenameState.COMPLETED_LITERAL);

		initEClass(clusterMemberDTOEClass, ClusterMemberDTO.class, "ClusterMemberDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getClusterMemberDTO_NodeId(), ecorePackage.getEString(), "nodeId", null, 0, 1, ClusterMemberDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getClusterMemberDTO_NodeURL(), ecorePackage.getEString(), "nodeURL", null, 0, 1, ClusterMemberDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getClusterMemberDTO_LastHeartbeat(), ecorePackage.getELong(), "lastHeartbeat", null, 0, 1, ClusterMemberDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getClusterMemberDTO_NodeStatus(), ecorePackage.getEInt(), "nodeStatus", null, 0, 1, ClusterMemberDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Create resource
		createResource("http:///repository_DTO/dto.ecore");

		// Create annotations
		// teamPackage
		createTeamPackageAnnotations();
		// teamClass
		createTeamClassAnnotations();
		// com
		createComAnnotations();
	}

	/**
	 * Initializes the annotations for <b>teamPackage</b>.
	 */
	protected void createTeamPackageAnnotations() {
		// Package-level annotation under source teamPackage with two detail entries,
		// clientBasePackage and version.
		String source = "teamPackage";
		addAnnotation
		  (this,
		   source,
		   new String[] {
			 "clientBasePackage", "com.ibm.team.repository.service.internal",
			 "version", "0.1"
		   });
	}

	/**
	 * Initializes the annotations for <b>teamClass</b>.
	 */
	protected void createTeamClassAnnotations() {
		// Every EClass except the fourteen helper-marked ones and ContributorQueryDTO gets
		// dbPersistable set to false under source teamClass: twenty-nine classes in all.
		String source = "teamClass";
		addAnnotation
		  (roleInfoDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (roleDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (roleAssignmentDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (counterGroupDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (counterDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (counterFacetDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (countersInfoDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (componentDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (serviceDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (statusDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (scheduledTaskDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (postOutermostTransactionTaskDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (taskAdministrationDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (activeServiceDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (activeServiceInfoDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (serverInfoDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (serviceConfigurationDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (configurationPropertyDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (extensionServiceDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (propertyStatusDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		// The list jumps from PropertyStatusDTO to ExternalUserRegistryUpdateResponseDTO because
		// ids 20 to 34, ContributorQueryDTO and the helper-marked classes, are left out.
		addAnnotation
		  (externalUserRegistryUpdateResponseDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (componentStatusDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (serviceStatusDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (dbProviderInfoDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (serverStatusDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		// PatchInfoDTO is marked here even though its supertype ProductInfoDTO receives the helper
		// marker instead.
		addAnnotation
		  (patchInfoDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (serverRenameStatusDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (externalUserDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
		addAnnotation
		  (clusterMemberDTOEClass,
		   source,
		   new String[] {
			 "dbPersistable", "false"
		   });
	}

	/**
	 * Initializes the annotations for <b>com</b>.
	 */
	protected void createComAnnotations() {
		// Marker source used with an empty details array, so each annotated class carries only the
		// source string.
		String source = "com.ibm.team.codegen.helperTypeMarker";
		// The fourteen classes listed here are those whose supertype chain reaches Helper, except
		// PatchInfoDTO.
		addAnnotation
		  (contributorDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (ldapPropertyValuesDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (repoItemEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (userRegistryInfoDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (resultSetDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (componentConfigDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (componentExtensionServiceConfigDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (componentServiceConfigDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (licenseUploadResultDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (oAuthConsumerRegistrationDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (productInfoDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (friendDTOEClass,
		   source,
		   new String[] {
		   });
		addAnnotation
		  (multiLicenseUploadResultDTOEClass,
		   source,
		   new String[] {
		   });
		// Last marked class; ContributorQueryDTO, whose supertype is Virtual, appears in neither
		// annotation method.
		addAnnotation
		  (diagnosticTestResultDTOEClass,
		   source,
		   new String[] {
		   });
	}

} //DtoPackageImpl
