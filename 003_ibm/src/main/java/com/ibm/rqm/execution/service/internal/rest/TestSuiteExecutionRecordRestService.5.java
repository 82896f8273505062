package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.service.IJobSchedulerService;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.HashMap;
import java.util.Map;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService,
		ExecutionConstants {

	/**
	 * Check the params for TSER fields.
	 */
	private ITestSuiteExecutionRecord doPostTestSuiteExecutionRecordInternal(ITestSuiteExecutionRecord tser,
			ITestSuiteExecutionRecordRestService.ParametersPostTSER params) throws TeamRepositoryException {
		IRepositoryItemService rSvc = getItemService();
		ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);
		AssetConfigurationHandle configurationH = null;
		IVersionedTestPlanHandle vPlanH = null;
		ITestPhaseHandle phaseH = null;
		IVersionedTestSuiteHandle vSuiteH = null;
		// check what has been given
		boolean removePhase = params.removePlan || RestUtils.isUnassignedValue(params.testPhaseItemId, false);

		boolean removeConfig = RestUtils.isUnassignedValue(params.envConfigItemId, false);

		boolean isPlanChanged = false, isPhaseChanged = false, isConfigChanged = false;
		boolean newTSER = params.newTestExecutionSuite;

		if (!newTSER) {
			// change of version plan
			IVersionedTestPlanHandle vCurrentPlanH = tser.getTestPlan();
			if (vCurrentPlanH == null) {
				if (RestUtils.isParameterSet(params.versionedTestPlanItemId)) {
					isPlanChanged = true;
				}
			} else if (params.removePlan) {
				isPlanChanged = true;
			} else if (RestUtils.isParameterSet(params.versionedTestPlanItemId)
					&& !vCurrentPlanH.getItemId().getUuidValue().equals(params.versionedTestPlanItemId.getUuidValue())) {
				isPlanChanged = true;
			}

			// change of phase
			ITestPhaseHandle currentPhaseH = tser.getPhase();
			if (currentPhaseH == null) {
				if (RestUtils.isParameterSet(params.testPhaseItemId)) {
					isPhaseChanged = true;
				}
			} else {
				if (removePhase) {
					isPhaseChanged = true;
				}

				// The stored phase id is compared with testPhaseItemId as given, while the plan
				// comparison above compares two UUID values.
				if (RestUtils.isParameterSet(params.testPhaseItemId)
						&& !currentPhaseH.getItemId().getUuidValue().equals(params.testPhaseItemId)) {
					isPhaseChanged = true;
				}
			}

		} else {
			isPlanChanged = true;
			isPhaseChanged = true;
		}

		// A new record takes its suite from the parameters; an existing record always keeps the
		// suite it has.
		if (newTSER) {
			vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(params.suiteVersionableItemId,
					null);
		} else {
			vSuiteH = tser.getVSuite();
		}

		// When the plan is neither removed nor given, an existing record keeps its current plan so
		// that the duplicate check and the bucket lock key use the full identity.
		if (!params.removePlan && RestUtils.isParameterSet(params.versionedTestPlanItemId)) {
			vPlanH = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(params.versionedTestPlanItemId,
					null);
		} else if (!newTSER && !params.removePlan) {
			vPlanH = tser.getTestPlan();
		}

		// With a configuration parameter, removeConfig leaves configurationH null, and modifyTSER
		// then clears the configuration. Without the parameter, an existing record keeps its
		// configuration.
		if (RestUtils.isParameterSet(params.envConfigItemId)) {
			if (!newTSER) {
				AssetConfigurationHandle currentConfigH = tser.getConfiguration();
				if (currentConfigH != null) {
					if (!currentConfigH.getItemId().getUuidValue().equals(params.envConfigItemId) || removeConfig) {
						isConfigChanged = true;
					}
				} else {
					if (!removeConfig) {
						isConfigChanged = true;
					}
				}
			}

			if (!removeConfig) {
				UUID configurationId = UUID.valueOf(params.envConfigItemId);
				configurationH = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(
						configurationId, null);
			}
		} else if (!newTSER) {
			configurationH = tser.getConfiguration();
		}

		// The same keep-or-replace rule as for the plan applies to the phase.
		if (!removePhase && RestUtils.isParameterSet(params.testPhaseItemId)) {
			phaseH = (ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testPhaseItemId), null);
		} else if (!newTSER && !removePhase) {
			phaseH = tser.getPhase();
		}

		/*
		 * Check for duplicate TSERs.
		 */
		ITestSuiteExecutionRecord existingTSER = null;
		// The duplicate check runs only when one of the identifying fields (plan, phase,
		// configuration) changes or the record is new; otherwise the record keeps the identity it
		// already had. A match on the record itself is not a duplicate.
		if (isPlanChanged || isPhaseChanged || isConfigChanged || newTSER) {
			existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(vSuiteH, vPlanH, phaseH, configurationH, false,
					projectArea);
			if (existingTSER != null && !existingTSER.sameItemId(tser)) {
				throw new DuplicateResourceException(existingTSER);
			}
		}

		boolean done = false;
		int exceptionCount = 0;
		do {
			try {
				tser = modifyTSER(tser, vPlanH, vSuiteH, configurationH, removeConfig, phaseH, removePhase, isPlanChanged,
						isPhaseChanged, isConfigChanged, params);
				done = true;
			} catch (StaleDataException e) {
				// Up to ten failed attempts are allowed, counting StaleDataException and
				// BucketLockCollisionException together; the tenth failure of either kind ends the
				// loop with a TeamRepositoryException.
				if (++exceptionCount >= 10) {
					// stop trying, give up
					throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", e);
				}
				// A new record has no stored state to refetch, so the loop simply retries
				// modifyTSER with the same inputs.
				if (newTSER) {
					continue;
				}
				// The state id is read before the refetch so that a retry only happens when the
				// stored record has really moved on; an unchanged state means the stale data did
				// not come from a concurrent save.
				UUID oldState = CommonUtils.resolveStateId(tser, rSvc);
				tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tser, null);

				if (CommonUtils.resolveStateId(tser, rSvc).equals(oldState)) {
					throw e; // state did not change on refetch, giving up
				}
				// If the caller sent the state it last saw and the stored state now differs, the
				// caller's edit is based on old data, so the conflict is reported instead of
				// overwriting the newer state.
				if ((RestUtils.isParameterSet(params.stateId))
						&& (!params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(rSvc, tser, e);
				}
			} catch (BucketLockCollisionException e) {
				if (++exceptionCount >= 10) {
					// stop trying, give up
					throw new TeamRepositoryException(e.getLocalizedMessage(), e);
				}
				if (!newTSER) {
					tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tser, null);

					if ((RestUtils.isParameterSet(params.stateId))
							&& (!params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(rSvc, tser, null);
					}
				}

				// While the bucket lock was held elsewhere, another request may have saved a
				// record with the same suite, plan, phase and configuration, so the duplicate
				// check is repeated before the next attempt.
				existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(vSuiteH, vPlanH, phaseH, configurationH, false,
						projectArea);
				if (existingTSER != null && !existingTSER.sameItemId(tser)) {
					throw new DuplicateResourceException(existingTSER);
				}
			}
		} while (!done);

		/*
		 * update WIs
		 */
		if (RestUtils.isParameterSet(params.workItemsJsonString)) {
			// For an existing record each work item in the JSON array is saved one by one; a new
			// record gets default work items built from the map, and an empty map creates none.
			if (!newTSER) {
				JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
				JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
				for (JSONObject wiJSON : jObjects) {
					saveWorkItem(tser, wiJSON);
				}
			} else {
				HashMap<String, ITestArtifactCommon.WorkItemData> workItemMap = workItemDataMapFromJSON(params.workItemsJsonString);
				if (workItemMap.size() > 0) {
					createDefaultWorkItems(tser, workItemMap);
				}
			}
		}

		// Only requests that do not come from the web UI record an audit event.
		if (!params.isWebUI) {
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(tser,
					com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
		}

		return tser;
	}

	/*
	 * Does everything but WIs.
	 */
	private ITestSuiteExecutionRecord modifyTSER(ITestSuiteExecutionRecord tser, IVersionedTestPlanHandle vPlanH,
			IVersionedTestSuiteHandle vSuiteH, AssetConfigurationHandle configurationH, boolean removeConfig,
			ITestPhaseHandle phaseH, boolean removePhase, boolean isPlanChanged, boolean isPhaseChanged,
			boolean isConfigChanged, ITestSuiteExecutionRecordRestService.ParametersPostTSER params)
			throws TeamRepositoryException, BucketLockCollisionException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final Map<String, Boolean> erProps = new HashMap<String, Boolean>();

		// Setters are only allowed on a working copy, so the record passed in is left unchanged.
		tser = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
				tser.getProcessArea());

		// Moving the record to another team area needs edit permission on its current process
		// area.
		if (params.updateTeamArea
				&& (RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(tser.getProcessArea().getItemId(),
						processContextHandle.getItemId().getUuidValue())
				|| (!RestUtils.sameUUID(tser.getProcessArea().getItemId(), processContextHandle.getItemId().getUuidValue())
						&& projectArea.getItemId().getUuidValue().equals(params.projectArea)))) {

			((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(
					tser.getProcessArea(), "com.ibm.rqm.execution.tser.save", "edit");
			tser.setProcessArea(processContextHandle);

		}

		if (vPlanH != null) {
			tser.setTestPlan(vPlanH);
		} else if (params.removePlan) {
			tser.setTestPlan(null);
		}

		// A phase is set only after the plan's phases are checked. When the record has no plan,
		// the given phase is silently not set.
		if (removePhase) {
			tser.setPhase(null);
		} else if (phaseH != null) {
			// verify the test phase given - fail if not part of the test plan.
			IVersionedTestPlanHandle planH = tser.getTestPlan();
			if (planH != null) {
				IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(planH, null);
				ITestPhase[] testphases = ((ITestPhaseService) getService(ITestPhaseService.class)).findAllTestPhaseByPlan(
						projectArea, false, vPlan);
				boolean isInTestPlan = false;
				for (ITestPhase testphase : testphases) {
					if (testphase.getItemId().getUuidValue().equals(phaseH.getItemId().getUuidValue())) {
						isInTestPlan = true;
						break;
					}
				}
				if (!isInTestPlan) {
					throw new TeamRepositoryException(com.ibm.rqm.execution.service.internal.Messages.getString("ExecutionCopyUtil_1"));
				} else {
					tser.setPhase(phaseH);
				}
			}
		}

		// Passing null together with removeConfig clears the configuration; with neither, the
		// configuration stays as it is.
		if (configurationH != null || removeConfig) {
			tser.setConfiguration(configurationH);
		}

		// The suite is fetched only for a new record. The default-name branch below reads
		// suite.getName(), which relies on that.
		ITestSuite suite = null;
		if (params.newTestExecutionSuite) {
			tser.setVSuite(vSuiteH);
			IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH, null);

			// Reject supplied test suite if it is archived
			if (vSuite.isArchived()) {
				throw new TeamRepositoryException(Messages.getClientString(
						"TestSuiteExecutionRecordRestService.19", new Object[] { vSuite.getName() }));
			}

			suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), new String[] { ITestSuite.WEIGHT_PROPERTY,
					ITestSuite.ESTIMATE_PROPERTY, ITestSuite.PRIORITY_PROPERTY, ITestSuite.NAME_PROPERTY });
			// Weight, priority and estimate given in the parameters override the suite defaults
			// set here, because those parameter assignments come later.
			if ((params.weight == null)) {
				tser.setWeight(suite.getWeight());
			}
			if ((!RestUtils.isParameterSet(params.executionPriority)) && suite != null) {
				tser.setExecutionPriority(suite.getPriority());
			}
			// An estimate of -2 or below means "not given"; for example -1 is above -2, so it
			// counts as a given value and is stored as is. The same rule applies to timeSpent.
			if ((params.estimate <= -2l) && suite != null) {
				tser.setEstimate(suite.getEstimate());
			}
		}

		if (params.weight != null) {
			tser.setWeight(params.weight);
		}

		if (RestUtils.isParameterSet(params.executionPriority)) {
			tser.setExecutionPriority(params.executionPriority);
		}

		if (params.estimate > -2l) {
			tser.setEstimate(params.estimate);
		}

		if (params.timeSpent > -2l) {
			tser.setTimeSpent(params.timeSpent);
		}

		IContributorHandle owner;
		if (RestUtils.isParameterSet(params.owner)) {
			// try UUID or userid for owner
			IContributorService contributorService = (IContributorService) getService(IContributorService.class);
			// The owner is looked up first as a user id and then as an item id; if neither
			// matches, the owner is left unchanged.
			owner = contributorService.fetchContributorByUserId(params.owner);
			if (owner == null) {
				owner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.owner);
			}

			if (owner != null) {
				tser.setOwner(owner);
			}
		} else if (tser.isNewItem()) {
			owner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
			tser.setOwner(owner);
		}

		if (RestUtils.isParameterSet(params.name)) {
			String name = tser.getName();
			String trimmed = Util.trimToSmallString(params.name);
			// isNameChanged is recorded so that the save can rename this record's job schedulers
			// to match.
			if (params.newTestExecutionSuite || name == null || !name.equals(trimmed)) {
				erProps.put("isNameChanged", true);
				tser.setName(trimmed);
			}
		} else if (params.newTestExecutionSuite) {
			AssetConfigurationHandle confH = tser.getConfiguration();
			// The default name is the suite name, followed by "_" and the configuration name when
			// a configuration is set. For suite "S" with configuration "C" the name is "S_C",
			// trimmed to the small-string limit.
			StringBuilder tserDefaultName = new StringBuilder(suite.getName());
			if (confH != null) {
				tserDefaultName.append("_").append(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
			}
			tser.setName(Util.trimToSmallString(tserDefaultName.toString()));
		}

		if (RestUtils.isParameterSet(params.summary)) {
			tser.setSummary(params.summary);
		}

		// An external id is checked for uniqueness across all configurations, excluding this
		// record's own item id, and only when a record is created.
		if (params.newTestExecutionSuite && RestUtils.isParameterSet(params.externalId)) {
			final UUID itemId = tser.getItemId();
			ArtifactExternalIdConstraint tserExternalIdConstraint = new ArtifactExternalIdConstraint(rSvc,
					(ITransactionService) getService(ITransactionService.class), tser.getItemType()) {
				@Override
				public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
					IExecutionRecord duplicatedTSER = (IExecutionRecord) rSvc.fetchItem(handle,
							IRepositoryItemService.COMPLETE);
					return duplicatedTSER.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
					return ((ITestSuiteExecutionRecordService) TestSuiteExecutionRecordRestService.this.getService(ITestSuiteExecutionRecordService.class))
							.findDuplicateExecutionSuiteWithExternalIdInAllConfigurations(projectArea, itemId,
									params.externalId, false);
				}
			};

			String externalId = tserExternalIdConstraint.assertExternalId(params.externalId);
			tser.setExternalId(externalId);
		}

		// The archived flag is always written from the parameters, so leaving it out sets it to
		// the default value of params.archive.
		tser.setArchived(params.archive);
		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
		IProjectAreaHandle tserProjectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
				tser.getProcessArea());
		// When no categories are sent, required categories are still enforced, except for
		// execution requests.
		if (params.categories != null) {
			columnMapper.replaceCategoriesCollection(tser, IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD,
					tserProjectArea, params.categories, params.sortableCategories);
		} else if (!params.isExecution) {
			columnMapper.assertRequiredCategoriesAreSet(tser,
					IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD, projectArea);
		}

		if ((params.currentResultGroup != null)
				&& ((tser.getCurrentResult(rSvc) == null) || (!(tser.getCurrentResult(rSvc).getItemId()
						.equals(params.currentResultGroup))))) {
			IExecutionResultGroupHandle resultGroupHandle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE
					.createItemHandle(params.currentResultGroup, null);
			tser.setCurrentResult(resultGroupHandle);
		}

		if (params.customAttributesJson != null) {
			processCustomAttributes(tser, params.customAttributesJson);
		}

		final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		final ITestSuiteExecutionRecord currentTSER = tser;

		// With no change to identifying fields there is no duplicate to guard against, so a plain
		// transaction is enough.
		if (!isPlanChanged && !isPhaseChanged && !isConfigChanged && !params.newTestExecutionSuite) {
			try {
				tser = (ITestSuiteExecutionRecord) runInTransaction(false, new ITransactionRunnable<Object>() {
					@Override
					public Object run() throws TeamRepositoryException {
						ITestSuiteExecutionRecord rtn = (ITestSuiteExecutionRecord) tserSvc.save(currentTSER);

						if (erProps.get("isNameChanged") != null) {
							Boolean isNameChanged = erProps.get("isNameChanged");
							if (isNameChanged) {
								// keep the names of the job schedulers of this record in step with it
								IJobSchedulerService jobSvc = (IJobSchedulerService) getService(IJobSchedulerService.class);
								IJobScheduler[] jobSchedulers = jobSvc.findJobSchedulersByJob(projectArea, false,
										rtn.getItemId());
								if (jobSchedulers != null) {
									for (IJobScheduler jobScheduler : jobSchedulers) {
										jobScheduler = (IJobScheduler) jobScheduler.getWorkingCopy();
										jobScheduler.setName(rtn.getName());
										jobSvc.save(jobScheduler);
									}
									return rtn;
								}
							}
						}
						return rtn;
					}
				});
			} catch (TeamOperationCanceledException e) {
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
		} else {
			String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTSER(vSuiteH, vPlanH, configurationH,
					phaseH);
			IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
			// The lock key is built from the same fields the duplicate check uses, so two requests
			// aiming at the same combination run one after the other.
			tser = (ITestSuiteExecutionRecord) lockSvc.runInTransactionS(new ITransactionRunnable<ITestSuiteExecutionRecord>() {

				public ITestSuiteExecutionRecord run() throws TeamRepositoryException {
					ITestSuiteExecutionRecord existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(vSuiteH, vPlanH,
							phaseH, configurationH, false, tserProjectArea);
					if (existingTSER != null && !existingTSER.sameItemId(currentTSER)) {
						throw new DuplicateResourceException(existingTSER);
					}
					return (ITestSuiteExecutionRecord) tserSvc.save(currentTSER);
				}
			}, tserProjectArea, ITestSuiteExecutionRecord.ITEM_TYPE.getName(), bucketLockString);
		}

		return tser;
	}

}
