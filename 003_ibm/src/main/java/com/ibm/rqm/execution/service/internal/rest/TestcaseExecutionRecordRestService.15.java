package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.CellDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.VariableDTO;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.keyword.common.service.rest.IKeywordRestService;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestcaseExecutionRecordRestService
extends ExecutionArtifactRestCommon
implements ITestcaseExecutionRecordRestService, ExecutionConstants
{

    /**
     * Creates the step results of the execution result from the steps of the manual script, once for each
     * datapool iteration.
     *
     * @param resultWorkingCopy
     *            The execution result that receives the step results
     * @param scriptState
     *            The script whose steps are used
     * @param vtch
     *            The versioned test case, may be null
     * @param resultStepStateId
     *            The state given to each step result
     * @param resolveStepRequirements
     *            If the requirement links of the steps are to be copied to the step results
     * @param replaceExecutionVars
     *            If the execution variables are to be replaced
     * @param datapoolRows
     *            The 1-based datapool rows to use, or null or empty for the selection criteria
     * @param channelH
     *            The channel used to choose the keyword scripts, may be null
     * @param processArea
     *            The process area
     * @throws TeamRepositoryException
     */
    private void generateStepResults(IExecutionResult resultWorkingCopy, IExecutionScript scriptState,
            IVersionedTestCaseHandle vtch, String resultStepStateId, boolean resolveStepRequirements,
            boolean replaceExecutionVars, int[] datapoolRows, ChannelHandle channelH, IProcessAreaHandle processArea)
            throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IDatapoolHandle datapoolH = null;

        boolean isDatapool = false;

        /*
         * Without a datapool there is a single iteration. With a datapool there is one iteration for each
         * selected record.
         */
        int iterations = 1;

        /*
         * The selected datapool records and the column index of each datapool variable.
         */
        List<RecordDTO> records = new ArrayList<RecordDTO>();
        Map<String, Integer> datapoolIdAndColumnMap = new HashMap<String, Integer>();

        Map<UUID, KeywordCache> keywordMap = new HashMap<UUID, KeywordCache>();

        if (resultWorkingCopy.getDatapool() != null)
        {
            isDatapool = true;
            datapoolH = resultWorkingCopy.getDatapool();


            String variableItemId = null;
            String variableValue = null;
            boolean testCaseCriteriaExists = false;
            /*
             * This code below should only be run when no rows data has been specified and the selection is happening
             * via section path
             */

            if (datapoolRows == null || datapoolRows.length == 0)
            {
                // get the appropriate section information here
                List<IScriptDatapoolRecordSelectionMap> scriptRecordMap = null;
                IDatapoolRecordSelectionCriteriaHandle drsHandle = null;
                if (vtch != null)
                {
                    IVersionedTestCase vtc = (IVersionedTestCase) rSvc.fetchItem(vtch, null);
                    ITestCaseHandle tch = vtc.getTestCase();
                    ITestCase tc = (ITestCase) rSvc.fetchItem(tch, null);
                    scriptRecordMap = tc.getScriptDatapoolRecordSelectionMap();
                }

                if (scriptRecordMap != null)
                {
                    for (IScriptDatapoolRecordSelectionMap sdrs : scriptRecordMap)
                    {
                        if (sdrs.getExecutionScript().sameItemId(scriptState))
                        {
                            drsHandle = sdrs.getRecordSelectionCriteria();
                            if (drsHandle != null)
                            {
                                IDatapoolRecordSelectionCriteria query =
                                        (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(drsHandle, null);
                                if (datapoolH.sameItemId(query.getDatapool()))
                                {
                                    variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
                                    variableValue = query.getValue();
                                    testCaseCriteriaExists = true;
                                }
                                // The search stops at the first map entry for this script that has
                                // criteria, even when those criteria belong to another datapool;
                                // testCaseCriteriaExists then stays false and the script-level
                                // criteria are used instead.
                                break;
                            }
                        }
                    }
                }

                /*
                 * In case the criterion is not specified at the testcase level then the criteria will be taken from
                 * the script
                 */
                if (!testCaseCriteriaExists)
                {
                    drsHandle = scriptState.getDatapoolRecordSelectionCriteria();
                    if (drsHandle != null)
                    {
                        IDatapoolRecordSelectionCriteria query =
                                (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(drsHandle, null);
                        variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
                        variableValue = query.getValue();
                    }
                }
            }

            IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();

            /*
             * The records, the iterations and the row numbers are always required.
             */
            datapoolParam.isDataRequired = true;
            datapoolParam.isIterationRequired = true;
            datapoolParam.includeArchived = false;
            datapoolParam.showRowNumber = true;

            datapoolParam.itemId = datapoolH.getItemId().getUuidValue();
            // The record filter is applied only when both the variable and the value were found;
            // otherwise all records are returned.
            if (variableItemId != null && variableValue != null)
            {
                datapoolParam.variableItemId = variableItemId;
                datapoolParam.variableValue = variableValue;
            }

            IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);
            DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);

            // When no datapool is returned, the result is handled as having no datapool, with a
            // single iteration.
            if (datapools == null || datapools.length == 0)
            {
                isDatapool = false;
            }
            else
            {
                // The zero-record check runs on the datapool's own record list, before any
                // filtering by datapoolRows. The message says which level supplied the criteria:
                // the test case or the script.
                if (datapools[0].getRecords().size() == 0)
                {
                    if (testCaseCriteriaExists)
                    {
                        throw new TeamRepositoryException(
                                Messages.getClientString("TestCaseLevelSectionCriteriaReturnsZeroRows"));
                    }
                    else
                    {
                        throw new TeamRepositoryException(
                                Messages.getClientString("TestScripteLevelSectionCriteriaReturnsZeroRows"));
                    }
                }
                List<VariableDTO> variables = datapools[0].getVariables();
                // Keep only the requested rows, which are 1-based.
                if (datapoolRows != null && datapoolRows.length != 0)
                {
                    List<RecordDTO> dRecords = datapools[0].getRecords();
                    // The outer loop runs over the datapool records, so the kept records follow
                    // datapool order, not the order of datapoolRows. A repeated row number adds
                    // its record once, and a number outside 1..size matches nothing. For example,
                    // rows {3, 1, 3} over 4 records keep records 1 and 3, in that order.
                    for (int ii = 0; ii < dRecords.size(); ii++)
                    {
                        for (int jj = 0; jj < datapoolRows.length; jj++)
                        {
                            if ((ii + 1) == datapoolRows[jj])
                            {
                                records.add(dRecords.get(ii));
                                break;
                            }
                        }
                    }
                }
                else
                {
                    records = datapools[0].getRecords();
                }

                /*
                 * One iteration for each selected record
                 */
                iterations = records.size();

                // More than 2000 selected records is rejected before any step result is created.
                if (iterations > 2000)
                {
                    throw new TeamRepositoryException(
                            MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.19"), //$NON-NLS-1$
                                    2000));
                }

                // Map each variable name to its column index.
                Integer datapoolIndex = 0;
                for (VariableDTO variableDTO : variables)
                {
                    datapoolIdAndColumnMap.put(variableDTO.getName(), datapoolIndex);
                    datapoolIndex++;
                }
            }

        }

        // This is set before the script type is checked, so non-manual scripts also keep the
        // record count.
        resultWorkingCopy.setIterations(iterations);

        boolean datapoolUsed = false;

        /*
         * For each iteration walk through the steps of the manual execution script. A keyword step adds the
         * steps of the keyword script; any other step gets its own step result.
         */

        if (scriptState instanceof IManualExecutionScript)
        {

            ILinkService linkService = (ILinkService) getService(ILinkService.class);
            ILinkServiceLibrary linkServiceLibrary =
                    (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

            /*
             * Evaluated once for all keywords
             */
            boolean chooseScriptFromUnassignedChannel = checkScriptSelectionFromUnassginedChannelAllowed(processArea);

            IManualExecutionScript manual = (IManualExecutionScript) scriptState;

            IExecutionElement2Service elem2Service =
                    (IExecutionElement2Service) getService(IExecutionElement2Service.class);

            IManualExecutionScriptStepLookupService lookupService =
                    (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
            IManualExecutionScriptStepLookup lookup = lookupService
                    .findScriptStepLookupByScript_StateId(manual, CommonUtils.resolveStateId(scriptState, rSvc));

            List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();

            // A manual script without steps cannot produce a result, so the call fails.
            if (helpers == null || helpers.size() == 0)
            {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionNoStepInScript"));
            }

            /*
             * Marks the steps that reference the datapool.
             */
            boolean datapoolUsedElements[] = new boolean[helpers.size()];


            /*
             * Caches, for each keyword, whether it references the datapool.
             */
            Map<UUID, boolean[]> keywordDatapoolUseMap = new HashMap<UUID, boolean[]>();

            if (isDatapool)
            {
                int elementIndex = 0;

                /*
                 * Find out which steps and keywords reference the datapool.
                 */
                for (IExecutionElement2Helper helper : helpers)
                {
                    IExecutionElement2 element = elem2Service.getExecutionElement2State(helper);

                    IItemHandle keywordH = element.getKeyword();
                    if (keywordH != null)
                    {
                        /*
                         * Each keyword is checked only once.
                         */
                        if (keywordDatapoolUseMap.get(keywordH.getItemId()) == null)
                        {
                            if (updateDpUseInKeyowrds(rSvc, linkServiceLibrary, keywordDatapoolUseMap, element,
                                    channelH, processArea))
                            {
                                datapoolUsed = true;
                            }
                        }
                    }
                    else
                    {
                        /*
                         * A datapool link on the step means that the step references the datapool.
                         */
                        IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(element);
                        int size = linkServiceLibrary
                                .findLinksBySource("com.ibm.rqm.datapool.linkType.executionElement", sourceRef)
                                .getResultSize();
                        if (size > 0)
                        {
                            datapoolUsedElements[elementIndex] = true;
                            datapoolUsed = true;
                        }
                    }

                    elementIndex++;
                }

                /*
                 * Without any datapool reference a single iteration is enough.
                 */
                if (datapoolUsed == false)
                {
                    iterations = 1;
                    resultWorkingCopy.setIterations(iterations);
                }
            }


            RecordDTO recordDTO = null;
            IExecutionScriptService scriptSvc = null;
            IKeywordRestService kSvc = (IKeywordRestService) getService(IKeywordRestService.class);
            IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
            for (int iter = 0; iter < iterations; iter++)
            {

                if (isDatapool)
                {
                    // Always in range, because iterations never exceeds records.size().
                    recordDTO = records.get(iter);
                }


                int elementIndex = 0;

                for (IExecutionElement2Helper helper : helpers)
                {
                    IExecutionElement2 executionElement = elem2Service.getExecutionElement2State(helper);
                    IItemHandle keywordItemH = executionElement.getKeyword();




                    if (keywordItemH != null && executionElement.getElementType()
                            .equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE))
                    {
                        /*
                         * Call the keyword logic here.
                         */
                        KeywordCache keyCache = null;

                        UUID keywordItemId = keywordItemH.getItemId();

                        keyCache = keywordMap.get(keywordItemId);

                        // Each keyword is resolved once per call and reused for every step and
                        // every iteration that refers to it.
                        if (keyCache == null)
                        {
                            IExecutionScript keywordScript = null;

                            IKeyword keyword = null;
                            IKeywordHandle keyH = (IKeywordHandle) IKeyword.ITEM_TYPE.createItemHandle(keywordItemH.getItemId(), null);
                            keyword = (IKeyword) rSvc.fetchItem(keyH, IRepositoryItemService.COMPLETE);

                            keyCache = new KeywordCache();
                            // The entry is stored before its script is resolved. If resolution
                            // throws, the whole generation fails, so no half-filled entry is ever
                            // used.
                            keywordMap.put(keywordItemId, keyCache);
                            keyCache.keyword = keyword;


                            IVersionedExecutionScriptHandle vScriptH = null;

                            // this will only happen the first time the keyword is encountered.
                            if (scriptSvc == null)
                            {
                                scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
                            }

                            /*
                             * If the channel is null then simply get the default V-script. Otherwise if the
                             * channel has been specified then you need to get the script from the channel.
                             */
                            if (channelH == null)
                            {
                                vScriptH = keyword.getVDefaultScript();
                                if (vScriptH == null)
                                {
                                    throw new TeamRepositoryException(MessageFormat.format(
                                            Messages.getClientString("KeywordNotHavingDefaultScript"), //$NON-NLS-1$
                                            keyword.getName()));
                                }
                            }
                            else
                            {
                                // With a channel, the channel's script is used first. The
                                // unassigned default is used only when the process area allows it,
                                // and a missing script otherwise fails the call.
                                vScriptH = kSvc.getDefaultScriptForChannel(keyword, channelH);

                                if (vScriptH == null)
                                {
                                    if (!chooseScriptFromUnassignedChannel)
                                    {
                                        Channel channel = (Channel) rSvc.fetchItem(channelH, null);
                                        throw new TeamRepositoryException(MessageFormat.format(
                                                Messages.getClientString("KeywordChannelNotHavingDefaultScript"), //$NON-NLS-1$
                                                keyword.getName(), channel.getName()));
                                    }
                                    else
                                    {
                                        vScriptH = keyword.getVDefaultScript();
                                        if (vScriptH == null)
                                        {
                                            Channel channel = (Channel) rSvc.fetchItem(channelH, null);
                                            throw new TeamRepositoryException(MessageFormat.format(
                                                    Messages.getClientString(
                                                            "KeywordChannelAndUnassignedNotHavingDefaultScript"), //$NON-NLS-1$
                                                    keyword.getName(), channel.getName()));
                                        }
                                    }
                                }
                            }

                            if (vScriptH != null)
                            {
                                keywordScript = scriptSvc.getExecutionScriptByHandle(vScriptH);
                                keyCache.keywordScript = keywordScript;

                                if (keywordScript instanceof IManualExecutionScript)
                                {
                                    // Any entry for the keyword in the map counts as datapool use,
                                    // whatever its boolean values hold.
                                    boolean usesDatapool = keywordDatapoolUseMap.get(keyword.getItemId()) == null ? false : true;
                                    if (usesDatapool && datapoolH != null)
                                    {
                                        keyCache.keyDatapoolMap = datapoolIdAndColumnMap;
                                        keyCache.keyDatapoolRecords = records;
                                    }
                                }
                            }
                        }

                        addKeywordSteps(rSvc, resultWorkingCopy, executionElement, keyCache, iter,
                                resultStepStateId, keywordDatapoolUseMap.get(keywordItemId), replaceExecutionVars,
                                recordDTO, resolveStepRequirements, linkService, linkServiceLibrary);
                    }
                    else
                    {
                        if (executionElement.getElementType() != null && executionElement.getElementType()
                                .equals("com.ibm.rqm.execution.common.elementtype.verification")) //$NON-NLS-1$
                        {
                            LogUtils.error("com.ibm.rqm.execution.service", //$NON-NLS-1$
                                    "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", //$NON-NLS-1$
                                    new Object[] { manual.getName() });
                            throw new TeamRepositoryException(
                                    LogUtils.getMessage("com.ibm.rqm.execution.service", //$NON-NLS-1$
                                            "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] { manual.getName() })); //$NON-NLS-1$
                        }
                        else
                        {
                            IExecutionElementResult stepResult =
                                    (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                            if (recordDTO != null)
                            {
                                // The first cell holds the row number because showRowNumber is
                                // requested above. Integer.parseInt throws NumberFormatException
                                // if that cell is not numeric.
                                String rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
                                stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
                            }
                            stepResult.setStepType(executionElement.getElementType());


                            List<IExecutionVariableHandle> variables = executionElement.getExecutionVariables();
                            boolean hasExecVar = false;
                            if (variables != null && variables.size() > 0)
                            {
                                hasExecVar = true;
                            }

                            IContent description = executionElement.getContent();
                            if (description != null)
                            {
                                String descr = fromIContent(description);
                                if (hasExecVar)
                                {
                                    // Unescaping and project variable replacement happen only for
                                    // steps that declare execution variables, and before the
                                    // datapool substitution below.
                                    descr = CommonUtils.unescape(descr);
                                    descr = CommonUtils.unEscapeUnicode(descr);
                                    descr = ExecutionVariableUtil.replaceProjectExecutionVariables(descr, null, true,
                                            rSvc);
                                }
                                if (descr != null && descr.trim().length() > 0)
                                {
                                    // Datapool and variable substitution runs when
                                    // replaceExecutionVars is set, or when the step itself links
                                    // to the datapool. The result is passed in only when
                                    // replaceExecutionVars is set.
                                    if (replaceExecutionVars || (datapoolUsed && datapoolUsedElements[elementIndex]))
                                    {
                                        descr = ExecutionRestServiceUtil.replaceDatapoolAndVariables(descr,
                                                datapoolIdAndColumnMap, recordDTO,
                                                replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
                                    }
                                    stepResult.setDescription(createIContent(descr, "application/xhtml+xml")); //$NON-NLS-1$
                                }
                            }

                            IContent expResult = executionElement.getExpectedResult();
                            if (expResult != null)
                            {
                                String expectedResult = fromIContent(expResult);
                                if (hasExecVar)
                                {
                                    expectedResult = CommonUtils.unescape(expectedResult);
                                    expectedResult = CommonUtils.unEscapeUnicode(expectedResult);
                                    expectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(expectedResult,
                                            null, true, rSvc);
                                }
                                if (expectedResult != null && expectedResult.trim().length() > 0)
                                {
                                    if (replaceExecutionVars || (datapoolUsed && datapoolUsedElements[elementIndex]))
                                    {
                                        expectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
                                                expectedResult, datapoolIdAndColumnMap, recordDTO,
                                                replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
                                    }
                                    stepResult
                                            .setExpectedResult(createIContent(expectedResult, "application/xhtml+xml")); //$NON-NLS-1$
                                }
                            }
                            ExecutionResultUtil.setCustomAttributeInStepResult(stepResult, executionElement, rSvc);
                            stepResult.setKeywordType(KeywordStepType.NOTKEYWORD_LITERAL);
                            // The start time is 0 and the end time is the creation time, so the
                            // step result carries no real duration.
                            stepResult.setStartTime(0);
                            stepResult.setEndTime(System.currentTimeMillis());
                            // The tester is recorded only when the step state is something other
                            // than not run.
                            if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId()))
                            {
                                stepResult.setTestedBy(getAuthenticatedContributor());
                            }
                            stepResult.setResult(resultStepStateId);

                            stepResult.setComment2(executionElement.getComment());
                            stepResult.setCompare(executionElement.getCompare());
                            stepResult.getAttachments().addAll(executionElement.getAttachments());
                            // The item is saved before it is added, so the result refers to the
                            // stored step result.
                            stepResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, stepResult);

                            resultWorkingCopy.addStepResult(stepResult);

                            if (resolveStepRequirements)
                            {
                                createStepResult2RequirementLink(linkService, linkServiceLibrary, executionElement,
                                        stepResult);
                            }
                        }
                    }

                    elementIndex++;
                }

            }
        }
    }

    /**
     * Holds, per keyword, the fetched keyword and its chosen script. The datapool column map and
     * records are set only when the keyword uses the datapool.
     */
    final class KeywordCache
    {
        IKeyword keyword;
        IExecutionScript keywordScript;
        Map<String, Integer> keyDatapoolMap;
        List<RecordDTO> keyDatapoolRecords;
    }

    private void createStepResult2RequirementLink(ILinkService linkService,
            ILinkServiceLibrary linkServiceLibrary, IExecutionElement2 executionElement,
            IExecutionElementResult stepResult) throws TeamRepositoryException
    {
        // Only item references are copied to the step result. A link whose target is not an item
        // reference is skipped. Each new link keeps the requirement summary stored as the
        // reference comment.
        List<ILink> existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
                executionElement.getItemHandle(), linkServiceLibrary);
        for (ILink link : existingCalmReqLinks)
        {

            IReference targetRef = link.getTargetRef();
            if (targetRef.isItemReference())
            {
                IItemReference ref = (IItemReference) link.getTargetRef();
                String reqSummary = ref.getComment();

                IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(stepResult);
                IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(
                        ref.getReferencedItem(), reqSummary);
                ILink newlink = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testResultStep", //$NON-NLS-1$
                        source, target);

                linkService.saveAuditableLinkInTxn(newlink);
            }
        }
    }
}
