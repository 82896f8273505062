/*
 * Base for compact HTML renderers. On GET it rewrites the Request-URI header to the resource path
 * without the compact segment and drops conditional headers. It then loads full resource data and
 * renders a JSP page chosen by the subclass, with the resource info as its "resource" attribute,
 * writing the HTML as a 200 response. On HEAD it rewrites the same header and hands the request to
 * the domain service's HEAD handling. Subclasses supply the page name and may override the data
 * loading step.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.compact.internal.jsp.JspRenderer;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.util.Map;

import org.apache.http.HttpResponse;

public abstract class HtmlCompactRenderer extends CompactRenderer {
	
	/**
	 * Directory prefixed to every page name, giving for example ".../html/resources/term.jsp".
	 */
	private static final String JSP_DIR = "/com/ibm/rdm/fronting/server/compact/internal/html/resources/";

    public HtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
		super(context);
	}
    
	@Override
	public void handle(String method, ICompactResourceInfo compactResourceInfo,
			IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
			throws Exception {
		if(HttpConstants.HttpMethod.GET.name().equals(method)) {		
			handleGET(compactResourceInfo, context);
		} else if(HttpConstants.HttpMethod.HEAD.name().equals(method)) {
			handleHEAD(context, domainService);
		} else {
			// Any method other than GET or HEAD fails here; the HTML factory accepts only those
			// two.
			throw new RuntimeException("Method " + method + " is not supported");
		}
	}

	protected void handleHEAD(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) throws Exception{
		String resourceUriPath = getResourceUriPath(context);
		// Removes every "/compact/html" occurrence, so "/rm/res/1/compact/html" becomes
		// "/rm/res/1" before the domain service sees the request.
		String resourceUri = resourceUriPath.replaceAll(HtmlCompactRendererFactory.COMPACT_HTML_PATH_SEGMENT,"");
        // Existing values are removed first, so the request carries exactly one Request-URI
        // header: the rewritten resource path.
        context.getRequest().removeHeaders("Request-URI");
        context.getRequest().setHeader("Request-URI", resourceUri);
        domainService.doHeadInternal(context);
	}
	
	protected void handleGET(ICompactResourceInfo compactResourceInfo, IInternalHttpServiceExecutionContext context) throws Exception {
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String resourceUriPath = getResourceUriPath(context);
		Map<String,String> queryParams = RequestUtils.buildQueryParamsMap(requestURI);
		String resourceUri = resourceUriPath.replaceAll(HtmlCompactRendererFactory.COMPACT_HTML_PATH_SEGMENT,"");
        context.getRequest().removeHeaders("Request-URI");
        context.getRequest().setHeader("Request-URI", resourceUri);
		// Removes the conditional headers before rendering, so they do not reach anything that
		// reads the request afterwards, such as loadFullData.
		context.getRequest().removeHeaders("If-Modified-Since");
		context.getRequest().removeHeaders("If-None-Match");
		// Value of "hover" parsed from the full request URI including its query; null when absent.
		String hoverSize = queryParams.get("hover"); 		
		processForCompactHtmlRendering(compactResourceInfo, context, hoverSize);        
	}
	
	/**
	 * The default only matters to overrides such as the term renderer; here full data is loaded
	 * whatever the hover size.
	 */
	protected void processForCompactHtmlRendering(ICompactResourceInfo compactResourceInfo, IInternalHttpServiceExecutionContext context, String hoverSize) throws Exception {
		if(hoverSize == null){
			hoverSize = "small"; //default value
		}
        HttpResponse response = context.getResponse();
        
    	compactResourceInfo.loadFullData(context);
        String compactHtml = compactRenderHtml(compactResourceInfo);
        addContentToResponse(response, compactHtml.toString(), HttpContentTypes.HTML);
	}
	
	/**
	 * Uses a fresh JspRenderer per call; any failure is rethrown with the page path in the message
	 * and the original exception as its cause.
	 */
	protected String compactRenderHtml(ICompactResourceInfo resourceInfo) throws Exception {
		JspRenderer renderer = new JspRenderer();
		renderer.setAttribute("resource", resourceInfo);
		String jsp = JSP_DIR + getJspPage();
		try {
			return renderer.render(jsp);
		} catch (Exception e) {
			throw new Exception("Error rendering java server page: " + jsp + ": " + e, e);
		}
	}

	protected abstract String getJspPage();
}
