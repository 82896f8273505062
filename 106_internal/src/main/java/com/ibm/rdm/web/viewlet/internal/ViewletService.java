/*
 * Serves viewlet definition JSON for GET requests. doGet takes the file name that follows the
 * service path in the request URI, and readFileAsString loads that file from the classpath under
 * "/resources/". replaceStrings then swaps its $-prefixed placeholders for messages in the request
 * locale and returns UTF-8 bytes for the response body. Any exception yields a 500 plain-text
 * response and a logged warning. No state is kept between requests, and every helper is static.
 */
package com.ibm.rdm.web.viewlet.internal;

import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.RestService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import net.galbenia.ajax.BootstrapProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class ViewletService extends RestService {

	/**
	 * Marker searched for in the request URI. The text after it names the definition file, and the
	 * text before it is the servlet root.
	 */
	private static final String LOCAL_PATH = "/ViewletService"; //$NON-NLS-1$
	private static final String CONTENT_TYPE = "application/json; charset=UTF-8"; //$NON-NLS-1$
	private static final Log LOG = LogFactory.getLog(ViewletService.class);

	public void doGet( HttpRequest request, HttpResponse response ) throws IOException {
		try
		{
			// The locale from the request parameters is set on the response and also chooses the
			// language of every substituted message.
			Locale myLocale = RequestParams.getLocale(request.getParams());
			response.setLocale(myLocale);

			String rootUrl =  BootstrapProperties.getFrontsideUrl();
			if (null == rootUrl) {
				rootUrl = getServletRoot(request.getRequestLine().getUri());
			}

			String viewletDef = null;
			String requestURI = request.getRequestLine().getUri();

			// Extract the definition file name that follows the service path
			if ((requestURI.indexOf(LOCAL_PATH) != -1) &&  (requestURI.indexOf(".json") != -1))
			{
				// For "/rm/ViewletService/RecentRequirementsDefinition.json?webUIRoot=x", the
				// split keeps "/RecentRequirementsDefinition.json?webUIRoot=x". The substring then
				// drops the leading slash and ends just past ".json", giving
				// "RecentRequirementsDefinition.json" and discarding the query string.
				requestURI = requestURI.split(LOCAL_PATH)[1];
				viewletDef = requestURI.substring(1, requestURI.indexOf(".json") + 5);
			}

			// Status 200 is set before the file is read; if reading or encoding throws afterwards,
			// the catch block overwrites it with 500.
			response.setStatusCode(200);
			// The definition is looked up as the classpath resource "/resources/" plus the
			// extracted file name.
			String fileContent = readFileAsString(new StringBuilder().append("/resources/").append(viewletDef).toString()); //$NON-NLS-1$

			ByteArrayEntity entity = new ByteArrayEntity(replaceStrings(viewletDef, fileContent, myLocale));
			entity.setContentType(CONTENT_TYPE);

			response.setEntity(entity);
		} catch (Exception e)
		{
			// Errors are reported as plain text carrying the exception's localized message, not as
			// JSON.
			response.setStatusCode(500);
			response.setEntity(new StringEntity(new StringBuilder().append("500 Internal error:").append(e.getLocalizedMessage()).toString(), "utf-8")); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.warn(new StringBuilder().append("Exception in catalog service:").append(request.getRequestLine().getUri()).toString(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the part of the URI before the service path, for example "/rm" from
	 * "/rm/ViewletService/X.json". It returns null when the marker is absent or starts the URI,
	 * because the index must be positive.
	 */
	private static String getServletRoot(String uri)
	{
		int b_index = uri.indexOf(LOCAL_PATH);
		if (b_index > 0)
		{
			return uri.substring(0, b_index);
		} else
		{
			return null;
		}
	}

	/**
	 * Reads the whole resource through a 2048-character buffer. The leading slash makes the lookup
	 * absolute on the classpath, and the reader decodes with the platform default charset.
	 */
	private static String readFileAsString(String filename) throws java.io.IOException
    {
        StringBuffer sb = new StringBuffer();
        InputStream is = ViewletService.class.getResourceAsStream(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        char[] buf = new char [2048];
        int chars = 0;
        while( (chars = reader.read(buf)) != -1) {
            sb.append(buf, 0, chars);
        }
        reader.close();
        return sb.toString();
    } 


	/**
	 * Placeholders are filled only for the three definitions named below, which are the same three
	 * that WidgetEntry.getWidgetUri routes to this service. Each replace swaps every literal
	 * occurrence of "$key" for the message stored under that key without the dollar sign.
	 */
	private static byte[] replaceStrings(String viewletDef, String fileContent, Locale myLocale) 
	{
		String myDefinition = ""; //$NON-NLS-1$
		
		if (viewletDef.equals("WelcomeDefinition.json")) //$NON-NLS-1$
		{
			myDefinition = fileContent.replace("$viewlet.welcome.path", Messages.getString("viewlet.welcome.path", myLocale)); //$NON-NLS-1$//$NON-NLS-2$
		}
		else if (viewletDef.equals("RecentRequirementsDefinition.json")) //$NON-NLS-1$
		{
			myDefinition = fileContent.replace("$viewlet.prefs.artifactType", Messages.getString("viewlet.prefs.artifactType", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.itemsToShow", Messages.getString("viewlet.prefs.itemsToShow", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (viewletDef.equals("ReqWithImplWorkItemsDefinition.json")) //$NON-NLS-1$
		{
			// The link-type, status and test-result option labels below are all substituted into
			// this one definition.
			myDefinition = fileContent.replace("$viewlet.prefs.collection", Messages.getString("viewlet.prefs.collection", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.itemsToShow", Messages.getString("viewlet.prefs.itemsToShow", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.linkType", Messages.getString("viewlet.prefs.linkType", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.status", Messages.getString("viewlet.prefs.status", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.calm.totalsItemToQuery", Messages.getString("viewlet.calm.totalsItemToQuery", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$

			myDefinition = myDefinition.replace("$viewlet.prefs.option.ImplementedBy", Messages.getString("viewlet.prefs.option.ImplementedBy", myLocale)); //$NON-NLS-1$  //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.AffectedBy", Messages.getString("viewlet.prefs.option.AffectedBy", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.TrackedBy", Messages.getString("viewlet.prefs.option.TrackedBy", myLocale)); //$NON-NLS-1$  //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.ValidatedBy", Messages.getString("viewlet.prefs.option.ValidatedBy", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			
			myDefinition = myDefinition.replace("$viewlet.prefs.option.All", Messages.getString("viewlet.prefs.option.All", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.Open", Messages.getString("viewlet.prefs.option.Open", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.Resolved", Messages.getString("viewlet.prefs.option.Resolved", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.allResolved", Messages.getString("viewlet.prefs.option.allResolved", myLocale));  //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.allPassed", Messages.getString("viewlet.prefs.option.allPassed", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			
			myDefinition = myDefinition.replace("$viewlet.prefs.option.Passing", Messages.getString("viewlet.prefs.option.Passing", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.Failing", Messages.getString("viewlet.prefs.option.Failing", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
			myDefinition = myDefinition.replace("$viewlet.prefs.option.Unattempted", Messages.getString("viewlet.prefs.option.Unattempted", myLocale)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The text is encoded as UTF-8 to match the charset declared in CONTENT_TYPE; the platform
		// default is used only if that encoding is unavailable.
		byte[] bytes = (byte[])null;
		try
		{
			bytes = myDefinition.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) 
		{
			bytes = myDefinition.getBytes();
		}
		return bytes;
	}

}
