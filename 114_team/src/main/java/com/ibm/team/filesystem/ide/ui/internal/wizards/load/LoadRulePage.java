/*
 * Wizard page where the user picks a load rule, either a file on the local disk or a file in the
 * repository, and sets the copy file area under advanced options. All choices are written into the
 * shared `LoadWizardInput` model. `createBody` builds the widgets in a fixed order, because later
 * steps read the radio buttons and the `DataBindingContext` made earlier. The local path is bound
 * to the model through databinding with a validator. The remote rule is chosen in a picker dialog,
 * and its display path is worked out in a background job and posted back to the UI thread. Binding
 * statuses feed one combined status shown as the page message, `isPageComplete` recomputes
 * completeness from the selected radio button, and `dispose` removes every listener registered on
 * the input.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.ide.ui.internal.util.JFaceObservables;
import com.ibm.team.filesystem.ide.ui.internal.util.PathLocationToStringConverter;
import com.ibm.team.filesystem.ide.ui.internal.util.PathValidator;
import com.ibm.team.filesystem.ide.ui.internal.util.StringToPathLocationConverter;
import com.ibm.team.filesystem.ui.FileSelectionDialog;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryFilesPickerOutput;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.internal.databinding.DatabindingUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardContainer2;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Page allows a user to define the load rules (either local or remote) to be
 * used while loading a workspace, as well as the copy file area
 */
class LoadRulePage extends BaseWizardPage implements IPropertyChangeListener {

    /* load wizard input */
    private LoadWizardInput fInput;

    /* combines load rules and copy file other status */
    private CombinedStatus fCombinedValidationStatus = new CombinedStatus();

    /* Databinding things */
    private DataBindingContext fDataBindingContext;

    /**
     * Gate for `setMessage`: false until the page is first shown, so validation messages raised
     * while the page is built are dropped, not queued.
     */
    private boolean isOKToShowMessage;

    /* Local load rule wigits and bindings */
    private Button fLocalLocationTypeButton;
    /**
     * Radio button for the repository option; its selection is read when the remote widgets are
     * created and in `isPageComplete`.
     */
    private Button fRemoteLocationTypeButton;
    /**
     * Observes the local text field. The browse button writes through this value so the chosen
     * file flows through the same binding, validator and converter as typed text.
     */
    private ISWTObservableValue fLocalPathValue;
    /**
     * Its text is validated directly in `isPageComplete`, separately from the binding status.
     */
    private Text fLocalLoadRuleTextField;
    private Button fLocalBrowseButton;
    /**
     * Kept in a field so `dispose` can remove it from the input's validation status.
     */
    private IChangeListener fLocalLoadRuleStatusListener;

    /* Remote load rule wigits and bindings  */
    private Text fRemoteLoadRuleTextField;
    /**
     * Enabled only while the remote radio button is selected; opens the repository file picker.
     */
    private Button fRemoteBrowseButton;
    /**
     * Joins the component name and each ancestor name when the remote display path is built in the
     * background job.
     */
    public static final String REMOTE_PATH_SEPARATOR = "/"; //$NON-NLS-1$

    /* Copy file area wigits and bindings */
    private IChangeListener fCopyFileAreaStatusListener;

    /**
     * Constructs a new load rule wizard page.
     * 
     * @param loadWizardInput load wizard model
     */
    public LoadRulePage(LoadWizardInput loadWizardInput) {
        // The page name is the class name, and no image descriptor is passed.
        super(LoadRulePage.class.getName(), Messages.LoadRulePage_PageTitle, null);
        setDescription(Messages.LoadRulePage_PageDescription);
        // `createBody` and every listener read this model, so it must be set before the page's
        // controls are created.
        fInput = loadWizardInput;
    }

    /**
     * Builds the page top to bottom. Each radio button is made before the widget group that reads
     * its selection, and the binding context is made before any binding is created.
     */
    @Override
    protected void createBody(Composite composite) {
        // One factory context is shared by all creation methods so every widget comes from the
        // same toolkit.
        WidgetFactoryContext widgetFactoryContext = WidgetFactoryContext.forWizardPage(this);

        // The page grid has three columns: radio buttons span two, and groups and the expander
        // span all three.
        GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).numColumns(3).generateLayout(composite);

        Dialog.applyDialogFont(composite);

        // Must exist before `createLocalLoadRuleWidgets` and `createAdvancedOptionsExpander`,
        // which both bind into it.
        fDataBindingContext = new DataBindingContext();

        // Toolkit used here only for the two radio buttons.
        WidgetToolkit toolkit = widgetFactoryContext.getToolkit();

        // Restore the previously chosen load rule location type
        int loadRuleLocationType = fInput.sanitizeLoadRuleLocationType(fInput.getLoadRuleLocationType());
        // Writes the sanitized value back so the model never keeps an out-of-range type. Value 1
        // means local and 2 means remote, as the two selection checks below show.
        fInput.setLoadRuleLocationType(loadRuleLocationType);

        // Button to use a load rule file from the local file system
        String buttonText = Messages.LoadRulePage_LocalTypeButtonLabel;
        // SWT radio buttons in the same parent form one exclusive group, so selecting one
        // deselects the other.
        fLocalLocationTypeButton = toolkit.createButton(composite, buttonText, SWT.RADIO);
        fLocalLocationTypeButton.addSelectionListener(getLocalTypeButtonListener());
        fLocalLocationTypeButton.setSelection(loadRuleLocationType == 1);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(fLocalLocationTypeButton);

        // Created after the local radio button because it reads that button's selection and
        // attaches a second selection listener to it.
        createLocalLoadRuleWidgets(composite, widgetFactoryContext);

