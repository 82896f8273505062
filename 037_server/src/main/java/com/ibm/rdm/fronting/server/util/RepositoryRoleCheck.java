/*
 * Decides whether the current user holds a repository-wide role by asking the JFS role asserting
 * service, and treats functional users as holding every role. The context-based hasRole first asks
 * IProjectAreaService.isFunctionalUser. It falls through to the request-based hasRole when that
 * returns false or fails with anything but an UnexpectedResponseException. The request-based form
 * GETs the assertRole URL for the role and parses the SOAP reply through ResponseBinding; only a
 * 200 reply whose value is "OK" yields true. The single instance is held in INSTANCE.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.io.InputStream;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class RepositoryRoleCheck {
	private static final String JFS_ASSERTROLE_URL = "/service/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole?roleName=";
	
	/**
	 * Constant names are sent verbatim as role names, so renaming a constant changes the role that
	 * is asked for.
	 */
	public static enum RepositoryRole {
		JazzAdmins,
		JazzProjectAdmins,
	}
	
	public static RepositoryRoleCheck INSTANCE = new RepositoryRoleCheck();
	
	private RepositoryRoleCheck(){ }
	
	// functional users are treated as having every role, otherwise the role is checked against JFS
	public boolean hasRole(IInternalHttpServiceExecutionContext context, RepositoryRole role) throws RRSException
	{
		try {
			final IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
			if(projectAreaService.isFunctionalUser(context))
				return true;
		} catch (RRSException e) {
			if(e instanceof UnexpectedResponseException)
				throw e;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// otherwise check JFS
		return hasRole(context, context.getRequest(), role);
	}
	
	// asks the JFS role asserting service whether the user of the given request has the role
	public boolean hasRole(IInternalServiceProvider context, HttpRequest httpRequest, RepositoryRole role) throws RRSException
	{	
        // For example, JazzAdmins produces the JFS server URL followed by the assertRole path
        // ending in roleName=JazzAdmins.
        String jfsUrl = Config.getInstance().getJFSServerURL() + JFS_ASSERTROLE_URL + role.name();
        
        ResponseBinding response = null;
        try {
        	IHttpClientWrapperService httpClientUtil = context.getService(IHttpClientWrapperService.class);
    		HttpResponse jfsResponse = httpClientUtil.getResource(jfsUrl, httpRequest);
    		if(jfsResponse != null) {
    			if(jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		            try {
		            	InputStream inputStream = jfsResponse.getEntity().getContent();
		                if (inputStream == null) {
		                    return false; // probably unlikely
		                }
		                
		                BindingFactory bindingFactory = new BindingFactory();
		                // The binding reads the value found at the XPath declared on
		                // ResponseBinding.
		                response = (ResponseBinding) bindingFactory.createBinding(ResponseBinding.class, inputStream);
		                inputStream.close();
		                
		                // Any other value, including null, means the role is not held.
		                if (!"OK".equals(response.getResponseValue())) {
		                    return false;
		                }
		            }  
		            catch (Exception e) {
		            	e.printStackTrace();
		            	return false; // probably highly unlikely
		            } 
		            finally {
		                // This runs on every path out of the try, including the early returns of
		                // false, so the response is always released.
		                httpClientUtil.finalizeResponse(jfsResponse);
		            }
		            return true;
    			}
    			try {
    				// Any non-200 status becomes an UnexpectedResponseException built from the 401
    				// code string and the response. It is released in the finally block before it
    				// reaches the catch below.
    				throw RRSException.newUnexpectedResponseException(HttpStatus.SC_UNAUTHORIZED+"", jfsResponse);
    			} finally {
    				httpClientUtil.finalizeResponse(jfsResponse);
    			}
    		}
        } catch (RRSException e) {
        	// An unexpected response with error code 500 counts as not holding the role, while any
        	// other code is rethrown. Other RRSExceptions are printed and end in false.
        	if(e instanceof UnexpectedResponseException) {
        		if(e.getErrorCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR)
        			return false;
        		throw e;
        	}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is reached when the client returns null or after an exception was printed, and both
		// count as not holding the role.
		return false;
	}
	
	/**
	 * JFS SOAP response binding
	 */
	@Namespaces({
		@Namespace(prefix="soapenv", uri="http://schemas.xmlsoap.org/soap/envelope/"),
	})
	public static interface ResponseBinding {		
		// The soapenv prefix in this path resolves through the @Namespaces declaration above.
		@XPathLocation(path="/soapenv:Envelope/soapenv:Body/response/returnValue/value")
		String getResponseValue();
	}

}
