/*
 * Serves test case resources through the integration REST layer, turning repository test cases
 * into the JAXB Testcase form and answering filtered, paged queries over them. When the component
 * is activated, a table is built that maps each filterable field path to a predicate binding on
 * the versioned test case query model. runPagedQuery later combines those bindings with project,
 * snapshot, archived and modifiedSince filters. marshal reads a versioned test case and the test
 * case state it points to, then fills only the fields that the IFields selection asks for;
 * abbreviate skips the costly parts. Link-based sections (requirements, work items, change
 * requests, files, architecture elements) come either from local link queries or from the link
 * index, depending on the calmlinks flag and PLE multi-stream.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.defects.common.internal.rest.dto.WorkItemReference;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService.ParamsGetPlanItemLinks;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableQueryModel.ExecutionVariableQueryModel;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableValueQueryModel.ExecutionVariableValueQueryModel;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IPredicateExpression;
import com.ibm.rqm.integration.common.IRichTextProducer;
import com.ibm.rqm.integration.common.IStyleSheetEnabled;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.integration.service.ArtifactLink;
import com.ibm.rqm.integration.service.FieldSelections;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants.ProcessResourceType;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.fields.binding.BooleanPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.DateTimePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ExtensionValuePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ItemIdPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ItemIdsPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ManyItemsCompoundPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ManyItemsFilterPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.SingleItemPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.StringPredicateBinding;
import com.ibm.rqm.integration.service.fields.deserialzier.ContributorIdDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.IntegrationServiceUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemNameUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemOidUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.LinkEndpointCalmUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.LinkEndpointCmUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ProjectAreaAliasDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringsCompoundDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ReferencingIntegrationServiceUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ReferencingQueriedResourcePropertyDeserializer;
import com.ibm.rqm.integration.service.fields.expression.ComparisonExpression;
import com.ibm.rqm.oslc.xml.build.JaxbPojoBuildManagerFactory;
import com.ibm.rqm.oslc.xml.build.TestCaseBuildManager;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IDatapoolVariableHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRequirementLink;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.model.Attachment;
import com.ibm.rqm.planning.common.model.query.BaseAttachmentQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel.CategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel.ManyCategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel.ManyCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService.ParamsGetTestCases;
import com.ibm.rqm.planning.common.service.rest.IValidityConfigurationService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.planning.service.integration.jaxb.CategoryJaxbUtils;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.rqm.requirement.common.IExternalRequirement;
import com.ibm.rqm.requirement.common.IReqProRequirement;
import com.ibm.rqm.requirement.common.IReqProRequirementHandle;
import com.ibm.rqm.requirement.common.RequirementUtils;
import com.ibm.rqm.requirement.common.model.RequirementPackage;
import com.ibm.rqm.requirement.common.model.query.BaseAbstractRequirementQueryModel.AbstractRequirementQueryModel;
import com.ibm.rqm.requirement.common.model.query.BaseCalmRequirementQueryModel;
import com.ibm.rqm.requirement.common.model.query.BaseReqProRequirementQueryModel;
import com.ibm.rqm.requirement.common.service.IReqProRequirementService;
import com.ibm.rqm.requirement.common.service.rest.ICalmRequirementRestService;
import com.ibm.rqm.requirement.common.service.rest.ICalmRequirementRestService.ParametersTestCasesvalidity;
import com.ibm.rqm.requirement.common.web.rest.dto.CalmRequirementDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.TestCaseRequirementValidityDTO;
import com.ibm.rqm.requirement.service.integration.AbstractProcessEnableGetHandler;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.integration.IRiskRestHandler;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.xml.bind.AbstractTestcase;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.CustomAttributes;
import com.ibm.rqm.xml.bind.Esignatures;
import com.ibm.rqm.xml.bind.File;
import com.ibm.rqm.xml.bind.ObjectFactory;
import com.ibm.rqm.xml.bind.Priority;
import com.ibm.rqm.xml.bind.Recordselectioncriteria;
import com.ibm.rqm.xml.bind.RelatedChangeRequest;
import com.ibm.rqm.xml.bind.ReportableArtifact;
import com.ibm.rqm.xml.bind.Risk;
import com.ibm.rqm.xml.bind.Sections;
import com.ibm.rqm.xml.bind.Snapshot;
import com.ibm.rqm.xml.bind.State;
import com.ibm.rqm.xml.bind.Testcase;
import com.ibm.rqm.xml.bind.jazz.process.TeamArea;
import com.ibm.rqm.xml.bind.stylesheet.Preferences;
import com.ibm.rqm.xml.bind.stylesheet.Stylesheet;
import com.ibm.rqm.xml.factory.Identifiers;
import com.ibm.rqm.xml.factory.Testcases;
import com.ibm.rqm.xml.service.IJAXBContextService;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkIndexService.LinkTriple;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A resource handler for test case resources.
 */
