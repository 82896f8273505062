/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the contract of a REST
 * service the host dispatches HTTP requests to. The host first calls service(); when that returns
 * false the request is handed to the do* method of its HTTP method (doOther for unknown ones).
 */
package com.ibm.team.jfs.app;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IRestService {

	/**
	 * Generic hook run before the per-method handlers.
	 * @return true when the request was fully handled, false to go on with the do* method
	 */
	boolean service(String method, HttpRequest request, HttpResponse response) throws IOException;

	void doOptions(HttpRequest request, HttpResponse response) throws IOException;

	void doGet(HttpRequest request, HttpResponse response) throws IOException;

	void doHead(HttpRequest request, HttpResponse response) throws IOException;

	void doPost(HttpRequest request, HttpResponse response) throws IOException;

	void doPut(HttpRequest request, HttpResponse response) throws IOException;

	void doDelete(HttpRequest request, HttpResponse response) throws IOException;

	void doTrace(HttpRequest request, HttpResponse response) throws IOException;

	void doOther(String method, HttpRequest request, HttpResponse response) throws IOException;
}
