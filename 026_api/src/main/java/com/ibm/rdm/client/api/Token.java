package com.ibm.rdm.client.api;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Represents a token from the HTTP headers of a request or response.
 * 
 */
public final class Token {

    private String contentType;

    private String eTag;

    private String lastModified;

    /**
     * This is the HTTP date layout, for example "Tue, 15 Nov 1994 08:12:31 GMT". The pattern uses
     * "kk", so SimpleDateFormat reads hours in the range 1 to 24.
     */
    public static final String DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss z";

    private URL url;

    private long lastModifiedTime;

    private int contentLength;

    Token() {

    }

    private Token(HttpMethodBase get, URL url) {
        updateStateForRequest(get, url);
    }

    private Token(RestResponse get, URL url) {
        updateStateForResponse(get, url);
    }

    /**
     * The supplied mime type is used only as a fallback when the response carries no Content-Type
     * header.
     */
    private Token(RestResponse get, URL url, String mimeType) {
        updateStateForResponse(get, url);
        if (mimeType != null) {
            if (contentType == null) {
                contentType = mimeType;
            }
        }
    }

    private Token(String eTag, String contentType, String lastModified,
            int length, URL url) {
        this.eTag = eTag;
        this.contentType = contentType;
        this.lastModified = lastModified;
        this.contentLength = length;
        this.url = url;
    }
    

    public static Token createNewToken(String eTag, String contentType,
            String lastModified, int length, URL url) {
        return new Token(eTag, contentType, lastModified, length, url);
    }


	private Token(RestMethodObject restResponse, URL url, String mimeType) {
        updateStateForRestMethodObjectResponse(restResponse, url);
        if (mimeType != null) {
            if (contentType == null) {
                contentType = mimeType;
            }
        }
    }


	/**
	 * The isPost flag selects the POST-specific update, which currently delegates to the plain
	 * response update.
	 */
	private Token(RestResponse post, URL url, boolean isPost) {
		if (isPost) {
			updateStateForPostResponse(post, url);
		}
		else {
	        updateStateForResponse(post, url);
		}
	}

    /**
     * Construct a token for a response.
     * 
     * @param response
     *            The response.
     * @param url
     *            The URL used to make the response.
     */
    public static Token createForResponse(HttpMethodBase response, URL url) {
        return new Token(responseHeadersOf(response), url, null);
    }
    

    /**
     * Construct a token for a response.
     * 
     * @param response
     *            The response.
     * @param url
     *            The URL used to make the response.
     */
    public static Token createForPostResponse(HttpMethodBase response, URL url) {
        return new Token(responseHeadersOf(response), url, null);
    }

    /**
     * The response headers of an executed method, held as those of a RestMethodObject.
     */
    private static RestMethodObject responseHeadersOf(HttpMethodBase response) {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : response.getResponseHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        RestMethodObject restMethodObject = new RestMethodObject();
        restMethodObject.setResponseHeaderAttributes(headers);
        return restMethodObject;
    }

    /**
     * Construct a token for a request.
     * 
     * @param request
     *            The request.
     * @param url
     *            The URL used to make the request (which may differ from that
     *            of the response).
     */
    public static Token createForRequest(HttpMethodBase request, URL url) {
        return new Token(request, url);
    }
    

    /**
     * Construct a token for a response.
     * 
     * @param request
     *            The response.
     * @param url
     *            The URL used to make the response.
     */
    public static Token createForResponse(RestResponse request, URL url) {
    	 return new Token(request, url);
    }
    
    /**
     * Construct a token for a response.
     * 
     * @param request
     *            The response.
     * @param url
     *            The URL used to make the request (which may differ from that
     *            of the response).
     * @param contentType
     *            The content type to use if the response has none.
     */
    public static Token createForResponse(RestResponse request, URL url, String contentType) {
        return new Token(request, url, contentType);
    }
    
    /**
     * Construct a token from the response headers of a rest method object.
     * 
     * @param mObject
     *            The rest method object.
     * @param newURL
     *            The URL used to make the request (which may differ from that
     *            of the response).
     * @param contentType
     *            The content type to use if the response has none.
     */
    public static Token createForRestMethodObjectResponse(RestMethodObject mObject, URL newURL, String contentType) {
    	 return new Token(mObject, newURL, contentType);
    }
    
    /**
     * Construct a token for a POST response.
     * 
     * @param request
     *            The response.
     * @param url
     *            The URL used to make the request (which may differ from that
     *            of the response).
     */
    public static Token createForPostResponse(RestResponse request, URL url) {
    	 return new Token(request, url, true);
    }

