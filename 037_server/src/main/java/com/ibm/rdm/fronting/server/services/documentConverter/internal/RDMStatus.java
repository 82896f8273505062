package com.ibm.rdm.fronting.server.services.documentConverter.internal;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of an operation, reported to clients as JSON: a severity (0 OK, 1 info, 2 warning,
 * 4 error, 8 cancel), a code (an HTTP status, or a percentage for progress), a message, a short
 * name, the exception behind it if any, and child statuses. A status is good while its severity
 * is below warning and its code below 400.
 */
public class RDMStatus {

	public static final int OK_SEVERITY = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 4;
	public static final int CANCEL = 8;

	/** The status of an operation that went well. */
	public static final RDMStatus OK = new RDMStatus(200, "OK", "OK"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int severity;
	/**
	 * The only mutable field, so progress can be updated in place.
	 */
	private int code;
	private final String message;
	private final Throwable exception;
	private final String name;
	private final List<RDMStatus> children = new ArrayList<RDMStatus>();

	/**
	 * A status from an HTTP-like code: codes of 400 and above are errors, others OK.
	 */
	public RDMStatus(int code, String message, String name) {
		this(code >= 400 ? ERROR : OK_SEVERITY, code, message, null, name);
	}

	public RDMStatus(int severity, int code, String message, Throwable exception, String name) {
		this.severity = severity;
		this.code = code;
		this.message = message;
		this.exception = exception;
		this.name = name;
	}

	public int getSeverity() {
		return severity;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

	public String getName() {
		return name;
	}

	public boolean isGood() {
		// Both conditions count: an OK severity with code 404 is not good, and neither is a
		// warning with code 200.
		return severity < WARNING && code < 400;
	}

	public void addChild(RDMStatus child) {
		// The child list is guarded by itself, so children can be added while other threads read.
		synchronized (children) {
			children.add(child);
		}
	}

	public List<RDMStatus> getChildren() {
		synchronized (children) {
			// Returns a snapshot, so callers iterate without holding the lock while others add.
			return Collections.unmodifiableList(new ArrayList<RDMStatus>(children));
		}
	}

	/**
	 * The status and its children as a JSON object; with includeStackTrace the exception's stack
	 * trace is added too.
	 */
	public JSONObject toJSON(boolean includeStackTrace) {
		JSONObject json = new JSONObject();
		json.put("severity", Integer.valueOf(severity)); //$NON-NLS-1$
		json.put("code", Integer.valueOf(code)); //$NON-NLS-1$
		json.put("message", message); //$NON-NLS-1$
		json.put("name", name); //$NON-NLS-1$
		// The exception appears in text form only; its stack trace appears only when asked for.
		if (exception != null) {
			json.put("exception", exception.toString()); //$NON-NLS-1$
			if (includeStackTrace) {
				StringWriter trace = new StringWriter();
				exception.printStackTrace(new PrintWriter(trace));
				json.put("stackTrace", trace.toString()); //$NON-NLS-1$
			}
		}
		JSONArray childArray = new JSONArray();
		// Recursive; each level iterates a snapshot of its children.
		for (RDMStatus child : getChildren()) {
			childArray.add(child.toJSON(includeStackTrace));
		}
		json.put("children", childArray); //$NON-NLS-1$
		return json;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, 0);
		return sb.toString();
	}

	private void append(StringBuilder sb, int depth) {
		// Two spaces per level, so a child line reads "  [404] name: message".
		for (int i = 0; i < depth; i++) {
			sb.append("  "); //$NON-NLS-1$
		}
		sb.append('[').append(code).append("] ").append(name).append(": ").append(message); //$NON-NLS-1$ //$NON-NLS-2$
		if (exception != null) {
			sb.append(" (").append(exception).append(')'); //$NON-NLS-1$
		}
		sb.append('\n');
		for (RDMStatus child : getChildren()) {
			child.append(sb, depth + 1);
		}
	}
}
