package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.util.ItemId;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transaction context that takes database row locks on workspaces, component entries, change sets,
 * contributors and contributor records. Each lock is a select whose locking syntax depends on the
 * three database flags. lockedItems holds the UUID strings already locked in this transaction, so
 * repeated requests do not lock the same rows again.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {

	private final IRdbRepositoryDataMediator txMediator;
	/**
	 * UUID strings of rows already locked by this context.
	 */
	private final Set<String> lockedItems = new HashSet<String>();
	
	private final String COMPONENT_ENTRY_ITEM_ID_COL;
	private final String COMPONENT_ENTRY_COMPONENT_COL;
	private final String COMPONENT_ENTRY_WORKSPACE_COL;
	private final String COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL;
	private final String COMPONENT_ENTRY_TABLE;
	
	private final String WORKSPACE_ITEM_ID_COL;
	private final String WORKSPACE_TABLE;
	private final String CHANGE_SET_TABLE;
	private final String CHANGE_SET_ITEM_ID_COL;
	private final String CONTRIBUTOR_RECORD_IDENTITIES_TABLE;
	private final String CONTRIBUTOR_RECORD_IDENTITIES_ID_COL;
	private final String CONTRIBUTOR_SUSPEND_RECORD_TABLE;
	private final String CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL;
	
	private final boolean needsIsolationLevelChangeForLocking;
	private final boolean needsLockStatementToLock; 
	private final boolean lockingPerTable;
	
	
	private static final IItemType COMPONENT_ENTRY_TYPE = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());

	private final IAbstractScmService serviceCalled;

	
	/**
	 * Locks contributor suspend records. Handles that are already locked are added to locked when
	 * locked is non-null.
	 */
	private void lockContributorRecords(Collection<ContributorSCMRecordHandle> csrs, Collection<ContributorSCMRecordHandle> locked) throws TeamRepositoryException {	
		
		// Filtering is only needed when something is already locked; otherwise the input is used
		// as is. Handles that are already locked go straight into locked when locked is non-null.
		if (!lockedItems.isEmpty()){
			List<ContributorSCMRecordHandle> reduced=new ArrayList<ContributorSCMRecordHandle>();
			for (ContributorSCMRecordHandle csr : csrs) { 
				if (!lockedItems.contains(csr.getItemId().getUuidValue())){
					reduced.add(csr);
				} else if (locked!=null) {
					locked.add(csr);
				}
			}
			// Nothing is left to lock once every handle was already locked.
			if (reduced.isEmpty()) return; // all are already locked
			csrs=reduced;
		}
		
		// Also covers an empty input when lockedItems was empty.
		if (csrs.isEmpty()) return;
		
		StringBuilder preStmtBuilder = new StringBuilder("select w.");
		preStmtBuilder.append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" from ")
			.append(CONTRIBUTOR_SUSPEND_RECORD_TABLE).append(" w ");
		// With per-table locking, the lock request is a table hint placed before the where clause
		// and no trailing clause is added. Otherwise the lock comes from a trailing for-update
		// clause, optionally with an isolation level and a keep-locks request.
		if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
		preStmtBuilder.append("where w.").append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" in ");
		// Ends with "in " so the id list can follow directly, with the post clause after it.
		String preStmt = preStmtBuilder.toString();
		
		StringBuilder postStmtBuilder = new StringBuilder();
		if (!lockingPerTable) {
			postStmtBuilder.append(" for update of ").append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL);
			if (needsIsolationLevelChangeForLocking) {
				postStmtBuilder.append(" with rs");
				// DB2
				if (needsLockStatementToLock) {
					postStmtBuilder.append(" use and keep update locks");
				}
			}
		}
		String postStmt = postStmtBuilder.toString();
		
		int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
		
		// The limit is passed along with the statement fragments. createHandle builds a
		// contributor record handle from a UUID.
		LockingHandler<ContributorSCMRecordHandle> handler = new LockingHandler(preStmt, postStmt, maxParmForInOperation) {
			@Override
			protected IItemHandle createHandle(UUID id) {
				ContributorSCMRecordHandle csr = ScmFactory.eINSTANCE.createContributorSCMRecordHandle();
				csr.setItemId(id);
				return csr;
			}
		};
		
		handler.lock(txMediator, csrs, locked);
		
	}
	
	private void lockContributors(Collection<IContributorHandle> contributorsToLock, Collection<IContributorHandle> locked) throws TeamRepositoryException {
		
		if (contributorsToLock==null || contributorsToLock.isEmpty()){
			return;
		}
		
		if (!lockedItems.isEmpty()) {
			List<IContributorHandle> toLock=new ArrayList<IContributorHandle>(contributorsToLock.size());
			for (IContributorHandle h: contributorsToLock) {
				if (!lockedItems.contains(h.getItemId().getUuidValue())) {
					toLock.add(h);
				} else {
					locked.add(h);
				}	
			}
			contributorsToLock=toLock;
		}
		
		if (!contributorsToLock.isEmpty()) {
	
			StringBuilder preStmtBuilder = new StringBuilder("select");
			preStmtBuilder.append("\tw.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" from ")
				.append(CONTRIBUTOR_RECORD_IDENTITIES_TABLE).append(" w ");
			if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append("where")
			.append(" w.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" in ");
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(new StringBuilder(" for update of ").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).toString());
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						postStmtBuilder.append(" use and keep update locks");
					}
				}
			}

			String postStmt = postStmtBuilder.toString();

			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
	
			LockingHandler<IContributorHandle> handler = new LockingHandler(preStmt, postStmt, maxParmForInOperation) {
				@Override
				protected IItemHandle createHandle(UUID id) {
					return IContributor.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, contributorsToLock, locked);
		}
		
	}
	
	/**
	 * Locks change set rows. Already locked handles are added to locked when locked is non-null.
	 */
	private void lockChangeSets(Collection<IChangeSetHandle> changeSetsToLock, Collection<IChangeSetHandle> locked) throws TeamRepositoryException {
		
		if (changeSetsToLock==null || changeSetsToLock.isEmpty()){
			return;
		}

		if (!lockedItems.isEmpty()) {
			List<IChangeSetHandle> toLock=new ArrayList<IChangeSetHandle>(changeSetsToLock.size());
			for (IChangeSetHandle h: changeSetsToLock) {
				if (!lockedItems.contains(h.getItemId().getUuidValue())) {
					toLock.add(h);
				} else if (locked!=null) {
					locked.add(h);
				}	
			}
			changeSetsToLock=toLock;
		}
		if (!changeSetsToLock.isEmpty()) {
	
			StringBuilder preStmtBuilder = new StringBuilder("select");
			preStmtBuilder.append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" from ")
				.append(CHANGE_SET_TABLE).append(" w ");
			if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append("where").append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" in ");
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(" for update of ").append(CHANGE_SET_ITEM_ID_COL);
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						postStmtBuilder.append(" use and keep update locks");
					}
				}
			}
			String postStmt = postStmtBuilder.toString();
	
			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
	
			LockingHandler<IChangeSetHandle> handler = new LockingHandler<IChangeSetHandle>(preStmt, postStmt, maxParmForInOperation) {
				@Override
				protected IChangeSetHandle createHandle(UUID id) {
					return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, changeSetsToLock, locked);
		}
	}
	
	/**
	 * Locks component entries per workspace: a null component collection means all of the
	 * workspace's entries. Entries this transaction already modified count as locked and are
	 * reported as premodified rather than locked.
	 */
	private WorkspaceComponentLockResult lockComponents(Map<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> workspaceComponents, boolean includeHistoryGraphNodesInResult) throws TeamRepositoryException {
		
		WorkspaceComponentLockResult result = new WorkspaceComponentLockResult();

		if (workspaceComponents==null || workspaceComponents.isEmpty()) {
			return result;
		}

		// Holds the ids of component entries this transaction has already modified. Rows with
		// these ids are skipped when reading the query result, so they are never recorded as newly
		// locked.
		Set<String> processedComponentEntries = new HashSet<String>();
		// Modified entries, keyed by workspace UUID and then by component UUID.
		Map<UUID, Map<UUID, ComponentEntry>> locked = new HashMap<UUID, Map<UUID, ComponentEntry>>();
		
		Map<UUID, ? extends IItemHandle> modified = getModifiedItems(ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry()));
		for (Map.Entry<UUID, ? extends IItemHandle> en : modified.entrySet()) {
			processedComponentEntries.add(en.getKey().getUuidValue());
			IItemHandle h = en.getValue();
			// A modified entry with a null handle only blocks its id. It cannot be matched to a
			// workspace and component, so it is never reported as premodified.
			if (h != null) {
				ComponentEntry e = (ComponentEntry) h;
				Map<UUID, ComponentEntry> componentIdToEntryMap = locked.get(e.getWorkspace().getItemId());
				if (componentIdToEntryMap == null) {
					componentIdToEntryMap = new HashMap<UUID, ComponentEntry>();
					locked.put(e.getWorkspace().getItemId(), componentIdToEntryMap);
				}
				componentIdToEntryMap.put(e.getComponent().getItemId(), e);
			}
		}
		
		Map<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> workspaceComponentsToLock;
		// With no modified entries the caller's map is used unchanged.
		if (locked.isEmpty()) {
			workspaceComponentsToLock = workspaceComponents;
		} else {
			workspaceComponentsToLock = new HashMap<ItemId<IWorkspace>, Collection<ItemId<IComponent>>>();
		
			for (Map.Entry<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> entry : workspaceComponents.entrySet()) {
				ItemId<IWorkspace> workspaceId = entry.getKey();
				Collection<ItemId<IComponent>> componentsToLock = entry.getValue();
				// A null component collection stands for the whole workspace and is kept as null.
				// An empty collection requests nothing and is dropped.
				if (componentsToLock == null) {
					// a workspace lock, planning to lock all components
					workspaceComponentsToLock.put(workspaceId, null);
				} else if (!componentsToLock.isEmpty()) {
					Map<UUID, ComponentEntry> componentIdToComponentEntryMap = locked.get(workspaceId.getItemUUID()); 
					if (componentIdToComponentEntryMap == null) {
						workspaceComponentsToLock.put(workspaceId, componentsToLock);
					} else {
						for (ItemId<IComponent> componentId : componentsToLock) {
							ComponentEntry ce = componentIdToComponentEntryMap.get(componentId.getItemUUID());
							if (ce == null) {
								Collection<ItemId<IComponent>> componentsStillToBeLocked = workspaceComponentsToLock.get(workspaceId);
								if (componentsStillToBeLocked == null) {
									componentsStillToBeLocked = new ArrayList<ItemId<IComponent>>(componentsToLock.size());
									workspaceComponentsToLock.put(workspaceId, componentsStillToBeLocked);
								}
								componentsStillToBeLocked.add(componentId);
							} else {
								// A requested component whose entry was already modified in this
								// transaction is reported as premodified and is left out of the
								// query.
								result.recordPremodifiedComponentEntry(ce);
							}
						}
					}
				}
			}
		}
		
		if (!workspaceComponentsToLock.isEmpty()) {

			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
			
			/**
			 * We lock the rows according to the restrictions found in the other rows and the selection.
			 * Therefore 2 componentEntries could be locked for the same row.
			 */
			StringBuilder stmtQuery = new StringBuilder("select");
			stmtQuery.append("\tce.").append(COMPONENT_ENTRY_ITEM_ID_COL);
			stmtQuery.append(", ce.").append(COMPONENT_ENTRY_COMPONENT_COL);
			stmtQuery.append(",\tce.").append(COMPONENT_ENTRY_WORKSPACE_COL);
			
			if (includeHistoryGraphNodesInResult) {
				stmtQuery.append(", ce.").append(COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL);
			}
			stmtQuery.append(" from ");
			stmtQuery.append(COMPONENT_ENTRY_TABLE).append(" ce ");
	
			if (lockingPerTable) stmtQuery.append("WITH (UPDLOCK, ROWLOCK) ");
			stmtQuery.append("where ");
			
			boolean first = true;
			for (Map.Entry<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> e : workspaceComponentsToLock.entrySet()) {
				Collection<ItemId<IComponent>> componentsToLock = e.getValue();
				// Empty component lists add no condition. If every entry is empty, first stays
				// true and no query is run.
				if (componentsToLock != null && componentsToLock.isEmpty()) {
					continue;
				}
				
				if (first) {
					first = false;
				} else {
					stmtQuery.append(" or ");
				}
				// Ids are written into the SQL as quoted UUID strings rather than bound as
				// parameters.
				stmtQuery.append(" (ce.").append(COMPONENT_ENTRY_WORKSPACE_COL).append("='").append(e.getKey().getItemUUID().getUuidValue()).append("'");
				if (componentsToLock != null) {
					stmtQuery.append(" and ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in (");
					boolean firstC = true;
					int counter = 1;
					for (ItemId<IComponent> ch : componentsToLock) {
						// Splits long component lists into several IN lists of at most
						// maxParmForInOperation entries. Because counter starts at 1, the first
						// list holds one id fewer: with a limit of 3 and components a to e, the
						// lists are (a, b) and (c, d, e).
						if (counter == maxParmForInOperation) {
							stmtQuery.append(") or ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in (");
							firstC = true;
							counter = 0;
						}
						counter ++;
						if (firstC) {
							firstC = false;
						} else {
							stmtQuery.append(", ");
						}
						stmtQuery.append("'").append(ch.getItemUUID().getUuidValue()).append("'");
					}
					stmtQuery.append(")");
				}
				stmtQuery.append(")");
			}
			
			if (!lockingPerTable) {
				stmtQuery.append(new StringBuilder(" for update of ").append(COMPONENT_ENTRY_ITEM_ID_COL).toString());
				if (needsIsolationLevelChangeForLocking) {
					stmtQuery.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						stmtQuery.append(" use and keep update locks");
					}
				}
			}
	
			// first is still true when no condition was written. The where clause would then be
			// empty, so nothing is executed.
			if (!first) {
				Statement stmt;
				ResultSet rs;
				try {
					IDbProvider provider = txMediator.getProvider(); // get the data provider
					Connection conn = txMediator.getTxConnection();
					stmt = conn.createStatement();
					try {
						rs = stmt.executeQuery(stmtQuery.toString());
						try {
							while (rs.next()) {
								// Column order follows the select list: 1 entry id, 2 component, 3
								// workspace, and 4 the history graph node only when it was
								// requested.
								String componentEntryId = rs.getString(1);
								if (!processedComponentEntries.contains(componentEntryId)) {
									// Remembers the entry id so later lock calls in this
									// transaction skip it.
									lockedItems.add(componentEntryId);
									String componentId = rs.getString(2);
									String workspaceId = rs.getString(3);
									final String nodeHash;
									if (includeHistoryGraphNodesInResult) {
										// The node value is passed through the provider's output
										// conversion before it is recorded.
										nodeHash = provider.convertOutputStringData(rs.getString(4));
									} else {
										nodeHash = null;
									}
									result.recordLockedComponent(new ItemId<IWorkspace>(IWorkspace.ITEM_TYPE, UUID.valueOf(workspaceId)),
											new ItemId<IComponent>(IComponent.ITEM_TYPE, UUID.valueOf(componentId)),
											new ItemId<ComponentEntry>(COMPONENT_ENTRY_TYPE, UUID.valueOf(componentEntryId)), nodeHash);
								}
							}
							rs.close();
							// Set to null after a normal close so the finally block does not close
							// it a second time.
							rs = null;
						} finally {
							if (rs != null) {
								try {
									rs.close();
								} catch (SQLException e1) {
									// A close failure is only logged, so it cannot replace an
									// exception already thrown from the try block.
									serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e1);
								}
							}
						}
						stmt.close();
						stmt = null;
					} finally {
						if (stmt != null) {
							try {
								stmt.close();
							} catch (SQLException e) {
								serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
							}
						}
					}
				} catch (SQLException e) {
					serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
					InternalRepositoryException ex = new InternalRepositoryException("Exception for query \"" + stmtQuery.toString() + "\"", e);
					// retryable failures are reported as lock timeouts
					if (txMediator.getProvider().isRetryable(e)) {
						throw createLockTimeoutException(ex);
					} else {
						throw ex;
					}
				}
			}
			
		}
		return result;
	}	

	/**
	 * Locks workspace rows. Already locked handles are added to locked when locked is non-null.
	 */
	private void lockWorkspaces(Collection<IWorkspaceHandle> workspacesToLock, Collection<IWorkspaceHandle> locked) throws TeamRepositoryException {

		if (workspacesToLock==null || workspacesToLock.isEmpty()){
			return;
		}

		if (!lockedItems.isEmpty()) {
			List<IWorkspaceHandle> toLock=new ArrayList<IWorkspaceHandle>(workspacesToLock.size());
			for (IWorkspaceHandle h: workspacesToLock) {
				if (lockedItems.contains(h.getItemId().getUuidValue())) {
					if (locked!=null) {
						locked.add(h);
					}
				} else {
					toLock.add(h);	
				}
			}
			workspacesToLock=toLock;
		}
		if (!workspacesToLock.isEmpty()) {
	
			int size = workspacesToLock.size();
			if (size == 0 ) return;
	
			StringBuilder preStmtBuilder = new StringBuilder("select");
			preStmtBuilder.append("\tw.").append(WORKSPACE_ITEM_ID_COL).append(" from ")
				.append(WORKSPACE_TABLE).append(" w ");
			if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append(new StringBuilder("where\tw.").append(WORKSPACE_ITEM_ID_COL).append(" in ").toString());
			String preStmt = preStmtBuilder.toString();
	
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(new StringBuilder(" for update of ").append(WORKSPACE_ITEM_ID_COL).toString());
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						postStmtBuilder.append(" use and keep update locks");
					}
				}
			}
				
			String postStmt = postStmtBuilder.toString();
	
			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
	
			LockingHandler<IWorkspaceHandle> handler = new LockingHandler<IWorkspaceHandle>(preStmt, postStmt, maxParmForInOperation) {
				@Override
				protected IWorkspaceHandle createHandle(UUID id) {
					return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, workspacesToLock, locked);
		}
	}
}
