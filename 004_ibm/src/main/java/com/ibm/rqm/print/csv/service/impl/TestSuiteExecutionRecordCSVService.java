/*
 * Exports test suite execution records as CSV. The CSV service builds a category-aware handler.
 * The handler turns repository items into test suite execution record summary DTOs through the
 * REST service, and declares which categories and custom attributes apply and which columns appear
 * by default. Its writer then turns each DTO field or named column into cell text. Formatting runs
 * in two layers: a feature-keyed overload for plain DTO attributes and a column-name-keyed
 * overload for values read from the record's current or last rollup result group. Any case this
 * file does not handle is passed to the superclass writer.
 */
package com.ibm.rqm.print.csv.service.impl;

import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestPackage;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordSummaryDTO;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.print.common.rest.dto.TargetItemDTO;
import com.ibm.rqm.print.csv.service.ITestSuiteExecutionRecordCSVService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * CSV service for test suite execution records; all record-specific behaviour lives in the
 * anonymous handler and writer built by createCSVHandler.
 */
public class TestSuiteExecutionRecordCSVService extends
		AbstractCategoryCSVService implements
		ITestSuiteExecutionRecordCSVService {

	/**
	 * Builds a new handler on each call, each with its own channelHelper instance.
	 */
	protected CSVHandler createCSVHandler() {
		// The anonymous CategoryCSVHandler receives this service so that its getService lookups
		// and inherited options resolve against it.
		return new CategoryCSVHandler(this) {
			
			// Column name shared by the default column list and the writer, which renders it from
			// the current result's defect list.
			private static final String DEFECTS = "defects";//$NON-NLS-1$

			// Name of the child column attached before the defects column; the writer renders it
			// through the same defects path, but with the URL flag set.
			private static final String DEFECTS_URL = "defectsURL";//$NON-NLS-1$

			// Must equal the "buildRecordName" literal used in getDefaultColumns so that the
			// writer's build branch matches that column.
			private static final String BUILD = "buildRecordName";//$NON-NLS-1$

			// Its value equals the "rollupStateIds" default column name; the writer uses it to
			// read the state name of the last rollup result, not of the current one.
			private static final String LAST_ROLLUP_RESULT = "rollupStateIds";//$NON-NLS-1$

			// Matched by the writer to print the current result's rollup flag as "true" or
			// "false".
			private static final String ROLLUP_RESULT = "rollupResult";//$NON-NLS-1$

			// A single helper serves every row this handler writes; it renders the channels
			// column.
			private CSVChannelHelper channelHelper = new CSVChannelHelper() ;
			
			// Converts the selected items into summary DTOs with one bulk REST call, then
			// optionally resolves defect link labels on those DTOs before they are returned for
			// writing.
			protected List /*<TestSuiteExecutionRecordSummaryDTO>*/ toSummaryDTO(
					IItem[] items, PLEOptions options) throws TeamRepositoryException {
				// Each item is added as-is to a raw list sized to the array. An empty array gives
				// an empty list, and the REST call is still made with it.
				List /*<IItemHandle>*/ itemHandles = new ArrayList/*<IItemHandle>*/(items.length);
				for (IItem item : items) {
					itemHandles.add(item);
				}
				// The REST service is looked up through the service on every call rather than
				// cached in the handler.
				ITestSuiteExecutionRecordRestService restService = (ITestSuiteExecutionRecordRestService)getService(ITestSuiteExecutionRecordRestService.class);
				

				// The search parameters carry the global configuration and project area from the
				// export options into the REST conversion.
				IPagedSearchRestService.PagedSearchParamWrapper params = new IPagedSearchRestService.PagedSearchParamWrapper();
				params.gcConfigValue = options.globalConfigurationURI;
				params.projectArea = options.projectAreaUUID;
				params.processArea = options.projectAreaUUID;
				// The traceability flag is derived from the currently chosen columns, so it
				// depends on the column set the inherited handler holds when this runs.
				params.traceabilityViewType = Column.isTraceability(columns);
				// Test case counts are requested because the testCases* columns in the writer read
				// getCountsTestCase from each DTO's current result.
				params.includeTestCaseCounts = true;
				List /*<TestSuiteExecutionRecordSummaryDTO>*/ dtos = restService
						.toSearchResultsDTO(itemHandles, params);
				// Remote link labels are resolved only when the options call for it. One resolver,
				// bound to the same global configuration URI, is reused for every DTO in the
				// batch.
				if (isRemoteLinkLabelLookupRequired(options)) {
					RemoteLinkLabelResolver remoteLinkLabelUpdater = new RemoteLinkLabelResolver((IAuthenticatingClientService) getService(IAuthenticatingClientService.class), options.globalConfigurationURI);
					for (Object object : dtos) {
						TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO)object;
						ExecutionResultGroupSummaryDTO currentResult = dto
								.getCurrentResult();
						// Records without a current result group have no defects to resolve and
						// are skipped. The defects columns print nothing for them.
						if(currentResult != null){
							remoteLinkLabelUpdater
									.updateRemoteLinkLabelsUsingWorkItemDTOs(
											currentResult.getDefects()
											);
						}
					}
				}
				return dtos;
			}
			
			// Tells the inherited category logic which DTO feature holds a record's categories.
			protected EStructuralFeature getCategoryFeature() {
				return RestPackage.eINSTANCE
						.getTestSuiteExecutionRecordSummaryDTO_Categories();
			}

			// Categories are looked up under the execution record item type's name.
			protected String getCategoryScope() {
				return ITestSuiteExecutionRecord.ITEM_TYPE.getName();
			}

			// A single parent scope, the test suite item type, is also offered for category
			// lookups.
			protected String[] getParentCategoryScope() {
				return new String[] { ITestSuite.ITEM_TYPE.getName() };
			}

			// Feature on the summary DTO that holds custom attribute values for the inherited
			// custom attribute columns.
			protected EStructuralFeature getCustomAttributesFeature() {
				return RestPackage.eINSTANCE
						.getTestSuiteExecutionRecordSummaryDTO_CustomAttributes();
			}

			// Custom attribute definitions are selected by the test suite execution record item
			// scope.
			protected String getCustomAttributeScope() {
				return ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL.getName();
			}

			// Builds a fresh list of default columns on every call. Most column names come from
			// EMF feature names, so renaming a model feature changes the column name as well. The
			// second constructor argument is a separate string, often an id such as "priority" or
			// "ownerUUIDs", and is kept alongside the name.
			protected List /*<Column>*/ getDefaultColumns() {
				List /*<Column>*/ defaultColumns = new ArrayList/*<Column>*/();

				// The id column is built first so that a child can be attached to it.
				Column id = new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_Id()
								.getName());
				defaultColumns.add(id);
				// A FEED_URL child is hung on the id column with newChildAfter rather than being
				// added to defaultColumns as a column of its own.
				id.newChildAfter(FEED_URL);
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_ExecutionPriority()
								.getName(), "priority"));//$NON-NLS-1$
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_Name()
								.getName()));

				// The test suite name column gets the test suite id as a child through
				// newChildBefore. The id rides with the name instead of being a separate entry in
				// the list.
				Column testSuite = new Column(RestPackage.eINSTANCE
						.getTestSuiteExecutionRecordSummaryDTO_TestSuiteName()
						.getName());
				defaultColumns.add(testSuite);
				testSuite
						.newChildBefore(RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_TestSuiteId()
								.getName());
				defaultColumns
						.add(new Column(
								RestPackage.eINSTANCE
										.getTestSuiteExecutionRecordSummaryDTO_ConfigName()
										.getName(), "configuration"));//$NON-NLS-1$

				
				// Same name-plus-id pairing as the test suite column, here for the test plan.
				Column testPlan = new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_TestPlanName()
								.getName());
				defaultColumns.add(testPlan);				
				testPlan
						.newChildBefore(RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_TestPlanId()
								.getName());

				
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_PhaseName()
								.getName(),"testPhases"));//$NON-NLS-1$
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_Estimate()
								.getName()));
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_TimeSpent()
								.getName()));
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_OwnerName()
								.getName(), "ownerUUIDs"));//$NON-NLS-1$
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_CreatedBy()
								.getName(), "originator"));//$NON-NLS-1$
				
				defaultColumns
						.add(new Column(
								RestPackage.eINSTANCE
										.getTestSuiteExecutionRecordSummaryDTO_CurrentResultGroupStateName()
										.getName(), "stateIds"));//$NON-NLS-1$
				// The team area column is named after the team area name feature, but its second
				// argument is the team area feature's own name.
				defaultColumns.add(new Column(RestPackage.eINSTANCE
						.getTestSuiteExecutionRecordSummaryDTO_TeamAreaName()
						.getName(),
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_TeamArea()
								.getName()));
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_Weight()
								.getName()));
				// The points columns are named after result-group DTO features. In the writer they
				// are read from the record's current result and print ZERO when that result is
				// missing.
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultGroupSummaryDTO_PointsPassed()
								.getName(), "passedPoints"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultGroupSummaryDTO_PointsFailed()
								.getName(), "failedPoints"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultGroupSummaryDTO_PointsBlocked()
								.getName(), "blockedPoints"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultGroupSummaryDTO_PointsInconclusive()
								.getName(), "inconclusivePoints"));//$NON-NLS-1$
								defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultSummaryDTO_PointsDeferred()
								.getName(), "deferredPoints"));//$NON-NLS-1$
								defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultSummaryDTO_PointsSkipped()
								.getName(), "skippedPoints"));//$NON-NLS-1$
								defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultSummaryDTO_PointsPermFailed()
								.getName(), "permFailedPoints"));//$NON-NLS-1$
								defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultGroupSummaryDTO_PointsAttempted()
								.getName(), "attemptedPoints"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionResultGroupSummaryDTO_RollupResult()
								.getName(), "rollupResult"));//$NON-NLS-1$
				// These three columns use literal names that are not model features. The writer
				// matches them by the same strings (LAST_ROLLUP_RESULT, "totalPoints" and BUILD).
				defaultColumns
				.add(new Column(
						"rollupStateIds", "rollupStateIds"));//$NON-NLS-1$ //$NON-NLS-2$
				// Rendered from the current result's weight, not from a stored total.
				defaultColumns
				.add(new Column(
						"totalPoints", "totalPoints"));//$NON-NLS-1$ //$NON-NLS-2$
				defaultColumns
				.add(new Column(
						"buildRecordName", "buildRecordName"));//$NON-NLS-1$ //$NON-NLS-2$

				// Category and custom attribute columns sit here in the list, after the rollup and
				// build columns and before modified and result completed.
				defaultColumns.addAll(getDefaultCategoryColumns());
				defaultColumns.addAll(getDefaultCustomAttributeColumns());


				// Both this column and result completed go through the date formatting branch of
				// the feature-keyed writer.
				defaultColumns
						.add(new Column(
								RestPackage.eINSTANCE
										.getTestSuiteExecutionRecordSummaryDTO_Modified()
										.getName(), "modified"));//$NON-NLS-1$
				defaultColumns
						.add(new Column(
								RestPackage.eINSTANCE
										.getTestSuiteExecutionRecordSummaryDTO_CurrentResultGroupEndTime()
										.getName(), "resultCompleted"));//$NON-NLS-1$
				defaultColumns.add(new Column(
						"component",//$NON-NLS-1$
						"component"));//$NON-NLS-1$
				
				// The defects column takes an extra constructor argument of 1. A DEFECTS_URL child
				// is attached before it, so the link column travels with it.
				Column defects = new Column(
						DEFECTS, DEFECTS,
						1);
				defaultColumns
				.add(defects);
				defects.newChildBefore(DEFECTS_URL);
				
				// Test case status count columns, named after ExecutionStatusCountsDTO features.
				// The writer reads them from the current result's test case counts.
				defaultColumns
					.add(new Column(
							RestPackage.eINSTANCE
									.getExecutionStatusCountsDTO_Passed()
									.getName(), "testCasesPassed"));//$NON-NLS-1$

				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionStatusCountsDTO_Failed()
								.getName(), "testCasesFailed"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionStatusCountsDTO_Blocked()
								.getName(), "testCasesBlocked"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionStatusCountsDTO_InProgress()
								.getName(), "testCasesInProgress"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionStatusCountsDTO_Inconclusive()
								.getName(), "testCasesInconclusive"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionStatusCountsDTO_NotStarted()
								.getName(), "testCasesNotStarted"));//$NON-NLS-1$
				defaultColumns
				.add(new Column(
						RestPackage.eINSTANCE
								.getExecutionStatusCountsDTO_Total()
								.getName(), "testCasesTotal"));//$NON-NLS-1$
				// The channels column is the last default column. Its second argument is
				// "channelIds".
				defaultColumns.add(new Column(
						RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_Channels()
								.getName(), "channelIds"));//$NON-NLS-1$				
				return defaultColumns;
			}

			// Writer that knows how to turn this handler's DTOs into CSV cells; it is created
			// against this handler and the passed handler.
			protected CSVWriter createCSVWriter(CSVHandler csvHandler) {
				return new CategoryCSVWriter(this, csvHandler) {
					// The EClass of the DTOs that this writer reads.
					protected EClass getEClass() {
						return RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO();
					}
					// Formats a plain DTO attribute by comparing the feature by identity against
					// the RestPackage singleton features. Because the features come from the one
					// package instance, == is enough. Any feature not listed falls through to the
					// superclass.
					protected String getCSVFieldString(EObject eObject,
							EStructuralFeature feature) {
						// Modified and result-group end time are printed as dates.
						if (feature == RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_Modified()
								|| feature == RestPackage.eINSTANCE
										.getTestSuiteExecutionRecordSummaryDTO_CurrentResultGroupEndTime()) {
							return getCSVFieldDateString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_Estimate()
								|| feature == RestPackage.eINSTANCE
										.getTestSuiteExecutionRecordSummaryDTO_TimeSpent()) {
							// Estimate and time spent are printed through the time formatter
							// rather than as raw values.
							return getCSVFieldTimeString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_ExecutionPriority()) {
							// Priority, team area, owner and originator each have a dedicated
							// formatter in the superclass.
							return getCSVFieldPriority(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_TeamAreaName()) {
							return getCSVFieldTeamAreaString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_OwnerName()) {
							return getCSVFieldOwnerString(eObject, feature);
						}
						else if (feature == RestPackage.eINSTANCE
								.getTestSuiteExecutionRecordSummaryDTO_PhaseName()) {
							// A record with no phase shows the client-localized "labelUnassigned"
							// text instead of an empty cell.
							String phaseName = super.getCSVFieldString(eObject,feature);
							if(phaseName == null){
								phaseName = Messages.getClientString("labelUnassigned", clientLocale);//$NON-NLS-1$
							}
							return phaseName;
						}
						else if (feature == RestPackage.eINSTANCE
									.getTestSuiteExecutionRecordSummaryDTO_ConfigName()) {
							// A missing configuration name falls back to the same localized
							// unassigned label as the phase.
							String configName = super.getCSVFieldString(eObject,feature);
								if(configName == null){
									configName = Messages.getClientString("labelUnassigned", clientLocale);//$NON-NLS-1$
								}
								return configName;
							}
						
						else if (feature == RestPackage.eINSTANCE.getTestSuiteExecutionRecordSummaryDTO_CreatedBy()) {
							return getCSVFieldOriginatorString(eObject, feature);
						}
						
						// Every other feature uses the default conversion.
						return super.getCSVFieldString(eObject, feature);
					}
					
					// Formats a column by its name. Many columns are not direct attributes of the
					// record: they come from its current result group, its last rollup result or
					// its test case counts. Branches are checked in order, and any name that
					// matches none of them, or a branch that finds nothing and does not return,
					// ends at the superclass call at the bottom.
					protected String getCSVFieldString(EObject eObject,	Column column,TargetItemDTO printDTO) {
							String columnName = column.getName();
							// Defects and defect URLs share one branch. Both read the defect list
							// of the current result group through EMF reflection.
							if(columnName.equals(DEFECTS) || columnName.equals(DEFECTS_URL)){
								ExecutionResultGroupSummaryDTO summary = (ExecutionResultGroupSummaryDTO) eObject
										.eGet(RestPackage.eINSTANCE
												.getTestSuiteExecutionRecordSummaryDTO_CurrentResult());
								if (summary != null) {
									List defects = summary
											.getDefects();
									
						            // For the "defectsURL" column getURL is true, so
						            // getDefectsField gets the defects, the global configuration
						            // context of the print target's URI, and true. For "defects"
						            // the same call is made with false.
						            boolean getURL = columnName.equals(DEFECTS_URL);
						            return CSVUtilities.getDefectsField(defects, printDTO.getUri()
											.getGlobalConfigurationContext(), getURL);
						            
								}
								// A record with no current result gives null for both defects
								// columns rather than an empty string or ZERO.
								return null;
							}else if(columnName.equals(BUILD)){
								// The build name is read through the execution record's
								// current-result feature. When that is null this branch falls
								// through to the superclass.
								ExecutionResultGroupSummaryDTO summary = (ExecutionResultGroupSummaryDTO) eObject
										.eGet(RestPackage.eINSTANCE
												.getTestSuiteExecutionRecordSummaryDTO_CurrentResult());
								if (summary != null) {
									return summary.getBuildName();
								}
							}
							else if(columnName.equals(RestPackage.eINSTANCE
											.getExecutionResultGroupSummaryDTO_PointsPassed().getName())){
								// Pattern repeated for every points column: cast the row to the
								// summary DTO and print the chosen count of the current result as
								// a decimal string. For example, a current result with 7 passed
								// points prints "7".
								TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
								ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
								if(summary != null){
									int passedPoints = summary.getPointsPassed();
									return Integer.toString(passedPoints);
								}
								// Without a current result the points columns print the inherited
								// ZERO constant instead of an empty cell.
								return ZERO;
							}
							else if(columnName.equals(RestPackage.eINSTANCE
											.getExecutionResultGroupSummaryDTO_Channels().getName())){
								// Channel formatting is handed to the shared channelHelper along
								// with the client locale.
								return channelHelper.getCSVFieldString(eObject, column, clientLocale);
							}
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionResultGroupSummaryDTO_PointsFailed().getName())){
								TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
								ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
								if(summary != null){
									int pointsfailed = summary.getPointsFailed();
									return Integer.toString(pointsfailed);
								}
								return ZERO;
							}
							
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionResultGroupSummaryDTO_PointsBlocked().getName())){
								TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
								ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
								if(summary != null){
									int pointsBlocked = summary.getPointsBlocked();
									return Integer.toString(pointsBlocked);
								}
								return ZERO;
							}
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionResultGroupSummaryDTO_PointsInconclusive().getName())){
								TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
								ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
								if(summary != null){
									int pointsInconclusive = summary.getPointsInconclusive();
									return Integer.toString(pointsInconclusive);
								}
								return ZERO;
							}
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionResultGroupSummaryDTO_PointsDeferred().getName())){
										TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
										ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
										if(summary != null){
											int pointsDeferred = summary.getPointsDeferred();
											return Integer.toString(pointsDeferred);
										}
										return ZERO;
							}
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionResultGroupSummaryDTO_PointsSkipped().getName())){
										TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
										ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
										if(summary != null){
											int pointsSkipped = summary.getPointsSkipped();
											return Integer.toString(pointsSkipped);
									}
									return ZERO;
							}
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionResultGroupSummaryDTO_PointsPermFailed().getName())){
										TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
										ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
										if(summary != null){
											int pointsPermFailed = summary.getPointsPermFailed();
											return Integer.toString(pointsPermFailed);
									}
									return ZERO;
							}
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionResultGroupSummaryDTO_PointsAttempted().getName())){
										TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
										ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
										if(summary != null){
											int pointsAttempted = summary.getPointsAttempted();
											return Integer.toString(pointsAttempted);
									}
									return ZERO;
							}
							else if(columnName.equals("totalPoints")){//$NON-NLS-1$
								TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
								ExecutionResultGroupSummaryDTO summary = dto.getCurrentResult();
								if(summary != null){
									int totalPoints = summary.getWeight();
									return Integer.toString(totalPoints);
								}
								return ZERO;
							}
							else if(columnName.equals(RestPackage.eINSTANCE
									.getExecutionStatusCountsDTO_Passed().getName())){
								TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
								// Two levels may be missing here: the current result, or its test
								// case counts. Either one yields ZERO, and the same guard is
								// repeated in each count branch below.
								ExecutionStatusCountsDTO counts = dto.getCurrentResult() != null ? dto.getCurrentResult().getCountsTestCase() : null;
								if(counts != null){
									return Integer.toString(counts.getPassed());
								}
								return ZERO;
							}
								else if(columnName.equals(RestPackage.eINSTANCE
										.getExecutionStatusCountsDTO_Failed().getName())){
									TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
									ExecutionStatusCountsDTO counts = dto.getCurrentResult() != null ? dto.getCurrentResult().getCountsTestCase() : null;
									if(counts != null){
										return Integer.toString(counts.getFailed());
									}
									return ZERO;
								}
                                else if(columnName.equals(RestPackage.eINSTANCE
                                        .getExecutionStatusCountsDTO_Blocked().getName())){
                                    TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
                                    ExecutionStatusCountsDTO counts = dto.getCurrentResult() != null ? dto.getCurrentResult().getCountsTestCase() : null;
                                    if(counts != null){
                                        return Integer.toString(counts.getBlocked());
                                    }
                                    return ZERO;
                                }
                                else if(columnName.equals(RestPackage.eINSTANCE
                                        .getExecutionStatusCountsDTO_InProgress().getName())){
                                    TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
                                    ExecutionStatusCountsDTO counts = dto.getCurrentResult() != null ? dto.getCurrentResult().getCountsTestCase() : null;
                                    if(counts != null){
                                        return Integer.toString(counts.getInProgress());
                                    }
                                    return ZERO;
                                }
                                else if(columnName.equals(RestPackage.eINSTANCE
                                        .getExecutionStatusCountsDTO_Inconclusive().getName())){
                                    TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
                                    ExecutionStatusCountsDTO counts = dto.getCurrentResult() != null ? dto.getCurrentResult().getCountsTestCase() : null;
                                    if(counts != null){
                                        return Integer.toString(counts.getInconclusive());
                                    }
                                    return ZERO;
                                }
                                else if(columnName.equals(RestPackage.eINSTANCE
                                        .getExecutionStatusCountsDTO_NotStarted().getName())){
                                    TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
                                    ExecutionStatusCountsDTO counts = dto.getCurrentResult() != null ? dto.getCurrentResult().getCountsTestCase() : null;
                                    if(counts != null){
                                        return Integer.toString(counts.getNotStarted());
                                    }
                                    return ZERO;
                                }
                                else if(columnName.equals(RestPackage.eINSTANCE
                                        .getExecutionStatusCountsDTO_Total().getName())){
                                    TestSuiteExecutionRecordSummaryDTO dto = (TestSuiteExecutionRecordSummaryDTO) eObject;
                                    ExecutionStatusCountsDTO counts = dto.getCurrentResult() != null ? dto.getCurrentResult().getCountsTestCase() : null;
                                    if(counts != null){
                                        return Integer.toString(counts.getTotal());
                                    }
                                    return ZERO;
                                }
                                else if(columnName.equals(LAST_ROLLUP_RESULT)){
                                    // Reads the last rollup result, not the current one, and
                                    // prints its state name. When it is absent the branch does not
                                    // return, so the superclass handles the column.
                                    ExecutionResultGroupSummaryDTO summary = (ExecutionResultGroupSummaryDTO) eObject
                                            .eGet(RestPackage.eINSTANCE
                                                    .getTestSuiteExecutionRecordSummaryDTO_LastRollupResult());
                                    if (summary != null) {
                                        return summary.getStateName();
                                    }
                                }
                                else if(columnName.equals(ROLLUP_RESULT)){
                                    // The rollup flag comes from the current result. It is printed
                                    // with String.valueOf, so it is always "true" or "false".
                                    ExecutionResultGroupSummaryDTO dto = (ExecutionResultGroupSummaryDTO) eObject
                                            .eGet(RestPackage.eINSTANCE
                                                    .getTestSuiteExecutionRecordSummaryDTO_CurrentResult());
                                    if (dto != null) {
                                        return String.valueOf(dto.isRollupResult());
                                    }
                                    // A record without a current result is reported as not a
                                    // rollup result.
                                    return "false";//$NON-NLS-1$
                                }
						// Fallback for all other column names and for branches that found no
						// value.
						return super.getCSVFieldString(eObject,column,printDTO);
					}						
				};
			}
		};
	}
}
