/*
 * REST service that gathers startup data from registered web UI initializers and returns it as
 * JSON wrapped in a SOAP-style envelope. activate creates and starts the registry, and deactivate
 * stops it and drops it. service therefore relies on being called between these two calls. Only
 * GET on "initializationData" is served. Each call first counts the caller's browser, then queries
 * each registered initializer and writes the combined data.
 */
package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.util.ServiceNotFoundCheckedExceptionUtil;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IWebUIInitializer;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.util.UserAgentParsingUtil;
import com.ibm.team.repository.service.internal.webui.nls.Messages;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class WebUIInitializerRestService extends AbstractService implements IWebUIInitializerRestService {

	/**
	 * These keys nest the payload as soapenv:Body → response → returnValue → value.
	 */
	private static final String SOAPENV_BODY = "soapenv:Body";
	private static final String RESPONSE = "response"; //$NON-NLS-1$
	private static final String RETURN_VALUE = "returnValue"; //$NON-NLS-1$
	private static final String VALUE = "value"; //$NON-NLS-1$
    private static final String USER_AGENT_COUNTER_GROUP = "User agents by browser"; //$NON-NLS-1$
    private static final String COUNTER_FACET = "Number of invocations of WebUIInitializerRestService"; //$NON-NLS-1$
	private static Log logger = LogFactory.getLog(WebUIInitializerRestService.class);
	
	private WebUIInitializerRegistry registry;

	@Override
	protected void activate() {
		super.activate();
		registry = new WebUIInitializerRegistry();
		registry.start();
	}

	/**
	 * The registry is stopped before super.deactivate. After that, the field is null, so a later
	 * service call would fail at registry.iterator().
	 */
	@Override
	protected void deactivate() {
		registry.stop();
		registry = null;
		super.deactivate();
	}

	public void service(String method, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The URI is checked before the method, so a wrong path returns 404 even when the method
		// is also wrong.
		if (!"initializationData".equals(uri)){ //$NON-NLS-1$
			ServerHttpUtil.serializeError(request,response,HttpServletResponse.SC_NOT_FOUND,
                NLS.bind(Messages.getClientString("WebUIInitializerRestService.NotFound"), uri)); //$NON-NLS-1$
			return;
		}
		if (!"GET".equals(method)){ //$NON-NLS-1$
			ServerHttpUtil.serializeError(request,response,HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					Messages.getClientString("WebUIInitializerRestService.InvalidMethod")); //$NON-NLS-1$
			return;
		} 
		
		// count the calling browser
		updateCounters(request);
		
		// The result is keyed by each descriptor's id attribute. A later descriptor with the same
		// id overwrites the earlier entry.
		JSONObject intializationDataArray = new JSONObject();
		Iterator<IWebUIInitializerElementDescriptor> itr = registry.iterator();
		while (itr.hasNext()) {
			IWebUIInitializerElementDescriptor descriptor = itr.next();
			IExtensionServiceElementDescriptor<IWebUIInitializer> extensionServiceElementDescriptor = descriptor
					.getExtensionServiceElementDescriptor();
			// Failures are handled per descriptor, so one broken initializer is logged and
			// skipped, and the rest still contribute to the response.
			try {
				IWebUIInitializer initializer = extensionServiceElementDescriptor.getImplementation();
				if (initializer != null) {
					JSONObject initializationData = initializer.getInitializationData();
					intializationDataArray.put(descriptor.getIdAttribute(), initializationData);
				} else {
					String message = String.format("The IWebUIInitializer is unavailable: %s", //$NON-NLS-1$
							extensionServiceElementDescriptor);
					logger.warn(message);
				}
			}
			catch (TeamServiceRegistryException e) {
				// An invalid JTS configuration is logged as a warning naming the implementation
				// class, with the stack trace only at debug level. Any other registry failure is
				// logged as an error with its exception.
				if (ServiceNotFoundCheckedExceptionUtil.isInvalidJTSConfigurationException(e)) {
					logger.warn(NLS.bind(Messages.getServerString("WebUIInitializerRestService.InvalidJTSConfiguration"), //$NON-NLS-1$
							extensionServiceElementDescriptor.getImplementationClassAttribute()));
					logger.debug(e.getMessage(), e);
				}
				else {
					String message = String.format("Failed to get the IWebUIInitializer implementation from the descriptor: %s", //$NON-NLS-1$
							extensionServiceElementDescriptor);
					logger.error(message, e);
				}
			}
		}

		// build soap envelope
		JSONObject envelope = new JSONObject();
		// Example: if an initializer with id "a" returns {x:1}, the output is
		// {"soapenv:Body":{"response":{"returnValue":{"value":{"a":{"x":1}}}}}}. With no
		// initializers, the innermost value is an empty object.
		JSONObject soapBody = new JSONObject();
		JSONObject resp = new JSONObject();
		JSONObject value = new JSONObject();
		value.put(VALUE, intializationDataArray);
		resp.put(RETURN_VALUE, value);
		soapBody.put(RESPONSE, resp);
		envelope.put(SOAPENV_BODY, soapBody);

		// serialize the envelope
		ServerHttpUtil.noCache(response);
		// Caching is disabled and the content type is set to JSON in UTF-8 before the writer is
		// obtained, so the writer is created with the response headers already set.
		ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
		Writer w = ServerHttpUtil.negotiateWriter(request, response);
		try {
			envelope.serialize(w, true);
		} finally {
			w.close();
		}

	}

	/**
	 * Groups calls by the browser name parsed from the user-agent header and adds one to that
	 * browser's counter on each request.
	 */
	private void updateCounters(HttpServletRequest request) {
        String userAgent = request.getHeader("user-agent"); //$NON-NLS-1$
        // A missing or blank header is not counted, so no counter is created for it.
        if (userAgent == null || userAgent.trim().length() == 0) return;

        ICounterService counterService = getCounterService();
        String browser = UserAgentParsingUtil.getBrowser(userAgent, logger);
        IScalarCounter counter = counterService.createScalarCounter(USER_AGENT_COUNTER_GROUP, browser, COUNTER_FACET);
        counterService.incrementCounter(counter, 1L);
    }
	
    private ICounterService getCounterService() {
        return getService(ICounterService.class);
    }
    
}
