/*
 * Builds a work item template from the work items selected in the workbench. init collects the
 * selected handles, and createPageControls then starts a background run that logs in if needed,
 * fetches the full items, records their ids, wraps them in a WorkBreakDownStructure and creates a
 * template descriptor in the project area of the first root item. The wizard pages read this
 * shared state through the public getters, and performFinish sends the descriptor and its work
 * items to the template client. Every repository access goes through getRepository, which uses the
 * origin of the first selected handle and throws IllegalStateException when nothing was selected.
 */
package com.ibm.team.workitem.rcp.ui.internal.wizards.templates;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemTemplateClient;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.template.WorkItemTemplateParameterFinder;
import com.ibm.team.workitem.rcp.core.WorkItemEditorHistoryEntry;
import com.ibm.team.workitem.rcp.ui.internal.ImagePool;
import com.ibm.team.workitem.rcp.ui.internal.viewer.IRelation;
import com.ibm.team.workitem.rcp.ui.internal.viewer.LinkRelationProvider;
import com.ibm.team.workitem.rcp.ui.internal.wizards.templates.WorkBreakDownStructure.Element;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.progress.UIJob;

/**
 * Creates a work item template.
 */
public class CreateWorkItemTemplateWizard extends Wizard implements INewWizard {

    /**
     * Distinct work item handles gathered by init, in selection order; stays null when init gets a
     * null or empty selection.
     */
    private List<IWorkItemHandle>               fInput;
    private WorkBreakDownStructure              fResolvedInput;
    /**
     * Ids of the items fetched at start-up; created empty at the beginning of the initialization
     * job, before any fetch, so pages see an empty set rather than null even if the fetch fails.
     */
    private Set<Integer>                        fInitialSelection;
    /**
     * Set only when a project area is found for the first root item; it stays null otherwise, and
     * createPageControls uses null to decide whether initialization has to run.
     */
    private WorkItemTemplateDescriptor          fTemplate;
    /**
     * Parameter names found in the template's work items; filled only by
     * discoverPossibleParametersFromWorkItems.
     */
    private Set<String>                         fPossibleParameters;

    /**
     * A progress monitor is requested because both initialization and finishing run their
     * repository work through getContainer().run with progress reporting.
     */
    public CreateWorkItemTemplateWizard() {
        setDefaultPageImageDescriptor(ImagePool.CREATE_WORKITEM_TEMPLATE_WIZARD);
        setNeedsProgressMonitor(true);
        setWindowTitle(Messages.CreateWorkItemTemplateWizard_WIZARD_TITLE);
    }

    public WorkBreakDownStructure getResolvedInput() {
        return fResolvedInput;
    }

    public void setResolvedInput(WorkBreakDownStructure wbs) {
        this.fResolvedInput = wbs;
    }

    public WorkItemTemplateDescriptor getTemplate() {
        return fTemplate;
    }

    /**
     * Returns an empty set instead of null when the initialization job has not run yet.
     */
    public Set<Integer> getInitialSelection() {
        return fInitialSelection != null ? fInitialSelection : Collections.<Integer>emptySet();
    }

    /**
     * The page names given here are the keys that performFinish and the initialization job pass to
     * getPage, so they must stay in step with those lookups.
     */
    @Override
    public void addPages() {
        super.addPage(getSelectWorkItemsPage());
        super.addPage(new DefineTemplateVariablesPage("defineTemplateVariablesPage", Messages.CreateWorkItemTemplateWizard_VARIABLES_PAGE_TITLE, null)); //$NON-NLS-1$
        super.addPage(new DefineTemplateParametersPage("defineTemplateParametersPage", Messages.CreateWorkItemTemplateWizard_PARAMETERS_PAGE_TITLE, null)); //$NON-NLS-1$
    }
    
    /**
     * Overridable factory for the first page; a replacement page still has to carry the name
     * selectWorkItemsPage and be a SelectWorkItemsPage, because it is looked up and cast by that
     * name.
     */
    protected SelectWorkItemsPage getSelectWorkItemsPage() {
        return new SelectWorkItemsPage("selectWorkItemsPage", //$NON-NLS-1$
                Messages.CreateWorkItemTemplateWizard_SELECT_WORKITEMS_PAGE_TITLE, null);
    }

