/*
 * Serves the OAuth 1.0 provider side of the server: it issues request tokens, lets a user or a
 * trusted consumer approve them, exchanges approved request tokens for access tokens, and checks
 * the consumer, token and signature of each OAuth request before passing it on under the token's
 * user. Every issued token is kept in tokenMap under its random code and queued in expiringTokens,
 * which pruneExpiredTokens walks to drop tokens that have not been used within the timeout.
 * accessTokenCache lets repeated requests for the same consumer and user reuse one access token.
 * Consumer records are read and written through the registration service that activate resolves,
 * so activate must run before any request is handled. Self-registration requests wait in memory as
 * provisional registrations until an administrator accepts or rejects them, and consumers for
 * component ids are created on demand under a shared lock.
 */
package com.ibm.team.repository.service.internal.oauth;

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
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.AuthContext;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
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
 * Tokens and provisional registrations live only in this instance's fields, held in concurrent
 * collections because request threads read and write them at the same time.
 */
@SuppressWarnings("restriction")
public class OAuthServiceProvider extends AbstractOAuthService implements
        IOAuthProviderService, IOAuthImplicitKeyService,
        IInternalOAuthServiceProvider {

    /**
     * Mode read from the oauth.provider.version property: under OAuth10a a request token request
     * without an oauth_callback parameter is refused, under BOTH it is accepted.
     */
    enum OAuthVersion {
        OAuth10a, BOTH;

        /**
         * Maps the property value: null or empty gives BOTH, "OAuth1.0a" in any letter case gives
         * OAuth10a, and any other value is logged as an error and also gives BOTH, so a value such
         * as "1.0a" falls back to the permissive mode instead of failing.
         */
        static OAuthVersion fromString(String value) {
            if (value == null || value.isEmpty())
                return BOTH;
            if ("OAuth1.0a".equalsIgnoreCase(value))
                return OAuth10a;
            _logger.error("Unrecognized oauth version specified: ", value);
            return BOTH;
        }
    }

    private static final LogUtil _logger = new LogUtil(
            OAuthServiceProvider.class);

    private static final String OAUTH_CALLBACK = "oauth_callback";

    /**
     * Name of the parameter the consumer sends at the access token step; it is compared with the
     * verifier stored on the request token.
     */
    private static final String OAUTH_VERIFIER = "oauth_verifier";

    /**
     * Static lock shared by every instance; getKeyAndSecret holds it around the database lookup
     * and the creation of a component consumer, so two threads in this JVM cannot both create one
     * for the same component id.
     */
    private static final Object WRITE_LOCK = new Object();

    /**
     * Role set given to identities built for a user other than the signed-in one, or when no HTTP
     * request is at hand; see getUserIdentity.
     */
    private static final Set<String> ALL_ROLES = new HashSet<String>(Arrays.asList(
            IPermissionService.ALL_GROUPS));

    /**
     * Self-registered consumers awaiting an administrator, keyed by the consumer key handed to the
     * registrant; putIfAbsent on this map is what makes a generated key unique among pending
     * entries.
     */
    private final ConcurrentMap<String, ProvisionalRegistration> pendingRegistrations = new ConcurrentHashMap<String, ProvisionalRegistration>();

    /**
     * Registrations accepted by approveProvisionalRegistration; like the rejected list it is read
     * only to answer status requests, and nothing in this class removes entries from it.
     */
    private final List<ProvisionalRegistration> approvedRegistrations = new CopyOnWriteArrayList<ProvisionalRegistration>();

    /**
     * Registrations an administrator refused, kept so the status request can still report them.
     */
    private final List<ProvisionalRegistration> rejectedRegistrations = new CopyOnWriteArrayList<ProvisionalRegistration>();

    /**
     * Each issued token is appended here; pruneExpiredTokens treats the head as holding the oldest
     * lastQueued value and stops at the first token queued after its cutoff.
     */
    private final Queue<OAuthToken> expiringTokens = new ConcurrentLinkedQueue<OAuthToken>();
    /**
     * Lookup from token code to token for both request and access tokens, so codes from
     * generateTokenCode are retried with putIfAbsent until one is free; removing an entry is what
     * makes a code stop resolving.
     */
    private final ConcurrentMap<String, OAuthToken> tokenMap = new ConcurrentHashMap<String, OAuthToken>();

    /**
     * One reusable access token per consumer, user and role flag; removeToken drops the entry when
     * its token is revoked or pruned, so the next request builds a fresh token.
     */
    private final Map<CacheKey, AccessToken> accessTokenCache = new ConcurrentHashMap<CacheKey, AccessToken>();

    /**
     * Cache from component id to consumer key filled by getKeyAndSecret; it can still name a
     * consumer that was deleted later, which getKeyAndSecret checks on every call.
     */
    private final ConcurrentMap<String, String> componentMap = new ConcurrentHashMap<String, String>();

    /**
     * A validator which skips the timestamp and nonce checks for PLAINTEXT
     * signatures.
     */
    private final SimpleOAuthValidator validator = new SimpleOAuthValidator() {
        // Only the timestamp and nonce step is replaced; for every signature method other than
        // PLAINTEXT the library's own timestamp window and nonce check still run, and the other
        // checks of SimpleOAuthValidator are untouched.
        @Override
        protected void validateTimestampAndNonce(OAuthMessage message)

        throws IOException, OAuthProblemException {

            /*
             * Timestamp and nonce are not checked for PLAINTEXT signatures.
             */
            if ("PLAINTEXT".equals(message.getSignatureMethod()))
                return;
            super.validateTimestampAndNonce(message);
        }
    };

    /**
     * Source of token secrets for request tokens and non-implicit access tokens, and of the
     * consumer secret for consumers created for component ids.
     */
    private final SecureTokenGenerator secretGenerator = new SecureTokenGenerator();
    /**
     * Consumer key of the OAuth request the current thread is serving; set and cleared by the
     * runnable from handleOAuthRequest and read by getCurrentConsumer when AuthContext holds no
     * app token.
     */
    private final ThreadLocal<String> currentConsumers = new ThreadLocal<String>();

    /**
     * These three are written by activate and configurationChanged and read by request threads,
     * hence volatile; tokenTimeout is held in milliseconds.
     */
    private volatile IInternalOAuthConsumerRegistrationService registrationService;
    private volatile long tokenTimeout;
    private volatile OAuthVersion configuredOAuthVersion;

    /**
     * Created and started in activate, stopped and set to null in deactivate.
     */
    private ConsumersAgentRegistry consumersAgentRegistry;

    /**
     * Key of the access token cache: consumer key, user id and whether the
     * user holds all roles.
     */
    static class CacheKey {
        /**
         * Consumer key of the token; hashCode dereferences it, so it must not be null.
         */
        final String consumer;
        final String user;
        /**
         * Set by findOrCreateAccessToken when the user identity holds exactly four roles.
         */
        final boolean superUser;

        CacheKey(String consumer, String user, boolean impersonate) {
            this.consumer = consumer;
            this.user = user;
            this.superUser = impersonate;
        }

        @Override
        public int hashCode() {
            // Java precedence makes this (consumerHash * 31) XOR (userHash + 0 or 31): with a
            // consumer hash of 1 and a user hash of 2, a superUser key gives 31 ^ 2 = 29 and any
            // other key gives 31 ^ 33 = 62.
            return consumer.hashCode() * 31 ^ user.hashCode() + (superUser ? 0 : 31);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey) obj;
            return other.user.equals(user) && other.consumer.equals(consumer);
        }
    }

    /**
     * @see AbstractService#activate()
     */
    @Override
    protected void activate() {
        // The registration service must be resolved before any request reaches lookupConsumer, and
        // configurationChanged runs here so the timeout and version mode are set before the first
        // request.
        consumersAgentRegistry = new ConsumersAgentRegistry();
        consumersAgentRegistry.start();
        registrationService = getService(IInternalOAuthConsumerRegistrationService.class);
        configurationChanged();
    }

    /**
     * Realm written into the OAuth challenge by OAuthServlet.handleException: the server's public
     * URI root, or a fixed server name when no root is configured.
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
     * @see AbstractService#deactivate()
     */
    @Override
    protected void deactivate() {
        // Stops the registry started in activate; tokens and provisional registrations already in
        // memory are left as they are.
        consumersAgentRegistry.stop();
        consumersAgentRegistry = null;
    }

    /**
     * Now the configuration properties have been set up and some services have
     * been injected, we can set up the OAuthServiceProvider. If some of the
     * properties change, we will be re-initialized here too.
     * 
     * @see AbstractService#configurationChanged()
     */
    @Override
    protected void configurationChanged() {
        // The nonce tracking period is handed to LeakedAccessToken through a static call rather
        // than stored on this instance.
        LeakedAccessToken.setNonceTrackingPeriod(getLongConfigProperty("oauth.nonceTrackingPeriod"));

        // The property is in seconds and is stored in milliseconds: a value of 3600 gives
        // 3,600,000, the age of last use at which lookupToken and pruneExpiredTokens count a token
        // as expired.
        tokenTimeout = 1000L * getLongConfigProperty("oauth.accessToken.timeout");

        String versionProp = getStringConfigProperty("oauth.provider.version");
        // Re-read on every configuration change, so a new mode applies from the next request token
        // request on.
        configuredOAuthVersion = OAuthVersion.fromString(versionProp);
    }

    /**
     * Remove the tokens that have expired.
     * 
     * @throws TeamRepositoryException
     */
    public void pruneExpiredTokens() throws TeamRepositoryException {
        // Walks the queue from its head. With a timeout of 3,600,000 ms and now = 10,000,000 the
        // cutoff is 6,400,000: a token queued at 5,000,000 and last used at 6,000,000 is removed,
        // one queued at 5,000,000 but used at 7,000,000 is queued again with lastQueued = now, and
        // one queued at 6,500,000 ends the walk.
        _logger.traceEnter("pruneExpiredTokens");
        Iterator<OAuthToken> iterator = expiringTokens.iterator();
        long now = System.currentTimeMillis();
        long cutoff = now - tokenTimeout;
        while (iterator.hasNext()) {
            OAuthToken token = iterator.next();
            // Stopping here relies on the queue being ordered by lastQueued; a token re-added
            // below carries now, so if the iterator reaches it again the walk ends there.
            if (token.lastQueued > cutoff) {
                break;
            }

            // Taking the token out before deciding keeps it in the queue at most once; one still
            // in use is put back at the tail.
            iterator.remove();
            if (token.lastUsed < cutoff) {
                // A token already revoked by removeToken has lastUsed 0 and lands here; removing
                // it from the maps a second time finds nothing and changes nothing.
                removeToken(token);
            } else {
                /*
                 * This one will eventually be cleared, but later.
                 */
                token.lastQueued = now;
                expiringTokens.add(token);
            }
        }
    }

    /**
     * Revokes a token wherever it is looked up: its cache entry, when the token yields a key, and
     * its tokenMap entry; the queue entry stays until the next prune removes it.
     */
    private void removeToken(OAuthToken token) {
        CacheKey key = token.createCacheKey();
        if (key != null) {
            accessTokenCache.remove(key);
        }

        tokenMap.remove(token.token);

        /*
         * Mark the token as expired.
         */
        token.lastUsed = 0L;
    }

    /**
     * Services an valid OAuth-authenticated request by creating an
     * authenticated HttpServletRequest and delivering it to the given
     * IRequestHandler.
     * 
     * @param request
     *            the request (must not be null).
     * @param response
     *            the response (must not be null).
     * @param handler
     *            the handler (must not be null).
     * @return a runnable that services the request once the transaction has
     *         been started.
     * @throws IOException
     */
    public IAuthRequestHandlerRunnable handleOAuthRequest(
            HttpServletRequest request, HttpServletResponse response,
            final IRequestHandler handler) throws IOException {
        // Works in two steps: validation happens now and any OAuth problem is written to the
        // response at once, while the returned runnable does the servicing later inside the
        // transaction.
        _logger.traceEnter("handleOAuthRequest");
        try {
            ConsumerReference ref = new ConsumerReference();
            final AccessToken token;
            try {
                // This will raise an OAuth exception for us if the request is
                // not properly authenticated
                token = getValidatedOAuthToken(request, ref);
                // An empty token means the consumer's pre-authorized user, which is flagged as a
                // functional user on the service context.
                if (token.token.isEmpty()) {
                    TeamServiceContext.getCurrent().setFunctionalUser(true);
                }
            } catch (OAuthException e) {
                _logger.debug("Throwing OAuthException \"%s\": \"%s\"", //$NON-NLS-1$
                        e.getClass().getName(), e.getMessage());
                // Writes the OAuth problem response with the realm challenge; a refused timestamp
                // is also logged as a warning.
                OAuthServlet.handleException(response, e, getRealm());
                String errorValue = e.getMessage();
                if (errorValue.equals("timestamp_refused")) { //$NON-NLS-1$
                    String message = Messages.getServerString("OAuthServiceProvider.clockSynchProblem"); //$NON-NLS-1$
                    _logger.warn(message);
                }
                // HANDLED tells the caller the response is complete and the handler must not run.
                return IAuthRequestHandlerRunnable.HANDLED;
            }

            // Consumers registered for a component id get admin access and license check overrides
            // while the handler runs.
            final boolean isComponentKey = ref.consumer.getComponentId() != null;

            return new IAuthRequestHandlerRunnable() {
                public boolean run() throws IOException, ServletException {
                    // The request is treated as not a possible cross-site request forgery while
                    // the handler runs; the previous flag is restored in the outer finally even if
                    // servicing throws.
                    Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
                    try {
                        Boolean oldAdminAccess = null;
                        Boolean oldLicenceCheck = null;
                        try {
                            if (isComponentKey) {
                                // allow admin access even in setup mode
                                AdminAccessOverride
                                        .setAdminAccessAllowed(true);
                                LicenseCheckOverride
                                        .setSkipAdminLicenseChecks(true);
                            }
                            currentConsumers.set(token.consumerKey);
                            /*
                             * Wrap the request so that it reports the user of
                             * the token.
                             */
                            HttpServletRequest delegatedRequest = new DelegatedOAuthRequest(
                                    request, token.user);

                            /*
                             * Record the OAuth credentials of the request.
                             */
                            AuthContext authContext = AuthContext.getCurrent();
                            // The token's code and secret and the consumer's key and secret are
                            // recorded on the thread's AuthContext, where getCurrentConsumer reads
                            // the app token.
                            authContext.setAuthType("oauth");
                            authContext.setToken(token.token);
                            authContext.setSecret(token.secret);
                            authContext.setAppToken(token.consumerKey);
                            authContext.setAppSecret(token.consumerSecret);
                            handler.service(delegatedRequest, response);
                        } finally {
                            // Clears the per-thread AuthContext and consumer key whether or not
                            // the handler threw, so a reused thread starts without them.
                            AuthContext.setCurrent(null);
                            currentConsumers.set(null);
                            if (isComponentKey) {
                                AdminAccessOverride.setAdminAccessAllowed(oldAdminAccess);
                                LicenseCheckOverride.setSkipAdminLicenseChecks(oldLicenceCheck);
                            }
                        }
                    } finally {
                        SecurityHelper.setCouldBeSCRFAttack(oldValue);
                    }
                    return true;
                }
            };
        } catch (IOException exp) {
            throw exp;
        } catch (Exception e) {
            handleException(
                    request,
                    response,
                    "The OAuth request failed to be processed.", e); //$NON-NLS-1$
            return IAuthRequestHandlerRunnable.HANDLED;
        } finally {
            _logger.traceLeave("handleOAuthRequest"); //$NON-NLS-1$
        }
    }

    /**
     * Reports one status per key parameter: each key is matched first against pending, then
     * approved, then rejected registrations, and any key left over is reported as UNKNOWN.
     */
    public void handleGetProvisionalRegistrationsStatus(
            HttpServletRequest request, HttpServletResponse response)
            throws TeamRepositoryException, IOException {
        String[] consumerKeys = request.getParameterValues("key"); //$NON-NLS-1$
        // A request with no key parameter at all is refused with an exception.
        if (consumerKeys == null) {
            throw new TeamRepositoryException("consumer key is invalid"); //$NON-NLS-1$
        }
        // A mutable copy so matched keys can be crossed off; remove drops only one occurrence, so
        // for key=a&key=a with a pending the response holds one pending and one unknown entry for
        // a.
        List<String> keys = new ArrayList<String>(Arrays.asList(consumerKeys));
        JSONObject consumerInfo = new JSONObject();
        JSONArray array = new JSONArray();
        consumerInfo.put("statuses", array); //$NON-NLS-1$
        for (ProvisionalRegistration registration : this.pendingRegistrations
                .values()) {
            if (keys.remove(registration.key)) {
                array.add(registration.toJSON());
            }
        }

        for (ProvisionalRegistration registration : this.approvedRegistrations) {
            if (keys.remove(registration.key)) {
                array.add(registration.toJSON());
            }
        }

        for (ProvisionalRegistration registration : this.rejectedRegistrations) {
            if (keys.remove(registration.key)) {
                array.add(registration.toJSON());
            }
        }

        for (String key : keys) {
            JSONObject object = new JSONObject();
            object.put("key", key); //$NON-NLS-1$
            object.put("status", ConsumerRegistrationStatus.UNKNOWN_LITERAL.getLiteral()); //$NON-NLS-1$
            array.add(object);
        }

        // Finally write the JSON object to the response
        ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON,
                HttpUtil.CharsetEncoding.UTF8, response);
        // The body has the form {"statuses": [{"key": ..., "status": ...}, ...]}, written after
        // the JSON content type is set.
        consumerInfo.serialize(response.getWriter());
    }

    /**
     * Writes the exception as the error response first, then logs the message with the stack trace
     * at debug level.
     */
    private void handleException(HttpServletRequest request,
            HttpServletResponse response, String message, Exception e)
            throws IOException {
        ServerHttpUtil.serializeError(request, response, e);
        _logger.getLog().debug(message, e);
    }

    /**
     * Out-parameter through which getValidatedOAuthToken hands back the consumer it resolved,
     * sparing callers a second lookup.
     */
    static class ConsumerReference {
        ImmutableConsumer consumer;
    }

    /**
     * Validate the request and return its token, or raise a descriptive
     * OAuthException. An empty token stands for the pre-authorized user of
     * the consumer.
     * 
     * @param request
     * @param optionalRef
     *            receives the consumer of the request, may be null.
     * @return the validated token of the request.
     * @throws OAuthException
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private <T extends OAuthToken> T getValidatedOAuthToken(
            HttpServletRequest request, ConsumerReference optionalRef)
            throws OAuthException, TeamRepositoryException, IOException {
        // Checks in a fixed order: consumer key and token present, consumer registered, token
        // found and usable by this consumer, then the signature; renew is reached only when all of
        // them pass.
        _logger.traceEnter("getValidatedOAuthToken"); //$NON-NLS-1$
        try {
            OAuthMessage requestMessage = createOAuthMessage(request);

            String consumerKey = requestMessage.getConsumerKey();
            if (consumerKey == null) {
                throw new OAuthProblemException(OAuth.Problems.PARAMETER_ABSENT);
            }

            String token = requestMessage.getToken();
            // A null token is an absent parameter, but an empty token is allowed and selects the
            // pre-authorized path below.
            if (token == null) {
                throw new OAuthProblemException(OAuth.Problems.PARAMETER_ABSENT);
            }

            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if (consumer == null) {
                throw new OAuthProblemException("invalid_consumer_key"); //$NON-NLS-1$
            }
            // The consumer is recorded before the token and signature checks, so the reference is
            // filled even when a later check throws.
            if (optionalRef != null) {
                optionalRef.consumer = consumer;
            }
            _logger.debug("Value of consumer: \n\"%s\"", consumer);

            OAuthToken result;
            // The pre-authorized token is built on each request with a null secret and is never
            // put in tokenMap or expiringTokens, so it is neither pruned nor found by lookups.
            if (token.isEmpty()) {
                UserIdentity user = consumer.getPreAuthorizedUser();
                if (user == null) {
                    throw new OAuthProblemException(
                            "invalid_expired_token"); //$NON-NLS-1$
                }
                _logger.debug("Creating new accessor for pre-authorized consumer with empty token"); //$NON-NLS-1$
                result = new AccessToken(consumer.getPreAuthorizedUser(),
                        consumer, token, null);
            } else {
                _logger.debug("Retrieving specified token"); //$NON-NLS-1$
                // Throws invalid_expired_token for an unknown code and for one unused for longer
                // than the timeout.
                result = lookupToken(token);

                /*
                 * An untrusted consumer may only use tokens that were created
                 * for its own consumer key; a trusted consumer may use any
                 * token.
                 */
                if (!consumer.isTrusted()
                        && !result.consumerKey.equals(consumer.consumerKey)) {
                    OAuthProblemException problem = new OAuthProblemException(
                            "invalid_consumer_key"); //$NON-NLS-1$
                    problem.setParameter(
                            "invalid_key_reason", //$NON-NLS-1$
                            "The request token was created for consumer key \"" //$NON-NLS-1$
                                    + result.consumerKey
                                    + "\" but consumer key \"" //$NON-NLS-1$
                                    + consumer.consumerKey
                                    + "\" was used to create the access token."); //$NON-NLS-1$
                    throw problem;
                }
            }

            validateMessage(requestMessage, result, consumer);
            result.renew();

            // The cast is unchecked and the caller's target type decides: handleAccessTokenRequest
            // expects a RequestToken and the other callers an AccessToken, so a code of the other
            // kind fails with ClassCastException at the call site.
            return (T) result;
        } finally {
            _logger.traceLeave("getValidatedOAuthToken"); //$NON-NLS-1$
        }
    }

    /**
     * Retrieve a non-expired token by the given id, or raise an
     * OAuthProblemException. Expired tokens are removed.
     * 
     * @param id
     * @throws OAuthProblemException
     */
    private <T extends OAuthToken> T lookupToken(String id)
            throws OAuthProblemException {
        // Age is measured from lastUsed: with a timeout of 3,600,000 ms a token last used at
        // 1,000,000 is rejected from now = 4,600,000 on, and the rejection also revokes it through
        // removeToken.
        _logger.traceEnter("lookupToken");
        try {
            OAuthToken token = tokenMap.get(id);
            if (token == null) {
                throw new OAuthProblemException("invalid_expired_token"); //$NON-NLS-1$
            }

            _logger.debug("Accessor for token: \n\"%s\"", token); //$NON-NLS-1$
            long now = System.currentTimeMillis();
            if (now - token.lastUsed >= tokenTimeout) {
                removeToken(token);
                _logger.debug("Throwing exception for expired token"); //$NON-NLS-1$
                throw new OAuthProblemException("invalid_expired_token"); //$NON-NLS-1$
            }

            return (T) token;
        } finally {
            _logger.traceLeave("lookupToken"); //$NON-NLS-1$
        }
    }

    /**
     * Create an OAuthMessage from the incoming request. This method neither
     * validates the message, nor does it check its properties for correctness.
     * 
     * @param request
     * @return the message.
     */
    private OAuthMessage createOAuthMessage(HttpServletRequest request) {
        // Passing null as the URL lets OAuthServlet.getMessage rebuild it from the request; that
        // URL is what the signature is checked against.
        _logger.traceEnter("createOAuthMessage");
        _logger.debug(
                "Value of incoming request: %s",
                RequestStringAdapter.getInstance(request,
                        TeamServiceContext.getCurrent().getHttpServlet()));
        OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
        _logger.debug("Returning OAuthMessage: \"%s\"", requestMessage);
        _logger.traceLeave("createOAuthMessage");
        return requestMessage;
    }

    /**
     * With a token, the token checks the message itself and supplies an accessor carrying its
     * secret; without one, as at the request token step, the accessor holds only the consumer.
     * OAuth problems are passed on unchanged so callers can write them as OAuth responses, and any
     * other failure becomes a TeamRepositoryException.
     */
    private void validateMessage(OAuthMessage message, OAuthToken token,
            ImmutableConsumer consumer) throws OAuthException,
            TeamRepositoryException {
        _logger.traceEnter("validateMessage");

        _logger.debug("OAuthMessage \n\"%s\"", message);
        try {
            OAuthAccessor accessor;
            if (token != null) {
                token.validateMessage(message);
                accessor = token.createAccessor(consumer);
            } else {
                accessor = new OAuthAccessor(consumer.createConsumer());
            }
            validator.validateMessage(message, accessor);
        } catch (OAuthException e) {
            _logger.debug("OAuthException \"%s\" raised: \"%s\"",
                    e.getClass().getName(), e.getMessage());
            throw e;
        } catch (Exception e) {
            _logger.debug("Exception \"%s\" raised: \"%s\"",
                    e.getClass().getName(), e.getMessage());
            throw new TeamRepositoryException(
                    "The OAuth request failed to be validated.", e);
        } finally {
            _logger.traceLeave("validateMessage");
        }
    }

    /**
     * Revokes the token the request was signed with; an empty pre-authorized token was never in
     * tokenMap, so removing it leaves the map as it was.
     */
    public void handleExpireTokenRequest(HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            TeamRepositoryException, ServletException {
        _logger.traceEnter("handleExpireTokenRequest");
        try {
            AccessToken token = getValidatedOAuthToken(request, null);
            removeToken(token);
        } catch (OAuthException e) {
            OAuthServlet.handleException(response, e, getRealm());
        } finally {
            _logger.traceLeave("handleExpireTokenRequest");
        }
    }

    /**
     * Issues a request token: the message is validated with the consumer alone, then a fresh token
     * code and secret are stored, queued and returned form-encoded.
     */
    public void handleRequestTokenRequest(HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            TeamRepositoryException, ServletException {
        _logger.traceEnter("handleRequestTokenRequest"); //$NON-NLS-1$
        try {
            OAuthMessage requestMessage = createOAuthMessage(request);
            ImmutableConsumer consumer;
            try {
                String consumerKey = requestMessage.getConsumerKey();
                if (consumerKey == null) {
                    throw new OAuthProblemException(
                            OAuth.Problems.PARAMETER_ABSENT);
                }
                _logger.debug("Value of consumerKey: \"%s\"", consumerKey); //$NON-NLS-1$
                consumer = lookupConsumer(consumerKey);
                if (consumer == null) {
                    throw new OAuthProblemException(
                            "invalid_consumer_key"); //$NON-NLS-1$
                }

                _logger.debug("Value of consumer: \n\"%s\"", consumer); //$NON-NLS-1$

                validateMessage(requestMessage, null, consumer);
            } catch (OAuthException exp) {
                OAuthServlet.handleException(response, exp, getRealm());
                return;
            }
            String callbackURL = requestMessage.getParameter(OAUTH_CALLBACK);
            // "oob" becomes an empty callback, which later makes handleAuthorizeRequest show a
            // confirmation page instead of redirecting; a missing callback stays null.
            if ("oob".equals(callbackURL)) { //$NON-NLS-1$
                callbackURL = ""; //$NON-NLS-1$
            }
            // Only the OAuth10a mode refuses a missing callback; under BOTH the token is issued
            // with no verifier.
            if (configuredOAuthVersion == OAuthVersion.OAuth10a
                    && callbackURL == null) {
                OAuthServlet.handleException(response, new OAuthProblemException(
                        "oauth_parameters_rejected"), getRealm()); //$NON-NLS-1$
                return;
            }

            RequestToken requestToken = null;
            // One secret serves every attempt; only the code is regenerated when putIfAbsent finds
            // it taken.
            String secret = this.secretGenerator.getNextToken();
            String token;
            do {
                token = generateTokenCode();
                requestToken = new RequestToken(consumer, token, secret,
                        callbackURL);
            } while (this.tokenMap.putIfAbsent(token, requestToken) != null);

            // A verifier is made only when some callback, an empty one included, was given; it
            // reaches the consumer through the redirect in handleAuthorizeRequest.
            if (callbackURL != null) {
                requestToken.verifierCode = generateTokenCode();
            }

            // Queued after the map insert so pruneExpiredTokens can later expire it.
            this.expiringTokens.add(requestToken);

            response.setContentType("application/x-www-form-urlencoded"); //$NON-NLS-1$
            response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
            OutputStream out = response.getOutputStream();

            // The body carries oauth_token and oauth_token_secret, plus
            // oauth_callback_confirmed=true whenever a callback was accepted.
            List<OAuth.Parameter> parmList = OAuth.newList(OAuth.OAUTH_TOKEN,
                    token, OAuth.OAUTH_TOKEN_SECRET, secret);
            if (callbackURL != null) {
                parmList.add(new OAuth.Parameter(OAuth.OAUTH_CALLBACK_CONFIRMED,
                        "true")); //$NON-NLS-1$
            }

            OAuth.formEncode(parmList, out);
        } finally {
            _logger.traceLeave("handleRequestTokenRequest"); //$NON-NLS-1$
        }
    }

    /**
     * This and getConsumer delegate straight to the registration service resolved in activate.
     */
    public boolean isRegisteredConsumer(String consumerKey)
            throws TeamRepositoryException {
        return registrationService.isRegisteredConsumer(consumerKey);
    }

    public OAuthConsumerRegistrationDTO getConsumer(String consumerKey)
            throws TeamRepositoryException {
        return registrationService.getConsumer(consumerKey);
    }

    /*
     * A GET from an untrusted consumer presents an authorization page to the
     * user; otherwise the token is approved or denied directly.
     */
    public void handleAuthorizeRequest(HttpServletRequest request,
            HttpServletResponse response) throws TeamRepositoryException,
            IOException, ServletException {
        // GETs from untrusted consumers, and from trusted ones whose request callback is not
        // trusted, get the authorize page; other requests are approved or refused from the
        // authorize parameter and then answered with a confirmation page or a redirect to the
        // callback.
        _logger.traceEnter("handleAuthorizeRequest");

        try {
            // Parse the parameters in the request
            OAuthMessage message = createOAuthMessage(request);

            // A token parameter is mandatory - we couldn't have proceeded
            // without getting it - it's the point of the request.
            String token = request.getParameter(OAuth.OAUTH_TOKEN);
            // The token is read from the request parameters, not from the parsed message; a
            // missing or unknown token gets a plain 400 rather than an OAuth problem response.
            if (token == null) {
                _logger.debug("Message contains no token - returning error");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "The token paramter is missing"); //$NON-NLS-1$
                return;
            }

            RequestToken requestToken;
            try {

                requestToken = lookupToken(token);
            } catch (OAuthProblemException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "The request token was invalid"); //$NON-NLS-1$
                return;
            }

            ImmutableConsumer consumer = lookupConsumer(requestToken.consumerKey);
            _logger.debug("Value of ImmutableConsumer: \n%s", consumer); //$NON-NLS-1$

            // GETs from untrusted consumers require user interaction.
            boolean isGet = "GET".equals(request.getMethod());
            boolean presentAuthorizationDialogToUser = isGet
                    && !consumer.isTrusted();
            // A consumer without a name appears under a localized placeholder name in every text
            // below.
            String consumerName = consumer.getName();
            if (consumerName == null) {
                consumerName = Messages.getClientString("OAuthServiceProvider.Authorization_UnknownServer"); //$NON-NLS-1$
            }

            /*
             * The callback stored in the token is used; only if there is none,
             * the callback on the request is taken.
             */
            String callbackURL = requestToken.callbackURL;
            // A callback stored in the token is not trust-checked; only a callback taken from this
            // request is checked, and only for a trusted consumer's GET.
            if (callbackURL == null) {
                callbackURL = message.getParameter(OAUTH_CALLBACK);
                if (callbackURL == null) {
                    // With no callback anywhere, the empty string selects the confirmation page
                    // further down.
                    callbackURL = "";
                } else if (consumer.isTrusted() && isGet) {
                    /*
                     * A trusted consumer still needs the user's approval if
                     * its callback is not trusted.
                     */
                    _logger.debug("Testing specified callback trust");
                    if (!isTrustedCallbackUrl(callbackURL)) {
                        presentAuthorizationDialogToUser = true;
                        String msg = NLS.bind(
                                Messages.getServerString("OAuthServiceProvider.Authorization_UntrustedConsumerWarning"), //$NON-NLS-1$ 
                                consumerName, callbackURL, getClass()
                                        .getSimpleName());
                        _logger.warn(msg);
                    }
                }
            }

            _logger.debug("Callback URL: \"%s\"", callbackURL);

            // The page gets the request token, the callback and this request's URI as
            // authorize-url, plus localized texts naming the consumer, repository URL and
            // signed-in user; nothing is approved on this path.
            if (presentAuthorizationDialogToUser) {
                String repoURL = getRequestRepositoryURL();
                String userId = request.getRemoteUser();

                Template authorizationTemplate = readTemplateHtml("authorize.html"); //$NON-NLS-1$

                authorizationTemplate.substitute("oauth-request-token",
                        token);
                authorizationTemplate.substitute("oauth-callback",
                        callbackURL);
                authorizationTemplate.substitute("authorize-url",
                        request.getRequestURI());
                authorizationTemplate.substitute(
                        "no-button-text",
                        Messages.getClientString("OAuthServiceProvider.Authorization_NoButton")); //$NON-NLS-1$
                authorizationTemplate.substitute(
                        "yes-button-text",
                        Messages.getClientString("OAuthServiceProvider.Authorization_YesButton")); //$NON-NLS-1$
                String moreDetailsText = NLS
                        .bind(Messages
                                .getClientString("OAuthServiceProvider.Authorization_MoreDetailsText"), //$NON-NLS-1$
                                consumerName, repoURL, userId);
                authorizationTemplate.substitute("more-text-details",
                        moreDetailsText);
                authorizationTemplate.substitute(
                        "more-text-label",
                        Messages.getClientString("OAuthServiceProvider.Authorization_MoreDetailLabel")); //$NON-NLS-1$
                authorizationTemplate.substitute("title",
                        Messages.getClientString("OAuthServiceProvider.Authorization_Title")); //$NON-NLS-1$
                authorizationTemplate.substitute(
                        "directions-text",
                        Messages.getClientString("OAuthServiceProvider.Authorization_Directions")); //$NON-NLS-1$

                String collaborationText = NLS
                        .bind(Messages
                                .getClientString("OAuthServiceProvider.Authorization_Summary"), //$NON-NLS-1$
                                consumerName, repoURL, userId);
                authorizationTemplate.substitute("collaboration-text",
                        collaborationText);

                _logger.debug("Responding by presenting authorization dialog");
                respondWithTemplate(response, authorizationTemplate);
                return;
            }

            try {
                // Boolean.parseBoolean is true only for "true" in any letter case, so
                // authorize=yes counts as a refusal.
                String authorizeString = message.getParameter("authorize"); //$NON-NLS-1$

                boolean authorized;
                if (authorizeString == null) {
                    // Without an explicit answer, a trusted consumer's
                    // request is treated as authorized.
                    authorized = consumer.isTrusted();
                } else {
                    authorized = Boolean.parseBoolean(authorizeString);
                }

                // A refusal, including an untrusted consumer that sent no authorize parameter, is
                // answered through the catch below with a parameter_absent OAuth problem.
                if (!authorized) {
                    throw new OAuthProblemException(
                            OAuth.Problems.PARAMETER_ABSENT);
                }

                // Looks the token up again and records the signed-in user's identity as its
                // approvedUser, which handleAccessTokenRequest requires before issuing an access
                // token.
                markTokenApproval(token, authorized);

                if (callbackURL.isEmpty()) {
                    // No callback: return a confirmation page to the user.
                    Template authorizationResultTemplate = readTemplateHtml("authorize-result.html"); //$NON-NLS-1$
                    String repoURL = getRequestRepositoryURL();
                    String userId = request.getRemoteUser();

                    final String text;
                    if (authorized) {
                        text = NLS.bind(
                                Messages.getClientString("OAuthServiceProvider.AuthorizationResult_Authorized"), //$NON-NLS-1$
                                consumerName, repoURL, userId);
                    } else {
                        text = NLS.bind(
                                Messages.getClientString("OAuthServiceProvider.AuthorizationResult_NotAuthorized"), //$NON-NLS-1$
                                consumerName, repoURL, userId);
                    }

                    authorizationResultTemplate.substitute("title",
                            Messages.getClientString("OAuthServiceProvider.Authorization_Title")); //$NON-NLS-1$
                    authorizationResultTemplate.substitute(
                            "result-text", text);
                    respondWithTemplate(response,
                            authorizationResultTemplate);
                } else {
                    // We have a custom callback. Redirect.
                    List<OAuth.Parameter> params = OAuth.newList(OAuth.OAUTH_TOKEN,
                            token);
                    // The verifier sent on approval is the one stored when the request token was
                    // issued; handleAccessTokenRequest later compares the consumer's
                    // oauth_verifier against it.
                    if (requestToken.is10a()) {
                        /*
                         * This is needed for OAuth 1.0a callback invocation.
                         * This value is not validated in the call to
                         * /authorize.
                         */
                        params.add(new OAuth.Parameter(
                                OAuth.OAUTH_VERIFIER,
                                authorized ? requestToken.verifierCode
                                        : generateTokenCode()));
                    }
                    // The token and any verifier are added to the callback's query, keeping an
                    // existing query and fragment in place.
                    callbackURL = addParamsToCallbackURL(callbackURL, params);
                    /*
                     * Internet Explorer gets a page that redirects by script
                     * instead of a 302 response.
                     */
                    if (HttpUtil.isIE8OrAbove(request)) {
                        Template redirectTemplate = readTemplateHtml("redirect.html"); //$NON-NLS-1$
                        redirectTemplate.substitute("redirect-url", callbackURL);
                        respondWithTemplate(response, redirectTemplate);
                    } else {
                        response.setHeader("Location", callbackURL);
                        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                    }
                }
            } catch (OAuthException exp) {
                OAuthServlet.handleException(response, exp, getRealm());
                return;
            }
        } finally {
            _logger.traceLeave("handleAuthorizeRequest");
        }
    }

    /**
     * Ask the trusted callback service whether the URL is trusted.
     * 
     * @param url
     * @return true if the URL is recognized as coming from a trusted location.
     */
    private boolean isTrustedCallbackUrl(String url) {
        // Null, empty or whitespace-only URLs are rejected with IllegalArgumentException before
        // the trusted callback service is asked.
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("url must not be null or empty");
        }
        _logger.traceEnter("isTrustedCallbackUrl: \"%s\"", url);
        try {
            return ((ITrustedCallbackService) getService(ITrustedCallbackService.class)).isTrustedCallbackUrl(url);
        } finally {
            _logger.traceLeave("isTrustedCallbackUrl");
        }
    }

    /**
     * Writes the filled template as UTF-8 HTML; content type and encoding are set before the
     * output stream is obtained.
     */
    private void respondWithTemplate(HttpServletResponse response,
            Template authorizationTemplate) throws IOException,
            UnsupportedEncodingException {
        response.setContentType(HttpUtil.MediaType.HTML.toString());
        response.setCharacterEncoding(HttpUtil.CharsetEncoding.UTF8.toString());
        response.getOutputStream().write(
                authorizationTemplate.getBytes(HttpUtil.CharsetEncoding.UTF8.toString()));
    }

    /**
     * Returns null for an unknown key; each caller decides whether that is an OAuth problem or an
     * IllegalArgumentException.
     */
    private ImmutableConsumer lookupConsumer(String consumerKey)
            throws TeamRepositoryException {
        return registrationService.lookupConsumer(consumerKey);
    }

    /**
     * Group 1 is everything before the first ? or #, group 2 the optional query up to the #, group
     * 3 the fragment or an empty string. For /cb?x=1#top and oauth_token=abc the result is
     * /cb?x=1&oauth_token=abc#top; for /cb it is /cb?oauth_token=abc.
     */
    private String addParamsToCallbackURL(String callbackURL,
            List<OAuth.Parameter> parms) throws IOException {
        /*
         * Split the URL into the part before the query, the query and the
         * fragment.
         */
        Pattern queryPattern = Pattern.compile("([^?#]*)(\\?[^#]*)?((?:#.*)?)"); //$NON-NLS-1$
        Matcher matcher = queryPattern.matcher(callbackURL);

        // Calling matches() is what sets the groups read below.
        matcher.matches();

        /*
         * Start a query with '?' if there is none, otherwise append '&' to the
         * existing query.
         */
        StringBuilder result = new StringBuilder(matcher.group(1));
        String query = matcher.group(2);
        // Without a query a new one is started; an existing one gets & appended before the OAuth
        // parameters.
        if (query == null) {
            result.append('?');
        } else {
            result.append(query).append('&');
        }

        result.append(OAuth.formEncode(parms));
        result.append(matcher.group(3));

        return result.toString();
    }


    /**
     * Loads the named template through Template with this class as the anchor for the lookup.
     */
    private Template readTemplateHtml(String templateFile) throws IOException {
        return Template.loadTemplate(templateFile, this.getClass());
    }

    /**
     * Either way the token must still resolve through lookupToken. A refused token is dropped from
     * tokenMap only, so it stops resolving at once but stays queued until pruned; an approved one
     * records the signed-in user's identity and is returned.
     */
    private RequestToken markTokenApproval(String token, boolean approve)
            throws OAuthProblemException, TeamRepositoryException {
        _logger.traceEnter("markTokenApproval"); //$NON-NLS-1$
        try {
            _logger.debug(
                    "Token: \"%s\", approve: \"%s\"", token, approve); //$NON-NLS-1$
            RequestToken requestToken = lookupToken(token);

            if (!approve) {
                /*
                 * A denied token is discarded.
                 */
                this.tokenMap.remove(requestToken.token);
                return null;
            }

            /*
             * The token is approved for the current user.
             */
            _logger.debug("Approving with user details"); //$NON-NLS-1$
            // getUserIdentity(null) means the signed-in user, with roles taken from the HTTP
            // request when there is one.
            requestToken.approvedUser = getUserIdentity(null);
            return requestToken;
        } finally {
            _logger.traceLeave("markTokenApproval"); //$NON-NLS-1$
        }
    }

    /**
     * Return the identity of the given user, or of the current user if the
     * given user is null.
     */
    private UserIdentity getUserIdentity(String user) {
        // Roles come from the HTTP request only for the signed-in user in an HTTP call; another
        // user, or a call without a request, gets ALL_ROLES. Asking for user b while a is signed
        // in therefore yields b with every group.
        try {
            TeamServiceContext context = TeamServiceContext.getCurrent();
            String currentUser = context.getUserid();
            if (user == null) {
                user = currentUser;
            }
            /*
             * For the current user, the roles are read from the HTTP request;
             * any other user gets all roles.
             */
            if (!user.equals(currentUser)
                    || context.getHttpServletRequest() == null) {
                return new UserIdentity(user, ALL_ROLES);
            }
            return UserIdentityHelper.getUserIdentity(context.getHttpServletRequest());
        } catch (ServletException e) {
            // A ServletException from reading the identity is rethrown unchecked, so callers see a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Null-tolerant equality: two nulls are equal, a null and a non-null are not, and otherwise
     * first.equals(second) decides.
     */
    public static boolean equals(Object first, Object second) {
        return first == second || (first != null && first.equals(second));
    }

    /**
     * The 36-character text of a random UUID minus its four hyphens gives a 32-digit lowercase hex
     * code.
     */
    private String generateTokenCode() {
        return UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Approves or refuses a request token without handing out a verifier; an unknown or expired
     * token becomes a TeamRepositoryException.
     */
    public void authorizeRequestToken(String requestToken, boolean approve)
            throws TeamRepositoryException {
        _logger.traceEnter("authorizeRequestToken");
        _logger.debug("RequestToken \"%s\", approve \"%s\"", requestToken,
                approve);
        try {
            markTokenApproval(requestToken, approve);
        } catch (OAuthProblemException e) {
            _logger.debug("Throwing TeamRepositoryException");
            throw new TeamRepositoryException(
                    "The OAuth token could not be marked for approval, or denial, because of an OAuth problem", //$NON-NLS-1$
                    e);
        } finally {
            _logger.traceLeave("authorizeRequestToken");
        }
    }

    /**
     * On approval a new verifier replaces the one stored at request time and is returned, so only
     * this returned code passes the check in handleAccessTokenRequest; on refusal the token is
     * dropped and null is returned.
     */
    public String authorizeRequestTokenWithVerifier(String token,
            boolean approve) throws TeamRepositoryException {
        _logger.traceEnter("authorizeRequestTokenWithVerifier");
        _logger.debug("RequestToken \"%s\", approve \"%s\"", token, approve);
        try {
            RequestToken requestToken = markTokenApproval(token, approve);
            if (requestToken == null) {
                return null;
            }
            requestToken.verifierCode = generateTokenCode();
            return requestToken.verifierCode;
        } catch (OAuthProblemException e) {
            _logger.debug("Throwing TeamRepositoryException");
            throw new TeamRepositoryException(
                    "The OAuth token could not be marked for approval, or denial, because of an OAuth problem", //$NON-NLS-1$
                    e);
        } finally {
            _logger.traceLeave("authorizeRequestTokenWithVerifier");
        }
    }

    /**
     * Handles a request for an access token. These are basic requests that only
     * allow the consumer to claim the authorized access token. The request can
     * either be for an interactively approved request token, or for the implied
     * access token for the consumer.
     */
    public void handleAccessTokenRequest(HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException, TeamRepositoryException {
        // Exchanges an approved request token for an access token: the signed request must use a
        // request token, carry the matching verifier when the token is OAuth 1.0a, and the token
        // must have an approvedUser.
        _logger.traceEnter("handleAccessTokenRequest");

        try {
            ConsumerReference ref = new ConsumerReference();
            RequestToken requestToken = getValidatedOAuthToken(request, ref);

            if (requestToken.is10a()) {
                String incomingVerifier = createOAuthMessage(request).getParameter(
                        OAUTH_VERIFIER);
                // A missing verifier is answered as parameter_absent and a wrong one as
                // parameter_rejected, both written as OAuth problem responses through the catch.
                if (incomingVerifier == null) {
                    _logger.debug("The " + OAUTH_VERIFIER //$NON-NLS-1$
                            + " parameter is missing on the request");
                    throw new OAuthProblemException(OAuth.Problems.PARAMETER_ABSENT);
                }

                if (!requestToken.verifierCode.equals(incomingVerifier)) {
                    _logger.debug("The " + OAUTH_VERIFIER //$NON-NLS-1$
                            + " parameter \"%s\" on the request does not match the issued verifier",
                            incomingVerifier);
                    throw new OAuthProblemException(OAuth.Problems.PARAMETER_REJECTED);
                }
            }

            // A token not yet approved is refused with permission_unknown and stays in tokenMap,
            // so the same token can be exchanged once the user approves it.
            if (requestToken.approvedUser == null) {
                throw new OAuthProblemException(OAuth.Problems.PERMISSION_UNKNOWN);
            }

            // The request token is revoked before the access token is created, so each approval
            // can be exchanged at most once.
            removeToken(requestToken);
            // Non-implicit: the access token gets a freshly generated secret and is not put in
            // accessTokenCache, so each exchange yields a separate token.
            AccessToken result = createAccessToken(requestToken.approvedUser,
                    ref.consumer, false);
            response.setContentType("application/x-www-form-urlencoded"); //$NON-NLS-1$
            response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
            _logger.debug("Returning accessToken and secret"); //$NON-NLS-1$
            OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN,
                    result.token, OAuth.OAUTH_TOKEN_SECRET,
                    result.secret), response.getOutputStream());

        } catch (OAuthException exp) {
            _logger.debug("Handling OAuthException \"%s\": \"%s\"", //$NON-NLS-1$
                    exp.getClass().getName(), exp.getMessage());
            OAuthServlet.handleException(response, exp, getRealm());
            return;
        } finally {
            _logger.traceLeave("handleAccessTokenRequest");
        }
    }

    /**
     * Returns {token, secret} of a non-implicit access token, reusing a cached one when consumer,
     * user id and role flag match; null arguments are rejected before any lookup.
     */
    public String[] createAccessTokenAndSecret(String consumerKey,
            UserIdentity user) throws TeamRepositoryException {
        _logger.traceEnter("createAccessTokenAndSecret");
        try {
            _logger.debug("ConsumerKey \"%s\", userIdentity \"%s\"", //$NON-NLS-1$
                    consumerKey, user);
            if (consumerKey == null) {
                throw new IllegalArgumentException(
                        "The consumer key cannot be null"); //$NON-NLS-1$
            }
            if (user == null) {
                throw new IllegalArgumentException(
                        "The user identity cannot be null"); //$NON-NLS-1$
            }
            AccessToken result = findOrCreateAccessToken(consumerKey, user,
                    false);
            return new String[] { result.token, result.secret };
        } finally {
            _logger.traceLeave("createAccessTokenAndSecret");
        }
    }

    /**
     * Lazily filled answer to whether the public URI uses plain http; it stays null while no
     * public URI is configured, so the check repeats on each call until one is.
     */
    private Boolean unsecureServer;

    private boolean isUnsecureServer() {
        if (unsecureServer == null) {
            String publicUri = this.getService(IBaseServerDescriptionService.class)
                    .getPublicUriRoot();
            if (publicUri == null) {
                return true;
            }
            // Only an http: prefix counts; https: and any other scheme give false.
            this.unsecureServer = publicUri.startsWith("http:");
        }
        return this.unsecureServer;
    }

    /**
     * Implicit tokens reuse the consumer secret as their token secret, so whoever holds the
     * consumer secret also holds the token secret; other tokens get a generated secret.
     */
    private AccessToken createAccessToken(UserIdentity user,
            ImmutableConsumer consumer, boolean implicit) {
        /*
         * Non-implicit tokens created on a server reached over plain http are
         * treated as leaked.
         */
        boolean leaked = !implicit && isUnsecureServer();
        String secret = implicit ? consumer.consumerSecret
                : this.secretGenerator.getNextToken();

        OAuthToken accessToken;
        String token;
        do {
            token = generateTokenCode();
            if (leaked) {
                accessToken = new LeakedAccessToken(user, consumer, token,
                        secret);
            } else {
                accessToken = new AccessToken(user, consumer, token, secret);
            }
        } while (this.tokenMap.putIfAbsent(token, accessToken) != null);
        // Queued for pruning like every other issued token.
        this.expiringTokens.add(accessToken);
        return (AccessToken) accessToken;
    }

    public String registerConsumer(OAuthSecretType secretType,
            String consumerSecret) throws TeamRepositoryException {
        return registerConsumer(null /* null means generate a key */,
                secretType, consumerSecret);
    }

    /**
     * Resolves the registration service through the service registry rather than the field set in
     * activate, and returns the consumer key the service stored.
     */
    public String registerConsumer(String consumerKey,
            OAuthSecretType secretType, String consumerSecret)
            throws TeamRepositoryException {
        return getService(IOAuthConsumerRegistrationService.class).registerConsumer(
                consumerKey, secretType, consumerSecret);
    }

    private void removePreAuthorizationIdInDb(String consumerKey)
            throws TeamRepositoryException {
        registrationService.removePreAuthorizationId(consumerKey);
    }

    /**
     * Admin only; after storing the user id, a contributor named after the id with a placeholder
     * email is created when none exists.
     */
    public void setConsumerPreAuthorizationId(String consumerKey, String userId)
            throws TeamRepositoryException {
        assertAdminUser();
        registrationService.setConsumerPreAuthorizationId(consumerKey, userId);
        createContributorIfNecessary(userId);
    }

    /**
     * Admin only; clears the stored pre-authorized user of the consumer.
     */
    public void unsetConsumerPreAuthorizationId(String consumerKey)
            throws TeamRepositoryException {
        assertAdminUser();
        removePreAuthorizationIdInDb(consumerKey);
    }

    public void setConsumerTrust(String consumerKey, boolean trusted)
            throws TeamRepositoryException {
        registrationService.setConsumerTrust(consumerKey, trusted);
    }

    public void setConsumerName(String consumerKey, String consumerName)
            throws TeamRepositoryException {
        registrationService.setConsumerName(consumerKey, consumerName);
    }

    private void setComponentId(String consumerKey, String componentId)
            throws TeamRepositoryException {
        registrationService.setComponentId(consumerKey, componentId);
    }

    /**
     * Builds a request token already approved for the named user, with the consumer secret as its
     * token secret and no callback; a user other than the caller gets ALL_ROLES.
     */
    public String getAuthorizedRequestToken(String consumerKey, String userId)
            throws OAuthException {
        if (userId == null) {
            throw new IllegalArgumentException(
                    "The userId cannot be null"); //$NON-NLS-1$
        }

        try {
            return getAuthorizedRequestToken(consumerKey,
                    getUserIdentity(userId), true);
        } catch (TeamRepositoryException e) {
            throw new OAuthException(e);
        }
    }

    /**
     * Same for the signed-in user, with roles from the request and a generated token secret
     * instead of the consumer secret.
     */
    public String getAuthorizedRequestToken(String consumerKey)
            throws TeamRepositoryException {
        return getAuthorizedRequestToken(consumerKey, getUserIdentity(null),
                false);
    }

    private String getAuthorizedRequestToken(String consumerKey,
            UserIdentity user, boolean implicit) throws TeamRepositoryException {
        _logger.traceEnter("getAuthorizedRequestToken"); //$NON-NLS-1$
        try {
            _logger.debug("ConsumerKey \"%s\"", consumerKey);
            if (consumerKey == null) {
                throw new IllegalArgumentException(
                        "The consumer key cannot be null"); //$NON-NLS-1$
            }

            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if (consumer == null) {
                throw new IllegalArgumentException(
                        "The consumer key does not match a registered consumer"); //$NON-NLS-1$
            }

            _logger.debug("Value of ImmutableConsumer: \n%s", consumer);

            // Implicit tokens share the consumer secret; otherwise a new secret is generated once
            // and kept across code retries.
            String secret = implicit ? consumer.consumerSecret
                    : this.secretGenerator.getNextToken();
            RequestToken requestToken;
            String token;
            do {
                token = generateTokenCode();
                requestToken = new RequestToken(consumer, token, secret,
                        null /* no callback */);
            } while (this.tokenMap.putIfAbsent(token, requestToken) != null);
            this.expiringTokens.add(requestToken);
            // approvedUser is filled right away, so handleAccessTokenRequest can exchange this
            // token without an authorize step.
            requestToken.approvedUser = user;
            _logger.debug("Value of RequestToken: \n%s", requestToken);
            return requestToken.token;
        } finally {
            _logger.traceLeave("getAuthorizedRequestToken"); //$NON-NLS-1$
        }
    }

    /**
     * Returns only the token code of an implicit access token for the named user; when no cached
     * token matches, a new one is created whose secret is the consumer secret.
     */
    public String getAccessToken(String consumerKey, String userId)
            throws OAuthException {
        if (userId == null) {
            throw new IllegalArgumentException("The userId cannot be null");
        }
        try {
            return findOrCreateAccessToken(consumerKey, getUserIdentity(userId), true).token;
        } catch (TeamRepositoryException e) {
            throw new OAuthException(e);
        }
    }

    /**
     * Get an access token for the given user.
     * 
     * @param consumerKey
     * @param user
     *            the identity of the user
     * @return the access token for the given user. If one exists, it will be
     *         reused, otherwise a new one will be created.
     */
    private AccessToken findOrCreateAccessToken(String consumerKey,
            UserIdentity user, boolean implicit)
            throws TeamRepositoryException {
        AccessToken result;
        // The role flag is true only when the identity holds exactly four roles, so the same user
        // with a different role count maps to a separate cached token.
        CacheKey key = new CacheKey(consumerKey, user.getUserId(),
                user.getRoles().size() == 4);
        result = this.accessTokenCache.get(key);
        // On a miss a new token is created for the looked-up consumer and cached under the key; on
        // a hit the cached token is handed back with its existing code and secret.
        if (result == null) {
            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            result = createAccessToken(user, consumer, implicit);
            this.accessTokenCache.put(key, result);
        } else {
            // the user may have changed
            result.user = user;
            result.renew();
        }
        return result;
    }

    /**
     * Get the OAuth principal of the given request.
     */
    public IInternalOAuthServiceProvider.IOAuthPrincipal getOAuthPrincipal(
            HttpServletRequest request) throws OAuthException,
            TeamRepositoryException {
        // Validates the request as handleOAuthRequest does and exposes its token through a
        // principal; OAuth problems propagate to the caller and IOExceptions become
        // TeamRepositoryExceptions.
        _logger.traceEnter("getOAuthPrincipal");
        try {
            _logger.debug(
                    "Request \"%s\"",
                    RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()));
            try {
                final AccessToken token = getValidatedOAuthToken(request, null);
                return new IInternalOAuthServiceProvider.IOAuthPrincipal() {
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
                        // Pre-authorized requests use an empty token, which marks the consumer's
                        // functional user.
                        return token.token.isEmpty();
                    }

                    public String getConsumerKey() {
                        return token.consumerKey;
                    }
                };
            } catch (IOException e) {
                _logger.debug("Throwing TeamRepositoryException: \"%s\"",
                        e.getMessage());
                throw new TeamRepositoryException(e.getMessage(), e);
            }
        } finally {
            _logger.traceLeave("getOAuthPrincipal");
        }
    }


    public void handleRegisterConsumerRequest(HttpServletRequest request,
            HttpServletResponse response) throws TeamRepositoryException,
            IOException {
        // Accepts a JSON body with secretType and secret plus optional name, trusted and userId,
        // hands back a new consumer key, and leaves the registration pending for an administrator.
        _logger.traceEnter("handleRegisterConsumerRequest"); //$NON-NLS-1$
        try {
            _logger.debug(
                    "Value of incoming request: %s",
                    RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()));
            JSONObject object;
            try {
                object = JSONObject.parse(request.getReader());
            } catch (IOException exp) {
                throw new TeamRepositoryException(
                        "The registration request body could not be read.", exp); //$NON-NLS-1$
            }
            String requestedName = (String) object.get("name"); //$NON-NLS-1$
            // Without a name, the client's remote host is used, resolved to its canonical host
            // name when the lookup succeeds.
            if (requestedName == null) {
                // No name was provided - guess one from the host name.
                requestedName = request.getRemoteHost();
                try {
                    InetAddress inetAddress = InetAddress.getByName(requestedName);
                    requestedName = inetAddress.getCanonicalHostName();
                } catch (UnknownHostException e) {
                    // ignore, just use the remote host we already obtained.
                }
            }

            String newConsumerKey;
            ProvisionalRegistration registration;
            // An invalid body makes the ProvisionalRegistration constructor throw
            // IllegalArgumentException out of this loop before anything is stored.
            do {
                /*
                 * We keep trying if we can't make our code a unique consumer
                 * key.
                 */
                newConsumerKey = generateNewConsumerKey();
                /*
                 * The ProvisionalRegistration will sanity-check the consumer
                 * details for us.
                 */
                registration = new ProvisionalRegistration(newConsumerKey,
                        object, requestedName);
            } while (this.pendingRegistrations.putIfAbsent(newConsumerKey,
                    registration) != null);

            // The response is {"key": newKey}, the value the status request accepts as its key
            // parameter.
            JSONObject consumerInfo = new JSONObject();
            consumerInfo.put("key", newConsumerKey); //$NON-NLS-1$
            ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON,
                    HttpUtil.CharsetEncoding.UTF8, response);
            consumerInfo.serialize(response.getWriter());
        } finally {
            _logger.traceLeave("handleRegisterConsumerRequest"); //$NON-NLS-1$
        }
    }

    /**
     * Admin only. The registration leaves the pending map before anything else, so a second call
     * for the same key fails with IllegalArgumentException; accepting registers the consumer under
     * the key the registrant already holds.
     */
    public void approveProvisionalRegistration(String consumerKey,
            boolean accept, boolean trusted) throws TeamRepositoryException {
        assertAdminUser();

        if (consumerKey == null) {
            throw new IllegalArgumentException(
                    "The consumer key cannot be null"); //$NON-NLS-1$
        }
        ProvisionalRegistration provRegistration = this.pendingRegistrations.remove(consumerKey);
        if (provRegistration == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format("The consumer key \"{0}\" does not map to a provisional consumer registration", //$NON-NLS-1$
                            consumerKey));
        }
        if (accept) {
            /*
             * Register the consumer under the key handed out with the
             * provisional registration.
             */
            registerConsumer(consumerKey, provRegistration.secretType,
                    provRegistration.secret);
            this.approvedRegistrations.add(provRegistration);
            setConsumerName(consumerKey, provRegistration.name);
            // Trust comes from the administrator's argument; the trusted flag in the registration
            // body only shows up in the DTO.
            setConsumerTrust(consumerKey, trusted);
            // A requested userId becomes the pre-authorized user, with a contributor created for
            // it when needed.
            if (provRegistration.userid != null) {
                setConsumerPreAuthorizationId(consumerKey, provRegistration.userid);
            }
        } else {
            this.rejectedRegistrations.add(provRegistration);
        }
    }

    private void createContributorIfNecessary(String userId)
            throws TeamRepositoryException {
        if (getService(IContributorService.class).fetchContributorByUserId(userId) == null) {
            createContributor(userId);
        }
    }

    /**
     * Placeholder contributor named after the user id; a StaleDataException from the save is
     * swallowed and the method returns normally.
     */
    private void createContributor(String userId)
            throws TeamRepositoryException {
        @SuppressWarnings("restriction")
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        contributor.setUserId(userId);
        contributor.setName(userId);
        contributor.setEmailAddress("unknown");
        try {
            getService(IContributorService.class).saveContributor(contributor);
        } catch (StaleDataException e) {
            // ignore
        }
    }

    /**
     * Only pending registrations are found; an accepted or rejected key throws
     * IllegalArgumentException.
     */
    public OAuthConsumerRegistrationDTO getProvisionalRegistration(
            String consumerKey) throws TeamRepositoryException {
        ProvisionalRegistration registration = this.pendingRegistrations.get(consumerKey);
        if (registration == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format("The consumer key \"{0}\" does not map to a provisional consumer registration", //$NON-NLS-1$
                            consumerKey));
        }
        return registration.toDTO();
    }

    /**
     * Snapshot of the pending registrations as DTOs, in map iteration order.
     */
    public OAuthConsumerRegistrationDTO[] getProvisionalRegistrations() throws TeamRepositoryException {
        List<OAuthConsumerRegistrationDTO> result = new ArrayList<OAuthConsumerRegistrationDTO>();
        for (ProvisionalRegistration registration : this.pendingRegistrations.values()) {
            result.add(registration.toDTO());
        }
        return result.toArray(new OAuthConsumerRegistrationDTO[result.size()]);
    }
    
    public OAuthConsumerRegistrationDTO[] getConsumers() throws TeamRepositoryException {
        return registrationService.getConsumers();
    }

    public void deleteConsumer(String consumerKey)
            throws TeamRepositoryException {
        registrationService.deleteConsumer(consumerKey);
    }

    public void setConsumerSecret(String consumerKey,
            OAuthSecretType secretType, String consumerSecret)
            throws TeamRepositoryException {
        registrationService.setConsumerSecret(consumerKey, secretType,
                consumerSecret);
    }

    /**
     * Resolves a component's consumer in layers: componentMap, then the database, then creation of
     * a new consumer. The database lookup and the creation run under WRITE_LOCK, so threads in
     * this JVM cannot create two consumers for one id.
     */
    public IOAuthProviderService.KeyAndSecret getKeyAndSecret(String componentId)
            throws TeamRepositoryException {
        if (componentId == null) {
            throw new IllegalArgumentException("componentId must not be null"); //$NON-NLS-1$
        }
        String key = this.componentMap.get(componentId);
        if (key == null) {
            /*
             * Not in the in-memory map: look in the database, and create a
             * new consumer only if there is none yet.
             */
            IOAuthProviderService.KeyAndSecret result;
            synchronized (WRITE_LOCK) {
                // A key found in the database here is not added to componentMap; the method
                // continues with it below.
                key = findConsumerKeyForComponentIdInDatabase(componentId);
                if (key == null) {
                    result = createNewConsumerForComponentId(componentId);
                    this.componentMap.put(componentId, result.key);
                    return result;
                }
            }
        }

        /*
         * The consumer may have been deleted since its key was cached.
         */
        ImmutableConsumer consumer = lookupConsumer(key);
        // A key whose consumer no longer exists is checked again under the lock: a key still in
        // the database replaces the cached one, otherwise a new consumer is created and cached.
        if (consumer == null) {
            synchronized (WRITE_LOCK) {
                key = findConsumerKeyForComponentIdInDatabase(componentId);
                if (key == null) {
                    IOAuthProviderService.KeyAndSecret result = createNewConsumerForComponentId(componentId);
                    this.componentMap.put(componentId, result.key);
                    return result;
                }
                componentMap.put(componentId, key);
            }
            consumer = lookupConsumer(key);
        }

        return new IOAuthProviderService.KeyAndSecret(consumer.consumerKey,
                consumer.consumerSecret);
    }

    /**
     * Runs getKeyAndSecret with admin rights and converts the result to the implicit-key type;
     * repository failures surface as OAuthException.
     */
    public IOAuthImplicitKeyService.KeyAndSecret getConsumerKeyAndSecret(
            final String componentId) throws OAuthException {
        try {
            return TeamServiceContext.runAsAdmin(new ITransactionRunnable<IOAuthImplicitKeyService.KeyAndSecret>() {
                public IOAuthImplicitKeyService.KeyAndSecret run() throws TeamRepositoryException {
                    IOAuthProviderService.KeyAndSecret result = getKeyAndSecret(componentId);
                    return new IOAuthImplicitKeyService.KeyAndSecret(
                            result.key, result.secret);
                }
            });
        } catch (TeamRepositoryException e) {
            throw new OAuthException(e);
        }
    }

    /*
     * @see com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService#getKeyAndSecret(java.lang.String, java.lang.String)
     */
    public com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService.KeyAndSecret getKeyAndSecret(
            String componentId, String userId) throws OAuthException {
        // The userId argument is not used; every user gets the component's single consumer.
        return getConsumerKeyAndSecret(componentId);
    }

    /**
     * Creates the consumer in a transaction of its own, with item write access granted to the
     * thread for the registration and restored in finally even when registration fails.
     */
    private IOAuthProviderService.KeyAndSecret createNewConsumerForComponentId(
            final String componentId) throws TeamRepositoryException {

        IInternalPrimitiveTransactionService txnSvc = getService(IInternalPrimitiveTransactionService.class);

        return txnSvc.runInNewTransaction(false,
                new ITransactionRunnable<IOAuthProviderService.KeyAndSecret>() {
                    public IOAuthProviderService.KeyAndSecret run() throws TeamRepositoryException {
                        String consumerSecret = secretGenerator.getNextToken();
                        Boolean oldValue = ItemWriteAccessController.setCurrentThreadAllowedAccess();
                        try {
                            String key = registerConsumer(
                                    OAuthSecretType.STRING_LITERAL,
                                    consumerSecret);
                            // The component id is stored both as the consumer's name and as its
                            // component id, the value findConsumerKeyForComponentIdInDatabase
                            // filters on.
                            setConsumerName(key, componentId);
                            setComponentId(key, componentId);
                            return new IOAuthProviderService.KeyAndSecret(key, consumerSecret);
                        } finally {
                            ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldValue);
                        }
                    }
                });
    }

    /**
     * Queries registrations whose componentId string extension equals the argument and selects
     * their keys: no row gives null, one row its key, a second row an IllegalStateException; the
     * result is closed in every case.
     */
    private String findConsumerKeyForComponentIdInDatabase(String componentId) throws TeamRepositoryException {
        IServerQueryService queryService = getQueryService();

        BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel r = BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
        IStringInputArg componentIdArg = query.newStringArg();
        query.filter(r.stringExtensions()._eqKeyValue("componentId",
                componentIdArg));
        query.select(r.key());

        IDataQueryResult queryResult = queryService
                .queryData(query, new Object[] { componentId });
        try {
            if (!queryResult.hasNext()) {
                return null;
            }
            IDataRow dataRow = queryResult.nextDataRow();
            String consumerKey = dataRow.getString(0);
            if (queryResult.hasNext()) {
                throw new IllegalStateException(
                        "Found two registrations for the same component id"); //$NON-NLS-1$
            }
            return consumerKey;
        } finally {
            queryResult.close();
        }
    }

    /**
     * The AuthContext app token set during an OAuth request takes precedence; the thread-local is
     * the fallback and is null outside such a request.
     */
    public String getCurrentConsumer() {
        String appToken = AuthContext.getCurrent().getAppToken();
        if (appToken == null) {
            appToken = this.currentConsumers.get();
        }
        return appToken;
    }

    /**
     * A consumer is private when it has a componentId property. An unknown key counts as not
     * private when delegated authentication is on and throws IllegalArgumentException otherwise.
     */
    public boolean isConsumerPrivate(String consumerKey)
            throws TeamRepositoryException {
        if (consumerKey == null) {
            throw new IllegalArgumentException(
                    "The consumerKey argument must not be null"); //$NON-NLS-1$
        }
        ImmutableConsumer consumer = lookupConsumer(consumerKey);
        if (consumer != null) {
            if (consumer.getProperty("componentId") != null) { //$NON-NLS-1$
                return true;
            }
            return false;
        }
        // allow delegated authentication to work
        if (TeamServletUtil.useDelegatedAuthentication()) {
            return false;
        }
        // throws IllegalArgumentException if consumer does not exist
        throw new IllegalArgumentException(
                NLS.bind("The consumer with key {0} does not exist.", //$NON-NLS-1$
                        consumerKey));
    }

    /**
     * Under delegated authentication an unknown key is returned as its own name; otherwise it
     * throws IllegalArgumentException.
     */
    public String getConsumerName(String consumerKey)
            throws TeamRepositoryException {
        if (consumerKey == null) {
            throw new IllegalArgumentException(
                    "The consumerKey argument must not be null"); //$NON-NLS-1$
        }
        ImmutableConsumer consumer = lookupConsumer(consumerKey);
        if (consumer == null) {
            // allow delegated authentication to work
            if (TeamServletUtil.useDelegatedAuthentication()) {
                return consumerKey;
            }
            // throws IllegalArgumentException if consumer does not exist
            throw new IllegalArgumentException(
                    NLS.bind("The consumer with key {0} does not exist.", //$NON-NLS-1$
                            consumerKey));
        }
        return (String) consumer.getProperty("name"); //$NON-NLS-1$
    }

    /**
     * Queries the database directly, bypassing componentMap; duplicate registrations for the id
     * make this throw IllegalStateException.
     */
    public boolean doesImplicitComponentKeyExists(String componentId)
            throws TeamRepositoryException {

        if (componentId == null) {
            throw new IllegalArgumentException("componentId must not be null");
        }

        if (findConsumerKeyForComponentIdInDatabase(componentId) != null) {
            return true;
        }

        return false;
    }

    /**
     * A consumer registration that waits for approval by an administrator.
     */
    static class ProvisionalRegistration {
        /**
         * Name from the request body, or derived from the client's host name.
         */
        final String name;

        /**
         * Consumer key generated for the registrant and used again as the registered key on
         * approval.
         */
        final String key;

        /**
         * Secret as sent by the registrant, passed unchanged to registerConsumer on approval.
         */
        final String secret;

        final OAuthSecretType secretType;

        final String uuid;
        
        final boolean trusted;
        
        /**
         * Optional user id to pre-authorize on approval; null when the body has none.
         */
        final String userid;
        
        /**
         * Every registration starts as PENDING, and this field is what toJSON and toDTO report.
         */
        volatile ConsumerRegistrationStatus status = ConsumerRegistrationStatus.PENDING_LITERAL;

        /**
         * Validates the parsed body: secretType must be string or rsa in any letter case, so a
         * missing type throws with null in the message; trusted is true only for a JSON boolean
         * true, not the string "true"; secret is required and userId optional. Non-string values
         * in these fields throw ClassCastException.
         */
        public ProvisionalRegistration(String key, JSONObject request,
                String name) {
            if (request == null) {
                throw new IllegalArgumentException(
                        "The request cannot be null"); //$NON-NLS-1$
            }
            if (key == null) {
                throw new IllegalArgumentException(
                        "The key cannot be null"); //$NON-NLS-1$
            }

            String type = (String) request.get("secretType"); //$NON-NLS-1$
            if ("string".equalsIgnoreCase(type)) { //$NON-NLS-1$
                this.secretType = OAuthSecretType.STRING_LITERAL;
            } else if ("rsa".equalsIgnoreCase(type)) { //$NON-NLS-1$
                this.secretType = OAuthSecretType.RSA_PUBLIC_KEY_LITERAL;
            } else {
                throw new IllegalArgumentException(
                        MessageFormat.format(
                                "The secret type \"{0}\" is not a supported type", //$NON-NLS-1$
                                type));
            }
            trusted = Boolean.TRUE.equals(request.get("trusted")); //$NON-NLS-1$
            this.secret = (String) request.get("secret"); //$NON-NLS-1$
            if (this.secret == null) {
                throw new IllegalArgumentException(
                        "The request must contain a \"secret\" attribute"); //$NON-NLS-1$
            }
            this.userid = (String) request.get("userId"); //$NON-NLS-1$
            this.uuid = UUID.randomUUID().toString();
            this.key = key;
            this.name = name;
        }

        /**
         * Entry format of the status response: the key and the status literal.
         */
        JSONObject toJSON() {
            JSONObject result = new JSONObject();
            result.put("key", this.key); //$NON-NLS-1$
            result.put("status", this.status.getLiteral());
            return result;
        }

        /**
         * The DTO carries key, trust flag, name and status only; the secret and the user id are
         * left out.
         */
        OAuthConsumerRegistrationDTO toDTO() {
            OAuthConsumerRegistrationDTO dto = DtoFactory.eINSTANCE.createOAuthConsumerRegistrationDTO();
            dto.setKey(this.key);
            dto.setTrusted(this.trusted);
            dto.setName(this.name);
            dto.setRegistrationStatus(this.status);
            return dto;
        }
    }
}
