/*
 * Handles project-move REST requests by unpacking their parameter objects and passing the work to
 * the IProjectMoveService fetched from the service framework. Analyze and move requests first pass
 * a system-property gate, then parse a comma-separated list of project area handles and a target
 * repository URL. A move also pings the target server before it starts. Suspend, resume and cancel
 * turn a status item id string into a UUID and act on that record, while listing returns the
 * stored move records. No state is kept between calls, and each method looks up its services
 * again.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO;
import com.ibm.team.projectmove.service.IProjectMoveRestService;
import com.ibm.team.projectmove.service.IProjectMoveService;
import com.ibm.team.projectmove.service.IProjectMoveTargetRestService;
import com.ibm.team.projectmove.util.TargetServerAccessor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

public class ProjectMoveRestService extends AbstractService implements
        IProjectMoveRestService {

    public ProjectMoveRestService() {
    }

    @Override
    public void postAnalyzeProjectsToMove(ParmsMoveProjects parmsAnalyzeMoveProjects)
            throws TeamRepositoryException {
        // This runs before any parsing, so a server without the property rejects the request
        // without reading the parameters.
        validateProjectMoveOperation();
        String[] projectAreaHandlesToMove = getProjectAreaHandlesToMove(parmsAnalyzeMoveProjects);
        String targetRepositoryURL = getTargetRepositoryURL(parmsAnalyzeMoveProjects);
        IProjectMoveService projectMoveService = getService(IProjectMoveService.class);
        projectMoveService.analyzeItemsForProjectMove(projectAreaHandlesToMove, targetRepositoryURL);        
    }

    @Override
    public void postSuspendProjectMove(ParmsProjectMoveStatus parmsProjectMoveStatus)
            throws TeamRepositoryException {
        // Suspend, resume and cancel skip the property gate and need only a parseable status item
        // id.
        UUID projectMoveItemId = getProjectMoveStatusId(parmsProjectMoveStatus);
        IProjectMoveService projectMoveService = getService(IProjectMoveService.class);
        projectMoveService.suspendProjectMove(projectMoveItemId);
    }

    @Override
    public void postResumeProjectMove(ParmsProjectMoveStatus parmsProjectMoveStatus)
            throws TeamRepositoryException {
        UUID projectMoveItemId = getProjectMoveStatusId(parmsProjectMoveStatus);
        IProjectMoveService projectMoveService = getService(IProjectMoveService.class);
        projectMoveService.resumeProjectMove(projectMoveItemId);
    }

    @Override
    public void postCancelProjectMove(ParmsProjectMoveStatus parmsProjectMoveStatus)
            throws TeamRepositoryException {
        UUID projectMoveItemId = getProjectMoveStatusId(parmsProjectMoveStatus);
        IProjectMoveService projectMoveService = getService(IProjectMoveService.class);
        projectMoveService.cancelProjectMove(projectMoveItemId);
    }

    /**
     * Returns the records straight from the project move service, with no property gate and no
     * parameters.
     */
    public ProjectMoveStatusDTO[] getAllProjectMovesAttempted()
            throws TeamRepositoryException {
        IProjectMoveService projectMoveService = getService(IProjectMoveService.class);
        return projectMoveService.getAllProjectMoveRecords();
    }
    
    @Override
    public void postMoveProjects(ParmsMoveProjects parmsMoveProjects)
            throws TeamRepositoryException {
        validateProjectMoveOperation();
        String[] projectAreasToMove = getProjectAreaHandlesToMove(parmsMoveProjects);
        String targetRepositoryURL = getTargetRepositoryURL(parmsMoveProjects);
        // The ping runs before moveProjects, so if reaching the target throws, the move is never
        // started.
        pingTargetServer(targetRepositoryURL);
        
        IProjectMoveService projectMoveService = getService(IProjectMoveService.class);
        projectMoveService.moveProjects(projectAreasToMove, targetRepositoryURL);
    }
    
    private void validateProjectMoveOperation() throws TeamRepositoryException {
        // The value defaults to "false" when the property is unset, and only that exact string
        // blocks, so any other value, such as "true", allows analyze and move.
        String allowProjectMove = System.getProperty("com.ibm.test.projectmove", Boolean.FALSE.toString());
        if (allowProjectMove.equals(Boolean.FALSE.toString()))
            throw new TeamRepositoryException("Project move feature is not complete. To try out project move on a test server, the server must be started with 'com.ibm.test.projectmove' property");

    }
    
    private UUID getProjectMoveStatusId(ParmsProjectMoveStatus parmsProjectMoveStatus) {
        String projectMoveStatusItemId = parmsProjectMoveStatus.moveStatusItemId;
        return UUID.valueOf(projectMoveStatusItemId);
    }
    
    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b". String.split drops trailing
     * empty entries, so "a,b," gives two handles.
     */
    private String[] getProjectAreaHandlesToMove(ParmsMoveProjects parmsMoveProjects) {
        String allProjectAreas = parmsMoveProjects.projectAreas;
        return allProjectAreas.split(",");
    }
    
    private String getTargetRepositoryURL(ParmsMoveProjects parmsMoveProjects) {
        return parmsMoveProjects.targetRepository;
    }
    
    private void pingTargetServer(String targetRepositoryURL) throws TeamRepositoryException {
        String pingRequestURI = constructPingRequestURI(targetRepositoryURL);
        IOAuthConsumerService consumerService = getService(IOAuthConsumerService.class);
        // A new accessor wraps the OAuth consumer service for each ping. The GET result is not
        // used, so only whether performGet throws affects the move.
        TargetServerAccessor httpAccess = new TargetServerAccessor(consumerService);
        httpAccess.performGet(pingRequestURI, "application/json");
    }
    
    /**
     * Appends the pieces as given with no slash handling, so a target T becomes T/service/ plus
     * SERVICE_NAME plus /ping.
     */
    private String constructPingRequestURI(String targetRepositoryURL) {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(targetRepositoryURL);
        buffer.append("/service/");
        buffer.append(IProjectMoveTargetRestService.SERVICE_NAME);
        buffer.append("/");
        buffer.append("ping");
        return buffer.toString();
    }

}
