package com.ibm.rqm.configmanagement.common;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * In case of global configuration the configuration passed might be the one in another project area 
 * This exception is thrown if stream or baseline not found in global configuration context
 */
public class ConfigurationNotFoundInGlobalContextException extends
		TeamRepositoryException {

	private static final long serialVersionUID = 1L;
	/**
	 * Always 404; no constructor changes it.
	 */
	private int httpErrCode = 404;
	
	public ConfigurationNotFoundInGlobalContextException(Throwable cause){
		super(cause);
	}
	
	public ConfigurationNotFoundInGlobalContextException(String message){
		super(message);
	}
	
	public int getHttpErrorResponseCode(){
		return httpErrCode;
	}
	
	/**
	 * Returns the cause-derived or given message, which may be null.
	 */
	public String getHttpErrorResponseMessage(){
		return this.getMessage();
	}

}
