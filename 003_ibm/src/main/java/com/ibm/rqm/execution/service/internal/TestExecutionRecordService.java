/*
 * Reports whether any execution record in a given project area refers to a given configuration,
 * with archived records optionally ignored. It builds an item query on the execution record model,
 * binds its handle arguments by position from a parameter list, and returns true when the result
 * page is non-empty.
 */
package com.ibm.rqm.execution.service.internal;

import com.ibm.rqm.execution.common.model.query.BaseExecutionRecordQueryModel.ExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.ITestExecutionRecordService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.ArrayList;
import java.util.List;

public class TestExecutionRecordService extends TestExecutionRecordCommon implements ITestExecutionRecordService{

	@Override
	public boolean isConfigAssociatedWithExecRecord(IItemHandle configurationH, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		
		// A null configuration can match nothing, so it returns false before any query is built.
		if (configurationH == null){
			return false;
		}
		
		ExecutionRecordQueryModel queryModel = ExecutionRecordQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		List<Object> parmList = new ArrayList<Object>();
		IPredicate predicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		// Parameters are bound by position, so each add must follow the newItemHandleArg it fills:
		// the project area first, then the configuration.
		parmList.add(projectArea);
		
		predicate = predicate._and(queryModel.configuration()._eq(query.newItemHandleArg()));
		parmList.add(configurationH);
		
		if (!includeArchived){
			// In this branch includeArchived is false, so only records whose archived flag is
			// false are kept; when archived records are wanted, no archived filter is added at
			// all.
			IPredicate excludeArchivedPredicate = queryModel.archived()._eq(includeArchived);
			predicate = predicate._and(excludeArchivedPredicate);
		}
		
		query.filter(predicate);
		IItemQueryPage page = getQueryService().queryItems(query, parmList.toArray(), Integer.MAX_VALUE);
		
		if (page.getResultSize() > 0){
			return true;
		}
		
		return false;
	}
	
}
