/*
 * Shows the snapshots of a stream or workspace in a table with a creation-date column and a label
 * column, sorted by the date column. setInput turns an AbstractPlaceWrapper into a
 * StreamSnapshotsQuery on its repository and workspace and makes that query the table input, or
 * shows an empty set for null input. The refresh action, offered through both the menu and the
 * toolbar, asks the current query to refresh. Rows open a snapshot editor on double click, can be
 * dragged as a local selection, and get the hosting site's context menu, which the constructor
 * requires.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.ide.ui.internal.actions.search.AbstractSearchAction;
import com.ibm.team.filesystem.ui.queries.StreamSnapshotsQuery;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorWrapper;
import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.MenuUtil;
import com.ibm.team.internal.filesystem.ui.views.search.changeset.SimpleLocalSelectionTargetAdapter;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.RepositoryUiPlugin;
import com.ibm.team.repository.rcp.ui.internal.menus.AbstractActionExt;
import com.ibm.team.repository.rcp.ui.internal.menus.IMenuExt;
import com.ibm.team.repository.rcp.ui.internal.menus.MenuExt;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.viewers.ContextMenuHandler;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.EmptySetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.IRefreshable;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.parts.AbstractPart;
import com.ibm.team.repository.rcp.ui.parts.IContextMenuHandler;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.IMenuProvider;
import com.ibm.team.repository.rcp.ui.parts.IPartSiteServices;
import com.ibm.team.repository.rcp.ui.parts.IReusablePart;

import java.util.Comparator;
import java.util.Date;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;
import org.osgi.service.prefs.Preferences;

/**
 * Displays the snapshots of a workspace.
 */
public class SnapshotListView extends AbstractPart implements IReusablePart, IRefreshable, IMenuProvider {

    /**
     * Orders ContributorWrapper objects by their contributor's name, using case-sensitive
     * String.compareTo.
     */
    static final Comparator userComparator= new Comparator() {
        public int compare(Object o1, Object o2) {
            ContributorWrapper c1= (ContributorWrapper) o1;
            ContributorWrapper c2= (ContributorWrapper) o2;
            return c1.getContributor().getName().compareTo(c2.getContributor().getName());
        }
    };

    private SimpleTableViewer viewer;
    private ITeamRepository teamRepository;
    private StreamSnapshotsQuery query;
    private AbstractActionExt refreshAction;
    private MenuExt menu;

