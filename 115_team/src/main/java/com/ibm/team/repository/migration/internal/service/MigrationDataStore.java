/*
 * Serves as the migration blackboard: it stores and fetches unknown items, replacement mappings,
 * deferred items with their states and contents, unknown and arbitrary properties, and
 * deleted-item markers. Each public method checks its arguments, then runs a small callback inside
 * a transaction from the internal transaction service. The callback casts the transaction's
 * mediator to IMigrationMediator and hands the work to it. Most calls fire begin and end
 * blackboard events on the shared MigrationEventDispatcher, and every write asserts the JazzUsers
 * role before delegating. The schema and content manager are built in activate, so calls that
 * touch item contents need an active service.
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
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IContentLocator;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;

import java.sql.Connection;

/**
 * Implements both the public and the internal data store interface. Callers must pass the
 * blackboard's own implementation classes, because the methods cast their interface arguments
 * (IDynamicItem to DynamicItem, IItemHandle to ItemHandle and so on), and any other implementation
 * fails with ClassCastException inside the transaction.
 */
public class MigrationDataStore extends AbstractService implements IMigrationDataStore, IInternalMigrationDataStore {
	/**
	 * These constants are keys into the server message bundle, not the messages themselves.
	 * Messages.getServerString resolves them, and the not-present patterns then get the missing id
	 * or key bound in with NLS.bind.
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
	 * Created in activate and set back to null in deactivate. setBlackboardContentLocator, both
	 * deferred-item stores and readDeferredItemContents dereference it, so they only work while
	 * the service is active.
	 */
	private BlackboardContentManager blackboardContentManager;
	/**
	 * Resolved once in activate and left in place by deactivate; getBlackboardSchema returns null
	 * until the first activation.
	 */
	private Schema blackboardSchema;

	@Override
	protected void activate() {
		// The superclass is activated before the service lookups that follow.
		super.activate();
		IComponentMetadataProviderManagerService	cmpms = getService(IComponentMetadataProviderManagerService.class);
		// The schema from the metadata manager is the same instance handed to the content manager
		// on the next line, so getBlackboardSchema and content handling share one schema.
		blackboardSchema = BlackboardSchemaProvider.getSchema(cmpms);
		blackboardContentManager = new BlackboardContentManager(blackboardSchema);
	}

	@Override
	protected void deactivate() {
		// Only the content manager is released; a content call made after this point throws
		// NullPointerException until activate runs again.
		blackboardContentManager = null;
		super.deactivate();
	}

	public ISchema getBlackboardSchema() {
		return blackboardSchema;
	}

	public void setBlackboardContentLocator(
			IContentLocator locator) {
		// Forwards the locator to the current content manager. A new manager is built on each
		// activate, so a locator set before deactivation must be set again after reactivation.
		blackboardContentManager.setContentLocator(locator);
	}

