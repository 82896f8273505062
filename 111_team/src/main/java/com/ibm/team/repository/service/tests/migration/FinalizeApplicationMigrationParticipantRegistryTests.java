/*
 * Asks the singleton registry of finalize-application migration participants for its list and
 * asserts that a list comes back, run as a remote service test case.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.migration.finalize.IFinalizeApplicationMigrationParticipant;
import com.ibm.team.repository.migration.internal.util.FinalizeHybridApplicationMigrationHandlerRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.List;

@Secure
public class FinalizeApplicationMigrationParticipantRegistryTests extends AbstractRemoteServiceTestCase {

    /**
     * The no-argument constructor creates the test without a name; the other passes the test name
     * on to the superclass.
     */
    public FinalizeApplicationMigrationParticipantRegistryTests() {}

    /*
     * @param name of the test to instantiate
     */
    public FinalizeApplicationMigrationParticipantRegistryTests(String name) {
        super(name);
    }

    /**
     * Only a null result fails; an empty participant list still passes, so this does not check
     * that any participant is registered.
     */
    public void testFinalizeApplicationMigrationParticipants() throws Exception {
        List<IFinalizeApplicationMigrationParticipant> migrationParticipants = FinalizeHybridApplicationMigrationHandlerRegistry.INSTANCE
                .getFinalizeApplicationMigrationParticipants();
        
        /*
         * Verifies that the registry of finalize application migration participants has been loaded.
         */
        assertNotNull(migrationParticipants);
    }
}
