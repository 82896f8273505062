/*
 * Supplies children for a repository tree: a repository expands to its connected project areas,
 * and a project area expands to the streams and workspaces it owns. Every other element is passed
 * on to a TeamAreaTreeProvider that shares the same operation runner.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.workspace.PlaceSearchCriteria;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.rcp.ui.teamnavigator.ConnectedProjectAreaRegistry;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class StreamsInTeamAreaTreeProvider extends AbstractRepositoryTreeProvider {
    
    private TeamAreaTreeProvider teamAreaTree;
    private IOperationRunner runner;
    
    public StreamsInTeamAreaTreeProvider(IOperationRunner runner) {
      teamAreaTree = new TeamAreaTreeProvider(runner);
      this.runner = runner;
    }

    public ISetWithListeners getChildren(Object element) {
        if (element instanceof ITeamRepository) {
            final ITeamRepository repo = (ITeamRepository) element;
            // The project-area query registers no listeners; each fetchResult reads the registry's
            // connected project areas for this repository and copies them into a new list.
            return new RepositoryQuery(repo, runner) {
                protected void attachListeners() { }
                protected void detachListeners() { }
                protected List fetchResult(boolean needsRefresh, IProgressMonitor progressMonitor) throws TeamRepositoryException {
                    List projectAreas = new ArrayList();
                    projectAreas.addAll(ConnectedProjectAreaRegistry.getDefault().getConnectedProjectAreas(repo));
                    return projectAreas;
                }
                public String getName() {
                    return Messages.StreamsInTeamAreaTreeProvider_ProjectAreasName; 
                }
            };
        }
        if (element instanceof IProjectAreaHandle) {
            IProjectAreaHandle pa = (IProjectAreaHandle)element;
            ITeamRepository tr = ClientRepositoryUtil.getRepository(pa);
            // Children of a project area come from a place search on that area's repository,
            // filtered to places whose owner has the area's item id.
            return new PlaceSearchCriteria(tr).withOwnedBy(new ItemId(pa)).getQuery(runner);
        }
        // Elements that are neither repositories nor project areas fall through to the team-area
        // tree.
        return teamAreaTree.getChildren(element);
    }
    
}
