/*
 * Fills in the script step count of manual versioned execution scripts and pushes it to related
 * scripts and test cases. The overridden hooks plug into the migration framework.
 * collectInitializationQueries supplies the queries that select candidates, createArtifactHandle
 * turns ids into versioned script handles, and isItemMigrated treats a non-zero step count as
 * done. updateFields runs migrateArtifact and hands the related items it changed back through the
 * caller's list, and saveArtifact persists the script.
 */
package com.ibm.rqm.execution.service.migration.async;

import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.keyword.common.service.IKeywordService;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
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
import com.ibm.rqm.process.migration.framework.AbstractArtifactMigrator;
import com.ibm.rqm.process.migration.framework.ArtifactMigratorUtil;
import com.ibm.rqm.process.migration.framework.MigrationInitializationQuery;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScriptStepCountMigratorForScripts extends AbstractArtifactMigrator {

    /**
     * Holds the handles of other scripts and test cases that the step count synchronizer changed,
     * so the caller can report them as migrated too; the no-argument form is the empty result used
     * for skipped scripts.
     */
    public static final class AdditionalItemsMigrated {

        public final List<IVersionedExecutionScriptHandle> updatedScripts;

        public final List<IVersionedTestCaseHandle> updatedTestcases;

        public AdditionalItemsMigrated() {
            updatedScripts = new ArrayList<IVersionedExecutionScriptHandle>();
            updatedTestcases = new ArrayList<IVersionedTestCaseHandle>();
        }

        /**
         * Keeps the given list references as they are rather than copying them.
         */
        public AdditionalItemsMigrated(List<IVersionedExecutionScriptHandle> updatedScripts,
                List<IVersionedTestCaseHandle> updatedTestcases) {
            this.updatedScripts = updatedScripts;
            this.updatedTestcases = updatedTestcases;
        }
    }

    /**
     * Returns an empty result and leaves the step count untouched when the script has
     * keyword-linked elements or is not manual. Otherwise it sets the computed count on vScript
     * without saving it; saveArtifact does that later.
     */
    public AdditionalItemsMigrated migrateArtifact(IVersionedExecutionScript vScript) throws TeamRepositoryException {

        if (scriptHasKeywords(vScript)) {
            return new AdditionalItemsMigrated();
        }

        if (!(vScript.getExecutionScript() instanceof IManualExecutionScriptHandle)) {
            ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.warn("Versioned test script ["
                    + vScript.getItemId().getUuidValue()
                    + "] is not a manual script");
            return new AdditionalItemsMigrated();
        }

        // One counter instance is passed to the synchronizer below, so both use the same counting
        // services.
        ScriptStepCounter stepCounter = new ScriptStepCounter(getService(IRepositoryItemService.class),
                getService(IExecutionElement2Service.class),
                getService(IManualExecutionScriptStepLookupService.class));

        @SuppressWarnings("deprecation")
        int stepcount = stepCounter.calculateStepCount((IManualExecutionScript) getService(IRepositoryItemService.class).fetchItem(
                vScript.getExecutionScript(),
                IRepositoryItemService.COMPLETE));

        vScript.setScriptStepCount(stepcount);

        ScriptStepCountSynchronizer synchronizer = new ScriptStepCountSynchronizer(stepCounter,
                getService(IRepositoryItemService.class), getService(ITestCaseService.class),
                getService(IExecutionScriptService.class), getService(IManualExecutionScriptService.class),
                getService(IKeywordService.class), getService(IQueryService.class));

        // Propagates the new count to artifacts related to vScript in its process area; the
        // synchronizer records what it changed, and the getters read that back below.
        synchronizer.synchronizeStepCountOnRelatedArtifacts(vScript, vScript.getProcessArea());

        return new AdditionalItemsMigrated(synchronizer.getUpdatedScripts(), synchronizer.getUpdatedTestCases());
    }

    /**
     * Returns true if any execution element linked to this versioned script has a non-null
     * keyword. One row is enough to decide, so the query asks for a single page of size one, and
     * handleRow runs only when a row matches. For example, a script with five elements, one of
     * them with a keyword, yields a row and true; a script with no keyword links yields no row and
     * false.
     */
    private boolean scriptHasKeywords(IVersionedExecutionScript vScript) throws TeamRepositoryException {
        // AtomicBoolean gives the anonymous collector a flag it can set, because locals captured
        // by an inner class must stay final.
        final AtomicBoolean hasKeywords = new AtomicBoolean(false);

        QueryDataHelper<BaseExecutionElement2QueryModel.ExecutionElement2QueryModel> helper = new QueryDataHelper<BaseExecutionElement2QueryModel.ExecutionElement2QueryModel>(
                getService(IQueryService.class),
                BaseExecutionElement2QueryModel.ExecutionElement2QueryModel.ROOT);
        helper.setProcessSinglePage(true);
        helper.setPageSize(1);
        helper.query().distinct();

        helper._and(helper.model().keyword()._isNull()._not());
        helper._and(helper.model().vExecutionScript().itemId()._eq(helper.query().newUUIDArg()));

        // Fills the single UUID argument of the item id predicate with this script's id.
        helper.addParameter(vScript.getItemId());

        helper.executeDataQuery(helper.model().vExecutionScript().itemId(), new QueryDataHelper.DataQueryCollector() {

            public void handleRow(IDataRow row) {
                // we have a row, that means that there are associations between the step and keywords
                hasKeywords.set(true);
            }
        });

        return hasKeywords.get();
    }

    @Override
    protected boolean isItemMigrated(IItem itemToMigrate) {
        // Zero is the unset default, so only a non-zero count marks the item as done; the cast
        // expects every candidate to be a versionable item.
        if (((IVersionableItem) itemToMigrate).getScriptStepCount() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void updateFields(IItem artifact, List<IItemHandle> additionalItemsMigrated)
            throws TeamRepositoryException {
        // Items of any other type are left untouched here, and saveArtifact returns them unsaved.
        if (!(artifact instanceof IVersionedExecutionScript)) {
            return;
        }

        IVersionedExecutionScript vScript = (IVersionedExecutionScript) artifact;
        AdditionalItemsMigrated additionalUpdatedItems = migrateArtifact(vScript);
        // Script handles are appended before test case handles to the caller's list.
        additionalItemsMigrated.addAll(additionalUpdatedItems.updatedScripts);
        additionalItemsMigrated.addAll(additionalUpdatedItems.updatedTestcases);
    }

    @Override
    public IItem saveArtifact(IItem artifact) throws TeamRepositoryException {
        if (!(artifact instanceof IVersionedExecutionScript)) {
            return artifact;
        }

        // Persists the step count that updateFields set on the script.
        return getService(IExecutionScriptService.class).saveExecutionScript(
                (IVersionedExecutionScript) artifact);
    }

    /**
     * Adds two candidate queries. The first selects versioned scripts whose script has the manual
     * script type and is not purged, paired with that script's creation date. The second selects
     * non-purged versioned test cases, paired with their test case's creation date.
     */
    @Override
    public void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries) {
        // Get all manual versioned execution scripts.
        initializationQueries.add(new MigrationInitializationQuery(
                BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT,
                BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT
                        .executionScript()
                        .scriptType()
                        ._eq("com.ibm.rqm.planning.common.scripttype.manual")
                        ._and(BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT
                                .executionScript()
                                .purged()
                                ._isFalse()),
                BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT
                        .executionScript()
                        .creationDate()));

        initializationQueries.add(new MigrationInitializationQuery(
                BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT,
                BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT
                        .purged()
                        ._isFalse(),
                BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT
                        .testCase()
                        .creationDate()));
    }

    @Override
    public IItemHandle createArtifactHandle(UUID artifactId) {
        // Every id is turned into a versioned execution script handle.
        return IVersionedExecutionScript.ITEM_TYPE.createItemHandle(artifactId, null);
    }
}
