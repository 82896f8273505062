/*
 * Decides whether the current HTTP request could be a cross-site request forgery, and builds the
 * responses that follow from that decision: throwing CSRFException, swapping the content type for
 * application/octet-stream, or rendering an HTML warning page that links back to the same URL.
 * When no request is passed in, the check takes it from TeamServiceContext. Two per-thread
 * overrides can replace parts of the check: a forced Boolean verdict, and a value used in place of
 * the prevent header. Each setter returns the previous value so callers can put it back. Separate
 * annotation lookups on a service class and its direct interfaces tell whether a service allows
 * direct content fetch or is an authenticating proxy, and requests judged suspicious are dumped in
 * detail to the debug log.
 */
package com.ibm.team.repository.service.permission;

import com.ibm.team.repository.service.internal.auth.TeamServletUtil;

import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import com.ibm.team.repository.common.CSRFException;

import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.internal.app.servlet.util.HttpTransformUtil;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.Messages;
import com.ibm.team.repository.service.internal.util.Template;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.cookie.Cookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * The utilities in this class are used by the access control and protocol stack
 * to provide a security layer around particular operations.
 */
public class SecurityHelper{
    /**
     * Name of the header that a request must carry, with a value containing the session id, to pass the CSRF checks.
     */
    public static final String CSRF_PREVENT_HEADER = "X-Jazz-CSRF-Prevent";
    
    /**
     * This thread local store is setup so that permission checking code has a global way of bypassing the CSRF security
     * checks.
     */
    private static ThreadLocal<String> preventCSRFHeaderValue = new ThreadLocal<String>();
    
