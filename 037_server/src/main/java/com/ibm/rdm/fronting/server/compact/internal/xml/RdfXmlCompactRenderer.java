package com.ibm.rdm.fronting.server.compact.internal.xml;

import com.ibm.rdm.fronting.server.common.compact.CompactRendering;
import com.ibm.rdm.fronting.server.common.util.HtmlEncoder;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.CompactInfoBean;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Handles compact rendering of an xml resource type.
 */
public class RdfXmlCompactRenderer extends CompactRenderer {

	public RdfXmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
		super(context);
	}
	
	public void handle(String method, ICompactResourceInfo compactResourceInfo, IInternalHttpServiceExecutionContext context,
			IInternalDomainService domain) throws Exception {
		if ("GET".equals(method)) { //$NON-NLS-1$
			handleGET(compactResourceInfo, context);
		}else{
			// Only GET is handled; any other method fails the request with a runtime exception.
			throw new RuntimeException(new StringBuilder("Method ").append(method).append(" is not supported").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * 
	 * Creates the compact rendering document to be filled in.
	 * @return a new compact rendering
	 */
	protected CompactRendering getCompactRendering(){
		// The default rendering passes true and false to the CompactRendering constructor.
		return new CompactRendering(true, false);
	}
	
	private void handleGET(ICompactResourceInfo compactResourceInfo, IInternalHttpServiceExecutionContext context) throws Exception {

		// Query parameters are parsed from the request URI before the headers are changed below.
		String fronRequestQuery = RequestUtils.getRequestURI(context.getRequest());
		String requestPathResource = getResourceUriPath(context);
		Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(fronRequestQuery);
		
		/* remove the request URI and cache validation headers for the compact rendering request */
		context.getRequest().removeHeaders("Request-URI"); //$NON-NLS-1$
		context.getRequest().removeHeaders("If-Modified-Since"); //$NON-NLS-1$
		context.getRequest().removeHeaders("If-None-Match"); //$NON-NLS-1$
		
		String query = queryParams.get("resource"); //$NON-NLS-1$
		/* get resource param uri if resource is not null else resource is already resolved*/
		String resourceUri = (query == null) ? requestPathResource : getResourceParam(query);
		context.getRequest().setHeader("Request-URI", resourceUri); //$NON-NLS-1$
		
		processForCompactRendering(compactResourceInfo,context);
	}


	/**
	 * Builds the compact rendering and writes it to the response.
	 * 
	 * @param compactResourceInfo - The info to be rendered
	 * @param context - The context with the request and the response
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("nls")
	private void processForCompactRendering(ICompactResourceInfo compactResourceInfo,IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		HttpResponse rdrResponse = context.getResponse();

		CompactRendering compactRendering;
        
			compactRendering = compactRender(context, compactResourceInfo);

			// add the content to the response
			addContentToResponse(rdrResponse, compactRendering.getRdfXmlString(), compactRendering.getContentType());
	}
	
	/**
	 * Builds the compact rendering from the metadata associated to the resource
	 * 
	 * @return - the filled-in CompactRendering
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("nls")
	protected CompactRendering compactRender(IInternalHttpServiceExecutionContext context, ICompactResourceInfo compactResourceInfo) throws Exception {

		String fronRequestQuery = RequestUtils.getRequestURI(context.getRequest());
		String baseLine = CompactRenderer.getBaseline(context);
		
		// Subclasses decide the concrete rendering type through this factory method.
		CompactRendering rendering = getCompactRendering();
		
		// Presentation URL is the incoming request URI with "/compact/html" appended, e.g.
		// ".../res/compact" becomes ".../res/compact/compact/html".
		rendering.setPresentationUrl(fronRequestQuery+"/compact/html");
		rendering.setAboutUrl(compactResourceInfo.getUri());
		String dcTitle = compactResourceInfo.getCompactTitle();
		rendering.setSupportsSmallPreview(compactResourceInfo.getSupportsSmallPreview());
		rendering.setSupportsLargePreview(compactResourceInfo.getSupportsLargePreview());
		rendering.setSmallPreferredWidth(compactResourceInfo.getSmallPreferredWidth());
		rendering.setSmallPreferredHeight(compactResourceInfo.getSmallPreferredHeight());
		rendering.setLargePreferredWidth(compactResourceInfo.getLargePreferredWidth());
		// Large preferred height is taken from the large preferred height of the resource info.
		rendering.setLargePreferredHeight(compactResourceInfo.getLargePreferredHeight());
		// Both initial heights are fixed at 125 regardless of the resource info.
		rendering.setSmallInitialHeight(125);
		rendering.setLargeInitialHeight(125);
		// The title is HTML-encoded first and then XML-escaped, so markup characters end up
		// escaped twice in the RDF/XML output.
		rendering.setDcTitle(XMLUtil.escapeStringForXML(HtmlEncoder.encode(dcTitle)));
		rendering.setIconUrl(CompactInfoBean.getImagesUrl()+"/"+compactResourceInfo.getIconName());
		rendering.setBaseline(baseLine);

		return rendering;
	}

}
