package com.ibm.rdm.template.util;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.template.RDMTemplatePlugin;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.refactor.RefactorUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateUtil {
	
	private static TemplateUtil instance = null;
	
	/**
	 * String used when notifying event with content type
	 */
	public static String TEMPLATE_CT = "TEMPLATE";	

	private TemplateUtil() {}

	/**
	 * 
	 * @return - Singleton instance of this helper class
	 */
	public static TemplateUtil getInstance(){
		// Lazy creation without synchronization, so concurrent first calls may build separate
		// instances; the class holds no state, so this is harmless.
		if(instance == null)
			instance = new TemplateUtil();
		
		return instance;
	}
	
	/**
	 * This method will copy the passed in artifact to the templates list
	 * under the passed in project
	 * 
	 * @param project
	 * @param url
	 * @param templateName
	 * @return
	 * @throws IOException
	 */
	public URL createTemplate(Project project,URL url,String templateName) throws IOException {
		URL retVal = null;

		Repository repo=project.getJFSProject().getRepository();
		// The artifact is copied into the repository's templates location under the given name;
		// the returned URL is that of the new copy.
		retVal= RefactorUtil.getInstance().copyArtifact(project.getJFSProject(),
				url,
				repo.getTemplatesUrl(),
				templateName);
		
		// Notify of Resource Creation Event if enabled
    	if (ResourceChangeNotifier.isNotifyEnabled()){
			// Event kind 2 is sent on creation here, while removal sends 1; listeners tell the two
			// apart by this value.
			ResourceChangeNotifier.getInstance().notifyListeners(new ResourceEvent(retVal,TEMPLATE_CT,2,project.getName()));    		
    	}
		return retVal;		
	}
	
	
	/**
	 * This method will copy the passed in artifact to the Resource list
	 * under the passed in project
	 * 
	 * @param project
	 * @param templateURL
	 * @param newResourceName
	 * @return
	 * @throws IOException
	 */
	public URL createResourceFromTemplate(Project project,URL templateURL,String newResourceName) throws IOException {
		URL url = null;
		Repository repo=project.getJFSProject().getRepository();
		// Same copy as for templates but into the resources location, and no event is sent.
		url = RefactorUtil.getInstance().copyArtifact(project.getJFSProject(),
				templateURL,
				repo.getResourcesUrl(),
				newResourceName);		
		
		// dont notify of Resource Creation Event here
		// as we do not know what type of resource the template was based on yet.
		return url;		
	}

	/**
	 * This method returns template list under the passed in project
	 * @param project
	 * @return
	 */
	public List<TemplateEntry> getAllTemplates(Project project){
		// A null content type adds no format filter, so every template in the project is returned.
		return getAllTemplates(project,null);
	}
	
	private String getQueryString(Project project, String contentType, String... additionalConditions){
		Repository repo=project.getJFSProject().getRepository();
		// Templates are found by being part of the repository's templates URL; the content type
		// and each extra condition are appended with " and ", e.g. one condition gives
		// "dc:isPartOf=<...> and dc:format=\"x\" and cond".
		String queryString="dc:isPartOf=<"+repo.getTemplatesUrl()+">";
		if(contentType!=null)		
			queryString+=" and dc:format=\""+contentType+"\"";
		

		// Each additional condition is inserted verbatim, so it must already be valid query
		// syntax.
		if(additionalConditions!=null){
			for(String condition:additionalConditions){
				queryString+=" and "+condition;
			}
		}
		return queryString;
	}
	
	/**
	 * This method returns templates filtered by the passed in filter conditions
	 * under the passed in project. The templates are not sorted.
	 * @param project
	 * @return
	 */
	public List<TemplateEntry> getAllTemplates(Project project,String contentType,String... additionalConditions){			
		List<TemplateEntry> retVal = new ArrayList<TemplateEntry>();
		
		// Create a query to list all TEMPLATES under the passed in
		// project
		Repository repo=project.getJFSProject().getRepository();
		
		String queryString= getQueryString(project,contentType,additionalConditions);
		// set project context
		RestMethodObject rmo = new RestMethodObject();
		// The query is scoped to this project's context; without it results from other projects
		// could match.
		RepositoryUtil.getInstance().setResourceContextParameter(rmo, new com.ibm.rdm.client.api.Project[] {project.getJFSProject()});
		
		QueryResults queryResults=QueryServiceClient.query(queryString,new String[]{"dc:title","dc:format"}, null, repo, rmo);

		// A null result from the query service yields an empty list, never null, so callers need
		// no null check.
		if(queryResults!=null){
			List<Result> results=queryResults.getResults();
			for(int i=0;i<results.size();i++){
				Result r=results.get(i);
				TemplateEntry temp=new TemplateEntry();
				// Each result is expected to carry "title", "format" and "resource" bindings,
				// matching the dc:title and dc:format properties requested in the query plus the
				// resource itself.
				temp.setShortName(r.getBindingByName("title").getLiteral().getContent());
				temp.setMimeType(r.getBindingByName("format").getLiteral().getContent());
				try {
					// A malformed resource URI only prints a stack trace; the entry is still added
					// with its title and format but no URL.
					temp.setUrl(new URL(r.getBindingByName("resource").getUri()));
				} catch (Exception e) {
					e.printStackTrace();
				} 
				retVal.add(temp);				
			}	
		}		
		return retVal;
	}
	
	
	/**
	 * This method returns sorted templates filtered by the passed in filter conditions
	 * under the passed in project
	 * @param project
	 * @return
	 */
	public List<TemplateEntry> getAllSortedTemplates(Project project,String contentType,String... additionalConditions){
		List<TemplateEntry> retVal = getAllTemplates(project,contentType,additionalConditions);

		// Sort the list if there is one
		if (retVal!=null){
			// Sorting uses TemplateEntry's natural ordering and sorts the returned list in place.
			Collections.sort(retVal);
		}
		
		return retVal;
	}
	
	/**
	 * This method removes the specified template
	 * 
	 * @param templateURL
	 */
	public void removeTemplate(Project project,URL templateURL){
		// Delete the template on the server
		try {
			Repository repo=project.getJFSProject().getRepository();
			// A failed delete is only logged and no deletion event is sent, so callers cannot tell
			// it failed.
			RRCRestClient.INSTANCE.performDelete(repo, templateURL.toString(), null);
	     	// Notify of Resource Deletion Event if enabled
	    	if (ResourceChangeNotifier.isNotifyEnabled()){
	    		ResourceChangeNotifier.getInstance().notifyListeners(new ResourceEvent(templateURL,TEMPLATE_CT,1,project.getName()));    		
	    	}
			
		} catch (IOException e) {
			RDMPlatform.log(RDMTemplatePlugin.getPluginId(), e);
		}
	}	
	
	
	/**
	 * This method returns the team area URL for Templates
	 * 
	 * @param project
	 * @return
	 */
	public URL getTeamAreaTemplateListURL(Project project) {
		return ProjectUtil.getProjectServiceURL(project,"Templates");
	}	
}
