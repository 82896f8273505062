/*
 * Builds the wizard page where the user names and describes a work item template and picks its
 * work items in a checkbox tree. The tree shows the roots of the wizard's resolved work breakdown
 * structure. updateTemplate copies the name, the description and the checked, non-relation
 * elements into the wizard's template descriptor. The page is complete only when the trimmed name
 * is non-blank and at least one element is checked. Select All first loads the full structure in a
 * forked container run. Add Items fetches the picked work items from the repository and adds them
 * as new roots. Controls are refreshed each time the page becomes visible.
 */
package com.ibm.team.workitem.rcp.ui.internal.wizards.templates;

import com.ibm.team.jface.tooltip.TooltipSupport;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.rcp.ui.internal.HelpContextIds;
import com.ibm.team.workitem.rcp.ui.internal.viewer.IRelation;
import com.ibm.team.workitem.rcp.ui.internal.wizards.templates.WorkBreakDownStructure.Element;
import com.ibm.team.workitem.rcp.ui.internal.wizards.templates.WorkBreakDownStructureContentProvider.ElementLoader;
import com.ibm.team.workitem.rcp.ui.internal.wizards.templates.WorkBreakDownStructureContentProvider.IElementLoader;
import com.ibm.team.workitem.rcp.ui.workitempicker.WorkItemSelectionDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Wizard page whose widgets are created in createControl, so the fields below stay null until then
 * and setTemplateName checks for that.
 */
public class SelectWorkItemsPage extends AbstractWorkItemTemplatePage {

    /**
     * Template name; a trimmed non-blank value is one of the two conditions for page completion.
     */
    private Text fNameText;
    private Text fDescriptionText;

    /**
     * Checkbox tree whose input is always the root list of the wizard's resolved structure.
     */
    private CheckboxTreeViewer fItemViewer;
    private Button fSelectAllButton, fDeselectAllButton, fAddItemsButton;

