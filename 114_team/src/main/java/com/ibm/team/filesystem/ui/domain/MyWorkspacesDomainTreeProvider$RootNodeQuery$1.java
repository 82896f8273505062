/*
 * Runnable used by a RootNodeQuery to choose the top-level nodes of the my-workspaces tree. After
 * updating the repository query, it shows the workspace set directly when exactly one team
 * repository exists, and the repository nodes otherwise. It fires removal and addition events so
 * the tree swaps one kind of root for the other.
 */
package com.ibm.team.filesystem.ui.domain;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.rcp.ui.internal.viewers.LeafNodesSet;

class MyWorkspacesDomainTreeProvider$RootNodeQuery$1 implements Runnable {
    final MyWorkspacesDomainTreeProvider.RootNodeQuery rootNodeQuery;
    
    MyWorkspacesDomainTreeProvider$RootNodeQuery$1(MyWorkspacesDomainTreeProvider.RootNodeQuery rootnodequery){
        this.rootNodeQuery = rootnodequery;
    }
    
    public void run() {
        // The repository count comes from the platform service, not from the query's elements.
        ITeamRepository[] teamRepositories = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        this.rootNodeQuery.repositoryQuery.update();
        if (teamRepositories.length == 1){
            // With a single repository, show the workspaces directly instead of the repository nodes
            final LeafNodesSet myWspaceLeafNodeSet = (LeafNodesSet)this.rootNodeQuery.allMyWorkspacesQuery;
            // The workspace set is refreshed before it is added, so the tree receives current
            // contents.
            myWspaceLeafNodeSet.refresh();
            this.rootNodeQuery.fireRemoved(this.rootNodeQuery.repositoryQuery.getElements());
            this.rootNodeQuery.fireAdded(this.rootNodeQuery.allMyWorkspacesQuery);
        } else{
            // Zero repositories also take this branch and show repository nodes.
            this.rootNodeQuery.fireAdded(this.rootNodeQuery.repositoryQuery.getElements());
            this.rootNodeQuery.fireRemoved(this.rootNodeQuery.allMyWorkspacesQuery);
        }
    }
}
