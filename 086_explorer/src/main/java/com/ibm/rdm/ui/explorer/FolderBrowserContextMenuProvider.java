/*
 * Builds the right-click menu for a GEF viewer out of actions already held in a shared
 * ActionRegistry. Each time the menu is about to show, buildContextMenu first lays down the
 * "group.new" separator and GEF's standard groups, then may insert a "New" submenu, then looks up
 * each action by id and appends it to a group only when that action reports itself enabled. The
 * "New" submenu is added only when nothing is selected or the first selected edit part adapts to a
 * Folder. The registry must hold an action for every id requested here, because each lookup result
 * is used directly.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.ui.RDMNewWizardMenu;

import java.util.List;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

public class FolderBrowserContextMenuProvider extends ContextMenuProvider {

    /**
     * Supplied by the caller; this class never creates actions, it only looks them up by id.
     */
    private ActionRegistry actionRegistry;
    /**
     * Id of the first separator added to every menu, so the New submenu and the open, download and
     * manage actions sit above GEF's standard groups.
     */
    public static final String GROUP_NEW = "group.new";

    public FolderBrowserContextMenuProvider(EditPartViewer viewer,
            ActionRegistry actionRegistry) {
        super(viewer);
        this.actionRegistry = actionRegistry;
    }

    /**
     * Called when the context menu is about to show. Actions, whose state is
     * enabled, will appear in the context menu.
     * 
     * @see ContextMenuProvider#buildContextMenu(IMenuManager)
     */
    public void buildContextMenu(IMenuManager menu) {
        
        // Groups have to exist before any appendToGroup call, because appending targets a group by
        // its id.
        addStandardGroups(menu);
        if(doAddNewMenu())
            addNewMenu(menu);
        
        IAction action;
        // Delete, Move and Rename go into the edit group in this order; a disabled action is left
        // out rather than shown greyed.
        action = actionRegistry.getAction(ActionFactory.DELETE.getId());
        if (action.isEnabled())
            menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
        
        action = actionRegistry.getAction(ActionFactory.MOVE.getId());
        if (action.isEnabled())
            menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
        
        action = actionRegistry.getAction(ActionFactory.RENAME.getId());
        if (action.isEnabled())
            menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
        
        // OPEN
        action = actionRegistry.getAction("rdm.ui.search.open");
        // Open, download and manage share the top group and follow the New submenu when it was
        // added.
        if (action.isEnabled())
            menu.appendToGroup(GROUP_NEW, action);
        
        action = actionRegistry.getAction("rdm.explorer.download");
        if (action.isEnabled())
            menu.appendToGroup(GROUP_NEW, action);
        
        action = actionRegistry.getAction("rdm.explorer.manage");
        if (action.isEnabled())
            menu.appendToGroup(GROUP_NEW, action);
        
        action = actionRegistry.getAction("rdm.explorer.copy.link");
        // Both link-copy actions and the email action are collected in GEF's copy group.
        if(action.isEnabled())
            menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);
        
        action = actionRegistry.getAction("rdm.explorer.copy.web.link");
        if(action.isEnabled())
            menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);
        
        // local email link
        action = actionRegistry.getAction("EmailLink");
        if (action.isEnabled())
            menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);
        
    }
    
    
    /**
     * Returns true for an empty selection, for example a click on the viewer background. Otherwise
     * only the first selected part is checked, so with a folder first and a file second the menu
     * still offers New.
     */
    private boolean doAddNewMenu() {
        
        List editParts = this.getViewer().getSelectedEditParts();
        if(editParts.size() == 0)
            return true;
        
        // Assumes the viewer's selected parts are graphical edit parts; getAdapter decides whether
        // the part stands for a Folder.
        GraphicalEditPart editPart = (GraphicalEditPart) editParts.get(0);
        if (editPart.getAdapter(Folder.class) != null)
            return true;
        
        return false;
    }


    private void addNewMenu(IMenuManager menu) {

        // The submenu holds the new-folder action, then a separator, then the wizard contributions
        // added below.
        MenuManager newMenu = new MenuManager("New");
        
        newMenu.add(actionRegistry.getAction("rdm.explorer.newfolder"));
        
        newMenu.add(new Separator());
        // The submenu is attached to the top group before the wizard menu is appended to it.
        menu.appendToGroup(GROUP_NEW, newMenu);

        // populate with new wizard extensions
        RDMNewWizardMenu wizardMenu = new RDMNewWizardMenu(RDMUIExplorerPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow());
        // Wizard entries are filled in for the active workbench window of this plugin's workbench.
        newMenu.add(wizardMenu);
    }
    
    /**
     * The parameter is the menu being built; the group separator is added first so it precedes
     * GEF's groups.
     */
    private void addStandardGroups(IMenuManager marker) {
        // Create the groups
        marker.add(new Separator(GROUP_NEW));
        GEFActionConstants.addStandardActionGroups(marker);
    }

}
