/*
 * Base for connections to a linked server: holds the HTTP client state, credentials and caches for
 * one server and reports connection changes to listeners. The constructor resolves the root
 * services URI, which then serves as the repository's identity for getUri and for credential
 * lookup. Requests go through the doGet, doPut, doHead and doDelete wrappers, which add an
 * Accept-Language header and notify listeners when a call changes isConnected. The root services,
 * service descriptor and image documents are fetched through doGet and cached. Subclasses supply
 * the descriptor Accept type, the parser and the link type. The inner login handler copies stored
 * credentials onto the client before the JFS login and records the outcome in loggedIn and
 * connectionException.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.client.api.ILoginHandler;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.util.JFSRepository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.RootServicesDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentialStorage;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

/**
 * A base class for the specific types of calm connections.
 */
public abstract class CalmRepository extends JFSRepository {

	
	/**
	 * Root services URI found for the server, not the URL given to the constructor; getUri returns
	 * it and credential storage is keyed by it.
	 */
	private URI serverUri;
    /**
     * Keyed by request URI, filled only by successful 200 fetches and emptied by disconnect.
     */
    private Map<URI, ServiceDescriptorDocument> serviceDocs = new HashMap<URI, ServiceDescriptorDocument>();
    private Map<URI, ImageDescriptor> imageDescriptors = new HashMap<URI, ImageDescriptor>();
    /**
     * Kept in insertion order without duplicates; see addCalmRepositoryListener.
     */
    private List<ICalmRepositoryListener> repositoryListeners = new LinkedList<ICalmRepositoryListener>();
    /**
     * Fetched on first use; it stays null while fetches fail, so the next call tries again.
     */
    private RootServicesDocument rootServicesDocument;
    /**
     * Last login failure, or null after a successful login; only the inner login handler sets it.
     */
    private Throwable connectionException;
    /**
     * Set only by the inner login handler; isConnected also requires the HTTP client itself to be
     * authenticated.
     */
    private boolean loggedIn;
    
	/**
	 * Logs at INFO level and throws CalmConnectionException when no root services URI is found, so
	 * no instance exists without serverUri.
	 */
	public CalmRepository(URI server) throws CalmConnectionException {
		super(server.toString(), null, null);
        serverUri = CalmUtil.getInstance().getRootServicesURI(URI.create(getUrlString()));
        if (serverUri == null) {
            RDMPlatform.log("com.ibm.rdm.integration.calm", "Root services not found for: " + server, null, IStatus.INFO);
            throw new CalmConnectionException();
        }		
	}
	
	/**
	 * Adding the same listener again has no effect, so each listener is notified once per change.
	 */
	public void addCalmRepositoryListener(ICalmRepositoryListener listener) {
	    if (!repositoryListeners.contains(listener)) {
	        repositoryListeners.add(listener);
	    }
	}
	
	public void removeCalmRepositoryListener(ICalmRepositoryListener listener) {
	    repositoryListeners.remove(listener);
	}
	
	/**
	 * Disconnected credentials are skipped, leaving whatever the client already holds in place.
	 */
	public void setCredentials(CalmCredentials creds) {
	    if (!creds.isDisconnected()) {
	        setCredentials(creds.getUsername(), creds.getPassword());
	    }
	}
	
	public void setCredentials(String username, String password) {
        Credentials defaultcreds = new UsernamePasswordCredentials(username, password);
        // Credentials are scoped to the repository server's host so other hosts never receive them.
        URI scopeUri = URI.create(getUrlString());
        getHttpClient().getState().setCredentials(new AuthScope(scopeUri.getHost(), scopeUri.getPort()), defaultcreds);
	}
		
	/**
	 * Looked up in shared storage by root services URI and link type on every call; nothing is
	 * cached here.
	 */
	public CalmCredentials getCredentials() {
	    return CalmCredentialStorage.getInstance().getCalmCredentials(getUri(), getLinkType());
	}
	
	public boolean isConnected() {
	    if (loggedIn &&
	            RRCRestClient.isAuthenticated(getHttpClient())) {
	        return true;
		}
		return false;
	}
	
