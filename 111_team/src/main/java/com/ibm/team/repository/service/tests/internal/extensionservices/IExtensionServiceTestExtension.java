/*
 * Service contract that the extension service test calls through its descriptors.
 */
package com.ibm.team.repository.service.tests.internal.extensionservices;

/**
 * A test interface.
 */
public interface IExtensionServiceTestExtension {

	public void test();

	public String getSensitiveProperty();
}
