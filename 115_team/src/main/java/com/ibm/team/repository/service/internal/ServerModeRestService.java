/*
 * REST resource under "/serverMode" that reports the server mode string and the read-only mode
 * locks, and lets admins add or remove those locks. Each handler fetches its backing service on
 * every call. Lock changes call signalStateChange only after the lock service returns, so a failed
 * add or remove sends no signal.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Attr;
import com.ibm.juno.server.annotation.Content;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AdminGuard;
import com.ibm.team.repository.service.IReadOnlyModeMessageService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.JazzDefaultRestResource;

@RestResource(path="/serverMode", properties={
		@Property(name="RestServlet.allowMethodParam", value="true"),
		@Property(name="HtmlSerializer.title", value="Server Mode API"),
		@Property(name="HtmlDocSerializer.links", value="{options:'?method=OPTIONS'}")
	})
public class ServerModeRestService extends JazzDefaultRestResource implements IServerModeRestService {

	private static final long serialVersionUID = 1L;

	// Answers OPTIONS for any subpath with the resource's generated description.
	@RestMethod(name="OPTIONS", path="/*")
	public ResourceOptions getOptions(RestRequest req) {
		return new ResourceOptions(this, req);
	}

	@RestMethod(name="GET", path="/")
	public ServerMode getServerMode() throws TeamRepositoryException {
		final String serverType = getServerModeService().getServerModeString();
		final String[] readOnlyModeLocks = getReadOnlyModeService().getLocks();
		return new ServerMode(serverType, readOnlyModeLocks);
	}

	@RestMethod(name="GET", path="/serverType")
	public String getServerType() {
		return getServerModeService().getServerModeString();
	}

	@RestMethod(name="GET", path="/readOnlyModeLocks")
	public String[] getReadOnlyModeLocks() throws TeamRepositoryException {
		return getReadOnlyModeService().getLocks();
	}
	
	@RestMethod(name="POST", path="/readOnlyModeLocks", guards={AdminGuard.class})
	public String addReadOnlyModeLock(@Content String lockId) throws TeamRepositoryException {
		getReadOnlyModeService().addLock(lockId, null);
		getReadOnlyModeMessageService().signalStateChange();
		
		return "OK"; //$NON-NLS-1$
	}
	
	@RestMethod(name="DELETE", path="/readOnlyModeLocks/{lockId}", guards={AdminGuard.class})
	public String remoteReadOnlyModeLock(@Attr String lockId) throws TeamRepositoryException {
		getReadOnlyModeService().removeLock(lockId);
		getReadOnlyModeMessageService().signalStateChange();
		
		return "OK"; //$NON-NLS-1$
	}
	
	// Response bean for GET "/", its public fields holding the two values.
	public static class ServerMode {
		public String serverType;
		public String[] readOnlyModeLocks;
		
		public ServerMode(String serverType, String[] readOnlyModeLocks) {
			this.serverType = serverType;
			this.readOnlyModeLocks = readOnlyModeLocks;
		}
	}
	
	private IServerModeService getServerModeService() {
		return getService(IServerModeService.class);
	}
	
	private IReadOnlyModeService getReadOnlyModeService() {
		return getService(IReadOnlyModeService.class);
	}
	
	private IReadOnlyModeMessageService getReadOnlyModeMessageService() {
		return getService(IReadOnlyModeMessageService.class);
	}
}
