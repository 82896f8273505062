/*
 * Tests an OAuth consumer registration service against the in-memory database. Each test registers
 * consumers through the public or provisional service and reads them back through the internal
 * service to check key, name, trust and pre-authorized user id. Registrations made through the
 * helpers pass one shared path that asserts the record exists and records its key, and tearDown
 * deletes every recorded key. Several tests call restoreDb and then look services up again,
 * because after a restore the internal service lookup returns a different instance.
 */
package com.ibm.team.repository.service.tests.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.oauth.IOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.internal.oauth.IProvisionalOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.tests.AbstractDisabledDatabaseServiceTest;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the in memory database for tests.
 *
 */
public class InMemoryOauthConsumerRegistrationServiceTests extends AbstractDisabledDatabaseServiceTest {
	
	
	public static final String REPO_TESTS_COMP_ID = "com.ibm.team.repository.service.tests";

	/**
	 * Keys created during a test, deleted in tearDown; a test that registers a consumer without
	 * the helpers must add its key here itself, as the registerConsumerComplete and
	 * registerConsumer tests do.
	 */
	private List<String> consumerKeysToDelete = new ArrayList<String>();
	
	public InMemoryOauthConsumerRegistrationServiceTests(String name) {
		super(name);
	}
	
	/**
	 * Secret the helpers use when the caller supplies none.
	 */
	private static final String DEFAULT_SECRET = "mySecret"; 

