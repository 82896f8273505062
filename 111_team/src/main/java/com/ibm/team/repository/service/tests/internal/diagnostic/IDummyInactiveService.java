package com.ibm.team.repository.service.tests.internal.diagnostic;

/**
 * Test service interface for the {@link DummyInactiveService}
 */
public interface IDummyInactiveService {
	/**
	 * Switches the dummy service between active and inactive according to the flag.
	 */
	public void makeActive(boolean active);
}
