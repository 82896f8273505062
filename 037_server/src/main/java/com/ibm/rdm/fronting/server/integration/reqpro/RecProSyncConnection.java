/*
 * Immutable, serializable record of one sync setup: the project name, repository address, server,
 * pull, push and shadowing flags, and credentials, all set once in the constructor.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.io.Serializable;

public class RecProSyncConnection implements Serializable {

	private static final long serialVersionUID = 7456726477561705225L;
	
	private final Credentials credentials;
	private final String reqProProjectName;
	private final String composerRepositoryAddress;
	private final Boolean reqProPull;
	private final Boolean reqProPush;
	private final String ReqProServer;
	private final Boolean reqProShadowing;
	
	/**
	 * The project name is stored with every space replaced by %20, so "Sales Plan" becomes
	 * "Sales%20Plan"; a null name throws NullPointerException. The other arguments are kept as
	 * given.
	 */
	public RecProSyncConnection(String reqProProjectName, String composerRepositoryAddress, Boolean reqProPull, Boolean reqProPush, String ReqProServer, Boolean reqProShadowing, Credentials credentials) {

		//Encode any spaces as %20
		this.reqProProjectName = reqProProjectName.replaceAll(" ", "%20");
		this.composerRepositoryAddress = composerRepositoryAddress;
		this.reqProPull = reqProPull;
		this.reqProPush = reqProPush;
		this.ReqProServer = ReqProServer;
		this.reqProShadowing = reqProShadowing;
		this.credentials = credentials;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public String getReqProProjectName() {
		return reqProProjectName;
	}

	public String getComposerRepositoryAddress() {
		return composerRepositoryAddress;
	}

	/**
	 * The flags are boxed and may be null, and unboxing a null result into a boolean throws
	 * NullPointerException.
	 */
	public Boolean isReqProPull() {
		return reqProPull;
	}

	public Boolean isReqProPush() {
		return reqProPush;
	}

	public String getReqProServer() {
		return ReqProServer;
	}

	public Boolean isReqProShadowing() {
		return reqProShadowing;
	}

}
