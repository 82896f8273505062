/*
 * Copies or moves work items into another project area, collecting non-fatal problems in a list
 * instead of throwing. The run method records the IDs of all source items, resolves incomplete
 * ones to the full profile, then calls execute once per item. For each item, execute maps the
 * type, lets the subclass create the new item, and copies the workflow state, context ID and
 * attributes, with each attribute handled by its type. It then copies references, hands
 * attachments and time sheets to subclass hooks, resets votes on a plain copy, and optionally
 * commits. Subclasses supply creation, commit, reference lookup, attachment handling and time
 * sheet saving, and read the results through getCopyProblems and getCopies.
 */
package com.ibm.team.workitem.common.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.internal.model.TimeSheetEntry;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.util.CategoryTreeNode;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.ITimeSheetEntryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Base class for performing a copy of a work item to another project area.
 * <p>
 * The concrete subclasses need to implement methods for committing the copied work item,
 * creating a new work item and getting references for a work item.
 */
public abstract class CopyToProjectOperation {

	/**
	 * Attribute identifiers that the attribute loop in execute never copies. Type, state and
	 * resolution are set separately, by createNewWorkItem and copyWorkFlow. ID, project area,
	 * workflow, modification and creation data stay as the new item has them. Custom attributes
	 * are copied one by one rather than as a whole list.
	 */
	private static final Set<String> SKIP_ATTRIBUTES = new HashSet<String>(Arrays.asList(new String[]{
		IWorkItem.ID_PROPERTY,
		IWorkItem.PROJECT_AREA_PROPERTY,
		IWorkItem.TYPE_PROPERTY,
		IWorkItem.STATE_PROPERTY,
		IWorkItem.RESOLUTION_PROPERTY,
		IWorkItem.WORKFLOW_SURROGATE_PROPERTY,
		IWorkItem.MODIFIED_PROPERTY,
		IWorkItem.MODIFIED_BY_PROPERTY,
		IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY,
		IItem.CONTEXT_ID_PROPERTY, 
		IWorkItem.CREATION_DATE_PROPERTY, 
    }));

	/**
	 * Attribute type names whose values go through EMFHelper.copy in copyHelperAttribute before
	 * they are set on the target, instead of being passed over as the same object.
	 */
	private static final Set<String> COPY_HELPER_TYPES = new HashSet<String>(Arrays.asList(new String[]{
			"comments", //$NON-NLS-1$
			"approvalDescriptors", //$NON-NLS-1$
			"approvals", //$NON-NLS-1$
			"stateTransitions" //$NON-NLS-1$
    }));

	
    /**
     * Attribute type names that copySimpleAttribute copies even when the attribute is built in.
     * Other item-typed attributes are copied only when they are custom.
     */
    private static final Set<String> COPY_ITEM_TYPES = new HashSet<String>(Arrays.asList(new String[]{
			"contributor", //$NON-NLS-1$
			"subscriptions", //$NON-NLS-1$
			"tags", //$NON-NLS-1$
			"uuid" //$NON-NLS-1$
    }));

	
	/**
	 * Protected so subclasses can read it. It is filled once, in the static block below, with
	 * every Auditable feature plus the work item ID and creation date, minus the custom attribute
	 * features and the context ID.
	 */
	protected static final List<EStructuralFeature> EXCLUDE_ON_MOVE =  new ArrayList<EStructuralFeature>();

	static {
		// All of [Work Item].[ID] must not be copied.
		EXCLUDE_ON_MOVE.add(ModelPackage.eINSTANCE.getWorkItem_Id());
		// All of [Work Item].[CREATED, CREATOR, MODIFIED, MODIFIER, TIMESTAMP, etc]
		// must not be copied except for custom attributes
		// and also except for [ContextID] (which is normally the same as the PA).
		// [Creation Date] is excluded as well.
		EXCLUDE_ON_MOVE.addAll(RepositoryPackage.eINSTANCE.getAuditable().getEAllStructuralFeatures());
		// The custom attribute features are Auditable features as well, so the bulk add above
		// picked them up, and they are taken back out here so they stay off the exclusion list.
		for (String property : IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES) {
			EXCLUDE_ON_MOVE.remove(RepositoryPackage.eINSTANCE.getAuditable().getEStructuralFeature(property));
		}
		// The context ID feature is removed after the bulk add so that it is never excluded. The
		// creation date is a work item feature, not an Auditable one, so it has to be added
		// explicitly.
		EXCLUDE_ON_MOVE.remove(RepositoryPackage.eINSTANCE.getItem_ContextId());
		EXCLUDE_ON_MOVE.add(ModelPackage.eINSTANCE.getWorkItem_CreationDate());
	}

	/**
	 * Target project area for every item in a run; execute refuses any source item whose project
	 * area has this same item ID.
	 */
	private final IProjectAreaHandle fTargetArea;
	/**
	 * When false, execute builds the target item but never calls commit, and handleTimeSheets
	 * returns without doing anything.
	 */
	private final boolean fCommitChanges;
	/**
	 * On a move, votes are kept and every link type is copied. On a copy, votes are reset, and
	 * link types that are not user-writable, or whose opposite end is single-valued, are reported
	 * instead of copied.
	 */
	private final boolean fMove;
	/**
	 * Read only through isResolveSource, for subclasses.
	 */
	private final boolean fResolveSource;
	/**
	 * Decides whether execute calls handleAttachments at all.
	 */
	private final boolean fMoveAttachments;
	/**
	 * Read only through hasToCopyAttachments, for subclasses.
	 */
	private final boolean fCopyAttachments;

	/**
	 * Item IDs of every source passed to run, all added before the first item is processed.
	 * copyReferences uses them to tell whether a schedule dependency points at an item that is
	 * also being copied. The set is never cleared, so IDs from an earlier run on the same instance
	 * remain.
	 */
	private final Set<UUID> fWorkItemsToCopy = new HashSet<UUID>();
	/**
	 * Problems from all processed items accumulate here; adding one never stops the operation.
	 */
	private final List<CopyProblem> fCopyProblems = new ArrayList<CopyProblem>();
	/**
	 * The only writer is addCopy, so it holds only what subclasses register.
	 */
	private final List<IWorkItem> fCopies = new ArrayList<IWorkItem>();
	private final String fName;
	
