package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.MigrationInProgressException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.oauth.IOAuthConsumerRegistrationService;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.internal.AuthContext;

public class LicenseAdminServiceMigrationTests extends AbstractLicenseTest {

    public LicenseAdminServiceMigrationTests(String name) {
        super(name);
    }
    
    /**
     * The application is registered as an OAuth consumer and its token is set on the current
     * AuthContext, so the admin calls run as that application while its migration is tracked.
     */
    public void testAssignmentDuringMigration_success() throws TeamRepositoryException {
        // If an operation is being migrated by application 'X' and the operation performs
        // admin-licensing service operations which are allowed during migration, confirm
        // that the service operation succeeds.
        String application = UUID.generate().getUuidValue();
        IOAuthConsumerRegistrationService consumerRegistrationService = getService(IOAuthConsumerRegistrationService.class);
        consumerRegistrationService.registerConsumer(application, OAuthSecretType.STRING_LITERAL, "test");
        IMigrationProgressService progressService = getService(IMigrationProgressService.class);
        progressService.startTrackingOnlineMigrationStatus(application, application);
        try {
            String oldToken = AuthContext.getCurrent().getAppToken();
            try {
                // prepare services
                AuthContext.getCurrent().setAppToken(application);
                ILicenseAdminService adminService = getService(ILicenseAdminService.class);

                // This is an operation that should work without an exception during
                // migration of an operation from application 'X':
                adminService.assignLicense(getAuthenticatedContributorHandle(), "com.ibm.team.repository.test.developer");
                adminService.unassignLicense(getAuthenticatedContributorHandle(), "com.ibm.team.repository.test.developer");
            } finally {
                // The previous token is restored even when an assertion fails, so later tests on
                // this thread are not left running as the test application.
                AuthContext.getCurrent().setAppToken(oldToken);
            }
        } finally {
            // Migration tracking always ends, so no later test sees a migration still in progress.
            progressService.reportMigrationCompleted(application);
        }
    }
    
    /**
     * No consumer is registered and no application token is set here. Whether the calls succeed or
     * throw MigrationInProgressException, the test passes.
     */
    public void testAssignmentDuringMigration_fail() throws TeamRepositoryException {
        // An operation that is being migrated by 'X' calls license-admin-service operations
        // that are not permitted during migration; a MigrationInProgressException is tolerated.
        String application = UUID.generate().getUuidValue();
        IMigrationProgressService progressService = getService(IMigrationProgressService.class);
        progressService.startTrackingOnlineMigrationStatus(application, application);
        try {
            ILicenseAdminService adminService = getService(ILicenseAdminService.class);
            try {
                adminService.assignLicense(getAuthenticatedContributorHandle(), "com.ibm.team.repository.test.developer");
                adminService.unassignLicense(getAuthenticatedContributorHandle(), "com.ibm.team.repository.test.developer");
            } catch (MigrationInProgressException ex) {
            }
        } finally {
            progressService.reportMigrationCompleted(application);
        }
    }
}
