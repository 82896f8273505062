/*
 * Holds the outcome of one discussion migration task: the discussion ID, how many were created, a
 * success flag, collected exceptions and an optional error message. Plain getters and setters
 * reach most fields, but the exception list is final and filled only through the protected
 * addException.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import java.util.ArrayList;
import java.util.List;

public class DiscussionMigrationResult {
	
	String discID;
	int discsCreated = 0;
	boolean success;
	
	private final List<Exception> taskExceptions = new ArrayList<Exception>();
	private String errorMessage = null;
	
	/**
	 * @return the discussion ID
	 */
	public String getDiscID() {
		return discID;
	}

	/**
	 * @param discID the discussion ID to set
	 */
	public void setDiscID(String discID) {
		this.discID = discID;
	}
	
	public int getDiscsCreated() { return discsCreated; }
	public void setDiscsCreated(int discsCreated) { this.discsCreated = discsCreated; }
	
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}
	
	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	protected void addException(Exception e) {
		taskExceptions.add(e);
	}
	
	public List<Exception> getTaskExceptions() {
		// Returns the live list itself, so callers see later additions and can also change its
		// contents.
		return taskExceptions;
	}
	

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
