/*
 * Handles storage requests on top of InternalDomainServiceBase, adding steps around each HTTP
 * verb. HEAD on a URI with five slash-separated parts is answered directly with a fresh ETag.
 * Other verbs defer to the base class and call BookmarkUtil.getConsumerAndToken after a successful
 * POST, after any PUT and after DELETE. New IDs are "rrc" plus a counter from the UID service's
 * Resources namespace and can be handed back through returnUniqueID. getServiceInfo maps the first
 * path segment, relative to the front-side URL, to a service constant.
 */
package com.ibm.rdm.fronting.server.services.resources.internal;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHeader;

public class StorageBaseServiceInternal extends InternalDomainServiceBase {

	public static String atomEntryContentType = "application/atom+xml";
	public static String attributeGroupsStyleEntryContentType = "application/x-com.ibm.rdm.attributegroupstyle+xml";


	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		final String serviceName = getServiceName(requestURI);
		// Only the Templates and BinaryResources names are recognized; any other first segment
		// yields null.
		if (RRCConstants.Service.Templates.getName().equals(serviceName)) {
			return RRCConstants.Service.Templates;
		}
		if (RRCConstants.Service.BinaryResources.getName().equals(serviceName)) {
			return RRCConstants.Service.BinaryResources;
		}
		return null;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
    
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doGetInternal(context);
		
	}
	
	
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		if(isServiceRequest(context.getRequest())){
			// The ETag is the current time in milliseconds, so it changes from call to call; the
			// 200 is set here without consulting the base class.
			Header header = new BasicHeader("ETag", String.valueOf(System.currentTimeMillis()));
			context.getResponse().addHeader(header);
			context.getResponse().setStatusCode(200);
		}else{
			super.doHeadInternal(context);
		}
		
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {		
		
		super.doPostInternal(context);
		// Only a 201 Created answer from the base POST leads to the BookmarkUtil call, which
		// receives one-element arrays as holders.
		if(201 == context.getResponse().getStatusLine().getStatusCode()){
			OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
			OAuthAccessToken[] token = new OAuthAccessToken[1];
			BookmarkUtil.getConsumerAndToken(context, token, consumer);
		}
	}	
		

	/**
	 * Generate a unique ID for the given request. 
	 */
	@Override
	protected String getUniqueID(IInternalHttpServiceExecutionContext hctx)
			throws UIDService.UIDUpdateException {
		IUIDService uidService = hctx.getService(IUIDService.class);
		// The counter comes from the Resources namespace; example: if it returns 42, the ID is
		// rrc42.
		int next = uidService.getAndIncrementNextNumber(RRCConstants.Service.Resources.getNamespace(), null,  hctx);
		StringBuilder sb = new StringBuilder();
		sb.append("rrc").append(next);
		return sb.toString();
	}

	/**
	 * Returns the given UID for reuse.
	 */
	@Override
	protected boolean returnUniqueID(String uid,
			IInternalHttpServiceExecutionContext hctx) {
		boolean returned = false;
		
		// A null uid, or one without the rrc prefix, is not returned and false is reported.
		if (uid != null && uid.startsWith("rrc")) {
			// Example: rrc42 becomes 42; a non-numeric remainder makes Integer.parseInt throw
			// NumberFormatException.
			uid = uid.substring("rrc".length());
			IUIDService uidService = hctx.getService(IUIDService.class);
			returned = uidService.returnUID(RRCConstants.Service.Resources.getNamespace(), null, Integer.parseInt(uid), hctx);
		}
		
		return returned;
	}
	
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doPutInternal(context);
		OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
		OAuthAccessToken[] token = new OAuthAccessToken[1];
		BookmarkUtil.getConsumerAndToken(context, token, consumer);
			
	}
	
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		// look up the project area of the resource before deleting it
		IProjectAreaService projectService = context.getService(IProjectAreaService.class);
		projectService.getProjectForResource(requestURI, context);							
		// The service is resolved from the URI before the base delete runs, so it is still
		// available for the bookmark step afterwards.
		RRCConstants.Service service = getServiceInfo(requestURI);
		super.doDeleteInternal(context);

		OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
		OAuthAccessToken[] token = new OAuthAccessToken[1];
		BookmarkUtil.getConsumerAndToken(context, token, consumer);			
		if(RRCConstants.Service.Resources.equals(service)){
			BookmarkUtil.deleteBookmark(requestURI, context);														
		}
	}
	
	private String getServiceName(String requestURI) {
		// Any query string is dropped so it cannot end up in the first segment.
		if (requestURI.indexOf("?") > -1) {
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		
		String frontSideUrl = Config.getInstance().getRDMFrontSideURL();

        String relativeUri = RelativeUriUtil.getRelativeUri(requestURI, frontSideUrl);
        
		// Example: a relative URI of x/y/z gives x as the service name.
		String[] segments = relativeUri.split("/");
		return segments[0];
	}
	
	/**
	 * Return true if the request URI, without a trailing slash, splits into exactly five segments.
	 * 
	 * @param httpRequest
	 */
	private boolean isServiceRequest(HttpRequest httpRequest) {
		String requestURI = RequestUtils.getRequestURI(httpRequest);
		// A single trailing slash is removed so it does not change the part count.
		if(requestURI.endsWith("/")){
			requestURI = requestURI.substring(0, requestURI.length() - 1);
		}
		String[] array = requestURI.split("/");
		if (array.length == 5) {
			return true;
		}
		return false;
	}
}
