package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IWebUIInitializer;

/**
 * Supplies the value of the system property "&lt;component id&gt;.hideUserGroupAdminUI", used by the web UI
 * to hide the user and group admin UI. No data is returned when the property is not set.
 */
public class HideUserGroupAdminUIInitializationDataService extends AbstractService implements IWebUIInitializer {
	
	private static final String JSON_KEY_NAME = "value";
	private static final String CONFIG_PROPERTY_KEY_NAME = "hideUserGroupAdminUI";
	
	private String createQualifiedKey(String key) {
		String componentId = getComponentId();
        // String.valueOf turns a null component id into "null", giving "null.hideUserGroupAdminUI"
        // instead of throwing. With component id "x" the key is "x.hideUserGroupAdminUI".
        return new StringBuilder(String.valueOf(componentId)).append('.').append(key).toString();
    }
	
	@Override
	public JSONObject getInitializationData() {
		
		String key = createQualifiedKey(CONFIG_PROPERTY_KEY_NAME);
		String value = System.getProperty(key);
		if (value != null){
			JSONObject hideUserGroupsJSON= new JSONObject();
			// The property text is passed through unparsed, so "false" or any other string still
			// produces an entry.
			hideUserGroupsJSON.put(JSON_KEY_NAME, value);
			return hideUserGroupsJSON;
		} else {
			// property not set, do not set the flag.
			return null;
		}
	}

}
