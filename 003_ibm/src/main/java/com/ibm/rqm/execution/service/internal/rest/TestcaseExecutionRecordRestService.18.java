package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.common.model.ScheduleType;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IJobSchedulerRestService;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionCopyUtilService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.service.rest.IKeywordRestService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.rest.IAdvisorConfigurationRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements
		ITestcaseExecutionRecordRestService, ExecutionConstants {
	@Override
	public TestCaseSummaryDTO[] getTERCoverage(ParamsTERCoverage params) throws TeamRepositoryException {
		IQueryService qrySvc = (IQueryService) getService(IQueryService.class);

		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery dQry = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		List<Object> queryParams = new ArrayList<Object>();

		// Groups rows by test case id and counts the records in each group, so each result row is
		// one test case with its record count. Example: three records on test case A and one on B
		// gives the rows (A, 3) and (B, 1).
		dQry.distinct();
		dQry.select(new ISelectionElement[] { model.testCase().itemId(), dQry.count(model.itemId()) });
		dQry.groupBy(model.testCase().itemId());
		// The list predicate appends its bound values to queryParams itself. Because of that, the
		// plan id added below must come after them so that the argument order matches the
		// placeholders.
		IPredicate p = CommonUtils.getBoundInListUUIDPredicate(model.testCase().itemId(), params.testCaseItemIds,
				queryParams, dQry);

		// test plan
		p = p._and(model.testPlan().itemId()._eq(dQry.newUUIDArg()));
		queryParams.add(params.testPlanItemId);

		// Archived records and records cloned for a snapshot are excluded unless snapshot coverage
		// is requested.
		if (!params.isSnapshot) {
			p = p._and(model.archived()._isFalse());
			p = p._and(model.clonedForSnapshot()._isFalse());
		}

		dQry.filter(p);

		IDataQueryPage dPage;
		// Results are read in pages of 512 rows. The loop keeps fetching by token until no next
		// page remains.
		dPage = qrySvc.queryData(dQry, queryParams.toArray(), 512);

		List<TestCaseSummaryDTO> dtos = new ArrayList<TestCaseSummaryDTO>();
		do {
			for (int i = 0; i < dPage.getSize(); i++) {
				IDataRow row = dPage.getRow(i);
				int column = 0;
				UUID uuid = row.getUUID(column++);
				int terCount = row.getInt(column++);

				TestCaseSummaryDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createTestCaseSummaryDTO();
				dto.setVersionableItemId(uuid.getUuidValue());
				// The weight of each test-case summary is the number of matching execution
				// records.
				dto.setWeight(terCount);
				dtos.add(dto);
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage) qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(),
						512);
			} else {
				break;
			}
		} while (true);
		return dtos.toArray(new TestCaseSummaryDTO[dtos.size()]);
	}

	@Override
	public TestCaseSummaryDTO[] postGetTERCoverage(ParamsTERCoverage params) throws TeamRepositoryException {
		return getTERCoverage(params);
	}

	private boolean checkScriptSelectionFromUnassginedChannelAllowed(IProcessAreaHandle processArea)
			throws TeamRepositoryException {
		IAdvisorConfigurationRestService advSvc = (IAdvisorConfigurationRestService) getService(IAdvisorConfigurationRestService.class);
		IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration advParam = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
		advParam.processArea = processArea.getItemId().getUuidValue();
		advParam.artifactType = "TestCase"; //$NON-NLS-1$

		String[] enabledAdvisors = advSvc.getAdvisorsEnabledForExecuteOperation(advParam);

		// Defaults to allowing the fallback. It becomes false only if the restricting advisor is
		// enabled for the process area's execute operation on test cases.
		boolean chooseScriptFromUnassignedChannel = true;

		for (String enabledAdvisor : enabledAdvisors) {
			if (enabledAdvisor
					.equals("com.ibm.rqm.execution.testcase.execute.advisors.RestrictScriptSelectionFromUnassignedChannelConstraintAdvisor")) { //$NON-NLS-1$
				chooseScriptFromUnassignedChannel = false;
				break;
			}
		}
		return chooseScriptFromUnassignedChannel;
	}

	/**
	 * Records, per keyword, which steps of its manual script are linked to a datapool. The result
	 * is stored in keywordDatapoolUseMap under the keyword id, with one flag per step. It returns
	 * true if any step uses a datapool.
	 */
	private boolean updateDpUseInKeyowrds(IRepositoryItemService rSvc, ILinkServiceLibrary linkSvc,
			Map<UUID, boolean[]> keywordDatapoolUseMap, IExecutionElement2 kwdElement, ChannelHandle channelH,
			IProcessAreaHandle processArea) throws TeamRepositoryException {

		IKeyword keyword = null;

		boolean chooseScriptFromUnassignedChannel = checkScriptSelectionFromUnassginedChannelAllowed(processArea);
		IExecutionScript keywordScript = null;
		boolean datapoolUsed = false;
		int size = 0;
		IItemHandle keywordH = kwdElement.getKeyword();

		if (keywordH == null) {
			return false;
		}
		keyword = (IKeyword) rSvc.fetchItem(keywordH, IRepositoryItemService.COMPLETE);
		IKeywordRestService kSvc = (IKeywordRestService) getService(IKeywordRestService.class);
		IVersionedExecutionScriptHandle vScriptH = null;

		// Without a channel, the keyword's default script is required. With a channel, the
		// channel's default script is used. If that is missing, the keyword default is used, but
		// only when the advisor permits falling back. Each missing case throws with the keyword
		// name, plus the channel name when a channel is given.
		if (channelH == null) {
			vScriptH = keyword.getVDefaultScript();

			if (vScriptH == null) {
				throw new TeamRepositoryException(MessageFormat.format(
						Messages.getClientString("KeywordNotHavingDefaultScript"), keyword.getName())); //$NON-NLS-1$
			}
		} else {
			// TODO : calculating default script for channel for every keyword
			vScriptH = kSvc.getDefaultScriptForChannel(keyword, channelH);
			if (vScriptH == null) {
				if (!chooseScriptFromUnassignedChannel) {
					Channel channel = (Channel) rSvc.fetchItem(channelH, null);

					throw new TeamRepositoryException(MessageFormat.format(
							Messages.getClientString("KeywordChannelNotHavingDefaultScript"), keyword.getName(), //$NON-NLS-1$
							channel.getName()));
				} else {
					vScriptH = keyword.getVDefaultScript();
					if (vScriptH == null) {
						Channel channel = (Channel) rSvc.fetchItem(channelH, null);

						throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString(
								"KeywordChannelAndUnassignedNotHavingDefaultScript"), keyword.getName(), //$NON-NLS-1$
								channel.getName()));
					}
				}
			}
		}

		if (vScriptH != null) {
			keywordScript = ((IExecutionScriptService) getService(IExecutionScriptService.class))
					.getExecutionScriptByHandle(vScriptH);

			// Only manual scripts linked to a datapool are inspected. Only the first datapool link
			// is resolved. If the script is not manual or has no link, the method returns false
			// and adds no map entry.
			if (keywordScript instanceof IManualExecutionScript) {
				IReference reference = linkSvc.referenceFactory().createReferenceToItem(keywordScript);
				ILinkCollection links = linkSvc
						.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", reference) //$NON-NLS-1$
						.getAllLinksFromHereOn();

				if (links.size() > 0) {
					ILink link = (ILink) links.iterator().next();
					IDatapoolHandle handle = (IDatapoolHandle) link.getTargetRef().resolve();

					IManualExecutionScript manualScript = (IManualExecutionScript) keywordScript;
					IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
					IExecutionElement2Service elem2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
					IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(
							manualScript, CommonUtils.resolveStateId(manualScript, rSvc));

					List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
					// Flags are indexed in the order of the step lookup's helpers. Callers must
					// read them against that same order.
					boolean[] datapoolUseIndex = new boolean[helpers.size()];
					keywordDatapoolUseMap.put(keyword.getItemId(), datapoolUseIndex);

					int index = 0;
					for (IExecutionElement2Helper helper : helpers) {
						IExecutionElement2 element = elem2Svc.getExecutionElement2State(helper);
						IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(element);
						size = linkSvc.findLinksBySource("com.ibm.rqm.datapool.linkType.executionElement", sourceRef) //$NON-NLS-1$
								.getResultSize();
						if (size > 0) {
							datapoolUseIndex[index] = true;
							datapoolUsed = true;
						}
						index++;
					}

					return datapoolUsed;
				}
			}
		}

		return datapoolUsed;
	}

	/**
	 * Schedules a single one-time "execute" job for the record at params.scheduleOn. The run
	 * parameters travel to the job as a JSON string in customData. It first checks the execute
	 * permission on the record's process area.
	 */
	private IJobScheduler scheduleTER(ITestcaseExecutionRecord ter, IProjectAreaHandle projectArea,
			ParametersPostExecute params) throws TeamRepositoryException {

		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", //$NON-NLS-1$
				"execute"); //$NON-NLS-1$

		JSONObject asJSON = new JSONObject();
		asJSON.put("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		asJSON.put("projectArea", params.projectArea); //$NON-NLS-1$
		asJSON.put("scriptId", params.scriptId); //$NON-NLS-1$
		if (params.scriptItemid != null) {
			asJSON.put("scriptItemid", params.scriptItemid.getUuidValue()); //$NON-NLS-1$
		}
		asJSON.put("executeOnlyReserved", params.executeOnlyReserved); //$NON-NLS-1$
		// adapterId takes precedence over adapterItemId, and only one of the two is sent.
		// ewiItemId likewise takes precedence over ewiId.
		if (RestUtils.isParameterSet(params.adapterId)) {
			asJSON.put("adapterId", params.adapterId); //$NON-NLS-1$
		} else if (RestUtils.isParameterSet(params.adapterItemId)) {
			asJSON.put("adapterItemId", params.adapterItemId.getUuidValue()); //$NON-NLS-1$
		}
		asJSON.put("appendVariableMap", params.appendVariableMap); //$NON-NLS-1$

		if (RestUtils.isParameterSet(params.buildRecordItemId)) {
			asJSON.put("buildRecordItemId", params.buildRecordItemId.getUuidValue()); //$NON-NLS-1$
		}
		if (RestUtils.isParameterSet(params.ewiItemId)) {
			asJSON.put("ewiItemId", params.ewiItemId.getUuidValue());//$NON-NLS-1$
		} else if (params.ewiId != null) {
			asJSON.put("ewiId", params.ewiId);//$NON-NLS-1$
		}

		if (RestUtils.isParameterSet(params.owner)) {
			asJSON.put("owner", params.owner); //$NON-NLS-1$
		}
		if (RestUtils.isParameterSet(params.variableJson)) {
			asJSON.put("variableJson", params.variableJson); //$NON-NLS-1$
		}
		// endTime and workflowState are only sent together with a state. An endTime of zero or
		// less is omitted.
		if (RestUtils.isParameterSet(params.state)) {
			asJSON.put("state", params.state); //$NON-NLS-1$

			if (params.endTime > 0) {
				asJSON.put("endTime", params.endTime); //$NON-NLS-1$
			}

			if (RestUtils.isParameterSet(params.workflowState)) {
				asJSON.put("workflowState", params.workflowState); //$NON-NLS-1$
			}
		}
		if (RestUtils.isParameterSet(params.channelId)) {
			asJSON.put("channelItemId", params.channelId.getUuidValue()); //$NON-NLS-1$
		}

		IJobSchedulerRestService scheduleSvc = (IJobSchedulerRestService) getService(IJobSchedulerRestService.class);
		IJobSchedulerRestService.PostJobScheduleParameter jobParams = new IJobSchedulerRestService.PostJobScheduleParameter();
		jobParams.isNewItem = true;
		jobParams.projectArea = projectArea.getItemId();
		jobParams.scheduleParam = new IJobSchedulerRestService.ScheduleParameter();
		// Activation, expiry and run time are all the same instant, which matches a single run of
		// a ONETIME schedule.
		jobParams.scheduleParam.activationDate = params.scheduleOn;
		jobParams.scheduleParam.expiryDate = params.scheduleOn;
		jobParams.scheduleParam.time = params.scheduleOn;
		jobParams.scheduleParam.type = ScheduleType.ONETIME_LITERAL;
		jobParams.jobParam = new IJobSchedulerRestService.JobParameter();
		jobParams.jobParam.jobItemId = ter.getItemId();
		jobParams.jobParam.jobType = ITestcaseExecutionRecord.ITEM_TYPE.getName();
		jobParams.jobParam.operation = "execute"; //$NON-NLS-1$
		jobParams.jobParam.customData = asJSON.toString();
		jobParams.name = ter.getName();

		return scheduleSvc.postJobScheduler(jobParams);
	}

	/**
	 * Copies each given execution record into the target plan, phase and, optionally, test case.
	 * It returns how many copies were saved. Items whose save ultimately fails are not counted and
	 * raise no error.
	 */
	@Override
	public int postCopyTER(ParamsTERCopy params) throws TeamRepositoryException {
		// At least one source record id is required. The method throws rather than returning 0 for
		// an empty request.
		if (!RestUtils.isParameterSet(params.ewiItemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1")); //$NON-NLS-1$
		}

		List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
		for (UUID itemId : params.ewiItemIds) {
			terHandleList.add(ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(itemId, null));
		}

		class Count {
			public int i;
		}
		final Count count = new Count();
		count.i = 0;

		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
		final ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final IExecutionCopyUtilService copyUtilService = (IExecutionCopyUtilService) getService(IExecutionCopyUtilService.class);

		final IProjectAreaHandle projectArea = (IProjectAreaHandle) copyUtilService.getItemHandleFromParameter(
				params.projectArea, IProjectArea.ITEM_TYPE);

		final IVersionedTestPlanHandle vPlanHandle = (IVersionedTestPlanHandle) copyUtilService
				.getItemHandleFromParameter(params.vTestPlan, IVersionedTestPlan.ITEM_TYPE);

		final ITestPhaseHandle phaseHandle = (ITestPhaseHandle) copyUtilService.getItemHandleFromParameter(
				params.testPhase, ITestPhase.ITEM_TYPE);

		final IVersionedTestCaseHandle vCaseHandle = (IVersionedTestCaseHandle) copyUtilService
				.getItemHandleFromParameter(params.vTestCase, IVersionedTestCase.ITEM_TYPE);

		// Validates the target plan, phase and test case together before any record is copied. A
		// failure here aborts the whole copy, so no item is processed.
		copyUtilService.checkTestPhaseAndTestCaseInTestPlan(vPlanHandle, phaseHandle, vCaseHandle, projectArea);

		ItemVisitor terVisitor = new ItemVisitor() {

			@Override
			public void processItem(IItem item) throws TeamRepositoryException {
				ITestcaseExecutionRecord oldTER = (ITestcaseExecutionRecord) item;

				IPermissionService permSvc = (IPermissionService) TestcaseExecutionRecordRestService.this
						.getService(IPermissionService.class);
				// Create permission is checked against each source record's own process area. A
				// denial throws and stops processing of the remaining items.
				permSvc.assertPermissionProcessAreaHandle(oldTER.getProcessArea(), "com.ibm.rqm.execution.ewi.save", //$NON-NLS-1$
						"create"); //$NON-NLS-1$

				boolean done = false;
				ITestcaseExecutionRecord ter = copyUtilService.duplicateTER(oldTER, projectArea);
				String name;

				// If a target test case is given, the copy is moved to it and renamed from it.
				// Otherwise the copy keeps the source's test case and name.
				if (vCaseHandle != null) {
					ter.setTestCase(vCaseHandle);
					name = copyUtilService.getTERNameByTestcase(vCaseHandle, oldTER);
				} else {
					ter.setTestCase(oldTER.getTestCase());
					name = oldTER.getName();
				}

				// The name is made unique in the project area before saving. This matters because
				// the copy would otherwise carry the source or test-case-derived name unchanged.
				name = terSvc.nameUniquenessConstraint(projectArea, ter, name, true);
				ter.setName(name);
				ter.setTestPlan(vPlanHandle);
				ter.setPhase(phaseHandle);
				// Retry loop for saving the copy. StaleDataException and
				// BucketLockCollisionException share one counter, so at most 10 failed attempts in
				// total are made before giving up. DuplicateResourceException ends the loop at
				// once. On every path that gives up, the copy is skipped without raising, and the
				// method goes on with the next item.
				int exceptionCount = 0;
				do {
					try {
						postTER(ter, phaseHandle, projectArea, lockSvc, terSvc);
						count.i++;
						done = true;
					} catch (StaleDataException sde) {
						if (++exceptionCount < 10) {
							continue;
						} else {
							break;
						}
					} catch (DuplicateResourceException dre) {
						break;
					} catch (BucketLockCollisionException ble) {
						// After a lock collision, a matching record for the same test case, plan,
						// phase and configuration is looked up. If one exists and is a different
						// item, retrying would only collide again, so the loop stops. Otherwise
						// the save is tried again.
						if (++exceptionCount < 10) {
							ITestcaseExecutionRecord existingEWI = terSvc
									.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(ter.getTestCase(),
											ter.getTestPlan(), phaseHandle, ter.getConfiguration(), false, projectArea);
							if (existingEWI != null && !existingEWI.sameItemId(ter)) {
								break;
							}
						} else {
							break;
						}
					}
				} while (done == false);
			}
		};

		terVisitor.fetchAndProcess(terHandleList.toArray(new IItemHandle[terHandleList.size()]), rSvc);

		return count.i;
	}

	@Override
	public void linkAdded(IReference source) throws TeamRepositoryException {
	}

	@Override
	public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported"); //$NON-NLS-1$

	}
}
