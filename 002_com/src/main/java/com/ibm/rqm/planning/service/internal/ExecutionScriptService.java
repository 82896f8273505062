/*
 * Provides the server-side service for versioned execution scripts (test scripts): repository
 * queries and finders, saving, archiving, searching, draft storage, approval and workflow hooks,
 * and snapshots. A save of a manual script runs saveManualExecutionScriptAndLookup, which calls
 * saveOnlyExecutionScript, which calls saveAuditableScript. The step lookup is then rebuilt
 * against the script state that the save produced. Any other script type goes straight to
 * saveOnlyExecutionScript. The keyword services are held in instance fields that activate fills
 * and deactivate clears, so text search, type lookup and snapshot creation need an active
 * component. The query field maps are static and shared by every instance.
 */
package com.ibm.rqm.planning.service.internal;

import com.ibm.rqm.common.StateHandle;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.IDirtyItemInfoService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.IQualityApprovalService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociation;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociationHandle;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.keyword.common.IVersionedKeyword;
import com.ibm.rqm.keyword.common.model.query.BaseKeywordQueryModel;
import com.ibm.rqm.keyword.common.service.IKeywordScriptService;
import com.ibm.rqm.keyword.common.service.IKeywordService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.internal.registry.ExecutionScriptTypeRegistry;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.model.VersionableItem;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.query.BaseExecutionElement2QueryModel;
import com.ibm.rqm.planning.common.model.query.BaseExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestPlanQueryModel;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ICustomAdapterConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.query.ExecutionScriptArtifact;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.planning.service.operations.CreateTestScriptSnapshotOperation;
import com.ibm.rqm.planning.service.operations.SnapshotOperationData;
import com.ibm.rqm.planning.service.purge.VersionedExecutionScriptPurgeHandler;
import com.ibm.rqm.planning.service.restore.VersionedExecutionScriptRestoreHandler;
import com.ibm.rqm.planning.service.utils.LinkUtil;
import com.ibm.rqm.planningdraft.common.IDraftTestScript;
import com.ibm.rqm.planningdraft.common.model.PlanningdraftFactory;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Combines the versioned-script finders with the paged search, category, custom attribute and id
 * generator contracts. Most finders bind query arguments positionally, so each parameter array
 * must list its values in the order the query builder created the arguments.
 */
