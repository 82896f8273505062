/*
 * Routes each DOORS request to a command object and translates resource addresses in both
 * directions. Every HTTP verb handler wraps this service and its execution context in a new
 * DoorsResourceUtil. It passes that to the matching request class's factory and runs the result
 * with call(). getStorageLocation maps a fronting URI to a JFS storage URL, and
 * getFrontingLocation maps a JFS URI back from its last path segment; both log the failure and
 * return null if anything goes wrong. One post-processor is shared by all requests and is reached
 * through the static afterRequestProcessing.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class DoorsServiceInternal extends InternalDomainServiceBase implements IInternalDomainService, IPermissions
{
    /**
     * getServiceInfo reports this same constant for every request URI.
     */
    public static final RRCConstants.Service service = RRCConstants.Service.DOORS;
    
    private static Log                                     logger                = LogFactory.getLog(DoorsServiceInternal.class);
    /**
     * Static, so a single instance is shared by all requests handled through this class;
     * DoorsServiceRequest reaches it via afterRequestProcessing.
     */
    private static DoorsServiceRequestPostProcessor        requestPostProcessor = new DoorsServiceRequestPostProcessor();
    
    /**
     * The request URI is not consulted; every URI maps to the DOORS service.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI) {
        return service;
    }
    
    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // A new DoorsResourceUtil is built on each call from this service and the current context,
        // and the other verb handlers follow the same pattern with their own request class.
        DoorsServiceGetRequest.create(new DoorsResourceUtil(this, context)).call();        
    }
    
    @Override
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        DoorsServiceDeleteRequest.create(new DoorsResourceUtil(this, context)).call();         
    }
    
    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        DoorsServiceHeadRequest.create(new DoorsResourceUtil(this, context)).call();
    }
    
    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        DoorsServicePostRequest.create(new DoorsResourceUtil(this, context)).call();
    }
    
    @Override
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        DoorsServicePutRequest.create(new DoorsResourceUtil(this, context)).call();
    }
    
	@Override
	/**
	 * <b> URI translation </b>
	 * <p>
	 * The doors path of the fronting request URI is converted to its jazz form and
	 * prefixed with the JFS storage url and the service namespace.
	 * Returns null if the translation fails.
	 */
	public String getStorageLocation(IInternalHttpServiceExecutionContext context, String requestURI) {
		try {
			
			// The DOORS path is cut out of the fronting URL first, and only that relative part is
			// converted to its jazz form below.
			String relativeURI = ResourceNameUtils.getDoorsPathFromFrontingUrl(requestURI);
			String storageNameSpace = getServiceInfo(requestURI).getNamespace();
			String translatedURI = ResourceNameUtils.doorsHttpToJazz(relativeURI);
			IConfig config = context.getService(IConfig.class);
			// No separator is inserted between the configured storage URL and the namespace; only
			// the namespace and the translated path are joined with a slash.
			return config.getJFSStorageUrl() + storageNameSpace + "/" + translatedURI;
			
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.getString("DoorsServiceInternal.FailedToTranslateURI"), requestURI, String.valueOf(e))); //$NON-NLS-1$
			// Any failure in the steps above, including a missing config service, ends here, so
			// callers must handle a null location.
			return null;
		}
	}
	
	public String getFrontingLocation(String jfsURI) {
		try {
            URI uri = new URI(jfsURI);
            String rawPath = uri.getRawPath();
            // The raw path keeps its percent-encoding, so the segment reaches jazzToDoorsHttp
            // still encoded; for example a path /ns/a%2Fb has its last slash at index 3 and yields
            // a%2Fb.
            String encodedPart = rawPath.substring(rawPath.lastIndexOf("/") + 1);
            return ResourceNameUtils.jazzToDoorsHttp(encodedPart);
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.getString("DoorsServiceInternal.FailedToTranslateURI"), jfsURI, String.valueOf(e))); //$NON-NLS-1$
			return null;
		}
	}
	
	public static void afterRequestProcessing(IInternalHttpServiceExecutionContext context) {
	    // Runs the shared DOORS response adjustments on the context's request and response.
	    requestPostProcessor.process(context);
	}
	
    @Override
    public void checkPermissions ( IInternalHttpServiceExecutionContext context,
                                   ProjectContext projectContext, byte[] requestContentBytes )
    throws Exception {
        super.checkPermissions(context, projectContext, requestContentBytes);
    }

	/**
	 * Doors adapter doesn't do license checks
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
}
