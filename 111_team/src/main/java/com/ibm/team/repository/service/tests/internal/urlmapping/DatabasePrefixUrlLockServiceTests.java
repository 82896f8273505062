package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.service.mapping.internal.DatabasePrefixUrlLockService;
import com.ibm.team.repository.service.mapping.internal.IInternalPrefixUrlLockService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.ArrayList;
import java.util.List;

public class DatabasePrefixUrlLockServiceTests extends  AbstractRemoteServiceTestCase {

	private IInternalPrefixUrlLockService lockService;
	
	private String lockServiceName = DatabasePrefixUrlLockService.class.getName();
	private String lockInterfaceName = IInternalPrefixUrlLockService.class.getName();
	
	public DatabasePrefixUrlLockServiceTests(String name) {
		super(name);
	}

	/**
	 * The lock service is looked up again for each test.
	 */
	protected void setUp() throws Exception  {
		super.setUp();
		lockService = (IInternalPrefixUrlLockService) getService(IInternalPrefixUrlLockService.class);
	}
	
	/** Test if ignorePublicURLMismatch works as expected
	 * @throws Exception 
	 */
	public void testIgnorePublicURLMismatch() throws Exception {
		// the policy has to be POLICY_DISALLOW_PUBLIC_URL_CHANGES to test this functionality
		lockService.setPublicUrlPolicy(IInternalPrefixUrlLockService.PUBLIC_URL_POLICY.POLICY_DISALLOW_PUBLIC_URL_CHANGES);
		// we need the current state of property ignorePublicURLMismatch and to set ignorePublicURLMismatch to false, 
		// as the this property may be set in the server properties
		Boolean ignorePublicURLMismatch = (Boolean) getProperty("ignorePublicURLMismatch", lockInterfaceName);
		// If the server properties already set the flag to true, it is forced to false so that the
		// DISALLOW policy can be seen. An original true is left true by the step at the end, so
		// the starting value is kept either way.
		if(ignorePublicURLMismatch) setConfigProperty("ignorePublicURLMismatch", "false", lockServiceName);
		assertEquals(lockService.getPublicUrlPolicy(), IInternalPrefixUrlLockService.PUBLIC_URL_POLICY.POLICY_DISALLOW_PUBLIC_URL_CHANGES);
		// set ignorePublicURLMismatch to true
		setConfigProperty("ignorePublicURLMismatch", "true", lockServiceName);
		// With the flag true, the getter is expected to report ALLOW even though DISALLOW was set
		// above.
		assertEquals(lockService.getPublicUrlPolicy(), IInternalPrefixUrlLockService.PUBLIC_URL_POLICY.POLICY_ALLOW_PUBLIC_URL_CHANGES);
	
		// if the value of ignorePublicURLMismatch was false before this test, change it back to false
		if(!ignorePublicURLMismatch) setConfigProperty("ignorePublicURLMismatch", "false", lockServiceName);
	}
	
	/**
	 * Wraps a single update in the array form that updateLocalConfig takes. impl names the service
	 * whose configuration changes.
	 */
	private void setConfigProperty(String property, String value, String impl) throws Exception {
		List<ConfigUpdate> updates = new ArrayList<ConfigUpdate>(1);
		updates.add(new ConfigUpdate(property, value, impl));
		updateLocalConfig(updates.toArray(new ConfigUpdate[updates.size()]));
	}
}
