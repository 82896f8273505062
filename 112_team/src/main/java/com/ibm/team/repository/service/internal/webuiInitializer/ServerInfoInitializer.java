/*
 * Returns a one-key JSON object whose "mode" value is the server mode string from the server
 * description service. The service is looked up again on every call.
 */
package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IWebUIInitializer;

/**
 * Supplies the server mode to the web UI.
 */

public class ServerInfoInitializer extends AbstractService implements IWebUIInitializer {

	private static final String MODE = "mode";

	@Override
	public JSONObject getInitializationData() {
		JSONObject serverInfo = new JSONObject();

		serverInfo.put(MODE, getServerMode());
		return serverInfo;
	}

	private String getServerMode() {
		// The string is passed through unchanged, so its format is whatever getServerModeString
		// returns.
		IServerDescriptionService serverDescriptionRestService = super.getService(IServerDescriptionService.class);
		return serverDescriptionRestService.getServerModeString();
	}

}
