/*
 * Test case whose only method turns on Trace output and configures debug-level log4j console
 * logging; it holds no other tests.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.internal.query.crud.util.Trace;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JDBCMediatorServiceTest2 extends AbstractServerDataAccess {

	public JDBCMediatorServiceTest2(String name) {
		super(name);
	}

	public void testOneTimeSetUp() {
		Trace.traceOn();
		Logger.getRootLogger().setLevel(Level.DEBUG);
		BasicConfigurator.configure();
	}

}
