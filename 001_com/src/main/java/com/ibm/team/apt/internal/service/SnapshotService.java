/*
 * Builds, stores, queries and deletes plan snapshots on the server. A snapshot is a PlanSnapshot
 * item tied to a plan. Baseline members record a process item, work items and iterations as they
 * stood, and point to estimate and size roll-ups. An optional PlanSnapshotType record names the
 * snapshot's kind. The create methods return unsaved working copies; save and saveSnapshot then
 * persist them inside an advisable operation bound to the process area that owns the plan, and
 * delete tears the pieces down in the same way. Every QueryIterator opened here is closed in a
 * finally block.
 */
package com.ibm.team.apt.internal.service;

import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.nucleus.IterationPlanRecord;
import com.ibm.team.apt.internal.common.plansnapshot.BaselineMember;
import com.ibm.team.apt.internal.common.plansnapshot.BaselineMemberHandle;
import com.ibm.team.apt.internal.common.plansnapshot.EstimateRollUp;
import com.ibm.team.apt.internal.common.plansnapshot.EstimateRollUpHandle;
import com.ibm.team.apt.internal.common.plansnapshot.IterationBaselineMember;
import com.ibm.team.apt.internal.common.plansnapshot.PlanSnapshot;
import com.ibm.team.apt.internal.common.plansnapshot.PlanSnapshotHandle;
import com.ibm.team.apt.internal.common.plansnapshot.PlanSnapshotType;
import com.ibm.team.apt.internal.common.plansnapshot.PlanSnapshotTypeHandle;
import com.ibm.team.apt.internal.common.plansnapshot.PlansnapshotFactory;
import com.ibm.team.apt.internal.common.plansnapshot.PlansnapshotPackage;
import com.ibm.team.apt.internal.common.plansnapshot.ProcessItemBaselineMember;
import com.ibm.team.apt.internal.common.plansnapshot.ProcessItemBaselineMemberHandle;
import com.ibm.team.apt.internal.common.plansnapshot.SizeRollUp;
import com.ibm.team.apt.internal.common.plansnapshot.WorkItemBaselineMember;
import com.ibm.team.apt.internal.common.plansnapshot.WorkItemBaselineMemberHandle;
import com.ibm.team.apt.internal.common.plansnapshot.query.BaseBaselineMemberQueryModel;
import com.ibm.team.apt.internal.common.plansnapshot.query.BasePlanSnapshotQueryModel;
import com.ibm.team.apt.internal.common.plansnapshot.query.BasePlanSnapshotTypeQueryModel;
import com.ibm.team.apt.internal.common.plansnapshot.query.BaseProcessItemBaselineMemberQueryModel;
import com.ibm.team.apt.internal.common.rcp.ISnapshotService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Collaborators such as the repository item service, the process server service and the auditable
 * server are looked up through getService on each use rather than held in fields, so the class
 * keeps no state of its own between calls.
 */
public class SnapshotService extends AbstractService implements ISnapshotService {

    /**
     * Returns an unsaved working copy; nothing is stored until saveSnapshot saves its estimate
     * roll-up and attaches the saved snapshot. saveSnapshot casts the roll-up back to
     * EstimateRollUp, so the handle passed here must be an EstimateRollUp object.
     */
    @Override
    public WorkItemBaselineMember createWorkItemBaselineMember(IWorkItemHandle workItemHandle, UUID stateId,
            Timestamp startDate, Timestamp endDate, int duration, EstimateRollUpHandle estimateRollUpHandle)
            throws TeamRepositoryException {
        // getWorkingCopy makes the new item editable so the setters below can fill it before any
        // save.
        WorkItemBaselineMember member = (WorkItemBaselineMember) PlansnapshotFactory.eINSTANCE
                .createWorkItemBaselineMember().getWorkingCopy();
        member.setState(stateId);
        member.setItem(workItemHandle);
        member.setScheduledStartDate(startDate);
        member.setScheduledEndDate(endDate);
        member.setEstimateRollUp(estimateRollUpHandle);
        // Each baseline member and roll-up built in this class gets the public context id.
        member.setContextId(IContext.PUBLIC);
        return member;
    }

    /**
     * Copies the given counts into a new unsaved SizeRollUp exactly as passed; nothing checks that
     * sizeCompleted stays within size or that the new, in-progress and resolved counts add up to
     * sizedCount.
     */
    @Override
    public SizeRollUp createSizeRollUp(long size, long sizedCount, long sizeCompleted, long projection, long newCount,
            long inProgressCount, long resolvedCount, String unit) throws TeamRepositoryException {
        SizeRollUp rollup = (SizeRollUp) PlansnapshotFactory.eINSTANCE.createSizeRollUp().getWorkingCopy();
        rollup.setSize(size);
        rollup.setSizedCount(sizedCount);
        rollup.setSizeCompleted(sizeCompleted);
        rollup.setProjection(projection);
        rollup.setNewCount(newCount);
        rollup.setInProgressCount(inProgressCount);
        rollup.setResolvedCount(resolvedCount);
        rollup.setUnit(unit);
        rollup.setContextId(IContext.PUBLIC);
        return rollup;
    }

