package com.ibm.team.repository.service.tests.internal.extensionservices;

import com.ibm.team.repository.service.AbstractService;

/**
 * Test extension service implementation whose configuration can be changed by tests
 * and which exposes a sensitive configuration property.
 */
public class RestartingExtensionserviceTestExtension extends AbstractService implements
		IExtensionServiceTestExtension {
	public static final String SENSITIVE_PROPERTY_NAME = "sensitiveRestartingConfigProp";

	@Override
	public void test() {
	}

	public String getSensitiveProperty() {
		// Returns the property value as read by the service, which the test expects to be decoded
		// already.
		return getStringConfigProperty(SENSITIVE_PROPERTY_NAME);
	}

}
