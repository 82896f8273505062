/*
 * Shared base for execution-artifact REST services, built on the count service's base class. It
 * creates authoring work items: it finds or creates the section attribute and a default category,
 * then saves the work item. It also creates, finds, deletes and re-comments links between items,
 * and resolves default execution result states per project area. It full-text indexes artifacts in
 * a transaction and reads or writes the workflow state of task results. It also maps the
 * "stateIds" count field to result-state display names. Services are fetched through getService on
 * each call, not kept in fields.
 */
package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ExecutionArtifactRestCommon extends TestArtifactCountRestCommon {

	public static final String DEFAULT_WORKITEM_KEY = "-1"; //$NON-NLS-1$

	public static final String AUTHORING_WI_SECTION_ATTRIBUTE_ID = "com.ibm.team.workitem.workItemType.authoring.section"; //$NON-NLS-1$

	/**
	 * Uses the project area's "authoring" work item type. data.summary and data.owner override the
	 * summary argument and the current user when they are non-null, and the due date is set only
	 * when given. The section value is stored in a custom attribute found or created by
	 * getAttribute. The item goes into the area's default category before it is saved.
	 */
	public IWorkItem createWorkItem(String summary, String description, String section, ITestArtifactCommon.WorkItemData data) throws TeamRepositoryException {
		assert data.projectAreaName != null;
		IProjectArea area = getProjectAreaByName(data.projectAreaName);
		IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
		IWorkItemType workItemType = workItemService.findWorkItemType(area, "authoring", null); //$NON-NLS-1$
		IWorkItem workItem = workItemService.createWorkItem2(workItemType);
		workItem.setHTMLSummary(XMLString.createFromPlainText(data.summary != null ? data.summary : summary));
		workItem.setHTMLDescription(XMLString.createFromPlainText(description));
		workItem.setOwner(data.owner != null ? data.owner : getAuthenticatedContributor());
		if (data.dueDate != null) {
			workItem.setDueDate(data.dueDate);
		}
		IAttribute sectionAttribute = getAttribute(area, ExecutionArtifactRestCommon.AUTHORING_WI_SECTION_ATTRIBUTE_ID);
		workItem.addCustomAttribute(sectionAttribute);
		workItem.setValue(sectionAttribute, section);
		workItem.setCategory(getDefaultCategory(area, workItemService));
		workItemService.saveWorkItem2(workItem, null, null);
		return workItem;
	}

	/**
	 * Finds the attribute, creating a smallString attribute when it is missing. If creation
	 * throws, the error is kept and the lookup is repeated, because another transaction may have
	 * created the attribute meanwhile. Only when both lookups fail is a TeamRepositoryException
	 * thrown, wrapping the kept error.
	 */
	protected IAttribute getAttribute(IProjectArea area, String attributeId) throws TeamRepositoryException {
		IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
		IAttribute attribute = workItemService.findAttribute(area, attributeId, null);
		if (attribute == null) {
			Exception saveE = null;
			try {
				attribute = workItemService.createAttribute(area, attributeId, "smallString", attributeId, null); //$NON-NLS-1$
			} catch (Exception e) {
				// another transaction may have created it, so keep the error and look again
				saveE = e;
			}
			// Try again to find it, in case another transaction saved it.
			if (attribute == null) {
				attribute = workItemService.findAttribute(area, attributeId, null);
			}
			if (attribute == null) {
				throw new TeamRepositoryException(saveE);
			}
		}
		return attribute;
	}

	/**
	 * Returns the first category whose name equals the project area's name. If there is none, one
	 * with that name is created and saved, so later calls find it.
	 */
	protected ICategory getDefaultCategory(IProjectArea area, IWorkItemServer workItemService) throws TeamRepositoryException {
		List<ICategory> categories = workItemService.findCategories(area, ICategory.DEFAULT_PROFILE, null);
		for (ICategory cat : categories) {
			if (cat.getName().equals(area.getName())) {
				return cat;
			}
		}
		ICategory category = workItemService.createCategory(area, area.getName(), null);
		workItemService.saveCategory(category, null);
		return category;
	}

	/**
	 * The work item is the link source and the given item the target; the comment is attached to
	 * the target reference.
	 */
	public void createLink(String linkTypeId, IItemHandle handle, IWorkItem workItem, String comment) throws TeamRepositoryException {
		assert linkTypeId != null;
		assert workItem != null;
		IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(workItem);
		IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(handle, comment);
		ILink link = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		linkService.saveAuditableLinkInTxn(link);
	}

	/**
	 * findBy TARGET or SOURCE searches only that end, and any other value, including null,
	 * searches both ends. A null linkType matches links of every type, because the type-less
	 * finder overload is used.
	 */
	public Collection<ILink> findLinks(IItemHandle item, ILinkType linkType, ITestArtifactCommon.EndpointType findBy) throws TeamRepositoryException{	
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary =   (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		
		IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(item);
		String linkTypeId = linkType != null ? linkType.getLinkTypeId() : null;
	
		if (findBy == ITestArtifactCommon.EndpointType.TARGET){
			return linkType != null ? linkServiceLibrary.findLinksByTarget(linkTypeId, reference).getAllLinksFromHereOn() : linkServiceLibrary.findLinksByTarget(reference).getAllLinksFromHereOn();
		} else if (findBy == ITestArtifactCommon.EndpointType.SOURCE){
			return linkType != null ? linkServiceLibrary.findLinksBySource(linkTypeId, reference).getAllLinksFromHereOn() : linkServiceLibrary.findLinksBySource(reference).getAllLinksFromHereOn();
		} 
		return linkType != null ? linkServiceLibrary.findLinks(linkTypeId, reference).getAllLinksFromHereOn() : linkServiceLibrary.findLinks(reference).getAllLinksFromHereOn(); 
		
	}

	/**
	 * Queries the REST state service by the default state's id and the project area's UUID, then
	 * returns the handle of the first state in the result.
	 */
	protected IExecutionResultStateHandle getExecutionStateHandle(IExecutionResultStateService.DefaultExecutionState state, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IExecutionResultStateRestService erStateRestService = (IExecutionResultStateRestService) getService(IExecutionResultStateRestService.class);
		IExecutionResultStateRestService.ParamsGetResultStates params = new IExecutionResultStateRestService.ParamsGetResultStates();
		params.id = state.getId();
		params.projectArea = projectArea.getItemId().getUuidValue();

		IExecutionResultState[] fullState = erStateRestService.getExecutionResultStates(params);
		return (IExecutionResultStateHandle) fullState[0].getItemHandle();
	}

	/**
	 * Resolves the handle through getExecutionStateHandle and then fetches the complete item from
	 * the repository.
	 */
	protected IExecutionResultState getExecutionState(IExecutionResultStateService.DefaultExecutionState state, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IExecutionResultStateHandle handle = getExecutionStateHandle(state, projectArea);
		return (IExecutionResultState) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	public void createAuditableLink(String linkTypeId, IItemHandle srcHandle, IItemHandle targetHandle) throws TeamRepositoryException {
		assert linkTypeId != null;
		assert srcHandle != null;
		assert targetHandle != null;
		
		//always create links to the latest version
		IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(srcHandle);
		IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(targetHandle);
		
		ILink link = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		linkService.saveAuditableLinkInTxn(link);
	} 
	
	/**
	 * Passes null type and null end, so every link of any type at either end of the item is
	 * deleted.
	 */
	protected void deleteAuditableLinks(IItemHandle itemHandle) throws TeamRepositoryException {
		deleteAuditableLinks(itemHandle, null, null);
	}

	public void deleteAuditableLinks(IItemHandle itemHandle, ILinkType linkType, ITestArtifactCommon.EndpointType findBy) throws TeamRepositoryException  {	
		Collection<ILink> linksResult = findLinks(itemHandle, linkType, findBy);
		// findLinks returns a collection, and deleteAuditableLinks takes an array, hence the copy
		// into an array.
		ILink[] links = linksResult.toArray(new ILink[linksResult.size()]);
		((ILinkService) getService(ILinkService.class)).deleteAuditableLinks(links);
	}

	/**
	 * The single artifact is wrapped in a list because the full-text service indexes a list, and
	 * the call runs inside runInTransaction.
	 */
	protected void index(final IInformationArtifact artifact) throws TeamRepositoryException {
		final List<IInformationArtifact> list = new ArrayList<IInformationArtifact>();
		list.add(artifact);
		runInTransaction(true, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				((IFullTextService) getService(IFullTextService.class)).index(list, true);
				return null;
			}
		});
	}

	/**
	 * For every auditable link where the item is the source, a new link is built with the same
	 * type and target and a source reference carrying the new comment. Links where the item is the
	 * target are rebuilt the same way on the target side. All new links are saved before the old
	 * ones are deleted.
	 */
	protected void updateLinkComments(IItem item, String newComment) throws TeamRepositoryException{
		IItemReference itemRef = IReferenceFactory.INSTANCE.createReferenceToItem(item);

		List<ILink> oldLinks = new ArrayList<ILink>();
		List<ILink> newLinks = new ArrayList<ILink>();

		ILink[] sourceLinks = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksBySource(itemRef);
		for(ILink link : sourceLinks){

			oldLinks.add(link);

			IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(item, newComment);
			ILink newLink = ILinkFactory.INSTANCE.createLink(link.getLinkTypeId(), source,  link.getTargetRef());
			newLinks.add(newLink);
		}

		ILink[] targetLinks = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByTarget(itemRef);
		for(ILink link : targetLinks){

			oldLinks.add(link);

			IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(item, newComment);

			ILink newLink = ILinkFactory.INSTANCE.createLink(link.getLinkTypeId(),  link.getSourceRef(),  target);
			newLinks.add(newLink);
		}

		((ILinkService) getService(ILinkService.class)).saveAuditableLinks(newLinks.toArray(new ILink[newLinks.size()]));
		((ILinkService) getService(ILinkService.class)).deleteAuditableLinks(oldLinks.toArray(new ILink[oldLinks.size()]));
	}

	/**
	 * Formats "id: name", or "id: (snapshot): name" when a snapshot name is given; for example
	 * (42, "Login", "Sprint 1") gives "42: (Sprint 1): Login", and (42, "Login", null) gives "42:
	 * Login".
	 */
	protected String createLinkComment(int artifactId,String artifactName,String snapshotName){
		if (snapshotName != null) {
			return new StringBuilder(Integer.toString(artifactId)).append(": (").append(snapshotName).append("): ").append(artifactName).toString(); //$NON-NLS-1$
		}
		return new StringBuilder(Integer.toString(artifactId)).append(": ").append(artifactName).toString(); //$NON-NLS-1$
	}
	
	protected String createLinkComment(int artifactId,String artifactName){
		return createLinkComment(artifactId, artifactName, null);
	}

	/**
	 * Only IExecutionTaskResult items carry a workflow state here; other items are left unchanged.
	 */
	protected void setState(IManagedItem item, String state){
		if(item instanceof IExecutionTaskResult)
		((IExecutionTaskResult)item).setWorkflowState(state);
	}
	
	/**
	 * Returns null for any item that is not an IExecutionTaskResult.
	 */
	protected String getState(IManagedItem item){
		String result = null;
		if(item instanceof IExecutionTaskResult)
		result = ((IExecutionTaskResult)item).getWorkflowState();
		
		return result;
	}
	
	@Override
	protected String getFieldName(String countField, String id, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// For the "stateIds" count field, the id is resolved to a result state in the project area
		// and its display name is returned; every other field is handled by the superclass.
		if (countField.equals("stateIds")) {
			return ExecutionResultUtil.getResultStateDisplayName(((IExecutionResultStateService) getService(IExecutionResultStateService.class)).findStateById(id, projectArea));
		}
		return super.getFieldName(countField, id, projectArea);
	}
}
