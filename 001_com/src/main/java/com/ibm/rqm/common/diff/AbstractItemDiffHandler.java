package com.ibm.rqm.common.diff;

import com.ibm.rqm.common.diff.util.ItemHandleSet;
import com.ibm.rqm.common.rest.diff.dto.DiffFactory;
import com.ibm.rqm.common.rest.diff.dto.DiffResult;
import com.ibm.rqm.common.rest.diff.dto.DiffResultItem;
import com.ibm.rqm.common.rest.diff.dto.Status;
import com.ibm.rqm.common.rest.diff.dto.StatusCode;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class AbstractItemDiffHandler<T extends IItem> extends AbstractEmfDiffer implements IDiffHandler<T> {
    
    private IItemType itemType;
    
    @Override
    public void setItemType(IItemType itemType) {
        this.itemType = itemType;
    }
    
    @Override
    public IItemType getItemType() {
        return itemType;
    }
    
    @Override
    public DiffResult diff(DiffContext context) throws TeamRepositoryException {
        
        // Unchecked casts: a context holding items of another type fails later, when they are used
        // as T, not here.
        @SuppressWarnings("unchecked")
        T from = (T) context.getFrom();
        @SuppressWarnings("unchecked")
        T to = (T) context.getTo();
        
        return diff(from, to, context);
    }
    
    @Override
    public DiffResult diff(T from, T to, DiffContext context) throws TeamRepositoryException {
        EObject eLeft = (EObject) from;
        EObject eRight = (EObject) to;
        
        // The feature list comes from the item type on the context, not from the runtime class of
        // either item, so both items must be of that type for the casts and feature lookups to
        // line up.
        EClass eClass = ItemUtil.getItemEClass((ItemType) context.getItemType());
        
        List<EStructuralFeature> features = eClass.getEAllStructuralFeatures();
        // The result starts with OK status and the ids of both items, so it is filled in even when
        // the deleted check returns early.
        DiffResult result = createDiffResult(from, to);
        
        // Deleted items are never compared field by field. If either side is deleted, the result
        // is final here and neither aboutToDiff nor followUpDiff runs.
        if (verifyDeletedState(from, to, result, context)) {
            return result;
        }
        
        // Runs after the deleted check, so it is called only when both items are live.
        aboutToDiff(from, to, context);
        
        List<IDifference> differences = diffEmf(features, eLeft, eRight, context);
                
        // Differences are added to the shared context even when the list is empty, before
        // follow-up work can add more.
        context.addDifferences(differences);
        
        // hasDifferences is only ever set to true here, never reset, so a value set earlier is
        // kept.
        if (differences.size() > 0) {
            result.setHasDifferences(true);
        }
        // With minimal diffing on, follow-up work runs only while no difference has been found
        // yet, so the first difference found by the structural diff ends the work early; a full
        // diff always runs it.
        if (!context.isMinimal() || !result.isHasDifferences()) {
          followUpDiff(from, to, result, context);
        }
        
        return result;
    }
    
    @Override
    public boolean isLocked(T item, DiffContext context, IConfiguration config) throws  TeamRepositoryException {
        return false;
    }
    
    @Override
    public String getWorkflowState(T item, DiffContext context, IConfiguration configuration) throws TeamRepositoryException {
        return null;
    }
    
    /**
     * Return the params used for advising the save operation on this item. If it returns 
     * null then {@link #isInSaveableState(IItem, String)} will always return null. 
     */
    protected Object getSaveAdvisorOpParam(T item, String state) {
        return null;
    }
    
    @Override
    public String isInSaveableState(T item, String targetState) throws  TeamRepositoryException {
        
        // A null target state means no advice is asked for, and null here means saveable.
        if(targetState == null) {
            return null;
        }
        
        Object saveParams = getSaveAdvisorOpParam(item, targetState);
        // Subclasses that return no save parameters opt out of process advice, so the item is
        // treated as saveable.
        if(saveParams == null) {
            return null;
        }
        
        IProcessServerService ipss = getService(IProcessServerService.class);
        IRepositoryItemService irie = getService(IRepositoryItemService.class);

        // The project area comes from the item's process context and is fetched in full, because
        // getServerProcess needs an IProjectArea rather than a handle.
        IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(irie, getProcessContext(item));
        IProjectArea pa = (IProjectArea) irie.fetchItem(projectAreaHandle, null);

        IServerProcess process = ipss.getServerProcess(pa);
        
        String message = null;
        
        // The operation is only advised and never run: run returns null and does nothing; it
        // declares the single action "edit".
        IOperationReport advise = process.advise(new AdvisableOperation(getSaveOperationId(), saveParams, pa) {

            @Override
            public IOperationReport run(IBehaviorConfiguration behaviorConfig, IProgressMonitor monitor) 
                    throws TeamRepositoryException {
                return null;
            }

            @Override
            public String[] getActions() throws TeamRepositoryException {
                return new String[] { "edit" };
            }
        });
        
        int severity = advise.getSeverity();
        // Any non-zero severity is turned into a message, so a warning as well as an error makes
        // the item count as not saveable.
        if(severity != 0) {
            message = getDescriptionFromOperationReport(advise);
        }
        
        return message;
    }
    
    /**
     * @param advise - The IOperationReport
     * @return A detailed error message
     */
    private String getDescriptionFromOperationReport(IOperationReport advise) {
        // Top-level infos add only their description; nested reports add their name once, and only
        // when they have infos, followed by summary: description lines. Every entry ends with a
        // newline.
        StringBuilder description = new StringBuilder();        

        for (IReportInfo info : advise.getInfos()) {
            description.append(info.getDescription());
            description.append("\n");
        }
        
        for (IProcessReport report : advise.getNestedReports()) {
            if(report.getInfos().length > 0) {
                description.append(report.getName());
                description.append("\n");
            }
            for(IReportInfo info: report.getInfos()) {
                description.append(info.getSummary());
                description.append(": ");
                description.append(info.getDescription());
                description.append("\n");
            }
        }
        
        return description.toString();
    }

    /**
     * Ensure the item's state is the expected one.
     * 
     * @return true if the appropriate state has been set, false if not
     */
    private boolean verifyDeletedState(T from, T to, DiffResult result, DiffContext context) 
            throws TeamRepositoryException {
        
        boolean isFromDeleted = isDeleted(from);
        boolean isToDeleted = isDeleted(to);
        
        // Both sides deleted counts as no difference; the status stays INFO with the
        // no-differences message and hasDifferences keeps its default.
        if(isFromDeleted && isToDeleted){
            setStatus(result, context, StatusCode.INFO_LITERAL, "NO_DIFFERENCES_FOUND");
            return true;
        } else if(isFromDeleted || isToDeleted) {
            setStatus(result, context, StatusCode.INFO_LITERAL, "ITEM_DELETED");
            result.setHasDifferences(true);
            return true;
        }
        
        return false;
    }

    /**
     * Sets the message and status code on the DiffResult
     * @param result
     * @param context
     * @param code
     * @param messageKey - Key of message from the proper item specific messages class
     */
    protected void setStatus(DiffResult result, DiffContext context, StatusCode code, 
            String messageKey) {
        
        // The key is looked up through the context's messages provider, so it must exist in the
        // item-specific messages class.
        result.getStatus().setMessage(context.getMessagesProvider().getClientString(messageKey));
        result.getStatus().setCode(code);
    }
    
    private DiffResult createDiffResult(T left, T right) {
        DiffFactory factory = DiffFactory.eINSTANCE;
        
        DiffResult result = factory.createDiffResult();        
        
        Status status = factory.createStatus();
        status.setCode(StatusCode.OK_LITERAL);
        result.setStatus(status);
        
        DiffResultItem resultFromItem = factory.createDiffResultItem();
        resultFromItem.setItemId(left.getItemId());
        resultFromItem.setStateId(left.getStateId());

        DiffResultItem resultToItem = factory.createDiffResultItem();
        resultToItem.setItemId(right.getItemId());
        resultToItem.setStateId(right.getStateId());
        
        result.setFromItem(resultFromItem);
        result.setToItem(resultToItem);
        
        return result;
    }
    
    /**
     * Place code to run before items are diffed in this override
     */
    protected void aboutToDiff(T from, T to, DiffContext context) throws TeamRepositoryException {
        // nothing by default
    }

    /**
     * Place code to run after items are diffed in this override
     * @param from - From item
     * @param to - To item
     * @param diffResult - DiffResult for this diff
     * @param context - DiffContext for this diff
     * @throws TeamRepositoryException
     */
    protected void followUpDiff(T from, T to, DiffResult diffResult, DiffContext context)
            throws TeamRepositoryException {
    }
    
    @Override
    public boolean isSectionAware() {
        return false;
    }

    @Override
    public EObject[] mergeListSection(String sectionId, DiffContext context) throws TeamRepositoryException {
        // Handlers that report isSectionAware as false never support section merges.
        throw new UnsupportedOperationException("DiffHandler doesn't support sections.");
    }
    
    /**
     * Queries to return all handles from all query pages.
     * @param query
     * @param itemType
     * @param params
     * @return the handles built from the first column of every row of every page
     * @throws TeamRepositoryException
     */
    protected List<IItemHandle> getHandlesFromAllPages(IDataQuery query, IItemType itemType, Object... params) throws TeamRepositoryException {
        IQueryService queryService = getService(IQueryService.class);
        // Pages are fetched 512 rows at a time until hasNext is false; an empty result gives an
        // empty list.
        IDataQueryPage page = queryService.queryData(query, params, 512);
        List<IItemHandle> results = new ArrayList<IItemHandle>();
        while(true) {
            for(int i=0;i<page.getSize();i++) {
                IDataRow row = page.getRow(i);
                // Only column 0 is read; the query must select the item UUID as its first column.
                UUID itemId = row.getUUID(0);
                // The null state id gives a handle to the item, not to one of its states.
                IItemHandle handle = itemType.createItemHandle(itemId, null);
                results.add(handle);
            }
            if(page.hasNext()) {
                page = (IDataQueryPage)queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
            } else {
                return results;
            }
        }
    }
    
    /**
     * Convenience method that makes the given configuration active before 
     * calling {@link #getItemsFromProjectArea(IProjectAreaHandle, IConfiguration, Timestamp)}
     */
    @Override
    public ItemHandleSet<IItemHandle> getItemsFromConfiguration(final IProjectAreaHandle projectAreaHandle, IConfiguration config, 
            final IConfiguration notInConfig, final Timestamp from) throws TeamRepositoryException {
        return runWithActiveConfiguration(new Callable<ItemHandleSet<IItemHandle>>() {
            @Override
            public ItemHandleSet<IItemHandle> call() throws Exception {
                // The set is built inside the callable so the lookup runs while config is active;
                // notInConfig is passed where the abstract method names its parameter config.
                return new ItemHandleSet<IItemHandle>(getItemsFromProjectArea(projectAreaHandle, notInConfig, from));
            }
        }, config);
    }
    
    /**
     * Convenience method that makes the given configuration active before 
     * calling {@link #getItemsFromScope(IProjectAreaHandle, IItemHandle, boolean, Timestamp)}
     */
    @Override
    public ItemHandleSet<IItemHandle> getItemsInScopeFromConfiguration(final IProjectAreaHandle projectAreaHandle, 
            final IItemHandle parentScopingItem, final boolean directContainmentOnly, IConfiguration config, 
            final Timestamp from) throws TeamRepositoryException {
        return runWithActiveConfiguration(new Callable<ItemHandleSet<IItemHandle>>() {
            @Override
            public ItemHandleSet<IItemHandle> call() throws Exception {
                
                IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                
                // A scoping item that does not exist in the active configuration gives an empty
                // set instead of a lookup.
                if(itemService.itemExists(parentScopingItem)) {
                    return getItemsFromScope(projectAreaHandle, parentScopingItem, directContainmentOnly, from);
                } else {
                    return new ItemHandleSet<IItemHandle>();
                }
            }
        }, config);
    }
    
    
    public abstract ItemHandleSet<IItemHandle> getItemsFromProjectArea(IProjectAreaHandle projectAreaHandle, 
            IConfiguration config, Timestamp from) throws TeamRepositoryException;
    
    public abstract ItemHandleSet<IItemHandle> getItemsFromScope(IProjectAreaHandle projectAreaHandle, IItemHandle parentScopingItem, 
            boolean directContainmentOnly, Timestamp from) throws TeamRepositoryException;
    
    @Override
    public DiffMessagesProvider getDiffMessagesProvider(){
        return new DiffMessagesProvider(getMessagesClass(), getItemType());
    }
    
    /**
     * A convenience method for saving an item on a particular configuration.
     * 
     * @param workingCopy - The managed working copy
     * @param config - The configuration to run the save operation on
     * @return - The saved item's new state
     * @throws TeamRepositoryException
     */
    @Override
    public IItem saveItem(final IItem workingCopy, IConfiguration config) throws TeamRepositoryException {
        final IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        return runWithActiveConfiguration(new Callable<IItem>(){
            @Override
            public IItem call() throws Exception {
                // The working copy must be an IManagedItem, or the cast fails.
                return itemService.saveItem((IManagedItem) workingCopy);                
            }            
        }, config);
    }
    
    /**
     * A convenience method for saving items on a particular configuration.
     * 
     * @param items - The managed working copies
     * @param config - The configuration to run the save operations on
     * @throws TeamRepositoryException
     */
    @Override
    public void saveItems(final List<IItem> items, IConfiguration config) throws TeamRepositoryException {
     
        runWithActiveConfiguration(new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                // Delegates to the one-argument overload so that overrides of it also run under
                // the active configuration.
                saveItems(items);
                return null;
            }
            
        }, config);
    }
    
    /**
     * This should be overriden by classes that have mergeable items.  When called from
     * {@link #saveItems(List, IConfiguration)} this runs in the context of an active configuration.  
     * @param items - The items to be saved
     * @throws TeamRepositoryException
     */
    public void saveItems(List<IItem> items) throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
        
        // Items are saved one at a time in list order; a failure stops the loop and leaves the
        // earlier saves done.
        for(IItem item : items) {
            repositoryItemService.saveItem((IManagedItem) item);
        }
    }
    
    @Override
    public List<EReference> getModelledReferencesForMerge() {
        return Collections.emptyList();
    }
    
    @Override
    public List<IItemHandle> getNonModelledReferencesForMerge(IItem targetWc, IConfiguration targetConfigCtx, boolean targetDirty) throws TeamRepositoryException {
        return Collections.emptyList();
    }
    
    
    /**
     * Returns a list of item handles which refer (directly or indirectly) to the provided item handle.  
     * @param itemHandle - The itemhandle representing the referenced item.
     * @param workspace - The project area from which back references should be found.  
     * @return The list of items back referencing the provided item handle.  
     */
    public List<? extends IItemHandle> getRestoreDependencies(IItemHandle itemHandle, IProjectAreaHandle workspace) throws TeamRepositoryException {
        return Collections.emptyList();
    }
    
    @Override
    public final List<? extends IItemHandle> getRestoreDependencies(final IItemHandle itemHandle, IConfiguration config, final IProjectAreaHandle workspace) throws TeamRepositoryException {
        // Final so the configuration is always activated; subclasses override the two-argument
        // form instead.
        return runWithActiveConfiguration(new Callable<List<? extends IItemHandle>>(){

            @Override
            public List<? extends IItemHandle> call() throws Exception {
                return getRestoreDependencies(itemHandle, workspace);
            }
        }, config);
    }
    
   
    
    
   /** {@inheritDoc} */
    @Override
   public void removeReference(IItemHandle item, IItemHandle referenced) throws TeamRepositoryException {
        //Nothing to do by default.
   }

    /** {@inheritDoc} */
    @Override
    public void cleanUpRemnants(IItemHandle sourceHandle, IConfiguration targetConfigCtx) throws TeamRepositoryException {
        
    }

    /** {@inheritDoc} */
    @Override
    public String checkArtifactConstraintViolationInTarget(IItemHandle sourceHandle, IProjectAreaHandle targetWorkspaceHandle, IConfiguration sourceConfigCtx, IConfiguration targetConfigCtx) throws TeamRepositoryException{
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    public IItemHandle incrementVersionOnRootItem(IItemHandle rootItemHandle) throws TeamRepositoryException{
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        IItem item = rSvc.fetchItem(rootItemHandle, IRepositoryItemService.COMPLETE);
        // The item is saved with no field changes, which gives it a new state, as the interface
        // describes for a version bump.
        IItem workingCopy = item.getWorkingCopy();

        return rSvc.saveItemInTxn(workingCopy);
    }
    
    /** {@inheritDoc} */
    @Override
    public void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        rSvc.deleteItemInTxn(itemHandle);
    }
}
