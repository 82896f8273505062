/*
 * Turns the questions raised during a workspace update into dialogs, and turns the user's answers
 * back into int codes (0 to go ahead, 1 to stop, and 3 for a third choice in two prompts) or into
 * a filtered map of locks. Calls can arrive off the UI thread, so many prompts run through
 * syncExec on the context's display and write their answer into a one-element array that the
 * calling thread reads once syncExec returns. Other prompts use the blocking helper in JFaceUtils,
 * or a scheduled UIJob that the caller doesn't wait for. Out-of-sync, backup, commit and port
 * questions are handed to helper handlers built in the constructor from the context's shell. Some
 * prompts read and update flags in the UI plugin's preference store, so the user can turn them
 * off.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.OpenPortEditorAction;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ListDetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.gap.GapFillingDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.lock.LockPreventsDeliverDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.AcceptFailedPart;
import com.ibm.team.filesystem.ui.changes.actions.ApplyAsPatchAction;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.WorkspaceComponentLabelProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class WarnWorkspaceUpdate extends WorkspaceUpdateDilemmaHandler
{
    private final WarnOutOfSync warnOutOfSync;
    private final WarnCommitUser warnCommitUser;
    private final WarnUpdateCurrentPortDilemmaHandler warnUpdateCurrentPort;
    protected final UIContext context;
    /**
     * The three texts are fixed at construction and used only by uncheckedInChanges: the first is
     * the dialog message, and the other two label its first and second buttons.
     */
    private String uncheckedInChangesMsg;
    private String checkinAndAcceptButtonMsg;
    private String acceptButtonMsg;
    /**
     * Button labels shared by the yes/no prompts; the dialog returns a position in this array,
     * which getIndexOfYesButton and getIndexOfNoButton look up instead of hard-coding 0 and 1.
     */
    private String[] yesNoButtons = {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL};

    /**
     * All helper handlers share the context's shell; the out-of-sync and commit helpers also get
     * the title, while the port helper is a WarnAutoResolveDilemmaHandler created without one.
     */
    public WarnWorkspaceUpdate(final UIContext context, String title, String uncheckedInChangesMsg, String checkinAndAcceptButtonMsg, String acceptButtonMsg)
    {
		this.context = context;
        warnOutOfSync = new WarnOutOfSync(context.getShell(), title);
		warnCommitUser = new WarnCommitUser(context.getShell(), title);
		warnUpdateCurrentPort = new WarnAutoResolveDilemmaHandler(context.getShell());
		this.uncheckedInChangesMsg = uncheckedInChangesMsg;
		this.checkinAndAcceptButtonMsg = checkinAndAcceptButtonMsg;
		this.acceptButtonMsg = acceptButtonMsg;
    }
    
    /**
     * Uses the default Messages texts for the unchecked-in-changes prompt.
     */
    public WarnWorkspaceUpdate(final UIContext context, String title)
    {
        this(context, title, Messages.PreferencesListener_11, Messages.PreferencesListener_12, Messages.PreferencesListener_13);
    }

    /**
     * Scans yesNoButtons for the yes label; with the array {YES, NO} this returns 0, and it also
     * returns 0 if the label is missing.
     */
    private int getIndexOfYesButton() {
        for (int i = 0; i < yesNoButtons.length; i++) {
            if (IDialogConstants.YES_LABEL.equals(yesNoButtons[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same scan for the no label; with {YES, NO} it returns 1, which is also the fallback.
     */
    private int getIndexOfNoButton() {
        for (int i = 0; i < yesNoButtons.length; i++) {
            if (IDialogConstants.NO_LABEL.equals(yesNoButtons[i])) {
                return i;
            }
        }
        return 1;
    }

	/**
	 * Store for the prompt flags "warn_disconnected_components" and
	 * "warn_no_backup_baseline_before_replace", and for the lock decision key
	 * "resume_locksToRelease".
	 */
	public static IPreferenceStore getPreferences() {
		return UiPlugin.getDefault().getPreferenceStore();
	}

    /**
     * Shows no dialog of its own; the answer is the superclass's.
     */
    @Override
    public int activeChangeSets(IWorkspaceConnection workspace,
            Collection<IChangeSetHandle> activeChangeSets) {
        return super.activeChangeSets(workspace, activeChangeSets);
    }

    @Override
    public int activeChangeSetsOverlap(IWorkspaceConnection workspace,
            Collection<? extends IChangeSetHandle> activeChangeSets) {
        return super.activeChangeSetsOverlap(workspace, activeChangeSets);
    }

    /**
     * Asks for confirmation on the UI thread; OK gives 0, and Cancel or closing the dialog gives
     * 1, because MessageDialog.open returns true only for an affirmative button.
     */
    public int activeChangeSetsComponent(IWorkspaceConnection workspace,
            IComponentHandle component,
            Collection<? extends IChangeSetHandle> activeChangeSets) {

        int returnCode = 0;
        // The anonymous Runnable can only capture final locals, so the answer travels back in an
        // array; syncExec blocks until run finishes, so result[0] is set before it is read.
        final boolean[] result = new boolean[1];
        
        context.getDisplay().syncExec(new Runnable() {
            public void run() {
                result[0] = MessageDialog.open(MessageDialog.CONFIRM, context.getShell(), 
                        Messages.WarnWorkspaceUpdate_ActiveChangeSetsComponent_Title,
                        Messages.WarnWorkspaceUpdate_ActiveChangeSetsComponent_Message,
                        MessageDialog.NONE);
            }
        });
        
        if (result[0]) {
            returnCode = 0;
        } else {
            returnCode = 1;
        }
        
        return returnCode;
    
    }

    
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
        return warnOutOfSync;
    }

    public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler()
    {
        return warnUpdateCurrentPort;
    }
    
    /**
     * Defers to the superclass without prompting.
     */
    @Override
    public int componentReplacementCandidates(
            Collection<ConfigurationFacade> replaceConfigurations) {
        return super.componentReplacementCandidates(replaceConfigurations);
    }

    /**
     * Answers 0 without prompting, whatever the two collections hold, including when they are
     * empty.
     */
    public int componentsToBeAddedOrRemoved(Collection<ConfigurationFacade> added, Collection<ConfigurationFacade> removed) {
    	
    	return 0;
    }

	/**
	 * Prompts only if some configuration's cached connection is a workspace connection to a
	 * non-stream workspace; connections of any other type count as streams. Example: two stream
	 * configurations, or an empty collection, leave onlyStreams true and return 0 with no dialog.
	 */
	public int disconnectedComponents(final Collection<ConfigurationFacade> configurations) {
        // nothing to warn about when only streams are involved
        boolean onlyStreams = true;
        for (ConfigurationFacade configuration : configurations) {
            IConnection connection = configuration.getCachedConnection();
            if (connection instanceof IWorkspaceConnection) {
                IWorkspace workspace = ((IWorkspaceConnection)connection).getResolvedWorkspace();
                if (!workspace.isStream()) {
                    onlyStreams = false;
                    break;
                }
            }
        }
        if (onlyStreams) {
            return 0;
        }
		final IPreferenceStore store = getPreferences();
		// When the flag is false, no dialog opens, proceed stays true and the result is 0.
		boolean prompt = store.getBoolean("warn_disconnected_components"); //$NON-NLS-1$
		final boolean[] proceed = {true};
		if (prompt) {
			context.getDisplay().syncExec(new Runnable(){
				public void run () {
					MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(
							context.getShell(), Messages.PreferencesListener_16, 
							Messages.PreferencesListener_17,
							Messages.PreferencesListener_18, 
							false, null, null);
					// On OK the flag is stored as the inverse of the toggle, so ticking the toggle
					// turns this prompt off for later updates; Cancel returns 1 and leaves the
					// flag as it was.
					if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
						store.setValue("warn_disconnected_components", !dialog.getToggleState()); //$NON-NLS-1$
					} else {
						proceed[0] = false;
					}
				}
			});
		}
		return proceed[0] ? 0 : 1;
	}

    /**
     * A list of exactly one change set selects the singular message; null, empty or larger lists
     * use the plural one. OK gives 0, anything else 1.
     */
    public int portInProgress(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap) {
        final boolean[] proceed = new boolean[1];
        context.getDisplay().syncExec(new Runnable(){
            public void run () {
                String message = changeSetsWithGap != null && changeSetsWithGap.size() == 1 ?
                        Messages.WarnWorkspaceUpdate_Port_In_Progress_Message_Single : 
                        Messages.WarnWorkspaceUpdate_Port_In_Progress_Message_Plural;
                proceed[0] = MessageDialog.openConfirm(context.getShell(), 
                		Messages.WarnWorkspaceUpdate_Port_In_Progress_Title, 
                		message);
            }
        });
        return proceed[0] ? 0 : 1;
    }
    
    /**
     * Picks between the port prompt and the patch prompt using isPortingEnabled, and passes on
     * that prompt's code.
     */
    public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGapHandles, boolean handlingSuspended) {
        int returnCode = 2;
        if (isPortingEnabled()) {
            returnCode = promptToPort(changeSetsWithGapHandles);
        } else {
            returnCode = promptToApplyPatch(workspace, changeSetsWithGapHandles);
        }
        return returnCode;
    }

    /**
     * With porting enabled, the map of gap-filling change sets goes to the gap-filling dialog;
     * otherwise the call falls back to the overload above, which doesn't take the map.
     */
    public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap, Map<IComponentHandle,List<IChangeSetHandle>> gapFillingChangeSets, boolean handlingSuspended) {
        int returnCode = 2;
        if (isPortingEnabled()) {
            returnCode = promptToFillGaps(workspace, changeSetsWithGap, gapFillingChangeSets, handlingSuspended);
        } else {
            returnCode = gap(workspace, changeSetsWithGap, handlingSuspended);
        }      
        return returnCode;
    }
    
    private int promptToApplyPatch(final IWorkspaceConnection workspace, final List<IChangeSetHandle> changeSetsWithGapHandles) {
        
        UIJob job = new UIJob(Messages.PreferencesListener_0) {
            public IStatus runInUIThread(IProgressMonitor monitor) {
                Parts.openDialog(context.getShell(),
                        new IPartResult() {
                            public void setResult(Object localResult) {
                                if (localResult == AcceptFailedPart.APPLY_PATCH.getValue()) {
                                    ApplyAsPatchAction.applyAsPatch(context, workspace, changeSetsWithGapHandles);
                                }
                            }
                        }, AcceptFailedPart.acceptFailedGapsPart());
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        return 1;
    }

    /**
     * Same single/plural rule as portInProgress. OK is button 0 and the default, so only that
     * choice gives 0; Cancel, or any other return from the blocking helper, gives 1. The help ID
     * links the dialog to its context help.
     */
    private int promptToPort(final List<IChangeSetHandle> changeSetsWithGapHandles) {

        final boolean[] proceed = new boolean[1];
        context.getDisplay().syncExec(new Runnable(){
            public void run () {
                String dialogTitle = Messages.WarnWorkspaceUpdate_PortTitle;
                String dialogMessage = changeSetsWithGapHandles != null && changeSetsWithGapHandles.size() == 1 ?
                        Messages.WarnWorkspaceUpdate_Port_Message_Single : Messages.WarnWorkspaceUpdate_Port_Message_Plural;
                String[] buttons = new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL};
                String helpID = "com.ibm.team.filesystem.ide.ui.dialog_acceptwithgap"; //$NON-NLS-1$
                proceed[0] = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMessage, buttons, MessageDialog.CONFIRM, 0, helpID) == 0;
            }
        });
        return proceed[0] ? 0 : 1;
    }
    
    private int promptToFillGaps(final IWorkspaceConnection workspace, final List<IChangeSetHandle> changeSetsWithGap, final Map<IComponentHandle,List<IChangeSetHandle>> gapFillingChangeSets, final boolean handlingSuspended) {
        // Starts at 1 so that a cancel code is in place before the dialog writes its return code.
        final int[] returnCode = new int[]{1};
        context.getDisplay().syncExec(new Runnable(){
            public void run () {
                // The dialog is built and opened inside syncExec, so it runs on the UI thread
                // while the caller waits for it.
                GapFillingDialog gapFillingDialog = new GapFillingDialog(context, workspace, changeSetsWithGap, gapFillingChangeSets, handlingSuspended, new JobRunner(true));
                gapFillingDialog.open();
                returnCode[0] = gapFillingDialog.getReturnCode();
            }
        });
        // Maps dialog IDs to handler codes: OK_ID gives 3, YES_ID gives 0, and CANCEL_ID or any
        // other ID gives 1. For example, closing the window without a button falls into the
        // default case and returns 1.
        switch (returnCode[0]) {
            case IDialogConstants.OK_ID: 
                return 3;
            case IDialogConstants.CANCEL_ID:
                return 1;
            case IDialogConstants.YES_ID:
                return 0;
            default: return 1;
        }
    }

    private boolean isPortingEnabled() {
        return true;
    }

	/**
	 * The commit helper built in the constructor also answers inaccessibleForUpdate and
	 * siblingSharesToAdd.
	 */
	public CommitDilemmaHandler getCommitDilemmaHandler() {
		return warnCommitUser;
	}

    /**
     * Defers to the superclass without prompting.
     */
    @Override
    public int staleData(IWorkspaceConnection workspaceConnection,
            IWorkspaceConnection sourceWorkspaceConnection) {
        return super.staleData(workspaceConnection, sourceWorkspaceConnection);
    }
    

	/**
	 * Waits if DialogUtil says a pause is needed, then shows three buttons with the first as the
	 * default. Trace: button 1 (acceptButtonMsg) gives 3; button 0 (checkinAndAcceptButtonMsg)
	 * gives 0; button 2 or SWT.DEFAULT gives 1. Any other code also gives 0.
	 */
	public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
		DialogUtil.pauseIfNeededBeforeShowingDialog();
        int code = JFaceUtils.showMessageButtonsBlocking(Messages.PreferencesListener_10, uncheckedInChangesMsg, new String[] { checkinAndAcceptButtonMsg, acceptButtonMsg, Messages.PreferencesListener_14  }, MessageDialog.WARNING, 0, "com.ibm.team.filesystem.ide.ui.dialog_localchangesaccept"); //$NON-NLS-1$
        if (code == 1) {
            return 3;
        } else if (code != SWT.DEFAULT && code != 2) {
            return 0;
        }
        return 1;
	}
 
    /**
     * Backup questions go to the out-of-sync helper's own backup handler.
     */
    public BackupDilemmaHandler getBackupDilemmaHandler() {
    	return warnOutOfSync.getBackupDilemmaHandler();
    }

	/**
	 * Deleted-content questions are answered by the out-of-sync helper.
	 */
	public int deletedContent(Collection<IShareable> contentDeleted) {
		return warnOutOfSync.deletedContent(contentDeleted);
	}
       
 	/**
 	 * Delegates to the commit helper, which shares the shell and title.
 	 */
 	public int inaccessibleForUpdate(Collection<IShareable> shareables) {
		return warnCommitUser.inaccessibleForUpdate(shareables);
	}

    /**
     * Delegates to the commit helper as well.
     */
    public int siblingSharesToAdd(Collection<IShareable> shareables) {
		return warnCommitUser.siblingSharesToAdd(shareables);
	}

    /**
     * Fetches the full component items on the calling thread with the caller's monitor, then
     * schedules a UIJob that opens one port editor per fetched component on the page from the
     * context. The method returns without waiting for the editors.
     */
    public void currentPortsPresent(final IWorkspaceConnection workspace, List<IComponentHandle> components, IProgressMonitor monitor)
    {
        try {
            // If this fetch throws, the exception is logged and no job is scheduled, so no editor
            // opens.
            final List items = workspace.teamRepository().itemManager().fetchCompleteItems(components, 0, monitor);
            UIJob job = new UIJob(Messages.PreferencesListener_0) {
                @SuppressWarnings("unchecked")
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    Iterator iter = items.iterator();
                    while (iter.hasNext()) {
                        // The cast assumes every fetched item is an IComponent.
                        IComponent component = (IComponent)iter.next();
                        OpenPortEditorAction.openPortEditor(context.getPage(), workspace, component);
                    }
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        } catch (TeamRepositoryException e) {
            StatusUtil.log(this, e);
        }
    }

    /**
     * Returns at once for an empty map, and shows nothing when the workbench isn't running.
     * Otherwise the locks are grouped by contributor to build the message, and an OK/Details
     * dialog lists the lock reports.
     */
    public void locksWereHeld(final Map<IStreamLockReport, IWorkspaceConnection> locks) {
        if (locks.isEmpty()) {
            return;
        }
        if (PlatformUI.isWorkbenchRunning()) {
            Collection<LocksByContributor> locksByContributor = LocksByContributor.getLocks(locks);
            final LockPreventsDeliverDialog dialog= new LockPreventsDeliverDialog(context.getShell(), 
                    Messages.WarnDeliverUser_14, 
                    getLocksWereHeldMessage(locksByContributor),
                    Messages.WarnResumeUser_LOCKS_HELD_BY_OTHER_USERS,
                    8, locks, DetailsDialog.ButtonBar.OkDetails);
            dialog.setDefaultButtonId(IDialogConstants.OK_ID);
            // The "don't show this again" toggle gets null for both arguments, so no preference
            // store or key is bound to it here.
            dialog.initializeToggleButtonDontShowMeThisAgain(null, null);
            dialog.open(context.getShell().getDisplay());
            
        }
    }
    /**
     * Turns the grouped locks into one message using four Messages texts.
     */
    private static String getLocksWereHeldMessage(Collection<LocksByContributor> locksByContributor) {
        return LocksByContributor.getLocksHeldMsg(locksByContributor,
                Messages.WarnResumeUser_6,
                Messages.WarnResumeUser_7,
                Messages.WarnResumeUser_8,
                Messages.WarnResumeUser_9);
    }
    /**
     * An empty map comes back unchanged. When the workbench isn't running, or for any answer but
     * Yes, the result is an empty map; Yes returns the whole input map, so the choice is all or
     * nothing.
     */
    public Map<IStreamLockReport,IWorkspaceConnection> locksToAcquire(final Map<IStreamLockReport, IWorkspaceConnection> locks) {
        if (locks.isEmpty()) {
            return locks;
        }
        if (PlatformUI.isWorkbenchRunning()) {
            DialogUtil.pauseIfNeededBeforeShowingDialog();
            LockPreventsDeliverDialog dialog= new LockPreventsDeliverDialog(context.getShell(),
                    Messages.WarnResumeUser_4, 
                    Messages.WarnResumeUser_5,
                    Messages.WarnResumeUser_LOCKS_TO_ACQUIRE,
                    2, locks, DetailsDialog.ButtonBar.YesNoDetails);
            // Binds the toggle to the "resume_locksToRelease" key in the plugin store, and the
            // code below comes from openOrGetPreference.
            dialog.initializeToggleButtonRememberMyDecision(getPreferences(), "resume_locksToRelease"); //$NON-NLS-1$
            // No is the default button, so pressing Enter acquires nothing.
            dialog.setDefaultButtonId(IDialogConstants.NO_ID);
            int code = dialog.openOrGetPreference(context.getShell().getDisplay());
            switch (code) {
                case IDialogConstants.YES_ID: 
                    return locks;
                case IDialogConstants.NO_ID: 
                    return Collections.emptyMap();
                default:
                    return Collections.emptyMap();
            }
        }
        return Collections.emptyMap();
    }

    /**
     * The property value is compared literally with "false": unset or "false" defers to the
     * superclass, while any other value, such as "true" or even "FALSE", shows the prompt.
     */
    @Override
    public int nWayConflict(IWorkspaceConnection workspaceConnection, IComponent component, List<IBaseline> affectedBaselines, IProgressMonitor monitor) {
    	// the prompt is only shown when the jazz.scm.nway.enable system property is set
    	if(System.getProperty("jazz.scm.nway.enable",Boolean.FALSE.toString()).equals(Boolean.FALSE.toString())) 
    		return super.nWayConflict(workspaceConnection, component, affectedBaselines, monitor);
    	
    	DialogUtil.pauseIfNeededBeforeShowingDialog();
    	String message;
    	// A null component gets the generic message; otherwise the component's name is bound into
    	// the message.
    	if (component == null)
    		message = Messages.WarnWorkspaceUpdate_0;
    	else
    		message = NLS.bind(Messages.WarnWorkspaceUpdate_1, component.getName());

    	int code = JFaceUtils.showMessageButtonsBlocking(Messages.WarnWorkspaceUpdate_2, message,
    			new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, MessageDialog.WARNING, 0, 
    			"com.ibm.team.filesystem.ide.ui.dialog_localchangesaccept"); //$NON-NLS-1$
    	// OK is button 0 and gives 0; Cancel (index 1) or SWT.DEFAULT gives 1.
    	if (code == SWT.DEFAULT || code == 1) {
    		return 1;
    	}
    	return 0;
    }

    /**
     * When the workbench isn't running the result is 1 with no prompt. Otherwise No is the default
     * button, and only the yes index gives 0.
     */
    public int noBackupBaselineForComponent(Collection<ConfigurationFacade> configurations, IProgressMonitor monitor) {

    	if (PlatformUI.isWorkbenchRunning()) {  // only prompt when the workbench is running
	        final String dialogTitle = Messages.WarnWorkspaceUpdate_NoBackupBaselineForComponentDialogTitle;
	        final String dialogMessage = Messages.WarnWorkspaceUpdate_NoBackupBaselineForComponentDialogMessage;
	        int yesButtonIndex = getIndexOfYesButton();
	        int noButtonIndex = getIndexOfNoButton();
	        int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMessage, yesNoButtons, MessageDialog.WARNING, noButtonIndex);
	        if (code == yesButtonIndex) return 0;
    	}
    	return 1;
    }

	/**
	 * Unlike disconnectedComponents, a workbench that isn't running yields 1. When the flag is
	 * off, no dialog opens and the result is 0.
	 */
	public int noBackupBaselineForReplace(Collection<ConfigurationFacade> configurations, IProgressMonitor monitor) {

    	if (PlatformUI.isWorkbenchRunning()) {  // only prompt when the workbench is running
			final boolean[] proceed = {true};
			final IPreferenceStore store = getPreferences();
			boolean prompt = store.getBoolean("warn_no_backup_baseline_before_replace"); //$NON-NLS-1$
			if(prompt) {
			    final String dialogTitle = getNoBackupBaselineForReplaceTitle();
			    String tempDialogMessage = getNoBackupBaselineForReplacePluralMessage();

			    // For a single configuration, the component is fetched on the calling thread to
			    // name it in the message; if the fetch throws, the plural message stays.
			    if(configurations.size() == 1) {
			        try {
                        ConfigurationFacade configuration = configurations.iterator().next();
                        IComponentHandle componentHandle = configuration.getComponentHandle();
                        IComponent component = (IComponent) configuration.getTeamRepository().itemManager()
                            .fetchCompleteItem(componentHandle, 0, monitor);
                        tempDialogMessage = getNoBackupBaselineForReplaceSingleMessage(component);
                    } catch (TeamRepositoryException e) {
                    }
			    }
			    final String dialogMessage = tempDialogMessage;

			    context.getDisplay().syncExec(new Runnable(){
					public void run () {
                        // MessageDialogWithToggle maps the standard yes label to YES_ID, so the
                        // YES_ID check below matches yesNoButtons; No is the default button.
                        MessageDialogWithToggle dialog = new MessageDialogWithToggle(context.getShell(), dialogTitle, null, dialogMessage, MessageDialog.WARNING, yesNoButtons, getIndexOfNoButton(), Messages.PreferencesListener_18, false);
                        dialog.open();
                        if (dialog.getReturnCode() == IDialogConstants.YES_ID) {
                            // Yes stores the inverse of the toggle, so ticking it turns this
                            // warning off; any other answer leaves the flag unchanged and returns
                            // 1.
                            store.setValue("warn_no_backup_baseline_before_replace", !dialog.getToggleState()); //$NON-NLS-1$
						} else {
							proceed[0] = false;
						}
					}
				});
			}
			return proceed[0] ? 0 : 1;
    	}
		return 1;
    }

	/**
	 * These static texts are public so other classes can reuse the same wording.
	 */
	public static String getNoBackupBaselineForReplaceTitle() {
		return Messages.WarnWorkspaceUpdate_NoBackupBaselineForReplaceDialogTitle;
	}

	/**
	 * Binds the component's name into the singular message, so the component must not be null.
	 */
	public static String getNoBackupBaselineForReplaceSingleMessage(IComponent component) {
		return NLS.bind(Messages.WarnWorkspaceUpdate_NoBackupBaselineForReplaceDialogMessageSingular, component.getName());
	}

	public static String getNoBackupBaselineForReplacePluralMessage() {
		return Messages.WarnWorkspaceUpdate_NoBackupBaselineForReplaceDialogMessagePlural;
	}

	/**
	 * Removal counterparts of the replace texts, with the same single/plural split.
	 */
	public static String getNoBackupBaselineForRemoveTitle() {
		return Messages.WarnWorkspaceUpdate_NoBackupBaselineForRemoveDialogTitle;
	}

	public static String getNoBackupBaselineForRemoveSingleMessage(IComponent component) {
		return NLS.bind(Messages.WarnWorkspaceUpdate_NoBackupBaselineForRemoveDialogMessageSingular, component.getName());
	}

	public static String getNoBackupBaselineForRemovePluralMessage() {
		return Messages.WarnWorkspaceUpdate_NoBackupBaselineForRemoveDialogMessagePlural;
	}

	/**
	 * Returns 1 without a prompt when the workbench isn't running. It prefers the context's page
	 * and otherwise uses the one JFaceUtils finds; it needs that page's window shell for the list
	 * dialog.
	 */
	public int componentInMultipleHierarchies(IWorkspaceConnection workspace,
			Collection<IComponentHandle> selectedComponents,
			Collection<IComponentHandle> subcomponents,
			IProgressMonitor monitor) {
    	if (PlatformUI.isWorkbenchRunning()) {  // only prompt when the workbench is running
			SubMonitor progress = SubMonitor.convert(monitor, 100);
	        final String dialogTitle = getComponentsInMultipleHierarchiesDialogTitle(selectedComponents, subcomponents);
	        final String dialogMessage = Messages.WarnWorkspaceUpdate_ComponentInMultipleHierarchiesDialogMessage;
	        final IWorkbenchPage page = context.getPage() != null ? context.getPage() : JFaceUtils.getWorkbenchPage();
	        if (page != null && page.getWorkbenchWindow().getShell() != null) {
				final Shell shell = page.getWorkbenchWindow().getShell();
				try {
					// list both the selected components and the subcomponents in the dialog
					List<IComponentHandle> allComponents = new ArrayList<IComponentHandle>(selectedComponents.size() + subcomponents.size());
					allComponents.addAll(selectedComponents);
					allComponents.addAll(subcomponents);
					// Wrappers for the selected components and then the subcomponents are fetched
					// on the calling thread, using the whole monitor, before the dialog opens on
					// the shell's display.
					final Set<WorkspaceComponentWrapper> allWrappers =
						WorkspaceComponentWrapper.getWrappersFromComponentHandles(workspace, allComponents, progress.newChild(100));

					final int[] dialogResult = new int[]{IDialogConstants.NO_ID};
					shell.getDisplay().syncExec(new Runnable(){
						public void run () {
							ListDetailsDialog dialog = new ListDetailsDialog(shell, dialogTitle,
									dialogMessage, 8, DetailsDialog.ButtonBar.YesNoDetails,
									allWrappers);
							dialog.setDefaultButtonId(IDialogConstants.NO_ID);
							dialog.setLabelProvider(new WorkspaceComponentLabelProvider());
							dialogResult[0] = dialog.open();
						}
					});
					// Only YES_ID gives 0; No, the default button, or closing the dialog gives 1.
					if(dialogResult[0] == IDialogConstants.YES_ID) {
						return 0;
					}
					return 1;
				} catch (TeamRepositoryException ex) {
					StatusUtil.log(this, ex);
				}
			}
	        // Fallback prompt with the same title and message but no component list; No is the
	        // default button.
	        int yesButtonIndex = getIndexOfYesButton();
	        int noButtonIndex = getIndexOfNoButton();
	        int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMessage, yesNoButtons, MessageDialog.WARNING, noButtonIndex);
	        if (code == yesButtonIndex) return 0;
    	}
    	return 1;
	}

	public int componentInMultipleHierarchiesForReplace(
			IWorkspaceConnection workspace,
			Collection<IComponentHandle> selectedComponents,
			Collection<IComponentHandle> subcomponents,
			Collection<Object> initialSelection, IProgressMonitor monitor) {
	    
		// Follows the same flow as componentInMultipleHierarchies, except the message depends on
		// which components were selected.
		if (PlatformUI.isWorkbenchRunning()) {  // only prompt when the workbench is running
			// The message lookup gets 20 of the 100 ticks and the wrapper fetch gets 80.
			SubMonitor progress = SubMonitor.convert(monitor, 100);
	        final String dialogTitle = getComponentsInMultipleHierarchiesDialogTitle(selectedComponents, subcomponents);
	        final String dialogMessage = getComponentsInMultipleHierarchiesForReplaceDialogMessage(
	        		workspace, selectedComponents, subcomponents, initialSelection, 
	        		progress.newChild(20));
	        final IWorkbenchPage page = context.getPage() != null ? context.getPage() : JFaceUtils.getWorkbenchPage();
	        if (page != null && page.getWorkbenchWindow().getShell() != null) {
				final Shell shell = page.getWorkbenchWindow().getShell();
				try {
					// list both the selected components and the subcomponents in the dialog
					List<IComponentHandle> allComponents = new ArrayList<IComponentHandle>(selectedComponents.size() + subcomponents.size());
					allComponents.addAll(selectedComponents);
					allComponents.addAll(subcomponents);
					final Set<WorkspaceComponentWrapper> allWrappers =
						WorkspaceComponentWrapper.getWrappersFromComponentHandles(workspace, allComponents, progress.newChild(80));

					final int[] dialogResult = new int[]{IDialogConstants.NO_ID};
					shell.getDisplay().syncExec(new Runnable(){
						public void run () {
							ListDetailsDialog dialog = new ListDetailsDialog(shell, dialogTitle,
									dialogMessage, 8, DetailsDialog.ButtonBar.YesNoDetails,
									allWrappers);
							dialog.setDefaultButtonId(IDialogConstants.NO_ID);
							dialog.setLabelProvider(new WorkspaceComponentLabelProvider());
							dialogResult[0] = dialog.open();
						}
					});
					if(dialogResult[0] == IDialogConstants.YES_ID) {
						return 0;
					}
					return 1;
				} catch (TeamRepositoryException ex) {
					StatusUtil.log(this, ex);
				}
			}
	        int yesButtonIndex = getIndexOfYesButton();
	        int noButtonIndex = getIndexOfNoButton();
	        int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, dialogMessage, yesNoButtons, MessageDialog.WARNING, noButtonIndex);
	        if (code == yesButtonIndex) return 0;
    	}
    	return 1;
	}
	
	/**
	 * The singular title appears only when exactly one component exists in total. For example, 1
	 * selected plus 0 subcomponents gives the singular title, while 1 plus 1, or 0 plus 0, gives
	 * the plural one.
	 */
	private String getComponentsInMultipleHierarchiesDialogTitle(
			Collection<IComponentHandle> selectedComponents,
			Collection<IComponentHandle> subcomponents) {
		return selectedComponents.size() + subcomponents.size() == 1 ?
				Messages.WarnWorkspaceUpdate_ComponentInMultipleHierarchiesDialogTitle :
				Messages.WarnWorkspaceUpdate_ComponentsInMultipleHierarchiesDialogTitle;
	}

	/**
	 * Starts from the default message, which is returned whenever a fetch throws or a case finds
	 * no names. Each branch makes at most one fetch, so the branch that fetches uses all 100
	 * ticks.
	 */
	private String getComponentsInMultipleHierarchiesForReplaceDialogMessage(
			IWorkspaceConnection workspace,
			Collection<IComponentHandle> selectedComponents,
			Collection<IComponentHandle> subcomponents,
			Collection<Object> initialSelection, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		String message = Messages.WarnWorkspaceUpdate_ComponentInMultipleHierarchiesForReplaceDialogDefaultMessage;
		ITeamRepository repo = workspace.teamRepository();

		// Only selected components: one is named in the message; otherwise comparing sizes with
		// initialSelection chooses between the "all" and "some" texts.
		if (!selectedComponents.isEmpty() && subcomponents.isEmpty()) {
			if (selectedComponents.size() == 1) {
				try {
					IComponentHandle componentHandle = selectedComponents.iterator().next();
					IComponent component = (IComponent) repo.itemManager().fetchCompleteItem(
							componentHandle, 0, progress.newChild(100));
					String componentName = component.getName();
					message = NLS.bind(Messages.WarnWorkspaceUpdate_ComponentInMultipleHierarchiesForReplaceDialogMessage, 
							componentName);
				} catch (TeamRepositoryException e) {
				}
			} else if (selectedComponents.size() == initialSelection.size()) {
				// Only sizes are compared, not contents. For example, 3 selected and 3 in
				// initialSelection gives the "all" text, while 3 and 5 gives "some".
				message = Messages.WarnWorkspaceUpdate_AllComponentsInMultipleHierarchiesForReplaceDialogMessage;
			} else {
				message = Messages.WarnWorkspaceUpdate_SomeComponentsInMultipleHierarchiesForReplaceDialogMessage;
			}
		} else if (selectedComponents.isEmpty() && !subcomponents.isEmpty()) {
			// Only subcomponents: a single one is named; two or more use the plural text.
			if (subcomponents.size() == 1) {
				try {
					IComponentHandle subcomponentHandle = subcomponents.iterator().next();
					IComponent subcomponent = (IComponent) repo.itemManager().fetchCompleteItem(
							subcomponentHandle, 0, progress.newChild(100));
					String subcomponentName = subcomponent.getName();
					message = NLS.bind(Messages.WarnWorkspaceUpdate_SubcomponentInMultipleHierarchiesForReplaceDialogMessage, 
							subcomponentName);
				} catch (TeamRepositoryException e) {
				}
			} else {
				message = Messages.WarnWorkspaceUpdate_SubcomponentsInMultipleHierarchiesForReplaceDialogMessage;
			}
		} else {
			// The else branch also catches the case where both collections are empty. Then both
			// sizes are 0, so the last branch compares 0 with initialSelection's size.
			if (selectedComponents.size() == 1 && subcomponents.size() == 1) {
				try {
					IComponentHandle componentHandle = selectedComponents.iterator().next(); 
					IComponentHandle subcomponentHandle = subcomponents.iterator().next();
					// Both items are fetched in one call, and each name is matched by item ID
					// rather than by list position.
					List components = repo.itemManager().fetchCompleteItems(
							Arrays.asList(new IComponentHandle[]{componentHandle, subcomponentHandle}), 
							0, progress.newChild(100));
					String componentName = null;
					String subcomponentName = null;
					for (Object o : components) {
						if (o instanceof IComponent) {
							IComponent c = (IComponent)o;
							if (c.sameItemId(componentHandle)) {
								componentName = c.getName();
							} else if (c.sameItemId(subcomponentHandle)) {
								subcomponentName = c.getName();
							}
						}
					}
					// The two-name text is used only if both components came back; otherwise the
					// default message stays.
					if (componentName != null && subcomponentName != null) {
						message = NLS.bind(Messages.WarnWorkspaceUpdate_MixedComponentsInMultipleHierarchiesForReplaceDialogMessage1, 
								componentName, subcomponentName);
					}
				} catch (TeamRepositoryException e) {
				}
			} else if (selectedComponents.size() == 1 && subcomponents.size() > 1) {
				// One selected and several subcomponents: only the selected component is named.
				try {
					IComponentHandle componentHandle = selectedComponents.iterator().next();
					IComponent component = (IComponent) repo.itemManager().fetchCompleteItem(
							componentHandle, 0, progress.newChild(100));
					String componentName = component.getName();
					message = NLS.bind(Messages.WarnWorkspaceUpdate_MixedComponentsInMultipleHierarchiesForReplaceDialogMessage2, 
							componentName);
				} catch (TeamRepositoryException e) {
				}
			} else if (selectedComponents.size() > 1 && subcomponents.size() == 1) {
				// Several selected and one subcomponent: the subcomponent is named, and the size
				// comparison with initialSelection chooses between the third and fourth texts.
				try {
					IComponentHandle subcomponentHandle = subcomponents.iterator().next();
					IComponent subcomponent = (IComponent) repo.itemManager().fetchCompleteItem(
							subcomponentHandle, 0, progress.newChild(100));
					String subcomponentName = subcomponent.getName();
					if (selectedComponents.size() == initialSelection.size()) {
						message = NLS.bind(Messages.WarnWorkspaceUpdate_MixedComponentsInMultipleHierarchiesForReplaceDialogMessage3,
								subcomponentName);
					} else {
						message = NLS.bind(Messages.WarnWorkspaceUpdate_MixedComponentsInMultipleHierarchiesForReplaceDialogMessage4, 
								subcomponentName);
					}
				} catch (TeamRepositoryException e) {
				}
			} else {
				// Several of both, or both empty: no fetch is made, and the size comparison alone
				// chooses between the fifth and sixth texts. For example, 0 selected and an empty
				// initialSelection gives the fifth.
				if(selectedComponents.size() == initialSelection.size()) {
					message = Messages.WarnWorkspaceUpdate_MixedComponentsInMultipleHierarchiesForReplaceDialogMessage5;
				} else {
					message = Messages.WarnWorkspaceUpdate_MixedComponentsInMultipleHierarchiesForReplaceDialogMessage6;
				}
			}
		}

		return message;
	}
}
