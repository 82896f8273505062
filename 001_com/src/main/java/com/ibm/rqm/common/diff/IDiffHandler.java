package com.ibm.rqm.common.diff;

import com.ibm.rqm.common.diff.util.ItemHandleSet;
import com.ibm.rqm.common.rest.diff.dto.DiffResult;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Interface which defines the class responsible for diffing an item.
 * 
 * Each artifact should come up with their own implementation of this.
 */
public interface IDiffHandler<T extends IItem> {
    
    /**
     * Query fields that subclasses supply so item summaries can be read by query instead of by
     * fetching each item.
     */
    public interface ItemSummaryQueryModelInfo {
        BaseItemQueryModel getQueryModel();
        
        IField getItemIdField();
        IField getNumericIdField();
        IField getNameField();
        IBooleanField getArchivedField();
        IBooleanField getPurgedField();
        BaseProcessAreaQueryModel.ProcessAreaQueryModel getProjectAreaField();
    }
    
    void setItemType(IItemType itemType);
    
    IItemType getItemType();
    
    /**
     * Compare two items of this item type.
     * It is expected that this will do the full item comparison, not minimal (aside from deleted)
     * @param context
     * @return
     */
    DiffResult diff(DiffContext context) throws TeamRepositoryException;
    
    /**
     * Compare two items of this item type.
     * It is expected that this will do the full item comparison, not minimal (aside from deleted)
     * @param from
     * @param to
     * @param context
     * @return
     */
    DiffResult diff(T from, T to, DiffContext context) throws TeamRepositoryException;
    
    /**
     * 
     * This is called to get a service. Do not use the constructor to set these as it
     * will not be dynamic.
     * 
     * @param serviceClass - the service interface to return.
     * @return - The service interface that should be used.
     */
    public <S> S getService(Class<S> serviceClass);
    
    /**
     * This is individually called for each EReference in the EAttribute list that is not lightweight and
     * where needToResolveReference() returns true.
     * 
     * It is expected that the returned value for (x,y,context) and (y,x,context) should return the same object.
     * 
     * @param eObject - The EObject that is going to have this reference set. It matters most whether or not
     * it is left or right.
     * @param eReference - A EReference in the object to be set.
     * @param value - An EObject value. It can be any EObject, but most likely the objects returned by EcoreUtil.getEObject
     * @return The EObject which can be used for comparison and should be set onto the eObject.
     * @throws TeamRepositoryException
     */
    public Object resolveReference(EObject eObject, EReference eReference, Object value, DiffContext context, IConfiguration config) throws TeamRepositoryException;
    
    /**
     * Given an EStructuralFeature this returns true if it should be resolved. This should only return true for
     * EStructuralFeatures that are eReferences and are not lightweight. Resolution is used for comparison but also for
     * merging.
     * 
     * @param structuralFeature - feature to evaluate.
     * 
     * @return - true if the structural feature should be resolved.
     */
    public boolean needToResolveReference(EStructuralFeature structuralFeature);
    
    /**
     * Are these two objects pointing to the same thing?
     * 
     * @param left - An EObject of type IItem, IItemHandle or UUID. 
     * @param right - An EObject of type IItem, IItemHandle or UUID.
     * 
     * @return true if the left and right item are pointing to the same thing. I.e. either the same item but different
     * configuration or the same item but in different representations.
     */
    public boolean isSameIdentity(Object left, Object right, DiffContext context);

    /**
     * 
     * @return true if differ supports splitting list diff into sections.
     */
    public boolean isSectionAware();
    
    /**
     * True if this item has been deleted.
     * @param workCopy
     * @return
     */
    public boolean isDeleted(T workCopy);
    
    /**
     * Tests whether the item on the context is locked.
     * @param item - The item to test
     * @param context - Diff context
     * @param configuration - The current configuration
     * @return
     */
    public boolean isLocked(T item, DiffContext context, IConfiguration configuration) throws TeamRepositoryException;
    
