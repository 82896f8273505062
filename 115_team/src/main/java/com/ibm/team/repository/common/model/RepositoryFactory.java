package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.model.impl.RepositoryFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface RepositoryFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	RepositoryFactory eINSTANCE = RepositoryFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>StringExtensionEntry</em>'.
	 * @generated
	 */
	StringExtensionEntry createStringExtensionEntry();

	/**
	 * Returns a new object of class '<em>IntExtensionEntry</em>'.
	 * @generated
	 */
	IntExtensionEntry createIntExtensionEntry();

	/**
	 * Returns a new object of class '<em>BooleanExtensionEntry</em>'.
	 * @generated
	 */
	BooleanExtensionEntry createBooleanExtensionEntry();

	/**
	 * Returns a new object of class '<em>TimestampExtensionEntry</em>'.
	 * @generated
	 */
	TimestampExtensionEntry createTimestampExtensionEntry();

	/**
	 * Returns a new object of class '<em>LongExtensionEntry</em>'.
	 * @generated
	 */
	LongExtensionEntry createLongExtensionEntry();

	/**
	 * Returns a new object of class '<em>LargeStringExtensionEntry</em>'.
	 * @generated
	 */
	LargeStringExtensionEntry createLargeStringExtensionEntry();

	/**
	 * Returns a new object of class '<em>MediumStringExtensionEntry</em>'.
	 * @generated
	 */
	MediumStringExtensionEntry createMediumStringExtensionEntry();

	/**
	 * Returns a new object of class '<em>BigDecimalExtensionEntry</em>'.
	 * @generated
	 */
	BigDecimalExtensionEntry createBigDecimalExtensionEntry();

	/**
	 * Returns a new object of class '<em>ContributorHandle</em>'.
	 * @generated
	 */
	ContributorHandle createContributorHandle();

	/**
	 * Returns a new object of class '<em>Contributor</em>'.
	 * @generated
	 */
	Contributor createContributor();

	/**
	 * Returns a new object of class '<em>ContributorUserId</em>'.
	 * @generated
	 */
	ContributorUserId createContributorUserId();

	/**
	 * Returns a new object of class '<em>ContributorIdentity</em>'.
	 * @generated
	 */
	ContributorIdentity createContributorIdentity();

	/**
	 * Returns a new object of class '<em>ContributorRecordHandle</em>'.
	 * @generated
	 */
	ContributorRecordHandle createContributorRecordHandle();

	/**
	 * Returns a new object of class '<em>ContributorRecord</em>'.
	 * @generated
	 */
	ContributorRecord createContributorRecord();

	/**
	 * Returns a new object of class '<em>ContributorDetailsHandle</em>'.
	 * @generated
	 */
	ContributorDetailsHandle createContributorDetailsHandle();

	/**
	 * Returns a new object of class '<em>ContributorDetails</em>'.
	 * @generated
	 */
	ContributorDetails createContributorDetails();

	/**
	 * Returns a new object of class '<em>Content</em>'.
	 * @generated
	 */
	Content createContent();

	/**
	 * Returns a new object of class '<em>ChangeEventHandle</em>'.
	 * @generated
	 */
	ChangeEventHandle createChangeEventHandle();

	/**
	 * Returns a new object of class '<em>ChangeEvent</em>'.
	 * @generated
	 */
	ChangeEvent createChangeEvent();

	/**
	 * Returns a new object of class '<em>RepositoryRootHandle</em>'.
	 * @generated
	 */
	RepositoryRootHandle createRepositoryRootHandle();

	/**
	 * Returns a new object of class '<em>RepositoryRoot</em>'.
	 * @generated
	 */
	RepositoryRoot createRepositoryRoot();

	/**
	 * Returns a new object of class '<em>ServerVersionRecordHandle</em>'.
	 * @generated
	 */
	ServerVersionRecordHandle createServerVersionRecordHandle();

	/**
	 * Returns a new object of class '<em>ServerVersionRecord</em>'.
	 * @generated
	 */
	ServerVersionRecord createServerVersionRecord();

	/**
	 * Returns a new object of class '<em>JPIMappingHandle</em>'.
	 * @generated
	 */
	JPIMappingHandle createJPIMappingHandle();

	/**
	 * Returns a new object of class '<em>JPIMapping</em>'.
	 * @generated
	 */
	JPIMapping createJPIMapping();

	/**
	 * Returns a new object of class '<em>URLChangeEvent</em>'.
	 * @generated
	 */
	URLChangeEvent createURLChangeEvent();

	/**
	 * Returns a new object of class '<em>MappingEventHandle</em>'.
	 * @generated
	 */
	MappingEventHandle createMappingEventHandle();

	/**
	 * Returns a new object of class '<em>MappingEvent</em>'.
	 * @generated
	 */
	MappingEvent createMappingEvent();

	/**
	 * Returns a new object of class '<em>ContributorGroupHandle</em>'.
	 * @generated
	 */
	ContributorGroupHandle createContributorGroupHandle();

	/**
	 * Returns a new object of class '<em>ContributorGroup</em>'.
	 * @generated
	 */
	ContributorGroup createContributorGroup();

	/**
	 * Returns a new object of class '<em>LicenseTypeHandle</em>'.
	 * @generated
	 */
	LicenseTypeHandle createLicenseTypeHandle();

	/**
	 * Returns a new object of class '<em>LicenseType</em>'.
	 * @generated
	 */
	LicenseType createLicenseType();

	/**
	 * Returns a new object of class '<em>LicenseAssignmentHandle</em>'.
	 * @generated
	 */
	LicenseAssignmentHandle createLicenseAssignmentHandle();

	/**
	 * Returns a new object of class '<em>LicenseAssignment</em>'.
	 * @generated
	 */
	LicenseAssignment createLicenseAssignment();

	/**
	 * Returns a new object of class '<em>LicenseKeyHandle</em>'.
	 * @generated
	 */
	LicenseKeyHandle createLicenseKeyHandle();

	/**
	 * Returns a new object of class '<em>LicenseKey</em>'.
	 * @generated
	 */
	LicenseKey createLicenseKey();

	/**
	 * Returns a new object of class '<em>OAuthConsumerRegistrationHandle</em>'.
	 * @generated
	 */
	OAuthConsumerRegistrationHandle createOAuthConsumerRegistrationHandle();

	/**
	 * Returns a new object of class '<em>OAuthConsumerRegistration</em>'.
	 * @generated
	 */
	OAuthConsumerRegistration createOAuthConsumerRegistration();

	/**
	 * Returns a new object of class '<em>DataField</em>'.
	 * @generated
	 */
	DataField createDataField();

	/**
	 * Returns a new object of class '<em>ExternalUserStatus</em>'.
	 * @generated
	 */
	ExternalUserStatus createExternalUserStatus();

	/**
	 * Returns a new object of class '<em>ExternalUser</em>'.
	 * @generated
	 */
	ExternalUser createExternalUser();

	/**
	 * Returns a new object of class '<em>ServerDescription</em>'.
	 * @generated
	 */
	ServerDescription createServerDescription();

	/**
	 * Returns a new object of class '<em>PackageDescription</em>'.
	 * @generated
	 */
	PackageDescription createPackageDescription();

	/**
	 * Returns a new object of class '<em>DBTableSizeDTO</em>'.
	 * @generated
	 */
	DBTableSizeDTO createDBTableSizeDTO();

	/**
	 * Returns a new object of class '<em>ExternalUsersDTO</em>'.
	 * @generated
	 */
	ExternalUsersDTO createExternalUsersDTO();

	/**
	 * Returns a new object of class '<em>FetchUserDTO</em>'.
	 * @generated
	 */
	FetchUserDTO createFetchUserDTO();

	/**
	 * Returns a new object of class '<em>UsedLicenseInfoDTO</em>'.
	 * @generated
	 */
	UsedLicenseInfoDTO createUsedLicenseInfoDTO();

	/**
	 * Returns a new object of class '<em>ExternalRegistryConfigurationDTO</em>'.
	 * @generated
	 */
	ExternalRegistryConfigurationDTO createExternalRegistryConfigurationDTO();

	/**
	 * Returns a new object of class '<em>LicenseTypeDTO</em>'.
	 * @generated
	 */
	LicenseTypeDTO createLicenseTypeDTO();

	/**
	 * Returns a new object of class '<em>OAuthServiceProviderInfo</em>'.
	 * @generated
	 */
	OAuthServiceProviderInfo createOAuthServiceProviderInfo();

	/**
	 * Returns a new object of class '<em>Scored</em>'.
	 * @generated
	 */
	Scored createScored();

	/**
	 * Returns a new object of class '<em>FetchResult</em>'.
	 * @generated
	 */
	FetchResult createFetchResult();

	/**
	 * Returns a new object of class '<em>QueryPage</em>'.
	 * @generated
	 */
	QueryPage createQueryPage();

	/**
	 * Returns a new object of class '<em>ItemQueryPage</em>'.
	 * @generated
	 */
	ItemQueryPage createItemQueryPage();

	/**
	 * Returns a new object of class '<em>DataQueryPage</em>'.
	 * @generated
	 */
	DataQueryPage createDataQueryPage();

	/**
	 * Returns a new object of class '<em>TextQueryPage</em>'.
	 * @generated
	 */
	TextQueryPage createTextQueryPage();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	RepositoryPackage getRepositoryPackage();
} //RepositoryFactory
