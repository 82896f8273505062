/*
 * Builds a wizard page where the user picks the path inside the sandbox that an item will be
 * loaded to. The constructor words the page description from the kind of item, and createBody
 * builds, in order, the copy file area combo, the local path row with its browse button, and, for
 * folders only, a collapsed advanced options section. Widgets are bound to the shared input
 * through one DataBindingContext, which dispose releases. The combo's connection status and the
 * input's own validation status are merged into one status that drives the page message. For
 * folders, an error in the input's status expands the advanced options.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.ide.ui.internal.util.JFaceObservables;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.internal.databinding.DatabindingUtil;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;

import java.io.File;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardContainer2;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/*
 * This wizard page allows the user to select folder to load an item into
 */
public class LoadAsWizardPage extends BaseWizardPage {

    /**
     * Shared model: the constructor, the bindings, the browse handler and the status listener all
     * read or write it.
     */
    private final LoadAsWizardInput input;
    /**
     * Merges the combo's connection status with the input's validation status; createBody binds it
     * to the page message.
     */
    private CombinedStatus validationStatus = new CombinedStatus();

    /**
     * Created at the start of createBody so every later binding can be registered in it; dispose
     * releases all of them together.
     */
    private DataBindingContext dataBindingContext;
    /**
     * Observes the path text field; the browse handler writes here so the binding also pushes the
     * value into the input.
     */
    private ISWTObservableValue localPathValue;
    /**
     * Stays null unless the item is a folder, which is why the status listener checks it before
     * use.
     */
    private ExpandableComposite advancedOptions;
    private IChangeListener statusListener;  // so I can remove it later

    /**
     * The component root case is checked first and wins over the item's kind; otherwise folders
     * and files get their own text and any other item is described as a link.
     */
    protected LoadAsWizardPage(LoadAsWizardInput input, String pageTitle) {
        super("LoadAs", pageTitle, ImagePool.CHECKOUT_SELECTED_WIZBAN); //$NON-NLS-1$

        this.input = input;
        if (input.isLoadingComponentRoot()) {
            setDescription(NLS.bind(Messages.LoadAsWizardPage_PageDescriptionForComponentLoad, input.getItem().getComponentName()));
        } else {
            if (input.getItem().isFolder()) {
                setDescription(NLS.bind(Messages.LoadAsWizardPage_Description, input.getItem().getFQName()));
            } else if (input.getItem().isFile()) {
                setDescription(NLS.bind(Messages.LoadAsWizardPage_PageDescriptionForFileLoad, input.getItem().getFQName()));
            } else {
                setDescription(NLS.bind(Messages.LoadAsWizardPage_PageDescriptionForLinkLoad, input.getItem().getFQName()));
            }
        }
    }


    @Override
    protected void createBody(Composite parent) {
        WidgetFactoryContext wfc = WidgetFactoryContext.forWizardPage(this);

        // databiding context - will be disposed when the page is disposed
        dataBindingContext = new DataBindingContext();

        // the copy file area combo
        createCopyFileAreaPart(parent, wfc);

        // the local path field
        createLocalPathPart(parent, wfc);

        // separator
        createSeparator(parent, true);
        
        if (input.getItem().isFolder()) {
            createAdvancedOptionsExpander(parent, wfc);
        }

        GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).numColumns(3).generateLayout(parent);

        // set the message
        DatabindingUtil.bindMessage(this, validationStatus);

        Dialog.applyDialogFont(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.wizard_load_as"); //$NON-NLS-1$
    }

    /**
     * Builds a collapsed twistie that spans all three columns and holds the project options for a
     * folder load.
     */
    private void createAdvancedOptionsExpander(final Composite parent, WidgetFactoryContext wfc) {
        final WidgetToolkit toolkit = wfc.getToolkit();
        advancedOptions = toolkit.createExpandableComposite(parent, ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT); 
        advancedOptions.setText(Messages.LoadAsWizardPage_AdvancedOptions);
        GridDataFactory.defaultsFor(advancedOptions).grab(true, false).align(SWT.FILL, SWT.FILL).span(3, 1).applyTo(advancedOptions);
        advancedOptions.addExpansionListener(new ExpansionAdapter() {
            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                // Expanding or collapsing changes the needed height, so the parent is laid out
                // again and, if the container supports it, the wizard is resized.
                parent.layout();
                IWizardContainer container = getContainer();
                if (container instanceof IWizardContainer2) {
                    ((IWizardContainer2) container).updateSize();
                }
            }
        });
        advancedOptions.setExpanded(false);