    /**
     * Return the content encoding.
     * 
     * @return The content encoding or <code>null</code>.
     */
    public String getContentEncoding() {
        if (contentType == null) {
            return null;
        }
        // This returns everything after the first ';'. For example, "text/html; charset=UTF-8"
        // gives " charset=UTF-8", including the leading space.
        int index = contentType.indexOf(';');
        if (index == -1) {
            return null;
        } else {
            return contentType.substring(index + 1);
        }
    }

    /**
     * Return the content type without its parameters.
     * 
     * @return The content type (eg. "text/html") or
     *         <code>null</code>.
     */
    public String getContentType() {
        return getMimeType();
    }

    /**
     * Return the ETag value.
     * 
     * @return The ETag or <code>null</code>.
     */
    public String getETag() {
        return eTag;
    }

    /**
     * Return the last modified date.
     * 
     * @return The last modified date or <code>null</code>.
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * Return the last modified date as a {@link Date} instance. If the value
     * cannot be parsed <code>null</code> will be returned.
     * 
     * @return The {@link Date} variant of the last modified value or
     *         <code>null</code>.
     */
    public Date getLastModifiedDate() {
        if (lastModified == null) {
            return null;
        }
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Locale.US makes the English day and month names parse regardless of the default
            // locale.
            DateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            return formatter.parse(lastModified);
        } catch (ParseException e) {
            return null;
        }
    }
    
    /**
     * Return the last modified time as a <code>long</code>.
     * 
     * @return A <code>long</code> representation.
     */
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Return the mime type.
     * 
     * @return The mime type (eg. "text/html") or <code>null</code>.
     */
    public String getMimeType() {
        if (contentType == null) {
            return null;
        } else {
            // Parameters are cut at the first ';'. For example, "text/html; charset=UTF-8" gives
            // "text/html", and a value without ';' is returned unchanged.
            int index = contentType.indexOf(';');
            if (index == -1) {
                return contentType;
            } else {
                return contentType.substring(0, index);
            }
        }
    }
    
    /**
     * Return the content length. If the actual content length was not set this
     * will be <code>0</code>.
     * 
     * @return The content length.
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * Return the URL used to make the request.
     * 
     * @return The URL.
     */
    public URL getUrl() {
        return url;
    }

    void updateStateForRequest(HttpMethodBase response, URL url) {

        // decode record information from headers
        if ((response.getRequestHeader("ETag") != null)) {
            eTag = response.getRequestHeader("ETag").getValue();
        }
        if (response.getRequestHeader("Content-Type") != null) {
            contentType = response.getRequestHeader("Content-Type").getValue();
        }
        if (response.getRequestHeader("Last-Modified") != null) {
            lastModified = response.getRequestHeader("Last-Modified")
                    .getValue();
        }
        if (response.getRequestHeader("Content-Length") != null) {
            // Integer.parseInt throws NumberFormatException if the header is non-numeric or
            // exceeds the int range.
            contentLength = Integer.parseInt(response.getRequestHeader(
                    "Content-Length").getValue());
        }

        this.url = url;
    }

    void updateStateForResponse(RestResponse response, URL url) {

        // decode record information from headers
        if (response.getResponseHeaders().get("ETag") != null) {
            eTag = response.getResponseHeaders().get("ETag");
        }
        if (response.getResponseHeaders().get("Content-Type") != null) {
            contentType = response.getResponseHeaders().get("Content-Type");
        }
        if (response.getResponseHeaders().get("Last-Modified") != null) {
            lastModified = response.getResponseHeaders().get("Last-Modified");
        }
        if (response.getResponseHeaders().get("Content-Length") != null) {
            contentLength = Integer.parseInt(response.getResponseHeaders().get(
                    "Content-Length"));
        }

        this.url = url;
    }
    
    void updateStateForRestMethodObjectResponse(RestMethodObject response, URL url) {

        String temp;
        
        Map<String, String> attributes = response.getResponseHeaderAttributes();
        
        // decode record information from headers
        
        // ETag
        temp = attributes.get("ETag");
        // Only headers that are present overwrite fields, so values set earlier survive when a
        // header is absent.
        if (temp != null) {
            eTag = temp;
        }
        
        // Content-Type
        temp = attributes.get("Content-Type");
        if (temp != null) {
            contentType = temp;
        }
        
        // Last Modified
        temp = attributes.get("Last-Modified");
        if (temp != null) {
            lastModified = attributes.get("Last-Modified");
        }
        
        // Content-Length
        temp = attributes.get("Content-Length");
        if (temp != null) {
            contentLength = Integer.parseInt(temp);
        }
        // The URL is recorded even when none of the headers were present.
        this.url = url;
    }
    
    void updateStateForPostResponse(RestResponse response, URL url) {
    	updateStateForResponse(response, url);
    }
}
