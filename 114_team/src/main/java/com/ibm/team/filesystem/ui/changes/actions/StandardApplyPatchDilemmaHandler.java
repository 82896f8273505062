/*
 * Handles the decisions and reports that come up while a patch is applied, showing them to the
 * user through dialogs on the context's display. The inner create-patch handler writes into the
 * shared nonTextChangesDetected set each non-text change the standard handler does not turn back
 * into a text change. patchApplied reads that set later, so it lists only the changes recorded
 * before it runs. After a patch is applied, patchApplied (on the UI thread) reports success to the
 * optional callback, shows the patches in the Pending Changes view, and then may list the
 * unpatched files. duplicateChangeFound and changeSetNotFound wait for the user's answer; the
 * other reports open their dialogs asynchronously.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.patches.CreatePatchDilemmaHandler;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ErrorDialog;
import com.ibm.team.filesystem.rcp.core.patches.Patch;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.patches.ApplyPatchUtil;
import com.ibm.team.internal.filesystem.ui.patches.StandardCreatePatchDilemmaHandler;
import com.ibm.team.internal.filesystem.ui.util.ShareablesUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;

/**
 * The handler for applying patches.
 */
public class StandardApplyPatchDilemmaHandler extends ApplyPatchDilemmaHandler {

	/**
	 * Wraps the standard create-patch handler so that each non-text change it is given, and does
	 * not hand back as text, is remembered in the outer handler's set.
	 */
	private class CreatePatchHandler extends StandardCreatePatchDilemmaHandler {
		public CreatePatchHandler(UIContext context) {
			super(context);
		}

		@Override
		public Collection<FileChange> nonTextChangesDetected(
				Collection<FileChange> nonText) throws OperationCanceledException {
			// Adds every reported change first and then removes the ones the superclass returns.
			// For example, input {a, b, c} with {b} returned leaves a and c added to the set.
			nonTextChangesDetected.addAll(nonText);
			Collection<FileChange> text = super.nonTextChangesDetected(nonText);
			nonTextChangesDetected.removeAll(text);
			return text;
		}
	}

	private UIContext context;
	private IPartResult resultCallback;
	private CreatePatchDilemmaHandler createPatchDilemmaHandler;
	
	/**
	 * Grows over the whole life of this handler and is never cleared in this class, so a reused
	 * instance still holds entries from earlier patches.
	 */
	private Set<FileChange> nonTextChangesDetected = new HashSet<FileChange>();
	
	public StandardApplyPatchDilemmaHandler(UIContext context) {
		this.context = context;
		// A single create-patch handler is built per instance and handed out by
		// getCreatePatchHandler, so its recordings reach this instance's set.
		createPatchDilemmaHandler = new CreatePatchHandler(context);
	}

	/**
	 * Optional; while it is null, patchApplied reports no result.
	 */
	public void setCallback(IPartResult callback) {
		this.resultCallback = callback;
	}
	
	public Map<ItemId<IComponent>, WorkspaceNamespace> selectWorkspaces(Set<ItemId<IComponent>> components, IProgressMonitor monitor) throws TeamRepositoryException {
		return ShareablesUtil.selectTargetWorkspaces(context, components, monitor);
	}

