/*
 * Serves the provider side of the OAuth 1.0 and 1.0a handshake, checks OAuth-signed requests, and
 * runs the workflow that turns self-registered consumers into approved or rejected ones. A client
 * gets a request token from handleRequestTokenRequest, a user approves it through
 * handleAuthorizeRequest or authorizeRequestToken, and handleAccessTokenRequest trades the
 * approved token for an access token. Later requests are checked through getValidatedOAuthToken by
 * handleOAuthRequest or getOAuthPrincipal. Tokens live in an IOAuthServiceProviderCaches chosen in
 * activate (local or cluster-wide) and expire after the configured timeout counted from each
 * token's lastUsed time. Pending, approved and rejected registrations are kept as serialized
 * strings in three distributed values, changed only through compare-and-set retry loops. activate
 * must run before any other method, since it creates the caches, the registration service
 * reference and the distributed values.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.servlet.util.RequestStringAdapter;
import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.query.BaseOAuthConsumerRegistrationQueryModel;
import com.ibm.team.repository.common.oauth.IOAuthConsumerRegistrationService;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.provision.ITrustedCallbackService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.AuthContext;
import com.ibm.team.repository.service.internal.IExpireOAuthTokenService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.auth.TeamServletUtil;
import com.ibm.team.repository.service.internal.dto.ConsumerRegistrationStatus;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.identity.AdminAccessOverride;
import com.ibm.team.repository.service.internal.identity.UserIdentity;
import com.ibm.team.repository.service.internal.identity.UserIdentityHelper;
import com.ibm.team.repository.service.internal.license.shared.LicenseCheckOverride;
import com.ibm.team.repository.service.internal.util.IRequestHandler;
import com.ibm.team.repository.service.internal.util.Template;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

/**
 * The bulk of oauth related operations are handled by this service
 * <p>
 * This class extends {@link AbstractOAuthService}
 * <p>
 * This class implements
 * {@link IOAuthProviderService},
 * {@link IInternalOAuthServiceProvider},
 * {@link IExpireOAuthTokenService}
 *
 */
@ServiceName("OAuth Service Provider")
@ServiceDescription("The bulk of oauth related operations are handled by this service.<br/> This class extends AbstractOAuthService.<br/>This class implements IOAuthProviderService, IOAuthImplicitKeyService, IInternalOAuthServiceProvider, and IExpireOAuthTokenService.<br/>")
@Visibility("private")
@SuppressWarnings("nls")



