/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): writes error answers for
 * clients that did not ask for HTML: the status with its standard reason phrase and the message
 * as a plain-text UTF-8 body.
 */
package com.ibm.team.jfs.app.util;

import com.ibm.team.jfs.app.RestService;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class ErrorUtils {

	private ErrorUtils() {
	}

	public static void badRequest(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_BAD_REQUEST, message);
	}

	public static void unauthorizedUser(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_UNAUTHORIZED, message);
	}

	public static void forbidden(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_FORBIDDEN, message);
	}

	public static void notFound(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_NOT_FOUND, message);
	}

	public static void methodNotAllowed(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_METHOD_NOT_ALLOWED, message);
	}

	public static void notAcceptable(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_NOT_ACCEPTABLE, message);
	}

	public static void conflict(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_CONFLICT, message);
	}

	public static void gone(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_GONE, message);
	}

	public static void preconditionFailed(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_PRECONDITION_FAILED, message);
	}

	public static void unsupportedMediaType(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, message);
	}

	public static void notImplemented(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_NOT_IMPLEMENTED, message);
	}

	public static void serviceUnavailable(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_SERVICE_UNAVAILABLE, message);
	}

	public static void internalError(HttpRequest request, HttpResponse response, String message) throws IOException {
		error(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, message);
	}

	private static void error(HttpResponse response, int status, String message) {
		RestService.setError(response, status, message);
	}
}
