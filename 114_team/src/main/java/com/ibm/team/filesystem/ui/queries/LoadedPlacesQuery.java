/*
 * Lists wrappers for the component sync contexts held by the plugin's sync model, filtered by
 * repository and by whether workspace and collaboration entries are wanted. While the query is
 * allocated, a model listener re-runs it after any event batch. computeResult walks the contexts
 * in order and can add up to two wrappers per context. setRepository re-runs the query when a
 * different repository is chosen.
 */
package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.ui.changes.actions.OpenTeamPlaceAction;
import com.ibm.team.filesystem.ui.item.Repositories;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContextWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.rcp.ui.internal.viewers.Query;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class LoadedPlacesQuery extends Query<ContextWrapper> {

    /**
     * Re-runs the query on every batch without inspecting the events.
     */
    private IListener listener = new IListener() {
        public void handleEvents(java.util.List events) {
            LoadedPlacesQuery.this.update();
        };
    };
    /**
     * The model is fetched from the plugin once, at construction.
     */
    private IComponentSyncModel model;
    private ITeamRepository repository;
    private boolean includeWorkspaces;
    private boolean includeCollaborations;

    public LoadedPlacesQuery(IOperationRunner runner, boolean includeWorkspaces, boolean includeCollaborations,
            ITeamRepository repository) {
        super(runner);
        this.model = FileSystemResourcesPlugin.getComponentSyncModel();
        this.includeCollaborations = includeCollaborations;
        this.includeWorkspaces = includeWorkspaces;
        this.repository = repository;
    }

    /**
     * Repositories are compared by identity: passing the same instance does nothing, while any
     * other instance, including null for all repositories, triggers an update.
     */
    public void setRepository(ITeamRepository repository) {
        if (this.repository == repository) {
            return;
        }
        this.repository = repository;
        update();
    }

    public List<ContextWrapper> computeResult(IProgressMonitor monitor) throws InvocationTargetException {
        IComponentSyncContext contexts[] = model.getComponentSyncContexts();
        List<ContextWrapper> result = NewCollection.arrayList();
        for (int idx = 0; idx < contexts.length; idx++) {
            IComponentSyncContext next = contexts[idx];
            // A null repository accepts every context; otherwise only contexts whose repository is
            // the same instance pass.
            if (repository == null || Repositories.getRepository(next) == repository) {

                // workspaces
                if (includeWorkspaces) {

                    // The true flag asks for the workspace form of the wrapper; contexts that
                    // yield no wrapper are skipped.
                    ContextWrapper nextWrapper = OpenTeamPlaceAction.createAbstractWrapper(next, true);
                    if (nextWrapper != null) {
                        result.add(nextWrapper);
                    }

                }

                // collaborations
                if (includeCollaborations) {
                    ContextWrapper nextWrapper = OpenTeamPlaceAction.createAbstractWrapper(next, false);
                    if (nextWrapper != null) {
                        // Rechecks the collaboration wrapper's own repository against the filter,
                        // after the context has already passed the filter above.
                        if (repository == null || nextWrapper.getRepository() == repository) {
                            boolean add = true;
                            // When workspaces are excluded, a collaboration wrapper whose item is
                            // a non-stream workspace is dropped. For example, with
                            // includeWorkspaces false and an item where isStream() is false, add
                            // becomes false. Streams, and wrappers that do not hold a workspace
                            // item, are still added.
                            if (!includeWorkspaces && nextWrapper instanceof AbstractPlaceWrapper) {
                                AbstractPlaceWrapper placeWrapper = (AbstractPlaceWrapper)nextWrapper;
                                IItem item = placeWrapper.getItem();
                                if (item instanceof IWorkspace) {
                                    IWorkspace workspace = (IWorkspace)item;
                                    if (workspace.isStream() == false) {
                                        //Retain only wrappers for streams when Workspaces are omitted
                                        add = false;
                                    }
                                }
                            }
                            if (add) {
                                result.add(nextWrapper);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public String getName() {
        return Messages.LoadedPlacesQuery_0;
    }

    @Override
    protected void allocate() {
        // The listener is tied to the allocate/deallocate cycle, so model events cause updates
        // only between these two calls.
        model.addGenericListener(listener);
        super.allocate();
    }

    @Override
    protected void deallocate() {
        model.removeGenericListener(listener);
        super.deallocate();
    }
}
