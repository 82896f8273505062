/*
 * Stores and finds diagnostic test result items in the repository, keyed by test id and by the id
 * of the server node that produced them. getResult looks first for this node's item and falls back
 * to a query on the test id alone. Writers get a working copy from getResultEmptyWorkingCopy, fill
 * it and hand it to saveResult. Each lookup runs a query through IServerQueryService, closes the
 * cursor in a finally block and then fetches the complete item through IRepositoryItemService.
 * Lookups that must match at most one item throw when a second row comes back.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandle;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage;
import com.ibm.team.repository.service.diagnostic.diagnostictests.query.BaseDiagnosticTestResultItemQueryModel;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticResultService extends AbstractService implements
		IDiagnosticResultService {

	/**
	 * Resolved by the model's class name and the "com.ibm.team.diagnostictests" namespace;
	 * getResultEmptyWorkingCopy uses it to create items that have not been stored yet.
	 */
	private static final IItemType DIAGNOSTIC_TEST_RESULT_ITEM_TYPE = IItemType.IRegistry.INSTANCE
			.getItemType(
					DiagnostictestsPackage.eINSTANCE
							.getDiagnosticTestResultItem().getName(),
					"com.ibm.team.diagnostictests"); //$NON-NLS-1$

	public DiagnosticTestResultItem getResult(String testId) throws TeamRepositoryException {
		if (testId == null) {
			throw new IllegalArgumentException("testId must not be null"); //$NON-NLS-1$
		}
		// This node's own result wins, so another node's result is used only when this node has
		// none.
		DiagnosticTestResultItem item = getResultForThisNode(testId);
		if (item == null) {
			// The fallback filters on test id alone, so it throws when two or more nodes have
			// stored a result for the same test.
			item = getPersistedResult(testId);
		}
		return item;
	}

	/**
	 * Returns null when the test has no result from this node, and throws when more than one
	 * result of the test carries this node's id.
	 */
	public DiagnosticTestResultItem getResultForThisNode(String testId) throws TeamRepositoryException {
		if (testId == null) {
			throw new IllegalArgumentException("testId must not be null"); //$NON-NLS-1$
		}
		BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel model = BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// The two arguments are filled in order from the parameter array passed to queryItems,
		// first the test id and then this node's id.
		IStringInputArg testIdArg = query.newStringArg();
		IStringInputArg nodeIdArg = query.newStringArg();
		query.filter(model.testId()._eq(testIdArg)._and(model.nodeId()._eq(nodeIdArg)));
		IItemQueryResult result = getServerQueryService().queryItems(query, new Object[] { testId, getThisNodeId() });
		DiagnosticTestResultItemHandle handle;
		try {
			if (!result.hasNext()) {
				return null;
			}
			handle = (DiagnosticTestResultItemHandle) result.nextHandle();
			// A second matching row means a test id and node id pair is stored twice, which is
			// reported as an error and not resolved by choosing one.
			if (result.hasNext()) {
				throw new TeamRepositoryException("more than one test result with id " + testId + " on node " + getThisNodeId()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			// The cursor is closed in every case, including the early null return and the throw.
			result.close();
		}
		// Only the handle comes from the query; the full item is fetched after the cursor is
		// closed.
		return (DiagnosticTestResultItem) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	private String getThisNodeId() {
		// The node id is the human-readable form, the same one stored on new items and used as the
		// query filter.
		return getService(IDistributedOperationService.class).humanReadableNodeId();
	}

	public List<DiagnosticTestResultItem> getAllResults() throws TeamRepositoryException {
		List<DiagnosticTestResultItem> results = new ArrayList<DiagnosticTestResultItem>(10);
		BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel model = BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// No filter is set, so every stored result from every node is returned.
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS);
		try {
			while (queryResult.hasNext()) {
				DiagnosticTestResultItemHandle handle = (DiagnosticTestResultItemHandle)queryResult.nextHandle();
				// Each row is fetched on its own, so a large result set costs one fetch per item.
				DiagnosticTestResultItem testResult = (DiagnosticTestResultItem)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
				results.add(testResult);
			}
			return results;
		} finally {
			queryResult.close();
		}
	}

	/**
	 * Returns either a new unsaved item carrying only the test id and this node's id, or a working
	 * copy of this node's stored item with status, descriptions and execution time cleared.
	 */
	public DiagnosticTestResultItem getResultEmptyWorkingCopy(String testId) throws TeamRepositoryException {
		if (testId == null) {
			throw new IllegalArgumentException("testId must not be null"); //$NON-NLS-1$
		}
		DiagnosticTestResultItem item = getResultForThisNode(testId);
		if (item == null) {
			// A fresh item carries only the test id and this node's id, so getResultForThisNode
			// finds it once it is saved.
			item = (DiagnosticTestResultItem) DIAGNOSTIC_TEST_RESULT_ITEM_TYPE.createItem();
			item.setTestId(testId);
			item.setNodeId(getThisNodeId());
		} else {
			// A working copy keeps the stored item's identity, so saving it updates that item and
			// does not add a second one for the node.
			item = (DiagnosticTestResultItem)item.getWorkingCopy();
			item.setStatus(null);
			item.setShortStatusDescription(null);
			item.setLongStatusDescription(null);
			item.setExecutionTime(null);
		}
		return item;
	}

	public IDiagnosticTestResult saveResult(IDiagnosticTestResult workingCopy) throws TeamRepositoryException {
		if (workingCopy == null) {
			throw new IllegalArgumentException("workingCopy must not be null"); //$NON-NLS-1$
		}
		if (workingCopy instanceof DiagnosticTestResultItem) {
			DiagnosticTestResultItem itemWorkingCopy = (DiagnosticTestResultItem) workingCopy;
			if (itemWorkingCopy.getShortStatusDescription() == null) {
				// Items saved without a short status description get "ignored"; other kinds of
				// result are saved as they are.
				itemWorkingCopy.setShortStatusDescription("ignored"); //$NON-NLS-1$
			}
		}
		// The stored state returned by the repository is passed back, not the working copy.
		return getRepositoryItemService().saveItem(workingCopy);
	}

	public boolean doAnyResultsExist() throws TeamRepositoryException {
		BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel model = BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		// Asks only for a row count, so no items are fetched.
		query.select(query.count());
		IDataQueryResult countResult = getServerQueryService().queryData(query, IQueryService.EMPTY_PARAMETERS);
		if (!countResult.hasNext()) {
			// A count query should always return one row, and anything else is treated as an
			// error.
			throw new TeamRepositoryException("Expected a result from query"); //$NON-NLS-1$
		}
		IDataRow row = countResult.nextDataRow();
		int numRecords = row.getInt(0);
		if (countResult.hasNext()) {
			throw new TeamRepositoryException("Did not expect multiple results from query"); //$NON-NLS-1$
		}
		// Any count of one or more means a diagnostic has stored a result at least once, on any
		// node.
		if (numRecords > 0) {
			return true;
		} else {
			return false;
		}
	}

	private DiagnosticTestResultItem getPersistedResult(String id) throws TeamRepositoryException {
		BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel model = BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IStringInputArg arg = query.newStringArg();
		// Unlike getResultForThisNode, the node id is not filtered on here.
		query.filter(model.testId()._eq(arg));
		IItemQueryResult result = getServerQueryService().queryItems(query, new Object[]{id});
		DiagnosticTestResultItemHandle handle;
		try {
			if (!result.hasNext()) {
				return null;
			}
			handle = (DiagnosticTestResultItemHandle)result.nextHandle();
			if (result.hasNext()) {
				throw new TeamRepositoryException("more than one test result with id " + id); //$NON-NLS-1$
			}
		} finally {
			result.close();
		}
		return (DiagnosticTestResultItem)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}

	private IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}

}
