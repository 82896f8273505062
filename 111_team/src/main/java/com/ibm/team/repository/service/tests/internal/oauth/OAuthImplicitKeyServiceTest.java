/*
 * Exercises the implicit key service, which hands out an OAuth consumer key and secret for each
 * component name and user. The tests check that repeated requests for the same pair return the
 * same credentials, while a different component gets different ones. They also check that a secret
 * changed through the consumer registration service is picked up, and that keys can be obtained
 * while an online migration is being tracked and inside a transaction. Finally, they check that a
 * returned key can drive a full request-token to access-token exchange against the repository's
 * own OAuth endpoints.
 */
package com.ibm.team.repository.service.tests.internal.oauth;

import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService.KeyAndSecret;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthConsumerRegistrationService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.internal.RepositoryTestsActivator;

import net.oauth.OAuthException;

public class OAuthImplicitKeyServiceTest extends AbstractRemoteServiceTestCase {

    private IOAuthImplicitKeyService oauthImplicitKeyService;

    public OAuthImplicitKeyServiceTest(String name){
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Taken from the test bundle's activator rather than through getService, unlike the
        // registration and migration services used below.
        oauthImplicitKeyService = RepositoryTestsActivator.getOAuthService();
    }

    public void testGetKeyAndSecret() throws OAuthException {
        KeyAndSecret ks1 = oauthImplicitKeyService.getKeyAndSecret("OAuthOsgiServiceTest.testGetKeyAndSecret", "TestJazzUser2");

        assertNotNull("key", ks1.key);
        assertNotNull("secret", ks1.secret);

        // Same component and user as ks1, so the service must return the stored credentials
        // instead of producing new ones.
        KeyAndSecret ks2 = oauthImplicitKeyService.getKeyAndSecret("OAuthOsgiServiceTest.testGetKeyAndSecret", "TestJazzUser2");
        assertEquals("key", ks1.key, ks2.key);
        assertEquals("secret", ks1.secret, ks2.secret);

        // Only the component string differs, and that must be enough to yield a separate key and
        // secret.
        KeyAndSecret ksDifferent = oauthImplicitKeyService.getKeyAndSecret("OAuthOsgiServiceTest.testGetKeyAndSecret.different", "TestJazzUser2");
        assertFalse("key", ks1.key.equals(ksDifferent.key));
        assertFalse("secret", ks1.secret.equals(ksDifferent.secret));
    }

    /**
     * Uses the same component and user as testGetKeyAndSecret, so it works on that same consumer
     * and leaves it with a new random secret.
     */
    public void testGetKeyAndSecret_afterChange() throws OAuthException, TeamRepositoryException {
        KeyAndSecret ks1 = oauthImplicitKeyService.getKeyAndSecret("OAuthOsgiServiceTest.testGetKeyAndSecret", "TestJazzUser2");

        assertNotNull("key", ks1.key);
        assertNotNull("secret", ks1.secret);
        
        // change secret
        String newSecret = UUID.generate().getUuidValue();
        IInternalOAuthConsumerRegistrationService consumerRegService = getService(IInternalOAuthConsumerRegistrationService.class);
        // The secret is replaced through the registration service, not the implicit key service;
        // the next lookup must report newSecret rather than the value returned earlier.
        consumerRegService.setConsumerSecret(ks1.key, OAuthSecretType.STRING_LITERAL, newSecret);
        
        KeyAndSecret ks2 = oauthImplicitKeyService.getKeyAndSecret("OAuthOsgiServiceTest.testGetKeyAndSecret", "TestJazzUser2");
        assertEquals("key", ks1.key, ks2.key);
        assertEquals("secret", newSecret, ks2.secret);
    }
    
    public void testGetKeyAndSecret_duringMigration() throws Exception {
        String appid = UUID.generate().getUuidValue();
        IMigrationProgressService migrationProgressService = getService(IMigrationProgressService.class);
        // The random id is passed as both arguments and must be the one reported completed in the
        // finally block.
        migrationProgressService.startTrackingOnlineMigrationStatus(appid, appid);
        try {
            String component = UUID.generate().getUuidValue();
            // A fresh random component makes the service produce credentials for a name it has not
            // been asked for before, while migration tracking is active.
            oauthImplicitKeyService.getKeyAndSecret(component, "TestJazzUser2");
            
            // The test passes if we get this far. We are trying to verify that we can get a key during migration
        } finally {
            // Ending the tracking in finally keeps a failed lookup from leaving migration state
            // active for later tests.
            migrationProgressService.reportMigrationCompleted(appid);
        }
    }
    
