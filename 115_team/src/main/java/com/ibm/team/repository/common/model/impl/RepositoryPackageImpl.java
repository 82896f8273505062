package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorGroup;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.BigDecimalExtensionEntry;
import com.ibm.team.repository.common.model.BooleanExtensionEntry;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.ChangeEventHandle;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditable;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle;
import com.ibm.team.repository.common.model.ConfigurationAwareSimpleItem;
import com.ibm.team.repository.common.model.ConfigurationAwareSimpleItemHandle;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.ContributorDetailsHandle;
import com.ibm.team.repository.common.model.ContributorGroup;
import com.ibm.team.repository.common.model.ContributorGroupHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.DBTableSizeDTO;
import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.ExternalUserStatus;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchResult;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.IntExtensionEntry;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemQueryPage;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.model.JPIMappingHandle;
import com.ibm.team.repository.common.model.LargeStringExtensionEntry;
import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.model.LicenseAssignmentHandle;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.common.model.LicenseType;
import com.ibm.team.repository.common.model.LicenseTypeDTO;
import com.ibm.team.repository.common.model.LicenseTypeHandle;
import com.ibm.team.repository.common.model.LongExtensionEntry;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.ManagedItemHandle;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.MappingEventHandle;
import com.ibm.team.repository.common.model.MediumStringExtensionEntry;
import com.ibm.team.repository.common.model.OAuthConsumerRegistration;
import com.ibm.team.repository.common.model.OAuthConsumerRegistrationHandle;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.QueryPage;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import com.ibm.team.repository.common.model.Scored;
import com.ibm.team.repository.common.model.ServerDescription;
import com.ibm.team.repository.common.model.ServerVersionRecord;
import com.ibm.team.repository.common.model.ServerVersionRecordHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.StringExtensionEntry;
import com.ibm.team.repository.common.model.TextQueryPage;
import com.ibm.team.repository.common.model.TimestampExtensionEntry;
import com.ibm.team.repository.common.model.URLChangeEvent;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.model.Virtual;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ITextQueryPage;
import java.sql.Timestamp;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class RepositoryPackageImpl extends EPackageImpl implements RepositoryPackage {
	/**
	 * @generated
	 */
	private EClass itemHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass itemFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass itemHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass itemEClass = null;

	/**
	 * @generated
	 */
	private EClass managedItemHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass managedItemFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass managedItemHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass managedItemEClass = null;

	/**
	 * @generated
	 */
	private EClass simpleItemHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass simpleItemFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass simpleItemHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass simpleItemEClass = null;

	/**
	 * @generated
	 */
	private EClass auditableHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass auditableFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass auditableHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass auditableEClass = null;

	/**
	 * @generated
	 */
	private EClass unmanagedItemFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass unmanagedItemHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass unmanagedItemEClass = null;

	/**
	 * @generated
	 */
	private EClass configurationAwareAuditableHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass configurationAwareAuditableFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass configurationAwareAuditableHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass configurationAwareAuditableEClass = null;

	/**
	 * @generated
	 */
	private EClass helperFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass helperEClass = null;

	/**
	 * @generated
	 */
	private EClass virtualEClass = null;

	/**
	 * @generated
	 */
	private EClass stringExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass intExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass booleanExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass timestampExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass longExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass largeStringExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass mediumStringExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass bigDecimalExtensionEntryEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorUserIdEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorUserIdFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorIdentityEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorIdentityFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorRecordHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorRecordEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorRecordHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorRecordFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorDetailsHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorDetailsEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorDetailsHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorDetailsFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass contentEClass = null;

	/**
	 * @generated
	 */
	private EClass contentFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass changeEventHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass changeEventEClass = null;

	/**
	 * @generated
	 */
	private EClass changeEventHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass changeEventFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass repositoryRootHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass repositoryRootEClass = null;

	/**
	 * @generated
	 */
	private EClass repositoryRootFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass serverVersionRecordHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass serverVersionRecordEClass = null;

	/**
	 * @generated
	 */
	private EClass jpimappinghandleEClass = null;

	/**
	 * @generated
	 */
	private EClass jpimappingEClass = null;

	/**
	 * @generated
	 */
	private EClass urlchangeeventEClass = null;

	/**
	 * @generated
	 */
	private EClass mappingEventHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass mappingEventEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorGroupHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorGroupEClass = null;

	/**
	 * @generated
	 */
	private EClass contributorGroupFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass licenseTypeHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass licenseTypeEClass = null;

	/**
	 * @generated
	 */
	private EClass licenseAssignmentHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass licenseAssignmentEClass = null;

	/**
	 * @generated
	 */
	private EClass licenseKeyHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass licenseKeyEClass = null;

	/**
	 * @generated
	 */
	private EClass oauthconsumerregistrationhandleEClass = null;

	/**
	 * @generated
	 */
	private EClass oauthconsumerregistrationEClass = null;

	/**
	 * @generated
	 */
	private EClass configurationAwareSimpleItemHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass configurationAwareSimpleItemHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass configurationAwareSimpleItemEClass = null;

	/**
	 * @generated
	 */
	private EClass dataFieldEClass = null;

	/**
	 * @generated
	 */
	private EClass externalUserStatusEClass = null;

	/**
	 * @generated
	 */
	private EClass externalUserEClass = null;

	/**
	 * @generated
	 */
	private EClass serverDescriptionEClass = null;

	/**
	 * @generated
	 */
	private EClass packageDescriptionEClass = null;

	/**
	 * @generated
	 */
	private EClass dbtablesizedtoEClass = null;

	/**
	 * @generated
	 */
	private EClass externalUsersDTOEClass = null;

	/**
	 * @generated
	 */
	private EClass fetchUserDTOEClass = null;

	/**
	 * @generated
	 */
	private EClass usedLicenseInfoDTOEClass = null;

	/**
	 * @generated
	 */
	private EClass externalRegistryConfigurationDTOEClass = null;

	/**
	 * @generated
	 */
	private EClass licenseTypeDTOEClass = null;

	/**
	 * @generated
	 */
	private EClass oauthserviceproviderinfoEClass = null;

	/**
	 * @generated
	 */
	private EClass scoredEClass = null;

	/**
	 * @generated
	 */
	private EClass fetchResultEClass = null;

	/**
	 * @generated
	 */
	private EClass fetchResultFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass queryPageEClass = null;

	/**
	 * @generated
	 */
	private EClass queryPageFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass itemQueryPageEClass = null;

	/**
	 * @generated
	 */
	private EClass itemQueryPageFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass dataQueryPageEClass = null;

	/**
	 * @generated
	 */
	private EClass dataQueryPageFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass textQueryPageEClass = null;

	/**
	 * @generated
	 */
	private EClass textQueryPageFacadeEClass = null;

	/**
	 * @generated
	 */
	private EEnum appRenameStatusEEnum = null;

	/**
	 * @generated
	 */
	private EEnum pleenablementstateEEnum = null;

	/**
	 * @generated
	 */
	private EEnum oauthsecrettypeEEnum = null;

	/**
	 * @generated
	 */
	private EDataType lineDelimiterEDataType = null;

	/**
	 * @generated
	 */
	private EDataType uuidEDataType = null;

	/**
	 * @generated
	 */
	private EDataType timestampEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private RepositoryPackageImpl() {
		super(eNS_URI, RepositoryFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static RepositoryPackage init() {
		if (isInited) return (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage(RepositoryPackage.eNS_URI);

		RepositoryPackageImpl theRepositoryPackage = (RepositoryPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof RepositoryPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new RepositoryPackageImpl());

		isInited = true;

		theRepositoryPackage.createPackageContents();
		theRepositoryPackage.initializePackageContents();
		theRepositoryPackage.freeze();

		EPackage.Registry.INSTANCE.put(RepositoryPackage.eNS_URI, theRepositoryPackage);
		return theRepositoryPackage;
	}

	/**
	 * @generated
	 */
	public EClass getItemHandleFacade() {
		return itemHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getItemFacade() {
		return itemFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getItemHandle() {
		return itemHandleEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getItemHandle_ItemId() {
		return (EAttribute)itemHandleEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getItemHandle_StateId() {
		return (EAttribute)itemHandleEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getItemHandle_Immutable() {
		return (EAttribute)itemHandleEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getItem() {
		return itemEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getItem_ContextId() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getItem_Modified() {
		return (EAttribute)itemEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getItem_ModifiedBy() {
		return (EReference)itemEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getItem_StringExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EReference getItem_IntExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EReference getItem_BooleanExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * @generated
	 */
	public EReference getItem_TimestampExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * @generated
	 */
	public EReference getItem_LongExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * @generated
	 */
	public EReference getItem_LargeStringExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(8);
	}

	/**
	 * @generated
	 */
	public EReference getItem_MediumStringExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(9);
	}

	/**
	 * @generated
	 */
	public EReference getItem_BigDecimalExtensions() {
		return (EReference)itemEClass.getEStructuralFeatures().get(10);
	}

	/**
	 * @generated
	 */
	public EClass getManagedItemHandleFacade() {
		return managedItemHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getManagedItemFacade() {
		return managedItemFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getManagedItemHandle() {
		return managedItemHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getManagedItem() {
		return managedItemEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getManagedItem_RequestedStateId() {
		return (EAttribute)managedItemEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getManagedItem_RequestedModified() {
		return (EAttribute)managedItemEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getSimpleItemHandleFacade() {
		return simpleItemHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getSimpleItemFacade() {
		return simpleItemFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getSimpleItemHandle() {
		return simpleItemHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getSimpleItem() {
		return simpleItemEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getSimpleItem_Predecessor() {
		return (EAttribute)simpleItemEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getAuditableHandleFacade() {
		return auditableHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAuditableFacade() {
		return auditableFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAuditableHandle() {
		return auditableHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAuditable() {
		return auditableEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getAuditable_Predecessor() {
		return (EAttribute)auditableEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getAuditable_MergePredecessor() {
		return (EAttribute)auditableEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getAuditable_WorkingCopyPredecessor() {
		return (EAttribute)auditableEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getAuditable_WorkingCopyMergePredecessor() {
		return (EAttribute)auditableEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getUnmanagedItemFacade() {
		return unmanagedItemFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getUnmanagedItemHandle() {
		return unmanagedItemHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getUnmanagedItem() {
		return unmanagedItemEClass;
	}

	/**
	 * @generated
	 */
	public EClass getConfigurationAwareAuditableHandleFacade() {
		return configurationAwareAuditableHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getConfigurationAwareAuditableFacade() {
		return configurationAwareAuditableFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getConfigurationAwareAuditableHandle() {
		return configurationAwareAuditableHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getConfigurationAwareAuditable() {
		return configurationAwareAuditableEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getConfigurationAwareAuditable_ChangeSetId() {
		return (EAttribute)configurationAwareAuditableEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getConfigurationAwareAuditable_Internal() {
		return (EAttribute)configurationAwareAuditableEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getConfigurationAwareAuditable_Ignored() {
		return (EAttribute)configurationAwareAuditableEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getHelperFacade() {
		return helperFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getHelper() {
		return helperEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getHelper_InternalId() {
		return (EAttribute)helperEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getVirtual() {
		return virtualEClass;
	}

	/**
	 * @generated
	 */
	public EClass getStringExtensionEntry() {
		return stringExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getStringExtensionEntry_Key() {
		return (EAttribute)stringExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getStringExtensionEntry_Value() {
		return (EAttribute)stringExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getIntExtensionEntry() {
		return intExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getIntExtensionEntry_Key() {
		return (EAttribute)intExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getIntExtensionEntry_Value() {
		return (EAttribute)intExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getBooleanExtensionEntry() {
		return booleanExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getBooleanExtensionEntry_Key() {
		return (EAttribute)booleanExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getBooleanExtensionEntry_Value() {
		return (EAttribute)booleanExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getTimestampExtensionEntry() {
		return timestampExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getTimestampExtensionEntry_Key() {
		return (EAttribute)timestampExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getTimestampExtensionEntry_Value() {
		return (EAttribute)timestampExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getLongExtensionEntry() {
		return longExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getLongExtensionEntry_Key() {
		return (EAttribute)longExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getLongExtensionEntry_Value() {
		return (EAttribute)longExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getLargeStringExtensionEntry() {
		return largeStringExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getLargeStringExtensionEntry_Key() {
		return (EAttribute)largeStringExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getLargeStringExtensionEntry_Value() {
		return (EAttribute)largeStringExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getMediumStringExtensionEntry() {
		return mediumStringExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getMediumStringExtensionEntry_Key() {
		return (EAttribute)mediumStringExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getMediumStringExtensionEntry_Value() {
		return (EAttribute)mediumStringExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getBigDecimalExtensionEntry() {
		return bigDecimalExtensionEntryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getBigDecimalExtensionEntry_Key() {
		return (EAttribute)bigDecimalExtensionEntryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getBigDecimalExtensionEntry_Value() {
		return (EAttribute)bigDecimalExtensionEntryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getContributorHandle() {
		return contributorHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributor() {
		return contributorEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getContributor_UserId() {
		return (EAttribute)contributorEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributor_Name() {
		return (EAttribute)contributorEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributor_EmailAddress() {
		return (EAttribute)contributorEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributor_Archived() {
		return (EAttribute)contributorEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EReference getContributor_Details() {
		return (EReference)contributorEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EClass getContributorHandleFacade() {
		return contributorHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorFacade() {
		return contributorFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorUserId() {
		return contributorUserIdEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorUserId_UserId() {
		return (EAttribute)contributorUserIdEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getContributorUserIdFacade() {
		return contributorUserIdFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorIdentity() {
		return contributorIdentityEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorIdentity_Id() {
		return (EAttribute)contributorIdentityEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorIdentity_StateId() {
		return (EAttribute)contributorIdentityEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getContributorIdentityFacade() {
		return contributorIdentityFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorRecordHandle() {
		return contributorRecordHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorRecord() {
		return contributorRecordEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorRecord_Name() {
		return (EAttribute)contributorRecordEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorRecord_EmailAddress() {
		return (EAttribute)contributorRecordEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorRecord_Archived() {
		return (EAttribute)contributorRecordEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getContributorRecord_Details() {
		return (EReference)contributorRecordEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EReference getContributorRecord_UserIds() {
		return (EReference)contributorRecordEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EReference getContributorRecord_Identities() {
		return (EReference)contributorRecordEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * @generated
	 */
	public EClass getContributorRecordHandleFacade() {
		return contributorRecordHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorRecordFacade() {
		return contributorRecordFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorDetailsHandle() {
		return contributorDetailsHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorDetails() {
		return contributorDetailsEClass;
	}

	/**
	 * @generated
	 */
	public EReference getContributorDetails_Photo() {
		return (EReference)contributorDetailsEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getContributorDetailsHandleFacade() {
		return contributorDetailsHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorDetailsFacade() {
		return contributorDetailsFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContent() {
		return contentEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_ContentId() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_ContentType() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_CharacterEncoding() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_ContentLength() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_RawLength() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_Checksum() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_LineDelimiter() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_LineDelimiterCount() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * @generated
	 */
	public EAttribute getContent_DeltaPredecessor() {
		return (EAttribute)contentEClass.getEStructuralFeatures().get(8);
	}

	/**
	 * @generated
	 */
	public EClass getContentFacade() {
		return contentFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getChangeEventHandle() {
		return changeEventHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getChangeEvent() {
		return changeEventEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getChangeEvent_EventCategory() {
		return (EAttribute)changeEventEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getChangeEvent_Item() {
		return (EReference)changeEventEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getChangeEvent_EventTitle() {
		return (EAttribute)changeEventEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getChangeEvent_EventDescription() {
		return (EAttribute)changeEventEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EReference getChangeEvent_EventAuthor() {
		return (EReference)changeEventEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EReference getChangeEvent_EventProcessArea() {
		return (EReference)changeEventEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * @generated
	 */
	public EAttribute getChangeEvent_EventTime() {
		return (EAttribute)changeEventEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * @generated
	 */
	public EAttribute getChangeEvent_Expiration() {
		return (EAttribute)changeEventEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * @generated
	 */
	public EAttribute getChangeEvent_OwnerNamespace() {
		return (EAttribute)changeEventEClass.getEStructuralFeatures().get(8);
	}

	/**
	 * @generated
	 */
	public EReference getChangeEvent_Contributors() {
		return (EReference)changeEventEClass.getEStructuralFeatures().get(9);
	}

	/**
	 * @generated
	 */
	public EClass getChangeEventHandleFacade() {
		return changeEventHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getChangeEventFacade() {
		return changeEventFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getRepositoryRootHandle() {
		return repositoryRootHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getRepositoryRoot() {
		return repositoryRootEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getRepositoryRoot_Name() {
		return (EAttribute)repositoryRootEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getRepositoryRoot_ResetRequired() {
		return (EAttribute)repositoryRootEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getRepositoryRoot_LicenseState() {
		return (EAttribute)repositoryRootEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getRepositoryRoot_Mode() {
		return (EAttribute)repositoryRootEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getRepositoryRootFacade() {
		return repositoryRootFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getServerVersionRecordHandle() {
		return serverVersionRecordHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getServerVersionRecord() {
		return serverVersionRecordEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getServerVersionRecord_VerticalId() {
		return (EAttribute)serverVersionRecordEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getServerVersionRecord_VerticalVersion() {
		return (EAttribute)serverVersionRecordEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getJPIMappingHandle() {
		return jpimappinghandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getJPIMapping() {
		return jpimappingEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getJPIMapping_Url() {
		return (EAttribute)jpimappingEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getJPIMapping_Jpi() {
		return (EAttribute)jpimappingEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getJPIMapping_MappingEventId() {
		return (EAttribute)jpimappingEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getURLChangeEvent() {
		return urlchangeeventEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getURLChangeEvent_OldURL() {
		return (EAttribute)urlchangeeventEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getURLChangeEvent_NewURL() {
		return (EAttribute)urlchangeeventEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getURLChangeEvent_Derived() {
		return (EAttribute)urlchangeeventEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getMappingEventHandle() {
		return mappingEventHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getMappingEvent() {
		return mappingEventEClass;
	}

	/**
	 * @generated
	 */
	public EReference getMappingEvent_URLChanges() {
		return (EReference)mappingEventEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getMappingEvent_AppRenameStatus() {
		return (EAttribute)mappingEventEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getContributorGroupHandle() {
		return contributorGroupHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getContributorGroup() {
		return contributorGroupEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorGroup_InternalName() {
		return (EAttribute)contributorGroupEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorGroup_Summary() {
		return (EAttribute)contributorGroupEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getContributorGroup_Description() {
		return (EAttribute)contributorGroupEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getContributorGroup_Contributors() {
		return (EReference)contributorGroupEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getContributorGroupFacade() {
		return contributorGroupFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLicenseTypeHandle() {
		return licenseTypeHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLicenseType() {
		return licenseTypeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLicenseAssignmentHandle() {
		return licenseAssignmentHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLicenseAssignment() {
		return licenseAssignmentEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLicenseKeyHandle() {
		return licenseKeyHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLicenseKey() {
		return licenseKeyEClass;
	}

	/**
	 * @generated
	 */
	public EClass getOAuthConsumerRegistrationHandle() {
		return oauthconsumerregistrationhandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getOAuthConsumerRegistration() {
		return oauthconsumerregistrationEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getOAuthConsumerRegistration_Name() {
		return (EAttribute)oauthconsumerregistrationEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getConfigurationAwareSimpleItemHandleFacade() {
		return configurationAwareSimpleItemHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getConfigurationAwareSimpleItemHandle() {
		return configurationAwareSimpleItemHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getConfigurationAwareSimpleItem() {
		return configurationAwareSimpleItemEClass;
	}

	/**
	 * @generated
	 */
	public EClass getDataField() {
		return dataFieldEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDataField_Name() {
		return (EAttribute)dataFieldEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getDataField_FieldType() {
		return (EAttribute)dataFieldEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getExternalUserStatus() {
		return externalUserStatusEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getExternalUserStatus_Valid() {
		return (EAttribute)externalUserStatusEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getExternalUserStatus_Message() {
		return (EAttribute)externalUserStatusEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getExternalUser() {
		return externalUserEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getExternalUser_UserIds() {
		return (EAttribute)externalUserEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getExternalUser_FullNames() {
		return (EAttribute)externalUserEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getExternalUser_EmailAddresses() {
		return (EAttribute)externalUserEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getExternalUser_Status() {
		return (EReference)externalUserEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getServerDescription() {
		return serverDescriptionEClass;
	}

	/**
	 * @generated
	 */
	public EReference getServerDescription_PackageDescriptions() {
		return (EReference)serverDescriptionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getPackageDescription() {
		return packageDescriptionEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getPackageDescription_NsURI() {
		return (EAttribute)packageDescriptionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getPackageDescription_JavaURI() {
		return (EAttribute)packageDescriptionEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getPackageDescription_Version() {
		return (EAttribute)packageDescriptionEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getDBTableSizeDTO() {
		return dbtablesizedtoEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDBTableSizeDTO_Component() {
		return (EAttribute)dbtablesizedtoEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getDBTableSizeDTO_TypeName() {
		return (EAttribute)dbtablesizedtoEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getDBTableSizeDTO_ItemCount() {
		return (EAttribute)dbtablesizedtoEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getDBTableSizeDTO_StateCount() {
		return (EAttribute)dbtablesizedtoEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EAttribute getDBTableSizeDTO_ContentSize() {
		return (EAttribute)dbtablesizedtoEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EClass getExternalUsersDTO() {
		return externalUsersDTOEClass;
	}

	/**
	 * @generated
	 */
	public EClass getFetchUserDTO() {
		return fetchUserDTOEClass;
	}

	/**
	 * @generated
	 */
	public EClass getUsedLicenseInfoDTO() {
		return usedLicenseInfoDTOEClass;
	}

	/**
	 * @generated
	 */
	public EClass getExternalRegistryConfigurationDTO() {
		return externalRegistryConfigurationDTOEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLicenseTypeDTO() {
		return licenseTypeDTOEClass;
	}

	/**
	 * @generated
	 */
	public EClass getOAuthServiceProviderInfo() {
		return oauthserviceproviderinfoEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getOAuthServiceProviderInfo_Realm() {
		return (EAttribute)oauthserviceproviderinfoEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getOAuthServiceProviderInfo_ConsumerKey() {
		return (EAttribute)oauthserviceproviderinfoEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getScored() {
		return scoredEClass;
	}

	/**
	 * @generated
	 */
	public EReference getScored_Item() {
		return (EReference)scoredEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getScored_Score() {
		return (EAttribute)scoredEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getFetchResult() {
		return fetchResultEClass;
	}

	/**
	 * @generated
	 */
	public EReference getFetchResult_RetrievedItems() {
		return (EReference)fetchResultEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getFetchResult_NotFoundItems() {
		return (EReference)fetchResultEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getFetchResult_PermissionDeniedItems() {
		return (EReference)fetchResultEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getFetchResultFacade() {
		return fetchResultFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getQueryPage() {
		return queryPageEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getQueryPage_Token() {
		return (EAttribute)queryPageEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getQueryPage_StartPosition() {
		return (EAttribute)queryPageEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getQueryPage_Size() {
		return (EAttribute)queryPageEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getQueryPage_ResultSize() {
		return (EAttribute)queryPageEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getQueryPageFacade() {
		return queryPageFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getItemQueryPage() {
		return itemQueryPageEClass;
	}

	/**
	 * @generated
	 */
	public EReference getItemQueryPage_ItemHandles() {
		return (EReference)itemQueryPageEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getItemQueryPageFacade() {
		return itemQueryPageFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getDataQueryPage() {
		return dataQueryPageEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDataQueryPage_Rows() {
		return (EAttribute)dataQueryPageEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getDataQueryPageFacade() {
		return dataQueryPageFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getTextQueryPage() {
		return textQueryPageEClass;
	}

	/**
	 * @generated
	 */
	public EReference getTextQueryPage_ScoredResults() {
		return (EReference)textQueryPageEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getTextQueryPageFacade() {
		return textQueryPageFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EEnum getAppRenameStatus() {
		return appRenameStatusEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getPLEEnablementState() {
		return pleenablementstateEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getOAuthSecretType() {
		return oauthsecrettypeEEnum;
	}

	/**
	 * @generated
	 */
	public EDataType getLineDelimiter() {
		return lineDelimiterEDataType;
	}

	/**
	 * @generated
	 */
	public EDataType getUUID() {
		return uuidEDataType;
	}

	/**
	 * @generated
	 */
	public EDataType getTimestamp() {
		return timestampEDataType;
	}

	/**
	 * @generated
	 */
	public RepositoryFactory getRepositoryFactory() {
		return (RepositoryFactory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		itemHandleFacadeEClass = createEClass(ITEM_HANDLE_FACADE);
		itemFacadeEClass = createEClass(ITEM_FACADE);
		itemHandleEClass = createEClass(ITEM_HANDLE);
		createEAttribute(itemHandleEClass, ITEM_HANDLE__ITEM_ID);
		createEAttribute(itemHandleEClass, ITEM_HANDLE__STATE_ID);
		createEAttribute(itemHandleEClass, ITEM_HANDLE__IMMUTABLE);
		itemEClass = createEClass(ITEM);
		createEAttribute(itemEClass, ITEM__CONTEXT_ID);
		createEAttribute(itemEClass, ITEM__MODIFIED);
		createEReference(itemEClass, ITEM__MODIFIED_BY);
		createEReference(itemEClass, ITEM__STRING_EXTENSIONS);
		createEReference(itemEClass, ITEM__INT_EXTENSIONS);
		createEReference(itemEClass, ITEM__BOOLEAN_EXTENSIONS);
		createEReference(itemEClass, ITEM__TIMESTAMP_EXTENSIONS);
		createEReference(itemEClass, ITEM__LONG_EXTENSIONS);
		createEReference(itemEClass, ITEM__LARGE_STRING_EXTENSIONS);
		createEReference(itemEClass, ITEM__MEDIUM_STRING_EXTENSIONS);
		createEReference(itemEClass, ITEM__BIG_DECIMAL_EXTENSIONS);
		managedItemHandleFacadeEClass = createEClass(MANAGED_ITEM_HANDLE_FACADE);
		managedItemFacadeEClass = createEClass(MANAGED_ITEM_FACADE);
		managedItemHandleEClass = createEClass(MANAGED_ITEM_HANDLE);
		managedItemEClass = createEClass(MANAGED_ITEM);
		createEAttribute(managedItemEClass, MANAGED_ITEM__REQUESTED_STATE_ID);
		createEAttribute(managedItemEClass, MANAGED_ITEM__REQUESTED_MODIFIED);
		simpleItemHandleFacadeEClass = createEClass(SIMPLE_ITEM_HANDLE_FACADE);
		simpleItemFacadeEClass = createEClass(SIMPLE_ITEM_FACADE);
		simpleItemHandleEClass = createEClass(SIMPLE_ITEM_HANDLE);
		simpleItemEClass = createEClass(SIMPLE_ITEM);
		createEAttribute(simpleItemEClass, SIMPLE_ITEM__PREDECESSOR);
		auditableHandleFacadeEClass = createEClass(AUDITABLE_HANDLE_FACADE);
		auditableFacadeEClass = createEClass(AUDITABLE_FACADE);
		auditableHandleEClass = createEClass(AUDITABLE_HANDLE);
		auditableEClass = createEClass(AUDITABLE);
		createEAttribute(auditableEClass, AUDITABLE__PREDECESSOR);
		createEAttribute(auditableEClass, AUDITABLE__MERGE_PREDECESSOR);
		createEAttribute(auditableEClass, AUDITABLE__WORKING_COPY_PREDECESSOR);
		createEAttribute(auditableEClass, AUDITABLE__WORKING_COPY_MERGE_PREDECESSOR);
		unmanagedItemFacadeEClass = createEClass(UNMANAGED_ITEM_FACADE);
		unmanagedItemHandleEClass = createEClass(UNMANAGED_ITEM_HANDLE);
		unmanagedItemEClass = createEClass(UNMANAGED_ITEM);
		configurationAwareAuditableHandleFacadeEClass = createEClass(CONFIGURATION_AWARE_AUDITABLE_HANDLE_FACADE);
		configurationAwareAuditableFacadeEClass = createEClass(CONFIGURATION_AWARE_AUDITABLE_FACADE);
		configurationAwareAuditableHandleEClass = createEClass(CONFIGURATION_AWARE_AUDITABLE_HANDLE);
		configurationAwareAuditableEClass = createEClass(CONFIGURATION_AWARE_AUDITABLE);
		createEAttribute(configurationAwareAuditableEClass, CONFIGURATION_AWARE_AUDITABLE__CHANGE_SET_ID);
		createEAttribute(configurationAwareAuditableEClass, CONFIGURATION_AWARE_AUDITABLE__INTERNAL);
		createEAttribute(configurationAwareAuditableEClass, CONFIGURATION_AWARE_AUDITABLE__IGNORED);
		helperFacadeEClass = createEClass(HELPER_FACADE);
		helperEClass = createEClass(HELPER);
		createEAttribute(helperEClass, HELPER__INTERNAL_ID);
		virtualEClass = createEClass(VIRTUAL);
		stringExtensionEntryEClass = createEClass(STRING_EXTENSION_ENTRY);
		createEAttribute(stringExtensionEntryEClass, STRING_EXTENSION_ENTRY__KEY);
		createEAttribute(stringExtensionEntryEClass, STRING_EXTENSION_ENTRY__VALUE);
		intExtensionEntryEClass = createEClass(INT_EXTENSION_ENTRY);
		createEAttribute(intExtensionEntryEClass, INT_EXTENSION_ENTRY__KEY);
		createEAttribute(intExtensionEntryEClass, INT_EXTENSION_ENTRY__VALUE);
		booleanExtensionEntryEClass = createEClass(BOOLEAN_EXTENSION_ENTRY);
		createEAttribute(booleanExtensionEntryEClass, BOOLEAN_EXTENSION_ENTRY__KEY);
		createEAttribute(booleanExtensionEntryEClass, BOOLEAN_EXTENSION_ENTRY__VALUE);
		timestampExtensionEntryEClass = createEClass(TIMESTAMP_EXTENSION_ENTRY);
		createEAttribute(timestampExtensionEntryEClass, TIMESTAMP_EXTENSION_ENTRY__KEY);
		createEAttribute(timestampExtensionEntryEClass, TIMESTAMP_EXTENSION_ENTRY__VALUE);
		longExtensionEntryEClass = createEClass(LONG_EXTENSION_ENTRY);
		createEAttribute(longExtensionEntryEClass, LONG_EXTENSION_ENTRY__KEY);
		createEAttribute(longExtensionEntryEClass, LONG_EXTENSION_ENTRY__VALUE);
		largeStringExtensionEntryEClass = createEClass(LARGE_STRING_EXTENSION_ENTRY);
		createEAttribute(largeStringExtensionEntryEClass, LARGE_STRING_EXTENSION_ENTRY__KEY);
		createEAttribute(largeStringExtensionEntryEClass, LARGE_STRING_EXTENSION_ENTRY__VALUE);
		mediumStringExtensionEntryEClass = createEClass(MEDIUM_STRING_EXTENSION_ENTRY);
		createEAttribute(mediumStringExtensionEntryEClass, MEDIUM_STRING_EXTENSION_ENTRY__KEY);
		createEAttribute(mediumStringExtensionEntryEClass, MEDIUM_STRING_EXTENSION_ENTRY__VALUE);
		bigDecimalExtensionEntryEClass = createEClass(BIG_DECIMAL_EXTENSION_ENTRY);
		createEAttribute(bigDecimalExtensionEntryEClass, BIG_DECIMAL_EXTENSION_ENTRY__KEY);
		createEAttribute(bigDecimalExtensionEntryEClass, BIG_DECIMAL_EXTENSION_ENTRY__VALUE);
		contributorHandleEClass = createEClass(CONTRIBUTOR_HANDLE);
		contributorEClass = createEClass(CONTRIBUTOR);
		createEAttribute(contributorEClass, CONTRIBUTOR__USER_ID);
		createEAttribute(contributorEClass, CONTRIBUTOR__NAME);
		createEAttribute(contributorEClass, CONTRIBUTOR__EMAIL_ADDRESS);
		createEAttribute(contributorEClass, CONTRIBUTOR__ARCHIVED);
		createEReference(contributorEClass, CONTRIBUTOR__DETAILS);
		contributorHandleFacadeEClass = createEClass(CONTRIBUTOR_HANDLE_FACADE);
		contributorFacadeEClass = createEClass(CONTRIBUTOR_FACADE);
		contributorUserIdEClass = createEClass(CONTRIBUTOR_USER_ID);
		createEAttribute(contributorUserIdEClass, CONTRIBUTOR_USER_ID__USER_ID);
		contributorUserIdFacadeEClass = createEClass(CONTRIBUTOR_USER_ID_FACADE);
		contributorIdentityEClass = createEClass(CONTRIBUTOR_IDENTITY);
		createEAttribute(contributorIdentityEClass, CONTRIBUTOR_IDENTITY__ID);
		createEAttribute(contributorIdentityEClass, CONTRIBUTOR_IDENTITY__STATE_ID);
		contributorIdentityFacadeEClass = createEClass(CONTRIBUTOR_IDENTITY_FACADE);
		contributorRecordHandleEClass = createEClass(CONTRIBUTOR_RECORD_HANDLE);
		contributorRecordEClass = createEClass(CONTRIBUTOR_RECORD);
		createEAttribute(contributorRecordEClass, CONTRIBUTOR_RECORD__NAME);
		createEAttribute(contributorRecordEClass, CONTRIBUTOR_RECORD__EMAIL_ADDRESS);
		createEAttribute(contributorRecordEClass, CONTRIBUTOR_RECORD__ARCHIVED);
		createEReference(contributorRecordEClass, CONTRIBUTOR_RECORD__DETAILS);
		createEReference(contributorRecordEClass, CONTRIBUTOR_RECORD__USER_IDS);
		createEReference(contributorRecordEClass, CONTRIBUTOR_RECORD__IDENTITIES);
		contributorRecordHandleFacadeEClass = createEClass(CONTRIBUTOR_RECORD_HANDLE_FACADE);
		contributorRecordFacadeEClass = createEClass(CONTRIBUTOR_RECORD_FACADE);
		contributorDetailsHandleEClass = createEClass(CONTRIBUTOR_DETAILS_HANDLE);
		contributorDetailsEClass = createEClass(CONTRIBUTOR_DETAILS);
		createEReference(contributorDetailsEClass, CONTRIBUTOR_DETAILS__PHOTO);
		contributorDetailsHandleFacadeEClass = createEClass(CONTRIBUTOR_DETAILS_HANDLE_FACADE);
		contributorDetailsFacadeEClass = createEClass(CONTRIBUTOR_DETAILS_FACADE);
		contentEClass = createEClass(CONTENT);
		createEAttribute(contentEClass, CONTENT__CONTENT_ID);
		createEAttribute(contentEClass, CONTENT__CONTENT_TYPE);
		createEAttribute(contentEClass, CONTENT__CHARACTER_ENCODING);
		createEAttribute(contentEClass, CONTENT__CONTENT_LENGTH);
		createEAttribute(contentEClass, CONTENT__RAW_LENGTH);
		createEAttribute(contentEClass, CONTENT__CHECKSUM);
		createEAttribute(contentEClass, CONTENT__LINE_DELIMITER);
		createEAttribute(contentEClass, CONTENT__LINE_DELIMITER_COUNT);
		createEAttribute(contentEClass, CONTENT__DELTA_PREDECESSOR);
		contentFacadeEClass = createEClass(CONTENT_FACADE);
		changeEventHandleEClass = createEClass(CHANGE_EVENT_HANDLE);
		changeEventEClass = createEClass(CHANGE_EVENT);
		createEAttribute(changeEventEClass, CHANGE_EVENT__EVENT_CATEGORY);
		createEReference(changeEventEClass, CHANGE_EVENT__ITEM);
		createEAttribute(changeEventEClass, CHANGE_EVENT__EVENT_TITLE);
		createEAttribute(changeEventEClass, CHANGE_EVENT__EVENT_DESCRIPTION);
		createEReference(changeEventEClass, CHANGE_EVENT__EVENT_AUTHOR);
		createEReference(changeEventEClass, CHANGE_EVENT__EVENT_PROCESS_AREA);
		createEAttribute(changeEventEClass, CHANGE_EVENT__EVENT_TIME);
		createEAttribute(changeEventEClass, CHANGE_EVENT__EXPIRATION);
		createEAttribute(changeEventEClass, CHANGE_EVENT__OWNER_NAMESPACE);
		createEReference(changeEventEClass, CHANGE_EVENT__CONTRIBUTORS);
		changeEventHandleFacadeEClass = createEClass(CHANGE_EVENT_HANDLE_FACADE);
		changeEventFacadeEClass = createEClass(CHANGE_EVENT_FACADE);
		repositoryRootHandleEClass = createEClass(REPOSITORY_ROOT_HANDLE);
		repositoryRootEClass = createEClass(REPOSITORY_ROOT);
		createEAttribute(repositoryRootEClass, REPOSITORY_ROOT__NAME);
		createEAttribute(repositoryRootEClass, REPOSITORY_ROOT__RESET_REQUIRED);
		createEAttribute(repositoryRootEClass, REPOSITORY_ROOT__LICENSE_STATE);
		createEAttribute(repositoryRootEClass, REPOSITORY_ROOT__MODE);
		repositoryRootFacadeEClass = createEClass(REPOSITORY_ROOT_FACADE);
		serverVersionRecordHandleEClass = createEClass(SERVER_VERSION_RECORD_HANDLE);
		serverVersionRecordEClass = createEClass(SERVER_VERSION_RECORD);
		createEAttribute(serverVersionRecordEClass, SERVER_VERSION_RECORD__VERTICAL_ID);
		createEAttribute(serverVersionRecordEClass, SERVER_VERSION_RECORD__VERTICAL_VERSION);
		jpimappinghandleEClass = createEClass(JPI_MAPPING_HANDLE);
		jpimappingEClass = createEClass(JPI_MAPPING);
		createEAttribute(jpimappingEClass, JPI_MAPPING__URL);
		createEAttribute(jpimappingEClass, JPI_MAPPING__JPI);
		createEAttribute(jpimappingEClass, JPI_MAPPING__MAPPING_EVENT_ID);
		urlchangeeventEClass = createEClass(URL_CHANGE_EVENT);
		createEAttribute(urlchangeeventEClass, URL_CHANGE_EVENT__OLD_URL);
		createEAttribute(urlchangeeventEClass, URL_CHANGE_EVENT__NEW_URL);
		createEAttribute(urlchangeeventEClass, URL_CHANGE_EVENT__DERIVED);
		mappingEventHandleEClass = createEClass(MAPPING_EVENT_HANDLE);
		mappingEventEClass = createEClass(MAPPING_EVENT);
		createEReference(mappingEventEClass, MAPPING_EVENT__U_RL_CHANGES);
		createEAttribute(mappingEventEClass, MAPPING_EVENT__APP_RENAME_STATUS);
		contributorGroupHandleEClass = createEClass(CONTRIBUTOR_GROUP_HANDLE);
		contributorGroupEClass = createEClass(CONTRIBUTOR_GROUP);
		createEAttribute(contributorGroupEClass, CONTRIBUTOR_GROUP__INTERNAL_NAME);
		createEAttribute(contributorGroupEClass, CONTRIBUTOR_GROUP__SUMMARY);
		createEAttribute(contributorGroupEClass, CONTRIBUTOR_GROUP__DESCRIPTION);
		createEReference(contributorGroupEClass, CONTRIBUTOR_GROUP__CONTRIBUTORS);
		contributorGroupFacadeEClass = createEClass(CONTRIBUTOR_GROUP_FACADE);
		licenseTypeHandleEClass = createEClass(LICENSE_TYPE_HANDLE);
		licenseTypeEClass = createEClass(LICENSE_TYPE);
		licenseAssignmentHandleEClass = createEClass(LICENSE_ASSIGNMENT_HANDLE);
		licenseAssignmentEClass = createEClass(LICENSE_ASSIGNMENT);
		licenseKeyHandleEClass = createEClass(LICENSE_KEY_HANDLE);
		licenseKeyEClass = createEClass(LICENSE_KEY);
		oauthconsumerregistrationhandleEClass = createEClass(O_AUTH_CONSUMER_REGISTRATION_HANDLE);
		oauthconsumerregistrationEClass = createEClass(O_AUTH_CONSUMER_REGISTRATION);
		createEAttribute(oauthconsumerregistrationEClass, O_AUTH_CONSUMER_REGISTRATION__NAME);
		configurationAwareSimpleItemHandleFacadeEClass = createEClass(CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE_FACADE);
		configurationAwareSimpleItemHandleEClass = createEClass(CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE);
		configurationAwareSimpleItemEClass = createEClass(CONFIGURATION_AWARE_SIMPLE_ITEM);
		dataFieldEClass = createEClass(DATA_FIELD);
		createEAttribute(dataFieldEClass, DATA_FIELD__NAME);
		createEAttribute(dataFieldEClass, DATA_FIELD__FIELD_TYPE);
		externalUserStatusEClass = createEClass(EXTERNAL_USER_STATUS);
		createEAttribute(externalUserStatusEClass, EXTERNAL_USER_STATUS__VALID);
		createEAttribute(externalUserStatusEClass, EXTERNAL_USER_STATUS__MESSAGE);
		externalUserEClass = createEClass(EXTERNAL_USER);
		createEAttribute(externalUserEClass, EXTERNAL_USER__USER_IDS);
		createEAttribute(externalUserEClass, EXTERNAL_USER__FULL_NAMES);
		createEAttribute(externalUserEClass, EXTERNAL_USER__EMAIL_ADDRESSES);
		createEReference(externalUserEClass, EXTERNAL_USER__STATUS);
		serverDescriptionEClass = createEClass(SERVER_DESCRIPTION);
		createEReference(serverDescriptionEClass, SERVER_DESCRIPTION__PACKAGE_DESCRIPTIONS);
		packageDescriptionEClass = createEClass(PACKAGE_DESCRIPTION);
		createEAttribute(packageDescriptionEClass, PACKAGE_DESCRIPTION__NS_URI);
		createEAttribute(packageDescriptionEClass, PACKAGE_DESCRIPTION__JAVA_URI);
		createEAttribute(packageDescriptionEClass, PACKAGE_DESCRIPTION__VERSION);
		dbtablesizedtoEClass = createEClass(DB_TABLE_SIZE_DTO);
		createEAttribute(dbtablesizedtoEClass, DB_TABLE_SIZE_DTO__COMPONENT);
		createEAttribute(dbtablesizedtoEClass, DB_TABLE_SIZE_DTO__TYPE_NAME);
		createEAttribute(dbtablesizedtoEClass, DB_TABLE_SIZE_DTO__ITEM_COUNT);
		createEAttribute(dbtablesizedtoEClass, DB_TABLE_SIZE_DTO__STATE_COUNT);
		createEAttribute(dbtablesizedtoEClass, DB_TABLE_SIZE_DTO__CONTENT_SIZE);
		externalUsersDTOEClass = createEClass(EXTERNAL_USERS_DTO);
		fetchUserDTOEClass = createEClass(FETCH_USER_DTO);
		usedLicenseInfoDTOEClass = createEClass(USED_LICENSE_INFO_DTO);
		externalRegistryConfigurationDTOEClass = createEClass(EXTERNAL_REGISTRY_CONFIGURATION_DTO);
		licenseTypeDTOEClass = createEClass(LICENSE_TYPE_DTO);
		oauthserviceproviderinfoEClass = createEClass(O_AUTH_SERVICE_PROVIDER_INFO);
		createEAttribute(oauthserviceproviderinfoEClass, O_AUTH_SERVICE_PROVIDER_INFO__REALM);
		createEAttribute(oauthserviceproviderinfoEClass, O_AUTH_SERVICE_PROVIDER_INFO__CONSUMER_KEY);
		scoredEClass = createEClass(SCORED);
		createEReference(scoredEClass, SCORED__ITEM);
		createEAttribute(scoredEClass, SCORED__SCORE);
		fetchResultEClass = createEClass(FETCH_RESULT);
		createEReference(fetchResultEClass, FETCH_RESULT__RETRIEVED_ITEMS);
		createEReference(fetchResultEClass, FETCH_RESULT__NOT_FOUND_ITEMS);
		createEReference(fetchResultEClass, FETCH_RESULT__PERMISSION_DENIED_ITEMS);
		fetchResultFacadeEClass = createEClass(FETCH_RESULT_FACADE);
		queryPageEClass = createEClass(QUERY_PAGE);
		createEAttribute(queryPageEClass, QUERY_PAGE__TOKEN);
		createEAttribute(queryPageEClass, QUERY_PAGE__START_POSITION);
		createEAttribute(queryPageEClass, QUERY_PAGE__SIZE);
		createEAttribute(queryPageEClass, QUERY_PAGE__RESULT_SIZE);
		queryPageFacadeEClass = createEClass(QUERY_PAGE_FACADE);
		itemQueryPageEClass = createEClass(ITEM_QUERY_PAGE);
		createEReference(itemQueryPageEClass, ITEM_QUERY_PAGE__ITEM_HANDLES);
		itemQueryPageFacadeEClass = createEClass(ITEM_QUERY_PAGE_FACADE);
		dataQueryPageEClass = createEClass(DATA_QUERY_PAGE);
		createEAttribute(dataQueryPageEClass, DATA_QUERY_PAGE__ROWS);
		dataQueryPageFacadeEClass = createEClass(DATA_QUERY_PAGE_FACADE);
		textQueryPageEClass = createEClass(TEXT_QUERY_PAGE);
		createEReference(textQueryPageEClass, TEXT_QUERY_PAGE__SCORED_RESULTS);
		textQueryPageFacadeEClass = createEClass(TEXT_QUERY_PAGE_FACADE);
		appRenameStatusEEnum = createEEnum(APP_RENAME_STATUS);
		pleenablementstateEEnum = createEEnum(PLE_ENABLEMENT_STATE);
		oauthsecrettypeEEnum = createEEnum(O_AUTH_SECRET_TYPE);
		lineDelimiterEDataType = createEDataType(LINE_DELIMITER);
		uuidEDataType = createEDataType(UUID);
		timestampEDataType = createEDataType(TIMESTAMP);
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		itemHandleEClass.getESuperTypes().add(this.getItemHandleFacade());
		itemEClass.getESuperTypes().add(this.getItemHandle());
		itemEClass.getESuperTypes().add(this.getItemFacade());
		managedItemHandleEClass.getESuperTypes().add(this.getItemHandle());
		managedItemHandleEClass.getESuperTypes().add(this.getManagedItemHandleFacade());
		managedItemEClass.getESuperTypes().add(this.getItem());
		managedItemEClass.getESuperTypes().add(this.getManagedItemHandle());
		managedItemEClass.getESuperTypes().add(this.getManagedItemFacade());
		simpleItemHandleEClass.getESuperTypes().add(this.getManagedItemHandle());
		simpleItemHandleEClass.getESuperTypes().add(this.getSimpleItemHandleFacade());
		simpleItemEClass.getESuperTypes().add(this.getManagedItem());
		simpleItemEClass.getESuperTypes().add(this.getSimpleItemHandle());
		simpleItemEClass.getESuperTypes().add(this.getSimpleItemFacade());
		auditableHandleEClass.getESuperTypes().add(this.getManagedItemHandle());
		auditableHandleEClass.getESuperTypes().add(this.getAuditableHandleFacade());
		auditableEClass.getESuperTypes().add(this.getManagedItem());
		auditableEClass.getESuperTypes().add(this.getAuditableHandle());
		auditableEClass.getESuperTypes().add(this.getAuditableFacade());
		unmanagedItemHandleEClass.getESuperTypes().add(this.getItemHandle());
		unmanagedItemEClass.getESuperTypes().add(this.getItem());
		unmanagedItemEClass.getESuperTypes().add(this.getUnmanagedItemHandle());
		unmanagedItemEClass.getESuperTypes().add(this.getUnmanagedItemFacade());
		configurationAwareAuditableHandleEClass.getESuperTypes().add(this.getAuditableHandle());
		configurationAwareAuditableHandleEClass.getESuperTypes().add(this.getConfigurationAwareAuditableHandleFacade());
		configurationAwareAuditableEClass.getESuperTypes().add(this.getAuditable());
		configurationAwareAuditableEClass.getESuperTypes().add(this.getConfigurationAwareAuditableHandle());
		configurationAwareAuditableEClass.getESuperTypes().add(this.getConfigurationAwareAuditableFacade());
		helperEClass.getESuperTypes().add(this.getHelperFacade());
		stringExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		intExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		booleanExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		timestampExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		longExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		largeStringExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		mediumStringExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		bigDecimalExtensionEntryEClass.getESuperTypes().add(this.getHelper());
		contributorHandleEClass.getESuperTypes().add(this.getAuditableHandle());
		contributorHandleEClass.getESuperTypes().add(this.getContributorHandleFacade());
		contributorEClass.getESuperTypes().add(this.getAuditable());
		contributorEClass.getESuperTypes().add(this.getContributorHandle());
		contributorEClass.getESuperTypes().add(this.getContributorFacade());
		contributorUserIdEClass.getESuperTypes().add(this.getHelper());
		contributorUserIdEClass.getESuperTypes().add(this.getContributorUserIdFacade());
		contributorIdentityEClass.getESuperTypes().add(this.getHelper());
		contributorIdentityEClass.getESuperTypes().add(this.getContributorIdentityFacade());
		contributorRecordHandleEClass.getESuperTypes().add(this.getAuditableHandle());
		contributorRecordHandleEClass.getESuperTypes().add(this.getContributorRecordHandleFacade());
		contributorRecordEClass.getESuperTypes().add(this.getAuditable());
		contributorRecordEClass.getESuperTypes().add(this.getContributorRecordHandle());
		contributorRecordEClass.getESuperTypes().add(this.getContributorRecordFacade());
		contributorDetailsHandleEClass.getESuperTypes().add(this.getAuditableHandle());
		contributorDetailsHandleEClass.getESuperTypes().add(this.getContributorDetailsHandleFacade());
		contributorDetailsEClass.getESuperTypes().add(this.getAuditable());
		contributorDetailsEClass.getESuperTypes().add(this.getContributorDetailsHandle());
		contributorDetailsEClass.getESuperTypes().add(this.getContributorDetailsFacade());
		contentEClass.getESuperTypes().add(this.getHelper());
		contentEClass.getESuperTypes().add(this.getContentFacade());
		changeEventHandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		changeEventHandleEClass.getESuperTypes().add(this.getChangeEventHandleFacade());
		changeEventEClass.getESuperTypes().add(this.getSimpleItem());
		changeEventEClass.getESuperTypes().add(this.getChangeEventHandle());
		changeEventEClass.getESuperTypes().add(this.getChangeEventFacade());
		repositoryRootHandleEClass.getESuperTypes().add(this.getAuditableHandle());
		repositoryRootEClass.getESuperTypes().add(this.getAuditable());
		repositoryRootEClass.getESuperTypes().add(this.getRepositoryRootHandle());
		repositoryRootEClass.getESuperTypes().add(this.getRepositoryRootFacade());
		serverVersionRecordHandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		serverVersionRecordEClass.getESuperTypes().add(this.getSimpleItem());
		serverVersionRecordEClass.getESuperTypes().add(this.getServerVersionRecordHandle());
		jpimappinghandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		jpimappingEClass.getESuperTypes().add(this.getSimpleItem());
		jpimappingEClass.getESuperTypes().add(this.getJPIMappingHandle());
		urlchangeeventEClass.getESuperTypes().add(this.getHelper());
		mappingEventHandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		mappingEventEClass.getESuperTypes().add(this.getSimpleItem());
		mappingEventEClass.getESuperTypes().add(this.getMappingEventHandle());
		contributorGroupHandleEClass.getESuperTypes().add(this.getAuditableHandle());
		contributorGroupEClass.getESuperTypes().add(this.getAuditable());
		contributorGroupEClass.getESuperTypes().add(this.getContributorGroupHandle());
		contributorGroupEClass.getESuperTypes().add(this.getContributorGroupFacade());
		licenseTypeHandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		licenseTypeEClass.getESuperTypes().add(this.getSimpleItem());
		licenseTypeEClass.getESuperTypes().add(this.getLicenseTypeHandle());
		licenseAssignmentHandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		licenseAssignmentEClass.getESuperTypes().add(this.getSimpleItem());
		licenseAssignmentEClass.getESuperTypes().add(this.getLicenseAssignmentHandle());
		licenseKeyHandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		licenseKeyEClass.getESuperTypes().add(this.getSimpleItem());
		licenseKeyEClass.getESuperTypes().add(this.getLicenseKeyHandle());
		oauthconsumerregistrationhandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		oauthconsumerregistrationEClass.getESuperTypes().add(this.getSimpleItem());
		oauthconsumerregistrationEClass.getESuperTypes().add(this.getOAuthConsumerRegistrationHandle());
		configurationAwareSimpleItemHandleEClass.getESuperTypes().add(this.getSimpleItemHandle());
		configurationAwareSimpleItemHandleEClass.getESuperTypes().add(this.getConfigurationAwareSimpleItemHandleFacade());
		configurationAwareSimpleItemEClass.getESuperTypes().add(this.getSimpleItem());
		configurationAwareSimpleItemEClass.getESuperTypes().add(this.getConfigurationAwareSimpleItemHandle());
		dataFieldEClass.getESuperTypes().add(this.getHelper());
		externalUserStatusEClass.getESuperTypes().add(this.getHelper());
		externalUserEClass.getESuperTypes().add(this.getHelper());
		serverDescriptionEClass.getESuperTypes().add(this.getHelper());
		packageDescriptionEClass.getESuperTypes().add(this.getHelper());
		dbtablesizedtoEClass.getESuperTypes().add(this.getHelper());
		externalUsersDTOEClass.getESuperTypes().add(this.getHelper());
		fetchUserDTOEClass.getESuperTypes().add(this.getHelper());
		usedLicenseInfoDTOEClass.getESuperTypes().add(this.getHelper());
		externalRegistryConfigurationDTOEClass.getESuperTypes().add(this.getHelper());
		licenseTypeDTOEClass.getESuperTypes().add(this.getHelper());
		oauthserviceproviderinfoEClass.getESuperTypes().add(this.getHelper());
		scoredEClass.getESuperTypes().add(this.getHelper());
		fetchResultEClass.getESuperTypes().add(this.getHelper());
		fetchResultEClass.getESuperTypes().add(this.getFetchResultFacade());
		queryPageEClass.getESuperTypes().add(this.getHelper());
		queryPageEClass.getESuperTypes().add(this.getQueryPageFacade());
		itemQueryPageEClass.getESuperTypes().add(this.getQueryPage());
		itemQueryPageEClass.getESuperTypes().add(this.getItemQueryPageFacade());
		dataQueryPageEClass.getESuperTypes().add(this.getQueryPage());
		dataQueryPageEClass.getESuperTypes().add(this.getDataQueryPageFacade());
		textQueryPageEClass.getESuperTypes().add(this.getQueryPage());
		textQueryPageEClass.getESuperTypes().add(this.getTextQueryPageFacade());

		initEClass(itemHandleFacadeEClass, IItemHandle.class, "ItemHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(itemFacadeEClass, IItem.class, "ItemFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(itemHandleEClass, ItemHandle.class, "ItemHandle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getItemHandle_ItemId(), this.getUUID(), "itemId", null, 1, 1, ItemHandle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItemHandle_StateId(), this.getUUID(), "stateId", null, 0, 1, ItemHandle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItemHandle_Immutable(), ecorePackage.getEBoolean(), "immutable", null, 0, 1, ItemHandle.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(itemEClass, Item.class, "Item", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getItem_ContextId(), this.getUUID(), "contextId", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItem_Modified(), this.getTimestamp(), "modified", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_ModifiedBy(), this.getContributorHandleFacade(), null, "modifiedBy", null, 0, 1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_StringExtensions(), this.getStringExtensionEntry(), null, "stringExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_IntExtensions(), this.getIntExtensionEntry(), null, "intExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_BooleanExtensions(), this.getBooleanExtensionEntry(), null, "booleanExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_TimestampExtensions(), this.getTimestampExtensionEntry(), null, "timestampExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_LongExtensions(), this.getLongExtensionEntry(), null, "longExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_LargeStringExtensions(), this.getLargeStringExtensionEntry(), null, "largeStringExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_MediumStringExtensions(), this.getMediumStringExtensionEntry(), null, "mediumStringExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItem_BigDecimalExtensions(), this.getBigDecimalExtensionEntry(), null, "bigDecimalExtensions", null, 0, -1, Item.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(managedItemHandleFacadeEClass, IManagedItemHandle.class, "ManagedItemHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(managedItemFacadeEClass, IManagedItem.class, "ManagedItemFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(managedItemHandleEClass, ManagedItemHandle.class, "ManagedItemHandle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(managedItemEClass, ManagedItem.class, "ManagedItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getManagedItem_RequestedStateId(), this.getUUID(), "requestedStateId", null, 0, 1, ManagedItem.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getManagedItem_RequestedModified(), this.getTimestamp(), "requestedModified", null, 0, 1, ManagedItem.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(simpleItemHandleFacadeEClass, ISimpleItemHandle.class, "SimpleItemHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(simpleItemFacadeEClass, ISimpleItem.class, "SimpleItemFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(simpleItemHandleEClass, SimpleItemHandle.class, "SimpleItemHandle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(simpleItemEClass, SimpleItem.class, "SimpleItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getSimpleItem_Predecessor(), this.getUUID(), "predecessor", null, 0, 1, SimpleItem.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(auditableHandleFacadeEClass, IAuditableHandle.class, "AuditableHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(auditableFacadeEClass, IAuditable.class, "AuditableFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(auditableHandleEClass, AuditableHandle.class, "AuditableHandle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(auditableEClass, Auditable.class, "Auditable", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAuditable_Predecessor(), this.getUUID(), "predecessor", null, 0, 1, Auditable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAuditable_MergePredecessor(), this.getUUID(), "mergePredecessor", null, 0, 1, Auditable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAuditable_WorkingCopyPredecessor(), this.getUUID(), "workingCopyPredecessor", null, 0, 1, Auditable.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAuditable_WorkingCopyMergePredecessor(), this.getUUID(), "workingCopyMergePredecessor", null, 0, 1, Auditable.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(unmanagedItemFacadeEClass, IUnmanagedItem.class, "UnmanagedItemFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(unmanagedItemHandleEClass, UnmanagedItemHandle.class, "UnmanagedItemHandle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(unmanagedItemEClass, UnmanagedItem.class, "UnmanagedItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(configurationAwareAuditableHandleFacadeEClass, IConfigurationAwareItemHandle.class, "ConfigurationAwareAuditableHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(configurationAwareAuditableFacadeEClass, IConfigurationAwareItem.class, "ConfigurationAwareAuditableFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(configurationAwareAuditableHandleEClass, ConfigurationAwareAuditableHandle.class, "ConfigurationAwareAuditableHandle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(configurationAwareAuditableEClass, ConfigurationAwareAuditable.class, "ConfigurationAwareAuditable", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getConfigurationAwareAuditable_ChangeSetId(), this.getUUID(), "changeSetId", null, 0, 1, ConfigurationAwareAuditable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationAwareAuditable_Internal(), ecorePackage.getEBoolean(), "internal", null, 0, 1, ConfigurationAwareAuditable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfigurationAwareAuditable_Ignored(), ecorePackage.getEBoolean(), "ignored", null, 0, 1, ConfigurationAwareAuditable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(helperFacadeEClass, IHelper.class, "HelperFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(helperEClass, Helper.class, "Helper", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getHelper_InternalId(), this.getUUID(), "internalId", null, 0, 1, Helper.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(virtualEClass, Virtual.class, "Virtual", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(stringExtensionEntryEClass, StringExtensionEntry.class, "StringExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getStringExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, StringExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStringExtensionEntry_Value(), ecorePackage.getEString(), "value", null, 0, 1, StringExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(intExtensionEntryEClass, IntExtensionEntry.class, "IntExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getIntExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, IntExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getIntExtensionEntry_Value(), ecorePackage.getEIntegerObject(), "value", null, 0, 1, IntExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(booleanExtensionEntryEClass, BooleanExtensionEntry.class, "BooleanExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBooleanExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, BooleanExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBooleanExtensionEntry_Value(), ecorePackage.getEBooleanObject(), "value", null, 0, 1, BooleanExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(timestampExtensionEntryEClass, TimestampExtensionEntry.class, "TimestampExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getTimestampExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, TimestampExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTimestampExtensionEntry_Value(), this.getTimestamp(), "value", null, 0, 1, TimestampExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(longExtensionEntryEClass, LongExtensionEntry.class, "LongExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLongExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, LongExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLongExtensionEntry_Value(), ecorePackage.getELongObject(), "value", null, 0, 1, LongExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(largeStringExtensionEntryEClass, LargeStringExtensionEntry.class, "LargeStringExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLargeStringExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, LargeStringExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLargeStringExtensionEntry_Value(), ecorePackage.getEString(), "value", null, 0, 1, LargeStringExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(mediumStringExtensionEntryEClass, MediumStringExtensionEntry.class, "MediumStringExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getMediumStringExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, MediumStringExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getMediumStringExtensionEntry_Value(), ecorePackage.getEString(), "value", null, 0, 1, MediumStringExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(bigDecimalExtensionEntryEClass, BigDecimalExtensionEntry.class, "BigDecimalExtensionEntry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBigDecimalExtensionEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, BigDecimalExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBigDecimalExtensionEntry_Value(), ecorePackage.getEBigDecimal(), "value", null, 0, 1, BigDecimalExtensionEntry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorHandleEClass, ContributorHandle.class, "ContributorHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorEClass, Contributor.class, "Contributor", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getContributor_UserId(), ecorePackage.getEString(), "userId", null, 1, 1, Contributor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributor_Name(), ecorePackage.getEString(), "name", null, 1, 1, Contributor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributor_EmailAddress(), ecorePackage.getEString(), "emailAddress", null, 0, 1, Contributor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributor_Archived(), ecorePackage.getEBoolean(), "archived", "false", 0, 1, Contributor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getContributor_Details(), this.getContributorDetailsHandleFacade(), null, "details", null, 0, 1, Contributor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorHandleFacadeEClass, IContributorHandle.class, "ContributorHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorFacadeEClass, IContributor.class, "ContributorFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorUserIdEClass, ContributorUserId.class, "ContributorUserId", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getContributorUserId_UserId(), ecorePackage.getEString(), "userId", null, 0, 1, ContributorUserId.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorUserIdFacadeEClass, IContributorUserId.class, "ContributorUserIdFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorIdentityEClass, ContributorIdentity.class, "ContributorIdentity", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getContributorIdentity_Id(), this.getUUID(), "id", null, 0, 1, ContributorIdentity.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorIdentity_StateId(), this.getUUID(), "stateId", null, 0, 1, ContributorIdentity.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorIdentityFacadeEClass, IContributorIdentity.class, "ContributorIdentityFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorRecordHandleEClass, ContributorRecordHandle.class, "ContributorRecordHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorRecordEClass, ContributorRecord.class, "ContributorRecord", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getContributorRecord_Name(), ecorePackage.getEString(), "name", null, 0, 1, ContributorRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorRecord_EmailAddress(), ecorePackage.getEString(), "emailAddress", null, 0, 1, ContributorRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorRecord_Archived(), ecorePackage.getEBoolean(), "archived", "false", 0, 1, ContributorRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getContributorRecord_Details(), this.getContributorDetailsHandleFacade(), null, "details", null, 0, 1, ContributorRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getContributorRecord_UserIds(), this.getContributorUserId(), null, "userIds", null, 0, -1, ContributorRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getContributorRecord_Identities(), this.getContributorIdentity(), null, "identities", null, 0, -1, ContributorRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorRecordHandleFacadeEClass, IContributorRecordHandle.class, "ContributorRecordHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorRecordFacadeEClass, IContributorRecord.class, "ContributorRecordFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorDetailsHandleEClass, ContributorDetailsHandle.class, "ContributorDetailsHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorDetailsEClass, ContributorDetails.class, "ContributorDetails", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getContributorDetails_Photo(), this.getContentFacade(), null, "photo", null, 0, 1, ContributorDetails.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorDetailsHandleFacadeEClass, IContributorDetailsHandle.class, "ContributorDetailsHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorDetailsFacadeEClass, IContributorDetails.class, "ContributorDetailsFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(contentEClass, Content.class, "Content", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getContent_ContentId(), this.getUUID(), "contentId", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_ContentType(), ecorePackage.getEString(), "contentType", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_CharacterEncoding(), ecorePackage.getEString(), "characterEncoding", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_ContentLength(), ecorePackage.getELong(), "contentLength", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_RawLength(), ecorePackage.getELong(), "rawLength", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_Checksum(), ecorePackage.getELong(), "checksum", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_LineDelimiter(), this.getLineDelimiter(), "lineDelimiter", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_LineDelimiterCount(), ecorePackage.getELong(), "lineDelimiterCount", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContent_DeltaPredecessor(), this.getUUID(), "deltaPredecessor", null, 0, 1, Content.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contentFacadeEClass, IContent.class, "ContentFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(changeEventHandleEClass, ChangeEventHandle.class, "ChangeEventHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(changeEventEClass, ChangeEvent.class, "ChangeEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getChangeEvent_EventCategory(), ecorePackage.getEString(), "eventCategory", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeEvent_Item(), this.getItemHandleFacade(), null, "item", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeEvent_EventTitle(), ecorePackage.getEString(), "eventTitle", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeEvent_EventDescription(), ecorePackage.getEString(), "eventDescription", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeEvent_EventAuthor(), this.getContributorHandleFacade(), null, "eventAuthor", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeEvent_EventProcessArea(), this.getItemHandleFacade(), null, "eventProcessArea", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeEvent_EventTime(), this.getTimestamp(), "eventTime", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeEvent_Expiration(), this.getTimestamp(), "expiration", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeEvent_OwnerNamespace(), ecorePackage.getEString(), "ownerNamespace", null, 0, 1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeEvent_Contributors(), this.getContributorHandleFacade(), null, "contributors", null, 0, -1, ChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(changeEventHandleFacadeEClass, IChangeEventHandle.class, "ChangeEventHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(changeEventFacadeEClass, IChangeEvent.class, "ChangeEventFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(repositoryRootHandleEClass, RepositoryRootHandle.class, "RepositoryRootHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(repositoryRootEClass, RepositoryRoot.class, "RepositoryRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getRepositoryRoot_Name(), ecorePackage.getEString(), "name", null, 0, 1, RepositoryRoot.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getRepositoryRoot_ResetRequired(), ecorePackage.getEBoolean(), "resetRequired", null, 0, 1, RepositoryRoot.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getRepositoryRoot_LicenseState(), ecorePackage.getEString(), "licenseState", null, 0, 1, RepositoryRoot.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getRepositoryRoot_Mode(), ecorePackage.getEString(), "mode", null, 0, 1, RepositoryRoot.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(repositoryRootFacadeEClass, IRepositoryRoot.class, "RepositoryRootFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(serverVersionRecordHandleEClass, ServerVersionRecordHandle.class, "ServerVersionRecordHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(serverVersionRecordEClass, ServerVersionRecord.class, "ServerVersionRecord", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getServerVersionRecord_VerticalId(), ecorePackage.getEString(), "verticalId", null, 0, 1, ServerVersionRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getServerVersionRecord_VerticalVersion(), ecorePackage.getEString(), "verticalVersion", null, 0, 1, ServerVersionRecord.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(jpimappinghandleEClass, JPIMappingHandle.class, "JPIMappingHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(jpimappingEClass, JPIMapping.class, "JPIMapping", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getJPIMapping_Url(), ecorePackage.getEString(), "url", null, 0, 1, JPIMapping.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getJPIMapping_Jpi(), ecorePackage.getEString(), "jpi", null, 0, 1, JPIMapping.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getJPIMapping_MappingEventId(), this.getUUID(), "mappingEventId", null, 0, 1, JPIMapping.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(urlchangeeventEClass, URLChangeEvent.class, "URLChangeEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getURLChangeEvent_OldURL(), ecorePackage.getEString(), "oldURL", null, 0, 1, URLChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getURLChangeEvent_NewURL(), ecorePackage.getEString(), "newURL", null, 0, 1, URLChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getURLChangeEvent_Derived(), ecorePackage.getEBoolean(), "derived", "false", 0, 1, URLChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(mappingEventHandleEClass, MappingEventHandle.class, "MappingEventHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(mappingEventEClass, MappingEvent.class, "MappingEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getMappingEvent_URLChanges(), this.getURLChangeEvent(), null, "uRLChanges", null, 0, -1, MappingEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getMappingEvent_AppRenameStatus(), this.getAppRenameStatus(), "appRenameStatus", null, 0, 1, MappingEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorGroupHandleEClass, ContributorGroupHandle.class, "ContributorGroupHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(contributorGroupEClass, ContributorGroup.class, "ContributorGroup", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getContributorGroup_InternalName(), ecorePackage.getEString(), "internalName", null, 0, 1, ContributorGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorGroup_Summary(), ecorePackage.getEString(), "summary", null, 0, 1, ContributorGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContributorGroup_Description(), ecorePackage.getEString(), "description", null, 0, 1, ContributorGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getContributorGroup_Contributors(), this.getContributorHandleFacade(), null, "contributors", null, 0, -1, ContributorGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(contributorGroupFacadeEClass, IContributorGroup.class, "ContributorGroupFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(licenseTypeHandleEClass, LicenseTypeHandle.class, "LicenseTypeHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(licenseTypeEClass, LicenseType.class, "LicenseType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(licenseAssignmentHandleEClass, LicenseAssignmentHandle.class, "LicenseAssignmentHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(licenseAssignmentEClass, LicenseAssignment.class, "LicenseAssignment", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(licenseKeyHandleEClass, LicenseKeyHandle.class, "LicenseKeyHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(licenseKeyEClass, LicenseKey.class, "LicenseKey", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(oauthconsumerregistrationhandleEClass, OAuthConsumerRegistrationHandle.class, "OAuthConsumerRegistrationHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(oauthconsumerregistrationEClass, OAuthConsumerRegistration.class, "OAuthConsumerRegistration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getOAuthConsumerRegistration_Name(), ecorePackage.getEString(), "name", null, 0, 1, OAuthConsumerRegistration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(configurationAwareSimpleItemHandleFacadeEClass, IConfigurationAwareItemHandle.class, "ConfigurationAwareSimpleItemHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(configurationAwareSimpleItemHandleEClass, ConfigurationAwareSimpleItemHandle.class, "ConfigurationAwareSimpleItemHandle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(configurationAwareSimpleItemEClass, ConfigurationAwareSimpleItem.class, "ConfigurationAwareSimpleItem", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(dataFieldEClass, DataField.class, "DataField", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDataField_Name(), ecorePackage.getEString(), "name", null, 0, 1, DataField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDataField_FieldType(), ecorePackage.getEInt(), "fieldType", null, 0, 1, DataField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(externalUserStatusEClass, ExternalUserStatus.class, "ExternalUserStatus", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getExternalUserStatus_Valid(), ecorePackage.getEBoolean(), "valid", null, 0, 1, ExternalUserStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExternalUserStatus_Message(), ecorePackage.getEString(), "message", null, 0, 1, ExternalUserStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(externalUserEClass, ExternalUser.class, "ExternalUser", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getExternalUser_UserIds(), ecorePackage.getEString(), "userIds", null, 0, -1, ExternalUser.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExternalUser_FullNames(), ecorePackage.getEString(), "fullNames", null, 0, -1, ExternalUser.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExternalUser_EmailAddresses(), ecorePackage.getEString(), "emailAddresses", null, 0, -1, ExternalUser.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getExternalUser_Status(), this.getExternalUserStatus(), null, "status", null, 0, 1, ExternalUser.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(serverDescriptionEClass, ServerDescription.class, "ServerDescription", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getServerDescription_PackageDescriptions(), this.getPackageDescription(), null, "packageDescriptions", null, 0, -1, ServerDescription.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(packageDescriptionEClass, PackageDescription.class, "PackageDescription", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPackageDescription_NsURI(), ecorePackage.getEString(), "nsURI", null, 0, 1, PackageDescription.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPackageDescription_JavaURI(), ecorePackage.getEString(), "javaURI", null, 0, 1, PackageDescription.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPackageDescription_Version(), ecorePackage.getEString(), "version", null, 0, 1, PackageDescription.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(dbtablesizedtoEClass, DBTableSizeDTO.class, "DBTableSizeDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDBTableSizeDTO_Component(), ecorePackage.getEString(), "component", null, 0, 1, DBTableSizeDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDBTableSizeDTO_TypeName(), ecorePackage.getEString(), "typeName", null, 0, 1, DBTableSizeDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDBTableSizeDTO_ItemCount(), ecorePackage.getELong(), "itemCount", null, 0, 1, DBTableSizeDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDBTableSizeDTO_StateCount(), ecorePackage.getELong(), "stateCount", null, 0, 1, DBTableSizeDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDBTableSizeDTO_ContentSize(), ecorePackage.getELong(), "contentSize", null, 0, 1, DBTableSizeDTO.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(externalUsersDTOEClass, ExternalUsersDTO.class, "ExternalUsersDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(fetchUserDTOEClass, FetchUserDTO.class, "FetchUserDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(usedLicenseInfoDTOEClass, UsedLicenseInfoDTO.class, "UsedLicenseInfoDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(externalRegistryConfigurationDTOEClass, ExternalRegistryConfigurationDTO.class, "ExternalRegistryConfigurationDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(licenseTypeDTOEClass, LicenseTypeDTO.class, "LicenseTypeDTO", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(oauthserviceproviderinfoEClass, OAuthServiceProviderInfo.class, "OAuthServiceProviderInfo", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getOAuthServiceProviderInfo_Realm(), ecorePackage.getEString(), "realm", null, 0, 1, OAuthServiceProviderInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOAuthServiceProviderInfo_ConsumerKey(), ecorePackage.getEString(), "consumerKey", null, 0, 1, OAuthServiceProviderInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(scoredEClass, Scored.class, "Scored", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getScored_Item(), this.getItemHandleFacade(), null, "item", null, 0, 1, Scored.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getScored_Score(), ecorePackage.getEDouble(), "score", null, 0, 1, Scored.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(fetchResultEClass, FetchResult.class, "FetchResult", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getFetchResult_RetrievedItems(), this.getItemFacade(), null, "retrievedItems", null, 0, -1, FetchResult.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getFetchResult_NotFoundItems(), this.getItemHandleFacade(), null, "notFoundItems", null, 0, -1, FetchResult.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getFetchResult_PermissionDeniedItems(), this.getItemHandleFacade(), null, "permissionDeniedItems", null, 0, -1, FetchResult.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(fetchResultFacadeEClass, IFetchResult.class, "FetchResultFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(queryPageEClass, QueryPage.class, "QueryPage", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getQueryPage_Token(), this.getUUID(), "token", null, 0, 1, QueryPage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getQueryPage_StartPosition(), ecorePackage.getEInt(), "startPosition", null, 0, 1, QueryPage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getQueryPage_Size(), ecorePackage.getEInt(), "size", null, 0, 1, QueryPage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getQueryPage_ResultSize(), ecorePackage.getEInt(), "resultSize", null, 0, 1, QueryPage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(queryPageFacadeEClass, IQueryPage.class, "QueryPageFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(itemQueryPageEClass, ItemQueryPage.class, "ItemQueryPage", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getItemQueryPage_ItemHandles(), this.getItemHandleFacade(), null, "itemHandles", null, 0, -1, ItemQueryPage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(itemQueryPageFacadeEClass, IItemQueryPage.class, "ItemQueryPageFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(dataQueryPageEClass, DataQueryPage.class, "DataQueryPage", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDataQueryPage_Rows(), ecorePackage.getEJavaObject(), "rows", null, 0, -1, DataQueryPage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(dataQueryPageFacadeEClass, IDataQueryPage.class, "DataQueryPageFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(textQueryPageEClass, TextQueryPage.class, "TextQueryPage", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTextQueryPage_ScoredResults(), this.getScored(), null, "scoredResults", null, 0, -1, TextQueryPage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(textQueryPageFacadeEClass, ITextQueryPage.class, "TextQueryPageFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEEnum(appRenameStatusEEnum, AppRenameStatus.class, "AppRenameStatus");
		addEEnumLiteral(appRenameStatusEEnum, AppRenameStatus.NOT_STARTED_LITERAL);
		addEEnumLiteral(appRenameStatusEEnum, AppRenameStatus.IN_PROGRESS_LITERAL);
		addEEnumLiteral(appRenameStatusEEnum, AppRenameStatus.READ_ONLY_LITERAL);
		addEEnumLiteral(appRenameStatusEEnum, AppRenameStatus.COMPLETED_LITERAL);
		initEEnum(pleenablementstateEEnum, PLEEnablementState.class, "PLEEnablementState");
		addEEnumLiteral(pleenablementstateEEnum, PLEEnablementState.OPT_OUT_LITERAL);
		addEEnumLiteral(pleenablementstateEEnum, PLEEnablementState.OPT_IN_FULL_LITERAL);
		addEEnumLiteral(pleenablementstateEEnum, PLEEnablementState.OPT_IN_SINGLE_STREAM_PER_COMPONENT_LITERAL);
		initEEnum(oauthsecrettypeEEnum, OAuthSecretType.class, "OAuthSecretType");
		addEEnumLiteral(oauthsecrettypeEEnum, OAuthSecretType.STRING_LITERAL);
		addEEnumLiteral(oauthsecrettypeEEnum, OAuthSecretType.RSA_SHA1_LITERAL);
		initEDataType(lineDelimiterEDataType, LineDelimiter.class, "LineDelimiter", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(uuidEDataType, UUID.class, "UUID", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(timestampEDataType, Timestamp.class, "Timestamp", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
		createTeamClassAnnotations();
		createQueryablePropertyAnnotations();
		createTeamAttributeAnnotations();
	}

	/**
	 * Initializes the annotations of the classes: each facade names the class it stands for.
	 * @generated
	 */
	protected void createTeamClassAnnotations() {
		String source = "teamClass"; //$NON-NLS-1$
		addAnnotation(auditableFacadeEClass, source, new String[] {"facadeForClass", "Auditable"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(auditableHandleFacadeEClass, source, new String[] {"facadeForClass", "AuditableHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(changeEventFacadeEClass, source, new String[] {"facadeForClass", "ChangeEvent"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(changeEventHandleFacadeEClass, source, new String[] {"facadeForClass", "ChangeEventHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(configurationAwareAuditableFacadeEClass, source, new String[] {"facadeForClass", "ConfigurationAwareAuditable"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(configurationAwareAuditableHandleFacadeEClass, source, new String[] {"facadeForClass", "ConfigurationAwareAuditableHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(configurationAwareSimpleItemHandleFacadeEClass, source, new String[] {"facadeForClass", "ConfigurationAwareSimpleItemHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contentFacadeEClass, source, new String[] {"facadeForClass", "Content"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorDetailsFacadeEClass, source, new String[] {"facadeForClass", "ContributorDetails"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorDetailsHandleFacadeEClass, source, new String[] {"facadeForClass", "ContributorDetailsHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorFacadeEClass, source, new String[] {"facadeForClass", "Contributor"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorGroupFacadeEClass, source, new String[] {"facadeForClass", "ContributorGroup"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorHandleFacadeEClass, source, new String[] {"facadeForClass", "ContributorHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorIdentityFacadeEClass, source, new String[] {"facadeForClass", "ContributorIdentity"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorRecordFacadeEClass, source, new String[] {"facadeForClass", "ContributorRecord"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorRecordHandleFacadeEClass, source, new String[] {"facadeForClass", "ContributorRecordHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(contributorUserIdFacadeEClass, source, new String[] {"facadeForClass", "ContributorUserId"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(dataQueryPageFacadeEClass, source, new String[] {"facadeForClass", "DataQueryPage"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(fetchResultFacadeEClass, source, new String[] {"facadeForClass", "FetchResult"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(helperFacadeEClass, source, new String[] {"facadeForClass", "Helper"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(itemFacadeEClass, source, new String[] {"facadeForClass", "Item"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(itemHandleFacadeEClass, source, new String[] {"facadeForClass", "ItemHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(itemQueryPageFacadeEClass, source, new String[] {"facadeForClass", "ItemQueryPage"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(managedItemFacadeEClass, source, new String[] {"facadeForClass", "ManagedItem"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(managedItemHandleFacadeEClass, source, new String[] {"facadeForClass", "ManagedItemHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(queryPageFacadeEClass, source, new String[] {"facadeForClass", "QueryPage"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(repositoryRootFacadeEClass, source, new String[] {"facadeForClass", "RepositoryRoot"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(simpleItemFacadeEClass, source, new String[] {"facadeForClass", "SimpleItem"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(simpleItemHandleFacadeEClass, source, new String[] {"facadeForClass", "SimpleItemHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(textQueryPageFacadeEClass, source, new String[] {"facadeForClass", "TextQueryPage"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(unmanagedItemFacadeEClass, source, new String[] {"facadeForClass", "UnmanagedItem"}); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Initializes the annotations of the queryable properties (those of the query models).
	 * @generated
	 */
	protected void createQueryablePropertyAnnotations() {
		String source = "queryableProperty"; //$NON-NLS-1$
		addAnnotation(getAuditable_Predecessor(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getAuditable_MergePredecessor(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getBigDecimalExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getBigDecimalExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getBooleanExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getBooleanExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_EventCategory(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_EventTitle(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_EventDescription(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_EventTime(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_Expiration(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_OwnerNamespace(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_Item(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_EventAuthor(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_EventProcessArea(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getChangeEvent_Contributors(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_ContentId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_ContentType(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_CharacterEncoding(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_ContentLength(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_RawLength(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_Checksum(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_LineDelimiterCount(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContent_DeltaPredecessor(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorDetails_Photo(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorGroup_InternalName(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorGroup_Summary(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorGroup_Description(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorGroup_Contributors(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorIdentity_Id(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorIdentity_StateId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributor_UserId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributor_Name(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributor_EmailAddress(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributor_Archived(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributor_Details(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorRecord_Name(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorRecord_EmailAddress(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorRecord_Archived(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorRecord_Details(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorRecord_UserIds(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorRecord_Identities(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getContributorUserId_UserId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getDBTableSizeDTO_Component(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getDBTableSizeDTO_TypeName(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getDBTableSizeDTO_ItemCount(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getDBTableSizeDTO_StateCount(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getDBTableSizeDTO_ContentSize(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getDataField_Name(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getDataField_FieldType(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getExternalUser_Status(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getExternalUserStatus_Valid(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getExternalUserStatus_Message(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getFetchResult_RetrievedItems(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getFetchResult_NotFoundItems(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getFetchResult_PermissionDeniedItems(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getHelper_InternalId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getIntExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getIntExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItemHandle_ItemId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItemHandle_StateId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_ContextId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_Modified(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_ModifiedBy(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_StringExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_IntExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_BooleanExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_TimestampExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_LongExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_LargeStringExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_MediumStringExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItem_BigDecimalExtensions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getItemQueryPage_ItemHandles(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getJPIMapping_Url(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getJPIMapping_Jpi(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getJPIMapping_MappingEventId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getLargeStringExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getLargeStringExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getLongExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getLongExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getMappingEvent_AppRenameStatus(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getMappingEvent_URLChanges(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getMediumStringExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getMediumStringExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getOAuthConsumerRegistration_Name(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getOAuthServiceProviderInfo_Realm(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getOAuthServiceProviderInfo_ConsumerKey(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getPackageDescription_NsURI(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getPackageDescription_JavaURI(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getPackageDescription_Version(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getQueryPage_Token(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getQueryPage_StartPosition(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getQueryPage_Size(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getQueryPage_ResultSize(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getRepositoryRoot_Name(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getRepositoryRoot_ResetRequired(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getRepositoryRoot_LicenseState(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getRepositoryRoot_Mode(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getScored_Score(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getScored_Item(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getServerDescription_PackageDescriptions(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getServerVersionRecord_VerticalId(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getServerVersionRecord_VerticalVersion(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getStringExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getStringExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getTextQueryPage_ScoredResults(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getTimestampExtensionEntry_Key(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getTimestampExtensionEntry_Value(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getURLChangeEvent_OldURL(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getURLChangeEvent_NewURL(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Initializes the annotations of the attributes.
	 * @generated
	 */
	protected void createTeamAttributeAnnotations() {
		addAnnotation(getContributor_UserId(), "teamAttribute", new String[] {"id", "true"}); //$NON-NLS-1$
	}
} //RepositoryPackageImpl
