/*
 * Collects the mapping test classes into one JUnit suite. BasicTypeMapTest and
 * RdbmapGenerationTest are added through their own suite() methods rather than by class.
 * UrlConversionHelperTest is JUnit 4 style, so it is wrapped in a JUnit4TestAdapter to run inside
 * this JUnit 3 suite.
 */
package com.ibm.team.repository.service.tests.mapping;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestSuite;

public class AllMappingTests extends TestSuite {

	public static Test suite() {
		TestSuite suite = new TestSuite(AllMappingTests.class.getName());
		// $JUnit-BEGIN$
		suite.addTest(BasicTypeMapTest.suite());
		suite.addTestSuite(ColumnKindTests.class);
		suite.addTestSuite(FeatureMapTests.class);
		suite.addTestSuite(InvalidModelTests.class);
		suite.addTestSuite(ItemTableMapTest.class);
		suite.addTestSuite(UniqueColumnNameTests.class);
		suite.addTestSuite(UniqueTableNameTests.class);
		suite.addTestSuite(NullableFeatureTests.class);
		suite.addTestSuite(IndexMappingTests.class);
		suite.addTestSuite(VersionableMappingTest.class);
		suite.addTest(RdbmapGenerationTest.suite());
		suite.addTest(new JUnit4TestAdapter(UrlConversionHelperTest.class));
		//$JUnit-END$
		return suite;
	}
}
