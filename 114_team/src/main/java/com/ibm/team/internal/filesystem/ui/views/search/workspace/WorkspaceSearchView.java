/*
 * Shows workspace search results in a table with a name column and an owner column, and lets rows
 * be dragged out as a local selection. The owner column is computed by the nested
 * WorkspaceOwnerFunction, which follows the viewer's known elements. When a workspace enters that
 * set it registers a shared item change listener with the workspace's repository item manager, and
 * when it leaves it removes the listener. When a change event shows the owner differs between the
 * before and after states, the row is marked dirty so its owner value is computed again.
 */
package com.ibm.team.internal.filesystem.ui.views.search.workspace;

import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.history.ContributorFunction;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchInput;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchPage;
import com.ibm.team.internal.filesystem.ui.views.search.changeset.SimpleLocalSelectionTargetAdapter;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.internal.SharedItemChangeEvent;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;

public class WorkspaceSearchView extends AbstractSearchPage<AbstractPlaceWrapper> {
    private final class WorkspaceOwnerFunction extends ContributorFunction<AbstractPlaceWrapper> {
        /**
         * A single listener instance is shared by every workspace row; elementAdded registers it
         * once per workspace and elementRemoved unregisters it, so events for any shown workspace
         * arrive here.
         */
        private ISharedItemChangeListener listener = new ISharedItemChangeListener() {
            public void itemsChanged(List events) {
                for (Iterator iterator = events.iterator(); iterator.hasNext();) {
                    SharedItemChangeEvent event = (SharedItemChangeEvent) iterator.next();
                    IWorkspace beforeState = (IWorkspace) event.getBeforeState();
                    IWorkspace afterState = (IWorkspace) event.getAfterState();
                    // Events without both a before and an after state are skipped, since there is
                    // no pair of owners to compare.
                    if (beforeState != null && afterState != null) {
                        ItemId<IAuditable> beforeOwner = ItemUtil.getOwner(beforeState);
                        ItemId<IAuditable> afterOwner = ItemUtil.getOwner(afterState);
                        // Only an owner change marks the row dirty; other changes to the workspace
                        // leave the owner column alone.
                        if (!beforeOwner.equals(afterOwner)) {
                            // A wrapper is built around the event's shared item so markDirty
                            // receives the element of the changed workspace.
                            AbstractPlaceWrapper changed = AbstractPlaceWrapper
                                    .newWrapper((IWorkspace) event.getSharedItem());
                            markDirty(changed);
                        }
                    }
                }
            }
        };

        private WorkspaceOwnerFunction(ISetWithListeners domain, IOperationRunner runner) {
            super(domain, runner);
        }

        /**
         * The listener is attached before the superclass handles the new element, so owner changes
         * are reported as soon as the row is tracked.
         */
        protected void elementAdded(AbstractPlaceWrapper wrapper) {
            IItemManager mgr = wrapper.getRepository().itemManager();
            mgr.addItemChangeListener(wrapper.getWorkspace(), listener);
            super.elementAdded(wrapper);
        }

        /**
         * Detaching here keeps the item manager from notifying about workspaces that are no longer
         * among the viewer's known elements.
         */
        protected void elementRemoved(AbstractPlaceWrapper wrapper) {
            IItemManager mgr = wrapper.getRepository().itemManager();
            mgr.removeItemChangeListener(wrapper.getWorkspace(), listener);
            super.elementRemoved(wrapper);
        }

        /**
         * The value for each row is the workspace's owner, located in the same repository as the
         * wrapper.
         */
        protected ItemLocator getContributor(AbstractPlaceWrapper wrapper) {
            return new ItemLocator(wrapper.getRepository(), wrapper.getWorkspace().getOwner());
        }
    }

    protected String getMenuID() {
        return "com.ibm.team.filesystem.views.search.workspace";//$NON-NLS-1$
    }

    public WorkspaceSearchView(IControlSite site, AbstractSearchInput<AbstractPlaceWrapper> input) {
        super(site, input);
    }

    /**
     * The name column's hover provider returns the element itself as the hover adapter.
     */
    protected void addColumns(WidgetFactoryContext context, SimpleTableViewer<AbstractPlaceWrapper> viewer) {
        new LabelColumn(viewer, Messages.WorkspaceSearchView_nameColumn, 200).setHoverProvider(new IConversion() {
            public Object createAdapter(Object source) {
                return source;
            }
        });
        // The owner function gets the viewer's known elements as its domain, which drives the
        // elementAdded and elementRemoved calls above.
        new ConvertColumn(viewer, Messages.WorkspaceSearchView_ownerColumn, 200,
                new WorkspaceOwnerFunction(viewer.getKnownElements(), getControlSite().getOperationRunner()));
        // Drag support offers only LocalSelectionTransfer, with the selection supplied by an
        // adapter over this viewer.
        viewer.addDragSupport(21,
                new Transfer[] { LocalSelectionTransfer.getInstance() },
                new SimpleLocalSelectionTargetAdapter(viewer));
    }
}
