package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.Authenticator;
import com.ibm.team.integration.auth.sdk.internal.AuthenticatorHelper;
import com.ibm.team.integration.auth.sdk.internal.JsaPrincipal;
import com.ibm.team.integration.auth.sdk.internal.LocalSessionStateProvider;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Factory that provides one stop security configuration for a given servlet context
 * using built-in closeable http client.
 *
 */
public class AuthenticatorFactory{

    // Servlet context attribute 'session_state_provider' : ISessionStateProvider, optional
    public static final String SESSION_STATE_PROVIDER = "session_state_provider";

    public static final String VERIFY_CERTIFICATES = "verify_certificates";
    public static final String SUPPRESS_CERTIFICATE_WARNING = "suppress_certificate_warning";

    public static final String TRUST_STORE = "trust_store";
    public static final String KEY_STORE = "key_store";
    public static final String KEY_PASSWORD = "key_password";
    public static final String TRUST_STRATEGY = "trust_strategy";

    
    protected static final ILog _logger = Log.getLogger(AuthenticatorFactory.class);
    protected static final MessageBundle _messages = Messages.bundle;

    protected AuthenticatorFactory(){
        // not to be instantiated
    }

    protected static final Object lock = new Object();
    protected static final Map<String,IAuthenticator> authenticatorMap = Collections.synchronizedMap(new HashMap<String,IAuthenticator>());

    /**
     * Create or provide an authenticator object that handles security
     * for the provided servlet context. If the parameter is the same,
     * the returned object will be the same.
     */
    public static IAuthenticator getAuthenticator(ServletContext context)
        throws AuthenticatorException
    {
        // Authenticators are cached per context path, so two ServletContext instances with the
        // same path share one authenticator.
        String key = context.getContextPath();
        // This first read happens outside the lock; only the check-then-create step below is
        // serialized.
        IAuthenticator authenticator = authenticatorMap.get(key);
        if(authenticator == null){
            synchronized(lock){
                // Re-read under the lock so that two threads that both missed above create only
                // one authenticator for the key.
                authenticator = authenticatorMap.get(key);
                if(authenticator == null){
                    if(_logger.isDebugEnabled()){
                        _logger.debug("Started creating an Authenticator with built-in http-client for servlet context \"%s\" (instance %d)",
                                        new Object[]{context.getContextPath(), System.identityHashCode(context)});
                    }

                    // can throw an AuthenticatorException
                    authenticator = AuthenticatorFactory.createAuthenticator(context);

                    // The map entry is written only after creation succeeds, so a thrown
                    // AuthenticatorException leaves nothing cached and the next call tries again.
                    authenticatorMap.put(key, authenticator);

                    if(_logger.isDebugEnabled()){
                        _logger.debug("Finished creating an Authenticator with built-in http-client for servlet context \"%s\"",
                                        new Object[]{context.getContextPath()});
                    }
                }
            }
        }
        if(_logger.isDebugEnabled()){
            _logger.debug("Obtained an authenticator for the servlet context \"%s\"",
                            new Object[]{context.getContextPath()});
        }
        // The same instance is returned for every later call with this context path until destroy
        // removes it.
        return authenticator;
    }

    /**
     * Shuts down and forgets the authenticator for this context path; does nothing when none is
     * cached.
     */
    public static void destroy(ServletContext context){
        synchronized(lock){
            String key = context.getContextPath();
            // The cast assumes every cached value is an Authenticator, which holds for the values
            // created in this class and its subclass.
            Authenticator authenticator = (Authenticator) authenticatorMap.get(key);
            if( authenticator != null){
                synchronized(lock){
                    _logger.debug("Removing Authenticator for servlet context \"%s\" (instance %d)",
                                    new Object[]{key, System.identityHashCode(context)});

                    // Shutdown runs before the entry is removed, and both happen under the lock,
                    // so no creator can insert a new entry for the key in between.
                    authenticator.shutdown();

                    // remove the entry from the map
                    authenticatorMap.remove(key);
                }
            }
        }
    }

    /**
     * Collects settings into an IAuthenticationConfiguration; every setter returns this so calls
     * can be chained.
     */
    public static class AuthenticatorConfigurationBuilder{
        private boolean protectWeb = false;
        private boolean protectBearer = false;
        private boolean protectBasic = false;
        /**
         * Null means no LTPA tokens were configured; protectLtpa only replaces it when given a
         * non-null array.
         */
        private Set<String> protectLtpa = null;
        private String jsaServiceName = "jsa";
        private String setupUserId = "ADMIN";
        /**
         * Defaults to an empty array, so the setup user has no roles unless setupUserRoles is
         * called with a non-null array.
         */
        private String[] setupUserRoles = new String[0];
        private String[] scopes = {"openid","general","profile","email"};
        private boolean permitImpersonation = false;
        private boolean produceResponseOnAuthorizationChallenge = true;

