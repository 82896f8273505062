/*
 * Base for commands that serve one fronting-server HTTP request. Construction takes the request,
 * response, domain service and JFS services from the execution context and resolves the request
 * URI's resource mapping once, so subclasses read fixed fields rather than querying the context
 * again. Subclasses use the helpers to check permissions against a project context, write a
 * status, body and headers into the fronting response, look up the project type system, and take
 * apart the request path. Commands built from an IJFSServices get the context and domain service
 * from that object and never resolve a mapping.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;

public abstract class RRSHttpCommandBase extends RRSCommandBase  {
	
	private static Log logger = LogFactory.getLog(RRSHttpCommandBase.class);
	
	/**
	 * Null when the request URI has no registered mapping or the command was built from an
	 * IJFSServices.
	 */
	private IRRSResourceMapping requestUriResourceMapping ;
	
	protected final HttpRequest frontingServerRequest ;
	protected final HttpResponse frontingServerResponse ;
	protected final IInternalDomainService domainService ;
	protected final IJFSServices jfsServices ;
	protected final IInternalHttpServiceExecutionContext httpContext ;

	
	/**
	 * An IllegalArgumentException from the mapping lookup means the URI is not mapped and leaves
	 * the mapping null; any other exception is wrapped in a RuntimeException, so construction
	 * fails.
	 */
	protected RRSHttpCommandBase(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context) ;
		this.frontingServerRequest = context.getRequest() ;
		this.frontingServerResponse = context.getResponse() ;
		this.domainService = domainService;
		this.httpContext = context;
		this.jfsServices = context.getJFSServices(domainService);
		try {
			this.requestUriResourceMapping = RequestUtils.getResourceMapping(httpContext);
		} catch (IllegalArgumentException e) {
			this.requestUriResourceMapping = null; // no mapping for it
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	protected RRSHttpCommandBase(IJFSServices jfsServices){
		this(jfsServices, null);
	}

	/**
	 * Domain service and context come from the given JFS services; serviceInfo is not stored, and
	 * getRequestUriResourceMapping returns null for commands built this way.
	 */
	protected RRSHttpCommandBase(IJFSServices jfsServices,RRCConstants.Service serviceInfo){
		super(jfsServices.getContext()) ;
		IInternalHttpServiceExecutionContext context=jfsServices.getContext();
		this.frontingServerRequest = context.getRequest() ;
		this.frontingServerResponse = context.getResponse() ;
		this.jfsServices = jfsServices;
		this.httpContext = context;
		this.domainService = jfsServices.getDomainService();
		this.requestUriResourceMapping = null;
	}

	
	/**
	 * Uses the project context built from the request; if it has no owning context, falls back to
	 * the project that the project area service finds for the JFS request URI, with one trailing
	 * slash removed, so ".../res/" is looked up as ".../res".
	 */
	protected ProjectContext getProjectContext() throws Exception {
		ProjectContext projectContext = new ProjectContext(this.frontingServerRequest);		
		if (projectContext.getOwningContext()==null) {
			String uri = this.jfsServices.getRequestURI();
			
			if (uri.endsWith("/")) {
				uri=uri.substring(0,uri.length()-1);
			}
			projectContext = new ProjectContext(this.context.getService(IProjectAreaService.class).getProjectForResource(uri,jfsServices.getContext()));
		}
		return projectContext;
	}
	
	/**
	 * Resolves the project context again on each call, then lets the domain service decide;
	 * callers in this package pass null bytes.
	 */
	protected void checkPermissions(IInternalHttpServiceExecutionContext context,byte[] bytes) throws Exception {
		this.domainService.checkPermissions(context, getProjectContext(),bytes);
	}
	
	/**
	 * Logs the message with the JFS request URI and always throws, so it never returns normally.
	 */
	protected void error(String message,int statusCode) throws RRSException {
		logger.error(message+": "+jfsServices.getRequestURI());
		throw new RRSException(message,statusCode);
	}
	
	/**
	 * The body entity is set only for non-null content. Content-Length is "0" for null content, or
	 * else the byte count, so 5 bytes give "5". The status code is set last, and any failure
	 * becomes an RRSException that carries the original exception's text.
	 */
	protected void setResponse(int status, byte[] content, String contentType) throws RRSException {
		try {
			if (content!=null){
				InputStream input = new ByteArrayInputStream(content);
				BasicHttpEntity entity = new BasicHttpEntity();
				this.frontingServerResponse.setEntity(entity);
				entity.setContent(input);
			}
			Header contentLength = new BasicHeader("Content-Length",content==null?"0":String.valueOf(content.length));
			this.frontingServerResponse.setHeader(contentLength);
			
			Header header = new BasicHeader("Content-Type", contentType);
			this.frontingServerResponse.setHeader(header);
			this.frontingServerResponse.setStatusCode(status);
		} catch (Exception e) {
			throw new RRSException("Error setting response: "+e);
		}
	}
	
	/**
	 * Fails with IllegalStateException if no type system provider is registered, and with a
	 * bad-request RRSException if the owning-context header is absent. Only the first such
	 * header's value is used as the project context URL.
	 */
	protected  IProjectTypeSystem getProjectTypeSystem() throws RRSException {
		IProjectTypeSystemProvider typeSystemProvider = this.context.getService(IProjectTypeSystemProvider.class);
		if(typeSystemProvider == null) {
			String msg = String.format("Could not retrieve the service %s from the Service Provider.", IProjectTypeSystemProvider.class.toString());
			throw new IllegalStateException(msg);
		}
		final Header resourceContextHeader = this.httpContext.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
		if (resourceContextHeader==null){
			throw RRSException.newBadRequestException("Request missing required header : net.galbenia.jfs.owning-context header");			
		}
		final String projectContextUrl = resourceContextHeader.getValue();
		return typeSystemProvider.getProjectTypesystem(projectContextUrl);
	}

	/**
	 * Same lookup as above, but with a caller-supplied project context URL in place of the request
	 * header.
	 */
	protected  IProjectTypeSystem getProjectTypeSystem(String projectContextUrl) throws RRSException {
		IProjectTypeSystemProvider typeSystemProvider = this.context.getService(IProjectTypeSystemProvider.class);
		if(typeSystemProvider == null) {
			String msg = String.format("Could not retrieve the service %s from the Service Provider.", IProjectTypeSystemProvider.class.toString());
			throw new IllegalStateException(msg);
		}
		return typeSystemProvider.getProjectTypesystem(projectContextUrl);
	}
	
	/**
	 * Returns the registered mapping for the request URI, as
	 * resolved when this command was created.
	 * 
	 * @return mapping if one exists, null if one doesn't
	 */
	protected IRRSResourceMapping getRequestUriResourceMapping(){
		return this.requestUriResourceMapping;
	}
	
	/**
	 * Produce the URI path from the requesturi after stripping 
	 * any query terms.
	 * @param context
	 * @return the request URI without its query part
	 */
	protected static String getResourceUriPath(IInternalHttpServiceExecutionContext context){
		// Keeps the text before the first "?", so "a/b?x=1" gives "a/b"; a URI with no "?" is
		// returned whole.
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String[] uriQuerySplit = requestURI.split("\\?");
		return uriQuerySplit[0];
	}

	/**
	 * If the front-side URL is F, the path F/p1/res/42 gives rest "p1/res/42", and the result is
	 * "res/42", everything after the first segment. F/p1 has no further slash and gives null, as
	 * does any path that does not start with F followed by a slash.
	 */
	protected static String getUriPathIdentifier(IInternalHttpServiceExecutionContext httpContext){
		String uriPath = getResourceUriPath(httpContext);
		String frontURL = Config.getInstance().getRDMFrontSideURL()+"/";
		// the uri path we have has to have the basic prefix and have additional 
		// characters to be well formed.  
		if(uriPath.startsWith(frontURL)){
			// rest must start with projectid
			String rest = uriPath.substring(frontURL.length());
			int slashIdx = rest.indexOf("/");
			if(slashIdx < 0){
				return null;
			}
			// return all the remaining characters after the first slash
			return rest.substring(slashIdx+1);
		}
		return null;
	}

	/**
	 * Reads the fronting response, not the request, so it returns a value only after a Location
	 * header has been set there; returns null otherwise.
	 */
	protected static String getResponseLocationHeader(IInternalHttpServiceExecutionContext context) {
		HttpResponse response = context.getResponse();
		Header locationHeader = response.getFirstHeader("Location");
		return locationHeader == null ? null : locationHeader.getValue();
	}
}
