package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.BigDecimalExtensionEntry;
import com.ibm.team.repository.common.model.BooleanExtensionEntry;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.ChangeEventHandle;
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
import com.ibm.team.repository.common.model.IntExtensionEntry;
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
import com.ibm.team.repository.common.model.StringExtensionEntry;
import com.ibm.team.repository.common.model.TextQueryPage;
import com.ibm.team.repository.common.model.TimestampExtensionEntry;
import com.ibm.team.repository.common.model.URLChangeEvent;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import java.sql.Timestamp;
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
public class RepositoryFactoryImpl extends EFactoryImpl implements RepositoryFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static RepositoryFactory init() {
		try {
			RepositoryFactory theRepositoryFactory = (RepositoryFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.repository"); //$NON-NLS-1$
			if (theRepositoryFactory != null) {
				return theRepositoryFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new RepositoryFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public RepositoryFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case RepositoryPackage.STRING_EXTENSION_ENTRY: return (EObject)createStringExtensionEntry();
			case RepositoryPackage.INT_EXTENSION_ENTRY: return (EObject)createIntExtensionEntry();
			case RepositoryPackage.BOOLEAN_EXTENSION_ENTRY: return (EObject)createBooleanExtensionEntry();
			case RepositoryPackage.TIMESTAMP_EXTENSION_ENTRY: return (EObject)createTimestampExtensionEntry();
			case RepositoryPackage.LONG_EXTENSION_ENTRY: return (EObject)createLongExtensionEntry();
			case RepositoryPackage.LARGE_STRING_EXTENSION_ENTRY: return (EObject)createLargeStringExtensionEntry();
			case RepositoryPackage.MEDIUM_STRING_EXTENSION_ENTRY: return (EObject)createMediumStringExtensionEntry();
			case RepositoryPackage.BIG_DECIMAL_EXTENSION_ENTRY: return (EObject)createBigDecimalExtensionEntry();
			case RepositoryPackage.CONTRIBUTOR_HANDLE: return (EObject)createContributorHandle();
			case RepositoryPackage.CONTRIBUTOR: return (EObject)createContributor();
			case RepositoryPackage.CONTRIBUTOR_USER_ID: return (EObject)createContributorUserId();
			case RepositoryPackage.CONTRIBUTOR_IDENTITY: return (EObject)createContributorIdentity();
			case RepositoryPackage.CONTRIBUTOR_RECORD_HANDLE: return (EObject)createContributorRecordHandle();
			case RepositoryPackage.CONTRIBUTOR_RECORD: return (EObject)createContributorRecord();
			case RepositoryPackage.CONTRIBUTOR_DETAILS_HANDLE: return (EObject)createContributorDetailsHandle();
			case RepositoryPackage.CONTRIBUTOR_DETAILS: return (EObject)createContributorDetails();
			case RepositoryPackage.CONTENT: return (EObject)createContent();
			case RepositoryPackage.CHANGE_EVENT_HANDLE: return (EObject)createChangeEventHandle();
			case RepositoryPackage.CHANGE_EVENT: return (EObject)createChangeEvent();
			case RepositoryPackage.REPOSITORY_ROOT_HANDLE: return (EObject)createRepositoryRootHandle();
			case RepositoryPackage.REPOSITORY_ROOT: return (EObject)createRepositoryRoot();
			case RepositoryPackage.SERVER_VERSION_RECORD_HANDLE: return (EObject)createServerVersionRecordHandle();
			case RepositoryPackage.SERVER_VERSION_RECORD: return (EObject)createServerVersionRecord();
			case RepositoryPackage.JPI_MAPPING_HANDLE: return (EObject)createJPIMappingHandle();
			case RepositoryPackage.JPI_MAPPING: return (EObject)createJPIMapping();
			case RepositoryPackage.URL_CHANGE_EVENT: return (EObject)createURLChangeEvent();
			case RepositoryPackage.MAPPING_EVENT_HANDLE: return (EObject)createMappingEventHandle();
			case RepositoryPackage.MAPPING_EVENT: return (EObject)createMappingEvent();
			case RepositoryPackage.CONTRIBUTOR_GROUP_HANDLE: return (EObject)createContributorGroupHandle();
			case RepositoryPackage.CONTRIBUTOR_GROUP: return (EObject)createContributorGroup();
			case RepositoryPackage.LICENSE_TYPE_HANDLE: return (EObject)createLicenseTypeHandle();
			case RepositoryPackage.LICENSE_TYPE: return (EObject)createLicenseType();
			case RepositoryPackage.LICENSE_ASSIGNMENT_HANDLE: return (EObject)createLicenseAssignmentHandle();
			case RepositoryPackage.LICENSE_ASSIGNMENT: return (EObject)createLicenseAssignment();
			case RepositoryPackage.LICENSE_KEY_HANDLE: return (EObject)createLicenseKeyHandle();
			case RepositoryPackage.LICENSE_KEY: return (EObject)createLicenseKey();
			case RepositoryPackage.O_AUTH_CONSUMER_REGISTRATION_HANDLE: return (EObject)createOAuthConsumerRegistrationHandle();
			case RepositoryPackage.O_AUTH_CONSUMER_REGISTRATION: return (EObject)createOAuthConsumerRegistration();
			case RepositoryPackage.DATA_FIELD: return (EObject)createDataField();
			case RepositoryPackage.EXTERNAL_USER_STATUS: return (EObject)createExternalUserStatus();
			case RepositoryPackage.EXTERNAL_USER: return (EObject)createExternalUser();
			case RepositoryPackage.SERVER_DESCRIPTION: return (EObject)createServerDescription();
			case RepositoryPackage.PACKAGE_DESCRIPTION: return (EObject)createPackageDescription();
			case RepositoryPackage.DB_TABLE_SIZE_DTO: return (EObject)createDBTableSizeDTO();
			case RepositoryPackage.EXTERNAL_USERS_DTO: return (EObject)createExternalUsersDTO();
			case RepositoryPackage.FETCH_USER_DTO: return (EObject)createFetchUserDTO();
			case RepositoryPackage.USED_LICENSE_INFO_DTO: return (EObject)createUsedLicenseInfoDTO();
			case RepositoryPackage.EXTERNAL_REGISTRY_CONFIGURATION_DTO: return (EObject)createExternalRegistryConfigurationDTO();
			case RepositoryPackage.LICENSE_TYPE_DTO: return (EObject)createLicenseTypeDTO();
			case RepositoryPackage.O_AUTH_SERVICE_PROVIDER_INFO: return (EObject)createOAuthServiceProviderInfo();
			case RepositoryPackage.SCORED: return (EObject)createScored();
			case RepositoryPackage.FETCH_RESULT: return (EObject)createFetchResult();
			case RepositoryPackage.QUERY_PAGE: return (EObject)createQueryPage();
			case RepositoryPackage.ITEM_QUERY_PAGE: return (EObject)createItemQueryPage();
			case RepositoryPackage.DATA_QUERY_PAGE: return (EObject)createDataQueryPage();
			case RepositoryPackage.TEXT_QUERY_PAGE: return (EObject)createTextQueryPage();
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
			case RepositoryPackage.APP_RENAME_STATUS:
				return createAppRenameStatusFromString(eDataType, initialValue);
			case RepositoryPackage.PLE_ENABLEMENT_STATE:
				return createPLEEnablementStateFromString(eDataType, initialValue);
			case RepositoryPackage.O_AUTH_SECRET_TYPE:
				return createOAuthSecretTypeFromString(eDataType, initialValue);
			case RepositoryPackage.LINE_DELIMITER:
				return createLineDelimiterFromString(eDataType, initialValue);
			case RepositoryPackage.UUID:
				return createUUIDFromString(eDataType, initialValue);
			case RepositoryPackage.TIMESTAMP:
				return createTimestampFromString(eDataType, initialValue);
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
			case RepositoryPackage.APP_RENAME_STATUS:
				return convertAppRenameStatusToString(eDataType, instanceValue);
			case RepositoryPackage.PLE_ENABLEMENT_STATE:
				return convertPLEEnablementStateToString(eDataType, instanceValue);
			case RepositoryPackage.O_AUTH_SECRET_TYPE:
				return convertOAuthSecretTypeToString(eDataType, instanceValue);
			case RepositoryPackage.LINE_DELIMITER:
				return convertLineDelimiterToString(eDataType, instanceValue);
			case RepositoryPackage.UUID:
				return convertUUIDToString(eDataType, instanceValue);
			case RepositoryPackage.TIMESTAMP:
				return convertTimestampToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public StringExtensionEntry createStringExtensionEntry() {
		StringExtensionEntryImpl stringExtensionEntry = new StringExtensionEntryImpl();
		return stringExtensionEntry;
	}

	/**
	 * @generated
	 */
	public IntExtensionEntry createIntExtensionEntry() {
		IntExtensionEntryImpl intExtensionEntry = new IntExtensionEntryImpl();
		return intExtensionEntry;
	}

	/**
	 * @generated
	 */
	public BooleanExtensionEntry createBooleanExtensionEntry() {
		BooleanExtensionEntryImpl booleanExtensionEntry = new BooleanExtensionEntryImpl();
		return booleanExtensionEntry;
	}

	/**
	 * @generated
	 */
	public TimestampExtensionEntry createTimestampExtensionEntry() {
		TimestampExtensionEntryImpl timestampExtensionEntry = new TimestampExtensionEntryImpl();
		return timestampExtensionEntry;
	}

	/**
	 * @generated
	 */
	public LongExtensionEntry createLongExtensionEntry() {
		LongExtensionEntryImpl longExtensionEntry = new LongExtensionEntryImpl();
		return longExtensionEntry;
	}

	/**
	 * @generated
	 */
	public LargeStringExtensionEntry createLargeStringExtensionEntry() {
		LargeStringExtensionEntryImpl largeStringExtensionEntry = new LargeStringExtensionEntryImpl();
		return largeStringExtensionEntry;
	}

	/**
	 * @generated
	 */
	public MediumStringExtensionEntry createMediumStringExtensionEntry() {
		MediumStringExtensionEntryImpl mediumStringExtensionEntry = new MediumStringExtensionEntryImpl();
		return mediumStringExtensionEntry;
	}

	/**
	 * @generated
	 */
	public BigDecimalExtensionEntry createBigDecimalExtensionEntry() {
		BigDecimalExtensionEntryImpl bigDecimalExtensionEntry = new BigDecimalExtensionEntryImpl();
		return bigDecimalExtensionEntry;
	}

	/**
	 * @generated
	 */
	public ContributorHandle createContributorHandle() {
		ContributorHandleImpl contributorHandle = new ContributorHandleImpl();
		return contributorHandle;
	}

	/**
	 * @generated
	 */
	public Contributor createContributor() {
		ContributorImpl contributor = new ContributorImpl();
		return contributor;
	}

	/**
	 * @generated
	 */
	public ContributorUserId createContributorUserId() {
		ContributorUserIdImpl contributorUserId = new ContributorUserIdImpl();
		return contributorUserId;
	}

	/**
	 * @generated
	 */
	public ContributorIdentity createContributorIdentity() {
		ContributorIdentityImpl contributorIdentity = new ContributorIdentityImpl();
		return contributorIdentity;
	}

	/**
	 * @generated
	 */
	public ContributorRecordHandle createContributorRecordHandle() {
		ContributorRecordHandleImpl contributorRecordHandle = new ContributorRecordHandleImpl();
		return contributorRecordHandle;
	}

	/**
	 * @generated
	 */
	public ContributorRecord createContributorRecord() {
		ContributorRecordImpl contributorRecord = new ContributorRecordImpl();
		return contributorRecord;
	}

	/**
	 * @generated
	 */
	public ContributorDetailsHandle createContributorDetailsHandle() {
		ContributorDetailsHandleImpl contributorDetailsHandle = new ContributorDetailsHandleImpl();
		return contributorDetailsHandle;
	}

	/**
	 * @generated
	 */
	public ContributorDetails createContributorDetails() {
		ContributorDetailsImpl contributorDetails = new ContributorDetailsImpl();
		return contributorDetails;
	}

	/**
	 * @generated
	 */
	public Content createContent() {
		ContentImpl content = new ContentImpl();
		return content;
	}

	/**
	 * @generated
	 */
	public ChangeEventHandle createChangeEventHandle() {
		ChangeEventHandleImpl changeEventHandle = new ChangeEventHandleImpl();
		return changeEventHandle;
	}

	/**
	 * @generated
	 */
	public ChangeEvent createChangeEvent() {
		ChangeEventImpl changeEvent = new ChangeEventImpl();
		return changeEvent;
	}

	/**
	 * @generated
	 */
	public RepositoryRootHandle createRepositoryRootHandle() {
		RepositoryRootHandleImpl repositoryRootHandle = new RepositoryRootHandleImpl();
		return repositoryRootHandle;
	}

	/**
	 * @generated
	 */
	public RepositoryRoot createRepositoryRoot() {
		RepositoryRootImpl repositoryRoot = new RepositoryRootImpl();
		return repositoryRoot;
	}

	/**
	 * @generated
	 */
	public ServerVersionRecordHandle createServerVersionRecordHandle() {
		ServerVersionRecordHandleImpl serverVersionRecordHandle = new ServerVersionRecordHandleImpl();
		return serverVersionRecordHandle;
	}

	/**
	 * @generated
	 */
	public ServerVersionRecord createServerVersionRecord() {
		ServerVersionRecordImpl serverVersionRecord = new ServerVersionRecordImpl();
		return serverVersionRecord;
	}

	/**
	 * @generated
	 */
	public JPIMappingHandle createJPIMappingHandle() {
		JPIMappingHandleImpl jPIMappingHandle = new JPIMappingHandleImpl();
		return jPIMappingHandle;
	}

	/**
	 * @generated
	 */
	public JPIMapping createJPIMapping() {
		JPIMappingImpl jPIMapping = new JPIMappingImpl();
		return jPIMapping;
	}

	/**
	 * @generated
	 */
	public URLChangeEvent createURLChangeEvent() {
		URLChangeEventImpl uRLChangeEvent = new URLChangeEventImpl();
		return uRLChangeEvent;
	}

	/**
	 * @generated
	 */
	public MappingEventHandle createMappingEventHandle() {
		MappingEventHandleImpl mappingEventHandle = new MappingEventHandleImpl();
		return mappingEventHandle;
	}

	/**
	 * @generated
	 */
	public MappingEvent createMappingEvent() {
		MappingEventImpl mappingEvent = new MappingEventImpl();
		return mappingEvent;
	}

	/**
	 * @generated
	 */
	public ContributorGroupHandle createContributorGroupHandle() {
		ContributorGroupHandleImpl contributorGroupHandle = new ContributorGroupHandleImpl();
		return contributorGroupHandle;
	}

	/**
	 * @generated
	 */
	public ContributorGroup createContributorGroup() {
		ContributorGroupImpl contributorGroup = new ContributorGroupImpl();
		return contributorGroup;
	}

	/**
	 * @generated
	 */
	public LicenseTypeHandle createLicenseTypeHandle() {
		LicenseTypeHandleImpl licenseTypeHandle = new LicenseTypeHandleImpl();
		return licenseTypeHandle;
	}

	/**
	 * @generated
	 */
	public LicenseType createLicenseType() {
		LicenseTypeImpl licenseType = new LicenseTypeImpl();
		return licenseType;
	}

	/**
	 * @generated
	 */
	public LicenseAssignmentHandle createLicenseAssignmentHandle() {
		LicenseAssignmentHandleImpl licenseAssignmentHandle = new LicenseAssignmentHandleImpl();
		return licenseAssignmentHandle;
	}

	/**
	 * @generated
	 */
	public LicenseAssignment createLicenseAssignment() {
		LicenseAssignmentImpl licenseAssignment = new LicenseAssignmentImpl();
		return licenseAssignment;
	}

	/**
	 * @generated
	 */
	public LicenseKeyHandle createLicenseKeyHandle() {
		LicenseKeyHandleImpl licenseKeyHandle = new LicenseKeyHandleImpl();
		return licenseKeyHandle;
	}

	/**
	 * @generated
	 */
	public LicenseKey createLicenseKey() {
		LicenseKeyImpl licenseKey = new LicenseKeyImpl();
		return licenseKey;
	}

	/**
	 * @generated
	 */
	public OAuthConsumerRegistrationHandle createOAuthConsumerRegistrationHandle() {
		OAuthConsumerRegistrationHandleImpl oAuthConsumerRegistrationHandle = new OAuthConsumerRegistrationHandleImpl();
		return oAuthConsumerRegistrationHandle;
	}

	/**
	 * @generated
	 */
	public OAuthConsumerRegistration createOAuthConsumerRegistration() {
		OAuthConsumerRegistrationImpl oAuthConsumerRegistration = new OAuthConsumerRegistrationImpl();
		return oAuthConsumerRegistration;
	}

	/**
	 * @generated
	 */
	public DataField createDataField() {
		DataFieldImpl dataField = new DataFieldImpl();
		return dataField;
	}

	/**
	 * @generated
	 */
	public ExternalUserStatus createExternalUserStatus() {
		ExternalUserStatusImpl externalUserStatus = new ExternalUserStatusImpl();
		return externalUserStatus;
	}

	/**
	 * @generated
	 */
	public ExternalUser createExternalUser() {
		ExternalUserImpl externalUser = new ExternalUserImpl();
		return externalUser;
	}

	/**
	 * @generated
	 */
	public ServerDescription createServerDescription() {
		ServerDescriptionImpl serverDescription = new ServerDescriptionImpl();
		return serverDescription;
	}

	/**
	 * @generated
	 */
	public PackageDescription createPackageDescription() {
		PackageDescriptionImpl packageDescription = new PackageDescriptionImpl();
		return packageDescription;
	}

	/**
	 * @generated
	 */
	public DBTableSizeDTO createDBTableSizeDTO() {
		DBTableSizeDTOImpl dBTableSizeDTO = new DBTableSizeDTOImpl();
		return dBTableSizeDTO;
	}

	/**
	 * @generated
	 */
	public ExternalUsersDTO createExternalUsersDTO() {
		ExternalUsersDTOImpl externalUsersDTO = new ExternalUsersDTOImpl();
		return externalUsersDTO;
	}

	/**
	 * @generated
	 */
	public FetchUserDTO createFetchUserDTO() {
		FetchUserDTOImpl fetchUserDTO = new FetchUserDTOImpl();
		return fetchUserDTO;
	}

	/**
	 * @generated
	 */
	public UsedLicenseInfoDTO createUsedLicenseInfoDTO() {
		UsedLicenseInfoDTOImpl usedLicenseInfoDTO = new UsedLicenseInfoDTOImpl();
		return usedLicenseInfoDTO;
	}

	/**
	 * @generated
	 */
	public ExternalRegistryConfigurationDTO createExternalRegistryConfigurationDTO() {
		ExternalRegistryConfigurationDTOImpl externalRegistryConfigurationDTO = new ExternalRegistryConfigurationDTOImpl();
		return externalRegistryConfigurationDTO;
	}

	/**
	 * @generated
	 */
	public LicenseTypeDTO createLicenseTypeDTO() {
		LicenseTypeDTOImpl licenseTypeDTO = new LicenseTypeDTOImpl();
		return licenseTypeDTO;
	}

	/**
	 * @generated
	 */
	public OAuthServiceProviderInfo createOAuthServiceProviderInfo() {
		OAuthServiceProviderInfoImpl oAuthServiceProviderInfo = new OAuthServiceProviderInfoImpl();
		return oAuthServiceProviderInfo;
	}

	/**
	 * @generated
	 */
	public Scored createScored() {
		ScoredImpl scored = new ScoredImpl();
		return scored;
	}

	/**
	 * @generated
	 */
	public FetchResult createFetchResult() {
		FetchResultImpl fetchResult = new FetchResultImpl();
		return fetchResult;
	}

	/**
	 * @generated
	 */
	public QueryPage createQueryPage() {
		QueryPageImpl queryPage = new QueryPageImpl();
		return queryPage;
	}

	/**
	 * @generated
	 */
	public ItemQueryPage createItemQueryPage() {
		ItemQueryPageImpl itemQueryPage = new ItemQueryPageImpl();
		return itemQueryPage;
	}

	/**
	 * @generated
	 */
	public DataQueryPage createDataQueryPage() {
		DataQueryPageImpl dataQueryPage = new DataQueryPageImpl();
		return dataQueryPage;
	}

	/**
	 * @generated
	 */
	public TextQueryPage createTextQueryPage() {
		TextQueryPageImpl textQueryPage = new TextQueryPageImpl();
		return textQueryPage;
	}

	/**
	 * @generated
	 */
	public AppRenameStatus createAppRenameStatusFromString(EDataType eDataType, String initialValue) {
		AppRenameStatus result = AppRenameStatus.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertAppRenameStatusToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public PLEEnablementState createPLEEnablementStateFromString(EDataType eDataType, String initialValue) {
		PLEEnablementState result = PLEEnablementState.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertPLEEnablementStateToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public OAuthSecretType createOAuthSecretTypeFromString(EDataType eDataType, String initialValue) {
		OAuthSecretType result = OAuthSecretType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertOAuthSecretTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public LineDelimiter createLineDelimiterFromString(EDataType eDataType, String initialValue) {
		return initialValue == null ? null : LineDelimiter.valueOf(initialValue);
	}

	/**
	 * @generated
	 */
	public String convertLineDelimiterToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : ((LineDelimiter)instanceValue).name();
	}

	/**
	 * @generated
	 */
	public UUID createUUIDFromString(EDataType eDataType, String initialValue) {
		return initialValue == null ? null : UUID.valueOf(initialValue);
	}

	/**
	 * @generated
	 */
	public String convertUUIDToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : ((UUID)instanceValue).getUuidValue();
	}

	/**
	 * @generated
	 */
	public Timestamp createTimestampFromString(EDataType eDataType, String initialValue) {
		return initialValue == null ? null : new Timestamp(Long.parseLong(initialValue));
	}

	/**
	 * @generated
	 */
	public String convertTimestampToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : Long.toString(((Timestamp)instanceValue).getTime());
	}

	/**
	 * @generated
	 */
	public RepositoryPackage getRepositoryPackage() {
		return (RepositoryPackage)getEPackage();
	}
} //RepositoryFactoryImpl