@ServiceMotivation("Provide a handler for oauth related operations.")
public class OAuthServiceProvider extends AbstractOAuthService
                                  implements IOAuthProviderService,
                                             IOAuthImplicitKeyService,
                                             IInternalOAuthServiceProvider,
                                             IExpireOAuthTokenService {
    
    /**
     * Which OAuth revision the provider insists on: OAuth10a makes handleRequestTokenRequest
     * refuse requests without oauth_callback, while BOTH lets a missing callback through.
     */
    enum OAuthVersion {
        OAuth10a ,
        BOTH;
        
        /**
         * Maps the oauth.provider.version setting: null or empty gives BOTH, "OAuth1.0a" in any
         * letter case gives OAuth10a, and any other text is logged as an error and also falls back
         * to BOTH, so a mistyped value never stops configuration.
         */
        static OAuthVersion fromString(String name){
            if (name == null || name.isEmpty())
                return BOTH;
            else if ("OAuth1.0a".equalsIgnoreCase(name))
                return OAuth10a;
            
            _logger.error("Unrecognized oauth version specified: ", name);
            return BOTH;
        }
    }
    
    private static final LogUtil _logger = new LogUtil(OAuthServiceProvider.class);

    private static final String OAUTH_CALLBACK            = "oauth_callback";
    private static final String OAUTH_VERIFIER            = "oauth_verifier";
    /**
     * Static and held only in this JVM, so it serializes the component-key creation in
     * getKeyAndSecret among threads of this process only.
     */
    private static final Object WRITE_LOCK                = new Object();

    /**
     * A set containing all roles
     */
    private static final Set<String> ALL_ROLES = new HashSet(Arrays.asList(IPermissionService.ALL_GROUPS));

    /**
     * Audit texts handed to assertJazzAdmins by setConsumerPreAuthorizationId and
     * unsetConsumerPreAuthorizationId, so both changes are restricted to admins and recorded.
     */
    private static final String AUDIT_REQUEST_KEY            = Messages.getServerString("OAuthRestService.auditRemoteKeyRequest");
    private static final String AUDIT_UNSET_PREAUTHORIZATION = Messages.getServerString("OAuthRestService.auditUnsetPreauthorization");
    
    /**
     * Ten seconds: how long a request token stays usable after it has been exchanged for an access
     * token; applied through setTokenLifetime.
     */
    private static final long USED_REQUEST_TOKEN_LIFETIME_MS = 10000;

    /**
     * Cluster-wide map from consumer key to the toString form of a ProvisionalRegistration still
     * awaiting an admin decision; it is not seeded in activate, so it may be null and every reader
     * checks for that.
     */
    private IDistributedOperationService.IDistributedValue<HashMap<String, String>> pendingRegistrations;
    /**
     * Serialized registrations that an admin accepted; read by
     * handleGetProvisionalRegistrationsStatus and appended to by approveProvisionalRegistration.
     */
    private IDistributedOperationService.IDistributedValue<ArrayList<String>> approvedRegistrations;
    /**
     * Serialized registrations that an admin rejected, kept so status queries can still report
     * them after they leave the pending map.
     */
    private IDistributedOperationService.IDistributedValue<ArrayList<String>> rejectedRegistrations;

    /**
     * Token store picked in activate; every token lookup, save, renewal write and removal in this
     * class goes through it.
     */
    IOAuthServiceProviderCaches caches;
    


    /**
     * Validator for incoming OAuth messages.
     */
    private final SimpleOAuthValidator validator = new SimpleOAuthValidator() {
        @Override
        protected void validateTimestampAndNonce(OAuthMessage message) throws IOException, OAuthProblemException {
            // accept requests without nonce and timestamp only if using the PLAINTEXT signature method
            if("PLAINTEXT".equals(message.getSignatureMethod())) {
                return;
            }
            // Non-PLAINTEXT messages fall through to the library's timestamp and nonce checks; a
            // refused timestamp surfaces as timestamp_refused, which handleOAuthRequest reports
            // with a clock warning.
            super.validateTimestampAndNonce(message);
        }
    };
    /**
     * Source of request-token secrets, access-token secrets and secrets for new component
     * consumers; also handed to the caches object in activate.
     */
    private final SecureTokenGenerator secretGenerator = new SecureTokenGenerator();
    /**
     * Consumer key of the OAuth request being served on this thread; set and cleared by the
     * runnable built in handleOAuthRequest and read as a fallback by getCurrentConsumer.
     */
    private final ThreadLocal<String> currentConsumers = new ThreadLocal<String>();
    /**
     * Volatile so request threads see the reference written in activate.
     */
    private volatile IInternalOAuthConsumerRegistrationService registrationService;


    /**
     * Access token timeout in milliseconds; zero or negative means lookupToken never expires
     * tokens.
     */
    private volatile long tokenTimeout;
    /**
     * Written by configurationChanged and read by handleRequestTokenRequest without locking.
     */
    private volatile OAuthVersion configuredOAuthVersion;
    
    private ConsumersAgentRegistry consumersAgentRegistry;
    /**
     * Lazily computed by isUnsecureServer; null until a public URI is known.
     */
    private Boolean unsecureServer;

    /**
     * Prefixes a simple name with this class's full name, e.g. "approvedRegistrations" becomes
     * "com.ibm.team.repository.service.internal.oauth.OAuthServiceProvider.approvedRegistrations",
     * so every node of a cluster addresses the same distributed value.
     */
    private static final String getDistributedValueName(String simpleName) {
        return new StringBuilder(OAuthServiceProvider.class.getName()).append('.').append(simpleName).toString();
    }

    /**
     * Starts the agent registry, resolves services, binds the three distributed values and chooses
     * the cache implementation, then loads configuration; request methods depend on all of these
     * being set.
     */
    @Override
    protected void activate() {
        consumersAgentRegistry = new ConsumersAgentRegistry();
        consumersAgentRegistry.start();
        registrationService = getService(IInternalOAuthConsumerRegistrationService.class);

        IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
        ClassLoader classloader = getClass().getClassLoader();

        try {
            // The pending map is bound under the name "provisionalRegistrations" and, unlike the
            // two lists, is not seeded.
            pendingRegistrations = distributedOperationService.getValueHolder(getDistributedValueName("provisionalRegistrations"), new SerializeableSerializer(classloader));
            approvedRegistrations = distributedOperationService.getValueHolder(getDistributedValueName("approvedRegistrations"), new SerializeableSerializer(classloader));
            // compareAndSet from null seeds an empty list only when no node has created one yet,
            // so a node joining a running cluster keeps the existing list;
            // approveProvisionalRegistration copies the current list and relies on it being
            // non-null.
            approvedRegistrations.compareAndSet(null, new ArrayList<String>());
            rejectedRegistrations = distributedOperationService.getValueHolder(getDistributedValueName("rejectedRegistrations"), new SerializeableSerializer(classloader));
            rejectedRegistrations.compareAndSet(null, new ArrayList<String>());

            // In a cluster the caches must be shared so a token issued by one node validates on
            // another; a single server keeps them in local memory.
            if (distributedOperationService.isInCluster()){
                _logger.debug("setting caches to OAuthServiceProviderDistributedCaches. isInCluster: %s",
                              distributedOperationService.isInCluster());
                caches = new OAuthServiceProviderDistributedCaches(distributedOperationService, secretGenerator);
            }
            else {
                _logger.debug("setting caches to OAuthServiceProviderLocalCaches. isInCluster: %s",
                              distributedOperationService.isInCluster());
                caches = new OAuthServiceProviderLocalCaches(secretGenerator);
            }
        }
        catch (TeamRepositoryException tre) {
            // Activation cannot throw a checked exception, so a failure to bind the distributed
            // values is rethrown unchecked and stops activation.
            throw new RuntimeException(tre);
        }

        // Loads timeout, nonce period and version before the first request is served.
        configurationChanged();
    }

    /**
     * Realm reported in OAuth error responses: the server's public URI root, or the fixed label
     * "Jazz Team Server" when none is configured.
     */
    private String getRealm() {
        IBaseServerDescriptionService baseService = getService(IBaseServerDescriptionService.class);
        String result = baseService.getPublicUriRoot();
        if (result == null) {
            return "Jazz Team Server";
        }
        return result;
    }


    /**
     * Destroys each distributed value, logging but swallowing failures so one failure does not
     * keep the others from being released, and nulls each field so a repeated call skips it.
     */
    @Override
    protected void deactivate() {
        if (pendingRegistrations != null) {
            try {
                pendingRegistrations.destroy();
            }
            catch (TeamRepositoryException e) {
                // Ignore
                _logger.getLog().debug("Failed to destroy provisional registrations map.", e);
            }
            pendingRegistrations = null;
        }
        if (approvedRegistrations != null) {
            try {
                approvedRegistrations.destroy();
            }
            catch (TeamRepositoryException e) {
                // Ignore
                _logger.getLog().debug("Failed to destroy approved registrations map.", e);
            }
            approvedRegistrations = null;
        }
        if (rejectedRegistrations != null) {
            try {
                rejectedRegistrations.destroy();
            }
            catch (TeamRepositoryException e) {
                // Ignore
                _logger.getLog().debug("Failed to destroy rejected registrations map.", e);
            }
            rejectedRegistrations = null;
        }
        
        // Stopped last, after the distributed values are released.
        consumersAgentRegistry.stop();
        consumersAgentRegistry = null;
    }

    /**
     * Re-reads settings on every configuration change; the volatile fields let request threads see
     * new values without locking. Example: oauth.accessToken.timeout set to 7200 (seconds) gives
     * tokenTimeout 7,200,000 ms, while 0 or less turns expiry off in lookupToken.
     */
    @Override
    protected void configurationChanged() {
        // Passes the nonce tracking period straight to LeakedAccessToken as a static setting.
        LeakedAccessToken.setNonceTrackingPeriod(getLongConfigProperty("oauth.nonceTrackingPeriod"));

        //timeout is expected to be configured in seconds
        //All internal expectations are in milliseconds
        this.tokenTimeout = 1000 * getLongConfigProperty("oauth.accessToken.timeout");

        // Unrecognized or missing values end up as BOTH through OAuthVersion.fromString.
        String versionProp = getStringConfigProperty("oauth.provider.version");
        this.configuredOAuthVersion = OAuthVersion.fromString(versionProp);
    }

    /**
     * Lets the caches drop every token whose idle time has reached tokenTimeout.
     */
    @Override
    public void pruneExpiredTokens() throws TeamRepositoryException {
        _logger.traceEnter("pruneExpiredTokens");

        caches.pruneExpiredTokens(tokenTimeout);
    }

    /**
     * Removal goes through the caches so a clustered store drops the token on all nodes.
     */
    private void removeToken(OAuthToken token) throws TeamRepositoryException {
        caches.removeToken(token);
    }

    /**
     * Handle an OAuth authentication request.
     */
    public IAuthRequestHandlerRunnable handleOAuthRequest( final HttpServletRequest request, final HttpServletResponse response,
                                                           final IRequestHandler handler) throws IOException {
        // Validation runs now, but the handler call is wrapped in the returned runnable;
        // validation failures are answered here and reported as HANDLED so the caller runs nothing
        // further.
        _logger.traceEnter("handleOAuthRequest");

        try {
            // Receives the consumer found during validation so the component-key check below can
            // use it.
            ConsumerReference ref = new ConsumerReference();

            final AccessToken token;
            try {

                // Throws OAuthException for a missing key or token, an unknown consumer, an
                // expired or foreign token, or a bad signature; on success the token has been
                // renewed and written back to the cache.
                token = getValidatedOAuthToken(request, ref);
                if (token.token.isEmpty()) {
                    // an empty access token marks a functional user of a pre-authorized consumer
                    TeamServiceContext.getCurrent().setFunctionalUser(true);
                }
            }
            catch (OAuthException e) {
                _logger.debug("Throwing OAuthException \"%s\": \"%s\"", e.getClass().getName(), e.getMessage());
                // The OAuth problem response is written first; the clock warning below only adds a
                // server log entry.
                OAuthServlet.handleException(response, e, getRealm());
                // timestamp_refused comes from the validator when the request timestamp falls
                // outside its accepted window, so the server logs a clock synchronization message.
                if (e.getMessage().equals ("timestamp_refused"))
                  {
                  String message = Messages.getServerString ("OAuthServiceProvider.clockSynchProblem");
                  _logger.warn (message, new Object[] {});
                  }
                return IAuthRequestHandlerRunnable.HANDLED;
            }
            // A consumer carrying a component id is a server component's own key rather than an
            // end-user application.
            final boolean isComponentKey = ref.consumer.getComponentId() != null;
            return new IAuthRequestHandlerRunnable() {
                public boolean run() throws IOException, ServletException {
                    // The CSRF suspicion flag is cleared while the handler runs and restored in
                    // the outer finally, whatever the handler throws.
                    Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
                    try {
                        Boolean oldAdminAccess = null;
                        Boolean oldLicenceCheck = null;
                        try {

                            // If a components oauth key is being used as authentication, allow admin access
                            if(isComponentKey) {
                                // Component keys get admin access and skip admin license checks
                                // for the duration of this request only.
                                AdminAccessOverride.setAdminAccessAllowed(true);
                                LicenseCheckOverride.setSkipAdminLicenseChecks(true);
                            }

                            // Recorded so getCurrentConsumer can report the consumer even where
                            // the auth context has no app token.
                            currentConsumers.set(token.consumerKey);
                            // Create a new set of request attributes that is authenticated with the user
                            HttpServletRequest delegatedRequest = new DelegatedOAuthRequest(request, token.user);

                            // Token, secrets and consumer key are copied into the thread's auth
                            // context so downstream code can tell this was an OAuth call.
                            AuthContext authContext = AuthContext.getCurrent();

                            // Record the oauth auth type, token, and secret in the current auth context
                            authContext.setAuthType("oauth");
                            authContext.setToken(token.token);
                            authContext.setSecret(token.secret);
                            authContext.setAppToken(token.consumerKey);
                            authContext.setAppSecret(token.consumerSecret);

                            // Handle the request with the delegated authentication
                            handler.service(delegatedRequest, response);
                        }
                        finally {
                            // Clearing the auth context and thread local in finally keeps a pooled
                            // thread from carrying this token into its next request.
                            AuthContext.setCurrent(null);
                            currentConsumers.set(null);
                            if(isComponentKey) {
                                AdminAccessOverride.setAdminAccessAllowed(oldAdminAccess);
                                LicenseCheckOverride.setSkipAdminLicenseChecks(oldLicenceCheck);
                            }
                        }
                    }
                    finally {
                        SecurityHelper.setCouldBeSCRFAttack(oldValue);
                    }
                    return true;
                }
            };
        }
        catch (IOException exp) {
            // I/O failures go back to the caller unchanged; any other failure is serialized into
            // the response as an error.
            throw exp;
        }
        catch (Exception e) {
            handleException(request, response, "The OAuth request failed to be processed.", e);
            return IAuthRequestHandlerRunnable.HANDLED;
        }
        finally {
            _logger.traceLeave("handleOAuthRequest");
        }
    }

    
    /**
     * Reports a status for each "key" parameter: keys are sought first in the pending map, then
     * the approved list, then the rejected list, and a found key is removed from the working list
     * so later lists do not report it again; keys never found are reported as UNKNOWN. For keys A
     * and B with A pending and B never registered, the body is a "statuses" array holding A with
     * its pending status and B with the unknown status.
     */
    public void handleGetProvisionalRegistrationsStatus(HttpServletRequest request, HttpServletResponse response)  throws TeamRepositoryException, IOException {
        String[] consumerKeys = request.getParameterValues("key");
        // A request with no key parameter at all is refused before any lookup.
        if (consumerKeys == null) {
            throw new TeamRepositoryException("consumer key is invalid");
        }
        ArrayList<String> keys = new ArrayList<String>(Arrays.asList(consumerKeys));
        
        JSONObject consumerInfo = new JSONObject();

        JSONArray array = new JSONArray();
        consumerInfo.put("statuses", array);

        // The pending map may still be null if no registration has ever been made.
        HashMap<String, String> pending = pendingRegistrations.get();
        if (pending != null) {
            for (String asString : pending.values()) {
                ProvisionalRegistration registration = new ProvisionalRegistration(asString);
                if (keys.remove(registration.key)) {
                    array.add(registration.toJSON());
                }
            }
        }
        ArrayList<String> approved = (ArrayList<String>)approvedRegistrations.get();
        if (approved != null) {
            for (String asString : approved) {
                ProvisionalRegistration registration = new ProvisionalRegistration(asString);
                if (keys.remove(registration.key)) {
                    array.add(registration.toJSON());
                }                
            }
        }
        ArrayList<String> rejected = (ArrayList<String>)rejectedRegistrations.get();
        if (rejected != null) {
            for (String asString : rejected) {
                ProvisionalRegistration registration = new ProvisionalRegistration(asString);
                if (keys.remove(registration.key)) {
                    array.add(registration.toJSON());
                }
            }
        }
        // Whatever is left in the list was not found in any of the three collections.
        for (String key : keys) {
            JSONObject object = new JSONObject();
            object.put("key", key);
            object.put("status", ConsumerRegistrationStatus.UNKNOWN_LITERAL.getLiteral());
            array.add(object);
        }
        // Response is the JSON object {"statuses": [...]}, written as UTF-8.
        ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
        consumerInfo.serialize(response.getWriter());
    }
    
    /**
     * Writes the error to the client first, then logs the message with the exception at debug
     * level.
     */
    private void handleException(HttpServletRequest request, HttpServletResponse response, String message, Exception e) throws IOException {
        ServerHttpUtil.serializeError(request, response, e);
        _logger.getLog().debug(message, e);
    }

    /**
     * Out-parameter through which getValidatedOAuthToken hands the consumer it looked up back to
     * callers that need it after validation.
     */
    static class ConsumerReference {
        ImmutableConsumer consumer;
    }


    /**
     * Resolves a token string for a consumer: an empty string stands for the consumer's
     * pre-authorized user and yields a fresh AccessToken with a null secret, without touching the
     * cache; any other string must be in the cache and unexpired and, unless the consumer is
     * trusted, must have been issued to that same consumer key.
     */
    private <T extends OAuthToken> T getOAuthToken(ImmutableConsumer consumer, String token) throws OAuthException, TeamRepositoryException {
        OAuthToken result;
        if(token.isEmpty()) {
            UserIdentity user = consumer.getPreAuthorizedUser();
            // Consumers without a pre-authorized user cannot use the empty token, and the caller
            // sees it as an expired token.
            if(user == null) {
                throw new OAuthProblemException("invalid_expired_token");
            }
            _logger.debug ("Creating new accessor for pre-authorized consumer with empty token");
            result = new AccessToken(consumer.getPreAuthorizedUser(), consumer, token, null);
        }
        else {
            _logger.debug ("Retrieving specified token");
            result = lookupToken(token);
            // Trusted consumers may present tokens issued to other consumers; the problem's reason
            // text names both keys.
            if(!consumer.isTrusted() && !result.consumerKey.equals(consumer.consumerKey)) {
                OAuthProblemException problem = new OAuthProblemException("invalid_consumer_key");
                problem.setParameter("invalid_key_reason", "The request token was created for consumer key \"" + result.consumerKey + "\" but consumer key \"" + consumer.consumerKey + "\" was used to create the access token.");
                throw problem;
            }
        }
        return (T) result;
    }

    /**
     * @param request The request message used as input to the OAuth flow.
     * @return          The access token associated with the consumer and token in the request message.
     * @throws OAuthException If there is an OAuth protocol issue in the request message.
     * @throws TeamRepositoryException If there is an unexpected error validating the OAuth request.
     */
    private <T extends OAuthToken> T getValidatedOAuthToken(HttpServletRequest request, ConsumerReference optionalRef) throws OAuthException, TeamRepositoryException, IOException {
        // Order matters: consumer key and token must be present, the consumer must exist, the
        // token must resolve, and the signature must verify before the token is renewed and
        // stored.
        _logger.traceEnter("getValidatedOAuthToken");
        try {
            // Parses OAuth parameters from the request through the net.oauth servlet helper.
            OAuthMessage requestMessage = createOAuthMessage(request);
            String consumerKey = requestMessage.getConsumerKey();
            if(consumerKey == null) {
                throw new OAuthProblemException("parameter_absent");
            }
            
            // An absent token is an error, but an empty one is allowed and means the
            // pre-authorized user in getOAuthToken.
            String token = requestMessage.getToken();
            if(token == null) {
                throw new OAuthProblemException("parameter_absent");
            }

            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if(consumer == null) {
                throw new OAuthProblemException("invalid_consumer_key");
            }

            // Callers that need no consumer pass null.
            if(optionalRef != null) {
                optionalRef.consumer = consumer;
            }

            _logger.debug("Value of consumer: \n\"%s\"", consumer);
            OAuthToken result = getOAuthToken(consumer, token);
            // The signature is checked before renewal so a rejected request never extends the
            // token's life.
            validateMessage(requestMessage, result, consumer);
            // Renewal happens only after validation, and the token is then written back under the
            // same string so a shared cache sees the change.
            result.renew();
            caches.updateTokenInCache(token, result);

            return (T)result;
        }
        finally {
            _logger.traceLeave("getValidatedOAuthToken");
        }
    }

    /**
     * Lookup a token based on the input token string
     * @param token The string representation of the token such as a request token, access token, etc.
     * @return The token matching the token string.
     * @throws OAuthProblemException If the token string was not provisioned in the account.
     */
    private <T extends OAuthToken> T lookupToken(String token) throws OAuthProblemException, TeamRepositoryException {
        // Finds a cached token and enforces the timeout; unknown and expired tokens both produce
        // invalid_expired_token.
        _logger.traceEnter("lookupToken");
        try {
            OAuthToken result = caches.lookupToken(token);
            if(result == null) {
                throw new OAuthProblemException("invalid_expired_token");
            }
            _logger.debug ("Accessor for token: \n\"%s\"", result);

            long now = System.currentTimeMillis();
            // If the tokenTimeout is 0 or negative then consider that
            // the tokens never expire.
            if (tokenTimeout <= 0) {
                return (T)result;
            }
            // Expiry is counted from lastUsed: with a timeout of 3,600,000 ms, a token last used
            // at t=0 is still accepted at t=3,599,999 and is removed and refused from t=3,600,000
            // on.
            if ((now - result.lastUsed) >= tokenTimeout) {
                // The expired token is removed at once instead of waiting for pruneExpiredTokens.
                removeToken(result);
                _logger.debug ("Throwing exception for expired token");
                throw new OAuthProblemException("invalid_expired_token");
            }
            return (T)result;
        }
        finally {
            _logger.traceLeave("lookupToken");
        }

    }

    /**
     * Gets the OAuthMessage from the request.
     * @param request HttpServletRequest to extract OAuthMessage from.
     * @return The generated OAuthMessage for the request.
     */
    private OAuthMessage createOAuthMessage(HttpServletRequest request) {
        // Logs the request for debugging, then builds the message; passing null as the URL lets
        // the net.oauth helper take it from the request itself.
        _logger.traceEnter("createOAuthMessage");
        _logger.debug ("Value of incoming request: %s", RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()));
        OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
        _logger.debug ("Returning OAuthMessage: \"%s\"", requestMessage);
        _logger.traceLeave("createOAuthMessage");
        return requestMessage;
    }

    /**
     * Validates the request message.
     * @param message The message that defines the oauth request
     * @param token The oauth token being passed from the client
     * @param consumer The consumer associated to the request message
     * @throws OAuthException When an error occurs during validation.
     * @throws TeamRepositoryException When an error invoking the service occurs
     */
    private void validateMessage(OAuthMessage message, OAuthToken token, ImmutableConsumer consumer) throws OAuthException, TeamRepositoryException {
        _logger.traceEnter("validateMessage");
        _logger.debug ("OAuthMessage \n\"%s\"", message);
        try {
            OAuthAccessor accessor;
            // A null token means the request-token step, where only the consumer's credentials
            // sign the message.
            if (token != null) {
                // Token-level checks run first, then the accessor built from the token and
                // consumer carries the secrets for the signature check.
                token.validateMessage(message);
                accessor = token.createAccessor(consumer);
            } else {
                accessor = new OAuthAccessor(consumer.createConsumer());
            }

            // Checks the signature plus, unless PLAINTEXT, timestamp and nonce, through the
            // overridden validator.
            validator.validateMessage(message, accessor);
        }
        catch (OAuthException e) {
            _logger.debug ("OAuthException \"%s\" raised: \"%s\"", e.getClass().getName(), e.getMessage());
            throw e;
        }
        catch (Exception e) {
            _logger.debug ("Exception \"%s\" raised: \"%s\"", e.getClass().getName(), e.getMessage());
            throw new TeamRepositoryException("The OAuth request failed to be validated.", e);
        }
        finally {
            _logger.traceLeave("validateMessage");
        }
        
    }

    /**
     * Validates the signed request exactly as a normal call would, then removes its token; OAuth
     * problems become an OAuth error response instead of an exception.
     */
    public void handleExpireTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException, ServletException {
        _logger.traceEnter("handleExpireTokenRequest");

        try {
            AccessToken token = getValidatedOAuthToken(request, null);
            removeToken(token);
        }
        catch (OAuthException e) {
            OAuthServlet.handleException(response, e, getRealm());
        }
        finally {
            _logger.traceLeave("handleExpireTokenRequest");
        }
    }

    /**
     * Removes a token named by consumer key and token string without checking any signature, using
     * the same resolution rules as getOAuthToken; an empty token string resolves to a fresh
     * pre-authorized AccessToken that was never cached.
     */
    public void expireToken(String consumerKey, String token) throws OAuthException, TeamRepositoryException {
        _logger.traceEnter("expireToken");

        try {
            if(consumerKey == null) {
                throw new OAuthProblemException("parameter_absent");
            }

            if(token == null) {
                throw new OAuthProblemException("parameter_absent");
            }

            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if(consumer == null) {
                throw new OAuthProblemException("invalid_consumer_key");
            }

            _logger.debug ("Value of consumer: \n\"%s\"", consumer);
            OAuthToken result = getOAuthToken(consumer, token);
            removeToken(result);
        }
        finally {
            _logger.traceLeave("expireToken");
        }
    }

    /**
     * Generates a request token for the consumer and returns it.
     * @param request The request message that contains the information relevant to the token creation.
     * @param response The servlet response that will be set with the token properties.
     *
     */
    public void handleRequestTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException, ServletException {
        // First leg: checks the consumer and its signature with no token secret, then issues a new
        // request token bound to the consumer and callback and writes it as a form-encoded body.
        _logger.traceEnter("handleRequestTokenRequest");

        try {
            OAuthMessage requestMessage = createOAuthMessage(request);
            ImmutableConsumer consumer;
            try {
                String consumerKey = requestMessage.getConsumerKey();
                if(consumerKey == null) {
                    throw new OAuthProblemException("parameter_absent");
                }
                _logger.debug ("Value of consumerKey: \"%s\"", consumerKey);
                consumer = lookupConsumer(consumerKey);
                if(consumer == null) {
                    throw new OAuthProblemException("invalid_consumer_key");
                }

                _logger.debug ("Value of consumer: \n\"%s\"", consumer);
                // A null token makes validateMessage check the message against the consumer's
                // credentials alone.
                validateMessage(requestMessage, null, consumer);
            }
            catch (OAuthException exp) {
                // Problems are answered as OAuth error responses and no token is issued.
                OAuthServlet.handleException(response, exp, getRealm());
                return;
            }

            // Create a Request Token
            String callbackURL = requestMessage.getParameter(OAUTH_CALLBACK);
            
            if ("oob".equals(callbackURL)) {
                // An out-of-band callback is treated as an empty callback URL
                callbackURL = "";
            }
            
            // In OAuth10a mode a request without oauth_callback is refused; "oob" has already
            // become an empty string and so passes here.
            if (configuredOAuthVersion == OAuthVersion.OAuth10a && callbackURL == null){
                OAuthServlet.handleException(response, new OAuthProblemException("oauth_parameters_rejected"), getRealm());
                return;
            }
                
            // A fresh secret is generated here and the caches choose the token string, storing the
            // callback (possibly null) with it for the authorize step.
            String secret = secretGenerator.getNextToken();
            String token = caches.saveToken(consumer, secret, callbackURL);

            // Return the request token and secret
            response.setContentType("application/x-www-form-urlencoded");
            response.setCharacterEncoding("UTF-8");
            OutputStream out = response.getOutputStream();

            // Example body: oauth_token=T&oauth_token_secret=S&oauth_callback_confirmed=true, the
            // last pair only when a callback (possibly the empty oob one) was sent.
            final List<OAuth.Parameter> parmList = OAuth.newList( OAuth.OAUTH_TOKEN, token,
                                                            OAuth.OAUTH_TOKEN_SECRET, secret);

            if (callbackURL != null){ 
                parmList.add(new OAuth.Parameter(OAuth.OAUTH_CALLBACK_CONFIRMED, "true"));
            }

             OAuth.formEncode(parmList, out);
        }
        finally {
            _logger.traceLeave("handleRequestTokenRequest");
        }
    }

    /**
     * Plain delegations to the registration service captured in activate.
     */
    public boolean isRegisteredConsumer(String consumerKey) throws TeamRepositoryException {
        return registrationService.isRegisteredConsumer(consumerKey);
    }

    public OAuthConsumerRegistrationDTO getConsumer(String consumerKey) throws TeamRepositoryException {
        return registrationService.getConsumer(consumerKey);
    }

    /**
     * Second leg, run by the user: a GET from an untrusted consumer, or from a trusted one whose
     * callback is not trusted, gets the HTML approval dialog; otherwise the authorize parameter,
     * or without it the consumer's trust, decides. Approval ends in a result page when there is no
     * callback, or a 302 redirect to the callback carrying oauth_token and, for 1.0a tokens,
     * oauth_verifier.
     */
    public void handleAuthorizeRequest(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException, ServletException {
        _logger.traceEnter("handleAuthorizeRequest");
        try {
            OAuthMessage message = createOAuthMessage(request);

            // Check that the message has a token attribute.
            String token = request.getParameter(OAuth.OAUTH_TOKEN);
            // The token comes from the raw request parameter; when it is missing the client gets a
            // plain 400, not an OAuth problem response.
            if(token == null) {
                _logger.debug ("Message contains no token - returning error");
                response.sendError(400, "The token paramter is missing");
                return;
            }

            RequestToken requestToken;
            try {
                // lookupToken also applies the timeout, so an expired request token gets the same
                // 400 as an unknown one.
                requestToken = lookupToken(token);
            }
            catch (OAuthProblemException e) {
                response.sendError(400, "The request token was invalid");
                return;
            }
            // The consumer is taken from the request token, not from the incoming message.
            ImmutableConsumer consumer = lookupConsumer(requestToken.consumerKey);
            _logger.debug ("Value of ImmutableConsumer: \n%s", consumer);

            boolean isGet = "GET".equals(request.getMethod());
            
            // Browser (GET) requests from untrusted consumers are shown the authorization dialog.
            boolean presentAuthorizationDialogToUser = isGet && !consumer.isTrusted();
            // A missing consumer name is replaced by a localized placeholder for the dialog and
            // result texts.
            String consumerName = consumer.getName();
            if(consumerName == null) {
                consumerName = Messages.getClientString("OAuthServiceProvider.Authorization_UnknownServer");
            }

            // Let's look for a callback URL, honoring the one saved with the token if present
            String callbackURL = requestToken.callbackURL;
            // A callback stored at request-token time wins; only when none was stored is the
            // oauth_callback parameter used, and only a callback supplied this way is checked
            // against the trusted callback list.
            if(callbackURL == null) {
                callbackURL = message.getParameter(OAUTH_CALLBACK);
                if(callbackURL == null) {
                    // If there is no callback specified then assume OOB
                    callbackURL = "";
                }
                else if(consumer.isTrusted() && isGet){
                    _logger.debug ("Testing specified callback trust");
                    if(!isTrustedCallbackUrl(callbackURL)) {
                        // If consumer is in the trusted list but the callback is not and this is for a browser then display dialog
                        presentAuthorizationDialogToUser = true;
                        String msg = NLS.bind(Messages.getServerString("OAuthServiceProvider.Authorization_UntrustedConsumerWarning"),
                                              consumerName,
                                              new Object[]{callbackURL, getClass().getSimpleName()});
                        _logger.warn(msg, new Object[0]);
                    }
                }
            }
            _logger.debug ("Callback URL: \"%s\"", callbackURL);

            // The dialog is filled with the request token, callback and localized texts.
            if(presentAuthorizationDialogToUser) {
                // Repository URL and user id are used only in the dialog texts.
                String repoURL = getRequestRepositoryURL();
                String userId = request.getRemoteUser();

                Template authorizationTemplate = readTemplateHtml("authorize.html");//$NON-NLS-1$
                authorizationTemplate.substitute("oauth-request-token", token);
                authorizationTemplate.substitute("oauth-callback", callbackURL);
                authorizationTemplate.substitute("authorize-url", request.getRequestURI());
                authorizationTemplate.substitute("no-button-text", Messages.getClientString("OAuthServiceProvider.Authorization_NoButton"));
                authorizationTemplate.substitute("yes-button-text", Messages.getClientString("OAuthServiceProvider.Authorization_YesButton"));
                String moreDetailsText = NLS.bind(Messages.getClientString("OAuthServiceProvider.Authorization_MoreDetailsText"),
                										consumerName,
                										new Object[]{repoURL, userId});
                authorizationTemplate.substitute("more-text-details", moreDetailsText);
                authorizationTemplate.substitute("more-text-label", Messages.getClientString("OAuthServiceProvider.Authorization_MoreDetailLabel"));
                authorizationTemplate.substitute("title", Messages.getClientString("OAuthServiceProvider.Authorization_Title"));
                authorizationTemplate.substitute("directions-text", Messages.getClientString("OAuthServiceProvider.Authorization_Directions"));
                String collaborationText = NLS.bind(Messages.getClientString("OAuthServiceProvider.Authorization_Summary"),
                										consumerName,
                										new Object[]{repoURL, userId});
                authorizationTemplate.substitute("collaboration-text", collaborationText);

                _logger.debug ("Responding by presenting authorization dialog");
                // Returns without marking approval; the token stays unapproved until a later
                // request to this handler decides.
                respondWithTemplate(response, authorizationTemplate);
                return;
            }

            try {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or
                // "1" count as a denial.
                String authorizeString = message.getParameter("authorize");
                boolean authorized;
                if(authorizeString == null) {
                    // Without an explicit answer, only trusted consumers are authorized
                    authorized = consumer.isTrusted();
                }
                else {
                    authorized = Boolean.parseBoolean(authorizeString);
                }

                if(!authorized) {
                    // A denial is reported as a parameter_absent problem and the request token is
                    // left in place.
                    throw new OAuthProblemException("parameter_absent");
                }

                // Attaches the current user to the token so handleAccessTokenRequest can issue an
                // access token for that user.
                markTokenApproval(token, authorized);

                // An empty callback means out-of-band: the user sees a result page and has to
                // complete the flow in the client by hand.
                if(callbackURL.isEmpty()) {
                    // The consumer is not a web server so provide information about the approval of the request
                    Template authorizationResultTemplate = readTemplateHtml("authorize-result.html");
                    String repoURL = getRequestRepositoryURL();
                    String userId = request.getRemoteUser();
                    String text = NLS.bind(Messages.getClientString("OAuthServiceProvider.AuthorizationResult_Authorized"),
                    				         consumerName,
                    		             new Object[]{repoURL, userId});
                    authorizationResultTemplate.substitute("title", Messages.getClientString("OAuthServiceProvider.Authorization_Title"));
                    authorizationResultTemplate.substitute("result-text", text);
                    respondWithTemplate(response, authorizationResultTemplate);
             
                }
                else {

                    // 1.0a tokens also carry their verifier so the consumer can present it when
                    // exchanging the token.
                    final List<OAuth.Parameter> parms = OAuth.newList(OAuth.OAUTH_TOKEN, token);
                    if (requestToken.is10a()){
                       parms.add(new OAuth.Parameter(OAUTH_VERIFIER, requestToken.verifierCode));
                    }
                    
                    // The consumer is a web server so the callback is used to let it know the request was authorized
                    callbackURL = addParamsToCallbackURL(callbackURL, parms);
                    response.setHeader("Location", callbackURL);
                    response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                }
            }
            catch (OAuthException exp) {
                OAuthServlet.handleException(response, exp, getRealm());
                return;
            }
        }
        finally {
            _logger.traceLeave("handleAuthorizeRequest");
        }

    }
    
    /**
     * Null or blank URLs are refused up front; the decision belongs to ITrustedCallbackService.
     */
    private boolean isTrustedCallbackUrl(String url) {
        if(url == null || url.trim().isEmpty()) 
            throw new IllegalArgumentException("url must not be null or empty");
        
        _logger.traceEnter("isTrustedCallbackUrl: \"%s\"", url);
        try {
            ITrustedCallbackService trustedCallbackService = getService(ITrustedCallbackService.class);
            return trustedCallbackService.isTrustedCallbackUrl(url);
        }
        finally {
            _logger.traceLeave("isTrustedCallbackUrl");
        }
    }

    /**
     * Set up HTTP servlet response and write the template content.
     * @param response servlet response 
     * @param authorizationTemplate authorization template to use
     * @throws IOException If there is a problem writing to the servlet response
     * @throws UnsupportedEncodingException if the encoding type is wrong
     */
    private void respondWithTemplate(HttpServletResponse response, Template authorizationTemplate) throws IOException, UnsupportedEncodingException {
        // The content type and charset are set before the body, which is encoded in the same UTF-8
        // it declares.
        response.setContentType(HttpUtil.MediaType.HTML.toString());
        response.setCharacterEncoding(HttpUtil.CharsetEncoding.UTF8.toString());
        response.getOutputStream().write(authorizationTemplate.getBytes(HttpUtil.CharsetEncoding.UTF8.toString()));
    }

    /**
     * Locate a registered ImmutableConsumer based on the key
     * @param consumerKey Consumer key representing the application
     * @return ImmutableConsumer info for corresponding app, null if not found
     */
    private ImmutableConsumer lookupConsumer(String consumerKey) throws TeamRepositoryException {
        return registrationService.lookupConsumer(consumerKey);
    }

    /**
     * Add the parameters to the callback URL
     * @param callbackURL The call back URL to modify
     * @param parms The set of parameters
     * @return The new URL with the parameters properly added
     */
    private String addParamsToCallbackURL(String callbackURL, List<OAuth.Parameter> parms) throws IOException {
        // Decompose URL into 3 components
        Pattern queryPattern = Pattern.compile("([^?#]*)(\\?[^#]*)?((?:#.*)?)");
        // Every string matches this pattern: group 1 takes the text up to the first ? or #, group
        // 2 the query up to #, and group 3 the fragment or an empty string, so group 3 is never
        // null.
        Matcher matcher = queryPattern.matcher(callbackURL);
        matcher.matches();

        StringBuilder result = new StringBuilder(matcher.group(1)); // Url part w/o query
        String query = matcher.group(2);
        if(query == null) {
            result.append('?');
        }
        else{
            result.append(query).append('&');
        }
        result.append(OAuth.formEncode(parms));
        result.append(matcher.group(3));
        return result.toString();
    }

    /**
     * Read template HTML and set up Template for body text
     * @return Template object containing html content
     */
    private Template readTemplateHtml(String templateFile) throws IOException {
        // Read the authorization html page for the filter to write to the response
        return Template.loadTemplate(templateFile, getClass());
    }

    /**
     * Set the request token with a flag indicating if it was approved. This will be marked for the current user
     * @param token The request token string to mark
     * @param approve Boolean indicating whether to provide approval of request, false for denial of request
     * @return The request token that was marked, or null if the request was denied.
     */
    private RequestToken markTokenApproval(String token, boolean approve) throws OAuthProblemException, TeamRepositoryException {
        // Approval or denial is applied to a request token that must still be known and unexpired.
        _logger.traceEnter("markTokenApproval");
        try {
            _logger.debug ("Token: \"%s\", approve: \"%s\"", token, approve);
            RequestToken requestToken = lookupToken(token);
            
            // A denial removes the token by its string, so it cannot be approved later, and
            // returns null.
            if (!approve) {
                caches.removeToken(requestToken.token);
                return null;
            }
            _logger.debug ("Approving with user details");
            // Identity of the user making the current request, taken from the request when one is
            // present.
            requestToken.approvedUser = getUserIdentity(null);
 
            // Store the approved user in the cached request token
            if (requestToken.approvedUser != null) {
                _logger.debug("Set the user: %s in request token %s", requestToken.approvedUser, token);
                caches.updateTokenInCache(token, requestToken);
            }

            return requestToken;
        }
        finally {
            _logger.traceLeave("markTokenApproval");
        }
    }

    /**
     * Get the possibly delegated user identity
     * @param user The possibly delegated user name or null to use the current user
     * @return The identity of the given or current user
     */
    private UserIdentity getUserIdentity(String user) {

        // A null user means the current user; that user's identity comes from the live request
        // when there is one, and any other user is given every role in ALL_ROLES.
        try {
            TeamServiceContext context = TeamServiceContext.getCurrent();
            String currentUser = context.getUserid();

            if(user == null)
                user = currentUser;

            // The current user's identity comes from the current request
            if(user.equals(currentUser) && context.getHttpServletRequest() != null) {
                return UserIdentityHelper.getUserIdentity(context.getHttpServletRequest());
            }

            // Otherwise the user is treated as a member of all roles.
            return new UserIdentity(user, ALL_ROLES);
        }
        catch (ServletException e) {
            // Failures to read the identity from the request are rethrown unchecked, since callers
            // declare no ServletException.
            throw new RuntimeException(e);
        }

    }

    /**
     * Determine object equality that accommodates null references
     * @param a Any object reference including null
     * @param b Any other object reference including null
     * @return Boolean indicating whether they are equal
     */
    public static boolean equals(Object a, Object b) {
        // True when both references are the same, including both null, or when a is non-null and
        // a.equals(b); a null a with a non-null b gives false.
        if(!(a == b || (a != null && a.equals(b))))
            return false;

        return true;
    }

    /**
     * A random UUID with its four hyphens removed, giving 32 hexadecimal characters; used as the
     * 1.0a verifier.
     */
    String generateTokenCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Programmatic approval or denial; OAuth problems such as an unknown or expired token are
     * rethrown as TeamRepositoryException.
     */
    public void authorizeRequestToken(String requestToken, boolean approve) throws TeamRepositoryException {
        _logger.traceEnter("authorizeRequestToken");
        _logger.debug ("RequestToken \"%s\", approve \"%s\"", requestToken, approve);
        try {
            markTokenApproval(requestToken, approve);
        }
        catch (OAuthProblemException e) {
            _logger.debug ("Throwing TeamRepositoryException");
            throw new TeamRepositoryException("The OAuth token could not be marked for approval, or denial, because of an OAuth problem", e);
        }
        finally {
            _logger.traceLeave("authorizeRequestToken");
        }
    }

    /**
     * Like authorizeRequestToken, but an approved token also gets a verifier, which is returned
     * and later compared with oauth_verifier in handleAccessTokenRequest; a denial returns null.
     */
    public String authorizeRequestTokenWithVerifier(String token, boolean approve)  throws TeamRepositoryException {
        _logger.traceEnter("authorizeRequestTokenWithVerifier");
        _logger.debug ("RequestToken \"%s\", approve \"%s\"", token, approve);
        try {
            RequestToken requestToken = markTokenApproval(token, approve);
            if (requestToken == null) {
                // denied requests get no verifier
                return null;
            }
            requestToken.verifierCode = generateTokenCode();
            return requestToken.verifierCode;    
        }
        catch (OAuthProblemException e) {
            _logger.debug ("Throwing TeamRepositoryException");
            throw new TeamRepositoryException("The OAuth token could not be marked for approval, or denial, because of an OAuth problem", e);
        }
        finally {
            _logger.traceLeave("authorizeRequestTokenWithVerifier");
        }
    }

    /**
     * Third leg: the request signed with the request token is validated, the 1.0a verifier and
     * approval are checked, the request token's lifetime is cut short, and a new access token and
     * secret are written as a form-encoded body.
     */
    public void handleAccessTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, TeamRepositoryException {
        _logger.traceEnter("handleAccessTokenRequest");
        
        try {
            // Validate the OAuth request, including message timestamps and nonce.
            ConsumerReference ref = new ConsumerReference();
            // Validation uses the request token's secret and fills ref with the consumer for the
            // access token below.
            RequestToken requestToken = getValidatedOAuthToken(request, ref);
            
            // Only 1.0a tokens need oauth_verifier, and it must match exactly the code issued at
            // approval.
            if (requestToken.is10a()) {
                  String incomingVerifier = createOAuthMessage(request)
                                              .getParameter(OAUTH_VERIFIER);
                  if (incomingVerifier == null) {
                      _logger.debug ("The " + OAUTH_VERIFIER + " parameter is missing on the request");
                      throw new OAuthProblemException(OAuth.Problems.PARAMETER_ABSENT);
                  }
                  
                  if (!requestToken.verifierCode.equals(incomingVerifier)) {
                      _logger.debug ("The " + OAUTH_VERIFIER + " parameter \"%s\" on the request does not match the issued verifier", incomingVerifier);
                      throw new OAuthProblemException(OAuth.Problems.PARAMETER_REJECTED);
                  }
            }

            // Tokens never approved by a user cannot be exchanged.
            if (requestToken.approvedUser == null) {
                throw new OAuthProblemException(OAuth.Problems.PERMISSION_UNKNOWN);
            }
                        
            // The used request token stays valid for only USED_REQUEST_TOKEN_LIFETIME_MS more
            // instead of the full timeout.
            setTokenLifetime(requestToken, USED_REQUEST_TOKEN_LIFETIME_MS);
            
            // Non-implicit, so on a server with an http public URI or none at all the new token is
            // created as leaked.
            AccessToken result = createAccessToken(requestToken.approvedUser, ref.consumer, false);

            // Return the access token and secret
            response.setContentType("application/x-www-form-urlencoded");
            response.setCharacterEncoding("UTF-8");

            _logger.debug ("Returning accessToken and secret");
            // Example body: oauth_token=A&oauth_token_secret=S.
            OAuth.formEncode(OAuth.newList(
                    OAuth.OAUTH_TOKEN, result.token,
                    OAuth.OAUTH_TOKEN_SECRET, result.secret),
                    response.getOutputStream());
        }
        catch (OAuthException exp) {
            _logger.debug ("Handling OAuthException \"%s\": \"%s\"", exp.getClass().getName(), exp.getMessage());
            OAuthServlet.handleException(response, exp, getRealm());
        }
        finally {
            _logger.traceLeave("handleAccessTokenRequest");
        }
    }
    
    /**
     * Sets the lifetime of a token to be a specific amount of time.
     * It does so by setting the last used time to some time in the past, so that
     * the token plus the specified lifetime would be now.
     *
     * @param token     The token whose lifetime we are setting.
     * @param lifetimeInMs  The desired lifetime in milliseconds.
     */
    private void setTokenLifetime(OAuthToken token, long lifetimeInMs) throws TeamRepositoryException {
        // Moves lastUsed back so the token expires lifetimeInMs from now: with tokenTimeout
        // 3,600,000 and lifetime 10,000, lastUsed = now - 3,590,000, and lookupToken expires it 10
        // s later. With tokenTimeout of 0 or less lookupToken ignores lastUsed, so this has no
        // effect.
        token.lastUsed = System.currentTimeMillis() - (tokenTimeout - lifetimeInMs);
        caches.updateTokenInCache(token.token, token);
    }

    /**
     * Returns {token, secret} for the user, reusing a cached access token when one exists for the
     * consumer and user.
     */
    public String[] createAccessTokenAndSecret(String consumerKey, UserIdentity user) throws TeamRepositoryException {
        _logger.traceEnter("createAccessTokenAndSecret");

        try {
            _logger.debug ("ConsumerKey \"%s\", userIdentity \"%s\"", consumerKey, user);
            if(consumerKey == null) {
                throw new IllegalArgumentException("The consumer key cannot be null");
            }

            if(user == null) {
                throw new IllegalArgumentException("The user identity cannot be null");
            }

            AccessToken result = findOrCreateAccessToken(consumerKey, user, false);
            return new String[] {result.token, result.secret};
        }
        finally {
            _logger.traceLeave("createAccessTokenAndSecret");
        }
    }

    /**
     * Returns <code>true</code> if the public host name is not known or is unsecured.
     * @return The determination based on the public host name of the server.
     */
    private boolean isUnsecureServer() {
        // The answer is cached once a public URI is known; with none configured, true is returned
        // on each call without caching.
        if(unsecureServer == null) {
            String publicUri = getService(IBaseServerDescriptionService.class).getPublicUriRoot();
            if(publicUri == null)
                return true;
            unsecureServer = publicUri.startsWith("http:");
        }
        return unsecureServer;
    }

    /**
     * Implicit tokens reuse the consumer's own secret as token secret; others get a new secret and
     * are created as leaked when the server is not on https.
     */
    private AccessToken createAccessToken(UserIdentity user, ImmutableConsumer consumer, boolean implicit) throws TeamRepositoryException {
        boolean leaked = !implicit && isUnsecureServer();
        String secret = implicit ? consumer.consumerSecret : secretGenerator.getNextToken();
        AccessToken result = caches.createAccessToken (leaked, user, consumer, secret);
       
        return result;
    }

    /**
     * Passes a null key to the registration service, which then supplies the key it returns.
     */
    public String registerConsumer(OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException {
        return registerConsumer(null,secretType, consumerSecret);
    }

    public String registerConsumer(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException {
        return getService(IOAuthConsumerRegistrationService.class).registerConsumer(consumerKey, secretType, consumerSecret);
    }

    private void removePreAuthorizationIdInDb(String consumerKey) throws TeamRepositoryException {
        registrationService.removePreAuthorizationId(consumerKey);
    }

    /**
     * Only admins may set a pre-authorized user, and a contributor record is created for that user
     * id when none exists yet.
     */
    public void setConsumerPreAuthorizationId(String consumerKey, String userId) throws TeamRepositoryException {
    	assertJazzAdmins(AUDIT_REQUEST_KEY, new Object[]{consumerKey, userId});
        registrationService.setConsumerPreAuthorizationId(consumerKey, userId);
        createContributorIfNecessary(userId);
    }

    /**
     * Admin-only; clears the stored pre-authorized user so the consumer can no longer use the
     * empty token.
     */
    public void unsetConsumerPreAuthorizationId(String consumerKey) throws TeamRepositoryException {
    	assertJazzAdmins(AUDIT_UNSET_PREAUTHORIZATION, new Object[]{consumerKey});
        removePreAuthorizationIdInDb(consumerKey);
    }

    public void setConsumerTrust(String consumerKey, boolean trusted) throws TeamRepositoryException {
        registrationService.setConsumerTrust(consumerKey, trusted);
    }

    public void setConsumerName(String consumerKey, String consumerName) throws TeamRepositoryException {
        registrationService.setConsumerName(consumerKey, consumerName);
    }

    private void setComponentId(String consumerKey, String componentId) throws TeamRepositoryException {
        registrationService.setComponentId(consumerKey, componentId);
    }

    /**
     * Issues an already authorized, implicit request token for the named user; registration
     * problems are rethrown as OAuthException.
     */
    public String getAuthorizedRequestToken(String consumerKey, String userId) throws OAuthException {
        if (userId == null) {
            throw new IllegalArgumentException("The userId cannot be null");
        }

        try {
            return getAuthorizedRequestToken(consumerKey, getUserIdentity(userId), true);
        }
        catch (TeamRepositoryException e) {
            throw new OAuthException(e);
        }
    }

    /**
     * Non-implicit variant for the current user.
     */
    public String getAuthorizedRequestToken(String consumerKey) throws TeamRepositoryException {
        return getAuthorizedRequestToken(consumerKey, getUserIdentity(null), false);
    }

    /**
     * The consumer must be registered; the caches create and store the token already authorized
     * for the user.
     */
    private String getAuthorizedRequestToken(String consumerKey, UserIdentity user, boolean implicit) throws TeamRepositoryException {
        _logger.traceEnter("getAuthorizedRequestToken");
        try {
            _logger.debug ("ConsumerKey \"%s\"", consumerKey);
            if(consumerKey == null) {
                throw new IllegalArgumentException("The consumer key cannot be null");
            }

            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if(consumer == null) {
                throw new IllegalArgumentException("The consumer key does not match a registered consumer");
            }
            _logger.debug ("Value of ImmutableConsumer: \n%s", consumer);

            RequestToken requestToken = caches.createAuthorizedRequestToken(implicit, consumer, user);
            _logger.debug ("Value of RequestToken: \n%s", requestToken);
            return requestToken.token;
        }
        finally {
            _logger.traceLeave("getAuthorizedRequestToken");
        }
    }

    /**
     * Returns just the access token string for the named user, reusing a cached token; implicit,
     * so the token secret is the consumer secret.
     */
    public String getAccessToken(String consumerKey, String userId) throws OAuthException {
        if (userId == null) {
            throw new IllegalArgumentException("The userId cannot be null");
        }

        try {
            return findOrCreateAccessToken(consumerKey, getUserIdentity(userId), true).token;
        }
        catch (TeamRepositoryException e) {
            throw new OAuthException(e);
        }
    }


    /**
     * One access token is kept per cache key; a cache hit gets the given identity, is renewed and
     * written back, and a miss creates, stores and returns a new token.
     */
    private AccessToken findOrCreateAccessToken(String consumerKey, UserIdentity user, boolean implicit) throws TeamRepositoryException {
        // Key parts are the consumer key, the user id and whether the identity holds exactly four
        // roles.
        CacheKey key = new CacheKey(consumerKey, user.getUserId(), user.getRoles().size() == 4);

        AccessToken result = caches.getAccessToken (key);
        if (null == result) {
            // Use the ImmutableConsumer associated with the consumer key
            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            result = createAccessToken(user, consumer, implicit);
            caches.saveAccessToken (key, result);
            
        }
        else {
            // Update to refresh the time stamp
            result.user = user;
            result.renew();
            // The write-back lets a shared cache see the renewed token.
            caches.updateAccessTokenInCache(key, result);
        }
        return result;
    }

    /**
     * Validates the signed request and exposes its token through a principal; an empty token
     * string marks the consumer's functional user.
     */
    public IOAuthPrincipal getOAuthPrincipal(HttpServletRequest request) throws OAuthException, TeamRepositoryException {
        _logger.traceEnter("getOAuthPrincipal");
        try {
            _logger.debug ("Request \"%s\"", RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()));
            try {
                final AccessToken token = getValidatedOAuthToken(request, null);
                return new IOAuthPrincipal() {
                    public String getAccessToken() {
                        return token.token;
                    }
                    public UserIdentity getIdentity() {
                        return token.user;
                    }
                    public String getTokenSecret() {
                        return token.secret;
                    }
                    public boolean isApplicationFunctionalUser() {
                        return token.token.isEmpty();
                    }
                    public String getConsumerKey() {
                        return token.consumerKey;
                    }
                };
            }
            catch (IOException e) {
                // I/O failures while reading the request are rethrown as TeamRepositoryException.
                _logger.debug ("Throwing TeamRepositoryException: \"%s\"", e.getMessage());
                throw new TeamRepositoryException(e.getMessage(), e);
            }
        }
        finally {
            _logger.traceLeave("getOAuthPrincipal");
        }
    }

    /**
     * Self-registration: the JSON body describes the consumer, a new key is stored in the pending
     * map with its serialized registration, and the key is returned as {"key": ...} for later
     * status polling.
     */
    public void handleRegisterConsumerRequest(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        _logger.traceEnter("handleRegisterConsumerRequest");
        try {
            _logger.debug ("Value of incoming request: %s", RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()));
            JSONObject object;
            try {
                // An unreadable body is reported as a repository error rather than an I/O error.
                object = JSONObject.parse(request.getReader());
            }
            catch (IOException exp) {
                throw new TeamRepositoryException("The registration request body could not be read.", exp);
            }
            
            // without a requested name, use the consumer host name
            String requestedName = (String) object.get("name");
            // Without a requested name the remote host's canonical name is used, or the raw remote
            // host string when it cannot be resolved.
            if (requestedName == null) {
                requestedName = request.getRemoteHost();
                try {
                    InetAddress inetAddress = InetAddress.getByName(requestedName);
                    requestedName = inetAddress.getCanonicalHostName();
                }
                catch (UnknownHostException e) {
                }
            }

            HashMap<String, String> oldRegistrations;
            HashMap<String, String> newRegistrations;
            String newConsumerKey;
            // Copy-on-write retry loop: a new map is built from the current one, the entry added,
            // and it is published only if no node changed the map meanwhile; otherwise the loop
            // starts again from the newer map with a new key.
            do {
                oldRegistrations = pendingRegistrations.get();
                if (oldRegistrations == null) {
                    newRegistrations = new HashMap<String, String>();
                }
                else {
                    newRegistrations = new HashMap<String, String>(oldRegistrations);
                }
                ProvisionalRegistration registration;
                do {
                    // The generated key is only checked against pending keys.
                    newConsumerKey = generateNewConsumerKey();
                }
                while (newRegistrations.containsKey(newConsumerKey)); // retry while the key is already pending
                
                // Throws IllegalArgumentException for an unsupported secret type or a missing
                // secret, before anything is stored.
                registration = new ProvisionalRegistration(newConsumerKey, object, requestedName);
                
                newRegistrations.put(newConsumerKey, registration.toString());
            }
            while (!pendingRegistrations.compareAndSet(oldRegistrations, newRegistrations));
            JSONObject consumerInfo = new JSONObject();
            consumerInfo.put("key", newConsumerKey);
            ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
            consumerInfo.serialize(response.getWriter());
        }
        finally {
            _logger.traceLeave("handleRegisterConsumerRequest");
        }
    }

    /**
     * Admin decision on a pending registration: the registration is taken out of the pending map
     * atomically, so only one caller can decide it, then it is either registered with its name,
     * trust and optional pre-authorized user, or marked rejected, and appended to the matching
     * list.
     */
    public void approveProvisionalRegistration(String consumerKey, boolean accept, boolean trusted) throws TeamRepositoryException{
    	// Admin check and audit come before any change.
    	assertJazzAdmins("Approve provisional registration.  consumerKey={0}, accept={1}, trusted={2}.", new Object[]{consumerKey, accept, trusted});
        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumer key cannot be null");
        }
        ProvisionalRegistration provRegistration;
        HashMap<String, String> oldRegistrations;
        HashMap<String, String> newRegistrations;
        // A break leaves provRegistration null when the map or key is missing; otherwise the loop
        // retries until its removal is the one published.
        do {
            provRegistration = null;
            oldRegistrations = pendingRegistrations.get();
            if (oldRegistrations == null) {
               break;
            }
            newRegistrations = new HashMap<String, String>(oldRegistrations);
            String asString = newRegistrations.remove(consumerKey);
            if (asString == null) {
                 break;
            }
            provRegistration = new ProvisionalRegistration(asString);
        }
        while (!pendingRegistrations.compareAndSet(oldRegistrations, newRegistrations));
        
        // An unknown or already decided key is reported as an illegal argument.
        if (provRegistration == null) {
            throw new IllegalArgumentException(MessageFormat.format("The consumer key \"{0}\" does not map to a provisional consumer registration", consumerKey));                
        }
            
        IDistributedOperationService.IDistributedValue<ArrayList<String>> acknowledged = null;
        if (accept) {
            provRegistration.status = ConsumerRegistrationStatus.APPROVED_LITERAL;
            // The stored secret and type become the real consumer credentials under the same key
            // the client already holds.
            registerConsumer(consumerKey, provRegistration.secretType, provRegistration.secret);
            acknowledged = approvedRegistrations;
            setConsumerName(consumerKey, provRegistration.name);
            setConsumerTrust(consumerKey, trusted);
            // This goes through setConsumerPreAuthorizationId, so the admin check runs again and a
            // contributor is created when needed.
            if (provRegistration.userid != null) {
                setConsumerPreAuthorizationId(consumerKey, provRegistration.userid);
            }
        }        
        else {
            provRegistration.status = ConsumerRegistrationStatus.REJECTED_LITERAL;
            acknowledged = rejectedRegistrations;
        }
        ArrayList<String> prevList;
        ArrayList<String> newList;
        // Append with the same retry pattern; prevList is never null because activate seeds both
        // lists.
        do {
            prevList = acknowledged.get();
            newList = new ArrayList<String>(prevList);
            newList.add(provRegistration.toString());
        }
        while (!acknowledged.compareAndSet(prevList, newList));
    }
        
    /**
     * Creates a contributor only when no contributor has this user id.
     */
    private void createContributorIfNecessary(String userId) throws TeamRepositoryException {
        if (getService(IContributorService.class).fetchContributorByUserId(userId) == null) {
            createContributor(userId);
        }
    }
    
    /**
     * The user id doubles as display name, and the e-mail address is the fixed text "unknown".
     */
    private void createContributor(String userId) throws TeamRepositoryException {
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        contributor.setUserId(userId);
        contributor.setName(userId);
        contributor.setEmailAddress("unknown");

        try {
            getService(IContributorService.class).saveContributor(contributor);
        }
        catch (StaleDataException e) {
            // some other server (node) may have already saved contributor
        }
    }

    /**
     * Looks only in the pending map, so a decided or unknown key throws IllegalArgumentException;
     * the DTO carries no secret.
     */
    public OAuthConsumerRegistrationDTO getProvisionalRegistration(String consumerKey) throws TeamRepositoryException {
        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumer key cannot be null");
        }
        ProvisionalRegistration provRegistration = null;
        HashMap<String, String> registrations = pendingRegistrations.get();
        if (registrations != null) {
            String asString = registrations.get(consumerKey);
            if (asString != null) {
                provRegistration = new ProvisionalRegistration(asString);
            }
        }        
        if (provRegistration == null) {
            throw new IllegalArgumentException(MessageFormat.format("The consumer key \"{0}\" does not map to a provisional consumer registration", consumerKey));                
        }
        return provRegistration.toDTO();
    }

    /**
     * Returns every pending registration as a DTO, or an empty array when the map is null.
     */
    public OAuthConsumerRegistrationDTO[] getProvisionalRegistrations() throws TeamRepositoryException {
        HashMap<String, String> pending = pendingRegistrations.get();
        List<OAuthConsumerRegistrationDTO> result = new ArrayList<OAuthConsumerRegistrationDTO>();
        if (pending != null) {
            for (String asString : pending.values()) {
                ProvisionalRegistration registration = new ProvisionalRegistration(asString);
                result.add(registration.toDTO());
            }
        }
        return result.toArray(new OAuthConsumerRegistrationDTO[result.size()]);
    }

    /**
     * Delegations to the registration service for the stored consumers.
     */
    public OAuthConsumerRegistrationDTO[] getConsumers() throws TeamRepositoryException {
        return registrationService.getConsumers();
    }

    public void deleteConsumer(String consumerKey) throws TeamRepositoryException {
        registrationService.deleteConsumer(consumerKey);
    }


    public void setConsumerSecret(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException {
        registrationService.setConsumerSecret(consumerKey, secretType, consumerSecret);
    }

    /**
     * Returns the consumer key and secret for a component, creating a consumer on first use: a
     * cache miss is checked again against the database under WRITE_LOCK before creating, and a
     * cached key whose consumer no longer resolves is looked up again in the database.
     */
    public IOAuthProviderService.KeyAndSecret getKeyAndSecret(String componentId) throws TeamRepositoryException {
        if (componentId == null) {
            throw new IllegalArgumentException("componentId must not be null");
        }

        // Fast path with no lock: the caches may already map the component id to its key.
        String key = caches.getKeyByComponentId(componentId);
        if (null == key) {
            IOAuthProviderService.KeyAndSecret result;
        	synchronized(WRITE_LOCK) {
        	
        		
                // Re-querying under the lock keeps two threads of this JVM from both creating a
                // consumer for one component.
                key =  findConsumerKeyForComponentIdInDatabase(componentId);
                // A key found in the database falls through to the consumer lookup below.
                if (key!=null){
                    
                }
                else{
                    result =  createNewConsumerForComponentId(componentId);
                    // The new key is cached so later calls take the fast path.
                    caches.saveKeyByComponentId(componentId, result.key);    
                    return result;
                }
            }           
        }

        ImmutableConsumer consumer = lookupConsumer(key);
        // A cached key whose consumer is gone is treated like a miss, again under the lock.
        if(consumer == null) {

            synchronized(WRITE_LOCK) {

                key =  findConsumerKeyForComponentIdInDatabase(componentId);
                if (key == null){
                    IOAuthProviderService.KeyAndSecret result =  createNewConsumerForComponentId(componentId);
                    caches.saveKeyByComponentId(componentId, result.key);    
                    return result;
                }
                
               // A key found in the database replaces the cached one.
               caches.saveKeyByComponentId(componentId, key);
               
            }
            consumer = lookupConsumer(key);
        }
        
        // Key and secret come from the stored consumer record.
        return new IOAuthProviderService.KeyAndSecret(consumer.consumerKey, consumer.consumerSecret);
        
    }
    
    /**
     * Runs getKeyAndSecret as admin and converts the result type; repository failures become
     * OAuthException.
     */
    public IOAuthImplicitKeyService.KeyAndSecret getConsumerKeyAndSecret(final String componentId) throws OAuthException {
    	try{
	        return TeamServiceContext.runAsAdmin(new ITransactionRunnable<IOAuthImplicitKeyService.KeyAndSecret>(){
	      
	            public IOAuthImplicitKeyService.KeyAndSecret run() throws TeamRepositoryException {
	                IOAuthProviderService.KeyAndSecret result = getKeyAndSecret(componentId);
	                return new IOAuthImplicitKeyService.KeyAndSecret(result.key, result.secret);
	            }
	            
	        });
    	}catch(TeamRepositoryException e){
    		throw new OAuthException(e);
    	}
    }
    
    /**
     * The userId argument is not used; the result is the component's key and secret.
     */
    public IOAuthImplicitKeyService.KeyAndSecret getKeyAndSecret(String componentId, String userId) throws OAuthException {
        return getConsumerKeyAndSecret(componentId);
    }

    /**
     * The consumer is registered in its own new transaction with item write access granted, and
     * the previous access setting is restored in finally even if registration fails.
     */
    private IOAuthProviderService.KeyAndSecret createNewConsumerForComponentId(final String componentId) throws TeamRepositoryException {
        // Register the consumer in a separate transaction
        IInternalPrimitiveTransactionService txnSvc = getService(IInternalPrimitiveTransactionService.class);
        return txnSvc.runInNewTransaction(false, new ITransactionRunnable<IOAuthProviderService.KeyAndSecret>() {
            public IOAuthProviderService.KeyAndSecret run() throws TeamRepositoryException {
                String consumerSecret = secretGenerator.getNextToken();
                Boolean oldValue = ItemWriteAccessController.setCurrentThreadAllowedAccess();
                try {
                    String key = registerConsumer(OAuthSecretType.STRING_LITERAL, consumerSecret);
                    setConsumerName(key, componentId);
                    setComponentId(key, componentId);
                    return new IOAuthProviderService.KeyAndSecret(key, consumerSecret);
                }
                finally {
                    ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldValue);
                }
            }
        });
    }

    /**
     * Queries the registrations for the componentId property: none gives null, one gives its key,
     * and more than one throws IllegalStateException; the result is closed in every case.
     */
    private String findConsumerKeyForComponentIdInDatabase(String componentId) throws TeamRepositoryException {
        IServerQueryService queryService = getQueryService();
        BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel r = BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
        IStringInputArg componentIdArg = query.newStringArg();
        query.filter(r.stringExtensions()._eqKeyValue("componentId", componentIdArg));
        query.select(r.key());
        IDataQueryResult queryResult = queryService.queryData(query, new Object[]{componentId});
        String consumerKey;
        try {
            if (!queryResult.hasNext()) {
                return null;
            }
            IDataRow dataRow = queryResult.nextDataRow();
            consumerKey = dataRow.getString(0);
            if (queryResult.hasNext()) {
                throw new IllegalStateException("Found two registrations for the same component id");
            }
        }
        finally {
            queryResult.close();
        }
        return consumerKey;
    }
    
    /**
     * The auth context's app token wins; the thread local is consulted only when that is null.
     */
    public String getCurrentConsumer() {
        String appToken = AuthContext.getCurrent().getAppToken();
        if (appToken == null) {
            // fall back to a thread local that has been set up during request handling
            appToken = currentConsumers.get();
        }
        return appToken;
    }
    
    /**
     * A registered consumer is private when it has a componentId property; an unknown key throws
     * unless delegated authentication is in use, in which case it is not private.
     */
    public boolean isConsumerPrivate(String consumerKey) throws TeamRepositoryException {
        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumerKey argument must not be null");
        }
        ImmutableConsumer consumer = lookupConsumer(consumerKey);
        if(consumer != null) {
            if(consumer.getProperty("componentId") != null)
                return true;
        }
        else if(!TeamServletUtil.useDelegatedAuthentication()) {
            throw new IllegalArgumentException(NLS.bind("The consumer with key {0} does not exist.", consumerKey));
        }
        return false;
    }

    /**
     * An unknown key under delegated authentication is returned as its own name; without
     * delegation it throws.
     */
    public String getConsumerName(String consumerKey) throws TeamRepositoryException {
        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumerKey argument must not be null");
        }
        ImmutableConsumer consumer = lookupConsumer(consumerKey);
        
        if(consumer == null) {
            if(TeamServletUtil.useDelegatedAuthentication()) {
                return consumerKey;
            }
            throw new IllegalArgumentException(NLS.bind("The consumer with key {0} does not exist.", consumerKey));
        }
        return (String) consumer.getProperty("name");
    }

    /**
     * Checks the database directly, bypassing the component-key cache.
     */
    public boolean doesImplicitComponentKeyExists(String componentId) throws TeamRepositoryException {
    	if (componentId == null) {
    		throw new IllegalArgumentException("componentId must not be null");
    	}	
    	
    	if(findConsumerKeyForComponentIdInDatabase(componentId)!=null){
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Cache key for reusing an access token of a consumer and user.
     */
    static class CacheKey {
        /**
         * Consumer key, user id and a flag that the constructor receives as impersonate.
         */
        final String consumer;
        final String user;
        final boolean superUser;

        CacheKey(String consumer, String user, boolean impersonate) {
            this.consumer = consumer;
            this.user = user;
            this.superUser = impersonate;
        }

        @Override
        public int hashCode() {
            return consumer.hashCode() * 31 ^ user.hashCode() + (superUser ? 0 : 31);
        }

        /**
         * Two keys are equal when user and consumer match; the flag plays no part in equality.
         */
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof CacheKey)) {
                return false;
            }

            CacheKey other = (CacheKey) obj;

            if(!(other.user.equals(this.user) && other.consumer.equals(this.consumer))) {
                return false;                
            }
            return true;
        }

        public String getConsumer() {
            return consumer;
        }

        public String getUser() {
            return user;
        }
    }

    /**
     * Container for holding info about the registration until it is approved or rejected stored in a distributed map shared in the cluster.
     */
    static class ProvisionalRegistration {
        /**
         * One property per line, written as name=value.
         */
        private static final String DELIMITER = "\n";
        private static final String PROP_UUID = "uuid";
        private static final String PROP_KEY = "key";
        private static final String PROP_NAME = "name";
        private static final String PROP_SECRET = "secret";
        private static final String PROP_USERID = "userId";
        private static final String PROP_STATUS = "status";
        private static final String PROP_TRUSTED = "trusted";
        private static final String PROP_SECRET_TYPE = "secretType";
        
        /**
         * Fields mirror the lines of the serialized form; secretType and status are stored by
         * their literal values.
         */
        private String name;
        private String key;
        private String secret;
        private OAuthSecretType secretType;
        private String uuid;
        private boolean trusted;
        private String userid;
        /*
         * Note that status is not protected by its own lock. It is updated after the ProvisionalRegistration object has been removed from the map shared in the cluster so that
         * only one node can change the status from PENDING.
         */
        volatile ConsumerRegistrationStatus status = ConsumerRegistrationStatus.PENDING_LITERAL;
        
        /**
         * Parses the toString form: each line is split at its first '=', so "secret=a=b" sets
         * secret to "a=b". Unknown names and unresolved literals are logged and skipped, leaving
         * their fields unchanged.
         */
        public ProvisionalRegistration(String asString) {
            _logger.debug("Creating ProvisionalRegistration from serialized form");
            String[] parts = asString.split(DELIMITER);
            for (String part : parts) {
                String[] value = part.split("=", 2);
                if (value.length != 2) {
                    _logger.error("Wrong number of values in %s", asString);
                }
                switch (value[0]) {
                    case PROP_UUID: {
                        uuid = value[1];
                        break;
                    }
                    case PROP_KEY: {
                        key  = value[1];
                        break;
                    }
                    case PROP_NAME: {
                        name = value[1];
                        break;
                    }
                    case PROP_SECRET: {
                        secret = value[1];
                        break;
                    }
                    case PROP_USERID: {
                        // An empty userId line becomes null again, undoing how toString writes a
                        // null user.
                        userid = value[1].length() == 0 ? null : value[1];
                        break;
                    }
                    case PROP_STATUS: {
                        status = ConsumerRegistrationStatus.get(value[1]);
                        if (status == null) {
                            _logger.error("Could not retrieve status by value=%s", value[1]);
                        }
                        break;
                    }
                    case PROP_TRUSTED: {
                        trusted = Boolean.valueOf(value[1]);
                        break;
                    }
                    case PROP_SECRET_TYPE: {
                        secretType = OAuthSecretType.get(value[1]);
                        if (secretType == null) {
                            _logger.error("Could not retrieve secretType by value=%s", value[1]);
                        }
                        break;
                    }
                    default: {
                        _logger.error("Unknown value %s in %s", part, asString);
                    }                        
                }
            }
        }
        
        /**
         * Writes all eight properties in a fixed order, e.g.
         * "uuid=U\nkey=K\nname=N\nsecret=S\nuserId=\ntrusted=false\nstatus=...\nsecretType=...\n";
         * the trailing delimiter is harmless because String.split drops trailing empty strings
         * when parsing.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(PROP_UUID).append('=').append(uuid);
            sb.append(DELIMITER);
            sb.append(PROP_KEY).append('=').append(key);
            sb.append(DELIMITER);
            sb.append(PROP_NAME).append('=').append(name);
            sb.append(DELIMITER);
            sb.append(PROP_SECRET).append('=').append(secret);
            sb.append(DELIMITER);
            sb.append(PROP_USERID).append('=').append(userid == null ? "" : userid);
            sb.append(DELIMITER);
            sb.append(PROP_TRUSTED).append('=').append(trusted);
            sb.append(DELIMITER);
            sb.append(PROP_STATUS).append('=').append(status.getLiteral());
            sb.append(DELIMITER);
            sb.append(PROP_SECRET_TYPE).append('=').append(secretType.getLiteral());
            sb.append(DELIMITER);
            String s = sb.toString();
            _logger.debug("Serialized provisional registration for key %s", key);
            return s;
        }

        /**
         * Builds a new pending registration from a registration request body; name and key come
         * from the caller, and a random uuid is assigned.
         */
        public ProvisionalRegistration(String key, JSONObject request, String name) {
            if (request == null) {
                throw new IllegalArgumentException("The request cannot be null");
            }
            if (key == null) {
                throw new IllegalArgumentException("The key cannot be null");
            }
            String type = (String) request.get("secretType");
            // Only "string" and "rsa", in any letter case, are accepted secret types.
            if ("string".equalsIgnoreCase(type)) {
                secretType = OAuthSecretType.STRING_LITERAL;
            }
            else if ("rsa".equalsIgnoreCase(type)) {
                secretType = OAuthSecretType.RSA_PUBLIC_KEY_LITERAL;
            }
            else {
                throw new IllegalArgumentException(MessageFormat.format("The secret type \"{0}\" is not a supported type", type));
            }

            // Only a JSON boolean true marks the registration as trusted; the string "true" does
            // not.
            this.trusted = Boolean.TRUE.equals(request.get("trusted"));;
            this.secret = (String) request.get("secret");
            if (this.secret == null) {
                throw new IllegalArgumentException("The request must contain a \"secret\" attribute");   
            }
            // userId is optional; when present it becomes the consumer's pre-authorized user on
            // approval.
            this.userid = (String) request.get("userId");
            this.uuid = UUID.randomUUID().toString();
            this.key = key;
            this.name = name;
        }
        
        /**
         * Holds only key and status, so status queries never expose the secret.
         */
        JSONObject toJSON() {
            JSONObject result = new JSONObject();
            result.put("key", key);
            result.put("status", status.getLiteral());
            return result;
        }
        
        /**
         * Carries key, trust, name and status but not the secret or its type.
         */
        OAuthConsumerRegistrationDTO toDTO() {
            OAuthConsumerRegistrationDTO dto = DtoFactory.eINSTANCE.createOAuthConsumerRegistrationDTO();
            dto.setKey(key);
            dto.setTrusted(trusted);
            dto.setName(name);
            dto.setRegistrationStatus(status);
            return dto;
        }
    }
}
