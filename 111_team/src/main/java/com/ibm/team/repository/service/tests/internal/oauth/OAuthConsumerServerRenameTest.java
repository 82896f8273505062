/*
 * Checks that an OAuth consumer's display name can be changed after registration. The test
 * registers a consumer under a name built from one URL mapping and finds it again by scanning the
 * full consumer list for its key. It then renames it to a name built from a second mapping and
 * re-reads it to confirm the change. Each private helper wraps one call on the OAuth REST service
 * and fills in that call's parameter object. The finally block deletes the consumer by the key of
 * the last record read back.
 */
package com.ibm.team.repository.service.tests.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService.ParmsConsumerKey;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService.ParmsConsumerName;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService.ParmsConsumerRegistration;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;

public class OAuthConsumerServerRenameTest extends AbstractJPIMappingServiceTest {

    /**
     * Looked up from the service registry in setUp, so it is only usable after super.setUp has
     * run.
     */
    private IOAuthRestService oauthRestService;

    public OAuthConsumerServerRenameTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        oauthRestService = getService(IOAuthRestService.class);
    }

    public void testMapping_OAuthConsumerName() throws Exception {
        JPIMapping mappingA = createMapping();
        JPIMapping mappingB = createMapping();
        
        // Two separate mappings give two distinct names, so the rename shows up as a real change
        // rather than a rewrite of the same value.
        String urlName = getRandomArtifactUri(mappingA.getUrl());
        String urlName2 = getRandomArtifactUri(mappingB.getUrl());
        
        String secret = "secret";
        
        OAuthConsumerRegistrationDTO consumerDTO = null;
        try {
            // The secret is registered as a plain string literal, and the returned key is the only
            // handle used afterwards.
            String consumerKey = registerNewConsumerWithSecret(urlName, secret);
            assertTrue("consumer key returned", consumerKey != null && consumerKey.length() != 0);
            consumerDTO = getConsumerRegistration(consumerKey);
            assertNotNull("Consumer could not be found", consumerDTO);
            assertEquals("Consumer name", urlName, consumerDTO.getName());
            
            updateConsumerName(consumerKey, urlName2);
            // The record is fetched again instead of reusing the earlier DTO, so the assertion
            // sees the name as the service stored it.
            consumerDTO = getConsumerRegistration(consumerKey);
            assertNotNull("Consumer could not be found", consumerDTO);
            assertEquals("Consumer name", urlName2, consumerDTO.getName());
        } finally {
            // The DTO stays null until the first lookup succeeds, so deletion runs only for a
            // consumer that was found.
            if (consumerDTO != null) {
                deleteConsumer(consumerDTO.getKey());
            }
        }
    }

    private String registerNewConsumerWithSecret(String name, String secret) throws TeamRepositoryException {
        ParmsConsumerRegistration registration = new ParmsConsumerRegistration();
        registration.secretType = OAuthSecretType.STRING_LITERAL.getName();
        registration.consumerSecret = secret;
        registration.name = name;
        return oauthRestService.postRegisterNewConsumer(registration);
    }
    
    private OAuthConsumerRegistrationDTO getConsumerRegistration(String consumerKey) throws TeamRepositoryException {
        OAuthConsumerRegistrationDTO[] consumers = oauthRestService.getConsumers();
        return findConsumer(consumerKey, consumers);
    }

    /**
     * Linear scan that matches on key; returns the first match, or null when the array is empty or
     * no key matches.
     */
    private OAuthConsumerRegistrationDTO findConsumer(String consumerKey, OAuthConsumerRegistrationDTO[] consumers) {
        for (OAuthConsumerRegistrationDTO consumer : consumers) {
            if (consumer.getKey().equals(consumerKey)) {
                return consumer;
            }
        }
        return null;
    }
    
    private void deleteConsumer(String consumerKey) throws TeamRepositoryException {
        ParmsConsumerKey params = new ParmsConsumerKey();
        params.consumerKey = consumerKey;
        oauthRestService.postDeleteConsumer(params);
    }

    private void updateConsumerName(String consumerKey, String name) throws TeamRepositoryException {
        ParmsConsumerName parms = new ParmsConsumerName();
        parms.consumerKey = consumerKey;
        parms.name = name;
        oauthRestService.postSetConsumerName(parms);
    }
}
