/*
 * Builds the CSV export for test plans by supplying a category-aware handler whose writer turns
 * each test plan summary into one CSV row. The handler's toSummaryDTO converts the repository
 * items into summary DTOs through the test plan REST service. When needed, it also fills in remote
 * link labels and fetches execution status into a map keyed by summary DTO. The writer then
 * formats each column from the DTO, that map, the copy helper or the workflow helper. Execution
 * columns can only be written after toSummaryDTO has run with execution columns selected, because
 * only that call fills the map.
 */
package com.ibm.rqm.print.csv.service.impl;

import com.ibm.rqm.execution.common.service.rest.IExecutionRestService;
import com.ibm.rqm.execution.common.web.rest.dto.TestPlanExecutionStatusDTO;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.web.rest.dto.RestPackage;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.print.common.rest.dto.TargetItemDTO;
import com.ibm.rqm.print.csv.service.ITestPlanCSVService;
import com.ibm.rqm.risk.common.model.RiskPackage;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class TestPlanCSVService extends AbstractCategoryCSVService implements
		ITestPlanCSVService {

	@Override
	protected CSVHandler createCSVHandler() {
		
		return new CategoryCSVHandler(this) {

			// Shared by the handler and its writer: it builds the base execution query from the
			// selected columns, supplies the execution columns for the default layout and formats
			// execution values.
			private CSVExecutionHelper executionHelper = 
					new CSVExecutionHelper();

			// These four names serve both as default column names and as the keys the writer
			// dispatches on; the URL variants write link URLs instead of labels.
			private static final String REQ_LINK = "tracereqCollLink";
			private static final String REQ_LINK_URL = "tracereqCollLinkURL";
			private static final String DEV_ITEM_LINK = "tracedevPlanLink";
			private static final String DEV_ITEM_LINK_URL = "tracedevPlanLinkURL";

			// Stays null until toSummaryDTO runs with execution columns selected; HashMap looks
			// rows up through the DTO's equals and hashCode.
			private Map<TestPlanSummaryDTO, TestPlanExecutionStatusDTO> executionLookup = null;	
			
			// Pairs the DTO's copied-root and copied-from features with the planning model's
			// feature names, which become the copy column names.
			private CSVCopyHelper copyHelper = new CSVCopyHelper(
					RestPackage.eINSTANCE.getTestPlanSummaryDTO_CopiedRootArtifact(),
					RestPackage.eINSTANCE.getTestPlanSummaryDTO_CopiedFromArtifact(),
					PlanningPackage.eINSTANCE.getVersionableItem_CopiedRoot().getName(),
					PlanningPackage.eINSTANCE.getVersionableItem_CopiedFrom().getName()
					);

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected List toSummaryDTO(IItem[] items, PLEOptions options) throws TeamRepositoryException {
				
				// Every item must be an IVersionedTestPlan, or the cast throws ClassCastException.
				IVersionedTestPlan[] typedItems = new IVersionedTestPlan[items.length];
				for (int i = 0; i < typedItems.length; i++) {
					typedItems[i] = (IVersionedTestPlan) items[i];
				}
				
				ITestPlanRestService restService = (ITestPlanRestService) getService(ITestPlanRestService.class);
				
				ITestPlanRestService.ParamsTestPlanToDTO params = new ITestPlanRestService.ParamsTestPlanToDTO();
				params.traceabilityViewType = Column.isTraceability(columns);
				params.gcConfigValue = options.globalConfigurationURI;
				params.isPLEEnabledInProject = options.isPLEEnabledForProject;
				params.processArea = options.projectAreaUUID;
				// Asks the service to resolve development plans only when either development plan
				// column, label or URL, is among the selected columns.
				params.resolveDevPlan = Column.isColumnPresent(columns, DEV_ITEM_LINK) || Column.isColumnPresent(columns, DEV_ITEM_LINK_URL);			
				
				TestPlanSummaryDTO[] dtos = restService.toSummaryDTO(typedItems, params);
				
				// Labels are rewritten in place on each DTO's link type DTOs, so the writer later
				// reads the resolved labels.
				if (isRemoteLinkLabelLookupRequired(options)) {
					RemoteLinkLabelResolver remoteLinkLabelUpdater = new RemoteLinkLabelResolver(
							(IAuthenticatingClientService) getService(IAuthenticatingClientService.class), options.globalConfigurationURI);

					for (TestPlanSummaryDTO dto : dtos) {
						remoteLinkLabelUpdater.updateRemoteLinkLabelsUsingTestArtifactLinkTypeDTOs(dto
							.getLinkTypeDTOs());
					}
				}
				
				if (Column.isExecution(columns)) {
					
					IExecutionRestService executionRestService = (IExecutionRestService) getService(IExecutionRestService.class);
					
					// Starts from a query shaped by the selected columns, then fills in the
					// project area and the plan UUIDs in the same order as items.
					IExecutionRestService.ParametersGetTestPlanExecStatus executionParams = this.executionHelper.getBasePlanQuery(columns);
					executionParams.processArea = this.printJobDTO.getProjectArea().getItemId();
					executionParams.versionedTestplanUUIDs = new UUID[items.length];
					for (int i = 0; i < executionParams.versionedTestplanUUIDs.length; i++) {
						executionParams.versionedTestplanUUIDs[i] = items[i].getItemId();
					}
					
					TestPlanExecutionStatusDTO[] executionDTOs = executionRestService.getTestPlanExecutionStatusDTOs(executionParams);
					
					this.executionLookup = new HashMap<TestPlanSummaryDTO, TestPlanExecutionStatusDTO>();
					// Index i pairs executionDTOs[i] with dtos[i], which holds only if the
					// execution service returns results in request order, one per item.
					for (int i = 0; i < dtos.length; i++) {
						// Take the skipped, deferred and blocked points out of the unattempted count.
						if (executionDTOs[i].getPointsTestCase() != null) {
							// For example, unattempted 10, skipped 2, deferred 1 and blocked 3
							// leaves 10 - (2 + 1 + 3) = 4; the null check skips plans that have no
							// test case points.
							executionDTOs[i].getPointsTestCase().setUnAttempted(
									executionDTOs[i].getPointsTestCase().getUnAttempted() -
									(executionDTOs[i].getPointsTestCase().getSkipped() +
									executionDTOs[i].getPointsTestCase().getDeferred() +
									executionDTOs[i].getPointsTestCase().getBlocked()));
						}
						
						this.executionLookup.put(dtos[i], executionDTOs[i]);
					}
					
				}
				
				// Arrays.asList gives a fixed-size list backed by the dtos array.
				return Arrays.asList(dtos);
			}

			// Categories and custom attributes are read from the summary DTO's own features,
			// scoped to the test plan item type.
			@Override
			protected EStructuralFeature getCategoryFeature() {
				return RestPackage.eINSTANCE.getTestPlanSummaryDTO_Categories();
			}

			@Override
			protected String getCategoryScope() {
				return ITestPlan.ITEM_TYPE.getName();
			}

			@Override
			protected EStructuralFeature getCustomAttributesFeature() {
				return RestPackage.eINSTANCE.getTestPlanSummaryDTO_CustomAttributes();
			}

			@Override
			protected String getCustomAttributeScope() {
				return ItemScope.TEST_PLAN_LITERAL.getName();
			}

			@Override
			protected List<Column> getDefaultColumns() {
				
				// Column order here is the CSV column order when the user selects no columns.
				List<Column> defaultColumns = new ArrayList<Column>();
				Column id = new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_Id().getName());
				defaultColumns.add(id);
				// The feed URL column is attached as a child of the id column and placed right
				// after it.
				id.newChildAfter(FEED_URL);
				defaultColumns.add(new Column(RiskPackage.eINSTANCE.getRisk_CommunityRisk().getName()));
				defaultColumns.add(new Column(RiskPackage.eINSTANCE.getRisk_CalculatedRisk().getName()));
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_Priority().getName()));

				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_Name().getName()));
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_State().getName()));
				// The second argument gives this column a separate key name, here "owner",
				// distinct from the DTO feature name.
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_OwnerName().getName(),
						"owner"));
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_CreatedBy().getName(),
						"originator"));
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_TeamAreaName().getName(),
						RestPackage.eINSTANCE.getTestPlanSummaryDTO_TeamArea().getName()));
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_Locked().getName()));
				defaultColumns.add(new Column("component", "component"));
				
				// Category and custom attribute columns come from the parent handler and sit
				// between the fixed fields and the modified date.
				defaultColumns.addAll(getDefaultCategoryColumns());
				defaultColumns.addAll(getDefaultCustomAttributeColumns());
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_Modified().getName()));			
				
				// link column with its URL column placed before it
				Column reqLink = new Column(REQ_LINK, REQ_LINK, 1);
				// Adding the link column before attaching its child keeps the URL column grouped
				// with it.
				defaultColumns.add(reqLink);		
				reqLink.newChildBefore(REQ_LINK_URL);
				
				// link column with its URL column placed before it
				Column devItemLink = new Column(DEV_ITEM_LINK, DEV_ITEM_LINK, 1);
				defaultColumns.add(devItemLink);		
				devItemLink.newChildBefore(DEV_ITEM_LINK_URL);
				
				// The copied-root and copied-from columns go in between the link columns and the
				// test phase column.
				this.copyHelper.addCopyColumns(defaultColumns);				
				
				defaultColumns.add(new Column(RestPackage.eINSTANCE.getTestPlanSummaryDTO_IterationName().getName(),
					"testPhases"));

				// Execution status columns always come last, so they follow all attribute and link
				// columns.
				defaultColumns.addAll(this.executionHelper.getAllPlanColumns());

				return defaultColumns;
			}

			@Override
			protected CSVHandler.CSVWriter createCSVWriter(CSVHandler csvHandler) {
				// The writer formats one field at a time, first by column and then by the EMF
				// feature behind the column.
				return new CategoryCSVWriter(csvHandler) {

					private CSVWorkflowHelper workflowHelper;
					{
						// Instance initializer: builds one workflow helper per writer from the
						// print job's project area, to turn stored state ids into workflow names.
						workflowHelper = new CSVWorkflowHelper(this.csvHandler.printJobDTO.getProjectArea(),
								TestPlanCSVService.this, IWorkflowService.WorkflowType.TESTPLAN);
					}
					
					@Override
					protected EClass getEClass() {
						return RestPackage.eINSTANCE.getTestPlanSummaryDTO();
					}

					@Override
					protected EStructuralFeature getRiskFeature() {
						return RestPackage.eINSTANCE.getTestPlanSummaryDTO_Risk();
					}

					@Override
					protected String getCSVFieldString(EObject eObject, Column column, TargetItemDTO printDTO) {
						
						// Execution values are not on the summary DTO, so the row's DTO is used as
						// a key into the execution map filled by toSummaryDTO.
						if (column.isExecution()) {
							TestPlanExecutionStatusDTO dto = executionLookup.get(eObject);
							return executionHelper.getCSVFieldString((EObject) dto, column);
						}
						
						String columnName = column.getName();
						if (columnName.equals(REQ_LINK) || columnName.equals(REQ_LINK_URL)
								|| columnName.equals(DEV_ITEM_LINK) || columnName.equals(DEV_ITEM_LINK_URL)) {

							// Each branch below picks the link type and whether to write URLs; for
							// example tracedevPlanLinkURL gives testsDevelopmentPlan with getURL
							// true.
							String linkType = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";
							boolean getURL = false;
							
							if (columnName.equals(REQ_LINK)) {
								linkType = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";
							} else if (columnName.equals(REQ_LINK_URL)) {
								linkType = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";
								getURL = true;
							} else if (columnName.equals(DEV_ITEM_LINK)) {
								linkType = "com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan";
							} else if (columnName.equals(DEV_ITEM_LINK_URL)) {
								linkType = "com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan";
								getURL = true;
							}
							
							EStructuralFeature linksFeature = RestPackage.eINSTANCE
									.getTestPlanSummaryDTO_LinkTypeDTOs();
							// The global configuration context from the print target's URI is
							// passed along so that links are written for that configuration.
							return CSVUtilities.getLinksField(eObject, linksFeature, linkType,
									printDTO.getUri().getGlobalConfigurationContext(), getURL);
						} else if (copyHelper.isCopyColumn(columnName)) {
							return copyHelper.getCopyColumnStringValue(eObject, columnName);
						} else {
							return super.getCSVFieldString(eObject, column, printDTO);
						}
					}

					@Override
					protected String getCSVFieldString(EObject eObject, EStructuralFeature feature) {

						// The state is stored as a workflow state id; the helper turns it into the
						// state name shown in the CSV.
						if (feature == RestPackage.eINSTANCE.getTestPlanSummaryDTO_State()) {
							String workflowState = (String) eObject.eGet(feature);
							return this.workflowHelper.getWorkflowName(workflowState);
						} else if (feature == RestPackage.eINSTANCE.getTestPlanSummaryDTO_Modified()) {
							// Modified date, priority, team area, owner and originator each use
							// the parent writer's dedicated formatter for that kind of value.
							return getCSVFieldDateString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getTestPlanSummaryDTO_Priority()) {
							return getCSVFieldPriority(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getTestPlanSummaryDTO_TeamAreaName()) {
							return getCSVFieldTeamAreaString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getTestPlanSummaryDTO_OwnerName()) {
							return getCSVFieldOwnerString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getTestPlanSummaryDTO_CreatedBy()) {
							return getCSVFieldOriginatorString(eObject, feature);
						} else if (feature == RestPackage.eINSTANCE.getTestPlanSummaryDTO_IterationName()) {
							// A plan with no iteration gets the localized "labelUnassigned" text,
							// in the writer's client locale, instead of an empty field.
							String iterationName = super.getCSVFieldString(eObject, feature);
							if (iterationName == null) {
								iterationName = Messages.getClientString("labelUnassigned", this.clientLocale);
							}
							return iterationName;
						} else {
							// Any other feature uses the parent writer's generic formatting.
							return super.getCSVFieldString(eObject, feature);
						}
					}
				};
			}

		};
	}
	
}
