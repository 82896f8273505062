/*
 * Exports test case execution records as CSV rows. The anonymous handler first turns the selected
 * repository items into execution work item summary DTOs with one REST call, asking for defects
 * and test suite execution records only when the chosen columns need them. It then supplies the
 * default column layout and a writer that turns each column or EMF feature of a DTO into a cell
 * string. Most computed cells read the DTO's current result. A few, such as blocking defects,
 * virtual service and default script ID, make extra service calls or queries for every row.
 * Columns matched by name are tried before features, and anything left unmatched goes to the
 * superclass writer.
 */
package com.ibm.rqm.print.csv.service.impl;

import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestPackage;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.print.common.rest.dto.TargetItemDTO;
import com.ibm.rqm.print.csv.service.ITestCaseExecutionRecordCSVService;
import com.ibm.rqm.risk.common.model.RiskPackage;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * CSV export service for test case execution records.
 */
@SuppressWarnings("rawtypes")
public class TestCaseExecutionRecordCSVService extends AbstractCategoryCSVService implements ITestCaseExecutionRecordCSVService {
	
	/**
	 * Shared logger. The writer uses it when a blocking-defect or deployment link lookup throws,
	 * and leaves that cell null.
	 */
	static final Log _logger = LogFactory.getLog(TestCaseExecutionRecordCSVService.class);

