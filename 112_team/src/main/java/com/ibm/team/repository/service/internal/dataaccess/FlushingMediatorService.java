/*
 * Wraps another mediator service so that each write it forwards (saves, deletes, updates, imports,
 * context membership changes and context URL mapping changes) is followed by executing the pending
 * changes on that same connection. A static thread-local flag, set by disableFlush and cleared by
 * enableFlush, skips that step, so a thread can make several writes and flush later. The flag is
 * shared by every instance on a thread, and a thread that disables flushing stays disabled until
 * it calls enableFlush itself.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediatorService;

import java.sql.Connection;
import java.util.List;

public class FlushingMediatorService extends MediatorServiceDelegator implements IItemContextMediatorService {

	/**
	 * Starts as FALSE, so every thread flushes until it opts out; being static, the setting
	 * applies to all instances used on that thread.
	 */
	private static final ThreadLocal<Boolean> doNotFlush= new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	
	public FlushingMediatorService(IMediatorService realSvc) {
		super(realSvc);
	}
	
	/**
	 * Disables flushing of pending changes for the current thread.
	 */
	public static void disableFlush() {
		// Stays in force for this thread through any number of later writes, since nothing here
		// resets it automatically.
		doNotFlush.set(Boolean.TRUE);
	}
	/**
	 * Re-enables flushing of pending changes for the current thread.
	 */
	public static void enableFlush() {
		doNotFlush.set(Boolean.FALSE);
	}
	
	/**
	 * Executes the pending changes on the connection unless flushing is disabled for this thread.
	 */
	private static void flush(Connection conn) throws TeamRepositoryException {
		Boolean b = doNotFlush.get();
		// Identity comparison is enough because only the Boolean.TRUE and Boolean.FALSE constants
		// are ever stored in this thread-local.
		if (b == Boolean.TRUE)
			return;
		IRowReceiver.Locator.executePendingChanges(conn,true);
	}
	
	@Override
	public void save(Connection conn, Item anItem)
			throws TeamRepositoryException {
		// The flush runs only after the delegate returns normally; if the delegate throws, pending
		// changes are not executed here.
		super.save(conn, anItem);

		flush(conn);
	}

	@Override
	public void saveNew(Connection conn, Item anItem)
			throws TeamRepositoryException {
		super.saveNew(conn, anItem);

		flush(conn);
	}

	@Override
	public void delete(Connection conn, ItemHandle anItemHandle,
			ContributorHandle contributor) throws TeamRepositoryException {
		super.delete(conn, anItemHandle, contributor);

		flush(conn);
	}

	@Override
	public void deleteAllStates(Connection conn, ItemHandle anItemHandle,
			ContributorHandle contributor) throws TeamRepositoryException {
		super.deleteAllStates(conn, anItemHandle, contributor);

		flush(conn);
	}

	@Override
	public void update(Connection conn, Item currentState, Item... newStates)
			throws TeamRepositoryException {
		super.update(conn, currentState, newStates);

		flush(conn);
	}

	@Override
	public void updateState(Connection conn, Item oldItem, Item newItem,
			boolean isCurrent) throws TeamRepositoryException {
		super.updateState(conn, oldItem, newItem, isCurrent);

		flush(conn);
	}

	@Override
	public void importAuditableCurrent(Connection connection,
			Auditable auditable, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		super.importAuditableCurrent(connection, auditable, itemStatus);

		flush(connection);
	}

	@Override
	public void importItem(Connection connection, Item item,
			ItemImportStatus itemStatus) throws TeamRepositoryException {
		super.importItem(connection, item, itemStatus);

		flush(connection);
	}

	@Override
	public void importNewAuditableCurrent(Connection connection,
			Auditable auditable, ItemImportStatus itemStatus)
			throws TeamRepositoryException {
		super.importNewAuditableCurrent(connection, auditable, itemStatus);

		flush(connection);
	}

	@Override
	public void addUsersToContext(Connection connection,
			IContributorHandle[] contributor, UUID context)
			throws TeamRepositoryException {
		super.addUsersToContext(connection, contributor, context);

		flush(connection);
	}

	@Override
	public void addUserToContext(Connection connection, UUID contributorId,
			UUID contextId) throws TeamRepositoryException {
		super.addUserToContext(connection, contributorId, contextId);

		flush(connection);
	}

	@Override
	public void removeUsersFromContext(Connection connection,
			IContributorHandle[] contributor, UUID context)
			throws TeamRepositoryException {
		super.removeUsersFromContext(connection, contributor, context);

		flush(connection);
	}

	@Override
	public void removeUserFromContext(Connection connection,
			IContributorHandle contributor, UUID context)
			throws TeamRepositoryException {
		super.removeUserFromContext(connection, contributor, context);

		flush(connection);
	}

	@Override
	public List<String> setPublic(Connection connection, UUID context,
			boolean isPublic) throws TeamRepositoryException {
		// The delegate's result is held until the flush succeeds; a flush failure throws instead
		// of returning it.
		List<String> result=super.setPublic(connection, context, isPublic);

		flush(connection);
		return result;
	}
	@Override
	public void addContextURLMapping(Connection connection,
			String contextURL, UUID contextId)
			throws TeamRepositoryException {
		super.addContextURLMapping(connection, contextURL, contextId);
		
		flush(connection);
	}

	@Override
	public void removeContextURLMapping(Connection connection,
			String contextURL) throws TeamRepositoryException {
		super.removeContextURLMapping(connection, contextURL);
		flush(connection);
	}
	
	@Override
	public List<String> removeContextURLMapping(Connection connection,
			UUID contextId) throws TeamRepositoryException {
		// Same ordering as setPublic: the returned list reaches the caller only if flushing the
		// removal did not throw.
		List<String> result=super.removeContextURLMapping(connection, contextId);
		flush(connection);
		return result;
	}
	
}
