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
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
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
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles test case execution records over REST. Step results for a script are
 * generated here, wiring in datapool rows, keyword steps and requirement links.
 */
public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	final class KeywordCache{
		IKeyword keyword;
		IExecutionScript keywordScript;
		Map<String, Integer> keyDatapoolMap;
		List<RecordDTO> keyDatapoolRecords;
	};


	@SuppressWarnings("unchecked")
	private void generateStepResults(IExecutionResult result, IExecutionScript script, IVersionedTestCaseHandle entry, String step_pending_state_id, boolean lookupStepRequirements,
			boolean dereferenceVariables, int[] datapool_rows, ChannelHandle channelH, IProcessArea processArea) throws TeamRepositoryException {

		// Iterate over each element in the state script and add a corresponding result step to the "workingCopy" of the script result

		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

		IDatapoolHandle datapoolH = null;
		boolean isDatapool = false;
		if (result.getDatapool() != null) {
			isDatapool = true;
			datapoolH = result.getDatapool();
		}

		// Get the elements in the execution script, add a corresponding step in the result.

		int iterations = 1;
		List<RecordDTO> records = new ArrayList<RecordDTO>();
		Map<String, Integer> datapoolIdAndColumnMap = new HashMap<String, Integer>();
		
		Map<UUID, KeywordCache> keywordMap = new HashMap<UUID, KeywordCache>();// this keeps track with keyword that we already worked with in the iteration 

		if (datapoolH != null) {
			
			String variableItemId = null;//variable_criteria
			String variableValue = null;// value_criteria
			boolean testCaseCriteriaExists = false;
			
			// Explicit rows from the caller take precedence, so selection criteria are only looked
			// up when no rows were passed. With rows given, the full datapool is fetched
			// unfiltered and then narrowed below.
			if(datapool_rows == null || datapool_rows.length == 0){
				
				// For test cases, the record selection criteria must not be read from the test script but from the test case
				List<IScriptDatapoolRecordSelectionMap> scriptRecordMap = null;
				IDatapoolRecordSelectionCriteriaHandle drsHandle = null;
				
				if(entry != null){
					IVersionedTestCase vtc = (IVersionedTestCase)rSvc.fetchItem(entry, null);
					ITestCaseHandle tch = vtc.getTestCase();
					ITestCase tc = (ITestCase)rSvc.fetchItem(tch, null);
					
					scriptRecordMap = tc.getScriptDatapoolRecordSelectionMap();
				}
				
				// A test case level criteria for this script wins over the script's own criteria.
				// Only the first map entry for this script that has criteria is considered; if its
				// datapool differs from the result's datapool, the loop still stops and the script
				// level criteria is used instead.
				if(scriptRecordMap != null){
					for(IScriptDatapoolRecordSelectionMap sdrs : scriptRecordMap){
						if(sdrs.getExecutionScript().sameItemId(script)){
							drsHandle = sdrs.getRecordSelectionCriteria();
							
							if(drsHandle != null){
								IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(drsHandle, null);
								
								if(datapoolH.sameItemId(query.getDatapool())){
								
									variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
									variableValue = query.getValue();
									testCaseCriteriaExists = true;
									
								}
								break;
							}
						}
					}
				}

				// Fallback to the criteria stored on the script itself when the test case supplied
				// none for this datapool.
				if(!testCaseCriteriaExists){
					
					drsHandle = script.getDatapoolRecordSelectionCriteria();
	
					if (drsHandle != null) {
	
						IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(drsHandle, null);
	
						variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
						variableValue = query.getValue();
	
					}
				}
			}

			IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
			datapoolParam.isDataRequired = true;
			datapoolParam.isIterationRequired = true;
			datapoolParam.includeArchived = false;
			datapoolParam.showRowNumber = true;
			datapoolParam.itemId = datapoolH.getItemId().getUuidValue();


			// The filter is applied only when both the variable and its value are known; otherwise
			// every non-archived record is returned.
			if (variableItemId != null && variableValue != null) {
				datapoolParam.variableItemId = variableItemId;
				datapoolParam.variableValue = variableValue;
			}

			IDatapoolRestService dpSvc = getService(IDatapoolRestService.class);

			DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);


			// No datapool returned means the run proceeds as if no datapool were attached: one
			// iteration, no records.
			if (datapools == null || datapools.length == 0) {
				isDatapool = false;
			}
			else{

				DatapoolDTO datapool1 = datapools[0];

				// An empty result after filtering is an error rather than zero iterations; the
				// message tells which level of criteria (test case or script) produced no rows.
				if (datapool1.getRecords().size() == 0) {
					if(testCaseCriteriaExists){
						throw new TeamRepositoryException(Messages.getClientString("TestCaseLevelSectionCriteriaReturnsZeroRows"));
					}
					else
						throw new TeamRepositoryException(Messages.getClientString("TestScripteLevelSectionCriteriaReturnsZeroRows"));
				}

				List<VariableDTO> variables = datapool1.getVariables();


				// -----------
				// IF the context contains a list of datapool rows lets use those
				// -----------------------

				if (datapool_rows != null && datapool_rows.length != 0) {
					List<RecordDTO> dRecords = datapool1.getRecords();

					// Row numbers in datapool_rows are 1-based: a requested row 3 picks
					// dRecords.get(2). Output keeps datapool order, not the order of
					// datapool_rows, and a number listed twice adds its record only once.
					for (int i = 0; i < dRecords.size(); i++) {
						for (int j = 0; j < datapool_rows.length; j++) {
							if ((i + 1) == datapool_rows[j]) {
								records.add(dRecords.get(i));
								break;
							}
						}
					}

				} else {
					records = datapool1.getRecords();
				}

				// Iterations equal the number of selected records, capped at 2000; beyond that the
				// whole generation fails.
				iterations = records.size();
				if (iterations > 2000)
					throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.19"), Integer.valueOf(2000)));

				// the real iterations will be handled below if all keyword steps have no datapool usage
				// -----------------------
				// Go through the columns, map variable name to column index, we will need this to correctly get the column in the record correctly.
				// -----------------------
				Integer vindex = 0;
				// Column index follows the order of the variables list, so lookups by variable
				// name find the matching cell position in each record.
				for (VariableDTO temp : variables) {
					datapoolIdAndColumnMap.put(temp.getName(), vindex);
					vindex++;
				}
			}

		}

		// Set now, but lowered to 1 below for manual scripts whose steps never touch the main
		// datapool.
		result.setIterations(iterations);

		if (script instanceof IManualExecutionScript) {
			
			boolean datapoolUsed = false;

			ILinkService linkService = getService(ILinkService.class);
			ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
			
			boolean chooseScriptFromUnassignedChannel = checkScriptSelectionFromUnassginedChannelAllowed(processArea);

			//steps
			IManualExecutionScript manual = (IManualExecutionScript) script;
			IExecutionElement2Service elem2Service = getService(IExecutionElement2Service.class);
			IManualExecutionScriptStepLookupService lookupService = getService(IManualExecutionScriptStepLookupService.class);//step lookup service.
			//look up the execution element helpers of the script
			IManualExecutionScriptStepLookup lookup = lookupService.findScriptStepLookupByScript_StateId(manual, CommonUtils.resolveStateId(script, rSvc));
			List<IExecutionElement2Helper> steps2 = lookup.getElement2Helpers();

			if (steps2 == null || steps2.size() == 0) {
				throw new TeamRepositoryException(Messages.getClientString("ExecutionNoStepInScript"));
			}

			int j = 0;

			// Indexed by step position in steps2; the loops below rely on steps2 iterating in the
			// same order each time so j and i line up with these flags.
			boolean[] datapoolUsedElements =  new boolean[steps2.size()];
			
			//the other steps
			Map<UUID, boolean[]> keywordDatapoolUseMap = new HashMap<UUID, boolean[]>();//map keyword to usage of the main datapool
			
			if(isDatapool) {
				

				Iterator<IExecutionElement2Helper> executionElementIter = steps2.iterator();

				while(executionElementIter.hasNext()){

					IExecutionElement2Helper helper = executionElementIter.next();
					IExecutionElement2 tempElement = elem2Service.getExecutionElement2State(helper);
					
					IItemHandle exeKeyword = tempElement.getKeyword();
					
					if(exeKeyword != null) {
						
						// Each keyword is inspected only once; its datapool usage is cached in
						// keywordDatapoolUseMap by keyword item id.
						if(keywordDatapoolUseMap.get(exeKeyword.getItemId()) == null) {//not yet inspected 
							if(updateDpUseInKeyowrsAndCheckIfMainDpUsedInKeyword(rSvc, linkServiceLibrary, keywordDatapoolUseMap, tempElement, datapoolH, channelH, processArea)) {
								datapoolUsed = true;
							}
						}
						
					} else {
					
						IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(tempElement);
						// A plain step counts as using the datapool when at least one datapool
						// link has it as the source.
						int datapoolLinkCnt = linkServiceLibrary.findLinksBySource("com.ibm.rqm.datapool.linkType.executionElement", sourceRef).getResultSize();
						
						if(datapoolLinkCnt > 0) {
							datapoolUsedElements[j] = true;
							datapoolUsed = true; //found at least one step that is using the datapool of the main script.
						}
					
					}
					j++;
				}

				// When no step or keyword references the main datapool, repeating the steps per
				// record would only duplicate them, so a single iteration is run.
				if(!datapoolUsed) {
					iterations = 1;
					result.setIterations(iterations);
				}
			}//if(isDatapool){	


			RecordDTO recordDTO = null;
			IExecutionScriptService scriptSvc = null;

			IKeywordRestService kSvc = getService(IKeywordRestService.class);
			IExecutionResultService erSvc = getService(IExecutionResultService.class);
			
			
			// LOOP BEGIN 
			for (int inexindx  = 0;  inexindx < iterations;  inexindx++) {

				if(isDatapool) {
					recordDTO = records.get(inexindx);
				}

				int i = 0;
				for (IExecutionElement2Helper helper : steps2) {
					IExecutionElement2 tempElement = elem2Service.getExecutionElement2State(helper);

					// Get the keyword
					IItemHandle exeKeyword = tempElement.getKeyword();


					if (exeKeyword != null && tempElement.getElementType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {

						UUID sId = exeKeyword.getItemId();

						// KeywordCache keeps the keyword, its chosen script and its datapool
						// mapping so repeated uses of the same keyword, across steps and
						// iterations, do not fetch them again.
						KeywordCache ic = keywordMap.get(sId);
						
						if(ic == null){

							IExecutionScript keywordScript = null;
							IDatapoolHandle keyDatapoolH = null;
							
							IKeyword keyword = null;

							IKeywordHandle keyH =  (IKeywordHandle)(IKeyword.ITEM_TYPE).createItemHandle(exeKeyword.getItemId(), null);
							keyword = (IKeyword) rSvc.fetchItem(keyH, IRepositoryItemService.COMPLETE);
							
							ic = new KeywordCache();
							// Put into the map before it is filled; if an exception is thrown
							// below, the whole generation aborts, so a half-filled entry is never
							// reused.
							keywordMap.put(sId, ic);
							
							ic.keyword = keyword;

							// Get script handle
							IVersionedExecutionScriptHandle vScriptH = null;

							// Do this before the next call
							if(scriptSvc == null){
								scriptSvc = getService(IExecutionScriptService.class);
							}

							//if channel is null, choose default script
							if(channelH == null){

								vScriptH = keyword.getVDefaultScript();

								if (vScriptH == null) {
									throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordNotHavingDefaultScript"), keyword.getName()));
								}

							} else {

								// With a channel, the channel's default script is used; falling
								// back to the keyword's default script is allowed only when the
								// process area permits choosing from an unassigned channel.
								vScriptH = kSvc.getDefaultScriptForChannel(keyword, channelH);
								if(vScriptH == null) {
									
									if(!chooseScriptFromUnassignedChannel) {
										Channel channel = (Channel)rSvc.fetchItem(channelH, null);
										throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordChannelNotHavingDefaultScript"), keyword.getName(), channel.getName()));
									} else {
										vScriptH = keyword.getVDefaultScript();
										if (vScriptH == null) {
											Channel channel = (Channel)rSvc.fetchItem(channelH, null);
											throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordChannelAndUnassignedNotHavingDefaultScript"), keyword.getName(), channel.getName()));
										}
									}
								}
							}

							// Keyword script
							keywordScript = scriptSvc.getExecutionScriptByHandle(vScriptH);
							
							ic.keywordScript = keywordScript;

							// get datapool of keyword main script
							if (keywordScript instanceof IManualExecutionScript) {// only manual is supported

								IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(keywordScript);
								ILinkCollection allLinks = linkServiceLibrary.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", reference).getAllLinksFromHereOn();

								// Only the first datapool link of the keyword script is used.
								if (allLinks.size() > 0) {
									ILink link = (ILink) allLinks.iterator().next();

									// get the datapool of the script
									keyDatapoolH = (IDatapoolHandle)link.getTargetRef().resolve();

									// A keyword on the same datapool as the main script shares its
									// column map and selected records, so it follows the same row
									// filter.
									if(datapoolH != null && keyDatapoolH.sameItemId(datapoolH)){

										ic.keyDatapoolMap = datapoolIdAndColumnMap;
										ic.keyDatapoolRecords = records;

									} else {

										// check if this keyword uses datapool
										boolean usesDatapool = keywordDatapoolUseMap.get(keyword.getItemId()) != null;

										// get datapool for Keyword
										if (usesDatapool)  {

											IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
											datapoolParam.isDataRequired = true;
											datapoolParam.isIterationRequired = true;
											datapoolParam.includeArchived = true;
											datapoolParam.itemId = keyDatapoolH.getItemId().getUuidValue();
											datapoolParam.showRowNumber = true;

											IDatapoolRestService dpSvc = getService(IDatapoolRestService.class);

											DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);

											List<VariableDTO> variables = datapools[0].getVariables();
											List<RecordDTO> keyRecords = datapools[0].getRecords();

											Integer vindex = 0;

											Map<String, Integer> keyDatapoolIdAndColumnMap = new HashMap<String, Integer>();

											Iterator<VariableDTO> iter = variables.iterator();

											while (iter.hasNext()) {
												VariableDTO temp = iter.next();
												keyDatapoolIdAndColumnMap.put(temp.getName(), vindex);
												vindex++;
											}

											ic.keyDatapoolMap = keyDatapoolIdAndColumnMap;
											ic.keyDatapoolRecords = keyRecords;
										}
									}	
								}

							}
						}

						// Keyword steps are expanded by addKeywordSteps with the iteration index
						// and the current main record.
						addKeywordSteps(rSvc, result, tempElement, ic, inexindx, step_pending_state_id, keywordDatapoolUseMap.get(sId), dereferenceVariables, recordDTO, lookupStepRequirements, linkService, linkServiceLibrary);

					} else {

						// Verification steps are rejected: it is logged and the whole generation
						// fails.
						if(tempElement.getElementType() != null && tempElement.getElementType().equals("com.ibm.rqm.execution.common.elementtype.verification")) {
							LogUtils.error("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] {manual.getName()} );	
							throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] {manual.getName()} ));
						}
						
						// if not keyword, create steps normally
						IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();

						if(recordDTO != null){
							// The first cell holds the row number, present because showRowNumber
							// was requested.
							String rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
							stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
						}

						stepResult.setStepType(tempElement.getElementType());

						List<IExecutionVariableHandle> vars = tempElement.getExecutionVariables();

						boolean byPassExecutionVariable = false;

						// Steps with execution variables are unescaped and have project variables
						// substituted before any datapool substitution.
						if (vars != null && vars.size() > 0) {
							byPassExecutionVariable = true;
						}

						IContent descriptionHandle = tempElement.getContent();

						if (descriptionHandle != null) {
							String description = fromIContent(descriptionHandle);

							if (byPassExecutionVariable) {
								description = CommonUtils.unescape(description);
								description = CommonUtils.unEscapeUnicode(description);

								// Replace project execution variables with values
								description = ExecutionVariableUtil.replaceProjectExecutionVariables(description, null, true, rSvc);

							}

							if (description != null && description.trim().length() > 0) {

								// Datapool values are substituted only in steps flagged as using
								// the datapool, unless full variable dereferencing was requested;
								// the result is passed only in the dereferencing case.
								if(dereferenceVariables || datapoolUsed && datapoolUsedElements[i]) {
									description = ExecutionRestServiceUtil.replaceDatapoolAndVariables(description, datapoolIdAndColumnMap, recordDTO, dereferenceVariables?result:null, rSvc, erSvc);
								}

								stepResult.setDescription(createIContent(description,  "application/xhtml+xml"));
							}
						}


						IContent expectedResultHandle = tempElement.getExpectedResult();

						if (expectedResultHandle != null) {
							String expectedResult = fromIContent(expectedResultHandle);

							if (byPassExecutionVariable) {
								expectedResult = CommonUtils.unescape(expectedResult);
								expectedResult = CommonUtils.unEscapeUnicode(expectedResult);
								// Replace project execution variables with values
								expectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(expectedResult, null, true, rSvc);
							}


							if (expectedResult != null && expectedResult.trim().length() > 0) {
								
								if(dereferenceVariables || datapoolUsed && datapoolUsedElements[i]) {
									expectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(expectedResult, datapoolIdAndColumnMap, recordDTO, dereferenceVariables?result:null, rSvc, erSvc);
								}

								stepResult.setExpectedResult(createIContent(expectedResult, "application/xhtml+xml"));
							}
						}


						stepResult.setKeywordType(KeywordStepType.NOTKEYWORD_LITERAL);
						stepResult.setStartTime(0);
						// Start time 0 and end time now mark a pending step that has not been run
						// yet.
						stepResult.setEndTime(System.currentTimeMillis());
						stepResult.setTestedBy(getAuthenticatedContributor());
						stepResult.setResult(step_pending_state_id);

						stepResult.setComment2(tempElement.getComment());
						stepResult.setCompare(tempElement.getCompare());
						stepResult.getAttachments().addAll(tempElement.getAttachments());

						// Saved before being attached to the result, and before any requirement
						// link is created from it.
						stepResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, stepResult);
						result.addStepResult(stepResult); // LAST STEP FOR NO KEYWORD STEPS.

						if (lookupStepRequirements) {
							createStepResult2RequirementLink(linkService, linkServiceLibrary, tempElement, stepResult);
						}
					}
					
					// Incremented for keyword and plain steps alike, keeping i aligned with
					// datapoolUsedElements.
					i++;
				}
				
			}
			
			//for iter

		}

	}
}