	/**
	 * Creates a new operation to copy work items to the specified target area.
	 * 
	 * @param name  the name of the operation.
	 * @param targetArea  the target project area for the copied work item.
	 * @param commitChanges  <code>true</code> if the copied work items should be committed.
	 * @param move  <code>true</code> if the operation moves work items, <code>false</code> if it copies them.
	 * @param resolveSource  the value returned by {@link #isResolveSource()}.
	 * @param moveAttachments  <code>true</code> if attachments should be handled by {@link #handleAttachments}.
	 * @param copyAttachments  the value returned by {@link #hasToCopyAttachments()}.
	 */
	public CopyToProjectOperation(String name, IProjectAreaHandle targetArea, boolean commitChanges, boolean move, boolean resolveSource,
	        boolean moveAttachments, boolean copyAttachments) {
		fTargetArea = targetArea;
		fCommitChanges = commitChanges;
		fMove = move;
		fResolveSource = resolveSource;
		fMoveAttachments = moveAttachments;
		fCopyAttachments = copyAttachments;
		fName = name;
	}

	/**
	 * Executes the copy operation.
	 * 
	 * @param sourceWorkItems  the source work items.
	 * @param workItemCommon  the common API to use for resolving and saving the work items.
	 * @param monitor  a progress monitor to track progress, may be <code>null</code>.
	 * @throws TeamRepositoryException
	 */
	public void run(List<? extends IWorkItem> sourceWorkItems, IWorkItemCommon workItemCommon, IProgressMonitor monitor)
	throws TeamRepositoryException {
		// IDs are gathered in a first pass so that, while the first item's links are copied,
		// copyReferences already knows about items that come later in the list.
		for (IWorkItem workItem : sourceWorkItems) {
			fWorkItemsToCopy.add(workItem.getItemId());
		}
		for (IWorkItem workItem : sourceWorkItems) {
			if (workItem != null) {
				// Partially loaded items are resolved with the full profile, because execute reads
				// every attribute, the workflow and the links of the source.
				if (!workItem.isComplete()) {
					workItem = (IWorkItem)workItemCommon.getAuditableCommon().resolveAuditable(workItem,
					        IWorkItem.FULL_PROFILE, monitor);
				}
				// Each item gets a sub-monitor worth one tick of the caller's monitor; when the
				// caller passes null, execute also gets null.
				execute(workItem, workItemCommon, monitor != null ? new SubProgressMonitor(monitor, 1) : null);
			}
		}
	}

