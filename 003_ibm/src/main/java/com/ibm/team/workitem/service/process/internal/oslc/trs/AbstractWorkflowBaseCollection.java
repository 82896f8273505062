package com.ibm.team.workitem.service.process.internal.oslc.trs;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.AbstractProcessBaseCollection;
import com.ibm.team.workitem.service.process.internal.dto.model.WorkflowDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base for collections whose members are the workflows defined in each project area's process
 * configuration; each member is keyed by project area UUID plus workflow id.
 */
public abstract class AbstractWorkflowBaseCollection extends AbstractProcessBaseCollection
{
	public AbstractWorkflowBaseCollection(ResourceContext cx, RequestParameters parms, IAuditableServer server,
																				 IRepositoryItemService repositoryItemService,
																				 IProcessServerService processService,
																				 IDistributedOperationService distriputedOperationService) {
		super(cx, parms, server, repositoryItemService, processService, distriputedOperationService);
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
		// Every project area in the repository is visited; no filter from the request parameters
		// is applied to this query.
		List<IProjectAreaHandle> projectAreaHandles = getAuditableServer().getItemQueryIterator(query, null, null, null).toList(null);
		
		ArrayList<BaseItem> workflowBases = new ArrayList<BaseItem>();
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {
			ConfigurationDataElement data = (ConfigurationDataElement)getProcessConfigurationData(projectAreaHandle, "com.ibm.team.workitem.configuration.workflow");
			// Project areas without a workflow configuration contribute nothing rather than
			// failing the whole collection.
			if(data != null)
			{
				// get the workflow(s) in the project area
				List<WorkflowDefinition> workflows = ProcessUtil.findWorkflowDefinitions(projectAreaHandle, data);
				for (WorkflowDefinition workflow : workflows) {
					workflowBases.add(new BaseItem(projectAreaHandle.getItemId().getUuidValue(), workflow.getId()));
				}
			}
		}

		// TODO: If a URL has a workflow specified, should we still be checking if the workflow is bound?  
		//       That is, if the URL has a workflowid=com.ibm.freeform.workflow, should we look past that check?
		
		Collections.sort(workflowBases, new Comparator<BaseItem>() {
			public int compare(BaseItem workflow1, BaseItem workflow2)
			{
				// The key is the project area UUID with the item id appended, with no separator,
				// so ordering is by project area first and then by id.
				String identifier1 = new StringBuilder(String.valueOf(workflow1.getProjectAreaId()))
					.append(workflow1.getId()).toString();
				String identifier2 = new StringBuilder(String.valueOf(workflow2.getProjectAreaId()))
					.append(workflow2.getId()).toString();;
				return identifier1.compareTo(identifier2);
			}
		});

		return workflowBases;
	}
}
