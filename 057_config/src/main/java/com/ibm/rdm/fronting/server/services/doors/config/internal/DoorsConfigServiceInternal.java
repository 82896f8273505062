/*
 * Handles HTTP requests for the Doors configuration record kept in JFS storage under config.xml.
 * GET fetches the stored record and returns it as a config page, falling back to a default record
 * when storage answers 404 or 410; POST builds a record from the request's parameter map,
 * serialises it with getRdfXml and PUTs it to storage; client PUT and DELETE are refused with 405.
 * Each request handler calls DoorsServiceInternal.afterRequestProcessing as its last step, and GET
 * and POST do so in a finally block so it also runs when they throw.
 */
package com.ibm.rdm.fronting.server.services.doors.config.internal;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.config.DoorsConfigConstants;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsServiceInternal;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Makes services for the DoorsConfigService
 */
public class DoorsConfigServiceInternal extends InternalDomainServiceBase {
	
	private static Log logger = LogFactory.getLog(DoorsConfigServiceInternal.class);
	/**
	 * Computed once when the class loads, from the JFS storage URL, the Doors service namespace
	 * and a slash, so later changes to Config are not seen here. Requests append the Jazz form of
	 * config.xml from ResourceNameUtils.doorsHttpToJazz.
	 */
	private static final String resourceURLPath = new StringBuilder()
	.append( Config.getInstance().getJFSStorageUrl() )
	.append(RRCConstants.Service.DOORS.getNamespace())
	.append("/")
	.toString();
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The request URI is ignored; every request maps to the DOORSConfig service.
		return RRCConstants.Service.DOORSConfig;
	}

	/**
	 * Services GET requests for the DoorsConfig entry from configuration storage
	 * If that values does not exist in the JFS yet then we go to the Constants returning their initial values
	 * @param context
	 * @throws Exception
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)	throws Exception {
		
		logger.debug( Messages.getString("DoorsConfigServiceInternal.GETDoorsConfigStart") );
		
		HttpRequest jfsRequest = context.getRequest();
		IHttpClientWrapperService httpClientGet = context
				.getService(IHttpClientWrapperService.class);

		HttpResponse clientGetResponse = null;
		
		logger.debug(NLS.bind(Messages.getString("DoorsConfigServiceInternal.GETDoorsConfigSendingWith"),resourceURLPath));

		try {

			clientGetResponse = httpClientGet.getResource(	resourceURLPath+ResourceNameUtils.doorsHttpToJazz(DoorsConfigConstants.NAME), jfsRequest);

			int responseValue = clientGetResponse.getStatusLine().getStatusCode();
			// Both 404 and 410 are treated as no stored record: a default record with server id
			// 00001 is built, passed to initialiseDoorsConfig with the context, and returned with
			// 200.
			switch( responseValue )
			{
			case HttpStatus.SC_GONE:
			case HttpStatus.SC_NOT_FOUND:
			{
				ConfigRecord configRecord = new ConfigRecord(DoorsConfigConstants.Config.ServerID.getDefaultValue());
				DoorsConfigUtils.initialiseDoorsConfig(context, configRecord);
				DoorsConfigUtils.sendConfigPage(context.getResponse(), configRecord);
				context.getResponse().setStatusCode( HttpStatus.SC_OK );
				break;
			}
			case HttpStatus.SC_OK:{

				InputStream is = clientGetResponse.getEntity().getContent();
				// A stream that does not yield all six options makes ConfigRecord throw
				// RRSException, which leaves this method after the finally block runs, with no
				// status set here.
				ConfigRecord configRecord = new ConfigRecord(is);

				DoorsConfigUtils.sendConfigPage(context.getResponse(), configRecord);
				context.getResponse().setStatusCode( HttpStatus.SC_OK );
				break;
			}
			// Any other storage status, such as 401 or 500, is logged with its code and reported
			// to the caller as 500 with an error page.
			default:
			{
				logger.error(NLS.bind(Messages.getString("DoorsConfigServiceInternal.DoorsConfigGetExpectedReturnValue"),responseValue) );
				DoorsConfigUtils.sendErrorPage(context.getResponse());
				context.getResponse().setStatusCode( HttpStatus.SC_INTERNAL_SERVER_ERROR );
				break;
			}
			}

		} finally {
			// Runs on every path; clientGetResponse is still null if getResource threw before
			// returning.
			httpClientGet.finalizeResponse(clientGetResponse);
			DoorsServiceInternal.afterRequestProcessing(context);
		}
	}


	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)throws Exception {
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);

		// Options can only be changed through POST; a direct PUT of the record is refused with 405
		// and a reason phrase.
		context.getResponse().setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
		context.getResponse().setReasonPhrase(Messages.getString("DoorsConfigServiceInternal.YouMayNotWriteDirectlyToTheConfigurationRecord"));
			
		httpClient.finalizeResponse(context.getResponse());
		DoorsServiceInternal.afterRequestProcessing(context);
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		context.getResponse().setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
		context.getResponse().setReasonPhrase(Messages.getString("DoorsConfigServiceInternal.YouMayNotDeleteTheConfigurationRecord"));
		httpClient.finalizeResponse(context.getResponse());
		DoorsServiceInternal.afterRequestProcessing(context);
	}

	/**
	 * Services POST methods to modify the options in the Configuration file
	 * Expects a set of name-value pairs many of which may be missing 
	 * but those that remain will have valid values.  
	 * @param context
	 * @throws Exception
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpRequest jfsRequest = context.getRequest();
		
		HttpResponse clientPutResponse = null;

		try {

			// The cast is unchecked, so a value of another type under this key fails with
			// ClassCastException only where the map is used.
			@SuppressWarnings("unchecked")
			Map<String, String[]> params =(Map<String, String[]>)context.getRequest().getParams().getParameter( "com.ibm.team.jfs.request.parameter.map" );

			ConfigRecord configRecord = DoorsConfigUtils.configRecordFromMap( params );

			final String content = configRecord.getRdfXml();
			final String contentType ="application/xml";
			// The whole stored record is replaced by the serialised XML, sent as application/xml.
			clientPutResponse = httpClient.putResource(	resourceURLPath+ResourceNameUtils.doorsHttpToJazz(DoorsConfigConstants.NAME), content,contentType, jfsRequest);

			// Only 200 counts as success; any other status, including 201 or 204, becomes 500 with
			// a reason phrase. On 200 no status is set here, so the response keeps whatever status
			// it already had.
			if( HttpStatus.SC_OK !=  clientPutResponse.getStatusLine().getStatusCode() )
			{
				logger.debug(Messages.getString("DoorsConfigServiceInternal.PUTConfigValuesFailed")+clientPutResponse.getStatusLine().getStatusCode() );
				context.getResponse().setStatusCode(	HttpStatus.SC_INTERNAL_SERVER_ERROR);
				context.getResponse().setReasonPhrase(Messages.getString("DoorsConfigServiceInternal.DoorsConfigPUTFailed"));
			}

		} finally {
			
			// The null check covers a failure before putResource returned, for example while
			// reading the parameter map or building the record.
			if(clientPutResponse != null) 
			{
				httpClient.finalizeResponse(clientPutResponse);
			}
			DoorsServiceInternal.afterRequestProcessing(context);
		}

	}


	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		super.doHeadInternal(context);
		DoorsServiceInternal.afterRequestProcessing(context);
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		// Reports that this service needs no license check.
		return false;
	}

}
