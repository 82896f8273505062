package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.counters.internal.CounterContentServiceInternal;
import com.ibm.rdm.fronting.server.services.discovery.internal.DiscoveryServiceInternal;
import com.ibm.rdm.fronting.server.services.folders.internal.FolderServiceInternal;
import com.ibm.rdm.fronting.server.services.folders.internal.FoldersServiceInternal;
import com.ibm.rdm.fronting.server.services.friends.internal.FriendsServiceInternal;
import com.ibm.rdm.fronting.server.services.images.internal.ImagesServiceInternal;
import com.ibm.rdm.fronting.server.services.links.internal.LinkTypeServiceInternal;
import com.ibm.rdm.fronting.server.services.links.internal.LinksServiceInternal;
import com.ibm.rdm.fronting.server.services.logging.internal.LogServiceInternal;
import com.ibm.rdm.fronting.server.services.mail.internal.MailServiceInternal;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.MultiRequestServiceInternal;
import com.ibm.rdm.fronting.server.services.multifetch.internal.MultiFetchServiceInternal;
import com.ibm.rdm.fronting.server.services.process.internal.OperationServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.RecentFeedsServiceInternal;
import com.ibm.rdm.fronting.server.services.resources.internal.ResourceServiceInternal;
import com.ibm.rdm.fronting.server.services.revisions.internal.RevisionServiceInternal;
import com.ibm.rdm.fronting.server.services.servicedocument.internal.ProjectResourceServiceInternal;
import com.ibm.rdm.fronting.server.services.servicedocument.internal.ProjectServiceDocumentServiceInternal;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.net.ConnectException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Each constant wraps one internal domain service, and the do*Internal methods run an in-process
 * HTTP exchange against that service.
 */
public enum RqRESTInternal {
	ProjectServiceDocument(new ProjectServiceDocumentServiceInternal()),
	ProjectResource(new ProjectResourceServiceInternal()),
	Revision(new RevisionServiceInternal()),
	Resource(new ResourceServiceInternal()),
	RecentFeeds(new RecentFeedsServiceInternal()),
	Query(new QueryServiceInternal()),
	MultiRequest(new MultiRequestServiceInternal()),
	MultiFetch(new MultiFetchServiceInternal()),
	Mail(new MailServiceInternal()),
	Log(new LogServiceInternal()),
	LinkType(new LinkTypeServiceInternal()),
	Links(new LinksServiceInternal()),
	Folders(new FoldersServiceInternal()),
	Folder(new FolderServiceInternal()),
	Friends(new FriendsServiceInternal()),
	Operation(new OperationServiceInternal()),
	Images(new ImagesServiceInternal()),
	Discovery(new DiscoveryServiceInternal()),
	CounterContent(new CounterContentServiceInternal());
	
	private final InternalDomainServiceBase service;
	private final String OK = "OK";
	private final String HTTPS = "https";
	
	RqRESTInternal(InternalDomainServiceBase service) {
		this.service = service;
	}
	
