/*
 * Fills a GEF ActionRegistry with the explorer's folder, repository and project actions, each
 * bound to the same workbench part and selection provider. Menus and handlers later look these
 * actions up by id. The refresh action comes from a pluggable factory, so a caller can supply its
 * own refresh behaviour. The three-argument overload uses the default factory, which builds a
 * plain RefreshAction.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.actions.EmailArtifactAction;
import com.ibm.rdm.ui.actions.NewProjectAction;
import com.ibm.rdm.ui.explorer.actions.DeleteAction;
import com.ibm.rdm.ui.explorer.actions.DownloadAction;
import com.ibm.rdm.ui.explorer.actions.EditRepositoryAction;
import com.ibm.rdm.ui.explorer.actions.ManageRequirementsAction;
import com.ibm.rdm.ui.explorer.actions.MoveFolderAction;
import com.ibm.rdm.ui.explorer.actions.NewFolderAction;
import com.ibm.rdm.ui.explorer.actions.NewRepositoryAction;
import com.ibm.rdm.ui.explorer.actions.RefreshAction;
import com.ibm.rdm.ui.explorer.actions.RenameAction;
import com.ibm.rdm.ui.explorer.actions.UploadAction;
import com.ibm.rdm.ui.search.actions.ManageAction;
import com.ibm.rdm.ui.search.actions.OpenAction;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class RDMExplorerActionRegistryUtil {
    
    /**
     * Lets callers decide which action is registered as the refresh action.
     */
    public interface RefreshActionFactory {
        public IAction createRefreshAction(IWorkbenchPart part, ISelectionProvider provider);
        /**
         * A field in an interface is implicitly static and final, so this default factory is
         * shared by every caller.
         */
        public RefreshActionFactory DEFAULT = new RefreshActionFactory() {
            public IAction createRefreshAction(IWorkbenchPart part, ISelectionProvider provider) {
                return new RefreshAction(part,provider);
            }
        };
    }

    /**
     * Convenience overload for callers that accept the default RefreshAction.
     */
    public static void registerFolderActions(final ActionRegistry registry, IWorkbenchPart part, ISelectionProvider provider) {
        registerFolderActions(registry, part, provider, RefreshActionFactory.DEFAULT);
    }

    /**
     * Each action is built fresh for this part and provider, so two views that call this with
     * their own registries do not share action instances.
     */
    public static void registerFolderActions(final ActionRegistry registry, IWorkbenchPart part, ISelectionProvider provider, RefreshActionFactory actionFactory) {
        
        // global commands actions
        registry.registerAction(new NewFolderAction(part,provider));
        // Whatever the factory returns is registered in place of a RefreshAction, and it receives
        // the same part and provider as every other action.
        registry.registerAction(actionFactory.createRefreshAction(part,provider));
        
        // common actions
        registry.registerAction(new DeleteAction(part,provider));
        registry.registerAction(new EmailArtifactAction(part,provider));
        
        // current selection actions
        registry.registerAction(new OpenAction(part,provider));
        registry.registerAction(new RenameAction(part,provider));
        registry.registerAction(new MoveFolderAction(part,provider));
        registry.registerAction(new NewRepositoryAction(part,provider));
        registry.registerAction(new EditRepositoryAction(part,provider));
        
        registry.registerAction(new DownloadAction(part,provider));
        registry.registerAction(new UploadAction(part,provider));
        registry.registerAction(new ManageAction(part,provider));
        
        registry.registerAction(new NewProjectAction(part,provider));
        registry.registerAction(new CopyAsLinkAction(part,provider));
        registry.registerAction(new ManageRequirementsAction(part,provider));
    }
}
