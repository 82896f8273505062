/*
 * Base for the JSON request and response messages. Each message is a JSONObject keyed by the
 * string tokens below, with typed accessors for the id, status and message that both kinds share.
 * Status is stored as its integer code and mapped back through Status.get.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import com.ibm.team.json.JSONObject;

/**
 * An object in the Profile Manager Plugin protocol JSON model.
 * 
 */
public abstract class ProtocolObject extends JSONObject {
	// common request/response tokens
	static final String ID = "id";
	static final String PLUGIN_HANDLE = "pluginHandle";
	static final String REQUEST_METHOD = "requestMethod";
	static final String REQUEST_DATA = "requestData";
	static final String IS_SYNCHRONOUS = "isSynchronous";
	static final String RESPONSE_DATA = "responseData";
	static final String STATUS = "status";
	static final String MESSAGE = "message";
	
	// response object tokens
	static final String RESULT = "result";

	private static final long serialVersionUID = 1L;

	public ProtocolObject() {
		super();
	}

	public ProtocolObject(JSONObject jsonObject) {
		this();
		if (jsonObject != null) {
			this.putAll(jsonObject);
		}
	}

	public long getId() {
		// Unboxes the stored id, so a message with no id throws a NullPointerException here.
		return (Long) get(ID);
	}

	public Status getStatus() {
		// A missing status, or a code with no matching Status such as 3, reads as OK.
		Number code = (Number) get(STATUS);
		if (code == null)
			return Status.OK;
		Status s = Status.get(code.intValue());
		return s == null ? Status.OK : s;
	}

	public void setStatus(Status status) {
		put(STATUS, status.getCode());
	}

	public void setStatus(Throwable throwable) {
		// Any throwable is recorded as ERROR, and its localized message becomes the message, which
		// may be null.
		put(STATUS, Status.ERROR.getCode());
		put(MESSAGE, throwable.getLocalizedMessage());
	}

	public String getMessage() {
		return (String) get(MESSAGE);
	}
	
	public void setMessage(String message) {
		put(MESSAGE, message);
	}
}