    /**
     * Fills a new unsaved EstimateRollUp. The estimate parameter is stored through setWork and the
     * work parameter through setWorkCompleted, so code reading the roll-up back must use those
     * getters.
     */
    @Override
    public EstimateRollUp createEstimateRollUp(long estimate, long work, long projection, long newCount,
            long inprogressCount, long resolvedCount, long estimatedCount, Timestamp actualStart, Timestamp actualEnd)
            throws TeamRepositoryException {
        // The order of the setters does not matter; each writes a separate attribute of the
        // working copy.
        EstimateRollUp rollup = (EstimateRollUp) PlansnapshotFactory.eINSTANCE.createEstimateRollUp().getWorkingCopy();
        rollup.setWork(estimate);
        rollup.setEstimatedCount(estimatedCount);
        rollup.setInProgressCount(inprogressCount);
        rollup.setNewCount(newCount);
        rollup.setResolvedCount(resolvedCount);
        rollup.setWorkCompleted(work);
        rollup.setContextId(IContext.PUBLIC);
        rollup.setActualEndDate(actualEnd);
        rollup.setActualStartDate(actualStart);
        rollup.setProjection(projection);
        return rollup;
    }

    /**
     * Unlike the work item variant, takes both roll-ups as objects and stores both; saveSnapshot
     * later saves each one and replaces it with the saved copy before saving the member.
     */
    @Override
    public IterationBaselineMember createIterationBaselineMember(IIterationHandle iHandle, UUID stateId,
            Timestamp iterationStart, Timestamp iterationEnd, EstimateRollUp estimateRollUp, SizeRollUp sizeRollUp)
            throws TeamRepositoryException {
        // Like every factory method here, the result stays unsaved until saveSnapshot writes it
        // under a snapshot.
        IterationBaselineMember member = (IterationBaselineMember) PlansnapshotFactory.eINSTANCE
                .createIterationBaselineMember().getWorkingCopy();
        member.setState(stateId);
        member.setItem(iHandle);
        member.setScheduledStartDate(iterationStart);
        member.setScheduledEndDate(iterationEnd);
        member.setEstimateRollUp(estimateRollUp);
        member.setSizeRollUp(sizeRollUp);
        member.setContextId(IContext.PUBLIC);
        return member;
    }

    /**
     * Builds the single process item member of a snapshot, carrying the team capacity and both
     * roll-ups along with the scheduled start and end dates.
     */
    @Override
    public ProcessItemBaselineMember createProcessItemBaselineMember(IProcessItemHandle processItemHandle,
            UUID stateId, int teamCapacity, EstimateRollUp estimateRollUp, SizeRollUp sizeRollUp, Timestamp start,
            Timestamp end) throws TeamRepositoryException {
        // saveSnapshot requires this member and both of its roll-ups, because it saves them
        // without null checks.
        ProcessItemBaselineMember member = (ProcessItemBaselineMember) PlansnapshotFactory.eINSTANCE
                .createProcessItemBaselineMember().getWorkingCopy();
        member.setState(stateId);
        member.setItem(processItemHandle);
        member.setTeamCapacity(teamCapacity);
        member.setEstimateRollUp(estimateRollUp);
        member.setSizeRollUp(sizeRollUp);
        member.setContextId(IContext.PUBLIC);
        member.setScheduledStartDate(start);
        member.setScheduledEndDate(end);
        return member;
    }