        // The client must be a child of the expandable composite and be registered with setClient
        // to be shown and hidden with it.
        final Composite composite = new Composite(advancedOptions, SWT.NONE);
        advancedOptions.setClient(composite);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createAdvancedOptionsArea(composite, wfc); 

        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(composite);
    }
    
    private void createAdvancedOptionsArea(Composite parent, WidgetFactoryContext wfc) {
        createSeparator(parent, false);
        if (input.getItem().isFolder()) {
            // Connects to the same binding context as the rest of the page, so its bindings are
            // disposed with the page.
            ProjectOptionsRadioPart radioPart = new ProjectOptionsRadioPart(parent, wfc, input, 3, false);
            radioPart.connectToInput(dataBindingContext, input);
            createSeparator(parent, false);
        }
    }

    /**
     * An empty label spanning all three columns; with vFillSpace true it also takes spare vertical
     * space, pushing what follows toward the bottom.
     */
    private void createSeparator(Composite parent, boolean vFillSpace) {
        Label label = new Label(parent, SWT.NONE);
        GridDataFactory.defaultsFor(label).grab(true, vFillSpace).align(SWT.FILL, SWT.FILL).span(3, 1).applyTo(label);
    }

    /**
     * Adds one grid row: label, text field and browse button, matching the three columns.
     */
    private void createLocalPathPart(Composite parent, WidgetFactoryContext wfc) {
        final WidgetToolkit toolkit = wfc.getToolkit();

        // Label
        String label = Messages.LoadAsWizardPage_LocalPathLabel;
        Label pathLabel = toolkit.createLabel(parent, label);
        GridDataFactory.defaultsFor(pathLabel).grab(false, false).align(SWT.FILL, SWT.CENTER).applyTo(pathLabel);

        // entry field
        Text localLocationPart = new Text(parent, SWT.BORDER);
        GridDataFactory.defaultsFor(localLocationPart).grab(true, false).align(SWT.FILL, SWT.CENTER).span(1, 1).applyTo(localLocationPart);

        // browse button
        final Button button = toolkit.createButton(parent, Messages.LoadAsWizardPage_0, SWT.PUSH);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Reopens the chooser until the user either picks a location inside the sandbox or
                // cancels.
                while (true) {
                    String result = null;
                    // Starts from the sandbox root unless a better existing location is found
                    // below.
                    String initialPath = input.getSandboxPath().toOSString();
                    if (input.getItem().isFolder()) {
                        String storedPath = input.getLocalLocation().toOSString();
                        try {
                            File file = new File(storedPath);
                            if (file.exists()) {
                                // only use the stored path if the folder actually exists
                                initialPath = storedPath;
                            }
                        } catch (Exception e) {
                            // proceed with the sandbox path
                        }
                        DirectoryDialog dialog = new DirectoryDialog(button.getShell());
                        dialog.setFilterPath(initialPath);
                        result = dialog.open();
                    } else if (input.getItem().isFile()) {
                        // for files we actually use the parent's location, not the file node itself
                        String initialFile = input.getRelativeLocationWithinSandbox().getName();
                        String initialParent = input.getLocalLocation().getParent().toOSString();
                        try {
                            File parentFile = (File) input.getLocalLocation().getParent().getAdapter(File.class);
                            // A null from the adapter or from climbing past the root ends in the
                            // catch, which keeps the values computed before the loop.
                            while (!parentFile.exists()) {
                                // if the parent does not exist then we aim one directory up, keeping the missing folders in the file name
                                String currentParentName = parentFile.getName();
                                initialFile = currentParentName + File.separator + initialFile;
                                parentFile = parentFile.getParentFile();
                            }
                            // at this point the parent file exists
                            initialParent = parentFile.getAbsolutePath();
                        } catch (Exception ex) {
                            // nothing to do - initial values are good enough
                        }
                        FileDialog dialog = new FileDialog(button.getShell(), SWT.SAVE);
                        dialog.setFilterPath(initialParent);
                        dialog.setFileName(initialFile);
                        // With overwrite set, the save dialog asks for confirmation when the
                        // chosen file already exists.
                        dialog.setOverwrite(true);
                        result = dialog.open();
                    }
                    // A null result means the user cancelled the chooser, so nothing is changed.
                    if (result == null) {
                        return;
                    }
                    String sandbox = input.getSandboxPath().toOSString();
                    // Example: sandbox C:\sb and result C:\sb\proj become "\proj", then "proj"
                    // once the leading separator is dropped.
                    if (result.startsWith(sandbox)) {
                        result = result.substring(sandbox.length());
                        if (result.startsWith("/") || result.startsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
                            result = result.substring(1);
                        }
                        // Updates the text field and, through its binding, the input's
                        // pathWithinSandbox.
                        localPathValue.setValue(result);
                        return;
                    } else {
                        // Button 0 is Cancel and button 1 is OK; OK goes round the loop to reopen
                        // the chooser.
                        MessageDialog dialog = new MessageDialog(button.getShell(),
                                                                 Messages.LoadAsWizardPage_BAD_PATH_TITLE,
                                                                 null, Messages.LoadAsWizardPage_BAD_PATH_TEXT,
                                                                 MessageDialog.ERROR,
                                                                 new String[] {
                                                                         IDialogConstants.CANCEL_LABEL,
                                                                         IDialogConstants.OK_LABEL },
                                                                 0);
                        int index = dialog.open();
                        // -1 is returned when the dialog is closed without a button, which is
                        // treated like Cancel.
                        if (index == 0 || index == -1) {
                            break;
                        }
                    }
                }
            }
        });
        button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));

        bindLocalPathFieldToModel(localLocationPart);

    }

    /**
     * Picks the combo title by item kind, with anything that is neither folder nor file treated as
     * a link.
     */
    private void createCopyFileAreaPart(Composite parent, WidgetFactoryContext wfc) {
        String pickerTitle;
        if (input.getItem().isFolder()) {
            pickerTitle = Messages.LoadAsWizardPage_CopyFileAreaPickerDescription;
        } else if (input.getItem().isFile()) {
            pickerTitle = Messages.LoadAsWizardPage_CopyFileAreaPickerLoadFileDescription;
        } else {
            pickerTitle = Messages.LoadAsWizardPage_CopyFileAreaPickerLoadLinkDescription;
        }
        CopyFileAreaCombo copyFileAreaCombo = new CopyFileAreaCombo(parent, wfc, pickerTitle);
        bindCopyFileAreaCombo(copyFileAreaCombo);
    }

    /**
     * Two-way binding between the text, updated on every modification, and the input's
     * pathWithinSandbox property.
     */
    private void bindLocalPathFieldToModel(Text loadPathField) {
        localPathValue = SWTObservables.observeText(loadPathField, SWT.Modify);
        IObservableValue localPathModelValue = JFaceObservables.observeProperty(input, "pathWithinSandbox", "com.ibm.team.filesystem.ide.ui.LocalLocationProperty"); //$NON-NLS-1$ //$NON-NLS-2$
        dataBindingContext.bindValue(localPathValue, localPathModelValue);
    }

    /**
     * The combo returns its connection status after binding itself to the input; both statuses
     * feed the page message.
     */
    private void bindCopyFileAreaCombo(CopyFileAreaCombo copyFileAreaCombo) {
        IObservableValue connectionStatus = copyFileAreaCombo.connectLoadInput(input, dataBindingContext);
        validationStatus.addStatus(connectionStatus);
        validationStatus.addStatus(input.getValidationStatus());
        
        // The listener is only added for folders, whose expander is created later in createBody.
        if (input.getItem().isFolder()) {
            // if the component load is going to fail, expand the advanced options
            statusListener = new IChangeListener() {
                @Override
                public void handleChange(ChangeEvent event) {
                    // Reads the current status rather than the event; only ERROR expands the
                    // section, and nothing here ever collapses it again.
                    IStatus status = (IStatus)input.getValidationStatus().getValue();
                    if (status.getSeverity() == IStatus.ERROR && advancedOptions != null) {
                        advancedOptions.setExpanded(true);
                        // Expanding adds the client area, so the parent needs a new layout before
                        // the resize.
                        advancedOptions.getParent().layout(); // new advanced options area requires a layout
                        IWizardContainer container = getContainer();
                        if (container instanceof IWizardContainer2) {
                            // Just resize the wizard if possible: 
                            ((IWizardContainer2)container).updateSize();
                        }
                    }
                }
            };
            input.getValidationStatus().addChangeListener(statusListener);
        }
    }

    /**
     * Disposing the context releases every binding made in createBody and the radio part.
     */
    @Override
    public void dispose() {
        super.dispose();
        dataBindingContext.dispose();
        if (statusListener != null) {
            // avoid holding on to page if wizard is still open
            input.getValidationStatus().removeChangeListener(statusListener);
        }
    }
}
