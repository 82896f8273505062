package com.ibm.rqm.execution.service.migration.async;

import com.ibm.rqm.common.service.IDirtyItemInfoService;
import com.ibm.rqm.common.service.IQualityApprovalService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.keyword.common.service.IKeywordService;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.model.query.BaseExecutionElement2QueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.service.integration.ScriptStepCountSynchronizer;
import com.ibm.rqm.planning.service.integration.ScriptStepCounter;
import com.ibm.rqm.planning.service.internal.query.ExecutionScriptArtifact;
import com.ibm.rqm.planning.service.internal.query.TestCaseArtifact;
import com.ibm.rqm.process.migration.framework.AbstractArtifactMigrator;
import com.ibm.rqm.process.migration.framework.ArtifactMigratorUtil;
import com.ibm.rqm.process.migration.framework.MigrationInitializationQuery;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calculates the script step count of manual test scripts without keywords
 * and synchronizes it on the related test scripts and test cases.
 */
@SuppressWarnings("restriction")
public class ScriptStepCountMigratorForScripts extends AbstractArtifactMigrator {

	private AdditionalItemsMigrated migrateArtifact(IVersionedExecutionScript vScript) throws TeamRepositoryException {
		// Scripts that have keywords are skipped
		if (scriptHasKeywords(vScript)) {
			return new AdditionalItemsMigrated();
		}

		// Only support scripts that are manual test scripts
		if (!(vScript.getExecutionScript() instanceof IManualExecutionScriptHandle)) {
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER
					.warn(new StringBuilder("Versioned test script [").append(vScript.getItemId().getUuidValue())
							.append("] is not a manual script").toString());
			return new AdditionalItemsMigrated();
		}

		ScriptStepCounter stepCounter = new ScriptStepCounter((IRepositoryItemService) this.getService(IRepositoryItemService.class),
																(IExecutionElement2Service) this.getService(IExecutionElement2Service.class), 
																(IManualExecutionScriptStepLookupService) this.getService(IManualExecutionScriptStepLookupService.class), 
																(IKeywordService) this.getService(IKeywordService.class));
		// Get the step count for the script coming in 
		vScript.setScriptStepCount(stepCounter.calculateStepCount(vScript));

		// Save the script artifact
		vScript = (IVersionedExecutionScript) _saveArtifact(vScript);
		
		// Update the step count on the related artifacts
		ScriptStepCountSynchronizer synchronizer = new ScriptStepCountSynchronizer(stepCounter, (IRepositoryItemService) this.getService(IRepositoryItemService.class), 
				(ITestCaseService) this.getService(ITestCaseService.class),
				(IExecutionScriptService) this.getService(IExecutionScriptService.class),
				(IManualExecutionScriptService) this.getService(IManualExecutionScriptService.class),
				(IKeywordService) this.getService(IKeywordService.class),
				(IQueryService) this.getService(IQueryService.class), (IAuditEventService) this.getService(IAuditEventService.class),
				(IDirtyItemInfoService) this.getService(IDirtyItemInfoService.class), true);
		
		synchronizer.synchronizeStepCountOnRelatedArtifacts(vScript, vScript.getProcessArea());
		
		// Return the migrated script
        return new AdditionalItemsMigrated(vScript, synchronizer.getUpdatedScripts(), synchronizer.getUpdatedTestCases());
	}
	
