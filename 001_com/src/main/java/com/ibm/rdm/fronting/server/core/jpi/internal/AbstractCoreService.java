package com.ibm.rdm.fronting.server.core.jpi.internal;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.TeamServiceContextUtil;
import com.ibm.rdm.fronting.server.core.internal.RRSHttpResponse;
import com.ibm.rdm.fronting.server.core.spi.BaseService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Abstract {@link BaseService} implementation for handling common events and functionality of core services.
 *
 * @param <T> {@link CoreParams}
 */
public abstract class AbstractCoreService<T extends CoreParams>  extends BaseService<T>{

	/**
	 * Process the {@link HttpResponse} received from sending an {@link HttpRequest}.
	 * @see {@link #sendRequest(CoreParams, HttpRequest)}.
	 * 
	 * @param serviceRequest {@link CoreServiceRequest} originating this response.
	 * @param request {@link HttpRequest}.
	 * @param response {@link HttpResponse}.
	 * 
	 * @return {@link IServiceResponse}.
	 */
	protected abstract IServiceResponse processHttpResponse(CoreServiceRequest<T> serviceRequest, HttpRequest request, HttpResponse response);

	/**
	 * Return a String instance to be used to provide context to perf-logging.
	 * 
	 * @param request {@link HttpRequest} to generate the counter against.
	 * @param serviceRequest {@link BaseServiceRequest} containing the request parameters to collate with the counter.
	 * 
	 * @return {@link String}.
	 */
	protected String getCounterString(HttpRequest request, BaseServiceRequest<T> serviceRequest){
		return request.getRequestLine().toString();
	}
	
	/**
	 * Create the {@link HttpRequest}.
	 * @param serviceRequest {@link CoreServiceRequest} to build the request from.
	 * @param content {@link IOBuffer}.
	 * 
	 * @return {@link HttpRequest}.
	 */
	protected abstract HttpRequest createHttpRequest(CoreServiceRequest<T> serviceRequest, IOBuffer content);
	
	/**
	 * @see {@link BaseService#hasRequestSequence(BaseServiceRequest)}
	 * 
	 * @param params {@link BaseServiceRequest} containing parameters used to build the {@link RequestSequence}.
	 * 
	 * @return {@link Boolean}.
	 */
	protected boolean hasRequestSequence(BaseServiceRequest<T> params){
		return false;
	}
	
	/**
	 * @see {@link BaseService#createRequestSequence(BaseServiceRequest)}
	 * 
	 * @param params {@link BaseServiceRequest} containing parameters used to build the {@link RequestSequence}.
	 * 
	 * @return {@link RequestSequence}.
	 * 
	 * @throws {@link RuntimeException}.
	 */
	protected RequestSequence createRequestSequence(BaseServiceRequest<T> params) {
		throw new RuntimeException("Program error");
	}
	
	
	protected static final JTSHTTPResponseHandler RESPONSEHANDLER = new JTSHTTPResponseHandler(ServiceResponse.class);
	
	/**
	 * Finalise the {@link HttpRequest}.
	 * @param params {@link CoreParams} containing properties used to configure the request.
	 * @param request {@link HttpRequest} to perform.
	 * 
	 * @return {@link RRSHttpResponse}.
	 */
	protected RRSHttpResponse sendRequest(CoreParams params, HttpRequest request) {
		return sendHttpRequest(params, (HttpUriRequest)request, new FinalizingHttpResponseHandler());
	}
	
	/**
	 * Send an {@link HttpUriRequest}.
	 * 
	 * @param params {@link CoreParams} containing properties used to configure the request.
	 * @param jfsRequest {@link HttpUriRequest}.
	 * @param handler {@link ResponseHandler}.
	 * 
	 * @return Result of a successful request, or throws an {@link RRSException}.
	 */
	protected<RH> RH sendHttpRequest(CoreParams params, HttpUriRequest jfsRequest, final ResponseHandler<RH> handler) {
		final URI uri = jfsRequest.getURI();
		// Only an absolute URI yields an explicit target host; for a relative URI the target is
		// null. A port left out of the URI comes through as -1.
		final HttpHost target = uri.isAbsolute() ? new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()) : null;
		