    /**
     * Starts incomplete, since no name or item exists yet; later checks recompute the flag.
     */
    protected SelectWorkItemsPage(String pageName, String title, ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
        setDescription(Messages.CreateWorkItemTemplateWizard_SELECT_WORKITEMS_PAGE_DESCRIPTION);
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite =  createComposite(parent, 1, true, false);
        initializeDialogUnits(composite);

        { // Name
            Composite nameComp = createComposite(composite, 1, true, false);
            Label nameLabel = new Label(nameComp, SWT.LEFT | SWT.HORIZONTAL);
            nameLabel.setText(Messages.SelectWorkItemsPage_TEMPLATE_NAME_LABEL);
            fNameText = new Text(nameComp, SWT.SINGLE | SWT.BORDER);
            fNameText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
            // Typing only recomputes completion; the name reaches the template when updateTemplate
            // runs.
            fNameText.addModifyListener(new ModifyListener(){
                @Override
                public void modifyText(ModifyEvent evt) {
                    updatePageComplete();
                }
            });
        }

        SashForm sashForm = new SashForm(composite, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        {
            // Description label and text
            Composite descComp = createComposite(sashForm, 1, true, true);
            Label descriptionLabel = new Label(descComp, SWT.LEFT | SWT.HORIZONTAL);
            descriptionLabel.setText(Messages.DefineTemplateAttributesPage_DESCRIPTION_LABEL);
            descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
            // The height hint on the next line asks for room for five text lines.
            fDescriptionText = new Text(descComp, SWT.BORDER | SWT.V_SCROLL | SWT.NO_SCROLL);
            fDescriptionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            ((GridData)fDescriptionText.getLayoutData()).heightHint = 5 * fDescriptionText.getLineHeight();
        }

        Composite itemComp = createComposite(sashForm, 4, true, true);

        Label listLabel = new Label(itemComp, SWT.LEFT | SWT.HORIZONTAL);
        listLabel.setText(Messages.SelectWorkItemsPage_WORK_ITEMS_LIST_LABEL);
        listLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        ((GridData)listLabel.getLayoutData()).horizontalSpan = 4;

        Composite viewerComp = new Composite(itemComp, SWT.NONE);
        viewerComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((GridData)viewerComp.getLayoutData()).horizontalSpan = 4;

        // SWT.CHECK gives each row a checkbox and SWT.SINGLE allows one highlighted row; check
        // marks are separate from that selection.
        Tree itemTree = new Tree(viewerComp, SWT.V_SCROLL | SWT.NO_SCROLL | SWT.FULL_SELECTION | SWT.CHECK | SWT.SINGLE | SWT.BORDER);
        // The tree has no label tied to it, so screen readers get the list label as its accessible
        // name.
        itemTree.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent evt) {
                if (evt.childID == ACC.CHILDID_SELF) {
                    evt.result = Messages.SelectWorkItemsPage_WORK_ITEMS_LIST_LABEL;
                }
            }});
        // The viewer area asks for ten tree rows of height.
        itemTree.setLinesVisible(true);
        ((GridData)viewerComp.getLayoutData()).heightHint = 10 * itemTree.getItemHeight();

        TreeColumn itemCol = new TreeColumn(itemTree, SWT.LEFT);
        itemCol.setMoveable(false);
        itemCol.setResizable(false);
        itemCol.pack();

        // A weight of 100 on the only column makes it fill the full width as the composite
        // resizes.
        TreeColumnLayout tableLayout = new TreeColumnLayout();
        tableLayout.setColumnData(itemCol, new ColumnWeightData(100, true));
        viewerComp.setLayout(tableLayout);

        fItemViewer = new WorkBreakDownStructureTreeViewer(itemTree);
        // Hash lookup finds items by element through equals/hashCode, which setChecked(element)
        // calls below depend on.
        fItemViewer.setUseHashlookup(true);

        // The content provider gets tree children through this loader, which is bound to the
        // parent wizard.
        IElementLoader fLoader = new ElementLoader(getParentWizard());

        fItemViewer.setContentProvider(new WorkBreakDownStructureContentProvider(fLoader));
        fItemViewer.setLabelProvider(new WorkBreakDownStructureLabelProvider());
        fItemViewer.setComparator(new ViewerComparator());
        fItemViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent evt) {
                // Ignores events while the tree is empty; otherwise it pushes the event's state
                // onto the element through the viewer and recomputes completion.
                if (fItemViewer.getTree().getItemCount() > 0) {
                    Object elem = evt.getElement();
                    fItemViewer.setChecked(elem, evt.getChecked());
                    updatePageComplete();
                }
            }
        });

        // Adds tooltips to the tree control.
        new TooltipSupport(fItemViewer.getControl(), true, false);

        fSelectAllButton = new Button(itemComp, SWT.PUSH);
        fSelectAllButton.setText(Messages.SelectWorkItemsPage_SELECT_ALL_ACTION);
        fSelectAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                // May block in a progress run while the full structure loads.
                loadAndSelectAll();
            }});
        setButtonLayoutData(fSelectAllButton);

        fDeselectAllButton = new Button(itemComp, SWT.PUSH);
        fDeselectAllButton.setText(Messages.SelectWorkItemsPage_DESELECT_ALL_ACTION);
        fDeselectAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                // Clears every check mark, so the page becomes incomplete until something is
                // checked again.
                fItemViewer.setAllChecked(false);
                updatePageComplete();
            }});
        setButtonLayoutData(fDeselectAllButton);

        fAddItemsButton = new Button(itemComp, SWT.PUSH);
        fAddItemsButton.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false, 1, 1));
        fAddItemsButton.setText(Messages.SelectWorkItemsPage_ADD_WORKITEMS_ACTION);
        fAddItemsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                CreateWorkItemTemplateWizard wizard = getParentWizard();
                // Uses the template's project area, or null when the wizard has no template yet.
                IProjectAreaHandle project = wizard.getTemplate() != null ? wizard.getTemplate().getProjectArea() : null;
                WorkItemSelectionDialog dialog = new WorkItemSelectionDialog(getShell(), project, true);
                dialog.setShowCreateLink(false);

                final List<Element<IWorkItem, IRelation>> newElems = new ArrayList<Element<IWorkItem, IRelation>>();
                // When this returns null, nothing further happens.
                final IWorkItemHandle[] newHandles = dialog.getMultipleWorkItems();
                if (newHandles != null)
                {
                    try {
                        // Forked and cancelable; results go into the final list newElems because
                        // the runnable cannot assign local variables.
                        getContainer().run(true, true, new IRunnableWithProgress() {
                            @Override
                            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                try {
                                    // Three units are allotted and the fetch takes one of them.
                                    final SubMonitor progress = SubMonitor.convert(monitor, Messages.SelectWorkItemsPage_TASK_ADD_WORKITEMS, 3);
                                    IAuditableClient client = (IAuditableClient)wizard.getRepository().getClientLibrary(IAuditableClient.class);
                                    List<IWorkItem> newItems = client.fetchCurrentAuditables(Arrays.asList(newHandles),
                                            IWorkItem.FULL_PROFILE, progress.newChild(1));

                                    // The fetched items are turned into structure elements; an
                                    // empty fetch adds nothing.
                                    if (!newItems.isEmpty())
                                        newElems.addAll(getParentWizard().getResolvedInput().createElements(newItems.toArray(new IWorkItem[newItems.size()])));

                                } catch (TeamRepositoryException ex) {
                                    // Wrapped so the container rethrows it to the caller, where
                                    // handleFailedWorkItemLoad shows it.
                                    throw new InvocationTargetException(ex, ex.getLocalizedMessage());
                                } finally {
                                    monitor.done();
                                }
                            }});
                    } catch (InterruptedException e) {
                        // A cancelled run becomes an OperationCanceledException for the UI.
                        throw new OperationCanceledException();
                    }catch (InvocationTargetException ex) {
                        handleFailedWorkItemLoad(ex);
                    }

                    // After a failure or an empty fetch the list is empty, so the viewer and
                    // template stay unchanged.
                    if (!newElems.isEmpty()) {
                        // The new roots join the structure, the viewer input is rebuilt, and the
                        // new elements are checked only after that so the marks land on the
                        // rebuilt items.
                        getParentWizard().getResolvedInput().addRoots(newElems);
                        updateWorkItemViewerInputIfDirty(wizard.getResolvedInput());
                        fItemViewer.setInput(getParentWizard().getResolvedInput().getRoots());

                        for (Element<IWorkItem, IRelation> cur : newElems)
                            fItemViewer.setChecked(cur, true);
                        // Puts the newly checked items into the template, then recomputes
                        // completion.
                        updateTemplate();
                        updatePageComplete();
                    }
                }
            }});
        setButtonLayoutData(fDeselectAllButton);

        // Gives the description one quarter of the sash height and the item area three quarters.
        sashForm.setWeights(new int[] {1, 3});
        fNameText.setFocus();
        setControl(composite);
        Dialog.applyDialogFont(composite);

        // Binds the page to its help context so the help key opens the matching topic.
        HelpContextIds.hookHelpListener(composite, "com.ibm.team.workitem.rcp.ui.new_work_item_template_wizard_main_page");
    }

    /**
     * Shows a load error, adding the exception text when present; e.g. a reason "timeout" is bound
     * into the reason message, while a null or empty reason gives the plain message.
     */
    private void handleFailedWorkItemLoad(InvocationTargetException ex) {
        String reason = ex.getLocalizedMessage();
        if (reason != null && reason.length() > 0)
            setErrorMessage(NLS.bind(Messages.SelectWorkItemsPage_ERROR_RESOLVE_WORKITEMS_REASON, Messages.SelectWorkItemsPage_ERROR_RESOLVE_WORKITEMS, new Object[] { reason }));
        else
            setErrorMessage(Messages.SelectWorkItemsPage_ERROR_RESOLVE_WORKITEMS);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible)
            updatePageControls();
    }

    /**
     * Writes the current widget state to the template first, then enables the fields and buttons
     * only when the resolved input is non-null and non-empty; otherwise they are disabled and the
     * viewer input is left as is.
     */
    void updatePageControls() {
        updateTemplate();

        WorkBreakDownStructure inputItems = getParentWizard().getResolvedInput();
        if (inputItems != null && !inputItems.isEmpty()) {
            fNameText.setEnabled(true);
            fDescriptionText.setEnabled(true);

            updateWorkItemViewerInputIfDirty(inputItems);
            fSelectAllButton.setEnabled(true);
            fDeselectAllButton.setEnabled(true);
        } else {
            fNameText.setEnabled(false);
            fDescriptionText.setEnabled(false);

            fSelectAllButton.setEnabled(false);
            fDeselectAllButton.setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateWorkItemViewerInputIfDirty(WorkBreakDownStructure inputItems) {
        Object oldInput = fItemViewer.getInput();
        List<Element<IWorkItem, IRelation>> newInput = inputItems.getRoots();
        if (!newInput.equals(oldInput))
            updateWorkItemViewerInput(inputItems);
    }

    /**
     * Rebuilds the viewer: it saves the expanded elements, expands only the first level of the new
     * input, and restores the saved expansion when there was any.
     */
    private void updateWorkItemViewerInput(WorkBreakDownStructure inputItems) {
        Object[] expandedElements = fItemViewer.getExpandedElements();
        fItemViewer.setAutoExpandLevel(1);
        fItemViewer.setInput(inputItems.getRoots());

        if (expandedElements.length != 0) {
            fItemViewer.setExpandedElements(expandedElements);
            fItemViewer.refresh();
        }

        // Checks every work item whose identifier is in the wizard's initial selection; e.g. with
        // selection {12} and items 12, 15 and 12, both elements with identifier 12 are checked and
        // 15 is not.
        Set<Integer> initSelection = getParentWizard().getInitialSelection();
        Set<Element<IWorkItem, IRelation>> checked = new HashSet<Element<IWorkItem, IRelation>>(initSelection.size());
        for (Element<IWorkItem, IRelation> cur : inputItems.getWorkItems())
            if (initSelection.contains(cur.getIdentifier()))
                checked.add(cur);

        // Replaces all check marks, so marks made by hand before the rebuild are lost, and then
        // syncs the template.
        fItemViewer.setCheckedElements(checked.toArray());
        updateTemplate();
    }

    /**
     * Same rule updateTemplate applies; a name of "  " trims to empty and leaves the page
     * incomplete.
     */
    private void updatePageComplete() {
        Object[] checkedItems = fItemViewer.getCheckedElements();

        String templateName = fNameText.getText().trim();
        setPageComplete(templateName.length() > 0 && (checkedItems != null && checkedItems.length > 0));
    }

    /**
     * Syncs the template from the widgets; a blank name leaves the old name, while the description
     * is always overwritten.
     */
    void updateTemplate() {
        Object[] checkedItems = fItemViewer.getCheckedElements();

        String templateName = fNameText.getText().trim();
        WorkItemTemplateDescriptor template = getParentWizard().getTemplate();
        if (template != null) {
            if (templateName.length() > 0)
                template.setName(templateName);
            template.setDescription(fDescriptionText.getText().trim());

            // The work item list is replaced only when something is checked.
            if (checkedItems != null && checkedItems.length > 0) {
                Set<Integer> containedIDs = new HashSet<Integer>();
                List<IWorkItem> workItems = new ArrayList<IWorkItem>();
                for (Object cur : checkedItems) {
                    if (cur instanceof Element<?, ?>) {
                        Element<?, ?> curElem = (Element<?, ?>)cur;
                        // Relation elements are skipped, and an identifier seen before is dropped;
                        // a work item shown under two parents appears twice in the checked list
                        // but is added once, in tree order.
                        if (!curElem.isRelation()  && !containedIDs.contains(curElem.getIdentifier())) {
                            workItems.add((IWorkItem)curElem.getData());
                            containedIDs.add(curElem.getIdentifier());
                        }
                    }
                }
                template.setWorkItems(workItems);
            }
        }
        setPageComplete(templateName.length() > 0 && (checkedItems != null && checkedItems.length > 0));
    }

    /**
     * Assumes this page is only ever added to a CreateWorkItemTemplateWizard.
     */
    private CreateWorkItemTemplateWizard getParentWizard() {
        return (CreateWorkItemTemplateWizard)getWizard();
    }

    /**
     * Loads the full structure in a forked, cancelable run, then rebuilds the input and checks
     * everything; after a failed load it still checks all of the elements already shown.
     */
    protected void loadAndSelectAll() {
        try {
            getContainer().run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    loadIfRequired(monitor);
                }});
        } catch (InterruptedException e) {
            throw new OperationCanceledException();
        }catch (InvocationTargetException ex) {
            handleFailedWorkItemLoad(ex);
        }

        updateWorkItemViewerInputIfDirty(getParentWizard().getResolvedInput());
        fItemViewer.setInput(getParentWizard().getResolvedInput().getRoots());
        fItemViewer.setAllChecked(true);
        updatePageComplete();
    }

    /**
     * Runs off the UI thread, so it touches only the wizard's model and no widgets. It returns at
     * once when the structure is already fully loaded; otherwise it rebuilds it from the current
     * root items and replaces the wizard's resolved input.
     */
    private void loadIfRequired(IProgressMonitor monitor) throws InvocationTargetException {
        if (getParentWizard().getResolvedInput().isFullyLoaded())
            return;

        List<IWorkItem> roots = getParentWizard().getResolvedInput().getRootItems();

        final SubMonitor progress = SubMonitor.convert(monitor, Messages.SelectWorkItemsPage_TASK_SELECT_ALL, 3);

        try {
            // Repository failures are wrapped below so the container can pass them to
            // handleFailedWorkItemLoad.
            WorkBreakDownStructure fullWbs = getParentWizard().createWorkBreakDownStructure(roots, true, progress);
            getParentWizard().setResolvedInput(fullWbs);
        } catch (TeamRepositoryException e) {
            throw new InvocationTargetException(e, e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing before createControl has run; afterwards it sets the text, recomputes
     * completion and pushes the name into the template.
     */
    public void setTemplateName(String name) {
        if (fNameText != null) {
            fNameText.setText(name);
            updatePageComplete();
            updateTemplate();
        }
    }

}
