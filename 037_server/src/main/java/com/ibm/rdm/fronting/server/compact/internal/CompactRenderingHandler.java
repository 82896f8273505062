/*
 * Domain service that serves compact renderings of resources for GET and HEAD. A fixed, ordered
 * list of renderer factories decides both whether a request is a compact render request and which
 * factory handles it: the first factory whose appliesToRequest accepts the request and method
 * wins. Handling loads compact resource info, clears any response entity, then creates a renderer
 * from the winning factory and lets it write the response, passing along the domain service given
 * at construction. The service reports no license check and returns null service info for every
 * URI.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.ibm.rdm.fronting.server.compact.internal.html.HtmlCompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.info.CompactResourceInfoProvider;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.compact.internal.xml.OSLCCompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.xml.RdfXmlCompactRendererFactory;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Orchestrates the rendering of a compact resource.
 *
 */
public class CompactRenderingHandler extends InternalDomainServiceBase implements ICompactRenderingHandler {

    private static Log logger = LogFactory.getLog(CompactRenderingHandler.class);

    /**
     * Order matters: both lookups stop at the first match, so a request accepted by two factories
     * is always handled by the earlier one, RDF/XML before HTML before OSLC.
     */
    private static final List<ICompactRendererFactory> RENDERER_FACTORIES = Arrays
            .asList(new ICompactRendererFactory[] { new RdfXmlCompactRendererFactory(), new HtmlCompactRendererFactory(),
                    new OSLCCompactRendererFactory() });

	/**
	 * Service that renderers delegate to; for example, the HTML renderers pass HEAD requests on to
	 * its doHeadInternal.
	 */
	private IInternalDomainService domainService;
    
    public CompactRenderingHandler(IInternalDomainService domainService) {
        this.domainService = domainService;
	}

	/**
	 * Tests the factories against the method taken from the request line, returning true as soon
	 * as one applies; the handling path instead passes GET or HEAD explicitly.
	 */
	public boolean isCompactRenderRequest(IInternalHttpServiceExecutionContext context) {
        for (ICompactRendererFactory renderFactory : RENDERER_FACTORIES) {
            if (renderFactory.appliesToRequest(context, context.getRequest().getRequestLine().getMethod())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Renderer factory " + renderFactory + " applies to this request");
                }
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No renderer factory applies to this request");
        }
        return false;
	}

    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        handleCompactRenderingRequest(HttpConstants.HttpMethod.GET.name(), context, domainService);
    }

    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        handleCompactRenderingRequest(HttpConstants.HttpMethod.HEAD.name(), context, domainService);
    }

	/**
	 * Returns true when a renderer ran and false when no factory applies, but the doGet and doHead
	 * callers ignore the result. Compact info is loaded before any factory is tested, so it is
	 * loaded even when none applies.
	 */
	private boolean handleCompactRenderingRequest(String method, IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) throws Exception {
		// Load up the resource
		ICompactResourceInfo compactResourceInfo = CompactResourceInfoProvider.getCompactInfo(true, context);
		
		// Ensure no entity lingering in the response
        context.getResponse().setEntity(null);
		
        // Execute the renderer
        ICompactRenderer renderer;
        for (ICompactRendererFactory rendererFactory : RENDERER_FACTORIES) {
            if (rendererFactory.appliesToRequest(context, method)) {
                // A new renderer is created for each request from the context and the info loaded
                // above.
                renderer = rendererFactory.create(context, compactResourceInfo);
                if (logger.isDebugEnabled()) {
                    logger.debug("Renderer " + renderer + " was invoked with " + method);
                }
                renderer.handle(method, compactResourceInfo, context, domainService);
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No renderer was invoked with method " + method);
        }
        return false;
	}
    
    @Override
    protected RRCConstants.Service getServiceInfo(final String requestURI) {
        // Never matches to anything
        return null;
    }

    @Override
    public boolean requiresLicenseCheck() {
        return false;
    }

    /**
     * Returns this object itself as the domain service that runs the GET and HEAD handling.
     */
    @Override
    public IInternalDomainService getService() {
        return this;
    }
}
