/*
 * Answers the questions CreateSnapshotDilemmaHandler raises during snapshot creation by showing
 * blocking JFace dialogs, but only while the Eclipse workbench is running. Most overrides work the
 * same way: they choose a singular or plural message from the size of the collection they receive.
 * When there is exactly one entry, they try to fetch that component from its repository so the
 * message can name it, and keep the generic singular text if the fetch throws
 * TeamRepositoryException. Question dialogs share the yesNoButtons array and getIndexOfYesButton
 * to tell whether the user agreed, while information dialogs only report. When no workbench is
 * running, no dialog appears and every method returns 1.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.CreateSnapshotDilemmaHandler;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

/**
 * {@link CreateSnapshotDilemmaHandler} that warns about things that may go wrong
 * when creating a snapshot and, where possible, lets the user choose whether
 * to continue.
 */
public class WarnCreateSnapshotDilemmaHandler extends CreateSnapshotDilemmaHandler {

    /**
     * Title for dialogs that only report a problem and offer no choice; the
     * conflicted-configuration handlers show it and then return 1 unconditionally.
     */
    private final String CANNOT_CREATE_SNAPSHOT =
        Messages.WarnCreateSnapshotDilemmaHandler_cannotCreateSnapshot;
    /**
     * Title for the yes/no questions; handlers that use it return something other than 1 only when
     * the user picks the Yes button.
     */
    private final String CONFIRM_CREATE_SNAPSHOT =
        Messages.WarnCreateSnapshotDilemmaHandler_confirmSnapshotCreation;
    /**
     * Button labels passed to every question dialog. The value the dialog returns is compared with
     * a position in this array, so getIndexOfYesButton must search the same array that is handed
     * to the dialog.
     */
    private String[] yesNoButtons =
    	new String[] {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL};
    
    /**
     * Returns the index of the "Yes" button in yesNoButtons.
     * @return the index of the "Yes" button
     */
    private int getIndexOfYesButton() {
        // Finds Yes by its label rather than assuming its position, so reordering the array keeps
        // the default button and the Yes check in step. With the current {YES, NO} order the loop
        // returns 0 on its first pass; the fallback of 0 below is reached only if no label
        // matches.
        for (int i = 0; i < yesNoButtons.length; i++) {
            if (IDialogConstants.YES_LABEL.equals(yesNoButtons[i])) {
                return i;
            }
        }
        // Default to the "Yes" button being the first one.
        return 0;
    }