    /**
     * Saves only the snapshot item and, optionally, its type record, leaving baseline members
     * alone. The plan and the process area that owns it are fetched first, because the advisable
     * operation must be bound to that area before it can run.
     */
    @Override
    public PlanSnapshot save(final PlanSnapshot snapshot, final PlanSnapshotType snapshotType,
            final PlanSnapshotType snapshotTypeToDelete) throws TeamRepositoryException {
        final IRepositoryItemService itemService = getRepositoryItemService();
        // Process advice matches on this action list, so snapshot saves appear to it as a create.
        String[] actions = { "create" };

        // Setup advisable operation
        IterationPlanRecord plan = (IterationPlanRecord) fetchItem(snapshot.getPlan(),
                IRepositoryItemService.COMPLETE);
        // The owner is fetched through the local helper and then again through the item service;
        // the second complete copy is the area handed to the operation and to the process lookup.
        IProcessArea teamMemberAreaHandle = (IProcessArea) fetchItem(plan.getOwner(), IRepositoryItemService.COMPLETE);
        IProcessArea teamMemberArea = (IProcessArea) itemService.fetchItem(teamMemberAreaHandle,
                IRepositoryItemService.COMPLETE);

        // The operation id saveSnapshot together with the create action lets process configuration
        // attach preconditions to snapshot saves; doRun executes only if the advice lets it
        // through.
        AbstractPlanService.AdvisableOperationWithResult<PlanSnapshot> operation = new AbstractPlanService.AdvisableOperationWithResult<PlanSnapshot>(
                teamMemberArea, "com.ibm.team.apt.server.saveSnapshot", actions) {
            @Override
            protected PlanSnapshot doRun(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                    throws TeamRepositoryException {
                try {
                    // Here the old type record is deleted before the snapshot is saved, whereas
                    // saveSnapshot deletes it only after the new records are stored.
                    if (snapshotTypeToDelete != null) {
                        // delete the old planSnapshotType
                        itemService.deleteItem(snapshotTypeToDelete);
                    }
                    // Save PlanSnapshot
                    PlanSnapshot saved = (PlanSnapshot) itemService.saveItem(snapshot);
                    if (snapshotType != null) {
                        // Update the PlanSnapshotType and save
                        snapshotType.setSnapshot(saved);
                        itemService.saveItem(snapshotType);
                    }
                    return saved;
                } catch (TeamRepositoryException exception) {
                    // Attaching the snapshot to the exception lets the caller tell which snapshot
                    // failed to save before the exception is thrown on.
                    exception.setData(snapshot);
                    throw exception;
                }
            }
        };

        // run the operation
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess process = processService.getServerProcess(teamMemberArea);
        // Runs the advice chain and then doRun, returning whatever doRun produced: the saved
        // PlanSnapshot.
        return AbstractPlanService.AdvisableOperationWithResult.adviseAndExecute(process, operation);
    }

    /**
     * Finds a snapshot with exactly this name within one plan, matching the plan by item id;
     * updateSnapshot uses it to refuse a rename onto a name already taken. The query has no
     * ordering, so when several snapshots match, which one comes back is not fixed.
     */
    private PlanSnapshotHandle searchSnapshots(String snapshotName, UUID planItemId) throws TeamRepositoryException {

        // setup query
        BasePlanSnapshotQueryModel.PlanSnapshotQueryModel psQueryModel = BasePlanSnapshotQueryModel.PlanSnapshotQueryModel.ROOT;
        // The arguments are positional: the string argument binds to snapshotName and the UUID
        // argument to planItemId, in the order they were created and listed in the argument array.
        IItemQuery query = IItemQuery.FACTORY.newInstance(psQueryModel);

        IPredicate namePredicate = psQueryModel.name()._eq(query.newStringArg());
        IPredicate planPredicate = psQueryModel.plan().itemId()._eq(query.newUUIDArg());

        query.filter(namePredicate._and(planPredicate));

        // Execute the query
        QueryIterator<PlanSnapshotHandle> snapshotsByNamePage = getAuditableServer()
                .getItemQueryIterator(query, new Object[] { snapshotName, planItemId }, null, null);

        try {
            // No match yields null, the signal updateSnapshot treats as "name is free".
            if (!snapshotsByNamePage.hasNext(null)) {
                return null;
            }
            return snapshotsByNamePage.next(null);
        } finally {
            snapshotsByNamePage.close();
        }
    }

    /**
     * Returns every snapshot of the plan, fetched in full with one fetch per handle; the list is
     * empty when the plan has no snapshots.
     */
    @Override
    public List<PlanSnapshot> fetchSnapshotsForPlan(IIterationPlanRecordHandle planHandle)
            throws TeamRepositoryException {
        // Matches on the plan reference itself, with the handle as the argument, unlike
        // searchSnapshots, which compares plan item ids.
        IItemQuery snapshotQuery = IItemQuery.FACTORY.newInstance(BasePlanSnapshotQueryModel.PlanSnapshotQueryModel.ROOT);
        IPredicate planPredicate = BasePlanSnapshotQueryModel.PlanSnapshotQueryModel.ROOT.plan()._eq(
                snapshotQuery.newItemHandleArg());
        snapshotQuery.filter(planPredicate);
        QueryIterator<PlanSnapshotHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                new Object[] { planHandle }, null, null);

        List<PlanSnapshot> result = new ArrayList<PlanSnapshot>();
        try {
            while (iter.hasNext(null)) {
                PlanSnapshot snapshot = (PlanSnapshot) fetchItem(iter.next(null), IRepositoryItemService.COMPLETE);
                result.add(snapshot);
            }
        } finally {
            iter.close();
        }
        return result;
    }

    /**
     * Each snapshot is expected to hold one process item member; the query stops at the first one
     * found and returns null when there is none, a case that both delete and saveSnapshot check
     * for.
     */
    @Override
    public ProcessItemBaselineMember fetchProcessItemInSnapshot(PlanSnapshotHandle snapshotHandle)
            throws TeamRepositoryException {
        ProcessItemBaselineMember processItemBaselineMember = null;

        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BaseProcessItemBaselineMemberQueryModel.ProcessItemBaselineMemberQueryModel.ROOT);
        IPredicate snapshotPredicate = BaseProcessItemBaselineMemberQueryModel.ProcessItemBaselineMemberQueryModel.ROOT
                .snapshot()._eq(snapshotQuery.newItemHandleArg());

        snapshotQuery.filter(snapshotPredicate);
        // A result limit of 1 keeps the server from reading further rows once the member is found.
        snapshotQuery.setResultLimit(1);

        QueryIterator<ProcessItemBaselineMemberHandle> iter = getAuditableServer()
                .getItemQueryIterator(snapshotQuery, new Object[] { snapshotHandle }, null, null);

