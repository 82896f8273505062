/*
 * Exercises the OAuth consumer service two ways: through the IOAuthRestService proxy fetched in
 * setUp, and as raw HTTP calls to its REST path whose JSON replies JSON_RESPONSE_HANDLER unwraps.
 * Helpers register consumers with a string secret or a PEM public key. Tests then change the
 * secret or attributes and read the registry back with getConsumers to check the stored type and
 * secret. Key-based registrations are also checked end to end: a request-token GET signed with
 * RSA-SHA1 by the matching private key must get status 200. Each REST test first creates a bound
 * consumer with getOAuthConsumer and signs its request with that consumer's key and secret.
 */
package com.ibm.team.repository.service.tests.internal.oauth;

import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService.ParmsConsumerRegistration;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService.ParmsSetAttributes;
import com.ibm.team.repository.service.internal.oauth.IOAuthRestService.ParmsSetSecret;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.List;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Tests for /service/.../IOAuthRestService, both through the service
 * interface and directly through its JSON REST interface.
 */
public class OAuthRestServiceTest extends AbstractRemoteServiceTestCase {

	public OAuthRestServiceTest(String name) {
		super(name);
	}
	/**
	 * Proxy shared by every service-level test and by the registration helpers; it is only usable
	 * after setUp has run.
	 */
	private IOAuthRestService restService;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Fetched after super.setUp so the remote connection the base class prepares is already in
		// place.
		restService = getService(IOAuthRestService.class);
	}

	public void testGetConsumersWithSecret() throws TeamRepositoryException {
		String consumerKey = registerNewConsumerWithSecret("secret");
		OAuthSecretType expectedSercretType = OAuthSecretType.STRING_LITERAL;
		// A string secret is expected to come back as null from getConsumers, while a public key
		// comes back as stored (see the public-key tests).
		String expectedSecret = null;
		assertConsumerSecret(consumerKey, expectedSercretType, expectedSecret);
	}

	private void assertConsumerSecret(String consumerKey, OAuthSecretType expectedSercretType, String expectedSecret)
			throws TeamRepositoryException {
		// Reads the whole registry and picks out one entry, so the check sees what the server
		// actually persisted rather than what the caller sent.
		OAuthConsumerRegistrationDTO[] consumers = restService.getConsumers();
		OAuthConsumerRegistrationDTO consumer = findConsumer(consumerKey, consumers);
		assertNotNull("Consumer could not be found", consumer);
		assertEquals("Consumer secret type", expectedSercretType, consumer.getSecretType());
		assertEquals("Consumer secret", expectedSecret, consumer.getSecret());
	}

	public void testGetConsumersWithPublicKey() throws TeamRepositoryException {
		String publicKey = getPublicKey();
		String consumerKey = registerNewConsumerWithPublicKey(publicKey);
		assertConsumerSecret(consumerKey, OAuthSecretType.RSA_PUBLIC_KEY_LITERAL, publicKey);
	}

	public void testSetSecretFromStringToPublicKey() throws TeamRepositoryException {
		String consumerKey = registerNewConsumerWithSecret("secret");
		String publicKey = getPublicKey();
		ParmsSetSecret parms = new ParmsSetSecret();
		parms.consumerKey = consumerKey;
		parms.consumerSecretType = OAuthSecretType.RSA_PUBLIC_KEY_LITERAL.getName();
		parms.consumerSecret = publicKey;
		restService.postSetConsumerSecret(parms);
		// After switching from a string secret to a key, the key text itself must be readable
		// again.
		assertConsumerSecret(consumerKey, OAuthSecretType.RSA_PUBLIC_KEY_LITERAL, publicKey);
	}

	public void testSetSecretFromPublicKeyToString() throws TeamRepositoryException {
		String publicKey = getPublicKey();
		String consumerKey = registerNewConsumerWithPublicKey(publicKey);
		ParmsSetSecret parms = new ParmsSetSecret();
		parms.consumerKey = consumerKey;
		parms.consumerSecretType = OAuthSecretType.STRING_LITERAL.getName();
		parms.consumerSecret = "test";
		restService.postSetConsumerSecret(parms);
		// After switching back to a string secret, the stored type changes and the secret is
		// hidden again as null.
		assertConsumerSecret(consumerKey, OAuthSecretType.STRING_LITERAL, null);
	}

	public void testSetConsumerAttributesDontChangeSecret()
			throws TeamRepositoryException {
		String consumerKey = registerNewConsumerWithSecret("secret");
		ParmsSetAttributes parms = new ParmsSetAttributes();
		parms.consumerKey = consumerKey;
		parms.name = "newname";
		// Only the name is set and the secret fields stay unset, so the test checks that leaving
		// them out keeps the existing string secret.
		restService.postSetConsumerAttributes(parms);
		assertConsumerSecret(consumerKey, OAuthSecretType.STRING_LITERAL, null);
	}

	public void testSetConsumerAttributesSecretFromStringToPublicKey() throws TeamRepositoryException {
		String consumerKey = registerNewConsumerWithSecret("secret");
		String publicKey = getPublicKey();
		ParmsSetAttributes parms = new ParmsSetAttributes();
		parms.consumerKey = consumerKey;
		parms.consumerSecretType = OAuthSecretType.RSA_PUBLIC_KEY_LITERAL.getName();
		parms.consumerSecret = publicKey;
		// postSetConsumerAttributes accepts the same secret type and value fields as
		// postSetConsumerSecret, and must apply them the same way.
		restService.postSetConsumerAttributes(parms);
		assertConsumerSecret(consumerKey, OAuthSecretType.RSA_PUBLIC_KEY_LITERAL, publicKey);
	}

	public void testSetConsumerAttributesSecretFromPublicKeyToString() throws TeamRepositoryException {
		String publicKey = getPublicKey();
		String consumerKey = registerNewConsumerWithPublicKey(publicKey);
		ParmsSetAttributes parms = new ParmsSetAttributes();
		parms.consumerKey = consumerKey;
		parms.consumerSecretType = OAuthSecretType.STRING_LITERAL.getName();
		parms.consumerSecret = "test";
		restService.postSetConsumerAttributes(parms);
		assertConsumerSecret(consumerKey, OAuthSecretType.STRING_LITERAL, null);
	}

	/**
	 * Linear scan that returns the first entry whose key equals consumerKey, or null when none
	 * matches, which the caller turns into an assertion failure.
	 */
	private OAuthConsumerRegistrationDTO findConsumer(String consumerKey, OAuthConsumerRegistrationDTO[] consumers) {
		for (OAuthConsumerRegistrationDTO consumer : consumers) {
			if (consumer.getKey().equals(consumerKey)) {
				return consumer;
			}
		}
		return null;
	}

	public void testGenerateSecret() throws TeamRepositoryException {
		String secret1 = restService.getGenerateNewSecret();
		assertNotNull("secret1 should not be null", secret1);
		String secret2 = restService.getGenerateNewSecret();
		assertNotNull("secret2 should not be null", secret2);
		// Two calls in a row must give different secrets, so a generator that returns a fixed
		// value fails here.
		assertNotEquals("Secrets should not be the same", secret1, secret2);
	}

	/*
	 * Tests of REST service using JSON directly.
	 */
	public void testGenerateNewSecretREST() throws Exception {
		OAuthConsumerProperties consumer = getOAuthConsumer();
		DefaultHttpClient client = getTrustingHttpClient();
		HttpGet request = new HttpGet(getRepositoryURL() + OAUTH_REST_SERVICE_PATH + "generateNewSecret");
	    // Asks for a JSON reply so that JSON_RESPONSE_HANDLER can parse the body.
	    request.addHeader("Accept", "text/json");
	    OAuthHelper.addAuthorizationHeader(request, null, consumer, TWO_LEGGED_ACCESS_TOKEN);
		// The handler throws unless the status is 200 and the reply holds a STRING or NULL return
		// value.
		String returnValue = client.execute(request, JSON_RESPONSE_HANDLER);
	    assertTrue("non-empty response returned for new secret", returnValue.length() != 0);
	}

	public void testRegisterNewConsumerREST() throws Exception {
		OAuthConsumerProperties consumer = getOAuthConsumer();
		DefaultHttpClient client = getTrustingHttpClient();
		HttpPost request = new HttpPost(getRepositoryURL() + OAUTH_REST_SERVICE_PATH + "registerNewConsumer");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_CONSUMER_SECRET, "secret"));
        // A fresh UUID in the name keeps repeated runs from registering consumers with the same
        // name.
        params.add(new BasicNameValuePair(PARAM_NAME, "Consumer" + UUID.generate().getUuidValue()));
        params.add(new BasicNameValuePair(PARAM_PREAUTHORIZED_USER_ID, "TestJazzAdmin1"));
        // Parameters are sent form-encoded in the POST body as UTF-8, matching the REST parameter
        // names declared at the end of the class.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        request.setEntity(entity);
	    request.addHeader("Accept", "text/json");
	    OAuthHelper.addAuthorizationHeader(request, null, consumer, TWO_LEGGED_ACCESS_TOKEN);
		String returnValue = client.execute(request, JSON_RESPONSE_HANDLER);
	    assertTrue("non-empty response returned for new secret", returnValue.length() != 0);
	}

	public void testSetConsumerTrustedREST() throws Exception {
		OAuthConsumerProperties consumer = getOAuthConsumer();
		DefaultHttpClient client = getTrustingHttpClient();
		HttpPost request = new HttpPost(getRepositoryURL() + OAUTH_REST_SERVICE_PATH + "setConsumerTrusted");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The consumer marks itself as trusted, using the same key it signs the request with.
        params.add(new BasicNameValuePair(PARAM_CONSUMER_KEY, consumer.consumerKey));
        params.add(new BasicNameValuePair(PARAM_TRUSTED, Boolean.TRUE.toString()));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        request.setEntity(entity);
	    request.addHeader("Accept", "text/json");
	    OAuthHelper.addAuthorizationHeader(request, null, consumer, TWO_LEGGED_ACCESS_TOKEN);
		String returnValue = client.execute(request, JSON_RESPONSE_HANDLER);
		// The operation has no result, so the handler must have seen the NULL return type.
		assertNull("expect no return value", returnValue);
	}

	private void assertPublicKeyRegistration(PrivateKey privateKey, String publicKey) throws Exception {
		String consumerKey = registerNewConsumerWithPublicKey(publicKey);
		assertConsumerCanRequestTokens(privateKey, consumerKey);
	}

	private void assertConsumerCanRequestTokens(PrivateKey privateKey, String consumerKey) throws Exception {
		// Only the consumer key is set; there is no callback or shared secret, so the RSA-SHA1
		// signature made with the private key is the only proof of identity.
		OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, null, null);
		consumer.setProperty("oauth_signature_method", "RSA-SHA1");
		consumer.setProperty("RSA-SHA1.PrivateKey", privateKey);
		OAuthAccessor accessor = new OAuthAccessor(consumer);
		String url = getRepositoryURL() + "oauth-request-token";
		// Builds and signs a GET for the request-token endpoint; the signature covers the method
		// and this URL, so the HttpGet below must use the same URL.
		OAuthMessage message = accessor.newRequestMessage("GET", url, null);
		String authorizationHeader = message.getAuthorizationHeader("Jazz");
		DefaultHttpClient client = getTrustingHttpClient();
		HttpGet getToken = new HttpGet(url);
		getToken.addHeader("Authorization", authorizationHeader);
		HttpResponse response = client.execute(getToken);
		try {
			// Status 200 means the server checked the signature against the registered public key
			// or certificate.
			assertEquals("Response status", 200, response.getStatusLine().getStatusCode());
		} finally {
			// Consuming the entity in finally releases the connection even when the status
			// assertion fails.
			EntityUtils.consume(response.getEntity());
		}
	}

	private String registerNewConsumerWithSecret(String secret) throws TeamRepositoryException {
		ParmsConsumerRegistration registration = new ParmsConsumerRegistration();
		registration.secretType = OAuthSecretType.STRING_LITERAL.getName();
		registration.consumerSecret = secret;
		registration.name = "Test";
		return restService.postRegisterNewConsumer(registration);
	}

	private String registerNewConsumerWithPublicKey(String publicKey) throws TeamRepositoryException {
		// A null consumer key lets the service pick one; the chosen key is returned.
		return registerNewConsumerWithPublicKey(null, publicKey);
	}

	/**
	 * When consumerKey is given, the service is expected to register under that exact key and
	 * return it; registering it a second time fails.
	 */
	private String registerNewConsumerWithPublicKey(String consumerKey, String publicKey) throws TeamRepositoryException {
		ParmsConsumerRegistration registration = new ParmsConsumerRegistration();
		registration.consumerKey = consumerKey;
		registration.secretType = OAuthSecretType.RSA_PUBLIC_KEY_LITERAL.getName();
		registration.consumerSecret = publicKey;
		registration.name = "Test";
		return restService.postRegisterNewConsumer(registration);
	}

	private PrivateKey getPrivateKey() throws Exception {
		KeyFactory factory = KeyFactory.getInstance("RSA");
		// Private half of the test key pair returned by getPublicKey()
		BigInteger modulus = new BigInteger("00a4a3f741f57ebc6de4d327ca81558840866fa0db9c0b3e90e14f325e7bd558e8cf24701a85ccd707a8db0058c81c5f4bff199fd2d4b0db9c618dd328664350a7",16);
		BigInteger privateExponent = new BigInteger("5aa6e17cd2e46e71ffdd77fa5b8e31d07d753757d42aa8cf730f7d4762ddcceeb91197f45b57d045140dbb72e4fd5419616861519332ad23b993f7afe7741ab9",16);
		// Modulus and private exponent, both parsed from base 16, are all that RSAPrivateKeySpec
		// needs; token requests pass only if this key matches the public key string below.
		return factory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
	}

	private String getPublicKey() {
        return "-----BEGIN PUBLIC KEY-----\n"
        	+ "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKSj90H1frxt5NMnyoFViECGb6DbnAs+\n"
        	+ "kOFPMl571VjozyRwGoXM1weo2wBYyBxfS/8Zn9LUsNucYY3TKGZDUKcCAwEAAQ==\n"
        	+ "-----END PUBLIC KEY-----";
	}

	public void testRegisterConsumerPublicKey() throws Exception {
		PrivateKey privateKey = getPrivateKey();
        String publicKey = getPublicKey();
        assertPublicKeyRegistration(privateKey, publicKey);
	}

	public void testRegisterConsumerWithConsumerKeyDuplicate() throws Exception {
		String publicKey = getPublicKey();
		String consumerKey = UUID.generate().getUuidValue();
		// Registering with a caller-chosen key must return that same key.
		String newKey = registerNewConsumerWithPublicKey(consumerKey, publicKey);
		assertEquals("Consumer key was used", consumerKey, newKey);
		try {
			// A second registration with the same key must fail with an exception whose message
			// names the key and says it already exists, and which carries an underlying cause.
			registerNewConsumerWithPublicKey(consumerKey, publicKey);
			fail("An exception should have been thrown");
		} catch (TeamRepositoryException exp) {
			AssertExceptionUtil.assertExceptionMessageContains(exp, consumerKey);
			AssertExceptionUtil.assertExceptionMessageContains(exp, "already exists");
			assertNotNull(exp.getCause());
		}
	}

	public void testRegisterConsumerWithConsumerKey() throws Exception {
		PrivateKey privateKey = getPrivateKey();
        String publicKey = getPublicKey();
		String consumerKey = UUID.generate().getUuidValue();
		String newKey = registerNewConsumerWithPublicKey(consumerKey, publicKey);
		assertEquals("Consumer key was used", consumerKey, newKey);
		// Ties the chosen key to the signing path: a signed token request under that key must
		// succeed.
		assertConsumerCanRequestTokens(privateKey, consumerKey);
	}

	public void testRegisterConsumerPublicCertificate() throws Exception {
		PrivateKey privateKey = getPrivateKey();
        String publicKey = "-----BEGIN CERTIFICATE-----\n"
            + "MIICvjCCAmigAwIBAgIJAPnB4el5TFvtMA0GCSqGSIb3DQEBBQUAMHUxCzAJBgNV\n"
            + "BAYTAlVTMRcwFQYDVQQIEw5Ob3J0aCBDYXJvbGluYTEQMA4GA1UEBxMHUmFsZWln\n"
            + "aDEMMAoGA1UEChMDSUJNMRgwFgYDVQQLEw9KYXp6IEZvdW5kYXRpb24xEzARBgNV\n"
            + "BAMTCk1hdHQgTGF2aW4wHhcNMTAwNDA3MjEwNzE2WhcNMTAwNTA3MjEwNzE2WjB1\n"
            + "MQswCQYDVQQGEwJVUzEXMBUGA1UECBMOTm9ydGggQ2Fyb2xpbmExEDAOBgNVBAcT\n"
            + "B1JhbGVpZ2gxDDAKBgNVBAoTA0lCTTEYMBYGA1UECxMPSmF6eiBGb3VuZGF0aW9u\n"
            + "MRMwEQYDVQQDEwpNYXR0IExhdmluMFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKSj\n"
            + "90H1frxt5NMnyoFViECGb6DbnAs+kOFPMl571VjozyRwGoXM1weo2wBYyBxfS/8Z\n"
            + "n9LUsNucYY3TKGZDUKcCAwEAAaOB2jCB1zAdBgNVHQ4EFgQUNIokuhMUCWiTWDYF\n"
            + "kKYW8Gv1bK4wgacGA1UdIwSBnzCBnIAUNIokuhMUCWiTWDYFkKYW8Gv1bK6heaR3\n"
            + "MHUxCzAJBgNVBAYTAlVTMRcwFQYDVQQIEw5Ob3J0aCBDYXJvbGluYTEQMA4GA1UE\n"
            + "BxMHUmFsZWlnaDEMMAoGA1UEChMDSUJNMRgwFgYDVQQLEw9KYXp6IEZvdW5kYXRp\n"
            + "b24xEzARBgNVBAMTCk1hdHQgTGF2aW6CCQD5weHpeUxb7TAMBgNVHRMEBTADAQH/\n"
            + "MA0GCSqGSIb3DQEBBQUAA0EADwcsKvEAguiqqd0vWrUS5AdEYhqYG5IxXsQzzAF7\n"
            + "Nmql+yvrYdlntsqixaL1le4ZLeZUhUU/6b/53i9qPb9XWg==\n"
            + "-----END CERTIFICATE-----";
        // The certificate is registered under the public-key type; the test passes only if the
        // server accepts a certificate in place of a bare key and it carries the key that matches
        // getPrivateKey.
        assertPublicKeyRegistration(privateKey, publicKey);
	}

	private DefaultHttpClient getTrustingHttpClient() {
		// The same params object goes to both the connection manager and the client, so both use
		// the same settings; each call builds a new client and connection manager.
		HttpParams params = HttpClientUtil.createDefaultHttpParams();
		ThreadSafeClientConnManager connectionManager = HttpClientUtil.createTrustingConnectionManager(params);
		return new DefaultHttpClient(connectionManager, params);
	}

	private OAuthConsumerProperties getOAuthConsumer() throws TeamRepositoryException {
		String secret = "secret";
		// Two service calls set up a consumer that can sign REST requests: register it with a
		// known secret, then bind it to a user through postSetConsumerAttributes.
		String consumerKey = registerNewConsumerWithSecret(secret);
		ParmsSetAttributes parms = new ParmsSetAttributes();
		parms.consumerKey = consumerKey;
		parms.userId = "TestJazzAdmin1";
		restService.postSetConsumerAttributes(parms);
		// The plain secret is kept locally because getConsumers never hands back string secrets,
		// and the caller needs it to sign requests.
		return new OAuthConsumerProperties(consumerKey, secret);
	}

	/**
	 * Unwraps the JSON reply by walking soapenv:Body, then response, then returnValue, and throws
	 * at the first level that is missing. For example, a body holding returnValue
	 * {"type":"STRING","value":"abc"} yields "abc", and {"type":"NULL"} yields null.
	 */
	private static final ResponseHandler<String> JSON_RESPONSE_HANDLER = new ResponseHandler<String>() {
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				// Any status other than 200 is reported as an exception, so a test fails instead
				// of parsing an error page.
				throw new HttpInternalServerErrorException(String.format("Unexpected response status %d", status));
			}

			InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
			JSONObject json = JSONObject.parse(reader);
			JSONObject body = (JSONObject) json.get(JSON_SOAPENV_BODY);
			if (body == null) {
				throw new HttpInternalServerErrorException(String.format("Invalid response - missing %s", JSON_SOAPENV_BODY));
			}
			JSONObject jsonResponse = (JSONObject) body.get(JSON_RESPONSE);
			if (jsonResponse == null) {
				throw new HttpInternalServerErrorException(String.format("Invalid response - missing %s", JSON_RESPONSE));
			}
			JSONObject returnValue = (JSONObject) jsonResponse.get(JSON_RETURN_VALUE);
			if (returnValue == null) {
				throw new HttpInternalServerErrorException(String.format("Invalid response - missing %s", JSON_RETURN_VALUE));
			}
			String type = (String) returnValue.get(JSON_TYPE);
			if (type.equals(TYPE_NULL)) {
				return null;
			} else if (type.equals(TYPE_STRING)) {
				String value = (String) returnValue.get(JSON_VALUE);
				if (value == null) {
					throw new HttpInternalServerErrorException(String.format("Invalid response - missing %s", JSON_VALUE));
				}
				return value;
			} else {
				// Any other return type is rejected, because the REST tests only expect strings or
				// no value.
				throw new HttpInternalServerErrorException(String.format("Invalid response - unexpected return value type %s", type));
			}
		}
	};
	/**
	 * Appended to the repository URL, with the operation name added after it, to form each REST
	 * endpoint.
	 */
	private static final String OAUTH_REST_SERVICE_PATH = "service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/";
	private static final OAuthAccessToken TWO_LEGGED_ACCESS_TOKEN = new OAuthAccessToken("", "");
	private static final String JSON_SOAPENV_BODY = "soapenv:Body";
	private static final String JSON_RESPONSE = "response";
	private static final String JSON_RETURN_VALUE = "returnValue";
	private static final String JSON_TYPE = "type";
	private static final String TYPE_NULL = "NULL";
	private static final String TYPE_STRING = "STRING";
	private static final String JSON_VALUE = "value";
	private static final String PARAM_CONSUMER_KEY = "consumerKey";
	private static final String PARAM_CONSUMER_SECRET = "consumerSecret";
	private static final String PARAM_NAME = "name";
	private static final String PARAM_PREAUTHORIZED_USER_ID = "preAuthorizedUserId";
	private static final String PARAM_TRUSTED = "trusted";
}
