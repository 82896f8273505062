package com.ibm.team.workitem.service.process.internal.oslc.trs;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.AbstractProcessBaseCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collection of work item type shape resources, one per work item type found in each project
 * area's configuration, keyed by project area UUID plus type identifier.
 */
public class WorkItemTypeShapeBaseCollection extends AbstractProcessBaseCollection
{
	/**
	 * Wraps a shape resource as a query result; the score is always zero because members are
	 * enumerated, not ranked by relevance.
	 */
	private class ResolutionResourceResolvedResult implements IResolvedResult<IResource> {

		private final WorkItemTypeShapeBaseResource fworkitemResourceShapeBaseResource;

		public ResolutionResourceResolvedResult(WorkItemTypeShapeBaseResource workitemResourceShapeBaseResource) {
			super();
			fworkitemResourceShapeBaseResource = workitemResourceShapeBaseResource;
		}

		@Override
			public WorkItemTypeShapeBaseResource getItem() {
				return fworkitemResourceShapeBaseResource;
			}

		public double getScore() {
			return 0;
		}
	}
	
	/**
	 * Creates a new {@link WorkItemTypeShapeBaseCollection}.
	 * 
	 * @param cx
	 *          The resource context.
	 * @param parms
	 *          The OSLC request parameters.
	 * @param server
	 *          The auditable server for accessing the repository.
	 * @param repositoryItemService
	 *          The repository item service.
	 * @param processService
	 *          The process server service.
	 * @param distributedOperationService
	 *          The distributed operation service.
	 */
	public WorkItemTypeShapeBaseCollection (ResourceContext cx, RequestParameters parms, IAuditableServer server,
			IRepositoryItemService repositoryItemService, IProcessServerService processService,
			IDistributedOperationService distributedOperationService)
	{
		super(cx, parms, server,repositoryItemService, processService, distributedOperationService);
	}

	@Override
	protected IResolvedResult<IResource> createResolvedResult(String projectId, String itemId)
			throws TeamRepositoryException
	{
		// Each resolved result builds its resource from the project id and item id alone, without
		// any repository lookup.
		return new ResolutionResourceResolvedResult(WorkItemTypeShapeBaseResource.createResource(projectId, itemId));
	}

	@Override
		protected String getCacheUniqueId()
		{
			// The class name serves as the cache key, so each collection subclass gets its own
			// cache entry.
			return WorkItemTypeShapeBaseCollection.class.getName();
		}

	
	/**
	 * Retrieves the base identifiers of the resources for the given parameters.
	 * Base items do not include the service provider id.
	 * 
	 * @param parameters
	 *          The request parameters.
	 * @return The base items. The result contains no duplicate entries.
	 * @throws TeamRepositoryException
	 *           If the collection could not be determined.
	 * @throws BadRequestException
	 *           If the query parameters are not valid.
	 */
	protected ArrayList<BaseItem> getBaseItems(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException
	{
		
		// get list of project areas
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Every project area in the repository is visited; the request parameters do not narrow
		// this query.
		List<IProjectAreaHandle> projectAreaHandles = getAuditableServer().getItemQueryIterator(query, null, null, null)
			.toList(null);

		ArrayList<BaseItem> workitemTypeBases = new ArrayList<BaseItem>();
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles)
		{
			// TODO:  Need handle situation where we have a typeId defined, but none found in default (be it user can use incl/excl or we return empty)
			ConfigurationDataElement data = (ConfigurationDataElement) getProcessConfigurationData(projectAreaHandle,
					"com.ibm.team.workitem.configuration.workItemTypes");
			// The workflow binding is fetched alongside the types so the type lookup can take
			// workflow bindings into account; it may be null.
			ConfigurationDataElement workflowBinding = (ConfigurationDataElement) getProcessConfigurationData(
					projectAreaHandle, "com.ibm.team.workitem.configuration.workflowBinding");
			// Only the work item types configuration decides whether a project area contributes; a
			// missing workflow binding alone does not skip it.
			if(data != null)
			{
				List<WorkItemType> workitemTypes = ProcessUtil.findWorkitemTypes(projectAreaHandle, data, workflowBinding);
				for (WorkItemType workitemType : workitemTypes)
				{
					workitemTypeBases.add(new BaseItem(projectAreaHandle.getItemId().getUuidValue(), workitemType.getIdentifier()));
				}
			}
		}

		// TODO: If a URL has a workflow specified, should we still be checking if the workflow is bound?
		// That is, if the URL has a workflowid=com.ibm.freeform.workflow, should we look past that check?

		Collections.sort(workitemTypeBases, new Comparator<BaseItem>() {
			public int compare(BaseItem workitemType1, BaseItem workitemType2)
			{
				// Project area UUID and type identifier are joined with no separator, so entries
				// group by project area and then sort by type identifier.
				String identifier1 = new StringBuilder(String.valueOf(workitemType1.getProjectAreaId()))
					.append(workitemType1.getId()).toString();
				String identifier2 = new StringBuilder(String.valueOf(workitemType2.getProjectAreaId()))
					.append(workitemType2.getId()).toString();;
				return identifier1.compareTo(identifier2);
			}
		});

		return workitemTypeBases;
	}
}
