/*
 * Enables a load command only for a selection of exactly one workspace, or of local components
 * whose outgoing place is not a stream. On run, it hands the prepared wrappers to either the
 * workspace load action or the component load action. selectionChanged turns the raw selection
 * into wrapper objects and stores them in elements. run reads that field rather than its own
 * selection argument, so it relies on selectionChanged having been called for the current
 * selection.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.ide.ui.internal.actions.load.LoadAction;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.actions.components.LoadComponentsAction;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Loads the selected workspace or the selected workspace components.
 */
public class CheckoutAction extends AbstractActionDelegate {

    /**
     * Wrappers built from the most recent selection; null or empty means the action is disabled.
     */
    List elements;

    /**
     * Constructor.
     */
    public CheckoutAction() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate#run(org.eclipse.swt.widgets.Shell,
     *      org.eclipse.ui.IWorkbenchPage,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // Both hasOnly checks return true for an empty list, so without this guard an empty list
        // would be sent to the workspace load action.
        if (elements == null || elements.isEmpty())
            return;

        if (hasOnlyWorkspaces(elements)) {
            LoadAction checkoutSelectedComponentsAction = new LoadAction();
            checkoutSelectedComponentsAction.init((IViewPart) getPart());
            checkoutSelectedComponentsAction.run(shell, page, new StructuredSelection(elements));
        } else if (hasOnlyComponents(elements)) {
            LoadComponentsAction loadComponentsAction = new LoadComponentsAction();
            loadComponentsAction.init((IViewPart) getPart());
            loadComponentsAction.run(shell, page, new StructuredSelection(elements));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);

        // Cleared first so that any selection failing the checks below leaves the action disabled.
        this.elements = null;
        Collection list = null;
        if (selection instanceof IStructuredSelection) {
            // Splits the selection into three sets: workspace contexts, component contexts, and
            // the Object catch-all; both tests below require the third set to be empty, so any
            // other kind of element disables the action.
            Set[] result = ComponentSyncUtil.filter(((IStructuredSelection)selection).toList(), new Class[] {IWorkspaceSyncContext.class,
                    IComponentSyncContext.class, Object.class});
            // Exactly one workspace is allowed; selecting two workspaces leaves list null.
            if (result[0].size() == 1 && result[1].isEmpty() && result[2].isEmpty())
                list = result[0];
            // Component case: no workspace, at least one component, nothing else, and every
            // component local according to allLocal.
            if (result[0].isEmpty() && !result[1].isEmpty() && result[2].isEmpty() && ComponentSyncUtil.allLocal(result[1])) {
                boolean isStream = false;

                // don't allow Check Out of components whose outgoing place is a stream
                for (Iterator iterator = result[1].iterator(); iterator.hasNext();) {
                    IComponentSyncContext context = (IComponentSyncContext)iterator.next();
                    if (context.getOutgoingTeamPlace().isStream()) {
                        isStream = true;
                        break;
                    }
                }
                // if not stream - filter out twin components
                if (!isStream)
                    list = ComponentSyncUtil.filterComponentContextTwins(result[1]);
            }
            if (list != null)
                elements = convertSelection(list, true);
        }
        action.setEnabled(elements != null && elements.size() > 0);
    }

    /**
     * Wraps workspace and component sync contexts for the load actions and ignores every other
     * element type. When excludeStream is set, workspace wrappers are kept only if they are
     * ContributorPlaceWrapper; otherwise any AbstractPlaceWrapper is kept. Component contexts are
     * kept only when local, wrapped with their workspace's local side. Output order follows the
     * collection's iteration.
     */
    public static List convertSelection(Collection selection, boolean excludeStream) {
        List elements = new ArrayList();
        Iterator i = selection.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof IWorkspaceSyncContext) {
                AbstractWrapper wrapper = OpenTeamPlaceAction.getAbstractWrapper(obj, true);
                if (excludeStream) {
                    if (wrapper instanceof ContributorPlaceWrapper)
                        elements.add((AbstractPlaceWrapper)wrapper);
                } else if (wrapper instanceof AbstractPlaceWrapper)
                    elements.add((AbstractPlaceWrapper)wrapper);
            } else if (obj instanceof IComponentSyncContext) {
                IComponentSyncContext context = (IComponentSyncContext)obj;
                if (context.isLocal())
                    elements.add(WorkspaceComponentWrapper.newWrapper(context.getWorkspaceSyncContext().getLocal(), context.getComponent()));
            }
        }
        return elements;
    }

    /**
     * True when every element is a ContributorPlaceComponentWrapper; an empty list also gives
     * true.
     */
    public static boolean hasOnlyComponents(List elements) {
        Iterator i = elements.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (!(obj instanceof ContributorPlaceComponentWrapper))
                return false;
        }
        return true;
    }

    /**
     * True when every element is a ContributorPlaceWrapper; an empty list also gives true.
     */
    public static boolean hasOnlyWorkspaces(List elements) {
        Iterator i = elements.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (!(obj instanceof ContributorPlaceWrapper))
                return false;
        }
        return true;
    }
}
