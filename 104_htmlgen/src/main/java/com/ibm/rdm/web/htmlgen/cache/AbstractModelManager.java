package com.ibm.rdm.web.htmlgen.cache;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.util.AuthenticationUtil;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.web.htmlgen.Activator;
import com.ibm.rdm.web.htmlgen.ConverterCredentials;

import java.net.URL;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.auth.AuthScope;

public class AbstractModelManager {
    
    /**
     * Cache of built models keyed by hash key; an evicted model is disposed, which releases its
     * viewer handle.
     */
    protected class ModelCache extends DefaultCache<String, AbstractArtifactModel> {

        @Override
        protected void destroyEntry(Map.Entry<String, AbstractArtifactModel> entry) {
            AbstractArtifactModel model = entry.getValue();
            model.dispose();
        }

        public ModelCache() {
            // The cache size comes from a property and is parsed when the cache is constructed, so
            // a missing or non-numeric value makes construction fail.
            super(Integer.parseInt(Activator.ComposerWebProperties.getProperty("com.ibm.rdm.web.converter.cachesize")));
        }
    }
    
    protected ModelCache modelCache;
    protected DependentResourceObserver resourceObserver;
    protected DependentResourceRequestListener resourceListener; 
    
    /**
     * This listener gets added to the observer. Dependent urls discovered get added to the root model
     * so that all dependencies can be accounted for. 
     */
    protected class DependentResourceRequestListener implements DependentResourceObserver.ResourceGETListener {
        
        private AbstractArtifactModel rootArtifact;
        
        public DependentResourceRequestListener() {
            super();
        }

        public void getRequestExecuted(URL url, ConverterHttpClient.ConverterToken token) {
            
            // Resources without an ETag are not recorded, and nothing is recorded
            // while no root model is set, since the observer is plugged into the
            // HTTP client and is called for every GET.
            String etag = token.getETag();
            if (etag != null && rootArtifact != null) {
                rootArtifact.addDependentResource(url, etag, token.getMimeType());
            }
        }
        
        public void setRootModel(AbstractArtifactModel model) {
            this.rootArtifact = model;
        }
    }
    
    /**
     * Hook a new HttpClient to the repository by setting it on the repository.
     */
    protected ConverterHttpClient hookHttpClientToRepository(Repository repo, ConverterCredentials cred) throws Exception {
        ConverterCredentials.OAuthCredentials credentials = (ConverterCredentials.OAuthCredentials) cred; 
        
        HttpClient oldhttpClient = repo.getHttpClient();
        
        ConverterHttpClient httpClient = new ConverterHttpClient(resourceObserver);
        
        httpClient.setHostConfiguration(oldhttpClient.getHostConfiguration());
        httpClient.setParams(oldhttpClient.getParams());
        httpClient.setHttpConnectionManager(oldhttpClient.getHttpConnectionManager());
        
        HttpState state = new HttpState();
        String domain = repo.getUrl().getHost();
        // These cookies are marked secure and scoped to the repository host and the "/rdm" path.
        Cookie authenticateCookie1 = new Cookie(domain, "jfs-oauth-access-token0", credentials.getOauthToken(), "/rdm", null, true);
        Cookie authenticateCookie2 = new Cookie(domain, "jfs-oauth-access_token-secret0", credentials.getRequestTokenSecret(), "/rdm", null, true);
        state.addCookie(authenticateCookie1);
        state.addCookie(authenticateCookie2);
        httpClient.setState(state);
        
        AuthScope scope = new AuthScope(repo.getUrl().getHost(), repo.getUrl().getPort(), AuthScope.ANY_REALM);
        AuthenticationUtil.setCredentials(httpClient, scope, null, null);

        repo.setHttpClient(httpClient);
        
        return httpClient;
    }
    
    /**
     * Generate hash key for a top level or dependent URL. 
     * 
     * @param url
     * @param eTag
     * @param frameIndex
     */
    protected String getHashKey(URL url, String eTag, int frameIndex) {
        String urlString = url.toString();
        
        // Query parameters are left out of the key.
        int index = urlString.indexOf('?');
        
        String basePartOfURString = -1 != index ? urlString.substring(0, index) : urlString;
                
        return new StringBuilder(basePartOfURString)
                   .append(eTag)
                   .append(frameIndex == -1 ? "" : frameIndex).toString();
    }
    
    protected String getReviewHashKey(URL url, String eTag, int frameIndex, String reviewId) {
        String partialHashKey = getHashKey(url, eTag, frameIndex);
        return new StringBuilder(partialHashKey).append("__review").append(reviewId).toString();
    }
    
    protected String getBaselineHashKey(URL url, String eTag, int frameIndex, String baselineId) {
        String partialHashKey = getHashKey(url, eTag, frameIndex);
        return new StringBuilder(partialHashKey).append("__baseline").append(baselineId).toString();
    }
}
