/*
 * Fetches, saves and deletes Auditable and Simple repository items. Each public method checks its
 * arguments on the calling thread, then does the real work inside a runnable passed to the
 * internal transaction service's runInTransaction, with true for fetches and false for saves and
 * deletes. A save builds a stored state from the working copy with a fresh state id, the
 * authenticated contributor and a current timestamp. It stores that state's content through the
 * internal content service and hands the state to the data mediator. It then copies the stored
 * state's history fields back onto the caller's object, clears its working-copy flag, and makes it
 * immutable and protected.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class RepositoryItemCrudService extends AbstractService implements
        IRepositoryItemCrudService {

    /**
     * Bad arguments fail with IllegalArgumentException before any transaction is opened. A handle
     * whose item does not exist fails with ItemNotFoundException from inside the transaction, so
     * this method never returns null.
     */
    public IItem fetchItem(final IItemHandle itemHandle, String[] properties)
            throws TeamRepositoryException {
        if (itemHandle == null)
            throw new IllegalArgumentException("Item Handle must not be null"); //$NON-NLS-1$
        if (itemHandle.isAuditable() == false && itemHandle.isSimple() == false) {
            throw new IllegalArgumentException(
                    "fetchItem() must be used to fetch an Auditable or a Simple Item"); //$NON-NLS-1$
        }
        if (isValidItemHandle(itemHandle) == false) {
            throw new IllegalArgumentException("Item id must not be null"); //$NON-NLS-1$
        }
        assertValidPropertyNames(itemHandle.getItemType(), properties);

        // The caller's own list is validated first; only the expanded list, with state-extension
        // properties added, reaches the mediator.
        final String[] expandedProperties = ItemUtil
                .expandPropertiesForStateExtensions(itemHandle.getItemType(),
                        properties);
        Object finalResult = getInternalTransactionService()
                .runInTransaction(true, new IRepositoryRunnable() {
                    @SuppressWarnings("synthetic-access")
                    public Object run(IRepositoryDataMediator txMediator)
                            throws TeamRepositoryException {
                        return doFetchItem((ItemHandle) itemHandle,
                                expandedProperties, txMediator);
                    }
                });

        return (IItem) finalResult;
    }

    private void assertValidPropertyNames(IItemType itemType, String[] properties) {
        // This is a reference comparison, so only the COMPLETE constant itself skips validation;
        // any other array is checked name by name.
        if (properties == COMPLETE)
            return;

        List validPropertyNames = ItemUtil.getValidFetchPropertyNames((ItemType) itemType);
        // Validation stops at the first unknown name. For example, a list of "name" then "bogus"
        // throws on "bogus", and the message names the item type.
        for (int i = 0; i < properties.length; i++) {
            if (!validPropertyNames.contains(properties[i])) {
                String message = NLS
                        .bind(
                                "Invalid property name list. The property list includes the name \"{0}\" but that is not a valid property for the {1} item type.", //$NON-NLS-1$
                                properties[i], ItemUtil.itemType2String(itemType));
                throw new IllegalArgumentException(message);
            }
        }
    }

    private Item doFetchItem(final ItemHandle itemHandle, String[] properties,
            IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Item item = txMediator.fetchItem(itemHandle, properties);
        // The mediator signals a missing item with null, which becomes an ItemNotFoundException
        // here.
        if (item == null) {
            throw new ItemNotFoundException(itemHandle);
        }
        return item;
    }

    /**
     * The object returned is the same instance the caller passed in, now stamped with the new
     * state's history and no longer a working copy. If the transaction throws, the history is not
     * copied back and the object stays a working copy.
     */
    public <T extends IManagedItem> T saveItem(final T itemWorkingCopy) throws TeamRepositoryException {
        
        if (itemWorkingCopy == null) {
            throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
        }
        if (isValidItemHandle(itemWorkingCopy) == false) {
            throw new IllegalArgumentException("Item id must not be null"); //$NON-NLS-1$
        }
        if (itemWorkingCopy.isWorkingCopy() == false) {
            throw new IllegalArgumentException(
                    "Item to be saved must be a working copy"); //$NON-NLS-1$
        }
        if (itemWorkingCopy.isSimple() == false && itemWorkingCopy.isAuditable() == false) {
            throw new IllegalArgumentException(
                    "updateItem() must be used on an Auditable or a Simple Item"); //$NON-NLS-1$
        }

        Object finalResult = getInternalTransactionService()
                .runInTransaction(false, new IRepositoryRunnable<IManagedItem>() {
                    @SuppressWarnings("synthetic-access")
                    public IManagedItem run(IRepositoryDataMediator txMediator)
                            throws TeamRepositoryException {
                        return doSaveItem((IItem)itemWorkingCopy, txMediator);
                    }
                });

        // The save helpers return the caller's own object, so the unchecked cast to T gives back
        // the argument's type.
        return (T) finalResult;
    }

    /**
     * Returns true only when both the handle and its item id are non-null.
     */
    private boolean isValidItemHandle(IItemHandle itemHandle) {
        if (itemHandle == null || itemHandle.getItemId() == null) {
            return false;
        }
        return true;
    }

    private IManagedItem doSaveItem(IItem workingCopy, IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        IItem item = null;
        // Anything not Auditable is cast to SimpleItem; saveItem's kind check runs before this and
        // keeps other items out.
        if (workingCopy.isAuditable()) {
            item = doSaveAuditable((Auditable) workingCopy, txMediator);
        } else {
            item = doSaveSimpleItem((SimpleItem) workingCopy, txMediator);
        }
        if (item != null) {
            // The object made immutable and protected here is the caller's working copy, not a
            // copy.
            item.makeImmutable();
            item.protect();
        }
        return (IManagedItem)item;
    }

    private Auditable doSaveAuditable(Auditable auditableWorkingCopy,
            IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // The successor is a separate copy, so the working copy is left unchanged until
        // fixAuditableHistory runs.
        Auditable newState = createAuditableSuccessor(auditableWorkingCopy); //setup the state based on the working copy
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero(newState, null);
        if (auditableWorkingCopy.isNewItem()) { //saving an Auditable for the first time  
          // A first save drops the predecessor that createAuditableSuccessor set, so a new item's
          // first stored state has no predecessor.
          newState.setPredecessor(null);
          // In both branches content is saved before the mediator writes the item, within the same
          // transaction.
          getInternalContentService().saveAllContent(newState, txMediator);
          txMediator.createAuditable(newState);
        }
        else { // normal update
          getInternalContentService().saveAllContent(newState, txMediator);
          txMediator.saveAuditable(newState);
        }
        // This runs only after the mediator call returns. The working copy's predecessor fields
        // are read only after the successor was built from them.
        fixAuditableHistory(auditableWorkingCopy, newState);
        return auditableWorkingCopy;
    }

   private SimpleItem doSaveSimpleItem(ISimpleItem item,
            IRepositoryDataMediator txMediator) throws TeamRepositoryException {
            SimpleItem result;
            // Work on a clone so the fields can be updated without
            // touching the caller's working copy.
            SimpleItem itemData = cloneSimpleItem((SimpleItem) item);

            // The check is made on the clone. Because the clone carries over the predecessor and
            // working-copy attributes, it matches the caller's item for this choice.
            if (itemData.isInitialState()) {
                result = doCreateSimpleItem(itemData, txMediator);
            } else {
              result = doUpdateSimpleItem(itemData, txMediator);
            }
            // History comes from the state actually stored. On create that is the clone; on update
            // it is whatever the mediator returned.
            fixSimpleItemHistory((SimpleItem) item, result);
            return (SimpleItem) item;
    }

    private SimpleItem cloneSimpleItem(SimpleItem simpleItem) {
            SimpleItem clonedSimpleItem = EcoreUtil.copy(simpleItem);
            // The predecessor and workingCopy attributes are copied manually.
            clonedSimpleItem.setPredecessor(simpleItem.getPredecessor());
            clonedSimpleItem.setWorkingCopy(simpleItem.isWorkingCopy());
            return clonedSimpleItem;
    }

    private SimpleItem doCreateSimpleItem(SimpleItem simpleItem,
            IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Base fields are set before references are dissolved and content saved, so the stored
        // state carries the new state id, modifier and timestamp.
        populateBaseItemFields(simpleItem);
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero(simpleItem, null);    
        getInternalContentService().saveAllContent(simpleItem, txMediator);
        txMediator.createSimpleItem(simpleItem);
        return simpleItem;
    }

   /**
    * Looks up the authenticated contributor on each call and records it as the modifier.
    */
   private void populateBaseItemFields(ManagedItem item)
            throws TeamRepositoryException {
            IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
            populateBaseItemFields(item, authenticatedContributorHandle);
    }

    private void populateBaseItemFields(ManagedItem item,
            IContributorHandle authenticatedContributorHandle)
            throws TeamRepositoryException {
            item.setStateId(UUID.generate());
            item.setModifiedBy(authenticatedContributorHandle);
            Timestamp timestamp = getService(ITimeService.class).getCurrentTimestamp();
            item.setModified(timestamp);
            // Derived properties are recomputed last, after the state id, modifier and time have
            // been set.
            item.fixDerivedProperties();
    }

    private SimpleItem doUpdateSimpleItem(SimpleItem simpleItem,
            IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // The clone itself becomes the new state. The mediator's return value from
        // updateSimpleItem replaces it, and that object is what the history is copied from.
        SimpleItem newState = simpleItem;
        populateBaseItemFields(newState);
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero(newState, null);
        getInternalContentService().saveAllContent(simpleItem, txMediator);
        newState = txMediator.updateSimpleItem(newState);
        return newState;
    }

    /**
     * Unlike the Auditable path, predecessors are left alone; only the modifier, time, state id
     * and working-copy flag change.
     */
    private void fixSimpleItemHistory(SimpleItem simpleItemWorkingCopy,
        SimpleItem newState) {
        simpleItemWorkingCopy.setModifiedBy(newState.getModifiedBy());
        simpleItemWorkingCopy.setModified(newState.getModified());
        simpleItemWorkingCopy.setWorkingCopy(false);
        simpleItemWorkingCopy.setStateId(newState.getStateId());
        simpleItemWorkingCopy.fixDerivedProperties();
    }

    private Auditable createAuditableSuccessor(Auditable fullWorkingCopy) throws TeamRepositoryException {
        Auditable successorState = EcoreUtil.copy(fullWorkingCopy);          
        IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
        successorState.setModifiedBy(authenticatedContributorHandle);
        successorState.setModified(getCurrentTimestamp());
        successorState.setStateId(UUID.generate());
        successorState.setWorkingCopy(false);
        // The successor's real predecessors are taken from the working copy's working-copy
        // predecessor fields, not from its current ones.
        successorState.setPredecessor(fullWorkingCopy.getWorkingCopyPredecessor());
        successorState.setMergePredecessor(fullWorkingCopy.getWorkingCopyMergePredecessor());
        return successorState;
    }

    private void fixAuditableHistory(Auditable auditableWorkingCopy, Auditable newState) 
    {
    auditableWorkingCopy.setWorkingCopy(false);
    auditableWorkingCopy.setModifiedBy(newState.getModifiedBy());
    auditableWorkingCopy.setModified(newState.getModified());
    // The working-copy predecessors are promoted to the real fields and then cleared, so a later
    // save of this object would not reuse them.
    auditableWorkingCopy.setPredecessor(auditableWorkingCopy.getWorkingCopyPredecessor());
    auditableWorkingCopy.setMergePredecessor(auditableWorkingCopy.getWorkingCopyMergePredecessor());
    auditableWorkingCopy.setWorkingCopyPredecessor(null);
    auditableWorkingCopy.setWorkingCopyMergePredecessor(null);
    auditableWorkingCopy.setStateId(newState.getStateId());
    // Derived properties are fixed after the state id is copied, so they reflect the saved state.
    auditableWorkingCopy.fixDerivedProperties();
    }
    
    /**
     * The checks run in this order: null handle, then missing item id, then item kind, each with
     * its own message.
     */
    public void deleteItem(final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("Item to be deleted must not be null"); //$NON-NLS-1$
        }
        if (isValidItemHandle(itemHandle) == false) {
            throw new IllegalArgumentException("Item ID must not be null"); //$NON-NLS-1$
        }
        if (itemHandle.isAuditable() == false && itemHandle.isSimple() == false) {
            throw new IllegalArgumentException("DeleteItem() must be used on an Auditable or a Simple Item"); //$NON-NLS-1$
        }
        
        getInternalTransactionService()
                .runInTransaction(false, new IRepositoryRunnable() {
                    @SuppressWarnings("synthetic-access")
                    public Object run(IRepositoryDataMediator txMediator)
                            throws TeamRepositoryException {
                        doDeleteItem(itemHandle, txMediator);
                        return null;
                    }
                });
    }    

  
    private void doDeleteItem(IItemHandle itemHandle, IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        // The authenticated contributor is passed to the mediator's delete along with the handle,
        // and is cast to the ContributorHandle type the mediator takes.
        ContributorHandle authenticatedContributorHandle = (ContributorHandle) getAuthenticatedContributor();
        if (itemHandle.isAuditable()) {
            txMediator.delete((AuditableHandle)itemHandle, authenticatedContributorHandle);
        } else {
            txMediator.delete((SimpleItemHandle)itemHandle, authenticatedContributorHandle);
        }
    }

    /**
     * The service is looked up again on every call rather than cached in a field.
     */
    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private IInternalContentService getInternalContentService() {
        return getService(IInternalContentService.class);
    }

    /**
     * Only the Auditable path uses this helper; populateBaseItemFields reads the time service
     * directly.
     */
    private Timestamp getCurrentTimestamp() throws TeamRepositoryException {
        ITimeService timeService = getService(ITimeService.class);        
        return timeService.getCurrentTimestamp();
    }

 }
