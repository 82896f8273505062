/*
 * Groups the five repository debug test classes so a JUnit runner executes them together as one
 * suite.
 */
package com.ibm.team.repository.service.tests.repodebug;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({EchoTest.class, ExecuteJarTest.class, OnlineVerifyTest.class, QueryStatsTest.class, SchemaNavigatorTest.class})
public class AllRepoDebugTests {

}
