/*
 * Holds the listener switches as plain booleans that start false. Each content-logging or
 * validation getter returns true only when the master flag is also set. So clearing the master
 * flag turns them all off without clearing the sub-flags, and setting it again brings back their
 * earlier values. Setters store values with no checks or synchronization.
 */
package com.ibm.rdm.fronting.server.core.config;

public class JtsInteractionListenerConfig implements IJtsInteractionListenerConfig {
	/**
	 * Master switch that gates every other getter; for example, with it false and request
	 * validation set true, isListenerRequestValidationEnabled still returns false.
	 */
	boolean isListenerEnabled;
	boolean isListenerRequestContentLoggingEnabled;
	boolean isListenerResponseContentLoggingEnabled;
	boolean isListenerRequestValidationEnabled;
	boolean isListenerResponseValidationEnabled;

	public boolean isListenerEnabled() {
		return isListenerEnabled;
	}

	/**
	 * Has no field of its own and reports the master flag, so it can't be switched independently.
	 */
	public boolean isListenerRequestResponseLoggingEnabled() {
		return isListenerEnabled;
	}
	
	public boolean isListenerRequestContentLoggingEnabled() {
		if (isListenerEnabled && isListenerRequestContentLoggingEnabled) {
			return true;
		}
		return false;

	}

	public boolean isListenerRequestValidationEnabled() {
		if (isListenerEnabled && isListenerRequestValidationEnabled) {
			return true;
		}
		return false;
	}

	public boolean isListenerResponseContentLoggingEnabled() {
		if (isListenerEnabled && isListenerResponseContentLoggingEnabled) {
			return true;
		}
		return false;
	}

	public boolean isListenerResponseValidationEnabled() {
		if (isListenerEnabled && isListenerResponseValidationEnabled) {
			return true;
		}
		return false;
	}

	public void setListenerEnabled(boolean isListenerEnabled) {
		this.isListenerEnabled = isListenerEnabled;
	}

	public void setListenerRequestContentLoggingEnabled(
			boolean isListenerRequestContentLoggingEnabled) {
		this.isListenerRequestContentLoggingEnabled = isListenerRequestContentLoggingEnabled;
	}

	public void setListenerRequestValidationEnabled(
			boolean isListenerRequestValidationEnabled) {
		this.isListenerRequestValidationEnabled = isListenerRequestValidationEnabled;
	}

	public void setListenerResponseContentLoggingEnabled(
			boolean isListenerResponseContentLoggingEnabled) {
		this.isListenerResponseContentLoggingEnabled = isListenerResponseContentLoggingEnabled;
	}

	public void setListenerResponseValidationEnabled(
			boolean isListenerResponseValidationEnabled) {
		this.isListenerResponseValidationEnabled = isListenerResponseValidationEnabled;
	}
}
