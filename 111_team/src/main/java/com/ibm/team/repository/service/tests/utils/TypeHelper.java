/*
 * Drives one managed item type through create, modify, fetch and delete against the repository
 * services, asserting after each step that the stored data matches what a concrete subclass
 * expects. Subclasses supply item creation, initialization, modification and validation.
 * createAndSaveItem and modifyAndSaveItem chain these with a save through the log service, then
 * re-read the result through confirmCurrentState when the transaction service reports type 1. The
 * background variants wrap the same calls in a Callable run by CallableUtils. The confirm methods
 * cross-check fetchItem, fetchItems, fetchState, fetchStates and the query service against each
 * other.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDatabase;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RepositoryTransactionContext;
import com.ibm.team.repository.service.tests.ITestHostService;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * testing helper for an ItemType
 * 
 */
public abstract class TypeHelper<T extends ManagedItem> extends Assert {

	/**
	 * Source of every service this helper uses, through getServiceToTest and getRepoItemService.
	 */
	private final ITestHostService testHostService;

	/**
	 * Resolved once in the constructor; every save and delete in this class goes through it.
	 */
	private final ILogService logService;

	/**
	 * Handles a test may have created; in this class it is only read, by tearDown, so entries must
	 * be added by subclasses or callers.
	 */
	protected final Collection<IItemHandle> itemsMaybeCreated = new ArrayList<IItemHandle>();

	public TypeHelper( ITestHostService testHostService ) {
		this.testHostService = testHostService;
		// Must run after the field assignment above, because getService reaches the host through
		// getTestHostService.
		logService = getService( ILogService.class );
	}

	/**
	 * Asks the host service on every call, so only the log service is cached.
	 */
	public <S> S getService( Class<S> serviceInterfaceClass ) {
		return getTestHostService().getServiceToTest( serviceInterfaceClass );
	}

	public ITestHostService getTestHostService() {
		return testHostService;
	}

	public IRepositoryItemService getRepoItemService() {
		return getTestHostService().getRepoItemService();
	}

	public ILogService getLogService() {
		return logService;
	}

	public IInternalContentService getContentService() {
		return getService( IInternalContentService.class );
	}

	public IPermissionService getPermissionService() {
		return getService( IPermissionService.class );
	}

	/**
	 * For each recorded handle, checks that the item exists and then deletes it through the log
	 * service. A TeamRepositoryException from either call is swallowed, so one failing handle does
	 * not stop cleanup of the rest.
	 */
	public void tearDown() {
		for( IItemHandle handle : itemsMaybeCreated ) {
			try {
				if( getRepoItemService().itemExists( handle ) ) {
					getLogService().delete( handle );
				}
				handle = null;
			} catch( TeamRepositoryException e ) {
				// deletion failures are ignored
			}
		}
	}

	/**
	 * Returns a new item without initialization.
	 */
	public abstract T createRawItem();

	/**
	 * Returns a new, initialized item; createAndSaveItem validates it with count 0 and beforeSave
	 * true.
	 */
	public abstract T createAndInitializeItem();

	public abstract void initializeItem( T item );

	/**
	 * Applied to a working copy by modifyAndSaveItem; each call should move the item one
	 * modification further.
	 */
	public abstract void modifyItem( T item );

	/**
	 * Asserts the item's content for the given number of modifications; beforeSave distinguishes
	 * an unsaved item from one returned by a save.
	 */
	public abstract void validateItem( T item, int numTimesModified, boolean beforeSave );

	/**
	 * Validates the new item twice with count 0, before the save and on the saved result, then
	 * optionally confirms the stored state matches the saved state id.
	 */
	public T createAndSaveItem() throws TeamRepositoryException {
		// create new item
		T newItem = createAndInitializeItem();
		validateItem( newItem, 0, true );

		// save
		T savedItem = (T) getLogService().save( newItem );
		validateItem( savedItem, 0, false );

		// confirm data was saved correctly
		IInternalTransactionService txnSvc = getService( IInternalTransactionService.class );
		// The re-read runs only when the transaction service reports type 1; otherwise the saved
		// item is returned unchecked against the store.
		if( txnSvc.currentTransactionType() == 1 ) {
			confirmCurrentState( savedItem.getItemHandle(), savedItem.getStateId(), false );
		}

		return savedItem;
	}

