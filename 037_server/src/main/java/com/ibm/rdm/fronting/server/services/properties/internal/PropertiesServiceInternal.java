/*
 * Handles HTTP requests for the properties admin page: GET renders it, POST applies submitted
 * property changes and re-renders it, and DELETE, HEAD and PUT are refused as not allowed. GET and
 * POST first pass authenticate. POST updates matching FrontingProperty objects in the shared
 * Config map and, when the submit value contains Save, also writes fronting.properties. Both then
 * render frontingProperties.jsp from a PropertiesFeedInfo into a UTF-8 HTML body.
 */
package com.ibm.rdm.fronting.server.services.properties.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.compact.internal.jsp.JspRenderer;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.properties.PropertiesService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ConfigImpl;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class PropertiesServiceInternal extends InternalDomainServiceBase {
	
	private static final String OVERRIDE_PARAM = "override";
	/**
	 * Form field carrying the submit button value; when it contains Save, POST also persists
	 * values to fronting.properties instead of only changing them in memory.
	 */
	private static final String UPDATE_PROPERTY_PARAM = "updateProp";


	private static final String JSP_DIR = "/com/ibm/rdm/fronting/server/services/properties/internal/html/resources/";

	public PropertiesServiceInternal() {
	}
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI){
		return RRCConstants.Service.Logging;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase#requiresLicenseCheck()
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		authenticate(context);
		
		InputStream responseStream = null;
		
		String requestUrlString = RequestUtils.getBaseUri(context, false);
		URL requestURL = new URL(requestUrlString);
		InputStream content = ((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent();
		String readStream = StreamUtil.readStream(content);
		Map<String, String> params = buildPostParamsMap(readStream);
		
		boolean saveProperties = false;
		
		Map<String, ConfigImpl.FrontingProperty> frontingProperties = Config.getInstance().getFrontingPropertyMap();
		// The control fields are removed from params before the loop below, so only candidate
		// property names are iterated; names missing from the fronting property map are skipped
		// there.
		String updateProperty = params.remove(UPDATE_PROPERTY_PARAM);
		
		if (updateProperty != null && updateProperty.contains("Save")) {
			// we are creating a new property and permanently saving this
			saveProperties = true;
			String newProperty = params.remove("NewProp");
			String newValue = params.remove("NewValue");
			if (newProperty != null && newValue != null) {
				// The new value is trimmed and URL-decoded before it is written, so NewValue=a%20b
				// stores a b.
				String decodedVal = URLDecoder.decode (newValue.trim(),"UTF-8");
				savePropertiesFile(newProperty, decodedVal);
			}
		}

		for (String frontingPropName : params.keySet()){
			ConfigImpl.FrontingProperty frontingProperty = frontingProperties.get(frontingPropName);	
			if (frontingProperty == null) {
				continue;
			}
			String val = params.get(frontingPropName);
			// Trimming happens before decoding and again after, so both raw spaces and encoded
			// ones such as a trailing %20 are removed from the ends.
			val = val.trim();
			String decodedVal = URLDecoder.decode (val,"UTF-8");
			
			try {
				// setValue runs only when the decoded value differs from the current one, while
				// the file write below runs for every submitted known property when saving.
				if (!decodedVal.trim().equals(frontingProperty.getValue())) {
					frontingProperty.setValue(decodedVal.trim());
				}			
				if (saveProperties) {
					savePropertiesFile(frontingPropName, decodedVal.trim());
				}
			} catch (Exception e) {
				PropertiesService.logger.error("Could not update property: " + frontingPropName + 
						" = " + decodedVal, e);
				// The failure is logged with the property and value, then rethrown, so properties
				// handled earlier in the loop keep their new values and later ones are not
				// applied.
				throw e;
			}
		}
		
		// The page is rebuilt with override off, so read-only rows show as read-only again after a
		// POST.
		PropertiesFeedInfo info = new PropertiesFeedInfo();
		responseStream = getHtmlResponseForProperties(requestURL, info, context);
		
		context.getResponse().setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());

		setResponseEntity(context.getResponse(), responseStream);
	}

	/**
	 * Sets one key in the app-context properties and rewrites the whole fronting.properties file
	 * from them via Properties.store; when saving, this runs once per submitted property.
	 */
	private void savePropertiesFile(String frontingPropName, String decodedVal)
			throws IOException, FileNotFoundException {
		Properties props = Config.getInstance().getAppContextConfigProps("fronting.properties");
		props.setProperty(frontingPropName, decodedVal.trim());
		File propFile = Config.getInstance().getAppContextConfigFile("fronting.properties");
		String comment = "Properties updated";
		try (FileOutputStream out = new FileOutputStream(propFile)) {
			props.store(out, comment);
		}
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		authenticate(context);
		
		InputStream responseStream = null;
		
		String requestUrlString = RequestUtils.getBaseUri(context, false);
		URL requestURL = new URL(requestUrlString);
		String requestUrl = RequestUtils.getRequestURI(context.getRequest());

		// Only the presence of the override key matters, so any value, even false, enables
		// override mode.
		Map<String, String> params = RequestUtils.buildQueryParamsMap(requestUrl);
		String overrideParam = params.get(OVERRIDE_PARAM);
		boolean override = false;
		if (overrideParam != null) {
			override = true;
		}
		PropertiesFeedInfo info = new PropertiesFeedInfo(override);
		responseStream = getHtmlResponseForProperties(requestURL, info, context);
		
		context.getResponse().setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());

		setResponseEntity(context.getResponse(), responseStream);
	}

	private void authenticate(IInternalHttpServiceExecutionContext context)
			throws RRSException {
		// Non-admins are rejected before the disabled check, and both cases raise the same
		// forbidden exception with the same message.
		if( ! RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		
		boolean isServiceDisabled = false;
		// The service counts as disabled when Config reports it disabled, or when the disabled
		// entry in the fronting properties is true, ignoring case and surrounding spaces.
		if (Config.getInstance().getRDMPropertiesDisabled()) {
			isServiceDisabled = true;
		} else {
			Properties frontingProperties = Config.getInstance().getFrontingProperties();
			if (frontingProperties != null) {
				String propertyServiceDisabled = frontingProperties
						.getProperty("ccom.ibm.rdm.fronting.server.properties.disabled");
				if (propertyServiceDisabled != null
						&& propertyServiceDisabled.trim().equalsIgnoreCase("true")) {
					isServiceDisabled = true;
				}
			}
		}

		// do not serve the properties REST service if this is set
		if (isServiceDisabled) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
	}
	
	/**
	 * Splits on & and then on =, keeping only the text between the first and second =; a missing
	 * value maps to an empty string and a repeated key keeps its last value. For example a=1&b=&c
	 * gives a to 1, b to empty and c to empty. Values stay URL-encoded.
	 */
	public static Map<String, String> buildPostParamsMap(String queryString) {
		
		Map<String, String> queryParamsMap = new HashMap<String, String>();
		// A null body yields an empty mutable map, so callers can still call remove on it.
		if (queryString == null) {
			return queryParamsMap;
		}
		
		String[] params = queryString.split("&");
		for (String param : params) {
			String[] paramKeyValue = param.split("=");
			queryParamsMap.put(paramKeyValue[0], paramKeyValue.length > 1 ? paramKeyValue[1] : "");
		}
		return queryParamsMap;
	}

	
	private InputStream getHtmlResponseForProperties(URL requestUrl, PropertiesFeedInfo propsFeedInfo, IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		JspRenderer renderer = new JspRenderer();

		renderer.setAttribute("propertiesFeedInfo", propsFeedInfo);
		// The JSP receives the feed info, the properties service URL built from the front-side
		// base URL, and the override flag as renderer attributes.
		renderer.setAttribute("configUrl", Config.getInstance().getRDMFrontSideURL() + "/" +  RRCConstants.Service.Properties.getName());
		renderer.setAttribute("isOverride", propsFeedInfo.isOverride());
		
		String jsp = JSP_DIR + "frontingProperties.jsp";
		
		String renderedJsp = "";
		
		try {
			renderedJsp = renderer.render(jsp);
		} catch (Exception e) {
			throw new Exception("Error rendering java server page: " + jsp + ": " + e, e);
		}
		
		return new ByteArrayInputStream(renderedJsp.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}
}
