/*
 * Serves the tag collection: GET lists the tags of one resource, or the private, public or all
 * tags, optionally within a baseline; POST creates a tag; DELETE, HEAD and PUT are rejected. GET
 * first validates the query, then rebuilds the request URL with rebuildUrl. That rebuilt URL is
 * passed to the scope lookups and returned as Location. POST rewrites the request body, lets the
 * base class create the tag, and then uses the Location header the base class set to create the
 * tag's tagged-resources record.
 */
package com.ibm.rdm.fronting.server.services.tags.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.tags.ITagHelper;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.TaggedResourcesUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * Service implementation to handle a tags request.
 *
 */
public class TagsServiceInternal extends InternalDomainServiceBase {
		
	/**
	 * A single logger shared by every instance and exposed through getLogger.
	 */
	private static Log logger = LogFactory.getLog(TagsServiceInternal.class);
	
	public static Log getLogger() { 
		return logger;
	}
	
	@Override
    protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Tags;
	}

    /**
     * This service requires a license check.
     */
    @Override
    public boolean requiresLicenseCheck() {
    	return true;
    }

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(request);
		
		ITagHelper tagHelper = context.getService(ITagHelper.class);
    	String taggedResource = tagHelper.getTaggedResourceFromQuery(context);

    	String contentType;
		String responseContent = null;
		HttpResponse response;
		int rc;

    	// Only the presence of If-None-Match is checked; its value is never compared.
    	Header ifNoneMatchHeader = request.getFirstHeader("If-None-Match");
    	Scope scope = tagHelper.getAllTagsScope(context);
    	String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
		String inBaseline = getInBaseline(context);
    	// A project parameter that is present but empty is rejected, while an absent one is
    	// allowed.
    	if (projectUrl != null && projectUrl.length() == 0) {
    		throw RRSException.newBadRequestParametersException();
    	}

    	// The rebuilt URL keeps only the recognised parameters, and it is what the private, public
    	// and all-tags lookups receive.
    	requestURI = rebuildUrl(requestURI, taggedResource, projectUrl, inBaseline, scope);

		contentType = HttpContentTypes.RRCTags.getMimeType();
		// A tagged resource takes precedence over scope, and a null or unrecognised scope falls
		// through to all tags.
		if (taggedResource != null) {
			if (inBaseline == null)
				responseContent = TagServiceUtil.doGetTagsForResource(taggedResource, context);
			else 
				responseContent = TagServiceUtil.doGetTagsForResourceInBaseline(taggedResource, inBaseline, context);
    	} else if (scope == Scope.PRIVATE) {
    		responseContent = TagServiceUtil.doGetPrivateTags(requestURI, context);
    	} else if (scope == Scope.PUBLIC) {
    		responseContent = TagServiceUtil.doGetPublicTags(requestURI, context);
    	} else {
    		responseContent = TagServiceUtil.doGetAllTags(requestURI, context);
    	}
		response = context.getResponse();
		// Null content gives 500; empty content with If-None-Match gives 304; empty content
		// without that header gives 200 with an empty body.
		if (responseContent == null) {
			rc = 500;
		} else if (null != ifNoneMatchHeader && responseContent.length() == 0) { //empty result set 304
			rc = 304;
		} else {
			rc = 200;
		}
		// A body is attached only for 200, while the status and Location are set for every
		// outcome.
		if (rc == HttpStatus.SC_OK) {
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			byte[] contents = responseContent.getBytes(CharSet.Utf8.toString());
			outEntity.setContent(new ByteArrayInputStream(contents));
			response.setHeader("Content-Length", String.valueOf(contents.length));
			response.setHeader("Content-Type", contentType + ";charset=" + CharSet.Utf8.toString());
		}
		response.setStatusCode(rc);
		response.setHeader("Location", requestURI);
	}


	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

 		// A scope parameter is not allowed when creating a tag.
 		Map<String,String[]> params = RequestUtils.getParameterMap(request);
 		if (params != null && params.containsKey("scope"))
 			throw RRSException.newMethodNotAllowException();

		InputStream content = ((BasicHttpEntityEnclosingRequest)request).getEntity().getContent();
		// The body is deserialized and serialized again, so the base class stores the normalised
		// form of the tag rather than the raw input.
		Tag tag = TagUtil.deserializeTag(content);
		byte[] bytes = TagUtil.serializeTag(tag, false).getBytes(HttpClientUtil.UTF_8);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		outEntity.setContent(new ByteArrayInputStream(bytes));
		((BasicHttpEntityEnclosingRequest) request).setEntity(outEntity);


		super.doPostInternal(context);
		// This relies on the base class setting a Location header; without it, getFirstHeader
		// returns null and this line fails.
		String frontSideUrl = response.getFirstHeader("Location").getValue();


		TaggedResourcesUtil.createTaggedResources(context, frontSideUrl);

	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * Keeps the path plus "?" and appends either taggedResources=value alone, or each non-null
	 * resourceContext, scope and inBaseline followed by "&". For example, "/t?x=1" with only
	 * resourceContext "p" becomes "/t?resourceContext=p".
	 */
	protected String rebuildUrl(String originalUrl, String taggedResource, String resourceContext, String inBaseline, Scope scope) {
		int queryCharacterIndex = originalUrl.indexOf("?");
		String baseUrl = originalUrl + "?";
		if (queryCharacterIndex > -1){
			baseUrl = originalUrl.substring(0, queryCharacterIndex+1);
		}

		StringBuffer urlBuffer = new StringBuffer(baseUrl);
		if (taggedResource != null) {
			urlBuffer.append("taggedResources");
			urlBuffer.append("=");
			urlBuffer.append(taggedResource);
		} else {
			if (resourceContext != null) {
				urlBuffer.append("resourceContext");
				urlBuffer.append("=");
				urlBuffer.append(resourceContext);
				urlBuffer.append("&");
			}
			if (scope != null) {
				urlBuffer.append("scope");
				urlBuffer.append("=");
				urlBuffer.append(scope.value());
				urlBuffer.append("&");
			}
			if (inBaseline != null) {
				urlBuffer.append("inBaseline");
				urlBuffer.append("=");
				urlBuffer.append(inBaseline);
				urlBuffer.append("&");
			}

			// remove the trailing separator
			urlBuffer.deleteCharAt(urlBuffer.length()-1);
		}

		return urlBuffer.toString();
	}

	/**
	 * Null means no baseline, and an empty value is rejected with a bad request.
	 */
	protected String getInBaseline(IInternalHttpServiceExecutionContext context) throws Exception {
		String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline");
		if (inBaseline != null && inBaseline.length()==0)
			throw RRSException.newBadRequestException(ServerMessages.FolderServiceInternal_5);
		
		return inBaseline;
	}

}