        try {
            if (iter.hasNext(null)) {
                processItemBaselineMember = (ProcessItemBaselineMember) fetchItem(iter.next(null),
                        IRepositoryItemService.COMPLETE);
            }

        } finally {
            iter.close();
        }
        return processItemBaselineMember;
    }

    /**
     * Looks up the type record that points at this snapshot; the result is null when the snapshot
     * was saved without a type, as createPlanSnapshotType arranges for regular snapshots.
     */
    @Override
    public PlanSnapshotType fetchPlanSnapshotType(PlanSnapshotHandle snapshotHandle) throws TeamRepositoryException {
        PlanSnapshotType snapshotType = null;

        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT);
        IPredicate snapshotPredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.snapshot()._eq(
                snapshotQuery.newItemHandleArg());

        snapshotQuery.filter(snapshotPredicate);
        snapshotQuery.setResultLimit(1);

        QueryIterator<PlanSnapshotTypeHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                new Object[] { snapshotHandle }, null, null);

        try {
            if (iter.hasNext(null)) {
                PlanSnapshotTypeHandle typeHandle = (PlanSnapshotTypeHandle) fetchItem(iter.next(null),
                        IRepositoryItemService.COMPLETE);
                snapshotType = (PlanSnapshotType) fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
            }
        } finally {
            iter.close();
        }
        return snapshotType;
    }

    /**
     * Finds a type record of the given kind among the snapshots of one plan, following type, then
     * snapshot, then plan inside the query; with the result limit of 1 and no ordering, one of
     * several matches is returned, or null when none exists.
     */
    @Override
    public PlanSnapshotType fetchSnapshotTypeForId(String snapshotTypeId, IItemHandle planHandle)
            throws TeamRepositoryException {
        PlanSnapshotType snapshotType = null;

        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT);
        IPredicate planPredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.snapshot().plan()
                ._eq(snapshotQuery.newItemHandleArg());
        IPredicate typePredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.type()._eq(
                snapshotQuery.newStringArg());

        snapshotQuery.filter(planPredicate._and(typePredicate));
        snapshotQuery.setResultLimit(1);

        QueryIterator<PlanSnapshotTypeHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                new Object[] { planHandle, snapshotTypeId }, null, null);

        try {
            if (iter.hasNext(null)) {
                PlanSnapshotTypeHandle typeHandle = (PlanSnapshotTypeHandle) fetchItem(iter.next(null),
                        IRepositoryItemService.COMPLETE);
                snapshotType = (PlanSnapshotType) fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
            }
        } finally {
            iter.close();
        }
        return snapshotType;
    }

    /**
     * Returns the newest snapshot of the given kind for the plan: rows are sorted by the
     * snapshot's creation date in descending order and limited to one. The plan id arrives as a
     * string and is parsed with UUID.valueOf before the query runs.
     */
    @Override
    public PlanSnapshot fetchSnapshotOfType(String snapshotTypeId, String planItemId) throws TeamRepositoryException {
        PlanSnapshot snapshot = null;

        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT);
        IPredicate planPredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.snapshot().plan()
                .itemId()._eq(snapshotQuery.newUUIDArg());
        IPredicate typePredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.type()._eq(
                snapshotQuery.newStringArg());
        snapshotQuery.filter(planPredicate._and(typePredicate));
        snapshotQuery.orderByDsc(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.snapshot()
                .creationDate());
        snapshotQuery.setResultLimit(1);

        QueryIterator<PlanSnapshotTypeHandle> iter = getAuditableServer().getItemQueryIterator(
                snapshotQuery, new Object[] { UUID.valueOf(planItemId), snapshotTypeId }, null, null);

        try {
            if (iter.hasNext(null)) {
                PlanSnapshotTypeHandle typeHandle = (PlanSnapshotTypeHandle) fetchItem(iter.next(null),
                        IRepositoryItemService.COMPLETE);
                PlanSnapshotType snapshotType = (PlanSnapshotType) fetchItem(typeHandle,
                        IRepositoryItemService.COMPLETE);
                // The type record yields the snapshot handle, which is then fetched in full and
                // returned.
                snapshot = ((PlanSnapshot) fetchItem(snapshotType.getSnapshot(), IRepositoryItemService.COMPLETE));
            }
        } finally {
            iter.close();
        }
        return snapshot;
    }

    /**
     * Runs the same query without a plan filter and without a limit, so it gathers snapshots of
     * this kind across all plans, newest first; each row costs three fetches, and the array is
     * empty when none match.
     */
    public PlanSnapshot[] fetchSnapshotOfTypeInRepository(String snapshotTypeId) throws TeamRepositoryException {

        List<PlanSnapshot> snapshots = new ArrayList<PlanSnapshot>();
        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT);
        IPredicate typePredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.type()._eq(
                snapshotQuery.newStringArg());

        snapshotQuery.filter(typePredicate);
        snapshotQuery.orderByDsc(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.snapshot()
                .creationDate());

        QueryIterator<PlanSnapshotTypeHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                new Object[] { snapshotTypeId }, null, null);

        try {
            while (iter.hasNext(null)) {
                PlanSnapshotTypeHandle typeHandle = (PlanSnapshotTypeHandle) fetchItem(iter.next(null),
                        IRepositoryItemService.COMPLETE);
                PlanSnapshotType snapshotType = (PlanSnapshotType) fetchItem(typeHandle,
                        IRepositoryItemService.COMPLETE);
                PlanSnapshot snapshot = ((PlanSnapshot) fetchItem(snapshotType.getSnapshot(),
                        IRepositoryItemService.COMPLETE));
                snapshots.add(snapshot);
            }
        } finally {
            iter.close();
        }
        PlanSnapshot[] planSnapshots = new PlanSnapshot[snapshots.size()];
        return snapshots.toArray(planSnapshots);
    }

    /**
     * Answers true when at least one type record of this kind points at the snapshot's item id;
     * only existence is tested, so no item is fetched.
     */
    @Override
    public boolean isSnapshotOfType(PlanSnapshot snapshot, String snapshotTypeId) throws TeamRepositoryException {
        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT);
        IPredicate typePredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.type()._eq(
                snapshotQuery.newStringArg());
        IPredicate snapshotPredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.snapshot()
                .itemId()._eq(snapshotQuery.newUUIDArg());
        snapshotQuery.filter(typePredicate._and(snapshotPredicate));

        QueryIterator<PlanSnapshotTypeHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                new Object[] { snapshotTypeId, snapshot.getItemId() }, null, null);

        try {
            if (!iter.hasNext(null)) {
                return false;
            }
        } finally {
            // The finally block closes the iterator on the early false return as well as on the
            // true path.
            iter.close();
        }
        return true;
    }

    /**
     * Gathers baseline members across all snapshots whose item id equals the work item's, newest
     * snapshot first. The query runs on the general BaselineMember model and casts each fetched
     * result to WorkItemBaselineMember.
     */
    @Override
    public WorkItemBaselineMember[] fetchWorkItemBaselineMembersInRepository(IWorkItemHandle workItemHandle)
            throws TeamRepositoryException {
        List<WorkItemBaselineMember> workItemMembers = new ArrayList<WorkItemBaselineMember>();
        IItemQuery baselineMemberQuery = IItemQuery.FACTORY
                .newInstance(BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT);
        IPredicate workItemPredicate = BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT.item().itemId()
                ._eq(baselineMemberQuery.newUUIDArg());
        baselineMemberQuery.filter(workItemPredicate);
        baselineMemberQuery.orderByDsc(BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT.snapshot()
                .creationDate());

        QueryIterator<BaselineMemberHandle> iterBaselineMemberHandle = getAuditableServer().getItemQueryIterator(
                baselineMemberQuery, new Object[] { workItemHandle.getItemId() }, null, null);

        try {
            while (iterBaselineMemberHandle.hasNext(null)) {
                IItemHandle handle = iterBaselineMemberHandle.next(null);
                WorkItemBaselineMember workItemMember = (WorkItemBaselineMember) fetchItem(handle,
                        IRepositoryItemService.COMPLETE);
                workItemMembers.add(workItemMember);
            }

        } finally {
            iterBaselineMemberHandle.close();
        }
        WorkItemBaselineMember[] workItemMemberArray = new WorkItemBaselineMember[workItemMembers.size()];
        return workItemMembers.toArray(workItemMemberArray);
    }

    /**
     * Finds the member recording one work item inside one snapshot, matching the snapshot by
     * handle and the work item by item id; the snapshot object itself serves as the handle
     * argument. Returns null when the work item was not part of that snapshot.
     */
    public WorkItemBaselineMember fetchWorkItemInSnapshot(IWorkItemHandle workItemHandle, PlanSnapshot snapshot)
            throws TeamRepositoryException {

        IItemQuery baselineMemberQuery = IItemQuery.FACTORY
                .newInstance(BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT);
        IPredicate snapshotPredicate = BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT.snapshot()._eq(
                baselineMemberQuery.newItemHandleArg());
        IPredicate workItemPredicate = BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT.item().itemId()
                ._eq(baselineMemberQuery.newUUIDArg());
        baselineMemberQuery.filter(snapshotPredicate._and(workItemPredicate));

        QueryIterator<BaselineMemberHandle> iterBaselineMemberHandle = getAuditableServer().getItemQueryIterator(
                baselineMemberQuery, new Object[] { snapshot, workItemHandle.getItemId() }, null, null);

        try {
            if (!iterBaselineMemberHandle.hasNext(null)) {
                return null;
            }

            IItemHandle handle = iterBaselineMemberHandle.next(null);
            return (WorkItemBaselineMember) fetchItem(handle,
                    IRepositoryItemService.COMPLETE);
        } finally {
            iterBaselineMemberHandle.close();
        }
    }

    /**
     * Queries all baseline members of the snapshot and keeps only work item members by testing
     * each handle's runtime type, so iteration and process item members are skipped without being
     * fetched.
     */
    @Override
    public List<WorkItemBaselineMember> fetchWorkItemsInSnapshot(PlanSnapshotHandle snapshotHandle)
            throws TeamRepositoryException {
        List<WorkItemBaselineMember> workItemBaselineMembers = new ArrayList<WorkItemBaselineMember>();

        // setup query
        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT);
        IPredicate snapshotPredicate = BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT.snapshot()._eq(
                snapshotQuery.newItemHandleArg());
        snapshotQuery.filter(snapshotPredicate);

        QueryIterator<BaselineMemberHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                new Object[] { snapshotHandle }, null, null);

        try {
            while (iter.hasNext(null)) {
                IItemHandle handle = iter.next(null);
                // Members of other kinds are dropped here, before any fetch is made for them.
                if (handle instanceof WorkItemBaselineMemberHandle) {
                    workItemBaselineMembers.add((WorkItemBaselineMember) fetchItem(handle,
                            IRepositoryItemService.COMPLETE));
                }
            }
        } finally {
            iter.close();
        }
        return workItemBaselineMembers;
    }

    /**
     * Here the filtering by kind happens in the query itself, through _isTypeOf on the item type
     * registered for the IterationBaselineMember class name in the plansnapshot namespace.
     */
    @Override
    public List<IterationBaselineMember> fetchIterationsInSnapshot(PlanSnapshotHandle snapshotHandle)
            throws TeamRepositoryException {
        List<IterationBaselineMember> iterationBaselineMembers = new ArrayList<IterationBaselineMember>();

        IItemQuery snapshotQuery = IItemQuery.FACTORY
                .newInstance(BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT);
        IPredicate snapshotPredicate = BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT.snapshot()._eq(
                snapshotQuery.newItemHandleArg());
        IItemType type = IItemType.IRegistry.INSTANCE.getItemType(PlansnapshotPackage.eINSTANCE
                .getIterationBaselineMember().getName(), "com.ibm.team.apt.plansnapshot");
        IPredicate typePredicate = BaseBaselineMemberQueryModel.BaselineMemberQueryModel.ROOT._isTypeOf(type);
        snapshotQuery.filter(snapshotPredicate._and(typePredicate));

        QueryIterator<BaselineMemberHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                new Object[] { snapshotHandle }, null, null);

        try {
            while (iter.hasNext(null)) {
                iterationBaselineMembers.add((IterationBaselineMember) fetchItem(iter.next(null),
                        IRepositoryItemService.COMPLETE));
            }
        } finally {
            iter.close();
        }
        return iterationBaselineMembers;
    }

    /**
     * Shared fetch used throughout this class: it looks up the repository item service on each
     * call and fetches with the given properties; callers here pass COMPLETE and cast the result
     * to the type they expect.
     */
    protected IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException {
        return ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(itemHandle, properties);
    }

    /**
     * Wraps a single complete fetch of the snapshot in runInTransaction, so it executes within a
     * repository transaction.
     */
    @Override
    public PlanSnapshot fetchSnapshot(final PlanSnapshotHandle handle) throws TeamRepositoryException {
        return (PlanSnapshot) runInTransaction(true, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                return (PlanSnapshot) fetchItem(handle, IRepositoryItemService.COMPLETE);
            }
        });
    }

    /**
     * Deletes a snapshot together with its roll-ups, members and type record. When the handle no
     * longer exists, nothing happens, so a repeated delete has no effect. The work runs as an
     * advisable operation with id deleteSnapshot against the process area that owns the plan.
     */
    @Override
    public void delete(final PlanSnapshotHandle snapshotHandle) throws TeamRepositoryException {
        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        if (itemService.itemExists(snapshotHandle)) {
            IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);

            // The snapshot is read here only to reach its plan and the plan's owner, which the
            // operation and the process lookup need.
            PlanSnapshot snapshot = (PlanSnapshot) itemService.fetchItem(snapshotHandle,
                    IRepositoryItemService.COMPLETE);
            IterationPlanRecord plan = (IterationPlanRecord) fetchItem(snapshot.getPlan(),
                    IRepositoryItemService.COMPLETE);
            IProcessArea teamMemberArea = (IProcessArea) fetchItem(plan.getOwner(), IRepositoryItemService.COMPLETE);
            // The constructor gets null for the actions; getActions below supplies the delete
            // action that process advice matches on.
            AdvisableOperation operation = new AdvisableOperation("com.ibm.team.apt.server.deleteSnapshot",
                    null, teamMemberArea) {

                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                        throws TeamRepositoryException {
                    // Each member's roll-ups are removed before the member itself, because
                    // deleteRollUps must fetch the member to find them.
                    ProcessItemBaselineMember pih = fetchProcessItemInSnapshot(snapshotHandle);
                    if (pih != null) {
                        deleteRollUps(pih);
                        itemService.deleteItem(pih);
                    }
                    List<WorkItemBaselineMember> wbms = fetchWorkItemsInSnapshot(snapshotHandle);
                    if (wbms != null) {
                        for (WorkItemBaselineMember wbm : wbms) {
                            deleteRollUps(wbm);
                            itemService.deleteItem(wbm);
                        }
                    }

                    List<IterationBaselineMember> ibms = fetchIterationsInSnapshot(snapshotHandle);
                    if (wbms != null) {
                        for (IterationBaselineMember ibm : ibms) {
                            deleteRollUps(ibm);
                            itemService.deleteItem(ibm);
                        }
                    }

                    // The type record and then the snapshot go last, after the members that point
                    // at the snapshot are gone.
                    PlanSnapshotType type = fetchPlanSnapshotType(snapshotHandle);
                    if (type != null) {
                        itemService.deleteItem(type);
                    }

                    itemService.deleteItem(snapshotHandle);

                    return null;
                }

                public String[] getActions() {
                    String[] actions = { "delete" };
                    return actions;
                }

                // Fetches the member in full to read its roll-up references and deletes each one
                // that is set; a null handle is ignored.
                private void deleteRollUps(BaselineMemberHandle handle) throws TeamRepositoryException {
                    if (handle != null) {
                        BaselineMember bm = (BaselineMember) itemService.fetchItem(handle,
                                IRepositoryItemService.COMPLETE);
                        if (bm.getEstimateRollUp() != null) {
                            itemService.deleteItem(bm.getEstimateRollUp());
                        }

                        if (bm.getSizeRollUp() != null) {
                            itemService.deleteItem(bm.getSizeRollUp());
                        }
                    }
                }

            };

            // Advice for the process area runs first; run executes only if that advice allows it.
            IServerProcess process = processService.getServerProcess(teamMemberArea);
            process.adviseAndExecute(operation);
        }
    }

    /**
     * Applies a rename, a new comment, or both to a working copy and saves it; when neither flag
     * is set, an unchanged copy is still saved. A rename is refused with a TeamRepositoryException
     * if any snapshot of the same plan already has that name, and the check runs before anything
     * is changed.
     */
    public void updateSnapshot(PlanSnapshot snapshot, String name, String comment, boolean isNameChanged,
            boolean isCommentChanged) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Edits go to a working copy, so the snapshot object passed in keeps its old values.
        PlanSnapshot snapshotWorkingCopy = (PlanSnapshot) snapshot.getWorkingCopy();
        if (isNameChanged) {
            PlanSnapshotHandle duplicateSnapshot = searchSnapshots(name, snapshot.getPlan().getItemId());
            // The handle of the conflicting snapshot is bound into the localized message.
            if (duplicateSnapshot != null)
                throw new TeamRepositoryException(NLS.bind(
                        Messages.getServerString("SnapshotService.SNAPSHOT_WITH_SAME_NAME_ALREADY_EXISTS"), //$NON-NLS-1$
                        duplicateSnapshot, new Object[0]));
            snapshotWorkingCopy.setName(name);
        }
        if (isCommentChanged) {
            snapshotWorkingCopy.setComment(comment);
        }
        itemService.saveItem(snapshotWorkingCopy);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    /**
     * Every item query in this class runs through the iterator this server provides.
     */
    protected IAuditableServer getAuditableServer() {
        return (IAuditableServer) getService(IAuditableServer.class);
    }

    /**
     * Returns an unsaved, empty snapshot working copy; unlike the other factory methods, it sets
     * no context id.
     */
    @Override
    public PlanSnapshot createPlanSnapshot() throws TeamRepositoryException {
        return (PlanSnapshot) PlansnapshotFactory.eINSTANCE.createPlanSnapshot().getWorkingCopy();
    }

    /**
     * Returns null when the type is missing, equals the regular type id, or the plan handle is
     * null, so regular snapshots carry no type record. Otherwise it reuses the plan's existing
     * record of that kind as a working copy, or creates a new public one, and sets the type string
     * either way. For example, when asked for a kind the plan already has, it returns a copy of
     * that record, which saveSnapshot then points at the new snapshot.
     */
    @Override
    public PlanSnapshotType createPlanSnapshotType(String type, IItemHandle planHandle) throws TeamRepositoryException {
        PlanSnapshotType snapshotType = null;
        if ((null != type) && !("com.ibm.team.apt.plansnapshot.regular".equals(type)) && planHandle != null) {
            IItemQuery snapshotQuery = IItemQuery.FACTORY
                    .newInstance(BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT);
            IPredicate planPredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.snapshot()
                    .plan()._eq(snapshotQuery.newItemHandleArg());
            IPredicate typePredicate = BasePlanSnapshotTypeQueryModel.PlanSnapshotTypeQueryModel.ROOT.type()._eq(
                    snapshotQuery.newStringArg());
            snapshotQuery.filter((planPredicate)._and(typePredicate));
            snapshotQuery.setResultLimit(1);

            QueryIterator<PlanSnapshotTypeHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery,
                    new Object[] { planHandle, type }, null, null);

            try {
                // An existing record is turned into a working copy so the caller can change its
                // snapshot reference and save it again.
                if (iter.hasNext(null)) {
                    PlanSnapshotTypeHandle typeHandle = (PlanSnapshotTypeHandle) fetchItem(iter.next(null),
                            IRepositoryItemService.COMPLETE);
                    snapshotType = (PlanSnapshotType) fetchItem(typeHandle, IRepositoryItemService.COMPLETE)
                            .getWorkingCopy();
                } else {
                    snapshotType = (PlanSnapshotType) PlansnapshotFactory.eINSTANCE.createPlanSnapshotType()
                            .getWorkingCopy();
                    snapshotType.setContextId(IContext.PUBLIC);
                }
            } finally {
                iter.close();
            }
            // Set on both paths; for a reused record it writes back the same value.
            snapshotType.setType(type);
        }
        return snapshotType;

    }

    /**
     * Persists a full snapshot inside one advisable saveSnapshot operation: the snapshot item, its
     * process item member, its work item and iteration members with their roll-ups, and optionally
     * a type record. For a snapshot already stored, its previous members are deleted first and
     * replaced by the members passed in.
     */
    @Override
    public PlanSnapshot saveSnapshot(final PlanSnapshot snapshot, final ProcessItemBaselineMember processItem,
            final List<WorkItemBaselineMember> workItems, final List<IterationBaselineMember> iterations,
            final PlanSnapshotType type, final PlanSnapshotType typeToDelete) throws TeamRepositoryException {
        final IRepositoryItemService itemService = getRepositoryItemService();
        String[] actions = { "create" };

        // Setup advisable operation
        IterationPlanRecord plan = (IterationPlanRecord) fetchItem(snapshot.getPlan(),
                IRepositoryItemService.COMPLETE);
        IProcessArea teamMemberAreaHandle = (IProcessArea) fetchItem(plan.getOwner(), IRepositoryItemService.COMPLETE);
        IProcessArea teamMemberArea = (IProcessArea) itemService.fetchItem(teamMemberAreaHandle,
                IRepositoryItemService.COMPLETE);

        AbstractPlanService.AdvisableOperationWithResult<PlanSnapshot> operation = new AbstractPlanService.AdvisableOperationWithResult<PlanSnapshot>(
                teamMemberArea, "com.ibm.team.apt.server.saveSnapshot", actions) {
            @Override
            protected PlanSnapshot doRun(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                    throws TeamRepositoryException {
                try {

                    // delete old collections for existing snapshots except the
                    // planSnapshotType
                    if (!snapshot.isNewItem()) {
                        // The old iteration, work item and process item members are collected
                        // first and then deleted in one pass, so the lists passed in fully replace
                        // them; the snapshot object serves as the handle for the lookups.
                        List<IItemHandle> cleanItems = new ArrayList<IItemHandle>();
                        cleanItems.addAll(fetchIterationsInSnapshot(snapshot));
                        cleanItems.addAll(fetchWorkItemsInSnapshot(snapshot));
                        IItemHandle processItem = fetchProcessItemInSnapshot(snapshot);
                        if (processItem != null)
                            cleanItems.add(processItem);
                        for (IItemHandle handle : cleanItems) {
                            itemService.deleteItem(handle);
                        }
                    }

                    // Save PlanSnapshot
                    PlanSnapshot saved = (PlanSnapshot) itemService.saveItem(snapshot);

                    // Update the collections and save all
                    if (workItems != null) {
                        for (WorkItemBaselineMember member : workItems) {

                            // Each roll-up is saved before its member, so the member can point at
                            // the stored roll-up returned by saveItem.
                            EstimateRollUp savedEstimateRollUp = (EstimateRollUp) itemService
                                    .saveItem((EstimateRollUp) member.getEstimateRollUp());
                            member.setEstimateRollUp(savedEstimateRollUp);
                            // Members point at the saved snapshot returned above rather than at
                            // the working copy.
                            member.setSnapshot(saved);

                            itemService.saveItem(member);
                        }
                    }

                    // Iteration members carry both an estimate and a size roll-up, each saved and
                    // swapped in before the member is saved.
                    if (iterations != null) {
                        for (IterationBaselineMember member : iterations) {

                            EstimateRollUp savedEstimateRollUp = (EstimateRollUp) itemService
                                    .saveItem((EstimateRollUp) member.getEstimateRollUp());
                            member.setEstimateRollUp(savedEstimateRollUp);

                            SizeRollUp savedSizeRollUp = (SizeRollUp) itemService
                                    .saveItem((SizeRollUp) member.getSizeRollUp());
                            member.setSizeRollUp(savedSizeRollUp);

                            member.setSnapshot(saved);

                            itemService.saveItem(member);
                        }
                    }

                    // Unlike the two lists, processItem is used without a null check, so callers
                    // pass one every time, along with both of its roll-ups.
                    EstimateRollUp savedEstimateRollUp = (EstimateRollUp) itemService
                            .saveItem((EstimateRollUp) processItem.getEstimateRollUp());
                    processItem.setEstimateRollUp(savedEstimateRollUp);

                    SizeRollUp savedSizeRollUp = (SizeRollUp) itemService
                            .saveItem((SizeRollUp) processItem.getSizeRollUp());
                    processItem.setSizeRollUp(savedSizeRollUp);

                    processItem.setSnapshot(saved);

                    itemService.saveItem(processItem);

                    // The type record is pointed at the saved snapshot and stored only after all
                    // members are in place.
                    if (type != null) {
                        // Update the PlanSnapshotType and save
                        type.setSnapshot(saved);
                        itemService.saveItem(type);
                    }

                    // The old type record is deleted only after the new one is stored, the reverse
                    // of the order in save.
                    if (typeToDelete != null) {
                        // delete the old planSnapshotType
                        itemService.deleteItem(typeToDelete);
                    }
                    return saved;
                } catch (TeamRepositoryException exception) {
                    // Attaching the snapshot to the exception lets the caller tell which snapshot
                    // failed before the exception is thrown on.
                    exception.setData(snapshot);
                    throw exception;
                }
            }
        };

        // run the operation
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess process = processService.getServerProcess(teamMemberArea);
        return AbstractPlanService.AdvisableOperationWithResult.adviseAndExecute(process, operation);
    }

    /**
     * Counts the snapshot's work items that the current user cannot see. A data query over work
     * items counts distinct ids among the members' item ids, a count that covers only the work
     * items the query can read, and that count is subtracted from the member count. For example,
     * 10 members of which 7 are counted gives 3.
     */
    @Override
    public int getWorkItemsNotAccessibleCount(PlanSnapshotHandle snapshotHandle) throws TeamRepositoryException {

        //query for getting count of visible work items
        BaseWorkItemQueryModel.WorkItemQueryModel workItemModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
        IDataQuery dataQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(workItemModel);
        
        //get work items in the snapshot using server api
        final List<WorkItemBaselineMember> workItemBaselineMemberList = fetchWorkItemsInSnapshot(snapshotHandle);
        // The iterator is shared with the value source below and is consumed as the query reads
        // ids, so the predicate serves a single query run.
        final Iterator<WorkItemBaselineMember> workItemIterator = workItemBaselineMemberList.iterator();

        // _inLargeList pulls ids one at a time from this source instead of needing them all placed
        // in the query up front.
        IPredicate predicate = workItemModel.itemId()._inLargeList(new IInListValueSource<UUID>() {

            @Override
            public UUID next() throws TeamRepositoryException {
                IItemHandle workItemHandle = workItemIterator.next().getItem();
                return workItemHandle.getItemId();
            }

            public boolean hasNext() throws TeamRepositoryException {
               return workItemIterator.hasNext();
            }
        });

        dataQuery.filter(predicate);
        // Selects one value: the number of distinct work item ids among the readable matches.
        dataQuery.select(dataQuery.countDistinct(workItemModel.id()));

        IAuditableCommon auditableCommon  = ((IWorkItemServer)getService(IWorkItemServer.class)).getAuditableCommon();
        // The query yields a single row holding the count, so a page size of 1 is enough.
        IDataQueryPage dataQueryPage = auditableCommon.queryData(dataQuery, new Object[0], 1, null);
        // The member count includes every work item member, visible or not.
        int workItemsInSnapshotCount =  workItemBaselineMemberList.size();
        int accessibleWorkItemsInSnapshotCount = dataQueryPage.getRow(0).getInt(0);
        // Whatever the member list holds beyond what the query could read is reported as not
        // accessible.
        int notAccessibleWorkItemsInSnapshotCount = workItemsInSnapshotCount - accessibleWorkItemsInSnapshotCount;

        return notAccessibleWorkItemsInSnapshotCount;
    }
}
