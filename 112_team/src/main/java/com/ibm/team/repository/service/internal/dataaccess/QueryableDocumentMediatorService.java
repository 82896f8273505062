/*
 * Mirrors every change made through a wrapped mediator service into the item's queryable document
 * tables. Each write or delete first calls the matching super method, then gets a row receiver for
 * the same connection and applies the change through one of three helpers. The helpers are a saver
 * that writes the current state, a deleter that removes document rows, and an updater. All three
 * are built once in the constructor from the EClass and ItemTableMap, and stay null for an
 * abstract EClass. Foreground calls use the receiver located for the connection, while background
 * deletion uses a batching receiver.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.delete.DeletePlanGenerator2;
import com.ibm.team.repository.service.internal.dataaccess.delete.ItemDeleter;
import com.ibm.team.repository.service.internal.dataaccess.write2.SaveItemFactory;
import com.ibm.team.repository.service.internal.dataaccess.write2.UpdateItem;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

import java.sql.Connection;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * <p>QueryableDocumentMediatorService extends the basic mediator
 * service to support queryable documents.</p>
 * <p/>
 * <p>It handles the following events</p>
 * <ul>
 * 	<li>delete item - delete item while removing document entries.</li>
 * 	<li>update - update the current state of the item and update
 * 		the document table set.</li>
 * 	<li>saveNew - create new document table entries for an item.</li>
 * </ul>
 */
public class QueryableDocumentMediatorService extends MediatorServiceDelegator {
	private final ItemDeleter itemDeleter;
	private final ISaveItem itemWriter;
	private final UpdateItem itemUpdater;
	private final MediatorDependencies dependencies;

	public QueryableDocumentMediatorService(
			MediatorDependencies dependencies,
			GenericDocumentMediatorService genericMediator,
			ItemTableMap map,
			EClass eClass) throws InternalRepositoryException {
		// Wraps a new DocumentMediatorService over the generic mediator as the delegate, then
		// hands off to the constructor below.
		this(new DocumentMediatorService(dependencies, eClass, genericMediator), dependencies, map, eClass);
	}

	/**
	 * @param wrappedService the service that stores the items themselves (it must also be an
	 *            IMigrationMediatorService and an IItemContextMediatorService)
	 */
	public QueryableDocumentMediatorService(
			IMediatorService wrappedService,
			MediatorDependencies dependencies,
			ItemTableMap map,
			EClass eClass) throws InternalRepositoryException {
		super(wrappedService);

		IDbProvider provider = dependencies.getDbProvider();

		if (eClass.isAbstract()) { /* abstract classes get no writer, deleter or updater */
			itemWriter = null;
			itemDeleter = null;
			itemUpdater = null;
		} else {
			itemWriter = new SaveItemFactory().getSaveItem(eClass, map, true);
			itemDeleter = new DeletePlanGenerator2(eClass, map).generateItemDeleter();
			// The updater is given the same writer instance, so updates and plain saves write
			// document rows the same way; the provider's constraint-validation timing is passed in
			// as well.
			itemUpdater = new UpdateItem(
										map,
										eClass,
										itemWriter,
										provider.whenAreContraintsValidated());
		}

		// Kept so that a row receiver can be located for each connection later, rather than
		// holding one receiver for the service's lifetime.
		this.dependencies = dependencies;
	}