    public SnapshotListView(IControlSite site, Object input) {
        super(site, input);
        
        // The site must adapt to IContextMenuHandler; otherwise construction stops with
        // IllegalArgumentException before any widget is built.
        IContextMenuHandler cmh= (IContextMenuHandler) Adapters.getAdapter(site, IContextMenuHandler.class);
        if (cmh == null) {
            throw new IllegalArgumentException("This view can only be hosted in a site that supports context menus"); //$NON-NLS-1$
        }
        final IPartSiteServices pss= (IPartSiteServices) Adapters.getAdapter(site, IPartSiteServices.class);
        Preferences prefs= getConfigPrefs();
        // The table keeps its persisted settings in a "table" child of this view's
        // configuration-scope node.
        viewer= new SimpleTableViewer(site.getParent(), 82690, prefs.node("table"), new ContextMenuHandler(cmh)); //$NON-NLS-1$
        viewer.setProgressService(site);
        
        // The date column maps each SnapshotWrapper row to its snapshot's creation date, and the
        // comparator below compares those Date values.
        ConvertColumn dateColumn= new ConvertColumn(viewer, Messages.SnapshotListView_2, 100, new IConversion() { 
            public Object createAdapter(Object source) {
                SnapshotWrapper wrapper= (SnapshotWrapper) source;
                return wrapper.getSnapshot().getCreationDate();
            }}); 
        dateColumn.setCellComparator(new Comparator() {
            public int compare(Object obj1, Object obj2) {
                Date date1 = (Date) obj1;
                Date date2 = (Date) obj2;
                return date1.compareTo(date2);
            }});
        new LabelColumn(viewer, Messages.SnapshotListView_4, 350); 
        viewer.setSortColumn(dateColumn, false);
        
        site.setSelectionProvider(viewer.getSelectionProvider());
        if (cmh != null) {
            cmh.registerContextMenu(viewer.getContextMenu(), viewer.getSelectionProvider());
        }
        MenuManager menuMgr= viewer.getContextMenu();
        // Adds the "New" submenu to the viewer's context menu.
        ContextMenuHelper.addNewSubmenu(menuMgr, false);
        
        // Names the action used as the default entry of the context menu.
        MenuUtil.setDefaultAction(menuMgr, "com.ibm.team.filesystem.ui.actions.teamplace.OpenSnapshotAction"); //$NON-NLS-1$
        // Double click opens the snapshot in a TeamPlacePart2 editor, but only when the site also
        // provides part site services; otherwise nothing happens.
        viewer.setDoubleClickHandler(new IRunnableWithSelection() {
        	public void run(Object selectedObject, Shell targetShell) {
        		SnapshotWrapper wrapper = (SnapshotWrapper) selectedObject;
        		if (pss!=null)
        			TeamPlacePart2.open(pss.getPage(), SnapshotEditorInput.newForEdit(wrapper.getSnapshot()));
        	}
        });

        
        // Dragged rows are offered as a local selection, which lets other views in the workbench
        // receive them.
        viewer.addDragSupport(
            DND.DROP_DEFAULT|DND.DROP_LINK|DND.DROP_COPY,
            new Transfer[] { LocalSelectionTransfer.getInstance() },
            new SimpleLocalSelectionTargetAdapter(viewer));
        
        // Push-button action that reruns the current query through refresh().
        refreshAction= new AbstractActionExt(ImagePool.REFRESH_ICON, ImagePool.REFRESH_ICON, Messages.SnapshotListView_6, Messages.SnapshotListView_7) {
            public void run() { refresh(); }
            public int getStyle() { return Action.AS_PUSH_BUTTON; }
        };
        // The same single-action menu is returned for both menu and toolbar contributions.
        menu= new MenuExt();
        menu.add(refreshAction);
                
        PlatformUI.getWorkbench().getHelpSystem().setHelp(site.getParent(), "com.ibm.team.filesystem.ide.ui.view_snapshots");  //$NON-NLS-1$

        setInput(input);
    }

    /**
     * Preferences live under a configuration-scope path made from the repository UI plug-in id and
     * the runtime class name, so a subclass gets its own node; the constructor calls this before
     * building the table.
     */
    protected IEclipsePreferences getConfigPrefs() {
        return new ConfigurationScope().getNode(RepositoryUiPlugin.PLUGIN_ID + '/' + getClass().getName());
    }
    
    /**
     * Builds the search title by binding the workspace name into the SnapshotListView_8 message.
     */
    private static String getNameForInput(AbstractPlaceWrapper input) {
        return NLS.bind(Messages.SnapshotListView_8, input.getWorkspace().getName()); 
    }

    /**
     * Opens a workspace search titled with the input's name that will show its results in this
     * view class.
     */
    public static void openSearch(Display display, AbstractPlaceWrapper input) {
        String inputName  = getNameForInput(input);
        AbstractSearchAction.openSearch(display, ImagePool.WORKSPACE_SEARCH, inputName, input, SnapshotListView.class);
    }
    
    /**
     * Any non-null input that is not an AbstractPlaceWrapper fails with ClassCastException. Each
     * non-null input replaces the previous query with a new one built on the control site's
     * operation runner.
     */
    public void setInput(Object newInput) {
        AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper)newInput;
        if (wrapper!=null) {
            this.teamRepository = wrapper.getRepository();
            query = new StreamSnapshotsQuery(teamRepository, wrapper.getWorkspace(),getControlSite().getOperationRunner());

            viewer.setInput(query);
        } else {       	
            viewer.setInput((ISetWithListeners) EmptySetWithListeners.createInstance());
        }
    }

    public boolean canRefresh() {
        return true;
    }

    /**
     * Does nothing until a non-null input has created a query.
     */
    public void refresh() {
        if (query!=null)
            query.refresh();
    }

    public IMenuExt getMenuContributions() {
        return menu;
    }

    public IMenuExt getToolbarContributions() {
        return menu;
    }
}
