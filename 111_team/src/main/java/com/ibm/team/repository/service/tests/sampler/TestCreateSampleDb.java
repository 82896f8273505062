/*
 * Assembles the sample-database run: create the database, fill it through every component sampler,
 * then run the repository verifiers.
 */
package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.internal.AsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.tests.AllTestsCreateDB;
import com.ibm.team.repository.service.tests.verifier.TestRepositoryVerifiers;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestCreateSampleDb extends TestCase
{
    public static TestSuite suite()
    {
        TestSuite suite = new TestSuite();
        // Called while the suite is still being built, so the scheduler setting is applied before
        // any of the tests added below run.
        disableAsyncTasks();
        suite.addTest( AllTestsCreateDB.suite() );
        // Samplers run after database creation and before the verifiers check the result.
        suite.addTest( TestComponentSamplers.suite() );
        suite.addTestSuite( TestRepositoryVerifiers.class );
        return suite;
    }

    /**
     * Sets scheduler.migration.mode.enabled to true in the AsynchronousTaskSchedulerService
     * configuration by adding it to a configuration update and applying that update.
     */
    private static void disableAsyncTasks()
    {
        OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update = manager.createConfigurationUpdate( false );
        ServiceConfiguration config = manager.getServiceConfigurationForImplementation( AsynchronousTaskSchedulerService.class.getName() );
        config.addUpdate( update, "scheduler.migration.mode.enabled", Boolean.TRUE.toString() );
        try
        {
            update.apply();
        }
        catch ( TeamRepositoryException e )
        {
        }
    }

}
