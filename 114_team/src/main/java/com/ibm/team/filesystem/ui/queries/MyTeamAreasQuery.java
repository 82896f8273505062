package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.rcp.ui.teamnavigator.ConnectedProjectAreaRegistry;
import com.ibm.team.process.rcp.ui.teamnavigator.IConnectedProjectAreaRegistry;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implementation of a repository query that fetches the team areas of the logged-in user
 */
public class MyTeamAreasQuery extends RepositoryQuery<ITeamArea> {
    /**
     * Constructor
     * @param repository the repository to fetch team areas from
     */
    public MyTeamAreasQuery(ITeamRepository repository, IOperationRunner runner) {
        super(repository, runner);
    }
    
    /**
     * Attach listeners to the query, if desired
     */
    protected void attachListeners() {
        // nothing for now
    }

    /**
     * Detach listeners from the query, if attached
     */
    protected void detachListeners() {
        // nothing for now
    }
    
    /**
     * Perform the fetch
     * @param progress the progress monitor
     * @return the non-archived team areas of the logged-in user in the connected project areas
     * @throws TeamRepositoryException
     */
    protected List<ITeamArea> fetchResult(boolean needsRefresh, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor= SubMonitor.convert(progress, 100);
        //limited to connected project areas
        IConnectedProjectAreaRegistry service = ConnectedProjectAreaRegistry.getDefault();
        ITeamRepository repository = getRepository();
        // Only project areas the user has connected to are searched, not every project area in the
        // repository.
        List projectAreas = service.getConnectedProjectAreas(repository);
        // A set, so a team area returned for more than one project area appears only once; the
        // order of the result is not defined.
        Set<ITeamArea> teamAreasToAdd = new HashSet<ITeamArea>();
        // One unit of work per project area; areas that are skipped simply leave their unit
        // unused.
        monitor.setWorkRemaining(projectAreas.size());
        Iterator iterator = projectAreas.iterator();
        while (iterator.hasNext()) {
            IProjectAreaHandle projectArea = (IProjectAreaHandle) iterator.next();
            ITeamRepository repo = (ITeamRepository) projectArea.getOrigin();
            // The registry may return areas from other repositories; only those of this query's
            // repository count.
            if (repo != getRepository()) continue;
            IProcessItemService processItemService = (IProcessItemService) repo.getClientLibrary(IProcessItemService.class);
            IContributor me = repo.loggedInContributor();
            // No team areas are looked up without a logged-in contributor.
            if (me == null) continue;
			List teamAreas = processItemService.findTeamAreas(me, projectArea,
					IProcessClientService.ALL_PROPERTIES, monitor.newChild(1));
			Iterator teamAreaIter = teamAreas.iterator();
			while (teamAreaIter.hasNext()) {
				ITeamArea teamArea = (ITeamArea)teamAreaIter.next();
				// Archived team areas are left out.
				if (teamArea.isArchived()) {
					continue;
				}
				teamAreasToAdd.add(teamArea);
			}
        }
		List<ITeamArea> result = NewCollection.arrayList();

		result.addAll(teamAreasToAdd);
        return result;
    }

    public String getName() {
        return Messages.MyTeamAreasQuery_0;
    }

}
