/*
 * Tests the consumer registration service on a running repository. Consumers are registered
 * through the public service, then read back or deleted through the internal service. The checks
 * cover name and trust after a complete registration, refusal of registration under the secured
 * test user, and refusal to delete a key while a deletion participant protects it, when it is an
 * implicit key, or while a friend entry refers to it. Every read and delete goes through a wrapper
 * that calls JavaCoreUtil.generateJavaCore on a TeamRepositoryException before rethrowing it.
 */
package com.ibm.team.repository.service.tests.internal.oauth;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.internal.IFriendFactoryEx;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.JavaCoreUtil;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.oauth.IOAuthConsumerRegistrationService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.internal.RepositoryTestsActivator;

import java.net.URI;
import java.util.ArrayList;

import net.oauth.OAuthException;

public class OAuthConsumerRegistrationServiceTests extends
		AbstractRepositoryServiceTest {

	public OAuthConsumerRegistrationServiceTests(String name) {
		super(name);
	}
	
	public void testRegisterConsumerComplete() throws Exception {
		IOAuthConsumerRegistrationService svc = getService(IOAuthConsumerRegistrationService.class);
		IInternalOAuthConsumerRegistrationService internalOauth = getService(IInternalOAuthConsumerRegistrationService.class);
		// A UUID suffix keeps the name unique, so a consumer left from another run cannot match.
		String consumerName = new StringBuilder("consumer_") 
			.append(UUID.generate().getUuidValue()).toString();
		String key = svc.registerConsumerComplete(OAuthSecretType.STRING_LITERAL, "secret", consumerName, true);
		OAuthConsumerRegistrationDTO dto = debugGetConsumer(internalOauth, key);
		try {
			assertEquals("name not as expected", consumerName, dto.getName());
			assertEquals("should be trusted", true, dto.isTrusted());
		} finally {
			debugDeleteConsumer(internalOauth, key);
		}
	}
	
	/**
	 * Runs as the user given in the annotation; registration must fail with
	 * PermissionDeniedException, and the read-back must then find no consumer under the key.
	 */
	@Secure(userid="TestJazzUser1")
	public void testNonAdminCannotRegisterConsumer() throws Exception {
		IOAuthConsumerRegistrationService svc = getService(IOAuthConsumerRegistrationService.class);
		IInternalOAuthConsumerRegistrationService internalOauth = getService(IInternalOAuthConsumerRegistrationService.class);
		String key = new StringBuilder("testNonAdminCannotRegisterConsumer")
			.append(UUID.generate().getUuidValue()).toString();
		try {
			svc.registerConsumer(key, OAuthSecretType.STRING_LITERAL, "secret");
			fail("should have failed with permission exception");
		} catch (PermissionDeniedException e) {
		}
		assertNull(debugGetConsumer(internalOauth, key));
	}
	
	public void testDeleteConsumerParticipants() throws Exception {
		IOAuthConsumerRegistrationService svc = getService(IOAuthConsumerRegistrationService.class);
		IInternalOAuthConsumerRegistrationService internalOauth = getService(IInternalOAuthConsumerRegistrationService.class);
		String consumerName = new StringBuilder("consumer_") 
			.append(UUID.generate().getUuidValue()).toString();
		String key = svc.registerConsumerComplete(OAuthSecretType.STRING_LITERAL, "secret", consumerName, true);
		// While the key is protected, deletion must throw TeamRepositoryException; the finally
		// clears the protection whether or not it threw, so the last delete can go through.
		TestDeletionParticipant.protectedFromDeletion(key);
		try {
			debugDeleteConsumer(internalOauth, key);
			fail("The deletion of the consumer key should have been forbidden");
		} catch (TeamRepositoryException e) {
		} finally {
			TestDeletionParticipant.unprotectedFromDeletion(key);
		}
		debugDeleteConsumer(internalOauth, key);	
	}
	
	public void testImplicitKey_NotDeleteable() throws OAuthException {
		IInternalOAuthConsumerRegistrationService internalOauth = getService(IInternalOAuthConsumerRegistrationService.class);
		IOAuthImplicitKeyService keyService = RepositoryTestsActivator.getOAuthService();
		// The implicit key service hands out a key and secret for a fresh id; deleting that key
		// through the registration service must be refused.
		IOAuthImplicitKeyService.KeyAndSecret ks1 = keyService.getKeyAndSecret(UUID.generate().getUuidValue(), "TestJazzUser2");
		assertNotNull("key", ks1.key);
		assertNotNull("secret", ks1.secret);
		try {
			debugDeleteConsumer(internalOauth, ks1.key);
			fail("The deletion of the consumer key should have been forbidden");
		} catch (TeamRepositoryException e) {
		}
	}
	
	public void testRegisteredApplicationKey_NotDeletable() throws Exception {
		IOAuthConsumerRegistrationService svc = getService(IOAuthConsumerRegistrationService.class);
		IInternalOAuthConsumerRegistrationService internalOauth = getService(IInternalOAuthConsumerRegistrationService.class);
		String consumerName = new StringBuilder("consumer_") 
			.append(UUID.generate().getUuidValue()).toString();
		String consumerSecret = "secret";
		String key = svc.registerConsumerComplete(OAuthSecretType.STRING_LITERAL, consumerSecret, consumerName, true);
		// The friend entry is built with the consumer's secret and key, tying it to the registered
		// consumer; while the friend exists, deleting the key must fail.
		IFriend friend = IFriendFactoryEx.FACTORY.createFriend(
				UUID.generate().getUuidValue(),
				UUID.generate().getUuidValue(), new ArrayList<String> (0),
				new URI(getRepositoryURL() + "/" + UUID.generate().getUuidValue()), 
				new URI(getRepositoryURL() + "/" + UUID.generate().getUuidValue()), 
				UUID.generate().getUuidValue(),
				consumerSecret, 
				true,
				key,
				true);
		IInternalFriendsService friendService = getService(IInternalFriendsService.class);
		friendService.addNewFriend(friend);
		try {
			debugDeleteConsumer(internalOauth, key);
			fail("The deletion of the consumer key should have been forbidden");
		} catch (TeamRepositoryException e) {
		} 
		// Removing the friend by its title drops that tie, so the next delete must succeed and
		// clean up the consumer.
		friendService.removeFriend(friend.getTitle());
		debugDeleteConsumer(internalOauth, key);
	}
	
	public void testLookupByName() throws Exception {
		IOAuthConsumerRegistrationService svc = getService(IOAuthConsumerRegistrationService.class);
		IInternalOAuthConsumerRegistrationService internalOauth = getService(IInternalOAuthConsumerRegistrationService.class);
		String consumerName = new StringBuilder("consumer_") 
			.append(UUID.generate().getUuidValue()).toString();
		String consumerSecret = "secret";
		svc.registerConsumerComplete(OAuthSecretType.STRING_LITERAL, consumerSecret, consumerName, true);
		assertNotNull(internalOauth.getConsumerKeyForName(consumerName));
	}
	
	/**
	 * Reads a consumer; a failure first triggers JavaCoreUtil.generateJavaCore with fixed
	 * arguments and is then rethrown unchanged, so tests still see the original exception.
	 */
	private OAuthConsumerRegistrationDTO debugGetConsumer(IInternalOAuthConsumerRegistrationService regService, String key) throws TeamRepositoryException {
		try {
			return regService.getConsumer(key);
		} catch (TeamRepositoryException e) {
			JavaCoreUtil.generateJavaCore("OAuthConsumerRegistrationServiceTests", 20, 0);
			throw e;
		}
	}
	
	/**
	 * Deletes a consumer with the same generate-then-rethrow handling as debugGetConsumer.
	 */
	private void debugDeleteConsumer(IInternalOAuthConsumerRegistrationService regService, String key) throws TeamRepositoryException {
		try {
			regService.deleteConsumer(key);
			return;
		} catch (TeamRepositoryException e) {
			JavaCoreUtil.generateJavaCore("OAuthConsumerRegistrationServiceTests", 20, 0);
			throw e;
		}
	}

}
