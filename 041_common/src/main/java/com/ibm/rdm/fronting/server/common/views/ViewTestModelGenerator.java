/*
 * Contract for generating a ViewTestModel, reporting in-memory state, and tearing down.
 */
package com.ibm.rdm.fronting.server.common.views;

public interface ViewTestModelGenerator {
	public boolean isInMemory();
	public ViewTestModel generate();
	public void teardown();
}
