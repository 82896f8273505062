/*
 * Stands in for a baseline of which only the handle is known, so the handle serves as both the
 * context handle and the component context, and no component is reported. The repository and
 * handle are fixed at construction; a connection is requested from the workspace manager of that
 * repository each time one is asked for. Hierarchy data stays null until createHierarchyData is
 * called.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class wraps a missing baseline, of which only the handle is known.
 *
 */
public class MissingBaselineWrapper implements IHierarchicalBaselineWrapper {

    private ITeamRepository repo;
    private IBaselineHandle baseline;
    /**
     * Null until createHierarchyData runs; getHierarchyData returns null before then.
     */
    private BaselineHierarchyData hierarchyData;

    public MissingBaselineWrapper(ITeamRepository repo, IBaselineHandle baseline) {
        this.repo = repo;
        this.baseline = baseline;
    }

    @Override
    public ITeamRepository getRepository() {
        return repo;
    }

    @Override
    public IContextHandle getContextHandle() {
        return baseline;
    }

    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        return SCMPlatform.getWorkspaceManager(getRepository()).getBaselineConnection(baseline, monitor);
    }

    @Override
    public IItemHandle getComponentContext() {
        return baseline;
    }

    @Override
    public IComponent getComponent() {
        // this is a missing baseline of a component we don't know
        return null;
    }

    @Override
    public BaselineHierarchyData getHierarchyData() {
        return hierarchyData;
    }

    @Override
    public void createHierarchyData(IBaselineHierarchyNode node, IHierarchicalBaselineWrapper parent) {
        // Replaces any earlier hierarchy data, handing this wrapper to the data along with the
        // node and parent.
        hierarchyData = new BaselineHierarchyData(node, parent, this);
    }

}
