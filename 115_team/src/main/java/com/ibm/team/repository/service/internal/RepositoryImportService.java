/*
 * Bridges repository migration to storage: it lists item ids and states for export, exports simple
 * items and item states, and imports or updates simple items, auditables and versionables. Each
 * public method checks its arguments, then passes an anonymous IRepositoryRunnable to the internal
 * primitive transaction service and casts the runnable's result back to the declared type. Most
 * runnables cast the mediator they receive to IMigrationMediator, whose migration-specific queries
 * and writes do the real work. The import and update paths first check the "JazzUsers" permission
 * and save contents through the content service before handing the item to the mediator. The
 * new-item imports of simple items, auditables and versionables also give every contained Helper
 * an internal id. The class keeps no state beyond message constants, and it looks up each
 * collaborating service through getService on every call.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Gets getService from AbstractService; because there are no instance fields, calls need no
 * particular order and share nothing except the services they look up.
 */
public class RepositoryImportService extends AbstractService implements IRepositoryImportService  {    
    /**
     * Messages for the IllegalArgumentException thrown by the argument checks; those checks run
     * before any transaction is started, so a null argument never opens one.
     */
    private static final String ITEM_ID_MUST_NOT_BE_NULL = "Item Id must not be null"; 
    private static final String ITEM_TYPE_MUST_NOT_BE_NULL = "Item Type must not be null"; 
    private static final String AUDITABLE_MUST_NOT_BE_NULL = "Auditable must not be null"; 
    private static final String ITEM_HANDLE_IS_NULL_ERROR = "Item Handle must not be null";
    private static final String AUDITABLE_HANDLE_IS_NULL_ERROR = "Auditable Handle must not be null.";
    private static final String HISTORIED_ITEM_HANDLE_IS_NULL_ERROR = "Historied Item Handle must not be null.";
    private static final String VERSIONABLE_STATES_IS_NULL_ERROR = "Versionable States must not be null.";
    private static final String SIMPLE_ITEM_IS_NULL_ERROR = "Simple Item must not be null.";
    
