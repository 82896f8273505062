/*
 * Lets the user choose which components of a stream or workspace collaboration flow: either all
 * components, or only the ones checked in a table. createContents builds the radio buttons and the
 * checkbox table, disables them while `loading` is true, and queues a LoadOperation on the runner.
 * That operation fetches the components of the entry's workspace connection, then on the UI thread
 * fills the table, checks the components already in the entry's scope, picks the matching radio
 * button, clears `loading` and refreshes enablement. Pressing OK writes the chosen component
 * handles back through setComponentScopes, and an empty list corresponds to the "all" choice.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.jface.labelProviders.ElementRemovedNotifierImpl;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.labelproviders.LabelProviders;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class EditCollaborationDialog extends MessageDialog  {

    /**
     * Name of the section under the plug-in's dialog settings where this dialog's size and
     * position are kept.
     */
    private final static String DIALOG_SETTINGS_SECTION= "EditCollaborationDialogSettings"; //$NON-NLS-1$

    private Button allButton;
    private Button selectedButton;
    private CheckboxTableViewer viewer;
    private Button selectAllButton;
    private Button deselectAllButton;
    /**
     * Stays true until the load runnable has filled the table, and while it is true
     * updateEnablement disables the radios, the table, both select buttons and OK. If loading
     * throws TeamRepositoryException the runnable never runs, so the dialog stays in this state.
     */
    private boolean loading= true;
    /**
     * Mirror of the viewer's checked ComponentWrapper elements, read by okPressed and
     * updateEnablement; it starts empty so enablement can be computed before the load finishes.
     */
    private Object[] selection= new Object[0];
    private TeamPlaceWorkingCopy workingCopy;
    private CollaborationEntry collaborationEntry;
    private IOperationRunner runner;
    /**
     * Captured in the constructor so the LoadOperation can hand its widget updates to this
     * display; volatile because that operation may read it from a thread other than the one that
     * wrote it.
     */
    private volatile Display display;
    
    public EditCollaborationDialog(Shell shell, TeamPlaceWorkingCopy workingCopy, CollaborationEntry collaborationEntry, IOperationRunner runner) {
        // MessageDialog numbers its buttons by label index, so OK at index 0 gets id 0, which
        // equals IDialogConstants.OK_ID; buttonPressed and getButton(OK_ID) rely on this.
        super(
            shell,
            Messages.EditCollaborationDialog_title,
            null, // accept the default window icon
            getDescription(collaborationEntry), 
            MessageDialog.QUESTION, 
            new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0);    // OK is the default
        this.workingCopy= workingCopy;
        this.collaborationEntry= collaborationEntry;
        this.runner= runner;
		// Display.getCurrent is non-null only on a UI thread, so the dialog must be constructed
		// there.
		display= Display.getCurrent();
        // Made resizable; the chosen bounds are remembered through getDialogBoundsSettings.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        
    }
    
    /**
     * Builds the prompt by binding the entry name and the localized word for stream or workspace,
     * depending on isStream, into the chooseComponents message.
     */
    private static String getDescription(CollaborationEntry entry) {
        String name= entry.getName();
        String kind= entry.isStream() ? Messages.EditCollaborationDialog_stream : Messages.EditCollaborationDialog_workspace;
        return NLS.bind(Messages.EditCollaborationDialog_chooseComponents, name, kind);
    }
    
    /**
     * MessageDialog's own buttonPressed only sets the return code and closes, so OK is routed to
     * okPressed here to make the scope write-back happen.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            okPressed();
        } else {
            super.buttonPressed(buttonId);
        }
    }
    
    @Override
    protected void okPressed() {
        // With "all" chosen the list stays empty; with "checked" chosen it gets one item handle
        // per checked wrapper, for example two handles when two of five rows are checked.
        List componentHandles= new ArrayList();
        if (selectedButton.getSelection()) {
            for (int i = 0; i < selection.length; i++) {
                ComponentWrapper wrapper= (ComponentWrapper) selection[i];
                componentHandles.add(wrapper.getComponent().getItemHandle());
            }
        }
        // The scopes are stored in the working copy before the dialog closes with the OK return
        // code.
        workingCopy.setComponentScopes(collaborationEntry, componentHandles);
        super.okPressed();
    }
    
    /**
     * MessageDialog hook for the area below the message; it holds the radio group above the
     * component table.
     */
    protected Control createCustomArea(Composite parent) {
        Composite composite= new Composite(parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        GridLayoutFactory.fillDefaults().applyTo(composite);
        createRadioButtons(composite);
        createProjectSelectionTable(composite);
        return composite;
    }

    private void createRadioButtons(Composite composite) {
        Composite buttonBar= new Composite(composite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(buttonBar);
        // One listener is shared by both radios; because they sit in the same parent, SWT keeps
        // exactly one of them selected.
        SelectionListener updateEnablement= new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateEnablement();
            }
        };
        allButton= new Button(buttonBar, SWT.RADIO);
        allButton.setText(Messages.EditCollaborationDialog_flowAll);
        allButton.addSelectionListener(updateEnablement);
        selectedButton= new Button(buttonBar, SWT.RADIO);
        selectedButton.setText(Messages.EditCollaborationDialog_flowChecked);
        selectedButton.addSelectionListener(updateEnablement);
        GridLayoutFactory.fillDefaults().numColumns(1).generateLayout(buttonBar);
    }
    
    /**
     * super.createContents must run first because it creates the widgets and the OK button that
     * updateEnablement touches and that the queued LoadOperation later fills.
     */
    protected Control createContents(Composite parent) {
        Control result= super.createContents(parent);
        updateEnablement();
        runner.enqueue(Messages.EditCollaborationDialog_loadingComponents, new LoadOperation());
        return result;
    }
    
	private class LoadOperation implements Operation {
	    public void run(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
	        try {
                // Two units of work: one for opening the workspace connection and one for fetching
                // the component items.
                SubMonitor progress= SubMonitor.convert(monitor, 2);
	            // Scope membership is tested by item id, because the fetched component items are
	            // different objects from the stored handles.
	            Set selectedItemIds= new HashSet();
	            for (Iterator i= collaborationEntry.getComponentScopes().iterator(); i.hasNext();) {
                    IComponentHandle handle= (IComponentHandle) i.next();
                    selectedItemIds.add(handle.getItemId());
                }
	            final List componentWrappers= new ArrayList();
	            final List selectedWrappers= new ArrayList();
	            ITeamRepository repo= workingCopy.getRepository();
                // For a deleted entry nothing is fetched, so the table gets an empty input,
                // nothing is checked and the "all" radio is chosen.
                if (!collaborationEntry.isDeleted()) {
    		        AbstractPlaceWrapper wrapper= collaborationEntry.getCollaboration();
        			IWorkspaceConnection connection= wrapper.getWorkspaceConnection(progress.newChild(1));
        	        List componentHandles= connection.getComponents();
        	        List componentItems= repo.itemManager().fetchCompleteItems(componentHandles, IItemManager.DEFAULT, progress.newChild(1));
        	        for (Iterator i= componentItems.iterator(); i.hasNext();) {
                        IComponent component= (IComponent) i.next();
                        // Null results are dropped so they never reach the table or its sorter.
                        if (component != null) {
                            ComponentWrapper componentWrapper= new ComponentWrapper(repo, component);
                            componentWrappers.add(componentWrapper);
                            if (selectedItemIds.contains(component.getItemId())) {
                                selectedWrappers.add(componentWrapper);
                            }
                        }
                    }
    	        }
    	        
    	        // The input must be set before setCheckedElements so the elements exist to be
    	        // checked. Example: scope {A, B} and components A, B, C give rows A, B, C with A
    	        // and B checked and "checked" selected; if no scoped component is found, the "all"
    	        // radio is selected instead.
    	        SWTUtil.greedyExec(display, viewer.getControl(), new Runnable() {
    	            public void run() {
    	                viewer.setInput(componentWrappers);
                        selection= selectedWrappers.toArray();
                        viewer.setCheckedElements(selection);
                        boolean someSelected= selection.length > 0;
                        allButton.setSelection(!someSelected);
                        selectedButton.setSelection(someSelected);
                        loading= false;
                        updateEnablement();
    	            }
    	        });
	        } catch (TeamRepositoryException e) {
	            // On failure the problem goes to the status collector and the UI runnable is
	            // skipped.
	            problems.reportProblem(StatusUtil.newStatus(this, e));
	        }
	    }
	}

    /**
     * Builds the checkbox table on the left, with Select All and Deselect All buttons in a column
     * on its right.
     */
    private void createProjectSelectionTable(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(LayoutConstants.getSpacing()).applyTo(composite);
        
        viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(LabelProviders.create(new ElementRemovedNotifierImpl()));
        // Rows are ordered by component name, ignoring case.
        viewer.setSorter(new ViewerSorter() {
            public int compare(Viewer viewer, Object e1, Object e2) {
                ComponentWrapper c1= (ComponentWrapper) e1;
                ComponentWrapper c2= (ComponentWrapper) e2;
                return c1.getComponent().getName().compareToIgnoreCase(c2.getComponent().getName());
            }
        });
        // Every user check or uncheck resyncs `selection` so the OK button reflects the current
        // checks.
        viewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                updateSelection();
            }
        });
        
        // The table claims the spare space in the resizable dialog but never shrinks below 200 by
        // 200 pixels.
        GridDataFactory.fillDefaults().grab(true, true).minSize(200, 200).applyTo(viewer.getTable());
        
        Composite buttonBar= new Composite(composite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(false, true).applyTo(buttonBar);
        selectAllButton = new Button(buttonBar, SWT.PUSH);
        selectAllButton.setText(Messages.EditCollaborationDialog_selectAll);
        selectAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSelectAll();
            }
        });
        deselectAllButton = new Button(buttonBar, SWT.PUSH);
        deselectAllButton.setText(Messages.EditCollaborationDialog_deselectAll);
        deselectAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doDeselectAll();
            }
        });
        GridLayoutFactory.fillDefaults().spacing(LayoutConstants.getSpacing()).generateLayout(buttonBar);
    }
    
    private void updateSelection() {
        selection= viewer.getCheckedElements();
        updateEnablement();
    }

    /**
     * Programmatic checking does not notify check-state listeners, so the selection is refreshed
     * explicitly afterwards.
     */
    private void doSelectAll() {
        viewer.setAllChecked(true);
        updateSelection();
    }

    private void doDeselectAll() {
        viewer.setAllChecked(false);
        updateSelection();
    }
    
    /**
     * The table and its buttons are usable only after loading and only with "checked" chosen. OK
     * needs loading finished and either "all" or at least one checked row, so the "checked" choice
     * can never submit the empty list that "all" sends.
     */
    private void updateEnablement() {
        allButton.setEnabled(!loading);
        selectedButton.setEnabled(!loading);
        boolean enableTable= !loading && selectedButton.getSelection();
        viewer.getTable().setEnabled(enableTable);
        selectAllButton.setEnabled(enableTable);
        deselectAllButton.setEnabled(enableTable);
        boolean enableOK= !loading && (allButton.getSelection() || selection.length > 0);
        getButton(IDialogConstants.OK_ID).setEnabled(enableOK);
    }

	/**
	 * Returns the dialog's own settings section, creating it on first use so the stored bounds
	 * persist across openings.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings= UiPlugin.getDefault().getDialogSettings();
	    IDialogSettings section= settings.getSection(DIALOG_SETTINGS_SECTION);
	    if (section == null) {
			section= settings.addNewSection(DIALOG_SETTINGS_SECTION);
	    }
	    return section;
	}

}