        // Button to use a load rule file stored in the repository
        buttonText = Messages.LoadRulePage_RemoteTypeButtonLabel;
        fRemoteLocationTypeButton = toolkit.createButton(composite, buttonText, SWT.RADIO);
        fRemoteLocationTypeButton.addSelectionListener(getRemoteTypeButtonListener());
        fRemoteLocationTypeButton.setSelection(loadRuleLocationType == 2);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(fRemoteLocationTypeButton);

        // default to the local load rule when neither option is selected
        if (!fLocalLocationTypeButton.getSelection() && !fRemoteLocationTypeButton.getSelection()) {
            // Setting the selection in code sends no selection event, so the model is updated by
            // hand on the next line to match.
            fLocalLocationTypeButton.setSelection(true);
            fInput.setLoadRuleLocationType(1);
        }

        // Created after the fallback above so the remote field and button take their enabled state
        // from the final radio selection.
        createRemoteLoadRuleWidgets(composite, widgetFactoryContext);

        // The copy file area lives inside a collapsed expander; its binding status also joins the
        // combined status.
        createAdvancedOptionsExpander(composite, widgetFactoryContext);

        // Shows the combined status as the page message, which the `setMessage` override holds
        // back until the page is visible.
        DatabindingUtil.bindMessage(this, fCombinedValidationStatus);

        // Lets `propertyChange` refresh the wizard buttons when a load rule property changes;
        // removed in `dispose`.
        fInput.addPropertyChangeListener(this);

