/*
 * Looks up a user as a contributor on the configured JFS server and returns the contributor's item
 * id and state id. getContributor calls getContributorResponse, which sends a GET to the
 * contributors admin endpoint using the last path segment of the user as the search term. It then
 * binds the SOAP reply through the XPath paths declared on ResponseBinding. Only the first
 * returned value is used, and the caller's functional flag is stored unchanged.
 */
package com.ibm.rdm.fronting.server.services.process;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

public class ContributorService implements IContributorService {
	private static Log logger = LogFactory.getLog(IContributorService.class);
	
	/**
	 * Holds values fixed at construction, since there are no setters; functional comes from the
	 * caller and is never read from the server reply.
	 */
	public class Contributor implements IContributorService.IContributor {
		
		private String itemId;
		private String stateId;
		private final boolean functional;
		
		public Contributor(String itemId, String stateId, boolean functional) {
			this.itemId = itemId;
			this.stateId = stateId;
			this.functional = functional;
		}

		public String getItemId() {
			return itemId;
		}

		public String getStateId() {
			return stateId;
		}

		public boolean isFunctional() {
			return functional;
		}
	}
	/**
	 * BindingFactory reads this binding: the soapenv prefix in the paths resolves to the SOAP 1.1
	 * envelope namespace, and each value element under returnValue becomes one ResponseValue.
	 */
	@Namespaces(@Namespace(prefix = "soapenv", uri = "http://schemas.xmlsoap.org/soap/envelope/"))
	public interface ResponseBinding {
		@XPathLocation(path = "/soapenv:Envelope/soapenv:Body/response/returnValue/value")
		public List<ResponseValue> responseValues();
		
		public static interface ResponseValue {
			/**
			 * These paths are relative to each value element, not to the envelope root.
			 */
			@XPathLocation(path = "elements/itemId")
			public String getItemId();
			
			@XPathLocation(path = "elements/stateId")
			public String getStateId();

		}
	}
	
	/**
	 * The page size is fixed at 50, and the search term goes last, so the user segment ends the
	 * URL.
	 */
	private static final String JFS_CONTRIBUTORS_URL = "/service/com.ibm.team.repository.service.internal.IAdminRestService/contributors?pageSize=50&searchTerm="; //$NON-NLS-1$

	/**
	 * Returns null when the reply has no body stream, fails XML parsing or holds no values;
	 * otherwise the first match wins, even when the search term matched several contributors.
	 */
	public IContributor getContributor(IInternalHttpServiceExecutionContext context, String user, boolean functional)
			throws Exception {
		ResponseBinding responseBinding = getContributorResponse(context, user);
		if (responseBinding == null) {
			return null;
		}
		List<ResponseBinding.ResponseValue> responseValues = responseBinding.responseValues();
		if(responseValues.size() > 0) {
			ResponseBinding.ResponseValue responseValue = responseValues.get(0);
			Contributor contributor = new Contributor(responseValue.getItemId(), responseValue.getStateId(), functional);
			return contributor;			
		}
		return null;		
	}
		
	private ResponseBinding getContributorResponse(IInternalHttpServiceExecutionContext context, String user) throws Exception {
		// The search term is the text after the last slash, so a user URI ending in /users/u123
		// gives u123; with no slash, lastIndexOf gives -1, the index becomes 0 and the whole
		// string is used.
		String licenseUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSServerURL())).append(JFS_CONTRIBUTORS_URL).append(user.substring(user.lastIndexOf("/") + 1)).toString(); //$NON-NLS-1$

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class); 
		// The incoming request is passed along with the outgoing GET to the wrapper service.
		HttpResponse jfsResponse = httpClient.getResource(licenseUrl, context.getRequest());
		try {
			InputStream inputStream = jfsResponse.getEntity().getContent();
			if (inputStream == null)
				return null;
			
			BindingFactory bindingFactory = new BindingFactory();
			ResponseBinding response = (ResponseBinding) bindingFactory.createBinding(ResponseBinding.class, inputStream);
			inputStream.close();
			return response;
		} catch (SAXException e) {
			logger.debug("CRRRS041222E Exception occurred while parsing the contributors response", e); //$NON-NLS-1$
			return null;
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}				
	}
	
}
