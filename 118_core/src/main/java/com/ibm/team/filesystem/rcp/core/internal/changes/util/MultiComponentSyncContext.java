/*
 * Wraps a ComponentSyncModel, a repository and a ChangeInput so that all component contexts of one
 * model can be reached through one object. It also holds the custom change sets per component that
 * a custom query on a CompareInput produces. refreshCustomChanges must run before the
 * getCustomChanges methods return anything but empty lists. The map is replaced as a whole and
 * read through a local copy, so readers never see it half built.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ChangeInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CompareInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineSetUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IMultiComponentSyncContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MultiComponentSyncContext implements IMultiComponentSyncContext {

    final ComponentSyncModel model;
    public final ITeamRepository repo;
    final ChangeInput input;
    /**
     * Keyed by component item id. Each value is a two-element array: index 0 holds outgoing change
     * sets and index 1 incoming. It stays null until a refresh computes it.
     */
    volatile HashMap<UUID, List<IChangeSetHandle>[]> customChangeSetsPerComponent;

    public MultiComponentSyncContext(IComponentSyncModel model, ITeamRepository repo, ChangeInput input) {
        // The model must be a ComponentSyncModel, or construction fails with ClassCastException.
        this.model = (ComponentSyncModel) model;
        this.repo = repo;
        this.input = input;
    }

    public IComponentSyncContext[] getComponentSyncContexts() {
        return model.getComponentSyncContexts();
    }

    public IComponentSyncModel getComponentSyncModel() {
        return model;
    }

    public ChangeInput getChangeInput() {
        return input;
    }

    public ITeamRepository teamRepository() {
        return repo;
    }

    public void refreshCustomChanges(IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ModelUtil.monitorFor(monitor);
        try {
            monitor.beginTask(Messages.MultiComponentSyncContext_0, 100);
            // Calling this with any other input kind is a programming error and throws
            // IllegalStateException.
            if (!(input instanceof CompareInput)) {
                throw new IllegalStateException("Only Compare Input supports custom change sets"); //$NON-NLS-1$
            }
            CompareInput input = (CompareInput) this.input;
            // Without a repository or a custom query, the old map is kept as it was. The finally
            // block still completes the monitor on this early return.
            if (repo != null && input.useCustomQuery()) {
                this.customChangeSetsPerComponent = ComponentBaselineSetUtil.customChangeSetsPerComponent(input, repo,
                        new SubProgressMonitor(monitor, 100));
            } else {
                // nothing to do here
                return;
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * @param component
     * @param outgoing
     * @return the custom ChangeSetHandles of the given component, outgoing or incoming
     * @throws TeamRepositoryException
     */
    public List<IChangeSetHandle> getCustomChanges(IComponentHandle component, boolean outgoing) throws TeamRepositoryException {
        final HashMap<UUID, List<IChangeSetHandle>[]> customChangeSetsPerComponent = this.customChangeSetsPerComponent;
        // A missing refresh or an unknown component both give an empty list.
        final List<IChangeSetHandle>[] value = customChangeSetsPerComponent != null ? customChangeSetsPerComponent.get(component.getItemId()) : null;
        return value != null ? value[outgoing ? 0 : 1] : Collections.<IChangeSetHandle> emptyList();
    }

    List<IChangeSetHandle> getCustomChanges() {
        final HashMap<UUID, List<IChangeSetHandle>[]> customChangeSetsPerComponent = this.customChangeSetsPerComponent;
        if (customChangeSetsPerComponent == null) {
            return Collections.<IChangeSetHandle> emptyList();
        }
        final List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();
        // Flattens the outgoing and then the incoming list of every component. The component order
        // follows HashMap iteration and so is not defined.
        for (List<IChangeSetHandle>[] value : customChangeSetsPerComponent.values()) {
            result.addAll(value[0]);
            result.addAll(value[1]);
        }
        return result;
    }
}