public class ExecutionScriptService extends TestScriptArtifactCommon
                                    implements IExecutionScriptService, IPagedSearchService, 
                                               ICategorizedService, ICustomAttributeService,
                                               IIdGeneratorService
{
    /**
     * Keyword service fetched in activate and set back to null in deactivate. createTextPredicate,
     * getTypeByIdOrName and the keyword branch of doCreateSnapshot all dereference it, so calling
     * them outside the active lifetime throws NullPointerException.
     */
    private IKeywordService keySvc = null;
    /**
     * Keyword-script service with the same lifetime as keySvc. It is used only by
     * doCreateSnapshot, to save the snapshot copies of keyword channel associations after their
     * versioned keyword has been saved.
     */
    private IKeywordScriptService ksSvc = null;
    /**
     * Maps lower-cased attribute names to query fields on the versioned-script model. It is built
     * once in the static initializer. getQueryFieldMap returns this same instance, so a change
     * made by a caller is seen by every later search.
     */
    private static final HashMap<String, IField> QUERY_FIELD_MAP;
    /**
     * Category field map that the static initializer leaves empty and that nothing in this class
     * fills. getCategoryQueryFieldMap hands out this shared empty instance.
     */
    private static final HashMap<String, IField> CATEGORY_QUERY_FIELD_MAP;

    @Override
    protected void activate()
    {
        super.activate();
        // Builds the snapshot id generator over the revision property of the versioned-script
        // query model, backed by the distributed operation service that getCacheService returns.
        g_snapshotIdGenerator = new IdGenerator(getCacheService(), VersionedExecutionScriptQueryModel.ROOT, "revision");
        keySvc = (IKeywordService)getService(IKeywordService.class);
        ksSvc = (IKeywordScriptService) getService(IKeywordScriptService.class);
    }

    @Override
    protected void deactivate()
    {
        // Release references to services
        keySvc = null;
        ksSvc = null;
        super.deactivate();
    }

    /**
     * Both maps are populated when the class loads, before any instance exists, so
     * getQueryFieldMap never sees a partly built map.
     */
    static
    {
        QUERY_FIELD_MAP = initQueryFieldMap();
        CATEGORY_QUERY_FIELD_MAP = new HashMap<String, IField>();
    }
    
    /**
     * Each key is the model attribute name lower-cased with Locale.ROOT, so lookups do not depend
     * on the server locale. For example, the ExecutionScript name attribute maps to
     * executionScript().name(), while the team area key maps to the process area name. Callers
     * must lower-case their column names the same way before looking them up.
     */
    private static HashMap<String, IField> initQueryFieldMap()
    {
        HashMap<String, IField> queryFields = new HashMap<String, IField>();
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel model = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
        queryFields.put(PlanningPackage.eINSTANCE.getExecutionScript_Id().getName().toLowerCase(Locale.ROOT), model.executionScript().id());
        queryFields.put(PlanningPackage.eINSTANCE.getTestPlan_TeamArea().getName().toLowerCase(Locale.ROOT), model.processArea().name());
        queryFields.put(PlanningPackage.eINSTANCE.getExecutionScript_Name().getName().toLowerCase(Locale.ROOT), model.executionScript().name());
        queryFields.put(PlanningPackage.eINSTANCE.getExecutionScript_State().getName().toLowerCase(Locale.ROOT), model.executionScript().state());
        queryFields.put(PlanningPackage.eINSTANCE.getExecutionScript_Owner().getName().toLowerCase(Locale.ROOT), model.executionScript().owner().name());
        queryFields.put(PlanningPackage.eINSTANCE.getExecutionScript_Originator().getName().toLowerCase(Locale.ROOT), model.executionScript().originator().name());
        queryFields.put(PlanningPackage.eINSTANCE.getExecutionScript_Locked().getName().toLowerCase(Locale.ROOT), model.executionScript().locked());
        // The script type has no model attribute here, so the literal key "scriptTypeIds" is
        // lower-cased to "scripttypeids" to match the other keys.
        queryFields.put("scriptTypeIds".toLowerCase(Locale.ROOT), model.executionScript().scriptType());
        queryFields.put(RepositoryPackage.eINSTANCE.getItem_Modified().getName().toLowerCase(Locale.ROOT), model.executionScript().modified());
        queryFields.put(RepositoryPackage.eINSTANCE.getItem_ModifiedBy().getName().toLowerCase(Locale.ROOT), model.executionScript().modifiedBy().name());
        // Copied root and copied from are resolved through _target to the referenced versioned
        // script, and then to its execution script's numeric id. Filtering on these keys therefore
        // compares against a script id, not an item UUID.
        queryFields.put(PlanningPackage.eINSTANCE.getVersionableItem_CopiedRoot().getName().toLowerCase(Locale.ROOT), ((BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel)model.copiedRoot()._target(model)).executionScript().id());
        queryFields.put(PlanningPackage.eINSTANCE.getVersionableItem_CopiedFrom().getName().toLowerCase(Locale.ROOT), ((BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel)model.copiedFrom()._target(model)).executionScript().id());

        return queryFields;
    }

    @Override
    public IField getCountField(String countColumn, IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        // Takes the superclass count field as the default and overrides it only for the originator
        // and owner columns. For those two, counting groups by contributor itemId rather than by
        // the display name stored in QUERY_FIELD_MAP, so two contributors with the same name are
        // not merged.
        IField countField = super.getCountField(countColumn, projectArea);
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel model = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
        if (countColumn.toLowerCase(Locale.ROOT).equals(PlanningPackage.eINSTANCE.getExecutionScript_Originator().getName().toLowerCase(Locale.ROOT))){
            countField = model.executionScript().originator().itemId();
        } else if (countColumn.toLowerCase(Locale.ROOT).equals(PlanningPackage.eINSTANCE.getExecutionScript_Owner().getName().toLowerCase(Locale.ROOT))){
            countField = model.executionScript().owner().itemId();
        }
        return countField;
    }
    
    // -------------- QUERY FUNCTIONS ---------------------------------------------------------------------------------------------------------------------
    private static IItemQuery createAllVersionsForExecutionScriptQuery(boolean includeArchived,
            IProjectAreaHandle projectArea)
    {
        // All versions for a versionable, in the given project area:
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;

        // Selects every versioned record of one script in the project area. The item-handle
        // argument is the only positional parameter, and findAllVersions supplies it.
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate predicate = queryModel.executionScript()._eq(query.newItemHandleArg()); // versionable is the one argument to this query
        IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
        query.filter(predicate._and(projectAreaPredicate));
        // A second filter call on the same query adds the archive exclusion built from the same
        // script predicate.
        query.filter(appendExcludePredicate(predicate, includeArchived));
        return query;
    }

    private static IItemQuery createAllExecutionScriptsQuery(boolean includeArchived, IProjectAreaHandle projectArea)
    {
        // All versonable test scripts, in the given project area:
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;

        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // A non-null id selects every record that carries an execution script. The snapshot test
        // below keeps only the live records.
        IPredicate predicate = queryModel.executionScript().id()._isNull()._not();
        IPredicate projectAreaPredicate = queryModel.executionScript().processArea().projectArea()._eq(projectArea);
        query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate)._and(
                queryModel.snapshot()._isFalse()));
        return query;
    }
    
    private static IItemQuery createAllManualExecutionScriptsQuery(boolean includeArchived, IProjectAreaHandle projectArea)
    {
        // All versonable manual test scripts, in the given project area:
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;

        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // Matches the manual script type by its literal id. The project area and snapshot
        // conditions are the same as in createAllExecutionScriptsQuery.
        IPredicate scriptTypePredicate = queryModel.executionScript().scriptType()._eq("com.ibm.rqm.planning.common.scripttype.manual");
        IPredicate projectAreaPredicate = queryModel.executionScript().processArea().projectArea()._eq(projectArea);
        query.filter(appendExcludePredicate(scriptTypePredicate, includeArchived)._and(projectAreaPredicate)._and(
                queryModel.snapshot()._isFalse()));
        return query;
		}

    private static IItemQuery createAllExecutionScriptsQuerySortDesc(boolean includeArchived,
            IProjectAreaHandle projectArea)
    {
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;

        // Reuses the all-scripts query and orders it by the script's modified time, newest first,
        // so findAllExecutionScriptHandlesSortDesc returns the most recently changed scripts
        // first.
        IItemQuery query = createAllExecutionScriptsQuery(includeArchived, projectArea);
        query.orderByDsc(queryModel.executionScript().modified());
        return query;
    }
    
    private static IItemQuery createScriptByVersionQuery(boolean includeArchived, IProjectAreaHandle projectArea)
    {
        // A test script by revision, in the given project area:
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;

        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
        // Declares an item-handle argument and then an integer argument. Callers must pass the
        // script handle followed by the revision number, as findTestScriptVersion and
        // findExecutionScriptVersion do.
        IPredicate predicate = queryModel.executionScript()._eq(query.newItemHandleArg())
                ._and(queryModel.revision()._eq(query.newIntegerArg()));
        query.filter(predicate._and(projectAreaPredicate));
        return query;
    }
    
    private static IItemQuery createExecutionScriptsByType(boolean includeArchived, IProjectAreaHandle projectArea)
    {
        // get by process area + typeId
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;

        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // Binds one string argument, the script type id. Unlike most finders here it has no
        // snapshot condition, so snapshot records of that type are matched as well.
        IPredicate predicate = queryModel.executionScript().scriptType()._eq(query.newStringArg());
        IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
        query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
        return query;
    }
    
    private static IItemQuery createExecutionScriptsByIdQuery_Versioned(boolean includeArchived,
            IProjectAreaHandle projectArea)
    {
        // get a test script by id, in the given project area:
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;

        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);

        IPredicate predicate = queryModel.processArea().projectArea()._eq(projectArea);
        // Binds one integer argument, the script id. Snapshots are always excluded, and archived
        // records are excluded only when includeArchived is false. Because every live record of a
        // script carries the same id, findExecutionScriptWithIdAsVersionable expects at most one
        // match.
        predicate = predicate._and(queryModel.snapshot()._isFalse()._and(
                queryModel.executionScript().id()._eq(query.newIntegerArg())));
        if (!includeArchived)
            predicate = predicate._and(queryModel.archived()._isFalse());
        query.filter(predicate);
        return query;
    }

    private static IItemQuery createExecutionScriptsByItemIdQuery(IProjectAreaHandle projectArea)
    {
        // get by process area + item ID & versionable-itemid (to get a specific version)
        // State here is actually the version
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel2 = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
        IItemQuery query2 = IItemQuery.FACTORY.newInstance(queryModel2);
        IPredicate projectAreaPredicate = queryModel2.executionScript().processArea().projectArea()._eq(projectArea);
        // The first UUID argument is the execution script's item id and the second is that
        // script's state id. Only the versioned record whose script is currently at that state
        // matches.
        IPredicate predicate2 = queryModel2.executionScript().itemId()._eq(query2.newUUIDArg());
        // The item id, the state and the project area together filter the query.
        predicate2 = predicate2._and(queryModel2.executionScript().stateId()._eq(query2.newUUIDArg()));
        query2.filter(predicate2._and(projectAreaPredicate));
        return query2;
    }
    
    private static IItemQuery createExecutionScriptsByItemIdByExecutionScriptQuery(IProjectAreaHandle projectArea)
    {
        // get by process area + item ID & versionable-itemid (to get a specific version)
        // State here is actually the version
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel2 = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
        IItemQuery query2 = IItemQuery.FACTORY.newInstance(queryModel2);
        IPredicate projectAreaPredicate = queryModel2.executionScript().processArea().projectArea()._eq(projectArea);
        // Binds three UUID arguments in this order: the versioned record's own item id, the
        // execution script's item id, and the versionStateId stored on the versioned record. This
        // pins one specific recorded version.
        IPredicate predicate2 = queryModel2.itemId()._eq(query2.newUUIDArg())
                ._and(queryModel2.executionScript().itemId()._eq(query2.newUUIDArg()))
                ._and(queryModel2.versionStateId()._eq(query2.newUUIDArg()));
        query2.filter(predicate2._and(projectAreaPredicate));
        return query2;
    }
    
    private static IItemQuery createExecutionScriptsByExternalIdQuery(boolean includeArchived,
            IProjectAreaHandle projectArea)
    {
        // get by process area & external Id
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
        // Binds one string argument for the script's external id. Snapshots are excluded, so a
        // script and its snapshots do not produce duplicate matches.
        IPredicate predicate = queryModel.executionScript().externalId()._eq(query.newStringArg());
        query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate)._and(
                queryModel.snapshot()._isFalse()));
        return query;
    }
    
    private static IItemQuery createExecutionScriptsByContributorQuery(boolean includeArchived,
            IProjectAreaHandle projectArea)
    {
        // get by process area & contributor
        IItemQuery query;
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;
        query = IItemQuery.FACTORY.newInstance(queryModel);

        IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
        IPredicate predOrig = queryModel.executionScript().originator()._eq(query.newItemHandleArg());
        IPredicate predOwner = queryModel.executionScript().owner()._eq(query.newItemHandleArg());
        // Two item-handle arguments are ORed, so a script matches when the contributor is its
        // originator or its owner. The caller must therefore supply the same contributor twice.
        query.filter(appendExcludePredicate(predOrig._or(predOwner), includeArchived)._and(projectAreaPredicate));
        return query;
    }
    
    private static IItemQuery createExecutionScriptsByModifiedSinceQuery(boolean includeArchived,
            IProjectAreaHandle projectArea)
    {
        // get by process area & modified since a date
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
        // Binds one date-time argument and matches scripts modified at or after it. Snapshots are
        // excluded.
        IPredicate predicate = queryModel.executionScript().modified()._gtOrEq(query.newDateTimeArg());
        query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate)._and(
                queryModel.snapshot()._isFalse()));
        return query;
    }

    private static IItemQuery createTestScriptCurrentStateQuery(boolean includeArchived)
    {
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // Has no project area condition. It matches the non-snapshot versioned record that points
        // at the given script handle, which is the record that tracks the script's current state.
        IPredicate predicate = queryModel.snapshot()._isFalse()._and(
                queryModel.executionScript()._eq(query.newItemHandleArg()));
        query.filter(appendExcludePredicate(predicate, includeArchived));
        return query;
    }
    
    //--------------- FINDERS -------------------------------------------------------------------------------------------------------------------------------
    
    private static IItemQuery createAllKeywordsAssociatedWithScriptQuery(boolean includeArchived,
            IProjectAreaHandle projectArea)
    {
        BaseKeywordQueryModel.KeywordQueryModel queryModel = BaseKeywordQueryModel.KeywordQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // Walks from keywords through their channel-script associations to the versioned script
        // argument. Both the association's archived flag and the keyword's archived flag are
        // compared for equality with includeArchived.
        IPredicate predicate = (queryModel.channelScriptRelation().vScript()._eq(query.newItemHandleArg()))._and(queryModel.channelScriptRelation().archived()._eq(includeArchived));

        IPredicate projectAreaPredicate = queryModel.projectArea()._eq(projectArea);
        query.filter(predicate._and(projectAreaPredicate)._and(queryModel.archived()._eq(includeArchived)));
        return query;
    }
    
    @Override
    public IKeyword[] findAllKeywordsAssociatedWithScript(boolean includeArchived, IProjectAreaHandle projectArea, IVersionedExecutionScriptHandle vScriptH) 
    		throws TeamRepositoryException
    {
        // The versioned script handle is the query's single positional argument.
        Object[] parmValues = new Object[]
        {
            vScriptH
        };
        IItemQueryPage page = getQueryService().queryItems(
                createAllKeywordsAssociatedWithScriptQuery(includeArchived, projectArea), parmValues,
                10);
        List<IItem> results = getAllItemsForPages(page);

        // Returns an empty array rather than null when nothing matches, so callers can iterate
        // over the result without a null check.
        if (results.size() > 0)
        {
            return (IKeyword[]) results.toArray(new IKeyword[results.size()]);
        } else
        {
            return new IKeyword[] { };
        }
    }

    @Override
    public IVersionedExecutionScript findExecutionScriptWithIdAsVersionable(int id, boolean includeArchived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        // The numeric id fills the integer argument created in
        // createExecutionScriptsByIdQuery_Versioned.
        Object[] parmValues = new Object[]
        {
            id
        };
        IItemQueryPage page = getQueryService().queryItems(
                createExecutionScriptsByIdQuery_Versioned(includeArchived, projectArea), parmValues,
                10);
        List<IItem> results = getAllItemsForPages(page);

        // Ids are expected to identify one live script per project area. Two or more matches raise
        // an exception, and zero matches return null.
        if (results.size() > 1)
        {
            throw new TeamRepositoryException("More than one test script found with id " + id);
        } else if (results.size() == 1)
        {
            return (IVersionedExecutionScript) results.get(0);
        } else
        {
            return null;
        }
    }

    public IVersionedExecutionScript[] findAllExecutionScript(boolean archived, IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        Object[] parmValues = new Object[] { };
        // Uses Integer.MAX_VALUE as the page size, so the repository is asked for the whole result
        // set at once.
        IItemQueryPage page = getQueryService().queryItems(createAllExecutionScriptsQuery(archived, projectArea),
                parmValues, Integer.MAX_VALUE);
        List<IItem> results = getAllItemsForPages(page);

        return (IVersionedExecutionScript[]) results.toArray(new IVersionedExecutionScript[results.size()]);
    }
    
    @Override
    public IVersionedExecutionScript[] findAllManualExecutionScript(boolean archived, IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        Object[] parmValues = new Object[] { };
        IItemQueryPage page = getQueryService().queryItems(createAllManualExecutionScriptsQuery(archived, projectArea),
                parmValues, Integer.MAX_VALUE);
        List<IItem> results = getAllItemsForPages(page);

        return (IVersionedExecutionScript[]) results.toArray(new IVersionedExecutionScript[results.size()]);
    }
    
    public IVersionedExecutionScriptHandle[] findAllExecutionScriptHandlesSortDesc(boolean archived, IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        Object[] parmValues = new Object[] { };
        IItemQueryPage page = getQueryService().queryItems(createAllExecutionScriptsQuerySortDesc(archived, projectArea), parmValues, Integer.MAX_VALUE);
        // Collects handles instead of full items, so callers fetch only the states they need. The
        // order is newest modification first, as set by createAllExecutionScriptsQuerySortDesc.
        List<IItemHandle> results = getAllItemHandlesForPages(page);

        return results.toArray(new IVersionedExecutionScriptHandle[results.size()]);
    }
    
    
 // -------------------------------------------------------------------------------------------------------------
	// General convenience method: find all test scripts by project area and
	// externalId
	// -------------------------------------------------------------------------------------------------------------
    @Override
    public IVersionedExecutionScript[] findAllExecutionScriptByExternalId(String id, boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        // The external id string is the query's only argument. Several live scripts may share an
        // external id, so an array is returned.
        Object[] parmValues = new Object[]
        {
            id
        };
        IItemQueryPage page = getQueryService().queryItems(createExecutionScriptsByExternalIdQuery(archived, projectArea),
                parmValues, 10);
        List<IItem> results = getAllItemsForPages(page);

        return (IVersionedExecutionScript[]) results.toArray(new IVersionedExecutionScript[results.size()]);
    }

	// -------------------------------------------------------------------------------------------------------------
	// General convenience method: find test script by itemId and stateId
	// -------------------------------------------------------------------------------------------------------------

    @Override
    public IVersionedExecutionScript findExecutionScriptByItemIdByStateId(String itemId, String stateId, IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
    	  // Both strings are parsed with UUID.valueOf in the order the query declares its
    	  // arguments: the script item id, then the script state id.
    	  Object[] parmValues = new Object[]
    	  			{
    				          UUID.valueOf(itemId),
    				          UUID.valueOf(stateId)
    	  			};
        IItemQueryPage page = getQueryService().queryItems(createExecutionScriptsByItemIdQuery(projectArea), parmValues,
                10);
        List<IItem> results = getAllItemsForPages(page);

        // A match on item id and state id is expected to be unique. Duplicates raise a client
        // message that names the item id, and no match returns null.
        if (results.size() > 1) { throw new TeamRepositoryException(Messages.getClientString(
                "Planning_ExecutionScriptService_1", new Object[]
                {
                    itemId
                })); }
        else if (results.size() == 1) { return (IVersionedExecutionScript) results.get(0); }

        return null;
    }
    
	// -------------------------------------------------------------------------------------------------------------
	// General convenience method: find test script by versionable itemId
	// and ExecutionScript itemId and stateId
	// -------------------------------------------------------------------------------------------------------------

    public IVersionedExecutionScript findVersionedExecutionScriptByItemIdByExecutionScript(String versionableItemId, String scriptItemId, String versionStateId,
            IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
    	  // Three parsed UUIDs follow the argument order of
    	  // createExecutionScriptsByItemIdByExecutionScriptQuery: the versioned record id, the
    	  // script id, and the version state id.
    	  Object[] parmValues = new Object[]
    	  			{
    				          UUID.valueOf(versionableItemId),
    				          UUID.valueOf(scriptItemId),
    				          UUID.valueOf(versionStateId)
    	  			};
        IItemQueryPage page = getQueryService().queryItems(createExecutionScriptsByItemIdByExecutionScriptQuery(projectArea), parmValues,
                512);
        List<IItem> results = getAllItemsForPages(page);

        // Uses the same duplicate rule and message as findExecutionScriptByItemIdByStateId,
        // reporting the versioned record's item id.
        if (results.size() > 1) { throw new TeamRepositoryException(Messages.getClientString(
                "Planning_ExecutionScriptService_1", new Object[]
                {
                		versionableItemId
                })); }
        else if (results.size() == 1) { return (IVersionedExecutionScript) results.get(0); }

        return null;
    }
    
	// -------------------------------------------------------------------------------------------------------------
	// General convenience method: find all test scripts by project area and type
	// -------------------------------------------------------------------------------------------------------------

    public IVersionedExecutionScript[] findAllExecutionScriptByType(String typeId, boolean archived, IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        // The type id is matched exactly. Snapshot records of that type are included, because the
        // underlying query does not exclude them.
        Object[] parmValues = new Object[]
        {
            typeId 
        };
        IItemQueryPage page = getQueryService().queryItems(createExecutionScriptsByType(archived, projectArea),
                parmValues, 1000);
        List<IItem> results = getAllItemsForPages(page);

        return (IVersionedExecutionScript[]) results.toArray(new IVersionedExecutionScript[results.size()]);
    }
	// -------------------------------------------------------------------------------------------------------------
	// General convenience method: findAllExecutionScriptByContributor
	// -------------------------------------------------------------------------------------------------------------
    @Override
    public IVersionedExecutionScript[] findAllExecutionScriptByContributor(IContributorHandle handle, boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        // The contributor's item id is passed twice, once for the originator argument and once for
        // the owner argument, because the query binds them separately.
        Object[] parmValues = new Object[]
        {
            handle.getItemId(), handle.getItemId()
        };
        IItemQueryPage page = getQueryService().queryItems(createExecutionScriptsByContributorQuery(archived, projectArea),
                parmValues, 1000);
        List<IItem> results = getAllItemsForPages(page);

        return (IVersionedExecutionScript[]) results.toArray(new IVersionedExecutionScript[results.size()]);
    }
    
	// -------------------------------------------------------------------------------------------------------------
	// General convenience method: Find all test script handles modified since a date
	// -------------------------------------------------------------------------------------------------------------
	public IVersionedExecutionScriptHandle[] findAllExecutionScriptHandlesByModifiedSince(Date date, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        // The date is converted to a SQL Timestamp at millisecond precision. A null date throws a
        // NullPointerException from getTime before any query runs.
        IItemQueryPage page = getQueryService()
                .queryItems(createExecutionScriptsByModifiedSinceQuery(includeArchived, projectArea),
                        new Object[] { new Timestamp(date.getTime()) }, 1000);
        List<IItemHandle> results = getAllItemHandlesForPages(page);

        return results.toArray(new IVersionedExecutionScriptHandle[results.size()]);
    }

    @Override
    public IVersionedExecutionScript[] findAllVersions(IManualExecutionScriptHandle handle, boolean includeArchived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        // Returns every versioned record of the manual script in the project area. Snapshots are
        // not filtered out here, so both live and snapshot records appear.
        Object[] parmValues = new Object[]
        {
            handle
        };
        IItemQueryPage page = getQueryService().queryItems(createAllVersionsForExecutionScriptQuery(includeArchived, projectArea),
                parmValues, 1000);
        List<IItem> results = getAllItemsForPages(page);

        return (IVersionedExecutionScript[]) results.toArray(new IVersionedExecutionScript[results.size()]);

    }

    @Override
    public IVersionedExecutionScript findTestScriptVersion(IManualExecutionScriptHandle handle, int revision,
            boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        Object[] parmValues = new Object[]
        {
                handle,
                revision
        };
        IItemQueryPage page = getQueryService().queryItems(createScriptByVersionQuery(includeArchived, projectArea),
                parmValues, 1000);
        List<IItem> results = getAllItemsForPages(page);

        // A result is returned only when exactly one record has that revision. Zero matches, or an
        // unexpected duplicate, both yield null instead of an exception.
        if (results.size() == 1)
        {
            return (IVersionedExecutionScript) (results.get(0));
        } else
        {
            return null;
        }
    }

    /**
     * Uses the same revision query as findTestScriptVersion but accepts any execution script
     * handle and asks for a page size of 512. It also yields null unless exactly one record
     * matches.
     */
    public IVersionedExecutionScript findExecutionScriptVersion(IExecutionScriptHandle handle, int revision,
            boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        Object[] parmValues = new Object[]
        {
                handle,
                revision
        };
        IItemQueryPage page = getQueryService().queryItems(createScriptByVersionQuery(includeArchived, projectArea),
                parmValues, 512);
        List<IItem> results = getAllItemsForPages(page);

        if (results.size() == 1)
        {
            return (IVersionedExecutionScript) (results.get(0));
        } else
        {
            return null;
        }
    }

    public RestoreHandler<IVersionedExecutionScript> getRestoreHandler() {
        // The raw cast lets the concrete handler, which is constructed with this service, satisfy
        // the generic handler type.
        return (RestoreHandler) new VersionedExecutionScriptRestoreHandler(this);
    }

    public PurgeHandler<IVersionedExecutionScript> getPurgeHandler() {
        return (PurgeHandler) new VersionedExecutionScriptPurgeHandler(this);
    }

    // -------------------------------------------------------------------------------------------------------------
    // Save a manual script together with its ExecutionElement2s and its step lookup.
    // This saves the old working copy and returns the new, committed copy.
    // The caller should not reference the old working copy instance subsequently
    //    because the caller could, for instance, save it again.
    // -------------------------------------------------------------------------------------------------------------
    public IVersionedExecutionScript fullSaveManualExecutionScript(final IVersionedExecutionScript workingCopy, final List<IExecutionElement2> sortedScriptElement2s)
        throws TeamRepositoryException
    {
        // Runs the whole save in a single transaction: step elements, script and step lookup. A
        // failure partway through leaves none of them committed.
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        IVersionedExecutionScript current = (IVersionedExecutionScript) transactionService
                .runInTransaction(false, new ITransactionRunnable<IVersionedExecutionScript>()
                {
                    @Override
                    public IVersionedExecutionScript run() throws TeamRepositoryException
                    {
                        List<IExecutionElement2Helper> elem2Helpers = new ArrayList<IExecutionElement2Helper>();
                        // A null or empty element list skips element handling, and the script is
                        // saved with an empty step lookup.
                        if (sortedScriptElement2s != null && !sortedScriptElement2s.isEmpty())
                        {
                            // 2. fill in the new / resave the old element2s
                            // 3. update the lookup with the new / resaved element2s
                            IExecutionElement2Service elem2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
                            for (IExecutionElement2 scriptElem2 : sortedScriptElement2s)
                            {
                                // A summary that Util does not accept as a small string is
                                // replaced by Util's trimmed form before the element is saved.
                                if(!Util.isSmallString(scriptElem2.getSummary()) )
                                {
                                	String summary = Util.trimToSmallString(scriptElem2.getSummary());
                                	scriptElem2.setSummary(summary);
                                }
                                // Each element is pointed at the versioned working copy before it
                                // is saved, so the element refers to the script record it belongs
                                // to.
                                scriptElem2.setVExecutionScript(workingCopy);
                                elem2Svc.save(scriptElem2);

                                // An element is listed in the new lookup when the script itself is
                                // being archived, or when neither the script nor the element is
                                // archived and the element is not purged. For example, an archived
                                // step in a live script is saved but dropped from the lookup. When
                                // archive calls this method, every step is kept.
                                if (workingCopy.isArchived() || !(workingCopy.isArchived() || scriptElem2.isArchived() || scriptElem2.isPurged()))
                                {
                                    IExecutionElement2Helper element2Helper = (IExecutionElement2Helper) IExecutionElement2Helper.HELPER_TYPE
                                            .createHelper();
                                    element2Helper.setElement2(scriptElem2);
                                    // Each lookup entry records the element together with its
                                    // state id as resolved after the save, so the lookup points at
                                    // the exact step versions that go with this script version.
                                    element2Helper.setElement2StateIdentifier(CommonUtils.resolveStateId(scriptElem2,(IRepositoryItemService)getService(IRepositoryItemService.class)));
                                    elem2Helpers.add(element2Helper);
                                }
                            }
                        }
                        // The helpers keep the order of sortedScriptElement2s, which becomes the
                        // step order stored in the lookup.
                        return saveManualExecutionScriptAndLookup(workingCopy, elem2Helpers);
                    }
                });
        return current;
    }
    
    @Override
    public IVersionedExecutionScript saveExecutionScript(final IVersionedExecutionScript workingCopy) throws TeamRepositoryException
    {
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        // Like fullSaveManualExecutionScript, the save runs in one transaction, so the script
        // record and the lookup are committed together.
        IVersionedExecutionScript current = (IVersionedExecutionScript) transactionService.runInTransaction(false,
                new ITransactionRunnable<IVersionedExecutionScript>()
                {
                    @Override
                    public IVersionedExecutionScript run() throws TeamRepositoryException
                    {
                        IExecutionScriptHandle scriptH = workingCopy.getExecutionScript();
                        if (scriptH instanceof IManualExecutionScriptHandle)
                        {
                            IManualExecutionScriptHandle manualScriptH = (IManualExecutionScriptHandle) scriptH;
                            List<IExecutionElement2Helper> scriptElem2Helpers = new ArrayList<IExecutionElement2Helper>();
                            // Resolves the state the manual script is currently at. If no state id
                            // can be found, the list stays empty and the script is saved with an
                            // empty lookup.
                            UUID scriptStateId = CommonUtils.resolveStateId(manualScriptH,(IRepositoryItemService)getService(IRepositoryItemService.class));
                            if(scriptStateId !=null)
                            {
	                             // Copies each element and element state from the lookup of the
	                             // current script state into fresh helpers. A plain re-save
	                             // therefore carries the same steps over to the new script state.
	                             IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class))
	                                .findScriptStepLookupByScript_StateId(manualScriptH, scriptStateId);
	                            List<IExecutionElement2Helper> currentElem2Helpers = lookup.getElement2Helpers();
	                            for (IExecutionElement2Helper currElem2 : currentElem2Helpers)
                            	{
	                                IExecutionElement2Helper newelement2Helper = (IExecutionElement2Helper) IExecutionElement2Helper.HELPER_TYPE
	                                .createHelper();
	                                newelement2Helper.setElement2(currElem2.getElement2());
	                                newelement2Helper.setElement2StateIdentifier(currElem2.getElement2StateIdentifier());
	                                scriptElem2Helpers.add(newelement2Helper);
                                }
                            }
        	
                            return saveManualExecutionScriptAndLookup(workingCopy, scriptElem2Helpers);
                        } else
                        {
                            // Non-manual scripts have no step lookup, so only the script and its
                            // versioned record are saved.
                            return saveOnlyExecutionScript(workingCopy);
                        }
                    }
                });
        return current;
    }
    
    // This saves the old working copy and returns the new, committed copy.
    // The caller should not reference the old working copy instance subsequently
    private IVersionedExecutionScript saveManualExecutionScriptAndLookup(final IVersionedExecutionScript workingCopy, final List<IExecutionElement2Helper> sortedScriptElm2Helpers) throws TeamRepositoryException 
    {
        // 4. save the new lookup with the new script guid
        IManualExecutionScriptHandle scriptH = (IManualExecutionScriptHandle) workingCopy.getExecutionScript();
        // A new lookup is created from the pre-save script handle. It is then retargeted below,
        // because saving the script produces a new state that the lookup must reference.
        IManualExecutionScriptStepLookup newlookup = (IManualExecutionScriptStepLookup) ((IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class))
                .createScriptStepLookup(scriptH).getWorkingCopy();
        // 1. save the manual script
        IVersionedExecutionScript current = saveOnlyExecutionScript(workingCopy);
        // After the save, the lookup is pointed at the committed script handle and that script's
        // new state id. This pairs the steps with the script version just written.
        newlookup.setManualExecutionScript((IManualExecutionScriptHandle) current.getExecutionScript());
        newlookup.setScriptStateIdentifier(CommonUtils.resolveStateId(current.getExecutionScript(),(IRepositoryItemService)getService(IRepositoryItemService.class)));
        // A null helper list is allowed and leaves the lookup without steps. Otherwise, the
        // helpers are appended in the order given.
        if (sortedScriptElm2Helpers != null)
        {
        	newlookup.getElement2Helpers().addAll(sortedScriptElm2Helpers);
        }
        ((IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class))
        .saveScriptStepLookup(newlookup);
        return current;
    }

    // -------------------------------------------------------------------------------------------------------------
	// This saves the old workingcopy and returns the new, committed copy
	// Save a versioned script.
	// 1. save
	// 2. TRS events
	// 3. clean the dirty info
	// 4. index
	// -------------------------------------------------------------------------------------------------------------
    private IVersionedExecutionScript saveOnlyExecutionScript(final IVersionedExecutionScript workingCopy) throws TeamRepositoryException
    {
        // Captured before anything is saved, because this flag controls both the rename check and
        // the dirty-info cleanup after the save.
        boolean isNewItem = workingCopy.isNewItem();

        // The script is saved only when the handle carries a full working-copy state. A plain
        // handle leaves the script untouched, and only the versioned record is written.
        IExecutionScript script = (IExecutionScript) workingCopy.getExecutionScript().getFullState();
        if (script != null && script.isWorkingCopy())
        {
            // A script with no process area inherits the versioned record's process area, because
            // saveAuditableScript fetches that area to find the project area.
            if (script.getProcessArea() == null) 
            {
            	script.setProcessArea(workingCopy.getProcessArea());
            }
            script = saveAuditableScript(script);
            // The versioned record is switched to the script returned by the save, so the state id
            // resolved next belongs to the newly committed script.
            workingCopy.setExecutionScript(script);
        }

        // A snapshot keeps the script state it was taken from. A live record is moved to the
        // script's current state id.
        UUID stateId = workingCopy.isSnapshot() ? workingCopy.getVersionStateId() : CommonUtils.resolveStateId(
                workingCopy.getExecutionScript(), (IRepositoryItemService) getService(IRepositoryItemService.class));
        workingCopy.setVersionStateId(stateId);
        IVersionedExecutionScript current = (IVersionedExecutionScript) TransactionUtils
                .saveItem((IRepositoryItemService) getService(IRepositoryItemService.class), workingCopy);
        
        // Only existing scripts with a predecessor state are checked for a rename. If the name
        // differs from the predecessor's name, link comments are rebuilt from the id, the new name
        // and the archived flag. For example, renaming "Login" to "Sign in" rewrites every link
        // comment to show "Sign in".
        if (!isNewItem && 
            script != null && 
            script.hasFullState() &&
            script.getPredecessorState() != null)
        {
        	script = getExecutionScript(workingCopy);

            // Fetches the complete predecessor state so its name can be compared with the name
            // just saved.
            IExecutionScript lastState = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(script.getPredecessorState(), IRepositoryItemService.COMPLETE);

            if (!script.getName().equals(lastState.getName())){
                String newComment = LinkUtil.createLinkComment(script.getId(),script.getName(), current.isArchived());
                updateLinkComments(current, newComment);
            }
        }
		// audit
		if (workingCopy.isNewItem()) {
            ((ITrsEventService) getService(ITrsEventService.class)).createItemCreatedEvent(current,
                    current.getProcessArea());
        } else if (workingCopy.isArchived()) {
            ((ITrsEventService) getService(ITrsEventService.class)).createItemArchivedEvent(current,
                    current.getProcessArea());
        } else {
            ((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(current,
                    current.getProcessArea());
		}
		// clean dirty
		if (!isNewItem) {
            ((IDirtyItemInfoService) getService(IDirtyItemInfoService.class)).deleteDirtyItemInfo(workingCopy.getExecutionScript().getItemId());
        }
        // Snapshots are not indexed. Live records are queued for asynchronous indexing with the
        // final flag false, whereas unarchive indexes synchronously with true.
        if(!workingCopy.isSnapshot())
        {
	        // index
	        IInformationArtifact artifact =
	        	new ExecutionScriptArtifact(workingCopy, (IRepositoryItemService) getService(IRepositoryItemService.class),
	      			(IContentService) getService(IContentService.class), (IQualityApprovalService) getService(IQualityApprovalService.class),
	      			(IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class), false);

	        indexAsync(artifact);
        }
        return current;
    }

    private IExecutionScript saveAuditableScript(final IExecutionScript workingCopy) throws TeamRepositoryException
    {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The complete process area is fetched because both the workflow validation and the name
        // lock need its project area.
        final IProcessArea processArea = (IProcessArea) repositoryItemService.fetchItem(workingCopy.getProcessArea(),
                IRepositoryItemService.COMPLETE);

        // Only new scripts get a fresh id from computeId and have their initial state checked
        // against the test-script workflow of the project area.
        if (workingCopy.isNewItem()) {
            // new test scripts must have a unique ID
            final int id = computeId();
            workingCopy.setId(id);

            //	test the state of the script:
            validateState(workingCopy, processArea.getProjectArea(), (IWorkflowService) getService(IWorkflowService.class), IWorkflowService.WorkflowType.TESTSCRIPT.name());    
        }

        // Detect if the test script being saved is new or renamed, compared with the value in the database
        boolean nameIsSameAsBefore = false;
        // For existing scripts, only the name property of the stored item is fetched, which keeps
        // the comparison cheap. New scripts leave nameIsSameAsBefore false and always take the
        // locked path.
        if (!workingCopy.isNewItem()) {
            IItemHandle handle = workingCopy.getItemType().createItemHandle(workingCopy.getItemId(), null);

            IExecutionScript itemBeforeSave = (IExecutionScript) repositoryItemService
                    .fetchItem(handle, new String[] {IExecutionScript.NAME_PROPERTY });
            nameIsSameAsBefore = itemBeforeSave.getName().equals(workingCopy.getName());
        }

        // An unchanged name needs no uniqueness check, so the script is saved directly without
        // taking a lock.
        if (nameIsSameAsBefore) {
            // The name is unchanged, so no uniqueness check is needed:
            return (IExecutionScript) TransactionUtils.saveItem(repositoryItemService, workingCopy);
        } else {
            // The test script is new or being renamed.
        	// The new name might clash with another script name, so this saving is done inside a lock:
            return (IExecutionScript) ((IBucketLockService) getService(IBucketLockService.class))
                    .runInTransactionS(

                            new ITransactionRunnable<IExecutionScript>()
                            {
                                @Override
                                public IExecutionScript run() throws TeamRepositoryException
                                {
                                     nameUniquenessConstraint(processArea.getProjectArea(), workingCopy, workingCopy.getName(), false);
                                     return (IExecutionScript) TransactionUtils.saveItem(repositoryItemService, workingCopy);
                                }
                            },

                            processArea.getProjectArea(), "ExecutionScript.uniqueName", workingCopy.getName());
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // This archives the old working copy and returns an updated working copy
    // This is a simple save as we don't go through the high level attempts to delete
    // and purge. Keywords have not been modified.
    // -------------------------------------------------------------------------------------------------------------
    
    @Override
    public IVersionedExecutionScript archive(final IVersionedExecutionScript workingCopy) throws TeamRepositoryException
    {
        // Throw an exception if the test script is locked:
        IExecutionScript script = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                .fetchItem(workingCopy.getExecutionScript(), IRepositoryItemService.COMPLETE);
        // Archiving is refused while the script is locked, before any working copy or transaction
        // is created.
        AutoLockUtil.assertItemNotLocked(script,
        		(IRepositoryItemService)getService(IRepositoryItemService.class));

        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);

        // Accepts either an immutable record or a working copy, and works on a working copy from
        // here on.
        IVersionedExecutionScript wCopy = workingCopy.isWorkingCopy() ? workingCopy
                : (IVersionedExecutionScript) workingCopy.getWorkingCopy();
        
        // Passes this service, the working copy and the script approval link type to
        // resolveReviewWorkItem before the archive flags are set.
        resolveReviewWorkItem(this, wCopy, "com.ibm.rqm.process.linktype.executionScriptApproval");

        
        IVersionedExecutionScript current = null;
        // Manual scripts archive their steps together with the script. The lookup is taken from
        // the versioned record's current state, so the steps archived are the steps of that
        // version.
        if (script instanceof  IManualExecutionScriptHandle)
        {
        	final IManualExecutionScript manualscriptWCopy = (IManualExecutionScript) script.getWorkingCopy();

            IManualExecutionScriptStepLookup lookup = (IManualExecutionScriptStepLookup) ((IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class))
                .findScriptStepLookupByScript_StateId(manualscriptWCopy, wCopy.getVersionStateId()).getWorkingCopy();
            final IExecutionElement2Service ee2svr = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
            final List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
            // archive all the old element2s 
           current = (IVersionedExecutionScript) transactionService
            .runInTransaction(false, new ITransactionRunnable<IVersionedExecutionScript>()
            {
                @Override
                public IVersionedExecutionScript run() throws TeamRepositoryException
                {
                    IExecutionElement2 elem2;
                    List<IExecutionElement2> scriptStepElem2s = new ArrayList<IExecutionElement2>();
                    // Each step element is fetched through its helper, turned into a working copy
                    // and flagged archived. They are then saved by fullSaveManualExecutionScript,
                    // which keeps all of them in the new lookup because the script is archived as
                    // well.
                    for (IExecutionElement2Helper element2helper : elem2helpers) {
                        elem2 = ee2svr.getExecutionElement2(element2helper);
                        elem2 = (IExecutionElement2) elem2.getWorkingCopy();
                        elem2.setArchived(true);
                        scriptStepElem2s.add(elem2); 
                    }
                    manualscriptWCopy.setArchived(true);
                    wCopy.setArchived(true);        
                    wCopy.setExecutionScript(manualscriptWCopy);
                    // The inner transaction delegates to fullSaveManualExecutionScript. Through
                    // saveOnlyExecutionScript, the TRS archived event is emitted for an existing
                    // record, so this branch does not emit one itself.
                    return fullSaveManualExecutionScript(wCopy, scriptStepElem2s);
                }
            });
        }
        else{
	        // Scripts other than manual ones only flag and save the versioned record, and they
	        // emit the TRS archived event here directly.
	        wCopy.setArchived(true);        
	        current = (IVersionedExecutionScript) TransactionUtils.saveItem((IRepositoryItemService) getService(IRepositoryItemService.class), wCopy);
	        
	        //	create a TRS archive event.
	        ((ITrsEventService)getService(ITrsEventService.class)).createItemArchivedEvent(workingCopy,
	        		workingCopy.getProcessArea());
        }
        ((IAuditEventService) getService(IAuditEventService.class)).createItemArchivedEvent(current,
                getDisplayName(current));
        // Link comments include the archived flag, so existing links show the script as archived.
        updateLinkCommentsForArchive(current);
        
        
        //	post a public change event for the archived test script
        IChangeEvent changeEvent = IChangeEvent.FACTORY.newInstance(null);
        // The public change event carries the author, the process area, an archive category and
        // the project area and versioned record UUIDs as string extensions, so listeners can tell
        // which script was archived and where.
        changeEvent.setAuthor(getAuthenticatedContributor());
        changeEvent.setProcessArea(workingCopy.getProcessArea());
        changeEvent.setCategory("com.ibm.rqm.planning.script.archive"); //$NON-NLS-1$

        IProcessArea area = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class))
                .fetchItem(workingCopy.getProcessArea(), IRepositoryItemService.COMPLETE);

        changeEvent.setStringExtension("projectAreaItemId", area.getProjectArea().getItemId().getUuidValue()); //$NON-NLS-1$
        changeEvent.setStringExtension("vScriptItemId", workingCopy.getItemId().getUuidValue()); //$NON-NLS-1$
        changeEvent.setContextId(IContext.PUBLIC);
        
        ((IChangeEventService)getService(IChangeEventService.class)).save(changeEvent);

        return current;
    }
    
    private void updateStateID(IExecutionScript script,IVersionedExecutionScript workingCopy)
    		throws TeamRepositoryException
    {
        // Saves an unchanged working copy of the script to force a new script state. The versioned
        // record is then pointed at that state through its state id.
        final IExecutionScript workingCopyScript = (IExecutionScript) script.getWorkingCopy();


        // resave the script and point the versioned script at its new state
        workingCopy.setExecutionScript(workingCopyScript);
        TransactionUtils.saveItem((IRepositoryItemService) getService(IRepositoryItemService.class),
                workingCopyScript);
         // The state id is resolved from the working-copy handle that the versioned record now
         // references.
         UUID stateId = CommonUtils.resolveStateId(workingCopy.getExecutionScript(),(IRepositoryItemService) getService(IRepositoryItemService.class));
          
         workingCopy.setVersionStateId(stateId);	
    }
    
    private String getDisplayName(final IVersionedExecutionScriptHandle handle) throws TeamRepositoryException
     {
    	// Uses the state already held in the handle when it exists and fetches the complete item
    	// only when it does not. The same fallback applies to the execution script.
    	IVersionedExecutionScript ves = (IVersionedExecutionScript) handle.getFullState();
		if(ves==null)
		{
			ves = (IVersionedExecutionScript) ((IRepositoryItemService)getService(IRepositoryItemService.class))
        	  		.fetchItem(handle,IRepositoryItemService.COMPLETE);
		} 
		IExecutionScriptHandle es = ves.getExecutionScript();
		IExecutionScript tp = (IExecutionScript) es.getFullState();
		if(tp == null)
		{
			tp = (IExecutionScript) ((IRepositoryItemService)getService(IRepositoryItemService.class))
        	  		.fetchItem(es,IRepositoryItemService.COMPLETE);
		}	
		return tp.getName();
    }
    // -------------------------------------------------------------------------------------------------------------
    // UN-archive
    // This unarchives the working copy and returns the saved copy
    // This is a simple save as we don't go through the high level attempts to delete
    // and purge. Keywords have not been modified.
    // -------------------------------------------------------------------------------------------------------------  
    
    @Override
    public IVersionedExecutionScript unarchive(final IVersionedExecutionScript workingCopy) throws TeamRepositoryException
    {
        // The archived flag is cleared before indexing, so the synchronous index call sees the
        // script as live again.
        workingCopy.setArchived(false);

        IInformationArtifact artifact =
        	new ExecutionScriptArtifact(workingCopy, (IRepositoryItemService) getService(IRepositoryItemService.class),
      			(IContentService) getService(IContentService.class), (IQualityApprovalService) getService(IQualityApprovalService.class),
      			(IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class), true);
        
        index(artifact);
        
        IExecutionScript script = (IExecutionScript) ((IRepositoryItemService)getService(IRepositoryItemService.class))
                .fetchItem(workingCopy.getExecutionScript(),IRepositoryItemService.COMPLETE);

        // Re-saves the script so the restored record refers to a freshly created script state, and
        // only then saves the versioned record.
        updateStateID(script,workingCopy);
          
        IVersionedExecutionScript current = (IVersionedExecutionScript) TransactionUtils.saveItem((IRepositoryItemService) getService(IRepositoryItemService.class),
        			workingCopy);

        // Rebuilds link comments with archived now false, so links stop showing the archived
        // marker.
        updateLinkCommentsForArchive(current);
        

        return current;
    }

    public void updateLinkCommentsForArchive(IVersionedExecutionScript current) throws TeamRepositoryException
	{
	    // The execution script is taken from the handle's state when one is present and fetched in
	    // full otherwise.
	    IExecutionScript plan = (IExecutionScript) current.getExecutionScript().getFullState();
	    if (plan == null){
            plan = (IExecutionScript) ((IRepositoryItemService)getService(IRepositoryItemService.class))
            .fetchItem(current.getExecutionScript(), IRepositoryItemService.COMPLETE);
	    }
	    
        String newComment = LinkUtil.createLinkComment(plan.getId(),plan.getName(), current.isArchived());
        updateLinkComments(current, newComment);
	}
	

    @Override
    public IExecutionScript getExecutionScript(IVersionedExecutionScript vScript) throws TeamRepositoryException {
        // Passing null properties asks fetchItem or fetchState for whatever null means to the
        // repository service. getExecutionScriptByProperty restricts the fetch when properties are
        // given.
        return getExecutionScriptByProperty(vScript, null);
    }

    @Override
    public IExecutionScript getExecutionScriptByProperty(IVersionedExecutionScript vScript, String[] properties) throws TeamRepositoryException {
    	// A script state already held in the handle is returned as is, and the properties argument
    	// is ignored in that case.
    	IExecutionScript script = (IExecutionScript) vScript.getExecutionScript().getFullState();
        if (script == null) {
            // A snapshot must show the script as it was when taken, so a handle is built from the
            // script's item id and the record's versionStateId and that historic state is fetched.
            // A live record fetches the script's current state.
            if (vScript.isSnapshot()) {
                // a snapshot refers to the script state it was taken from
                IAuditableHandle scriptHandle = (IAuditableHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
                        vScript.getExecutionScript().getItemId(), vScript.getVersionStateId());
                script = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchState(scriptHandle, properties);
            } else {
                script = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vScript.getExecutionScript(), properties);
            }
        }
        // The assert is checked only when assertions are enabled. Otherwise a missing script is
        // returned as null.
        assert (script != null);
        return script;
    }

    public IExecutionScript getExecutionScriptByHandle(IVersionedExecutionScriptHandle vScriptHandle)
            throws TeamRepositoryException
    {
        // Fetches the versioned record first, so getExecutionScript can choose between the current
        // and the snapshot state.
        IVersionedExecutionScript vExecutionScript = (IVersionedExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                            .fetchItem(vScriptHandle, null);
        return getExecutionScript(vExecutionScript);
    }
    
    @Override
    public IVersionedExecutionScript findVersionedTestScriptCurrentState(IExecutionScriptHandle handle, boolean includeArchived)
            throws TeamRepositoryException
    {
        Object[] parmValues = new Object[] { handle };
        IItemQueryPage page = getQueryService().queryItems(createTestScriptCurrentStateQuery(includeArchived),
                    parmValues, 1000);
        // Returns the current record only when exactly one non-snapshot record matches. Duplicates
        // and no match both yield null, and invokeTriggers relies on a result being present.
        List<IItem> results = getAllItemsForPages(page);
         if (results.size() == 1) {
                return (IVersionedExecutionScript) results.get(0);
            } 
         return null;
    }

    public HashMap<String, IField> getQueryFieldMap()
    {
        // Returns the shared static map, not a copy.
        return QUERY_FIELD_MAP;
    }

    public HashMap<String, IField> getCategoryQueryFieldMap()
    {
        return CATEGORY_QUERY_FIELD_MAP;
    }
    
    @Override
    public ISingleItemQueryModel getCateogryQueryModel()
    {
        // Categories attach to the execution script, so the category model is the script reached
        // from the versioned root.
        return VersionedExecutionScriptQueryModel.ROOT.executionScript();
    }

    @Override
    public IColumnMappingService.ArtifactType getCategoryArtifactType() 
    {
        return IColumnMappingService.ArtifactType.TESTSCRIPT;
    }

    public IItemQueryModel getQueryModel() 
    {
        // Searches run against versioned records, while getISingleItemQueryModel below returns the
        // plain execution script model.
        return VersionedExecutionScriptQueryModel.ROOT;
    }

    @Override
    public final ISingleItemQueryModel getISingleItemQueryModel() 
    {
        return BaseExecutionScriptQueryModel.ExecutionScriptQueryModel.ROOT;
    }
    
    @Override
    public IDistributedOperationService getCacheService() {
        return (IDistributedOperationService) getService(IDistributedOperationService.class);
    }
    
    @Override
    public ItemScope getItemScope() {
        return ItemScope.TEST_SCRIPT_LITERAL;
    }
    
    /**
     * Return the state extension model object for the given type of custom attribute.
     */
    @Override
    public IStateExtensions getStateExtensionsQueryModel(CustomAttributeType type) {
        
        // Custom attribute type values 0 through 3 select the string, medium string, integer and
        // timestamp extensions. Any other value falls through and yields null.
        switch (type.getValue()) {
        case 0:
            return VersionedExecutionScriptQueryModel.ROOT.executionScript().stringExtensions();
            
            
        case 1:
            return VersionedExecutionScriptQueryModel.ROOT.executionScript().mediumStringExtensions();
            
        case 2:
            return VersionedExecutionScriptQueryModel.ROOT.executionScript().intExtensions();
            
        case 3:
            return VersionedExecutionScriptQueryModel.ROOT.executionScript().timestampExtensions();
            
        }
        return null;
        
    }
    
    public IPredicate createTextPredicate(IQuery query, List<Object> queryParams, IProjectAreaHandle projectArea,
            IStringInputArg textArg, String textFilter, Integer intVal, Float floatVal, Boolean boolVal) throws TeamRepositoryException
    {
        
        // Every string argument created here must have its value appended to queryParams in the
        // same order, because parameters are bound by position. The text argument itself is
        // supplied by the caller.
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
        
        // Filter by name, tags, etc.
        IPredicate textPredicate = queryModel.executionScript().name()._ignoreCaseLike(textArg, '!');
        
        textPredicate = textPredicate._or(queryModel.executionScript().owner().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.executionScript().owner().userId()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.executionScript().originator().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.executionScript().originator().userId()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.executionScript().modifiedBy().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.executionScript().modifiedBy().userId()._ignoreCaseLike(textArg, '!'));
        
        // When the filter text matches part of a localized workflow state name, the resolved state
        // key is added as an exact state match with its own parameter.
        String stateKey = getStateKeyByLocalizedValuePart(projectArea, (IWorkflowService)getService(IWorkflowService.class), IWorkflowService.WorkflowType.TESTSCRIPT, textFilter);
        if(stateKey != null) {
            textPredicate = textPredicate._or(queryModel.executionScript().state()._eq(query.newStringArg()));
            queryParams.add(stateKey);
     } 
        
        // can filter by legacy name and legacy id of script type
        String scriptTypeNameKey = 
            	keySvc.getScriptTypeKeyByLocalizedValuePart(projectArea, textFilter, true);
        // When the text matches a script type, two exact matches are added: the key resolved with
        // true and the key resolved with false. Each parameter is appended right after its
        // argument is created, which keeps the positional order intact.
        if (scriptTypeNameKey!= null)
        {
            textPredicate = textPredicate._or(queryModel.executionScript().scriptType()._eq(query.newStringArg()));
            queryParams.add(scriptTypeNameKey);
            String scriptTypeIdKey = 
            	keySvc.getScriptTypeKeyByLocalizedValuePart(projectArea, textFilter, false);
            textPredicate = textPredicate._or(queryModel.executionScript().scriptType()._eq(query.newStringArg()));
            queryParams.add(scriptTypeIdKey);
        }

        // Filter by tags:
        IPredicate categoryPredicate = queryModel.executionScript().collections().name()._ignoreCaseLike(textArg, '!');
        categoryPredicate = categoryPredicate._and(queryModel.executionScript().collections().archived()._isFalse());
        categoryPredicate = categoryPredicate._and(queryModel.executionScript().collections().categoryType().archived()._isFalse());
        
        textPredicate = textPredicate._or(categoryPredicate);
        
        // When the filter text was also parsed as an integer, the script id is ORed in as an exact
        // match. For example, text "42" can find script 42 as well as names containing "42".
        if (intVal != null) {
            textPredicate = textPredicate._or(queryModel.executionScript().id()._eq(query.newIntegerArg()));            
            queryParams.add(intVal);
        }    
        
        textPredicate = appendCustomAttributeTextPredicate(query, queryParams, projectArea, textPredicate, textArg, textFilter, intVal, floatVal, boolVal);
        return textPredicate;
    }  
    
    @Override
    public IPredicate getExecutionScriptFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IProjectAreaHandle projectArea, IProcessAreaHandle[] teamAreas, boolean includeArchived,
            boolean isArchived, boolean isPurged, boolean includeSnapshots, int id,
            String name, UUID[] originators, UUID[] owners, String[] categories, String[] stateIds,
            String[] scriptTypes, Long modifiedFrom, Long modifiedTo,           
            String modifiedBy, UUID parentVTestPlan, UUID parentTestCase,
            Boolean includeParentVTestCase, ParamsCustomAttributes customAttrParams, String approval, String[] copiedRoot, String[] copiedFrom, String locked, String reqlLink)
            throws TeamRepositoryException
    {
        // The start time is used only for the debug log entry line below.
        long started = System.currentTimeMillis();
        Log log = getLog();
        if (log.isDebugEnabled())
        {
            log.debug("searchExecutionScripts: entry; time elapsed: "+(System.currentTimeMillis()-started));
        }

        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
        
        // The project area is always the first bound parameter, added to queryParamList right
        // after its argument is created.
        IPredicate searchPredicate = queryModel.processArea().projectArea()._eq(searchQuery.newItemHandleArg());
        queryParamList.add(projectArea);
        
        // ---------------------- Process/Team Areas extraction ----------------------------------
        if (teamAreas != null) {
            // The team area restriction is added only when a predicate is built from the given
            // areas.
            IPredicate teamAreasPredicate = getTeamAreasPredicate(queryModel, searchQuery, teamAreas, queryParamList);
            if (teamAreasPredicate != null) {
                searchPredicate = searchPredicate._and(teamAreasPredicate);
            }
        }
              
    // ---------------------- Exclude predicates ----------------------------------------------
      
    if (!includeSnapshots)
        searchPredicate = searchPredicate._and(queryModel.snapshot()._isFalse());
    
    // note that archived / purge filters are not ANDed together
    if (isPurged)
        searchPredicate = searchPredicate._and(queryModel.purged()._isTrue());
    else if (isArchived) 
        searchPredicate = searchPredicate._and(queryModel.archived()._isTrue())._and(queryModel.purged()._isFalse());
    else if (!includeArchived)
        searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
        
    // ---------------------- Test Script property filters ----------------------------------------------
        
        
        if (name != null)
        {
            // Predicate for starts with / ends with:
            searchPredicate = searchPredicate._and(queryModel.executionScript().name()._ignoreCaseLike(
                    searchQuery.newStringArg(), '!'));
            // The name is escaped with '!' and wrapped in '%' on both sides, so it matches
            // anywhere in the script name, ignoring case.
            queryParamList.add("%" + CommonUtils.escapeSearchText(name, '!') + "%");
        }

	// Empty originator or owner arrays are skipped, so they do not turn into an empty IN list.
	// Each array becomes a bound IN list on contributor item ids.
	if (originators != null && originators.length > 0) {
		IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.executionScript().originator()
				.itemId(), originators, queryParamList, searchQuery);
		searchPredicate = searchPredicate._and(inListPredicate);
	}

	if (owners != null && owners.length > 0) {
		IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.executionScript().owner()
				.itemId(), owners, queryParamList, searchQuery);
		searchPredicate = searchPredicate._and(inListPredicate);
	}

        // Categories are handed to appendCategoryPredicate together with the script and its
        // collections, so the tags are matched on the execution script and not on the versioned
        // record.
        if (categories != null) {
            // Multi valued category predicate on ExecutionScript:
            searchPredicate = appendCategoryPredicate(projectArea, searchPredicate, searchQuery, queryParamList, 
                                                    queryModel.executionScript(), queryModel.executionScript().collections(), 
                                                    IColumnMappingService.ArtifactType.TESTSCRIPT, categories);
        }

	// Unlike the contributor lists, state and type arrays are checked only for null before being
	// bound as IN lists.
	if (stateIds != null) {
		IPredicate inListPredicate = CommonUtils.getBoundInListStringPredicate(queryModel.executionScript().state(),
				stateIds, queryParamList, searchQuery);
		searchPredicate = searchPredicate._and(inListPredicate);
	}

	
	if (scriptTypes != null)
	{
		IPredicate inListPredicate = CommonUtils.getBoundInListStringPredicate(
				queryModel.executionScript().scriptType(), scriptTypes, queryParamList, searchQuery);
		searchPredicate = searchPredicate._and(inListPredicate);
	}
	
            
        // Ids of zero or less mean no id filter.
        if (id > 0) {

            searchPredicate = searchPredicate._and(queryModel.executionScript().id()._eq(searchQuery.newIntegerArg()));
            queryParamList.add(Integer.valueOf(id));
        }

        // The modified range is half-open: from is inclusive and to is exclusive. For example,
        // from 1000 and to 2000 match a record modified at 1000 ms but not one modified at 2000
        // ms.
        if (modifiedFrom != null){
            searchPredicate = searchPredicate._and(queryModel.modified()._gtOrEq(searchQuery.newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedFrom));
        }

        if (modifiedTo != null){
            searchPredicate = searchPredicate._and(queryModel.modified()._lt(searchQuery.newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedTo));
        }

        if (modifiedBy != null){
            searchPredicate = searchPredicate._and(queryModel.modifiedBy().name()._ignoreCaseLike(
                    searchQuery.newStringArg(), '!'));
            // The modifiedBy text is escaped and wrapped like the name filter, and matched against
            // the versioned record's modifier name.
            queryParamList.add("%" + CommonUtils.escapeSearchText(modifiedBy, '!') + "%");
        }

		
		// For "mypendings" in any case, the search is limited to records that the caller has
		// pending approvals on. When there are none, a predicate on a null item id is returned at
		// once in place of the whole predicate built so far, while the parameters already added
		// stay in the list.
		if (approval != null && approval.equalsIgnoreCase("mypendings"))
		{
		    List<IItemHandle> referencedPlans = getMyPendingApprovalLinkedItems(IVersionedExecutionScript.ITEM_TYPE, projectArea);
	        if (referencedPlans.isEmpty()) return queryModel.itemId()._isNull();
	        
	        IPredicate mypendings = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), referencedPlans,
	                queryParamList, searchQuery);
	        searchPredicate = searchPredicate._and(mypendings);
		}

        if (parentTestCase != null){
            
        
            // Use the repository service to get versionable test case details, then get the scripts in the test case:
            IItemHandle tcHandle = ITestCase.ITEM_TYPE.createItemHandle(parentTestCase, null);
            // Reads the parent test case's versioned scripts to build a list of item ids. A test
            // case with no scripts adds no condition.
            IVersionedTestCase tc = (IVersionedTestCase) repoService.fetchItem(tcHandle, null);
            List<IVersionedExecutionScriptHandle> existingScripts = tc.getVScripts();
            
            int size = existingScripts.size();
            if (size > 0){
                
                // Existing scripts detected. include these in the predicate:
                
                UUID[] existingScriptUUIDs = new UUID[size];
                
                for(int x=0;x<size;x++){
                    existingScriptUUIDs[x] = existingScripts.get(x).getItemId();
                }
                
                
                IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), existingScriptUUIDs,
                        queryParamList, searchQuery);
                
                // The test case's scripts are excluded unless includeParentVTestCase is explicitly
                // true. This lets callers offer only scripts that are not yet in the test case.
                if(includeParentVTestCase == null || !includeParentVTestCase.booleanValue()){
                    // Exclude the scripts of the parent test case from the search result
                    inListPredicate = inListPredicate._not();
                }
                searchPredicate = searchPredicate._and(inListPredicate);
                
            }
        }
        if (parentVTestPlan != null){
            
            // Restrict to a given test plan: Use exists on nested test case. Then use the test plan interface for the test scripts:
            
            BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel tpModel = BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT;
                        
            // An exists subquery matches records that appear among the scripts of any test case of
            // the given test plan. The plan's UUID is bound as the next parameter.
            searchPredicate = searchPredicate
                                ._and(queryModel._exists(tpModel, queryModel.itemId(), tpModel.testCases().vScripts().itemId(), tpModel.itemId()._eq(searchQuery.newUUIDArg())));
            
            queryParamList.add(parentVTestPlan);
            
        }
        
        // Look for locked / unlocked scripts. 
        if (locked != null) {
            IBooleanField lockedField = queryModel.executionScript().locked();
            // "locked" in any case selects locked scripts. Any other non-null value selects
            // unlocked ones.
            IPredicate lockedPredicate = locked.equalsIgnoreCase("locked") ? lockedField._isTrue() : lockedField._isFalse();
            searchPredicate = searchPredicate._and(lockedPredicate);
        }
        
        // Look for copied root - if unassigned is passed any test script whose copied root is null should be returned
        if (copiedRoot != null) {
        	// "Unassigned" in any case means a null copied root, and every other entry is parsed
        	// as a UUID. For example, ["Unassigned", A] becomes copiedRoot in (A) or copiedRoot is
        	// null.
        	boolean addNullcopiedRoot = false;
        	List<UUID> copiedRootUUIDs = new ArrayList<UUID>();
        	for (int i=0; i<copiedRoot.length; i++) {
        		if (copiedRoot[i].equalsIgnoreCase("Unassigned")) //$NON-NLS-1$
        			addNullcopiedRoot = true;
        		else
        			copiedRootUUIDs.add(UUID.valueOf(copiedRoot[i]));
        	}
        	IPredicate copiedRootPredicate = null;
        	// The IN list is bound only when at least one UUID was given, so an array holding only
        	// "Unassigned" yields just the null test.
        	if (copiedRootUUIDs.size() > 0) {
        		copiedRootPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.copiedRoot().itemId(), 
        				copiedRootUUIDs.toArray(new UUID[copiedRootUUIDs.size()]),
                        queryParamList, searchQuery);
        	}
        	
        	if (addNullcopiedRoot) {
        		IPredicate nullPredicate = queryModel.copiedRoot()._isNull();
        		copiedRootPredicate = copiedRootPredicate == null ? nullPredicate : copiedRootPredicate._or(nullPredicate);
        	}
        	
        	if (copiedRootPredicate != null)
        		searchPredicate = searchPredicate._and(copiedRootPredicate);
        }
        
        // Look for copied from - if unassigned is passed any ExecutionScript whose copied from is null should be returned
        if (copiedFrom != null) {
        	// Copied from uses the same rules as copied root: "Unassigned" adds a null test, and
        	// the remaining entries form a bound UUID IN list, ORed with it.
        	boolean addNullcopiedFrom = false;
        	List<UUID> copiedFromUUIDs = new ArrayList<UUID>();
        	for (int i=0; i<copiedFrom.length; i++) {
	    		if (copiedFrom[i].equalsIgnoreCase("Unassigned")) //$NON-NLS-1$
	    			addNullcopiedFrom = true;
	    		else
	    			copiedFromUUIDs.add(UUID.valueOf(copiedFrom[i]));
        	}
        	IPredicate copiedFromPredicate = null;
        	if (copiedFromUUIDs.size() > 0) {
        		copiedFromPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.copiedFrom().itemId(), 
	        			copiedFromUUIDs.toArray(new UUID[copiedFromUUIDs.size()]),
	        			queryParamList, searchQuery);
        	}
        	
        	
        	if (addNullcopiedFrom) {
        		IPredicate nullPredicate = queryModel.copiedFrom()._isNull();
        		copiedFromPredicate = copiedFromPredicate == null ? nullPredicate : copiedFromPredicate._or(nullPredicate);
        	}
        	
        	if (copiedFromPredicate != null)
        		searchPredicate = searchPredicate._and(copiedFromPredicate);
        }
        
        if (customAttrParams != null) {
            // Which custom attribute query models do we need?
            customAttrParams.setExtensionQueryModels(queryModel.executionScript().intExtensions(), queryModel.executionScript().mediumStringExtensions(), queryModel.executionScript().stringExtensions(), queryModel.executionScript().timestampExtensions());
            // Append predicates
            searchPredicate = appendCustomAttributePredicate(projectArea, searchPredicate, customAttrParams);
        }

        if (reqlLink != null) {
            // Filter by whether the test steps of the script have requirement links
            BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = 
                BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
            // Checks for a test-step requirement link whose source is a step element that belongs
            // to this versioned record. The value "no" negates the check, and any other value
            // requires such a link.
            IPredicate hasRequirementLinkPredicate = queryModel._exists(linksQueryModel, queryModel.itemId(),
                    ((BaseExecutionElement2QueryModel.ExecutionElement2QueryModel) linksQueryModel.sourceRef().referencedItem()._target(BaseExecutionElement2QueryModel.ExecutionElement2QueryModel.ROOT)).vExecutionScript().itemId(),
                    linksQueryModel.name()._eq("com.ibm.rqm.calmrequirement.linkType.testStep")); //$NON-NLS-1$
            if (reqlLink.equals("no")) //$NON-NLS-1$
            		hasRequirementLinkPredicate = hasRequirementLinkPredicate._not();
            searchPredicate = searchPredicate._and(hasRequirementLinkPredicate);
        }
        return searchPredicate;
    }

    public IItemHandle getNonVersionedItemHandle(IItem item) {
        // Allows us to search to link to the unversioned item
        return ((VersionedExecutionScript)item).getExecutionScript();
    }

    public boolean supportsVersionedItemHandles() {
        return true;
    }

    @Override
    public IVersionedExecutionScript unmarshalDraftItem(IContent draftContent) throws TeamRepositoryException {
        IContentService contentSvc = (IContentService) getService(IContentService.class);

        // The draft content is read completely into memory before it is demarshalled.
        ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
        contentSvc.retrieveContent(draftContent, contentOut);
        byte[] contentData = contentOut.toByteArray();

        Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.MIGRATION_LITERAL);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(contentData);
        try {
            IDraftTestScript draftTestScript = (IDraftTestScript) marshaller.demarshalInputStreamToObject(inputStream);
            IVersionedExecutionScript vScript = draftTestScript.getVersionedExecutionScript();
            // The draft holds the versioned record and its script as separate objects, so the
            // script is attached to the record again before returning.
            vScript.setExecutionScript(draftTestScript.getExecutionScript());
            return vScript;
        } catch (MarshallingException marshallingException) {
            // Marshalling failures are wrapped so callers deal only with TeamRepositoryException.
            // The finally block closes the input stream on both paths.
            throw new TeamRepositoryException(marshallingException);
        } finally {
            StreamUtils.silentClose(inputStream);
        }
    }

    @Override
    public IContent marshalDraftItem(IVersionedExecutionScript vScript, Set<ILink> auditableLinks) throws TeamRepositoryException {
        IDraftTestScript draftScript = PlanningdraftFactory.eINSTANCE.createDraftTestScript();
        // Links are replaced only when a set is passed in. A null set leaves the new draft's link
        // list untouched.
        if (auditableLinks != null){
            draftScript.getAuditableLinks().clear();
            draftScript.getAuditableLinks().addAll(auditableLinks);
        }
        draftScript.setVersionedExecutionScript(vScript);
        // Both the versioned record and its script are stored in the draft, which mirrors what
        // unmarshalDraftItem reads back.
        draftScript.setExecutionScript((IExecutionScript) vScript.getExecutionScript());

        return storeDraftItem(draftScript);
    }
    
    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) item;
        // Approvals attach to the execution script, so the versioned record is resolved to its
        // current script.
        return (IExecutionScript)rSvc.fetchItem(vScript.getExecutionScript(), null);
    }

    public IItem getItem(UUID itemId) throws TeamRepositoryException
    {
        IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(itemId, null);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        return (IVersionedExecutionScript)rSvc.fetchItem(vScriptH, null);
    }

    public String getLinkTypeId()
    {
        // This is the same link type that archive passes to resolveReviewWorkItem.
        return "com.ibm.rqm.process.linktype.executionScriptApproval"; //$NON-NLS-1$
    }

    public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle, IApprovalItem approvalItem)
            throws TeamRepositoryException
    {
        IWorkflowService service = (IWorkflowService) getService(IWorkflowService.class);
        String stateId = ((IExecutionScript)approvalItem).getState();
        // Looks up the script's state in the test-script workflow of the project area. A state the
        // workflow does not know raises an exception carrying the state id.
        StateInfo stateInfo = service.getStateInfo(projectAreaHandle,IWorkflowService.WorkflowType.TESTSCRIPT.name(),stateId);
        if(stateInfo == null) {
            String message = Messages.getClientString("Planning_WorkflowService_3", new Object[] { stateId });//$NON-NLS-1$
            throw new TeamRepositoryException(message);
        }
        return stateInfo;
    }

    public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Fetches the versioned record so the archived flag reflects what is stored, not what a
        // caller may hold.
        IVersionedExecutionScript vScript = (IVersionedExecutionScript)rSvc.fetchItem(itemH, null);
        return vScript.isArchived();
    }
    
    public boolean isVersionable() throws TeamRepositoryException
    {
        return true;
    }
    
    public IItem dummySave(IItem item) throws TeamRepositoryException
    {
        // just saves the script again
        assert !item.isWorkingCopy();
        assert item instanceof IVersionedExecutionScript;
        
        // Saves an unchanged working copy through saveExecutionScript. For a manual script this
        // also copies its current steps to the new script state.
        return saveExecutionScript((IVersionedExecutionScript)item.getWorkingCopy());
    }
    
    public IItem dummySaveWithSignatureRecord(IItem item, String action, String esignComment, String esignInfo, long signed, String gcConfigValue) throws TeamRepositoryException
    {
        assert !item.isWorkingCopy();
        assert item instanceof IVersionedExecutionScript;
        
        // The e-signature record is added to a working copy of the script. The script is then
        // attached to the versioned working copy, so one save commits both.
        IExecutionScript executionScript = (IExecutionScript)getApprovalItem(item);
        executionScript = (IExecutionScript) executionScript.getWorkingCopy();
        executionScript.addESignatureRecord(createESignatureRecord(action, esignComment, esignInfo, signed));
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) item.getWorkingCopy();
        vScript.setExecutionScript(executionScript);
        
        return saveExecutionScript(vScript);
    }
    
    public IVersionedExecutionScript createExecutionScript(IExecutionScript script, String name, String type, IProcessAreaHandle processArea) throws TeamRepositoryException {
        setCreationDate(script);
        script.setName(name);  
        script.setProcessArea(processArea);

        // The type argument may be an id or a name. A resolved type named "Unknown" means the type
        // could not be resolved, and creation stops with a message that includes the requested
        // type.
        SimpleExtensionType resolvedType = getTypeByIdOrName(processArea, type);

        if ("Unknown".equals(resolvedType.getName())) {
            throw new TeamRepositoryException(MessageFormat.format(
                    Messages.getClientString("ExecutionScriptService.0"), type));
        }
        script.setScriptType(resolvedType.getId());

        // The authenticated contributor becomes both originator and owner.
        IContributorHandle contributor = getAuthenticatedContributor();
        script.setOriginator(contributor);
        script.setOwner(contributor);

        // Returns an unsaved new versioned record that wraps the script. The caller must save it,
        // and the script gets its numeric id only then, in saveAuditableScript.
        IVersionedExecutionScript current = (IVersionedExecutionScript) IVersionedExecutionScript.ITEM_TYPE.createItem();
        current.setExecutionScript(script);
        current.setProcessArea(processArea);
        return current;
    }
    
    @Override
    public IVersionedExecutionScript createSnapshot(IVersionedExecutionScript vScript, String name, String description, IProjectAreaHandle projectArea, Hashtable<UUID, IItem> creationMap) throws TeamRepositoryException {
        final IProcessServerService psSvc = (IProcessServerService) getService(IProcessServerService.class);
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // A snapshot passed in is returned as is, so taking a snapshot of a snapshot creates
        // nothing.
        if (vScript.isSnapshot()) {
            return vScript;
        }
        // Builds the snapshot data and then runs the snapshot operation through the project area's
        // server process in the same transaction. Advisors can therefore refuse the operation and
        // roll the whole snapshot back.
        return (IVersionedExecutionScript) runInTransaction(false, new ITransactionRunnable<IVersionedExecutionScript>() {
            @Override
            public IVersionedExecutionScript run() throws TeamRepositoryException {
                SnapshotOperationData<IVersionedExecutionScript> data = doCreateSnapshot(vScript, name, description, projectArea, creationMap);
                IProjectArea projectAreaItem = (IProjectArea) rSvc.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
                IServerProcess serverProcess = psSvc.getServerProcess(projectAreaItem);
                CreateTestScriptSnapshotOperation<IVersionedExecutionScript> snapshotOp = new CreateTestScriptSnapshotOperation<IVersionedExecutionScript>(data, projectAreaItem);
                serverProcess.adviseAndExecute(snapshotOp);
                return (IVersionedExecutionScript) data.getSnapshotItem();
            }
        });
    }

    private SnapshotOperationData<IVersionedExecutionScript> doCreateSnapshot(IVersionedExecutionScript vScript, String name, String description, IProjectAreaHandle projectArea, Hashtable<UUID, IItem> creationMap) throws TeamRepositoryException{
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionScriptHandle auditableHandle = vScript.getExecutionScript();
        SnapshotOperationData<IVersionedExecutionScript> data = new SnapshotOperationData<IVersionedExecutionScript>(vScript, creationMap);
        // When the creation map already holds a snapshot for this record, it is reused. This keeps
        // one snapshot per script when several steps or keywords refer to it.
        IVersionedExecutionScript snapshot = (IVersionedExecutionScript) data.getSnapshot(vScript);
        if (snapshot != null) {
            data.setSnapshotItem(snapshot);
            return data;
        }
        // A script without a resolvable state cannot be pinned, so snapshot creation is refused
        // with an error naming the item type.
        if (CommonUtils.resolveStateId(auditableHandle, rSvc) == null) {
            throw new TeamRepositoryException(Messages.getClientString("Planning_SnapshotMissingStateId", new Object[] { IExecutionScript.ITEM_TYPE.getName()}));
        }
        
        // The snapshot is a new versioned record flagged as a snapshot that shares the live
        // record's script handle. The state it pins is set through setSnapshotDetails.
        snapshot = (IVersionedExecutionScript) IVersionedExecutionScript.ITEM_TYPE.createItem();
        snapshot.setSnapshot(true);
        snapshot.setExecutionScript(auditableHandle);
        snapshot.setProcessArea(projectArea);
        
        // The pair is registered in data before the steps are walked, so lookups made through data
        // during the walk can see this script as already handled.
        data.addItemCreated(vScript, snapshot);
        
        snapshotQualityApproval(vScript, snapshot);
        // Records the script state id, the name and description, and the source record, then
        // assigns the revision number from computeSnapshotId.
        setSnapshotDetails(snapshot, CommonUtils.resolveStateId(auditableHandle, rSvc), name, description, null, vScript);
        //add snapshot id
        ((VersionableItem)snapshot).setRevision(computeSnapshotId());

        IVersionedExecutionScript current = (IVersionedExecutionScript) TransactionUtils
        .saveItem(rSvc, snapshot);
        
        data.setSnapshotItem(current);
        
        IExecutionScript script = (IExecutionScript) rSvc.fetchItem(auditableHandle, IRepositoryItemService.COMPLETE);
        
        // Only manual scripts have steps to carry over. The lookup used is the one for the live
        // record's versionStateId.
        if (script instanceof IManualExecutionScript)
        {
            IManualExecutionScript manual = (IManualExecutionScript) script;
            IManualExecutionScriptStepLookup lookup = 
                ((IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(manual, 
                        vScript.getVersionStateId());
            List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
            IExecutionElement2Service ee2svr = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
            // stepInd counts steps from 1 and appears in link comments. For example, the third
            // step with summary "Login" is labelled "[3] Login".
            int stepInd = 1;
            for (IExecutionElement2Helper elem2helper : elem2helpers) {
                IExecutionElement2 elem2 = ee2svr.getExecutionElement2(elem2helper);

                // Copy the requirement links of the step to the snapshot
                ILinkService linkSvc = (ILinkService) getService(ILinkService.class);
                // Snapshot links are sourced from a handle to the element's current state rather
                // than to the element item, so they belong to that step version.
                StateHandle fakeItemForSnapshot = new StateHandle(elem2.getStateId(), IExecutionElement2.ITEM_TYPE);
    
                // When snapshot links already exist for this step state, none are created again.
                // This avoids duplicates when the same state is snapshotted twice.
                ILink[] existingLinks = (ILink[]) linkSvc.findAuditableLinksByNamesBySource(new String[] { "com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot" },
                        IReferenceFactory.INSTANCE.createReferenceToItem(fakeItemForSnapshot));
                
                // We should not be creating new links when it's already existing.
                if (existingLinks == null || existingLinks.length == 0) {
	                // Each requirement link of the step is copied under the snapshot link type.
	                // The target stays the same, and the new source is the step state, with a
	                // comment built from the script id, the step label, the archived flag and the
	                // snapshot name.
	                ILink[] links = (ILink[]) linkSvc.findAuditableLinksByNamesBySource(new String[] { "com.ibm.rqm.calmrequirement.linkType.testStep" },
	                        IReferenceFactory.INSTANCE.createReferenceToItem(elem2));
	                
	                List<ILink> newLinks = new ArrayList<ILink>();
	                IItemReference source = null;
	                IReference target = null;
	                ILink newLink = null;
	                String snapshotLinkType = null;
	                // create corresponding link for the snapshot
	                for (ILink link : links) {
	                	String sourceComment = LinkUtil.createLinkComment(script.getId(), "[" + stepInd + "] " +elem2.getSummary(), snapshot.isArchived(),
	                                                                  snapshot.getName());
		                source = IReferenceFactory.INSTANCE.createReferenceToItem(fakeItemForSnapshot, sourceComment, elem2.getItemId().getUuidValue());
		                target = link.getTargetRef();
		                snapshotLinkType = "com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot"; 
		                newLink = ILinkFactory.INSTANCE.createLink(snapshotLinkType, source, target);
		                newLinks.add(newLink);
	                }

	                linkSvc.saveAuditableLinks((ILink[])newLinks.toArray(new ILink[newLinks.size()]));
                }
                
                // Steps that call a keyword need a versioned keyword bound to this snapshot. A
                // keyword handle whose item no longer exists is skipped.
                IItemHandle itemH = elem2.getKeyword();
                if (itemH != null) {
                    IKeywordHandle keyH = (IKeywordHandle) IKeyword.ITEM_TYPE.createItemHandle(itemH.getItemId(), null);
                    if (rSvc.itemExists(keyH))
                    {
                        IKeyword keyword = (IKeyword) rSvc.fetchItem(keyH, null);
                        // A keyword without a manual script is skipped. stepInd is increased here
                        // because continue bypasses the increment at the end of the loop.
                        if (keyword.getVManualScript() == null) {
                            stepInd++;
                            continue;
                        }
                        // The keyword's manual and default scripts are snapshotted recursively
                        // unless data already has a snapshot for them. The shared creation map is
                        // passed along, so each script is snapshotted at most once per run.
                        IVersionedExecutionScriptHandle scriptRefSnapshot = (IVersionedExecutionScriptHandle) data.getSnapshot(keyword.getVManualScript());
                        if (scriptRefSnapshot == null && keyword.getVManualScript() != null)
                        {
                            IVersionedExecutionScript scriptRef = (IVersionedExecutionScript) rSvc.fetchItem(keyword.getVManualScript(), IRepositoryItemService.COMPLETE);
                            scriptRefSnapshot = createSnapshot(scriptRef, name, com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("AutoGeneratedSnapshot"), projectArea, data.getCreationMap());   
                        }
                        IVersionedExecutionScriptHandle defaultScriptRefSnapshot = (IVersionedExecutionScriptHandle) data.getSnapshot(keyword.getVDefaultScript());
                        if (defaultScriptRefSnapshot == null && keyword.getVDefaultScript() != null)
                        {
                            IVersionedExecutionScript defaultScriptRef = (IVersionedExecutionScript) rSvc.fetchItem(keyword.getVDefaultScript(), IRepositoryItemService.COMPLETE);
                            defaultScriptRefSnapshot = createSnapshot(defaultScriptRef, name, com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("AutoGeneratedSnapshot"), projectArea, data.getCreationMap());   
                        }
                        List<IKeywordChannelScriptAssociation> snapshotAssociations = new ArrayList<IKeywordChannelScriptAssociation>();
                        // The versioned keyword is found in data, or else as an existing snapshot
                        // of the same keyword state and manual-script snapshot. A new one is built
                        // only when neither exists.
                        IVersionedKeyword versionedKeyword = (IVersionedKeyword) data.getSnapshotItemHandle(keyword);
                        if (versionedKeyword == null)
                        {
                            versionedKeyword = keySvc.findExistingKeywordSnapshot(keyword, CommonUtils.resolveStateId(keyword, rSvc), scriptRefSnapshot.getItemId());
                            if (versionedKeyword == null)
                            {
                                versionedKeyword = (IVersionedKeyword) IVersionedKeyword.ITEM_TYPE.createItem();
                                versionedKeyword.setContextId(IContext.PUBLIC);
                                versionedKeyword.setKeyword(keyword);
                                versionedKeyword.setKeywordStateId(CommonUtils.resolveStateId(keyword, rSvc));
                                versionedKeyword.setScriptRefSnapshotItemId(scriptRefSnapshot.getItemId());
                                if (defaultScriptRefSnapshot != null)
                                {
                                    versionedKeyword.setDefaultScriptRefSnapshotItemId(defaultScriptRefSnapshot.getItemId());
                                }
                                versionedKeyword.getChannelScriptRelation().clear();
                                List<IKeywordChannelScriptAssociationHandle> associationHandles = keyword.getChannelScriptRelation();
                                // Each channel association of the keyword gets its script
                                // snapshotted and a snapshot association copied from its channel,
                                // default and archived flags. These are saved only after the
                                // versioned keyword is saved.
                                for (IKeywordChannelScriptAssociationHandle associationHandle : associationHandles)
                                {                   
                                    IKeywordChannelScriptAssociation association = (IKeywordChannelScriptAssociation) rSvc.fetchItem(associationHandle, null);
                                    IVersionedExecutionScript aScript = (IVersionedExecutionScript) rSvc.fetchItem(association.getVScript(), IRepositoryItemService.COMPLETE);
                                    aScript = createSnapshot(aScript, name, com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("AutoGeneratedSnapshot"), projectArea, data.getCreationMap());
                                    IKeywordChannelScriptAssociation snapshotAssociation = (IKeywordChannelScriptAssociation) IKeywordChannelScriptAssociation.ITEM_TYPE.createItem();
                                    snapshotAssociation.setVScript((IVersionedExecutionScriptHandle) aScript.getItemHandle());
                                    snapshotAssociation.setChannel(association.getChannel());
                                    snapshotAssociation.setKeyword(keyword);                                    
                                    snapshotAssociation.setProjectArea(projectArea);
                                    snapshotAssociation.setDefaultScript(association.isDefaultScript());
                                    snapshotAssociation.setArchived(association.isArchived());
                                    snapshotAssociation.setSnapshot(true);                                    
                                    snapshotAssociations.add(snapshotAssociation);
                                    versionedKeyword.getChannelScriptRelation().add((IKeywordChannelScriptAssociationHandle) snapshotAssociation.getItemHandle());
                                }
                            }
                        }
                        
                        // Check if versionedKeyword is already linked to the version executionscript
                        List<IVersionedExecutionScriptHandle> bindings = versionedKeyword.getScriptSnapshotBindings();
                        boolean found = false;
                        for (IVersionedExecutionScriptHandle handle : bindings) {
                            if (handle.getItemId().equals(current.getItemId())) {
                                found = true;
                                break;
                            }
                        }
                        
                        if (!found) {
                            if (!versionedKeyword.isWorkingCopy()) {
                                versionedKeyword = (IVersionedKeyword) versionedKeyword.getWorkingCopy();
                            }
                            versionedKeyword.getScriptSnapshotBindings().add(current);      
                            versionedKeyword = keySvc.saveVersionedKeyword(versionedKeyword);
                                                    
                            for (IKeywordChannelScriptAssociation association : snapshotAssociations)
                            {
                                // Associations are stamped with the keyword's state id and saved
                                // after the versioned keyword, so they refer to the same keyword
                                // version.
                                association.setKeywordStateId(CommonUtils.resolveStateId(keyword, rSvc));
                                ksSvc.saveKeywordChannelScriptAssociation(association);
                            }
    
                            data.addItemCreated(keyword, versionedKeyword);
                        }
                    }
                }
                
                stepInd++;
            }
        }
        
        ((IAuditEventService) getService(IAuditEventService.class)).createEvent(vScript, com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("History_SnapshotCreated", new Object[] { name, getAuthenticatedContributorId(), getCurrentDateTime() }));
        // Returns the data carrying the saved snapshot, which createSnapshot reads through
        // getSnapshotItem after the advised operation has run.
        return data;
    }

    public String getWorkflowType() 
    {
        return IWorkflowService.WorkflowType.TESTSCRIPT.name();
    }
    
    public IItem invokeTriggers(IItem item, String workflowAction, String targetState) throws TeamRepositoryException {
        IExecutionScript script = (IExecutionScript) item.getWorkingCopy();
        String state = script.getState();
        // A transition to the state the script is already in does nothing and returns null.
        if (state.equals(targetState))
            return null;

        // Finds the current versioned record, including archived ones, and attaches the script
        // working copy to it. If no current record exists, a NullPointerException is thrown.
        final IVersionedExecutionScript versionable = (IVersionedExecutionScript) findVersionedTestScriptCurrentState(script, true).getWorkingCopy();
        versionable.setExecutionScript(script);

        // Save parameters carry the old state, the workflow action and the test-script workflow
        // type, and are flagged as triggered by an operation, so advisors can judge the
        // transition.
        SaveOperationParameters<IVersionedExecutionScript> saveParams = new SaveOperationParameters<IVersionedExecutionScript>();
        saveParams.setItem(versionable);
        saveParams.addAttribute("state", state);
        saveParams.addAttribute("workflowAction", workflowAction);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name());
        saveParams.setOperationTrigger(true);

        IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(script.getProcessArea(),
                IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = processServerService.getServerProcess(processArea);
        try {
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testscript.save", saveParams, processArea) //$NON-NLS-1$
            {
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
                {
                    // Auto-lock is decided from the old and target states before the state is
                    // changed, so a transition into a locking state can lock the script within the
                    // same save.
                    autoLockIfNecessary(processArea, script, script.getState(), targetState, PlanningPackage.eINSTANCE.getExecutionScript_Locked());
                    
                    script.setState(targetState);
                    IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
                    // Required categories are checked after the state change, so the rule applies
                    // to the target state. A failure stops the save.
                    columnMapper.assertRequiredCategoriesAreSet(script, IColumnMappingService.ArtifactType.TESTSCRIPT, processArea.getProjectArea());
                    IVersionedExecutionScript result = saveExecutionScript(versionable);
                    // The saved record replaces the item in the parameters, which is how the
                    // result leaves the anonymous operation.
                    saveParams.setItem(result);
                    return null;
                }
            });
        }
        catch (TeamOperationCanceledException e)
        {
            // When an advisor cancels the operation, null is returned instead of an exception, the
            // same result as a no-op transition.
            return null;
        }

        return saveParams.getItem();
    }
    
    @Override
    public ExecutionScriptType getTypeByIdOrName(IProcessAreaHandle processAreaH, String idOrName) throws TeamRepositoryException {
        return keySvc.getTypeByIdOrName(processAreaH, idOrName);
    }

    public ExecutionScriptType[] getAllScriptTypes(IProcessAreaHandle processAreaH) throws TeamRepositoryException {
        Map<String, SimpleExtensionType> typeMap = ExecutionScriptTypeRegistry.getInstance().getTypes();
        // When the registry has no types, the result falls back to the registry default alone.
        if (typeMap.size() == 0) {
            ExecutionScriptType defaultType = ExecutionScriptTypeRegistry.getInstance().getDefault();
            typeMap = new HashMap<String, SimpleExtensionType>();
            typeMap.put(defaultType.getName(), defaultType);
        }

        ICustomAdapterConfigRestService customAdapterSvc = (ICustomAdapterConfigRestService) getService(ICustomAdapterConfigRestService.class);
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processAreaH, null);
        ICustomAdapterConfigRestService.ParamsGetConfig params = new ICustomAdapterConfigRestService.ParamsGetConfig();
        params.projectArea = processArea.getProjectArea().getItemId();
        ExecutionScriptType[] customScriptTypes = customAdapterSvc.getAllCustomAdapterTypes(params);
        ExecutionScriptType[] registryScriptTypes = typeMap.values().toArray(new ExecutionScriptType[typeMap.values().size()]);
        // The result holds the registry types first and then the project area's custom adapter
        // types. For example, 3 registry types and 2 custom types give an array of 5.
        ExecutionScriptType[] resultScriptTypes = new ExecutionScriptType[typeMap.values().size() + customScriptTypes.length];
        int index = 0;
        for (ExecutionScriptType registryScriptType : registryScriptTypes) {
            resultScriptTypes[index++] = registryScriptType;    
        }
        for (ExecutionScriptType customScriptType : customScriptTypes) {
            resultScriptTypes[index++] = customScriptType;  
        }      
        return resultScriptTypes;
    }
    
    public IVersionedTestCase[] findContainingTestCases(IVersionedExecutionScriptHandle handle, boolean includeSnapshots) throws TeamRepositoryException
    {
        Object[] paramValues = new Object[] { handle.getItemId() };
        // Archived test cases are always excluded, while snapshots are included only on request.
        IItemQuery query = createContainingTestCasesQuery(false, includeSnapshots);
        IItemQueryPage page = getQueryService().queryItems(query, paramValues, 512);
        List<IItem> results = getAllItemsForPages(page);
        return (IVersionedTestCase[]) results.toArray(new IVersionedTestCase[results.size()]);
    }
    
    private static IItemQuery createContainingTestCasesQuery(boolean includeArchived, boolean includeSnapshots)
    {
        BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel queryModel = BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT;
        final IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);

        // Matches test cases whose script list contains the versioned record's item id, bound as a
        // single UUID argument.
        IPredicate predicate = queryModel.vScripts().itemId()._eq(query.newUUIDArg());
        if (!includeSnapshots) {
            predicate = predicate._and(queryModel.snapshot()._isFalse());
        }
        if (!includeArchived) {
            predicate = predicate._and(queryModel.archived()._isFalse());
        }        
        query.filter(predicate);
        return query;
    }

    protected boolean doesAnotherArtifactExistWithThisName(IProjectAreaHandle projectAreaHandle, IItem item,
            String newName) throws TeamRepositoryException {
        
        IExecutionScript itemCase = (IExecutionScript) item;
        // Looks up live scripts with the new name. If any match is the item itself, the result is
        // false at once. Otherwise, true is returned when at least one other script has the name,
        // and false when none does.
        IVersionedExecutionScript[] vExecutionScripts = findAllExecutionScriptWithName(newName, false, projectAreaHandle);
        boolean duplicatedFound = false;
        for (IVersionedExecutionScript vExecutionScript : vExecutionScripts) {
            if (itemCase.getItemId().equals(vExecutionScript.getExecutionScript().getItemId())) {
                return false;
            } else {
                duplicatedFound = true;
            }
        }
        return duplicatedFound;
    }
}
