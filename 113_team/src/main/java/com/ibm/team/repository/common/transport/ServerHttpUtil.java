package com.ibm.team.repository.common.transport;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.json.DeserializationException;
import com.ibm.team.repository.common.ContentMovedException;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.PermissionNotGrantedException;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.serialize.LoggedException;
import com.ibm.team.repository.common.serialize.MessagePlaceholder;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.eclipse.core.runtime.AssertionFailedException;

/**
 * Utility methods for server-side repository code to implement HTTP
 * communication with a client.
 * 
 */
public class ServerHttpUtil extends HttpUtil {
    private static final String PREFERRED = "UTF-8";  //$NON-NLS-1$

    private static final String BACKUP = "ISO-8859-1";  //$NON-NLS-1$

    private static final boolean _proxyCachingEnabled = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.enableProxyCaching"); //$NON-NLS-1$

    /**
     * This and the flag above are read once, when the class loads. Later property changes are not
     * seen until a restart.
     */
    private static int _maxageDefault = RepositoryServiceProperties.INSTANCE.getIntegerProperty("com.ibm.team.repository.service.internal.proxyCaching.maxage.default", -1); //$NON-NLS-1$

    private static Log _logger = LogFactory.getLog(ServerHttpUtil.class);
    
	
    /**
     *
     * @return true if proxy caching is enabled, false otherwise.
     */
    public static boolean proxyCachingEnabled() {
        return _proxyCachingEnabled;
    }
    
    /**
     * 
     * @return default cache control max-age value
     */
    public static int maxAgeDefault() {
        return _maxageDefault;
    }
    
    
    /**
     * Set the cachability for a response for a given item. Rely on system configuration to determine whether and how many
     * seconds this response may be cached.
     * 
     * @param response the HTTP response to write to.
     * @param item the type of the item determines the cachability.
     * @param eTag the etag to associate with the response.
     */
    public static void setCacheResponseHeaders(HttpServletResponse response, IItem item, String eTag){
    	setCacheResponseHeaders(response, item, eTag, false);
    }

    /**
     * Set the cachability for a response for a given item. Rely on system configuration, or setting provided by the third parameter,
     * to determine whether and how many seconds this response may be cached.
     * 
     * @param response the HTTP response to write to.
     * @param item the type of the item determines the cachability.
     * @param eTag the etag to associate with the response.
     * @param neverExpires if true, the content can be cached indefinitely, because it is unlikely to ever change. 
     */
    public static void setCacheResponseHeaders(HttpServletResponse response, IItem item, String eTag, boolean neverExpires) {
        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }
        if (item == null) {
            throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
        }
        setETagHeader(response, eTag);
        setLastModified (response,item);
        String cacheValue = null;
        
