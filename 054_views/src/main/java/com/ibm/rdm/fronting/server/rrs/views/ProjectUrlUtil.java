package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;

import org.apache.http.RequestLine;
import org.apache.http.params.HttpParams;

public class ProjectUrlUtil {
	
	private static final String PROJECT_URL_PARAM = "projectURL"; //$NON-NLS-1$
	
	private static ProjectUrlUtil instance;
	
	/**
	 * Returns the shared instance, creating it on first use
	 * @return the singleton
	 */
	public synchronized static ProjectUrlUtil getInstance() {
		if (instance == null) {
			instance = new ProjectUrlUtil();
		}
		return instance;
	}
	
	/**
	 * Get the owning context from the request params and set the header so that 
	 * later calls within the request will get the owning context from the right place.
	 * @param context
	 */
	public void setHeaderFromProjectURLRequestParam(IInternalHttpServiceExecutionContext context) throws Exception
	{
		// The return value is unused; the owning context is read before the header below replaces
		// it.
		context.getJfsOwningContext();
		String projectUrl = RequestUtils.getFirstParameterValue(context.getRequest(), PROJECT_URL_PARAM);
		if (projectUrl != null)
		{
			context.getRequest().setHeader("net.galbenia.jfs.owning-context", projectUrl);
			// The owning context is re-read after the header is set, so later calls within the
			// request see the projectURL value.
			context.initializeOwningContext();
			
			// remove the projectURL param from the request
			HttpParams params = context.getRequest().getParams();
			params.removeParameter(PROJECT_URL_PARAM);
			context.getRequest().setParams(params);
			
			// also strip the param from the 'Request-URI' header
			RequestLine requestLine = context.getRequest().getRequestLine();
			String uri = requestLine.getUri();
			// Removes the first projectURL=value pair up to the next '&'. The replaces below then
			// tidy the separators left behind, so "?projectURL=x&a=1" becomes "?a=1".
			int idx = uri.indexOf(PROJECT_URL_PARAM + "=");
			if (idx >= 0)
			{
				int endIdx = uri.indexOf("&", idx);
				if (endIdx < 0)
				{
					endIdx = uri.length();
				}
				uri = uri.substring(0, idx) + uri.substring(endIdx);
			}
			uri = uri.replace(PROJECT_URL_PARAM + "=" + projectUrl, "");
			uri = uri.replace("?&", "?");
			uri = uri.replace("&&", "&");
			
			context.getRequest().setHeader("Request-URI", uri);
			
		}
		
	}

}
