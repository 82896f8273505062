/*
 * Exercises the permission service from the service side: setUp fetches it from the base test, and
 * each test calls assertPermission with group names and checks which calls return and which throw
 * PermissionDeniedException. The admin test builds a copy of the current service context and wraps
 * its HTTP request so that header names starting with x-com-ibm-team- are hidden. It installs that
 * copy, runs a permission check through runAsAdmin, and restores the earlier context in a finally
 * block. The inner request class forwards every call to the wrapped request, with getHeaderNames
 * as the one method that filters.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PermissionServiceTest extends AbstractRepositoryServiceTest
{
	/**
	 * Assigned in setUp before each test and shared by the test methods; the runnable in the admin
	 * test looks the service up again instead of using this field.
	 */
	private IPermissionService permissionService;
	
    public PermissionServiceTest(String name)
    {
        super(name);
    }
    
    /**
     * super.setUp() runs first so that the base fixture is ready before getService is called on
     * it.
     */
    protected void setUp() throws Exception {
    	super.setUp();
    	
        permissionService = (IPermissionService) getService(IPermissionService.class);    	
    }

    /**
     * Expects the first four checks, including the message form of assertPermission, to return
     * normally and the JazzAdmins check to throw.
     */
    @Secure(userid="TestJazzProjectAdmin1")
    public void xtestJazzProjectAdminsPermissions() {
    	
    	// Records whether the denial happened; if assertPermission returns, the flag stays false
    	// and the check below fails the test.
    	boolean exceptionThrown = false;
    	try {
    		permissionService.assertPermission("JazzProjectAdmins");
    		permissionService.assertPermissionWithMessage("JazzProjectAdmins", "testAssertPermissionPass");
    		permissionService.assertPermission("JazzUsers");
    		permissionService.assertPermission("JazzGuests");
    	} catch (PermissionDeniedException e) {
    		fail("Expected permission checks to pass");
    	}
    	
    	try {
    		permissionService.assertPermission("JazzAdmins");
    	} catch (PermissionDeniedException e) {
    		exceptionThrown = true;
    	}
    	
    	if (!exceptionThrown)
    		fail("Expected JAZZ_ADMINS permission check to fail");
    }

    /**
     * For user TestJazzUser1, the JazzUsers and JazzGuests checks must pass, while JazzAdmins and
     * JazzProjectAdmins must each throw PermissionDeniedException.
     */
    @Secure(userid="TestJazzUser1")
    public void testJazzUsersPermssions() {

    	boolean exceptionThrown = false;
    	try {
    		permissionService.assertPermission("JazzUsers");
    		permissionService.assertPermissionWithMessage("JazzUsers", "testAssertPermissionPass");
    		permissionService.assertPermission("JazzGuests");
    	} catch (PermissionDeniedException e) {
    		fail("Expected permission checks to pass");
    	}
    	
    	try {
    		permissionService.assertPermission("JazzAdmins");
    	} catch (PermissionDeniedException e) {
    		exceptionThrown = true;
    	}
    	
    	if (!exceptionThrown)
    		fail("Expected JAZZ_ADMINS permission check to fail");
    	
    	// Reset so that the second negative check is judged on its own result and not on the
    	// earlier JazzAdmins denial.
    	exceptionThrown = false;
    	try {
    		permissionService.assertPermission("JazzProjectAdmins");
    	} catch (PermissionDeniedException e) {
    		exceptionThrown = true;
    	}
    	
    	if (!exceptionThrown)
    		fail("Expected JAZZ_ADMINS permission check to fail");
    }
    
    /**
     * Passes only if the JazzAdmins check inside runAsAdmin returns without throwing; a
     * PermissionDeniedException or any other TeamRepositoryException escapes and fails the test.
     */
    @Secure(userid="TestJazzAdmin1")
    public void testRunAsAdminDoesNotRequireCSRF() throws TeamRepositoryException {
    	// run returns null because only the absence of an exception matters to the test.
    	final ITransactionRunnable<Boolean> runnable= new ITransactionRunnable<Boolean>() {
    		public Boolean run() throws TeamRepositoryException {
    			getService(IPermissionService.class).assertPermission("JazzAdmins");
    			return null;
    		}
    	};
    	// The filtered context must be current before runAsAdmin is called, so the check sees the
    	// request without the x-com-ibm-team- header names.
    	TeamServiceContext oldContext= removeExtraHeadersFromContext();
    	try {
    		TeamServiceContext.runAsAdmin(runnable);
    	} finally {
    		// Runs even when the check throws, so a failure cannot leave the copied context with
    		// the wrapped request installed as current for later tests.
    		TeamServiceContext.setCurrent(oldContext);
    	}
    }
    
    /**
     * Duplicates the current context, puts a wrapper over the same request into the copy, and
     * makes the copy current. It returns whatever setCurrent gives back, which the caller
     * reinstalls afterwards.
     */
    private TeamServiceContext removeExtraHeadersFromContext() {
    	TeamServiceContext newContext= TeamServiceContext.duplicateContext();
        HttpServletRequest oldRequest= newContext.getHttpServletRequest();
    	WrappedHttpServletRequest wrappedRequest= new WrappedHttpServletRequest(oldRequest);
    	newContext.setHttpServletRequest(wrappedRequest);
    	return TeamServiceContext.setCurrent(newContext);
    }
    
    /**
     * Every HttpServletRequest method delegates straight to the request passed in, except
     * getHeaderNames, which builds a filtered list.
     */
    private class WrappedHttpServletRequest implements HttpServletRequest {
        private HttpServletRequest wrappedRequest;
        
    	public WrappedHttpServletRequest(HttpServletRequest wrappedRequest) {
    		this.wrappedRequest= wrappedRequest;
    	}
    	
		public Enumeration getHeaderNames() {
			Enumeration wrappedNamesEnum= wrappedRequest.getHeaderNames();
			// A fresh Vector is filled and its elements() returned, so the enumeration handed out
			// is independent of the wrapped one; 15 is only the starting capacity.
			Vector<String> returnedHeaders= new Vector<String>(15);
			while (wrappedNamesEnum.hasMoreElements()) {
				String wrappedName= (String)wrappedNamesEnum.nextElement();
				// The name is lowercased before matching, so X-Com-Ibm-Team-Foo and
				// x-com-ibm-team-foo are both dropped while Accept is kept.
				if (!wrappedName.toLowerCase().startsWith("x-com-ibm-team-")) returnedHeaders.add(wrappedName);
			}
			return returnedHeaders.elements();
		}
		public Object getAttribute(String attributeName) {
			return wrappedRequest.getAttribute(attributeName);
		}
		public Enumeration getAttributeNames() {
			return wrappedRequest.getAttributeNames();
		}
		public String getCharacterEncoding() {
			return wrappedRequest.getCharacterEncoding();
		}
		public int getContentLength() {
			return wrappedRequest.getContentLength();
		}
		public String getContentType() {
			return wrappedRequest.getContentType();
		}
		public ServletInputStream getInputStream() throws IOException {
			return wrappedRequest.getInputStream();
		}
		public String getLocalAddr() {
			return wrappedRequest.getLocalAddr();
		}
		public String getLocalName() {
			return wrappedRequest.getLocalName();
		}
		public int getLocalPort() {
			return wrappedRequest.getLocalPort();
		}
		public Locale getLocale() {
			return wrappedRequest.getLocale();
		}
		public Enumeration getLocales() {
			return wrappedRequest.getLocales();
		}
		public String getParameter(String parameterName) {
			return wrappedRequest.getParameter(parameterName);
		}
		public Map getParameterMap() {
			return wrappedRequest.getParameterMap();
		}
		public Enumeration getParameterNames() {
			return wrappedRequest.getParameterNames();
		}
		public String[] getParameterValues(String parameterName) {
			return wrappedRequest.getParameterValues(parameterName);
		}
		public String getProtocol() {
			return wrappedRequest.getProtocol();
		}
		public BufferedReader getReader() throws IOException {
			return wrappedRequest.getReader();
		}
		public String getRealPath(String path) {
			return wrappedRequest.getRealPath(path);
		}
		public String getRemoteAddr() {
			return wrappedRequest.getRemoteAddr();
		}
		public String getRemoteHost() {
			return wrappedRequest.getRemoteHost();
		}
		public int getRemotePort() {
			return wrappedRequest.getRemotePort();
		}
		public RequestDispatcher getRequestDispatcher(String path) {
			return wrappedRequest.getRequestDispatcher(path);
		}
		public String getScheme() {
			return wrappedRequest.getScheme();
		}
		public String getServerName() {
			return wrappedRequest.getServerName();
		}
		public int getServerPort() {
			return wrappedRequest.getServerPort();
		}
		public boolean isSecure() {
			return wrappedRequest.isSecure();
		}
		public void removeAttribute(String attributeName) {
			wrappedRequest.removeAttribute(attributeName);
		}
		public void setAttribute(String attributeName, Object attributeValue) {
			wrappedRequest.setAttribute(attributeName, attributeValue);
		}
		public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
			wrappedRequest.setCharacterEncoding(encoding);
		}
		
		public String getAuthType() {
			return wrappedRequest.getAuthType();
		}
		public String getContextPath() {
			return wrappedRequest.getContextPath();
		}
		public Cookie[] getCookies() {
			return wrappedRequest.getCookies();
		}
		public long getDateHeader(String headerName) {
			return wrappedRequest.getDateHeader(headerName);
		}
		/**
		 * Not filtered: a direct lookup by one of the hidden names still reaches the wrapped
		 * request and returns its value, as do getHeaders, getIntHeader and getDateHeader.
		 */
		public String getHeader(String headerName) {
			return wrappedRequest.getHeader(headerName);
		}
		public Enumeration getHeaders(String headerName) {
			return wrappedRequest.getHeaders(headerName);
		}
		public int getIntHeader(String headerName) {
			return wrappedRequest.getIntHeader(headerName);
		}
		public String getMethod() {
			return wrappedRequest.getMethod();
		}
		public String getPathInfo() {
			return wrappedRequest.getPathInfo();
		}
		public String getPathTranslated() {
			return wrappedRequest.getPathTranslated();
		}
		public String getQueryString() {
			return wrappedRequest.getQueryString();
		}
		public String getRemoteUser() {
			return wrappedRequest.getRemoteUser();
		}
		public String getRequestURI() {
			return wrappedRequest.getRequestURI();
		}
		public StringBuffer getRequestURL() {
			return wrappedRequest.getRequestURL();
		}
		public String getRequestedSessionId() {
			return wrappedRequest.getRequestedSessionId();
		}
		public String getServletPath() {
			return wrappedRequest.getServletPath();
		}
		/**
		 * Forwards to the wrapped request, so a session created here by the servlet container
		 * belongs to the original request.
		 */
		public HttpSession getSession() {
			return wrappedRequest.getSession();
		}
		public HttpSession getSession(boolean create) {
			return wrappedRequest.getSession(create);
		}
		public Principal getUserPrincipal() {
			return wrappedRequest.getUserPrincipal();
		}
		public boolean isRequestedSessionIdFromCookie() {
			return wrappedRequest.isRequestedSessionIdFromCookie();
		}
		public boolean isRequestedSessionIdFromURL() {
			return wrappedRequest.isRequestedSessionIdFromURL();
		}
		public boolean isRequestedSessionIdFromUrl() {
			return wrappedRequest.isRequestedSessionIdFromUrl();
		}
		public boolean isRequestedSessionIdValid() {
			return wrappedRequest.isRequestedSessionIdValid();
		}
		public boolean isUserInRole(String role) {
			return wrappedRequest.isUserInRole(role);
		}
    }
}
