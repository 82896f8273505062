/*
 * Holds the settings for one sync link between a ReqPro project and a repository: the project
 * name, the repository address, the server, the project URL and GUID, and the pull, push and
 * shadowing flags. It implements Serializable with a fixed serialVersionUID. Every field is final,
 * set once in the constructor and only read back through getters.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import java.io.Serializable;

public class ReqProSyncConnection implements Serializable{

	
	private static final long serialVersionUID = 7456726477561705225L;
	private final String reqProProjectName;
	private final String composerRepositoryAddress;
	private final boolean reqProPull;
	private final boolean reqProPush;
	private final String ReqProServer;
	private final boolean reqProShadowing;
	private final String rrcProjUrl;
	private final String reqproProjGuid; 
	
	public ReqProSyncConnection(String reqProProjectName, String composerRepositoryAddress, boolean reqProPull,
			boolean reqProPush, String reqProServer, boolean reqProShadowing, String rrcProjUrl,String reqproGuid) {
		super();
		// Each space in the project name becomes %20, so "My Proj" is stored as "My%20Proj". A
		// null name throws NullPointerException here. The other arguments are stored as given.
		this.reqProProjectName = reqProProjectName.replaceAll(" ", "%20");
		this.composerRepositoryAddress = composerRepositoryAddress;
		this.reqProPull = reqProPull;
		this.reqProPush = reqProPush;
		ReqProServer = reqProServer;
		this.reqProShadowing = reqProShadowing;
		this.rrcProjUrl = rrcProjUrl;
		this.reqproProjGuid = reqproGuid;
	}
	
	public String getReqProProjectName() {
		return reqProProjectName;
	}

	public String getComposerRepositoryAddress() {
		return composerRepositoryAddress;
	}

	public boolean isReqProPull() {
		return reqProPull;
	}

	public boolean isReqProPush() {
		return reqProPush;
	}

	public String getReqProServer() {
		return ReqProServer;
	}

	public boolean isReqProShadowing() {
		return reqProShadowing;
	}

	public String getRrcProjUrl() {
		return rrcProjUrl;
	}

	public String getReqproProjGuid() {
		return reqproProjGuid;
	}

	
}
