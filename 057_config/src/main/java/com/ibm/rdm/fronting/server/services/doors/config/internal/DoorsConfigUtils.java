/*
 * Serves the DOORS configuration form and stores configuration values, with ConfigRecord as the
 * data passed between the methods. configRecordFromMap builds a record from decoded form
 * parameters. sendConfigPage renders a record into the form HTML. initialiseDoorsConfig posts a
 * record's RDF/XML to JFS storage. Both page writers fill templates taken from Messages, encode
 * them as UTF-8, and set the body, Content-Length and a 200 status on the response they are given.
 */
package com.ibm.rdm.fronting.server.services.doors.config.internal;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;
import com.ibm.rdm.fronting.server.services.doors.config.DoorsConfigConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

/*
 * A class to hold utilities for handling DOORS configuration.
 */
public class DoorsConfigUtils {
		
	/**
	 * Shared by all methods: debug for page URLs and failed posts, error for a null parameter map.
	 */
	private static Log logger =  LogFactory.getLog(DoorsConfigUtils.class);

	
	/*
	 * Install a default set of configuration values into the
	 * JRS using the passed (in memory) data object.
	 */
	public static void initialiseDoorsConfig(IInternalHttpServiceExecutionContext context, ConfigRecord configRecord )throws Exception {
		String content = configRecord.getRdfXml();
		String contentType = "application/xml"; //$NON-NLS-1$
		//We are after a rather special URL to which we post a resource.
		String name = ResourceNameUtils.doorsHttpToJazz("config.xml"); //$NON-NLS-1$

		// The incoming request is handed to postResource together with the post.
		HttpRequest jfsRequest = context.getRequest();
		IHttpClientWrapperService httpClientPost = 
			context.getService(IHttpClientWrapperService.class);
		// Stays null until postResource returns, so if the post throws, the finally block passes
		// finalizeResponse a null.
		HttpResponse clientPostResponse = null;
		try {
			// The target is the JFS storage URL joined to the DOORS namespace, with the resource
			// named by doorsHttpToJazz("config.xml").
			clientPostResponse = httpClientPost.postResource
			(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.DOORS.getNamespace(), 
					content, contentType, name, jfsRequest );
			// Only 201 Created counts as success; any other status is just logged at debug level,
			// not thrown, so the caller gets no sign of failure.
			if (HttpStatus.SC_CREATED!=clientPostResponse.getStatusLine().getStatusCode())
			{
				logger.debug(Messages.getString("DoorsConfigUtils.POSTDefaultConfigValuesFailed")+clientPostResponse.getStatusLine().getStatusCode()); //$NON-NLS-1$
			}
		} finally {
			// Runs whether the post succeeded, failed or threw.
			httpClientPost.finalizeResponse(clientPostResponse);
		}
	}
	
	
	public static void sendConfigPage(HttpResponse response, ConfigRecord configRecord) throws UnsupportedEncodingException, RRSException {
		//send the form to rdm front side
		final String url=Config.getInstance().getRDMFrontSideURL()+"/"+DoorsRdfConstants.DOORS.DOORSCONFIG.getShortTerm();//$NON-NLS-1$
		logger.debug(Messages.getString("DoorsConfigUtils.SendConfigPageFormWillWriteTo")+url); //$NON-NLS-1$
		
		
		// Eleven arguments fill {0} to {10}: the form name, the action URL, then name/value pairs
		// for server id, scheduler and phase, then three radio snippets from doOption. Stored
		// values are escaped so quotes or angle brackets cannot break the markup.
		String html = NLS.bind(Messages.getString("DoorsConfigUtils.ConfigPageHTML"), new String[]{DoorsRdfConstants.DOORS.CONFIG_FORM_NAME.getShortTerm(), url,
				DoorsRdfConstants.DOORS.SERVERID.getShortTerm(), escapeHtml(configRecord.getServerId()), DoorsConfigConstants.Config.Scheduler.getName(), escapeHtml(configRecord.getScheduler()),
				DoorsConfigConstants.Config.DoorsServerPhase.getName(), escapeHtml(configRecord.getDoorsServerPhase()),
				doOption(DoorsConfigConstants.Config.Migration.getName(),configRecord), doOption(DoorsConfigConstants.Config.OnDemandMode.getName(), configRecord),
				doOption(DoorsConfigConstants.Config.BackgroundMode.getName(), configRecord) });
			 
		// Content-Length must count bytes, not chars: a value with "é" is one char longer but two
		// bytes longer.
		byte[] bytes = html.getBytes("UTF-8"); //$NON-NLS-1$
		InputStream input = new ByteArrayInputStream(bytes);
		
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		
		Header header = new BasicHeader("Content-Length", String.valueOf(bytes //$NON-NLS-1$
				.length));
		response.addHeader(header);
		response.setStatusCode(HttpStatus.SC_OK);
	}
	
	
	//This method send back a blank config page in case of error.
	public static void sendErrorPage(HttpResponse response) throws UnsupportedEncodingException {
		//send the form to rdm front side
		
		final String url=Config.getInstance().getRDMFrontSideURL()+"/"+DoorsRdfConstants.DOORS.DOORSCONFIG.getShortTerm();//$NON-NLS-1$
		logger.debug(Messages.getString("DoorsConfigUtils.SendConfigPageFormWillWriteTo")+url); //$NON-NLS-1$
	
		// The error template is sent as it is, with no placeholders bound, so it carries no record
		// values.
		String html = Messages.getString("DoorsConfigUtils.ErrorPageHTML");//$NON-NLS-1$
			 
		byte[] bytes = html.getBytes("UTF-8"); //$NON-NLS-1$
		InputStream input = new ByteArrayInputStream(bytes);
		
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		
		Header header = new BasicHeader("Content-Length", String.valueOf(bytes //$NON-NLS-1$
				.length));
		response.addHeader(header);
		response.setStatusCode(HttpStatus.SC_OK);
	}
	