    /**
     * Returns a string that is the localized name of the workflow state
     * or null if there is a problem.
     * @param item - The item to test
     * @param context - Diff context
     * @param configuration - The current configuration
     * @return
     */
    public String getWorkflowState(T item, DiffContext context, IConfiguration configuration) throws TeamRepositoryException;
    
    /**
     * Test is in saveable state, if not return a reason explaining why
     * the state is not saveable.  If this method returns null or an empty 
     * string then the state is considered saveable.
     */
    public String isInSaveableState(T itemWc, String state) throws TeamRepositoryException;

    /**
     * Returns the saveId for use with IProcessServerService
     * @return
     */
    public String getSaveOperationId();
    
    /**
     * Get the process context (ProjectArea) for an item 
     * 
     * @param item - The item to get the process context of
     * @return An IProcessAreaHandle for this Item
     */
    public IProcessAreaHandle getProcessContext(T item);
    
    /**
     * @param sectionName
     * @return The merged elements array for the particular section.
     * @throws TeamRepositoryException
     */
    public EObject[] mergeListSection(String sectionName, DiffContext context) throws TeamRepositoryException;
    
    /**
     * Convenience method that makes the configuration active before collecting the items of the project area
     * @param projectAreaHandle - The project area to get the items from
     * @param notInConfig - (optional) If supplied, once items are found on the main config, then look if items exist with 
     *         alternative IDs on this one.  If they do, then resolve the first one.
     * @param from - If supplied and its non-zero, then this method is fairly safe to assume that we don't care about
     *         any artifacts who's first change set is less than 'from' since if it was we would have picked it up
     *         already in the previous comparisons.
     * @return
     */
    public ItemHandleSet<IItemHandle> getItemsFromConfiguration(IProjectAreaHandle projectAreaHandle, IConfiguration config, IConfiguration notInConfig, Timestamp from) throws TeamRepositoryException;
    
    /**
     * Convenience method that makes the configuration active before collecting the items in the scope
     * @param projectAreaHandle - The project area to get the items from
     * @param itemHandle - An ItemHandle representing the item which defines the scope.
     * @param directContainmentOnly - true if only containment that is defined by a Foreign Key can be used.
     * @return
     */
    public ItemHandleSet<IItemHandle> getItemsInScopeFromConfiguration(IProjectAreaHandle projectAreaHandle, IItemHandle itemHandle, boolean directContainmentOnly, IConfiguration config, Timestamp from) throws TeamRepositoryException;
    
    /**
     * Creates a summary of the given item.
     * 
     * @param item - The item to summarize
     * @param context - Diff context
     * 
     * @return The item summary.
     */
    public ItemSummary createItemSummary(IItem item, DiffContext context);
    
    /**
     * @param <K> - Return type of callable
     * @return Runs the callable in context of the provided configuration (i.e. in a vvc context).
     */
    public <K> K runWithActiveConfiguration(Callable<K> callable, IConfiguration config) throws TeamRepositoryException; 


    /**
     * @return the class of an artifact specific specialization of the DiffMessages class.
     */
    public Class<?> getMessagesClass();
    
    /**
     * @return messages provider used for this differ
     */
    public DiffMessagesProvider getDiffMessagesProvider();

    /**
     * @return the ItemSummaryQueryModelInfo 
     */
    public ItemSummaryQueryModelInfo getItemSummaryQueryInfo();
    
    /**
     * Saves the working copy passed in on the configuration
     * provided.
     * @param workingCopy - The managed working copy
     * @param config - The configuration to run the save operations on
     * @throws TeamRepositoryException
     */
    public IItem saveItem(IItem workingCopy, IConfiguration config) throws TeamRepositoryException;
    

    /**
     * Saves the working copies passed in on the configuration
     * provided.  If these cannot be handled by this generic Differ then this should be overridden.
     * 
     * @param workingCopies - The list of managed working copies
     * @param config - The configuration to run the save operations on
     * @throws TeamRepositoryException
     */
    public void saveItems(List<IItem> workingCopies, IConfiguration config) throws TeamRepositoryException;
    