	/**
	 * Returns the name of this operation.
	 * 
	 * @return  The name of this operation.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Commits the given work item.
	 * 
	 * @param sourceWorkItem  the source work item to commit.
	 * @param targetWorkItem  the target work item to commit.
	 * @param workItemCommon  the common API to use for resolving and saving the work items.
	 * @param monitor  a progress monitor to track progress, may be <code>null</code>.
	 * @throws TeamRepositoryException
	 */
	protected abstract void commit(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon,
	        IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Creates a new work item of the given type.
	 * 
	 * @param type  the type of work item to create.
	 * @param workItemCommon  the common API to use for resolving and saving the work items.
	 * @param monitor  a progress monitor to track progress, may be <code>null</code>.
	 * @return  the new work item.
	 * @throws TeamRepositoryException
	 */
	protected abstract IWorkItem createNewWorkItem(IWorkItemType type, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Gets the references for the given work item.
	 * 
	 * @param workItem  the work item to get references for.
	 * @param workItemCommon  the common API to use for resolving and saving the work items.
	 * @param monitor  a progress monitor to track progress, may be <code>null</code>.
	 * @return  the work item references.
	 * @throws TeamRepositoryException
	 */
	protected abstract IWorkItemReferences getWorkItemReferences(IWorkItem workItem, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Executes the work item copy.
	 * 
	 * @param sourceWorkItem  the source work item to copy.
	 * @param workItemCommon  the common API to use for resolving and saving the work items.
	 * @param monitor  a progress monitor to track progress, may be <code>null</code>.
	 * @throws TeamRepositoryException
	 */
	protected void execute(IWorkItem sourceWorkItem, IWorkItemCommon workItemCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {

		// if target PA same as source PA, not allowed
		if (sourceWorkItem.getProjectArea().sameItemId(fTargetArea)) {
			// The problem is recorded and the item is skipped before anything is created, so no
			// target item exists for it.
			fCopyProblems.add(new CopyProblem(Messages.getString("CopyToProjectOperation.MOVE_COPY_TO_SAME_PA_NOT_SUPPORTED"))); //$NON-NLS-1$
			return;
		}
		
		// Map the type
		String sourceTypeIdentifier = sourceWorkItem.getWorkItemType();
		// Type mapping tries three steps in order. First, the same type identifier in the target
		// area. Then, a target type with the source type's category. Last, the first type of the
		// target area. Only the last step records a problem.
		IWorkItemType targetType = workItemCommon.findWorkItemType2(fTargetArea, sourceTypeIdentifier, monitor);
		if (targetType == null) {
			IWorkItemType sourceWorkItemType = workItemCommon.findWorkItemType(
					sourceWorkItem.getProjectArea(), sourceTypeIdentifier, monitor);
			targetType = sourceWorkItemType != null
					? workItemCommon.findWorkItemTypeByTypeCategory(fTargetArea, sourceWorkItemType.getCategory(), monitor) : null;
			if (targetType == null) {
				IAttribute targetTypeAttribute = workItemCommon.findAttribute(fTargetArea, IWorkItem.TYPE_PROPERTY, monitor);
				fCopyProblems.add(new CopyProblem(NLS.bind(Messages.getString("CopyToProjectOperation.VALUE_NOTFOUND_FOR_ATTRIBUTE"), targetTypeAttribute.getDisplayName(), sourceWorkItemType != null ? sourceWorkItemType.getDisplayName() : sourceTypeIdentifier))); //$NON-NLS-1$
				List<IWorkItemType> types = workItemCommon.findWorkItemTypes(fTargetArea, monitor);
				// The final fallback takes element 0, so a target area without any work item types
				// fails this assertion.
				Assert.isTrue(!types.isEmpty());
				targetType = types.get(0);
			}
		}
		// Create a new work item
		IWorkItem targetWorkItem = createNewWorkItem(targetType, workItemCommon, monitor);
		// Copy workflow
		copyWorkFlow(sourceWorkItem, targetWorkItem, workItemCommon, monitor);

		// A context ID equal to the source project area ID is not carried over, leaving the new
		// item with the context it was created with; any other context ID is copied as is.
		if (!sourceWorkItem.getContextId().equals(sourceWorkItem.getProjectArea().getItemId())) {
			targetWorkItem.setContextId(sourceWorkItem.getContextId());
		}
		
		// The source list is the built-in attributes of the source area plus the item's own custom
		// attributes; the target list is every attribute known in the target area.
		List<IAttribute> sourceAttributes = resolveAttributes(sourceWorkItem, workItemCommon, monitor);
		List<IAttribute> targetAttributes = workItemCommon.findAttributes(fTargetArea, monitor);
		for (IAttribute sourceAttribute : sourceAttributes) {
			if (SKIP_ATTRIBUTES.contains(sourceAttribute.getIdentifier())) {
				continue;
			}
			String sourceAttributeType = sourceAttribute.getAttributeType();
			// Types rejected by isSupportedType are reported by display name and left unset on the
			// target.
			if (! isSupportedType(sourceAttributeType)) {
				fCopyProblems.add(new CopyProblem(NLS.bind(Messages
						.getString("CopyToProjectOperation.ATTRIBUTE_TYPE_NOT_SUPPORTED"), sourceAttribute.getDisplayName()))); //$NON-NLS-1$
				continue;
			}
			// A target attribute matches only when both the identifier and the attribute type are
			// equal, so an attribute with the same identifier but a different type counts as not
			// found.
			IAttribute targetAttribute = findTargetAttribute(targetAttributes, sourceAttribute);
			if (targetAttribute == null) {
				fCopyProblems.add(new CopyProblem(NLS.bind(Messages
						.getString("CopyToProjectOperation.ATTRIBUTE_NOT_FOUND"), sourceAttribute.getDisplayName()))); //$NON-NLS-1$
				continue;
			}
			// Category, iteration and deliverable values are mapped by name or path, not copied;
			// the later branches are tested in order, so enumerations are handled before the
			// generic primitive and item checks.
			if ("category".equals(sourceAttributeType)) { //$NON-NLS-1$
				copyCategory(sourceWorkItem, sourceAttribute, targetWorkItem, targetAttribute, workItemCommon, monitor);
			} else if ("interval".equals(sourceAttributeType)) { //$NON-NLS-1$
				copyIteration(sourceWorkItem, sourceAttribute, targetWorkItem, targetAttribute, workItemCommon, monitor);
			} else if ("deliverable".equals(sourceAttributeType)) { //$NON-NLS-1$
				copyDeliverable(sourceWorkItem, sourceAttribute, targetWorkItem, targetAttribute, workItemCommon, monitor);
			} else if (AttributeTypes.isEnumerationAttributeType(sourceAttributeType)) {
				copyEnumerationAttribute(sourceWorkItem,
				                         sourceAttribute,
				                         targetWorkItem,
				                         targetAttribute,
				                         workItemCommon,
				                         monitor);
			} else if (AttributeTypes.isEnumerationListAttributeType(sourceAttributeType)) {
				copyEnumerationListAttribute(sourceWorkItem,
				                             sourceAttribute,
				                             targetWorkItem,
				                             targetAttribute,
				                             workItemCommon,
				                             monitor);
			} else if (COPY_HELPER_TYPES.contains(sourceAttributeType)) {
				copyHelperAttribute(sourceWorkItem,
				                    sourceAttribute,
				                    targetWorkItem,
				                    targetAttribute);
			} else if (AttributeTypes.isPrimitiveAttributeType(sourceAttributeType)
					|| COPY_ITEM_TYPES.contains(sourceAttributeType)){
				copySimpleAttribute(sourceWorkItem,
				                    sourceAttribute,
				                    targetWorkItem,
				                    targetAttribute);
			} else if (!sourceAttribute.isBuiltIn()
					&& (AttributeTypes.isItemAttributeType(sourceAttributeType)
							|| AttributeTypes.isItemListAttributeType(sourceAttributeType))) {
				// for custom attributes of these types only (not supported for built-in attributes of these types)
				copySimpleAttribute(sourceWorkItem,
				                    sourceAttribute,
				                    targetWorkItem,
				                    targetAttribute);
			}    
		}
		// Copy references
		IWorkItemReferences sources = getWorkItemReferences(sourceWorkItem, workItemCommon, monitor);
		// The new item's references are fetched only after the attributes are set, and
		// copyReferences adds the copied links into this object.
		IWorkItemReferences targets = getWorkItemReferences(targetWorkItem, workItemCommon, monitor);
		copyReferences(workItemCommon, sources, targets, monitor);
		
		if (fMoveAttachments) {
			handleAttachments(sourceWorkItem, targetWorkItem, workItemCommon, monitor);
		}
		
		// Called for every item, but it does work only on a committed move.
		handleTimeSheets(sourceWorkItem, targetWorkItem, workItemCommon, monitor);
		// If the work item was copied rather than moved, reset the voters list and count
		if (!fMove) {
			// Runs only for copies, and after the attribute loop, so it overwrites any voter list
			// and score that were just copied.
			dropVotes(monitor, targetWorkItem, workItemCommon);
		}
		
		// Commit the new work item
		if (fCommitChanges) {
			// Without commit the new item is only built in memory here; saving is left to the
			// caller or subclass.
			commit(sourceWorkItem, targetWorkItem, workItemCommon, monitor);
		}
	}

	/**
	 * On a committed move, every time sheet entry linked to the source through the work time end
	 * point is re-pointed to the target's project area. Each entry is resolved with the full
	 * profile, edited through its working copy and passed to saveTimeSheet. References that are
	 * not item references are skipped.
	 */
	public void handleTimeSheets(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon,
			IProgressMonitor monitor) throws TeamRepositoryException {
		if (!isMove() || !isCommitChanges()) {
			return;
		}
		
		// Source references come from workItemCommon directly here, not from the subclass's
		// getWorkItemReferences that execute uses.
		IWorkItemReferences sources = workItemCommon.resolveWorkItemReferences(sourceWorkItem, monitor);
		for (IReference timeSheetReference : sources.getReferences(WorkItemEndPoints.WORK_TIME)) {
			if (timeSheetReference.isItemReference()) {
				ITimeSheetEntryHandle timeSheetHandle = (ITimeSheetEntryHandle) ((IItemReference)timeSheetReference).getReferencedItem();
				ITimeSheetEntry timeSheet = (ITimeSheetEntry) workItemCommon.getAuditableCommon().resolveAuditable(timeSheetHandle, ITimeSheetEntry.FULL_PROFILE, monitor);
				// The resolved entry is changed only through its working copy, cast to the model
				// class to reach setProjectArea.
				TimeSheetEntry workingCopy = (TimeSheetEntry) timeSheet.getWorkingCopy();
				workingCopy.setProjectArea(targetWorkItem.getProjectArea());
				PermissionContext.setDefault(workingCopy);
				saveTimeSheet(workingCopy, sourceWorkItem, targetWorkItem, workItemCommon);
			}
		};
	}
	
	/**
	 * Subclass hook that persists a time sheet entry working copy whose project area already
	 * points to the target's area.
	 */
	protected abstract void saveTimeSheet(ITimeSheetEntry workingCopy, IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon) throws TeamRepositoryException;

	/**
	 * Reset the voters list and votes count.
	 */
	private void dropVotes(IProgressMonitor monitor, IWorkItem workItem, IWorkItemCommon wiCommon)
			throws TeamRepositoryException {
		// Both voting attributes are looked up by fixed identifier in the item's own area, here
		// the target. Either may be absent, and then that half of the reset is skipped.
		IAttribute upvotersListAttr = wiCommon.findAttribute(workItem.getProjectArea(),
				"com.ibm.team.workitem.attribute.voting.upvoters", monitor); //$NON-NLS-1$
		IAttribute votesCountAttr = wiCommon.findAttribute(workItem.getProjectArea(), "com.ibm.team.workitem.attribute.voting.score", monitor); //$NON-NLS-1$
		
		if(upvotersListAttr != null && workItem.hasAttribute(upvotersListAttr)){
			Collection<IContributorHandle> votersList = (Collection<IContributorHandle>)workItem.getValue(upvotersListAttr);
			// A problem is reported only when voters were actually present, but the list is
			// emptied whenever the attribute exists on the item.
			if(votersList != null && !votersList.isEmpty()){
				fCopyProblems.add(new CopyProblem(Messages.getString("CopyToProjectOperation.CLEARING_VOTERS_LIST"))); //$NON-NLS-1$
			}
			workItem.setValue(upvotersListAttr, Collections.EMPTY_LIST );
		}
		
		if(votesCountAttr != null && workItem.hasAttribute(votesCountAttr)){
			// The score is forced to 0 whatever it was before.
			workItem.setValue(votesCountAttr, 0 );
		}
	}

	/**
	 * Accepts item and item-list types for all attributes; execute then copies them only for
	 * custom attributes.
	 */
	private boolean isSupportedType(String attributeType) {
		return 
			"category".equals(attributeType) || //$NON-NLS-1$
			"interval".equals(attributeType) || //$NON-NLS-1$
			AttributeTypes.isEnumerationAttributeType(attributeType) ||
			AttributeTypes.isPrimitiveAttributeType(attributeType) ||
			COPY_HELPER_TYPES.contains(attributeType) ||
			COPY_ITEM_TYPES.contains(attributeType) ||
			AttributeTypes.isItemAttributeType(attributeType) || // for custom attributes only (not supported for built-in attributes)
			AttributeTypes.isItemListAttributeType(attributeType) || // for custom attributes only (not supported for built-in attributes)
			AttributeTypes.isEnumerationListAttributeType(attributeType);
	}

	/**
	 * Built-in and custom attribute handles are resolved together with the full profile through
	 * the permission-aware call, so the result may differ from the handle list.
	 */
	private List<IAttribute> resolveAttributes(IWorkItem sourceWorkItem, IWorkItemCommon workItemCommon,
			IProgressMonitor monitor) throws TeamRepositoryException {
		List<IAttributeHandle> attributeHandles = new ArrayList<IAttributeHandle>();
		attributeHandles.addAll(workItemCommon.findBuiltInAttributes(sourceWorkItem.getProjectArea(), monitor));
		attributeHandles.addAll(sourceWorkItem.getCustomAttributes());
		return workItemCommon.getAuditableCommon().resolveAuditablesPermissionAware(attributeHandles, IAttribute.FULL_PROFILE, monitor);
	}

	/**
	 * Linear search that returns the first attribute with equal identifier and equal type, or null
	 * when there is none.
	 */
	private IAttribute findTargetAttribute(List<IAttribute> targetAttributes, IAttribute sourceAttribute) {
		for (IAttribute targetAttribute : targetAttributes) {
			if (targetAttribute.getIdentifier().equals(sourceAttribute.getIdentifier()) && 
					targetAttribute.getAttributeType().equals(sourceAttribute.getAttributeType())) {
				return targetAttribute;
			}
		}
		return null;
	}

	/**
	 * Uses the target workflow found through the category of the target item's type. If that
	 * workflow's identifier differs from the source workflow's, it records a problem and returns,
	 * leaving state and resolution unset. Otherwise it copies state and resolution when the target
	 * workflow knows both, or when the source ID is -1. In every other case it records which of
	 * the two is missing.
	 */
	protected void copyWorkFlow(IWorkItem sourceWorkItem, IWorkItem targetWorkItem,
			IWorkItemCommon workItemCommon,
			IProgressMonitor monitor) throws TeamRepositoryException {
		WorkflowManager workflowManager = (WorkflowManager)workItemCommon.getWorkflowManager();

		// A null at any step, whether no type, no workflow ID or no info, leaves
		// targetWorkflowInfo null. That skips the differing-workflow check, but it also makes any
		// non-null state count as not found.
		IWorkItemType targetWorkItemType = workItemCommon.findWorkItemType(targetWorkItem.getProjectArea(), targetWorkItem.getWorkItemType(), monitor);
        String targetWorkflowId = targetWorkItemType != null ? workflowManager.getWorkflowIdForCategory(targetWorkItem.getProjectArea(),
                targetWorkItemType.getCategory(), false, monitor) : null;
		IWorkflowInfo targetWorkflowInfo = targetWorkflowId != null
		        ? workflowManager.getWorkflowInfo(targetWorkItem.getProjectArea(), targetWorkflowId, false, monitor) : null;
		IWorkflowInfo sourceWorkflowInfo = workItemCommon.findWorkflowInfo(sourceWorkItem, monitor);
		if (targetWorkflowInfo != null && !sourceWorkflowInfo.getIdentifier().equals(targetWorkflowInfo.getIdentifier())) {
			String message = NLS.bind(Messages.getString("CopyToProjectOperation.WORKFLOW_DIFFERS"), targetWorkflowInfo.getName(), sourceWorkflowInfo.getName()); //$NON-NLS-1$
			fCopyProblems.add(new CopyProblem(message));
			return;
		}
		
		Identifier<IState> sourceState = sourceWorkItem.getState2();
		Identifier<IResolution> sourceResolution = sourceWorkItem.getResolution2();

		// A null source state always counts as found. Otherwise the state must be among the target
		// workflow's state IDs. For example, a state present only in the source workflow makes
		// stateFound false.
		boolean stateFound = sourceState == null
				|| (targetWorkflowInfo != null && Arrays.asList(targetWorkflowInfo.getAllStateIds()).contains(sourceState));
		// A null resolution, or one whose string identifier is "0", counts as found even when the
		// target workflow does not list it.
		boolean resolutionFound = sourceResolution == null
				|| "0".equals(sourceResolution.getStringIdentifier()) || (targetWorkflowInfo != null && Arrays.asList(targetWorkflowInfo.getAllResolutionIds()).contains(sourceResolution)); //$NON-NLS-1$

		// A source ID of -1 copies state and resolution unchecked, even when the lookups above
		// failed.
		if (stateFound && resolutionFound || sourceWorkItem.getId() == -1) {
			targetWorkItem.setState2(sourceState);
			targetWorkItem.setResolution2(sourceResolution);
		} 
		else {
			// Each part stays empty unless its check failed, so the final message holds only the
			// failing parts. For example, if the state is missing but the resolution is found, the
			// message is the heading followed by the state part.
			String sta = ""; //$NON-NLS-1$
			String res = ""; //$NON-NLS-1$
			String act = ""; //$NON-NLS-1$

			if (!stateFound) {
				String stateName = null;
				// The display name comes from the source workflow, falling back to the raw
				// identifier, or to the "none" text when there is no state.
				if (sourceWorkflowInfo != null) {
					stateName = sourceWorkflowInfo.getStateName(sourceState);
				}
				if (stateName == null) {
					stateName = sourceState != null ? sourceState.getStringIdentifier() : Messages.getString("CopyToProjectOperation.STATE_NONE"); //$NON-NLS-1$
				}
				sta = NLS.bind(Messages.getString("CopyToProjectOperation.STATE_NOT_FOUND"),
				                            Messages.getString("CopyToProjectOperation.STATE"), stateName); //$NON-NLS-1$ //$NON-NLS-1$
			}

			if (!resolutionFound) {
				String resolutionName = null;
				if (sourceWorkflowInfo != null) {
					resolutionName = sourceWorkflowInfo.getResolutionName(sourceResolution);
				}
				if (resolutionName == null) {
					resolutionName = sourceResolution != null ? sourceResolution.getStringIdentifier() : Messages.getString("CopyToProjectOperation.RESOLUTION_NONE"); //$NON-NLS-1$
				}
				res = NLS.bind(Messages.getString("CopyToProjectOperation.RESOLUTION_NOT_FOUND"),
				                            Messages.getString("CopyToProjectOperation.RESOLUTION"), resolutionName); //$NON-NLS-1$ //$NON-NLS-1$
			}

			String message = Messages.getString("CopyToProjectOperation.WORKFLOW_DOES_NOT_MATCH") + //$NON-NLS-1$ 
					sta + res + act;
			fCopyProblems.add(new CopyProblem(message));
		}
	}

	/**
	 * Maps the source category to the target area by name path. If no node is found, it records a
	 * problem with the source's hierarchical name. findTargetCategory may itself record a mapping
	 * problem and still return a shallower category, which is then set.
	 */
	private void copyCategory(IWorkItem sourceWorkItem, IAttribute sourceAttribute, IWorkItem targetWorkItem,
			IAttribute targetAttribute, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		ICategoryHandle sourceCategoryHandle = (ICategoryHandle) sourceWorkItem.getValue(sourceAttribute);
		ICategoryHandle targetCategoryHandle = findTargetCategory(targetWorkItem.getProjectArea(), sourceWorkItem,
		        sourceCategoryHandle, workItemCommon, monitor);
		if (targetCategoryHandle != null) {
			setValue(targetWorkItem, targetAttribute, targetCategoryHandle);
		} else {
			String name = workItemCommon.resolveHierarchicalName(sourceCategoryHandle, monitor);
			fCopyProblems.add(new CopyProblem(
					NLS.bind(Messages.getString("CopyToProjectOperation.VALUE_NOTFOUND_FOR_ATTRIBUTE"), targetAttribute.getDisplayName(), name))); //$NON-NLS-1$
		}
	}

	/**
	 * Builds the list of category names from the top level down to the source category, leaving
	 * out the root, which has no parent. It then walks the target area's tree from its root,
	 * matching each name exactly. For example, for source path A/B/C where the target has only
	 * A/B, it records the will-be-mapped problem and returns B. If the source category is the root
	 * itself, the path is empty and the target root's category is returned.
	 */
	private ICategoryHandle findTargetCategory(IProjectAreaHandle targetArea, IWorkItem sourceWorkItem,
	        ICategoryHandle sourceCategoryHandle, IWorkItemCommon workItemCommon, IProgressMonitor monitor)
	        throws TeamRepositoryException {
		List<String> paths = new ArrayList<String>();
		ICategory category = (ICategory)workItemCommon.getAuditableCommon().resolveAuditable(sourceCategoryHandle,
		        ICategory.SMALL_PROFILE, monitor);
		// Each name is inserted at index 0 while walking up, so the finished list reads from the
		// top level down to the source category.
		while (category != null && category.getParentId2() != null) {
			paths.add(0, category.getName());
			category = findParentCategory(category, workItemCommon, monitor);
		}

		CategoriesManager categoriesManager = workItemCommon.getCategoriesManager(targetArea, monitor);
		CategoryTreeNode categoryNode = categoriesManager.getRoot();

		for (String name : paths) {
			boolean value = false;
			// Children are checked in order; the first with an equal name is taken, so among
			// duplicate names only the first is ever followed.
			for (CategoryTreeNode children : categoryNode.getChildren()) {
				if (children.getName().equals(name)) {
					categoryNode = children;
					value = true;
					break;
				}
			}
			if (!value) {
				String sourcePath = workItemCommon.resolveHierarchicalName(sourceCategoryHandle, monitor);
				String targetPath = workItemCommon.resolveHierarchicalName(categoryNode.getCategory(), monitor);

				fCopyProblems.add(new CopyProblem(NLS.bind(Messages
						.getString("CopyToProjectOperation.CATEGORY_WILL_BE_MAPPED"), //$NON-NLS-1$
								sourcePath,
								targetPath)));

				// The descent stops at the first missing name, and categoryNode keeps the deepest
				// node that matched.
				break;
			}
		}
		return categoryNode != null ? categoryNode.getCategory() : null;
	}

	private ICategory findParentCategory(ICategory sourceWorkItem, IWorkItemCommon workItemCommon,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// The parameter is a category, despite its name; its parent ID drives the lookup.
		CategoryId parentId = sourceWorkItem.getParentId2();
		if (parentId == null) {
			// No parent
			return null;
		}
        // Cached categories are searched first. A query runs only when the parent is not in the
        // cache.
        List<ICategory> allCategories = workItemCommon.getAuditableCommon().findAllCachedAuditables(ICategory.SMALL_PROFILE);
        for (ICategory category : allCategories) {
	        if (parentId.equals(category.getCategoryId())) {
	        	return category;
	        }
        }
        // The query looks in the project area of the category being walked. The iterator is closed
        // in the finally block, whether a result is found or not.
        QueryIterator<ICategoryHandle> iter = WorkItemQueries.categoryByIdentifier(workItemCommon.getAuditableCommon(),
                sourceWorkItem.getProjectArea(), parentId);
        try {
        	if (!iter.hasNext(monitor)) {
        		return null;
        	}
	        // Only the first query hit is used, resolved with the same small profile as the cached
	        // path.
	        return (ICategory)workItemCommon.getAuditableCommon().resolveAuditable(iter.next(monitor), ICategory.SMALL_PROFILE, monitor);
        }
        finally {
        	iter.close();
        }
	}
	
	/**
	 * A null source deliverable clears the target attribute. Otherwise the deliverable is matched
	 * by name, and on a miss a problem is recorded and the target attribute is left as it was.
	 */
	private void copyDeliverable(IWorkItem sourceWorkItem, IAttribute sourceAttribute, IWorkItem targetWorkItem,
			IAttribute targetAttribute, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		IDeliverableHandle sourceDeliverableHandle = (IDeliverableHandle) sourceWorkItem.getValue(sourceAttribute);
		if (sourceDeliverableHandle != null) {
			IDeliverableHandle targetDeliverableHandle = findTargetDeliverable(targetWorkItem.getProjectArea(),
					sourceWorkItem, sourceDeliverableHandle, workItemCommon, monitor);
			if (targetDeliverableHandle != null) {
				setValue(targetWorkItem, targetAttribute, targetDeliverableHandle);
			} else {
				IDeliverable deliverable = (IDeliverable) workItemCommon.getAuditableCommon().resolveAuditable(sourceDeliverableHandle,
						IDeliverable.DEFAULT_PROFILE, monitor);
				fCopyProblems.add(new CopyProblem(NLS.bind(
						Messages.getString("CopyToProjectOperation.VALUE_NOTFOUND_FOR_ATTRIBUTE"), targetAttribute.getDisplayName(), deliverable.getName()))); //$NON-NLS-1$
			}
		} else {
			setValue(targetWorkItem, targetAttribute, null);
		}
	}

	/**
	 * Returns the handle of the first target-area deliverable whose name equals the source's
	 * exactly, or null when none matches.
	 */
	private IDeliverableHandle findTargetDeliverable(IProjectAreaHandle targetAreaHandle, IWorkItem sourceWorkItem,
			IDeliverableHandle sourceDeliverableHandle, IWorkItemCommon workItemCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IDeliverable sourceDeliverable = (IDeliverable) workItemCommon.getAuditableCommon().resolveAuditable(
				sourceDeliverableHandle, IDeliverable.DEFAULT_PROFILE, monitor);
		List<IDeliverable> targetDeliverables = workItemCommon.findDeliverablesByProjectArea(targetAreaHandle, false,
				IDeliverable.DEFAULT_PROFILE, monitor);
		for (IDeliverable targetDeliverable : targetDeliverables) {
			if (sourceDeliverable.getName().equals(targetDeliverable.getName())) {
				return (IDeliverableHandle) targetDeliverable.getItemHandle();
			}
		}
		return null;
	}

	/**
	 * A null source iteration clears the target attribute. Otherwise the iteration is matched by
	 * development line and ID path, and on a miss a problem naming the source iteration's label is
	 * recorded.
	 */
	private void copyIteration(IWorkItem sourceWorkItem, IAttribute sourceAttribute, IWorkItem targetWorkItem,
			IAttribute targetAttribute, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		IIterationHandle sourceIterationHandle = (IIterationHandle) sourceWorkItem.getValue(sourceAttribute);
		if (sourceIterationHandle != null) {
			IIterationHandle targetIterationHandle = findTargetIteration(targetWorkItem.getProjectArea(),
					sourceIterationHandle, workItemCommon, monitor);
			if (targetIterationHandle != null) {
				setValue(targetWorkItem, targetAttribute, targetIterationHandle);
			} else {
				IIteration iteration = (IIteration) workItemCommon.getAuditableCommon().resolveAuditable(
						sourceIterationHandle, ItemProfile.ITERATION_DEFAULT, monitor);
				fCopyProblems.add(new CopyProblem(NLS.bind(
						Messages.getString("CopyToProjectOperation.VALUE_NOTFOUND_FOR_ATTRIBUTE"), targetAttribute.getDisplayName(), iteration.getLabel()))); //$NON-NLS-1$
			}
		} else {
			setValue(targetWorkItem, targetAttribute, null);
		}
	}

	/**
	 * Looks for a target development line with the same ID as the source iteration's line. Then it
	 * follows the source iteration's ID path from its top-level ancestor down through that line's
	 * iterations. For example, with path [R1, S2], the target line needs a top-level R1 with a
	 * child S2. If S2 is missing, the result is null, not R1.
	 */
	private IIterationHandle findTargetIteration(IProjectAreaHandle targetAreaHandle,
			IIterationHandle sourceIterationHandle, IWorkItemCommon workItemCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IProjectArea targetProjectArea = (IProjectArea) workItemCommon.getAuditableCommon().resolveAuditable(
				targetAreaHandle, ItemProfile.PROJECT_AREA_DEFAULT, monitor);
		IIteration sourceIteration = (IIteration) workItemCommon.getAuditableCommon().resolveAuditable(
				sourceIterationHandle, ItemProfile.ITERATION_DEFAULT, monitor);
		IDevelopmentLine sourceDevelopmentLine = (IDevelopmentLine) workItemCommon
				.getAuditableCommon()
				.resolveAuditable(sourceIteration.getDevelopmentLine(), ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor);
		String developmentLineId = sourceDevelopmentLine.getId();
		IDevelopmentLine targetDevelopmentLine = null;
		List<IDevelopmentLine> developmentLines = workItemCommon.getAuditableCommon().resolveAuditablesPermissionAware(
				Arrays.asList(targetProjectArea.getDevelopmentLines()), ItemProfile.DEVELOPMENT_LINE_DEFAULT,
				monitor);
		for (IDevelopmentLine developmentLine : developmentLines) {
			if (developmentLine.getId().equals(developmentLineId)) {
				targetDevelopmentLine = developmentLine;
				break;
			}
		}
		if (targetDevelopmentLine == null) {
			return null;
		}
		// Walks up through parents, inserting at index 0, so the path lists the top-level
		// iteration first and the source iteration last.
		List<String> path = new ArrayList<String>();
		while (sourceIteration != null) {
			path.add(0, sourceIteration.getId());
			if (sourceIteration.getParent() != null) {
				sourceIteration = (IIteration) workItemCommon.getAuditableCommon().resolveAuditable(
						sourceIteration.getParent(), ItemProfile.ITERATION_DEFAULT, monitor);
			} else {
				sourceIteration = null;
			}
		}
		IIteration targetIteration = null;
		List<IIteration> targetChildren = workItemCommon.getAuditableCommon().resolveAuditablesPermissionAware(
				Arrays.asList(targetDevelopmentLine.getIterations()), ItemProfile.ITERATION_DEFAULT, monitor);
		for (String id : path) {
			// Reset at every level, so a miss at any depth makes the whole lookup return null,
			// with no partial match.
			targetIteration = null;
			for (IIteration targetChild : targetChildren) {
				if (targetChild.getId().equals(id)) {
					targetIteration = targetChild;
					break;
				}
			}
			if (targetIteration == null) {
				break;
			}
			// The next level searched is the children of the iteration just matched.
			targetChildren = workItemCommon.getAuditableCommon().resolveAuditablesPermissionAware(
					Arrays.asList(targetIteration.getChildren()), ItemProfile.ITERATION_DEFAULT, monitor);
		}
		return targetIteration != null ? (IIterationHandle) targetIteration.getItemHandle() : null;
	}

	/**
	 * A null source value is copied only when the target enumeration has no literals. A non-null
	 * value is copied only when the target enumeration contains that literal. On failure, the
	 * missing value is reported by its source literal name or raw identifier, or by the
	 * none-not-found message when the value was null.
	 */
	private void copyEnumerationAttribute(IWorkItem sourceWorkItem,
			                              IAttribute sourceAttribute,
	                                      IWorkItem targetWorkItem,
	                                      IAttribute targetAttribute,
	                                      IWorkItemCommon workItemCommon,
	                                      IProgressMonitor monitor)
			throws TeamRepositoryException {
		Identifier<? extends ILiteral> value = (Identifier<? extends ILiteral>) sourceWorkItem.getValue(sourceAttribute);
		IEnumeration<? extends ILiteral> targetEnumeration = workItemCommon.resolveEnumeration(targetAttribute, monitor);
        if ((value == null && targetEnumeration.getEnumerationLiterals(false).isEmpty()) ||
                (value != null && targetEnumeration.findEnumerationLiteral(value, false) != null)) {
            setValue(targetWorkItem, targetAttribute, value);
        } else {
        	if (value != null) {
				IEnumeration<? extends ILiteral> enumeration = workItemCommon.resolveEnumeration(sourceAttribute, monitor);
				ILiteral literal = enumeration.findEnumerationLiteral(value);
				String valueName;
				if (literal != null) {
					valueName = literal.getName();
				} else {
					valueName = value.getStringIdentifier();
				}
				fCopyProblems.add(new CopyProblem(NLS.bind(
						Messages.getString("CopyToProjectOperation.VALUE_NOTFOUND_FOR_ATTRIBUTE"), targetAttribute.getDisplayName(), valueName))); //$NON-NLS-1$
			}
        	else {
        		fCopyProblems.add(new CopyProblem(NLS.bind(
						Messages.getString("CopyToProjectOperation.NONE_NOT_FOUND"), targetAttribute.getDisplayName()))); //$NON-NLS-1$
        	}
		}
	}

    /**
     * Keeps each source identifier that the target enumeration contains and reports every other
     * one. It always sets the target to the kept list, which may be empty. The source enumeration
     * is resolved again for each missing identifier to get its display name.
     */
    private void copyEnumerationListAttribute(IWorkItem sourceWorkItem,
            						          IAttribute sourceAttribute,
            					              IWorkItem targetWorkItem,
            					              IAttribute targetAttribute,
            					              IWorkItemCommon workItemCommon,
            					              IProgressMonitor monitor)
    		throws TeamRepositoryException {
    	List<Identifier<? extends ILiteral>> identifiers = (List<Identifier<? extends ILiteral>>) sourceWorkItem.getValue(sourceAttribute);
    	List<Identifier<? extends ILiteral>> identifiersToKeep = new ArrayList<Identifier<? extends ILiteral>>();
    	IEnumeration<? extends ILiteral> literals = workItemCommon.resolveEnumeration(targetAttribute, monitor);
    	for (Identifier<? extends ILiteral> identifier : identifiers) {
    		if (literals.findEnumerationLiteral(identifier, true) != null) {
                identifiersToKeep.add(identifier);
            } else {
				IEnumeration<? extends ILiteral> enumeration = workItemCommon.resolveEnumeration(sourceAttribute, monitor);
				ILiteral literal = enumeration.findEnumerationLiteral(identifier);
				String value;
				if (literal != null) {
					value = literal.getName();
				} else {
					value = identifier.getStringIdentifier();
				}
				fCopyProblems.add(new CopyProblem(NLS.bind(
						Messages.getString("CopyToProjectOperation.VALUE_NOTFOUND_FOR_ATTRIBUTE"), targetAttribute.getDisplayName(), value))); //$NON-NLS-1$
        	}
    	}
    	setValue(targetWorkItem, targetAttribute, identifiersToKeep);
    }

	/**
	 * Collections are copied through the collection overload of EMFHelper.copy and single values
	 * through the object overload, and the result is set through setValue.
	 */
	private void copyHelperAttribute(IWorkItem sourceWorkItem, IAttribute sourceAttribute
			, IWorkItem targetWorkItem, IAttribute targetAttribute) {
		Object value = sourceWorkItem.getValue(sourceAttribute);
		if (value instanceof Collection<?>) {
			value = EMFHelper.copy((Collection<?>) value);
		} else {
			value = EMFHelper.copy(value);
		}
		setValue(targetWorkItem, targetAttribute, value);
	}
	
	/**
	 * Sets the same value object taken from the source; nothing is copied or converted.
	 */
	private void copySimpleAttribute(IWorkItem sourceWorkItem, IAttribute sourceAttribute,
			IWorkItem targetWorkItem, IAttribute targetAttribute) {
		Object value = sourceWorkItem.getValue(sourceAttribute);
		setValue(targetWorkItem, targetAttribute, value);
	}
	
	/**
	 * All copy paths go through here. An attribute that the new item does not have yet is first
	 * added as a custom attribute, so the setValue call that follows has it to work on.
	 */
	private void setValue(IWorkItem targetWorkItem, IAttribute targetAttribute, Object value) {
		if (!targetWorkItem.hasAttribute(targetAttribute)) {
			targetWorkItem.addCustomAttribute(targetAttribute);
		}
		targetWorkItem.setValue(targetAttribute, value);
	}

	/**
	 * Walks every link end point of the source and copies its references into the target, or
	 * reports the whole end point as unsupported. Predecessor and successor links to items outside
	 * this run are reported and dropped, except on a committed move. In that case the link is
	 * removed from the source and still copied.
	 */
	private void copyReferences(IWorkItemCommon workItemCommon, IWorkItemReferences sources,
			IWorkItemReferences targets, IProgressMonitor monitor) throws TeamRepositoryException {
		for (IEndPointDescriptor endPoint : sources.getTypes()) {
			// Copies the end point unless this is a copy operation and the link type is either not
			// user-writable or has a single-valued opposite end. A move therefore copies every end
			// point.
			if (!(!fMove && (!WorkItemLinkTypes.isUserWritable(endPoint) || WorkItemLinkTypes.getOther(endPoint)
					.isSingleValued()))) { // in move operation, copy even
											// non-user-writable links

				boolean isScheduleDependency = "predecessor".equals(endPoint.getId()) //$NON-NLS-1$
						|| "successor".equals(endPoint.getId()); //$NON-NLS-1$
				for (IReference reference : sources.getReferences(endPoint)) {
					if (isScheduleDependency) {
						IReference otherRef = (reference.getLink().getTargetRef());
						if (otherRef.isItemReference()) {
							IItemHandle handle = (IItemHandle) reference.resolve();
							// Dependencies on items that are also part of this run are kept
							// without a problem, because those items are being copied too.
							if (!fWorkItemsToCopy.contains(handle.getItemId())) {
								IWorkItem sourceWorkItem = (IWorkItem) workItemCommon.getAuditableCommon()
										.resolveAuditable((IWorkItemHandle) handle, IWorkItem.SMALL_PROFILE, monitor);
								fCopyProblems.add(new CopyProblem(NLS.bind(Messages
										.getString("CopyToProjectOperation.DROPPING_SCHEDULE_DEPENDENCY"), sourceWorkItem//$NON-NLS-1$
										.getHTMLSummary().getPlainText())));
								// On a committed move, the link is removed from the source and
								// then copied to the target below. On a plain copy, or without
								// commit, the link is skipped.
								if (fMove && fCommitChanges) {
									sources.remove(reference);
								} else {
									continue;
								}
							}
						}
					}
					// Each surviving reference is added as an EMFHelper copy, not as the source's
					// own object.
					targets.add(endPoint, (IReference) EMFHelper.copy(reference));
				}
			} else {
				// One problem is recorded for each skipped end point type, not for each reference.
				fCopyProblems.add(new CopyProblem(NLS.bind(
						Messages.getString("CopyToProjectOperation.LINKTYPE_NOT_SUPPORTED"), endPoint.getDisplayName()))); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Subclass hook, called from execute only when fMoveAttachments is true.
	 */
	protected abstract void handleAttachments(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException;

	public boolean isMove() {
		return fMove;
	}

	public boolean isCommitChanges() {
		return fCommitChanges;
	}

	protected boolean isResolveSource() {
		return fResolveSource;
	}

	protected boolean hasToCopyAttachments() {
		return fCopyAttachments;
	}
	
	public IProjectAreaHandle getTargetArea() {
		return fTargetArea;
	}

	/**
	 * Subclasses register created copies here; getCopies returns them in the order they were
	 * added.
	 */
	protected void addCopy(IWorkItem copy) {
		fCopies.add(copy);
	}

	protected void addCopyProblem(CopyProblem problem) {
		fCopyProblems.add(problem);
	}

	/**
	 * Returns a list of the copy problems that occurred during the copy operation.
	 * 
	 * @return  a list of <code>CopyProblems</code>, never <code>null</code>.
	 */
	public List<CopyProblem> getCopyProblems() {
		// Returns a read-only view over the live list, so problems added later also appear in a
		// view returned earlier.
		return Collections.unmodifiableList(fCopyProblems);
	}

	/**
	 * Returns a list of the copied work items.
	 * 
	 * @return  a list of <code>IWorkItems</code>, never <code>null</code>.
	 */
	public List<IWorkItem> getCopies() {
		return Collections.unmodifiableList(fCopies);
	}

	/**
	 * Wraps one problem message; toString returns the same text as getSummary.
	 */
	public static class CopyProblem {
		
		private final String fSummary;

		public CopyProblem(String summary) {
			fSummary = summary;
		}

		public String getSummary() {
			return fSummary;
		}

		@Override
		public String toString() {
			return fSummary;
		}

	}

}