	/**
	 * Renders an on/off radio pair for one option. Only the exact, case-sensitive value "enabled"
	 * checks the on choice. Any other value, e.g. "Enabled", checks the off choice, so exactly one
	 * of the two is checked.
	 */
	private static String doOption(String optionName, ConfigRecord configRecord) throws RRSException {
		String checkedOn="";//$NON-NLS-1$
		String checkedOff="";//$NON-NLS-1$
		
		String optionValue = configRecord.getValue(optionName);
		if (optionValue.compareTo("enabled")==0) {//$NON-NLS-1$
			checkedOn = "CHECKED";//$NON-NLS-1$
		} else {
			//Just to be really sure, call it off :-)
			checkedOff = "CHECKED";//$NON-NLS-1$
		}
		// The template gets {0} option name, {1} the on marker and {2} the off marker, one of
		// which is empty.
		return NLS.bind(Messages.getString("DoorsConfigUtils.OptionHTML"), new String[]{optionName,checkedOn,checkedOff});//$NON-NLS-1$
	}
	
	@SuppressWarnings("nls")
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/*
	 * As the name implies, this is the rather trivial activity of taking a map argument that looks pretty like
	 * an HTML form input decoded to a map of string arrays, and then writing it into the most convenient object
	 * (aka ConfigRecord).
	 */
	@SuppressWarnings("nls")
	public static ConfigRecord configRecordFromMap(final Map<String, String[]> params) {
		// Fields absent from the map keep whatever the record holds after construction with the
		// ServerID default.
		ConfigRecord configRecord = new ConfigRecord(DoorsConfigConstants.Config.ServerID.getDefaultValue());
		if (params != null) {
			String[] serverIDArray = params.get(DoorsConfigConstants.Config.ServerID.getName());
			// Only the first value of each parameter is used; a missing or empty array leaves that
			// field unchanged.
			if (serverIDArray != null && serverIDArray.length > 0) {
				configRecord.setServerId(serverIDArray[0]);
			}
			String[] migrationIDArray = params.get(DoorsConfigConstants.Config.Migration.getName());
			if (migrationIDArray != null && migrationIDArray.length > 0) {
				configRecord.setMigration(migrationIDArray[0]);
			}
			String[] schedulerArray = params.get(DoorsConfigConstants.Config.Scheduler.getName());
			if (schedulerArray != null && schedulerArray.length > 0) {
				configRecord.setScheduler(schedulerArray[0]);
			}
			String[] onDemandModeArray = params.get(DoorsConfigConstants.Config.OnDemandMode.getName());
			if (onDemandModeArray != null && onDemandModeArray.length > 0) {
				configRecord.setOnDemandMode(onDemandModeArray[0]);
			}
			String[] backgroundModeArray = params.get(DoorsConfigConstants.Config.BackgroundMode.getName());
			if (backgroundModeArray != null && backgroundModeArray.length > 0) {
				configRecord.setBackgroundMode(backgroundModeArray[0]);
			}
			String[] doorsServerPhaseArray = params.get(DoorsConfigConstants.Config.DoorsServerPhase.getName());
			if (doorsServerPhaseArray != null && doorsServerPhaseArray.length > 0) {
				configRecord.setDoorsServerPhase(doorsServerPhaseArray[0]);
			}
		}
		else {
			// A null map is logged as an error, but the default-built record is still returned.
			logger.error(Messages.getString("DoorsConfigUtils.FailureDecodingMapContent"));
		}
		return configRecord;
	}
}
