package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static client for creating, deleting and managing members of project areas.
 */
public class ProjectServiceClient extends BaseServiceClient {
	
	/**
	 * Creates a project in the given repository using templateId and locale.locale has default value "en_US" so this api auto adds it for the project creation.
	 * Returns the <code>String</code> location of the created project.
	 * @param repository - the <code>{@link Repository}</code> object.
	 * @param name - <code>String</code>. The name of the project.
	 * @param summary - <code>String</code>. The summary of the project.
	 * @param description - <code>String</code>. The description of the project.
	 * @param templateId - <code>String</code>. The template id of the project.
	 * @param restMethodObject - RestMethodObject
	 * @return The location of the created project
	 */
	public static String createProject(Repository repository, String name, String summary, String description, String templateId, 
			RestMethodObject restMethodObject){
		// Default locale applied when the caller does not give one.
		String locale = "en_US";
		return createProject(repository, name, summary, description, templateId, locale, restMethodObject);
	}
	
	/**
	 * Creates a project in the given repository using templateId and locale.
	 * Returns the <code>String</code> location of the created project.
	 * @param repository - the <code>{@link Repository}</code> object.
	 * @param name - <code>String</code>. The name of the project.
	 * @param summary - <code>String</code>. The summary of the project.
	 * @param description - <code>String</code>. The description of the project.
	 * @param templateId - <code>String</code>. The template id of the project.
	 * @param locale - The locale of the project
	 * @return The location of the created project
	 */
	public static String createProject(Repository repository, String name, String summary, String description, String templateId, String locale,
			RestMethodObject restMethodObject){
		return createProject(repository, name, summary, description, templateId, null, locale, restMethodObject);
	}
	
	/**
	 * Creates a project in the given repository using templateId and locale.
	 * Returns the <code>String</code> location of the created project.
	 * @param repository - the <code>{@link Repository}</code> object.
	 * @param name - <code>String</code>. The name of the project.
	 * @param summary - <code>String</code>. The summary of the project.
	 * @param description - <code>String</code>. The description of the project.
	 * @param templateId - <code>String</code>. The template id of the project.
	 * @param projectTemplateId - The template id of the project.
	 * @param locale - The locale of the project
	 * @return The location of the created project
	 */
	public static String createProject(Repository repository, String name, String summary, String description, String templateId,
			String projectTemplateId, String locale, RestMethodObject restMethodObject) {
		// The RRS30 namespace and projectTemplateId element are emitted only when
		// projectTemplateId is given. templateId, locale and projectTemplateId are inserted
		// without escaping, unlike name, summary and description.
		String xml = null;
		if (projectTemplateId != null) {
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<jp:project-area xmlns:"+ XmlNamespaces.RRS30.getPrefix() + "=\"" + XmlNamespaces.RRS30.getURL() + 
				"\" xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\" jp:name=\""+escapeXml(name)+"\" jp:templateId=\""+templateId+"\" jp:templateLocale=\""+locale+"\">\n" +
				"   <jp:summary>"+escapeXml(summary)+"</jp:summary>\n" +
				"   <jp:description>"+escapeXml(description)+"</jp:description>\n" +
				"   <jp:visibility jp:access=\"PROJECT_HIERARCHY\"/>\n" +
				"	<" + XmlNamespaces.RRS30.getPrefix() + ":projectTemplateId>" + projectTemplateId + "</" + XmlNamespaces.RRS30.getPrefix() + ":projectTemplateId>\n" +
				"</jp:project-area>";
		} else {
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<jp:project-area xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\" jp:name=\""+escapeXml(name)+"\" jp:templateId=\""+templateId+"\" jp:templateLocale=\""+locale+"\">\n" +
				"   <jp:summary>"+escapeXml(summary)+"</jp:summary>\n" +
				"   <jp:description>"+escapeXml(description)+"</jp:description>\n" +
				"   <jp:visibility jp:access=\"PROJECT_HIERARCHY\"/>\n" +
				"</jp:project-area>";
		}
		
		RRCRestClient client = new RRCRestClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		RestResponse response = null;
		String location = null;
		
		try {
			response = client.performPost(repository, repository.getProjectsServiceUrl(), new ByteArrayInputStream(xml.getBytes("UTF-8")), null, requestHeaderAttributes);
			// Location header of the create response is the new project's URL; it stays null if
			// the POST throws.
			location = response.getResponseHeaders().get("Location");
			
			// fetch the folders of the new project
			RestMethodObject folderRestMethodObject = new RestMethodObject();
			FolderServiceClient.getFolders(location, repository, folderRestMethodObject);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If the POST threw, response is null here.
		updateRestMethodObjectWithResponse(restMethodObject, response);
		
		return location;
	}
	
	// escapes text placed into XML content or attribute values
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" is escaped first so that the entities produced by the later replacements are not
		// escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Adds the given user to the given project in the given repository.
	 * The RestResponse is returned.
	 * @param repository - the <code>{@link Repository}</code> object.
	 * @param projectName - <code>String</code>. The name of the project.
	 * @param userName - <code>String</code>. The name of the user.
	 */
	public static RestResponse addMember(Repository repository, String projectName, String userName) throws UnsupportedEncodingException, IOException {
		// Default roles granted: "Administrator" and "ProjectSnapshotAdministrator".
		return addMember(repository, 
				projectName, 
				userName, 
				Arrays.asList(new String[] { "Administrator", "ProjectSnapshotAdministrator" })
		);
	}	
	
	/**
	 * Adds the given users with the roleToAdd on the given project in the repository.
	 * The RestResponse is returned.
	 * @param repository - the <code>{@link Repository}</code> object.
	 * @param projectName - <code>String</code>. The name of the project.
	 * @param userName - <code>String</code>. The name of the user.
	 * @param rolesToAdd - <code>List<String></code>. The list of <code>String</code> that contains the roles of the users to add.
	 */
	public static RestResponse addMember(Repository repository, String projectName, String userName, List<String> rolesToAdd) throws UnsupportedEncodingException, IOException {
		// reset drops cached state so that a newly created project is found by name. getProject
		// may give null for an unknown name, which fails on the next line.
		repository.reset();
		Project project = repository.getProject(projectName);
		String membersUrl = project.getMembersUrl();
		
		Role[] roles = project.getRoles();
		List<String> roleURLs = new ArrayList<String>();
		for (Role role : roles) {
			// Role ids that match no role are silently skipped; if none match, the member is
			// posted with no role assignments.
			if (role.getId() != null && rolesToAdd.contains(role.getId())) {
				String url = role.getUrl();
				roleURLs.add(url);
			}
		}
		
		String membersContent = getMembersContent(repository, roleURLs, userName);
		RRCRestClient client = new RRCRestClient();
		// Posted to the JFS repository without the caller's headers or a content type.
		return client.performPost(repository.getJfsRepository(), membersUrl, new ByteArrayInputStream(membersContent.getBytes("UTF-8")), null, null); 
	}

	/** Creates the XML that will be used to add the given user to the project.
	 *  The XML is returned as a <code>String</code>.
	 * @param repository - <code>Repository</code>. The Project's repository.
	 * @param roleURLs - <code>List<String</code>. The list of Role URLs.
	 * @param users - <code>String</code> varArgs of user names that are to be added members.
	 * @return The XML in a <code>String</code> format.
	 */
	private static String getMembersContent(Repository repository, List<String> roleURLs, String... users) {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<members xmlns=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">\n");
		
		for (String user : users) {
			buf.append("<member>\n");
			// The user URL is the JFS base URL plus "/" and the raw user name, which is not
			// escaped.
			buf.append("<user-url>" + repository.getJfsRepository().getUrlString() + "/" + user + "</user-url>\n");
			buf.append("<role-assignments>\n");
			for (String roleUrl : roleURLs) { 
				buf.append("<role-assignment>\n");
				buf.append("    <role-url>" + roleUrl + "</role-url>\n");
				buf.append("</role-assignment>\n");
			}
			buf.append("</role-assignments>\n");
			buf.append("</member>\n");
		}
		
		buf.append("</members>\n");
		return buf.toString();
	}
	