	/**
	 * All export behaviour of this service lives in the anonymous CategoryCSVHandler subclass
	 * returned here, including its nested writer.
	 */
	@Override
	protected CSVHandler createCSVHandler() {
		return new CategoryCSVHandler(this) {
			
			// These column names have no DTO feature behind them. getDefaultColumns registers
			// them, and the writer's column overload matches them by name to compute the cell.
			private static final String DEFECTS = "defects"; //$NON-NLS-1$
			private static final String DEFECTS_URL = "defectsURL"; //$NON-NLS-1$
			private static final String REQ_LINK = "reqTCLink"; //$NON-NLS-1$
			private static final String REQ_LINK_URL = "reqTCLinkURL"; //$NON-NLS-1$
			private static final String BUILD = "buildRecordName"; //$NON-NLS-1$
			private static final String BLOCKING = "isBlocking"; //$NON-NLS-1$
			private static final String VIRTUAL_SERVICE = "virtualService";//$NON-NLS-1$
			private static final String TOTAL_POINTS = "totalPoints"; //$NON-NLS-1$
			// TSERS_ID is only used as a child column placed before the test suite execution
			// record column, so the IDs sit beside the names.
			private static final String TSERS_ID = "tsersID"; //$NON-NLS-1$
			private static final String LAST_ROLLUP_RESULT = "rollupStateIds"; //$NON-NLS-1$
			private static final String ROLLUP_RESULT = "rollupResult" ;//$NON-NLS-1$
			
			// Per-handler helpers. channelHelper formats the channels cell. copyHelper is built
			// from the copied-root and copied-from features of the summary DTO plus the matching
			// execution record attribute names, so it can append the copy columns and later
			// recognise and fill them.
			CSVChannelHelper channelHelper = new CSVChannelHelper();
			CSVCopyHelper copyHelper = new CSVCopyHelper(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CopiedRootArtifact(),RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CopiedFromArtifact(), ExecutionPackage.eINSTANCE.getExecutionRecord_CopiedRoot().getName(), ExecutionPackage.eINSTANCE.getExecutionRecord_CopiedFrom().getName());
		
			// Produces the row objects the writer iterates over. The extra data requested from the
			// REST service depends on the chosen columns, so a column added to the layout may also
			// need a matching resolve flag here.
			@Override
			protected List toSummaryDTO(IItem[] items, AbstractCSVService.PLEOptions options) throws TeamRepositoryException {
				
				// The REST service takes handles, so the items are copied into a list in the same
				// order. An empty array gives an empty list.
				List<IItemHandle> itemHandles = new ArrayList<IItemHandle>(items.length);
				for (int i = 0; i < items.length; i++) {
					itemHandles.add(items[i]);
				}
				
				ITestcaseExecutionRecordRestService restService = getService(ITestcaseExecutionRecordRestService.class);
				
				IPagedSearchRestService.PagedSearchParamWrapper params = new IPagedSearchRestService.PagedSearchParamWrapper();
				
				// The traceability view type is switched on when Column.isTraceability reports
				// that the chosen columns call for it.
				params.traceabilityViewType = Column.isTraceability(columns);
				
				// The global configuration URI and the project area from the export options scope
				// the REST lookup.
				params.gcConfigValue = options.globalConfigurationURI;
				params.processArea = options.projectAreaUUID;
				
				// Defects are resolved when either DEFECTS or DEFECTS_URL is among the columns,
				// because the writer reads both cells from the current result's defect list.
				params.resolveDefects = Column.isColumnPresent(columns, DEFECTS) || Column.isColumnPresent(columns, DEFECTS_URL);
				// Test suite execution record summaries are resolved only when the tserSummary
				// column is judged resolved by isResolvedColumn. The TSERS_ID child reads the same
				// summaries.
				params.resolveTSERs = isResolvedColumn(columns, RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TserSummary().getName());
				// Parent attributes and requirements are requested for every export, whatever
				// columns are chosen.
				params.resolveParentAttributes = true;
				params.resolveRequirements = true;
				
				// The unchecked cast expects the REST service to return execution work item
				// summaries. The writer's getEClass and its casts to ExecutionWorkItemSummaryDTO
				// depend on that same type.
				List<ExecutionWorkItemSummaryDTO> executionWorkItemSummaryDTOs = (List<ExecutionWorkItemSummaryDTO>) restService.toSearchResultsDTO( itemHandles, params);
	
				// When remote link labels must be looked up, the defect DTOs of each record's
				// current result have their labels updated in place before the list is returned.
				// Records without a current result are skipped. Both branches return the same list
				// object.
				if (isRemoteLinkLabelLookupRequired(options)){
					RemoteLinkLabelResolver remoteLinkLabelUpdater =
						new RemoteLinkLabelResolver(getService(IAuthenticatingClientService.class), options.globalConfigurationURI);
					
					for(ExecutionWorkItemSummaryDTO executionWorkItemSummaryDTO: executionWorkItemSummaryDTOs){
						ExecutionResultSummaryDTO currentResult = executionWorkItemSummaryDTO.getCurrentResult();
						if(currentResult != null){
							remoteLinkLabelUpdater.updateRemoteLinkLabelsUsingWorkItemDTOs(currentResult.getDefects());
						}
					}
					return executionWorkItemSummaryDTOs;			
				}
				else {
					return executionWorkItemSummaryDTOs;
				}
				
			}
			
			// Categories are read from this DTO feature. The following overrides tell the category
			// handler the scopes: the execution record item type for its own categories and the
			// test case item type for parent categories.
			@Override
			protected EStructuralFeature getCategoryFeature() {
			return RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Categories();
			}
	
			@Override
			protected String getCategoryScope() {
				return  ITestcaseExecutionRecord.ITEM_TYPE.getName();
			}
			
			@Override
			protected String[] getParentCategoryScope() {
				return    new String[]{ITestCase.ITEM_TYPE.getName()};
			}

			// Custom attributes follow the same split: the test case scope for parent attributes,
			// the execution record scope for its own, and the customAttributes feature to read
			// them from.
			@Override
			protected String getParentCustomAttributeScope() {
				return ItemScope.TEST_CASE_LITERAL.getName();
			}		
			
			@Override
			protected EStructuralFeature getCustomAttributesFeature() {
				return   RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CustomAttributes();
			}
			
			@Override
			protected String getCustomAttributeScope() {
				return ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL.getName();
			}
	
			// Builds the default column order. A Column takes a feature or constant name and may
			// take a second name. newChildBefore and newChildAfter attach a companion column
			// beside its parent; for example, ID is followed by the feed URL, and the test case ID
			// comes right before the test case name. Custom attribute and category columns are
			// inserted in the middle, and copy columns are added last.
			protected List<Column> getDefaultColumns() {
				List<Column> defaultColumns = new ArrayList<Column>();
				
				Column id = new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Id().getName());
				defaultColumns.add(id);			
				id.newChildAfter(FEED_URL);
	
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ExecutionPriority().getName(), "priority")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Name().getName()));
				// The two risk column names come from the risk model package. The writer overrides
				// getRiskFeature to point at the DTO's risk feature.
				defaultColumns.add(new Column(RiskPackage.eINSTANCE.getRisk_CommunityRisk().getName()));
				defaultColumns.add(new Column(RiskPackage.eINSTANCE.getRisk_CalculatedRisk().getName()));
				
				Column testCase = new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TestCaseName().getName());
				defaultColumns.add(testCase);			
				testCase.newChildBefore(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TestCaseId().getName());	    
				
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ConfigName().getName(), "configuration")); //$NON-NLS-1$
				
				Column testPlan = new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TestPlanName().getName());
				defaultColumns.add(testPlan);			
				testPlan.newChildBefore(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TestPlanId().getName());	
				
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_PhaseName().getName(), "testPhases")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_OwnerName().getName(), "ownerUUIDs")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CreatedBy().getName(), "originator")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Estimate().getName()));
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TimeSpent().getName()));
				
				Column defaultScript = new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_DefaultScriptName().getName());
				defaultColumns.add(defaultScript);
				defaultScript.newChildBefore(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_DefaultScriptId().getName());
				
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResultStateName().getName(), "stateIds")); //$NON-NLS-1$
				// The last rollup result has no column of its own on the DTO. The writer fills it
				// from the state name of the DTO's last rollup result.
				defaultColumns.add(new Column(LAST_ROLLUP_RESULT, "rollupStateIds"));  //$NON-NLS-1$
				
				defaultColumns.addAll(getDefaultCustomAttributeColumns());
				
				defaultColumns.addAll(getDefaultCategoryColumns());
				
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Modified().getName()));
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Weight().getName()));
				
				
				// These point columns are named after ExecutionResultSummaryDTO features, not work
				// item features, so the writer resolves them by name through the current result.
				// TOTAL_POINTS is taken from the current result's weight.
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsPassed().getName(), "passedPoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsFailed().getName(), "failedPoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsBlocked().getName(), "blockedPoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsInconclusive().getName(), "inconclusivePoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsDeferred().getName(), "deferredPoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsSkipped().getName(), "skippedPoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsPermFailed().getName(), "permFailedPoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsAttempted().getName(), "attemptedPoints")); //$NON-NLS-1$
				defaultColumns.add(new Column(TOTAL_POINTS, TOTAL_POINTS));
				
				// The build column is filled from the current result's build name.
				defaultColumns.add(new Column(BUILD, BUILD));
				
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResultStartTime().getName(), "resultModified")); //$NON-NLS-1$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResultEndTime().getName(), "resultCompleted")); //$NON-NLS-1$
	
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_RollupResult().getName(), ROLLUP_RESULT)); //$NON-NLS-1
				
				// No branch in the writer matches this column by name, so its value comes from the
				// superclass writer.
				defaultColumns.add(new Column("component", "component")); //$NON-NLS-1$ //$NON-NLS-2$
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TeamAreaName().getName(), RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TeamArea().getName()));
				
				// The defects URL child sits before the defect names. Both cells come from one
				// defect list, and the column name decides whether URLs or names are written.
				Column defects = new Column(DEFECTS, DEFECTS, 1);
				defaultColumns.add(defects);			
				defects.newChildBefore(DEFECTS_URL);
				
				// Blocking defects are looked up through links for each row at write time, not
				// taken from the DTO.
				defaultColumns.add(new Column(BLOCKING, BLOCKING, 0));
				
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Channels().getName(), "channelIds")); //$NON-NLS-1$
				defaultColumns.add(new Column(VIRTUAL_SERVICE));
				
				// This column shows the names of the test suite execution records. Its TSERS_ID
				// child, placed before it, lists their EwiId values.
				Column tsers = new Column(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TserSummary().getName(), "testSuiteExecutionRecord"); //$NON-NLS-1$
				defaultColumns.add(tsers);
			    tsers.newChildBefore(TSERS_ID);
			    
			    // The requirement link column and its URL child are both filled from the DTO's
			    // link type DTOs, filtered to the validates-requirement link type.
			    Column reqLink = new Column(REQ_LINK, REQ_LINK, 1);
			    defaultColumns.add(reqLink);
			    reqLink.newChildBefore(REQ_LINK_URL);

			    
			    // The script step count columns have no special case, so the superclass writer
			    // formats them straight from their features.
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCount().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountAttempted().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountBlocked().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountDeferred().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountSkipped().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountFailed().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountInconclusive().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountPassed().getName()));
			    defaultColumns.add(new Column( RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ScriptStepCountPermFailed().getName()));

				// Copy From		
				copyHelper.addCopyColumns(defaultColumns);
				
				// Copy columns were appended by copyHelper just before this return, so they always
				// end the default list.
				return defaultColumns;
			}
	
			// The writer has two getCSVFieldString overloads. The column overload handles computed
			// and constant-named columns first, and the feature overload formats particular
			// features. Each one delegates to super when nothing matches.
			@Override
			@SuppressWarnings("unchecked")
			protected CSVWriter createCSVWriter(CSVHandler csvHandler) {
				return new CategoryCSVWriter(this, csvHandler) {
					@Override
					protected EClass getEClass() {
						// Tells the writer that every row is an ExecutionWorkItemSummaryDTO.
						return RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO();
					}
					
					@Override
					protected EStructuralFeature getRiskFeature()
					{
						return RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Risk();
					}
					
					// Resolves a cell by column name. When the current result is null, point
					// columns give ZERO, ROLLUP_RESULT gives "false" and the defect columns give
					// null. BUILD and LAST_ROLLUP_RESULT have no return in that case, so control
					// falls through to super.getCSVFieldString with the same arguments.
					@Override
					protected String getCSVFieldString(EObject eObject, Column column, TargetItemDTO printDTO) {
			             String columnName = column.getName();
			
			             // Example: for DEFECTS_URL, getURL is true, and CSVUtilities builds the
			             // field from the current result's defects using the print URI's global
			             // configuration context. For DEFECTS the same list is passed with getURL
			             // false.
			             if (columnName.equals(DEFECTS) || columnName.equals(DEFECTS_URL)) {
							ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
							
							if (summary != null) {
								List<TestArtifactWorkItemDTO> defects = summary.getDefects();
								boolean getURL = columnName.equals(DEFECTS_URL);
								return CSVUtilities.getDefectsField(defects, printDTO.getUri().getGlobalConfigurationContext(), getURL);
					    	 }
					    	 return null;
						} else if (columnName.equals(BUILD)) {
							ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
							if (summary != null) {
								return summary.getBuildName();
							}			
						} else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsPassed().getName())) {
			                ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
			                if (summary != null) {
			                	return Integer.toString(summary.getPointsPassed());
			                }
			                return ZERO;
					    } else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsFailed().getName())) {
					    	ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
					    	if (summary != null) {
					    		return Integer.toString(summary.getPointsFailed());
					    	}
					    	return ZERO;
					    } else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsBlocked().getName())) {
					    	ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
					    	if (summary != null) {
					    		return Integer.toString(summary.getPointsBlocked());
					    	}
					    	return ZERO;
					    } else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsInconclusive().getName())) {
					    	ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
					    	if (summary != null) {
					    		return Integer.toString(summary.getPointsInconclusive());
					    	}
					    	return ZERO;
					    } else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsDeferred().getName())) {
					    	ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
					    	if (summary != null) {
					    		return Integer.toString(summary.getPointsDeferred());
					    	}
					    	return ZERO;
					    } else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsSkipped().getName())) {
					    	ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
					    	if (summary != null) {
					    		return Integer.toString(summary.getPointsSkipped());
					    	}
					    	return ZERO;
					    } else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsPermFailed().getName())) {
					    	ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
					    	if (summary != null) {
					    		return Integer.toString(summary.getPointsPermFailed());
					    	}
					    	return ZERO;
					    } else if (columnName.equals(RestPackage.eINSTANCE.getExecutionResultSummaryDTO_PointsAttempted().getName())) {
					    	ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
					    	if (summary != null) {
					    		return Integer.toString(summary.getPointsAttempted());
					    	}
					    	return ZERO;
					    } else if (columnName.equals(TOTAL_POINTS)) {
			                ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
			                if (summary != null) {
			                	return Integer.toString(summary.getWeight());
			                }
			                return ZERO;
					   } else if (columnName.equals("channels")) { //$NON-NLS-1$
						   return channelHelper.getCSVFieldString(eObject, column, clientLocale);	
					   } else if (columnName.equals(LAST_ROLLUP_RESULT)) {
						   ExecutionResultSummaryDTO summary = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_LastRollupResult());
							if (summary != null) {
								return summary.getStateName();
							}
						}	else if (columnName.equals(ROLLUP_RESULT)) {
						   ExecutionResultSummaryDTO dto = (ExecutionResultSummaryDTO) eObject.eGet(RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResult());
						   if (dto != null) {
							   return String.valueOf(dto.isRollupResult());
						   }
						   return  "false"; //$NON-NLS-1$
					   } else if (columnName.equals(BLOCKING)) {
						   ExecutionWorkItemSummaryDTO dto = (ExecutionWorkItemSummaryDTO) eObject;
						   UUID uuid = UUID.valueOf(dto.getItemId());
						   IItemHandle handle = ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(uuid, null);
						   ITestcaseExecutionRecordService restService = getService(ITestcaseExecutionRecordService.class);
						   try {
							   Collection<ILink> blockingDefectLinks = restService.findLinks(handle, LinkEndpoints.TER_BLOCKING_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
							   return  CSVUtilities.getBlockingDefectsField(blockingDefectLinks);
						   } catch (TeamRepositoryException e) {
							   _logger.error("An unexpected error occurred retreiving blocking defects during CSV Export",e); //$NON-NLS-1$
						   }
						   return null;
					   } else if (columnName.equals(VIRTUAL_SERVICE)) {
						   try {
							   IItemHandle testcaseExecutionRecordItemHandle = ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(((ExecutionWorkItemSummaryDTO) eObject).getItemId()), null);
							   ITestcaseExecutionRecordService teRecordService = getService(ITestcaseExecutionRecordService.class);
							   Collection<ILink> runsOnDeploymentLinks = teRecordService.findLinks(testcaseExecutionRecordItemHandle, LinkEndpoints.TER_RUNS_ON_DEPLOYMENT.getLinkType(), ITestArtifactCommon.EndpointType.SOURCE);
							   if (runsOnDeploymentLinks != null && !runsOnDeploymentLinks.isEmpty()) {
								   return runsOnDeploymentLinks.iterator().next().getTargetRef().getComment();
							   }
						   } catch (TeamRepositoryException e) {
							   _logger.error("An unexpected error occurred retreiving the deployment plan during CSV Export", e); //$NON-NLS-1$
						   }

						   return null;
					   } else if (columnName.equals(TSERS_ID)) {
						   ExecutionWorkItemSummaryDTO dto = (ExecutionWorkItemSummaryDTO)eObject;
						   return getCSVFieldListReferences(dto.getTserSummary(), RestPackage.eINSTANCE.getTestExecutionSuiteElementSummaryDTO_EwiId());
					   } else  if (columnName.equals(REQ_LINK) || columnName.equals(REQ_LINK_URL)) {
						   String linkType = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement"; //$NON-NLS-1$
						   linkType = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement"; //$NON-NLS-1$
						   EStructuralFeature linksFeature = RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_LinkTypeDTOs();
							return CSVUtilities.getLinksField(eObject, linksFeature, linkType, printDTO.getUri().getGlobalConfigurationContext(), columnName.equals(REQ_LINK_URL)); 
					   } else if (copyHelper.isCopyColumn(columnName)) {								
							return copyHelper.getCopyColumnStringValue(eObject, columnName);
						}
				
			             return super.getCSVFieldString(eObject, column, printDTO);
					}
					
					// Resolves a cell by feature. It formats dates, priority, times, team area,
					// owner and originator with the superclass helpers, and replaces null names
					// with localized labels. Every other feature goes to super.
					@Override
					protected String getCSVFieldString(EObject eObject, EStructuralFeature feature ) {
						if ( 
								feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Modified() ||
								feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResultStartTime()  ||
								feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CurrentResultEndTime() ) {				
							return getCSVFieldDateString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ExecutionPriority()) {
							return getCSVFieldPriority(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_Estimate() 
								|| feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TimeSpent()) {
							return getCSVFieldTimeString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_DefaultScriptId()) {
							ExecutionWorkItemSummaryDTO dto = (ExecutionWorkItemSummaryDTO)eObject;
							
							if (dto.getDefaultScriptId()== null) {
								return null;
							}
							UUID uuid = UUID.valueOf(dto.getDefaultScriptId());
								
							BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel model = BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
							IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
							query.select(model.executionScript().id());
									
							List<Object> queryParams = new ArrayList<Object>();
									 
							// The predicate uses a UUID placeholder argument. queryParams supplies
							// its value in the same order, so each newUUIDArg needs exactly one
							// matching entry in queryParams.
							IPredicate predicate = model.itemId()._eq(query.newUUIDArg());
							queryParams.add(uuid);		
							query.filter(predicate);
							query.distinct();
									
							return collate(query, queryParams);
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TeamAreaName()) {
							return getCSVFieldTeamAreaString(eObject, feature);
						}  else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_OwnerName()) {
							return getCSVFieldOwnerString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_PhaseName()) {
							// Phase, configuration and test plan names fall back to the localized
							// "labelUnassigned" message when the superclass returns null. The
							// default script name falls back to "labelNone".
							String phaseName = super.getCSVFieldString(eObject, feature);
							if (phaseName == null) {
								phaseName = Messages.getClientString("labelUnassigned", clientLocale);  //$NON-NLS-1$
							}
							return phaseName;
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_ConfigName()) {
							String configName = super.getCSVFieldString(eObject, feature);
							if (configName == null) {
								configName = Messages.getClientString("labelUnassigned", clientLocale);  //$NON-NLS-1$
							}
							return configName;
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_CreatedBy()) {
							return getCSVFieldOriginatorString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TestPlanName()) {
							String testPlanName = super.getCSVFieldString(eObject, feature);
							if (testPlanName == null) {
								testPlanName = Messages.getClientString("labelUnassigned", clientLocale);  //$NON-NLS-1$
							}
							return testPlanName;
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_DefaultScriptName()) {
							String testScriptName = super.getCSVFieldString(eObject, feature);
							if (testScriptName == null) {
								testScriptName = Messages.getClientString("labelNone", clientLocale);  //$NON-NLS-1$
							}
							return testScriptName;
						} else if (feature == RestPackage.eINSTANCE.getExecutionWorkItemSummaryDTO_TserSummary()) {
							// The test suite execution record column lists the Name of each
							// summary element, while the TSERS_ID column lists the EwiId values of
							// the same list.
							ExecutionWorkItemSummaryDTO dto = (ExecutionWorkItemSummaryDTO)eObject;
							return getCSVFieldListReferences(dto.getTserSummary(), RestPackage.eINSTANCE.getTestSuiteExecutionRecordSummaryDTO_Name());
						} else {
							return super.getCSVFieldString(eObject, feature);
						}		
					}
				};
			}
		};
	}

}
