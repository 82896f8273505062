/*
 * Wizard page listing the components of one workspace in a single-column table, sorted by name
 * ignoring case, for picking one or several. setWorkspace updates the description and, once
 * createBody has built the table, loads it through a WorkspaceComponentsQuery. When a component to
 * replace was given, that query narrows the list to that one component or to nothing. Selection
 * changes store the selected elements and decide completeness by allowMultiSelect, and
 * getComponents adapts the stored list to WorkspaceComponentWrapper.
 */
package com.ibm.team.internal.filesystem.ui.wizards.component;

import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.item.AdapterUtil;
import com.ibm.team.filesystem.ui.queries.WorkspaceComponentsQuery;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.wizards.AdvanceableWizard;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class ComponentPickerPage extends BaseWizardPage {
    
    private IOperationRunner runner;
    private SimpleTableViewer viewer;
    private AbstractPlaceWrapper workspace;
    /**
     * Raw list of the current table selection. It is null until createBody calls
     * onSelectionChanged, then never null.
     */
    private List components;
    /**
     * When non-null, the table shows only this component, or nothing if the workspace lacks it.
     */
    private ComponentWrapper componentToReplace;
    private boolean allowMultiSelect;
    private ComponentConfigurationPickerWizard.ConfigurationPickerInput componentConfigurationPickerInput;
	private boolean traverseComponentHierarchy = false;
	private boolean showTraverseComponentHierarchyButton = false;
	private Button traverseComponentHierarchyButton;

    public ComponentPickerPage(IOperationRunner runner) {
        // Default: no component to replace and multi-selection allowed.
        this(runner, null, true);
    }

    public ComponentPickerPage(IOperationRunner runner, ComponentWrapper toReplace, boolean allowMultiSelect) {
    	this(new ComponentConfigurationPickerWizard.ConfigurationPickerInput(ComponentConfigurationPickerWizard.ConfigurationPickerInput.ConfigurationPickerMode.NON_SPECIFIC, false), runner, toReplace, allowMultiSelect);
    }
    
	public ComponentPickerPage(ComponentConfigurationPickerWizard.ConfigurationPickerInput componentConfigurationPickerInput, IOperationRunner runner,
			ComponentWrapper componentToReplace, boolean allowMultiSelect) {
		super("fromWorkspace2", Messages.AddComponentFromWorkspacePage2_title, null); //$NON-NLS-1$
		this.runner = runner;
		this.componentToReplace = componentToReplace;
		this.allowMultiSelect = allowMultiSelect;
		this.componentConfigurationPickerInput = componentConfigurationPickerInput;
		setPageComplete(false);
	}
    
    public void setWorkspace(AbstractPlaceWrapper workspace) {
        // Skips the reload when NullUtil.equals reports the workspace unchanged.
        if (NullUtil.equals(this.workspace, workspace)) return;
        
        this.workspace= workspace;
        if (workspace != null) {
            // Only a non-null workspace changes the description. Setting null keeps the old text,
            // and updateViewerInput leaves the table as it was.
            setDescription(NLS.bind(Messages.AddComponentFromWorkspacePage2_description, workspace.getWorkspace().getName()));
        }
        updateViewerInput();
    }

    protected void createBody(final Composite parent) {
        // The table always allows multiple selection; the single-select case is enforced only
        // through completeness requiring size 1.
        Table table= new Table(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        table.setHeaderVisible(false);
        viewer= new SimpleTableViewer(table, null, null);
        LabelColumn column= new LabelColumn(viewer, Messages.AddComponentFromWorkspacePage2_componentsColumnHeading, SWT.DEFAULT);
        // The table only holds query results, so the casts hold. "alpha" sorts before "Beta"
        // because case is ignored.
        column.setComparator(new Comparator() {
            public int compare(Object e1, Object e2) {
                WorkspaceComponentWrapper c1= (WorkspaceComponentWrapper) e1;
                WorkspaceComponentWrapper c2= (WorkspaceComponentWrapper) e2;
                return c1.getComponent().getName().compareToIgnoreCase(c2.getComponent().getName());
            }
        });
        viewer.getSelectionProvider().addSelectionChangedListener(
                new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        onSelectionChanged((IStructuredSelection) event.getSelection());
                    }
                });
        viewer.setDoubleClickHandler(new IRunnableWithSelection() {
            public void run(@SuppressWarnings("unused") Object selectedObject, @SuppressWarnings("unused") Shell targetShell) {
                AdvanceableWizard.advance(getWizard());
            }
        });
        
        if (componentConfigurationPickerInput.isHierarchyAware() && componentConfigurationPickerInput.isAddComponent()) {
        	if (showTraverseComponentHierarchyButton) {
        		WidgetToolkit toolkit = WidgetToolkit.createSwtToolkit();
        		traverseComponentHierarchyButton = toolkit.createButton(parent, Messages.ComponentConfigurationFromWorkspacePage2_ADD_SUBCOMPONENTS_BUTTON_LABEL, SWT.CHECK);
        		final IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
        		traverseComponentHierarchyButton.setSelection(store.getBoolean("com.ibm.team.filesystem.ide.ui.add_component_from_workspace_with_hierarchy")); //$NON-NLS-1$
        		traverseComponentHierarchy = traverseComponentHierarchyButton.getSelection();
        		traverseComponentHierarchyButton.addSelectionListener(new SelectionAdapter() {
        			public void widgetSelected(SelectionEvent e) {
        				traverseComponentHierarchy = traverseComponentHierarchyButton.isEnabled() && traverseComponentHierarchyButton.getSelection();
        				store.setValue("com.ibm.team.filesystem.ide.ui.add_component_from_workspace_with_hierarchy", traverseComponentHierarchyButton.getSelection()); //$NON-NLS-1$
        			}
        		});
        		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.END).grab(true, false).applyTo(traverseComponentHierarchyButton);
        	} else {
        		// Without the checkbox, hierarchy-aware adds always traverse the component
        		// hierarchy.
        		traverseComponentHierarchy = true;
        	}
        }
        
        // Loads the table if setWorkspace already ran, then seeds an empty selection so the page
        // starts incomplete and components becomes an empty list.
        updateViewerInput();
        onSelectionChanged(StructuredSelection.EMPTY);
        GridLayoutFactory.fillDefaults().generateLayout(parent);
    }
    
    private void updateViewerInput() {
        if (workspace != null && viewer != null) {
            // The query subclass filters the fetched list after the normal fetch, so every refresh
            // applies the replacement filter again.
            WorkspaceComponentsQuery query= new WorkspaceComponentsQuery(workspace.getRepository(), workspace.getWorkspace(), runner) {
                public List<WorkspaceComponentWrapper> fetchResult(boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
                    List<WorkspaceComponentWrapper> components = super.fetchResult(shouldRefresh, monitor);
                    if (componentToReplace == null)
                        return components;
                    // Matching is by item id, and the first match is returned as a one-element
                    // list. If the workspace lacks the component, the empty list leaves nothing to
                    // select and the page cannot complete.
                    for (WorkspaceComponentWrapper wrapper : components) {
                        if (wrapper.getComponent().sameItemId(componentToReplace.getComponent())) 
                            return Collections.singletonList(wrapper);
                    }
                    return Collections.emptyList();
                }
            };
            
            viewer.setInput(query);
        }
    }
    
    private void onSelectionChanged(IStructuredSelection selection) {
        components= selection.toList();
        if (allowMultiSelect) {
            // With multi-select, three selected rows complete the page. Without it, three rows
            // leave it incomplete and only one row completes it.
            setPageComplete(!components.isEmpty());
        } else {
            setPageComplete(components.size() == 1);
        }
    }
    
    public List<WorkspaceComponentWrapper> getComponents() {
        return AdapterUtil.adaptList(components, WorkspaceComponentWrapper.class);
    }
    
	/**
	 * True only for hierarchy-aware add inputs; otherwise it keeps its false default.
	 */
	public boolean traverseComponentHierarchy() {
		return traverseComponentHierarchy;
	}
}
