/*
 * Stores and reads migration blackboard records by delegating to a migration mediator inside
 * repository transactions: unknown dynamic items, their replacements, deferred items with their
 * contents, unknown and arbitrary properties, and deleted-item markers. Each public method first
 * rejects null arguments, then passes an anonymous runnable to the internal transaction service.
 * The runnable casts the transaction's data mediator to IMigrationMediator and calls the matching
 * private do-method. Most calls wrap that work in begin/end read or write events on the shared
 * MigrationEventDispatcher. Deferred-item stores also save the item's contents through a
 * BlackboardContentManager that activate builds, so activate must run before those calls.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.dataaccess.BlackboardContentManager;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.impl.BlackboardSchemaProvider;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.AbstractContentLocator;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;

import java.sql.Connection;

/**
 * The internal representation for the migration data store. Writes require
 * the JazzUsers role.
 */
public class MigrationDataStore extends AbstractService implements IMigrationDataStore, IInternalMigrationDataStore {

	/**
	 * Message keys, not message text; each is resolved through Messages.getServerString, and the
	 * not-present keys are then filled with the missing id or key through NLS.bind.
	 */
	private static final String NLS_ARBITRARY_PROPERTIES_MUST_NOT_BE_NULL = "MigrationDataStore.ArbitraryPropertiesMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_ITEM_TYPE_MUST_NOT_BE_NULL = "MigrationDataStore.ItemTypeMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_ITEM_MUST_NOT_BE_NULL = "MigrationDataStore.ItemMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_REPLACEMENT_NOT_PRESENT_IN_BLACKBOARD = "MigrationDataStore.ReplacementNotPresentInBlackboard"; //$NON-NLS-1$
	private static final String NLS_UNKNOWN_ITEM_NOT_PRESENT_IN_BLACKBOARD = "MigrationDataStore.UnknownItemNotPresentInBlackboard"; //$NON-NLS-1$
	private static final String NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL = "MigrationDataStore.DynamicItemHandleMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_DYNAMIC_ITEM_MUST_NOT_BE_NULL = "MigrationDataStore.DynamicItemMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_ITEM_ID_MUST_NOT_BE_NULL = "MigrationDataStore.ItemIdMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_ARBITRARY_PROPERTIES_NOT_PRESENT_FOR_GIVEN_KEY = "MigrationDataStore.ArbitraryPropertiesNotPresentForGivenKey"; //$NON-NLS-1$

	private static final String NLS_KEY_MUST_NOT_BE_NULL = "MigrationDataStore.KeyMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_UNKNOWN_PROPERTIES_MUST_NOT_BE_NULL = "MigrationDataStore.UnknownPropertiesMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_ITEM_HANDLE_MUST_NOT_BE_NULL = "MigrationDataStore.ItemHandleMustNotBeNull"; //$NON-NLS-1$
	private static final String NLS_DEFERRED_ITEM_NOT_PRESENT_IN_BLACKBOARD = "MigrationDataStore.DeferredItemNotPresentInBlackboard"; //$NON-NLS-1$

	
	/**
	 * Built in activate and set to null in deactivate, so every method that uses it
	 * (setBlackboardContentLocator, the two deferred-item stores, readDeferredItemContents) needs
	 * an active service or it fails with a NullPointerException.
	 */
	private BlackboardContentManager blackboardContentManager;
	/**
	 * Kept after deactivate, unlike the content manager, so getBlackboardSchema still returns the
	 * last schema once the service has stopped.
	 */
	private Schema blackboardSchema;

	@Override
	protected void activate() {
		// The superclass activate runs first, before getService is used to find the metadata
		// provider manager.
		super.activate();
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		// The schema comes from the component metadata providers, and the content manager below is
		// bound to it, so both share one schema for the service's lifetime.
		blackboardSchema = BlackboardSchemaProvider.getSchema(cmpms);
		blackboardContentManager = new BlackboardContentManager(blackboardSchema);
		
	}
	
	@Override
	protected void deactivate() {
		// The manager is dropped before the superclass shuts down; it is rebuilt from scratch on
		// the next activate.
		blackboardContentManager = null;
		super.deactivate();
	}
	

	public ISchema getBlackboardSchema() {
		return blackboardSchema;
	}
	
	/**
	 * Forwards the locator to the current content manager, so it has to be called after activate
	 * and called again after each reactivation, because activate creates a new manager without a
	 * locator from this class.
	 */
	public void setBlackboardContentLocator(AbstractContentLocator locator) {
		blackboardContentManager.setContentLocator(locator);
	}

