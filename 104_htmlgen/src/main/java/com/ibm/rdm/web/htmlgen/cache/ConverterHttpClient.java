/*
 * Extends the HttpClient so that each GET it executes is reported after the request completes. For
 * any status other than 403, it builds a ConverterToken from the response's ETag and Content-Type
 * headers and hands it to the observer, if there is one. For a 403, it adds the URL to the
 * caller's list, but only between enablePermissionsChecking and disablePermissionsChecking. Other
 * HTTP methods pass through unobserved, and the status code is always returned unchanged.
 */
package com.ibm.rdm.web.htmlgen.cache;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * HTTP client that reports every GET response to an observer and
 * records URLs refused with 403 while permissions checking is enabled.
 */
public class ConverterHttpClient extends HttpClient {
    
    // The observer that must be given callback information for every GET request made.
    // Observer pattern.
    private DependentResourceObserver resourceObserver;
    
    // The list of children that don't pass security or authentication checks.
    private List<URL> unauthorizedChildren;
    
    /**
     * Snapshot of one GET response, built fresh for each call. Fields left unset stay null, for
     * example eTag when the server sent no ETag header.
     */
    public class ConverterToken {
        
        private String contentType, eTag;
        private URL url;
        
        ConverterToken() {
            ;
        }
        
        ConverterToken(String contentType, String eTag, URL url) {
            setContentType(contentType);
            setETag(eTag);
            setURL(url);
        }
        
        public void setContentType(String ct) {
            this.contentType = ct;            
        }
        
        public void setETag(String etag) {
            this.eTag = etag;
        }
        
        public void setURL(URL url) {
            this.url = url;
        }
        
        public String getContentType() {
            return contentType;
        }
        
        public String getETag() {
            return eTag;
        }
        
        public URL getURL() {
            return url;
        }
        
        /**
         * Drops any parameters after ';', so "text/html; charset=UTF-8" yields "text/html". A
         * value without ';' is returned whole.
         */
        public String getMimeType() {
            if(this.contentType == null)
                return null;
            int idx = contentType.indexOf(';');
            if (idx == -1)
                return contentType;
            return contentType.substring(0, idx);
        }
    }
    
    /**
     * Clients built with this constructor or the next one have no observer, so GET responses
     * are not reported to one.
     */
    public ConverterHttpClient(HttpConnectionManager httpConnectionManager) {
        super(httpConnectionManager);
    }

    public ConverterHttpClient(MultiThreadedHttpConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Uses HttpClient's no-argument constructor, so the host configuration, parameters and
     * connection manager keep their defaults unless set later.
     */
    public ConverterHttpClient(DependentResourceObserver observer) {
        resourceObserver = observer;
    }
    
    /**
     * The list belongs to the caller and is appended to in place, so the caller can read it after
     * its requests finish.
     */
    public void enablePermissionsChecking(List<URL> unauthorized) {
        this.unauthorizedChildren = unauthorized;
    }
    
    public void disablePermissionsChecking() {
        this.unauthorizedChildren = null;
    }

    /**
     * The request runs before anything is inspected, so the response headers are available and the
     * observer sees only completed GETs. Building the URL can throw MalformedURLException, which
     * is an IOException.
     */
    @Override
    public int executeMethod(HttpMethod method) throws IOException, HttpException {
        int statusCode = super.executeMethod(method);

        if (method.getName().equals("GET")) {                      
            URL methodUrl = new URL(method.getURI().toString());
            
            if(statusCode != 403) {
                ConverterToken converterToken = new ConverterToken();
                
                if (method.getResponseHeader("ETag") != null) {
                    converterToken.setETag(method.getResponseHeader("ETag").getValue());                    
                }
                if (method.getResponseHeader("Content-Type") != null) {
                    converterToken.setContentType(method.getResponseHeader("Content-Type").getValue());
                }
                converterToken.setURL(methodUrl);

                if (resourceObserver != null) {
                    resourceObserver.callbackToListeners(methodUrl, converterToken);
                }
            } else if(statusCode == 403) {
                if(this.unauthorizedChildren != null) {
                    // A URL that is refused twice is listed only once.
                    if(!this.unauthorizedChildren.contains(methodUrl)) {
                        this.unauthorizedChildren.add(methodUrl);
                    }
                }
            }
        }
        
        return statusCode;
    }   
}
