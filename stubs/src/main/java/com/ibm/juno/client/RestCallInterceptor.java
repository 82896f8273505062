/*
 * Stand-in for com.ibm.juno.client.RestCallInterceptor of a REST/serialization framework
 * which can't be had: is told when a REST call got a response (and may change it), when it
 * is retried and when it is closed.
 */
package com.ibm.juno.client;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public abstract class RestCallInterceptor {

	/** A response came; the interceptor may change it before the call looks at its status. */
	public void onConnect(RestCall restCall, int statusCode, HttpRequest req, HttpResponse res) {
	}

	/** The call is about to be retried after that response. */
	public void onRetry(RestCall restCall, int statusCode, HttpRequest req, HttpResponse res) {
	}

	/** The call was closed. */
	public void onClose(RestCall restCall) {
	}
}