	/**
	 * Validates oldState at numTimesModified, applies modifyItem to the object from getWorkingCopy
	 * rather than to oldState, saves it, and validates the result at one more. For example,
	 * passing a state modified twice validates at 2, then at 3.
	 */
	public T modifyAndSaveItem( final T oldState, final int numTimesModified ) throws TeamRepositoryException {
		// check the old state was set up correctly
		validateItem( oldState, numTimesModified, false );

		// modify via working copy
		T workingCopy1 = (T) oldState.getWorkingCopy();
		modifyItem( workingCopy1 );

		// save
		T savedState = (T) getLogService().save( workingCopy1 );
		validateItem( savedState, numTimesModified + 1, false );

		// confirm data was saved correctly
		IInternalTransactionService txnSvc = getService( IInternalTransactionService.class );
		// Same conditional re-read as in createAndSaveItem, here against the newly saved state id.
		if( txnSvc.currentTransactionType() == 1 ) {
			confirmCurrentState( savedState.getItemHandle(), savedState.getStateId(), false );
		}

		return savedState;
	}

	/**
	 * Runs modifyAndSaveItem inside a Callable handed to callInBackground and returns its result.
	 */
	public T modifyAndSaveItemInBackground( final T oldState, final int numTimesModified ) throws TeamRepositoryException {
		Callable<T> block = new Callable<T>() {
			public T call() throws Exception {
				return modifyAndSaveItem( oldState, numTimesModified );
			}
		};
		return callInBackground( block );
	}

	/**
	 * Fetches through the item handle of someState, with the COMPLETE property set, on the
	 * background path.
	 */
	public T fetchInBackground( final T someState ) throws TeamRepositoryException {
		Callable<T> block = new Callable<T>() {
			public T call() throws Exception {
				IItemHandle handle = someState.getItemHandle();
				String[] properties = IRepositoryItemService.COMPLETE;
				return (T) getRepoItemService().fetchItem( handle, properties );
			}
		};
		return callInBackground( block );
	}

	/**
	 * Queries the stateId column for rows whose itemId equals the item's id. The query runs
	 * committed or uncommitted, in the caller's context or in the background. Returns null when no
	 * row matches and the single state id when one does; more rows fail the test.
	 */
	public UUID selectCurrentStateId( T item, final boolean inBackground, final boolean uncommittedQuery ) throws TeamRepositoryException {
		UUID itemId = item.getItemId();
		IItemType type = item.getItemType();

		IDynamicQueryModel model = type.getQueryModel();
		IUUIDField itemIdField = (IUUIDField) model.getField( "itemId" );

		final IDataQuery qc = IDataQuery.FACTORY.newInstance( (IQueryModel) model );
		qc.select( model.getField( "stateId" ) );
		qc.filter( itemIdField._eq( itemId ) );

		IQueryService svc = getService( IQueryService.class );
		final IQueryService svc2 = svc;
		Callable<IDataQueryPage> block = new Callable<IDataQueryPage>() {
			public IDataQueryPage call() throws Exception {
				IDataQueryPage result;
				if( uncommittedQuery ) {
					// Both branches ask for a page of at most 100 rows.
					result = svc2.uncommittedQueryData( qc, IQueryService.EMPTY_PARAMETERS, 100 );
				} else {
					result = svc2.queryData( qc, IQueryService.EMPTY_PARAMETERS, 100 );
				}
				return result;
			}
		};

		IDataQueryPage result;
		if( inBackground ) {
			result = CallableUtils.callInBackgroundContext( block );
		} else {
			// Any exception from the direct call becomes a test failure; fail throws, so the
			// return after it is never reached.
			try {
				result = block.call();
			} catch( Exception ex ) {
				fail( ex.toString() );
				return null;
			}
		}

		// Together these assert that the whole result arrived in this single page.
		assertFalse( result.hasNext() );
		assertEquals( result.getSize(), result.getResultSize() );
		int size = result.getSize();
		if( size == 0 ) {
			return null;
		}
		if( size == 1 ) {
			IDataRow row = result.getRow( 0 );
			return row.getUUID( 0 );
		}
		// Reached only for two or more rows, so this assertion always fails there; for example,
		// size 2 fails as expected 1 but was 2.
		assertEquals( 1, size );
		// never happens
		return null;
	}

	/**
	 * Deletes by the item's handle through the log service.
	 */
	public void deleteItem( T item ) throws TeamRepositoryException {
		getLogService().delete( item.getItemHandle() );
	}

