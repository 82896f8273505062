package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.queries.LoadedPlacesQuery;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContextWrapper;
import com.ibm.team.internal.filesystem.ui.BaselineSelectionDialog;
import com.ibm.team.internal.filesystem.ui.BaselineSelectionDialog.BaselineSelectionDialogResult;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.adapters.WrapperUtil;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ConfigurationPickerInput;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentConfigurationPickerWizard.ConfigurationPickerInput.ConfigurationPickerMode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.menus.IActionExt;
import com.ibm.team.repository.rcp.ui.internal.menus.MenuExt;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.viewers.ComboWithActions;
import com.ibm.team.repository.rcp.ui.internal.viewers.EmptySetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A location combo allows the operator to select from a set of workspaces and streams. Optionally, in
 * the same set, baselines may be specified, and a special "any" value. If the "any" value is specified
 * by the selected element, that is returned to the user.
 * 
 * 
 */
public class LocationCombo {

    private ComboWithActions combo;
    private IOperationRunner runner;
    private ITeamRepository repo;

    /**
     * Holds an IStatus that is recomputed on every selection change, so observers bound to it see
     * the required-field error clear as soon as something is picked.
     */
    private WritableValue validationStatus = new WritableValue(); 

    public static final int FLAG_NONE = 0x00;

    /**
     * Include the "any node" in the accepted set of workspaces.
     */
    public static final int FLAG_INCLUDE_ANY_NODE = 0x01;

    /**
     * Adds an action for browsing baselines.
     */
    public static final int FLAG_INCLUDE_BASELINES = 0x02;

    /**
     * Includes workspaces; by default streams are provided.
     */
    public static final int FLAG_INCLUDE_WORKSPACES = 0x04;

    /**
     * The location is required, and thus will display an error if no location is provided.
     */
    public static final int FLAG_REQUIRED = 0x10;

    /**
     * Default label for the special "any" entry; selectedTheAnyNode compares by reference against
     * whichever string was actually installed.
     */
    private static String ANY_NODE_DEFAULT_TEXT = Messages.LocationCombo_0;
    private String anyNodeText = ANY_NODE_DEFAULT_TEXT;
    private int flags;

    /**
     * Creates a location combo.
     * 
     * @param parent The parent of the location combo.
     * @param context The widget factory context of the combo. This provides a method for linking in
     *            jobs for performing background tasks.
     * @param repo The team repo which is populating the workspace combo.
     * @param flags One or more of: FLAG_NONE, FLAG_INCLUDE_ANY_NODE, FLAG_INCLUDE_BASELINES,
     *            FLAG_INCLUDE_WORKSPACES, FLAG_REQUIRED
     */
    public LocationCombo(Composite parent, WidgetFactoryContext context, ITeamRepository repo, int flags) {
        this(parent, context, repo, flags, ANY_NODE_DEFAULT_TEXT);
    }

    /**
     * Creates a location combo, accepting a "any node" option.
     * 
     * @param parent The parent of the location combo.
     * @param context The widget factory context of the combo. This provides a method for linking in
     *            jobs for performing background tasks.
     * @param repo The team repo which is populating the workspace combo.
     * @param flags One or more of: FLAG_NONE, FLAG_INCLUDE_ANY_NODE, FLAG_INCLUDE_BASELINES,
     *            FLAG_INCLUDE_WORKSPACES, FLAG_REQUIRED
     * @param anyNodeText The text to display for the "any" option.
     */
    public LocationCombo(Composite parent, WidgetFactoryContext context, ITeamRepository repo, int flags, String anyNodeText) {
        this.flags = flags;
        // A null text keeps the default, so anyNodeText is never null and the special value always
        // has a label.
        if (anyNodeText != null) this.anyNodeText = anyNodeText;

        MenuExt menu = new MenuExt();
        // The browse label depends on whether workspaces are allowed, matching the stream-only or
        // mixed dialog opened in browseWorkspacePressed.
        IActionExt browseWorkspaceAction = new PushAction(((flags & FLAG_INCLUDE_WORKSPACES) == 0 ? Messages.LocationCombo_8 : Messages.LocationCombo_1), new Runnable() {
            public void run() {
                browseWorkspacePressed();
            }
        });
        menu.add(browseWorkspaceAction);

        if ((flags & FLAG_INCLUDE_BASELINES) != 0) {
            IActionExt browseBaselineAction = new PushAction(Messages.LocationCombo_2, new Runnable() {
                public void run() {
                    browseBaselinePressed();
                }
            });
            menu.add(browseBaselineAction);
        }

        // The runner must be obtained before the label provider and setRepository use it.
        runner = context.getBackgroundOperationRunner();
        combo = new ComboWithActions(parent);
        combo.setMenu(menu);
        if ((flags & FLAG_INCLUDE_ANY_NODE) != 0) combo.addSpecialValue(anyNodeText);
        combo.setLabelProvider(new MixedLocationLabelProvider(combo.getKnownElements(), runner));
        combo.getSelectionProvider().addSelectionChangedListener(validationListener);

        // Runs after the combo exists because setRepository enables the control and sets its
        // input; it also assigns repo.
        setRepository(repo);

        // Sets the initial status so a required but empty combo reports its error before any
        // selection event fires.
        updateValidationState();
    }

    /**
     * Starts as the null item rather than null, so component.toHandle() in browseBaselinePressed
     * has an object to call on even when setComponent is never used.
     */
    private ItemId<IComponent> component = ItemId.getNullItem(IComponent.ITEM_TYPE);

    /**
     * Sets the component that must be present in browsed workspaces/baselines.
     * 
     * @param component
     */
    public void setComponent(ItemId<IComponent> component) {
        this.component = component;
    }