    /**
     * Returns the ids of every stored item of the given type; the type is resolved to its EClass
     * inside the transaction, and the mediator lists ids for that class.
     */
    public UUID[] findItemIdsForType(final ItemType itemType) throws TeamRepositoryException  {
        if (itemType == null) {
            throw new IllegalArgumentException(ITEM_TYPE_MUST_NOT_BE_NULL);
        }
        // Every lookup in this class passes true as the first argument to runInTransaction, and
        // every import, update and delete passes false; the runnable's untyped result is cast to
        // UUID[] after the call returns.
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access") 
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFindItemIdsForType(itemType, txMediator);
            }
        });
        return (UUID[]) finalResult;
    }

    /**
     * Resolved through getService on each call instead of being cached, so each public method asks
     * the service registry afresh.
     */
    private IInternalPrimitiveTransactionService getInternalTransactionService() {
        return RepositoryImportService.this.getService(IInternalPrimitiveTransactionService.class);
    }

    /**
     * The mediator cast expects the transaction service to supply an IMigrationMediator; any other
     * mediator type makes it throw ClassCastException.
     */
    private UUID[] doFindItemIdsForType(ItemType itemType, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        EClass itemTypeClass = ItemUtil.getTypeEClass(itemType);
        return ((IMigrationMediator) txMediator).findAllItemIdsForType(itemTypeClass);
    }

    
    
    /**
     * Both arguments are required; the cutoff timestamp goes unchanged to the mediator's
     * findItemIdsModifiedBeforeForType together with the type's EClass.
     */
    public UUID[] findItemIdsModifiedBeforeForType(final ItemType itemType, final Timestamp modifiedBefore) throws TeamRepositoryException  {
        if (itemType == null) {
            throw new IllegalArgumentException(ITEM_TYPE_MUST_NOT_BE_NULL);
        }
        if (modifiedBefore == null) {
            throw new IllegalArgumentException("Modified time must not be null");
        }
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access") 
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFindItemIdsModifiedBeforeForType(itemType, modifiedBefore, txMediator);
            }
        });
        return (UUID[]) finalResult;
    }

    private UUID[] doFindItemIdsModifiedBeforeForType(ItemType itemType, Timestamp modifiedBefore, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        EClass itemTypeClass = ItemUtil.getTypeEClass(itemType);
        return ((IMigrationMediator) txMediator).findItemIdsModifiedBeforeForType(itemTypeClass, modifiedBefore);
    }

    
    
    /**
     * Exports a simple item with the COMPLETE profile; it differs from fetchSimpleItemWithJPIs
     * only in passing rewrite as true instead of false.
     */
    public ISimpleItem fetchSimpleItem(final ISimpleItemHandle simpleItemHandle) throws TeamRepositoryException  {
        if (simpleItemHandle == null) {
            throw new IllegalArgumentException(HISTORIED_ITEM_HANDLE_IS_NULL_ERROR);
        }
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                // The handle interface is cast to the SimpleItemHandle model class, so a handle
                // built on another implementation fails with ClassCastException.
                return doFetchSimpleItem((SimpleItemHandle)simpleItemHandle, txMediator, true);
            }
        });
        return (ISimpleItem) finalResult;
    }

    /**
     * Same export as fetchSimpleItem, but with rewrite set to false on the mediator's
     * exportSimpleItem.
     */
    public ISimpleItem fetchSimpleItemWithJPIs(final ISimpleItemHandle simpleItemHandle) throws TeamRepositoryException  {
        if (simpleItemHandle == null) {
            throw new IllegalArgumentException(HISTORIED_ITEM_HANDLE_IS_NULL_ERROR);
        }
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFetchSimpleItem((SimpleItemHandle)simpleItemHandle, txMediator, false);
            }
        });
        return (ISimpleItem) finalResult;
    }
    
    /**
     * Shared by both simple-item fetches; the rewrite flag they choose is passed straight to
     * exportSimpleItem.
     */
    private Object doFetchSimpleItem(SimpleItemHandle simpleItemHandle, IRepositoryDataMediator txMediator, boolean rewrite) throws TeamRepositoryException {
        return ((IMigrationMediator) txMediator).exportSimpleItem(simpleItemHandle, IRepositoryItemService.COMPLETE, rewrite);
    }

    
    /**
     * Reads a stored item state through fetchStateBypassCache with rewrite true; the WithJPIs
     * variant below differs only by passing false.
     */
    public IItem fetchHistoriedItemState(final IItemHandle historiedItemHandle) throws TeamRepositoryException {
        if (historiedItemHandle == null) {
            throw new IllegalArgumentException(HISTORIED_ITEM_HANDLE_IS_NULL_ERROR);
        }
        IItem finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<IItem>() {
            @SuppressWarnings("synthetic-access")
            public IItem run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFetchHistoriedItemState(historiedItemHandle, txMediator, true);
            }
        });
        return finalResult;
    }
    
    public IItem fetchHistoriedItemStateWithJPIs(final IItemHandle historiedItemHandle) throws TeamRepositoryException {
        if (historiedItemHandle == null) {
            throw new IllegalArgumentException(HISTORIED_ITEM_HANDLE_IS_NULL_ERROR);
        }
        IItem finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<IItem>() {
            @SuppressWarnings("synthetic-access")
            public IItem run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFetchHistoriedItemState(historiedItemHandle, txMediator, false);
            }
        });
        return finalResult;
    }
    
    /**
     * Needs no migration cast, because fetchStateBypassCache is called on the plain data mediator.
     */
    private IItem doFetchHistoriedItemState(IItemHandle historiedItemHandle, IRepositoryDataMediator txMediator, boolean rewrite) throws TeamRepositoryException {
        return txMediator.fetchStateBypassCache(historiedItemHandle, rewrite);
    }
    
    
    /**
     * A null list throws an IllegalArgumentException with no message; any other list, empty or
     * not, goes unchanged to fetchStatesForExport, and the typed runnable needs no result cast.
     */
    public List<IItem> fetchItemStates(final List<IItemHandle> stateHandles) throws TeamRepositoryException {
        if (stateHandles == null) {
            throw new IllegalArgumentException();
        }
        IRepositoryRunnable<List<IItem>> block = new IRepositoryRunnable<List<IItem>>() {
            public List<IItem> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IMigrationMediator migrationMediator = (IMigrationMediator) (txMediator);
                return migrationMediator.fetchStatesForExport(stateHandles);
            }
        };
        IInternalPrimitiveTransactionService txnSvc = getInternalTransactionService();
        return txnSvc.runInTransaction(true, block);
    }

    

    /**
     * Stores a simple item as new; the runnable's return value is discarded, so the caller gets
     * only the exception on failure.
     */
    public void importSimpleItem(final ISimpleItem simpleItem) throws TeamRepositoryException  {
        if (simpleItem == null) {
            throw new IllegalArgumentException(SIMPLE_ITEM_IS_NULL_ERROR);
        }
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException  {
                return doImportSimpleItem((SimpleItem)simpleItem, txMediator);
            }
        });
    }

    /**
     * Order matters: the permission check throws before anything is written, and contents are
     * saved and Helper ids assigned before the mediator imports, so the stored item carries its
     * contents and ids.
     */
    private Object doImportSimpleItem(SimpleItem simpleItem, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // check for import permission
        // TODO: Should be admin?
        assertPermission("JazzUsers");
        
        // check and save contents
        getContentService().saveAllContent(simpleItem, txMediator);

        // Assign Helper internal IDs
        assignHelperIds(simpleItem);
        
        // import
        IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
        // The status is always ITEM_IS_NEW here, unlike the auditable and versionable imports,
        // which take it from the caller.
        migrationMediator.importSimpleItem(simpleItem, ItemImportStatus.ITEM_IS_NEW);
        return simpleItem;
    }

    /**
     * Updates an existing simple item; the given state may be partial, because it is merged over
     * the stored state before the mediator sees it.
     */
    public void updateSimpleItem(final ISimpleItem simpleItem) throws TeamRepositoryException  {
        if (simpleItem == null) {
            throw new IllegalArgumentException(SIMPLE_ITEM_IS_NULL_ERROR);
        }
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doUpdateSimpleItem((SimpleItem)simpleItem, txMediator);
            }
        });
    }

    /**
     * The merged full state is built before the permission check, through IRepositoryItemService
     * rather than this transaction's mediator.
     */
    private SimpleItem doUpdateSimpleItem(SimpleItem simpleItem, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        SimpleItem newState = (SimpleItem)convertItemToFullState(simpleItem);
        // check for import permission
        // TODO: Should be admin?
        assertPermission("JazzUsers");
        // The old state is read through this transaction's mediator with COMPLETE; contents are
        // then saved from the caller's item, while the mediator receives the old state and the
        // merged newState.
        SimpleItem oldState = (SimpleItem) txMediator.fetchItem(simpleItem, IRepositoryDataMediator.COMPLETE);
        // check and save contents
        getContentService().saveAllContent(simpleItem, txMediator);
        // import
        ((IMigrationMediator) txMediator).importSimpleItemUpdate(oldState, newState);
        return newState;
    }

    /**
     * Builds a full state by overlaying a partial one on the stored state: it fetches the COMPLETE
     * stored item for the same handle, then copies each persistent feature that the partial state
     * has set onto a copy of it.
     */
    private Item convertItemToFullState(Item partialState) throws TeamRepositoryException {
        ItemHandle baseState = (ItemHandle)partialState;
        Item fullBaseState = (Item) getService(IRepositoryItemService.class).fetchItem(baseState, IRepositoryItemService.COMPLETE);
        // Both objects are copied, so neither the fetched state nor the caller's item is changed,
        // and values that eSet moves out of the partial copy leave the caller's object intact.
        EObject fullBaseStateEObject = EcoreUtil.copy((EObject)fullBaseState);
        EObject partialStateEObject = EcoreUtil.copy((EObject)partialState);
        // Features are listed from the partial state's class, but whether each one is persistent
        // is checked against the stored state's class.
        Iterator iter = partialStateEObject.eClass().getEAllStructuralFeatures().iterator();
        while (iter.hasNext()) {
            EStructuralFeature feature = (EStructuralFeature)iter.next();
            // Unset features are skipped, so leaving a feature unset keeps the stored value. For
            // example, with a partial that sets only name to "b" and a stored state of name "a"
            // and description "d", the result has name "b" and description "d".
            if (ItemUtil.isPersistent(fullBaseStateEObject.eClass(), feature) &&
                    partialStateEObject.eIsSet(feature)) {
                fullBaseStateEObject.eSet(feature, partialStateEObject.eGet(feature));
            }
        }
        return (Item)fullBaseStateEObject;
    }
    
    
    /**
     * Goes through the shared import with isCurrent false, so the mediator's importPreviousCurrent
     * is the one called.
     */
    public void importPreviousCurrent(IAuditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
        importAuditable(auditable, itemStatus, false);
    }

    /**
     * Goes through the shared import with isCurrent true, which ends in importAuditableCurrent on
     * the mediator.
     */
    public void importAuditableCurrent(IAuditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
        importAuditable(auditable, itemStatus, true);
    }
    
    /**
     * Only the auditable is checked; itemStatus is passed on unchecked, and the IAuditable is cast
     * to the Auditable model class inside the runnable.
     */
    private void importAuditable(final IAuditable auditable, final ItemImportStatus itemStatus, final boolean isCurrent) throws TeamRepositoryException {
        if (auditable == null) {
            throw new IllegalArgumentException(AUDITABLE_HANDLE_IS_NULL_ERROR);
        }
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doImportAuditable((Auditable)auditable, itemStatus, isCurrent, txMediator);
            }
        });
    }

    /**
     * Same order as the simple-item import: permission, then content save, then Helper ids, then
     * the mediator write chosen by isCurrent.
     */
    private Object doImportAuditable(Auditable auditable, ItemImportStatus itemStatus, boolean isCurrent, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // check for import permission
        assertPermission("JazzUsers");
        // check and save contents
        getContentService().saveAllContent(auditable, txMediator);
        // assign helper internal ids
        assignHelperIds(auditable);
        // import
        IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
        if (isCurrent) {
            migrationMediator.importAuditableCurrent(auditable, itemStatus);
        } else {
            migrationMediator.importPreviousCurrent(auditable, itemStatus);
        }
        return auditable;
    }
    
    /**
     * Imports an auditable as the current state with ITEM_MAY_EXIST; unlike
     * importAuditableCurrent, this path assigns no Helper ids.
     */
    public void importNewAuditableCurrent(final IAuditable auditable) throws TeamRepositoryException {
        if (auditable == null) {
            throw new IllegalArgumentException(AUDITABLE_MUST_NOT_BE_NULL);
        }
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doImportNewAuditableCurrent((Auditable)auditable, txMediator);
            }
        });
    }

    private Object doImportNewAuditableCurrent(Auditable auditable, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");
        IMigrationMediator migrationMediator = (IMigrationMediator)txMediator;
        // check and save contents
        getContentService().saveAllContent(auditable, txMediator);
        migrationMediator.importNewAuditableCurrent(auditable, ItemImportStatus.ITEM_MAY_EXIST);
        return auditable;
    }
    
    
    /**
     * Every precondition is checked before the transaction starts: the state must be complete and
     * not new, and it must carry a modifier and a modification time, because the successor built
     * later copies these audit fields from it.
     */
    public void importNewAuditableCurrentPreserveAuditTrail(final IAuditable auditable) throws TeamRepositoryException {
        if (auditable == null) {
            throw new IllegalArgumentException(AUDITABLE_MUST_NOT_BE_NULL);
        }
        if (!auditable.isComplete()) {
            throw new IllegalArgumentException("Auditable must be complete");
        }
        if (auditable.isNewItem()) {
            throw new IllegalArgumentException("Auditable must not be a new item");
        }
        if (auditable.getModifiedBy() == null) {
            throw new IllegalArgumentException("'Modified by' must not be null");
        }
        if (auditable.modified() == null) {
            throw new IllegalArgumentException("Auditable last modified time must not be null");
        }
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doImportNewAuditableCurrentPreserveAuditTrail((Auditable)auditable, txMediator);
            }
        });
    }

    /**
     * The state written is a successor copy, not the given auditable: it gets a new state id, its
     * references are dissolved to depth zero, and the unchanged input is what gets returned.
     */
    private Object doImportNewAuditableCurrentPreserveAuditTrail(Auditable auditable, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");
        IMigrationMediator migrationMediator = (IMigrationMediator)txMediator;
        // create successor
        Auditable auditableSuccessor = createAuditableSuccessor(auditable);
        // dissolve all state to zero level
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject)auditableSuccessor, null);
        // check and save contents
        getContentService().saveAllContent(auditable, txMediator);
        migrationMediator.importNewAuditableCurrent(auditableSuccessor, ItemImportStatus.ITEM_MAY_EXIST);
        return auditable;
    }
    
    /**
     * Derives the next state: a deep copy with a fresh state id, marked as no longer a working
     * copy, whose predecessor and merge predecessor come from the working copy's own working-copy
     * predecessors; the input object is not changed.
     */
    private Auditable createAuditableSuccessor(Auditable fullWorkingCopy) { 
        Auditable successorState = (Auditable)EcoreUtil.copy((EObject)fullWorkingCopy);
        successorState.setStateId(UUID.generate());
        successorState.setWorkingCopy(false);
        successorState.setPredecessor(fullWorkingCopy.getWorkingCopyPredecessor());
        successorState.setMergePredecessor(fullWorkingCopy.getWorkingCopyMergePredecessor());
        return successorState;
    }

    
    /**
     * Imports an unmanaged item with a caller-chosen status; the runnable returns null because
     * there is nothing to hand back.
     */
    public void importVersionable(final IUnmanagedItem versionable, final ItemImportStatus itemStatus) throws TeamRepositoryException {
        if (versionable == null) {
            throw new IllegalArgumentException(VERSIONABLE_STATES_IS_NULL_ERROR);
        }
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                doImportVersionable((UnmanagedItem)versionable, itemStatus, txMediator);
                return null;
            }
        });
    }

    /**
     * Follows the same order as the auditable import: permission, content save and Helper ids come
     * before the mediator's importVersionable.
     */
    private void doImportVersionable(UnmanagedItem versionable, ItemImportStatus itemStatus, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");
        // check and save contents
        getContentService().saveAllContent(versionable, txMediator);
        // assign helper internal ids
        assignHelperIds(versionable);
        // import         
        IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
        migrationMediator.importVersionable(versionable, itemStatus);
    }

    /**
     * Looked up per call through getService; every import and update path uses it to save an
     * item's contents inside the same transaction.
     */
    private IInternalContentService getContentService() {
        return getService(IInternalContentService.class);
    }
    
    
    /*
     * API to get statistics on and validate data storage
     */
    
    
    public UUID[] findItemIdsModifiedBetweenForType(final IItemType itemType, final Timestamp modifiedSince, final Timestamp modifiedBefore) throws TeamRepositoryException  {
        // Only itemType is checked; both timestamps reach the mediator as given, null included,
        // and the IItemType is cast to the ItemType model class.
        if (itemType == null) {
            throw new IllegalArgumentException(ITEM_TYPE_MUST_NOT_BE_NULL);
        }
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access") 
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFindModifiedItemsForType((ItemType)itemType, modifiedSince, modifiedBefore, txMediator);
            }
        });
        return (UUID[]) finalResult;
    }

    private UUID[] doFindModifiedItemsForType(ItemType itemType, Timestamp modifiedSince, Timestamp modifiedBefore, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        EClass itemTypeClass = ItemUtil.getTypeEClass(itemType);
        return ((IMigrationMediator) txMediator).findItemIdsModifiedBetweenForType(itemTypeClass, modifiedSince, modifiedBefore);
    }
    
    
    /**
     * Lists ids of deleted items of the type within the given time window; the window bounds are
     * passed unchecked, just as in findItemIdsModifiedBetweenForType.
     */
    public UUID[] findDeletedItemsForType(final IItemType itemType, final Timestamp modifiedSince, final Timestamp modifiedBefore) throws TeamRepositoryException  {
        if (itemType == null) {
            throw new IllegalArgumentException(ITEM_TYPE_MUST_NOT_BE_NULL);
        }
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access") 
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFindDeletedItemsForType((ItemType)itemType, modifiedSince, modifiedBefore, txMediator);
            }
        });
        return (UUID[]) finalResult;
    }

    private UUID[] doFindDeletedItemsForType(ItemType itemType, Timestamp modifiedSince, Timestamp modifiedBefore, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        EClass itemTypeClass = ItemUtil.getTypeEClass(itemType);
        return ((IMigrationMediator) txMediator).findDeletedItemIdsForType(itemTypeClass, modifiedSince, modifiedBefore);
    }
        
    
    
    
    
    /*
     * API to fetch items for migration
     */    
    
    public IItemHandle[] fetchModifiedStatesBefore(final IItemType itemType, final UUID itemId, final Timestamp modifiedBefore) throws TeamRepositoryException  {
        // Only itemId is checked; the type is cast to ItemType and resolved to its EClass before
        // the mediator lists handles for that item's states modified before the cutoff.
        if (itemId == null) {
            throw new IllegalArgumentException(ITEM_ID_MUST_NOT_BE_NULL);
        }
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access") 
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFetchModifiedStatesBefore((ItemType)itemType, itemId, modifiedBefore, txMediator);
            }
        });
        return (IItemHandle[])finalResult;
    }

    private Object doFetchModifiedStatesBefore(ItemType itemType, UUID itemId, Timestamp modifiedBefore, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        EClass itemTypeClass = ItemUtil.getTypeEClass(itemType);
        IItemHandle[] modifiedItemHandles = ((IMigrationMediator) txMediator).fetchModifiedStatesBefore(itemTypeClass, itemId, modifiedBefore);
        return modifiedItemHandles;
    }
    
    
    /**
     * Like fetchModifiedStatesBefore, but it also passes a lower time bound; the mediator's handle
     * array is returned through an Object-typed runnable and then cast back.
     */
    public IItemHandle[] fetchModifiedStates(final IItemType itemType, final UUID itemId, final Timestamp modifiedSince, final Timestamp modifiedBefore) throws TeamRepositoryException  {
        if (itemId == null) {
            throw new IllegalArgumentException(ITEM_ID_MUST_NOT_BE_NULL);
        }
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access") 
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return doFetchModifiedStates((ItemType)itemType, itemId, modifiedSince, modifiedBefore, txMediator);
            }
        });
        return (IItemHandle[])finalResult;
    }

    private Object doFetchModifiedStates(ItemType itemType, UUID itemId, Timestamp modifiedSince, Timestamp modifiedBefore, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        EClass itemTypeClass = ItemUtil.getTypeEClass(itemType);
        IItemHandle[] modifiedItemHandles = ((IMigrationMediator) txMediator).fetchModifiedStates(itemTypeClass, itemId, modifiedSince, modifiedBefore);
        return modifiedItemHandles;
    }
    
    
    
    /**
     * Uses the plain data mediator's itemExists; the Boolean result is unboxed, so a null result
     * would throw NullPointerException.
     */
    public boolean itemExists(final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException(ITEM_HANDLE_IS_NULL_ERROR);
        }
        Object result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return txMediator.itemExists(itemHandle);
                }
            });
        return ((Boolean)result).booleanValue();
    }
    
    /**
     * Asks about the specific state the handle names through the migration mediator, whereas
     * itemExists asks about the item itself.
     */
    public boolean itemStateExists(final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException(ITEM_HANDLE_IS_NULL_ERROR);
        }
        Object result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                return ((IMigrationMediator)txMediator).itemStateExists(itemHandle);
                }
            });
        return ((Boolean)result).booleanValue();
    }
    
    
    /**
     * The authenticated contributor is read before the transaction starts, in the caller's
     * context, and is captured as a final local for the runnable that passes it to
     * deleteItemInTxn.
     */
    public void deleteItemInTxn(final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException(ITEM_HANDLE_IS_NULL_ERROR);
        }
        // get contributor handle
        final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
        // Run transaction with contributor handle
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @SuppressWarnings("synthetic-access")
            public Object run(IRepositoryDataMediator  txMediator) throws TeamRepositoryException  {
                txMediator.deleteItemInTxn(itemHandle, authenticatedContributorHandle);
                return null;
            }
        });
    }
    
    /*
     * Permissions
     */
    private void assertPermission(String roleName) throws PermissionDeniedException {
        // A caller without the role gets a PermissionDeniedException, which stops the calling
        // import before its content save or write.
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission(roleName);
    }
    
    /**
     * Walks every object contained in the item, depth first through EMF's eAllContents, and gives
     * each Helper that has no internal id a newly generated UUID.
     */
    private void assignHelperIds(Item item) {
        TreeIterator iterator =((EObject)item).eAllContents();
        EObject child = null;
        // Helpers that already have an id keep it, so calling this again on the same item changes
        // nothing; for example, a tree with two Helpers, one with an id, gets exactly one new
        // UUID.
        while (iterator.hasNext()) {
            child = (EObject)iterator.next();
            if (child instanceof Helper &&
                    ((Helper)child).getInternalId() == null) {
                ((Helper)child).setInternalId(UUID.generate());
            }
        }
    }
    
    
    
}