	private boolean scriptHasKeywords(IVersionedExecutionScript vScript) throws TeamRepositoryException {
		final AtomicBoolean hasKeywords = new AtomicBoolean(false);

		QueryDataHelper<BaseExecutionElement2QueryModel.ExecutionElement2QueryModel> helper = new QueryDataHelper<BaseExecutionElement2QueryModel.ExecutionElement2QueryModel>(
				(IQueryService) getService(IQueryService.class), BaseExecutionElement2QueryModel.ExecutionElement2QueryModel.ROOT);
		helper.setProcessSinglePage(true);
		helper.setPageSize(1);
		helper.query().distinct();
		helper._and(helper.model().keyword()._isNull()._not());
		helper._and(helper.model().vExecutionScript().itemId()._eq(helper.query().newUUIDArg()));
		helper.addParameter(vScript.getItemId());

		helper.executeDataQuery(helper.model().vExecutionScript().itemId(), new QueryDataHelper.DataQueryCollector() {
			public void handleRow(IDataRow row) {
				hasKeywords.set(true);
			}
		});
		
		return hasKeywords.get();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rqm.process.migration.framework.AbstractArtifactMigrator#isItemMigrated
	 * (com.ibm.team.repository.common.IItem)
	 */
	protected boolean isItemMigrated(IItem itemToMigrate) {
		if (((IVersionableItem) itemToMigrate).getScriptStepCount() != 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public IItem updateFields(IItem artifact, List<IItemHandle> additionalItemsMigrated) throws TeamRepositoryException {
		if (!(artifact instanceof IVersionedExecutionScript)) {
			return null;
		}
		
		IVersionedExecutionScript vScript = (IVersionedExecutionScript) artifact;
        AdditionalItemsMigrated additionalUpdatedItems = migrateArtifact(vScript);
        additionalItemsMigrated.addAll(additionalUpdatedItems.updatedScripts);
        additionalItemsMigrated.addAll(additionalUpdatedItems.updatedTestcases);
        return additionalUpdatedItems.artifact;
	}
	
	@Override
	public IItem saveArtifact(IItem artifact) throws TeamRepositoryException {
		return artifact;
	}
	
	private IItem _saveArtifact(IItem artifact) throws TeamRepositoryException {
		if (!(artifact instanceof IVersionedExecutionScript)) {
			return artifact;
		}
		
		IVersionedExecutionScript vScript = (IVersionedExecutionScript) artifact;
		IExecutionScriptService scriptService = (IExecutionScriptService) getService(IExecutionScriptService.class);
		vScript = scriptService.saveExecutionScript2(vScript, false);
		generateAuditEvent(vScript);
		
		return vScript;
	}
	
	private void generateAuditEvent(IVersionedExecutionScript vScript) throws TeamRepositoryException {
		IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);

		String auditMessage = CommonUtils.getAutomaticallyUpdatedMessage();
		auditEventService.createEvent(vScript, auditMessage);
	}

	@Override
	public void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries) {
		
		// Manual test scripts that are not purged
		initializationQueries
				.add(new MigrationInitializationQuery(
						BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT, BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT.executionScript()
								.scriptType()._eq("com.ibm.rqm.planning.common.scripttype.manual")
								._and(BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT.executionScript()
										.purged()._isFalse()),
						BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT.executionScript()
								.creationDate()));
		
		// Test cases that are not purged
		initializationQueries.add(new MigrationInitializationQuery(BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT,
				BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT.purged()._isFalse(), BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT.testCase()
						.creationDate()));
	}

	@Override
	public IItemHandle createArtifactHandle(UUID artifactId) {
		return IVersionedExecutionScript.ITEM_TYPE.createItemHandle(artifactId, null);
	}

	@Override
	public IItemHandle createAlternateArtifactHandle(UUID artifactId) {
		return IVersionedTestCase.ITEM_TYPE.createItemHandle(artifactId, null);
	}

	@Override
	public List<IInformationArtifact> createInformationArtifacts(List<IItemHandle> items) {
		List<IInformationArtifact> informationArtifacts = new ArrayList<IInformationArtifact>();
		
		for (IItemHandle item : items) {
			if (item instanceof IVersionedExecutionScriptHandle) {
				informationArtifacts.add(new ExecutionScriptArtifact((IVersionedExecutionScriptHandle) item,
                        (IRepositoryItemService) getService(IRepositoryItemService.class),
                        (IContentService) getService(IContentService.class),
                        (IQualityApprovalService) getService(IQualityApprovalService.class),
                        (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class),
                        (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class),
                        true));
			} 
			if (item instanceof IVersionedTestCaseHandle) {
				informationArtifacts.add(new TestCaseArtifact((IVersionedTestCaseHandle) item,
                        (IRepositoryItemService) getService(IRepositoryItemService.class),
                        (IContentService) getService(IContentService.class),
                        (IQualityApprovalService) getService(IQualityApprovalService.class),
                        (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class),
                        true));
			}
		}

		return informationArtifacts;
	}
	
	private static final class AdditionalItemsMigrated {
		public final IItem artifact;
		public final List<IVersionedExecutionScriptHandle> updatedScripts;
		public final List<IVersionedTestCaseHandle> updatedTestcases;

		/**
		 * Empty constructor for use when more items aren't expected.
		 */
		public AdditionalItemsMigrated() {
			artifact = null;
			updatedScripts = new ArrayList<IVersionedExecutionScriptHandle>();
			updatedTestcases = new ArrayList<IVersionedTestCaseHandle>();
		}

		/**
		 * @param artifact
		 *            the migrated artifact
		 * @param updatedScripts
		 *            the scripts updated along with the artifact
		 * @param updatedTestcases
		 *            the test cases updated along with the artifact
		 */
		public AdditionalItemsMigrated(IItem artifact, List<IVersionedExecutionScriptHandle> updatedScripts,
				List<IVersionedTestCaseHandle> updatedTestcases) {
			this.artifact = artifact;
			this.updatedScripts = updatedScripts;
			this.updatedTestcases = updatedTestcases;
		}
	}
}
