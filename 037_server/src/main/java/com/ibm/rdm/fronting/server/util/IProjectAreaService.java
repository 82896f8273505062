/*
 * Declares the project area operations that other server code looks up through the execution
 * context's getService, as RepositoryRoleCheck does. It covers creating and initializing project
 * areas, listing them, resolving the project that owns a resource, checking permissions and
 * membership, adding members, configuring projects and applying templates. Most methods take an
 * IInternalHttpServiceExecutionContext for the request being served. A few take a raw HttpRequest,
 * a client wrapper or plain strings instead.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IProjectAreaService {
    /**
     * This is the base form. The overload below adds a String-to-String properties map, and
     * createAndInitializeProjectAreaWithUser adds a first member as well.
     */
    public JFSProjectAreaResource createAndInitializeProjectArea(String name, String description, String processId, IInternalHttpServiceExecutionContext context) throws Exception;
    public JFSProjectAreaResource createAndInitializeProjectArea(String name, String description, String processId, IInternalHttpServiceExecutionContext context, Map<String, String> propertiesMap) throws Exception;

    /**
     * Returns a mutable StringBuffer, so a caller can append to the XML before sending it. It
     * takes no context and declares no checked exception.
     */
    public StringBuffer getProjectResourceXML(String name, String description, String projectUri);

    public HttpResponse createProjectRoleAssignments(IInternalHttpServiceExecutionContext context, String roleAssignmentString, String projectAreaUrl, Map<String, String> propertiesMap) throws Exception;

    public JFSProjectAreaResource getProjectArea(IInternalHttpServiceExecutionContext context, String projectAreaUrl) throws Exception;
    public List<JFSProjectAreaResource> getProjectAreas(IInternalHttpServiceExecutionContext context) throws Exception;
    public List<JFSProjectAreaResource> getProjectAreasIncludeArchived(IInternalHttpServiceExecutionContext context) throws Exception;
    public List<JFSProjectAreaResource> getProjectAreasForCurrentUser(IInternalHttpServiceExecutionContext context) throws Exception;
    
    /**
     * Works from an HTTP client wrapper and a raw request, so it can be called where no execution
     * context is at hand.
     */
    public List<JFSProjectAreaResource> getProjectAreas(IHttpClientWrapperService httpClient, HttpRequest request) throws Exception;
    public List<JFSRoleResource> getProcessRoles(IInternalHttpServiceExecutionContext context, JFSProjectAreaResource projectArea) throws Exception;
    
    /**
     * Returns the owning project as a plain String. getProjectContextForResource returns a
     * ProjectContext instead, which is the type that updateRequestWithResourceContext and
     * checkPermissions take.
     */
    public String getProjectForResource(String resourceUrl, IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException;
    
    public String getAbsoluteProject(String project);

    public ProjectContext getProjectContextForResource(String resourceUrl, IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException;
    
    public String getProjectForContext(HttpRequest request) throws IOException;
    
    public String getPublicContextUrl();

    public void updateRequestWithResourceContext(IInternalHttpServiceExecutionContext context, ProjectContext projectContext);
    
    /**
     * Returns nothing, so a failed check surfaces only as a thrown exception. The overload below
     * adds a checkAdminPerm flag.
     */
    public void checkPermissions(IInternalHttpServiceExecutionContext context, String projectUrl, ProjectContext projectContext) 
    	throws IOException, RRSException, Exception;
    
    public void checkPermissions(IInternalHttpServiceExecutionContext context, String projectUrl, ProjectContext projectContext, boolean checkAdminPerm) 
			throws IOException, RRSException, Exception;
    
    
    /**
     * Unlike the permission checks, this answers with a boolean and declares no checked exception.
     */
    public boolean isValidProject(IInternalHttpServiceExecutionContext context, String projectUrl);
    
    /**
     * RepositoryRoleCheck.hasRole treats true here as holding every repository role. An exception
     * other than UnexpectedResponseException makes it fall through to the JFS role check.
     */
    public boolean isFunctionalUser(IInternalHttpServiceExecutionContext context) throws Exception;
    
    public String getCurrentUser(IInternalHttpServiceExecutionContext context) throws Exception;
    
    /**
     * Add a member to a project area using their user id.
     * 
     * @param context
     * @param projectAreaUrl
     * @param userID
     * @throws Exception
     */
    public void addMember(IInternalHttpServiceExecutionContext context, String projectAreaUrl, String userID) throws Exception;
    
    /**
     * Takes the id of a member to add alongside the properties map, combining creation with the
     * work that addMember does.
     */
    public JFSProjectAreaResource createAndInitializeProjectAreaWithUser(String name, String description, String processId,
			IInternalHttpServiceExecutionContext context, String newMemberId, Map<String, String> propertiesMap) throws Exception;
    
    public String getAppId(IInternalHttpServiceExecutionContext context) throws Exception;
    
    public void configureProject(final IInternalHttpServiceExecutionContext parentContext,
			final String projectAreaURL, final boolean enable) throws Exception;
    public void applyProjectTemplate(IInternalHttpServiceExecutionContext context, String projectArea, String templateId,
			String projectTemplateUrl) throws Exception;
}
