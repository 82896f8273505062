package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IWebUIInitializer;

/**
 * Supplies the flag used to hide Repository Web UI pages. The flag is set only when the server runs
 * in application mode; otherwise no data is returned.
 */
public class HidePagesWebUIInitializationDataService extends AbstractService implements IWebUIInitializer {
	
	private static final String JSON_KEY_NAME = "value";
	@Override
	public JSONObject getInitializationData() {
		// Callers get null outside application mode, not an empty object, so they must handle a
		// missing result.
		IServerDescriptionService service = getService(IServerDescriptionService.class);
		// Repository Web UI pages are only hidden under application mode.
		if (service.isThisApplication()){
			JSONObject homePageJSON = new JSONObject();
			// When present, the flag is always true. Its absence is what means the pages stay
			// visible.
			homePageJSON.put(JSON_KEY_NAME, true);
			return homePageJSON;
		}else{
			return null;
		}
	}

}