    @Override
    public int entireHierarchyNotInSnapshot(List<ConfigurationFacade> missingConfigurations) {
        // With no running workbench there is nowhere to show the question, so the method goes
        // straight to returning 1, the same answer a No produces.
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CONFIRM_CREATE_SNAPSHOT;
            String dialogMessage = Messages.WarnCreateSnapshotDilemmaHandler_entireHierarchyNotInSnapshot;
            // The "Yes" button is the default button.
            int yesButtonIndex = getIndexOfYesButton();
            // Blocks until the user answers. The Yes index is passed as the default button and is
            // also the only result that counts as agreement.
            int code = JFaceUtils.showMessageButtonsBlocking(
                dialogTitle, dialogMessage, this.yesNoButtons, SWT.ICON_QUESTION, yesButtonIndex);
            // Only Yes yields 0; No or any other returned code falls through to 1.
            if (code ==  yesButtonIndex) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public int conflictedConfigurations(
        Set<ConfigurationFacade> conflictedConfigurations, IProgressMonitor monitor) {
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CANNOT_CREATE_SNAPSHOT;
            String dialogMessage = null;
            // Exactly one conflicted configuration gets a component-specific message. An empty
            // set, or two or more entries, takes the plural message.
            if (conflictedConfigurations.size() == 1) {
                // Specific and singular
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_conflictedConfiguration;

                // All 100 units of progress go to the single component fetch. done() sits after
                // the try, so the monitor is completed whether the fetch succeeds or throws
                // TeamRepositoryException.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                try {                    
                    // Taking the iterator's first element is enough because the set holds exactly
                    // one configuration on this path.
                    ConfigurationFacade configuration =
                        conflictedConfigurations.iterator().next();
                    ITeamRepository repo = configuration.getTeamRepository();
                    IComponentHandle componentHandle = configuration.getComponentHandle();
                    // Loads the full component item only to read its name. If this throws,
                    // dialogMessage keeps the generic singular text assigned above.
                    IComponent component =
                        (IComponent) repo.itemManager().fetchCompleteItem(
                            componentHandle, 0, progress.newChild(100));
                    String componentName = component.getName();
                    dialogMessage = NLS.bind(
                        Messages.WarnCreateSnapshotDilemmaHandler_conflictedConfigurationSpecific, componentName);
                } catch (TeamRepositoryException e) {
                    // No problem -- we have the singular message.
                }
                progress.done();
            } else {
                // Plural
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_conflictedConfigurations;
            }
            
            // Information dialog only: the user is given no choice, and the method returns 1 after
            // it closes.
            JFaceUtils.showMessageBlocking(
                dialogTitle, dialogMessage, SWT.ICON_INFORMATION);
        }
        return 1;
    }

    @Override
    public int conflictedConfigurationsInSubcomponents(
        Set<ConfigurationFacade> conflictedConfigurations, IProgressMonitor monitor) {
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CANNOT_CREATE_SNAPSHOT;
            String dialogMessage = null;
            // Same singular, named and plural selection as conflictedConfigurations, but with the
            // wording for conflicts found in subcomponents.
            if (conflictedConfigurations.size() == 1) {
                // Specific and singular
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_conflictedConfigurationInSubcomponent;

                // The one fetch receives the whole 100 units of progress; done() runs after the
                // try whether or not the fetch threw.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                try {                    
                    ConfigurationFacade configuration = conflictedConfigurations.iterator().next();
                    ITeamRepository repo = configuration.getTeamRepository();
                    IComponentHandle componentHandle = configuration.getComponentHandle();
                    IComponent component =
                        (IComponent) repo.itemManager().fetchCompleteItem(
                            componentHandle, 0, progress.newChild(100));
                    String componentName = component.getName();
                    dialogMessage = NLS.bind(
                        Messages.WarnCreateSnapshotDilemmaHandler_conflictedConfigurationInSubcomponentSpecific, componentName);
                } catch (TeamRepositoryException e) {
                    // No problem -- we have the singular message.
                }
                progress.done();
            } else {
                // Plural
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_conflictedConfigurationsInSubcomponents;
            }
            
            // Reports without offering a choice, so the result is always 1.
            JFaceUtils.showMessageBlocking(
                dialogTitle, dialogMessage, SWT.ICON_INFORMATION);
        }
        return 1;
    }

    @Override
    public int activeChangeSetsInConfiguration(
        Map<ConfigurationFacade, Collection<IChangeSetHandle>> activeChangeSets, IProgressMonitor monitor) {
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CONFIRM_CREATE_SNAPSHOT;
            String dialogMessage = null;
            // The map is keyed by configuration, so this counts configurations, not change sets.
            // For example, one configuration holding five active change sets still takes the
            // singular, component-named message.
            if (activeChangeSets.size() == 1) {
                // Specific and singular
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_activeChangeSetsInConfiguration;

                SubMonitor progress = SubMonitor.convert(monitor, 100);
                try {                    
                    // Only the key is needed to name the component; the change-set handles stored
                    // in its value are not read here.
                    ConfigurationFacade configuration =
                        activeChangeSets.keySet().iterator().next();
                    ITeamRepository repo = configuration.getTeamRepository();
                    IComponentHandle componentHandle = configuration.getComponentHandle();
                    IComponent component =
                        (IComponent) repo.itemManager().fetchCompleteItem(
                            componentHandle, 0, progress.newChild(100));
                    String componentName = component.getName();
                    dialogMessage = NLS.bind(
                        Messages.WarnCreateSnapshotDilemmaHandler_activeChangeSetsInConfigurationSpecific, componentName);
                } catch (TeamRepositoryException e) {
                    // No problem -- we have the singular message.
                }
                progress.done();
            } else {
                // Plural
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_activeChangeSetsInConfigurations;
            }
 
            // The "Yes" button is the default button.
            int yesButtonIndex = getIndexOfYesButton();
            // The question uses the confirm title and Yes as the default; Yes returns 0, and any
            // other result returns 1 below.
            int code = JFaceUtils.showMessageButtonsBlocking(
                dialogTitle, dialogMessage, this.yesNoButtons, SWT.ICON_QUESTION, yesButtonIndex);
            if (code ==  yesButtonIndex) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public int activeChangeSetsInSubcomponents(
        Map<ConfigurationFacade, Collection<IChangeSetHandle>> activeChangeSets, IProgressMonitor monitor) {
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CONFIRM_CREATE_SNAPSHOT;
            String dialogMessage = null;
            // As in activeChangeSetsInConfiguration, the size counts configurations with active
            // change sets, not the change sets themselves.
            if (activeChangeSets.size() == 1) {
                // Specific and singular
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_activeChangeSetsInSubcomponent;

                // The component fetch is the only step, so it receives all 100 units of progress.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                try {                    
                    ConfigurationFacade configuration =
                        activeChangeSets.keySet().iterator().next();
                    ITeamRepository repo = configuration.getTeamRepository();
                    IComponentHandle componentHandle = configuration.getComponentHandle();
                    IComponent component =
                        (IComponent) repo.itemManager().fetchCompleteItem(
                            componentHandle, 0, progress.newChild(100));
                    String componentName = component.getName();
                    dialogMessage = NLS.bind(
                        Messages.WarnCreateSnapshotDilemmaHandler_activeChangeSetsInSubcomponentSpecific, componentName);
                } catch (TeamRepositoryException e) {
                    // No problem -- we have the singular message.
                }
                progress.done();
            } else {
                // Plural
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_activeChangeSetsInSubcomponents;
            }
 
            // The "Yes" button is the default button.
            int yesButtonIndex = getIndexOfYesButton();
            // Yes returns 0; No or any other result falls through to 1.
            int code = JFaceUtils.showMessageButtonsBlocking(
                dialogTitle, dialogMessage, this.yesNoButtons, SWT.ICON_QUESTION, yesButtonIndex);
            if (code ==  yesButtonIndex) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public int inaccessibleSubcomponents(
        Set<ConfigurationFacade> inaccessibleConfigurations, IProgressMonitor monitor) {
        if (PlatformUI.isWorkbenchRunning()) {
            boolean allowInaccessibleSubcomponents = true;
            if (allowInaccessibleSubcomponents) {
                String dialogTitle = CONFIRM_CREATE_SNAPSHOT;
                String dialogMessage = null;
                // This path does no repository fetch: a single entry is named by the UUID string
                // of its component handle's item id, and several entries bind their count into the
                // plural text. For example, three configurations produce a message carrying 3.
                if (inaccessibleConfigurations.size() == 1) {
                    // Specific and singular
                    String componentUUID = 
                        inaccessibleConfigurations.iterator().next().getComponentHandle().getItemId().getUuidValue();
                    dialogMessage =
                        NLS.bind(
                            Messages.WarnCreateSnapshotDilemmaHandler_allowInaccessibleSubcomponent, componentUUID);
                } else {
                    // Plural
                    dialogMessage =
                        NLS.bind(
                            Messages.WarnCreateSnapshotDilemmaHandler_allowInaccessibleSubcomponents, inaccessibleConfigurations.size());
                }
                // The "Yes" button is the default button.
                int yesButtonIndex = getIndexOfYesButton();
                // Yes returns 0; any other answer leaves the method to return 1.
                int code = JFaceUtils.showMessageButtonsBlocking(
                    dialogTitle, dialogMessage, this.yesNoButtons, SWT.ICON_QUESTION, yesButtonIndex);
                if (code ==  yesButtonIndex) {
                    return 0;
                }
            } else {
                String dialogTitle = CANNOT_CREATE_SNAPSHOT;
                String dialogMessage = null;
                if (inaccessibleConfigurations.size() == 1) {
                    // Specific and singular
                    String componentUUID = 
                        inaccessibleConfigurations.iterator().next().getComponentHandle().getItemId().getUuidValue();
                    dialogMessage =
                        NLS.bind(
                            Messages.WarnCreateSnapshotDilemmaHandler_inaccessibleSubcomponent, componentUUID);
                } else {
                    // Plural
                    dialogMessage =
                        NLS.bind(
                            Messages.WarnCreateSnapshotDilemmaHandler_inaccessibleSubcomponents, inaccessibleConfigurations.size());
                }

                JFaceUtils.showMessageBlocking(
                    dialogTitle, dialogMessage, SWT.ICON_INFORMATION);
            }
        }
        return 1;
    }

    @Override
    public int subcomponentsNotInWorkspace(
        Set<ConfigurationFacade> configurationsNotInWorkspace, IProgressMonitor monitor) {
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CONFIRM_CREATE_SNAPSHOT;
            String dialogMessage = null;
            // One configuration missing from the workspace gets a named message; any other count
            // gets the plural text.
            if (configurationsNotInWorkspace.size() == 1) {
                // Specific and singular
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_subcomponentNotInWorkspace;

                // Progress is split evenly: 50 units for the component fetch and 50 for resolving
                // the workspace connection, together filling the 100 declared.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                try {                    
                    ConfigurationFacade configuration =
                        configurationsNotInWorkspace.iterator().next();
                    ITeamRepository repo = configuration.getTeamRepository();
                    IComponentHandle componentHandle = configuration.getComponentHandle();
                    IComponent component =
                        (IComponent) repo.itemManager().fetchCompleteItem(
                            componentHandle, 0, progress.newChild(50));
                    // The connection decides the wording. A stream gets the stream-specific text,
                    // anything else the workspace-specific text, and both name the component. If
                    // either call throws, the generic singular message stays.
                    IWorkspaceConnection workspaceConnection = configuration.getWorkspaceConnection(
                            progress.newChild(50));
                    String componentName = component.getName();
                    if (workspaceConnection.isStream()) {
                        dialogMessage = NLS.bind(
                            Messages.WarnCreateSnapshotDilemmaHandler_subcomponentsNotInWorkspaceSpecificStream, componentName);
                    } else {
                        dialogMessage = NLS.bind(
                            Messages.WarnCreateSnapshotDilemmaHandler_subcomponentsNotInWorkspaceSpecificWorkspace, componentName);                        
                    }
                } catch (TeamRepositoryException e) {
                    // No problem -- we have the singular message.
                }
                // Completes the monitor even when one of the two calls above threw, because the
                // exception is caught before this line.
                progress.done();
            } else {
                // Plural
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_subcomponentsNotInWorkspace;
            }
            
            // The "Yes" button is the default button.
            int yesButtonIndex = getIndexOfYesButton();
            // Yes returns 0 so the caller sees agreement; any other result returns 1.
            int code = JFaceUtils.showMessageButtonsBlocking(
                dialogTitle, dialogMessage, this.yesNoButtons, SWT.ICON_QUESTION, yesButtonIndex);
            if (code ==  yesButtonIndex) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public int uncheckedInChanges(
        Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CONFIRM_CREATE_SNAPSHOT;
            String dialogMessage = null;
            // No repository lookups and no monitor here. One configuration with changes gets the
            // singular text and any other count the plural; the collections of local changes are
            // not inspected.
            if (changes.size() == 1) {
                // Specific and singular
                dialogMessage = Messages.WarnCreateSnapshotDilemmaHandler_uncheckedInChange;
            } else {
                // Plural
                dialogMessage = Messages.WarnCreateSnapshotDilemmaHandler_uncheckedInChanges;
            }
            // The "Yes" button is the default button.
            int yesButtonIndex = getIndexOfYesButton();
            // Yes is the default button, as in the other questions.
            int code = JFaceUtils.showMessageButtonsBlocking(
                dialogTitle, dialogMessage, this.yesNoButtons, SWT.ICON_QUESTION, yesButtonIndex);
            if (code ==  yesButtonIndex) {
                // Agreement is reported as 3 here, not the 0 the other question handlers return,
                // so callers can tell this answer apart; any other choice returns 1.
                return 3;
            }
        }
        return 1;
    }

    @Override
    public int uncheckedInChangesInSubcomponents(
        Map<ConfigurationFacade, Collection<ILocalChange>> changes, IProgressMonitor monitor) {
        if (PlatformUI.isWorkbenchRunning()) {
            String dialogTitle = CONFIRM_CREATE_SNAPSHOT;
            String dialogMessage = null;
            // Counts configurations that have unchecked-in changes, not the individual changes.
            // One configuration with many local changes still takes the singular, named message.
            if (changes.size() == 1) {
                // Specific and singular
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_uncheckedInChangesInSubcomponent;

                // The component fetch is the only step, so it receives all 100 units of progress;
                // done() below runs even if the fetch threw.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                try {                    
                    // The single key supplies the component handle whose name goes into the
                    // message.
                    ConfigurationFacade configuration = changes.keySet().iterator().next();
                    ITeamRepository repo = configuration.getTeamRepository();
                    IComponentHandle componentHandle = configuration.getComponentHandle();
                    IComponent component =
                        (IComponent) repo.itemManager().fetchCompleteItem(
                            componentHandle, 0, progress.newChild(100));
                    String componentName = component.getName();
                    dialogMessage = NLS.bind(
                        Messages.WarnCreateSnapshotDilemmaHandler_uncheckedInChangesInSubcomponentSpecific, componentName);
                } catch (TeamRepositoryException e) {
                    // No problem -- we have the singular message.
                }
                progress.done();
            } else {
                // Plural
                dialogMessage =
                    Messages.WarnCreateSnapshotDilemmaHandler_uncheckedInChangesInSubcomponents;
            }
            // The "Yes" button is the default button.
            int yesButtonIndex = getIndexOfYesButton();
            // Same yes/no question as the other handlers, with Yes as the default.
            int code = JFaceUtils.showMessageButtonsBlocking(
                dialogTitle, dialogMessage, this.yesNoButtons, SWT.ICON_QUESTION, yesButtonIndex);
            if (code ==  yesButtonIndex) {
                // As in uncheckedInChanges, agreement is reported as 3 rather than 0.
                return 3;
            }
        }
        return 1;
     }

}