    /**
     * Returns a list of modelled attributes to do Bi Directional Reference Merges with
     * @return
     */
    public List<EReference> getModelledReferencesForMerge();
    
    /**
     * A list of references from this item that are to be merged using bi-directional reference merge that
     * are non-modelled.
     * @param targetWc - the working copy for which this handler is responsible.
     * @param targetConfigCtx - the target configuration context.
     * @param targetDirty - true if the working copy has directly changed attributes relating to this method call.
     * @return
     * @throws TeamRepositoryException
     */
    public List<IItemHandle> getNonModelledReferencesForMerge(IItem targetWc,IConfiguration targetConfigCtx, boolean targetDirty)
    throws TeamRepositoryException;
    
    /**
     * Returns a list of item handles which refer (directly or indirectly) to the provided item handle.  
     * @param itemHandle - The itemhandle representing the referenced item.
     * @param config - The configuration to run the operation.
     * @param workspace - The project area from which back references are to be found. 
     * @return The list of items back referencing the provided item handle.  
     */
    public List<? extends IItemHandle> getRestoreDependencies(IItemHandle itemHandle, IConfiguration config, IProjectAreaHandle workspace) throws TeamRepositoryException;
    
    /**
     * Returns the information artifact representing the configuration handle. This is most useful
     *  artifacts that update the description with HTML about configuration differences. If there is
     *  no configuration handle for that component of the artifact then it will be safe to return null. 
     * @param itemHandle
     * @return - An object that is appropriate for this component. It can be null if there is no information
     * artifact for this component. 
     * @throws TeamRepositoryException
     */
    public IInformationArtifact getInformationArtifact(IItemHandle itemHandle) throws TeamRepositoryException;
  
    /**
     * Updates an artifact to remove a reference.
     * 
     * To run in the target configuration extend runWithActiveConfiguration. This should not have any side
     * effects aside from removing the reference.
     * @param containing - the item which needs to be updated
     * @param referenced - the item whose reference is removed.
     * @throws TeamRepositoryException
     */
    public void removeReference(IItemHandle containing, IItemHandle referenced) throws TeamRepositoryException;
    
    /**
     * Cleans up remnants identified by restore dependencies.
     * 
     * To run in the target configuration extend runWithActiveConfiguration. This should not have any side
     * effects aside from fixing remnants.
     * @param containing - the item which needs to be updated
     * @throws TeamRepositoryException
     */
    public void cleanUpRemnants(IItemHandle containing, IConfiguration targetConfigCtx) throws TeamRepositoryException;
    
    /**
     * Checks operation constraints for artifact types post-correction to ensure they will pass C&M validation.
     * @param itemHandle - the item for which constraints are to be checked
     * @param targetWorkspaceHandle - the target workspace to check against
     * @param sourceConfigCtx - the source configuration
     * @param targetConfigCtx - the target configuration
     * @return
     * @throws TeamRepositoryException
     */
    public String checkArtifactConstraintViolationInTarget(IItemHandle itemHandle, IProjectAreaHandle targetWorkspaceHandle, IConfiguration sourceConfigCtx, IConfiguration targetConfigCtx) throws TeamRepositoryException;

    /**
     * Increments the version ID associated with the root item of the artifact if required.
     * This allows the artifact item to register as a change where no other items represent
     * the change, for example in a deletion.
     * 
     * @param rootItemHandle - the item which needs to be updated
     * @throws TeamRepositoryException
     */
    public IItemHandle incrementVersionOnRootItem(IItemHandle rootItemHandle) throws TeamRepositoryException;


    /** 
     * Deletes the item identified by the provided handle.
     * @param itemHandle - the item which needs to be deleted
     * @throws TeamRepositoryException
     */
    public void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * @param item
     * @param itemService 
     * @return the name or title of the item passed in
     */
    public String getName(IItem item, IRepositoryItemService itemService) throws TeamRepositoryException;
    
    /**
     * @param item
     * @param itemService 
     * @return the numeric id of the item passed in
     */
    public int getId(IItem item, IRepositoryItemService itemService) throws TeamRepositoryException;

}
