/*
 * Handles logout GET requests. It first adds Set-Cookie headers that expire the two OAuth cookies
 * on the RDM cookie path. If the authentication service reports that no authorization is needed,
 * it then posts to the JTS logout service and relays the Set-Cookie headers that come back. The
 * reply starts as 200 and becomes 500 if that step fails with any exception except
 * UnexpectedResponseException, which propagates. Otherwise the localized logout message is written
 * as the body.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ConfigImpl;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpDateGenerator;

/**
 * Service to handle logout.
 */
public class LogoutServiceInternal extends InternalDomainServiceBase {
  /**
   * Path of the JTS logout REST service; it is appended to the configured JFS server URL.
   */
  private static final String JTS_LOGOUT_SERVICE = "/service/com.ibm.team.repository.service.internal.ILogoutRestService";

  @Override
  public boolean allowsDataRedirect() {
    return false;
  }

  @Override
  public boolean requiresLicenseCheck() {
    return false;
  }

  @Override
  public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
	    context.getResponse().setStatusCode(HttpStatus.SC_OK);

      setExpireRRSCookies(context);
	    IAuthenticationService authService = context.getService(IAuthenticationService.class);
	    
    	try {
	    	// The JTS logout runs only when the auth service says no further authorization is
	    	// needed. Otherwise only the RRS cookies are expired.
	    	if (!authService.requiresAuthorization(context.getRequest(), context.getResponse())) {
	    		setExpireJazzCookies(context); 
			}    		
		} catch (UnexpectedResponseException e) {
			// rethrow so the 'top level' handler deals with it
			throw e;
    	}catch (Exception e) {
        LogoutService.logger.error(e);
        // The status drops to 500 but execution continues, so the logout message body is still
        // written.
        context.getResponse().setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
      }
    	
		BasicHttpEntity outEntity = new BasicHttpEntity();
		
	  context.getResponse().setEntity(outEntity);
		try {
		  String responseContent = ServerMessages.LogoutServiceInternal_Logout_Successful;
			// Body bytes are encoded as UTF-8.
			outEntity.setContent(new ByteArrayInputStream(responseContent.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())));
		} catch (UnsupportedEncodingException e) {
			// this should never happen
		}
    }
  
  private void setExpireJazzCookies(IInternalHttpServiceExecutionContext context)
			throws Exception {

	  	    // Expire the oauth cookies
	  	    
	  	    // get an HTTP client
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
			// set up for a post
			HttpResponse jfsResponse = null;
			try {
		        String jafAccessToken = null;
				// Cookie headers are forwarded to JTS keyed by header name, so with several Cookie
				// headers only the last one's value is sent.
				Map<String, String> customHeaders = new HashMap<String, String>();
				for (Header h : context.getRequest().getHeaders("Cookie")) {
		  			customHeaders.put(h.getName(), h.getValue());
					for (HeaderElement header : h.getElements())
						for (NameValuePair cookie : header.getParameters()) {
							// The token cookie name is matched case-insensitively. The break
							// leaves only the innermost loop, so a later header element with the
							// same cookie overwrites the value.
							if (cookie.getName().equalsIgnoreCase("jfs-oauth-access-token0")){
								jafAccessToken = cookie.getValue();
								break;
							}
						}
		  		}		  		
				
				String consumerKey = ConfigImpl.retrieveConsumerKey();
				String url = Config.getInstance().getJFSServerURL()+ JTS_LOGOUT_SERVICE;
				// Both parameters are added only when the consumer key and the token are known.
				// The token is URL-encoded and the key is not. Example: key k and token a+b give
				// ?consumer=k&expire-token=a%2Bb.
				if (consumerKey != null && jafAccessToken != null) {
					url +="?consumer="+consumerKey+"&expire-token="+URLEncoder.encode(jafAccessToken, "UTF-8");
				}
			  
				// Sends an empty text/plain POST, passing the incoming request and the copied
				// cookies to the wrapper.
				jfsResponse = httpClient.postResource(url, "", HttpContentTypes.TextPlain.getMimeType(), null, context.getRequest(), customHeaders);
				if (jfsResponse != null) {
					Header[] setCookieHeaders =  jfsResponse.getHeaders("set-cookie");
					for (Header header : setCookieHeaders) {
						// Returned cookies without a "Path=" attribute get "; Path=/" appended, so
						// "X=1; HttpOnly" becomes "X=1; HttpOnly; Path=/". The check is
						// case-sensitive, so a lowercase "path=" also gets the suffix.
						if (header != null && !header.getValue().contains("Path=")) {
							String val = header.getValue() + "; Path=/";
							context.getResponse().addHeader(header.getName(), val);
						} else {
							context.getResponse().addHeader(header);
						}
					}
					// Cookies are relayed before the status check, so a non-200 reply still passes
					// its Set-Cookie headers to the client before the exception is raised.
					if (HttpStatus.SC_OK == jfsResponse.getStatusLine().getStatusCode()) {
					}else {
					    throw new UnexpectedResponseException(jfsResponse);
					}
					  
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// Release failures are only logged, so they don't replace the result or an
				// exception thrown from the try block.
				if (jfsResponse != null) {
					try {
						httpClient.finalizeResponse(jfsResponse);
					} catch (Exception e) {
						LogoutService.logger.error(e);
					}
				}
			}
	}

	@Override
  protected RRCConstants.Service getServiceInfo(String requestURI) {
    return RRCConstants.Service.Logout;
  }
	
	private void setExpireRRSCookies(IInternalHttpServiceExecutionContext context){
		HttpResponse globalResponse = context.getResponse();
	  	  
	      // Expire the cookies
	  	  DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	  	  dateFormat.setTimeZone(HttpDateGenerator.GMT);
	  	  // Formats epoch zero as "Thu, 01 Jan 1970 00:00:00 GMT", a past date, so the browser
	  	  // discards the cookie.
	  	  String THE_PAST = dateFormat.format(new Date(0));
	  	  	  
	  	  // The scheme is read from the request-line URI. For a path-only URI it is null, and no
	  	  // Secure flag is added.
	  	  String scheme = URI.create(context.getRequest().getRequestLine().getUri()).getScheme();

	  	  String secureAttribute = "";
	  	  if ("https".equalsIgnoreCase(scheme)){
	  		secureAttribute = "; Secure";  
	  	  }
	  	  
	  	  // The empty value and past expiry delete the cookie only if the path matches the one the
	  	  // cookie was stored under.
	  	  globalResponse.addHeader("set-cookie", "jfs-oauth-access-token0" + "=; expires=" + THE_PAST + "; path=" + RRCConstants.RDM_PATH_FOR_COOKIES + secureAttribute); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	  	  globalResponse.addHeader("set-cookie", "jfs-oauth-access_token-secret0" + "=; expires=" + THE_PAST + "; path=" + RRCConstants.RDM_PATH_FOR_COOKIES + secureAttribute); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