	/**
	 * A null url throws a plain Exception with no message. The response starts as 200 OK, and the
	 * service replaces it or fills in its status.
	 */
	public HttpResponse doGetInternal(String url, RqInternalRequestPacket packet) throws Exception{

		if (url == null) {
			// The URL is REQUIRED
		 	throw new Exception();
		}
		// URL may contain spaces, remove them
		url=RqUtils.removeSpace(url);
		//create request
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), url);
		
		// request packet is allowed to be null
		if (packet != null) {

			// fill in the params
			if (packet.getParams() != null)
				request.setParams(packet.getParams());

			// fill in the headers
			if (packet.getHeaders() != null)
				request.setHeaders(packet.getHeaders());

		}

		// Create the response
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion(HTTPS, 1, 1), 200, OK));
		
			
		//do service
		IInternalHttpServiceExecutionContext context = 
			new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
		try{
			service.doGetInternal(context);
			//get the response
			response = context.getResponse();
			// A null response from the context is reported as a server shutdown, like a refused
			// connection.
			if(response == null){
				throw RqException.RqServerShutdown("Server Shutdown");
			}
		}catch(UnexpectedResponseException ue){
			// The service signals a non-success status by throwing; the response it carries is
			// returned as is.
			response = ue.getResponse();
		} catch (ConnectException  e) {
			throw RqException.RqServerShutdown("Server Shutdown");
		}catch(Exception ex){
			if (response == null) {
				throw RqException.RqServerShutdown("Server Shutdown");
			}
			//Fill the error because of some serviceability exception
			StatusLine statusLine = response.getStatusLine();

			// Any other failure keeps the pre-built response and turns it into a 500 whose reason
			// is the exception message.
			response.setStatusLine(statusLine.getProtocolVersion(), 500, ex.getLocalizedMessage());
			
		}
		//reponse
		return response;
	}

	
	/**
	 * Same flow as doGetInternal, with an optional body; an RRSException becomes a 401 instead of
	 * a 500.
	 */
	public HttpResponse doPutInternal(String url, String xml, RqInternalRequestPacket packet) throws Exception{
		
		if (url == null) {
			// The URL is REQUIRED
		 	throw new Exception();
		}
		// URL may contain spaces, remove them
		url=RqUtils.removeSpace(url);
		// Create a new PUT Request
		HttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.PUT.toString(), url);
	
		// request packet is allowed to be null
		if (packet != null) {

			// fill in the params
			if (packet.getParams() != null)
				request.setParams(packet.getParams());

			// fill in the headers
			if (packet.getHeaders() != null)
				request.setHeaders(packet.getHeaders());

		}
		
		if(xml != null){
			//is xml is NULL, set nothing in the entity body
			HttpEntity entity =  new StringEntity(xml, "UTF-8");
			// The body is encoded as UTF-8 here, as on the POST paths.
			request.setEntity(entity);
		}
		
		// Create the response
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion(HTTPS, 1, 1), 200, OK));
	
		
		//Do the service
		IInternalHttpServiceExecutionContext context = 
			new InternalHttpExecutionContext(Activator.getInstance(), request, response,
					true);
		try{
			service.doPutInternal(context);
			// get the response
			response = context.getResponse();
			if (response == null) {
				throw RqException.RqServerShutdown("Server Shutdown");
			}
		} catch (ConnectException e) {
			throw RqException.RqServerShutdown("Server Shutdown");
		} catch(UnexpectedResponseException ue){
			response = ue.getResponse();
		} catch(RRSException rrse){
			StatusLine statusLine = response.getStatusLine();
			response.setStatusLine(statusLine.getProtocolVersion(), 401, rrse.getLocalizedMessage());
		}catch(Exception ex){
			if (response == null) {
				throw RqException.RqServerShutdown("Server Shutdown");
			}
			//Fill the error because of some serviceability exception
			StatusLine statusLine = response.getStatusLine();
			response.setStatusLine(statusLine.getProtocolVersion(), 500, ex.getLocalizedMessage());
		
		}
			

		//return the response
		return response;
	}
	
	/**
	 * Unlike GET, PUT and DELETE, nothing here is caught: service exceptions reach the caller, and
	 * a null response from the context is returned as is.
	 */
	public HttpResponse doPostInternal(String url, String xml, RqInternalRequestPacket packet) throws Exception{
		
		if (url == null) {
			// The URL is REQUIRED
		 	throw new Exception();
		}
		// URL may contain spaces, remove them
		url=RqUtils.removeSpace(url);
		// Create a new POST Request
		HttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.POST.toString(), url);
	
		// request packet is allowed to be null
		if (packet != null) {

			// fill in the params
			if (packet.getParams() != null)
				request.setParams(packet.getParams());

			// fill in the headers
			if (packet.getHeaders() != null)
				request.setHeaders(packet.getHeaders());

		}
		
		if(xml != null){
			//is xml is NULL, set nothing in the entity body
			HttpEntity entity =  new StringEntity(xml, "UTF-8");
			request.setEntity(entity);
		}
		
		// Create the response
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion(HTTPS, 1, 1), 200, OK));
	
		
		//do service
		IInternalHttpServiceExecutionContext context = 
			new InternalHttpExecutionContext(Activator.getInstance(), (HttpRequest)request, response,
					true);
		
		service.doPostInternal(context);
	
		//return the response
		return context.getResponse();
		
	}
	
	/**
	 * Same error mapping as doPutInternal: UnexpectedResponseException gives its own response,
	 * RRSException a 401, anything else a 500.
	 */
	public HttpResponse doDeleteInternal(String url, RqInternalRequestPacket packet) throws Exception{
		
		if (url == null) {
			// The URL is REQUIRED
		 	throw new Exception();
		}
		// URL may contain spaces, remove them
		url=RqUtils.removeSpace(url);
		//create request
		HttpRequest request = new BasicHttpRequest(
			HttpConstants.HttpMethod.DELETE.toString(), url);
		
		// request packet is allowed to be null
		if (packet != null) {

			// fill in the params
			if (packet.getParams() != null)
				request.setParams(packet.getParams());

			// fill in the headers
			if (packet.getHeaders() != null)
				request.setHeaders(packet.getHeaders());

		}

		// Create the response
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion(HTTPS, 1, 1), 200, OK));
		
			
		//do service
		IInternalHttpServiceExecutionContext context = 
			new InternalHttpExecutionContext(Activator.getInstance(), request, response,
					true);
		try{
			service.doDeleteInternal(context);
			// get the response
			response = context.getResponse();
			if (response == null) {
				throw RqException.RqServerShutdown("Server Shutdown");
			}
		} catch (ConnectException e) {
			throw RqException.RqServerShutdown("Server Shutdown");
		} catch(UnexpectedResponseException ue){
			response = ue.getResponse();
		} catch(RRSException rrse){
			StatusLine statusLine = response.getStatusLine();
			response.setStatusLine(statusLine.getProtocolVersion(), 401, rrse.getLocalizedMessage());
		}catch(Exception ex){
			if (response == null) {
				throw RqException.RqServerShutdown("Server Shutdown");
			}
			//Fill the error because of some serviceability exception
			StatusLine statusLine = response.getStatusLine();
			response.setStatusLine(statusLine.getProtocolVersion(), 500, ex.getLocalizedMessage());
		}
	

		//return the response
		return response;
	}
	
	/**
	 * Builds a context without running the service, so the caller decides which handler to invoke.
	 */
	public IInternalHttpServiceExecutionContext getNewExecutionContext(
		String url, HttpConstants.HttpMethod method, String xml, RqInternalRequestPacket packet)
		throws Exception {
	
		if (url == null) {
			// The URL is REQUIRED
			throw new Exception();
		}
		// URL may contain spaces, remove them
		url=RqUtils.removeSpace(url);
		HttpRequest request;
		// PUT is also built as a request whose method is POST, so the resulting request line never
		// says PUT.
		if(HttpConstants.HttpMethod.POST.equals(method) || HttpConstants.HttpMethod.PUT.equals(method)) {
			// Create a new POST Request
			request = new BasicHttpEntityEnclosingRequest(
				HttpConstants.HttpMethod.POST.toString(), url);

			if(xml != null){
				//is xml is NULL, set nothing in the entity body
				HttpEntity entity =  new StringEntity(xml, "UTF-8");
				((BasicHttpEntityEnclosingRequest)request).setEntity(entity);
			}
		} else {
			//create request
			request = new BasicHttpRequest(
				method.toString(), url);
		}
	
		// request packet is allowed to be null
		if (packet != null) {
	
			// fill in the params
			if (packet.getParams() != null)
				request.setParams(packet.getParams());
	
			// fill in the headers
			if (packet.getHeaders() != null)
				request.setHeaders(packet.getHeaders());
	
		}
	
			// Create the response
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion(HTTPS, 1, 1), 200, OK));
			
		// Context starts with a default 200 OK response.
		return new InternalHttpExecutionContext(Activator.getInstance(), request, response,	true);
	}
	
}