	/**
	 * Clears client credentials and both document caches, then notifies listeners; the root
	 * services document is kept.
	 */
	public void disconnect() {
		RRCRestClient.deauthenticateClient(getHttpClient());
		getHttpClient().getState().clearCredentials();
		serviceDocs.clear();
		imageDescriptors.clear();
		notifyConnectionChanged();
	}
	
	public Throwable getConnectionException() {
		return connectionException;
	}
	
	public ILoginHandler getLoginHandler() {
		return new CalmRepositoryLoginHandler();
	}

	/**
	 * Turns name/value pairs into a map and always sets Accept-Language from the platform locale,
	 * overriding any caller value. A wrapper called with no headers passes an empty array, which
	 * yields a map holding only that header; only an explicit null array returns null.
	 */
	private Map<String, String> convertHeaders(String... headers) {
		if (headers == null) {
			return null;
		}
		
		if (headers.length % 2 == 1) {
			throw new IllegalArgumentException("Odd number of header strings");
		}
		
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < headers.length; i += 2) {
			result.put(headers[i], headers[i + 1]);
		}
		
		// Example: en_US becomes en-us, then en-us followed by RDMConstants.COMMA and en; a locale
		// without a country, such as fr, stays fr.
		String locale = Platform.getNL().replace('_', '-').toLowerCase(); //$NON-NLS-1$
		int countryDash = locale.indexOf('-');
		if (countryDash != -1) {
			locale = locale + RDMConstants.COMMA + locale.substring(0, countryDash);
		}
		result.put("Accept-Language", locale);
		
