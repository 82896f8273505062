package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.Authenticator;
import com.ibm.team.integration.auth.sdk.internal.LocalSessionStateProvider;

import javax.servlet.ServletContext;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Factory that provides one stop security configuration for a given servlet context
 * using custom closeable http client.
 *
 */
public class AuthenticatorFactoryWithCustomHttpClient extends AuthenticatorFactory{

    /**
     * Declared again so that callers can reach the builder through this class name; it adds
     * nothing.
     */
    public static class AuthenticatorConfigurationBuilder extends AuthenticatorFactory.AuthenticatorConfigurationBuilder{
        // we have inherited the same API
    }

    /**
     * Create or provide an authenticator object that handles security
     * for the provided servlet context. If the parameter is the same,
     * the returned object will be the same.
     */
    public static IAuthenticator getAuthenticator(ServletContext context, CloseableHttpClient client)
        throws AuthenticatorException
    {
        // The cache and lock are the ones in AuthenticatorFactory, so this method and the base
        // getAuthenticator share entries by context path.
        String key = context.getContextPath();
        // When an entry already exists, including one created by the base factory, it is returned
        // and the client argument is ignored.
        IAuthenticator authenticator = authenticatorMap.get(key);
        if(authenticator == null){
            synchronized(lock){
                // Double-checked under the shared lock so that concurrent callers of either
                // factory create at most one authenticator per key.
                authenticator = authenticatorMap.get(key);
                if(authenticator == null){
                    if(_logger.isDebugEnabled()){
                        _logger.debug("Started creating an Authenticator with provided http-client for servlet context \"%s\"  (instance %d)",
                                        new Object[]{context.getContextPath(), System.identityHashCode(context)});
                    }

                    // can throw an AuthenticatorException
                    authenticator = AuthenticatorFactoryWithCustomHttpClient.createAuthenticator(context, client);

                    // Cached only after creation succeeds, so a failed attempt can be retried.
                    // AuthenticatorFactory.destroy shuts it down later.
                    authenticatorMap.put(key, authenticator);

                    if(_logger.isDebugEnabled()){
                        _logger.debug("Finished creating an Authenticator with provided http-client for servlet context \"%s\"",
                                        new Object[]{context.getContextPath()});
                    }
                }
            }
        }
        if(_logger.isDebugEnabled()){
            _logger.debug("Obtained an authenticator for the servlet context \"%s\"",
                            new Object[]{context.getContextPath()});
        }
        return authenticator;
    }

    /**
     * Same as the base createAuthenticator, except that the caller's client is passed to the
     * Authenticator.
     */
    protected static IAuthenticator createAuthenticator(ServletContext context, CloseableHttpClient client)
        throws AuthenticatorException
    {
        ISessionStateProvider sessionStateProvider = (ISessionStateProvider) context.getAttribute(SESSION_STATE_PROVIDER);
        if( sessionStateProvider == null){
            sessionStateProvider = new LocalSessionStateProvider();
        }

        return new Authenticator(context, client, sessionStateProvider);
    }
}
