/*
 * Gathers the internal-implementation test classes into one JUnit 3 suite. The constructor
 * registers each class with addTestSuite, which builds a suite from that class's test methods, and
 * nests the feed tests through AllFeedTests.suite(). The static suite() method is what a runner
 * calls to get the whole set. Tests run in the order they are registered here.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.tests.internal.db.jdbcwrappers.errlog.AbstractErrLogWrapperTest;
import com.ibm.team.repository.service.tests.internal.extensionservices.ExtensionServiceTest;
import com.ibm.team.repository.service.tests.internal.feed.AllFeedTests;
import com.ibm.team.repository.service.tests.internal.oauth.OAuthConsumerServerRenameTest;
import com.ibm.team.repository.service.tests.internal.oauth.OAuthImplicitKeyServiceTest;
import com.ibm.team.repository.service.tests.internal.oauth.OAuthRestServiceTest;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllInternalTests extends TestSuite {
	public AllInternalTests() {
		// Internal implementation class tests
		addTestSuite(IRepositoryDataMediatorTest.class);
		addTestSuite(RepositoryTransactionContextTest.class);
		// This class and the OAuth test classes come from sub-packages, so they are imported; the
		// other classes are in this package.
		addTestSuite(AbstractErrLogWrapperTest.class);
		
		addTestSuite(StringLengthValidationTests.class);
		addTestSuite(TestExtensionServiceTesting.class);
		
		// REST service implementation class tests
		addTestSuite(ServerConfigurationRestServiceTest.class);
		addTestSuite(ServerStatusRestServiceTest.class);

		addTestSuite(ServiceConfigurationUpdateTests.class);
		
		addTestSuite(InternalTransactionServiceTests.class);
		addTestSuite(RepositoryCrudServiceTests.class);
		
		addTestSuite(IContextManagerServiceTest.class);
		addTestSuite(CompositeContextTests.class);
		addTestSuite(ScrubberUtilsTest.class);
		
		addTestSuite(DatabaseCreationServiceTest.class);

		// Memory Caches
		addTestSuite(TransactionalStateCacheTest.class);
		addTestSuite(TransactionalCurrentCacheTest.class);

		addTestSuite(WeakLinearHashSetTest.class);
		
		// REST service implementation class tests
		addTestSuite(OAuthRestServiceTest.class);
		addTestSuite(OAuthImplicitKeyServiceTest.class);
		
		addTestSuite(ContributorCacheTests.class);
		addTestSuite(ContributorRecordParserTest.class);
		
		addTestSuite(ServerIdentityRestServiceTest.class);
		
		addTestSuite(VersionCompatibilityRestServiceTest.class);
		
		addTestSuite(RoleAssertingServiceTest.class);
		
		addTestSuite(ExtensionServiceTest.class);
		
		addTestSuite(CompositeContextConcurrencyTests.class);
		
		addTestSuite(MultipleServiceProvidersForOneInterfaceTests.class);
		
		addTestSuite(ServerConnectionStatusRestServiceTest.class);
		
		addTestSuite(OAuthConsumerServerRenameTest.class);
		
		addTestSuite(UserAgentParsingUtilTest.class);
		
		addTestSuite(DemarshalSpecialItemTests.class);
		
		// add feed internal tests
		addTest(AllFeedTests.suite());
		
		// Registered after the nested feed suite, so it runs last.
		addTestSuite(CachedItemCopierTest.class);
	}
		
	/**
	 * JUnit 3 runners look for a public static suite() method and run the Test it returns instead
	 * of scanning this class for test methods.
	 */
	public static Test suite () {
		return new AllInternalTests();
	}
}