	public void deleteItemInBackground( final T item ) throws TeamRepositoryException {
		Callable<Boolean> block = new Callable<Boolean>() {
			public Boolean call() throws Exception {
				deleteItem( item );
				return Boolean.TRUE;
			}
		};
		// The block returns TRUE only after deleteItem finishes, so assertSame confirms it ran to
		// completion.
		Boolean result = callInBackground( block );
		assertSame( Boolean.TRUE, result );
	}

	/**
	 * Passes the same keyState under each of its static handle types, so every fetchLatest
	 * overload is exercised. Each must return the identical object rtcState, not just an equal
	 * one.
	 */
	public void testFetch( RepositoryTransactionContext rtc, T keyState, T rtcState ) throws TeamRepositoryException {

		// fetchLatest(IItemHandle) (and its sub-types)
		IItemHandle h1 = keyState;
		ItemHandle h2 = (ItemHandle) keyState;
		assertSame( rtcState, rtc.fetchLatest( keyState ) );
		assertSame( rtcState, rtc.fetchLatest( (IItemHandle) keyState.getItemHandle() ) );// is this worth testing?
		assertSame( rtcState, rtc.fetchLatest( h1 ) );
		assertSame( rtcState, rtc.fetchLatest( h2 ) );
		// The auditable and simple branches reach the overloads for those handle types; the casts
		// rely on keyState implementing them.
		if( keyState.isAuditable() ) {
			IAuditableHandle h3 = (IAuditableHandle) keyState;
			AuditableHandle h4 = (AuditableHandle) keyState;
			Auditable auditable = (Auditable) keyState;
			assertSame( rtcState, rtc.fetchLatest( h3 ) );
			assertSame( rtcState, rtc.fetchLatest( h4 ) );
			assertSame( rtcState, rtc.fetchLatest( auditable ) );
		} else if( keyState.isSimple() ) {
			ISimpleItemHandle h3 = (ISimpleItemHandle) keyState;
			SimpleItemHandle h4 = (SimpleItemHandle) keyState;
			SimpleItem simpleItem = (SimpleItem) keyState;
			assertSame( rtcState, rtc.fetchLatest( h3 ) );
			assertSame( rtcState, rtc.fetchLatest( h4 ) );
			assertSame( rtcState, rtc.fetchLatest( simpleItem ) );
		}

		// fetchLatest(List<? extends IItemHandle>)
		List<IItemHandle> handles = new ArrayList<IItemHandle>();
		handles.add( keyState );
		handles.add( keyState.getItemHandle() );// is this worth testing?
		// The list overload must keep input order and size, giving two entries that are both
		// rtcState for the two handles.
		List<Item> items = rtc.fetchLatest( handles );
		assertNotNull( items );
		assertEquals( 2, items.size() );
		assertSame( rtcState, items.get( 0 ) );
		assertSame( rtcState, items.get( 1 ) );
	}

	/**
	 * Passes only when fetchLatest throws ItemNotFoundException. A non-null return fails at
	 * assertNull, and a null return reaches fail().
	 */
	public void confirmItemNotFound( RepositoryTransactionContext rtc, T item ) throws TeamRepositoryException {
		try {
			T rtcState = (T) rtc.fetchLatest( item );
			assertNull( rtcState );
			fail();
			return;
		} catch( ItemNotFoundException e ) {
			// success
		}
	}

	/**
	 * For a managed handle, fetchItem must return null, and fetchItems must return a one-element
	 * list holding null, so the missing position is kept. Simple items stop after that check. Any
	 * other item must also yield null for its state, if the handle carries one, and no historical
	 * states at all.
	 */
	public void confirmItemNotFound( IRepositoryDataMediator txMediator, ItemHandle itemHandle ) throws TeamRepositoryException {
		if( !itemHandle.isUnmanaged() ) {

			T currentState = (T) txMediator.fetchItem( itemHandle, IRepositoryDataMediator.COMPLETE );
			assertNull( currentState );
			List<UUID> itemIds = new ArrayList<UUID>();
			itemIds.add( itemHandle.getItemId() );
			List<ManagedItem> items = txMediator.fetchItems( (ItemType) itemHandle.getItemType(), itemIds, IRepositoryDataMediator.COMPLETE );
			assertEquals( 1, items.size() );
			assertNull( items.get( 0 ) );
		}

		if( itemHandle.isSimple() ) {
			// simple items have no states to check
			return;
		}

		if( itemHandle.getStateId() != null ) {
			// ask for a state handle
			T state = (T) txMediator.fetchState( itemHandle, IRepositoryDataMediator.COMPLETE );
			assertNull( state );
			List<IItemHandle> states = new ArrayList<IItemHandle>();
			states.add( itemHandle );
			List<Item> items = txMediator.fetchStates( states, IRepositoryDataMediator.COMPLETE );
			assertEquals( 1, items.size() );
			assertNull( items.get( 0 ) );
		}

		// Must be an empty array, not null, once every state is gone.
		IItemHandle[] stateHandles = txMediator.fetchAllStates( itemHandle );
		assertNotNull( stateHandles );
		assertEquals( 0, stateHandles.length );

		return;
	}