	/**
	 * consumerService and registrationService come from the same lookup in initServices; the
	 * internal and provisional services are looked up through their own interfaces.
	 */
	private IOAuthConsumerRegistrationService consumerService = null;
	private IInternalOAuthConsumerRegistrationService internalConsumerService = null;
	private IOAuthConsumerRegistrationService registrationService = null;
	private IProvisionalOAuthConsumerRegistrationService provisionalConsumerRegService = null;
	
	
	@Override
	protected void tearDown() throws Exception {
		// Looked up again instead of reusing the field, because a test may have called restoreDb,
		// after which the instance differs from the one found in setUp.
		internalConsumerService = getService(IInternalOAuthConsumerRegistrationService.class);
		
		for (final String key : consumerKeysToDelete) {
			// Each key gets up to three delete attempts: a TeamRepositoryException leads to
			// another attempt and is rethrown only when the third attempt fails, while a failed
			// isRegisteredConsumer assertion is not caught by these handlers.
			int tries = 3;
			while (tries>0) {
				tries--;
				try {
					internalConsumerService.deleteConsumer(key);
					
					
					assertFalse(internalConsumerService.isRegisteredConsumer(key));
					
					// Some okay latency between tests.
					Thread.sleep(5000);
					break;
				} catch (TeamRepositoryException e) {
					if (tries==0)
						throw e;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} 
		}
		super.tearDown();
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		initServices();
	}
	
	private void initServices() {
		consumerService = getService(IOAuthConsumerRegistrationService.class);
		internalConsumerService = getService(IInternalOAuthConsumerRegistrationService.class);
		registrationService = getService(IOAuthConsumerRegistrationService.class);
		provisionalConsumerRegService = getService(IProvisionalOAuthConsumerRegistrationService.class);
		assertNotNull(consumerService);
	}
	
	public void testAddConsumer() throws Exception {
		createNewRegistration("myKey");
	}
	
	public void testAddConsumerWithGeneratedKey() throws Exception {
		// A null key lets the service choose the key; the helper then skips the key comparison and
		// records whatever key was returned, so it is still deleted in tearDown.
		createNewRegistration(null);
	}
	
	public void testSetName() throws Exception {
		String key = UUID.generate().getUuidValue();
		createNewRegistration(key);
		String NAME = "Test Consumer";
		internalConsumerService.setConsumerName(key, NAME);
		OAuthConsumerRegistrationDTO dto = internalConsumerService.getConsumer(key);
		assertNotNull(dto);
		
		assertEquals(NAME, dto.getName());
	}
	
	public void testSetPreAuthorizedId() throws Exception {
		String key = UUID.generate().getUuidValue();
		createNewRegistration(key);
		String UID = UUID.generate().getUuidValue();
		// The pre-authorization id set here is read back as the DTO's user id.
		internalConsumerService.setConsumerPreAuthorizationId(key, UID);
		OAuthConsumerRegistrationDTO dto = internalConsumerService.getConsumer(key);
		assertNotNull(dto);
		
		assertEquals(UID, dto.getUserId());
	}
	
	public void testSetTrust() throws Exception {
		String key = UUID.generate().getUuidValue();
		createNewRegistration(key);
		boolean trusted = true;
		internalConsumerService.setConsumerTrust(key, trusted);
		OAuthConsumerRegistrationDTO dto = internalConsumerService.getConsumer(key);
		assertNotNull(dto);
		
		assertEquals(trusted, dto.isTrusted());
	}
	
	public void testRegisterComplete() throws Exception {
		String name = "newName";
		// registerConsumerComplete generates and returns the key; the name and trust flag given
		// here must come back unchanged from the internal service.
		String key = registrationService.registerConsumerComplete(OAuthSecretType.STRING_LITERAL, "secret", name, true);
		OAuthConsumerRegistrationDTO reg = internalConsumerService.getConsumer(key);
		assertNotNull(reg);
		assertEquals("Consumer Key", key, reg.getKey());
		assertEquals("Consumer Name", name, reg.getName());
		assertEquals("Trusted", true, reg.isTrusted());
		consumerKeysToDelete.add(key);
	}
	
	public void testRegisterComplete_Untrusted() throws Exception {
		String name = "newName";
		String key = registrationService.registerConsumerComplete(OAuthSecretType.STRING_LITERAL, "secret", name, false);
		OAuthConsumerRegistrationDTO reg = internalConsumerService.getConsumer(key);
		assertNotNull(reg);
		assertEquals("Consumer Key", key, reg.getKey());
		assertEquals("Consumer Name", name, reg.getName());
		assertEquals("Trusted", false, reg.isTrusted());
		consumerKeysToDelete.add(key);
	}
	
	public void testRegisterConsumer() throws Exception {
		String key = "key";
		// With an explicit key, registerConsumer must return that same key, and a consumer
		// registered this way without a trust flag reads back as untrusted.
		String savedKey = registrationService.registerConsumer(key, OAuthSecretType.STRING_LITERAL, "secret");
		assertEquals("Saved consumer key", key, savedKey);
		OAuthConsumerRegistrationDTO reg = internalConsumerService.getConsumer(key);
		assertNotNull(reg);
		assertEquals("Consumer Key", key, reg.getKey());
		assertEquals("Trusted", false, reg.isTrusted());
		consumerKeysToDelete.add(key);
	}
	
	public void testConsumerLookupByName() throws Exception {
		String key = UUID.generate().getUuidValue();
		createNewRegistration(key);
		// A fresh UUID as the name keeps the lookup from matching a consumer left by another test.
		String name = UUID.generate().getUuidValue();
		internalConsumerService.setConsumerName(key, name);
		assertNotNull("Expected non null consumer lookup by name", internalConsumerService.getConsumerKeyForName(name));
	}
	
	/**
	 * Ensure that registrations are still known to the registration service
	 * after the database is restored.
	 * @throws Exception
	 */
	
	public void testProvisionalSync_RegistrationAddedToStorageUponRestore() throws Exception {
		String key = UUID.generate().getUuidValue();
		createNewRegistration(key);
		internalConsumerService.setConsumerName(key, "TestConsumer");
		internalConsumerService.setConsumerTrust(key, true);
		// The restore comes after the registration, so the check below shows the consumer is still
		// known to the service instance looked up after the restore.
		restoreDb();
		
		IInternalOAuthConsumerRegistrationService newRegSvc = getService(IInternalOAuthConsumerRegistrationService.class);
		assertNotEquals("Expected a different version of the registration service", newRegSvc, internalConsumerService);
		assertTrue(newRegSvc.isRegisteredConsumer(key));
	}
	
	/**
	 * Ensure that provisional registrations made after a restore are visible
	 * to the internal registration service.
	 * 
	 * @throws Exception
	 */
	
	public void testProvisionalSync_ConsumerServiceUpdatedOnline() throws Exception {
		// Restore first, then fetch the internal service again so the check uses the post-restore
		// instance; the provisional service field still holds the one looked up in setUp.
		restoreDb();
		internalConsumerService = getService(IInternalOAuthConsumerRegistrationService.class);
		String key = UUID.generate().getUuidValue();
		createProvisionalRegistration(key, DEFAULT_SECRET);
		assertTrue("Provisional registration not created in storage", internalConsumerService.isRegisteredConsumer(key));
	}
	
	public void testProvisionalSync_WithExistingConsumerRegistration() throws Exception {
		restoreDb();
		internalConsumerService = getService(IInternalOAuthConsumerRegistrationService.class);
		consumerService = getService(IOAuthConsumerRegistrationService.class);
		String key = UUID.generate().getUuidValue();
		createNewRegistration(key, DEFAULT_SECRET);
		assertTrue("Provisional registration not created in storage", internalConsumerService.isRegisteredConsumer(key));
		// Right after a normal registration the provisional service does not report the key, so
		// registering it there next is a separate step.
		assertFalse(provisionalConsumerRegService.isRegisteredConsumer(key));
		
		String newName = "newName";
		provisionalConsumerRegService.registerConsumer(key, OAuthSecretType.STRING_LITERAL, DEFAULT_SECRET);
		assertTrue(provisionalConsumerRegService.isRegisteredConsumer((key)));
		
		provisionalConsumerRegService.setConsumerName(key, newName);
		
		// A name set through the provisional service must be found by the internal service's name
		// lookup and map back to this key.
		assertEquals(key, internalConsumerService.getConsumerKeyForName(newName));
	}
	
	/**
	 * Registers through the public service and reads back through the internal one, using the
	 * default secret.
	 */
	private String createNewRegistration(String key) throws Exception {
		return createNewRegistration(key, DEFAULT_SECRET);
	}
	
	/**
	 * Uses the provisional service both to register and to read the registration back.
	 */
	private String createProvisionalRegistration(String key, String secret) throws Exception {
		return createNewRegistration(key, secret, provisionalConsumerRegService, provisionalConsumerRegService);
	}
	
	
	/**
	 * Shared registration path: registers through regSvc, reads back through internalOauthSvc and
	 * asserts a record exists, compares keys only when one was supplied, then records the saved
	 * key for tearDown and returns it. Example: a null key yields a service-generated key, the
	 * comparison is skipped, and that generated key is deleted later.
	 */
	private String createNewRegistration(String key, String secret, IInternalOAuthConsumerRegistrationService internalOauthSvc, IOAuthConsumerRegistrationService regSvc) throws Exception {
		String savedKey = regSvc.registerConsumer(key, OAuthSecretType.STRING_LITERAL, secret);
		OAuthConsumerRegistrationDTO dto = internalOauthSvc.getConsumer(savedKey);
		assertNotNull("Expected a registration", dto);
		
		if (key != null)
			assertEquals("Consumer Key", dto.getKey(), key);
		
		// Query the provisional store for the registration; the result is not checked.
		provisionalConsumerRegService.isRegisteredConsumer(savedKey);
		// TODO validate secret
		
		consumerKeysToDelete.add(savedKey);
		return savedKey;
	}
	
	/**
	 * Default pairing: the public consumerService registers and internalConsumerService reads
	 * back, with a caller-given secret.
	 */
	private String createNewRegistration(String key, String secret) throws Exception {
		return createNewRegistration(key, secret, internalConsumerService, consumerService);
	}

}
