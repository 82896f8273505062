/*
 * Reply message. The no-arg, request and id constructors default the status to OK, while one built
 * from JSON keeps any status it carries. Values live in a nested responseData object created on
 * first write, and getResult reads its result entry.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import com.ibm.team.json.JSONObject;

public class Response extends ProtocolObject {
	private static final long serialVersionUID = -2318147432680444813L;
	private final static String RESULT = "result";

	public Response() {
		super();
		setStatus(Status.OK);
	}

	public Response(JSONObject jsonObject) {
		// No default status is set here, but getStatus still reports OK when the JSON has none.
		super(jsonObject);
	}

	public Response(Request request) {
		this();
		this.put(ID, request.getId());
	}
	
	public Response(long id, JSONObject responseData) {
		this();
		this.put(ID, id);
		this.put(RESPONSE_DATA, responseData);
	}
	
	public void setId(long id) {
		this.put(ID, id);
	}

	public Object getResponseValue(String name) {
		JSONObject responseData = (JSONObject) this.get(RESPONSE_DATA);
		if (responseData == null)
			return null;
		
		return responseData.get(name);
	}
	
	public Object setResponseValue(Object name, Object value) {
		JSONObject responseData = (JSONObject) this.get(RESPONSE_DATA);
		if (responseData == null) {
			responseData = new JSONObject();
			this.put(RESPONSE_DATA, responseData);
		}
		
		return responseData.put((String) name, value);
	}

	public void setResponseValues(Object... keyValueParameters) {
		// A trailing key with no value is ignored, as in Request.setRequestParameters.
		for (int i = 0; i < keyValueParameters.length - 1; i += 2) {
			setResponseValue(keyValueParameters[i], keyValueParameters[i+1]);
		}
	}

	public Object getResult() {
		return getResponseValue(RESULT);
	}
}
