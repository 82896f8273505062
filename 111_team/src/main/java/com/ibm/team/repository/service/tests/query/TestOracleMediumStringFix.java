package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.service.internal.db.util.OracleMediumStringUtil;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

/**
 * This test case verifies that medium strings in repository tables
 * are correct in an oracle environment. 
 */
public class TestOracleMediumStringFix extends AbstractRemoteServiceTestCase {

	protected static boolean fShowDataFlag = false;
	
	public TestOracleMediumStringFix(String name) {
		super(name);
	}

	public TestOracleMediumStringFix() {
		super();
	}

	protected boolean isShowingData() {
		return fShowDataFlag;
	}
    
	public void testIt() 
		throws Exception {
	
		OracleMediumStringUtil util = new OracleMediumStringUtil();

		// skip test if we are not using oracle
		if (!util.isOracle()) return;
		
		// create report
		util.createReport(true);
		
		// fix the strings
		util.fixStrings(true);
		
		print(util.toReportString());
		
		// assert that nothing was fixed 
		assertTrue(util.stringsFixed() == 0);
		assertTrue(util.columnsFixed() == 0);
	}

	protected void print(Object...args) {
		if (!isShowingData())			
			return;
		
		StringBuffer b = new StringBuffer();
		
		for (int i=0; i<args.length; i++) {
			b.append(args[i]);
		}
		
		System.out.println(b.toString());
	}
	
	protected void print(StringBuffer b) {
		if (!isShowingData())			
			return;
		
		System.out.println(b);
	}
}