	/**
	 * Deletes the given project in the given repository.
	 * This method just simply calls deleteProject().
	 * @param url - <code>String</code>. The url of the project.
	 * @param repository - the <code>{@link Repository}</code> object.
	 * @param restMethodObject - RestMethodObject
	 * @throws IOException
	 */
	public static void deleteProject(String url, Repository repository, RestMethodObject restMethodObject) throws IOException {
		deleteProject(url, repository, restMethodObject, true);
	}
	
	/**
	 * Deletes the given project in the given repository.
	 * @param url - <code>String</code>. The url of the project.
	 * @param repository - the <code>{@link Repository}</code> object.
	 * @param restMethodObject - RestMethodObject
	 * @param checkForProjectExistence - Determines if to check on the existence of the project
	 * @throws IOException
	 */
	public static void deleteProject(String url, Repository repository, RestMethodObject restMethodObject, boolean checkForProjectExistence) throws IOException {

		RRCRestClient client = new RRCRestClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		// With the existence check on, an unknown URL returns quietly with no request and no
		// update of restMethodObject.
		if (checkForProjectExistence) {
			repository.reset();
			Project project = null;
			Project[] projects = repository.getProjectsWithException();
			
			for(Project p : projects){
				if(p.getUrl().equals(url)){
					project = p;
					break;
				}
			}
		
			if(project==null){
				return;
			}
		}
		
		RestResponse response = null;
		
		try {
			response = client.performDelete(repository, repository.getProjectsServiceUrl() + "?" + "resourceContext" + "=" + url, requestHeaderAttributes);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		updateRestMethodObjectWithResponse(restMethodObject, response);		
		
		// Reset after delete so later lookups do not see the removed project from cache.
		repository.reset();
	}
	
	/**
	 * Maps "<jfs>/process/project-areas/<id>" to "<repo>projects/<id>". Any other prefix throws.
	 */
	public static String toFrontUrl(Repository repository, String jfsBaselineUrl) throws Exception{
		
		String jfsPrefix = repository.getJfsRepository().getUrlString()+"/process/project-areas"+"/";
		if(jfsBaselineUrl.startsWith(jfsPrefix)){
			String id = jfsBaselineUrl.substring(jfsPrefix.length());
			return repository.getUrlString()+"projects"+"/"+id;
		}
		else {
			throw new Exception("Invalid JFS project url: "+jfsBaselineUrl);
		}
	}
}
