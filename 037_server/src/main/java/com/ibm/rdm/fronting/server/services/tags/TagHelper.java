/*
 * Reads tag-related request parameters for the tag services, turning their presence or value into
 * booleans, strings or a Scope and rejecting some malformed values as bad requests.
 */
package com.ibm.rdm.fronting.server.services.tags;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;

import java.util.Map;

import org.apache.http.HttpRequest;

public class TagHelper implements ITagHelper {

	public boolean isTaggedResourcesRequest(IInternalHttpServiceExecutionContext context) {
		HttpRequest request = context.getRequest();
		String requestURIString = RequestUtils.getRequestURI(request);
		// This check parses the raw request URI's query string, whereas the other two methods use
		// the request parameter map.
		Map<String, String> params = RequestUtils.buildQueryParamsMap(requestURIString);
		boolean taggedResources = false;
		if (params.containsKey("taggedResources")) { //$NON-NLS-1$
			taggedResources = true; 
		}
		return taggedResources;
	}
	
	/**
	 * Returns null when taggedResource is absent and the first value when it has several; a key
	 * present with no values is a bad request.
	 */
	public String getTaggedResourceFromQuery(IInternalHttpServiceExecutionContext context) throws RRSException {
		HttpRequest request = context.getRequest();
		Map<String, String[]> params = RequestUtils.getParameterMap(request);
		String taggedResource = null;
		if (params.containsKey("taggedResource")) { //$NON-NLS-1$
			if (params.get("taggedResource").length > 0) { //$NON-NLS-1$
				taggedResource = params.get("taggedResource")[0]; //$NON-NLS-1$
			} else {
				throw RRSException.newBadRequestException(ServerMessages.TagServiceInternal_6); 
			}
		}
		return taggedResource;
	}
	
	/**
	 * Maps an absent scope to null, "private" to PRIVATE and "public" to PUBLIC. Any other value,
	 * including a key with no values, is a bad request, and the comparison is case-sensitive.
	 */
	public Scope getAllTagsScope(IInternalHttpServiceExecutionContext context) throws RRSException {
		HttpRequest request = context.getRequest();
		Map<String, String[]> params = RequestUtils.getParameterMap(request);
		// This initial value is always replaced, because every branch below either assigns the
		// scope or throws.
		Scope scope = Scope.PUBLIC;
		
		if (params.containsKey("scope")) { //$NON-NLS-1$
			String[] scopeValue = params.get("scope"); //$NON-NLS-1$
			if (scopeValue.length > 0 && "private".equals(scopeValue[0])) { //$NON-NLS-1$
			    scope = Scope.PRIVATE;
			}else if (scopeValue.length > 0 && "public".equals(scopeValue[0])) { //$NON-NLS-1$
			    scope = Scope.PUBLIC; 
			}else {
				throw RRSException.newBadRequestException(ServerMessages.TagCountServiceInternal_1); 
			}
		} else {
			scope = null;
		}
		return scope;
	}
}