    private void updateValidationState() {
        if ((flags & FLAG_REQUIRED) != 0 && getSelectedSnapshot() == null) {
            validationStatus.setValue(StatusUtil.newStatus(this, Messages.LocationCombo_3));
        } else validationStatus.setValue(Status.OK_STATUS);
    }

    private ISelectionChangedListener validationListener = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            updateValidationState();
        }
    };

    protected void browseBaselinePressed() {
        // Without a repository there is nothing to browse; the control is also disabled in that
        // state.
        if (repo == null) return;
        RepositoryUtils.asyncLogin(repo, runner);
        final UIContext context = UIContext.createShellContext(combo.getControl().getShell());
        IComponentHandle componentHandle = (IComponentHandle) component.toHandle();
        BaselineSelectionDialog.getBaseline(new ConfigurationPickerInput(ConfigurationPickerMode.NON_SPECIFIC, false), context, Messages.LocationCombo_7, repo, null, null, componentHandle, new IPartResult<BaselineSelectionDialog.BaselineSelectionDialogResult>() {

            public void setResult(final BaselineSelectionDialogResult result) {
                // Building the wrapper needs repository access, so it runs on the background
                // runner and only the combo update is posted back to the UI thread.
                runner.enqueue(Messages.LocationCombo_6, new RepositoryOperation() {

                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                        final Object wrapper = WrapperUtil.createWrapperFromNamespace(result.getBaselineNamespace(), monitor);
                        context.asyncExec(new Runnable() {
                            public void run() {
                                combo.setSelectedElement(wrapper);
                            }
                        });
                    }
                });
            }
        });
    }

    private void browseWorkspacePressed() {
        if (repo == null) return;

        RepositoryUtils.asyncLogin(repo, runner);
        // The dialog returns null on cancel, which leaves the current selection untouched.
        AbstractPlaceWrapper workspaceOrStream = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(combo.getControl().getShell(), repo, null, null, WORKSPACES_OR_STREAMS.STREAMS, (flags & FLAG_INCLUDE_WORKSPACES) != 0, null, Collections.EMPTY_LIST);

        if (workspaceOrStream != null) combo.setSelectedElement(workspaceOrStream);
    }

    /**
     * Sets the repository that will be used to populate the combo.
     * 
     * @param repository
     */
    public void setRepository(ITeamRepository repository) {
        // A null repository disables the combo and gives it an empty input, so no stale places
        // stay selectable.
        combo.getControl().setEnabled(repository != null);
        
        if (repository == null) {
            combo.setInput((ISetWithListeners) EmptySetWithListeners.createInstance());
        } else {
            combo.setInput(new LoadedPlacesQuery(runner, (flags & FLAG_INCLUDE_WORKSPACES) != 0, true, repository));
        }
        this.repo = repository;
    }

    public void setSelectedElement(Object wrapper) {
        combo.setSelectedElement(wrapper);
    }

    /**
     * Returns the control for entering workspace(s).
     * 
     * @return The control.
     */
    public Control getControl() {
        return combo.getControl();
    }

    /**
     * Selects the specified snapshot in the combo.
     * 
     * @param snapshot
     */
    public void setSelectedSnapshot(final SnapshotId snapshot) {
        // Captured on the calling thread, which must be the UI thread; inside the background job
        // Display.getCurrent() would give null.
        final Display display = Display.getCurrent();
        runner.enqueue(Messages.LocationCombo_5, new RepositoryOperation() {

            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                final Object selectedWrapper = WrapperUtil.createWrapperFromSnapshot(snapshot, monitor);
                display.asyncExec(new Runnable() {
                    public void run() {
                        combo.setSelectedElement(selectedWrapper);
                    }
                });
            }

        });
    }

    /**
     * Returns the snapshot currently selected in the combo, or null if nothing is selected.
     * 
     * @return The snapshot selected.
     */
    public SnapshotId getSelectedSnapshot() {
        Object sel = combo.getSelectedElement();
        // Empty selection maps to null, which is what makes FLAG_REQUIRED validation fail.
        if(sel == null) return null;
        return WrapperUtil.getSnapshotFromWrapper(sel);
    }

    /**
     * Returns the wrapper currently selected in the combo. If the "any node" option is selected,
     * this will return null.
     * 
     * @return The wrapper selected.
     */
    public ContextWrapper getSelectedLocation() {
        Object result = combo.getSelectedElement();
        // The "any" special value and any non-ContextWrapper element both come back as null.
        if(result instanceof ContextWrapper) return (ContextWrapper)result;
        return null;
    }

    /**
     * Indicates if the selected configuration is the "any node" option.
     * 
     * @return True if it is.
     */
    public boolean selectedTheAnyNode() {
        // Reference comparison works because the combo is given this same String instance in
        // addSpecialValue and selectSpecialValue.
        if (combo.getSelectedSpecialValue() == anyNodeText) return true;
        else return false;
    }

    /**
     * Returns the selection provider for the combo. This can be used to subscribe to selection changes.
     * @return The selection provider.
     */
    public ISelectionProvider getSelectionProvider() {
        return combo.getSelectionProvider();
    }

    /**
     * Selects the "any" special value.
     */
    public void selectTheAnyNode() {
        combo.selectSpecialValue(anyNodeText);
    }

    /**
     * Gets the current validation state of the combo. Validation will be in OK state if a node is
     * selected or REQUIRED is not specified on creation.
     * 
     * @return The observable validation status.
     */
    public IObservableValue getValidationStatus() {
        return validationStatus;
    }
}
