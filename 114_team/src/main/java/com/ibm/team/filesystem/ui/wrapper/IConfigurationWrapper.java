/*
 * Contract for wrappers that can take part in a hierarchy, typed by the node, handle and wrapper
 * kinds. `getComponentContext` supplies the item that `HierarchyData` matches against node element
 * handles. `createHierarchyData` attaches a node and parent to the wrapper.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IHierarchyNode;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IConfigurationWrapper
    <N extends IHierarchyNode, H extends IItemHandle, W extends IConfigurationWrapper> {

    public ITeamRepository getRepository();
    
    public IContextHandle getContextHandle();
    
    public IConnection getConnection(IProgressMonitor moniotr) throws TeamRepositoryException;
    
    public IItemHandle getComponentContext();
    
    public IComponent getComponent();
    public HierarchyData<N,H,W> getHierarchyData();
    public void createHierarchyData(N node, W parent);
}