	@Override
	public void patchApplied(final Collection<Patch> pendingContentChanges) {
		// Posted to the UI thread, so this method returns before any view or dialog appears.
		context.getDisplay().asyncExec(new Runnable() {
			@Override
            public void run() {
				// scroll to Pending Changes view and select patches
				if (resultCallback != null)
					resultCallback.setResult(ApplyPatchUtil.PATCH_RESULT_SUCCESS);
				StandardApplyPatchDilemmaHandler.explainAndShowPatches(context, pendingContentChanges);
				
				// if there are files that could not be patched we should report
				if (nonTextChangesDetected.size() > 0) {
					//check if we should show information dialog
					IPreferenceStore prefStore = UiPlugin.getDefault().getPreferenceStore();
					// Defaults to false in a preference store that has no default set, in which
					// case the unpatched-file dialog is never shown.
					boolean prompt = prefStore.getBoolean("show_files_not_patched"); //$NON-NLS-1$
					if (!prompt) return;

					// The iterator advances once per array slot, so the statuses follow the set's
					// hash order rather than the order in which the changes were detected.
					Iterator<FileChange> iter = nonTextChangesDetected.iterator();
					IStatus[] stats = new IStatus[nonTextChangesDetected.size()];
					
					for(int i=0; i<nonTextChangesDetected.size(); i++){
						FileChange fileChange = iter.next();
						// Each entry carries only the last segment of the change's final path, so
						// two files with the same name in different folders give identical lines.
						stats[i] = FileSystemStatusUtil.getStatusFor(IStatus.INFO, fileChange.getFinal().getPath().getName());
					}
					IStatus status = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, stats, Messages.StandardApplyPatchDilemmaHandler_4, null); //$NON-NLS-1$
					
					ErrorDialog dialog = new ErrorDialog(
							context.getShell(), 
							Messages.StandardApplyPatchDilemmaHandler_1,
							Messages.StandardApplyPatchDilemmaHandler_5, 
							2,
							status, 
							DetailsDialog.ButtonBar.OkDetails);
					dialog.initializeToggleButtonDontShowMeThisAgain(
							null,
							null);
					dialog.open(context.getDisplay());
				}
			}
		});
	}

	@Override
	public void reportInvalidPatch() {
		context.getDisplay().asyncExec(new Runnable() {
			@Override
            public void run() {
				new DetailsDialog(context.getShell(), Messages.StandardApplyPatchDilemmaHandler_6, Messages.StandardApplyPatchDilemmaHandler_7, 
						1, DetailsDialog.ButtonBar.Ok).open();
			}
		});
	}

	@Override
	public void duplicateChangeFound() throws OperationCanceledException {
		// Blocks until the user answers. Any result other than OK, including closing the dialog,
		// cancels the apply by throwing.
		int dialogResult = new DetailsDialog(context.getShell(), Messages.StandardApplyPatchDilemmaHandler_8, Messages.StandardApplyPatchDilemmaHandler_9,
				4, DetailsDialog.ButtonBar.OkCancel).open(context.getDisplay());
		if (dialogResult != Window.OK) {
			throw new OperationCanceledException();
		}
	}

	@Override
	public void reportNothingToDo() {
		// Opened asynchronously, so the caller is not held up by the dialog.
		new DetailsDialog(context.getShell(), Messages.StandardApplyPatchDilemmaHandler_10, Messages.StandardApplyPatchDilemmaHandler_11, 
				2, DetailsDialog.ButtonBar.Ok).openAsync(context.getDisplay());
	}

	@Override
	public CreatePatchDilemmaHandler getCreatePatchHandler() {
		return createPatchDilemmaHandler;
	}
	
    /**
     * Shows the given content changes in the Pending Changes view and explains them to the user.  
     */
    public static void explainAndShowPatches(final UIContext context, Collection<Patch> contentChanges) {
		try {
            //scroll Outgoing Changes part to selection
            IViewPart viewPart = context.getPage().showView("com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView"); //$NON-NLS-1$
            // The adapter may be null if the shown view cannot adapt; the patches are then not
            // selected, but the information dialog below is still considered.
            final LocalWorkspaceChangesView changesView = (LocalWorkspaceChangesView) Adapters.getAdapter(viewPart, LocalWorkspaceChangesView.class);

            if (changesView != null) {
            	changesView.getFullChangesViewPage().showContentChanges(contentChanges);
            }
                
    		//check if we should show information dialog
    		IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
    		boolean prompt = store.getBoolean("info_apply_patch"); //$NON-NLS-1$
    		if (!prompt) return;
                    		
    		MessageDialogWithToggle dialog = MessageDialogWithToggle.openInformation(
    				context.getShell(),
    				Messages.StandardApplyPatchDilemmaHandler_2, 
    				Messages.StandardApplyPatchDilemmaHandler_3, 
    				Messages.StandardApplyPatchDilemmaHandler_0, 
    				false, null, null);
    		// The choice is saved only when the user presses OK. The stored value is the inverse
    		// of the toggle, so ticking the toggle sets "info_apply_patch" to false and hides the
    		// dialog from then on.
    		if (dialog.getReturnCode() == Window.OK) {
    			store.setValue("info_apply_patch", !dialog.getToggleState()); //$NON-NLS-1$
    		}
    	
    	}catch (PartInitException e) {
    		// The failure to open the view is both logged and shown, but the dialog is opened
    		// asynchronously.
    		IStatus status = StatusUtil.newStatus(StandardAcceptDilemmaHandler.class, e);
    		StatusUtil.log(status);
    		new ErrorDialog(context.getShell(), null, null, 1, status, DetailsDialog.ButtonBar.OkDetails).openAsync(context.getDisplay());
    	}  
    }

	@Override
    public int changeSetNotFound(List<ItemLocator<IChangeSet>> changeSets,
          Map<ItemLocator<IChangeSet>, IChangeSet> fetchedChangeSets, Set<ItemLocator<IChangeSet>> notFound) {
        List<IStatus> stats = new ArrayList<IStatus> ();

        // Builds one status per missing change set, naming it by the UUID of its item id.
        for(ItemLocator<IChangeSet> locator : notFound){
           IStatus status =  StatusUtil.newStatus(
                 AcceptPatchAction.class, 
                 NLS.bind(Messages.AbstractDeliveryHyperlinkHandler_ErrorChangeSetNotAccessableWithLocation, locator.getItemId().getItemUUID().getUuidValue()));
           stats.add(status);
            
         }
        // Compares sizes only. For example, 3 requested and 3 not found means none were fetched,
        // which gives the OK-and-details button bar; 3 requested and 1 missing adds a Cancel
        // button.
        boolean allNotFound = changeSets.size() == notFound.size();
        String message = allNotFound ? Messages.StandardApplyPatchDilemmaHandler_NoChangeSetsCouldBeFetched : Messages.StandardApplyPatchDilemmaHandler_NotAllChangeSetsCouldBeFetched;
        ErrorDialog dialog = new ErrorDialog(null, Messages.StandardApplyPatchDilemmaHandler_CannotFindChangeSets, message,
              (allNotFound ? 1 : 2), StatusUtil.newStatus(
                    					  AcceptPatchAction.class,
                                          Messages.AbstractDeliveryHyperlinkHandler_ERROR_CHANGESET_NOTACCESSIBLE,
                                          stats),
                                          (allNotFound ? DetailsDialog.ButtonBar.OkDetails : DetailsDialog.ButtonBar.OkCancelDetails));
        // Returns 0 when the user presses OK and 1 otherwise. When every change set is missing, OK
        // is the only button, unless the dialog is closed another way.
        int result = dialog.open(context.getDisplay());
        if(result == Window.OK)
           return 0;
        return 1;
     
    }
}
