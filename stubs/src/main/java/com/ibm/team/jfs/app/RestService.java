/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the base class of REST
 * services. service() leaves every request to the do* handlers; a handler a subclass does not
 * override answers 405 (501 for unknown methods), HEAD runs GET without the body, and OPTIONS
 * lists the methods the subclass overrides.
 */
package com.ibm.team.jfs.app;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

public class RestService implements IRestService {

	public boolean service(String method, HttpRequest request, HttpResponse response) throws IOException {
		return false;
	}

	public void doOptions(HttpRequest request, HttpResponse response) throws IOException {
		StringBuilder allow = new StringBuilder();
		for (String method : getAllowedMethods()) {
			if (allow.length() > 0) {
				allow.append(", ");
			}
			allow.append(method);
		}
		response.setStatusCode(HttpStatus.SC_OK);
		response.setHeader("Allow", allow.toString());
	}

	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	/** Runs GET and drops the body, keeping status and headers. */
	public void doHead(HttpRequest request, HttpResponse response) throws IOException {
		doGet(request, response);
		response.setEntity(null);
	}

	public void doPost(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doPut(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doDelete(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doTrace(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doOther(String method, HttpRequest request, HttpResponse response) throws IOException {
		setError(response, HttpStatus.SC_NOT_IMPLEMENTED, "Method " + method + " is not implemented");
	}

	private void methodNotAllowed(HttpRequest request, HttpResponse response) {
		setError(response, HttpStatus.SC_METHOD_NOT_ALLOWED,
				"Method " + request.getRequestLine().getMethod() + " is not allowed on " + request.getRequestLine().getUri());
	}

	/** The methods this service answers: those whose handler a subclass overrides, plus OPTIONS. */
	private Set<String> getAllowedMethods() {
		Set<String> methods = new LinkedHashSet<String>();
		String[][] handlers = { { "doGet", "GET" }, { "doHead", "HEAD" }, { "doPost", "POST" }, { "doPut", "PUT" },
				{ "doDelete", "DELETE" }, { "doTrace", "TRACE" } };
		for (String[] handler : handlers) {
			try {
				Method m = getClass().getMethod(handler[0], HttpRequest.class, HttpResponse.class);
				if (m.getDeclaringClass() != RestService.class) {
					methods.add(handler[1]);
				}
			} catch (NoSuchMethodException e) {
				// every handler is declared here
			}
		}
		if (methods.contains("GET")) {
			methods.add("HEAD");
		}
		methods.add("OPTIONS");
		return methods;
	}

	/**
	 * Sets the status (with its standard reason phrase) and a plain-text UTF-8 body holding the
	 * message.
	 */
	public static void setError(HttpResponse response, int statusCode, String message) {
		response.setStatusCode(statusCode);
		String reason = EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, null);
		if (reason != null) {
			response.setReasonPhrase(reason);
		}
		String body = message != null ? message : (reason != null ? reason : "");
		response.setEntity(new StringEntity(body, ContentType.create("text/plain", "UTF-8")));
		response.setHeader("Content-Type", "text/plain; charset=UTF-8");
	}
}
