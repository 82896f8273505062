/*
 * Gathers the repository server tests into one JUnit 3 suite that runs them in the order they are
 * added. The constructor fills the suite, mixing whole test classes, prebuilt sub-suites and JUnit
 * 4 classes wrapped in adapters. suite() then wraps that content in two decorators. Running the
 * constructor alone gives the undecorated content; test runners and AutomatedAllServerTests go
 * through suite().
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.links.service.test.AllLinksServiceTests;
import com.ibm.team.repository.common.serialize.tests.AllSerializeTests;
import com.ibm.team.repository.common.tests.utils.DetectNoisyTests;
import com.ibm.team.repository.service.db.provider.tests.DbProviderTestSuite;
import com.ibm.team.repository.service.tests.acl.EndToEndCopy;
import com.ibm.team.repository.service.tests.annotation.AnnotatedServiceTest;
import com.ibm.team.repository.service.tests.api.AdminRestServiceTest;
import com.ibm.team.repository.service.tests.api.AllAPITests;
import com.ibm.team.repository.service.tests.content.ContentAccessTests;
import com.ibm.team.repository.service.tests.cua.UserServerDiscoveryTest;
import com.ibm.team.repository.service.tests.diagnostic.AllDiagnosticTests;
import com.ibm.team.repository.service.tests.eTagProvider.ETagProviderTests;
import com.ibm.team.repository.service.tests.generic.GenericTestSuite2;
import com.ibm.team.repository.service.tests.globalconfigurationcache.GlobalConfigurationCacheServiceTests;
import com.ibm.team.repository.service.tests.internal.AllInternalTests;
import com.ibm.team.repository.service.tests.internal.CSRFFilterTests;
import com.ibm.team.repository.service.tests.internal.ExternalUserRegistryInfoRestServiceTests;
import com.ibm.team.repository.service.tests.internal.InMemoryFriendsServiceTests;
import com.ibm.team.repository.service.tests.internal.MailerServiceTests;
import com.ibm.team.repository.service.tests.internal.TopLevelServerTestSuiteDecorator;
import com.ibm.team.repository.service.tests.internal.activate.ActivationTests;
import com.ibm.team.repository.service.tests.internal.cache.AllCacheTests;
import com.ibm.team.repository.service.tests.internal.dataaccess.QueryFetchRowsTest;
import com.ibm.team.repository.service.tests.internal.dataaccess.write2.AllDataaccessWriteTests;
import com.ibm.team.repository.service.tests.internal.dependencies.DependencyStartTests;
import com.ibm.team.repository.service.tests.internal.diagnostic.AllDiagnosticTests2;
import com.ibm.team.repository.service.tests.internal.monitoring.ServiceExecutionMonitorRegistryTest;
import com.ibm.team.repository.service.tests.internal.oauth.InMemoryOauthConsumerRegistrationServiceTests;
import com.ibm.team.repository.service.tests.internal.oauth.OAuthConsumerRegistrationServiceTests;
import com.ibm.team.repository.service.tests.internal.repair.AllRepairTests;
import com.ibm.team.repository.service.tests.license.AllLicenseTests;
import com.ibm.team.repository.service.tests.mapping.AllMappingTests;
import com.ibm.team.repository.service.tests.migration.AllMigrationTests;
import com.ibm.team.repository.service.tests.nls.ClientMessagesTests;
import com.ibm.team.repository.service.tests.opensocial.gadgetprovider.AllOpenSocialTests;
import com.ibm.team.repository.service.tests.query.AllQueryTests;
import com.ibm.team.repository.service.tests.registry.ClientLocalizingExtensionRegistryTests;
import com.ibm.team.repository.service.tests.registry.PendingWorkQueueTests;
import com.ibm.team.repository.service.tests.repodebug.AllRepoDebugTests;
import com.ibm.team.repository.service.tests.sampler.TestRepositoryMicroBenchmarks;
import com.ibm.team.repository.service.tests.servermsg.AllServerMessageTests;
import com.ibm.team.repository.service.tests.signature.SignatureVerifierTest;
import com.ibm.team.repository.service.tests.vvc.AllLocalVersioningTests;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Suite of the server tests.
 */
public class AllServerTests extends TestSuite {
    
