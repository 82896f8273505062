package com.ibm.team.apt.internal.service.rest;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.common.resource.IResourcePlanningService;
import com.ibm.team.apt.common.resource.IWorkLocationDefinition;
import com.ibm.team.apt.internal.common.Iterations;
import com.ibm.team.apt.internal.common.items.ItemUtil;
import com.ibm.team.apt.internal.common.plantype.IAttributeDefinitionDescriptor;
import com.ibm.team.apt.internal.common.plantype.IConfigurationElement;
import com.ibm.team.apt.internal.common.plantype.IParameter;
import com.ibm.team.apt.internal.common.plantype.IProcessNature;
import com.ibm.team.apt.internal.common.plantype.IProperty;
import com.ibm.team.apt.internal.common.process.EstimateConfiguration;
import com.ibm.team.apt.internal.common.rcp.IIterationPlanService;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.resource.ContributorWorkEnvironment;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.common.util.EstimateOutputFormat;
import com.ibm.team.apt.internal.common.util.IterationHierarchy;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.calm.PlanReferences;
import com.ibm.team.apt.internal.service.rest.helper.GeneralConfiguration;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.items.ContributorSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.items.DevelopmentLineSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.items.TeamAreaSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.WorkItemAttributeSerializable;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.calm.foundation.common.ServiceProvider;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