	/**
	 * Runs the mediator-based check inside a transaction, through the transaction service in the
	 * background or through db.runInTransaction directly, passing true in both cases.
	 */
	public void confirmItemNotFound( IRepositoryDatabase db, final T item, final boolean inBackground ) throws TeamRepositoryException {
		IInternalTransactionService txnSvc = getService( IInternalTransactionService.class );
		IRepositoryRunnable block = new IRepositoryRunnable() {
			public Object run( IRepositoryDataMediator txMediator ) throws TeamRepositoryException {
				confirmItemNotFound( txMediator, item );
				return null;
			}
		};
		if( inBackground ) {
			CallableUtils.callInBackgroundContext( txnSvc, true, block );
		} else {
			db.runInTransaction( true, block );
		}
	}

	/**
	 * fetchItem and fetchItems must each yield an item with the handle's item id and the expected
	 * state id, and the two results must be structurally equal under EcoreUtil.equals. For a
	 * non-simple item, the state is then checked through confirmState, and that result is returned
	 * instead.
	 */
	public T confirmCurrentState( IRepositoryDataMediator txMediator, final IItemHandle handle, final UUID stateId ) throws TeamRepositoryException {
		T currentState;
		// get current state
		currentState = (T) txMediator.fetchItem( (ItemHandle) handle, IRepositoryDataMediator.COMPLETE );
		assertNotNull( currentState );
		assertEquals( handle.getItemId(), currentState.getItemId() );
		assertEquals( stateId, currentState.getStateId() );
		List<UUID> itemIds = new ArrayList<UUID>();
		itemIds.add( handle.getItemId() );
		List<ManagedItem> items = txMediator.fetchItems( (ItemType) handle.getItemType(), itemIds, IRepositoryDataMediator.COMPLETE );
		assertEquals( 1, items.size() );
		Item currentItem = items.get( 0 );
		assertNotNull( currentItem );
		assertEquals( handle.getItemId(), currentItem.getItemId() );
		assertEquals( stateId, currentItem.getStateId() );
		assertTrue( "items are equal", EcoreUtil.equals( (EObject) currentState, (EObject) currentItem ) );

		// a simple item does not have a state
		if( handle.isSimple() ) {
			return currentState;
		}

		return confirmState( txMediator, (ItemHandle) handle, stateId );
	}

	/**
	 * Runs the mediator checks in a transaction. On the background path it also compares item id,
	 * state id and modified time against fetchStateBypassCache and against the query form of the
	 * item.
	 */
	public T confirmCurrentState( final IItemHandle handle, final UUID stateId, final boolean inBackground ) throws TeamRepositoryException {
		IInternalTransactionService txnSvc = getService( IInternalTransactionService.class );
		IRepositoryRunnable<T> block = new IRepositoryRunnable<T>() {
			public T run( IRepositoryDataMediator txMediator ) throws TeamRepositoryException {
				T currentState = confirmCurrentState( txMediator, handle, stateId );
				if( inBackground ) {
					IItemHandle h2 = currentState.getItemHandle();
					T currentInDb = (T) txMediator.fetchStateBypassCache( h2 );
					assertEquals( "compare itemId", currentState.getItemId(), currentInDb.getItemId() );
					assertEquals( "compare stateId", currentState.getStateId(), currentInDb.getStateId() );
					assertEquals( "compare modified", currentState.getModified(), currentInDb.getModified() );
					validateQueryableFormOfCurrent( currentState );
				}
				return currentState;
			}
		};
		T currentState;
		if( inBackground ) {
			currentState = CallableUtils.callInBackgroundContext( txnSvc, true, block );
		} else {
			currentState = txnSvc.runInTransaction( true, block );
		}
		return currentState;
	}

