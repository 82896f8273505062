/*
 * Lists the streams owned by a project area through the inherited place search, and puts a
 * components node for the same project area at the head of the results. The search criteria are
 * fixed at construction: the owner is the given project area, only streams match, and the
 * repository is the one holding that project area.
 */
package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.workspace.PlaceSearchCriteria;
import com.ibm.team.internal.filesystem.ui.views.search.workspace.PlaceSearchQuery;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.rcp.ui.teamnavigator.IConnectedProjectAreaRegistry;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CombinedStreamsAndOwnedComponentsQuery extends PlaceSearchQuery {

    private final IProjectAreaHandle projectHandle;

    public CombinedStreamsAndOwnedComponentsQuery(ITeamRepository repository,
                                IProjectAreaHandle theProjectHandle, IConnectedProjectAreaRegistry projectAreaRegistry,
                                IOperationRunner runner) {

        super (repository, runner,
             new PlaceSearchCriteria(ClientRepositoryUtil.getRepository(theProjectHandle), projectAreaRegistry)
               .withOwnedBy( new ItemId(theProjectHandle))
               .withType(PlaceSearchCriteria.TYPE_STREAM),
             projectAreaRegistry
        );
        projectHandle = theProjectHandle;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List fetchResult(boolean needsRefresh, IProgressMonitor monitor)
                    throws TeamRepositoryException {
        List list = new ArrayList();
        // The components node is added before the search runs, so it leads the list and appears
        // even when no stream matches.
        list.add( new ComponentsDomainNode( Messages.CombinedWorkspacesAndOwnedComponentsQuery_0, projectHandle ));
        list.addAll( super.fetchResult( needsRefresh, monitor ));
        return list;
    }
}
