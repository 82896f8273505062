/*
 * Builds a form section where a process aspect editor chooses whether a rule covers all components
 * or a specific list, and turns that choice back into a ComponentMatchBlock. createControl copies
 * the match-all flag from its input, lays out two radio buttons and a table with add and remove
 * buttons, shows a loading placeholder, and schedules a background job that fetches the stored
 * components by UUID and refills the table. Adding opens a deferred selection dialog that another
 * job fills with the repository's components; removing drops the table's selected rows. The
 * table's input list is the shared model that the button handlers, populateComps and getResult all
 * read or change, so getResult needs createControl to have run first.
 */
package com.ibm.team.filesystem.ide.ui.process;

import com.ibm.team.filesystem.common.internal.process.ComponentMatchBlock;
import com.ibm.team.filesystem.ide.ui.internal.util.DisplayHelper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.labelproviders.ComponentWrapperLabelProvider;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.ide.ui.ProcessAspect;
import com.ibm.team.process.ide.ui.ProcessAspectEditor;
import com.ibm.team.process.internal.ide.ui.editors.util.DeferredElementListSelectionDialog;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ComponentMatchBlockPart {

    /**
     * Supplies the aspect, and through it the repository, and is marked dirty by the add, remove
     * and match-all handlers.
     */
    private final ProcessAspectEditor editor;

    /**
     * Copied from the input in createControl, then set from the match-all radio's getSelection()
     * in its listener, so it follows that radio whenever it is selected or deselected; getResult
     * reads it.
     */
    private volatile boolean matchAll;

    /**
     * Its input is the ArrayList created in createControl, which add, remove and populateComps
     * change in place before calling refresh; it briefly holds a String placeholder as well as
     * ComponentWrapper items.
     */
    private TableViewer componentList;

    /**
     * Replaced on every add; the fetch job reaches the open dialog through this field to deliver
     * its elements.
     */
    private DeferredElementListSelectionDialog componentDialog;

    private Button matchSpecificButton;

    private Button removeComponentButton;

    private Button addComponentButton;

    public ComponentMatchBlockPart(ProcessAspectEditor editor) {
        this.editor = editor;
    }

    public void createControl(ComponentMatchBlock input, Composite parent, FormToolkit toolkit) {
        matchAll = input.matchAll;

        // Fills horizontally and grabs only horizontal space; shared by the heading and both
        // radios.
        GridDataFactory dataFactory = GridDataFactory.fillDefaults().grab(true, false);

        Label label = toolkit.createLabel(parent, Messages.ComponentScopeDefinitionBlock_1);
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        dataFactory.applyTo(label);

        final Button matchAllButton = toolkit.createButton(parent, Messages.DisallowIncomingChangeAdvisorAspectEditor_MATCH_ALL_COMPONENTS_BUTTON_TEXT, SWT.RADIO);
        dataFactory.applyTo(matchAllButton);
        matchAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editor.setDirty();
                matchAll = matchAllButton.getSelection();
            }
        });

        matchSpecificButton = toolkit.createButton(parent, Messages.DisallowIncomingChangeAdvisorAspectEditor_MATCH_SPECIFIC_COMPONENTS_BUTTON_TEXT, SWT.RADIO);
        dataFactory.applyTo(matchSpecificButton);

        Composite componentComposite = toolkit.createComposite(parent);
        GridLayoutFactory.fillDefaults().spacing(5, 3).numColumns(2).applyTo(componentComposite);
        // copy() lets this composite also grab vertical space without changing the shared factory.
        dataFactory.copy().grab(true, true).applyTo(componentComposite);

        final Table table = toolkit.createTable(componentComposite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        componentList = new TableViewer(table);
        componentList.setContentProvider(new ArrayContentProvider());
        componentList.setLabelProvider(new StringOrComponentWrapperLabelProvider());
        componentList.setInput(new ArrayList<ComponentWrapper>());
        // Sorting applies to the view only; the backing list keeps insertion order.
        componentList.setComparator(new ViewerComparator());
        // The 30-pixel indent sets the table under the radio buttons.
        GridDataFactory.fillDefaults().grab(true, true).indent(30, 0).applyTo(table);

        Composite buttonComposite = toolkit.createComposite(componentComposite);
        GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.TOP).grab(false, true).applyTo(buttonComposite);
        GridLayoutFactory.fillDefaults().spacing(5, 3).numColumns(1).applyTo(buttonComposite);

        addComponentButton = toolkit.createButton(buttonComposite, Messages.ComponentScopeDefinitionBlock_2, SWT.FLAT);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(addComponentButton);
        addComponentButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // addComponents returns true only if at least one ComponentWrapper was appended,
                // so a cancelled or empty pick neither dirties the editor nor refreshes.
                if (addComponents(editor, (List<ComponentWrapper>) componentList.getInput())) {
                    editor.setDirty();
                    componentList.refresh();
                }
            }
        });

        removeComponentButton = toolkit.createButton(buttonComposite, Messages.ComponentScopeDefinitionBlock_3, SWT.FLAT);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(removeComponentButton);
        removeComponentButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // True only when removeAll actually changed the list.
                if (removeComponents(editor, (List<ComponentWrapper>) componentList.getInput())) {
                    editor.setDirty();
                    componentList.refresh();
                }
            }
        });
        // Starts disabled because nothing is selected yet; the listener below enables it once a
        // row is selected.
        removeComponentButton.setEnabled(false);

        componentList.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                removeComponentButton.setEnabled(selection != null && !selection.isEmpty());
            }
        });

        Display display = parent.getDisplay();
        // Deferred so the first enablement pass runs after the radio selections below are set; the
        // dispose check covers a form closed before the runnable runs.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!matchSpecificButton.isDisposed()) {
                    updateEnablement();
                }
            }
        });

        // setSelection fires no SWT selection events, so setting the initial state neither runs
        // the listeners nor dirties the editor.
        matchAllButton.setSelection(input.matchAll);
        matchSpecificButton.setSelection(!input.matchAll);
        // SWT also fires this listener when the radio is deselected, so switching in either
        // direction updates enablement.
        matchSpecificButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateEnablement();
            }
        });

        GridLayoutFactory.fillDefaults().spacing(5, 3).numColumns(1).applyTo(parent);

        // A snapshot of the stored rules, so the job does not read the input object while the UI
        // works.
        final ArrayList<ComponentMatchBlock.ComponentMatchRule> comps = new ArrayList<ComponentMatchBlock.ComponentMatchRule>(
                input.components);
        // If the fetch fails, the exception leaves run unchecked before populateComps clears the
        // list, so the loading placeholder stays in the table.
        Job populateCompsJob = new Job("Populate components") { //$NON-NLS-1$

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    populateComps(comps, editor);
                } catch (TeamRepositoryException e) {
                    throw new RuntimeException(e);
                }
                return Status.OK_STATUS;
            }
        };
        // placeholder entry shown until the job has fetched the components
        ((ArrayList<Object>) componentList.getInput()).add(Messages.DisallowIncomingChangeAdvisorAspectEditor_LOADING_COMPONENTS);
        componentList.refresh();

        // A system job does not appear in the progress UI.
        populateCompsJob.setSystem(true);
        populateCompsJob.schedule();
    }

    /**
     * The table and add button are live only in specific mode; remove also needs at least one
     * selected row, e.g. specific mode with no selection leaves remove disabled.
     */
    private void updateEnablement() {
        boolean listEnabled = matchSpecificButton.getSelection();
        componentList.getTable().setEnabled(listEnabled);
        addComponentButton.setEnabled(listEnabled);
        removeComponentButton.setEnabled(listEnabled && componentList.getTable().getSelectionCount() > 0);
    }

    /**
     * Lets the table and dialog show plain String messages among ComponentWrapper items: Strings
     * are shown as their own text with no image, and everything else goes to the wrapped
     * ComponentWrapperLabelProvider.
     */
    private static class StringOrComponentWrapperLabelProvider implements ILabelProvider {

        ComponentWrapperLabelProvider real;

        public StringOrComponentWrapperLabelProvider() {
            real = new ComponentWrapperLabelProvider();
        }

        @Override
        public void addListener(ILabelProviderListener listener) {
            real.addListener(listener);
        }

        @Override
        public void dispose() {
            real.dispose();
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            return real.isLabelProperty(element, property);
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
            real.removeListener(listener);
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof String) {
                return null;
            }
            return real.getImage(element);
        }

        @Override
        public String getText(Object element) {
            if (element instanceof String) {
                return (String) element;
            }
            return real.getText(element);
        }
    }

    /**
     * Creates a fetch job and a dialog that shows a placeholder, schedules the job, then blocks in
     * open(); the job swaps in the real elements on the UI thread. Chosen wrappers are appended
     * without a duplicate check, so a component already listed can be added again. Returns true
     * only if something was appended.
     */
    private boolean addComponents(ProcessAspectEditor editor, final List<ComponentWrapper> componentNameModel) {
        final ProcessAspect aspect = editor.getAspect();
        final IProcessItem underlyingProcessItem = aspect.getProcessContainerWorkingCopy().getUnderlyingProcessItem();
        // The repository is the origin of the process item being edited.
        final ITeamRepository repository = (ITeamRepository) underlyingProcessItem.getOrigin();

        Job fetchComponentNames = new Job(Messages.ComponentScopeDefinitionBlock_4) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                List<?> components;
                try {
                    components = queryComponents(repository, SubMonitor.convert(monitor));
                } catch (TeamRepositoryException x) {
                    StatusUtil.log(this, x);
                    // On failure the dialog gets one message String, which the result loop below
                    // ignores because it is not a ComponentWrapper.
                    components = Collections.singletonList(Messages.ComponentScopeDefinitionBlock_5);
                }
                final List<?> toPassIn = components;
                // Runs on the dialog's shell thread, since SWT widgets may only be touched there.
                DisplayHelper.asyncExec(componentDialog.getShell(), new Runnable() {
                    @Override
                    public void run() {
                        // Marks fetching done before the new elements replace the placeholder.
                        componentDialog.setFetchingDone();
                        componentDialog.setElements(toPassIn.toArray());
                    }
                });
                return Status.OK_STATUS;
            }

            private List<ComponentWrapper> queryComponents(ITeamRepository repo, SubMonitor monitor) throws TeamRepositoryException {
                // Two units of work: one for the search, one for fetching the full items.
                monitor.beginTask("Finding Components", 2);
                IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repository);
                // A fresh criteria object with nothing set and a limit of Integer.MAX_VALUE, so
                // the search is not capped by count.
                List<IComponentHandle> comps = workspaceManager.findComponents(IComponentSearchCriteria.FACTORY.newInstance(), Integer.MAX_VALUE, monitor.newChild(1));
                List<IComponent> complete = repo.itemManager().fetchCompleteItems(comps, 0, monitor.newChild(1));
                comps = null;
                ArrayList<ComponentWrapper> wrapped = new ArrayList<ComponentWrapper>(complete.size());
                for (IComponent comp : complete) {
                    wrapped.add(new ComponentWrapper(repo, comp));
                }
                return wrapped;
            }
        };
        componentDialog = new DeferredElementListSelectionDialog(fetchComponentNames, componentList.getControl().getShell(), new StringOrComponentWrapperLabelProvider());
        // Placeholder shown until the job calls setElements.
        componentDialog.setElements(new String[] { Messages.ComponentScopeDefinitionBlock_6 });
        componentDialog.setTitle(Messages.ComponentScopeDefinitionBlock_7);
        componentDialog.setMessage(Messages.ComponentScopeDefinitionBlock_8);
        componentDialog.setComparator(new ViewerComparator());

        fetchComponentNames.setUser(false);
        fetchComponentNames.schedule();

        // Cancelling stops a fetch that is still running once the dialog has been dismissed.
        if (componentDialog.open() != Window.OK) {
            fetchComponentNames.cancel();
            return false;
        }

        // Also cancelled after OK; if the job has already finished this has no effect.
        fetchComponentNames.cancel();
        boolean added = false;
        Object[] result = componentDialog.getResult();
        // Only ComponentWrapper results are kept; placeholder or error Strings that were selected
        // are skipped.
        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                if (result[i] instanceof ComponentWrapper) {
                    ComponentWrapper comp = (ComponentWrapper) result[i];
                    componentNameModel.add(comp);
                    added = true;
                }
            }
            return added;
        }
        return added;
    }

    /**
     * Removes every selected element from the model; the caller refreshes only when this returns
     * true.
     */
    private boolean removeComponents(ProcessAspectEditor editor, List<ComponentWrapper> componentNameModel) {
        ISelection selection = componentList.getSelection();
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            return componentNameModel.removeAll(ss.toList());
        }
        return false;
    }

    /**
     * Runs in the populate job, off the UI thread. It builds one handle per stored rule UUID,
     * fetches all full items in one call, and replaces the list contents. Null results are
     * skipped, so a rule whose component is not returned drops out of the list and out of the next
     * getResult. The refresh is then posted to the UI thread.
     */
    private void populateComps(Collection<ComponentMatchBlock.ComponentMatchRule> cmrs, ProcessAspectEditor editor) throws TeamRepositoryException {
        ProcessAspect aspect = editor.getAspect();
        IProcessItem underlyingProcessItem = aspect.getProcessContainerWorkingCopy().getUnderlyingProcessItem();
        ITeamRepository repo = (ITeamRepository) underlyingProcessItem.getOrigin();
        ArrayList<IComponentHandle> compHandles = new ArrayList<IComponentHandle>(cmrs.size());
        for (ComponentMatchBlock.ComponentMatchRule rule : cmrs) {
            IComponentHandle handle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(rule.uuid, null);
            compHandles.add(handle);
        }
        List<IComponent> full = repo.itemManager().fetchCompleteItems(compHandles, 0, null);
        List<ComponentWrapper> comps = (List<ComponentWrapper>) componentList.getInput();
        // Clearing also removes the loading placeholder added in createControl.
        comps.clear();
        for (IComponent comp : full) {
            if (comp == null) {
                continue;
            }
            comps.add(new ComponentWrapper(repo, comp));
        }
        Display display = componentList.getTable().getDisplay();
        if (display == null) {
            return;
        }
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                // The form may have closed while the fetch ran.
                if (componentList.getTable().isDisposed()) {
                    return;
                }
                componentList.refresh();
            }
        });
    }

    /**
     * Builds a new block from the current flag and list, one rule per wrapper keyed by the
     * component's item id. The list is kept even when matchAll is true, and rules follow insertion
     * order, not the table's sorted order.
     */
    public ComponentMatchBlock getResult() {
        List<ComponentWrapper> comps = (List<ComponentWrapper>) componentList.getInput();
        ComponentMatchBlock block = new ComponentMatchBlock();
        block.matchAll = matchAll;
        block.components = new ArrayList<ComponentMatchBlock.ComponentMatchRule>(comps.size());
        for (ComponentWrapper comp : comps) {
            block.components.add(new ComponentMatchBlock.ComponentMatchRule(comp.getComponent().getItemId()));
        }
        return block;
    }

}