public class TestcaseGetHandler extends AbstractProcessEnableGetHandler<Testcase>
				implements IRichTextProducer<IVersionedTestCaseHandle>, IStyleSheetEnabled
{
	/**
	 * Set to the shared JaxbPojoBuildManagerFactory.INSTANCE in activate and cleared in
	 * deactivate. marshal dereferences it without a check, so marshal only works between those two
	 * calls.
	 */
	private JaxbPojoBuildManagerFactory buildManagerFactory = null;

	private HashMap<String, IPredicateBinding> predicateBindingMap = null;

	/**
	 * Calls super.activate() first so that getService can hand out services before the predicate
	 * table is built; the table captures those services inside its deserializers.
	 */
	@Override
	protected void activate()
	{
		super.activate();
		buildManagerFactory = JaxbPojoBuildManagerFactory.INSTANCE;
		intializePredicateBindingMap();
	}

	/**
	 * Tears down in the reverse order of activate, clearing this handler's state before the
	 * superclass releases its own.
	 */
	@Override
	protected void deactivate()
	{
		buildManagerFactory = null;
					
		predicateBindingMap = null;
		
		super.deactivate();
	}
	
	/**
	 * Looks the service up on every call and keeps no field for it, so each marshal reads the
	 * settings service that is registered at that moment.
	 */
	private ISettingsService getSettingsService(){
		return (ISettingsService) getService(ISettingsService.class);
	}
	
	/**
	 * Hands out the live map built by intializePredicateBindingMap, not a copy, so any change a
	 * caller makes is seen by every later request. It returns null outside the activate/deactivate
	 * window.
	 */
	protected HashMap<String, IPredicateBinding> getPredicateBindingMap()
	{
		return predicateBindingMap;
	}

	/**
	 * Builds three parameterised category queries and one requirement query, then registers a
	 * binding for every supported filter path. Each service is looked up once here, and the
	 * deserializers keep those instances for as long as the handler stays active.
	 */
	private void intializePredicateBindingMap()
	{
		VersionedTestCaseQueryModel testCaseQueryModel = VersionedTestCaseQueryModel.ROOT;
		AbstractRequirementQueryModel abstractRequirementQueryModel = AbstractRequirementQueryModel.ROOT;
		// Finds requirements whose externalUID equals a single string argument. distinct() stops a
		// requirement from appearing twice when a join yields duplicate rows; the query backs the
		// requirement/@externalReqId filter.
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(abstractRequirementQueryModel);
		itemQuery.filter(abstractRequirementQueryModel.externalUID()._eq(itemQuery.newStringArg()));
		itemQuery.distinct();

		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IInteropService interopService = (IInteropService) getService(IInteropService.class);

		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IProjectAliasService projectAliasService = (IProjectAliasService) getService(IProjectAliasService.class);

		CategoryQueryModel categoryQueryModel = CategoryQueryModel.ROOT;

		IItemQuery categoryTypeItemQuery = IItemQuery.FACTORY.newInstance(categoryQueryModel);
		// Matches categories by the name of their category type, bound to the one string argument.
		// The scope test reads as scope equals the test case item type name, OR (scope is "Global"
		// AND the global scope's name equals the test case ArtifactType name). This lets global
		// category types apply to test cases too.
		categoryTypeItemQuery.filter(categoryQueryModel.categoryType().name().
				_eq(categoryTypeItemQuery.newStringArg())._and(categoryQueryModel.categoryType().scope()._eq(
								ITestCase.ITEM_TYPE.getName())._or(categoryQueryModel.categoryType().scope()
												._eq("Global")._and(categoryQueryModel.categoryType()
																.globalScope().name()
																._eq(ArtifactType
																				.getType(ITestCase.ITEM_TYPE
																								.getName())
																				.name())))));
		
		categoryTypeItemQuery.distinct();


		// Uses the same scope rule as the category type query above, but matches on the category's
		// own name. It is the single-argument form used for category/@value.
		IItemQuery categoryItemQuery = IItemQuery.FACTORY.newInstance(categoryQueryModel);
		categoryItemQuery.filter(categoryQueryModel.name()
						._eq(categoryItemQuery.newStringArg())._and(categoryQueryModel.categoryType()
										.scope()._eq(ITestCase.ITEM_TYPE.getName())
										._or(categoryQueryModel.categoryType()
														.scope()._eq("Global")
														._and(categoryQueryModel.categoryType()
																		.globalScope().name()
																		._eq(ArtifactType
																						.getType(ITestCase.ITEM_TYPE
																										.getName())
																						.name())))));
		
		categoryItemQuery.distinct();

		IItemQuery compoundCategoryItemQuery = IItemQuery.FACTORY.newInstance(categoryQueryModel);
		// Takes two string arguments in a fixed order, category name first and category type name
		// second, so that a value can be pinned to one type; it is paired with categoryItemQuery
		// in the compound deserializer.
		compoundCategoryItemQuery
						.filter(categoryQueryModel
										.name()
										._eq(compoundCategoryItemQuery
														.newStringArg())
										._and(categoryQueryModel
														.categoryType()
														.name()
														._eq(compoundCategoryItemQuery
																		.newStringArg()))
										._and(categoryQueryModel
														.categoryType()
														.scope()
														._eq(ITestCase.ITEM_TYPE
																		.getName())
														._or(categoryQueryModel
																		.categoryType()
																		.scope()
																		._eq("Global")
																		._and(categoryQueryModel
																						.categoryType()
																						.globalScope()
																						.name()
																						._eq(ArtifactType
																										.getType(ITestCase.ITEM_TYPE
																														.getName())
																										.name())))));
		
		compoundCategoryItemQuery.distinct();

		// A new map on every activation, so bindings from an earlier activation never survive into
		// this one.
		predicateBindingMap = new HashMap<String, IPredicateBinding>();

		predicateBindingMap.put("title",
						new StringPredicateBinding(testCaseQueryModel.testCase().name()));

		// Registers two keys against the same projectArea element. The alias form resolves a
		// project alias through projectAliasService, and the href form reads an item id out of a
		// URI.
		predicateBindingMap.put("projectArea/@alias",
						new SingleItemPredicateBinding(testCaseQueryModel.testCase().processArea().projectArea(),
										new ProjectAreaAliasDeserializer(projectAliasService)));

		predicateBindingMap.put("projectArea/@href",
						new SingleItemPredicateBinding(testCaseQueryModel.testCase().processArea().projectArea(),
										new ItemOidUriDeserializer()));

		// creator and owner each have a plain form that takes a contributor user id. Their
		// "/@resource" form wraps the same contributor lookup in ItemNameUriDeserializer so that
		// it accepts the URI representation.
		predicateBindingMap.put("creator",
						new SingleItemPredicateBinding(testCaseQueryModel.testCase().originator(),
										new ContributorIdDeserializer(contributorService)));

		predicateBindingMap.put("creator/@resource",
						new SingleItemPredicateBinding(testCaseQueryModel.testCase().originator(),
										new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorService))));

		predicateBindingMap.put("owner",
						new SingleItemPredicateBinding(testCaseQueryModel.testCase().owner(),
										new ContributorIdDeserializer(contributorService)));

		predicateBindingMap.put("owner/@resource",
						new SingleItemPredicateBinding(testCaseQueryModel.testCase().owner(),
										new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorService))));

		// creationDate reads the test case's own date, while updated reads modified() on the
		// versioned wrapper; the two can differ for the same resource.
		predicateBindingMap.put("creationDate",
						new DateTimePredicateBinding(testCaseQueryModel.testCase().creationDate()));

		predicateBindingMap.put("updated",
						new DateTimePredicateBinding(testCaseQueryModel.modified()));

		predicateBindingMap.put("state",
						new StringPredicateBinding(testCaseQueryModel.testCase().state()));

		predicateBindingMap.put("locked",
						new BooleanPredicateBinding(testCaseQueryModel.testCase().locked()));

		// Filters on the versioned test case item id, resolving a work item URI through the link
		// service to the test cases at the other end of testedByTestCase links. The interop
		// service is also handed to the deserializer.
		predicateBindingMap.put("workitem/@href",
						new ItemIdsPredicateBinding(
										testCaseQueryModel.itemId(),
										new LinkEndpointCmUriDeserializer(
														linkService,
														interopService,
														new String[] { "com.ibm.rqm.planning.linktype.testedByTestCase" })));

		predicateBindingMap.put("requirement/@href",
						new ItemIdsPredicateBinding(
										testCaseQueryModel.itemId(),
										new LinkEndpointCalmUriDeserializer(
														linkService,
														new String[] { "com.ibm.rqm.planning.linktype.testcase.validatesRequirement" })));

		// Runs the externalUID requirement query with the supplied id and then follows each
		// result's "testCases" property to reach the matching test case ids.
		predicateBindingMap.put("requirement/@externalReqId",
						new ItemIdsPredicateBinding(
										testCaseQueryModel.itemId(), 
										new ReferencingQueriedResourcePropertyDeserializer(repositoryItemService, queryService, itemQuery,
										new String[]{"testCases"})));

		predicateBindingMap.put("architectureElement/@href",
						new ItemIdsPredicateBinding(
										testCaseQueryModel.itemId(),
										new LinkEndpointCalmUriDeserializer(
														linkService,
														new String[] { "com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement" })));

		// Unlike the link-based filters above, this one matches directly against the item ids of
		// the test case's vScripts collection.
		predicateBindingMap.put("testscript/@href",
						new ItemIdPredicateBinding(
										testCaseQueryModel.vScripts().itemId(),
										new IntegrationServiceUriDeserializer(
														integrationService)));

		// Test plans hold test cases under "testCases", while test suites reach them through
		// "steps" and then "vTestCase". The referencing deserializer walks that property path from
		// the referenced artifact back to test case ids.
		predicateBindingMap.put("testplan/@href", new ItemIdsPredicateBinding(testCaseQueryModel
						.itemId(), new ReferencingIntegrationServiceUriDeserializer(integrationService,
										repositoryItemService,
						new String[] { "testCases" })));

		predicateBindingMap.put("testsuite/@href", new ItemIdsPredicateBinding(testCaseQueryModel
						.itemId(),
						new ReferencingIntegrationServiceUriDeserializer(integrationService,
										repositoryItemService,
										new String[] { "steps",
														"vTestCase" })));

		// category/@term filters the test case's collections by categories whose type name
		// matches. category/@value accepts either a bare category name or a name with its type,
		// through the single-argument and two-argument queries.
		predicateBindingMap.put("category/@term",
						new ManyItemsFilterPredicateBinding(
										testCaseQueryModel.testCase().collections(),
										new QueriedStringDeserializer(
														queryService,
														categoryTypeItemQuery)));

		predicateBindingMap.put("category/@value",
						new ManyItemsCompoundPredicateBinding(
										testCaseQueryModel.testCase().collections(),
										new QueriedStringsCompoundDeserializer(
														queryService,
														categoryItemQuery,
														compoundCategoryItemQuery)));

		predicateBindingMap.put("customAttributes/customAttribute/name",
						new StringPredicateBinding(testCaseQueryModel.testCase().customAttributes().name()));

		// Custom attribute values are compared against four extension kinds only: string, medium
		// string, int and timestamp. A value stored under another extension kind will not match
		// this filter.
		predicateBindingMap.put("customAttributes/customAttribute/value",
						new ExtensionValuePredicateBinding(
										testCaseQueryModel.testCase().stringExtensions().value(),
										testCaseQueryModel.testCase().mediumStringExtensions()
														.value(),
										testCaseQueryModel.testCase().intExtensions().value(),
										testCaseQueryModel.testCase().timestampExtensions().value()));

		predicateBindingMap.put("copiedFrom/@href",
						new ItemIdPredicateBinding(
										testCaseQueryModel.copiedFrom().itemId(),
										new IntegrationServiceUriDeserializer(
														integrationService)));

		predicateBindingMap.put("copiedRoot/@href",
						new ItemIdPredicateBinding(
										testCaseQueryModel.copiedRoot().itemId(),
										new IntegrationServiceUriDeserializer(
														integrationService)));
	}
	

	/**
	 * Builds the test case query in a fixed order: project area filter, snapshot and archived
	 * exclusions, an optional modifiedSince lower bound, field filters, then sorting and distinct.
	 * The arguments in parameters are bound by position, so every newXArg call must be matched by
	 * one add in the same order.
	 */
	public IQueryPage runPagedQuery(IIntegrationServiceURI iuri, Map<String, String> requestHeaders, int maxPageSize, boolean includeArchived, boolean includeSnapshot, IFields fields) throws TeamRepositoryException {
	
		  VersionedTestCaseQueryModel queryModel = VersionedTestCaseQueryModel.ROOT;

		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		List<Object> parameters = new ArrayList<Object>();
		IPredicate predicate = this.resolveProjectAreasFilter(iuri, query, parameters, queryModel.processArea().projectArea());
		
		// A null predicate from resolveProjectAreasFilter means there is no project area to
		// search, and the empty page is returned without touching the query service.
		if (predicate == null)
			return IItemQueryPage.EMPTY_RESULT;
		
		if (!includeSnapshot)
			predicate = predicate._and(queryModel.snapshot()._isFalse());
		
		if (!includeArchived)
			predicate = predicate._and(queryModel.archived()._isFalse());
		
		// Add filter for modifiedSince if present
		String date_str = requestHeaders.get("modifiedSince");
		if (date_str != null) {
			try {
				Date date = Util.parseDate(date_str);
				
				// The date argument placeholder and its Timestamp value are added together so that
				// their positions line up. The comparison is strictly greater than, so an item
				// modified at exactly the given instant is left out.
				predicate = predicate._and(queryModel.modified()._gt(query.newDateTimeArg()));
				parameters.add(new Timestamp(date.getTime()));
			} catch (IllegalArgumentException e) {
				// A bad date is logged and the same IllegalArgumentException is rethrown, so the
				// whole query fails rather than silently dropping the filter.
				log.warn("Cannot parse modifiedSince request parameter: " + date_str, e);
				throw e;
			}
		}
		
		// Passes the same parameters list, so any arguments the field filters add come after the
		// project and modifiedSince values that are already in it.
		predicate = resolveFieldsFilter(iuri, fields, query, predicate, parameters);
		
		query.filter(predicate);
		 this.sortQueryResults(iuri, query, queryModel, queryModel.processArea().projectArea());
		query.distinct();
		
		IQueryService qSvc = (IQueryService) getService(IQueryService.class);
		// maxPageSize limits this first page only; later pages are fetched from the returned
		// IItemQueryPage.
		IItemQueryPage queryPage = qSvc.queryItems( query, parameters.toArray(), maxPageSize);
		
		return queryPage;
	 
	}
	
	public IItemType getItemType()
	{
		return IVersionedTestCase.ITEM_TYPE;
	}

	/**
	 * Resolves a request URI to a versioned test case handle through the test case REST service.
	 * An internal id takes priority, and the external id is sent only when the URI has no internal
	 * id. The project area and revision always narrow the search, and null comes back when nothing
	 * matches.
	 */
	public IItemHandle getItem(IIntegrationServiceURI iuri)
					throws TeamRepositoryException
	{
		ITestCaseRestService testcaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);

		ParamsGetTestCases params = new ParamsGetTestCases();
		String externalId = iuri.getId();
		params.processArea = iuri.getProjectArea().getItemId().getUuidValue();
		params.revision = iuri.getRevision();
		if (iuri.hasInternalId()) {
			params.id = iuri.getInternalId();
		} else {
			params.externalId = externalId;
		}
		IVersionedTestCase[] versionedTestCases = testcaseRestService.getTestCasesAsVersionable(params);

		IItemHandle vtcHandle = null;

		// Only the first match is used; any further versions the service returns are ignored.
		if (versionedTestCases.length > 0) {
			IVersionedTestCase vtc = versionedTestCases[0];
			if (vtc != null) {
				vtcHandle = vtc.getItemHandle();
			}
		}

		return vtcHandle;
	}

	/**
	 * Requires an IVersionedTestCase; any other item type fails the cast with ClassCastException.
	 */
	public boolean isArchived(IItem item)
	{
		IVersionedTestCase vtc = (IVersionedTestCase) item;

		return vtc.isArchived();
	}

	/**
	 * When abbreviate is false, bulk-loads the data that full marshalling needs for all handles at
	 * once and keys it by item type. When abbreviate is true it returns an immutable empty map,
	 * and marshal then falls back to fetching items one by one.
	 */
	protected Map<IItemType, Map<UUID, ItemInfo>> handlePrefetch(List<IItemHandle> handles, boolean abbreviate) throws TeamRepositoryException {
        if (!abbreviate) {
        		Map<IItemType, Map<UUID, ItemInfo>> cacheMap = new HashMap<IItemType, Map<UUID, ItemInfo>>();
        		cacheMap.put(ICategory.ITEM_TYPE, prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "Category"));
        		cacheMap.put(IVersionedExecutionScript.ITEM_TYPE, prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "Script"));
        		
                // Creator and owner rows share the IContributor bucket. putAll lets an owner entry
                // replace a creator entry with the same UUID, which both describe the same
                // contributor.
                Map<UUID, ItemInfo> contributorMap = prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "Creator");
                contributorMap.putAll(prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "Owner"));
                cacheMap.put(IContributor.ITEM_TYPE, contributorMap);
                
                cacheMap.put(ICustomAttribute.ITEM_TYPE, prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "CustomAttributes"));
                cacheMap.put(CUSTOMATTRIBUTEVALUE_ITEMTYPE, prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "CustomAttributeValue"));
                cacheMap.put(ITemplate.ITEM_TYPE, prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "Template"));
        		cacheMap.put(IExecutionVariable.ITEM_TYPE, prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "ExecutionVariable"));
        		cacheMap.put(IExecutionVariableValue.ITEM_TYPE, prefetch(handles, BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, "ExecutionVariableValue"));
                return cacheMap;
        } 
        return Collections.emptyMap();
    }
	
	/**
	 * For OSLC link requests the OSLC URI is returned directly. Otherwise the test case state is
	 * loaded, from the version state for a snapshot or as the current item otherwise, and the
	 * resource URI is built from its external id.
	 */
	protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item) throws TeamRepositoryException {
		if(uri.isOslcLinksRequest()) {
			return createOslcURI(uri.getProjectAreaHandle(), item).toString();
		}
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IVersionedTestCase versionedTestCase = (IVersionedTestCase) item;
		ITestCase testCase = null;
		if (versionedTestCase.isSnapshot()) {
			testCase = (ITestCase) itemService.fetchState((ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(
					versionedTestCase.getTestCase().getItemId(), versionedTestCase.getVersionStateId()), null);
		} else {
			testCase = (ITestCase) RepositoryUtils.fetchItem(itemService, versionedTestCase.getTestCase(),
							IRepositoryItemService.COMPLETE);
		}
		
		String resourceId = testCase.getExternalId();
		// A blank or whitespace-only external id falls back to getIRIPrefix() + resource type +
		// ":" + web id. For resource type "testcase" and id 42 that yields getIRIPrefix() +
		// "testcase:42".
		if (resourceId == null || resourceId.trim().isEmpty() ) {
			resourceId = getIRIPrefix() + uri.getResourceType() + ":" + testCase.getId();
		}
		IIntegrationServiceURI resourceUri = uri.resolve(uri.getResourceType(), resourceId);
		// Only snapshots carry a revision in their identifier, which keeps identifiers of live
		// test cases stable from one edit to the next.
		if (versionedTestCase.isSnapshot()) {
			resourceUri.setRevision(String.valueOf(versionedTestCase.getRevision()));
		}
        return resourceUri.toString(true);
	}

	/**
	 * Loads the versioned test case and the test case state behind it, then fills the JAXB pojo
	 * section by section; each section runs only when fields is null or selects it. The cheap
	 * fields are always built. Everything from snapshot onward, including every link section, is
	 * skipped when abbreviate is true.
	 */
	@Override
	protected Testcase marshal(IItemHandle item, final IIntegrationServiceURI uri, boolean abbreviate, IFields fields)
			throws TeamRepositoryException
	{
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestCaseService testcaseService = (ITestCaseService) getService(ITestCaseService.class);
		IProcessServerService processSvc = (IProcessServerService) getService(IProcessServerService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		final IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);

		long startFetch = System.currentTimeMillis();
		// Uses the full state already attached to the handle when there is one, and avoids a
		// repository round trip in that case.
		IVersionedTestCase versionedTestcase = (IVersionedTestCase) item.getFullState();
		if(versionedTestcase == null){
		    versionedTestcase = (IVersionedTestCase) RepositoryUtils.fetchItem(itemService, item,
	                        IRepositoryItemService.COMPLETE);
		}
		ITestCase testcase = null;
		// For a snapshot, the handle pairs the test case item id with the version state id so that
		// fetchState returns the test case as it was in that snapshot rather than its current
		// state.
		if(versionedTestcase.isSnapshot()) {
			ITestCaseHandle testcaseHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(versionedTestcase.getTestCase().getItemId(), versionedTestcase.getVersionStateId());
			testcase = (ITestCase) itemService.fetchState(testcaseHandle, null);
		}
		else {
			testcase = (ITestCase) RepositoryUtils.fetchItem(itemService, versionedTestcase.getTestCase(),
					IRepositoryItemService.COMPLETE);
		}
		if (PerfLog.isDetailEnabled()) {
			PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_fetch", System.currentTimeMillis() - startFetch);
		}
		
		long startB = System.currentTimeMillis();
		// Read once and reused for suspect, link index lookups, change requests, files and
		// suspected-by links, so all sections of one response agree on the PLE mode.
		boolean isPLEMultiStreamEnabled = getSettingsService().isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
		
		final TestCaseBuildManager buildManager = buildManagerFactory.newTestCaseBuildManager(fields, integrationService);
		if (!abbreviate) {
			try {
			    // Looks up the artifacts this test case was copied from and its copy root in
			    // non-PLE projects plus the current one. findItem returns null when an artifact is
			    // not found, and that field is then left unset.
			    QueryEachNonPLEProjectPlusCurrent eachNonPLEProject = new QueryEachNonPLEProjectPlusCurrent(
	                            (IQueryService)getService(IQueryService.class), 
	                            (IRepositoryItemService)getService(IRepositoryItemService.class),
	                            (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class),
	                            getSettingsService(),
	                            (IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class),
	                            uri.getProjectAreaHandle());
			    final TestArtifact	artifactCopiedFrom		= eachNonPLEProject.findItem(versionedTestcase.getCopiedFrom());
                final TestArtifact	artifactCopiedRoot		= eachNonPLEProject.findItem(versionedTestcase.getCopiedRoot());
                
                // A final local copy so that the anonymous Callables can name the current test
                // case in their warning messages.
                final IVersionableItem currentItem = versionedTestcase;
                if(artifactCopiedFrom != null){
                    // The build manager call runs under the configuration in which the copied-from
                    // artifact was found, so its handle resolves in that configuration. A
                    // permission failure is logged as a warning, the field is left empty, and the
                    // response continues.
                    runWithActiveConfiguration(new Callable() {
                        @Override
                        public Object call() throws Exception 
                        {
                            try {
                                buildManager.setCopiedFrom((IVersionedTestCaseHandle)artifactCopiedFrom.versionableItem(), artifactCopiedFrom.getProjectArea());
                            } catch (PermissionDeniedException e) {
                                getLog().warn("Permission denied for copied from artifact: " + currentItem.getCopiedFrom() + " referenced by artifact: " + currentItem, e);
                            }
                            return null;  
                        }
                    }, artifactCopiedFrom.getConfiguration());                            
                }   

                if(artifactCopiedRoot != null){
                    runWithActiveConfiguration(new Callable() {
                        @Override
                        public Object call() throws Exception 
                        {
                            try {
                                buildManager.setCopiedRoot((IVersionedTestCaseHandle)artifactCopiedRoot.versionableItem(), artifactCopiedRoot.getProjectArea());
                            } catch (PermissionDeniedException e) {
                                getLog().warn("Permission denied for copied root artifact: " + currentItem.getCopiedRoot() + " referenced by artifact: " + currentItem, e);
                            }
                            return null;
                        }
                    }, artifactCopiedRoot.getConfiguration());
                }
            } catch (PermissionDeniedException e1) {
                e1.printStackTrace();
            }
        }
		// The pojo is taken from the build manager after any copiedFrom and copiedRoot values have
		// been set on it, so those values are already present on the Testcase.
		Testcase jaxbTestcase = (Testcase) buildManager.getJaxbPojo();
		
		 // Identifier
        if (fields == null || fields.select("identifier")) 
        {
	        jaxbTestcase.setIdentifier(resolveIdentifierProperty(uri, versionedTestcase));
        }

		// Stylesheet
		if (fields == null || fields.select("stylesheet"))
		{
			// Uses the same blank external id fallback as resolveIdentifierProperty. The
			// stylesheet URI is derived from this resource URI, and no snapshot revision is added
			// to it.
			String resourceId = testcase.getExternalId();
			if (resourceId == null || resourceId.trim().isEmpty()) {
				resourceId = getIRIPrefix() + uri.getResourceType() + ":" + testcase.getId();
			}
			IIntegrationServiceURI resourceUri = uri.resolve(uri.getResourceType(), resourceId);
			IIntegrationServiceURI stylesheetUri = (IIntegrationServiceURI) integrationService.createStylesheetURI(resourceUri, null);
			ReportableArtifact.Stylesheet stylesheet = new ReportableArtifact.Stylesheet();
			stylesheet.setHref(stylesheetUri.toString(true));	
			jaxbTestcase.setStylesheet(stylesheet);
		}
		
		//Suspect 
		if(fields == null || (fields.select("suspect") && !isPLEMultiStreamEnabled)) {
			jaxbTestcase.setSuspect(testcase.isSuspect());
		} 

		// Validity
        TestCaseRequirementValidityDTO validityDTO = null;
        if(fields == null || fields.select("validity")){
            String gcUrl = uri.getGlobalConfigurationContext();
            IQualityManagerConfigurationExecutionService qmceSvc =
                (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
            // Validity is only computed when the option is enabled for this project and
            // configuration context. It is then requested only when the request carries a global
            // configuration URL; a local or missing configuration produces no validity.
            if(PlanningRestUtil.isValidityEnabled((IOptionRestService)this.getService(IOptionRestService.class),
                            (IValidityConfigurationService)this.getService(IValidityConfigurationService.class),
                            qmceSvc,
                            uri.getProjectAreaHandle().getItemId(), gcUrl)){
                ParametersTestCasesvalidity params = new ParametersTestCasesvalidity();
                params.testCaseItemIds = new String[]{versionedTestcase.getItemId().getUuidValue()};
                params.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
                // Asks the requirement REST service to evaluate validity as the functional user
                // rather than as the calling user.
                params.useFunctionalUser = true;
                if(gcUrl != null && !gcUrl.isEmpty()){
                    boolean isGlobalConfig = false;
                    try{
                        isGlobalConfig = qmceSvc.isGlobalConfigurationURL(gcUrl);
                    }catch(TeamRepositoryException e){
                        // Ignore if it's not a GC. It will be treated as a local config.
                    }
                    if(isGlobalConfig){
                        params.gcUrl = gcUrl;
                        TestCaseRequirementValidityDTO validityDTOs[] =
                            ((ICalmRequirementRestService)getService(ICalmRequirementRestService.class)).postGetTestCasesValidity(params);
                        // Exactly one result is expected because exactly one test case id was
                        // sent; any other count leaves validityDTO null and no link validity is
                        // written.
                        if(validityDTOs != null && validityDTOs.length == 1){
                            validityDTO = validityDTOs[0];
                            jaxbTestcase.setLinkvalidity(validityDTOs[0].getValidity());
                        }
                    }
                }
            }
        }

		//Title - optional
		if (fields == null || fields.select("title"))
			jaxbTestcase.setTitle(testcase.getName());

		//Updated
		if(fields == null || fields.select("updated")) {
			// A missing modified date leaves updated empty rather than failing the conversion.
			Date modified = versionedTestcase.modified();
			if (modified != null) {
				jaxbTestcase.setUpdated(Util.getGregorianCalendar(modified, uri.isEtlMode()));
			}
		}
		
	
		// description
		if (fields == null || fields.select("description"))
			jaxbTestcase.setDescription(testcase.getDescription());

		// weight
		if (fields == null || fields.select("weight"))
			jaxbTestcase.setWeight(testcase.getWeight());

		// testCaseExecutionRecordCount
		if (fields == null || fields.select("testCaseExecutionRecordCount"))
		{
			// By default the execution record count is not tied to a plan. A field query such as
			// testCaseExecutionRecordCount with the comparison testplan=<href> resolves that href
			// through the testplan GET handler and narrows the count to that plan.
			IVersionedTestPlanHandle vPlan = null;

			if (fields != null)
			{
				IPredicateExpression expression = fields.getFieldQuery("testCaseExecutionRecordCount");
				if (expression != null)
				{
					// The cast assumes that the field query for this field is always a
					// ComparisonExpression; other expression types fail here.
					ComparisonExpression compExpr = (ComparisonExpression) expression;
					if ("testplan".equals(compExpr.getName()) && compExpr.getValue() != null)
					{
						IURIHandler testPlanGetHandler = integrationService
										.getHandler("testplan", "GET");

						IIntegrationServiceURI testPlanUri = uri.resolveHref(compExpr.getValue());
						vPlan = (IVersionedTestPlanHandle) testPlanGetHandler.getItem(testPlanUri);
					}
				}
			}
			ITestcaseExecutionRecordService terService = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
			// The non-short-circuit | evaluates both flags, and the result is true when the test
			// case is archived, a snapshot, or both.
			int terCount = terService.findNumberOfTCER(versionedTestcase, vPlan, versionedTestcase.isArchived() | versionedTestcase.isSnapshot());

			jaxbTestcase.setTestCaseExecutionRecordCount(terCount);
		}

		//Priority
		if ( fields == null || fields.select("priority"))
		{ 
			Priority jaxbPriority = new Priority();
			jaxbPriority.setContent( testcase.getPriority());
			jaxbPriority.setResource( JaxbUtils.computePriorityResource( testcase.getPriority(), uri.getProjectAreaHandle(), integrationService));
			jaxbTestcase.setPriority( jaxbPriority );
		}

		//Estimate
		if ( fields == null || fields.select("estimate")  ) 
		{
			long estimate = testcase.getEstimate();
			// A negative estimate such as -1 means no estimate is set, and the element is then
			// left out.
			if( estimate > -1 )
				jaxbTestcase.setEstimate( estimate );											
		}			
		
		if (PerfLog.isDetailEnabled()) {
			 PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbSimple", System.currentTimeMillis() - startB);
		}
		
		// build jaxbTestCase (full)
		if (!abbreviate)
		{
			long startFull = System.currentTimeMillis();
			
			// Only the exact, case-sensitive metadata value "UUID" turns this on. It adds
			// repository UUIDs to categories, scripts, template, work items, attachments and
			// requirements.
			boolean includeVegaId = "UUID".equals(uri.getMetadata());

			// snapshot
			if ((fields == null || fields.select("snapshot")) && versionedTestcase.isSnapshot()) {
				Snapshot snapshot = new Snapshot();
				snapshot.setTitle(versionedTestcase.getName());
				snapshot.setDescription(versionedTestcase.getDescription());
				snapshot.setRevision(versionedTestcase.getRevision());
				snapshot.setUpdated(Util.getGregorianCalendar(versionedTestcase.modified(), uri.isEtlMode()));
				jaxbTestcase.setSnapshot(snapshot);
			}
			
			// Webid
			if (fields == null || fields.select("webId"))
				jaxbTestcase.setWebId( testcase.getId() );
			
			// creationDate
			if (fields == null || fields.select("creationDate"))
			{
				Date creationDate = testcase.getCreationDate();
				if (creationDate != null) {
					jaxbTestcase.setCreationDate(Util.getGregorianCalendar(creationDate, uri.isEtlMode()));
				}
			}

			// state
			if ( fields == null || fields.select("state") ) 
			{ 
				State state = new State();
				// The state text is always written. A resource URI is added only when the workflow
				// service knows the state for the TESTCASE workflow, and it is built from that
				// workflow id and state id.
				StateInfo stateInfo = workflowService.getStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTCASE.name(), testcase.getState());
				if(stateInfo != null){
					String resourceURI = integrationService.createProcessResourceURI(uri.getProjectAreaHandle(), 
							ProcessResourceType.workflowstate, new String[]{stateInfo.getWorkflowId(), stateInfo.getId()});
					state.setResource(resourceURI);
				}
				state.setContent( testcase.getState() );
				jaxbTestcase.setState( state);
			}

			// activity
			if ( fields == null || fields.select("activity")  ) 
				jaxbTestcase.setActivity( testcase.getActivity() );
			
			// trigger
			if ( fields == null || fields.select("trigger")  ) 
				jaxbTestcase.setTrigger( testcase.getTrigger() );

		
			// creator
			if ( fields ==  null || fields.select("creator") ) 
			{
				// Prefers the contributor prefetched into the URI cache, which supplies user id,
				// display name and a resource URI. On a cache miss it fetches the contributor
				// directly, and then only the resource and user id are set, with no name.
				IContributorHandle originatorHandle = testcase.getOriginator();
				if (originatorHandle != null){
					
					ContributorInfo originatorInfo = (ContributorInfo) uri.getCachedItem(originatorHandle);
					if(originatorInfo != null){
						Creator creator = new Creator();
						creator.setContent(originatorInfo.userId);
						creator.setName(originatorInfo.name);
						
						URI contributorUri = com.ibm.rqm.integration.service.JaxbUtils.getContributorUri((IServerDescriptionService) getService(IServerDescriptionService.class),
								originatorHandle,
								(String) originatorInfo.userId);
						
			            // getContributorUri may return null, in which case the resource attribute
			            // is left empty instead of throwing.
			            creator.setResource((contributorUri == null) ? null : contributorUri.toString());
						
						jaxbTestcase.setCreator(creator);
					} else {
						// retrieve user Id for local repository
						IContributor originatorContributor = (IContributor) RepositoryUtils.fetchItem(itemService,
										testcase.getOriginator(),
										null);
	
						if (originatorContributor != null) {
							Creator creator = new Creator();
							creator.setResource(getContributorURI(originatorContributor));
							creator.setContent(originatorContributor.getUserId());
							jaxbTestcase.setCreator(creator);
						}
					}
				}
			}

			// owner
			if (fields == null || fields.select("owner")) {
				jaxbTestcase.setOwner(utilGetJazzUser(uri, itemService, testcase.getOwner()));
			}

			// locked
			if ( fields == null || fields.select("locked") ) 
				jaxbTestcase.setLocked( testcase.isLocked() );

			// Approvals
			if ( fields == null || fields.select("approvals")  ) 
			{
	            IApprovalService approvalService = (IApprovalService)getService(IApprovalService.class);
	            // The owner is passed in along with the approvals, and the element is left out
	            // when getJaxbApprovals returns null.
	            Approvals jaxbApprovals = getJaxbApprovals(itemService, approvalService, versionedTestcase, uri, testcase.getOwner());
	            if(jaxbApprovals != null) jaxbTestcase.setApprovals(jaxbApprovals);
			}

			// executionvariable
			if ( fields == null || fields.select("variables")  ) 
			{
				List<IArtifactExecutionVariable> aevList = testcase.getExecutionVariables();
				Map<String, IVariableValue> variableMap = testcase.getVariableMap();
				jaxbTestcase.setVariables(getJaxbVariableList(aevList, variableMap, itemService, uri));
			}
			
			
			// testcaserecordselections code
			if ( fields == null || fields.select("testcaserecordselection")  ) 
			{
				  // Each script-to-datapool selection is emitted only if it still checks out. The
				  // first datapool linked to the script must be the same datapool that the
				  // selection criteria name, and that datapool must still have the criteria's
				  // variable column. A selection whose criteria handle is null is skipped.
				  List<IScriptDatapoolRecordSelectionMap> sdrsMap = testcase.getScriptDatapoolRecordSelectionMap();
				  List<AbstractTestcase.Testcaserecordselection> jaxbTcrsList = jaxbTestcase.getTestcaserecordselection();
				  
				  if (sdrsMap != null && sdrsMap.size() > 0)
				  {
					  IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
					  
					  for (int k = 0; k< sdrsMap.size(); k++)
					  {
						  //1. IExecutionScriptHandle, IDatapoolRecordSelectionCriteriaHandle
						  IScriptDatapoolRecordSelectionMap scriptDrs = sdrsMap.get(k);
						  IDatapoolRecordSelectionCriteriaHandle drsHandle =  scriptDrs.getRecordSelectionCriteria();
						  
						  if (drsHandle != null)
						  {
							  IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria) RepositoryUtils.fetchItem(rSvc, drsHandle);
		
							  //2. check if the above selected criteria UUID exist
							  IDatapoolRestService.ParamsGetDatapool datapoolGetParams = new IDatapoolRestService.ParamsGetDatapool();
							  datapoolGetParams.linkedTestScriptUUID = scriptDrs.getExecutionScript().getItemId().getUuidValue();
		
							  long startF = System.currentTimeMillis();
							  
							  IDatapool[] datapools = ((IDatapoolRestService)getService(IDatapoolRestService.class)).getDatapools(datapoolGetParams);
							  if (PerfLog.isDetailEnabled()) {
								  PerfLog.logDetail(uri.getResourceType(), "TestscriptGetHandler.extractDatapool_fetch", System.currentTimeMillis() - startF);
							  }
							  
							  if (datapools != null && datapools.length > 0)
							  {
								  // Only the first datapool linked to the script is compared; if
								  // the criteria point at another linked datapool, no entry is
								  // produced.
								  IDatapool datapool = datapools[0];
								  String datapoolItemId = datapool.getItemId().getUuidValue();
								  String drsDatapoolItemId = query.getDatapool().getItemId().getUuidValue();
								  if (datapoolItemId != null && drsDatapoolItemId != null && datapoolItemId.equals(drsDatapoolItemId)) 
								  {
									  List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
									  for (int i=0;i<dpColumns.size(); i++) {
										  //3. check if the column for above criteria exist
										  String variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
										  // The break after a match makes each map element yield
										  // at most one entry, even if a column id were listed
										  // twice.
										  if (dpColumns.get(i).getItemId().getUuidValue().equals(variableItemId) ) 
										  {
												  Recordselectioncriteria jaxbrsCriteria = new Recordselectioncriteria();
												  jaxbrsCriteria.setColumnName(PlanningRestUtil.getDatapoolvariableName(rSvc, query.getDatapoolVariable()));
												  jaxbrsCriteria.setValue(query.getValue());
												
												  IExecutionScriptHandle eScriptH = scriptDrs.getExecutionScript();
												  IExecutionScript script = (IExecutionScript) RepositoryUtils.fetchItem(
																									(IRepositoryItemService)getService(IRepositoryItemService.class),
																									eScriptH, IRepositoryItemService.COMPLETE);
												  AbstractTestcase.Testcaserecordselection.Executionscript escript = new AbstractTestcase.Testcaserecordselection.Executionscript();
												  AbstractTestcase.Testcaserecordselection tcrs = new AbstractTestcase.Testcaserecordselection();
												  
												  // Falls back to getIRIPrefix() + "testscript:" + web
												  // id. For id 7 the href is the request URI resolved
												  // against "testscript/" + getIRIPrefix() +
												  // "testscript:7".
												  String id = script.getExternalId();
												  if (id == null || id.length() == 0) {
													  id = getIRIPrefix() + "testscript:" + script.getId();
												  }

												  IIntegrationServiceURI scriptUri = uri
																  .resolveHref("testscript/" + id);
												  escript.setHref((scriptUri.toString()));
												  
												  tcrs.setExecutionscript(escript);
												  tcrs.setRecordselectioncriteria(jaxbrsCriteria);

												  jaxbTcrsList.add(tcrs);
												  break;
										  }
									  }	
								  }
							  }
						  }
					  }
				  }
			}
			
			
			
			// alias
			if ((fields == null || fields.select("alias")) && Boolean.valueOf(uri.getParameter("aliases")))
			{
				jaxbTestcase.getAlias().add(createAlias(testcase.getItemId()));
			}

			// category
			if ( fields == null || fields.select("category")) {
				long startCat = System.currentTimeMillis();
				// Uses the prefetched CatInfo when it is present. Otherwise it fetches the
				// category and its type and builds the info only if neither is archived, so an
				// archived category gives a null cat and is skipped.
				for (ICategoryHandle categoryHandle : testcase.getCollections()) {
				    if (categoryHandle == null)
	                    continue;
				    
                    String valueUUID = categoryHandle.getItemId().getUuidValue();
                    CatInfo cat = (CatInfo) uri.getCachedItem(categoryHandle);
                    if (cat == null) {
                        ICategory category = (ICategory)RepositoryUtils.fetchItem(itemService, categoryHandle);
                        ICategoryType type = (ICategoryType)RepositoryUtils.fetchItem(itemService, category.getCategoryType(), IRepositoryItemService.COMPLETE);
                        
                        // ignore category if it or its type are archived
                        if (!category.isArchived() && !type.isArchived()) {
                            cat = new CatInfo(this, category.getName(), type.getName(), type.getItemId().getUuidValue(), (category.isArchived() || type.isArchived()), category.getExternalId(), category.getExternalURI());
                        }
                    }
                    // A cached entry can still be marked archived, which is why the flag is
                    // checked again here before the category element is written.
                    if (cat != null && !cat.isArchived) {
                        AbstractTestcase.Category jaxbCategory = new AbstractTestcase.Category();
                        jaxbCategory.setTerm(cat.typeName);
                        jaxbCategory.setValue(cat.name);
                        jaxbCategory.setHref(CategoryJaxbUtils.resolveCategoryType(cat, uri, getIRIPrefix()).toString());
                        if (includeVegaId) {
                            jaxbCategory.setTermUUID(cat.typeUUID);
                            jaxbCategory.setValueUUID(valueUUID);
                        }
                        jaxbTestcase.getCategory().add(jaxbCategory);
                    }
                }
				if (PerfLog.isDetailEnabled()) {
					 PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull_cat", System.currentTimeMillis() - startCat);
				}
			}
					
			// scriptStepCount
			if ( fields == null || fields.select("scriptStepCount")) {
				jaxbTestcase.setScriptStepCount( versionedTestcase.getScriptStepCount());
			}
					
			// Manual scripts go to testscript and the rest to remotescript. Both flags are
			// computed up front so that the single loop below can serve either selection or both.
			boolean selectTestScript = fields == null || fields.select("testscript");
			boolean selectRemoteTestScript = fields == null || fields.select("remotescript");
			
			// testscript
			if (selectTestScript || selectRemoteTestScript) {
				long startScripts = System.currentTimeMillis();
				List<?> testscripts = versionedTestcase.getVScripts();
				for (Iterator<?> iter = testscripts.iterator(); iter.hasNext();) {
					IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) iter.next();
	                if (vScriptHandle == null)
	                    continue;
					
					ScriptInfo scriptInfo = (ScriptInfo) uri.getCachedItem(vScriptHandle);
					// On a cache miss the versioned script is fetched, and archived scripts are
					// dropped. A snapshot script is read at its version state, and the script
					// counts as manual when its item type equals the manual execution script type.
					if (scriptInfo == null) {
						IVersionedExecutionScript vScript = (IVersionedExecutionScript) RepositoryUtils.fetchItem(itemService, vScriptHandle);
	                    if (!vScript.isArchived()) {
	                    	IExecutionScript script = null;
	                    	if(vScript.isSnapshot()) {
								IExecutionScriptHandle scriptHandle = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(), vScript.getVersionStateId());
								script = (IExecutionScript) itemService.fetchState(scriptHandle, null);
							}
							else {
								script = (IExecutionScript)RepositoryUtils.fetchItem(itemService, vScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
							}
	                        boolean isManual = IManualExecutionScript.ITEM_TYPE.equals(script.getItemType());
	                        scriptInfo = new ScriptInfo(this, script.getItemId(), script.getId(), script.getExternalId(), vScript.getRevision(), vScript.isSnapshot(), isManual);
	                    }
					}
					
					if (scriptInfo == null)
					    continue;
					
					if (scriptInfo.isManual) {
					    if (selectTestScript) {
    						AbstractTestcase.Testscript jaxbTestscript = new AbstractTestcase.Testscript();
    						// OSLC link requests get the OSLC URI of the versioned script handle,
    						// with no revision added. Other requests build a REST href that
    						// carries the revision only when the script is a snapshot.
    						if(uri.isOslcLinksRequest()){
    							URI oslcURI  = createOslcURI( uri.getProjectAreaHandle(), vScriptHandle);
    							jaxbTestscript.setHref(oslcURI.toString());
    						}else{
	                            String id = scriptInfo.externalId;
	                            if (id == null || id.length() == 0) {
	                                id = getIRIPrefix() + "testscript:" + scriptInfo.id;
	                            }
    						
	                            IIntegrationServiceURI scriptUri = uri
	                            .resolveHref("testscript/" + id);
	                            if (scriptInfo.isSnapshot) {
	                                scriptUri.setRevision(String.valueOf(scriptInfo.revision));
	                            }
	                            jaxbTestscript.setHref(scriptUri.toString());
    						}
                            if (includeVegaId) {
                                jaxbTestscript.setId(vScriptHandle.getItemId().getUuidValue());
                            }
                            jaxbTestcase.getTestscript().add(jaxbTestscript);
    					}
                    } else {
                        if (selectRemoteTestScript) {
                            AbstractTestcase.Remotescript jabRemotescript = new AbstractTestcase.Remotescript();
                            if(uri.isOslcLinksRequest()){
                            	URI oslcURI  = createOslcURI( uri.getProjectAreaHandle(), vScriptHandle);
                            	jabRemotescript.setHref(oslcURI.toString());
                            }else{
                                // Same fallback as for manual scripts but with the remotescript
                                // kind. Id 9 with no external id gives "remotescript/" +
                                // getIRIPrefix() + "remotescript:9".
                                String id = scriptInfo.externalId;
                                if (id == null || id.length() == 0) {
                                    id = getIRIPrefix() + "remotescript:" + scriptInfo.id;
                                }
                            
                                IIntegrationServiceURI scriptUri = uri.resolveHref("remotescript/" + id);
                                if (scriptInfo.isSnapshot) {
                                    scriptUri.setRevision(String.valueOf(scriptInfo.revision));
                                }

                                jabRemotescript.setHref(scriptUri.toString());
                            }
                            if (includeVegaId) {
                                jabRemotescript.setId(vScriptHandle.getItemId().getUuidValue());
                            }
                            jaxbTestcase.getRemotescript().add(jabRemotescript);
                        }
                    }
				}
				if (PerfLog.isDetailEnabled()) {
					 PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull_script", System.currentTimeMillis() - startScripts);
				}
			}

			// template
            if ((fields == null || fields.select("template"))) {
                long startT = System.currentTimeMillis();
                // A cache hit takes the id from the cached externalId. A miss fetches the
                // template, takes its getId(), and skips it when archived. The element is written
                // only when both the id and the UUID are known.
                ITemplateHandle templateHandle = testcase.getTemplate();
                if (templateHandle != null) {
                    String templateId = null;
                    String templateUUID = null;
                    ItemInfo templateInfo = uri.getCachedItem(templateHandle);
                    if (templateInfo != null) {
                        templateId = templateInfo.externalId;
                        templateUUID = templateInfo.itemId.getUuidValue();
                    } else {
                        ITemplate template = (ITemplate)RepositoryUtils.fetchItem(itemService, templateHandle);
                        if (!template.isArchived()) {
                            templateId = template.getId();
                            templateUUID = template.getItemId().getUuidValue();
                        }
                    }
                    
                    if (templateId != null && templateUUID != null) {
                        AbstractTestcase.Template jaxbTemplate = new AbstractTestcase.Template();
                        IIntegrationServiceURI templateUri = uri
                            .resolveHref("template/testcase/" + templateId);
                        jaxbTemplate.setHref(templateUri.toString());
                        
                        if (includeVegaId) {
                            jaxbTemplate.setId(templateUUID);
                        }
                        jaxbTestcase.setTemplate(jaxbTemplate);
                    }
                }
                if (PerfLog.isDetailEnabled()) {
                    PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull_template", System.currentTimeMillis() - startT);
                }
			}

			// workitem
            if ( fields == null || fields.select("workitem")) {
                long startWI = System.currentTimeMillis();
                List<AbstractTestcase.Workitem> workitemList = jaxbTestcase.getWorkitem();
                if (versionedTestcase != null) {
                    // Work items are the link sources and this test case is the target of
                    // RELATED_CASE links. The workitem GET handler must be registered, otherwise
                    // the whole marshal fails with TeamRepositoryException.
                    Collection<ILink> links = testcaseService.findLinks(versionedTestcase, LinkEndpoints.RELATED_CASE.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                    IURIHandler<?> workitemHandler = integrationService.getHandler("workitem", "GET");
                    if (workitemHandler == null) {
                        throw new TeamRepositoryException("required URI Handler not found ");
                    }            
                    List<IItemHandle> wiHandles = new ArrayList<IItemHandle>();
                    for(ILink link :links) {
                        IReference sourceRef = link.getSourceRef();
                        if(sourceRef.isItemReference())
                        {
                          IItemHandle workitemHandle = (IItemHandle) sourceRef.resolve();
                          // Item-reference sources count only when they resolve to the work item
                          // type; they are collected so that their ids can be prefetched in one
                          // batch below.
                          if(workitemHandle.getItemType() == IWorkItem.ITEM_TYPE) {
                              wiHandles.add(workitemHandle);
                              log.debug(
                                  "Test Case '" + testcase.getName() + "' with ID '" + testcase.getId() + "' and "
                              + "archived status of '" + versionedTestcase.isArchived() + "' has a link to a local work item: " +
                              "itemReference with URI: '" + sourceRef.createURI() + "' and comment '" + sourceRef.getComment() + "'. " +
                                      "Extra info: '" + sourceRef.getExtraInfo());
                          }
                        }
                        else if(uri.isCalmLinksRequest() && sourceRef.isURIReference()){
                            AbstractTestcase.Workitem jaxbWorkitem = new AbstractTestcase.Workitem();
                            URI sourceURI = sourceRef.createURI();
                            String comment = sourceRef.getComment();
                            jaxbWorkitem.setHref(sourceURI.toString());
                            jaxbWorkitem.setSummary(StringEscapeUtils.unescapeHtml4(comment));
                            jaxbWorkitem.setRel("trackedBy");
                            workitemList.add(jaxbWorkitem);
                        } else {
                            if(log.isTraceEnabled()) {
                                log.trace("workitem for link "+ link.getLinkTypeId() + " is not included in the response due to missing calmlinks parameter");
                            }
                        }
                    
                    }
                    if (wiHandles != null && !wiHandles.isEmpty()) {
                        // One prefetch covers all local work items. A work item that is missing
                        // from the result is fetched on its own, and a fetch failure is logged and
                        // that work item skipped.
                        Map<UUID, ItemInfo> wiMap = prefetch(wiHandles, BaseWorkItemQueryModel.WorkItemQueryModel.ROOT, "Workitem");  
                        for(IItemHandle wiHandle :wiHandles) {  
                        	if (wiHandle == null)
                    	           continue;
                        
                            AbstractTestcase.Workitem jaxbWorkitem = new AbstractTestcase.Workitem();

                            WorkitemInfo wiInfo = (WorkitemInfo) wiMap.get(wiHandle.getItemId());
                            if (wiInfo == null) {
                                try {
                                    if (wiHandle.getItemType() == IWorkItem.ITEM_TYPE ) {
                                        IWorkItem workitem = (IWorkItem) RepositoryUtils.fetchItem(itemService, wiHandle);
                                        wiInfo = new WorkitemInfo(this, workitem.getId());
                                    }
                                }
                                catch (TeamRepositoryException e1)
                                {
                                    log.error("An error was caught trying to access the workitem external id.  This work item will be skipped.", e1);
                                    continue;
                                }
                            }
                        
                            // The href always uses the IRI form getIRIPrefix() + "workitem:" +
                            // number; for work item 123 it resolves "workitem/" + getIRIPrefix() +
                            // "workitem:123".
                            String id = getIRIPrefix() + "workitem:" + wiInfo.id;
                            IIntegrationServiceURI workitemUri = uri.resolveHref("workitem/" + id);
                            jaxbWorkitem.setHref(workitemUri.toString());
                            if (includeVegaId) {
                                jaxbWorkitem.setId(wiHandle.getItemId().getUuidValue());
                            }
                            workitemList.add(jaxbWorkitem);
                        }
                    }

                }
                if (PerfLog.isDetailEnabled()) {
                    PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull_workitems",
                            System.currentTimeMillis() - startWI);
                }
            }

            // Empty unless the request asks for calmlinks and PLE multi-stream is on. The same map
            // feeds change requests, files and enhanceCmIntegration, so the link index is queried
            // at most once per test case.
            HashMap<String, List<LinkTriple>> remoteLinksMap = getLinksFromLDX(uri, versionedTestcase, fields, isPLEMultiStreamEnabled);

            // relatedChangeRequest - Change Set in CLM
            if (fields == null || fields.select("relatedChangeRequest") && uri.isCalmLinksRequest()) {
                long startWI = System.currentTimeMillis();

                List<RelatedChangeRequest> relatedChangeRequestList = jaxbTestcase.getRelatedChangeRequest();
                if (versionedTestcase != null) {
                    
                    // if isMultiStreamEnabled, scenario: link src is component R1; target is component R2, and only R1 is included in the view 
                    if(isPLEMultiStreamEnabled == false || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestCase")) {
                        Collection<ILink> links = Util.findLinksFrom((IRepositoryItemService) getService(IRepositoryItemService.class), "com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest", versionedTestcase, linkService);
                        
                        for(ILink link : links) {
                            IReference targetRef = link.getTargetRef();
                            RelatedChangeRequest relatedChangeRequest = new RelatedChangeRequest();
                            // Only URI targets become relatedChangeRequest elements;
                            // item-reference targets are only traced.
                            if(targetRef.isURIReference()) {
                                URI targetURI = targetRef.createURI();
                                String comment = targetRef.getComment();
                                relatedChangeRequest.setHref(targetURI.toString());
                                relatedChangeRequest.setSummary(StringEscapeUtils.unescapeHtml4(comment));
                                relatedChangeRequest.setRel("trackedBy");
                                relatedChangeRequestList.add(relatedChangeRequest);
                            } else {
                                if(log.isTraceEnabled()) {
                                    log.trace("related change request for link "+ link.getLinkTypeId() + " is not included in the response due to missing calmlinks parameter");
                                }
                            }
                        }
                    } else if(!remoteLinksMap.isEmpty()){
                      // Gets Label resolver to resolve label when calmlinks are set to include user-friendly labels.
                      RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver((IAuthenticatingClientService) getService(IAuthenticatingClientService.class), 
                                                                                                                           uri.getGlobalConfigurationContext());

                        // Reads the list stored under the relatedTestCase type, which
                        // getLinksFromLDX requests only when that type is not local and the field
                        // is selected.
                        List<LinkTriple> linkTriplesChangeSets = remoteLinksMap.get("http://open-services.net/ns/cm#relatedTestCase");
                        for(LinkTriple remoteLink : linkTriplesChangeSets) {
                            RelatedChangeRequest relatedChangeRequest = new RelatedChangeRequest();
                            relatedChangeRequest.setHref(remoteLink.sourceURL);
                            relatedChangeRequest.setSummary(labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL));
                            relatedChangeRequest.setRel("trackedBy");
                            relatedChangeRequestList.add(relatedChangeRequest);
                        }
                    }
                }
                if (PerfLog.isDetailEnabled()) {
                    PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull_relatedChangeRequest",
                                    System.currentTimeMillis() - startWI);
                }
            }
		       
            // Files appear only for calmlinks requests in PLE multi-stream mode, and only from the
            // link index. The rel attribute carries the link type string itself.
            if ((fields == null || fields.select("file")) && uri.isCalmLinksRequest() && isPLEMultiStreamEnabled){
                if (!remoteLinksMap.isEmpty()) {
                    // Gets Label resolver to resolve label when calmlinks are set to include user-friendly labels.
                    RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver((IAuthenticatingClientService) getService(IAuthenticatingClientService.class), 
                                                                                                                         uri.getGlobalConfigurationContext());
    
                    List<LinkTriple> linkTriplesFiles = remoteLinksMap.get("http://galbenia.net/ns/ccm#References");
                    for (LinkTriple remoteLink : linkTriplesFiles) {
                        File file = new File();
                        file.setHref(remoteLink.sourceURL);
                        file.setSummary(labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL));
                        file.setRel("http://galbenia.net/ns/ccm#References");
                        jaxbTestcase.getFile().add(file);
                    }
                }
            }
		
			// attachment
			if ( fields == null || fields.select("attachment")  ) 
			{
				long startAtt = System.currentTimeMillis();
				// Attachments are prefetched in one batch, and any handle that is not found in the
				// result is fetched on its own. Archived attachments are left out.
				List<IItemHandle> attachHandles = new ArrayList<IItemHandle>();
				attachHandles.addAll(testcase.getAttachments());
				if (attachHandles != null && !attachHandles.isEmpty()) {
                    Map<UUID, ItemInfo> attachMap = prefetch(attachHandles, BaseAttachmentQueryModel.AttachmentQueryModel.ROOT, "Attachment"); 
                    for (IItemHandle attHandle: attachHandles) {
                        if (attHandle == null)
                            continue;
                        
                        AttachmentInfo attachInfo = (AttachmentInfo) attachMap.get(attHandle.getItemId());
                        if (attachInfo == null) {
                            Attachment attachment = (Attachment) RepositoryUtils.fetchItem(itemService, attHandle);
                            attachInfo = new AttachmentInfo(this, attachment.getItemId().getUuidValue(), attachment.getId(), attachment.getExternalId(), attachment.isArchived());
                        }
                        if (!attachInfo.isArchived) {
                            ArtifactLink link = new ArtifactLink();
                            link.setRelation("attachment");
                        
                            String urlId = null;
                            // An empty external id gives getIRIPrefix() + "attachment:" + number;
                            // attachment 12 becomes getIRIPrefix() + "attachment:12", resolved
                            // under the attachment resource type.
                            if (attachInfo.externalId != null && attachInfo.externalId.length() != 0) {
                                urlId = attachInfo.externalId;
                            }
                            else {
                                urlId = getIRIPrefix() + "attachment:" + Integer.toString(attachInfo.id);
                            }
                        
                            String id = attachInfo.itemId;
                            AbstractTestcase.Attachment jaxbAttachment = new AbstractTestcase.Attachment();
                            IIntegrationServiceURI attachmentUri = uri.resolve("attachment",
                                            urlId);
                            jaxbAttachment.setHref(attachmentUri.toString());
                            if (includeVegaId) {
                                jaxbAttachment.setId(id);
                            }
                            jaxbTestcase.getAttachment().add(jaxbAttachment);
                        }
                    }
                }
				if (PerfLog.isDetailEnabled()) {
					 PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull_attach", System.currentTimeMillis() - startAtt);
				}
            }
			
			// risk
            if (fields == null || fields.select("risk")) {
                long startRSK = System.currentTimeMillis();
                
                IRiskHandle riskHandle = versionedTestcase.getRisk();
                if (riskHandle != null) {
                    // The risk handle is rebuilt with the risk state id stored on this version, so
                    // the risk is read as it was recorded for the version rather than its current
                    // state.
                    IRiskHandle handle = (IRiskHandle)IRisk.ITEM_TYPE.createItemHandle(riskHandle.getItemId(), versionedTestcase.getRiskStateId());
                    Risk jaxbRisk = (Risk) (((IRiskRestHandler)getService(IRiskRestHandler.class))).doGET(handle);
                    
                    if (jaxbRisk != null)
                        jaxbTestcase.setRisk(jaxbRisk);
                }
                
                if (PerfLog.isDetailEnabled()) {
                    PerfLog.logDetail(uri.getResourceType(), "TestplanGetHandler.marshal_buildJaxbFull_risk",
                                    System.currentTimeMillis() - startRSK);
                }
            }

			// Custom attribute
			if ( fields == null || fields.select("customAttributes")) 
			{ 
				long startAttrib = System.currentTimeMillis();

				CustomAttributes cAttributes = null;
				Map<UUID, ItemInfo> customAttributesMap = (Map) uri.getPrefetchCache().get(ICustomAttribute.ITEM_TYPE);
				Map<UUID, ItemInfo> customAttributeValueMap = (Map) uri.getPrefetchCache().get(CUSTOMATTRIBUTEVALUE_ITEMTYPE);
				// Snapshots and requests whose prefetch cache has no custom attribute data read
				// the attributes directly. Other requests reuse the two maps that handlePrefetch
				// stored under ICustomAttribute.ITEM_TYPE and CUSTOMATTRIBUTEVALUE_ITEMTYPE.
				if (versionedTestcase.isSnapshot() || customAttributesMap == null) {
					cAttributes = JaxbUtils.getJaxbCustomAttributes(itemService, (IMappingContentService)getService(IMappingContentService.class), testcase, uri, getIRIPrefix());
				}
				else {
					cAttributes = JaxbUtils.getJaxbCustomAttributesByPrefetch(itemService, (IMappingContentService)getService(IMappingContentService.class), customAttributesMap, customAttributeValueMap, testcase, uri, getIRIPrefix());
				}
				// An empty attribute list leaves customAttributes off the pojo instead of writing
				// an empty element.
				if (cAttributes.getCustomAttribute().size() > 0)
					jaxbTestcase.setCustomAttributes(cAttributes);	
				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull_customAttributes", System.currentTimeMillis() - startAttrib);
				}
			}
			
			// Team Area
			if ((fields == null || fields.select("team-area"))) {
				// Only test cases owned by a team area get this element; one owned directly by a
				// project area gets none.
				if(testcase.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
					TeamArea teamArea = new TeamArea();
					String teamAreaUri = processSvc.getURIForProcessArea(testcase.getProcessArea());
					teamArea.setUrl(teamAreaUri);
					jaxbTestcase.setTeamArea(teamArea); 
				}
			}
			
			//Component
			ISettingsService settingsService = getSettingsService();
			boolean isPleEnabled = settingsService.isPLEMultiStreamEnabled(uri.getProjectAreaHandle());

			// FieldSelections decides from both the field selection and the PLE flag whether the
			// component is included. The component comes from the active team service
			// configuration, not from the test case.
			FieldSelections selections = FieldSelections.make(fields, isPleEnabled);
			if( selections.shouldIncludeComponent() )
			{
				// component
				Identifiers.Factory<IComponentHandle> makerUri =
					uri.isOslcLinksRequest()
					? Identifiers.OslcConfigFactory.make( getPublicRepositoryURL() )
					: Identifiers.ReportableRestFactory.make( uri.resolve("component").toString() )
					;

				IComponentHandle component = getTeamServiceContext().getConfiguration().getComponent();
				URI componentHref = makerUri.makeUri(component);

   			    com.ibm.rqm.xml.bind.AbstractTestcase.Component pojo = Testcases.Components.make(componentHref);
				jaxbTestcase.setComponent(pojo);
			}

			// CM integration
			ArrayList<String>  suspectedByRequirementLinks = new ArrayList<String>();
			// Suspected-by requirement links are collected only when PLE multi-stream is off.
			// Otherwise the list stays empty, and every isSuspected flag set later is false.
			if(!isPLEMultiStreamEnabled) {
			    List<IRequirementLink> list = testcase.getSuspectedByCalmLinks();
			    if(list != null){
			        for(int i = 0; i < list.size(); i++ ){
			            suspectedByRequirementLinks.add(list.get(i).getSuspectedByRequirementLink());
			        } 
			    }
			}
			enhanceCmIntegration(uri, jaxbTestcase, versionedTestcase, fields, suspectedByRequirementLinks, validityDTO, remoteLinksMap);
			
			// eSignature
	        if (fields == null || fields.select("esignatures")) {
	            Esignatures sign = utilGetEsignatureElements(uri, itemService, testcase.getESignatureRecords());
          	    // The element is set only when at least one e-signature exists.
          	    if (sign != null && (sign.getEsignature() != null) && (sign.getEsignature().size()>0)) {
          	    	jaxbTestcase.setEsignatures(sign);
          	    }
	        }
	        
			if (PerfLog.isDetailEnabled()) {
				PerfLog.logDetail(uri.getResourceType(), "TestcaseGetHandler.marshal_buildJaxbFull", System.currentTimeMillis() - startFull);
			}
		}
		
		return jaxbTestcase;
	}

	/**
	 * Lists the versioned script columns to select for a test case model: item id, script web id,
	 * external id, script type, revision and snapshot flag. Any other model gets null.
	 */
	protected ISelectionElement[] getScriptSelectionElements(IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			VersionedTestCaseQueryModel tcModel = (VersionedTestCaseQueryModel) model;
			return 	new ISelectionElement[] {tcModel.vScripts().itemId(), 
				tcModel.vScripts().executionScript().id(),
				tcModel.vScripts().executionScript().externalId(),
				tcModel.vScripts().executionScript().scriptType(),
				tcModel.vScripts().revision(), 
				tcModel.vScripts().snapshot()};
		}
		
		return null;
	}
	/**
	 * Limits the rows to the given handles through a bound IN list, which adds its arguments to
	 * queryParams. It also excludes archived test cases and archived script versions.
	 */
	protected IPredicate getScriptPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		if(model instanceof VersionedTestCaseQueryModel){
			VersionedTestCaseQueryModel tcModel = (VersionedTestCaseQueryModel) model;
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(tcModel.itemId(), handles, queryParams, dQry);
			return tcModel.archived()._isFalse()._and(inListPredicate)._and(tcModel.vScripts().archived()._isFalse());
		}
		return null;
	}
	
	/**
	 * Fetches only the properties it needs, first the test case reference and then its id, and
	 * builds a query fragment. Test case 42 gives "&subAction=viewTestCase&id=42".
	 */
	public String getSubactionURLPart(IItemHandle itemHandle)
			throws TeamRepositoryException {
		IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IVersionedTestCase vTC = (IVersionedTestCase) itemHandle.getFullState();
		if (vTC == null) {
			vTC = (IVersionedTestCase) RepositoryUtils.fetchItem(repoService, itemHandle, new String[] { ITestCase.TEST_CASE_PROPERTY });
		}

		ITestCase tc = (ITestCase) RepositoryUtils.fetchItem(repoService, vTC.getTestCase(), new String[] { ITestCase.ID_PROPERTY });
		
		return "&subAction=viewTestCase" + "&id=" + tc.getId();
	}

	/**
	 * Produces one rich text element for each section of the test case state, reading the snapshot
	 * state when the version is a snapshot. The two link sections with the RmLinks and AmLinks ids
	 * are skipped. An encoding failure is rethrown as TeamRepositoryException.
	 */
	@Override
	public List<Element> getRichTextElements(
			IVersionedTestCaseHandle versionedTestCaseHandle, boolean isEtlMode, Long richtextMaxLengthOverwrite) throws TeamRepositoryException 
	{
		long start = System.currentTimeMillis();
		log.trace("ENTER: " + TestcaseGetHandler.class + ":getRichTextElements: " + versionedTestCaseHandle);

		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		List<Element> richtextElements = new ArrayList<Element>();
		IVersionedTestCase versionedTestCase = (IVersionedTestCase) RepositoryUtils.fetchItem(itemService, versionedTestCaseHandle, IRepositoryItemService.COMPLETE);
		ITestCase testcase = null;
		if(versionedTestCase.isSnapshot()) {
			ITestCaseHandle testcaseHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(versionedTestCase.getTestCase().getItemId(), versionedTestCase.getVersionStateId());
			testcase = (ITestCase) itemService.fetchState(testcaseHandle, null);
		}
		else {
			testcase = (ITestCase) RepositoryUtils.fetchItem(itemService, versionedTestCase.getTestCase(), IRepositoryItemService.COMPLETE);
		}

		// Get sections to iterate through
		List<ISection> sections = testcase.getSections();

			try {
				for (ISection section : sections) 
				{
					String elementName = section.getId();
					if( !elementName.equals("com.ibm.rqm.defects.web.RmLinks") && !elementName.equals("com.ibm.rqm.defects.web.AmLinks") )
					{
						addSectionRichTextElement(section, richtextElements, Testcase.class, isEtlMode, richtextMaxLengthOverwrite);
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException( e );
			}
		
		log.trace("EXIT: " + TestcaseGetHandler.class + ":getRichTextElements");

		if (PerfLog.isDetailEnabled()) {
			 PerfLog.logDetail("testcase", "TestcaseGetHandler.getRichTextElements", System.currentTimeMillis() - start);
		}

		return richtextElements;
	}

    /**
     * Returns null for an archived test case unless getIfArchived is true. Otherwise it returns
     * the external id, or getIRIPrefix() + getURIPrefix() + ":" + web id when that is blank, which
     * is getIRIPrefix() + getURIPrefix() + ":42" for id 42.
     */
    public String getExternalId(IItemHandle itemHandle, boolean getIfArchived) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IVersionedTestCase vTestcase = null;
        if (itemHandle.hasFullState()) {
            vTestcase = (IVersionedTestCase) itemHandle.getFullState();
        } else {
            vTestcase = (IVersionedTestCase) RepositoryUtils.fetchItem(rSvc, itemHandle);
        }
        
        if (vTestcase.isArchived() && !getIfArchived)
            return null;
        
        ITestCase testcase = (ITestCase) RepositoryUtils.fetchItem(rSvc, vTestcase.getTestCase(), null);
        
        String externalId = testcase.getExternalId();
        if (externalId == null || externalId.trim().length() == 0) {
            externalId = getIRIPrefix() + this.getURIPrefix() + ":" +  testcase.getId();
        }
        return externalId;
    }

    /**
     * Returns an empty DOM document unless the handle is a versioned test case handle. In that
     * case it marshals a Stylesheet that lists each section id and name plus the
     * useTriggerActivity preference. Parser or JAXB errors are logged and null is returned.
     */
    public Document getStyleSheet(IItemHandle itemHandle, IIntegrationServiceURI uri) throws TeamRepositoryException {
		
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestCaseRestService testcaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);
		
		Document doc = null;
		
		try {
			doc = XMLParsers.createDocumentBuilder(false).newDocument();

			Stylesheet jaxbStylesheet = new Stylesheet();

			if (hasSections() && itemHandle instanceof IVersionedTestCaseHandle) {
				IVersionedTestCaseHandle vTestcaseHandle = (IVersionedTestCaseHandle) itemHandle;
				IVersionedTestCase vTestcase = null;
				if(vTestcaseHandle.hasFullState()) {
					vTestcase = (IVersionedTestCase)vTestcaseHandle.getFullState();
				}
				else {
					vTestcase = (IVersionedTestCase) RepositoryUtils.fetchItem(itemService, itemHandle, IRepositoryItemService.COMPLETE);
				}
				ITestCase testcase = null;
				if(vTestcase.isSnapshot()) {
					ITestCaseHandle testcaseHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(vTestcase.getTestCase().getItemId(), vTestcase.getVersionStateId());
					testcase = (ITestCase) itemService.fetchState(testcaseHandle, null);
				}
				else {
					testcase = (ITestCase) RepositoryUtils.fetchItem(itemService, vTestcase.getTestCase(), IRepositoryItemService.COMPLETE);
				}

				// Get sections to iterate through
				List<ISection> sections = testcase.getSections();

				Sections jaxbSections = new Sections();
				for (ISection section : sections) {
					Sections.Section jaxbSection = new Sections.Section();
					jaxbSection.setId(section.getId());
					jaxbSection.setName(section.getName());
					jaxbSections.getSection().add(jaxbSection);
				}
				jaxbStylesheet.setSections(jaxbSections);
				
				// add preference
				Map<String, Boolean> testcasePrefs = testcaseRestService.getTestcasePreferences(uri.getProjectArea().getItemId());
				// The preference may be absent from the map, in which case null is passed on to
				// the stylesheet preferences.
				Boolean useTriggerActivity = testcasePrefs.get("useTriggerActivity");
				if(jaxbStylesheet.getPreferences() == null){
					jaxbStylesheet.setPreferences(new Preferences());
				}
				jaxbStylesheet.getPreferences().setTestcaseActivityTrigger(useTriggerActivity);
				getJAXBContextService().marshalDocument(IJAXBContextService.RQM_CONTEXT_PATH_v2, jaxbStylesheet, doc, null);

				return doc;
			}
			else{
				return doc;
			}

		} catch (ParserConfigurationException e) {
			log.error(e.toString());
			return null;
		} catch (JAXBException e) {
			log.error("Internal marshal error: " + e.toString());
			return null;
		}

	}
	
	/**
	 * Always true in this class, so getStyleSheet builds sections whenever it is given a versioned
	 * test case handle.
	 */
	public boolean hasSections() {
		return true;
	}

	/**
	 * Adds requirement, work item and architecture element links to the pojo. External
	 * requirements and ReqPro requirements are always added. Calm requirements then come from
	 * auditable links on calmlinks requests, or from the REST-accessible path otherwise.
	 */
	private void enhanceCmIntegration(IIntegrationServiceURI iuri, Testcase jaxbTestcase, IVersionedTestCase versionedTestCase, IFields fields, List<String> suspectedByRequirementLinks, TestCaseRequirementValidityDTO validityDto, HashMap<String, List<LinkTriple>> remoteLinksMap) throws TeamRepositoryException
	{
		if( versionedTestCase == null )	{
			return;
		}

		ObjectFactory qmObjectFactory = new ObjectFactory();

		HashMap<String, List<ILink>> auditableLinksMap = getAuditableLinks(iuri, versionedTestCase, fields);

		//requirement
		if ( fields == null || fields.select("requirement") )
		{
			addExternalRequirementItems(iuri, jaxbTestcase, versionedTestCase, qmObjectFactory, suspectedByRequirementLinks);
			addReqProRequirements(iuri, jaxbTestcase, versionedTestCase, qmObjectFactory);

			if (iuri.isCalmLinksRequest() && !auditableLinksMap.isEmpty()) {
				// The key is always present here because getAuditableLinks requests this type
				// whenever requirement is selected, and getAuditableLinksInBulk creates an empty
				// list for each requested type.
				List<ILink> reqlinks = auditableLinksMap.get("com.ibm.rqm.planning.linktype.testcase.validatesRequirement");
				for (ILink link : reqlinks) {
					IReference target = link.getTargetRef();
					if (target.isURIReference()) {
						URI targetURI = target.createURI();
						AbstractTestcase.Requirement requirement = qmObjectFactory.createAbstractTestcaseRequirement();
						requirement.setHref(targetURI.toString());
						requirement.setSummary(StringEscapeUtils.unescapeHtml4(target.getComment()));
						requirement.setRel("validates");
						requirement.setIsSuspected(suspectedByRequirementLinks.contains(targetURI.toString()));
						if(validityDto != null){
						    List<CalmRequirementDTO> dtos = validityDto.getRequirementValidities();
						    // Validity is matched by exact string equality between the DTO's calm
						    // link and the requirement href, and the first match wins.
						    for(CalmRequirementDTO dto : dtos){
					        if(dto.getCalmLink().equals(requirement.getHref())){
					            requirement.setLinkvalidity(dto.getValidity().getValidity());
					            break;
					        }
						    }
						}
						jaxbTestcase.getRequirement().add(requirement);
					}
				}
			} else {
				addRestAccessibleCalmRequirementsItems(iuri, jaxbTestcase, versionedTestCase, qmObjectFactory, suspectedByRequirementLinks);
			}
		}

		//workitem
		if( (fields == null || fields.select("workitem")) && iuri.isCalmLinksRequest())
		{
			boolean isPLEMultiStreamEnabled = getSettingsService().isPLEMultiStreamEnabled(iuri.getProjectArea());
			// With PLE off or a local link type, work items come from the CM integration plan item
			// links for this test case and project. Otherwise they come from the link index
			// entries for testedByTestCase. Both paths use rel "tests".
			if(isPLEMultiStreamEnabled == false || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#testedByTestCase"))  {
   			ICmIntegrationRestService cmIntegrationService = (ICmIntegrationRestService)getService( ICmIntegrationRestService.class);
   			ParamsGetPlanItemLinks getPlanItemLinks = new ParamsGetPlanItemLinks();
   			getPlanItemLinks.testArtifactItemId = versionedTestCase.getItemId().getUuidValue();
   			getPlanItemLinks.projectAreaItemId = iuri.getProjectArea().getItemId().getUuidValue();
   			WorkItemReference planitems[] =  cmIntegrationService.getPlanItemLinks(getPlanItemLinks);
   			for(WorkItemReference planitem : planitems){
   				AbstractTestcase.Workitem workitem = qmObjectFactory.createAbstractTestcaseWorkitem();
   				workitem.setHref(planitem.getUri());
   				workitem.setSummary(planitem.getSummary());
   				workitem.setRel("tests");
   				jaxbTestcase.getWorkitem().add(workitem);
   			}
			} else if(!remoteLinksMap.isEmpty()) {
			  // Gets Label resolver to resolve label when calmlinks are set to include user-friendly labels.
			  RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver((IAuthenticatingClientService) getService(IAuthenticatingClientService.class), 
			                                                                                                       iuri.getGlobalConfigurationContext());

              List<LinkTriple> linkTriplesWorkItems = remoteLinksMap.get("http://open-services.net/ns/cm#testedByTestCase");
              for(LinkTriple remoteLink : linkTriplesWorkItems) {
	            AbstractTestcase.Workitem workitem = qmObjectFactory.createAbstractTestcaseWorkitem();
	            workitem.setHref(remoteLink.sourceURL);
                workitem.setSummary(labelResolver.resolveLabelIfEnabled(iuri, remoteLink.sourceURL));
	            workitem.setRel("tests");
	            jaxbTestcase.getWorkitem().add(workitem);
	          }
			}
		}

		//architectureElement
		if ((fields == null || fields.select("architectureElement")) && iuri.isCalmLinksRequest() && !auditableLinksMap.isEmpty()) 
		{
			List<ILink> aelinks = auditableLinksMap.get("com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement");
			for (ILink link : aelinks) {
				IReference target = link.getTargetRef();
				if (target.isURIReference()) {
					URI targetURI = target.createURI();
					AbstractTestcase.ArchitectureElement amElement = qmObjectFactory
							.createAbstractTestcaseArchitectureElement();
					amElement.setHref(targetURI.toString());
					amElement.setSummary(StringEscapeUtils.unescapeHtml4(target.getComment()));
					amElement.setRel("validates");
					jaxbTestcase.getArchitectureElement().add(amElement);
				}
			}
		}
	}
	
	/**
	 * Asks the link index only for calmlinks requests in PLE multi-stream mode. Change request and
	 * work item types are requested only when they are not local, while the file link type is
	 * requested whenever file is selected.
	 */
	private HashMap<String, List<LinkTriple>> getLinksFromLDX(IIntegrationServiceURI iuri, IVersionedTestCase versionedTestCase, IFields fields, boolean isPLEMultiStreamEnabled) throws TeamRepositoryException {

		if(!iuri.isCalmLinksRequest() || !isPLEMultiStreamEnabled) {
		    return new HashMap<String, List<LinkTriple>>();
		}

		List<String> linkTypesList = new ArrayList<String>();
		if (fields == null || fields.select("relatedChangeRequest")) {
            if(LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestCase") == false ){
        	        linkTypesList.add("http://open-services.net/ns/cm#relatedTestCase");
        	}
        }

		if (fields == null || fields.select("workitem")) {
		    if(LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#testedByTestCase") == false) {
		        linkTypesList.add("http://open-services.net/ns/cm#testedByTestCase");
		    }
		}
		if (fields == null || fields.select("file")) {
			linkTypesList.add("http://galbenia.net/ns/ccm#References");
		}
	
		return getLinksInBulkFromLinkIndex(versionedTestCase.getItemHandle(), iuri,
																						 linkTypesList.toArray(new String[linkTypesList.size()]));
	}

	/**
	 * Requests the validatesRequirement and validatesArchitectureElement link types according to
	 * the field selection. Non-calmlinks requests get an empty map, and callers then treat them as
	 * having no auditable links.
	 */
	private HashMap<String, List<ILink>> getAuditableLinks(IIntegrationServiceURI iuri, IVersionedTestCase versionedTestCase, IFields fields) throws TeamRepositoryException {

		if(!iuri.isCalmLinksRequest()) {

		    return new HashMap<String, List<ILink>>();
		}

		List<String> linkTypesList = new ArrayList<String>();

		if (fields == null || fields.select("requirement")) {
		    linkTypesList.add("com.ibm.rqm.planning.linktype.testcase.validatesRequirement");
		}

		if (fields == null || fields.select("architectureElement")) {
		    linkTypesList.add("com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement");
		}

		return getAuditableLinksInBulk(versionedTestCase,
						linkTypesList.toArray(new String[linkTypesList.size()]));
	}

	// Batch fetching of links
	protected HashMap<String, List<ILink>> getAuditableLinksInBulk(IItemHandle srcTestArtifactItemHandle, String[] linkTypes)
					throws TeamRepositoryException {
		
		HashMap<String, List<ILink>> linkTypeLinkMap = new HashMap<String, List<ILink>>();
		
		// An empty or null type list returns an empty map without calling the link service.
		if (linkTypes == null || linkTypes.length == 0)
		{
			log.debug("Requested Link Type list is empty. No request would be made to Link Service");
			return linkTypeLinkMap;
		}
		
		for (String linkType : linkTypes) {
			List<ILink> reqLinksForSingleType = new ArrayList<ILink>();
			linkTypeLinkMap.put(linkType, reqLinksForSingleType);
		}

		ILinkServiceLibrary linkService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory referenceFactory = linkService.referenceFactory();
		IItemReference source = referenceFactory.createReferenceToItem(srcTestArtifactItemHandle);
		ILinkQueryPage page = linkService.findLinks(linkTypes, source);
		Iterator<ILink> iter = page.getAllLinksFromHereOn().iterator();

        	while (iter.hasNext()) {
            		ILink link = iter.next();
            		List<ILink> linksForGivenType = linkTypeLinkMap.get(link.getLinkTypeId());
            		linksForGivenType.add(link);
       	}

        	return linkTypeLinkMap;
	}

	/**
	 * Follows the requirement testCase link type from this version and keeps only item references
	 * that resolve to external requirements. Each one is looked up in a batch prefetch first and
	 * fetched on its own only when missing, so a requirement costs one query either way.
	 */
	private void addExternalRequirementItems(IIntegrationServiceURI iuri, Testcase testcase, IVersionedTestCase versionedTestcase, com.ibm.rqm.xml.bind.ObjectFactory qmObjectFactory, List<String> suspectedByRequirementLinks) throws TeamRepositoryException{

		boolean includeVegaId = "UUID".equals(iuri.getMetadata());
		List<AbstractTestcase.Requirement> requirementList = testcase.getRequirement();

		ILinkServiceLibrary linkService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory referenceFactory = linkService.referenceFactory();
		IItemReference source = referenceFactory.createReferenceToItem(versionedTestcase);
		ILinkQueryPage page = linkService.findLinks("com.ibm.rqm.requirement.linkType.testCase", source);
		Iterator<ILink> iter = page.getAllLinksFromHereOn().iterator();

		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		final IURIHandler<?> requirementHandler = integrationService.getHandler("requirement", "GET");
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// A missing requirement GET handler aborts the request before any requirement is written.
		if (requirementHandler == null)
		{
			throw new TeamRepositoryException("required URI Handler not found ");
		}

		List<IItemHandle> reqHandles = new ArrayList<IItemHandle>();
        while (iter.hasNext()) {
            ILink link = (ILink) iter.next();
			IReference target = link.getTargetRef();

			if (!target.isURIReference()) {
                IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();
				if (requirementHandle != null && requirementHandle.getItemType() == IExternalRequirement.ITEM_TYPE) {
                    reqHandles.add(requirementHandle);
				}
			}
		}

		if (reqHandles != null && !reqHandles.isEmpty()) {
            Map<UUID, ItemInfo> extReqMap = prefetch(reqHandles, BaseCalmRequirementQueryModel.CalmRequirementQueryModel.ROOT, "ExternalRequirement");
            for (IItemHandle requirementHandle : reqHandles) {
            	   if (requirementHandle == null)
            		   continue;
            	    ExtReqInfo reqInfo = null;
            	    if (extReqMap != null) {
            		   reqInfo = (ExtReqInfo) extReqMap.get(requirementHandle.getItemId());
            	    }
            		if (reqInfo == null) {
            		   IExternalRequirement req = (IExternalRequirement) RepositoryUtils.fetchItem(itemSvc, requirementHandle, IRepositoryItemService.COMPLETE);
 	                   reqInfo = new ExtReqInfo(this, req.getExternalUID(), req.getRequirementInfo().getLaunchURL());
            	    }

                	try {
                    	AbstractTestcase.Requirement requirement = qmObjectFactory.createAbstractTestcaseRequirement();
                    	String reqExternalId = requirementHandler.getExternalId(requirementHandle, false);

					// The launch URL is used only when
					// RequirementUtils.isGeneralizedDOORsExternalId accepts the id and the dwaURL
					// parameter parses as true. An empty launch URL falls back to the proxy href.
					if (RequirementUtils.isGeneralizedDOORsExternalId(reqExternalId)
									&& Boolean.parseBoolean(iuri
													.getParameter("dwaURL")))
					{
                        String launchUrl = reqInfo.launchURL;
                        if (launchUrl != null && launchUrl.length() > 0) {
							requirement.setHref(launchUrl);
                            requirement.setIsSuspected(suspectedByRequirementLinks.contains(launchUrl.toString()));
						} else {
							// No launch URL available; fall back to the proxy URL
						    	log.warn("No DWA URL for the doors requirement " + reqInfo.externalId + " Using Proxy url instead.");
							IIntegrationServiceURI requirementUri = iuri.resolveHref(
											"requirement/" + reqExternalId);
							requirement.setHref(requirementUri.toString());
							requirement.setIsSuspected(suspectedByRequirementLinks.contains(requirementUri.toString()));
						}
					} else {
						IIntegrationServiceURI requirementUri = iuri.resolveHref(
										"requirement/" + reqExternalId);
						requirement.setHref(requirementUri.toString());
						requirement.setIsSuspected(suspectedByRequirementLinks.contains(requirementUri.toString()));
					}

                	if (includeVegaId) {
                		requirement.setId(requirementHandle.getItemId().getUuidValue());
                	}
                    requirement.setExternalReqId(reqInfo.externalId);
                    requirementList.add(requirement);
                	} catch (TeamRepositoryException e) {
                	log.warn("An error was caught tring to access the requirement external id.  This requirement will be skipped.", e);
                	}
        }
	}
	}

	/**
	 * Each of these overrides narrows the versioned test case model to the matching sub-model,
	 * such as categories, custom attributes, execution variables, creator or owner, and lets the
	 * superclass choose the columns. Other models yield null.
	 */
	@Override
	protected ISelectionElement[] getCategorySelectionElements(IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			ManyCategoryQueryModel catModel = ((VersionedTestCaseQueryModel) model).testCase().collections();
			return super.getCategorySelectionElements(catModel);
		}
		
		return null;
	}

    /**
     * Adds a filter that excludes archived test cases to the superclass contributor predicate. A
     * null result from the superclass is passed through unchanged.
     */
    @Override
    protected IPredicate getContributorPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
        if(model instanceof VersionedTestCaseQueryModel){
            IPredicate predicate = super.getContributorPredicate(handles, dQry, model, queryParams);
            if(predicate != null){
                VersionedTestCaseQueryModel tcModel = (VersionedTestCaseQueryModel) model;
                predicate = predicate._and(tcModel.archived()._isFalse());
            }
            return predicate;
        }
        return null;
    }
	
	@Override
	protected ISelectionElement[] getCustomAttributesSelectionElements(
			IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			ManyCustomAttributeQueryModel attributeModel = ((VersionedTestCaseQueryModel) model).testCase().customAttributes();
			return super.getCustomAttributesSelectionElements(attributeModel);
		}
		
		return null;
	}
	
	@Override
	protected ISelectionElement[] getExecutionVariableValueSelectionElements(IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			ExecutionVariableValueQueryModel valueModel = ((VersionedTestCaseQueryModel) model).testCase().executionVariables().executionVariableValue();
			return super.getExecutionVariableValueSelectionElements(valueModel);
		}
		
		return null;
	}

	@Override
	protected ISelectionElement[] getExecutionVariableSelectionElements(IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			ExecutionVariableQueryModel variableModel = ((VersionedTestCaseQueryModel) model).testCase().executionVariables().executionVariable();
			return super.getExecutionVariableSelectionElements(variableModel);
		}
		
		return null;
	}

	/**
	 * Excludes archived test cases and archived custom attribute definitions, so prefetched
	 * attributes match what the direct fetch path would show.
	 */
	@Override
	protected IPredicate getCustomAttributesPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		if(model instanceof VersionedTestCaseQueryModel){
			IPredicate predicate = super.getCustomAttributesPredicate(handles, dQry, model, queryParams);
			if(predicate != null){
				VersionedTestCaseQueryModel tcModel = (VersionedTestCaseQueryModel) model;
				predicate = predicate._and(tcModel.archived()._isFalse())._and(tcModel.testCase().customAttributes().archived()._isFalse());
			}
			return predicate;
		}
		return null;
	}
	
	/**
	 * Selects the key and value columns of each extension kind, plus the test case item id, so
	 * that prefetched rows can be grouped by test case.
	 */
	protected ISelectionElement[] getCustomAttributeValueSelectionElements(IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			VersionedTestCaseQueryModel tcModel = (VersionedTestCaseQueryModel) model;
			return 	new ISelectionElement[] {tcModel.testCase().stringExtensions().key(),
					tcModel.testCase().stringExtensions().value(),
					tcModel.testCase().mediumStringExtensions().key(),
					tcModel.testCase().mediumStringExtensions().value(),
					tcModel.testCase().intExtensions().key(),
					tcModel.testCase().intExtensions().value(),
					tcModel.testCase().timestampExtensions().key(),
					tcModel.testCase().timestampExtensions().value(),
					tcModel.testCase().bigDecimalExtensions().key(),
					tcModel.testCase().bigDecimalExtensions().value(),
					tcModel.testCase().booleanExtensions().key(),
					tcModel.testCase().booleanExtensions().value(),
					tcModel.testCase().largeStringExtensions().key(),
					tcModel.testCase().longExtensions().key(),
					tcModel.testCase().longExtensions().value(),
					// selection fields which are from the root model
					tcModel.testCase().itemId(),
			};
		}
		return null;
	}
	
	/**
	 * Matches the given versioned test cases that are not archived and have at least one non-null
	 * extension key of any kind. Models other than the test case model get null.
	 */
	protected IPredicate getCustomAttributeValuePredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		IPredicate predicate = null;
		
		if(model instanceof VersionedTestCaseQueryModel){
			VersionedTestCaseQueryModel tcModel = (VersionedTestCaseQueryModel) model;
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(tcModel.itemId(), handles, queryParams, dQry);
			 predicate = tcModel.archived()._isFalse()._and(inListPredicate)
			 ._and(tcModel.testCase().stringExtensions().key()._isNull()._not()._or(tcModel.testCase().mediumStringExtensions().key()._isNull()._not())
					 ._or(tcModel.testCase().intExtensions().key()._isNull()._not())._or(tcModel.testCase().timestampExtensions().key()._isNull()._not())
					 ._or(tcModel.testCase().bigDecimalExtensions().key()._isNull()._not())
					 ._or(tcModel.testCase().booleanExtensions().key()._isNull()._not())
					 ._or(tcModel.testCase().largeStringExtensions().key()._isNull()._not())
					 ._or(tcModel.testCase().longExtensions().key()._isNull()._not()));
		}
		return predicate;
	}

	@Override
	protected  ISelectionElement[] getCreatorSelectionElements(IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			ContributorQueryModel contributorModel = ((VersionedTestCaseQueryModel) model).testCase().originator();
			return super.getCreatorSelectionElements(contributorModel);
		}
		return null;
	}
	
	@Override
	protected ISelectionElement[] getOwnerSelectionElements(IQueryModel model) {
		if(model instanceof VersionedTestCaseQueryModel){
			ContributorQueryModel contributorModel = ((VersionedTestCaseQueryModel) model).testCase().owner();
			return super.getOwnerSelectionElements(contributorModel);
		}
		return null;
	}

	/**
	 * Adds requirements returned by the ReqPro requirement service, prefetching them in one batch.
	 * A fully fetched requirement is kept for its name; a cached one is fetched again with only
	 * the name property. Requirements without srcId, or marked migrated, are logged and skipped.
	 */
	private void addReqProRequirements(IIntegrationServiceURI iuri, Testcase testcase, IVersionedTestCase versionedTestcase, com.ibm.rqm.xml.bind.ObjectFactory qmObjectFactory) throws TeamRepositoryException {
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        List<AbstractTestcase.Requirement> requirementList = testcase.getRequirement();

		boolean includeVegaId = "UUID".equals(iuri.getMetadata());

        IReqProRequirementService reqproReqSvc = (IReqProRequirementService) getService(IReqProRequirementService.class);
        IReqProRequirementHandle[] reqHandles = reqproReqSvc.findRequirementsForTestCase(versionedTestcase);
        
        List<IItemHandle> reqHandleList = new ArrayList<IItemHandle>();
        for (IReqProRequirementHandle reqHandle : reqHandles) {
        		reqHandleList.add(reqHandle);
        }

        Map<UUID, ItemInfo> rpReqMap = prefetch(reqHandleList, BaseReqProRequirementQueryModel.ReqProRequirementQueryModel.ROOT, "ReqProRequirement");
        for(IReqProRequirementHandle reqHandle: reqHandles) {
        		if (reqHandle == null)
        			continue;
        		
        		ReqProReqInfo reqInfo = null;
        		IReqProRequirement reqproReq = null;
        		if (rpReqMap != null) {
        			reqInfo = (ReqProReqInfo)rpReqMap.get(reqHandle.getItemId());
	        }
	        if (reqInfo == null) {
	        		reqproReq = (IReqProRequirement) RepositoryUtils.fetchItem(itemSvc, reqHandle, IRepositoryItemService.COMPLETE);
	        		// The migrated flag is read from the boolean extension named "migrated".
	        		boolean migrated = reqproReq.getBooleanExtension("migrated");
	        		reqInfo = new ReqProReqInfo(this, reqproReq.getItemId(), reqproReq.getSrcId(), reqproReq.getExternalUID(), migrated);
	        }

			AbstractTestcase.Requirement requirement = qmObjectFactory.createAbstractTestcaseRequirement();
			String srcId = reqInfo.srcId;
			if (reqproReq == null) {
            		reqproReq = (IReqProRequirement) RepositoryUtils.fetchItem(itemSvc, reqHandle, new String[]{RequirementPackage.eINSTANCE.getReqProRequirement_Name().getName()});
			}
            
			if (srcId == null) {
                    log.warn("reqpro requirement " + reqproReq.getName() + ":" + reqInfo.itemId.getUuidValue()
						    + " does not have a srcId attribute.  It will not be included in the test case");
            }
			else {
				boolean migrated = reqInfo.migrated;
				if (migrated) {
					log.warn("The RequisitePro Requirement: " + reqproReq.getName() +
						" had already been migrated to Rational Requirement Composer, it will not be included in the test case.");
				}
				else {
					IIntegrationServiceURI requirementUri = iuri.resolveHref("requirement/" + srcId);
                        requirement.setHref(requirementUri.toString());

						// The last two path segments become the ReqPro id and project. An
						// unescaped id like "a/proj/REQ1" has three segments and gives id "REQ1"
						// and project "proj"; ids with two or fewer segments set neither.
						String unescapedExternalId = RequirementUtils.unescapeExternalId(srcId);
						String[] segments = unescapedExternalId.split("/");
						if (segments.length > 2) {
						    requirement.setReqProId(segments[segments.length - 1]);
							requirement.setReqProProject(segments[segments.length - 2]);
						}

                    if (includeVegaId) {
                        requirement.setId(reqInfo.itemId.getUuidValue());
                    }
					requirement.setSummary(reqproReq.getName());
                    requirement.setExternalReqId(reqInfo.externalId);
                    requirementList.add(requirement);
                }
            }
        }
    }
	
	/**
	 * Runs only when the JVM system property com.ibm.rqm.requirement.api.enabled is "true",
	 * ignoring case. It follows the calmrequirement link type and adds only REST-accessible
	 * requirements, skipping ReqPro-migrated external ids. It returns the calm links of the
	 * requirements it added, when those links are set.
	 */
	private List<String> addRestAccessibleCalmRequirementsItems(IIntegrationServiceURI iuri, Testcase testcase,
			IVersionedTestCase versionedTestcase, com.ibm.rqm.xml.bind.ObjectFactory qmObjectFactory,
			List<String> suspectedByRequirementLinks) throws TeamRepositoryException {
		ArrayList<String> restAccessibleCalmRequirementsUrls = new ArrayList<String>();
		boolean isRequirementApiEnabled = Boolean.getBoolean("com.ibm.rqm.requirement.api.enabled");

		if (isRequirementApiEnabled) {
			RequirementUtils.logRemovalWarning();
		
			boolean includeVegaId = "UUID".equals(iuri.getMetadata());
			List<AbstractTestcase.Requirement> requirementList = testcase.getRequirement();
	
			ILinkServiceLibrary linkService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
					.getServiceLibrary(ILinkServiceLibrary.class);
			IReferenceFactory referenceFactory = linkService.referenceFactory();
                 IItemReference source = referenceFactory.createReferenceToItem(versionedTestcase);
			ILinkQueryPage page = linkService.findLinks(
					"com.ibm.rqm.calmrequirement.linkType.testCase", source);
			Iterator<ILink> iter = page.getAllLinksFromHereOn().iterator();
	
			IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
			final IURIHandler<?> requirementHandler = integrationService.getHandler(
					"requirement", "GET");
	
			if (requirementHandler == null) {
				throw new TeamRepositoryException("required URI Handler not found ");
			}
	
			IRepositoryItemService repService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	
			List<IItemHandle> reqHandles = new ArrayList<IItemHandle>();
	        while (iter.hasNext()) {
	            ILink link = (ILink) iter.next();
				IReference target = link.getTargetRef();
	
				// Every item-reference target is collected without a type check; a target that
				// cannot be fetched is handled in the loop below.
				if (!target.isURIReference()) {
                IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();
	                reqHandles.add(requirementHandle);
	            }
	        }
	    
	        if (reqHandles != null && !reqHandles.isEmpty()) {
                Map<UUID, ItemInfo> calmReqMap = prefetch(reqHandles, BaseCalmRequirementQueryModel.CalmRequirementQueryModel.ROOT,
                						"CalmRequirement");
                for (IItemHandle requirementHandle : reqHandles) {
                		if (requirementHandle == null)
                			continue;
                	
                		CalmReqInfo reqInfo = null;
                		if (calmReqMap != null) {
                			reqInfo = (CalmReqInfo) calmReqMap.get(requirementHandle.getItemId());
	            }
	            if (reqInfo == null) {
	            		ICalmRequirement calmReq = null;
	            		try {
	                		calmReq = (ICalmRequirement) repService.fetchItem(requirementHandle,
	                						IRepositoryItemService.COMPLETE);
	                		} catch (ItemNotFoundException infe) {
	                		    // a missing requirement is reported below
	                		}
	                		// A missing requirement is skipped. At debug level the message names
	                		// the test case when it can still be fetched, and falls back to the
	                		// versioned test case alone otherwise.
	                		if (calmReq == null) {
	                		    if (log.isDebugEnabled()) {
	                		        ITestCase tc = null;
	                		        try {
	                		            tc = (ITestCase) repService.fetchItem(versionedTestcase.getTestCase(),
	                		                            IRepositoryItemService.COMPLETE);
	                		        } catch (ItemNotFoundException infe) {
	                		            // fall back to the message without test case details
	                		        }
	                		        String message = tc != null
	                		                ? CommonUtils.getMissingCalmRequirementMessage(versionedTestcase.getProcessArea(),
	                		                                versionedTestcase.getItemType(), tc.getName(), tc.getId(), repService)
	                		                : CommonUtils.getMissingCalmRequirementMessage(versionedTestcase);
	                		        log.debug(message);
	                		    }
	                		    continue;
	                		}
	                		reqInfo = new CalmReqInfo(this, calmReq.getCalmLink(), calmReq.isRestAccessible());
	            }

	            if (reqInfo.restAccessible) {
        	        		try {
        	            		AbstractTestcase.Requirement requirement = qmObjectFactory
        	            						.createAbstractTestcaseRequirement();
        	            		String externalID = requirementHandler.getExternalId(requirementHandle, false);

							if (RequirementUtils.isGeneralizedReqProExternalId(externalID)) {
                if (log.isDebugEnabled()) {
                        log.debug("The Requirement is a RRC Requirement migrated from RequisitePro Requirement: " + externalID +
                                        ". It will not be added to the test plan response.");
                }
                        continue;
							}

        	            		IIntegrationServiceURI requirementUri = iuri
        	            						.resolveHref("requirement/" + externalID);

        	            		requirement.setHref(requirementUri.toString());
                    requirement.setIsSuspected(suspectedByRequirementLinks.contains(requirementUri.toString()));
        	
	            		if (includeVegaId) {
								requirement.setId(requirementHandle.getItemId().getUuidValue());
            }
							requirementList.add(requirement);
                    if(RestUtils.isParameterSet(reqInfo.calmLink)) {
                    	restAccessibleCalmRequirementsUrls.add(reqInfo.calmLink);
                    }
                } catch (TeamRepositoryException e) {
                    log.warn("An error was caught tring to process CalmRequirement item.  This requirement will be skipped.", e);
                }
	            }
			}
		}
	}
		return restAccessibleCalmRequirementsUrls;
	}

	/**
	 * Selects each versioned test case id with the item id of its project area, for the given
	 * handles only. The bound IN list appends its arguments to queryArgs, which the caller must
	 * pass along when running the query.
	 */
	protected IDataQuery	buildProjectMapDataQuery(List<? extends IItemHandle> itemHandles,
					List<Object> queryArgs) throws TeamRepositoryException {
		VersionedTestCaseQueryModel queryModel = VersionedTestCaseQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
		query.select(queryModel.itemId());
		query.select(queryModel.processArea().projectArea().itemId());
		IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), itemHandles, queryArgs, query);
		query.filter(predicate);
		return query;
	}
}