@SuppressWarnings("restriction")
public class PlanRestService extends AbstractPlanService implements
		IPlanRestService {
	private static final Log fgLogger = LogFactory
			.getLog(PlanRestService.class);

	/**
	 * Fallback process nature used when the project area configures none; it reports itself as the
	 * agile process type and is never deprecated.
	 */
	private static class DefaultProcessNature implements IProcessNature {
		private final IProperty[] fProperties;

		{
			fProperties = new IProperty[] { new DefaultProperty("processType",
					"agile") };
		}

		public String getId() {
			return "com.ibm.team.apt.processNature"; //$NON-NLS-1$
		}

		public String isDeprecated() {
			return "false"; //$NON-NLS-1$
		}

		public String getName() {
			return Messages.getServerString("PlanRestService.DefaultProcessNature.name"); //$NON-NLS-1$
		}

		public String getDescription() {
			return null;
		}

		public IProperty[] getProperties() {
			return fProperties;
		}

		public String getDisplayName() {
			return getName();
		}
	}

	@Override
	public ResultDTO getCALMServiceProviders(
			CALMServiceProviderParams params) throws TeamRepositoryException
	{
		// The meter is created first so the item store creation and all serialization below are
		// included in the timing appended to the result.
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getCALMServiceProviders"); //$NON-NLS-1$
		ResultDTO result = ProxyFactory.createResultDTO(params.flags);
		IPlanningItemStore itemStore = createSessionItemStore(perf);

		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaId);
		IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);

		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		
		AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
		PlanReferences planReferences = resolveHelper.getPlanReferences();
		
		Collection<ILinkType> linkTypes = planReferences.getLinkTypes();
		
		// Service providers are looked up in the context of the requested project area, using the
		// repository item service that the plan resolver provides.
		IProjectLinkingContext linkingContext = new ProjectLinkingContext(projectAreaHandle, (IRepositoryItemService) resolveHelper.getService(IRepositoryItemService.class));
		
		for (ILinkType linkType : linkTypes) {
			CALMLinkTypeInformation calmLinkType = CALMLinkTypeInformationRegistry.getLinkTypeInformation(linkType);

			// Link types without CALM registry information have no service providers and are
			// skipped.
			if (calmLinkType != null) {
				Collection<ServiceProvider> serviceProviders = calmLinkType.getServiceProviders(linkingContext);
				
				for (ServiceProvider serviceProvider : serviceProviders) {
					String calmServiceProvider = serializer.calmServiceProvider(serviceProvider, projectAreaHandle, 2);
					result.getItems().add(calmServiceProvider);
				}
			}
		}

		result.getReferencedItems().addAll(serializer.buildDTOs());
		result = ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, result);
		return result;
	}
	
	
	@Override
	public ResultDTO getProjectConfiguration(ProjectConfigurationParams params)
			throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger,
				"getProjectConfiguration"); //$NON-NLS-1$

		IWebServiceGuardService service = getService(IWebServiceGuardService.class);
		// The call is validated against the request token before any store is created or data is
		// read.
		service.validateCall(IPlanRestService.class, params._t);

		IPlanningItemStore itemStore = createSessionItemStore(perf);

		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaId);

		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		IProjectAreaHandle projectArea = projectAreaHandle;

		IIterationPlanService planService = getService(IIterationPlanService.class);
		planService.validatePlanningConfiguration(projectArea);

		ResultDTO result = ProxyFactory.createResultDTO(params.flags);
		// The process store is scoped to the project area; all configuration lookups below read
		// through it.
		IPlanningItemStore.IPlanningProcessStore process = itemStore.getProcessStore(projectAreaHandle, null);

		Class<? extends IConfigurationElement> clazz = ItemUtil.getConfigurationType(ItemType.ProcessNature);
		List<? extends IConfigurationElement> elements = getPlanningCommon().findConfigurationElements2(clazz,process, null);  
		// Only the first ProcessNature element configured for the project area is serialized; when
		// none is configured, DefaultProcessNature stands in so the client always receives exactly
		// one process nature.
		if (elements.size() > 0)
			result.getItems().add(serializer.configuration(elements.get(0), projectArea, 2));
		else
			result.getItems().add(serializer.configuration(new DefaultProcessNature(),projectArea, 2));

		// create "NULL" ContributorWorkEnvironment
		IResourcePlanningService rps = getService(IResourcePlanningService.class);
		// A handle to the null contributor item, representing "unassigned"; its work environment
		// takes the project area's default work location and work days so unassigned work can
		// still be scheduled.
		IContributorHandle unassigned = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		IWorkLocationDefinition defaultWorkLocation = rps.findWorkLocation(projectArea);
		ContributorWorkEnvironment cwe = new ContributorWorkEnvironment(unassigned);
		cwe.setWorkLocationDefinition(defaultWorkLocation);
		// Assumes findWorkLocation never returns null for a project area; a null here would throw
		// before any allocation is serialized.
		cwe.setWorkDayDefintions(defaultWorkLocation.getWorkDays());

		result.getItems().addAll(serializer.allocations(Collections.singletonList(cwe), 2));
		
		// These defaults apply only when the project area has no workItemProgressMode
		// configuration; when it does, both values come from that configuration together.
		EstimateOutputFormat outputFormat = EstimateOutputFormat.Mixed; // the default
		String progressMode = "TimeSpent"; // the default
		IProcessConfigurationData data = process.findProcessConfiguration("com.ibm.team.apt.configuration.workItemProgressMode", null); //$NON-NLS-1$
		if ( data != null ) {
			EstimateConfiguration config = new EstimateConfiguration(data);
			progressMode = config.getProgressMode();
			outputFormat = config.getEstimateOutputFormat();
		}
		ILicenseService licenseService = getService(ILicenseService.class);
		// An empty string means the read-access license was granted; on LicenseNotGrantedException
		// it holds the localized denial text, which is passed on in GeneralConfiguration instead
		// of failing the request.
		String message="";
		try 
		{
		  licenseService.assertLicense("com.ibm.team.apt.readaccess"); //$NON-NLS-1$
		} catch (LicenseNotGrantedException e)
		{
		message=e.getLocalizedMessage();
		}

		GeneralConfiguration generalConfiguration = 
				new GeneralConfiguration(progressMode,outputFormat,message,getPlanningCommon().findComplexityAttribute2(projectArea, serializer.getContext().getItemStore(), null));
		result.getItems().add(serializer.configuration(generalConfiguration, projectArea, 2));
		
		if (RestUtils.isTrue(params.includeBacklogIteration)) {
			// Entries with a null value or an error message are skipped, so a project area whose
			// backlog cannot be resolved contributes nothing rather than failing the whole
			// response.
			Map<String, Iterations.BacklogPair> backlogInfo = Iterations.getBacklogInformation(projectAreaHandle, getPlanningCommon(), itemStore, new NullProgressMonitor());
			for (Map.Entry<String, Iterations.BacklogPair> backlogEntry : backlogInfo.entrySet()) {
				// Skip entries whose backlog could not be determined.
				if (backlogEntry.getValue() == null || backlogEntry.getValue().errorMessage != null)
					continue;

				result.getItems().add(serializer.item(backlogEntry.getValue().iteration, 2));
				result.getItems().add(serializer.item(backlogEntry.getValue().timeLine, 2));
			}
		}
		
		// Referenced items must be collected after every serializer call above, since buildDTOs
		// gathers what those calls referenced; adding items after this line would leave their
		// references out.
		result.getReferencedItems().addAll(serializer.buildDTOs());
		result = ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, result);
		return result;
	}

	@Override
	public ResultDTO getProjectExtraData(ProjectConfigurationParams params)
			throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger,
				"getProjectExtraData"); //$NON-NLS-1$

		IWebServiceGuardService service = getService(IWebServiceGuardService.class);
		service.validateCall(IPlanRestService.class, params._t);
		IPlanningItemStore itemStore = createSessionItemStore(perf);

		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaId);

		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		IPlanningItemStore.IPlanningProcessStore process = itemStore.getProcessStore(projectAreaHandle, null);

		ResultDTO result = ProxyFactory.createResultDTO(params.flags);
		// Unlike the other calls, this response carries no referenced items; every piece of data
		// is serialized directly into the item list.
		Collection<String> references = piggyBackProjectAreaData(process.getProjectArea(), serializer, process);
		result.getItems().addAll(references);

		result = ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, result);
		return result;
	}


	/**
	 * Builds the bulk project-area payload in one pass: the area and its hierarchies, non-archived
	 * team areas and development lines with their iterations, categories, the unassigned
	 * contributor, configuration descriptors, planning attributes with their literals, work item
	 * types and workflow data.
	 */
	private Collection<String> piggyBackProjectAreaData(
			IProjectArea projectArea, WebUISerializer serializer,
			IPlanningItemStore.IPlanningProcessStore process) throws TeamRepositoryException {

		Collection<String> result = new ArrayList<String>();
		result.add(serializer.item(projectArea, 1));
		result.add(serializer.hierarchy(ItemType.ProcessArea, projectArea, 1));
		result.add(serializer.hierarchy(ItemType.Category, projectArea, 1));

		List<ITeamAreaHandle> teamAreas = projectArea.getTeamAreaHierarchy().getTeamAreas();
		for (ITeamAreaHandle teamAreaHandle : teamAreas) {
			ITeamArea teamArea = (ITeamArea) serializer.getContext().fetchItem(teamAreaHandle, TeamAreaSerializable.PROFILE);
			// Archived team areas are left out; archived development lines are likewise skipped
			// below together with their iterations.
			if (!teamArea.isArchived())
				result.add(serializer.item(teamArea, 1));
		}
		IDevelopmentLineHandle [] developmentLines = projectArea.getDevelopmentLines();
		for (IDevelopmentLineHandle developmentLineHandle : developmentLines) {
			IDevelopmentLine devLine = (IDevelopmentLine) serializer.getContext().fetchItem(developmentLineHandle, DevelopmentLineSerializable.PROFILE);
			if (!devLine.isArchived()) {
				result.add(serializer.item(devLine, 1));
				result.add(serializer.hierarchy(ItemType.Iteration, devLine, 2));
				// The iteration hierarchy is built per development line so that all its
				// iterations, not only the top-level ones, are serialized.
				IterationHierarchy iterationHierarchy = IterationHierarchy.create(developmentLineHandle, getAuditableServer(), null);
				result.addAll(serializer.items(iterationHierarchy.getAllIterations().toCollection(), 2));
			}
		}
		result.addAll(serializer.items(getWorkItemServer().findCategories(projectArea, ICategory.DEFAULT_PROFILE, null),
	    		1));
		result.add(serializer.item(getWorkItemServer().findUnassignedCategory(projectArea, ICategory.DEFAULT_PROFILE, null),
	    		1));

		// The unassigned contributor.
		result.add(serializer.item(serializer.getContext().fetchItem(IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null), ContributorSerializable.PROFILE),
				1));

		// Extra information about the configurations
		result.add(serializer.collection(ItemType.LinkType, projectArea, LinkTypeRegistry.INSTANCE.allEntries(), 1));

		// Each call adds one summary collection for its type followed by every element of that
		// type.
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.PlanTypeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.PlanningAttributeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.PlanModeDesc);

		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.ViewModeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.GroupModeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.FilterDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.SortModeDesc);

		List<IAttributeDefinitionDescriptor> attributeDefinitions = getPlanningCommon().findConfigurationElements2(IAttributeDefinitionDescriptor.class, process, null);
		for (IAttributeDefinitionDescriptor attributeDefinition : attributeDefinitions) {
			// The attribute id is taken from "itemId" first, then from "synAttributeItemId";
			// definitions with neither are skipped.
			IParameter parameter = IParameter.FACTORY.findFirst("itemId", attributeDefinition.getParameters()); //$NON-NLS-1$
			if (parameter == null)
				parameter = IParameter.FACTORY.findFirst("synAttributeItemId", attributeDefinition.getParameters()); //$NON-NLS-1$
			if (parameter == null)
				continue;
			// UUID.valueOf expects a valid UUID string in the parameter value.
			UUID itemId = UUID.valueOf(parameter.getValue());
			IItemHandle handle = IAttribute.ITEM_TYPE.createItemHandle(itemId, null);
			IAttribute attribute = (IAttribute) serializer.getContext().fetchItem(handle, WorkItemAttributeSerializable.PROFILE);
			result.add(serializer.attribute(attribute, 1));
			// Only enumeration-typed attributes send their literals, each one tagged with its
			// attribute and enumeration.
			if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
				IEnumeration<? extends ILiteral> enumeration = getWorkItemServer().resolveEnumeration(attribute, null);
				List<? extends ILiteral> literals = enumeration.getEnumerationLiterals();
				for (ILiteral iLiteral : literals) {
					result.add(serializer.literal(attribute, iLiteral, enumeration, 1));
				}
			}
		}

		result.add(serializer.collection(ItemType.WorkItemType, projectArea, getWorkItemServer().findWorkItemTypes(projectArea, null), 1));

		ICombinedWorkflowInfos combinedWorkflowInfo = getWorkItemServer().findCachedCombinedWorkflowInfos(projectArea);
		IWorkflowInfo[] workflowInfos = combinedWorkflowInfo.getWorkflowInfos();
		// For each workflow, its actions, resolutions and states are emitted before the workflow
		// info itself.
		for (IWorkflowInfo workflowInfo: workflowInfos) {
			Identifier[] allActionIds = workflowInfo.getAllActionIds();
			for (Identifier<IWorkflowAction> actionIdentifier: allActionIds) {
				result.add(serializer.workflowAction(actionIdentifier, workflowInfo, projectArea, 1));
			}
			Identifier[] allResolutionIds = workflowInfo.getAllResolutionIds();
			for (Identifier<IResolution> resolutionId: allResolutionIds) {
				result.add(serializer.workflowResolution(resolutionId, workflowInfo, projectArea, 1));
			}
			Identifier[] allStateIds = workflowInfo.getAllStateIds();
			for (Identifier<IState> stateId: allStateIds) {
				result.add(serializer.state(stateId, workflowInfo, projectArea, 1));
			}
			result.add(serializer.workflowInfo(workflowInfo, projectArea, 1));
		}
		return result;
	}


	/**
	 * Writes the summary collection for the given configuration type, then each element of that
	 * type at depth 1; an empty configuration still yields the summary entry.
	 */
	private void piggyBackAllConfigurationElements(IProjectArea projectArea,
			WebUISerializer serializer, IPlanningItemStore.IPlanningProcessStore process,
			Collection<String> result, ItemType summary)
			throws TeamRepositoryException {
		List<? extends IConfigurationElement> elements = getPlanningCommon().findConfigurationElements2(ItemUtil.getConfigurationType(summary), process, null);
		result.add(serializer.collection(summary, projectArea, elements, 1));

		for (IConfigurationElement element : elements) {
			result.add(serializer.configuration(element, projectArea, 1));
		}
	}
	
}
