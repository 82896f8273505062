package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.AbstractService;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * This service implementation can either be in a valid or invalid state.
 * 
 * The state must be changed using the test service ITestServiceWithStateChange.
 * This state will be advertised via an osgi service property with the below
 * name. 
 */
public class TestServiceWithStateChange extends AbstractService implements ITestServiceWithStateChange {

	public static final String VALID_TEST_STATE = "validTestState";

	private boolean valid = true;

	/**
	 * Whenever this service gets activated, it is initially valid.
	 */
	@Override
	protected void activate() {
		// The valid property is published before super.activate so that it is already advertised
		// when activation completes.
		changeState(true);
		super.activate();
	}
	
	@Override
	public void changeState(boolean isValid) {
		this.valid = isValid;
		// Replaces all provided service properties for the interface, so VALID_TEST_STATE is the
		// only one advertised, as the string "true" or "false".
		Dictionary<String, String> properties = new Hashtable<String, String>(1);
		properties.put(VALID_TEST_STATE, Boolean.toString(isValid));
		setProvidedServiceProperties(ITestServiceWithStateChange.class, properties);
	}

	@Override
	public boolean isValid() {
		return this.valid;
	}
	
}
