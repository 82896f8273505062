package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

/**
 * This is a model class to hold collaboration and edits
 * to their scoped components.
 */
public class CollaborationEntry {

    
    /**
     * Never null; asserted in the constructor so getName can still show the id after the
     * collaboration is gone.
     */
    private final IWorkspaceHandle handle;
    private final AbstractPlaceWrapper collaboration;
    
    /**
     * List of component handles
     */
    private Collection<IComponentHandle> componentScopes;

    
    public CollaborationEntry(AbstractPlaceWrapper collaboration) {
        // A collaboration built this way has no component scopes, so it is shown as unscoped.
        this((IWorkspaceHandle) collaboration.getWorkspace().getItemHandle(), collaboration, Collections.EMPTY_LIST);
    }
    
    public CollaborationEntry(IWorkspaceHandle handle, AbstractPlaceWrapper collaboration, 
            Collection<IComponentHandle> componentScopes) {
        super();
        // The handle and scopes must be non-null, but collaboration may be null, which marks the
        // entry as deleted.
        Assert.isNotNull(handle);
        Assert.isNotNull(componentScopes);
        this.handle = handle;
        this.collaboration = collaboration;
        this.componentScopes = componentScopes;
    }

    public IWorkspaceHandle getHandle() {
        return handle;
    }

    /**
     * The Backing collaboration.  This may be null, if the collaboration
     * is being deleted but moving the viewer to a new selection
     * has not caused the viewer to stop referencing the element.
     */
    public AbstractPlaceWrapper getCollaboration() {
        return collaboration;
    }

    public Collection<IComponentHandle> getComponentScopes() {
        return componentScopes;
    }

    /**
     * Unlike the constructor, this does not reject null, yet label code calls isEmpty on the
     * scopes.
     */
    public void setComponentScopes(List<IComponentHandle> componentHandles) {
        this.componentScopes = componentHandles;
    }

    /**
     * A deleted entry has no workspace to name, so it falls back to a message built from the
     * handle's UUID.
     */
    public String getName() {
        return isDeleted()
            ? NLS.bind(Messages.TeamPlaceWorkingCopy_missingFlow, getHandle().getItemId().getUuidValue())
            : getCollaboration().getWorkspace().getName();
    }
    
    public boolean isDeleted() {
        if (getCollaboration() == null)
            return true;
        return false;
    }

    /**
     * A deleted entry is treated as a workspace, not a stream.
     */
    public boolean isStream() {
        return isDeleted() ? false : getCollaboration().getWorkspace().isStream();
    }
}
