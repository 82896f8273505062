/*
 * Runs the OAuth authorization sequence for a request that a linked server redirected or rejected,
 * then points that request at the OAuth callback carrying the token so the caller can send it
 * again. authenticate reads the authorize URL from the response headers and finds the matching
 * CalmRepository. It installs that repository's stored credentials on the shared HttpClient and
 * follows the authorize redirect by hand. It may ask the user for credentials on the UI thread,
 * performs a form login when the OAuth domain uses one, and then submits the token authorization.
 * If the last status is still 302 or 401 it repeats the sequence once, and that repeat can fall
 * back to re-executing the first request this instance saw.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.client.api.ILoginHandler;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.util.AuthenticationUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.RootServicesDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;
import com.ibm.rdm.integration.calm.ui.dialogs.UserCredentialsDialog;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentialStorage;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentials;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CalmOAuthLoginHandler implements ILoginHandler {

    /**
     * Query parameter names read from the authorize URL; the token value is later appended to the
     * callback's query under the same name.
     */
    private final static String OAUTH_TOKEN = "oauth_token";
    
    private final static String OAUTH_CALLBACK = "oauth_callback";

    /**
     * Response header that can carry the authorize URL; when it is absent, the Location header is
     * used instead.
     */
    private static final String JAZZ_WEB_OAUTH_HEADER = "X-jazz-web-oauth-url";
    
    private OSLCLinkType linkType;
    
    /**
     * First request handed to the two-argument authenticate on this instance. It is kept for the
     * life of the handler and re-executed when a second attempt still ends in 302 or 401.
     */
    private HttpMethod originalMethod;
    
    /**
     * When false, the credential dialog is never shown and only stored credentials are used.
     */
    private boolean displayLoginDialog;
    
    /**
     * Also written from the dialog's Runnable on the UI thread, so the credentials chosen there
     * are the ones installed on the client after syncExec returns.
     */
    private CalmCredentials creds;
    
    /**
     * Assigned in the switch below and read inside the anonymous Runnable, where it becomes the
     * dialog's test URI.
     */
    private URI serviceDocUri;
    
    public CalmOAuthLoginHandler(OSLCLinkType type, boolean displayLoginDialog) {
        this.linkType = type;
        this.displayLoginDialog = displayLoginDialog;
    }
    
    
	/**
	 * Records only the first method ever seen, then starts a first attempt. The result is the same
	 * HttpMethod with a rewritten URI, unless the retry path substitutes originalMethod.
	 */
	public HttpMethod authenticate(IRequirementsRepository repository,
			HttpMethod method) throws HttpException, IOException {
		if (originalMethod == null) {
			originalMethod = method;
		}
		
		return authenticate(repository, method, false);
	}
	
    /**
     * secondAttempt bounds the retry. A first attempt may recurse once with true, and only a call
     * with true may re-execute originalMethod.
     */
    public HttpMethod authenticate(IRequirementsRepository repository,
            HttpMethod method, boolean secondAttempt) throws HttpException, IOException {
    	
        HttpClient client = repository.getHttpClient();
        // Holds -1 until a request is sent, then the status of the last request made in this pass;
        // that status decides the retry.
        int status = -1;

        /** Credentials currently set on the client */
        UsernamePasswordCredentials storedCredentials = (UsernamePasswordCredentials)client.getState().getCredentials(AuthScope.ANY);
        
		String oauthAuthorizeUrl = null;
		// The custom header wins over Location, so a response carrying both uses the header's
		// value.
		Header oauthUrlHeader = method.getResponseHeader(JAZZ_WEB_OAUTH_HEADER);
		if (oauthUrlHeader != null) {
			oauthAuthorizeUrl = oauthUrlHeader.getValue();
		} else {
			oauthUrlHeader = method.getResponseHeader("Location");
			if (oauthUrlHeader != null) {
				oauthAuthorizeUrl = oauthUrlHeader.getValue();
			}
		}
		
        // The repository is chosen by the authorize URL together with this handler's link type,
        // not by the request's own URI.
        CalmRepository calmRepo = CalmRepositoryRegistry.findRepositoryFor(URI.create(oauthAuthorizeUrl), linkType);
        
        RootServicesDocument rootServices = calmRepo.getRootServicesDocument();
        String oauthDomainUrl = calmRepo.getOAuthDomains()[0]; // Only the first OAuth domain is used
        creds = calmRepo.getCredentials();

        // Establish the base credentials for remainder of the session
    	storedCredentials = new UsernamePasswordCredentials(creds.getUsername(), creds.getPassword());
    	// Scoped to the repository's host and port, so requests to other hosts get no basic
    	// credentials from this entry.
    	client.getState().setCredentials(new AuthScope(calmRepo.getUri().getHost(), calmRepo.getUri().getPort()), storedCredentials);

        // Check how /authenticate is protected. The auth method is used in multiple places in the OAuth flow.
        boolean isFormAuth = "FORM".equals(AuthenticationUtil.determineAuthMethod(client, oauthDomainUrl));
        
		GetMethod oauthUrlMethod = new GetMethod(oauthAuthorizeUrl);
		// Redirects are not followed, so the Location header of the authorize response can be
		// read; the connection is released right after reading it.
		oauthUrlMethod.setFollowRedirects(false);
        status = client.executeMethod(oauthUrlMethod);

        // Extract the location URI
        oauthUrlHeader = oauthUrlMethod.getResponseHeader("Location");
        oauthUrlMethod.releaseConnection();
        
        // No Location header means the authorize URL did not redirect; that case goes to the else
        // branch at the end.
        if (oauthUrlHeader != null) {
            String oauthAuthorizeRedirectUrl = oauthUrlHeader.getValue();
            GetMethod getOAuthRedirectUrlMethod = new GetMethod(oauthAuthorizeRedirectUrl);
            getOAuthRedirectUrlMethod.setFollowRedirects(false);
            status = client.executeMethod(getOAuthRedirectUrlMethod);
            
            // Always release
            getOAuthRedirectUrlMethod.releaseConnection();
            
            if(displayLoginDialog) {
                boolean needsCredentials = false;
    
                serviceDocUri = null;
                // Only ImplementedBy and ValidatedBy select a catalog; any other link type leaves
                // serviceDocUri null.
                switch (calmRepo.getLinkType()) {
                case ImplementedBy:
                    serviceDocUri = rootServices.getCMServiceProviders();
                    break;
                case ValidatedBy:
                    serviceDocUri = rootServices.getQMServiceProviders();
                    break;
                }
    
                // Identity comparison with the shared empty instance: nothing is stored for this
                // repository, so the user must be asked.
                if (creds == CalmCredentials.EMPTY_CREDENTIALS) {
                    needsCredentials = true;
                } else if (!calmRepo.isConnected()) {
    
                    /** Disconnected? Attempt to authenticate This has the side effect of updating the serviceDescriptor document */
                    ServiceDescriptorDocument sdd = calmRepo.getServiceDescriptorDocument(serviceDocUri, true);
                    // The uncached fetch doubles as a connection test; a null document with stored
                    // credentials also leads to the dialog.
                    if (sdd == null) {
                        needsCredentials = true;
                    }
                }
    
                /** If we connected but still don't appear to have an sdd then pop the username/password dialog */
                if (needsCredentials) {
                    // syncExec blocks this thread until the dialog closes, so the credentials
                    // installed after it include anything the user entered.
                    Display.getDefault().syncExec(new Runnable(){
    
                        public void run() {
                            UserCredentialsDialog dialog = new UserCredentialsDialog(Display.getDefault().getActiveShell(), calmRepo, creds.getUsername(), creds.getPassword());
                            dialog.setTestUri(serviceDocUri);
                            if (dialog.open() == Dialog.OK) {
    
                                /** Store the name/password in preference storage */
                                CalmCredentials credentials = new CalmCredentials(dialog.getUsername(), dialog.getPassword(), calmRepo.getLinkType());
                                CalmCredentialStorage.getInstance().putCalmCredentials(calmRepo.getUri(), credentials);
    
                                try {
    
                                    CalmCredentialStorage.getInstance().saveCredentials();
                                    // creds is replaced only after saving succeeds. On Cancel, or
                                    // when saving fails and the error is shown and logged, the
                                    // previous credentials stay in use.
                                    CalmOAuthLoginHandler.this.creds = credentials;
    
                                } catch (IOException e1) {
                                    MessageDialog.openError(Display.getDefault().getActiveShell(), CalmMessages.UserLoginWidget_UnableToSaveCredentialsTitle,
                                            CalmMessages.UserLoginWidget_UnableToSaveCredentialsMessage);
                                    RDMPlatform.log("com.ibm.rdm.integration.calm", e1);
                                }
                            }
                        }
                    });
    
                	// Establish credentials for remainder of the session
                	storedCredentials = new UsernamePasswordCredentials(creds.getUsername(), creds.getPassword());
        	    	client.getState().setCredentials(new AuthScope(calmRepo.getUri().getHost(), calmRepo.getUri().getPort()), storedCredentials);
                }
            }    	    	
    
            // For form-protected domains, the form login's result URL is fetched without following
            // redirects, and its status replaces the earlier one.
            if(isFormAuth){
                String url = AuthenticationUtil.formBasedAuthenticate(oauthDomainUrl, client, storedCredentials);
                        
                GetMethod getAuthenticedURLMethod = new GetMethod(url);
                getAuthenticedURLMethod.setFollowRedirects(false);
                status = client.executeMethod(getAuthenticedURLMethod);
                
                // Always release
                getAuthenticedURLMethod.releaseConnection();
            }
    
            // The token and callback come from the query of the first authorize URL, not from the
            // redirect it led to.
            URL authUrl = new URL(oauthAuthorizeUrl);
            String query = authUrl.getQuery();
            Map<String, String> queryMap = getQueryMap(query);
    		AuthenticationUtil.formBasedOauthAuthenticate(oauthDomainUrl, client,
    				queryMap.get(OAUTH_TOKEN), queryMap.get(OAUTH_CALLBACK));

    		// Release the original method in preparation for re-use after the oauth sequence completes
            method.releaseConnection();
            
    		String callback = queryMap.get(OAUTH_CALLBACK);
    		// Strip any and all URL encoding
    		callback = URLDecoder.decode(callback, "UTF-8"); 
    		org.apache.commons.httpclient.URI uri = new org.apache.commons.httpclient.URI(callback, true);
    		String originalQuery = uri.getQuery();
    		String oauthToken = OAUTH_TOKEN + "=" + queryMap.get(OAUTH_TOKEN);
			String query2;
			if (originalQuery != null && originalQuery.length() > 0) {
				query2 = originalQuery + '&' + oauthToken;
			} else {
				query2 = oauthToken;
			}
			uri.setQuery(query2);
			
			//revert back to the original URI
            method.setURI(uri);
            
            // If the last request was still redirected or unauthorized,
            // run the sequence once more.
            if (!secondAttempt && (status == 302 || status == 401)) {
            	// The recursive call passes true, so this branch retries only once from a first
            	// attempt.
            	method = authenticate(repository, method, true);
            }
        }
        else 
        // No redirect from the authorize URL: on a second attempt that was still
        // redirected or unauthorized, re-run the original request and, if it is
        // still not accepted, start the sequence again with it.
        {
    	    if (secondAttempt && (method.getStatusCode() == 302 || method.getStatusCode() == 401)) {
        		originalMethod.releaseConnection();
	        	// originalMethod is released and sent again unchanged. If it still gets 302 or
	        	// 401, the whole sequence restarts through the two-argument entry point; otherwise
	        	// it is returned in place of method.
	        	status = client.executeMethod(originalMethod);
	        	if (status == 302 || status == 401) {
	        		method = authenticate(repository, originalMethod);
	        	}
	        	else {
	        		method = originalMethod;
	        	}
    	    }
        }
    	return method;
        
	}


    
    /**
     * Splits a raw query on & and then =; for example, a=1&b=2 gives {a=1, b=2}. Values stay
     * URL-encoded, and a repeated name keeps its last value.
     */
    private static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<String, String>();
        String[] params = query.split("&");
        for (String param : params) {
            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }
        return map;
        }
}
