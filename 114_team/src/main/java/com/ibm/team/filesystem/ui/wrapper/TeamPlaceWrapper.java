/*
 * Workspace wrapper that adds nothing to AbstractPlaceWrapper; its protected constructor passes
 * the repository and workspace straight up.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.common.IWorkspace;

public class TeamPlaceWrapper extends AbstractPlaceWrapper {

    protected TeamPlaceWrapper(ITeamRepository repo, IWorkspace workspace) {
        super(repo, workspace);
    }

}
