/*
 * Migrates one ReqPro user group into project membership on the server. For each user in the group
 * it picks an identifier and checks with an HTTP HEAD whether that user exists. If not, it creates
 * the user with a FOAF RDF/XML POST. It then POSTs a membership document that assigns the
 * Administrator, Commenter or Author role. The role comes from the group's admin-rights bits and
 * from whether the group is read-only across all document and requirement types in the project
 * structure. Each member is also written to two CSV reports through the shared results object,
 * which also collects user GUID-to-URL mappings, warnings and errors.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DocType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroup;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroupDocTypePermission;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroupReqTypePermission;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructUser;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqType;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ReqProUserGroupMigrationTask extends BaseTransformationTask implements
		Callable<Boolean> {

	/**
	 * The request context originating from the user to migrate to Rational
	 * Requirements Composer
	 */
	protected final IInternalHttpServiceExecutionContext context;

	/**
	 * The group being migrated; its admin rights, type permissions, name and user list drive every
	 * decision below.
	 */
	protected final ProjStructGroup usersGroup;

	/**
	 * Shared results object that supplies the project URL and request data, and collects CSV rows,
	 * GUID mappings and status entries.
	 */
	protected final ReqProProjectMigrationResults migratedData;
	
	/**
	 * Project structure whose full lists of document and requirement types the read-only check
	 * compares the group's permissions against.
	 */
	private final ProjectStructure projStructure;

	/**
	 * Role labels for the role column of the user import CSV. The admin label is used when both of
	 * the two lowest admin-rights bits are set.
	 */
	private static final String jazzUserRole = "[JazzUsers]";
	private static final String jazzProjAdminRole = "[JazzProjectAdmins]";

	private static Log logger = LogFactory
			.getLog(ReqProUserGroupMigrationTask.class);

	/**
	 * Creates an ReqPro user group to Rational Requirements Composer role
	 * migration task
	 * 
	 * @param context
	 *            the request context
	 * @param statusWriter
	 *            a status writer
	 * @param usersGroup
	 *            the ReqPro group whose users are migrated
	 * @param projStructure
	 *            the ReqPro project structure
	 * @param migratedData
	 *            the migration result entries
	 */
	public ReqProUserGroupMigrationTask(
			IInternalHttpServiceExecutionContext context, Writer statusWriter,
			ProjStructGroup usersGroup,ProjectStructure projStructure,
			ReqProProjectMigrationResults migratedData) {
		super(statusWriter);
		this.context = context;
		this.migratedData = migratedData;
		this.usersGroup = usersGroup;
		this.projStructure = projStructure;
	}

	/**
	 * Runs the whole group migration. Any exception escaping it is logged, recorded via
	 * addException, and yields false. Failures inside the per-user loop are caught there and
	 * reported through the results instead, so in that case call() still returns true.
	 */
	@Override
	public Boolean call() {
		try {

			tranformGroup();
		} catch (Exception e) {
			logger.debug("Exception occurred while transforming the Group to role", e); //$NON-NLS-1$
			addException(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the membership XML for one user and returns it as a string, appending the chosen
	 * role's message to projectRole for the audit CSV. The caller passes the user's URL as
	 * usersGroupUrl and the URL-encoded identifier as userName. With projUrl P and name a%40b.com,
	 * the member URL is P/members/a%40b.com. A transform error is only logged, and the returned
	 * string then holds whatever the writer received, possibly nothing.
	 */
	private String createMemberContent(String usersGroupUrl,String projUrl,String userName,StringBuffer projectRole)
			throws SAXException, IOException {
		logger.debug(new StringBuilder(
				"Attempting to create member content for:").append(userName)
				.toString());
		DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);
		Transformer xformer = null;
		try {
			Document document = db.newDocument();
			String memberNamespace = XmlNamespaces.JfsProcess.getURL();
			Element membersElement = document.createElementNS(memberNamespace,
					"members");
			
			// <member>
			Element memberElement = document.createElementNS(memberNamespace,
					"member");
			
			// <url>
			Element urlElement = document.createElementNS(memberNamespace,
					"url");

			urlElement.setTextContent(projUrl + "/members/" + userName);
						
			//<user-url>
			Element userUrlElement = document.createElementNS(memberNamespace,
					"user-url");
			
			userUrlElement.setTextContent(usersGroupUrl);
			
			//<role-assignments-url>
				
				Element roleAssignmentsUrl = document.createElementNS(memberNamespace,
						"role-assignments-url");
				
				roleAssignmentsUrl.setTextContent(projUrl + "/members/" + userName +"/role-assignments");
			// <role-assignments>
			Element roleAssignments = document.createElementNS(memberNamespace,
					"role-assignments");
			
			//<role-assignment>
			Element roleAssignment = document.createElementNS(memberNamespace,
					"role-assignment");
			
			// <url>
			Element assignmentUrl = document.createElementNS(memberNamespace,
					"url");
			boolean userHasReadOnlyAccess=false;
			
			// Administrator needs both of the two lowest admin-rights bits: 3 or 7 qualifies, 1 or
			// 2 does not. The read-only scan runs only when this test fails.
			if((usersGroup.getProjAdminRights() & 3) == 3)
			{
				assignmentUrl.setTextContent(projUrl + "/members/" + userName +"/role-assignments/Administrator");
				projectRole.append(ReqproMigrationMessages.ReqProMigrationServiceInternal_56);
			}else if(groupHasReadOnlyForAllTypes()){
				userHasReadOnlyAccess=true;
				assignmentUrl.setTextContent(projUrl + "/members/" + userName +"/role-assignments/Commenter");
				projectRole.append(ReqproMigrationMessages.ReqProMigrationServiceInternal_57);
			}else{
				assignmentUrl.setTextContent(projUrl + "/members/" + userName +"/role-assignments/Author");
				projectRole.append(ReqproMigrationMessages.ReqProMigrationServiceInternal_58);
			}
			
			
			//<role-url>
			Element assignmentRoleUrl = document.createElementNS(memberNamespace,
					"role-url");
			
			// Repeats the same choice for role-url, reusing the flag so the read-only scan is not
			// run twice and both URLs always name the same role.
			if((usersGroup.getProjAdminRights() & 3) == 3)
			{
				assignmentRoleUrl.setTextContent(projUrl + "/roles/Administrator");
			}else if(userHasReadOnlyAccess){
				assignmentRoleUrl.setTextContent(projUrl + "/roles/Commenter");
			}else{
				assignmentRoleUrl.setTextContent(projUrl + "/roles/Author");
			}
			
			// Assembles the tree: members holds one member, which holds url, user-url,
			// role-assignments-url and role-assignments. role-assignments holds a single
			// role-assignment with its url and role-url.
			memberElement.appendChild(urlElement);
			memberElement.appendChild(userUrlElement);
			memberElement.appendChild(roleAssignmentsUrl);	
			
			roleAssignment.appendChild(assignmentUrl);
			roleAssignment.appendChild(assignmentRoleUrl);
			
			roleAssignments.appendChild(roleAssignment);
			memberElement.appendChild(roleAssignments);
			
			membersElement.appendChild(memberElement);

			// Only membersElement is serialized, because it was never appended to the document
			// itself.
			Source source = new DOMSource(membersElement);
			xformer = TransformerFactoryUtil.getInstance()
					.checkoutTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			logger.error(new StringBuilder(
					"Exception occurred while creating user ,").append(userName)
					.append(", content.").toString(), e); //$NON-NLS-1$
		} catch (TransformerException e) {
			logger.error(new StringBuilder(
					"Exception occurred while creating user ,").append(userName)
					.append(", content.").toString(), e); //$NON-NLS-1$
		} finally {
			// Both pooled objects are handed back even when the transform fails.
			XMLDocumentBuilderUtil.returnDocumentBuilder(db);
			TransformerFactoryUtil.getInstance()
					.checkinTransformer(xformer);
		}

		logger.debug(new StringBuilder(
				"Done creating member content for:").append(userName)
				.toString());
		return writer.toString();

	}
	
	/**
	 * CSV write failures are logged and swallowed, so one bad row does not stop the user's
	 * migration. The fourth column is written empty.
	 */
	private void writeUserToCSVForTomcatUsersImport(String userId, String userName, 
			String email, String jazzRole){
		try {
			migratedData.getSummary().writeRowToTomcatUsersCSV(userId, userName, email, "",jazzRole);
		} catch (Exception e) {
			logger.error("Error writing to CSV", e);
			
		}
	}
	
	/**
	 * Same error handling as above. This row carries the role message and the existence comment
	 * for the user.
	 */
	private void writeUserToUsersAuditCsv(String userId, String userName, 
			String email, String projRole, String comments){
		try {
			migratedData.getSummary().writeRowToUsersAuditCSV(userId, userName, email, projRole, comments);
		} catch (Exception e) {
			logger.error("Error writing to CSV", e);
			
		}
	}
	
	/**
	 * Returns true only if two conditions hold. First, no document-type or requirement-type
	 * permission may exceed 1. Second, the group must hold a permission for every document type
	 * and every requirement type in the project structure. For example, rights of 0 and 1 pass the
	 * first loops, but a single 2 fails, and so does a group lacking a permission for any one
	 * project type. A project with no types of either kind gives true.
	 */
	private boolean groupHasReadOnlyForAllTypes(){
		List<ProjStructGroupDocTypePermission> docTypePermissions = usersGroup.getDocTypePermissions();
		for(ProjStructGroupDocTypePermission docTypePermission : docTypePermissions){
			if(docTypePermission.getDocTypeAccessRights() > 1){
				return false;
			}
		}
		List<ProjStructGroupReqTypePermission> reqTypePermissions = usersGroup.getReqTypePermissions();
		
		for(ProjStructGroupReqTypePermission reqTypePermission : reqTypePermissions){
			if(reqTypePermission.getReqTypeAccessRights() > 1){
				return false;
			}
		}
		
		List<String> docTypePermGuids = new ArrayList<String>();
		for(ProjStructGroupDocTypePermission permission: docTypePermissions){
			docTypePermGuids.add(permission.getDocTypeGUID());
		}
		ArrayList<DocType> docTypes = projStructure.getDocTypes();
		List<String> docTypeGuids = new ArrayList<String>();
		for(DocType docType : docTypes){
			docTypeGuids.add(docType.getGUID());
		}
		// containsAll ignores order and duplicates, and extra permission GUIDs that the project
		// lacks do not matter.
		if(!docTypePermGuids.containsAll(docTypeGuids)){
			return false;
		}
		List<String> reqTypePermGuids = new ArrayList<String>();
		for(ProjStructGroupReqTypePermission permission: reqTypePermissions){
			reqTypePermGuids.add(permission.getReqTypeGUID());
		}
		ArrayList<ReqType> reqTypes = projStructure.getReqTypes();
		List<String> reqTypeGuids = new ArrayList<String>();
		for(ReqType reqType : reqTypes){
			reqTypeGuids.add(reqType.getGUID());
		}
		if(!reqTypePermGuids.containsAll(reqTypeGuids)){
			return false;
		}
		return true;	
	}

	/**
	 * Migrates each user of the group in list order. For each one it resolves the identifier and
	 * URLs, makes sure the server user exists, and adds membership unless this is the
	 * deleted-users group. It then writes the CSV rows and records the GUID mapping. Progress
	 * lines go to the status writer before and after.
	 */
	private void tranformGroup() throws Exception {
		statusWriter.append(new StringBuilder("Migrating Group: ") //$NON-NLS-1$
				.append(usersGroup.getName()).append("...\n").toString()); //$NON-NLS-1$
		logger.debug(new StringBuilder(
				"Attempting to transform the Group:").append(usersGroup.getName()).toString());

		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String projUrl = migratedData.getProjUrl();

		String location = null;
		
		List<ProjStructUser> users = usersGroup.getUsers();
		ListIterator<ProjStructUser> iter = users.listIterator();
		ProjStructUser user = null;
		String resID = null;
		
		HttpResponse hMembersResponse = httpClient.getResource(projUrl+ "/members",incomingFrontServerRequest);
		
		// A failure for any user ends the loop for all remaining users. The error is filed under
		// "User_" plus the last resID assigned (User_null if none yet) and is not rethrown.
		try{
			while(iter.hasNext()){
				user = iter.next();
				
				ReqProMigrationRequestData requestData = migratedData.getRequestData();
				// Picks the identifier. Mapping "email" (exact case) uses the email, and "Name" in
				// any case uses the full name; each falls back to the login name when the value is
				// null or empty. Any other mapping uses the login name. Example: mapping "name"
				// with full name "Ann Lee" gives resID "Ann Lee", which URLEncoder turns into
				// "Ann+Lee".
				if (requestData.getUserMapping().equals("email")) { //$NON-NLS-1$
					if (user.getEmail()!=null&&user.getEmail().length()>0) {
						resID = user.getEmail();
					} else {
						resID = user.getLoginName();
					}
				}else if(requestData.getUserMapping().equalsIgnoreCase("Name")){ //$NON-NLS-1$
					if(user.getFullName()!=null&&user.getFullName().length()>0){
						resID = user.getFullName();
					}else{
						resID = user.getLoginName();
					}
				}else {
					resID = user.getLoginName();
				}
				
				
				// resID is URL-encoded before it goes into the user URL and the member URLs, so names
				// with spaces or @ still form a valid path.
				String encodedResID = URLEncoder.encode(resID,"UTF8"); //$NON-NLS-1$
				String userUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSServerURL())).append("/users/").append(encodedResID).toString(); //$NON-NLS-1$ 
				
				// Some email is always given, in the created user and in the CSVs, so a user
				// without one (null or empty) gets "unknown".
				String email = user.getEmail()!=null&&user.getEmail().length()>0?user.getEmail():"unknown"; //$NON-NLS-1$
				
				// Holds the HEAD status code, or 0 when the check itself failed.
				int userHeadRetCode = isUserExists(context,userUrl);
				
				// Status 200 means the user exists and 410 produces a warning. Anything else,
				// including 404 and the 0 from a failed check, leads to creating the user.
				String comment = ""; //$NON-NLS-1$
				//user doesn't exist
				if(userHeadRetCode!=200 && userHeadRetCode!=410)
				{
					logger.debug(new StringBuilder(
							"Creating user:").append(
							XMLUtil.escapeStringForXML(user
									.getLoginName())).append(
							"").toString());
					// Builds a FOAF Person in RDF/XML with the full name, the identifier as nick
					// and the email as mbox, each XML-escaped, and POSTs it to the users endpoint.
					// The response is released whether or not the POST throws.
					StringBuffer content = new StringBuffer(
							"<foaf:Person "); //$NON-NLS-1$
					
					content.append("xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "); //$NON-NLS-1$
	
					content.append("xmlns:foaf=\"http://xmlns.com/foaf/0.1/\" "); //$NON-NLS-1$
					content.append("xmlns:jfs=\"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/\" rdf:about=\"\"> "); //$NON-NLS-1$
					content.append(new StringBuilder(
							"<foaf:name>").append(
							XMLUtil.escapeStringForXML(user
									.getFullName())).append("</foaf:name> ")
							.toString()); //$NON-NLS-1$
					content.append(new StringBuilder(
							"<foaf:nick>").append(
							XMLUtil.escapeStringForXML(resID)).append(
							"</foaf:nick> ") //$NON-NLS-1$
							.toString());
					content.append(new StringBuilder("<foaf:mbox rdf:resource=\"")
						.append(XMLUtil.escapeStringForXML(email)).append("\" /> ").toString());
									
					content.append("</foaf:Person>"); //$NON-NLS-1$
	
					HttpResponse hResponse = null;
					try {
						hResponse = httpClient.postResource(Config.getInstance().getJFSServerURL() + "/users", //$NON-NLS-1$
								content.toString(), "application/rdf+xml", "CreateUser", //$NON-NLS-1$ //$NON-NLS-2$ 
								incomingFrontServerRequest);
					} finally {
						HttpResponseUtil.finalize(hResponse);
					}
					
					comment = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_61, resID);
					
				}else if(userHeadRetCode==410){
					comment = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_59, resID);
					// Records a warning for the 410 case in the results, under the fixed key
					// "User_resID".
					MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, "User_resID",  //$NON-NLS-1$
							null, comment);
				}else{
					comment = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_60, resID);
				}
				
				// POST /members adds the user as a member of the project
				
				HttpResponse hResponse = null;
				// Members of the group named "<Deleted Users>" get no membership, role or CSV
				// rows. They are still created if missing and still get a GUID mapping below.
				if(!usersGroup.getName().equals("<Deleted Users>")){
					logger.debug(new StringBuilder(
						"Adding membership and assigning role for user:").append(
							user.getLoginName()).toString());
					// Filled by createMemberContent with the chosen role's message, then written
					// to the audit CSV.
					StringBuffer projectRole = new StringBuffer(); 
					String memberContent = createMemberContent(userUrl,projUrl,encodedResID, projectRole);
					try {
						hResponse = httpClient.postResource(projUrl+ "/members",memberContent,null,null,incomingFrontServerRequest); //$NON-NLS-1$
					} finally {
						HttpResponseUtil.finalize(hResponse);
					}
				
					logger.debug("Adding the user entry to csv file to import into tomcat user registry");
					
					String jazzRole = jazzUserRole;
					// Uses the same admin-bits test as createMemberContent, so a group given the
					// Administrator role is exported with the admin role label.
					if ((usersGroup.getProjAdminRights() & 3) == 3)
					
					{
						jazzRole = jazzProjAdminRole;
					}
						
					writeUserToCSVForTomcatUsersImport(resID,user.getFullName(), email , jazzRole);
					writeUserToUsersAuditCsv(resID,user.getFullName(), email , projectRole.toString(), comment);
				}else{
					logger.debug("User is not added as the memeber of the project as the user belongs to deleted users group");
				}
				
				statusWriter.append(new StringBuilder(
						"Done migrating User: ").append(userUrl).append("...\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
										
				// Maps the ReqPro user GUID to the server user URL for every user the loop
				// reaches, deleted-group members included.
				migratedData.addUserGUIDMapping(user.getGUID(), userUrl);
			}
		}catch(Exception ex){
			// log the fact that we were unable to complete the migration
			MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, 
							new StringBuilder("User_").append(resID).toString(),  //$NON-NLS-1$
							null, "Exception occurred while migrating the user", ex, false); //$NON-NLS-1$
		}finally {
			// Releases the members listing response fetched before the loop, on every path.
			HttpResponseUtil.finalize(hMembersResponse);
		}
		
		statusWriter.append(new StringBuilder("Done migrating Group: ") //$NON-NLS-1$
				.append(location).append("...\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		logger.debug(new StringBuilder(
				"Done migrating Group to role: ").append(usersGroup.getName()).toString());
	}
	
	
	/**
	 * Checks whether a user URL exists by issuing a HEAD through a new internal command context
	 * built from the incoming request's access token and correlation id, and returns the status
	 * code. Any exception is logged and turns into 0, which the caller treats as a missing user.
	 * Finalizing the response is attempted in every case, and errors from it are only logged.
	 */
	private  int isUserExists(IInternalHttpServiceExecutionContext context, String userURL )
    {
    	IInternalExecutionService service = context.getService(IInternalExecutionService.class);
     	
     	Map<String, String> headers = new HashMap<String, String>();
     	IHttpClientWrapperService httpClient = null;
     	HttpResponse headResource = null; 
         try{
         	// execute the HEAD
         	IInternalHttpServiceExecutionContext getContext = service.createCommandContextForPost(service.getAccessTokenFromRequest(context.getRequest()),RRCConstants.Service.DocumentConverter,
         	    	new byte[1], HttpContentTypes.RRCWrapperResource.getMimeType(), headers, service.getCorrelationIdFromRequest(context.getRequest()));
                
         	httpClient = getContext.getService(IHttpClientWrapperService.class);
           
         	headResource =httpClient.headResource(userURL,getContext.getRequest());
            return headResource.getStatusLine().getStatusCode();
          }catch(Exception e){
         	logger.error("Error finalizing response",e);
         	return 0;
          }finally{
         	 try{
         	  httpClient.finalizeResponse(headResource);
         	 }catch(Exception e){
         		 logger.error("Error finalizing response",e);
         	 }
             
          }
         	
    }
}
