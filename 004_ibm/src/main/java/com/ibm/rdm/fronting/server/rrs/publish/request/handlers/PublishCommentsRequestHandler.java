/*
 * Answers a GET by building one XML response that gathers comments for each resourceURI in the
 * request URL. Each resource ID is first normalized from a UUID or legacy form, then turned into a
 * comments query against the front-side server, optionally narrowed by artifactReviewUri. Each
 * returned comments document is merged into the shared response DOM by PublishCommentsHelper, and
 * processGetRequest serializes the result with status 200.
 */
package com.ibm.rdm.fronting.server.rrs.publish.request.handlers;

import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.rrs.publish.internal.RequestContext06;
import com.ibm.rdm.fronting.server.rrs.publish.internal.URLDisector;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PublishCommentsHelper;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestResponseUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PublishCommentsRequestHandler extends PublishRequestHandler 
{

	public PublishCommentsRequestHandler(RequestContext06 requestContext) 
	{
		super(requestContext);
	}
	
	private Document buildCommentsResponse() throws Exception
	{
		String _source = Tracer.getSource(PublishCommentsRequestHandler.class, "buildResourceComments");
		Tracer _tracer = getRequestContext().getTracer();
		_tracer.call(_source);
		
		// The response DOM and its data-source element are created once and reused by every loop
		// pass below, so the comments for all resources end up in a single document.
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		Element dataSourceElement = RequestResponseUtils.initializeResponseDoc(dom, true);
		
		HttpRequest request = getRequestContext().getScope().getRequest();
		URLDisector requestUrl = new URLDisector(request);
		
		// Only a URL with no query keys at all is rejected; if keys exist but getValues yields no
		// resourceURI values, the loop does nothing.
		if (requestUrl.getKeys().isEmpty())
		{
			_tracer.warn("Required params missing from the request url");
			throw RRSException.newBadRequestParametersException();
		}
		
		String frontSideURL = Config.getInstance().getRDMFrontSideURL();

		for(String resourceId : requestUrl.getValues("resourceURI"))
		{
			// Normalizes the ID before it is placed in the query, so resourceURI=R gives
			// frontSideURL + "/comments?resourceURI=" + R.
			resourceId = getRequestContext().getScope().getUriIfUUID(resourceId);
			resourceId = PublishServiceUtil.getCurrentFromLegacyUri(resourceId);

			StringBuilder sb = new StringBuilder(frontSideURL);
			sb.append("/comments?resourceURI=");
			sb.append(resourceId);
			
			// Only the first artifactReviewUri value is used, and it is appended to the query for
			// every resource.
			String reviewUriParam = requestUrl.getFirstValue("artifactReviewUri");
			if (reviewUriParam != null)
			{
				reviewUriParam = getRequestContext().getScope().getUriIfUUID(reviewUriParam);
				
				reviewUriParam = PublishServiceUtil.getCurrentFromLegacyUri(reviewUriParam);
				sb.append("&artifactReviewUri=" + reviewUriParam);
			}

			_tracer.debug("Getting resource", sb.toString());
			
			Document resourceCommentsDOM = RequestResponseUtils.getResourceDocument(sb.toString(), getRequestContext().getScope(), _tracer);
			
			// A null comments document is skipped; the XPath uses local-name() so entry elements
			// match whatever their namespace.
			if (resourceCommentsDOM != null)
			{
				PublishCommentsHelper publishCommentsHelper = new PublishCommentsHelper(getRequestContext());
				
				publishCommentsHelper.updateWithComments(dom, dataSourceElement, resourceCommentsDOM, "/*[local-name()='comments']/*[local-name()='entry']");
			}
		}
		_tracer.endCall(_source);
		return dom;
	}
	/**
	 * Exceptions from building the response, such as the bad-request error, propagate to the
	 * caller and no response is set.
	 */
	public void processGetRequest() throws Exception
	{
		RequestContext06 context = getRequestContext();
		Document xmlResponse = buildCommentsResponse();
		RequestResponseUtils.setResponse(context.getResponse(), PublishServiceUtil.domToString(xmlResponse), HttpStatus.SC_OK);
	}

}
