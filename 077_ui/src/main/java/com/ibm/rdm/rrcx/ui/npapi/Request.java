/*
 * Builds request messages. A new request gets a nanoTime id, the plugin handle and the method
 * name. Its parameters live in a nested requestData object that is created on first write. A
 * request built from JSON just copies the incoming keys.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Represents a JSON request object.
 * 
 */
public class Request extends ProtocolObject {
	private static final long serialVersionUID = 2292945171133227897L;

	public static Collection<?> createRequestParameterList() {
		return new JSONArray();
	}

	public static Map<?, ?> createRequestParameterObject() {
		return new JSONObject();
	}
	
	public Request(JSONObject jsonObject) {
		super(jsonObject);
	}

	public Request(long pluginHandle, String requestMethod) {
		// The id is the current System.nanoTime value; replies built with Response(Request) copy
		// it so callers can match them.
		this.put(ID, System.nanoTime());
		this.put(PLUGIN_HANDLE, pluginHandle);
		this.put(REQUEST_METHOD, requestMethod);
	}

	public String getRequestMethod() {
		return (String) this.get(REQUEST_METHOD);
	}
	
	public boolean isSynchronous() {
		// Unboxing means a request with isSynchronous never set throws a NullPointerException
		// here.
		return (Boolean) this.get(IS_SYNCHRONOUS);
	}
	
	public void setSynchronous(boolean isSynchronous) {
		this.put(IS_SYNCHRONOUS, isSynchronous);
	}

	public Object setRequestParameter(Object name, Object value) {
		JSONObject requestData = (JSONObject) this.get(REQUEST_DATA);
		if (requestData == null) {
			requestData = new JSONObject();
			this.put(REQUEST_DATA, requestData);
		}
		
		return requestData.put((String) name, value);
	}

	public Object getRequestParameter(String name) {
		JSONObject requestData = (JSONObject) this.get(REQUEST_DATA);
		if (requestData == null)
			return null;

		return requestData.get(name);
	}
	
	public void setRequestParameters(Object... keyValueParameters) {
		// Arguments are read as key/value pairs. With an odd count the last key is dropped, so (a,
		// 1, b) sets only a.
		for (int i = 0; i < keyValueParameters.length - 1; i += 2) {
			setRequestParameter(keyValueParameters[i], keyValueParameters[i+1]);
		}
	}
}
