/*
 * Groups server tests that may fail, currently only the database table size test, into a suite
 * that suite() returns.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.tests.migration.DBTableSizeUtilTest;

import junit.framework.Test;
import junit.framework.TestSuite;

public class MayFailServerTests extends TestSuite
{

	public MayFailServerTests() {
		
		addTestSuite(DBTableSizeUtilTest.class);
	}
	
	public static Test suite() {
		return new MayFailServerTests();
	}

}
