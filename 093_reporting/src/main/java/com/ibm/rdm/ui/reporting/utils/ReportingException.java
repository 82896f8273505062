/*
 * Checked exception for reporting failures that carries a context label beside its message; the
 * label defaults to a localized text, and a null context keeps that default.
 */
package com.ibm.rdm.ui.reporting.utils;

import com.ibm.rdm.ui.reporting.Messages;

public class ReportingException extends Exception {
	private static final long serialVersionUID = -1919149569984058494L;
	String context = Messages.ReportingException_DefaultContext;
	
	public String getContext(){
		return context;
	}
	
	private void setContext(String context){
		this.context= context;
	}
	
	
	public ReportingException(String context, String message) {
		super(message);
		if (context != null)
			setContext(context);
	}

	public ReportingException(String context, String message, Throwable cause) {
		super(message,cause);
		if (context != null)
			setContext(context);
	}
	
}
