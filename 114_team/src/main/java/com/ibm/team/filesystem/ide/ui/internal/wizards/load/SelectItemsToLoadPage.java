/*
 * Base wizard page for picking what to load and where to put it. createBody asks the subclass for
 * the item-selection part, builds the copy-file-area controls either inside a collapsible twistie
 * or in a plain composite, and merges their validation into one CombinedStatus shown as the page
 * message. Binding and status setup happen in createBody. dispose undoes the binding context and
 * the property listener. Showing the page pushes pending binding values into the model and
 * initializes the selection part. The page is complete only when the chosen sandbox uses this
 * page's storage ID.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.internal.databinding.DatabindingUtil;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardContainer2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * A page to select content to load.
 *
 */
public abstract class SelectItemsToLoadPage extends BaseWizardPage implements IPropertyChangeListener
{
    private final LoadWizardInput input;
    /**
     * When true, the copy-file-area controls sit in a collapsible section. When false, they go
     * into a plain composite.
     */
    private boolean showAdvancedTwistie;
    private SelectItemsToLoadPart selectionPart;
    /**
     * Merges the input's status with the sandbox combo's connection status. createBody binds it to
     * the page message.
     */
    private CombinedStatus validationStatus;
    private DataBindingContext dataBindingContext;

    protected SelectItemsToLoadPage(String pageName, String title, ImageDescriptor titleImage, LoadWizardInput input, boolean showAdvancedTwistie)
    {
        super(pageName, title, titleImage);
        validationStatus = new CombinedStatus();
        this.input = input;
        this.showAdvancedTwistie = showAdvancedTwistie;
    }
    
    public LoadWizardInput getInput() {
		return input;
	}
    
    @Override
    protected void createBody(Composite parent)
    {
        WidgetFactoryContext widgetContext = WidgetFactoryContext.forWizardPage(this);
        // This must be created before the copy-file area is built, because createCopyFileAreaPart
        // and subclass overrides bind through it.
        dataBindingContext = new DataBindingContext();

    	selectionPart = createItemSelectionPart(parent);
        // Bind the validation status
        validationStatus.addStatus(input.getValidationStatus());
        createCopyFileAreaExpander(parent, widgetContext);
        // Done after the copy-file area has added its statuses, so that the page message reflects
        // all of them.
        DatabindingUtil.bindMessage(this, validationStatus); 
        // Removed again in dispose. The listener re-evaluates the wizard buttons when the input's
        // error message changes.
        input.addPropertyChangeListener(this);

        Dialog.applyDialogFont(parent);
        GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).generateLayout(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.wizard_load_selectfolders"); //$NON-NLS-1$
    }

    private void createCopyFileAreaExpander(final Composite parent, WidgetFactoryContext widgetContext) {
    	if (showAdvancedTwistie) {
	    	WidgetToolkit toolkit = widgetContext.getToolkit();
	        final ExpandableComposite copyFileAreaPart = toolkit.createExpandableComposite(parent, ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);        
	        copyFileAreaPart.setText(Messages.SelectFoldersToLoadPage_advanacedFeatures);
	        copyFileAreaPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	        copyFileAreaPart.addExpansionListener(new ExpansionAdapter()
	        {
	            @Override
				public void expansionStateChanged(ExpansionEvent e)
	            {
	                // Expanding or collapsing changes the page's height. The page is laid out
	                // again, and a resizable container is asked to fit the new size.
	                parent.layout();
	                IWizardContainer container =SelectItemsToLoadPage.this.getContainer();
	                if (container instanceof IWizardContainer2)
	                {
	                    ((IWizardContainer2) container).updateSize();
	                }
	            }
	        });
	        Composite composite = new Composite(copyFileAreaPart, SWT.NONE);
	        copyFileAreaPart.setClient(composite);
	        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	        // The controls are created first and the three-column grid is applied afterwards, so
	        // subclasses that span three columns line up.
	        createCopyFileAreaPart(composite, widgetContext);
	        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(composite);
	        // 1: create Eclipse projects for the selected folders
	        copyFileAreaPart.setExpanded(!isEclipseSandboxSelected() || input.getEclipseSpecificOptions()!=1);
    	}
    	else {
    		Composite composite = new Composite(parent, SWT.NONE);
    		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	        createCopyFileAreaPart(composite, widgetContext);
	        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(composite);
    	}
	}