	/**
	 * Null is rejected here, outside the transaction, so no transaction is opened and no event is
	 * fired for a bad argument.
	 */
	public void storeUnknownItem(final IDynamicItem dynamicItem) throws TeamRepositoryException {
		if (dynamicItem == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_DYNAMIC_ITEM_MUST_NOT_BE_NULL));
		}
		// Write calls in this class pass false as the first argument and read calls pass true; the
		// runnable's return value is unused for writes, hence null.
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				
				// The end event follows the store with no finally block, so if the store or the
				// permission check throws, listeners see a begin write without a matching end.
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				// The interface argument is cast to the internal DynamicItem class, so an
				// IDynamicItem from any other implementation fails here with a ClassCastException
				// inside the transaction.
				doStoreUnknownItem((DynamicItem)dynamicItem, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				
				return null;
			}
		});
	}

	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}
	
	private IInternalContentService getInternalContentService(){
		return getService(IInternalContentService.class);
	}

	/**
	 * Runs inside the transaction, so the role check happens after the begin-write event has been
	 * fired, and a denied user still triggers that event.
	 */
	private void doStoreUnknownItem(DynamicItem dynamicItem, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		// The cast relies on the transaction service handing a mediator that also implements
		// IMigrationMediator; every do-method in this class makes the same cast.
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeUnknownItem(dynamicItem);
	}

	/**
	 * Unlike the stores, the fetches run no permission check; only the null argument is checked
	 * before the transaction.
	 */
	public IDynamicItem fetchUnknownItem(final IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		// The runnable returns Object, so the result is checked and cast outside the transaction
		// rather than inside it.
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doFetchUnknownItem((DynamicItemHandle)dynamicItemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
			
		});
		// A missing record comes back from the mediator as null and is turned into
		// ItemNotFoundException; the message is bound with the handle's item id, so callers never
		// receive null from this method.
		if (finalResult == null) {
			String pattern = Messages.getServerString(NLS_UNKNOWN_ITEM_NOT_PRESENT_IN_BLACKBOARD);
			String message = NLS.bind(pattern, dynamicItemHandle.getItemId());
			throw new ItemNotFoundException(message);
		}
		return (DynamicItem)finalResult;
	}

	/**
	 * Returns the mediator's result untouched, including null, leaving the not-found handling to
	 * the public method.
	 */
	private Object doFetchUnknownItem(DynamicItemHandle dynamicItemHandle,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException  {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchUnknownItem(dynamicItemHandle);
	}

	/**
	 * Both handles are checked before the transaction opens; either one null throws
	 * IllegalArgumentException with its own message key.
	 */
	public void storeReplacement(final IDynamicItemHandle dynamicItemHandle, final IItemHandle itemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		// Unlike storeNewReplacement, this path goes through the duplicate check in
		// doStoreReplacement, so calling it twice with the same pair stores the pair only once.
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreReplacement((DynamicItemHandle)dynamicItemHandle, (ItemHandle)itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}

		});
	}

	/**
	 * The presence check and the store run in the same transaction and against the same mediator,
	 * one after the other.
	 */
	private void doStoreReplacement(DynamicItemHandle dynamicItemHandle,
			ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		// skip if this replacement is already stored
		boolean value = migrationMediator.isReplacementItemPresent(dynamicItemHandle, itemHandle);
		// An existing pair returns early, but the permission check has already run, so a repeat
		// call from a user without the role still fails.
		if (value == true) {
			return;
		}
		migrationMediator.storeReplacement(dynamicItemHandle, itemHandle);
	}

	/**
	 * The result is cast to IItemHandle after the transaction; a null result is reported as
	 * ItemNotFoundException keyed by the dynamic handle's item id.
	 */
	public IItemHandle fetchReplacement(final IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}

		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doFetchReplacement((DynamicItemHandle)dynamicItemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});
		// Same not-found rule as fetchUnknownItem, but with the replacement message key.
		if (finalResult == null) {
			String pattern = Messages.getServerString(NLS_REPLACEMENT_NOT_PRESENT_IN_BLACKBOARD);
			String message = NLS.bind(pattern, dynamicItemHandle.getItemId());
			throw new ItemNotFoundException(message);
		}
		return (IItemHandle)finalResult;
	}

	private Object doFetchReplacement(DynamicItemHandle dynamicItemHandle,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchReplacement(dynamicItemHandle);
	}

	/**
	 * Takes no argument, so there is no null check; the role check still runs inside the
	 * transaction through doRemoveAllReplacementItems.
	 */
	public void removeAllReplacementItems() throws TeamRepositoryException {
		// Unlike the other writes, this fires no blackboard write events.
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doRemoveAllReplacementItems(txMediator);
				return null;
			}

		});
	}

	/**
	 * Delegates the whole clear to the mediator in one call; this class does not see how many
	 * replacement rows are removed.
	 */
	private void doRemoveAllReplacementItems(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.removeAllReplacementItems();
	}

	/**
	 * Only the item is checked for null; unknownProperties may be null and is passed through the
	 * cast and on to the mediator unchanged.
	 */
	public void storeDeferredItem(final IItem item, final boolean isCurrent, final IUnknownProperties unknownProperties) throws TeamRepositoryException {
		if (item == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				// Item and UnknownProperties are internal model classes, so callers must pass
				// those implementations or the cast throws inside the transaction.
				doStoreDeferredItem((Item)item, isCurrent, (UnknownProperties)unknownProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}

		});
	}

	/**
	 * Shares its body with doStoreNewDeferredItem except for the final mediator call,
	 * storeDeferredItem here and storeNewDeferredItem there.
	 */
	private void doStoreDeferredItem(Item item,
			boolean isCurrent, UnknownProperties unknownProperties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		
		// save the item's contents into the blackboard first
		IInternalContentService intContentSvc = getInternalContentService();
		// The content manager needs the RDB form of the mediator, so this path depends on the
		// transaction mediator also being an IRdbRepositoryDataMediator.
		IRdbRepositoryDataMediator rdbTxMediator = (IRdbRepositoryDataMediator)txMediator;	
		// The contents are saved before the deferred record, and both steps run inside the same
		// runnable, so a failure in the content save stops the record from being written.
		blackboardContentManager.saveAllContents(item, rdbTxMediator, intContentSvc);
		
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeDeferredItem(item, isCurrent, unknownProperties);
	}

	/**
	 * The item type is cast to the internal ItemType class, as the handles are elsewhere.
	 */
	public IItemHandle[] fetchDeferredItemsForType(final IItemType itemType) throws TeamRepositoryException {
		if (itemType == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_TYPE_MUST_NOT_BE_NULL));
		}
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doFetchDeferredItemsForType((ItemType)itemType, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
				
			}
		});
		// No null check follows, so whatever array or null the mediator returns reaches the caller
		// directly, with no ItemNotFoundException.
		return (IItemHandle[])finalResult; 
	}

	private IItemHandle[] doFetchDeferredItemsForType(
			ItemType itemType, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredItemsForType(itemType);
	}

	/**
	 * Returns the handles of the stored states for one item, passed straight from the mediator; as
	 * with fetchDeferredItemsForType, a null result is not turned into an exception.
	 */
	public IItemHandle[] fetchDeferredItemStates(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result =  doFetchDeferredItemStates((ItemHandle)itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});
		 return (IItemHandle[]) finalResult; 
	}

	private IItemHandle[] doFetchDeferredItemStates(ItemHandle itemHandle,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredItemStates(itemHandle);
	}

	/**
	 * Fetches one stored state as an ExportedItem rather than a handle; a null from the mediator
	 * becomes ItemNotFoundException bound with the handle's item id.
	 */
	public ExportedItem fetchDeferredItemState(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result =  doFetchDeferredItemState((ItemHandle)itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		  });
		// Uses the deferred-item message key, so a missing state reports the item id of the handle
		// that was asked for.
		if (finalResult == null) {
			String pattern = Messages.getServerString(NLS_DEFERRED_ITEM_NOT_PRESENT_IN_BLACKBOARD);
			String message = NLS.bind(pattern, itemHandle.getItemId());
			throw new ItemNotFoundException(message);
		}

		return (ExportedItem) finalResult;
	}

	private ExportedItem doFetchDeferredItemState(ItemHandle itemHandle,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredItemState(itemHandle);
	}

	/**
	 * Uses the typed IRepositoryRunnable, so the result needs no cast, and a null from the
	 * mediator is returned as null instead of raising ItemNotFoundException.
	 */
	public IUnknownProperties fetchDeferredUnknownProperties(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		return getInternalTransactionService().runInTransaction(true,
				new IRepositoryRunnable<IUnknownProperties>() {

								public IUnknownProperties  run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
									MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
									IUnknownProperties result = doFetchDeferredUnknownProperties((ItemHandle)itemHandle, txMediator);
									MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
									return result;
								}
							});
	}

	/**
	 * Declared to return the internal UnknownProperties class, which the public method widens to
	 * IUnknownProperties.
	 */
	private UnknownProperties doFetchDeferredUnknownProperties(
			ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredUnknownProperties(itemHandle);
	}

	/**
	 * Both arguments must be non-null here, unlike storeDeferredItem, where the unknown properties
	 * may be null.
	 */
	public void storeUnknownProperties(final IItemHandle itemHandle, final IUnknownProperties unknownProperties) 
				throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		if (unknownProperties == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_UNKNOWN_PROPERTIES_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreUnknownProperties((ItemHandle)itemHandle, (UnknownProperties)unknownProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreUnknownProperties(ItemHandle itemHandle,
			UnknownProperties unknownProperties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeUnknownProperties(itemHandle, unknownProperties);
	}

	/**
	 * Reads properties by item handle; a null result is returned to the caller instead of raising
	 * an exception, unlike fetchArbitraryProperties.
	 */
	public IUnknownProperties fetchUnknownProperties(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result =  doFetchUnknownProperties((ItemHandle)itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});
		// The cast outside the transaction accepts null, so a missing record reaches the caller as
		// null.
		return (IUnknownProperties)finalResult;
	}

	private IUnknownProperties doFetchUnknownProperties(ItemHandle itemHandle,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchUnknownProperties(itemHandle);
	}

	/**
	 * The key and the properties are both required; the string key, not an item handle, identifies
	 * the record in the mediator.
	 */
	public void storeArbitraryProperties(final String key, final IArbitraryProperties arbitraryProperties) 
			throws TeamRepositoryException {

		if (key == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_KEY_MUST_NOT_BE_NULL));
		}
		if (arbitraryProperties == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ARBITRARY_PROPERTIES_MUST_NOT_BE_NULL));
		}

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreArbitraryProperties(key, (ArbitraryProperties)arbitraryProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	/**
	 * The parameter is named unknownProperties but carries the arbitrary properties passed in by
	 * storeArbitraryProperties.
	 */
	private void doStoreArbitraryProperties(String key,
			ArbitraryProperties unknownProperties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeArbitraryProperties(key, unknownProperties);
	}

	/**
	 * A missing key is reported as ItemNotFoundException with the key itself bound into the
	 * message, not an item id.
	 */
	public IArbitraryProperties fetchArbitraryProperties(final String key) throws TeamRepositoryException {
		if (key == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_KEY_MUST_NOT_BE_NULL));
		}
		Object finalObject = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				IArbitraryProperties property = doFetchArbitraryProperties(key, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return property;
			}
		});
		// The runnable already returned the typed value, but it passes through Object, hence the
		// cast after this check.
		if (finalObject == null) {
			String message = NLS.bind(Messages.getServerString(NLS_ARBITRARY_PROPERTIES_NOT_PRESENT_FOR_GIVEN_KEY), key);
			throw new ItemNotFoundException(message);
		}
		return (IArbitraryProperties)finalObject;

	}

	private IArbitraryProperties doFetchArbitraryProperties(String key,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchArbitraryProperties(key);
	}
	
	/**
	 * Reads raw contents back onto the given item over the transaction's JDBC connection, using
	 * ConnectionRunnable instead of a data mediator; no null check, permission check or blackboard
	 * event is made on this path.
	 */
	public void readDeferredItemContents(final IItem item) throws TeamRepositoryException{
		getInternalTransactionService().runInTransaction(true, new ConnectionRunnable() {
			
			@Override
			public void run(Connection conn) throws TeamRepositoryException {
				// The cast to the internal Item class means the item's contents are filled in on
				// the caller's own object.
				blackboardContentManager.readAllContents((Item) item, conn);
			}
		});
	}

	/**
	 * Records the dynamic handle as deleted; isItemDeleted later looks it up by UUID.
	 */
	public void storeDeletedItem(final IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		
		// The check uses the item-handle message key, so a null dynamic handle is reported with
		// that text.
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreDeletedItem(dynamicItemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	/**
	 * Unlike the other do-methods, this one passes the interface handle through without casting it
	 * to the internal class.
	 */
	private void doStoreDeletedItem(final IDynamicItemHandle dynamicItemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$

		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeDeletedItem(dynamicItemHandle);
		
	}

	/**
	 * True or false comes from the mediator; it answers whether a deferred item exists, and
	 * deferredItemStateExists asks the separate state question.
	 */
	public boolean deferredItemExists(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		Object result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doDeferredItemExists((ItemHandle)itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});
		// The primitive boolean from the mediator was boxed by doDeferredItemExists, so it is
		// unboxed here; the mediator's value cannot be null on this path.
		return ((Boolean)result).booleanValue();
	}
	
	/**
	 * Declared to return Object so the anonymous runnable can return it as is; the boolean is
	 * autoboxed to Boolean on return.
	 */
	private Object doDeferredItemExists(ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		boolean isDeferredItemStatePresent = migrationMediator.deferredItemExists(itemHandle);
		return isDeferredItemStatePresent;
	}

	/**
	 * Same shape as deferredItemExists, but it asks the mediator about a stored state rather than
	 * the deferred item.
	 */
	public boolean deferredItemStateExists(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		Object result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doDeferredItemStateExists((ItemHandle)itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});
		return ((Boolean)result).booleanValue();
	}

	private Object doDeferredItemStateExists(ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		boolean isDeferredItemStatePresent = migrationMediator.deferredItemStateExists(itemHandle);
		return isDeferredItemStatePresent;
	}

	/**
	 * Read path with no blackboard read events: the runnable calls isDeleted directly with no
	 * begin or end event.
	 */
	public boolean isItemDeleted(final UUID itemId) throws TeamRepositoryException {
		if (itemId == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_ID_MUST_NOT_BE_NULL));
		}
		Object result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return isDeleted(itemId, txMediator);
				
			}
		});
		return ((Boolean)result).booleanValue();
	}
	
	/**
	 * The mediator takes the UUID's string value from getUuidValue rather than the UUID object, so
	 * lookups depend on that string form.
	 */
	private Object isDeleted(final UUID itemId, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		boolean isItemDeleted = migrationMediator.isItemDeleted(itemId.getUuidValue());
		return isItemDeleted;
	}
	
	/**
	 * Same argument rules as storeDeferredItem: the item is required and the unknown properties
	 * may be null.
	 */
	public void storeNewDeferredItem(final IItem item, final boolean isCurrent, final IUnknownProperties unknownProperties) throws TeamRepositoryException {
		if (item == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreNewDeferredItem((Item)item, isCurrent, (UnknownProperties)unknownProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}

		});
	}
	
	/**
	 * Saves contents first, as in doStoreDeferredItem, then calls the mediator's
	 * storeNewDeferredItem instead of storeDeferredItem; how the two store calls differ lies in
	 * the mediator.
	 */
	private void doStoreNewDeferredItem(Item item,
			boolean isCurrent, UnknownProperties unknownProperties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		

		// save the item's contents into the blackboard first
		IInternalContentService intContentSvc = getInternalContentService();
		IRdbRepositoryDataMediator rdbTxMediator = (IRdbRepositoryDataMediator)txMediator;	
		blackboardContentManager.saveAllContents(item, rdbTxMediator, intContentSvc);
		
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeNewDeferredItem(item, isCurrent, unknownProperties);
	}

	/**
	 * Mirrors storeArbitraryProperties, but ends with the mediator's storeNewArbitraryProperties
	 * call instead.
	 */
	public void storeNewArbitraryProperties(final String key,
			final IArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		if (key == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_KEY_MUST_NOT_BE_NULL));
		}
		if (arbitraryProperties == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ARBITRARY_PROPERTIES_MUST_NOT_BE_NULL));
		}

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreNewArbitraryProperties(key, (ArbitraryProperties)arbitraryProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	/**
	 * The parameter named unknownProperties holds the arbitrary properties from
	 * storeNewArbitraryProperties.
	 */
	private void doStoreNewArbitraryProperties(String key,
			ArbitraryProperties unknownProperties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeNewArbitraryProperties(key, unknownProperties);
	}
	
	/**
	 * Null checks match storeReplacement, but the write below goes straight to the mediator's
	 * storeNewReplacement.
	 */
	public void storeNewReplacement(final IDynamicItemHandle dynamicItemHandle,
			final IItemHandle itemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		if (itemHandle == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreNewReplacement((DynamicItemHandle)dynamicItemHandle, (ItemHandle)itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}

		});
	}
	
	/**
	 * Has no isReplacementItemPresent check, so whether a repeated pair is rejected or duplicated
	 * depends on the mediator.
	 */
	private void doStoreNewReplacement(DynamicItemHandle dynamicItemHandle,
			ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeNewReplacement(dynamicItemHandle, itemHandle);
	}



	/**
	 * Determine if the current user has a particular role.
	 * @param roleName The name of the role to check
	 * @throws PermissionDeniedException if the current user does not have the role  
	 */
	protected void assertPermission(String roleName) throws PermissionDeniedException {
		// The permission service is looked up on each call rather than cached; this class calls it
		// only from the write do-methods, all with the role name "JazzUsers".
		IPermissionService permissionService = getService(IPermissionService.class);
		permissionService.assertPermission(roleName);			
	}

}
