/*
 * Declares the switches for an interaction listener: a master enable flag, plus request and
 * response content-logging and validation flags with getters and setters. The request/response
 * logging flag has a getter but no setter.
 */
package com.ibm.rdm.fronting.server.core.config;

public interface IJtsInteractionListenerConfig {
	public boolean isListenerEnabled();
	
	public boolean isListenerRequestResponseLoggingEnabled();

	public void setListenerEnabled(boolean b);

	public boolean isListenerRequestContentLoggingEnabled();

	public void setListenerRequestContentLoggingEnabled(boolean b);

	public boolean isListenerResponseContentLoggingEnabled();

	public void setListenerResponseContentLoggingEnabled(boolean b);

	public boolean isListenerRequestValidationEnabled();

	public void setListenerRequestValidationEnabled(boolean b);

	public boolean isListenerResponseValidationEnabled();

	public void setListenerResponseValidationEnabled(boolean b);
}