		// Every outgoing request carries this header, and it replaces any value the caller set
		// under the same name.
		jfsRequest.setHeader("x-com-ibm-team-prevent-csrf", "true");
		
		final IAuthenticatingClientService authclient = (IAuthenticatingClientService)ServiceManager.getService(this, IAuthenticatingClientService.class);		
		
		@SuppressWarnings("synthetic-access")
		class RequestContext {
			public RH responseHandler = null;
			public HttpResponse httpResponse = null;
			private long tStart = System.currentTimeMillis();
			
			@Override
			public String toString() {
				try {
					String userId = TeamServiceContext.getCurrent().getUserid();
					// A preauthorized call with no current user is reported as ADMIN, matching the
					// runAsAdmin path below.
					if (userId == null && params != null && params.isPreauthorizedUser()) {
						userId = "ADMIN";
					}
					HttpParams httpParams = jfsRequest.getParams();
					return String.format(" {preAuth=%-5s, skipAuth=%-5s userId=%s %4s toConn=%dms toSock=%dms %03d %3dms %s}",
							params == null ? null : params.isPreauthorizedUser(),
							params == null ? null : params.shouldSkipAuth(),
							userId,
							jfsRequest.getMethod(),
							HttpConnectionParams.getConnectionTimeout(httpParams),
							HttpConnectionParams.getSoTimeout(httpParams),
							httpResponse != null && httpResponse.getStatusLine() != null ? httpResponse.getStatusLine().getStatusCode() : -1, 
							System.currentTimeMillis() - tStart,
							uri.toString());
				} catch (Exception e) {
					return String.format(" {Error getting RequestContext: %s}", PerfLog.getExceptionMsg(e));
				}
			}
			public void debuglog(String msg){
				// Uses whichever logger has debug enabled, preferring the class logger.
				if (logger.isDebugEnabled() || acsLogger.isDebugEnabled()) {
					Log log = logger.isDebugEnabled() ? logger : acsLogger;
					log.debug("sendHttpRequest" + (msg == null ? toString() : msg));
				}
			}
		}
		// Used to pass context back out of the various anonymous classes
		final RequestContext processed = new RequestContext();
		
