/*
 * Stand-in for com.ibm.juno.client.RetryOn of a REST/serialization framework,
 * which can't be had: decides from the HTTP status of a REST call whether to retry it.
 */
package com.ibm.juno.client;

public interface RetryOn {

	/** Retries when no response came (code 0 or less) or the status is 400 or above. */
	RetryOn DEFAULT = new RetryOn() {
		public boolean onCode(int httpResponseCode) {
			return httpResponseCode <= 0 || httpResponseCode >= 400;
		}
	};

	boolean onCode(int httpResponseCode);
}
