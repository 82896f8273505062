/*
 * Checks a work item save against configured type, state and resolution rules and reports a
 * problem when a matching item would be changed. run takes the save parameter, evaluates the item
 * itself and then each work item whose child or parent link was added or removed in this save. For
 * each linked item the rules may come from that item's own project area, and a linked item is only
 * checked when the matching link option is enabled. No state is kept between calls; the
 * configuration and collector are passed through every helper.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds no instance fields, only constants, so each run call depends only on its arguments.
 */
public class PreventEditingPrecondition implements IOperationAdvisor {

	/**
	 * Used both as the identifier on every reported problem and to find the same advisor among a
	 * linked project area's declarations.
	 */
	public static final String ADVISOR_ID = "com.ibm.team.workitem.advisor.stateBasedModification"; //$NON-NLS-1$

	/**
	 * Passed to the server process when fetching advisor declarations for a linked item's project
	 * area.
	 */
	public static final String OPERATION_ID = "com.ibm.team.workitem.operation.workItemSave"; //$NON-NLS-1$

	/**
	 * Names of configuration child elements and attributes read by getChild, isOptionEnabled and
	 * evaluate.
	 */
	public static final String CHECKS = "checks"; //$NON-NLS-1$
	public static final String OPTIONS = "options"; //$NON-NLS-1$
	public static final String ALLOW_ACTIONS = "allowActions"; //$NON-NLS-1$
	public static final String DO_NOT_ALLOW_PARENT_LINK = "doNotAllowParentLink"; //$NON-NLS-1$
	public static final String DO_NOT_ALLOW_CHILD_LINK = "doNotAllowChildLink"; //$NON-NLS-1$
	public static final String CHECK = "check"; //$NON-NLS-1$
	public static final String TYPE = "type"; //$NON-NLS-1$
	public static final String STATE = "state"; //$NON-NLS-1$
	public static final String RESOLUTION = "resolution"; //$NON-NLS-1$

	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor)
			throws TeamRepositoryException {

		// Any operation whose data is not a save parameter is ignored without reporting anything.
		Object data = operation.getOperationData();
		if (!(data instanceof ISaveParameter)) {
			return;
		}

		ISaveParameter saveParameter = (ISaveParameter) data;

		// Preferring the old state means the rules are matched against the item as it was before
		// this save, so an item already in a blocked state cannot be edited, while a save that
		// moves an item into such a state is not stopped here.
		IAuditable auditable = saveParameter.getOldState();
		if (auditable == null) {
			//this is the creation operation, the object does not exist, yet. So we take the new object
			auditable = saveParameter.getNewState();
		}

		if (!(auditable instanceof IWorkItem)) {
			return;
		}

		IAuditableCommon auditableCommon = saveParameter.getSaveOperationParameter().getAuditableCommon();
		// One peer lookup serves the item's own check; the link loops below look it up again per
		// linked item.
		IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
		IWorkItem workItem = (IWorkItem) auditable;

		TimeZone userTimeZone = saveParameter.getSaveOperationParameter().getUserTimeZone();
		//only existing work items are reported; linked items are still checked on creation
		if (checkWorkItem(workItem, workItemCommon, advisorConfiguration, collector, userTimeZone, saveParameter.getWorkflowAction(), false, monitor)) {
			// The saved item's own check passes false as the reference flag, so the allowActions
			// exemption can apply to it.
			if (saveParameter.getOldState() != null) {
				reportFailure(collector, workItem, Messages.getClientString("PreventEditingPrecondition.SUMMARY"), getDescription(workItem, userTimeZone));
			}
		}

		// Kept because advisorConfiguration is reassigned inside the loops and each linked item
		// must start from the saved item's configuration.
		final IProcessConfigurationElement contextConfiguration = advisorConfiguration;
		// Both added and removed child links are collected, so unlinking a blocked child is
		// reported just like linking one.
		List<IReference> references = getChildReferences(saveParameter);
		if (references != null && !references.isEmpty()) {
			for (IReference ref : references) {
				// Null for references that are not item references or do not point at a work item;
				// those are skipped.
				IWorkItem child = getWorkItem(ref, auditableCommon);

				if (child != null) {
					// The configuration returned here replaces advisorConfiguration for this
					// linked item only; each linked item starts again from the context item's
					// configuration.
					advisorConfiguration = getAdvisorConfiguration(workItem, child, contextConfiguration, auditableCommon);
					if (isOptionEnabled(advisorConfiguration, DO_NOT_ALLOW_CHILD_LINK)) {
						if (checkWorkItem(child, (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class), advisorConfiguration, collector, userTimeZone, saveParameter
								.getWorkflowAction(), true, monitor)) {
							// The problem is attached to the saved item, with the child's id in
							// the summary; a null time zone is passed for formatting the ids.
							reportChildrenFailure(collector, workItem, child, null);
						}
					}
				}
			}
		}

		// Same pattern as the children, gated by the parent-link option instead.
		references = getParentReferences(saveParameter);
		if (references != null && !references.isEmpty()) {
			for (IReference ref : references) {
				IWorkItem parent = getWorkItem(ref, auditableCommon);

				if (parent != null) {
					advisorConfiguration = getAdvisorConfiguration(workItem, parent, contextConfiguration, auditableCommon);
					if (isOptionEnabled(advisorConfiguration, DO_NOT_ALLOW_PARENT_LINK)) {
						if (checkWorkItem(parent, (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class), advisorConfiguration, collector, userTimeZone, saveParameter
								.getWorkflowAction(), true, monitor)) {
							reportParentFailure(collector, workItem, parent, null);
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the options element exists and the attribute equals the lowercase string
	 * "true"; a missing element or attribute, or any other value, gives false.
	 */
	private boolean isOptionEnabled(IProcessConfigurationElement advisorConfiguration, String optionName) throws TeamRepositoryException {
		IProcessConfigurationElement options = getChild(advisorConfiguration, OPTIONS);

		if (options != null) {
			return Boolean.TRUE.toString().equals(options.getAttribute(optionName));
		}
		return false;
	}

	/**
	 * Returns created parent links followed by deleted ones; the list is new on each call and
	 * never null, possibly empty.
	 */
	private List<IReference> getParentReferences(ISaveParameter saveParameter) {
		List<IReference> references = new ArrayList<IReference>();
		IWorkItemReferences wiReferences = saveParameter.getNewReferences();

		List<IReference> addedParents = wiReferences.getCreatedReferences(WorkItemEndPoints.PARENT_WORK_ITEM);
		if (!addedParents.isEmpty()) {
			references.addAll(addedParents);
		}

		List<IReference> removedParents = wiReferences.getDeletedReferences(WorkItemEndPoints.PARENT_WORK_ITEM);
		if (!removedParents.isEmpty()) {
			references.addAll(removedParents);
		}

		return references;
	}

	/**
	 * Resolves the linked item with the default profile and no progress monitor, so the fetch
	 * cannot be cancelled here.
	 */
	private IWorkItem getWorkItem(IReference ref, IAuditableCommon auditableCommon) throws TeamRepositoryException {
		IWorkItem child = null;
		if (ref.isItemReference()) {
			IItemHandle refItem = ((IItemReference) ref).getReferencedItem();
			if (refItem instanceof IWorkItemHandle) {
				child = (IWorkItem) auditableCommon.resolveAuditable((IWorkItemHandle) refItem, IWorkItem.DEFAULT_PROFILE, null);
			}
		}

		return child;
	}

	/**
	 * Loads the project area completely, asks the server process for it and returns all advisor
	 * declarations registered for the work item save operation.
	 */
	private IAdvisorDeclaration[] getAdvisorDeclarations(IProjectAreaHandle projectAreaHandle, IAuditableCommon auditableCommon) throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) getRepositoryItemService(auditableCommon).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess = getProcessServerService(auditableCommon).getServerProcess(processArea);
		return serverProcess.getAdvisorDeclarations(processArea, OPERATION_ID);
	}

	/**
	 * Example: when both items share a project area the passed configuration is returned
	 * unchanged; when they differ and the linked area declares this advisor, that declaration's
	 * configuration is returned; otherwise the passed one is kept.
	 */
	private IProcessConfigurationElement getAdvisorConfiguration(IWorkItem workItem, IWorkItem reference, IProcessConfigurationElement advisorConfiguration,
			IAuditableCommon auditableCommon) throws TeamRepositoryException {
		if (!workItem.getProjectArea().sameItemId(reference.getProjectArea())) {
			//the project area of the contextItem and the linkedItem are different
			//we check if the linked project area has the same advisorDeclaration
			IAdvisorDeclaration advisorDeclaration = getPreventEditingAdvisorForDifferentProject(reference, auditableCommon);

			//keep the current configuration if the linked project area has no such advisor
			if (advisorDeclaration != null) {
				advisorConfiguration = advisorDeclaration.getConfigurationElement();
			}
		}

		return advisorConfiguration;
	}

	/**
	 * The first declaration whose identifier matches wins; null when none match.
	 */
	private IAdvisorDeclaration getPreventEditingAdvisorForDifferentProject(IWorkItem workItem, IAuditableCommon auditableCommon) throws TeamRepositoryException {
		IAdvisorDeclaration[] advisorDeclarations = getAdvisorDeclarations(workItem.getProjectArea(), auditableCommon);

		for (IAdvisorDeclaration advisorDeclaration : advisorDeclarations) {
			if (advisorDeclaration.getIdentifier().equals(PreventEditingPrecondition.ADVISOR_ID)) {
				return advisorDeclaration;
			}
		}

		return null;
	}

	/**
	 * Mirrors getParentReferences for child links: created first, then deleted, never null.
	 */
	private List<IReference> getChildReferences(ISaveParameter saveParameter) {
		List<IReference> references = new ArrayList<IReference>();
		IWorkItemReferences wiReferences = saveParameter.getNewReferences();

		List<IReference> addedChildren = wiReferences.getCreatedReferences(WorkItemEndPoints.CHILD_WORK_ITEMS);
		if (!addedChildren.isEmpty()) {
			references.addAll(addedChildren);
		}

		List<IReference> removedChildren = wiReferences.getDeletedReferences(WorkItemEndPoints.CHILD_WORK_ITEMS);
		if (!removedChildren.isEmpty()) {
			references.addAll(removedChildren);
		}

		return references;
	}

	/**
	 * These are message keys, resolved and bound in reportFailureWithReference.
	 */
	private void reportChildrenFailure(IAdvisorInfoCollector collector, IWorkItem workItem, IWorkItem child, TimeZone userTimeZone) {
		String summaryString = "PreventEditingPrecondition.CANNOT_UPDATE_CHILDREN_SUMMARY"; //$NON-NLS-1$
		String descriptionString = "PreventEditingPrecondition.CANNOT_UPDATE_CHILDREN_DESCRIPTION"; //$NON-NLS-1$
		reportFailureWithReference(collector, workItem, child, userTimeZone, summaryString, descriptionString);
	}

	private void reportParentFailure(IAdvisorInfoCollector collector, IWorkItem workItem, IWorkItem parent, TimeZone userTimeZone) {
		String summaryString = "PreventEditingPrecondition.CANNOT_UPDATE_PARENT_SUMMARY"; //$NON-NLS-1$
		String descriptionString = "PreventEditingPrecondition.CANNOT_UPDATE_PARENT_DESCRIPTION"; //$NON-NLS-1$
		reportFailureWithReference(collector, workItem, parent, userTimeZone, summaryString, descriptionString);
	}

	/**
	 * The summary binds only the linked item's id; the description binds the saved item's id first
	 * and the linked item's id second.
	 */
	private void reportFailureWithReference(IAdvisorInfoCollector collector, IWorkItem workItem, IWorkItem referenceItem, TimeZone userTimeZone, String summaryString,
			String descriptionString) {
		String workItemId = WorkItemTextUtilities.formatWorkItemId(workItem, userTimeZone);
		String referenceId = WorkItemTextUtilities.formatWorkItemId(referenceItem, userTimeZone);

		String summary = NLS.bind(Messages.getClientString(summaryString), referenceId);
		String description = NLS.bind(Messages.getClientString(descriptionString), workItemId, referenceId);
		reportFailure(collector, workItem, summary, description);
	}

	/**
	 * The problem object is always the saved item's handle, even when the failure comes from a
	 * linked item.
	 */
	private void reportFailure(IAdvisorInfoCollector collector, IWorkItem workItem, String summary, String description) {
		final IAdvisorInfo info = collector.createProblemInfo(summary, description, ADVISOR_ID);
		info.setProblemObject(workItem.getItemHandle());
		collector.addInfo(info);
	}

	/**
	 * Returns true when any configured check matches the item. Example: with allowActions set to
	 * true and action id "resolve", the saved item returns false before any check is evaluated,
	 * but a linked item with the same action id is still checked because isReference is true.
	 */
	private boolean checkWorkItem(IWorkItem workItem, IWorkItemCommon workItemCommon, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector,
			TimeZone userTimeZone, String actionId, boolean isReference, IProgressMonitor monitor) throws TeamRepositoryException {

		IProcessConfigurationElement options = getChild(advisorConfiguration, OPTIONS);

		//without options nothing is checked
		if (options == null) {
			return false;
		}

		//check if the workItem changes are invoked from within a workflow action
		//if yes, we must allow them
		if (Boolean.TRUE.toString().equals(options.getAttribute(ALLOW_ACTIONS))) {
			if (actionId != null && !isReference) {
				return false;
			}
		}

		IProcessConfigurationElement checks = getChild(advisorConfiguration, CHECKS);

		if (checks != null) {
			// Stops at the first matching check, so later checks are not evaluated once one
			// matches.
			for (IProcessConfigurationElement check : checks.getChildren()) {
				if (evaluate(check, workItem)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A check matches only when the type equals its type attribute exactly, so a check without a
	 * type attribute never matches. Example: type "defect" with no state or resolution attribute
	 * matches every defect whatever its state.
	 */
	private boolean evaluate(IProcessConfigurationElement check, IWorkItem workItem) {
		String typeId = check.getAttribute(TYPE);
		String stateId = check.getAttribute(STATE);
		String resolutionId = check.getAttribute(RESOLUTION);

		// Starts true and is narrowed with &= so every attribute that is present must agree.
		boolean matches = true;

		//compare the type identifiers
		matches &= workItem.getWorkItemType().equals(typeId);

		//compare the state identifiers
		if (stateId != null) {
			// The attribute value goes through Utils.stripOffPrefix with 's' before comparing; an
			// item with no state yields null and so does not match.
			String realStateId = Utils.stripOffPrefix(stateId, 's');
			String workItemState = workItem.getState2() != null ? workItem.getState2().getStringIdentifier() : null;
			matches &= realStateId.equals(workItemState);
		}

		//compare the resolution identifiers
		if (resolutionId != null) {
			// Same as state, using 'r'; an item with no resolution never matches a check that
			// names one.
			String realResolutionId = Utils.stripOffPrefix(resolutionId, 'r');
			String workItemResolution = workItem.getResolution2() != null ? workItem.getResolution2().getStringIdentifier() : null;
			matches &= realResolutionId.equals(workItemResolution);
		}

		return matches;
	}

	/**
	 * Returns the first direct child with the given name, or null when there is none.
	 */
	private IProcessConfigurationElement getChild(IProcessConfigurationElement element, String name) {
		for (IProcessConfigurationElement cfg : element.getChildren()) {
			if (cfg.getName().equals(name)) {
				return cfg;
			}
		}
		return null;
	}

	/**
	 * Message for the saved item's own failure, bound with its formatted id in the user's time
	 * zone.
	 */
	private String getDescription(IWorkItem workItem, TimeZone userTimeZone) {
		return NLS.bind(Messages.getClientString("PreventEditingPrecondition.DESCRIPTION"), WorkItemTextUtilities.formatWorkItemId(workItem, userTimeZone));
	}

	/**
	 * Both service lookups go through the IWorkItemServer peer of the given auditable common.
	 */
	private IRepositoryItemService getRepositoryItemService(IAuditableCommon auditableCommon) {
		IWorkItemServer workItemServer = (IWorkItemServer) auditableCommon.getPeer(IWorkItemServer.class);
		return (IRepositoryItemService) workItemServer.getAuditableServer().getService(IRepositoryItemService.class);
	}

	private IProcessServerService getProcessServerService(IAuditableCommon auditableCommon) {
		IWorkItemServer workItemServer = (IWorkItemServer) auditableCommon.getPeer(IWorkItemServer.class);
		return (IProcessServerService) workItemServer.getAuditableServer().getService(IProcessServerService.class);
	}
}
