/*
 * Forwards GET requests received by the fronting server to the converter application and copies
 * the converter's reply back as the response, while POST, PUT, HEAD and query requests are
 * rejected as method not allowed. doGetInternal maps the incoming URI onto the converter base URL
 * by appending whatever follows the proxy prefix. forwardToConverter then issues a new GET
 * carrying the caller's OAuth token, secret and session-related cookies. Any exception while
 * contacting the converter becomes a 504 status instead of propagating, and each call creates and
 * then shuts down its own HTTP client.
 */
package com.ibm.rdm.fronting.server.services.converterproxy.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HttpContext;

public class ConverterProxyInternal extends InternalDomainServiceBase{
	private static Log logger = LogFactory.getLog(ConverterProxyInternal.class);
	/**
	 * Last path segment of the default converter URL, used when none is configured.
	 */
	private static final String CONVERTER_APP_CONTEXT = "converter";
	/**
	 * Cookie names are matched as substrings, not exact names, when choosing cookies to pass on.
	 */
	private static final String SESSION_KEY = "JSESSIONID";
	private static final String SESSION_SSO = "JSESSIONIDSSO";
	private static final String JNAT_KEY = "JNAT";

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The same service entry is returned whatever the request URI is.
		return RRCConstants.Service.ConverterProxy;
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Only GET is proxied; this and the other non-GET entry points throw method-not-allowed.
		throw RRSException.newMethodNotAllowException();		
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
			
	}

	@Override
	protected void doQueryInternal(
			IInternalHttpServiceExecutionContext context, String queryString)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		logger.debug("Trying to send the request to the converter app");
	
		IConfig configService = context.getService(IConfig.class);
		// compose the prefix URL for converter
		String converterProxyUrl = configService.getRDMFrontSideURL()+"/"+RRCConstants.Service.ConverterProxy.getName();

		// get the converter app URL.
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		// Stays -1 when the request URI does not contain the full configured prefix; then nothing
		// is appended and the converter base URL is used alone.
		int afterConverterProxy = requestURI.indexOf(converterProxyUrl);
		String converterUrl = configService.getConverterURL();
		if (converterUrl!=null) {
			logger.debug("converterUrl has been set to "+converterUrl);
		} else {
			logger.debug("converterUrl has not been set, so defaulting to same server as fronting server but with the converter context");
			String rdmFrontSideURL = configService.getRDMFrontSideURL();
			converterUrl = rdmFrontSideURL.substring(0, rdmFrontSideURL.lastIndexOf("/")+1) + CONVERTER_APP_CONTEXT;
			logger.debug("converterUrl has been resolved to"+converterUrl);
		}
		// It is assumed that after converter proxy, its all of the pass through url (the proxy is supposed to be transparent)  
		if(afterConverterProxy != -1){
			converterUrl += requestURI.substring(afterConverterProxy + converterProxyUrl.length());
		}
		forwardToConverter(converterUrl, context);
	}

	/**
	 * Forward the request to the valid converter module. 
	 * @param converterUrl the orignal value 
	 * @param context context from which the input and output will be made available. 
	 * @throws Exception
	 */
	private void forwardToConverter(String converterUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		logger.debug("forwardToConverter: "+converterUrl);
		HttpResponse converterResponse = null;
		JazzHttpClient httpclient = null;
		try {
			httpclient = new JazzHttpClient();
			 HttpContext localContext = httpclient.createDefaultHttpContext();

			// The caller's OAuth token and secret are sent as plain custom headers on the
			// converter request.
			OAuthAccessToken accessToken = RequestUtils.getAccessTokenFromRequest(context.getRequest());
			HttpGet httpget = new HttpGet(converterUrl);
			httpget.setHeader("accessToken", accessToken.token);
			httpget.setHeader("tokenSecret", accessToken.secret);
			Header[] cookieHeaders = context.getRequest().getHeaders("Cookie");				
			String newCookieHeader = "";
			for (Header header : cookieHeaders) {
				if (header.getValue() != null) {
					// Splits each Cookie header into name=value pairs on a semicolon plus any
					// following whitespace.
					String[] sList = header.getValue().split(";\\s*");
					for (int i=0; i< sList.length; ++i){
						String cookieItem = sList[i];
						//add session id to the cookie being used to talk to Converter app
						//so they are in the same session.
						if (cookieItem.indexOf(SESSION_KEY)>=0 || 
								cookieItem.indexOf(SESSION_SSO)>=0 ||
								cookieItem.indexOf(JNAT_KEY)>=0){
							// Each kept pair is followed by "; ", so two matches give
							// "JSESSIONID=a; JNAT=b; " with a trailing separator.
							newCookieHeader += sList[i] + "; ";
							if (logger.isDebugEnabled()) {
								// log only the cookie name, never its value
								int separator = cookieItem.indexOf('=');
								logger.debug("Added: "+(separator >= 0 ? cookieItem.substring(0, separator) : cookieItem));
							}
						}
					}
				}                                     
			}
			 // The Cookie header is set only when at least one cookie matched, so no empty Cookie
			 // header is sent.
			 if(!"".equals(newCookieHeader)){
				 httpget.setHeader("Cookie", newCookieHeader);
			 }

			 // Sends the request through the local context created above.
			 converterResponse = httpclient.execute(httpget, localContext);
			 //the converter proxy is basically a pass-through of output returned via the converter app. 
			 context.getResponse().setStatusLine(converterResponse.getStatusLine());		  
			 // pass the converter headers through; length and transfer encoding are set for the copied body
			 for (Header header : converterResponse.getAllHeaders()) {
				 if (!"Content-Length".equalsIgnoreCase(header.getName())
						 && !"Transfer-Encoding".equalsIgnoreCase(header.getName())) {
					 context.getResponse().addHeader(header);
				 }
			 }
			 BasicHttpEntity httpEntity = new BasicHttpEntity();
			 context.getResponse().setEntity(httpEntity);
			 // The finally block consumes the converter entity and shuts the client down, so the
			 // response body depends on what StreamUtil.copy returns, not on the live converter
			 // stream.
			 httpEntity.setContent(StreamUtil.copy(converterResponse.getEntity().getContent()));
			 
			 logger.debug("forwardToConverter: Done");
		
		} catch (Exception e) {	
		//send back custom status line
			BasicStatusLine statusLine = new BasicStatusLine(context.getRequest().getProtocolVersion(),  HttpStatus.SC_GATEWAY_TIMEOUT, HttpStatus.getStatusText(HttpStatus.SC_GATEWAY_TIMEOUT));
		    // Any exception from the try block, including a missing token or a connection failure,
		    // ends here. The response gets a 504 with the request's protocol version and the error
		    // is logged, not rethrown.
		    context.getResponse().setStatusLine(statusLine);	
		    logger.error("Unable to process converter request for url: "+ converterUrl + " due to exception: "+ e.getMessage()  );
		} finally {
			//release url connection
			if (converterResponse != null && converterResponse.getEntity() != null) {
				// Consumes any remaining body so the connection is released before shutdown.
				converterResponse.getEntity().consumeContent();
			}
			if(httpclient != null){
				// Each call builds its own client, so its connection manager is shut down every
				// time, on success or failure.
				httpclient.getConnectionManager().shutdown();
			}
		}

		
	}


}