    /**
     * A TestSuite runs its children in insertion order, so moving a line changes when that group
     * runs relative to the others. This matters where groups share the database, for example the
     * index rebuild added further down. A subclass can append more suites after this constructor
     * has run.
     */
    public AllServerTests() {
        // addTestSuite takes a test class and builds a suite from its public test methods by
        // reflection. addTest takes a Test that already exists, such as the result of a static
        // suite() or a suite object built by its constructor.
        addTestSuite(AnnotatedServiceTest.class);
        
        addTestSuite(ClientMessagesTests.class);
        addTestSuite(TestJDBCConnectionPool.class);
        addTestSuite(TestAbstractPool.class);        
        addTestSuite(TestTeamContributors.class);
        addTestSuite(ContributorRestServiceTest.class);
        addTestSuite(AdminRestServiceTest.class);
        addTestSuite(TestContentCreateAndDelete.class);
        
        addTestSuite(DependencyStartTests.class);
        addTest(AllMappingTests.suite());
        addTest(DbProviderTestSuite.suite());
        addTest(AllQueryTests.suite());
        addTestSuite(TestDissolve.class);
        addTestSuite(EndToEndCopy.class);
        addTestSuite(CacheImmutableItemTest.class);
        addTestSuite( ObjectSizerTest.class );
        addTestSuite(TestNestedHelperLists.class);
        
        // These aggregates are built by their constructors rather than a static suite() method, so
        // they are added as new instances.
        addTest(new AllInternalTests());
        addTestSuite(ActivationTests.class);
        addTest(new AllCacheTests());
        addTestSuite(MailerServiceTests.class);
        addTest(new AllLicenseTests());
        addTestSuite(QueryFetchRowsTest.class);
        addTest(AllDataaccessWriteTests.suite());
        addTest(AllDiagnosticTests.suite());
        addTestSuite(ServiceExecutionMonitorRegistryTest.class);
        addTest(AllSerializeTests.suite());
        addTestSuite(TestRepositoryMicroBenchmarks.class);
        addTest(new AllLinksServiceTests());
        addTestSuite(XDeltaTest.class);
        addTest(AllRepairTests.suite());
        addTest(AllAPITests.suite());
        addTest(GenericTestSuite2.suite());
        addTest(RawMediatorTestSuite.suite());
        addTest(AllMigrationTests.suite());
        
        // The index rebuild suite runs here, in the middle of the sequence. Tests added before it
        // see the indexes as they were, and tests added after it see the rebuilt ones.
        addTest(MayFailServerTests.suite());
        addTestSuite(ClientLocalizingExtensionRegistryTests.class);
        addTestSuite(PendingWorkQueueTests.class);
        addTest(AllTestsRebuildIndexes.suite());
        addTestSuite(TransportMediaTests.class);
        addTestSuite(ConnectionWrapperTest.class);
        addTestSuite(SignatureVerifierTest.class);
        addTestSuite(PermissionServiceTest.class);
 
        addTest(AllDiagnosticTests2.suite());
        addTestSuite(VersionStringComparatorTest.class);
        addTestSuite(UserServerDiscoveryTest.class);
        addTest(ExternalUserRegistryServiceTest.suite());
        addTestSuite(OAuthConsumerRegistrationServiceTests.class);
        addTestSuite(ContentAccessTests.class);
        addTestSuite(DistributedOperationServiceTest.class);
        addTestSuite(InMemoryOauthConsumerRegistrationServiceTests.class);
        addTestSuite(InMemoryFriendsServiceTests.class);
        addTestSuite(ETagProviderTests.class);
        addTestSuite(ItemValidatorServiceTests.class);
        // These two classes are added through JUnit4TestAdapter, which wraps a JUnit 4 test class
        // so that a JUnit 3 TestSuite can run it. addTestSuite would not find their tests.
        addTest( new JUnit4TestAdapter( AllServerMessageTests.class ) );
        addTest( new JUnit4TestAdapter( AllRepoDebugTests.class ) );
        addTestSuite(CSRFFilterTests.class);
        addTestSuite(ExternalUserRegistryInfoRestServiceTests.class);
        addTestSuite(GuestAccessServiceTests.class);
        
        addTestSuite(TimeZoneUtilsTestCase.class);
            
        // VVC tests
        addTest(AllLocalVersioningTests.suite());
        addTestSuite(GlobalConfigurationCacheServiceTests.class);
        addTest(AllOpenSocialTests.suite());
    }
        
    /**
     * Builds the suite and wraps it twice, so the decorator applied last is the outermost and runs
     * around everything else.
     */
    public static Test suite() {
    Test t = new AllServerTests();
    // Wraps the whole suite in DetectNoisyTests, passing false as its second argument.
    t = new DetectNoisyTests( t, false );
    // TopLevelServerTestSuiteDecorator.decorateTest gets the already wrapped suite, so its setup
    // runs before, and its teardown after, the noisy-test wrapper.
    t = TopLevelServerTestSuiteDecorator.decorateTest(t);
    return t;
    }

}
