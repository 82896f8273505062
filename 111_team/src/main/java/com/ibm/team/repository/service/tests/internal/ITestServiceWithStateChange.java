/*
 * Declares a service contract that sets a state flag and reports validity.
 */
package com.ibm.team.repository.service.tests.internal;

public interface ITestServiceWithStateChange {

	public void changeState(boolean state);
	
	public boolean isValid();

}