    /**
     * Per-thread forced verdict for the private check. Each thread starts with null, which means
     * the header, prefixed-header and referrer checks run as usual. TRUE or FALSE is returned
     * as-is, skipping every other check.
     */
    private static ThreadLocal<Boolean> couldBeCSRFAttack = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return null;
        }
    };
    
    private static final Logger LOGGER= Logger.getLogger(SecurityHelper.class);
    /**
     * @return
     *  True if the prevent attack protocol and security must be invoked.
     *  False if the security operation can be avoided. (The protocol specifies that in some cases it is ok to allow access
     *  to a resource.)
     */
    public static boolean couldBeCSRFAttack(){ 
        // With no servlet request, the result is "not an attack". In that case preventCSRF does
        // not throw and getContentTypeForUntrustedRequest keeps the preferred type.
        TeamServiceContext current = TeamServiceContext.getCurrent();
        HttpServletRequest request = current.getHttpServletRequest();
        
        if (request==null){
            return false; 
        }
        return couldBeCSRFAttack(request);
    }
    
    /**
     * Used to override the default checking behaviour for the current thread.
     * @param possibleAttack the override to use, or null to use the default checks
     * @return the previous override, so that it can be restored
     */
    public static Boolean setCouldBeSCRFAttack(Boolean possibleAttack){
    	// The value is stored in a ThreadLocal, so it affects only checks run on this thread. It
    	// stays in place until it is set again, which is why callers should restore the returned
    	// value.
    	Boolean oldValue=couldBeCSRFAttack.get();
    	couldBeCSRFAttack.set(possibleAttack);
    	return oldValue;
    }
    
    private static boolean couldBeCSRFAttack(HttpServletRequest request) {
    	// A forced value ends the check at once. A forced TRUE is still debug-logged, so forced
    	// denials show up in the log the same way detected ones do; a forced FALSE returns
    	// silently.
    	if (couldBeCSRFAttack.get()!=null) {
    		if (couldBeCSRFAttack.get())
    		  debugLogCSRFAttack("A CSRF attack warning was triggered.", request);
    		
    		return couldBeCSRFAttack.get();
    	}
    	
    	// A non-null thread override fully replaces the request header. The CSRF_PREVENT_HEADER
    	// header is read only when no override is set.
    	String preventCSRFValue = preventCSRFHeaderValue.get();
    	if (preventCSRFValue==null) {
    		preventCSRFValue = request.getHeader(CSRF_PREVENT_HEADER);
    	}
    	
        // Example: with session id "ABC123", both "ABC123" and "token=ABC123;" contain the id and
        // pass. A value that does not contain the id is not rejected here; the request simply
        // falls through to the remaining checks.
        if (preventCSRFValue!=null) {
            //check that the CSRF header value contains our sessionId
            if (assertCorrectSessionId(request, preventCSRFValue)) {
                return false;   //this could not be a CSRF attack since it has the secret value
            }
        }
        
        // Header names are lowercased before the prefix test, so the prefix matches in any letter
        // case. The first matching header ends the loop with "not an attack"; the header's value
        // is never examined.
        for (Enumeration headerNamesEnum = request.getHeaderNames();headerNamesEnum.hasMoreElements();){
            String headerName = (String)headerNamesEnum.nextElement();
            if (headerName.toLowerCase().startsWith("x-com-ibm-team-")){
                return false;
            }
        }
        
        // This is the last way to clear the request. Failing it means the request is logged and
        // reported as a possible attack.
        if (isReferedFromSameApplication(request)){
        	return false;
        }
               
        //this is believed to be a CSRF attack so we will display some helpful information to people who have the debug logger
        //enabled
        String sessionId = request.getSession().getId();
        // The session id comes from getSession(), which creates a session if the request had none.
        // The message shows "null" for the prevent value when neither the override nor the header
        // was present.
        String msg = String.format("A CSRF attack warning was triggered. SessionId: \"%s\", PreventCSRFValue: \"%s\"",sessionId, preventCSRFValue);
        debugLogCSRFAttack(msg, request);
        return true;
    }

    /**
     * Sets, for the current thread only, the value that is tested for the session id in place of
     * the CSRF_PREVENT_HEADER header. Passing null goes back to reading the header. The previous
     * override is returned so it can be restored.
     */
    public static String setPreventCSRFHeaderOverride(String value) {
        String oldPreventCSRFHeaderValue = preventCSRFHeaderValue.get();
        preventCSRFHeaderValue.set(value);
        return oldPreventCSRFHeaderValue;
    }

    /**
     * The check passes when the session id appears anywhere in the value, not only when the two
     * are equal. Because getSession() creates a session when none exists, a request without a
     * session gets a brand-new id here, which its header value would then have to contain.
     */
    private static boolean assertCorrectSessionId(HttpServletRequest request, String preventCSRFValue) {
        String sessionId = request.getSession().getId();
        
        return preventCSRFValue.contains(sessionId);
    }
    
    /**
     * Example: a preferred "text/html" becomes "application/octet-stream" for a request that has
     * no valid prevent header, no prefixed header and no same-host referrer. Otherwise the
     * preferred type is returned unchanged, even if it is null.
     */
    public static String getContentTypeForUntrustedRequest(String preferredContentType) {
        String ending;
        if (SecurityHelper.couldBeCSRFAttack()){
            ending = "application/octet-stream";
        } else {
            ending = preferredContentType;
        }
        return ending;
    }
    
    /**
     * Returns the inverse of the private check for the given request. Unlike the no-argument
     * check, it does not consult TeamServiceContext, so the caller must supply a request.
     */
    public static boolean isSafeToAllowDirectContentFetch(HttpServletRequest request){
    	if (!couldBeCSRFAttack(request)){
    		return true;
    	}
    	return false;
    }
    
    private static boolean isReferedFromSameApplication(HttpServletRequest request)
    {
    	String referrer = request.getHeader("Referer");
    	if (referrer==null){
    		return false;
    	}
    	
    	URI referrerURI;
		try {
			referrerURI = new URI(referrer);
		} catch (URISyntaxException e) {
			return false;
		}
    	if (!HostUtil.hostsEquiv(referrerURI.getHost(),request.getServerName())){
    		return false;
    	}
		return true;
    }
    
    /**
     * Used to turn off the csrf check for services that are annotated with AllowDirectContentFetch, either on the
     * class itself or on one of its interfaces.
     * @param serviceClass the service class to check
     * @return true if the service allows direct content fetch
     */
    public static boolean isSafeToAllowDirectContentFetch(Class serviceClass){
    	// Two annotation types are accepted: the one in the common package and the
    	// AllowDirectContentFetch in this package. Either one, on the class or on one of its
    	// direct interfaces, is enough.
    	if (classContainsAnnotation(serviceClass, com.ibm.team.repository.common.AllowDirectContentFetch.class)){
    		return true;
    	}
    	
    	if (classContainsAnnotation(serviceClass, AllowDirectContentFetch.class)){
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * @throws CSRFException when the current request could be part of a CSRF attack (it does not
     *             carry the session id in the header X-Jazz-CSRF-Prevent)
     */
    public static void preventCSRF() throws CSRFException {
        // Uses the no-argument check, so the request comes from TeamServiceContext. When there is
        // no current servlet request, nothing is thrown.
        if (couldBeCSRFAttack()) {
            throw new CSRFException("The request has been denied because it could be part of a cross-site request forgery (CSRF) attack. " //$NON-NLS-1$
                    + "To prove that it is not, add the HTTP header " + CSRF_PREVENT_HEADER + " with the value of the session id (the JSESSIONID cookie)."); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * @return whether the service class (or one of its interfaces) is marked as an
     *         {@link AuthenticatingProxyService}
     */
    public static boolean isAuthenticatingProxyService(Class<?> serviceClass) {
        // A null class returns false here instead of reaching classContainsAnnotation, which calls
        // methods on the class.
        return serviceClass != null && classContainsAnnotation(serviceClass, AuthenticatingProxyService.class);
    }

    /**
     * @return whether the request is for a service marked as an {@link AuthenticatingProxyService};
     *         false when its service can't be told
     */
    public static boolean isAuthenticatingProxyService(HttpServletRequest request) {
        // Returns false when the service name is null or empty, when OsgiServicesManager.INSTANCE
        // is not set, or when the registry lookup throws. In each of these cases the service is
        // treated as not being a proxy.
        String serviceName = TeamServletUtil.getServiceName(request);
        if (serviceName == null || serviceName.length() == 0 || OsgiServicesManager.INSTANCE == null) {
            return false;
        }
        try {
            return isAuthenticatingProxyService(OsgiServicesManager.INSTANCE.getClassForInterface(serviceName));
        } catch (TeamServiceRegistryException e) {
            return false;
        }
    }

    private static boolean classContainsAnnotation(Class serviceClass, Class<? extends Annotation> annotation)
    {
    	// Only the class itself and the interfaces it declares directly are searched. Interfaces
    	// extended by those interfaces are not searched, and superclasses are searched only
    	// through Java's @Inherited rule for isAnnotationPresent.
    	if (serviceClass.isAnnotationPresent(annotation)){
    		return true;
    	}
    	
    	for(Class interfaceClass: serviceClass.getInterfaces()){
    		if (interfaceClass.isAnnotationPresent(annotation)){	
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Answers with status 400 and an HTML page built from the allow-access.html template. The
     * title, message and link text come from localized client strings, and the link points at the
     * full URL of the current request.
     */
    public static void showContentWarningDialog(HttpServletRequest request, HttpServletResponse response) throws IOException{
    	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		response.setContentType(HttpUtil.contentTypeHeader(HttpUtil.MediaType.HTML.toString(), HttpUtil.CharsetEncoding.UTF8.toString()));
		Template contentAccessTemplate = Template.loadTemplate("allow-access.html", SecurityHelper.class);
	
		contentAccessTemplate.substitute("context_root", request.getContextPath());
		contentAccessTemplate.substitute("title", Messages.getClientString("_NoId.SecurityHelper_ContentWarning_Title"));
		contentAccessTemplate.substitute("warning_message", Messages.getClientString("_NoId.SecurityHelper_ContentWarning_Description"));
		contentAccessTemplate.substitute("link_text",  Messages.getClientString("_NoId.SecurityHelper.ContentWarning_LinkText"));
		// getRequestURL leaves out the query string, so it is appended here. Example:
		// /app/content/1 with query "a=b" becomes .../app/content/1?a=b, which makes the link
		// repeat the same request.
		StringBuffer url= request.getRequestURL();
		String query=request.getQueryString();
		if (query!=null){
			url.append('?');
			url.append(query);
		}
		contentAccessTemplate.substitute("link_url", url.toString());
		
		// The stream is closed in finally, so it is closed even when writing the template bytes
		// fails.
		ServletOutputStream outputStream = response.getOutputStream();
		try {
			outputStream.write(contentAccessTemplate.getBytes(HttpUtil.CharsetEncoding.UTF8.toString()));
		} finally {
			outputStream.close();
		}
    }
    
    
    /**
     * Converts the servlet request into an HttpRequest through HttpTransformUtil, then logs the
     * message followed by the dump from returnRequestState. Any exception from the conversion or
     * the dump is caught and logged at debug level, so logging never changes the CSRF verdict or
     * throws to the caller.
     */
    private static void debugLogCSRFAttack(String msg, HttpServletRequest request) {
    	try { 
        	//turn this into an HTTP Request to allow us to log it
        	HttpRequest httpRequest = HttpTransformUtil.createHttpRequest(
        			TeamServiceContext.getCurrent().getHttpServlet(), 
        			request, 
        			null, 
        			new BasicHttpParams());
        	
        	String requestInfo = returnRequestState(httpRequest);
        	LOGGER.debug(String.format("%s\n%s",msg,requestInfo));
        } catch (Exception e) {
        	LOGGER.debug(String.format("Error formatting request info: %s",e.getMessage()));
        }
    }
    
    /**
     * Builds a plain-text dump in sections: the request line, headers, request params, session
     * state, request attributes, parameters, cookies, context init parameters, context attributes
     * and local address data. Each key/value line uses the headerItemFormat pattern.
     */
    private static String returnRequestState(HttpRequest request) throws UnsupportedEncodingException {
    	StringBuffer out = new StringBuffer();
    	out.append("Request Information\n");
    	
    	//Request Info
    	RequestLine requestLine = request.getRequestLine();
    	out.append(String.format("\t%s %s %s\n",requestLine.getMethod(), requestLine.getUri(), requestLine.getProtocolVersion().toString()));
    	
    	out.append("\nHeader Information\n");
    	String headerItemFormat = "%s: %s\n";
    	
    	//Header Info
    	for(Header header: request.getAllHeaders()){
    		// The header name is trimmed and compared without regard to case, so "authorization"
    		// is masked too. Its value is replaced by a placeholder; every other header is printed
    		// as-is.
    		if (header.getName().trim().equalsIgnoreCase("Authorization")) {
    			out.append(String.format(headerItemFormat, header.getName(), "<Authorization information omitted>"));
    		} else {
    			out.append(String.format(headerItemFormat, header.getName(), header.getValue()));
    		}
    	}
    	
    	//HttpParam Info
    	HttpParams params = request.getParams();
    	
    	out.append("\nParameter Information\n");
    	out.append(String.format(headerItemFormat, "Context Root Uri", RequestParams.getContextRootUri(params)));
    	out.append(String.format(headerItemFormat, "Context Path", RequestParams.getContextPath(params)));
    	out.append(String.format(headerItemFormat, "Path Info", RequestParams.getPathInfo(params)));
    	HttpHost hostinfo = RequestParams.getHostInfo(params);
    	out.append(String.format(headerItemFormat, "Hostinfo hostname", hostinfo.getHostName()));
    	out.append(String.format(headerItemFormat, "Hostinfo port", new Integer(hostinfo.getPort()).toString()));
    	out.append(String.format(headerItemFormat, "Hostinfo scheme", hostinfo.getSchemeName()));
    	out.append(String.format(headerItemFormat, "Requesting local address", RequestParams.getLocalAddress(params)));
    	out.append(String.format(headerItemFormat, "Requesting local hostname", RequestParams.getLocalHostname(params)));
    	out.append(String.format(headerItemFormat, "Requesting local port", RequestParams.getLocalPort(params)));
    	out.append(String.format(headerItemFormat, "Requesting remote address", RequestParams.getRemoteAddress(params)));
    	out.append(String.format(headerItemFormat, "Requesting remote hostname", RequestParams.getRemoteHostname(params)));
    	out.append(String.format(headerItemFormat, "Requesting remote port", RequestParams.getRemotePort(params)));
    	out.append(String.format(headerItemFormat, "Requesting remote user", RequestParams.getRemoteUsername(params)));
    	out.append(String.format(headerItemFormat, "Servlet Info", RequestParams.getServletContainerInfo(params)));
    	out.append(String.format(headerItemFormat, "Servlet Name", RequestParams.getServletName(params)));
    	out.append(String.format(headerItemFormat, "Servlet Context", RequestParams.getServletContextName(params)));
    	out.append(String.format(headerItemFormat, "Header charset", RequestParams.getHttpElementCharset(params)));
    	out.append(String.format(headerItemFormat, "Server port", new Integer(RequestParams.getServerPort(params)).toString()));
    	out.append(String.format(headerItemFormat, "User Agent", RequestParams.getUserAgent(params)));
    	out.append(String.format(headerItemFormat, "Protocol and Version", RequestParams.getVersion(params).toString()));
    	out.append(String.format(headerItemFormat, "Auth Type", RequestParams.getAuthType(params)));
    	out.append(String.format(headerItemFormat, "App config directory", RequestParams.getAppConfigDir(params)));
    	out.append(String.format(headerItemFormat, "Servlet app data directory", RequestParams.getAppDataArea(params)));
    	out.append(String.format(headerItemFormat, "Bundle app data directory", RequestParams.getBundleDataArea(params)));
    	out.append(String.format(headerItemFormat, "Preferred locale", RequestParams.getLocale(params).toString()));
    	
    	Collection<Locale> locales = RequestParams.getLocales(params);
    	StringBuffer buf = new StringBuffer();
    	// Each locale is followed by ';', so en_US and fr give "en_US;fr;". An empty collection
    	// gives an empty value.
    	for(Locale locale : locales){
    		buf.append(locale.toString());
    		buf.append(';');
    	}
    	out.append(String.format(headerItemFormat, "Listed locales", buf.toString()));
    	
    	// The session section appears only when the params carry a servlet request.
    	// getSession(false) is used so that building the dump never creates a session; the session
    	// object is printed first, then its details when it exists.
    	HttpServletRequest servletRequest = (HttpServletRequest) RequestParams.getServletRequest(params);
    	if (servletRequest!=null){
    		//servlet request
    		out.append("\nSession State\n");
    		out.append(String.format(headerItemFormat, "Requested sessionId", servletRequest.getRequestedSessionId()));
    		out.append(String.format(headerItemFormat, "Requested sessionId from cookie", servletRequest.isRequestedSessionIdFromCookie()));
    		out.append(String.format(headerItemFormat, "Requested sessionId from URL", servletRequest.isRequestedSessionIdFromURL()));
    		out.append(String.format(headerItemFormat, "Requested sessionId valid", servletRequest.isRequestedSessionIdValid()));
    		HttpSession session = servletRequest.getSession(false);
    		out.append(String.format(headerItemFormat, "Requested session", session));
    		if (session!=null) {
    			out.append(String.format(headerItemFormat, "Session Id", session.getId()));
    			out.append(String.format(headerItemFormat, "New session", session.isNew()));
    			// Creation and last-access times are epoch milliseconds. They are wrapped in Date
    			// and formatted as ISO 8601 by DateUtils.
    			out.append(String.format(headerItemFormat, "Session creation time", DateUtils.formatTimeISO8601(new Date(session.getCreationTime()))));
    			out.append(String.format(headerItemFormat, "Session last access", DateUtils.formatTimeISO8601(new Date(session.getLastAccessedTime()))));
    			out.append(String.format(headerItemFormat, "Session max inactive interval (seconds)", session.getMaxInactiveInterval()));
    		}
    	}
    	
    	//Request attributes
    	out.append("\nRequest Attribute Information\n");
    	Map<String, Object> attrMap = RequestParams.getRequestAttributes(params);
    	for(Map.Entry<String, Object> entry : attrMap.entrySet()){
    		out.append(String.format(headerItemFormat, entry.getKey(), entry.getValue()));
    	}
    	
    	//Request parms
    	out.append("\nRequest Parameter Information\n");
    	Map<String, String[]> parmMap = RequestParams.getParameterMap(params);
    	for(Map.Entry<String,String[]> entry : parmMap.entrySet()){
    		out.append(String.format(headerItemFormat, entry.getKey(), catStrings(entry.getValue())));
    	}
    	
    	//Let's look at the cookies
    	out.append("\nRequest Cookies\n");
    	Cookie[] cookies = RequestParams.getCookies(params);
    	String formatStr = "Name: %s, Value: %s, Version: %s, Path: %s, Domain: %s, Expiration Date: %s, Comment: %s\n";
    	for(Cookie cookie : cookies){
    		out.append(String.format(formatStr, cookie.getName(), cookie.getValue(), cookie.getVersion(), cookie.getPath(), cookie.getDomain(), cookie.getExpiryDate(), cookie.getComment()));
    	}
    	
    	//Context init Parameters
    	out.append("\nContext Initialization Parameter Information\n");
    	Map<String, String> contextInitParmMap = RequestParams.getContextInitParms(params);
    	for(Map.Entry<String, String>entry: contextInitParmMap.entrySet()){
    		out.append(String.format(headerItemFormat, entry.getKey(), entry.getValue()));
    	}
    	
    	//Context Attributes
    	out.append("\nContext Attribute Information\n");
    	Map<String, Object> contextAttrMap = RequestParams.getContextAttributes(params);
    	for(Map.Entry<String, Object> entry: contextAttrMap.entrySet()){
    		out.append(String.format(headerItemFormat, entry.getKey(), entry.getValue()));
    	}
    	
    	out.append("\nLocal InetAddress Information\n");
    	// If getLocalHost throws UnknownHostException, a single line holding the exception message
    	// takes the place of this section. The rest of the dump is still returned.
    	try {
    		InetAddress localHost = InetAddress.getLocalHost();
    		out.append(String.format(headerItemFormat, "IP Address", localHost.getHostAddress()));
    		out.append(String.format(headerItemFormat, "Canonical Hostname", localHost.getCanonicalHostName()));
    		out.append(String.format(headerItemFormat, "Hostname", localHost.getHostName()));
    		out.append(String.format(headerItemFormat, "Is Any Local Address", localHost.isAnyLocalAddress()));
    		out.append(String.format(headerItemFormat, "Is Link Local Address", localHost.isLinkLocalAddress()));
    		out.append(String.format(headerItemFormat, "Is Loopback Address", localHost.isLoopbackAddress()));
    		out.append(String.format(headerItemFormat, "Is Site Local Address", localHost.isSiteLocalAddress()));
    		out.append(String.format(headerItemFormat, "Is Multi-cast Address", localHost.isMulticastAddress()));	
    	} catch (UnknownHostException e) {
    		out.append(String.format("Unable to determine Inet information due to UnknownHostException: %s", e.getMessage()));
    	}
    	
    	return out.toString();
    }

    /**
     * Joins the strings with ", ", for example {"a","b"} gives "a, b". A null array gives an empty
     * string, and null elements are appended by StringBuffer as "null".
     */
    private static String catStrings(String[] strings) {
        if (strings==null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        for(String str : strings){
            if (!first) {
                buf.append(", ");
            }
            first = false;
            buf.append(str);
        }
        
        return buf.toString();
    }
}
