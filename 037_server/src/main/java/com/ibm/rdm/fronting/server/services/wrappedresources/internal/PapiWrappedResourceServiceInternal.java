/*
 * Handles a public API PUT on a wrapped resource. It first describes the resource URI through the
 * query service and takes its resourceContext property, then sets that value as the owning-context
 * request header. It then initializes the owning context from it and hands the request to the
 * standard wrapped-resource PUT.
 */
package com.ibm.rdm.fronting.server.services.wrappedresources.internal;

import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.util.Map;

public class PapiWrappedResourceServiceInternal extends WrappedResourceServiceInternal 
{
	/**
     * Replace a wrapped resource
     * 
     * 
     */
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		String externalResourceURI = RequestUtils.getBaseUriWithPlaceholder(context);
		
		Map<String, String> propertyMap = QueryServiceUtil.describe(externalResourceURI, context);
		
		String resourceContext = propertyMap.get(JFSFoundationVocabulary.resourceContext.getLocalName());
		
		// The header is added before initializeOwningContext and the inherited PUT run, so both
		// see the resource's own context on the request.
		context.getRequest().addHeader("net.galbenia.jfs.owning-context", resourceContext);
		
		context.initializeOwningContext();
		
		super.doPutInternal(context);
	}
    
}