        /** If true, the initialized authenticator should establish web authorization method. The default value is false */
        public AuthenticatorConfigurationBuilder protectWeb(boolean _protectWeb){
            this.protectWeb = _protectWeb;
            return this;
        }
        /** If true, the initialized authenticator should establish bearer token authorization method. The default value is false */
        public AuthenticatorConfigurationBuilder protectBearer(boolean _protectBearer){
            this.protectBearer = _protectBearer;
            return this;
        }
        /** If true, the initialized authenticator should establish basic authorization method. The default value is false */
        public AuthenticatorConfigurationBuilder protectBasic(boolean _protectBasic){
            this.protectBasic = _protectBasic;
            return this;
        }
        /** 
         * Configure LTPA tokens to be protected. Provide one or more token names;
         * they are stored in lower case. A null array leaves the setting unchanged.
         */
        public AuthenticatorConfigurationBuilder protectLtpa(String[] ltpaTokenNames){
            if( ltpaTokenNames != null){
                Set<String> ltpaTokenSet = new HashSet<String>();
                for( int i=0; i<ltpaTokenNames.length; i++){
                    // Names are lower-cased with the English locale so the result does not depend
                    // on the platform default locale; duplicates that differ only in case collapse
                    // to one entry, e.g. "LtpaToken2" and "ltpatoken2" give a one-element set. A
                    // null element in the array throws NullPointerException.
                    ltpaTokenSet.add( ltpaTokenNames[i].toLowerCase(Locale.ENGLISH));
                }
                // The set is wrapped as unmodifiable because build hands this same reference to
                // every configuration it creates.
                this.protectLtpa = Collections.unmodifiableSet( ltpaTokenSet);
            }
            return this;
        }
        /** Specifies the short name of the JSA service to be used for authorization data persistence. The default value is "jsa" */
        public AuthenticatorConfigurationBuilder jsaServiceName(String _jsaServiceName){
            this.jsaServiceName = _jsaServiceName;
            return this;
        }
        /** Specifies the user id that shall act as the super-user for the protected APIs in this service. The default value is "ADMIN" */
        public AuthenticatorConfigurationBuilder setupUserId(String _setupUserId){
            // Null or empty ids are ignored and the previous value, "ADMIN" by default, is kept.
            if( _setupUserId != null && !_setupUserId.isEmpty()){
                this.setupUserId = _setupUserId;
            }
            return this;
        }
        /** Specifies the roles the setup user should have */
        public AuthenticatorConfigurationBuilder setupUserRoles(String[] _setupUserRoles){
            if( _setupUserRoles != null){
                // The array is stored as given, so later changes by the caller to its elements
                // show up in this builder and in built configurations.
                this.setupUserRoles = _setupUserRoles;
            }
            return this;
        }
        /** Specifies whether this service permits user impersonation within the protected APIs */
        public AuthenticatorConfigurationBuilder permitImpersonation(boolean _permitImpersonation){
            this.permitImpersonation = _permitImpersonation;
            return this;
        }
        /** If true then the an HTTP response might be produced, while the status of the authorization is being determined */
        public AuthenticatorConfigurationBuilder produceResponseOnAuthorizationChallenge(boolean _produceResponseOnAuthorizationChallenge){
            this.produceResponseOnAuthorizationChallenge = _produceResponseOnAuthorizationChallenge;
            return this;
        }
        /** Specifies array of allowed scope values. The default value is "openid", "general", "profile", "email" */
        public AuthenticatorConfigurationBuilder setScopes(String[] _scopes) throws AuthenticatorException{
            // AuthenticatorHelper.checkScopeValidity may throw AuthenticatorException, and the
            // builder keeps whatever value it returns.
            this.scopes = AuthenticatorHelper.checkScopeValidity(_scopes);
            return this;
        }
        /**
         * Creates a configuration data object for the authenticator
         */
        public IAuthenticator.IAuthenticationConfiguration build(){
            // Fields are copied into final locals so a built configuration is not affected by
            // later setter calls on the builder. Arrays are copied by reference only.
            final boolean _protectWeb = this.protectWeb;
            final boolean _protectBearer = this.protectBearer;
            final boolean _protectBasic = this.protectBasic;
            final Set<String> _protectLtpa = this.protectLtpa;
            final String _jsaServiceName = this.jsaServiceName;
            final String _setupUserId = this.setupUserId;
            final String[] _setupUserRoles = this.setupUserRoles;
            final String[] _scopes = this.scopes;
            final boolean _permitImpersonation = this.permitImpersonation;
            final boolean _produceResponseOnAuthorizationChallenge = this.produceResponseOnAuthorizationChallenge;

            return new IAuthenticator.IAuthenticationConfiguration(){
                public boolean protectWeb(){
                    return _protectWeb;
                }
                @Override
                public Set<String> protectLtpa(){
                    return _protectLtpa;
                }
                @Override
                public boolean protectBearer(){
                    return _protectBearer;
                }
                @Override
                public boolean protectBasic(){
                    return _protectBasic;
                }
                @Override
                public String getJsaServiceName(){
                    return _jsaServiceName;
                }
                @Override
                public IJsaPrincipal getSetupUser(){
                    // A new JsaPrincipal is created on each call, but the one roles array is
                    // shared by all of them.
                    return new JsaPrincipal(_setupUserId, _setupUserRoles);
                }
                @Override
                public String[] getScopes(){
                    return _scopes;
                }
                @Override
                public boolean permitImpersonation(){
                    return _permitImpersonation;
                }
                @Override
                public boolean produceResponseOnAuthorizationChallenge(){
                    return _produceResponseOnAuthorizationChallenge;
                }
            };
        }
    }

    private static IAuthenticator createAuthenticator(ServletContext context)
        throws AuthenticatorException
    {
        // A non-null attribute that is not an ISessionStateProvider causes a ClassCastException
        // here.
        ISessionStateProvider sessionStateProvider = (ISessionStateProvider) context.getAttribute(SESSION_STATE_PROVIDER);
        if( sessionStateProvider == null){
            // Without a provider in the context attribute, each new authenticator gets its own
            // LocalSessionStateProvider.
            sessionStateProvider = new LocalSessionStateProvider();
        }

        // A null client selects the built-in http client, as the class comment describes.
        return new Authenticator(context, null, sessionStateProvider);
    }
}
