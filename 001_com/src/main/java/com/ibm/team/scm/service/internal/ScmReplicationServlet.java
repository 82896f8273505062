/*
 * Authenticates each request by comparing the user id and token headers with the token that the
 * internal SCM auth service holds for that user. On a match it wraps the request so the base
 * servlet sees that user, the token's roles and a path under "/service". On a mismatch or a
 * missing header it answers with an HTTP error. getContributorRecord resolves the caller's
 * contributor record and rejects calls to the SCM auth service made this way. isReplicationRequest
 * lets other code recognise these wrapped requests by their type.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.servlet.AbstractTeamServerServlet;
import com.ibm.team.scm.common.IScmAuthService;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * SCM Servlet that accepts requests authenticated by a user id and an SCM auth token
 */
 public class ScmReplicationServlet extends AbstractTeamServerServlet {

	private static final long serialVersionUID = 7581783493540583542L;

	private static final String COMPONENT_ID = "com.ibm.team.scm";

	public final static String X_TOKEN = "X-com-ibm-team-scm-token";

	/**
	 * Replaces the container's identity with the token's user, so role checks answer only from the
	 * token's role set.
	 */
	protected static class ServletRequestWrapper extends HttpServletRequestWrapper {
		
		protected final String username;
		
		protected final Set<String> roles;
		
		public ServletRequestWrapper(HttpServletRequest request, String username, Set<String> roles) {
			super(request);
			this.username=username;
			this.roles = roles;
		}
		
		/**
		 * Prefixes the wrapped request's path info, so "/foo" becomes "/service/foo".
		 */
		@Override
		public String getPathInfo() {
			return new StringBuilder("/service").append(super.getPathInfo()).toString();
		}
		
		@Override
		public String getRemoteUser() {
			return username;
		}
		
		@Override
		public boolean isUserInRole(String role) {
			return roles.contains(role);
		}
		
		/**
		 * With an empty servlet path, the rewritten path info is the only part that carries the
		 * route.
		 */
		@Override
		public String getServletPath() {
			return "";
		}	
		
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Both headers are required; if either is absent the request is refused with 401 at the
		// final else.
		String username = request.getHeader("X-com-ibm-team-userid");
		String token = request.getHeader(X_TOKEN);
		if (username != null && token != null) {
			IInternalScmAuthService svc=null;
			try {
				svc = (IInternalScmAuthService) OsgiServicesManager.INSTANCE.getService(IInternalScmAuthService.class,null);
			} catch (TeamServiceRegistryException e) {
				// A registry failure surfaces to the container as an IOException rather than as a
				// response code.
				throw new IOException("Could not retrieve the internal scm auth service");
			}
			// The auth service is not registered, so the request gets 503 instead of being
			// authenticated.
			if (svc==null) {
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			ScmAuthToken authToken;
			try {
				authToken = svc.getAuthToken(username);
			} catch (TeamRepositoryException e) {
				// The failure is logged to both the class logger and the component logger before
				// answering 500.
				LogFactory.getLog(ScmReplicationServlet.class.getName()).error(LogMessageUtil.getTREMessage(), e);
				LogFactory.getLog(COMPONENT_ID).error(LogMessageUtil.getTREMessage(), e);
				response.sendError(500);
				return;
			}
			// Exact string equality on the token, so a user with no stored token and a wrong token
			// both get 401.
			if (authToken!=null && authToken.token.equals(token)) {
				request = new ServletRequestWrapper(request,username,authToken.roles);
				super.service(request, response);
			} else {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} else {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}

	}

	/**
	 * Service classes that are IScmAuthService or its subtypes are refused. A null or empty user
	 * id maps to the guest record. A user id with no record returns null instead of throwing.
	 * Otherwise the complete item is fetched by its item id.
	 */
	@Override
	protected ContributorRecord getContributorRecord(ITeamServiceContext teamServiceContext, String userId)
			throws TeamRepositoryException {
		
		if (IScmAuthService.class.isAssignableFrom(teamServiceContext.getTeamService().getServiceClass())) {
			throw new TeamRepositoryException("Invoking IScmAuthService using auth-token is forbidden");
		}
		IInternalContributorService contribService;
		try {
			contribService = getInternalContributorService();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(new IllegalStateException("Could not retrieve the internal contributor service"));
		}
		UUID uuid;
		if (userId==null || userId.length()==0) {
			uuid = ContributorRecord.GUEST_UUID;
		} else {
			uuid=contribService.fetchContributorRecordItemIdByUserId(userId);
			if (uuid==null) {
				return null;
			}
		}
		ContributorRecordHandle handle = (ContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(uuid,null);
		IRepositoryItemService repoItemSvc=null;
		try {
			repoItemSvc = getItemService();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(new IllegalStateException("Could not retrieve the repository item service"));
		}
		return (ContributorRecord) repoItemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * True only when the object passed is the wrapper built in service, or a subclass of it;
	 * another wrapper placed around it hides it.
	 */
	public static boolean isReplicationRequest(final HttpServletRequest request) {
		return request instanceof ServletRequestWrapper;
	}

}