		return result;
	}

    protected void notifyConnectionChanged() {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        List<ICalmRepositoryListener> listeners = new LinkedList<ICalmRepositoryListener>(repositoryListeners);
        for (ICalmRepositoryListener listener : listeners) {
            listener.connectionChanged(this, isConnected());
        }
    }
    
    /**
     * Connection state is sampled before and after the request, and listeners are notified only
     * when the request changed it, for example when a login inside the call succeeded or failed.
     * The other three wrappers follow the same pattern.
     */
    public RestResponse doDelete(URI uri, String... headers) 
            throws IOException {
        boolean connected = isConnected();
        RestResponse response = RRCRestClient.INSTANCE.performDelete(this, uri.toString(), convertHeaders(headers));
        if (connected != isConnected()) {
            notifyConnectionChanged();
        }
        return response;
    }
    
    public RestResponse doGet(URI uri, String... headers)
            throws IOException {
        boolean connected = isConnected();
        RestResponse response = RRCRestClient.INSTANCE.performGet(this, uri.toString(), convertHeaders(headers));
        if (connected != isConnected()) {
            notifyConnectionChanged();
        }
        return response;
    }

    protected RestResponse doHead(URI uri, String... headers)
            throws IOException {
        boolean connected = isConnected();
        RestResponse response = RRCRestClient.INSTANCE.performHead(this, uri.toString(), convertHeaders(headers));
        if (connected != isConnected()) {
            notifyConnectionChanged();
        }
        return response;
    }
        
    public RestResponse doPut(URI uri, InputStream contents, String contentType, String... headers) 
            throws IOException {
        boolean connected = isConnected();
        RestResponse response = RRCRestClient.INSTANCE.performPut(this, uri.toString(), contents, contentType, convertHeaders(headers));
        if (connected != isConnected()) {
            notifyConnectionChanged();
        }
        return response;
    }
    
    public Cookie[] getCookies() {
        return getHttpClient().getState().getCookies();
    }
    
    public ServiceDescriptorDocument getServiceDescriptorDocument(URI uri) {
        return getServiceDescriptorDocument(uri, false);
    }
    
    /**
     * Holds the cache lock for the whole fetch, so concurrent callers for any URI wait.
     * ignoreCache forces a new request and replaces the entry on success. A non-200 response or an
     * IOException returns null and leaves any older cached entry in place.
     */
    public ServiceDescriptorDocument getServiceDescriptorDocument(URI uri, boolean ignoreCache) {
        synchronized (serviceDocs) {
            ServiceDescriptorDocument document = ignoreCache ? null : serviceDocs.get(uri);
            if (document == null) {
                try {
                    final RestResponse response = doGet(uri, "Accept", getServiceDescriptorHeader());
                    if (response.getResponseCode() == HttpStatus.SC_OK) {
                        document = createServiceDescriptorDocument(response.getStream());
                        serviceDocs.put(uri, document);
                    }
                } catch (IOException e) {
                    RDMPlatform.log("com.ibm.rdm.integration.calm", e);
                }
            }
            return document;
        }
    }
    
    /**
     * Cached by image URI alone; the referer is sent only with the first fetch. Failed fetches are
     * not cached and are retried on the next call.
     */
    public ImageDescriptor getImageDescriptor(URI imageUri, URI referer) {
        synchronized (imageDescriptors) {
            ImageDescriptor desc = imageDescriptors.get(imageUri);
            if (desc == null) {
                try {
                    final RestResponse response = doGet(imageUri, "Accept", "image/*", "Referer", referer.toString());
                    if (response.getResponseCode() == HttpStatus.SC_OK) {
                        ImageData data = new ImageData(response.getStream());
                        desc = ImageDescriptor.createFromImageData(data);
                        imageDescriptors.put(imageUri, desc);
                    }
                } catch (IOException e) {
                    RDMPlatform.log("com.ibm.rdm.integration.calm", e);
                }
            }
            
            return desc;
        }
    }
    
    public RootServicesDocument getRootServicesDocument() {
        
        if (rootServicesDocument == null) {
            try {
        		
                RestResponse response = doGet(serverUri, "Accept", "text/xml");
                if (response.getResponseCode() == HttpStatus.SC_OK) {
                    rootServicesDocument = new RootServicesDocument(response.getStream());
                }
            } catch (IOException e) {
                RDMPlatform.log("com.ibm.rdm.integration.calm", e);
            }
        }
        return rootServicesDocument;
    }
    
    /**
     * Splits the root services OAuth domain value on RDMConstants.COMMA; returns null when the
     * root services document cannot be fetched.
     */
    public String[] getOAuthDomains() {
        RootServicesDocument document = getRootServicesDocument();
        if (document != null) {
        	return document.getOAuthDomain().split(RDMConstants.COMMA);
        }
        return null;
    }


	/**
	 * Value sent as the Accept header when fetching a service descriptor.
	 */
	protected abstract String getServiceDescriptorHeader();
    
    protected abstract ServiceDescriptorDocument createServiceDescriptorDocument(InputStream contents);
    
    public abstract OSLCLinkType getLinkType();
    
	public URI getUri() {
		return serverUri;
	}
    
    /**
     * Bound to this repository instance; it reads and writes the outer class's credentials,
     * loggedIn and connectionException.
     */
    public class CalmRepositoryLoginHandler extends JFSLoginHandler {

        public CalmRepositoryLoginHandler() {
            super();
        }
        
        @Override
        public HttpMethod authenticate(IRequirementsRepository repo, HttpMethod method)
                throws HttpException, IOException {
            
            // Stored credentials are re-read before each login, so changes saved to the credential
            // storage apply to the next authentication.
            CalmCredentials creds = getCredentials();
            if (!creds.isDisconnected()) {
                setCredentials(creds);
            }
            try {
                super.authenticate(repo,method);
                loggedIn = true;
                connectionException = null;
            } 
            catch (HttpException e) {
            	// The failure is recorded for getConnectionException, the login flag is cleared,
            	// and the same exception is rethrown.
            	connectionException = e;
            	loggedIn = false;
            	throw e;
            } catch (IOException e) {
            	connectionException = e;
            	loggedIn = false;
            	throw e;
            }
            // The request passed in is returned, not the value returned by the JFS login.
            return method;
        }
        
        protected String getUrlString(IRequirementsRepository repo) {
            // Login goes to the first OAuth domain, or to the repository URL when none is known.
            String[] domains = getOAuthDomains();
            if (domains == null) {
                return CalmRepository.this.getUrlString();
            }
            return domains[0];
        }
    }
	
}
