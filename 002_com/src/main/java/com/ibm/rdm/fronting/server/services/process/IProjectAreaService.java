/*
 * Contract for looking up, listing, validating, creating, initialising and deleting project areas,
 * and for the template and configuration work tied to them. In this document the access-control
 * GET calls getProjectAreasForCurrentUser to test membership, and WellKnownTypeUtil calls
 * isValidProject before it adds types to a project.
 */
package com.ibm.rdm.fronting.server.services.process;

import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectInitParams;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ApplyProjectTemplateTask;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;

import java.io.IOException;
import java.util.List;

public interface IProjectAreaService {
	public IJAFProjectArea getProjectArea(String projectUri);
	public IProcessArea getProcessArea(String iProjectAreauri);
    public List<IJAFProjectArea> getProjectAreas();
    public List<IJAFProjectArea> getProjectAreasIncludeArchived(
            InternalHttpExecutionContext context) throws Exception;
    /**
     * Its result is the list the access-control service scans for an id match; it throws
     * Exception, which that service lets propagate.
     */
    public List<IJAFProjectArea> getProjectAreasForCurrentUser()
            throws Exception;
    public List<IJAFProjectArea> getAllAccessibleProjectAreasForCurrentUser()
            throws Exception;
    /**
     * This overload takes the full execution context and declares query and IO exceptions. The
     * RestParams overload below takes the place of this deprecated form.
     */
    @Deprecated
    public String getProjectForResource(String resourceURI,
            InternalHttpExecutionContext context) throws InvalidQuerySyntax,
            IOException;
    public String getProjectForResource(String resourceURI,
            RestParams context);
    public String getCurrentUser();
	/**
	 * WellKnownTypeUtil adds resources and rewrites references only when this returns true for the
	 * project URL.
	 */
	public boolean isValidProject(final String uri);
	public ApplyProjectTemplateTask createApplyTemplateTask(String projectAreaUrl,
			String projectTemplateUri, String jobId);
	public boolean isOperationInContextOfProjectTemplateOperation(InternalHttpExecutionContext context, String operationName);
    public boolean isOperationInContextOfProjectTemplateOperation(
	        RestParams params, String operationName);
    public List<String> getAllProjectAreaURIs();
    public List<IJAFProjectArea> getAllProjectAreas();
	/**
	 * Cached project area lists can be dropped through this call; what is cached is up to the
	 * implementation.
	 */
	public void invalidateProjectAreasCache();
    public ProjectCreationResponse createNewProject(ProjectInitParams projectInitParam);
    public boolean isInitializing(String projectUri);
    public void deleteProject(String projectId);
    public ProjectCreationResponse initProject(ProjectInitParams initializationSettings, IProjectArea existingProject);
    public String createConfigurationForProject(ProjectInitParams createdProject);
}
