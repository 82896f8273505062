package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.service.rest.CustomAttributeItemUtil;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

@SuppressWarnings("restriction")
public class  TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {
	/**
	 * Copies each given execution record into the given test phase under the same plan. Both the
	 * record ids and the testPhase parameter are required.
	 */
	public int postCopyTERUnderSamePlan(final ITestcaseExecutionRecordRestService.ParamsTERCopy params) throws TeamRepositoryException {
		if (! RestUtils.isParameterSet(params.ewiItemIds)) 
			throw new TeamRepositoryException (Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1")); 
		if (! RestUtils.isParameterSet(params.testPhase)) 
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"testPhase"}));
		List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
		for (UUID itemId : params.ewiItemIds) {
			terHandleList.add((IItemHandle)(ITestcaseExecutionRecord.ITEM_TYPE).createItemHandle(itemId, null));
		}
		
		// A local holder class is used because the anonymous visitor can only see effectively
		// final locals. It keeps the number of records that were actually saved.
		class Count{public int i;};
		final Count count = new Count();
		count.i = 0;
		
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class); 
		final IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class); 
		final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
		final ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final IContentService cntSvc = (IContentService) getService(IContentService.class);
		
		final IProjectAreaHandle projectArea =  (IProjectAreaHandle) ((IProjectArea.ITEM_TYPE).createItemHandle(UUID.valueOf(params.projectArea), null));
		final UUID uuid = UUID.valueOf(params.testPhase);
		final ITestPhaseHandle phase = (ITestPhaseHandle)(ITestPhase.ITEM_TYPE).createItemHandle(uuid, null);
		
		//need to get list of custom attributes in project area
		final IQueryService queryService = (IQueryService) getService(IQueryService.class); 
		BaseCustomAttributeQueryModel.CustomAttributeQueryModel model = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();
        // Only non-archived custom attributes scoped to execution records in this project area are
        // copied onto the new records.
        IPredicate predicate = model.scope()._eq(query.newEnumArg());
        queryParams.add(ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL);
        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);
        predicate = predicate._and(model.archived()._isFalse());
    	query.filter(predicate);
    	// Integer.MAX_VALUE asks for unlimited page size. getAllItemsForPages then gathers every
    	// page, so no attribute is dropped.
    	IItemQueryPage page = queryService.queryItems(query, queryParams.toArray(), Integer.MAX_VALUE);
    	final List<IItem> attrs = getAllItemsForPages(page);
		
		ItemVisitor terVisitor = new ItemVisitor() {
			@Override
			public void processItem(IItem item) throws TeamRepositoryException {
				final ITestcaseExecutionRecord oldTER = (ITestcaseExecutionRecord) item;
				
				final ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();
				processParam.teamArea = oldTER.getProcessArea().getItemId().getUuidValue();
				processParam.projectArea = params.projectArea;
				// Checks create permission on the source record's process area. The copy is placed
				// in that same area.
				permSvc.assertPermissionProcessAreaHandle(oldTER.getProcessArea(), "com.ibm.rqm.execution.ewi.save", "create");
				final ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE.createItem();
				TestArtifactCommon.setCreationDate(ter);
				ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);
				ter.setProcessArea(oldTER.getProcessArea());
				ter.setOriginator(getAuthenticatedContributor());
				ter.setConfiguration(oldTER.getConfiguration());
				ter.setTestCase(oldTER.getTestCase());
				
				// The old name is passed through the uniqueness constraint so the copy gets a name
				// that does not clash within the project area.
				String name = terSvc.nameUniquenessConstraint(projectArea, ter, oldTER.getName(), true);
				ter.setName(name);
				ter.setOwner(oldTER.getOwner());
				ter.setWeight((oldTER.getWeight()));
				ter.setExecutionPriority((oldTER.getExecutionPriority()));
				ter.setEstimate((oldTER.getEstimate()));
				ter.setTestPlan(oldTER.getTestPlan());
				ter.setPriority(oldTER.getPriority());
				ter.setFrequency(oldTER.getFrequency());
				ter.setRegression(oldTER.isRegression());
				ter.setSummary(oldTER.getSummary());
				ter.setTags(oldTER.getTags());
				ter.setVDefaultScript(oldTER.getVDefaultScript());
				// The new test phase is the only scheduling field that differs from the source.
				// Everything else is copied from the old record.
				ter.setPhase(phase);
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				IContent oldContent = oldTER.getNotes();
				// Notes are copied into new content rather than sharing the old content handle. If
				// the source content no longer exists, the copy is created without notes.
				if(oldContent!=null) {
					try {
						cntSvc.retrieveContent(oldContent, oStream);
						ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
						// oStream.size() is the byte count just read, so the stored length matches
						// the buffer being replayed.
						IContent  content = cntSvc.storeContent3(oldContent.getContentType(), oldContent.getCharacterEncoding(), oldContent.getLineDelimiter(), iStream, oStream.size(), null, oldContent.getRawHashCode());
						ter.setNotes(content); 
					} catch (ContentNotFound e) {}
				}
				
				//copy collection
				ter.getCollections().addAll(oldTER.getCollections());
				
				//copy custom attributes
				for (IItem attr : attrs) {
					ICustomAttribute cAttr = (ICustomAttribute)attr;
					// Only attributes the source record actually carries are added, so the copy
					// does not gain empty attributes.
					if (CustomAttributeItemUtil.hasCustomAttribute(oldTER, cAttr)) {
						ter.addCustomAttribute(cAttr);
						ter.setValue(cAttr, oldTER.getValue(cAttr));
					}
				}
				
				boolean done = false;
				int exceptionCount = 0;			
				// Retry loop: a StaleDataException or BucketLockCollisionException retries the
				// save, for at most 10 failures in total across both kinds. Giving up returns from
				// this item only, so the record is not counted and processing goes on with the
				// next item.
				do {
					try {
						postTER(ter, phase, projectArea, lockSvc, terSvc);
						count.i++;
						done = true;
					} catch (StaleDataException e) {
						++exceptionCount;
						if (exceptionCount >= 10)
							return;
					} catch (DuplicateResourceException e) {
						return;
					} catch (BucketLockCollisionException e) {
						++exceptionCount;
						if (exceptionCount >= 10)
							return;
						// After a lock collision, stop retrying if a different record for the same
						// test case, plan, phase and configuration now exists, because the save
						// would be rejected as a duplicate anyway.
						ITestcaseExecutionRecord existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(ter.getTestCase(), ter.getTestPlan(), phase, ter.getConfiguration(), false, projectArea);
						if (existingEWI!=null && !existingEWI.sameItemId(ter))
							return;
					}
				} while (!done);
			}
			
		};
		
		// Each handle is fetched and passed to the visitor. The return value counts successful
		// copies, which can be less than the number of ids given.
		terVisitor.fetchAndProcess(terHandleList.toArray(new IItemHandle[0]), rSvc);

		return count.i;
	}
	
	private ITestcaseExecutionRecord postTER(final ITestcaseExecutionRecord ter, final ITestPhaseHandle phase, final IProjectAreaHandle projectArea, final IBucketLockService lockSvc, final ITestcaseExecutionRecordService terSvc) throws TeamRepositoryException {
		String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER (ter.getTestCase(),ter.getTestPlan(),ter.getConfiguration(),phase);
		// Creates EWI only if no EWI already exists for the STCC
		final ITestcaseExecutionRecord currentTER = ter;
		// The lookup and the save run under a bucket lock keyed on test case, plan, configuration
		// and phase. Without it, two concurrent copies could both miss the existence check and
		// create duplicate records.
		ITestcaseExecutionRecord returnedTER = (ITestcaseExecutionRecord) lockSvc.runInTransactionSCount(
					new ITransactionRunnable<ITestcaseExecutionRecord>(){
						@Override
						public ITestcaseExecutionRecord run() throws TeamRepositoryException {
							// Check for existing EWI
							ITestcaseExecutionRecord existingEWI = 
								terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(currentTER.getTestCase(), currentTER.getTestPlan(), phase, currentTER.getConfiguration(), false, projectArea);
							// The sameItemId check lets a record that is already saved be saved
							// again. Only a different item with the same key counts as a
							// duplicate.
							if (existingEWI!=null && !existingEWI.sameItemId(currentTER)) // different item already there
								throw new DuplicateResourceException(existingEWI);
							else // create and save EWI
								return (ITestcaseExecutionRecord) terSvc.save(currentTER);
						}},
						projectArea, 
						ITestcaseExecutionRecord.ITEM_TYPE.getName(),
						bucketLockString,
						50);
		
		return returnedTER;
	}
	
	public ExecutionWorkItemDTO[] postManageBlockingDefects(
			ITestcaseExecutionRecordRestService.ParametersPostManageBlockingDefects params)
			throws TeamRepositoryException {
		
		if (!RestUtils.isParameterSet(params.itemIds)) 
			throw new TeamRepositoryException (Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1")); 
		
		// The result has the same length and order as params.itemIds. An entry is null when no
		// work item was found for that id.
		ExecutionWorkItemDTO[] executionWorkItemDTOs = new ExecutionWorkItemDTO[params.itemIds.length];
		ExecutionWorkItemDTO dto;

		int count = 0;
		for (String itemId : params.itemIds) {
			dto = manageBlockingDefects(UUID.valueOf(itemId), params.projectArea, params.teamArea, params.addDefectIds, params.removeDefectIds);
			executionWorkItemDTOs[count] = dto;
			count++;
		}
		
		return executionWorkItemDTOs;
	}

	private ExecutionWorkItemDTO manageBlockingDefects(
			UUID itemId, String projectArea, String teamArea, Integer[] addDefectIds, Integer[] removeDefectIds)
			throws TeamRepositoryException {
		
		ParametersGetExecWorkItem paramsGetEWI = new ParametersGetExecWorkItem();
		paramsGetEWI.projectArea = projectArea;
		paramsGetEWI.teamArea = teamArea;
		paramsGetEWI.itemId = itemId;
		ITestcaseExecutionRecord[] workItems = null;
		
		workItems = getWorkItem(paramsGetEWI);
		// An id that resolves to no work item yields null instead of an error, so the other ids
		// still get processed.
		if (workItems != null && workItems.length > 0) {
			ITestcaseExecutionRecord workItem = workItems[0];
			ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
			// Defects are added before any are removed. An id in both lists therefore ends up
			// unlinked.
			if (addDefectIds!=null && addDefectIds.length>0)
				for (int i=0;i<addDefectIds.length;i++)
					terSvc.linkBlockingDefect(workItem, addDefectIds[i]);
			if (removeDefectIds!=null && removeDefectIds.length>0)
				for (int i=0;i<removeDefectIds.length;i++)
					terSvc.removeLinkBlockingDefect(workItem, removeDefectIds[i]);
			
			return executionWorkItemToDTO(workItem, null);
		}
		else
			return null;
	}
	
	public ExecutionWorkItemDTO postWorkItemDTO(
			ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params)
			throws TeamRepositoryException {
		
		// Reset parm defaults
		params.resolveWorkItems = true;
		params.resolveResults = false;
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch (DuplicateResourceException e) {
			isDuplicate = true;
			er = (ITestcaseExecutionRecord)e.getItem();
		}
		
		ExecutionWorkItemDTO dto = executionWorkItemToDTO(er, params);
		dto.setDuplicateRecord(isDuplicate);
		
		return dto;
	}



	public ExecutionWorkItemSummaryDTO postWorkItemMinimalSummaryDTO(
			ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params)
			throws TeamRepositoryException {
		
		// Forces rethrow so the existing record can be reported as a duplicate rather than
		// silently returned.
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch (DuplicateResourceException e) {
			isDuplicate = true;
			er = (ITestcaseExecutionRecord)e.getItem();
		}
		
		ExecutionWorkItemSummaryDTO dto = executionWorkItemToMinimalSummaryDTO(er);
		dto.setDuplicateRecord(isDuplicate);
		
		return dto;
	}
	
	public ITestcaseExecutionRecord postWorkItem(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException {
		try {
			return helperPostWorkItem(params);
		} catch (DuplicateResourceException e) {
			// When rethrow is off, the caller gets the existing record as if it had just been
			// created.
			if (params.rethrowOnExistingEWI)
				throw e;
			else // just return existing ER to the caller
				return (ITestcaseExecutionRecord)e.getItem();
		}
	}
	
	@Override
	public ITransactionStatus save(final TransactionItem item, final ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem wrapper)
			throws TeamRepositoryException {
		// Marked as not an execution before converting; the status carries the saved item's id.
		wrapper.isExecution = false;
		final ExecutionWorkItemDTO result = postWorkItemDTO(wrapper);
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
	}
	
	/**
	 * Unlike postWorkItem, this always propagates DuplicateResourceException, whatever the rethrow
	 * flag says.
	 */
	public ITestcaseExecutionRecord postWorkItemEx(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		return helperPostWorkItem(params);
	}
	
}
