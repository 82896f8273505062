/*
 * Integration test for the repository's finalize-application-migration participant and its effect
 * on OAuth consumers. It first counts the private consumers already present, then registers an
 * ordinary consumer through the REST service and creates a private component consumer with
 * getKeyAndSecret. It then finds the participant in the registry by id and runs
 * finalizeApplicationMigration. Finally it re-reads the consumer list and expects the ordinary
 * consumer to be gone, the component consumer to be present and its key and secret to be
 * unchanged.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.migration.finalize.IFinalizeApplicationMigrationParticipant;
import com.ibm.team.repository.migration.internal.util.FinalizeHybridApplicationMigrationHandlerRegistry;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.List;

public class RepositoryFinalizeMigrationParticipantTests extends AbstractRemoteServiceTestCase {

	public RepositoryFinalizeMigrationParticipantTests() {
		super();
	}
	
	public RepositoryFinalizeMigrationParticipantTests(String name) {
		super(name);
	}

	public void testFinalizeApplicationMigration() throws Exception {
    	IInternalOAuthConsumerRegistrationService internalOAuthRegistrationService = (IInternalOAuthConsumerRegistrationService)getService(IInternalOAuthConsumerRegistrationService.class);
    	IOAuthProviderService oAuthProviderService = (IOAuthProviderService)getService(IOAuthProviderService.class);
    	OAuthConsumerRegistrationDTO[] consumerRegistrationDTOs = internalOAuthRegistrationService.getConsumers();
    	// Only private consumers are counted, because the later size check expects every
    	// non-private consumer to be gone after finalization.
    	int numberOfPrivateConsumers = 0;

    	for (OAuthConsumerRegistrationDTO consumerRegistrationDTO : consumerRegistrationDTOs) {
			String key = consumerRegistrationDTO.getKey();
			boolean isPrivate = oAuthProviderService.isConsumerPrivate(key);
			if (isPrivate) {
				 numberOfPrivateConsumers++;
			}
		}
    	
    	// Register a consumer
    	String newNonImplicitConsumer = UUID.generate().getUuidValue();
    	String newConsumerKey = registerNewConsumerWithSecret(newNonImplicitConsumer, "foo");
    	
    	// create a component oauth private consumer
    	String componentId = "com.ibm.test.finalizeMigration" + UUID.generate().getUuidValue().replace('-', 'a');
    	IOAuthProviderService.KeyAndSecret keyAndSecret = oAuthProviderService.getKeyAndSecret(componentId);

    	IFinalizeApplicationMigrationParticipant repoFinalizeApplicationMigrationParticipant = getRepoFinalizeApplicationMigrationParticipant();
    	// The lookup helper returns null when no registered participant has the expected id, so
    	// this assertion fails the test before any finalize call is made.
    	assertNotNull(repoFinalizeApplicationMigrationParticipant);
    	repoFinalizeApplicationMigrationParticipant.finalizeApplicationMigration();
    	
    	// Fetch again all the consumers
    	consumerRegistrationDTOs = internalOAuthRegistrationService.getConsumers();
    	int newLength = consumerRegistrationDTOs.length;
    	// Example: with 3 private consumers beforehand, exactly 4 must remain, namely the 3
    	// originals plus the component consumer. None of the non-private ones may remain,
    	// including the one registered above.
    	assertTrue(newLength == numberOfPrivateConsumers + 1); // The non-implicit consumer was deleted, and the component consumer added.
 
    	// The private consumer exists, same credentials (this check is being done after the migration)
     	IOAuthProviderService.KeyAndSecret keyAndSecretFetched = oAuthProviderService.getKeyAndSecret(componentId);
     	assertNotNull(keyAndSecretFetched);
     	assertEquals(keyAndSecret.key, keyAndSecretFetched.key);
     	assertEquals(keyAndSecret.secret, keyAndSecretFetched.secret);

    	boolean foundNewConsumerKeyAdded = false;
    	// Scans the refreshed list: the ordinary consumer's key must be absent, and the component
    	// consumer's key must appear at least once.
    	for (OAuthConsumerRegistrationDTO dto : consumerRegistrationDTOs) {
			String key = dto.getKey();
			if (key.equals(newConsumerKey)) {
				fail("The non-implicit consumer keys must have been deleted by the repo finalize migration handler");
			}
			if (key.equals(keyAndSecret.key)) {
				foundNewConsumerKeyAdded = true;
			}
		}
    	assertTrue(foundNewConsumerKeyAdded);
	}

	/**
	 * Registers through the REST service with a string-literal secret and returns the key the
	 * service hands back, which the test later looks for in the consumer list.
	 */
	private String registerNewConsumerWithSecret(String name, String secret) throws TeamRepositoryException {
		IOAuthRestService.ParmsConsumerRegistration registration = new IOAuthRestService.ParmsConsumerRegistration();
		registration.secretType = OAuthSecretType.STRING_LITERAL.getName();
		registration.consumerSecret = secret;
		registration.name = name;
		return getOAuthRestService().postRegisterNewConsumer(registration);
	}
	
	/**
	 * Linear scan of the registry's participants by exact id; the first match is returned, and
	 * null means none matched.
	 */
	private IFinalizeApplicationMigrationParticipant getRepoFinalizeApplicationMigrationParticipant() {
		List<IFinalizeApplicationMigrationParticipant> participants = FinalizeHybridApplicationMigrationHandlerRegistry.INSTANCE.getFinalizeApplicationMigrationParticipants();
		for (IFinalizeApplicationMigrationParticipant participant : participants) {
			if (participant.getId().equals("com.ibm.team.repository.service.jts.migration.finalizeHybridApplicationMigrationParticpant")) {
				return participant;
			}
		}
		return null;
	}

	private IOAuthRestService getOAuthRestService() {
		return (IOAuthRestService) getService(IOAuthRestService.class);
	}

}