    public void testGetKeyAndSecretInTxn() throws Exception {

        // Any Throwable in the body, including a failure rethrown from the worker thread, is
        // caught and turned into a fail message that names the exception class and message.
        runInTransaction(false, new ITransactionRunnable<KeyAndSecret>() {

            public KeyAndSecret run() {
                KeyAndSecret ks = null;
                try {
                    ks = oauthImplicitKeyService.getKeyAndSecret("OAuthImplicitKeyServiceTest.testGetKeyAndSecretInTxn", "TestJazzUser2"); //$NON-NLS-1$

                    assertNotNull("key", ks.key); //$NON-NLS-1$
                    assertNotNull("secret", ks.secret); //$NON-NLS-1$

                    // Use the key obtained inside the transaction from a separate thread
                    // and wait for it to finish.
                    KeyRunner keyRunner = new KeyRunner(ks, oauthImplicitKeyService, getOAuthProviderProperties());
                    // The token exchange runs on a separate thread while this one is still inside
                    // the transaction; join blocks until it finishes so its outcome can be checked
                    // here.
                    keyRunner.start();
                    keyRunner.join();
                    
                    // Errors on the worker thread would not fail the test on their own, so they
                    // are rethrown on the test thread.
                    if (keyRunner.getError() != null) {
                        throw keyRunner.getError();
                    }
                } catch (Throwable ex) {
                    fail(String.format("Error invoking key service during transaction wrapped create - Exception: %s; Message: %s", ex.getClass().getSimpleName(), ex.getMessage())); //$NON-NLS-1$
                }
                return ks;
            }
        });
    }

    /**
     * Worker thread that takes a key obtained elsewhere and completes the request-token exchange
     * with it, storing any failure instead of letting it end the thread unseen.
     */
    private static class KeyRunner extends Thread {
        private final KeyAndSecret _keySecret;
        private final IOAuthImplicitKeyService _keyService;
        private final OAuthProviderProperties _provider;

        /**
         * Written by run and read by getError after join, which makes the write visible to the
         * joining thread.
         */
        private Throwable _error = null;

        public KeyRunner(KeyAndSecret keySecret, IOAuthImplicitKeyService keyService, OAuthProviderProperties provider) {
            _keySecret = keySecret;
            _keyService = keyService;
            _provider = provider;
        }

        @Override
        public void run() {
            try {
                // Get a request token and exchange it for an access token. This performs a web service request.
                String reqToken = _keyService.getAuthorizedRequestToken(_keySecret.key, "TestJazzUser2");
                assertNotNull(reqToken);

                // The consumer secret also serves as the request token's secret, the same way
                // testGetAuthorizedRequestToken builds its token.
                OAuthConsumerProperties consumer = new OAuthConsumerProperties(_keySecret.key, _keySecret.secret);
                OAuthRequestToken token = new OAuthRequestToken(reqToken, _keySecret.secret);
                OAuthHelper.exchangeRequestTokenForAccessToken(_provider, consumer, token);
            }catch (Throwable ex) {
                // Catching Throwable also captures assertion errors such as one from the
                // assertNotNull above.
                _error = ex;
            }
        }

        public Throwable getError() {
            return _error;
        }
    }

    /**
     * Same flow as KeyRunner, but on the test thread and outside any transaction.
     */
    public void testGetAuthorizedRequestToken() throws Exception {

        KeyAndSecret ks = oauthImplicitKeyService.getKeyAndSecret("OAuthOsgiServiceTest.testGetAuthorizedRequestToken", "TestJazzUser1");

        String reqToken = oauthImplicitKeyService.getAuthorizedRequestToken(ks.key, "TestJazzUser1");
        assertNotNull(reqToken);

        OAuthProviderProperties provider = getOAuthProviderProperties();
        OAuthConsumerProperties consumer = new OAuthConsumerProperties(ks.key, ks.secret);
        OAuthRequestToken token = new OAuthRequestToken(reqToken, ks.secret);
        OAuthHelper.exchangeRequestTokenForAccessToken(provider, consumer, token);
    }

    public void testGetAccessToken() throws Exception {

        KeyAndSecret ks = oauthImplicitKeyService.getKeyAndSecret("OAuthOsgiServiceTest.testGetAccessToken", "TestJazzUser1");

        // Unlike the request-token path, an access token is returned directly for the key and
        // user.
        String accessToken = oauthImplicitKeyService.getAccessToken(ks.key, "TestJazzUser1");
        assertNotNull(accessToken);

        new OAuthConsumerProperties(ks.key, ks.secret);
    }

    /**
     * An unknown key must be rejected with IllegalArgumentException; any other exception type
     * escapes the catch and fails the test.
     */
    public void testGetBadRequestToken() throws OAuthException {
        try {
            oauthImplicitKeyService.getAuthorizedRequestToken("invalid_key", "TestJazzUser1");
            fail("Should not accept invalid key");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    /**
     * Each endpoint URL is formed by appending its path name directly to the repository URL, with
     * no separator added.
     */
    private OAuthProviderProperties getOAuthProviderProperties(){
        String reqUrl = getRepositoryURL() + "oauth-request-token";
        String authUrl = getRepositoryURL() + "oauth-authorize";
        String accessUrl = getRepositoryURL() + "oauth-access-token";
        return new OAuthProviderProperties(reqUrl, authUrl, accessUrl);
    }
}
