/*
 * Publishes one base entry per project area for time sheet entry shapes, and turns a project id
 * into a shape resource wrapped as a resolved result. getBaseItems queries all project areas
 * through the auditable server and ignores the request parameters. It turns each handle's UUID
 * into a base item and returns the items sorted by project area id. createResolvedResult builds
 * the shape resource from the superclass's process server service and the work item server kept
 * here.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.AbstractProcessBaseCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimeSheetEntryShapeBaseCollection extends AbstractProcessBaseCollection {

	/**
	 * Set once in the constructor and handed to each shape resource built in createResolvedResult.
	 */
	private IWorkItemServer fWorkItemServer;
	
	public TimeSheetEntryShapeBaseCollection(ResourceContext context, RequestParameters params, IAuditableServer auditableServer, IRepositoryItemService repositoryService, IProcessServerService processServerService, IDistributedOperationService distributedOperationService, IWorkItemServer workItemServer) {
		super(context, params, auditableServer, repositoryService, processServerService, distributedOperationService);
		
		fWorkItemServer = workItemServer;
	}

	@Override
	protected IResolvedResult<IResource> createResolvedResult(String projectId, String itemId) throws TeamRepositoryException {
		return new ResolutionResourceResolvedResult(TimeSheetEntryTRSShapeResource.createTimeSheetEntryTRSShapeResource(projectId, fProcessServerService, fWorkItemServer));
	}

	@Override
	protected String getCacheUniqueId() {
		// The fully qualified class name keeps this id distinct from the one returned by any other
		// class.
		return TimeSheetEntryShapeBaseCollection.class.getName();
	}

	@Override
	protected ArrayList<AbstractProcessBaseCollection.BaseItem> getBaseItems(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// we always need all the possible values way down the tree, so ignore any queries
		ArrayList<AbstractProcessBaseCollection.BaseItem> timeSheetEntryShapeBases = new ArrayList<AbstractProcessBaseCollection.BaseItem>();
		// No filter is added to the project area root query, so every project area the iterator
		// yields becomes a base item.
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT);
		// Every handle is gathered into a list before any base item is built.
		List<IProjectAreaHandle> projectAreaHandles = getAuditableServer().getItemQueryIterator(query, null, null, null).toList(null);
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {
			// The handle's UUID string becomes the project area id, and the second argument is
			// left null.
			timeSheetEntryShapeBases.add(new AbstractProcessBaseCollection.BaseItem(projectAreaHandle.getItemId().getUuidValue(), null));
		}
	
		// Sorting makes the order independent of the order the query returns. String.compareTo is
		// lexicographic, so an id starting with "3" sorts before one starting with "A" ('3' is
		// 0x33 and 'A' is 0x41).
		Collections.sort(timeSheetEntryShapeBases, new Comparator<AbstractProcessBaseCollection.BaseItem>() {
			@Override
			public int compare(final AbstractProcessBaseCollection.BaseItem timeSheetEntryShape1, final AbstractProcessBaseCollection.BaseItem timeSheetEntryShape2) {
				String identifier1 = timeSheetEntryShape1.getProjectAreaId();
				String identifier2 = timeSheetEntryShape2.getProjectAreaId();
				return identifier1.compareTo(identifier2);
			}
		});
		
		return timeSheetEntryShapeBases;
	}

	//-- inner class --	
	private class ResolutionResourceResolvedResult implements IResolvedResult<IResource> {
	
		private final TimeSheetEntryTRSShapeResource fTimeSheetEntryTRSShapeResource;
		
		public ResolutionResourceResolvedResult(TimeSheetEntryTRSShapeResource timeSheetEntryTRSShapeResource) {
			fTimeSheetEntryTRSShapeResource = timeSheetEntryTRSShapeResource;
		}
	
		@Override
		public TimeSheetEntryTRSShapeResource getItem() {
			return fTimeSheetEntryTRSShapeResource;
		}
	
		/**
		 * Every result gets the same constant score, so results carry no ranking.
		 */
		public double getScore() {
			return 0.0;
		}
	
	}
	
}