        // With neverExpires the per-type properties are ignored and the public one-year value is
        // always used.
        if (neverExpires)
            cacheValue = neverExpiresCacheControlValue();
        else
            cacheValue = cacheControlValue(item.getItemType());
        // A property set to an empty string suppresses Cache-Control. ETag and Last-Modified have
        // already been written at that point, so they still go out.
        if (cacheValue == null || cacheValue.length() == 0)
            return;
        response.setHeader("Cache-Control", cacheValue); //$NON-NLS-1$
 
    }
    
    /**
     * Set the cachability for a response for a given virtual item. Rely on system configuration to determine whether and how many
     * seconds this response may be cached.
     * 
     * @param response the HTTP response to write to.
     * @param item the type of the virtual determines the cachability.
     */
    public static void setCacheResponseHeaders(HttpServletResponse response, IVirtual item){
        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }
        if (item == null) {
            throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
        }
        // Virtual items get no Last-Modified header, only the ETag and Cache-Control.
        setETagHeader(response, item.getEtag());

        String cacheValue = cacheControlValue(item.getVirtualType());
        if (cacheValue == null || cacheValue.length() == 0)
            return;
        response.setHeader("Cache-Control", cacheValue); //$NON-NLS-1$

    }
    public static void setLastModified (HttpServletResponse response, IItem item){

        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }
        if (item == null) {
            throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
        }
		response.setHeader("Last-Modified", DateUtils.formatTimeRFC822(item.modified())); //$NON-NLS-1$


    }
    public static void setETagHeader(HttpServletResponse response, String etag) {

        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }
        if (etag == null) {
            return;
        }
        
        // A value of exactly "" comes back null from stripQuotes. It is then sent as an empty
        // quoted tag, so the header always carries exactly one pair of quotes.
        etag = stripQuotes(etag);
        if (etag == null) {
            etag = "";
        }
        response.setHeader("ETag", String.format("\"%s\"", etag)); //$NON-NLS-1$ //$NON-NLS-2$

    }
    	

    /**
     * Set the response up so that proxy servers know that it can be cached until it is no longer needed. 
     * @param response
     */
    public static void cacheNeverExpires(HttpServletResponse response) {
    	if (response == null) {
    		throw new IllegalArgumentException("response must not be null");
    	}
        cacheNeverExpires(response, false);
    }
    
    /**
     * Set the response up so that proxy servers know that it can be cached until it is no longer needed. 
     * @param privateCacheOnly indicated the response should be cached private to a browser.
     * @param response
     */
    public static void cacheNeverExpires(HttpServletResponse response, boolean privateCacheOnly) {
    	if (response == null) {
    		throw new IllegalArgumentException("response must not be null");
    	}
        response.setHeader("Cache-Control", neverExpiresCacheControlValue(privateCacheOnly)); //$NON-NLS-1$
    }
        

    public static void noCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    public static void privateCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "private"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    
    /**
     * Get the cache-control header to be added to responses for items of the
     * given type.
     * 
     * @param type
     * @return
     */
    private static String cacheControlValue(IType type) {

        if (type == null) {
            throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
        }

        String headerValue = cacheControlProperty(type);
        if (headerValue != null) {
            return headerValue;
        }
        
		// When nothing is configured, the response may be stored publicly but must be revalidated
		// every time (s-maxage=0).
		return String.format("%s, %s, %s=%d", "public", "proxy-revalidate", "s-maxage", 0);
    }

    /**
     * Get the public cache-control header for a resource that never changes.  
     * 
     * @return the cache-control header value.
     */
    public static String neverExpiresCacheControlValue() {
    	return neverExpiresCacheControlValue(false);
    }
    
    public static String neverExpiresCacheControlValue(boolean privateCacheOnly) {
    	// 60*60*24*30*12 counts twelve 30-day months, so the value is 31,104,000 seconds (360
    	// days), not a calendar year.
    	final int oneYearInSeconds = 60*60*24*30*12;
		return String.format("%s, %s, %s=%d", (privateCacheOnly ? "private" : "public"), "proxy-revalidate", "s-maxage", oneYearInSeconds);
    }
    
    private static String cacheControlProperty(IType type) {
        
        if (type == null) {
            throw new IllegalArgumentException("type must not be null"); //$NON-NLS-1$
        }

        String propValue = null;
        // The lookup order is the name from ItemUtil.typeToName, then type.getName(), then the
        // default property. The first property that is present wins, even if its value is empty.
        String prop = new StringBuilder("com.ibm.team.repository.service.internal.cache-control.").append(ItemUtil.typeToName(type)).toString(); //$NON-NLS-1$
        propValue = RepositoryServiceProperties.INSTANCE.getProperty(prop);
        if (propValue != null) {
            return propValue;
        }
        
        prop = new StringBuilder("com.ibm.team.repository.service.internal.cache-control.").append(type.getName()).toString(); //$NON-NLS-1$
        propValue = RepositoryServiceProperties.INSTANCE.getProperty(prop);
        if (propValue != null) {
            return propValue;
        }
        
        prop = "com.ibm.team.repository.service.internal.cache-control.default"; //$NON-NLS-1$
        propValue = RepositoryServiceProperties.INSTANCE.getProperty(prop);
        if (propValue != null) {
            return propValue;
        }
        
        return null;
    }

    public static String cacheControlHeaderValue(int maxage) {

        // A maxage of -1 is the "not configured" value and produces no header. If the default
        // cache-control property is set, it replaces the computed value entirely and maxage is
        // ignored.
        if (maxage == -1)
            return null;

        String defaultValue = String.format("%s, %s, %s=%d", "public", "proxy-revalidate", "s-maxage", maxage);
        String value = RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.cache-control.default", defaultValue); //$NON-NLS-1$
        return value;
    }
    /**
     * Compare two ETag values, ignoring any surrounding quotes.
     * 
     * @param lhs
     *            a valid entity tag.
     * @param rhs
     *            a valid entity tag.
     * @return true if the two values match.
     */
    public static boolean eTagsMatch(String lhs, String rhs) {
        String s1 = stripQuotes(lhs);
        String s2 = stripQuotes(rhs);
        // Two empty quoted tags never match, because stripQuotes turns each into null.
        if (s1 != null && s2 != null) {
            return s1.equals(s2);
        }

        return false;
    }
    
    /**
     * Compare two ETag values, ignoring any surrounding quotes.
     * 
     * @param request
     *            the http servlet request that includes the ETag value.
     * @param header
     *            name in HTTP header
     * @param etag
     *            a valid entity tag expected to be compared with request etag.
     * @return true if the two values match.
     */
    public static boolean eTagsMatch(HttpServletRequest request, String header, String etag) {
        return eTagsMatch(getETag(request, header), etag);
    }

    /**
     * Get an ETag value from an HTTP request header, ignoring any surrounding
     * quotes.
     * 
     * @param request
     * @param header
     *            name in HTTP header
     * @return string value without the surrounding quotes.
     */
    public static String getETag(HttpServletRequest request, String header) {
        String etag = request.getHeader(header);
        return stripQuotes(etag);
    }
        
    /**
     * Quotes are removed only when the value both starts and ends with one. A value quoted on one
     * side only is returned unchanged.
     */
    private static String stripQuotes(String value) {
        if(value == null) {
            return null;
        }
        if (value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$  //$NON-NLS-2$
            if (value.length() == 2) {
                // a value that is only a pair of quotes holds no data
                return null;
            }
            value = value.substring(1, value.length() - 1);
        } 
        return value;
    }
    
    /**
     * Convert an exception to an HTTP status code.
     * 
     * @param e
     * @return
     */
    public static int toHttpStatusCode(TeamRepositoryException e) {
        // Any TeamRepositoryException not listed below maps to 400.
        int statCode = HttpServletResponse.SC_BAD_REQUEST;
        if (e instanceof LoggedException) {
            // A LoggedException is mapped by its cause through the Throwable overload. A
            // LoggedException with no cause therefore falls through that overload's checks to 500,
            // not 400.
            return toHttpStatusCode(e.getCause());
        }
        if (e instanceof ContentNotFound) {
            statCode = HttpServletResponse.SC_NOT_FOUND;
        } else if (e instanceof ItemNotFoundException) {
            statCode = HttpServletResponse.SC_NOT_FOUND;
        } else if (e instanceof LoginFailureException) {
            statCode = HttpServletResponse.SC_UNAUTHORIZED;
        } else if (e instanceof NotLoggedInException) {
            statCode = HttpServletResponse.SC_UNAUTHORIZED;
        } else if (e instanceof PermissionDeniedException) {
            statCode = HttpServletResponse.SC_FORBIDDEN;
        } else if (e instanceof PermissionNotGrantedException) {
            statCode = HttpServletResponse.SC_UNAUTHORIZED;
        } else if (e instanceof QueryExpiredException) {
            statCode = HttpServletResponse.SC_GONE;
        } else if (e instanceof StaleDataException) {
            statCode = HttpServletResponse.SC_CONFLICT;
        } else if (e instanceof ContentMovedException) {
            statCode = HttpServletResponse.SC_MOVED_PERMANENTLY;
        }
        return statCode;
    }

    /**
     * Convert an exception to an HTTP status code.
     * 
     * @param e
     * @return
     */
    public static int toHttpStatusCode(Throwable e) {
        
        if (e instanceof TeamRepositoryException) {
            return toHttpStatusCode((TeamRepositoryException)e);
        }
        // This is checked before the cause is unwrapped, so it maps to 500 whatever it wraps.
        if (e instanceof InternalRepositoryException) {
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        
        // Only one level of cause is unwrapped, and after that only the cause's type is checked,
        // not the wrapper's. For example, an IllegalArgumentException wrapping an IOException maps
        // to 500, not 400. A NullPointerException cause is never unwrapped, so the wrapper is
        // kept.
        Throwable cause = e.getCause();
        if (cause != null && !(cause instanceof NullPointerException)) {
            e = cause;
        }
        int statCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        // A JfsHttpException already carries its own status, which is passed through unchanged.
        if (e instanceof JfsHttpException) {
            statCode = ((JfsHttpException)e).getStatusCode();
        } else if (e instanceof UnsupportedOperationException ) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof DeserializationException) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof AssertionFailedException) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof IllegalArgumentException) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof URISyntaxException) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof ClassCastException) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof MalformedURLException) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof UnacceptableMediaException) {
            statCode = HttpServletResponse.SC_NOT_ACCEPTABLE;
        } else if (e instanceof BadRequestException) {
            statCode = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof ItemNotFoundException) {
            statCode = HttpServletResponse.SC_NOT_FOUND;            
        }
        return statCode;
    }

    /**
     * Clone an exception so it can be sent to a client.
     * 
     * @param exception
     * @param msg
     *            an optional customized message - defaults to an empty
     *            message
     * @return a new exception with the same type, cause and stack trace. If
     *         the cloning fails, the original exception is returned.
     */
    public static Exception cloneException(Exception exception, String msg) {
        
        if (exception == null) {
            throw new IllegalArgumentException("exception must not be null"); //$NON-NLS-1$
        }
            
        if (msg == null) {
            msg = ""; //$NON-NLS-1$
        }
        
        Class<?> exceptionClass = exception.getClass();
        Constructor<?> exceptionConstructor =null;
        Object[] exceptionArgs = null;
        try
        {
            // getConstructor only finds public constructors. A type with only non-public ones is
            // returned unchanged instead of being cloned.
            exceptionConstructor = exceptionClass.getConstructor(new Class[]{String.class, Throwable.class});
            // The clone gets the original's cause, not the original itself. The original message
            // is replaced by msg, which is empty when none is given.
            exceptionArgs = new Object[] {msg, exception.getCause()};
        }
        catch (NoSuchMethodException e)
        {
            // fall through to next check for constructor with a single argument
        }
        if (exceptionConstructor == null)
        {
            try
            {
                exceptionConstructor = exceptionClass.getConstructor(new Class[]{String.class});
                exceptionArgs = new Object[] {msg};
            }
            catch (NoSuchMethodException e)
            {
                // no suitable constructor found, just return original exception
                return exception;                   
            }
        }
  
        Exception throwable = null;
        try {
            // An exception thrown by the constructor itself arrives as InvocationTargetException
            // and also returns the original.
            throwable = (Exception) exceptionConstructor.newInstance(exceptionArgs);
            throwable.setStackTrace(exception.getStackTrace());
        } catch (IllegalArgumentException e) {
            // replace with original exception
            return exception;
        } catch (InstantiationException e) {
            // replace with original exception
            return exception;
        } catch (IllegalAccessException e) {
            // replace with original exception
            return exception;
        } catch (InvocationTargetException e) {
            // replace with original exception
            return exception;
        }
        return throwable;
    }
    
    /**
     * Get the client-requested representation using content negotiation.
     * 
     * @param request
     * @return
     */
    public static MediaType getRequestedRepresentation(HttpServletRequest request) {

        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }
        // The _mediaType query parameter overrides the Accept header. An unrecognized value is
        // ignored and falls through to Accept.
        MediaType mType = getMediaTypeFromQuery(request);
        if (mType != null) {
            return mType;
        }

        Enumeration<?> headers = request.getHeaders("Accept"); //$NON-NLS-1$
        if (!headers.hasMoreElements()) {
            return MediaType.ANY;
        }
        return getMediaType(headers);
    }
    
    /**
     * Returns the media type that has been specifically requested through a
     * query parameter and <code>null</code> if such a mediatype does not exist
     * or the requested type is not a supported media type.
     * 
     * @param request
     * @return
     */
    private static MediaType getMediaTypeFromQuery(HttpServletRequest request) {
        Map<String, String[]>queryParms = request.getParameterMap();
        if (queryParms != null) {
            String[] headers = queryParms.get("_mediaType"); //$NON-NLS-1$
            if ((headers != null) && (headers.length != 0)) {
                // Only the first _mediaType value is considered.
                MediaType mType = MediaType.fromString(headers[0]);
                if (mType != null) {
                    return mType;
                }
            }
        }
        return null;
    }
    
    /**
     * @return true if the request indicates the indicated media-type is acceptable
     */
    public static boolean isRequestedRepresentation(HttpServletRequest request , MediaType mType ) {
        // A null mType accepts anything. A matching _mediaType query parameter accepts
        // immediately.
        if (mType == null) return true;
        MediaType requestedType = getMediaTypeFromQuery(request);
        if (requestedType != null && requestedType.equals(mType)) return true;
        Enumeration<?> headers = request.getHeaders("Accept"); //$NON-NLS-1$
        while (headers.hasMoreElements()){
            String header = (String) headers.nextElement();
            List<String> values = splitHashRuleHeader(header);
            for (String value : values) {
                requestedType = MediaType.fromString(value);
                if (requestedType == null)
                    continue;
                // Any Accept value that parses to one of these types returns true, whether or not
                // it equals mType.
                switch (requestedType) {
                case ANY:
                case HTML:
                case JSON:
                case APP:
                case RSS:
                case XHTML:
                case XML:
                case TEXT:
                case TEXT_PLAIN:
                case FORM_URLENCODED:
                    return true;
                default :
                        continue;
                }
                
            }
        }
        return false;
    }
    
    /**
     * Get the media-type used to encode the entity associated with the HTTP
     * request content type.
     * 
     * @param request
     * @return
     */
    public static MediaType getEntityContentType(HttpServletRequest request) {

        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }
    	
        Enumeration<?> headers = request.getHeaders("Content-Type"); //$NON-NLS-1$
        if (!headers.hasMoreElements()) {
            return MediaType.ANY;
        }
        return getMediaType(headers);
    }
        
    /**
     * Set the HTTP response content type from the given media type and character encoding.
     * @param mimeType
     * @param charset
     * @param response
     * @throws IOException
     */
    public static void setContentType(MediaType mimeType, CharsetEncoding charset, HttpServletResponse response)  throws IOException{
    	if (mimeType == null) {
    		throw new IllegalArgumentException("mType must not be null"); //$NON-NLS-1$
    	}
    	if (charset == null) {
    		throw new IllegalArgumentException("charSet must not be null"); //$NON-NLS-1$
    	}
        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }

    	// UNKNOWN has no header form, so it is rejected here instead of being written into the
    	// Content-Type.
    	if (mimeType == MediaType.UNKNOWN) {
    		throw new UnacceptableMediaException(Messages.getServerString("ServerHttpUtil.UnsupportedMediaTypeSpecifiedInRequest"));
    	}
    	
    	String contentType = contentTypeHeader(mimeType.toString(), charset.toString());
		response.setContentType(contentType);

    	
    }
    
    public static void setContentType(HttpServletRequest request, HttpServletResponse response)  throws IOException{
    	setContentType(request, response, null);   
    }
    /**
     * Set the HTTP response content type using the appropriate repository type.
     * 
     * @param request
     * @param response
     * @param defaultMediaType used in resource not found cases where there may be no item to find comparable mimetype for. May be UNKNOWN or null.
     */
    public static void setContentType(HttpServletRequest request, HttpServletResponse response,  MediaType defaultMediaType) throws IOException {
    	MediaType mimeType = null;
        Map<String, String[]>queryParms = request.getParameterMap();
        if (queryParms != null) {
            // The presence of _asText, with any value, forces text/plain and skips all
            // negotiation.
            String[] headers = queryParms.get("_asText"); //$NON-NLS-1$
            if ((headers != null) && (headers.length != 0)) {
            	mimeType = MediaType.TEXT_PLAIN;
            }
        }
        
        if (mimeType == null){
        	mimeType = getRequestedRepresentation(request);
            // A request that accepts anything takes defaultMediaType when one is given. In that
            // branch an UNKNOWN default is rejected.
            if ((mimeType == MediaType.ANY) && (defaultMediaType != null)) {
            	if (defaultMediaType == MediaType.UNKNOWN)
            		throw new UnacceptableMediaException(Messages.getServerString("ServerHttpUtil.UnsupportedMediaTypeSpecifiedInRequest"));
                mimeType = defaultMediaType;
            } else if (mimeType == MediaType.UNKNOWN){
            	if ((defaultMediaType != null) && (defaultMediaType != MediaType.UNKNOWN))
            		mimeType = defaultMediaType;
            	else
            		throw new UnacceptableMediaException(Messages.getServerString("ServerHttpUtil.UnsupportedMediaTypeSpecifiedInRequest"));
            }
        }
        CharsetEncoding charset = getCharset(request);
        
        setContentType(mimeType, charset, response);

    }
    /**
     * Get the most preferred media type from a list in the given order:
     * JSON, APP, XML, TEXT, TEXT_PLAIN, ANY.
     * 
     * @param headers
     * @return the most preferred media type, or UNKNOWN if none matches.
     */
    public static MediaType getMediaType(Enumeration<?> headers) {

        if (headers == null) {
            throw new IllegalArgumentException("headers must not be null"); //$NON-NLS-1$
        }
        // Callers must check for an empty enumeration first. Both callers here return ANY in that
        // case instead of calling this method.
        if (!headers.hasMoreElements()) {
            throw new IllegalArgumentException("headers must not be empty"); //$NON-NLS-1$
        }

        boolean isJson = false;
        boolean isApp = false;
        boolean isXml = false;
        boolean isText = false;
        boolean isTextPlain = false;
        boolean isAny = false;

        while (headers.hasMoreElements()) {

            String header = (String)headers.nextElement();
            List<String> values = splitHashRuleHeader(header);
            for (String value : values) {
                // Matching is by prefix, and each value takes the first branch whose type string
                // it starts with. Reordering these branches changes the result when one type
                // string is a prefix of another. Quality values and the order in the header are
                // ignored.
                if (value.startsWith(MediaType.JSON.toString())) {
                    isJson = true;
                } else if (value.startsWith(MediaType.APP_JSON.toString())) {
                    isJson = true;
                } else if (value.startsWith(MediaType.APP.toString())) {
                    isApp = true;
                } else if (value.startsWith(MediaType.XML.toString())) {
                    isXml = true;
                } else if (value.startsWith(MediaType.TEXT.toString())) {
                    isText = true;
                } else if (value.startsWith(MediaType.TEXT_PLAIN.toString())) 
                    isTextPlain = true;
                else if (value.startsWith(MediaType.ANY.toString())) {
                    isAny = true;
                }
            }
        }

        // Preference is fixed: JSON, then APP, XML, TEXT, TEXT_PLAIN, ANY. It applies across all
        // Accept values together. Nothing recognized yields UNKNOWN.
        if (isJson) {
            return MediaType.JSON;
        } else if (isApp) {
            return MediaType.APP;
        }else if (isXml) {
            return MediaType.XML;
        } else if (isText) {
            return MediaType.TEXT;
        } else if (isTextPlain) {
            return MediaType.TEXT_PLAIN;
        }else if (isAny) {
            return MediaType.ANY;
        }
        return MediaType.UNKNOWN;
    }

    /**
     * Get the client-requested character encoding for the response using content negotiation.
     * 
     * @param request
     * @return
     */
    public static CharsetEncoding getCharset(HttpServletRequest request) {

        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }

        Map<String, String[]> queryParms = request.getParameterMap();
        if (queryParms != null) {
            String[] headers = queryParms.get("_charEncoding"); //$NON-NLS-1$
            if ( (headers != null) && (headers.length != 0) ) {
            	// A StringTokenizer splits on whitespace and serves as the Enumeration here. Only
            	// the first _charEncoding value is used, and it takes priority over
            	// Accept-Charset.
            	StringTokenizer st= new StringTokenizer(headers[0]);
            	CharsetEncoding encoding = getBestEncoding(st);
            	if (encoding == CharsetEncoding.ANY) {
            		encoding = CharsetEncoding.UTF8;
            	}
            	return encoding;
            }
        }

        Enumeration<?> headers = request.getHeaders("Accept-Charset"); //$NON-NLS-1$
        if (!headers.hasMoreElements()) {
            // With no Accept-Charset header the answer is UTF-8. ISO-8859-1 results only when
            // headers are present but none offers UTF-8 or "*".
            return CharsetEncoding.UTF8;
        }
        CharsetEncoding encoding = getBestEncoding(headers);
        if (encoding == CharsetEncoding.ANY) {
        	encoding = CharsetEncoding.UTF8;
        }
        return encoding;
    }

    /**
     * Get the character encoding of the content.
     * 
     * @param request
     * @return
     */
    public static String getContentEncoding(HttpServletRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }
        String header = request.getHeader("Content-Type"); //$NON-NLS-1$
        return getContentEncoding(header);
    }

    /**
     * Extract the character encoding of the content from a "Content-Type"
     * header
     * 
     * @param contentTypeHeader
     *            the value of a "Content-Type" HTTP header -- can be null
     *            (returns null)
     * @return a character encoding, if one was explicitly included in the
     *         header; null otherwise
     */
    public static String getContentEncoding(String contentTypeHeader) {
        if (contentTypeHeader == null) {
            return null;
        }
        
        final int ndx = contentTypeHeader.indexOf("charset="); //$NON-NLS-1$
        if (ndx == -1) {
            return null;
        }

        // Everything after "charset=" up to the end is returned, including any later parameters.
        // For "text/plain; charset=UTF-8" the result is "UTF-8". The search is case-sensitive, and
        // a header ending in "charset=" yields null.
        final int encodingNdx = ndx + "charset".length() + 1; //$NON-NLS-1$
        if (encodingNdx == contentTypeHeader.length()) {
            return null;
        }

        return contentTypeHeader.substring(encodingNdx);
    }

    /**
     * repoUri is ignored by every overload that takes it. Each one delegates to the matching
     * overload without it.
     */
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex) throws IOException {
        serializeError(request, response, ex, null);
    }
    
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex) throws IOException {
        serializeError(request, response, ex, null);
    }
    
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, int status, String msg) throws IOException {
        // remove all of the HTML reserved chars from the message
        if (msg != null) {
            // '<', '>' and '&' become spaces before the message is wrapped, so the text cannot
            // form markup in the error body.
            msg = msg.replace('<', ' ').replace('>', ' ').replace('&', ' ');
        }
        serializeError(request, response, new MessagePlaceholder(msg), status);
    }

    public static void serializeError(HttpServletRequest request, HttpServletResponse response, int status, String msg) throws IOException {
        // remove all of the HTML reserved chars from the message
        if (msg != null) {
            msg = msg.replace('<', ' ').replace('>', ' ').replace('&', ' ');
        }
        serializeError(request, response, new MessagePlaceholder(msg), status);
    }
        
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex, Integer status) throws IOException {
        serializeError(request, response, ex, status, MediaType.TEXT_PLAIN);
    }

    public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status) throws IOException {
        serializeError(request, response, ex, status, MediaType.TEXT_PLAIN);
    }   

    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex, Integer status, MediaType defaultType) throws IOException {

        serializeError(request, response, ex, status, defaultType, null);
    }

    public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status, MediaType defaultType) throws IOException {

        serializeError(request, response, ex, status, defaultType, null);
    }
    
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repoUri, Throwable ex, Integer status, MediaType defaultType,
            Map<String, String> additionalHeaders) throws IOException {
        
        serializeError(request, response, ex, status, defaultType, additionalHeaders);
    }

    public static void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status, MediaType defaultType,
            Map<String, String> additionalHeaders) throws IOException {

        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }
        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }
        // With no exception, a placeholder error with no message is written instead.
        if (ex == null) {
            serializeError(request, response, status, null);
            return;
        }

        // Once the response is committed, the status and headers can no longer change, so the
        // error is only logged.
        if (response.isCommitted()) {
            _logger.warn(Messages.getServerString("ServerHttpUtil.SerializeFailedResponseIllegalState"), ex); //$NON-NLS-1$
            return;
        }
        
        // reset() discards every header and any buffered body set so far, including caching
        // headers and cookies. That is why additionalHeaders are applied after it and not before.
        response.reset();
        
        // ensure these are present in the reset response
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> hdr : additionalHeaders.entrySet()) {
                response.addHeader(hdr.getKey(), hdr.getValue());
            }
        }
            
        // An explicit status always overrides the status derived from the exception.
        Integer errorCode = status !=null? status : toHttpStatusCode(ex);
        // This may throw UnacceptableMediaException before the error status is set. It also sets a
        // content type that is replaced further down by JSON or text/plain.
        setContentType(request, response, defaultType);
        // ANY is replaced by defaultType. Any type other than JSON, including XML or HTML, is
        // answered as text/plain.
        MediaType mimeType = getRequestedRepresentation(request);
        if (mimeType == MediaType.ANY) 
        	mimeType = defaultType;
        CharsetEncoding charset = getCharset(request);

        response.setStatus(errorCode);
        // A ContentMovedException wrapped in a LoggedException is unwrapped by one level only, so
        // that the Location header still gets set.
        Throwable cmeCheck = ex instanceof LoggedException ? ex.getCause() : ex;
        if (cmeCheck instanceof ContentMovedException) {
            java.net.URI contentURI = ((ContentMovedException)cmeCheck).getContentURI();
            String locationURL = contentURI == null ? null : contentURI.toString();
            if(locationURL != null) {
                setLocationHeader(response, locationURL);
            }
        }
        
        // A 304 response must carry no body, so nothing is serialized. Only the status and headers
        // are flushed.
        if (errorCode.equals(HttpServletResponse.SC_NOT_MODIFIED)) {
            // no more content to contribute
            if (!response.isCommitted()) {
            	response.flushBuffer();
            }
        	return;
        }
        
        OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
        try {
        	if (mimeType == MediaType.JSON) {
        		setContentType(MediaType.JSON, charset, response);
        	}
        	else {
        		setContentType(MediaType.TEXT_PLAIN, charset, response);        	
        	}
            ISerializer2 serializer = null;
            // The serializer always produces JSON, even when the content type set just above is
            // text/plain.
            serializer = ISerializer2.FACTORY.newInstance(MediaType.JSON, prettyPrintRequested(request), null);
            Writer writer = createWriter(oStream, charset);
            serializer.serializeException(ex, errorCode, writer);
            // Closing the writer flushes it through the BufferedOutputStream to the servlet
            // stream. Without this, the serialized body could stay buffered.
            writer.close();
        } catch (Throwable e) {
            // Exceptions caused by a dropped socket connection are not
            // reported back to the client.
            Throwable cur = e;
            boolean wasCausedBySocketException = false;
            Throwable top = cur;
            // The whole cause chain is walked. A dropped client connection can surface wrapped in
            // other exceptions, and nobody is left to receive an error for it.
            while (cur != null) {
                if (cur instanceof SocketException) {
                    wasCausedBySocketException = true;
                    break;
                }
                cur = cur.getCause();
            }
            if (!wasCausedBySocketException) {
                
                // UnsupportedOperationException is not logged
                if (!(top instanceof UnsupportedOperationException)) {
                    _logger.warn(Messages.getServerString("ServerHttpUtil.ExceptionMarshallingError"), top); //$NON-NLS-1$
                }
	            // If serialization failed after bytes were already committed, no error can be sent
	            // any more and the partial body stands.
	            if ( !response.isCommitted() ) {
	                sendError(response, errorCode, ex.getMessage());
	            }
            }
        }
        
        if ( !response.isCommitted() ) {
            response.flushBuffer();
        }
    }
    
    
    /**
     * Wrapper for HttpServletResponse.sendError() that uses the standard
     * reason phrase of the status code as message.
     * 
     * @param response
     * @param code
     * @throws IOException
     */
    public static void sendError(HttpServletResponse response, int code) throws IOException {
        sendError(response, code, null);
    }
    
    /**
     * Wrapper for HttpServletResponse.sendError().  
     * See sendError(HttpServletResponse,int).
     * @param response
     * @param code
     * @param message the message to include with the response
     */
    public static void sendError(HttpServletResponse response, int code, String message) {
        // A committed response cannot take a new status, so the call does nothing. A null response
        // is ignored the same way.
        if ( response == null || response.isCommitted() ) {
            return;
        }
        try {
            if (message == null) {
                message = getMessageForErrorCode(code);
            }
            // The message is first HTML-escaped, then MIME-encoded as UTF-8. The MIME encoding
            // keeps non-ASCII text legal in the status line.
            String encodedMessage = MimeUtility.encodeText(encode(message, true),"utf-8", null);
            response.sendError(code, encodedMessage);
            response.flushBuffer();
        }
        catch (IOException e) {
            // Failures are logged and swallowed, so callers of this overload never see an
            // IOException.
            _logger.warn(String.format("Error setting response code and message: \"%s\"", e.getMessage())); //$NON-NLS-1$
        }
    }
    
    protected static String encode(String text, boolean full) {
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped again. For example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
        text = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        if (full) {
            text = text.replaceAll("\"", "&quot;").replaceAll("'", "&#x27;").replaceAll("/", "&#x2F;");
        }
        return text;
    }    
    
    private static String getMessageForErrorCode(int code) {
    	String message;
    	try {
    		// getReason rejects codes outside the range the catalog knows with
    		// IllegalArgumentException. It returns null for unassigned codes inside that range.
    		// Both cases fall back to the default message.
    		message = EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.getDefault());
    		if (message == null) {
    			message = Messages.getServerString("ServerHttpUtil.DefaultErrorResponse");
    		}
    	}
    	catch (IllegalArgumentException ex) {
    		message = Messages.getServerString("ServerHttpUtil.DefaultErrorResponse");
    	}
    	return message;
    }

    public static boolean prettyPrintRequested(HttpServletRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }

        boolean prettyPrint = false;

        Map<String, String[]> queryParms = request.getParameterMap();
        // The mere presence of _prettyPrint turns pretty printing on, whatever its value, even
        // "false" or empty.
        if (queryParms != null && !queryParms.isEmpty()) {
            String[] values = queryParms.get("_prettyPrint"); //$NON-NLS-1$
            if (values != null) {
                prettyPrint = true;
            }
        }
        return prettyPrint;
    }
    
    /**
     * Get the most preferred character encoding from a list in the given order:
     * *, UTF-8.
     * 
     * @param headers
     * @return a character encoding, one of *, UTF-8 or ISO-8859-1
     */
    private static CharsetEncoding getBestEncoding(Enumeration<?> headers) {

        boolean isUtf8 = false;
        boolean isAny = false;

        String utf8 = CharsetEncoding.UTF8.toString();
        String any = CharsetEncoding.ANY.toString();
        
        while (headers.hasMoreElements()) {

            String header = (String)headers.nextElement();
            List<String> values = splitHashRuleHeader(header);
            for (String value : values) {
                // The comparison is a case-insensitive prefix test, so "utf-8;q=0" still counts as
                // accepting UTF-8.
                if (value.regionMatches(true, 0, utf8, 0, utf8.length())) {
                    isUtf8 = true;
                } else if (value.regionMatches(true, 0, any, 0, any.length())) {
                    isAny = true;
                }
            }
        }

        // A wildcard outranks an explicit UTF-8. getCharset then maps ANY back to UTF-8.
        if (isAny) {
            return CharsetEncoding.ANY;
        } else if (isUtf8) {
            return CharsetEncoding.UTF8;
        }
        
        // the 8859 charset is used as a server-side default when a client does
        // not have any acceptable value to offer.
        return CharsetEncoding.ISO8859;
    }

    /**
     * Set the Location header in the response
     * @param response
     * @param locationURL
     */
	public static void setLocationHeader(HttpServletResponse response,
			String locationURL) {
        if (response == null) {
            throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
        }
        if (locationURL == null) {
            throw new IllegalArgumentException("location must not be null"); //$NON-NLS-1$
        }
        response.setHeader("Location", locationURL); //$NON-NLS-1$
	}
	
	public static OutputStream negotiateOutputStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
	    String acceptEncoding = request.getHeader("Accept-Encoding"); //$NON-NLS-1$
	    // This is a substring test, so any mention of gzip, including "gzip;q=0", turns
	    // compression on.
	    boolean compress = acceptEncoding != null && acceptEncoding.contains("gzip"); //$NON-NLS-1$
	    
	    if (compress) {
            // The header must be set before the stream is obtained. The caller must close or
            // finish the returned GZIP stream, or the gzip trailer is never written.
            response.setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
            return new GZIPOutputStream(response.getOutputStream());
	    } else {
	        return response.getOutputStream();
	    }
	}
	
	public static InputStream negotiateInputStream(HttpResponse response) throws IOException {
	    InputStream result = response.getEntity().getContent();
	    Header header = response.getEntity().getContentEncoding();
	    
	    // Only an exact, case-sensitive "gzip" value is decompressed. Any other encoding is
	    // returned raw.
	    if (header != null && "gzip".equals(header.getValue())) { //$NON-NLS-1$
	        result = new GZIPInputStream(result);
	    }
	    return result;
	}
	
	public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String charsets = request.getHeader("Accept-Charset"); //$NON-NLS-1$
        String charset = PREFERRED;
        // UTF-8 stays the choice unless the client lists ISO-8859-1 and not UTF-8. The second
        // check is repeated after upper-casing so that "utf-8" in lower case also counts.
        if (charsets != null && !charsets.contains(PREFERRED)) {
            charsets = charsets.toUpperCase(Locale.ROOT);
            if (!charsets.contains(PREFERRED) && charsets.contains(BACKUP)) {
                charset = BACKUP;
            }
        }
        // Setting the encoding here also places it in the response Content-Type. It must happen
        // before the body stream is written.
        response.setCharacterEncoding(charset);
	    return new OutputStreamWriter(negotiateOutputStream(request, response), charset); 
	}
}
