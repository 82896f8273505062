/*
 * Registers OAuth consumers as repository items. testCreateTestConsumers calls
 * createConsumerRegistration once for each consumer. That helper stores the secret as text content
 * through the content service, fills in the key, the extensions and the trust flag, then saves the
 * registration through the unlocked repository item service. Both services are fetched and
 * asserted non-null in setUp, which runs before the test method.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthConsumerRegistration;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import junit.framework.Assert;

/**
 * Creates the OAuth consumer registrations used by the tests.
 */
@Secure
public class CreateTestConsumers extends AbstractRemoteServiceTestCase {

	/**
	 * Keys into the registration's string extensions map. The name entry is set for every
	 * consumer; the user id and component id entries are set only when the argument is non-null.
	 */
	private static final String CONSUMER_EXTENSION_NAME = "name";
	private static final String USERID_EXTENSION_NAME = "userId";
	private static final String COMPONENTID_EXTENSION_NAME = "componentId";
	private static final String TEST_CONSUMER_KEY_SUFFIX = "_testkey";

	private IUnlockedRepositoryItemService repoService;
	private IContentService contentService;

    public CreateTestConsumers() {
        super();
    }

    public CreateTestConsumers(String name) {
        super(name);
    }
    
	protected void setUp() throws Exception {
        super.setUp();
        repoService = this.getService(IUnlockedRepositoryItemService.class);
        Assert.assertNotNull("Cannot continue without IUnlockedRepositoryItemService", repoService);
        contentService = this.getService(IContentService.class);
        Assert.assertNotNull("Cannot continue without IContentService", contentService);
    }
	
	
	/**
	 * Four consumers are trusted and tied to TestJazzAdmin1. The two java sample consumers are
	 * untrusted and have no user. No call passes a component id.
	 */
	public void testCreateTestConsumers() throws TeamRepositoryException {
		
		createConsumerRegistration("jfs_sdk_tasks_sample", "TestJazzAdmin1", null, true);
		createConsumerRegistration("jfs_sdk_hello_sample", "TestJazzAdmin1", null, true);

		createConsumerRegistration("jfs_sdk_java_sample", null, null, false);
		createConsumerRegistration("jfs_sdk_java_sample_sa", null, null, false);
		
		createConsumerRegistration("building_blocks_application", "TestJazzAdmin1", null, true);
		createConsumerRegistration("servicetests_application", "TestJazzAdmin1", null, true);
	}

	private OAuthConsumerRegistration createConsumerRegistration(String consumerName, String trustedUserId, String trustedComponentId, boolean trusted) throws TeamRepositoryException {
		
		OAuthConsumerRegistration consumer = (OAuthConsumerRegistration) OAuthConsumerRegistration.ITEM_TYPE.createItem();
		consumer.getStringExtensions().put(CONSUMER_EXTENSION_NAME, consumerName);
		
		// The secret is the consumer name itself, stored as plain text and marked STRING_LITERAL.
		// The key is the name plus the suffix; for example jfs_sdk_hello_sample gets the key
		// jfs_sdk_hello_sample_testkey.
		IContent consumerSecretContent = contentService.storeText("text/plain", consumerName, null);
		consumer.setSecret(consumerSecretContent);
		consumer.setSecretType(OAuthSecretType.STRING_LITERAL);
		consumer.setKey(consumerName + TEST_CONSUMER_KEY_SUFFIX);
		
		if (trustedUserId != null)
			consumer.getStringExtensions().put(USERID_EXTENSION_NAME, trustedUserId);
		if (trustedComponentId != null)
			consumer.getStringExtensions().put(COMPONENTID_EXTENSION_NAME, trustedComponentId);
		consumer.setTrusted(trusted);
		
		// Every registration is placed in the APPLICATION_MANAGED context before it is saved, and
		// the saved item is returned cast back to OAuthConsumerRegistration.
		consumer.setContextId(IContext.APPLICATION_MANAGED);
		
		return (OAuthConsumerRegistration) repoService.saveItem(consumer);
	}
}