    /**
     * Adapts the sandbox location to an IPath and compares it with the workspace root's
     * file-system location. A location that does not adapt counts as false.
     */
    private boolean isEclipseSandboxSelected() {
    	ILocation curSandboxPath=input.getSandboxPath();
		Object adapted =curSandboxPath.getAdapter(IPath.class);
		if (adapted==null)
			return false;
		IPath rootPath = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		return rootPath.equals(adapted);
	}

	@Override
    public void dispose()
    {
        super.dispose();
        // Disposed after the superclass, together with removing the input listener that createBody
        // added.
        dataBindingContext.dispose();
        input.removePropertyChangeListener(this);
    }
    
    @Override
    public void setVisible(boolean visible) {
    	super.setVisible(visible);
    	if (visible) {
    		// get notification about target change and update controls accordingly
            getDataBindingContext().updateModels();
            // initialize the selection part only when going to the page
	        selectionPart.initialize();
    		selectionPart.getControl().setFocus();
    		// Re-evaluates isPageComplete now that the page is visible and the input is updated.
    		getContainer().updateButtons();
    	}
    }
    
    protected void createCopyFileAreaPart(Composite parent, WidgetFactoryContext widgetContext) {
    	CopyFileAreaCombo copyFileAreaCombo = new CopyFileAreaCombo(parent, widgetContext, getCopyFileAreaComboDescription()) {
    		@Override
    		protected boolean filterSandbox(ISandbox sandbox) {
    			// Returns true exactly for sandboxes whose root storage ID differs from
    			// getStorageIdForPage().
    			return !getStorageIdForPage().equals(sandbox.getRoot().getStorageId());
    		}
    		
    		@Override
    		protected ILocation createSandboxLocation(Shell shell) {
                return SelectItemsToLoadPage.this.createSandboxLocation(shell);
    		}
    	};

    	IObservableValue connectionStatus = copyFileAreaCombo.connectLoadInput(getInput(), dataBindingContext);
    	validationStatus.addStatus(connectionStatus);
    	validationStatus.addStatus(input.getValidationStatus());
    }

    /**
     * Shared by the sandbox filter and isPageComplete. A subclass that overrides it changes both.
     */
    protected String getStorageIdForPage() {
    	return "com.ibm.team.filesystem.hfs"; //$NON-NLS-1$
    }

    protected ILocation createSandboxLocation(Shell shell) {
        DirectoryDialog dialog = new DirectoryDialog(shell);
        // The directory dialog starts at the workspace root's location. Cancelling returns null,
        // and so does this method.
        dialog.setFilterPath(new PathLocation(ResourcesPlugin.getWorkspace().getRoot().getLocation()).toOSString());
        String pathString = dialog.open();	
        if (pathString != null) {
        	IPath path = Path.fromOSString(pathString);
        	return new PathLocation(path);
        }
        return null;
    }
    
    @Override
    public boolean isPageComplete() {
    	if (super.isPageComplete()) {
    		// The superclass check is not enough: a sandbox must be set, and its storage ID must
    		// equal this page's. A null sandbox path makes the page incomplete.
    		if (input.getSandboxPath() != null && getStorageIdForPage().equals(input.getSandboxPath().getStorageId())) {
    			return true;
    		}
    	}
    	return false;
	}

    protected final DataBindingContext getDataBindingContext() {
		return dataBindingContext;
	}

    public void propertyChange(PropertyChangeEvent event) {
    	// Only changes to the error-message property trigger this. They refresh the buttons so
    	// that Next and Finish follow isPageComplete.
    	if (event.getProperty().equals("com.ibm.team.filesystem.ide.ui.ErrorMessageProperty")) { //$NON-NLS-1$
    		getContainer().updateButtons();
    	}
	}
    
    /**
     * Called at the start of createBody, before the copy-file area exists.
     */
    protected abstract SelectItemsToLoadPart createItemSelectionPart(Composite parent);
    
    /**
     * Supplies the label text passed to the copy-file-area combo.
     */
    protected abstract String getCopyFileAreaComboDescription();
}