	/**
	 * Looks up the item by id through the query service with the id bound as a UUID argument and a
	 * page size of 512. Exactly one row must result, and its columns follow the select order: 0
	 * itemId, 1 stateId, 2 modified.
	 */
	public void validateQueryableFormOfCurrent( Item savedItem ) throws TeamRepositoryException {
		IQueryService qSvc = getService( IQueryService.class );

		IDynamicQueryModel model = savedItem.getItemType().getQueryModel();
		IDataQuery query = IDataQuery.FACTORY.newInstance( (IQueryModel) model );
		IUUIDField itemIdField = (IUUIDField) model.getField( "itemId" );
		IUUIDField stateIdField = (IUUIDField) model.getField( "stateId" );
		IDateTimeField modifiedField = (IDateTimeField) model.getField( "modified" );
		query.select( itemIdField );
		query.select( stateIdField );
		query.select( modifiedField );
		query.filter( itemIdField._eq( query.newUUIDArg() ) );

		IDataQueryPage page = qSvc.queryData( query, new Object[] { savedItem.getItemId() }, 512 );
		assertNotNull( page );
		assertEquals( 1, page.getResultSize() );
		IDataRow row = page.getRow( 0 );
		assertNotNull( row );
		UUID itemId = row.getUUID( 0 );
		UUID stateId = row.getUUID( 1 );
		Timestamp modified = row.getTimestamp( 2 );
		assertEquals( "compare itemId", savedItem.getItemId(), itemId );
		assertEquals( "compare stateId", savedItem.getStateId(), stateId );
		assertEquals( "compare modified", savedItem.getModified(), modified );
	}

	/**
	 * Builds a state handle from the handle's item type, item id and the given state id, then
	 * delegates.
	 */
	public T confirmState( IRepositoryDataMediator txMediator, ItemHandle handle, UUID stateId ) throws TeamRepositoryException {
		assertNotNull( handle );
		assertNotNull( stateId );
		ItemHandle stateHandle = (ItemHandle) handle.getItemType().createItemHandle( handle.getItemId(), stateId );
		return confirmState( txMediator, stateHandle );
	}

	/**
	 * Requires a state handle of a non-simple item. fetchState and fetchStates must agree on ids
	 * and structure, and fetchStates is called a second time to check that a repeated fetch gives
	 * an equal result.
	 */
	public T confirmState( IRepositoryDataMediator txMediator, ItemHandle stateHandle ) throws TeamRepositoryException {
		assertNotNull( stateHandle );
		assertNotNull( stateHandle.getStateId() );
		assertFalse( stateHandle.isSimple() );

		T fetchedState = (T) txMediator.fetchState( stateHandle, IRepositoryDataMediator.COMPLETE );
		assertNotNull( fetchedState );
		assertEquals( stateHandle.getItemId(), fetchedState.getItemId() );
		assertEquals( stateHandle.getStateId(), fetchedState.getStateId() );
		List<Item> fetchedStates = txMediator.fetchStates( Collections.singletonList( (IItemHandle) stateHandle ), IRepositoryDataMediator.COMPLETE );
		assertNotNull( fetchedStates );
		assertEquals( 1, fetchedStates.size() );
		T fetchedState2 = (T) fetchedStates.get( 0 );
		assertNotNull( fetchedState );
		assertTrue( "items are equal", EcoreUtil.equals( (EObject) fetchedState, (EObject) fetchedState2 ) );

		fetchedStates = txMediator.fetchStates( Collections.singletonList( (IItemHandle) stateHandle ), IRepositoryDataMediator.COMPLETE );
		assertNotNull( fetchedStates );
		assertEquals( 1, fetchedStates.size() );
		fetchedState2 = (T) fetchedStates.get( 0 );
		assertNotNull( fetchedState );
		assertTrue( "items are equal", EcoreUtil.equals( (EObject) fetchedState, (EObject) fetchedState2 ) );

		return fetchedState;
	}