    /**
     * Initialization is started only after the page controls exist, because the background job
     * reports progress in the container and then refreshes the first page's controls.
     */
    @Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);
        if (fTemplate == null) {
            initializeWizard();
        }
    }
    
    /**
     * Lets the selection page write its choices into the template on the UI thread first, then
     * creates the template in a forked, cancelable run. On failure the current page shows an error
     * and is marked incomplete, and false keeps the wizard open.
     */
    @Override
    public boolean performFinish() {

        SelectWorkItemsPage selItemPage = (SelectWorkItemsPage) getPage("selectWorkItemsPage"); //$NON-NLS-1$
        if (selItemPage != null) {
            selItemPage.updateTemplate();
        }

        try {
            getContainer().run(true, true, new IRunnableWithProgress() {                
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // getRepository can throw IllegalStateException when no work items were
                    // selected; it is wrapped below so it reaches the outer handler like a
                    // repository error.
                    SubMonitor progress = SubMonitor.convert(monitor, Messages.CreateWorkItemTemplateWizard_TASK_FINISH, 2);
                    try {
                        IWorkItemTemplateClient templateClient = (IWorkItemTemplateClient) getRepository().getClientLibrary(IWorkItemTemplateClient.class);
                        templateClient.createTemplate(fTemplate, fTemplate.getWorkItems(), progress.newChild(1));
                    } catch (TeamRepositoryException ex) {
                        throw new InvocationTargetException(ex, ex.getLocalizedMessage());
                    } catch (IllegalStateException ex) {
                        throw new InvocationTargetException(ex, ex.getLocalizedMessage());
                    } finally {
                        monitor.done();
                    }
                }
            });
            return true;
        } catch (Exception ex) {
            
            // handle cancellation
            if (ex instanceof InterruptedException) {
                // Cancelling the run surfaces as InterruptedException and is rethrown as
                // OperationCanceledException instead of being shown as an error.
                throw new OperationCanceledException(ex.getLocalizedMessage());
            }
            
            WizardPage curPage = (WizardPage) getContainer().getCurrentPage();
            String reason = ex.getLocalizedMessage();
            // Some exceptions carry no message, so the generic save error is shown alone;
            // otherwise the reason is bound into the combined message.
            if (reason == null) {
                curPage.setErrorMessage(Messages.CreateWorkItemTemplateWizard_ERROR_ON_SAVE_TEMPLATE);
            } else {
                curPage.setErrorMessage(NLS.bind(Messages.CreateWorkItemTemplateWizard_ERROR_REASON_SAVE_TEMPLATE, 
                        Messages.CreateWorkItemTemplateWizard_ERROR_ON_SAVE_TEMPLATE, new Object[] { reason }));
            }
            
            curPage.setPageComplete(false);
            return false;
        }
    }

    /**
     * Unwraps editor history entries to their work item and resolves item references; anything
     * else that is not a work item handle is ignored. For example, a selection of a history entry
     * for item A, a reference to A and a text node yields just [A], because duplicates are dropped
     * by equality.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        if (selection == null || selection.isEmpty())
            return;

        List<IWorkItemHandle> input = new ArrayList<IWorkItemHandle>();
        for (Object cur : selection.toList()) {
            if (cur instanceof WorkItemEditorHistoryEntry) {
                cur = ((WorkItemEditorHistoryEntry) cur).getWorkItem();
            } else if (cur instanceof IReference) {
                IReference curRef = (IReference) cur;
                if (curRef.isItemReference()) {
                    cur = curRef.resolve();
                }
            }

            if (cur instanceof IWorkItemHandle && !input.contains(cur)) {
                input.add((IWorkItemHandle) cur);
            }
        }

        fInput = input;
    }

    /**
     * The outer UIJob runs on the UI thread after the current call returns, then forks the
     * repository work through the container. The four progress units cover login, fetch and
     * identifier creation; the structure is built without following links.
     */
    private void initializeWizard() {

        new UIJob("") { //$NON-NLS-1$
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {

                try {
                    // Assigned before the forked run so the set exists even if the fetch below
                    // fails.
                    fInitialSelection = new HashSet<Integer>();
                    getContainer().run(true, true, new IRunnableWithProgress() {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            SubMonitor progress = SubMonitor.convert(monitor, Messages.CreateWorkItemTemplateWizard_TASK_INIT, 4);
                            try {
                                try {
                                    // Logging in only when needed avoids a second login for an
                                    // already connected repository.
                                    if(!getRepository().loggedIn()) {
                                        getRepository().login(progress.newChild(1));
                                    }
                                    IAuditableClient client = (IAuditableClient) getRepository().getClientLibrary(IAuditableClient.class);
                                    List<IWorkItem> itemList = client.fetchCurrentAuditables(getInput(), IWorkItem.FULL_PROFILE,
                                            progress.newChild(1));

                                    // fill the set of selected work items
                                    for (IWorkItem curItem : itemList) {
                                        fInitialSelection.add(curItem.getId());
                                    }

                                    // resolveLinks is false, so only the fetched items become
                                    // roots and no linked items are loaded here.
                                    progress.beginTask(Messages.CreateWorkItemTemplateWizard_TASK_FETCH_LINKED_ITEMS, 1);
                                    fResolvedInput = createWorkBreakDownStructure(itemList, false, progress);
                                } catch (TeamRepositoryException ex) {
                                    throw new InvocationTargetException(ex, Messages.CreateWorkItemTemplateWizard_ERROR_ON_RESOLVE_WORKITEM_HANDLES);
                                }

                                try {
                                    // initialize template
                                    IProjectAreaHandle project = null;
                                    // The project area is taken from the first root only; with no
                                    // fetched items the project stays null and no template
                                    // descriptor is created.
                                    if (!fResolvedInput.isEmpty()) {
                                        Element<IWorkItem, IRelation> first = fResolvedInput.getRoots().get(0);
                                        IWorkItem firstItem = first.getData();
                                        project = firstItem.getProjectArea();
                                    }
                                    
                                    if (project != null) {
                                        IWorkItemTemplateClient templateClient = (IWorkItemTemplateClient) getRepository().getClientLibrary(IWorkItemTemplateClient.class);
                                        fTemplate = new WorkItemTemplateDescriptor(
                                                templateClient.createTemplateIdentifier(project, progress
                                                        .newChild(1)), project);
                                    }
                                } catch (TeamRepositoryException ex) {
                                    throw new InvocationTargetException(ex, Messages.CreateWorkItemTemplateWizard_ERROR_ON_IDENTIFIER_GENERATION);
                                }

                                // update the page in a separate, delayed UI job
                                new UIJob("") { //$NON-NLS-1$

                                    @Override
                                    public IStatus runInUIThread(IProgressMonitor monitor) {
                                        IWizardPage page = getPage("selectWorkItemsPage"); //$NON-NLS-1$
                                        if (page != null) {
                                            ((SelectWorkItemsPage) page).updatePageControls();
                                        }
                                        return Status.OK_STATUS;
                                    }

                                }.schedule(500);
                            } catch (IllegalStateException ex) {
                                throw new InvocationTargetException(ex, ex.getLocalizedMessage());
                            } finally {
                                monitor.done();
                            }
                        }
                    });
                } catch (Exception ex) {

                    // handle cancellation
                    if (ex instanceof InterruptedException) {
                        throw new OperationCanceledException(ex.getLocalizedMessage());
                    }

                    // Errors arrive wrapped in InvocationTargetException, so the cause is tested:
                    // a missing selection (IllegalStateException) is shown as a warning,
                    // everything else as an error.
                    if (ex.getCause() instanceof IllegalStateException) {
                        reportMessage(ex, false);
                    } else {
                        reportMessage(ex, true);
                    }
                }

                return Status.OK_STATUS;
            }

        }.schedule();
    }

    /**
     * Builds a structure whose roots are the given items. The map keyed by null marks them as the
     * top level; when resolveLinks is true their linked items are walked level by level and the
     * structure is flagged fully loaded. Roots are added after the walk.
     */
    WorkBreakDownStructure createWorkBreakDownStructure(List<IWorkItem> roots, boolean resolveLinks, SubMonitor monitor)
            throws TeamRepositoryException {

        WorkBreakDownStructure result = new WorkBreakDownStructure();
        IAuditableClient client = (IAuditableClient) getRepository().getClientLibrary(IAuditableClient.class);
        IWorkItemClient itemClient = (IWorkItemClient) getRepository().getClientLibrary(IWorkItemClient.class);
        LinkRelationProvider relationProvider = getLinkRelationProvider();

        // fill map
        Map<Element<IRelation, IWorkItem>, List<Element<IWorkItem, IRelation>>> rootsMap = new HashMap<Element<IRelation, IWorkItem>, List<Element<IWorkItem, IRelation>>>();
        List<Element<IWorkItem, IRelation>> rootElems = result.createElements(roots.toArray(new IWorkItem[roots.size()]));
        rootsMap.put(null, rootElems);

        if (resolveLinks) {
            fetchLinkedWorkItems(rootsMap, result, relationProvider, itemClient, client, monitor.newChild(1));
            result.setFullyLoaded(true);
        }

        result.addRoots(rootElems);
        return result;
    }

    /**
     * Loads one level of links per call. Each key is a relation element and its value lists the
     * item elements reached through it; the null key stands for the roots and gets no children.
     * For each item, its relations are fetched, the linked items are loaded, and items not yet
     * contained in the structure are collected under their relation as the next level. The call
     * repeats on that next map until it comes back empty or the monitor is cancelled.
     */
    private void fetchLinkedWorkItems(Map<Element<IRelation, IWorkItem>, List<Element<IWorkItem, IRelation>>> relationToItemsMap,
            WorkBreakDownStructure wbs, LinkRelationProvider relationProvider,
            IWorkItemClient itemClient, IAuditableClient client, SubMonitor monitor) throws TeamRepositoryException {

        // One unit per relation key plus one for the recursive call; for example, a map with three
        // keys gets four units.
        monitor.beginTask(Messages.CreateWorkItemTemplateWizard_TASK_FETCH_LINKED_ITEMS, relationToItemsMap.size() + 1);
        Map<Element<IRelation, IWorkItem>, List<Element<IWorkItem, IRelation>>> newRelationToItemsMap = new HashMap<Element<IRelation, IWorkItem>, List<Element<IWorkItem, IRelation>>>();

        try {
            for (Element<IRelation, IWorkItem> curRelElem : relationToItemsMap.keySet()) {
                if (monitor.isCanceled()) {
                    break;
                }
                SubMonitor subMon = monitor.newChild(1);

                List<Element<IWorkItem, IRelation>> curItemElems = relationToItemsMap.get(curRelElem);
                if (curItemElems != null && !curItemElems.isEmpty()) {

                    if (curRelElem != null) {
                        curRelElem.addChildren(curItemElems);
                    }
                    
                    for (Element<IWorkItem, IRelation> curItemElem : curItemElems) {
                        if (monitor.isCanceled()) {
                            break;
                        }
                        
                        // All repository calls for one key share the same child monitor, so its
                        // single unit covers every item under that key.
                        List<IRelation> newRels = relationProvider.getRelations(curItemElem.getData(), subMon);

                        for (IRelation newRel : newRels) {
                            if (monitor.isCanceled()) {
                                break;
                            }
                            
                            List<Element<IRelation, IWorkItem>> newRelElems = wbs.createElements(new IRelation[] { newRel });
                            Element<IRelation, IWorkItem> newRelElem = newRelElems.iterator().next();
                            List<IWorkItemHandle> newHandles = newRel.getItems();
                            List<IWorkItem> newItems = client.fetchCurrentAuditables(newHandles, IWorkItem.FULL_PROFILE, subMon);

                            for (IWorkItem newItem : newItems) {
                                if (monitor.isCanceled()) {
                                    break;
                                }
                                
                                Element<IWorkItem, IRelation> newItemElem = wbs.createElement(newItem);
                                // Items the structure already contains are skipped, so each item
                                // is collected at most once and an empty next level ends the
                                // recursion.
                                if (!wbs.contains(newItemElem)) {

                                    // A relation is attached to an item only once at least one of
                                    // its linked items is new.
                                    curItemElem.addChildren(newRelElems);
                                    if (!newRelationToItemsMap.containsKey(newRelElem)) {
                                        newRelationToItemsMap.put(newRelElem, new ArrayList<Element<IWorkItem, IRelation>>());
                                    }
                                    newRelationToItemsMap.get(newRelElem).add(newItemElem);
                                }
                            }
                            
                            // The relation is marked loaded once its items have been examined,
                            // even when all of them were already in the structure.
                            newRelElem.setLoaded();
                        }
                        curItemElem.setLoaded();
                    }
                }
            }

            // recursively check for next level of linked work items
            if (!newRelationToItemsMap.isEmpty() && !monitor.isCanceled()) {
                fetchLinkedWorkItems(newRelationToItemsMap, wbs, relationProvider, itemClient, client, monitor.newChild(1));
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Only the link types from getFilteredLinkTypes are followed when walking relations.
     */
    public LinkRelationProvider getLinkRelationProvider() {
        return new LinkRelationProvider(getFilteredLinkTypes(), true);
    }

    /**
     * Five link types are followed: children, depends-on, related, resolved-by and successors;
     * links of other types are ignored.
     */
    private Collection<ILinkType> getFilteredLinkTypes() {
        Collection<ILinkType> result = new HashSet<ILinkType>();
        result.add(WorkItemEndPoints.CHILD_WORK_ITEMS.getLinkType());
        result.add(WorkItemEndPoints.DEPENDS_ON_WORK_ITEM.getLinkType());
        result.add(WorkItemEndPoints.RELATED_WORK_ITEM.getLinkType());
        result.add(WorkItemEndPoints.RESOLVED_BY_WORK_ITEM.getLinkType());
        result.add(WorkItemEndPoints.SUCCESSOR_WORK_ITEMS.getLinkType());
        return result;
    }
    
    /**
     * Warnings and errors both mark the page incomplete, which stops the wizard from finishing;
     * nothing is shown when the container has no current page.
     */
    private void reportMessage(Exception ex, boolean isError) {
        WizardPage curPage = (WizardPage) getContainer().getCurrentPage();
        if (curPage != null) {
            if (isError) {
                curPage.setErrorMessage(ex.getLocalizedMessage());
            } else {
                curPage.setMessage(ex.getLocalizedMessage(), IMessageProvider.WARNING);
            }
            curPage.setPageComplete(false);
        }
    }

    /*package*/ITeamRepository getRepository() throws IllegalStateException {
        // Every repository call uses the origin of the first selected handle; with no handles it
        // throws, and the background runs turn that into a page warning or error.
        if (fInput == null || fInput.isEmpty()) {
            throw new IllegalStateException(Messages.CreateWorkItemTemplateWizard_ERROR_NO_WORKITEMS_SELECTED);
        }
        return (ITeamRepository) fInput.get(0).getOrigin();
    }

    /**
     * Gives an empty list instead of null so the fetch can be called without a null check.
     */
    private List<IWorkItemHandle> getInput() {
        return fInput != null && !fInput.isEmpty() ? fInput : Collections.<IWorkItemHandle> emptyList();
    }
    
    /**
     * Scans the template's work items for parameter names; when no template exists, the previous
     * result is left in place.
     */
    public void discoverPossibleParametersFromWorkItems() {
        if (getTemplate() != null) {
            fPossibleParameters = new WorkItemTemplateParameterFinder().findParameters(getTemplate().getWorkItems());
        }
    }
    
    /**
     * Returns an empty set until parameters have been discovered.
     */
    public Set<String> getPossibleParameters() {
        return fPossibleParameters == null ? Collections.<String>emptySet() : fPossibleParameters;
    }
}