        // Registers context help for the whole body under the id returned by `getHelpId`.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, getHelpId());
    }

    //------------------------- Selection Listeners -----------------------------

    /**
     * Returns a selection listener for the local load rule type button
     * 
     * @return the selection adapter for the local type button
     */
    private SelectionAdapter getLocalTypeButtonListener() {
        // Toggles which set of fields can be edited when the local radio button is chosen.
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends selection events to the radio button being deselected as well, so only
                // the button that became selected acts.
                if (((Button) e.widget).getSelection()) {
                    fInput.setLoadRuleLocationType(1);
                    // Enables the local path controls and disables the remote ones so only the
                    // active option can be edited.
                    fLocalLoadRuleTextField.setEnabled(true);
                    fLocalBrowseButton.setEnabled(true);
                    fRemoteLoadRuleTextField.setEnabled(false);
                    fRemoteBrowseButton.setEnabled(false);
                }
            }
        };
    }

    /**
     * Returns a selection listener for the remote load rule type button
     * 
     * @return the selection adapter for the remote type button
     */
    private SelectionAdapter getRemoteTypeButtonListener() {
        // Mirror of the local listener for the remote radio button.
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Same check as the local listener: the event also reaches the button being
                // deselected.
                if (((Button) e.widget).getSelection()) {
                    // Stores type 2 (remote) in the model, then swaps which controls are enabled.
                    fInput.setLoadRuleLocationType(2);
                    fLocalLoadRuleTextField.setEnabled(false);
                    fLocalBrowseButton.setEnabled(false);
                    fRemoteLoadRuleTextField.setEnabled(true);
                    fRemoteBrowseButton.setEnabled(true);
                }
            }
        };
    }

    //------------------------- Local load rule methods -----------------------------

    /**
     * Creates the box for local load rules
     * 
     * @param composite to add the new box to
     * @param widgetFactoryContext for the wizard page
     */
    private void createLocalLoadRuleWidgets(Composite composite, WidgetFactoryContext widgetFactoryContext) {
        // Builds a group holding a wrapped description, a path label, the path text field and a
        // browse button, in that order on a three-column grid.
        WidgetToolkit toolkit = widgetFactoryContext.getToolkit();

        /* create text and browse controls */
        Group localLoadRuleGroup = new Group(composite, SWT.NONE);
        // Group title text comes from the messages bundle.
        localLoadRuleGroup.setText(Messages.LoadRulePage_LocalLoadRuleGroupLabel);
        // Inner grid of three columns: label, text field and browse button.
        GridLayoutFactory.fillDefaults().margins(5, 5).numColumns(3).generateLayout(localLoadRuleGroup);
        // The group spans all three columns of the page grid.
        GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(localLoadRuleGroup);

        // Description text is placed first and spans all three columns so it wraps across the
        // group.
        String text = Messages.LoadRulePage_LocalLoadRuleGroupDescription;
        // `SWT.WRAP` lets the long description break onto several lines.
        Label localLoadRuleLabel = toolkit.createLabel(localLoadRuleGroup, text, SWT.WRAP);
        GridDataFactory.defaultsFor(localLoadRuleLabel).grab(true, false).align(SWT.FILL, SWT.FILL).span(3, 1).applyTo(localLoadRuleLabel);

        // Label placed in the first column, before the text field.
        text = Messages.LoadRulePage_LocalLoadRulePathLabel;
        // Label for the path text field.
        Label label = toolkit.createLabel(localLoadRuleGroup, text);
        // Does not grab extra space, so the text field gets the spare width.
        GridDataFactory.defaultsFor(label).grab(false, false).align(SWT.FILL, SWT.CENTER).applyTo(label);

        // Editable text field for typing a local file path.
        fLocalLoadRuleTextField = new Text(localLoadRuleGroup, SWT.BORDER);
        // Starts enabled only if the local radio button is already selected.
        fLocalLoadRuleTextField.setEnabled(fLocalLocationTypeButton.getSelection());
        // Takes the spare horizontal width between label and button.
        GridDataFactory.defaultsFor(fLocalLoadRuleTextField).grab(true, false).align(SWT.FILL, SWT.CENTER).span(1, 1).applyTo(fLocalLoadRuleTextField);

        // Reads the stored path before binding. The settings key is the same key the model
        // property is observed under.
        String sandboxPathString = fInput.getSettings().get("com.ibm.team.filesystem.ide.ui.LocalLoadRuleLocationProperty"); //$NON-NLS-1$
        // Binding copies the model value into the text field, so the field may hold a stored path
        // from here on.
        bindLocalLoadRulePathFieldToModel(fLocalLoadRuleTextField);
        // Clears a stored path that fails validation, such as a file that no longer exists.
        // `validateLocalLoadRulePath` returns OK when the local option is not selected, so
        // clearing only happens for the local option.
        if (sandboxPathString != null && validateLocalLoadRulePath(sandboxPathString).getSeverity() == IStatus.ERROR) {
            // Clearing the text also runs the binding, so the empty value is validated and shown.
            fLocalLoadRuleTextField.setText(""); //$NON-NLS-1$
            // Also clears the stored setting so the bad path is not offered again.
            fInput.getSettings().put("com.ibm.team.filesystem.ide.ui.LocalLoadRuleLocationProperty", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Browse button opens a local file dialog.
        fLocalBrowseButton = toolkit.createButton(localLoadRuleGroup, Messages.LoadRulePage_LocalLoadRuleBrowseButtonLabel, SWT.PUSH);
        // Starts enabled only if the local radio button is already selected.
        fLocalBrowseButton.setEnabled(fLocalLocationTypeButton.getSelection());
        fLocalBrowseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The dialog opens at the current field value. A cancelled dialog returns null and
                // leaves the field unchanged.
                FileDialog dialog = new FileDialog(fLocalBrowseButton.getShell());
                // Starts the dialog from the current field value.
                dialog.setFilterPath((String) fLocalPathValue.getValue());
                // Blocks until the user picks a file or cancels.
                String file = dialog.open();
                // Null means the dialog was cancelled, so the field is left unchanged.
                if (file != null) {
                    // Setting the observable updates the text, which fires Modify and pushes the
                    // path through the binding into the model.
                    fLocalPathValue.setValue(file);
                }
            }
        });
        // The browse button keeps its natural size in the third column.
        fLocalBrowseButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));

    }

    /**
     * Binds the text box to the model injected in the wizard
     * 
     * @param loadPathField to be bound to the model
     */
    private void bindLocalLoadRulePathFieldToModel(Text loadPathField) {
        // Observes the field on `SWT.Modify`, so each keystroke updates the model and re-runs
        // validation.
        fLocalPathValue = SWTObservables.observeText(loadPathField, SWT.Modify);
        // Observes the model's `localLoadRuleLocation` property; the second argument is the
        // property change key the model fires.
        IObservableValue fLocalPathModelValue = JFaceObservables.observeProperty(fInput, "localLoadRuleLocation", //$NON-NLS-1$
                "com.ibm.team.filesystem.ide.ui.LocalLoadRuleLocationProperty"); //$NON-NLS-1$

        // Strategy for values flowing from the text field into the model.
        UpdateValueStrategy targetToModelUpdateStrategy = new UpdateValueStrategy();
        // The after-get validator sees the raw string before conversion, so a failing path never
        // reaches the converter or the model.
        targetToModelUpdateStrategy.setAfterGetValidator(getLocalLoadRuleFileValidator());
        // Converts the validated string into the model's path type.
        targetToModelUpdateStrategy.setConverter(new StringToPathLocationConverter());

        // Strategy for values flowing from the model back into the text field.
        UpdateValueStrategy modelToTargetUpdateStrategy = new UpdateValueStrategy();
        // Converts the model's path value back into text for the field.
        modelToTargetUpdateStrategy.setConverter(new PathLocationToStringConverter());

        // Final so the radio button listener below can force it to re-validate.
        final Binding localLoadRuleBinding = fDataBindingContext.bindValue(fLocalPathValue, fLocalPathModelValue, targetToModelUpdateStrategy,
                modelToTargetUpdateStrategy);
        // This binding's status observable, reporting the validator's result.
        IObservableValue localLoadRuleObservableValue = localLoadRuleBinding.getValidationStatus();
        // Adding it to the combined status lets a bad local path appear as the page message.
        fCombinedValidationStatus.addStatus(localLoadRuleObservableValue);

        /*
         * Resizes the wizard when the validation status turns into an error
         */
        fLocalLoadRuleStatusListener = new IChangeListener() {
            // Runs on every change of the input's validation status.
            public void handleChange(ChangeEvent event) {
                // The input's status, which may differ from this binding's status.
                IStatus status = (IStatus) fInput.getValidationStatus().getValue();
                // Only an error status triggers the resize; other severities leave the size alone.
                if (status.getSeverity() == IStatus.ERROR) {
                    // Only containers that implement `IWizardContainer2` can resize.
                    IWizardContainer container = getContainer();
                    if (container instanceof IWizardContainer2) {
                        ((IWizardContainer2) container).updateSize();
                    }
                }
            }
        };

        /*
         * This listener forces validation on the local load rule location path when the radio button 
         * is clicked.
         */
        fLocalLocationTypeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The validator returns OK whenever the local option is not selected, so without
                // this the binding would keep that stale OK after switching back to local.
                localLoadRuleBinding.validateTargetToModel();
            }
        });

        // Registered on the input, so `dispose` must remove it.
        fInput.getValidationStatus().addChangeListener(fLocalLoadRuleStatusListener);
    }

    /**
     * @return validator for local load rule path
     */
    private IValidator getLocalLoadRuleFileValidator() {
        // Runs the base `PathValidator` check first and adds the file checks only if that passes.
        return new PathValidator() {
            // Called by the binding with the raw text-field string, before conversion.
            @Override
            public IStatus validate(Object value) {
                // While the remote option is selected the local path always passes, so the
                // disabled field cannot block the page.
                if (fLocalLocationTypeButton.getSelection()) {
                    // Base path check first; its failure is returned unchanged.
                    IStatus status = super.validate(value);
                    // Any non-OK status from the base check is returned before the disk is
                    // touched.
                    if (!status.isOK()) {
                        return status;
                    }
                    //Check that the value is an existing file
                    return validateLocalLoadRulePath((String) value);
                }
                // OK while the remote option is selected.
                return Status.OK_STATUS;
            }
        };
    }

    /**
     * Validates a local load rule path
     * 
     * @param loadRulePath to be validated
     * @return status of validation
     */
    private IStatus validateLocalLoadRulePath(String loadRulePath) {
        // Returns OK for any input when the local option is not selected. Otherwise it checks in
        // order: empty, missing, then not a regular file.
        if (fLocalLocationTypeButton.getSelection()) {
            // Null or "" gives the not-specified error; the disk is not touched.
            if (loadRulePath == null || loadRulePath.length() == 0) {
                return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LoadRulePage_LocalLoadRuleNotSpecifiedError);
            } else {
                // The path is checked on disk each time, so a file deleted later is caught by the
                // next check.
                File file = new File(loadRulePath);
                // A path that does not exist gives the does-not-exist error.
                if (!file.exists()) {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LoadRulePage_LocalLoadRuleDoesNotExistError);
                } else if (!file.isFile()) {
                    // Not-a-file error for an existing directory.
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LoadRulePage_LocalLoadRuleNotAFileError);
                }
            }
        }
        // Reached for a path naming an existing regular file, or when the local option is not
        // selected.
        return Status.OK_STATUS;
    }

    //------------------------- Remote Load Rule methods -----------------------------

    /**
     * Creates the box for remote load rules
     * 
     * @param composite to add the new box to
     * @param widgetFactoryContext for the wizard page
     */
    private void createRemoteLoadRuleWidgets(Composite composite, WidgetFactoryContext widgetFactoryContext) {
        // Builds a group with a description naming the workspace, a read-only path field and a
        // browse button that opens the repository picker.
        WidgetToolkit toolkit = widgetFactoryContext.getToolkit();

        // Same three-column group layout as the local group.
        Group remoteLoadRuleGroup = new Group(composite, SWT.NONE);
        // Group title text comes from the messages bundle.
        remoteLoadRuleGroup.setText(Messages.LoadRulePage_RemoteLoadRuleGroupLabel);
        // Inner grid of three columns: label, text field and browse button.
        GridLayoutFactory.fillDefaults().margins(5, 5).numColumns(3).generateLayout(remoteLoadRuleGroup);
        // The group spans all three columns of the page grid.
        GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(remoteLoadRuleGroup);
        // The name shown falls back to an unknown-workspace label; the workspace wrapper is
        // preferred over the connection.
        String workspaceName = Messages.LoadRulePage_UnknownWorkspace;
        if (fInput.getWorkspaceWrapper() != null) {
            // The wrapper's workspace name takes priority.
            workspaceName = fInput.getWorkspaceWrapper().getWorkspace().getName();
        } else if (fInput.getWorkspaceConnection() != null) {
            // Used only when there is no wrapper.
            workspaceName = fInput.getWorkspaceConnection().getName();
        }

        // `NLS.bind` puts the workspace name into the first placeholder of the description.
        String text = NLS.bind(Messages.LoadRulePage_RemoteLoadRuleGroupDescription, workspaceName);
        // Wrapped description spanning all three columns.
        Label remoteLoadRuleLabel = toolkit.createLabel(remoteLoadRuleGroup, text, SWT.WRAP);
        GridDataFactory.defaultsFor(remoteLoadRuleLabel).grab(true, false).align(SWT.FILL, SWT.FILL).span(3, 1).applyTo(remoteLoadRuleLabel);

        // Label placed in the first column, before the path field.
        text = Messages.LoadRulePage_RemoteLoadRuleLabel;
        // Label for the read-only path field.
        Label label = toolkit.createLabel(remoteLoadRuleGroup, text);
        // Does not grab extra space, so the path field gets the spare width.
        GridDataFactory.defaultsFor(label).grab(false, false).align(SWT.FILL, SWT.CENTER).applyTo(label);

        // Shows the display path of the chosen remote rule.
        fRemoteLoadRuleTextField = new Text(remoteLoadRuleGroup, SWT.BORDER);
        // Starts enabled only if the remote radio button is selected.
        fRemoteLoadRuleTextField.setEnabled(fRemoteLocationTypeButton.getSelection());
        // Read-only: only the picker or the background job sets its text. An empty text is what
        // `isPageComplete` treats as no remote rule.
        fRemoteLoadRuleTextField.setEditable(false);
        // Rule already stored in the model, if any.
        RemoteLoadRuleWrapper remoteLoadRule = getRemoteLoadRule();
        // Starts resolving the display path of a previously stored remote rule; the field stays
        // empty until the job posts its result.
        createJobToCalculateRemoteLoadRuleString(remoteLoadRule.getLoadRuleFiles());
        // Takes the spare horizontal width between label and button.
        GridDataFactory.defaultsFor(fRemoteLoadRuleTextField).grab(true, false).align(SWT.FILL, SWT.CENTER).span(1, 1).applyTo(fRemoteLoadRuleTextField);

        // Push button that opens the repository file picker.
        fRemoteBrowseButton = toolkit.createButton(remoteLoadRuleGroup, Messages.LoadRulePage_RemoteLoadRuleBrowseButtonLabel, SWT.PUSH);
        // Starts enabled only if the remote radio button is selected.
        fRemoteBrowseButton.setEnabled(fRemoteLocationTypeButton.getSelection());
        fRemoteBrowseButton.addSelectionListener(new SelectionAdapter() {
            // Opens the picker, keeps the first picked file and updates model and display if the
            // choice changed.
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Reads the current rule through the synchronized accessor.
                RemoteLoadRuleWrapper remoteLoadRules = getRemoteLoadRule();
                // Map passed to the picker as its starting selection.
                Map<IComponentHandle, IFileItemHandle> initialSelection;
                if (remoteLoadRules != null) {
                    // The current rule becomes the picker's starting selection.
                    initialSelection = remoteLoadRules.getLoadRuleFiles();
                } else {
                    // An empty map means the picker opens with nothing selected.
                    initialSelection = Collections.emptyMap();
                }
                // Captured before the dialog opens so the new choice can be compared with what was
                // stored.
                Map<IComponentHandle, IFileItemHandle> previousLoadRule = remoteLoadRules.getLoadRuleFiles();
                // Blocks until the picker closes; the result is checked for null below.
                RepositoryFilesPickerOutput pickerOutput = openRemoteLoadRuleSelectionDialog(initialSelection);
                // A cancelled or empty pick changes nothing. If several items come back, only the
                // first is used.
                if (pickerOutput != null && pickerOutput.getItemIds() != null && pickerOutput.getItemIds().size() > 0) {
                    // Only the first picked item is considered.
                    SiloedItemId<IVersionable> siloedItem = pickerOutput.getItemIds().iterator().next();
                    // Items that are not files, such as folders, are ignored.
                    if (siloedItem.toHandle() instanceof IFileItemHandle) {
                        // The new rule always holds exactly one component-to-file entry.
                        Map<IComponentHandle, IFileItemHandle> selectedRemoteLoadRule = new HashMap<IComponentHandle, IFileItemHandle>(1);
                        // Component that holds the picked file.
                        IComponentHandle componentHandle = siloedItem.getComponentHandle();
                        // Handle of the picked file.
                        IFileItemHandle fileItemHandle = (IFileItemHandle) siloedItem.toHandle();
                        // Builds the single-entry map that becomes the new rule.
                        selectedRemoteLoadRule.put(componentHandle, fileItemHandle);

                        // Choosing the same component and file again leaves model and text
                        // untouched.
                        if (!isSameRemoteLoadRule(selectedRemoteLoadRule, previousLoadRule)) {
                            // The model is updated before the display text, so completeness checks
                            // see the new rule.
                            setRemoteLoadRule(new RemoteLoadRuleWrapper(selectedRemoteLoadRule));
                            // May be null; then the display path is resolved in the background
                            // instead.
                            IComponent owningComponent = pickerOutput.getOwningComponent(siloedItem);
                            // Path of the picked file, also possibly null.
                            VersionablePath path = pickerOutput.getFilePath(siloedItem);
                            // When the picker already knows the component and path, the display
                            // text is built at once as component name, "/", then the portable
                            // path.
                            if (owningComponent != null && path != null) {
                                // Component name, a slash, then the portable form of the file
                                // path.
                                String fullPath = owningComponent.getName() + "/" + path.toPath().toPortableString(); //$NON-NLS-1$
                                // Sets the display text right away; no background job is needed.
                                fRemoteLoadRuleTextField.setText(fullPath);
                                // Remote completeness depends on this text being non-empty, so the
                                // page state is recomputed after setting it.
                                setPageComplete(isPageComplete());
                            } else {
                                // Otherwise the path is resolved from the repository, as for a
                                // stored rule.
                                createJobToCalculateRemoteLoadRuleString(selectedRemoteLoadRule);
                            }
                        }
                    }
                }
            }
        });

        // The browse button keeps its natural size in the third column.
        fRemoteBrowseButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));

    }

    /**
     * Compares two remote load rules
     * 
     * @param newSelection
     * @param previousLoadRule
     * @return false if the load rules changed
     */
    private boolean isSameRemoteLoadRule(Map<IComponentHandle, IFileItemHandle> newSelection, Map<IComponentHandle, IFileItemHandle> previousLoadRule) {
        // Starts true; any mismatch below sets false, and nothing sets it back.
        boolean isSame = true;

        // One map null and the other not means different.
        if ((newSelection == null && previousLoadRule != null) || (newSelection != null && previousLoadRule == null)) {
            isSame = false;
        }

        // Only when both maps exist and are the same size are entries compared, and then only the
        // first entry of each. Two null maps reach the else branch and count as different; two
        // empty maps count as the same.
        if ((newSelection != null && previousLoadRule != null) && (newSelection.size() == previousLoadRule.size())) {
            // Two empty maps skip the entry comparison and stay equal.
            if (newSelection.size() > 0 && previousLoadRule.size() > 0) {
                // First entry only; each map built by the browse button holds a single entry.
                IComponentHandle newComponent = newSelection.entrySet().iterator().next().getKey();
                // First component of the stored rule.
                IComponentHandle oldComponent = previousLoadRule.entrySet().iterator().next().getKey();

                // First file of the new selection.
                IFileItemHandle newFile = newSelection.entrySet().iterator().next().getValue();
                // First file of the stored rule.
                IFileItemHandle oldFile = previousLoadRule.entrySet().iterator().next().getValue();

                // Compares item ids only, so differing handle objects for the same component and
                // file still count as the same.
                if (!newComponent.sameItemId(oldComponent) || !newFile.sameItemId(oldFile)) {
                    // A different component or a different file means the rule changed.
                    isSame = false;
                }
            }
        } else {
            // Maps of different sizes, or two null maps, count as different.
            isSame = false;
        }
        // False means the caller should store the new selection.
        return isSame;
    }

    /**
     * Create a job that calculates the displayed path of the remote load rule
     * @param loadRuleFiles the remote load rule file by component
     */
    private void createJobToCalculateRemoteLoadRuleString(final Map<IComponentHandle, IFileItemHandle> loadRuleFiles) {
        // Uses only the first entry. A null or empty map just clears the field without touching
        // the model.
        if (loadRuleFiles != null && loadRuleFiles.size() > 0) {
            // Component of the first entry.
            final IComponentHandle componentHandle = loadRuleFiles.entrySet().iterator().next().getKey();
            // File of the first entry.
            final IFileItemHandle fileItemHandle = loadRuleFiles.entrySet().iterator().next().getValue();
            // With both handles present the path is resolved in a job; otherwise the rule is
            // cleared in the model.
            if (componentHandle != null && fileItemHandle != null) {
                // The job runner queues the lookup so the repository calls run off the UI thread.
                JobRunner operationRunner = new JobRunner(false);
                // Queued under a job name from the messages bundle.
                operationRunner.enqueue(Messages.LoadRulePage_CalculateRemoteLoadRuleStringJobName, new RepositoryOperation() {
                    // Runs off the UI thread; results reach the UI only through the two handler
                    // methods.
                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
                        // 100 units of work: 40 to fetch the component, 20 to get a connection if
                        // needed, and 40 to locate ancestors.
                        SubMonitor progress = SubMonitor.convert(monitor, 100);
                        // Stays null if the fetch returns nothing.
                        IComponent component = null;
                        // Every failure inside is routed to the error handler.
                        try {
                            // The full component is fetched only for its name, which starts the
                            // display path.
                            component = (IComponent) fInput.getRepository().itemManager().fetchCompleteItem(componentHandle, 0, progress.newChild(40));
                            // A null component is handled as a fetch failure.
                            if (component != null) {
                                // While the page will display in the absence of a connection, the connection is required for running this job
                                IWorkspaceConnection connection = fInput.getWorkspaceConnection();
                                if (connection == null) {
                                    // Opens a connection from the workspace wrapper when the input
                                    // has none.
                                    connection = fInput.getWorkspaceWrapper().getWorkspaceConnection(progress.newChild(20));
                                }
                                // Asks for the ancestor chain of the one file in this component's
                                // configuration.
                                List<IAncestorReport> ancestorReports = connection.configuration(componentHandle).locateAncestors(
                                        Collections.<IVersionableHandle> singletonList(fileItemHandle), progress.newChild(40));
                                // One handle was asked for, so the single report sits at index 0.
                                IAncestorReport report = ancestorReports.get(0);
                                // An empty chain is treated as a failure, and the field and rule
                                // are cleared.
                                if (report != null && !report.getNameItemPairs().isEmpty()) {
                                    // One slot for each name-item pair after the first.
                                    String[] repositoryPath = new String[report.getNameItemPairs().size() - 1];
                                    // Walks the chain in the order the report gives it.
                                    Iterator<INameItemPair> i = report.getNameItemPairs().iterator();
                                    i.next(); // skip the first element
                                    // Next free slot in the array.
                                    int j = 0;
                                    // Copies the name of each remaining pair in order.
                                    while (i.hasNext()) {
                                        // Next pair in the chain.
                                        INameItemPair pair = i.next();
                                        // Name of this ancestor or of the file itself.
                                        repositoryPath[j] = pair.getName();
                                        // Advances to the next slot.
                                        j++;
                                    }
                                    // Example: component "Comp" with remaining names "dir" and
                                    // "rules" gives "Comp/dir/rules".
                                    StringBuilder fullPath = new StringBuilder(component.getName());
                                    // Appends each name after a separator.
                                    for (int k = 0; k < repositoryPath.length; k++) {
                                        // Separator before each name, never after the last one.
                                        fullPath.append(REMOTE_PATH_SEPARATOR);
                                        // Appends the next name.
                                        fullPath.append(repositoryPath[k]);
                                    }
                                    // Posted to the UI thread because SWT widgets may only be
                                    // touched there.
                                    handleUpdateRemoteLoadRuleText(fullPath.toString());
                                } else {
                                    // Locate ancestor operation failed to retrieve an absolute path for the remote loadrule
                                    handleErrorFetchingRemoteLoadRule();
                                }
                            } else {
                                // The component fetch returned null.
                                handleErrorFetchingRemoteLoadRule();
                            }

                        } catch (Exception e) {
                            // Catches every exception, including repository ones, so the `throws`
                            // clause never sees a failure from this block; the rule and text are
                            // reset instead.
                            handleErrorFetchingRemoteLoadRule();
                        }
                    }

                });
            } else {
                // A null component or file handle: the field is cleared and the rule replaced by
                // an empty map at once, on the calling thread.
                fRemoteLoadRuleTextField.setText("");
                // The empty map replaces an incomplete rule in the model.
                setRemoteLoadRule(new RemoteLoadRuleWrapper(new HashMap<IComponentHandle, IFileItemHandle>()));
            }
        } else {
            // Empty or null map: only the text is cleared, and the model is left as it was.
            fRemoteLoadRuleTextField.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * This method updates the loadrule text box if the remote load rule is valid
     * 
     * @param displayText to be displayed
     */
    private void handleUpdateRemoteLoadRuleText(final String displayText) {
        // `asyncExec` runs on the UI thread. The disposed check covers a page closed before the
        // job finished.
        Display.getDefault().asyncExec(new Runnable() {
            // Runs later on the UI thread.
            public void run() {
                // The page may have been closed while the job ran.
                if (!fRemoteLoadRuleTextField.isDisposed()) {
                    // Shows the resolved remote path.
                    fRemoteLoadRuleTextField.setText(displayText);
                    // A non-empty text now makes the remote option complete, so the page state is
                    // recomputed.
                    setPageComplete(isPageComplete());
                }
            }
        });
    }

    /**
     * If we fail to fetch the remote loadrule this method should be run to reset
     * the state
     */
    private void handleErrorFetchingRemoteLoadRule() {
        // Resets on the UI thread: empty rule in the model, empty text, recomputed page state.
        Display.getDefault().asyncExec(new Runnable() {
            // Runs later on the UI thread.
            public void run() {
                // The model is reset even if the page is already disposed; only the widget updates
                // are skipped.
                setRemoteLoadRule(new RemoteLoadRuleWrapper(new HashMap<IComponentHandle, IFileItemHandle>()));
                // Widgets are only touched if they still exist.
                if (!fRemoteLoadRuleTextField.isDisposed()) {
                    // An empty field marks the remote option incomplete.
                    fRemoteLoadRuleTextField.setText(""); //$NON-NLS-1$
                    // Recomputed so Next and Finish reflect the cleared rule.
                    setPageComplete(isPageComplete());
                }
            }
        });
    }

    /**
     * Open a file selection dialog to select the remote load rule
     * 
     * @param initialSelection 
     * @return RepositoryFilesPickerOutput containing the file selected.
     */
    protected RepositoryFilesPickerOutput openRemoteLoadRuleSelectionDialog(Map<IComponentHandle, IFileItemHandle> initialSelection) {
        // Uses the wrapper's repository and workspace only when there is no connection; otherwise
        // the connection supplies both.
        if (fInput.getWorkspaceConnection() == null && fInput.getWorkspaceWrapper() != null) {
            // Picker built on the wrapper's workspace.
            return FileSelectionDialog.pickFile(fRemoteBrowseButton.getShell(), // parentShell
                    fInput.getRepository(), // repository
                    fInput.getWorkspaceWrapper().getWorkspace(), // workspace
                    Messages.LoadRulePage_RemoteLoadRuleSelectionDialogDescription,
                    initialSelection, // initialSelection
                    false);
        }
        // Picker built on the connection's repository and resolved workspace.
        return FileSelectionDialog.pickFile(fRemoteBrowseButton.getShell(), // parentShell
                fInput.getWorkspaceConnection().teamRepository(), // repository
                fInput.getWorkspaceConnection().getResolvedWorkspace(), // workspace
                Messages.LoadRulePage_RemoteLoadRuleSelectionDialogDescription,
                initialSelection, // initialSelection
                false);
    }

    /** Synchronized methods to keep the model and UI consistent. These methods simply
     * alias the model so that we ensure that no UI elements are left without data */
    private synchronized void setRemoteLoadRule(RemoteLoadRuleWrapper remoteLoadRuleMap) {
        // Lock is the page instance, shared with `getRemoteLoadRule`.
        fInput.setRemoteLoadRule(remoteLoadRuleMap);
    }

    /**
     * Same page-instance lock as the setter.
     */
    private synchronized RemoteLoadRuleWrapper getRemoteLoadRule() {
        // Returns the model's current rule.
        return fInput.getRemoteLoadRule();
    }

    //------------------------- Advanced options methods -----------------------------

    /**
     * Expander for advanced options
     * 
     * @param parent composite to add the box to
     * @param widgetFactoryContext for wizard page
     */
    private void createAdvancedOptionsExpander(final Composite parent, WidgetFactoryContext widgetFactoryContext) {
        // Builds a collapsed expander whose client area holds the copy file area controls.
        WidgetToolkit toolkit = widgetFactoryContext.getToolkit();
        // `TWISTIE` draws the expand toggle, and `CLIENT_INDENT` indents the client under the
        // title.
        ExpandableComposite advancedOptions = toolkit.createExpandableComposite(parent, ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
        // Expander label text comes from the messages bundle.
        advancedOptions.setText(Messages.LoadRulePage_AdvancedOptionsExpanderLabel);
        // The expander spans all three page columns.
        GridDataFactory.defaultsFor(advancedOptions).grab(true, false).align(SWT.FILL, SWT.FILL).span(3, 1).applyTo(advancedOptions);
        // Expanding or collapsing changes the page's needed height.
        advancedOptions.addExpansionListener(new ExpansionAdapter() {
            // Fires when the user expands or collapses the section.
            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                // Lays out the parent again, then asks a resizable container to fit the new size.
                parent.layout();
                // Only `IWizardContainer2` containers can resize.
                IWizardContainer container = getContainer();
                if (container instanceof IWizardContainer2) {
                    ((IWizardContainer2) container).updateSize();
                }
            }
        });
        // Starts collapsed.
        advancedOptions.setExpanded(false);

        // Client area whose children are created below.
        Composite composite = new Composite(advancedOptions, SWT.NONE);
        // Makes the composite the expander's content.
        advancedOptions.setClient(composite);
        // The client fills the expander.
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Children are created before the grid layout is applied on the next line.
        createCopyFileAreaPart(composite, widgetFactoryContext);

        // Three-column layout for the combo's controls.
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(composite);
    }

    //------------------------- CopyFileArea methods -----------------------------

    /**
     * Creates the copy file area box in the page
     * 
     * @param parent composite to add the box to
     * @param widgetFactoryContext for wizard page
     */
    private void createCopyFileAreaPart(Composite parent, WidgetFactoryContext widgetFactoryContext) {
        // The combo builds its own controls in the given parent.
        CopyFileAreaCombo copyFileAreaCombo;
        // The description label text comes from the messages bundle.
        copyFileAreaCombo = new CopyFileAreaCombo(parent, widgetFactoryContext, Messages.LoadRulePage_CopyFileAreaDescription);
        // Binds the new combo into the shared context and the combined status.
        bindCopyFileAreaCombo(copyFileAreaCombo);
    }

    /**
     * Binds CopyFileAreaCombo to the model.
     * 
     * @param copyFileAreaCombo to be bound to the model
     */
    private void bindCopyFileAreaCombo(CopyFileAreaCombo copyFileAreaCombo) {
        // Validation status observable returned by the combo's binding.
        IObservableValue copyFileAreaObservable;
        // Binds the combo into the shared context and returns its validation status, which joins
        // the combined page message.
        copyFileAreaObservable = copyFileAreaCombo.connectLoadInput(fInput, fDataBindingContext);
        // Joins the local path status in the page message.
        fCombinedValidationStatus.addStatus(copyFileAreaObservable);
        /*
         * Resizes the wizard when the validation status turns into an error
         */
        fCopyFileAreaStatusListener = new IChangeListener() {
            // Same resize-on-error behaviour as the local rule listener, kept in its own field so
            // `dispose` removes it.
            public void handleChange(ChangeEvent event) {
                // The input's overall status, as in the local listener.
                IStatus status = (IStatus) fInput.getValidationStatus().getValue();
                // Only an error status triggers the resize.
                if (status.getSeverity() == IStatus.ERROR) {
                    // Only `IWizardContainer2` containers can resize.
                    IWizardContainer container = getContainer();
                    if (container instanceof IWizardContainer2) {
                        ((IWizardContainer2) container).updateSize();
                    }
                }
            }
        };

        // Registered on the input's validation status; `dispose` removes it.
        fInput.getValidationStatus().addChangeListener(fCopyFileAreaStatusListener);
    }

    //---------------------------  Dialog boilerplate ---------------------------

    /**
     * Responsible for setting the page state after a property change
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Property key from the model's change event.
        String property = event.getProperty();
        // Reacts to the location type, local path, remote rule and sandbox path keys; any other
        // property is ignored.
        if (property.equals("com.ibm.team.filesystem.ide.ui.LoadRuleLocationTypeProperty") //$NON-NLS-1$
                || property.equals("com.ibm.team.filesystem.ide.ui.LocalLoadRuleLocationProperty") //$NON-NLS-1$
                || property.equals("com.ibm.team.filesystem.ide.ui.RemoteLoadRuleProperty") //$NON-NLS-1$
                || property.equals("com.ibm.team.filesystem.ide.ui.SandboxPathProperty")) { //$NON-NLS-1$
            // The container re-queries the page, which reaches `isPageComplete`, so Next and
            // Finish follow the new model state.
            getContainer().updateButtons();
        }
    }

    /**
     * Releases the bindings and detaches every listener this page added to the input.
     */
    @Override
    public void dispose() {
        // Base class clean-up runs first, then this page's own.
        super.dispose();
        // Disposes every binding made in the shared context, including the copy file area's.
        fDataBindingContext.dispose();
        // Each listener is null if its binding method never ran.
        if (fCopyFileAreaStatusListener != null) {
            // Stops the copy file area listener from calling into a disposed page.
            fInput.getValidationStatus().removeChangeListener(fCopyFileAreaStatusListener);
        }
        if (fLocalLoadRuleStatusListener != null) {
            // Stops the local rule listener from calling into a disposed page.
            fInput.getValidationStatus().removeChangeListener(fLocalLoadRuleStatusListener);
        }
        // Undoes the registration in `createBody`.
        fInput.removePropertyChangeListener(this);
    }

    /**
     * Help id used in `createBody` and `performHelp`.
     */
    @Override
    protected String getHelpId() {
        return "com.ibm.team.filesystem.ide.ui.wizard_load_loadrules"; //$NON-NLS-1$
    }

    /**
     * Shows the page's help topic on request.
     */
    @Override
    public void performHelp() {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(getHelpId());
    }

    /**
     * The base result is kept only when neither radio button is selected; otherwise completeness
     * depends on the chosen option.
     */
    @Override
    public boolean isPageComplete() {
        // Overwritten below whenever either radio button is selected.
        boolean isComplete = super.isPageComplete();
        if (fLocalLocationTypeButton.getSelection()) {
            // Re-checks the typed path on disk directly rather than reading the binding status. An
            // empty or missing file gives false.
            if (validateLocalLoadRulePath(fLocalLoadRuleTextField.getText()).getSeverity() == IStatus.ERROR) {
                isComplete = false;
            } else {
                // A valid file makes the page complete, whatever the base result was.
                isComplete = true;
            }
        } else if (fRemoteLocationTypeButton.getSelection()) {
            // A non-empty field means a remote path was resolved, since every failure path clears
            // the text.
            if (fRemoteLoadRuleTextField.getText().length() > 0) {
                // Remote rule resolved.
                isComplete = true;
            } else {
                // No remote rule, or its path is still being resolved.
                isComplete = false;
            }
        }

        // Final result after any override.
        return isComplete;
    }

    /**
     * Hides messages until the page has been shown once.
     */
    @Override
    public void setMessage(String newMessage, int newType) {
        // While false, messages are dropped, not saved for later.
        if (isOKToShowMessage) {
            // Passes the message on once the page has been shown.
            super.setMessage(newMessage, newType);
        }
    }

    /**
     * The first time the page is shown, messages start being shown.
     */
    @Override
    public void setVisible(boolean visible) {
        // Base class handles showing or hiding first.
        super.setVisible(visible);
        if (visible) {
            // Never reset to false, so hiding the page again does not hide messages.
            isOKToShowMessage = true;
        }
    }

}
