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
 * <p>The configuration-aware variant of {@link QueryableDocumentMediatorService}.</p>
 * <p>A configuration-aware type keeps one row per item state in its queryable tables (the state
 * id is their key); queries find the state current in a configuration through the type's version
 * table. So a new state gets its own rows and the rows of the older states stay, because other
 * configurations and baselines can still see those states:</p>
 * <ul>
 * 	<li>saveNew, update, import - write the rows of the new current state.</li>
 * 	<li>delete - the item goes from the current configuration only; the rows stay.</li>
 * 	<li>deleteAllStates, backgroundDelete - remove the rows of all states of the item.</li>
 * </ul>
 * <p>Deleting the history of an item removes the rows of its other states
 * ({@link DeleteConfigAwareQueryableRows}, done by the wrapped service).</p>
 */
public class ConfigurationAwareQueryableDocumentMediatorService extends MediatorServiceDelegator {
	private final ItemDeleter itemDeleter;
	private final ISaveItem itemWriter;
	private final UpdateItem itemUpdater;
	private final MediatorDependencies dependencies;

	/**
	 * @param wrappedService the configuration-aware service that stores the item states and the
	 *            version rows (it must also be an IMigrationMediatorService and an
	 *            IItemContextMediatorService)
	 */
	public ConfigurationAwareQueryableDocumentMediatorService(
			IMediatorService wrappedService,
			MediatorDependencies dependencies,
			ItemTableMap map,
			EClass eClass) throws InternalRepositoryException {
		super(wrappedService);

		IDbProvider provider = dependencies.getDbProvider();

		// The write and delete overrides need these fields and are only for concrete types.
		if (eClass.isAbstract()) { /* abstract classes get no writer, deleter or updater */
			itemWriter = null;
			itemDeleter = null;
			itemUpdater = null;
		} else {
			itemWriter = new SaveItemFactory().getSaveItem(eClass, map, true);
			itemDeleter = new DeletePlanGenerator2(eClass, map).generateItemDeleter();
			itemUpdater = new UpdateItem(
										map,
										eClass,
										itemWriter,
										provider.whenAreContraintsValidated());
		}

		this.dependencies = dependencies;
	}

	private IRowReceiver getRowReciever(Connection conn)
			throws TeamRepositoryException {
		return IRowReceiver.Locator.getRowReceiver(conn, dependencies);
	}

	private void writeState(Connection conn, Item item)
			throws TeamRepositoryException {
		IRowReceiver rr = getRowReciever(conn);
		itemWriter.saveState(item, rr);
	}

	@Override
	public void deleteAllStates(Connection conn, ItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException {
		// The wrapped service's deletion runs first. The queryable rows of every state are then
		// removed through the connection's row receiver.
		super.deleteAllStates(conn, handle, contributor);
		IRowReceiver rr = getRowReciever(conn);
		itemDeleter.deleteAllStatesOfItemORM(handle, rr, false, false);
	}

	@Override
	public void backgroundDelete(Connection conn, ItemHandle anItemHandle)  throws TeamRepositoryException{
		super.backgroundDelete(conn, anItemHandle);
		// Background deletes go through their own batching receiver, not the connection's shared
		// one.
		IRowReceiver rr = new BatchingRowReceiver(conn, dependencies, true);
		itemDeleter.deleteAllStatesOfItemORM(anItemHandle, rr, false, false);
	}

	/**
	 * A new state gets its own rows; a state that keeps its id has its rows updated.
	 */
	@Override
	public void update(Connection conn, Item currentState, Item ... newStates) throws TeamRepositoryException {
		super.update(conn, currentState, newStates);
		// With no new state there are no queryable rows to write; only the wrapped service's
		// update runs.
		if (newStates.length == 0) {
			return;
		}
		// Only the last new state, the one made current, gets queryable rows here. Intermediate
		// states get none.
		Item newCurrentState = newStates[newStates.length - 1];
		// Rows are keyed by state id, so an unchanged id means updating that state's rows in
		// place. A new id gets fresh rows, and the older state's rows stay for other
		// configurations.
		if (currentState.sameStateId(newCurrentState)) {
			itemUpdater.updateItem(currentState, newCurrentState, getRowReciever(conn));
		} else {
			writeState(conn, newCurrentState);
		}
	}

	@Override
	public void saveNew(Connection conn, Item item) throws TeamRepositoryException {
		super.saveNew(conn, item);
		writeState(conn, item);
	}

	/*
	 * The last state is the one made current.
	 */
	@Override
	public void saveNew(Connection conn, List<Item> statesOfNewItem)
					throws TeamRepositoryException {
		// Taken before the wrapped call, so an empty list fails before anything is written.
		Item currentState = statesOfNewItem.get(statesOfNewItem.size() - 1);
		super.saveNew(conn, statesOfNewItem);
		// Earlier states of the new item get no queryable rows; only the current one does.
		writeState(conn, currentState);
	}

	@Override
	public void importItem(Connection conn, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
		super.importItem(conn, item, itemStatus);
		// Imported items get rows for their imported state, the same as a saved one.
		writeState(conn, item);
	}

	@Override
	public void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		super.importAuditableCurrent(conn, auditable, itemStatus);
		writeState(conn, auditable);
	}
}