	public void storeUnknownItem(final IDynamicItem dynamicItem) throws TeamRepositoryException {
		// Argument checks run before any transaction opens, so a null argument fails fast with
		// IllegalArgumentException and fires no event.
		if (dynamicItem == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_DYNAMIC_ITEM_MUST_NOT_BE_NULL));
		}
		// The write paths pass false as the first argument to runInTransaction and the fetches
		// pass true; otherwise both kinds open their transaction the same way.
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The begin and end write events bracket the store. Nothing here catches
				// exceptions, so if the store or the permission check throws, the end event is not
				// fired.
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				// The cast to the implementation class happens inside the transaction, after the
				// begin event has already fired.
				doStoreUnknownItem((DynamicItem) dynamicItem, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	/**
	 * Looked up on each call rather than kept in a field; the content service below is obtained
	 * the same way.
	 */
	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}

	private IInternalContentService getInternalContentService() {
		return getService(IInternalContentService.class);
	}

	private void doStoreUnknownItem(DynamicItem dynamicItem, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		// The role check runs inside the transaction and after the begin-write event, so a denied
		// caller still produces a begin event.
		assertPermission("JazzUsers"); //$NON-NLS-1$
		// The transaction service must hand over a mediator that also implements
		// IMigrationMediator; otherwise this cast throws.
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeUnknownItem(dynamicItem);
	}

	/**
	 * Unlike the bulk fetches, a missing item is reported with an exception rather than a null
	 * return.
	 */
	public IDynamicItem fetchUnknownItem(final IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		// The callback's result comes back as a plain Object; null means the mediator found
		// nothing, and that case is only turned into an exception after the transaction has
		// returned.
		final Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result= doFetchUnknownItem((DynamicItemHandle) dynamicItemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});

		// Example: if nothing is stored for a handle, the mediator returns null, and the caller
		// gets ItemNotFoundException whose message has that handle's item id bound into the
		// pattern.
		if (finalResult == null) {
			String pattern = Messages.getServerString(NLS_UNKNOWN_ITEM_NOT_PRESENT_IN_BLACKBOARD);
			String message = NLS.bind(pattern, dynamicItemHandle.getItemId());
			throw new ItemNotFoundException(message);
		}

		return (DynamicItem) finalResult;
	}

	private Object doFetchUnknownItem(DynamicItemHandle dynamicItemHandle, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchUnknownItem(dynamicItemHandle);
	}

	/**
	 * Both handles must be non-null; they are checked in order, so a call with two nulls reports
	 * the dynamic handle.
	 */
	public void storeReplacement(final IDynamicItemHandle dynamicItemHandle, final IItemHandle itemHandle)
			throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreReplacement((DynamicItemHandle) dynamicItemHandle, (ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreReplacement(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		// Keeps the store idempotent: if this exact pair of dynamic handle and item handle is
		// already recorded, the method returns without writing, so a second call with the same
		// pair writes nothing.
		boolean	value = migrationMediator.isReplacementItemPresent(dynamicItemHandle, itemHandle);
		if (value) {
			return;
		}
		// storeNewReplacement reaches the mediator without this presence check.
		migrationMediator.storeReplacement(dynamicItemHandle, itemHandle);
	}

	/**
	 * Looks up the real item handle recorded for a dynamic item handle; a missing mapping ends in
	 * ItemNotFoundException carrying the dynamic handle's item id.
	 */
	public IItemHandle fetchReplacement(final IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		final Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doFetchReplacement((DynamicItemHandle) dynamicItemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});

		if (finalResult == null) {
			String pattern = Messages.getServerString(NLS_REPLACEMENT_NOT_PRESENT_IN_BLACKBOARD);
			String message = NLS.bind(pattern, dynamicItemHandle.getItemId());
			throw new ItemNotFoundException(message);
		}
		return (IItemHandle) finalResult;
	}

	private Object doFetchReplacement(DynamicItemHandle dynamicItemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchReplacement(dynamicItemHandle);
	}

	/**
	 * This takes no argument and clears every replacement mapping. Unlike the other writes, it
	 * fires no blackboard events.
	 */
	public void removeAllReplacementItems() throws TeamRepositoryException {
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doRemoveAllReplacementItems(txMediator);
				return null;
			}
		});
	}

	private void doRemoveAllReplacementItems(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		// Even this bulk removal requires the JazzUsers role, checked inside the transaction.
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.removeAllReplacementItems();
	}

	/**
	 * Only the item is null-checked; unknownProperties may be null and is passed through
	 * unchanged, while a non-null value must be an UnknownProperties.
	 */
	public void storeDeferredItem(final IItem item, final boolean isCurrent, final IUnknownProperties unknownProperties)
			throws TeamRepositoryException {
		if (item == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
		}

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreDeferredItem((Item) item, isCurrent, (UnknownProperties) unknownProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreDeferredItem(Item item, boolean isCurrent, UnknownProperties unknownProperties, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IInternalContentService intContentSvc = getInternalContentService();
		IRdbRepositoryDataMediator	rdbTxMediator = (IRdbRepositoryDataMediator) txMediator;
		// The item's contents are saved through the content manager before the mediator records
		// the deferred item, within one transaction. This step needs the mediator to implement
		// IRdbRepositoryDataMediator as well as IMigrationMediator.
		blackboardContentManager.saveAllContents(item, rdbTxMediator, intContentSvc);
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		// isCurrent is passed through as given; this class attaches no meaning to it.
		migrationMediator.storeDeferredItem(item, isCurrent, unknownProperties);
	}

	/**
	 * The suppression covers the raw, untyped IRepositoryRunnable used below, whose Object result
	 * is cast back to an array.
	 */
	@SuppressWarnings("unchecked")
	public IItemHandle[] fetchDeferredItemsForType(final IItemType itemType) throws TeamRepositoryException {
		if (itemType == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_TYPE_MUST_NOT_BE_NULL));
		}
		final Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result =  doFetchDeferredItemsForType((ItemType) itemType, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});
		// No not-found mapping here: whatever the mediator returns, an empty array or null
		// included, reaches the caller unchanged.
		return (IItemHandle[]) finalResult;
	}

	private IItemHandle[] doFetchDeferredItemsForType(ItemType itemType, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredItemsForType(itemType);
	}

	/**
	 * Returns the handles of the deferred states kept for one item, taken as is from the mediator.
	 */
	@SuppressWarnings("unchecked")
	public IItemHandle[] fetchDeferredItemStates(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}

		final Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doFetchDeferredItemStates((ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});

		return (IItemHandle[]) finalResult;
	}

	private IItemHandle[] doFetchDeferredItemStates(ItemHandle itemHandle, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredItemStates(itemHandle);
	}

	/**
	 * Returns a single stored state as an ExportedItem and, unlike the array fetches, turns a null
	 * result into ItemNotFoundException.
	 */
	public ExportedItem fetchDeferredItemState(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		final Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result = doFetchDeferredItemState((ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});

		if (finalResult == null) {
			String pattern = Messages.getServerString(NLS_DEFERRED_ITEM_NOT_PRESENT_IN_BLACKBOARD);
			// The item id of the handle asked for is bound into the message.
			String message = NLS.bind(pattern, itemHandle.getItemId());
			throw new ItemNotFoundException(message);
		}
		return (ExportedItem) finalResult;
	}

	private ExportedItem doFetchDeferredItemState(ItemHandle itemHandle, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredItemState(itemHandle);
	}

	/**
	 * This fetch throws nothing for a missing entry; whatever the mediator returns, null included,
	 * is returned.
	 */
	public IUnknownProperties fetchDeferredUnknownProperties(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}

		// The generic runnable form types the result, so, unlike the neighbouring fetches, no cast
		// of an Object result is needed.
		IUnknownProperties finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<IUnknownProperties>() {
			public IUnknownProperties run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				IUnknownProperties result = doFetchDeferredUnknownProperties((ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});

		return finalResult;
	}

	/**
	 * Declared to return the implementation class, which widens to IUnknownProperties in the
	 * runnable above.
	 */
	private UnknownProperties doFetchDeferredUnknownProperties(ItemHandle itemHandle, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchDeferredUnknownProperties(itemHandle);
	}

	/**
	 * Both arguments must be non-null, unlike storeDeferredItem, where the unknown properties are
	 * optional.
	 */
	public void storeUnknownProperties(final IItemHandle itemHandle, final IUnknownProperties unknownProperties)
			throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		if (unknownProperties == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_UNKNOWN_PROPERTIES_MUST_NOT_BE_NULL));
		}

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreUnknownProperties((ItemHandle) itemHandle, (UnknownProperties) unknownProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreUnknownProperties(ItemHandle itemHandle, UnknownProperties unknownProperties,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeUnknownProperties(itemHandle, unknownProperties);
	}

	/**
	 * Like fetchDeferredUnknownProperties, this returns the mediator's result as is, so a caller
	 * must handle null itself instead of catching ItemNotFoundException.
	 */
	public IUnknownProperties fetchUnknownProperties(final IItemHandle itemHandle)
			throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}

		final Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object result =  doFetchUnknownProperties((ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return result;
			}
		});

		return (IUnknownProperties) finalResult;
	}

	private IUnknownProperties doFetchUnknownProperties(ItemHandle itemHandle, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchUnknownProperties(itemHandle);
	}

	/**
	 * Properties are keyed by a caller-chosen string rather than an item handle; both key and
	 * properties must be non-null.
	 */
	@Override
	public void storeArbitraryProperties(final String key,
			final IArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		if (key == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_KEY_MUST_NOT_BE_NULL));
		}
		if (arbitraryProperties == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ARBITRARY_PROPERTIES_MUST_NOT_BE_NULL));
		}

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreArbitraryProperties(
						key,
						(ArbitraryProperties) arbitraryProperties,
						txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});

	}

	private void doStoreArbitraryProperties(String key,
			ArbitraryProperties unknownProperties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeArbitraryProperties(key, unknownProperties);
	}

	/**
	 * Looks properties up by the same string key used when storing them; a missing key ends in
	 * ItemNotFoundException.
	 */
	@Override
	public IArbitraryProperties fetchArbitraryProperties(final String key)
			throws TeamRepositoryException {
		if (key == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_KEY_MUST_NOT_BE_NULL));
		}

		final Object finalObject = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				IArbitraryProperties properties = doFetchArbitraryProperties(key, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return properties;
			}
		});

		if (finalObject == null) {
			// There is no item id to report here, so the key itself is bound into the message.
			String message = NLS.bind(
					Messages.getServerString(NLS_ARBITRARY_PROPERTIES_NOT_PRESENT_FOR_GIVEN_KEY),
					key);
			throw new ItemNotFoundException(message);
		}

		return (IArbitraryProperties) finalObject;
	}

	private IArbitraryProperties doFetchArbitraryProperties(String key,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		return migrationMediator.fetchArbitraryProperties(key);
	}

	/**
	 * Reads contents through the content manager with a plain JDBC Connection runnable instead of
	 * a mediator callback. It checks no argument, asserts no role and fires no read events, and,
	 * like the stores, it needs an active service.
	 */
	public void readDeferredItemContents(final IItem item) throws TeamRepositoryException {
		getInternalTransactionService().runInTransaction(
				true,
				new ConnectionRunnable() {
					public void run(Connection conn) throws TeamRepositoryException {
						blackboardContentManager.readAllContents(
								(Item) item,
								conn);
					}
				});
	}

	/**
	 * Only the handle is required; it is recorded as deleted through the mediator.
	 */
	public void storeDeletedItem(final IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				// The handle is passed on as the interface type, without the cast to
				// DynamicItemHandle that the other dynamic-handle writes make.
				doStoreDeletedItem(dynamicItemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreDeletedItem(IDynamicItemHandle dynamicItemHandle,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeDeletedItem(dynamicItemHandle);
	}

	/**
	 * Asks whether the mediator holds a deferred item for the handle; deferredItemStateExists
	 * below makes the matching check through the mediator's separate state query.
	 */
	public boolean deferredItemExists(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		Object	result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object rslt = doDeferredItemExists((ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return rslt;
			}
		});
		// The callback boxes the mediator's boolean into a Boolean because the raw runnable
		// returns Object, and it is unboxed here on return.
		return ((Boolean) result);
	}

	private Object doDeferredItemExists(ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		boolean	isDeferredItemStatePresent = migrationMediator.deferredItemExists(itemHandle);
		return Boolean.valueOf(isDeferredItemStatePresent);
	}

	public boolean deferredItemStateExists(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		Object	result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardRead();
				Object rslt = doDeferredItemStateExists((ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardRead();
				return rslt;
			}
		});
		return ((Boolean) result);
	}

	private Object doDeferredItemStateExists(ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		boolean	isDeferredItemStatePresent = migrationMediator.deferredItemStateExists(itemHandle);
		return Boolean.valueOf(isDeferredItemStatePresent);
	}

	/**
	 * This read fires no blackboard events, unlike the other handle-based fetches.
	 */
	public boolean isItemDeleted(final UUID itemId) throws TeamRepositoryException {
		if (itemId == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_ID_MUST_NOT_BE_NULL));
		}
		Object	result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return isDeleted(itemId, txMediator);
			}
		});
		return ((Boolean) result);
	}

	private Object isDeleted(UUID itemId, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		// The mediator receives the id's getUuidValue result, not the UUID object itself.
		boolean	isItemDeleted = migrationMediator.isItemDeleted(itemId.getUuidValue());
		return Boolean.valueOf(isItemDeleted);
	}

	/**
	 * Follows the same steps as storeDeferredItem, argument check, role check and content save
	 * first, but ends in the mediator's storeNewDeferredItem call.
	 */
	public void storeNewDeferredItem(final IItem item, final boolean isCurrent, final IUnknownProperties unknownProperties)
			throws TeamRepositoryException {
		if (item == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
		}

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreNewDeferredItem((Item) item, isCurrent, (UnknownProperties) unknownProperties, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreNewDeferredItem(Item item, boolean isCurrent, UnknownProperties unknownProperties, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IInternalContentService intContentSvc = getInternalContentService();
		IRdbRepositoryDataMediator	rdbTxMediator = (IRdbRepositoryDataMediator) txMediator;
		// Contents are saved before the mediator call here too, so both deferred-item stores need
		// the same two mediator types.
		blackboardContentManager.saveAllContents(item, rdbTxMediator, intContentSvc);
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeNewDeferredItem(item, isCurrent, unknownProperties);
	}

	/**
	 * Same null checks and event bracketing as storeArbitraryProperties; only the final mediator
	 * call differs.
	 */
	public void storeNewArbitraryProperties(final String key, final IArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		if (key == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_KEY_MUST_NOT_BE_NULL));
		}
		if (arbitraryProperties == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ARBITRARY_PROPERTIES_MUST_NOT_BE_NULL));
		}

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreNewArbitraryProperties(
						key,
						(ArbitraryProperties) arbitraryProperties,
						txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreNewArbitraryProperties(String key,
			ArbitraryProperties unknownProperties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeNewArbitraryProperties(key, unknownProperties);
	}

	/**
	 * Unlike storeReplacement, the pair reaches the mediator even if it is already stored, because
	 * no presence check is made first.
	 */
	public void storeNewReplacement(final IDynamicItemHandle dynamicItemHandle, final IItemHandle itemHandle) throws TeamRepositoryException {
		if (dynamicItemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_DYNAMIC_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		if (itemHandle == null) {
			throw new IllegalArgumentException(
					Messages.getServerString(NLS_ITEM_HANDLE_MUST_NOT_BE_NULL));
		}
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				MigrationEventDispatcher.INSTANCE.fireBeginBlackboardWrite();
				doStoreNewReplacement((DynamicItemHandle) dynamicItemHandle, (ItemHandle) itemHandle, txMediator);
				MigrationEventDispatcher.INSTANCE.fireEndBlackboardWrite();
				return null;
			}
		});
	}

	private void doStoreNewReplacement(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
		migrationMediator.storeNewReplacement(dynamicItemHandle, itemHandle);
	}

	/**
	 * Protected, so it can be overridden. It asks the permission service to assert the named role,
	 * and the PermissionDeniedException it is declared to throw propagates out of the enclosing
	 * transaction to the caller.
	 */
	protected void assertPermission(String roleName) throws PermissionDeniedException {
		IPermissionService permissionService = getService(IPermissionService.class);
		permissionService.assertPermission(roleName);
	}
}