	/**
	 * Delete the item and its documents.
	 */
	@Override
	public void delete(Connection conn, ItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException {
		// The wrapped service deletes the item before its document rows are removed on the same
		// connection.
		super.delete(conn, handle, contributor);

		IRowReceiver rr = getRowReciever(conn);
		itemDeleter.foregroundDeleteItem(handle, rr, false);
	}

	/**
	 * The item's states all go with it, so its documents are deleted as for {@link #delete}.
	 */
	@Override
	public void deleteAllStates(Connection conn, ItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException {
		super.deleteAllStates(conn, handle, contributor);

		IRowReceiver rr = getRowReciever(conn);
		itemDeleter.foregroundDeleteItem(handle, rr, false);
	}

	private IRowReceiver getRowReciever(Connection conn)
			throws TeamRepositoryException {
		// Looked up on every call from the connection passed in, so each operation writes through
		// the receiver for its own connection.
		return IRowReceiver.Locator.getRowReceiver(conn, dependencies);
	}

	@Override
	public void backgroundDelete(Connection conn, ItemHandle anItemHandle)  throws TeamRepositoryException{
		super.backgroundDelete(conn, anItemHandle);
		// Background deletion builds a BatchingRowReceiver instead of using the located receiver.
		IRowReceiver rr = new BatchingRowReceiver(conn, dependencies, true);
		itemDeleter.backgroundDeleteItem(anItemHandle, rr, false);
	}

	private void deleteCurrentState(Connection conn, ItemHandle handle, boolean isPartOfUpdate) throws TeamRepositoryException {
		IRowReceiver rr = getRowReciever(conn);
		// Removes the item's document rows, passing isPartOfUpdate through; save and
		// importNewAuditableCurrent pass true because a write follows immediately.
		itemDeleter.deleteAllStatesOfItemORM(handle, rr, isPartOfUpdate, false);
	}

	@Override
	public void update(Connection conn, Item currentState, Item ... newStates) throws TeamRepositoryException {

		super.update(conn, currentState, newStates);

		IRowReceiver rr = getRowReciever(conn);
		// Only the last new state reaches the document tables: with three new states only
		// newStates[2] is used, and an empty array throws ArrayIndexOutOfBoundsException.
		itemUpdater.updateItem(currentState,newStates[newStates.length - 1], rr);
	}

	@Override
	public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent) throws TeamRepositoryException {
		super.updateState(conn, oldItem, newItem, isCurrent);
		// Document tables hold the current state only, so changes to non-current states pass
		// through to the wrapped service alone.
		if (isCurrent) {
			IRowReceiver rr = getRowReciever(conn);
			itemUpdater.updateItem(oldItem, newItem, rr);
		}
	}

	@Override
	public void save(Connection conn, Item item)
			throws TeamRepositoryException {
		super.save(conn, item);
		// The existing document rows are cleared first so that the rows written next replace them
		// rather than sit beside them.
		deleteCurrentState(conn, item, true/*is part of update*/);
		writeCurrentState(conn, item);

	}

	private void writeCurrentState(Connection conn, Item item)
			throws TeamRepositoryException {
		IRowReceiver rr = getRowReciever(conn);
		itemWriter.saveState(item, rr);
	}

	@Override
	public void saveNew(Connection conn, Item item) throws TeamRepositoryException {
		super.saveNew(conn, item);
		// A new item has no document rows yet, so nothing is deleted before writing.
		writeCurrentState(conn, item);
	}

	/*
	 * Insert item into queryable tables
	 */
	@Override
	public void saveNew(Connection conn, List<Item> statesOfNewItem)
					throws TeamRepositoryException {
		// The last list element is taken as the current state; an empty list throws
		// IndexOutOfBoundsException before anything is saved.
		Item currentState = statesOfNewItem.get(statesOfNewItem.size() - 1);
		super.saveNew(conn, statesOfNewItem);
		writeCurrentState(conn, currentState);
	}

	@Override
	public void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		super.importAuditableCurrent(conn, auditable, itemStatus);
		writeCurrentState(conn, auditable);
	}

	@Override
	public void importItem(Connection conn, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
		super.importItem(conn, item, itemStatus);

		// Only simple items are written to the document tables here; all other items go through
		// the wrapped service alone.
		if (item.isSimple()) {
			if (!(itemStatus == ItemImportStatus.ITEM_IS_NEW)) { /* item is not new so cleanup the current state */
				IRowReceiver rr = getRowReciever(conn);
				itemDeleter.deleteAllStatesOfItemORM(item, rr, true, false);
			}
			// Reached for new and existing simple items alike; existing ones were cleared just
			// above.
			writeCurrentState(conn, item);
		}
	}

	@Override
	public void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		super.importNewAuditableCurrent(conn, auditable, itemStatus);
		deleteCurrentState(conn, auditable, true/*ispart of update*/);
		writeCurrentState(conn, auditable);
	}
}
