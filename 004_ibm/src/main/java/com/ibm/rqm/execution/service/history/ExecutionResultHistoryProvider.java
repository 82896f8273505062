/*
 * Builds the change history of an execution result. computeChanges takes the superclass diff,
 * fetches the complete old and new states, and appends XML-unescaped section entries. Step results
 * (element results) are handled as referenced items. getAllStatesOfReferenceItemOrderedByRefStates
 * gathers their states and numbers them in the stepMap of the options object from _options.
 * referenceItemAdded and referenceItemRemoved turn one step result into labelled entries or a
 * removal event. resolveItemReference and getValueDisplayName turn handles and raw values into
 * display text.
 */
package com.ibm.rqm.execution.service.history;

import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.rest.Messages;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeEventType;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.integration.service.history.IHistoryProvider;
import com.ibm.rqm.integration.service.history.IHistoryService;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.history.CommonPlanningHistoryProvider;
import com.ibm.rqm.planning.service.history.PlanningHistoryUtils;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EReference;

public class ExecutionResultHistoryProvider extends CommonPlanningHistoryProvider<IExecutionResult> {

    /**
     * Used when a test phase reference cannot be found and when a display value cannot be resolved
     * in getValueDisplayName.
     */
    private static final Logger log = Logger
            .getLogger(ExecutionResultHistoryProvider.class);

    /**
     * Each of these constants is a key suffix; the code prefixes it with "History_" before calling
     * Messages.getClientString, so a renamed constant must match a renamed message key.
     */
    private static final String ACTUAL_RESULT = "actualResult";

    private static final String STEP_RESULT = "stepResult";

    private static final String STEP_RESULT_ADDED = "StepResultAdded";

    private static final String STEP_RESULT_REMOVED = "StepResultRemoved";

    private static final String KEYWORD_STEP_RESULT = "keywordStepResult";

    private static final String KEYWORD_RESULT = "keywordResult";

    private static final String COMMENT = "Comment";

    private static final String COMPARE_EXPECTED = "compareExpected";

    private static final String COMPARE_ACTUAL = "compareActual";

    /**
     * Labels a compare value that starts with "dataentry:" in referenceItemAdded, instead of the
     * expected/actual pair.
     */
    private static final String DATAENTRY = "AssistedDataEntry";

    private static final String CURRENT_FOR_BUILD = "currentForBuild";