		try {
			HttpParams httpParams = jfsRequest.getParams();
			
			int msConn=HttpConnectionParams.getConnectionTimeout(httpParams);
			int msSock=HttpConnectionParams.getSoTimeout(httpParams);
			// A timeout of 0 on the request is replaced by the configured value, but only if that
			// value is positive. Timeouts already set on the request are kept.
			if ( msConn == 0 || msSock ==0){
				IConfig config = Config.getInstance();
				if ( (msConn == 0) && (msConn=config.getRDMConnectionTimeout())>0){
					HttpConnectionParams.setConnectionTimeout(httpParams, msConn);
				}
				if ( (msSock == 0) && (msSock=config.getRDMSocketTimeout())>0 ) {
					HttpConnectionParams.setSoTimeout(httpParams, msSock);
				}
			}		
			
			// Records the response and its handled result in the request context
			final IResponseProcessor responseProcessor = new IResponseProcessor() {
				public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
					// Set-Cookie headers are stripped before the handler sees the response, so no
					// downstream cookie reaches it.
					for (Header h: response.getAllHeaders()) {	// Removes Set-Cookie headers from the response
						if ("set-cookie".equalsIgnoreCase(h.getName())) {
							response.removeHeader(h);
						}
					}
					processed.httpResponse = response;
					// The handler runs inside the auth client's callback. Its result is returned
					// only when the status is PROVIDER_RESPONDED.
					processed.responseHandler = handler.handleResponse(response);
				}
			};
			final IAuthenticatingClientService.ProviderStatus status;
			// Only preauthorized and skip-auth requests dereference params directly here, so a
			// null params throws and ends up wrapped as an RRSException.
			if(params.isPreauthorizedUser()) {
				// With no current user, the application-level send runs as admin. An IOException
				// is wrapped because the runnable may only throw TeamRepositoryException.
				if (TeamServiceContext.getCurrent().getUserid() == null ){		
					// we have an anonymous request
					status = (IAuthenticatingClientService.ProviderStatus) TeamServiceContextUtil.runAsAdmin(new ITransactionRunnable<IAuthenticatingClientService.ProviderStatus>() {
						public IAuthenticatingClientService.ProviderStatus run() throws TeamRepositoryException {
							try{
								return authclient.sendAsApplication(target, jfsRequest, responseProcessor);
							}catch (IOException e ){
								throw new TeamRepositoryException("Error", e);
							}
						}
					});
				}else
					status = authclient.sendAsApplication(target, jfsRequest, responseProcessor);
			} else if (params.shouldSkipAuth()) {
				status = authclient.send(target, jfsRequest, false, responseProcessor);
			} else {
				/*
				 * Send the request within a duplicated background context, restoring the current context afterwards.
				 */
				final TeamServiceContext context = TeamServiceContext.duplicateContextForBackground();
				TeamServiceContext oldContext = TeamServiceContext.setCurrent(context);
				try {
					status = authclient.send(target, jfsRequest, true, responseProcessor);
				} finally {
					TeamServiceContext.setCurrent(oldContext);
				}
			}
			// Every status except PROVIDER_RESPONDED becomes an RRSException; unlisted statuses
			// are reported by name as an auth-requested failure.
			switch (status) {
			case PROVIDER_RESPONDED:
				processed.debuglog(null);
				return processed.responseHandler;
			case PROVIDER_DENIED_AUTH:
				throw RRSException.newDownstreamAuthDeniedException().setMessage(
						"PROVIDER_DENIED_AUTH: Could not authenticate with host " + jfsRequest.getURI().toString());
			case PROVIDER_REQUIRES_AUTH:
				throw RRSException.newDownstreamAuthRequestedException().setMessage(
				"PROVIDER_REQUIRES_AUTH: Host is requesting authentication " + jfsRequest.getURI().toString()
				);
			default:
				throw RRSException.newDownstreamAuthRequestedException().setMessage(status.name());
			}
		} catch (Exception e) {
			// Every failure, including the RRSExceptions thrown above, passes through here. The
			// message gains the request context, and non-RRS causes are wrapped with the request
			// attached.
			final String msg = PerfLog.getExceptionMsg(e)+processed.toString();
			processed.debuglog(msg);
			if (e instanceof RRSException) {
				throw ((RRSException)e).setMessage(msg);				
			} else {
				RRSException rrs = new RRSException(msg, e);
				rrs.setRequest(jfsRequest);
				throw rrs;
			}
		}
	}

	/*
	 * setHeaders only accepts an array, so the sanitised headers are converted to one.
	 */
	protected void setHeaders(final HttpRequest req, Collection<Map.Entry<String,String>> headers) {
		// Collections2.transform gives a lazy view, so the headers are sanitised when toArray
		// walks it.
		Collection<Header> h = Collections2.transform(headers, new Function<Map.Entry<String,String>, Header>() {
			public Header apply(Map.Entry<String,String> input) {
				return new BasicHeader(SecurityUtil.sanitizeHeader(input.getKey()), SecurityUtil.sanitizeHeader(input.getValue()));
			}
		});
		// headers.size() matches the view size, so the array is filled exactly.
		req.setHeaders(h.toArray(new Header[headers.size()]));
	}
	
	protected static final Log perfLoggerACS = PerfLog.getPerfLogger(AbstractCoreService.class);
	private static final PerfLog.Logger acsLogger = PerfLog.getLogger(AbstractCoreService.class);
}
