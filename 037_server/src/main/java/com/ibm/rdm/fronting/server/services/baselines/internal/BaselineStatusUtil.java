/*
 * Reports whether a baseline is still being created by looking for its URL in the JFS baselines
 * status listing. A lazily created single instance resolves the listing URL from the
 * "jfs:baselines" service entry in the configuration and keeps it in a static field.
 * isBaselineInProgress issues a GET on behalf of the current request, strips the request's
 * conditional headers for that call, and restores them afterwards.
 */
package com.ibm.rdm.fronting.server.services.baselines.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class BaselineStatusUtil {

	private static BaselineStatusUtil INSTANCE = null;
	private static String baselinesServiceProperty = "jfs:baselines";
	private static String baselinesUrl = null;
	
	public static BaselineStatusUtil getInstance(){
		if (INSTANCE == null) {
			INSTANCE = new BaselineStatusUtil();
		}
		return INSTANCE;
	}
	
	private BaselineStatusUtil(){
		baselinesUrl = Config.getInstance().getJFSServiceFor(baselinesServiceProperty);
	}
	
	public boolean isBaselineInProgress(IInternalHttpServiceExecutionContext context, String baselineUrl){
		// Defaults to true, so a null or non-200 response, or an exception, reports the baseline
		// as still in progress.
		boolean baselineInProgress = true;
		IHttpClientWrapperService httpClient = context
		.getService(IHttpClientWrapperService.class);
		String ifModifiedSince = null;
		String ifNoneMatch = null;
		
		// Removing If-Modified-Since and If-None-Match keeps the status GET from being answered
		// with 304 and no body; both are restored after the call so later handling of the request
		// still sees them.
		if (context.getRequest().getFirstHeader("If-Modified-Since")!= null){
			ifModifiedSince = context.getRequest().getFirstHeader("If-Modified-Since").getValue();
			context.getRequest().removeHeaders("If-Modified-Since");
		}
		if (context.getRequest().getFirstHeader("If-None-Match")!= null){
			ifNoneMatch = context.getRequest().getFirstHeader("If-None-Match").getValue();
			context.getRequest().removeHeaders("If-None-Match");
		}
		
		HttpResponse response = null;
		try {
			response = httpClient.getResource(baselinesUrl, context
					.getRequest());
			
			// the baseline is in progress as long as the status listing mentions it
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String statusContents = StreamUtil.readStream(response.getEntity().getContent());
				// A plain substring test: the baseline counts as finished only when a 200 listing
				// no longer contains its URL anywhere.
				if (statusContents.indexOf(baselineUrl) < 0){
					baselineInProgress = false;
				}
			}
		} catch (Exception e) {
			// not fatal
			e.printStackTrace();
		}
		finally{
			try {
				if (response != null) {
					httpClient.finalizeResponse(response);
				}
			} catch (Exception e) {
				// not fatal
				e.printStackTrace();
			}
		}
		if (ifModifiedSince != null){
			context.getRequest().setHeader("If-Modified-Since", ifModifiedSince);
		}
		if (ifNoneMatch != null){
			context.getRequest().setHeader("If-None-Match", ifNoneMatch);
		}
		return baselineInProgress;
	}
}
