/*
 * Answers GET and HEAD requests with a JSON object telling whether the clientVersion query
 * parameter names a client this server accepts. A client is accepted when its version equals the
 * server version, which comes from the client compatibility registry with the RTC entry preferred
 * over the foundation entry, or when it fully matches one of a few older version patterns. A
 * rejected client also receives the configured message with the server version filled in, an
 * update URI and the server version itself. Every successful response carries whether this server
 * is the Jazz Team Server.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IVersionCompatibilityRestService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This RAW service implements an operation for checking the client version
 * is compatible with this server version.
 */
public class VersionCompatibilityRestService extends TeamRawService implements
		IVersionCompatibilityRestService {


	/**
	 * Required query parameter. Without it the request gets a 400 error and no JSON body.
	 */
	private static final String CLIENT_VERSION = "clientVersion"; //$NON-NLS-1$
	/**
	 * Configuration property names for the mismatch message, which may contain ${version}, and for
	 * the update URI sent to rejected clients.
	 */
	private static final String MESSAGE_PROPERTY = "versionMismatchMessage"; //$NON-NLS-1$
	private static final String URI_PROPERTY = "versionMismatchURI"; //$NON-NLS-1$

	private final static String JSON_PROP_COMPATIBLE = "compatible";   //$NON-NLS-1$
	private final static String JSON_PROP_IS_JTS     = "isJTS"; //$NON-NLS-1$
	private final static String JSON_PROP_MESSAGE    = "message";  //$NON-NLS-1$
	private final static String JSON_PROP_SERVER_VERSION    = "serverVersion";  //$NON-NLS-1$
	private final static String JSON_PROP_URI        = "uri"; //$NON-NLS-1$

	private final static String FOUNDATION_COMPONENT_TAG = "com.ibm.team.jazz.foundation"; //$NON-NLS-1$
	private final static String RTC_COMPONENT_TAG = "com.ibm.team.rtc"; //$NON-NLS-1$

	private final static List<Pattern> ALLOWABLE_OLD_VERSIONS;

	static {
		ALLOWABLE_OLD_VERSIONS = new ArrayList<Pattern>(2);
		ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("3\\.0")); //$NON-NLS-1$
		ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("3\\.0\\.0\\..*")); //$NON-NLS-1$
		ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("3\\.0\\.1")); //$NON-NLS-1$
	}



	@Override
	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// GET and HEAD share one handler, so both compute and write the same JSON.
		doGetOrHead(uri, request, response);
	}


	@Override
	public void perform_HEAD(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		doGetOrHead(uri, request, response);
	}


	private void doGetOrHead(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String clientVersion = request.getParameter(CLIENT_VERSION);
		if (clientVersion == null) {
			// error
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing " + CLIENT_VERSION + " argument"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		String serverProductVersion = getVersionString();

		JSONObject responseObj = new JSONObject();
		boolean compatibleClient = false;

		// Exact string equality is checked first. The patterns are tried only when the versions
		// differ.
		if (serverProductVersion.equals(clientVersion)) {
			compatibleClient = true;
		} else {
			// here we just check to see if the client version is one
			// of a number of known older upgradable versions.
			for (Pattern p : ALLOWABLE_OLD_VERSIONS) {
				Matcher m = p.matcher(clientVersion);
				if (m.matches()) {
					compatibleClient = true;
					break;
				}
			}
		}

		// Only a rejected client gets the message, URI and server version fields.
		if (compatibleClient) {
			responseObj.put(JSON_PROP_COMPATIBLE, true);
		} else {
			String message = getVersionMismatchMessage();
			String updateUri = getStringConfigProperty(URI_PROPERTY);

			responseObj.put(JSON_PROP_COMPATIBLE, false);
			responseObj.put(JSON_PROP_MESSAGE, message);
			responseObj.put(JSON_PROP_URI, updateUri);
			responseObj.put(JSON_PROP_SERVER_VERSION, serverProductVersion);
		}

		boolean isJTS = isJTS();
		// isJTS is added in both cases, so clients learn the server role whatever the verdict.
		responseObj.put(JSON_PROP_IS_JTS, isJTS);


		// output
		ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
		PrintWriter writer = response.getWriter();
		responseObj.serialize(writer);
	}


	private String getVersionString() {
		// get the server version
		Map<String, String> compatibilityMap = ComponentConfigurationRegistry.INSTANCE.getClientCompatibilityMap();
		// The foundation entry is consulted only when the registry has no RTC entry.
		String version = compatibilityMap.get(RTC_COMPONENT_TAG);
		if (version == null) {
			version = compatibilityMap.get(FOUNDATION_COMPONENT_TAG);
		}
		return version;
	}


	private String getVersionMismatchMessage() {
		String message = getStringConfigProperty(MESSAGE_PROPERTY);
		// fill in the current version number
		String currentVersion = getVersionString();
		// Every literal ${version} is replaced. For example, "Please upgrade to ${version}"
		// becomes "Please upgrade to 4.0" when the server version is 4.0.
		return (message.replace("${version}", currentVersion)); //$NON-NLS-1$

	}


	private boolean isJTS() {
		return getServerDescriptionService().isThisJazzTeamServer();
	}


	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}


}
