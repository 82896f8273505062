/*
 * Wizard page for choosing a single baseline of a component from a BaselineSelectionPart, scoped
 * to up to two workspaces. setContext stores the repository, component and workspaces, and
 * updateViewerInput pushes them into the viewer once createBody has built it. If setContext runs
 * earlier, createBody applies the stored context itself. Selection events keep selectedBaseline
 * and page completeness in step, and listeners registered before the body exists are queued in
 * sets and attached in createBody. A hierarchy-traversal flag is forced on for hierarchy-aware
 * adds, and for hierarchy-aware replaces it follows a checkbox backed by a preference.
 */
package com.ibm.team.internal.filesystem.ui.wizards.component;

import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.ui.BaselineSelectionPart;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.wizards.AdvanceableWizard;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class BaselineSelectionPage extends BaseWizardPage {
    
    public static final String PAGE_NAME= "fromBaseline2"; //$NON-NLS-1$
    
    /**
     * Read only in createBody, where it decides whether traversal is forced on, offered as a
     * checkbox, or left off.
     */
    private final ComponentConfigurationPickerWizard.ConfigurationPickerInput baselinePickerInput;
    
    private ITeamRepository repo;
    private IComponentHandle component;
    private IWorkspaceHandle sourceWorkspace;
    private IWorkspaceHandle additionalScope;
    
    private BaselineSelectionPart viewer;
    /**
     * Holds selection listeners added before createBody creates the viewer; createBody attaches
     * them after the page's own listener. Being a set, adding the same listener twice keeps one
     * copy.
     */
    private Set<ISelectionChangedListener> fBaselineSelectionListeners= new HashSet<ISelectionChangedListener>();
    
    private BaselineWrapper selectedBaseline;
    
    private Button traverseBaselineHierarchyButton;
    /**
     * Stays false unless the input is a hierarchy-aware add, the replace checkbox is checked, or
     * setTraverseBaselineHierarchy sets it.
     */
    private boolean traverseBaselineHierarchy= false;

    /**
     * Queued button listeners are attached only when createBody makes the checkbox, which happens
     * only in hierarchy-aware replace mode.
     */
    private Set<SelectionListener> fTraverseBaselineHierarchyButtonListeners= new HashSet<SelectionListener>();
    
    public BaselineSelectionPage() {
        this(new ComponentConfigurationPickerWizard.ConfigurationPickerInput(ComponentConfigurationPickerWizard.ConfigurationPickerInput.ConfigurationPickerMode.NON_SPECIFIC, false));
    }
    
	public BaselineSelectionPage(ComponentConfigurationPickerWizard.ConfigurationPickerInput baselinePickerInput) {
		super(PAGE_NAME, Messages.AddComponentFromBaselinePage2_title, null);
		// The page stays incomplete until exactly one baseline is selected.
		setPageComplete(false);
		this.baselinePickerInput = baselinePickerInput;
	}
    
    public void setContext(ITeamRepository repository, IComponentHandle initialComponent, IWorkspaceHandle initialWorkspace, IWorkspaceHandle scope) {
    	// Skips the reload when all three handles name the same items as before. A different
    	// repository passed with the same handles is therefore ignored.
    	if (equals(component, initialComponent) && equals(sourceWorkspace, initialWorkspace) && equals(additionalScope, scope))
    		return;
    	  
        this.repo= repository;
        component = initialComponent;
        sourceWorkspace = initialWorkspace;
        additionalScope = scope;
        updateViewerInput();
    }

    /**
     * Null-aware comparison by item id: two nulls are equal and a null first handle never equals a
     * non-null one. A non-null first handle defers to sameItemId.
     */
    private static boolean equals(IItemHandle handle1, IItemHandle handle2) {
    	if (handle1 == null)
    		return handle2 == null;
		return handle1.sameItemId(handle2);
	}

	protected void createBody(final Composite composite) {
    
    	viewer= new BaselineSelectionPart(composite, WidgetFactoryContext.forWizardPage(this));
        viewer.getSelectionProvider().addSelectionChangedListener(
                new ISelectionChangedListener() {
                    public void selectionChanged(SelectionChangedEvent event) {
                        onBaselineSelectionChanged((IStructuredSelection) event.getSelection());
                    }
                });
        // Listeners queued through addBaselineSelectionChangeListener before the viewer existed
        // are attached here.
        Iterator iterator= fBaselineSelectionListeners.iterator();
        while (iterator.hasNext()) {
            ISelectionChangedListener listener= (ISelectionChangedListener) iterator.next();
            viewer.getSelectionProvider().addSelectionChangedListener(listener);
        }
        // A double click advances the wizard only while a single baseline is selected, and does
        // nothing otherwise.
        viewer.setDoubleClickHandler(new IRunnableWithSelection() {
            
            public void run(@SuppressWarnings("unused") Object selectedObject, @SuppressWarnings("unused") Shell targetShell) {
                if (selectedBaseline != null) {
                    AdvanceableWizard.advance(getWizard());
                }
            }
        });
        GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getControl());
        // Add mode turns traversal on with no checkbox. Replace mode shows a checkbox seeded from
        // a preference. Other modes leave the flag false and create no button.
        if (baselinePickerInput.isHierarchyAware()) {
        	if (baselinePickerInput.isAddComponent()) {
        		traverseBaselineHierarchy = true;
        	} else if (baselinePickerInput.isReplaceComponent()) {
        		WidgetToolkit toolkit = WidgetToolkit.createSwtToolkit();
        		traverseBaselineHierarchyButton = toolkit.createButton(composite, Messages.BaselineSelectionPage_Hierarchical_Baseline_Replace_Button, SWT.CHECK);
        		final IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
        		traverseBaselineHierarchyButton.setSelection(store.getBoolean("com.ibm.team.filesystem.ide.ui.replace_with_hierarchy")); //$NON-NLS-1$
        		// The flag mirrors the checkbox's initial state, so a stored true preference
        		// starts the page in traversal mode.
        		traverseBaselineHierarchy = traverseBaselineHierarchyButton.getSelection();
        		traverseBaselineHierarchyButton.addSelectionListener(new SelectionAdapter() {
        			public void widgetSelected(SelectionEvent e) {
        				// The flag needs the box to be both enabled and checked, but the
        				// preference stores only the checked state. Completeness is recomputed
        				// from the current baseline selection.
        				traverseBaselineHierarchy = traverseBaselineHierarchyButton.isEnabled() && traverseBaselineHierarchyButton.getSelection();
        				store.setValue("com.ibm.team.filesystem.ide.ui.replace_with_hierarchy", traverseBaselineHierarchyButton.getSelection()); //$NON-NLS-1$
        				setPageComplete(selectedBaseline != null);
        			}
        		});
        		for (SelectionListener listener : fTraverseBaselineHierarchyButtonListeners) {
        			traverseBaselineHierarchyButton.addSelectionListener(listener);
        		}
        		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.END).grab(true, false).applyTo(traverseBaselineHierarchyButton);
        	}
        }
        // Layout is generated after all children exist, so both the viewer and the optional
        // checkbox get grid data.
        GridLayoutFactory.fillDefaults().generateLayout(composite);
        // Applies any context set before the body existed, then starts from an empty selection so
        // the page begins incomplete.
        updateViewerInput();
        onBaselineSelectionChanged(StructuredSelection.EMPTY);
    }
    
    @Override
	public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && viewer != null)
            viewer.setFocusOnTable();
    }
    
    /**
     * Before createBody there is no viewer, and setContext relies on createBody to apply the
     * context later. The workspace list holds the source first and then the scope, with zero to
     * two entries; both set gives [source, scope]. A null component clears the viewer's component.
     */
    private void updateViewerInput() {
        if (viewer == null)
            return;
        List<ItemId<IWorkspace>> workspaces= NewCollection.arrayList();
        if (sourceWorkspace != null) {
            ItemId<IWorkspace> workspaceItemId= ItemId.create(sourceWorkspace);
            workspaces.add(workspaceItemId);
        }
        if (additionalScope != null) {
            ItemId<IWorkspace> workspaceItemId= ItemId.create(additionalScope);
            workspaces.add(workspaceItemId);
        }
        viewer.setWorkspaces(workspaces);
        if (component == null) {
            viewer.setComponent(null);
        } else {
            viewer.setComponent(ItemLocator.create(repo, component));
        }
    }
    
    /**
     * Anything other than exactly one BaselineWrapper clears the choice. For example, two selected
     * baselines give null and an incomplete page.
     */
    private void onBaselineSelectionChanged(IStructuredSelection selection) {
        selectedBaseline= null;
        if (selection.size() == 1 && selection.getFirstElement() instanceof BaselineWrapper) {
            selectedBaseline= (BaselineWrapper) selection.getFirstElement();
        }
        setPageComplete(selectedBaseline != null);
    }
    
    /**
     * Before createBody the listener is queued. Afterwards it is attached directly, or silently
     * dropped if the viewer's control is already disposed.
     */
    public void addBaselineSelectionChangeListener(ISelectionChangedListener listener) {
        if (viewer == null) {
            fBaselineSelectionListeners.add(listener);
        } else {
            if (!viewer.getControl().isDisposed()) {
                viewer.getSelectionProvider().addSelectionChangedListener(listener);
            }
        }
    }
    
    /**
     * In modes where no checkbox is created, listeners given here stay queued and are never
     * attached.
     */
    public void addTraverseBaselineHierarchyButtonSelectionListener(SelectionListener listener) {
    	if (traverseBaselineHierarchyButton == null) {
    		fTraverseBaselineHierarchyButtonListeners.add(listener);
    	} else {
    		if (!traverseBaselineHierarchyButton.isDisposed()) {
    			traverseBaselineHierarchyButton.addSelectionListener(listener);
    		}
    	}
    }
    
    /**
     * SWT's setSelection fires no selection event, so the preference is not written here. The flag
     * is set even when there is no button, and without the enabled check the button's listener
     * applies.
     */
    public void setTraverseBaselineHierarchy(boolean traverse) {
    	if (traverseBaselineHierarchyButton != null && !traverseBaselineHierarchyButton.isDisposed()) {
    		traverseBaselineHierarchyButton.setSelection(traverse);
    	} 
    	traverseBaselineHierarchy = traverse;
    }

    public boolean traverseBaselineHierarchy() {
		return traverseBaselineHierarchy;
	}

    /**
     * Null while no single baseline is selected.
     */
    public BaselineWrapper getBaseline() {
        return selectedBaseline;
    }
    
}