    @Override
    protected void activate() {
        // The superclass activation runs first; the puts below then add execution result features
        // to the inherited attributes and references maps, each with a null value.
        super.activate();

        // Attribute keys are EMF features from ExecutionPackage; getValueDisplayName gives special
        // display text for startTime, endTime, the workflow state, the step results update status
        // and currentForBuild, matched by feature name.
        attributes.put(
                ExecutionPackage.eINSTANCE.getExecutionResult_Machine(), null);

        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsAttempted(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsBlocked(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsFailed(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsInconclusive(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsPassed(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsPermFailed(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsDeferred(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsSkipped(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Weight(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_StartTime(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_EndTime(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Name(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ExternalId(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_WorkflowState(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionResult_StepResultsUpdateStatus(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCount(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountAttempted(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountBlocked(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountDeferred(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountFailed(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountInconclusive(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountPassed(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountPermFailed(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ScriptStepCountSkipped(), null);
        attributes.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_CurrentForBuild(), null);

        // StepResults links to the element results that referenceItemAdded and
        // referenceItemRemoved describe, and CustomAttributes is the only reference that
        // supportsReferenceItemComparison accepts.
        references.put(
                ExecutionPackage.eINSTANCE.getExecutionResult_Content(),
                null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionResult_Log(),
                null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_VTestPlan(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Phase(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionResult_Properties(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionResult_State(), null);
        references.put(
                ExecutionPackage.eINSTANCE.getExecutionResult_StepResults(),
                null);
        references.put(
                ExecutionPackage.eINSTANCE.getExecutionResult_TestCase(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionResult_VScript(),
                null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_BuildRecord(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionResult_Datapool(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Owner(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionResult_Attachments(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_CustomAttributes(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Collections(), null);
        references.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_ProjectArea(), null);

    }

    /**
     * A null predecessor marks the first state of the item; the result is the superclass change
     * log with section entries appended to its change entries.
     */
    @Override
    public ChangeLog computeChanges(IExecutionResult predecessor,
            IExecutionResult item, IExecutionResult next)
            throws TeamRepositoryException {

        // 1. let super class doCompare entity attributes and references, return
        // inner dto
        ChangeLog dto = super.computeChanges(predecessor, item, next);

        // The repository service fetches the exact, complete stored states compared below.
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // / 2. add custom diff entries for special section attributes ///

        List<ChangeEntry> entries = new ArrayList<ChangeEntry>();

        // Must be captured before the null predecessor is replaced, because after
        // createPredecessor the predecessor is no longer null.
        boolean isFirstState = (predecessor == null);

        // check if predecessor is not provided
        if (predecessor == null) {
            // An empty execution result with a creation date stands in for the first state, so
            // oldER below is never null.
            predecessor = createPredecessor(item);
        }

        // This value is kept only for the first state; for any later state it is overwritten by
        // the fetch below.
        IExecutionResult oldER = (IExecutionResult) predecessor
                .getFullState();

        // an existing predecessor is fetched in full by its state id
        if (!isFirstState) {
            // Building the handle from both item id and state id pins the historical state of the
            // predecessor rather than its current state.
            IAuditableHandle stateHandle = (IAuditableHandle) IExecutionResult.ITEM_TYPE
                    .createItemHandle(predecessor.getItemId(),
                            predecessor.getStateId());
            oldER = (IExecutionResult) rSvc.fetchState(stateHandle,
                    IRepositoryItemService.COMPLETE);
        }

        // the current state is always fetched in full
        IAuditableHandle stateHandle = (IAuditableHandle) IExecutionResult.ITEM_TYPE
                .createItemHandle(item.getItemId(), item.getStateId());
        // Fetched with COMPLETE so every section field of the new state is available to the
        // section comparison.
        IExecutionResult newER = (IExecutionResult) rSvc.fetchState(
                stateHandle, IRepositoryItemService.COMPLETE);

        // The inherited section comparison receives the first-state flag and the change events
        // already in dto, and adds its results to entries.
        calculateSectionHistory(isFirstState, oldER, newER,
                dto.getChangeEvents(), entries);

        // Old and new values are XML-unescaped in place; a null value is left null.
        for (ChangeEntry entry : entries) {
            String newValue = entry.getNewValue();
            String oldValue = entry.getOldValue();

            if (newValue != null) {
                entry.setNewValue(Util.unescapeXML(newValue));
            }

            if (oldValue != null) {
                entry.setOldValue(Util.unescapeXML(oldValue));
            }
        }

        // / 3. add the custom diff entries to the dto change entries ///

        if (entries != null && entries.size() > 0) {

            dto.getChangeEntries().addAll(entries);
        }

        return dto;
    }

    /**
     * Fetches the current execution result and walks its step results in order. Each step that
     * still exists gets the next step number from 1 in options.stepMap, keyed by item id, and its
     * sorted states are appended. Example: steps A, B (deleted), C give A→1 and C→2, and B's
     * states are left out.
     */
    protected List<IAuditableHandle> getAllStatesOfReferenceItemOrderedByRefStates(
            IAuditableHandle itemHandle) throws TeamRepositoryException {

        IRepositoryItemService rSvc = (IRepositoryItemService) this
                .getService(IRepositoryItemService.class);

        IExecutionResult er = (IExecutionResult) rSvc.fetchItem(itemHandle,
                null);

        List<IAuditableHandle> statesList = new ArrayList<IAuditableHandle>();

        IHistoryProvider.Options options = _options.get();

        // A fresh map replaces any stepMap left by an earlier call; the capacity of twice the step
        // count leaves room so the map does not grow while filling.
        options.stepMap = new HashMap<>(er.getStepResults().size() * 2);

        int step = 1;

        // create a list of all the step result states, then build options map
        // for referenced uuids.
        for (IExecutionElementResultHandle eerh : er.getStepResults()) {
            // A deleted step result is skipped without using a number, so numbering counts
            // existing steps only.
            if (rSvc.itemExists(eerh)) {

                options.stepMap.put(eerh.getItemId(), step++);

                // States are concatenated step by step, each step's states in fetchAllStatesSorted
                // order, not interleaved across steps.
                List<IAuditableHandle> statesHandles = fetchAllStatesSorted(eerh);
                statesList.addAll(statesHandles);
            }
        }

        return statesList;
    }

    /**
     * Delegates to the provider that the history service returns for the referenced item; the
     * change log comes entirely from that provider.
     */
    @Override
    protected ChangeLog computeChangesForReferencedItems(IExecutionResult result,
    		IAuditable refPredecessor, IAuditable refItem, IAuditable refNext) throws TeamRepositoryException {

        IHistoryService historyService = (IHistoryService) this.getService(IHistoryService.class);

        IHistoryProvider<? extends IAuditable> historyProvider = historyService.getHistoryProvider(refItem);

        return historyProvider.computeAuditableChanges(refPredecessor, refItem, refNext);
    }

    /**
     * Returns a new, unsaved execution result whose only set value is its creation date.
     */
    @Override
    protected IExecutionResult createPredecessor(IExecutionResult context) {
        IExecutionResult er = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
        setCreationDate(er);
        return er;

    }

    /**
     * Dispatches on the handle's item type; each branch fetches what it needs and returns a
     * display label with a value, and null or unmatched types go to the superclass. Only the test
     * phase, attachment and element result branches catch ItemNotFoundException; in the others it
     * propagates to the caller.
     */
    @Override
    public ResolvedReference resolveItemReference(IItemHandle itemHandle)
            throws TeamRepositoryException {

        if (itemHandle == null) {
            return super.resolveItemReference(itemHandle);
        }

        // The versioned test case is fetched first to reach its test case; the value is "id:
        // name", so test case 42 named Login gives "42: Login".
        if (ItemUtil.isSameItemType(IVersionedTestCase.ITEM_TYPE,
                itemHandle.getItemType())) {

            IVersionedTestCase item = (IVersionedTestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);

            ITestCase testCase = (ITestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(item.getTestCase(), IRepositoryItemService.COMPLETE);

            return new ResolvedReference(getDisplayName(itemHandle),

                    		(new StringBuilder()).append(Integer.toString(testCase.getId()))
                            .append(": ").append(testCase.getName()).toString()
            );
        } else if (ItemUtil.isSameItemType(ITestPhase.ITEM_TYPE,
                itemHandle.getItemType())) {

            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

            ITestPhase item = null;

            // A missing test phase is logged at info level and shown with the "deletedPhase"
            // client string instead of failing the history.
            try {
                 item = (ITestPhase) rSvc.fetchItem(
                        itemHandle, IRepositoryItemService.COMPLETE);
            } catch (ItemNotFoundException e) {
                log.info("Unable to retrieve test phase :" + itemHandle.getItemId() +
                        ". Item was not found in database");

                return new ResolvedReference(getDisplayName(itemHandle),
                        getClientString("deletedPhase"));
            }

            ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) this
                    .getService(ISnapshotMapService.class);

            // The phase name is resolved with the snapshot map service, passing null for the third
            // argument.
            String name = TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc,
                    null, item);

            return new ResolvedReference(getDisplayName(itemHandle),
                    (new StringBuilder()).append(Integer.toString(item.getId()))
                            .append(": ").append(name).toString()
            );

        } else if (ItemUtil.isSameItemType(
                IVersionedTestPlan.ITEM_TYPE, itemHandle.getItemType())) {

            // Same two-step fetch as the test case branch: the version, then its test plan, shown
            // as "id: name".
            IVersionedTestPlan item = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);

            ITestPlan plan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(item.getTestPlan(),
                            IRepositoryItemService.COMPLETE);

            return new ResolvedReference(getDisplayName(itemHandle),

            		(new StringBuilder()).append(Integer.toString(plan.getId()))
                            .append(": ").append(plan.getName()).toString()
            );
        } else if (ItemUtil.isSameItemType(
                IVersionedExecutionScript.ITEM_TYPE, itemHandle.getItemType())) {

            // The script id is appended directly, giving the same "id: name" form as the other
            // branches.
            IVersionedExecutionScript item = (IVersionedExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);

            IExecutionScript script = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(item.getExecutionScript(),
                            IRepositoryItemService.COMPLETE);

            return new ResolvedReference(getDisplayName(itemHandle),

            		(new StringBuilder()).append(script.getId()).
                    append(": ").append(script.getName()).toString()
            );
        } else if (ItemUtil.isSameItemType(
                IExecutionResultState.ITEM_TYPE, itemHandle.getItemType())) {

            // The value comes from ExecutionResultUtil's display name for the result state.
            IExecutionResultState item = (IExecutionResultState) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);

            return new ResolvedReference(getDisplayName(itemHandle),

            		ExecutionResultUtil.getResultStateDisplayName(item)
            );
        } else if (ItemUtil.isSameItemType(
                IBuildRecord.ITEM_TYPE, itemHandle.getItemType())) {

            // Only the name property is fetched, so nothing but getName should be read from this
            // build record.
            IBuildRecord bRecord = (IBuildRecord) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, new String[] { IBuildRecord.NAME_PROPERTY });

            return new ResolvedReference(getDisplayName(itemHandle),
            		bRecord.getName());
        } else if (ItemUtil.isSameItemType(
                IDatapool.ITEM_TYPE, itemHandle.getItemType())) {

            // Fetched with the datapool name profile; only the name is used.
            IDatapool datapool = (IDatapool) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IDatapool.NAME_PROFILE);

            return new ResolvedReference(getDisplayName(itemHandle), datapool.getName());
        } else if (ItemUtil.isSameItemType(IContributor.ITEM_TYPE, itemHandle.getItemType())) {
            // Only the contributor name is fetched and shown.
            IContributor contributor = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, new String[] { IContributor.NAME_PROPERTY });

            return new ResolvedReference(getDisplayName(itemHandle), contributor.getName());
        } else if (ItemUtil.isSameItemType(IAttachment.ITEM_TYPE, itemHandle.getItemType())) {
            try {
                IAttachment attachment = (IAttachment) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(itemHandle, new String[] { IAttachment.NAME_PROPERTY });

                return new ResolvedReference(getDisplayName(itemHandle), attachment.getName());
            } catch (ItemNotFoundException e) {
                return NULL_REFERENCE; // item is deleted, fallback to the
                // default display name which does not
                // change
            }

        } else if (ItemUtil.isSameItemType(ICustomAttribute.ITEM_TYPE, itemHandle.getItemType())) {
            // Held final so the anonymous reference below can read it when the owner becomes
            // known.
            final ICustomAttribute attribute = (ICustomAttribute) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);

            // The label carries the attribute name in brackets and the value starts empty.
            // enhanceWithRefOwnerInfo fills it in only when it receives an ICustomAttributeItem
            // owner; any other owner leaves the value "".
            return new ResolvedReference(getDisplayName(itemHandle) + " [" + attribute.getName() + "]: ", "") {
                public void enhanceWithRefOwnerInfo(IItem refOwner) {
                    if (refOwner instanceof ICustomAttributeItem) {
                        this.value = PlanningHistoryUtils.getAttributeStringValue((ICustomAttributeItem) refOwner,
                                attribute, (IMappingContentService) ExecutionResultHistoryProvider.this
                                        .getService(IMappingContentService.class));
                    }
                }
            };
        } else if (ItemUtil.isSameItemType(IExecutionElementResult.ITEM_TYPE, itemHandle.getItemType())) {

            try {
                // Only the result property is fetched, and the raw result string becomes the
                // value.
                IExecutionElementResult element = (IExecutionElementResult) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(itemHandle, new String[] { IExecutionElementResult.RESULT_PROPERTY });

                return new ResolvedReference(getDisplayName(itemHandle), element.getResult());
            } catch (ItemNotFoundException e) {

                return NULL_REFERENCE; // item is deleted, fallback to the
                // default display name which does not
                // change
            }

        } else if (ItemUtil.isSameItemType(ICategory.ITEM_TYPE, itemHandle.getItemType())) {

            ICategory item = (ICategory) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);

            ICategoryType type = (ICategoryType) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(item.getCategoryType(), IRepositoryItemService.COMPLETE);

            // The category label comes from the "History_" plus item type name message key, not
            // from getDisplayName, followed by the category type name in brackets.
            String displayName = Messages.getClientString("History_" + itemHandle.getItemType().getName());

            // Example: category "High" of type "Priority" gives the label with " [Priority]: " and
            // the value "High".
            return new ResolvedReference(displayName + " [" + type.getName() + "]: ", item.getName());
        }

        return super.resolveItemReference(itemHandle);
    }

    /**
     * For an element result that still exists, builds added entries for its result, actual result,
     * comment and compare values; any other item type, or a deleted one, yields an empty list.
     */
    @Override
    protected List<Object> referenceItemAdded(IItemHandle referenceItemH, IItem item) throws TeamRepositoryException {
        if (referenceItemH == null) {
            return super.referenceItemAdded(referenceItemH, item);
        }

        List<Object> entries = new ArrayList<Object>();

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        if (IExecutionElementResult.ITEM_TYPE.equals(referenceItemH.getItemType())
                && rSvc.itemExists(referenceItemH)) {

            IExecutionElementResult elementResult;
            // A handle with a state id is read at that state; otherwise the first state returned
            // by fetchAllStatesSorted is used, and an empty list would throw
            // IndexOutOfBoundsException.
            if (referenceItemH.hasStateId()) {
                elementResult = (IExecutionElementResult) rSvc.fetchState((IExecutionElementResultHandle) referenceItemH,
                        null);
            }
            else {
                elementResult = (IExecutionElementResult) rSvc.fetchState(
                        (IAuditableHandle) fetchAllStatesSorted((IAuditableHandle) referenceItemH).get(0), null);
            }

            // The step id is looked up first against options.refererItem; if that is null or gives
            // no id, the item passed in is used, which must then be an IExecutionResult or the
            // cast fails.
            IHistoryProvider.Options options = _options.get();

            IExecutionResult er = (IExecutionResult) (options.refererItem);

            String step = null;
            if (er != null) {
                step = ExecutionRestServiceUtil.getStepId(elementResult, er,
                        (IRepositoryItemService) this.getService(IRepositoryItemService.class));
            }

            if (step == null) {

                step = ExecutionRestServiceUtil.getStepId(elementResult, (IExecutionResult) item,
                        (IRepositoryItemService) this.getService(IRepositoryItemService.class));
            }

            // The result must be non-null, since trim() is called on it below.
            String result = elementResult.getResult();

            String stepName = null;
            int stepType = -1;

            if (elementResult != null) {
                CommonUtils.ContentDeferred descriptionCD = elementResult.getDescriptionCD();

                IContentService contentSvc = (IContentService) getService(IContentService.class);

                // The step description text, unescaped, becomes the step name used in keyword
                // labels.
                stepName = unEscapeAll(CommonUtils.fromContentDeferred(contentSvc, descriptionCD));

                stepType = elementResult.getKeywordType().getValue();

            }

            // A blank result adds no entry. The label defaults to StepResultAdded with the step
            // id; keyword types 1, 2 and 4 use keywordResult with the step id and step name, and
            // type 3 uses keywordStepResult with the step id.
            if (result.trim().length() > 0) {

                String name = Messages.getClientString("History_" + STEP_RESULT_ADDED, new Object[] { step });

                // keyword types 1, 2 and 4 are labelled with the step name
                if (stepType == 1
                        || stepType == 2
                        || stepType == 4) {

                    name = Messages.getClientString("History_" + KEYWORD_RESULT, new Object[] { step, stepName });

                } else if (stepType == 3) {
                    name = Messages.getClientString("History_" + KEYWORD_STEP_RESULT, new Object[] { step });

                }

                // Added entries have no old value; the new value is the client string for
                // "History_" plus the raw result, so a result "passed" is looked up as
                // "History_passed".
                ChangeEntry entry = HistoryUtils.doCreateEntry(name, null, Messages.getClientString("History_" + result));

                if (entry != null) {
                    entries.add(entry);
                }
            }

            IContentService contentSvc = (IContentService) getService(IContentService.class);

            // An actual result is recorded only when its deferred content is present; its text is
            // unescaped like the step name.
            CommonUtils.ContentDeferred actualResultCD = elementResult.getActualResultCD();

            if (actualResultCD != null) {

                String actualResult = CommonUtils.fromContentDeferred(contentSvc, actualResultCD);

                String name = Messages.getClientString("History_" + ACTUAL_RESULT, new Object[] { step });

                ChangeEntry entry = HistoryUtils.doCreateEntry(name, null, unEscapeAll(actualResult));

                if (entry != null) {
                    entries.add(entry);
                }
            }

            // comment2 is preferred; the older comment is used when comment2 is null or blank, and
            // no entry is made if that is also null.
            String comment = elementResult.getComment2();

            if (comment == null || comment.trim().length() == 0) {
                comment = elementResult.getComment();
            }

            if (comment != null) {
                String name = Messages.getClientString("History_" + COMMENT, new Object[] { step });

                ChangeEntry entry = HistoryUtils.doCreateEntry(name, null, comment);

                if (entry != null) {
                    entries.add(entry);
                }
            }
            // A compare value with the "dataentry:" prefix becomes one data entry value with the
            // prefix's first occurrence removed, so "dataentry:a:b" gives "a:b". Any other value
            // is split on ":" into expected and, when present, actual, and parts after the second
            // are ignored. "5:7" gives 5 and 7, while "5:" gives only the expected 5, because
            // split drops trailing empty strings.
            if (elementResult.getCompare() != null)
            {
                String compare [] = elementResult.getCompare().split(":");
                if (compare != null && compare.length > 0)
                {
                    boolean isDataEntry = elementResult.getCompare().startsWith("dataentry:");
                	if (isDataEntry) {
                		// replaceFirst takes a regular expression, but "dataentry:" contains no
                		// special characters, so it matches literally.
                		compare[0] = elementResult.getCompare().replaceFirst("dataentry:", "");

                        String name = Messages.getClientString("History_" + DATAENTRY, new Object[] { step });
                        ChangeEntry entry = HistoryUtils.doCreateEntry(name, null,
                                compare[0]);
                        if (entry != null) {
                            entries.add(entry);
                        }
                	} else {
                         String name = Messages.getClientString("History_" + COMPARE_EXPECTED, new Object[] { step });
                        ChangeEntry entry = HistoryUtils.doCreateEntry(name, null,
                                compare[0]);
                        if (entry != null) {
                            entries.add(entry);
                        }

                        if (compare.length > 1) {
                            name = Messages.getClientString("History_" + COMPARE_ACTUAL, new Object[] { step });
                            entry = HistoryUtils.doCreateEntry(name, null,
                                    compare[1]);
                            if (entry != null) {
                                entries.add(entry);
                            }
                        }
                	}
                }
            }
        }

        return entries;
    }

    /**
     * Passes the old and new owners and referenced items, with the repository and mapping content
     * services, to the planning custom attribute comparison and returns its entries unchanged.
     */
    protected List<Object> referenceItemModified(IItem oldRefOwner, Object oldRefItem, IItem newRefOwner,
            Object newRefItem) throws TeamRepositoryException {

        return PlanningHistoryUtils.computeCustomAttributeChanges(
                (IRepositoryItemService) getService(IRepositoryItemService.class),
                (IMappingContentService) getService(IMappingContentService.class), oldRefOwner, oldRefItem, newRefOwner,
                newRefItem);
    }

    public String getArtifactName(IAuditableHandle itemHandle) throws TeamRepositoryException {
        // initializeItem loads the execution result so its name can be returned.
        IExecutionResult executionresult = (IExecutionResult) initializeItem(itemHandle);
        return executionresult.getName();
    }

    public String getArtifactId(IAuditableHandle itemHandle) throws TeamRepositoryException {
        IExecutionResult executionresult = (IExecutionResult) initializeItem(itemHandle);
        // The numeric id is returned as a decimal string.
        return String.valueOf(executionresult.getId());
    }

    /**
     * Returns the Messages class of this execution package.
     */
    public Class<?> getMessagesClass() {
        return Messages.class;
    }

    /**
     * Any exception, including a failure fetching the process area, is logged and the raw value is
     * returned. The process area is fetched on every call, even for keys that do not use it.
     */
    @Override
    protected String getValueDisplayName(String key, String value, IAuditable item) {

        try {
            // fetches the process area on each call
        	IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
        			.fetchItem(((IExecutionResult) item).getProcessArea(), new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        	// A null state id makes this a handle to the current project area; only the workflow
        	// branch uses it.
        	IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(processArea.getProjectArea().getItemId(), null);

            // Times are stored as milliseconds. A value of 0 means unset and displays as null, and
            // a non-numeric value throws NumberFormatException, which the catch turns into the raw
            // value.
            if (key.equals("startTime")
                    || key.equals("endTime")) {
                long numValue;

                numValue = Long.valueOf(value);

                if (numValue == 0) {
                    return null;
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(numValue);
                Date dTime = calendar.getTime();

                // Note: exclude milliseconds
                DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

                // Update timezone
                TimeZone timeZone = getClientTimeZone();

                // Without a client time zone the formatter keeps the default zone of the server's
                // JVM.
                if (timeZone != null) {
                    formatter.setTimeZone(timeZone);
                }

                return formatter.format(dTime);

            } else if (ExecutionPackage.eINSTANCE.getExecutionTaskResult_WorkflowState().getName().equals(key)) {

                IWorkflowService iWorkflowService = (IWorkflowService) this.getService(IWorkflowService.class);


                // The value is a state id in the test case result workflow of the project area; an
                // id with no state info is shown as it is.
                StateInfo stateInfo = iWorkflowService.getStateInfo(projectAreaHandle,
                        IWorkflowService.WorkflowType.TESTCASERESULT.name(), value);

                if (stateInfo != null) {
                    return stateInfo.getName();
                } else {
                    return value;
                }

            } else if (key.equals(ExecutionPackage.eINSTANCE.getExecutionResult_StepResultsUpdateStatus().getName())) {

                // The stored status value is used directly as the message key.
                return Messages.getClientString(value);

            } else if (key.equalsIgnoreCase(ExecutionPackage.eINSTANCE.getExecutionTaskResult_CurrentForBuild().getName())) {

                // Both the key and the value are compared without regard to case, so "TRUE" and
                // "true" both count as current, and every other value counts as not current.
                if (value.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return Messages.getClientString("History_current");
                } else {
                    return Messages.getClientString("History_notCurrent");
                }
            }

            else {
                // Keys not handled here are formatted by the superclass.
                return super.getValueDisplayName(key, value, item);
            }

        } catch (Exception e) {

            log.error("Problem resolving display value for field [" + key + "]", e);
        }

        return value;
    }

    /**
     * Custom attributes are the only reference whose items are compared in detail through
     * referenceItemModified.
     */
    protected boolean supportsReferenceItemComparison(EReference reference) {
        return reference.equals(ExecutionPackage.eINSTANCE
                .getExecutionTaskResult_CustomAttributes());
    }

    /**
     * Only step result handles produce change events as referenced items; everything else returns
     * false.
     */
    protected boolean supportEventForReferencedItem(Object item) {

        if (item instanceof IExecutionElementResultHandle) {
            return true;
        }

        return false;
    }

    protected boolean supportsReferenceItemDetailedComparison() {
        return true;
    }

    /**
     * For an element result that still exists, selects its state and step id as referenceItemAdded
     * does and produces one removal event. Deleted items and other types give an empty list.
     */
    @Override
    protected List<Object> referenceItemRemoved(IItemHandle referenceItemH, IItem item) throws TeamRepositoryException {
        if (referenceItemH == null) {
            return super.referenceItemRemoved(referenceItemH, item);
        }

        List<Object> entries = new ArrayList<Object>();

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        if (IExecutionElementResult.ITEM_TYPE.equals(referenceItemH.getItemType())
                && rSvc.itemExists(referenceItemH)) {

            IExecutionElementResult elementResult;
            if (referenceItemH.hasStateId()) {
                elementResult = (IExecutionElementResult) rSvc.fetchState((IExecutionElementResultHandle) referenceItemH,
                        null);
            }
            else {
                elementResult = (IExecutionElementResult) rSvc.fetchState(
                        (IAuditableHandle) fetchAllStatesSorted((IAuditableHandle) referenceItemH).get(0), null);
            }

            IHistoryProvider.Options options = _options.get();

            IExecutionResult er = (IExecutionResult) (options.refererItem);

            String step = null;
            if (er != null) {
                step = ExecutionRestServiceUtil.getStepId(elementResult, er,
                        (IRepositoryItemService) this.getService(IRepositoryItemService.class));
            }

            if (step == null) {

                step = ExecutionRestServiceUtil.getStepId(elementResult, (IExecutionResult) item,
                        (IRepositoryItemService) this.getService(IRepositoryItemService.class));
            }

            String message = Messages.getClientString("History_" + STEP_RESULT_REMOVED, new Object[] { step });

            // A removal is recorded as a change event carrying the message, not as an entry with
            // old and new values.
            entries.add(HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, message));
        }

        return entries;

    }

}
