package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one document migration task: identity, file name, user fields, a success flag and the
 * exceptions collected along the way.
 */
public class DocumentMigrationResult {
	String GUID;
	String url;
	String docFileName;
	boolean success;
	String lastModifiedUser;
	String creator;
	
	/**
	 * The getter returns this live, never-null list, so callers see later additions.
	 */
	private final List<Exception> taskExceptions = new ArrayList<Exception>();
	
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

	/**
	 * @return the GUID
	 */
	public String getGUID() {
		return GUID;
	}

	/**
	 * @param guid the GUID to set
	 */
	public void setGUID(String guid) {
		GUID = guid;
	}	
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	protected void addException(Exception e) {
		taskExceptions.add(e);
	}
	
	public List<Exception> getTaskExceptions() {
		return taskExceptions;
	}
	
	public String getDocFileName() { return docFileName; }
	public void setDocFileName(String docFileName) { this.docFileName = docFileName; }
	
	public String getLastModifiedUser() { return lastModifiedUser; }
	public void setLastModifiedUser(String lastModifiedUser) { this.lastModifiedUser = lastModifiedUser; }
	
	public String getCreator() { return creator; }
	public void setCreator(String creator) { this.creator = creator; }
	
}
