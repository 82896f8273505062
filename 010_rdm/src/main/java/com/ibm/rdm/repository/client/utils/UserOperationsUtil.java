/*
 * Reads and changes project membership over REST: a permission check for editing members, adding a
 * user with roles, and removing a user or some of the user's role assignments. Adding a user first
 * GETs the project area document, then its roles list to turn role ids into role URLs, builds a
 * members XML body and POSTs it to the project's members URL. Removals send DELETE requests to
 * URLs built from the project URL and the user id. Responses are parsed with SAX handlers; the
 * check and the add print failures and return false or -1, while the removal methods declare
 * IOException.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsRoleResourceHandler;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.common.process.SAXJFSOperationReportHandler;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.cache.DefaultCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

public class UserOperationsUtil {
	
	public static final String ADMINISTRATOR_ROLE = "Administrator"; //$NON-NLS-1$
	public static final String REVIEWER_ROLE = "Commenter"; //$NON-NLS-1$
	public static final String AUTHOR_ROLE = "Author"; //$NON-NLS-1$
	public static final String DEFAULT_ROLE  = "default"; //$NON-NLS-1$
	/**
	 * Path below the server URL under which operation reports are requested; getProjectOperation
	 * appends an operation id and a query to it.
	 */
	public static final String PROCESS_SECURITY_URL = "/process-security/operations/";
	
	public static final String MODIFY_RESOURCE = "com.ibm.rrs.saveResource";
	public static final String MODIFY_TEMPLATE = "com.ibm.rrs.saveTemplate";
	public static final String MODIFY_ATT_GROUP = "com.ibm.rrs.saveAttributeGroup";
	public static final String MODIFY_PRIVATE_TAG = "com.ibm.rrs.savePrivateTag";
	public static final String MODIFY_REVIEW = "com.ibm.rrs.saveReview";
	public static final String MODIFY_REVIEW_APPROVAL = "com.ibm.rrs.saveReviewApproval";
	public static final String MODIFY_COMMENT = "com.ibm.rrs.saveComment";
	public static final String MODIFY_REQPRO_CON = "com.ibm.rrs.saveRequisiteProIntegration";
	public static final String MODIFY_DOORS_CON = "com.ibm.rrs.saveDOORSIntegration";
	/**
	 * The "/report" suffix makes this id, once appended to PROCESS_SECURITY_URL, name the report
	 * resource that getProjectOperation reads.
	 */
	public static final String MODIFY_PROJECT_USERS = "com.ibm.team.process.server.saveProjectArea" + "/report";
	public static final String CREATE_SNAPSHOT = "com.ibm.rrs.createProjectSnapshot";
	
	
	/**
	 * Pairs an operation id with whether it is allowed; message starts null and is only filled
	 * through setMessage.
	 */
	public static class Permission {
		
		private String id;
		private boolean isAllowed;
		private String message;
		
		public Permission(String id, boolean permission) {
			this.id = id;
			this.isAllowed = permission;
		}
		
		public String getID() {
			return id;
		}
		public boolean getIsAllowed() {
			return isAllowed;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
	
	}
	
	public static DefaultCache<String, HashMap<String, Operation>> validOperations = new DefaultCache<String, HashMap<String, Operation>> (128);

	
	/**
	 * Asks the server whether the current user may modify the members of the passed in project.
	 * @param project
	 * @return true if the server reports the operation as allowed
	 */
	public static boolean getProjectOperation(Project project) {
		Repository repo = project.getJFSProject().getRepository();
		boolean retVal = false;
		
		try {
			// The request URL has the form
			// <server>/process-security/operations/com.ibm.team.process.server.saveProjectArea/report?context=<project
			// URL>&action=modify/members.
			String saveProjectArea = repo.getJfsRepository().getUrlString() + PROCESS_SECURITY_URL + MODIFY_PROJECT_USERS+"?context="+project.getJFSProject().getUrl()+"&action=modify/members";
			
			RRCRestClient client = new RRCRestClient();
			Map<String, String> requestHeaderAttributes = new HashMap<String,String>();
			RestResponse restResponse = client.performGet(repo.getJfsRepository(), saveProjectArea,requestHeaderAttributes);
			InputStream inputStream = restResponse.getStream();

			
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
			SAXJFSOperationReportHandler operationReportHandler = new SAXJFSOperationReportHandler();
			saxParser.parse(inputStream, operationReportHandler);

			String status = operationReportHandler.getOverallStatus();
							
			// Only an overall status of exactly "OK" counts as allowed; any other or null status,
			// or an exception during the request or parse, leaves the result false.
			if ("OK".equals(status)) {
				retVal = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return retVal;
		
	}
	
	
	/**
	 * Returns the HTTP status of the members POST, or -1 when any step throws. roleIDs is
	 * overwritten in place with role URLs, so a caller passing its own array sees it changed; the
	 * List overload passes a fresh array.
	 */
	public static int addUserToProject(Repository repo, String projectURL, String userName, String... roleIDs) {
		int responseCode;
		try {
			JFSProjectAreaResource jfsProjectAreaResource = getJFSProjectAreaResource(repo, projectURL);
			for (int i = 0; i < roleIDs.length; i++) {
				
				// Each id is resolved by a separate GET of the project's roles list; an id with no
				// matching role becomes null.
				roleIDs[i] = getJFSRoleResource(repo, jfsProjectAreaResource.getRolesUrl(), roleIDs[i]);
			}
			String content = getMembersContent(repo, roleIDs, userName);
			String membersUrl = jfsProjectAreaResource.getMembersUrl();
			RRCRestClient client = new RRCRestClient();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
		
			// The body is sent as UTF-8 XML with a null header map.
			RRCRestClient.RestResponse restResponse = client.performPost(repo.getJfsRepository(), membersUrl, inputStream,"application/xml",null);
			responseCode = restResponse.getResponseCode();
			
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = -1;
		}
		return responseCode;
	}

	/**
	 * Copies each Role's id into a new array and delegates, so the caller's list is left
	 * unchanged.
	 */
	public static int addUserToProject(Repository repo, String projectURL, String userName, List<Role> role) {
		String roleIDs [] = new String[role.size()];
		for(int i=0; i<role.size(); i++)
			roleIDs[i] = role.get(i).getId();
		return addUserToProject(repo, projectURL, userName, roleIDs);
	}
	
	public static void deleteRoleAssignment(User user, List<Role> roles) throws IOException {
	
		Project project = user.getProject();
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();

		// Each role is removed by its own DELETE to <project URL>/members/<user
		// id>/role-assignments/<role id>.
		URL rolesAssignmentURL = new URL(project.getURL().toString() + "/members/" + user.getUserId() + "/role-assignments/");
		RepositoryUtil.encodePathUTF8(user.getUserId());
		URL roleURL = null;
		
		for (Role r : roles) {
			// Roles are deleted one after another, so an exception from building a URL or sending
			// a request stops the loop and leaves the remaining roles assigned.
			roleURL = new URL(rolesAssignmentURL+r.getId());
			client.performDelete(project.getRepository().getJFSRepository().getJfsRepository(), roleURL.toString(), requestHeaderAttributes);
		}
	}
	
	public static void deleteUserFromProject(User user) throws IOException {
		
		Project project = user.getProject();
		// Deletes the membership resource <project URL>/members/<user id>, sending no header map.
		URL userUrl = new URL(project.getURL().toString() + "/members/" + user.getUserId());
		
		RRCRestClient client = new RRCRestClient();
		client.performDelete(project.getRepository().getJFSRepository().getJfsRepository(), userUrl.toString(), null);
		
	}

	/**
	 * Builds one member element per user, each listing every role URL; e.g. user u1 with roles r1
	 * and r2 gives one member with user-url <users service>/u1 and two role-assignment elements.
	 * The result is a plain string in the process XML namespace, which the caller encodes as
	 * UTF-8.
	 */
	protected static String getMembersContent(Repository repository, String[] roleUrls , String... users) {
		String userUrl = repository.getServiceFor("jfs:users"); //$NON-NLS-1$
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");  //$NON-NLS-1$
		buf.append("<members xmlns=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">\n"); //$NON-NLS-1$
		for (String user : users) {
			buf.append("<member>\n"); //$NON-NLS-1$
			buf.append("<user-url>" + userUrl + "/" + user + "</user-url>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append("<role-assignments>\n"); //$NON-NLS-1$
			for (String roleUrl : roleUrls) {
				buf.append("<role-assignment>\n"); //$NON-NLS-1$
				buf.append("<role-url>" + roleUrl + "</role-url>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				buf.append("</role-assignment>\n"); //$NON-NLS-1$
			}
			buf.append("</role-assignments>\n"); //$NON-NLS-1$
			buf.append("</member>\n"); //$NON-NLS-1$
		}
		buf.append("</members>\n"); //$NON-NLS-1$
		return buf.toString();
	}
	
	
	private static JFSProjectAreaResource getJFSProjectAreaResource(Repository repo, String projectURL) throws Exception {
		JFSProjectAreaResource projectArea = null;
		RRCRestClient client = new RRCRestClient();
		IRequirementsRepository jfs = repo.getJfsRepository();
		RRCRestClient.RestResponse restResponse = client.performGet(jfs, projectURL, null);
		// Returns null for a missing response, a missing stream or any status other than 200;
		// otherwise only the first parsed project area is used, and an empty parse result makes
		// get(0) throw.
		if (restResponse == null || restResponse.getStream() == null || restResponse.getResponseCode() != 200 ) {
			return null;
		}

		InputStream inputStream = restResponse.getStream();
		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
		saxParser.parse(inputStream, projectAreasHandler);
		List<JFSProjectAreaResource> projectAreas = projectAreasHandler.getParsedProjectAreas();
		projectArea = projectAreas.get(0);
		
		return projectArea;
	}

	private static String getJFSRoleResource (Repository repo, String rolesUrl, String id) throws Exception {
		
		RRCRestClient client = new RRCRestClient();
		RRCRestClient.RestResponse restResponse = client.performGet(repo.getJfsRepository(), rolesUrl , null);
		if (restResponse == null || restResponse.getStream() == null || restResponse.getResponseCode() != 200 ) {
			return null;
		}

		InputStream inputStream = restResponse.getStream();
		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		SAXJfsRoleResourceHandler rolesHandler = new SAXJfsRoleResourceHandler();
		saxParser.parse(inputStream, rolesHandler);
		List<JFSRoleResource> roles = rolesHandler.getParsedMembers();
		// Role ids are compared exactly with equals; the first match gives the role URL, and null
		// comes back when none matches or the fetch fails.
		for(JFSRoleResource jfsRole : roles ) {
			if(jfsRole.getId().equals(id))
				return jfsRole.getUrl();
		}
		return null;
	}
}