	/**
	 * Collects the mediator's pending changes and requires that they match the arguments exactly.
	 * An IItem claims a saved state with the same state id, an IItemHandle claims a deleted handle
	 * with the same item id, and a UUID claims the first saved state with that state id. Arguments
	 * of any other type are ignored.
	 */
	public void validatePendingChanges( IRepositoryDataMediator txMediator, Object... statesAndHandles ) throws TeamRepositoryException {
		// Ordered by the state-id comparator, so contains and remove match on state id rather than
		// object identity.
		final Set<IItem> statesSaved = new TreeSet<IItem>( ItemUtil.stateIdComparator );
		final Set<IItemHandle> itemsDeleted = new TreeSet<IItemHandle>( ItemUtil.itemIdComparator );
		// Maps each item id to the state id the visitor reports as latest.
		final Map<UUID, UUID> currentStates = new HashMap<UUID, UUID>();
		IRepositoryDataMediator.PendingChangesVisitor visitor = new IRepositoryDataMediator.PendingChangesVisitor() {

			public void acceptDelete( IItemHandle handle ) {
				itemsDeleted.add( handle );
			}

			public void acceptState( IItem state, boolean isLatest ) {
				statesSaved.add( state );
				if( isLatest ) {
					currentStates.put( state.getItemId(), state.getStateId() );
				}
			}

		};
		txMediator.visitPendingChanges( visitor );

		for( Object o : statesAndHandles ) {
			// IItem is tested before IItemHandle because items are also handles, as the later call
			// to confirmCurrentState with an IItem shows; reversing the order would treat saved
			// states as deletions.
			if( o instanceof IItem ) {
				if( !statesSaved.remove( o ) ) {
					fail( "Expected to find state in savedStates; " + o.toString() );
				}
			} else if( o instanceof IItemHandle ) {
				if( !itemsDeleted.remove( o ) ) {
					fail( "Expected to find handle in deletedStates; " + o.toString() );
				}
			} else if( o instanceof UUID ) {
				Iterator<IItem> iterator = statesSaved.iterator();
				boolean found = false;
				while( iterator.hasNext() ) {
					IItem item = iterator.next();
					if( item.getStateId().equals( o ) ) {
						iterator.remove();
						found = true;
						break;
					}
				}
				if( !found ) {
					fail( "Expected to find stateId in savedStates; " + o.toString() );
				}
			}
		}

		// Anything left unclaimed means the transaction holds changes the caller did not list.
		assertEquals( 0, statesSaved.size() );
		assertEquals( 0, itemsDeleted.size() );

		// confirm each saved state and deleted handle through the mediator
		for( Object o : statesAndHandles ) {
			if( o instanceof IItem ) {
				IItem item = (IItem) o;
				// Every listed item needs a latest state reported by the visitor. If its own state
				// id is that latest one, the current state is confirmed; otherwise the historical
				// state is checked through its state handle. UUID arguments are not re-checked in
				// this pass.
				UUID currentState = currentStates.get( item.getItemId() );
				assertNotNull( currentState );
				if( currentState.equals( item.getStateId() ) ) {
					// current state modified
					confirmCurrentState( txMediator, item, currentState );
				} else {
					// historical state modified
					ItemHandle stateHandle = (ItemHandle) item.getStateHandle();
					confirmState( txMediator, stateHandle );
				}
			} else if( o instanceof IItemHandle ) {
				// A listed handle must be absent from every fetch path.
				confirmItemNotFound( txMediator, (ItemHandle) o );
			}
		}
	}

	protected static <T> T callInBackground( final Callable<T> block ) throws TeamRepositoryException {
		return CallableUtils.callInBackgroundContext( block );
	}

	/**
	 * Returns quietly when the values differ and fails when both are null or equal. For example,
	 * ("a", "a") fails with not desired:<a> but was:<a>.
	 */
	public static void assertNotEquals( String message, Object expected, Object actual ) {
		if( expected == null && actual != null ) return;
		if( expected != null && !expected.equals( actual ) ) return;
		String formatted = "";
		if( message != null ) formatted = message + " ";
		formatted += "not desired:<" + expected + "> but was:<" + actual + ">";
		fail( formatted );
	}

	public static void assertNotEquals( Object expected, Object actual ) {
		assertNotEquals( null, expected, actual );
	}

	/**
	 * Static, so the count is shared by every helper instance and subclass.
	 */
	private static int counter = 0;

	/**
	 * The counter keeps names distinct within a run even when two calls land in the same
	 * millisecond. For example, the third call with prefix Team gives "Team (#3) " followed by the
	 * current time in milliseconds.
	 */
	protected static String genName( String prefix ) {
		counter++;
		return prefix + " (#" + counter + ") " + System.currentTimeMillis();
	}

}
