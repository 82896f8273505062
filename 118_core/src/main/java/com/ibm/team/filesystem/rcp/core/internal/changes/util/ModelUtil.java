/*
 * Static helpers that the component sync model uses to compare workspace and baseline connections,
 * check in or accept change sets, and order or look up item handles by item id. A connection
 * reaching the connection-based helpers is either an IWorkspaceConnection or an
 * IBaselineConnection. Each of those helpers branches on which one it is, and the type-dispatching
 * ones throw IllegalArgumentException for anything else. The check-in and accept paths hand the
 * real work to operations from IOperationFactory and split the caller's progress monitor among the
 * steps. Console tracing of begin and end times is switched on only by the Eclipse debug flags
 * read when the class loads.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncCache;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IItemBaseReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ModelUtil {

    public final static String DATA_NOT_AVAILABLE = ""; //$NON-NLS-1$
    /**
     * Created once when the class loads, so it holds that moment's time and is the same instance
     * for every caller.
     */
    public final static Date DATE_NOT_AVAILABLE = new Date();
    // TRACES
    public static boolean TRACE_REFRESH = (Boolean.valueOf(Platform.getDebugOption("com.ibm.team.filesystem.rcp.core/trace.componentsyncmodel.refresh"))).booleanValue(); //$NON-NLS-1$
    /**
     * Each trace flag is read once, at class load, from the Eclipse debug options. A missing
     * option gives Boolean.valueOf(null), which is false. The fields are not final, so code can
     * switch tracing on or off at run time.
     */
    public static boolean TRACE_CONTEXTS = (Boolean.valueOf(Platform.getDebugOption("com.ibm.team.filesystem.rcp.core/trace.componentsyncmodel.contexts"))).booleanValue(); //$NON-NLS-1$
    public static boolean TRACE_ACTIVE_WORKSPACES = (Boolean.valueOf(Platform.getDebugOption("com.ibm.team.filesystem.rcp.core/trace.activeworkspaces"))).booleanValue(); //$NON-NLS-1$
    public static boolean TRACE_PORT_CACHE_UPDATE = (Boolean.valueOf(Platform.getDebugOption("com.ibm.team.filesystem.rcp.core/trace.portscachemanager.update"))).booleanValue(); //$NON-NLS-1$

    /**
     * Resolves a repository by passing the address and id straight to
     * RepositoryUtils.getTeamRepository with a flags argument of 0. Unlike
     * IRepositoryResolver.EXISTING_SHARED, it is not limited to repositories that are already
     * shared.
     */
    public static final IRepositoryResolver phantomRepositoryResolutionAllowed = new IRepositoryResolver() {

        public ITeamRepository getRepoFor(String repositoryAddress, UUID repositoryId) throws TeamRepositoryException {
            return RepositoryUtils.getTeamRepository(repositoryAddress, 0, repositoryId);
        }

    };

    /**
     * Returns a new list holding the input changes in their order, followed by the counterpart of
     * every change whose isType(8) is true. The input collection is left unchanged. For example,
     * [a, b] where only b passes gives [a, b, b's counterpart].
     */
    public static Collection addCounterParts(Collection localChanges) {
        Collection forCommit = new ArrayList(localChanges);
        for (Iterator iLocalChanges = localChanges.iterator(); iLocalChanges.hasNext();) {
            ILocalChange localChange = (ILocalChange) iLocalChanges.next();
            if (localChange.isType(8)) {
                forCommit.add(localChange.getCounterpart());
            }
        }
        return forCommit;
    }

    /**
     * Uses 70 of the 100 ticks: 30 to create the change set, 2 to request the check-in and 38 to
     * run it. The finally block completes the monitor even when creation or check-in throws.
     */
    public static IChangeSetHandle commitToNewActivityLocalChanges(IWorkspaceConnection teamPlace, IComponentHandle component,
            Collection localChanges, boolean setCurrent, CommitDilemmaHandler problemHandler, IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {
        try {
            monitor.beginTask(Messages.ModelUtil_5, 100);
            // Counterparts must be added before the array is built, or they would be left out of
            // the check-in.
            localChanges = addCounterParts(localChanges);
            ILocalChange[] toCommit = (ILocalChange[]) localChanges.toArray(new ILocalChange[localChanges.size()]);
            IChangeSetHandle changeSet = null;
            // The change set is created with an empty comment and before the emptiness check, so
            // an empty change set is still created and returned when there is nothing to check in.
            changeSet = teamPlace.createChangeSet(component, "", setCurrent, new SubProgressMonitor(monitor, 30)); //$NON-NLS-1$
            if (toCommit.length != 0) {
                // Only repositories that are already shared may be resolved during this check-in.
                ICheckinOperation ncio = IOperationFactory.instance.getCheckinOperation(problemHandler, IRepositoryResolver.EXISTING_SHARED);
                ncio.requestCheckin(toCommit, changeSet, null, new SubProgressMonitor(monitor, 2));
                ncio.run(new SubProgressMonitor(monitor, 38));
            }
            return changeSet;
        } finally {
            monitor.done();
        }
    }

    public static IChangeHistorySyncReport getHistorySyncReport(IWorkspaceConnection source, IWorkspaceConnection destination,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // Compares with flags 0 and excludes no components, so every component of the two
        // workspaces is included.
        return source.compareTo(destination, 0, Collections.EMPTY_LIST, monitor);
    }

    /**
     * 
     * @param teamPlaceTo
     * @param teamPlaceFrom
     * @param syncReport
     *            the sync report used for the accept
     * @param changeSetHandles
     *            the change sets to accept
     * @param problemHandler
     * @param monitor
     * @throws FileSystemException
     * @throws TeamRepositoryException
     */
    public static void accept(IWorkspaceConnection teamPlaceTo, IWorkspaceConnection teamPlaceFrom, IChangeHistorySyncReport syncReport,
            List changeSetHandles, WorkspaceUpdateDilemmaHandler problemHandler, IProgressMonitor monitor) throws FileSystemException,
            TeamRepositoryException {
        // The operation's run gets a child worth 50 of the 100 units. The caller's monitor is then
        // marked done directly.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.beginTask(Messages.ModelUtil_7, 100);
        IWorkspaceUpdateOperation acceptOp = IOperationFactory.instance.getWorkspaceUpdateOperation(problemHandler);
        // Only change sets are accepted here; the three other collections passed to the operation
        // are empty.
        acceptOp.accept(teamPlaceTo, teamPlaceFrom, syncReport, Collections.EMPTY_LIST, changeSetHandles, Collections.EMPTY_LIST);
        acceptOp.run(progress.newChild(50));
        monitor.done();
    }

    /**
     * Returns the elements of reference, in reference order, whose item id matches some element of
     * source. The returned handles are reference's own objects, not source's. Source elements with
     * no match in reference are dropped. For example, source [B, A] with reference [A, C, B] gives
     * [A, B].
     */
    public static List sort(List source, List reference) {
        if (source.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        // With a single element the reference is not consulted, so that element is returned even
        // if reference does not contain it.
        if (source.size() == 1) {
            return Collections.singletonList(source.get(0));
        }
        List result = new ArrayList(source.size());
        for (Iterator iReference = reference.iterator(); iReference.hasNext();) {
            IItemHandle element = (IItemHandle) iReference.next();
            if (containsSameItemId(source, element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Like sort, but it returns the source activities themselves, ordered by where their change
     * set handles appear in reference. An activity matching no reference handle is left out once
     * source has two or more elements.
     */
    public static List sortActivities(Collection source, List reference) {
        if (source.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        if (source.size() == 1) {
            return Collections.singletonList(source.iterator().next());
        }
        List result = new ArrayList(source.size());
        for (Iterator iReference = reference.iterator(); iReference.hasNext();) {
            IItemHandle element = (IItemHandle) iReference.next();
            IRemoteActivity other = getSameItemId(source, element);
            if (other != null) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * Linear scan by item id only; state ids are ignored.
     */
    public static boolean containsSameItemId(Collection list, IItemHandle handle) {
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            IItemHandle other = (IItemHandle) iter.next();
            if (handle.sameItemId(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first activity whose change set handle has the handle's item id, or null when
     * none matches.
     */
    private static IRemoteActivity getSameItemId(Collection collection, IItemHandle handle) {
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            IRemoteActivity other = (IRemoteActivity) iter.next();
            if (handle.sameItemId(other.getChangeSetHandle())) {
                return other;
            }
        }
        return null;
    }

    /**
     * A change is unresolved when the conflict report still lists pending changes for it. A null
     * report therefore always counts as resolved.
     */
    static boolean isUnresolved(ILogicalConflictReport conflictReport, IComponentHandle component, IChangeSummary changeSummary) {
        final Collection<ILogicalChange> pending = getConflictsWith(component, changeSummary, conflictReport);
        return !pending.isEmpty();
    }

    /**
     * @param report
     * @param changeSummary
     *            the change summary
     * @return the item conflict report relevant for this change summary, null if none
     */
    public static IItemConflictReport getItemConflictReport(IUpdateReport report, IChangeSummary changeSummary) {
        // The first conflict whose item id matches is returned, so later reports for the same item
        // are never seen.
        IVersionableHandle handle = changeSummary.item();
        Collection changes = report.conflicts();
        for (Iterator iter = changes.iterator(); iter.hasNext();) {
            IItemConflictReport itemReport = (IItemConflictReport) iter.next();
            if (itemReport.item().sameItemId(handle)) {
                return itemReport;
            }
        }
        return null;
    }

    public static boolean hasPotentialConflicts(IUpdateReport report, IComponentHandle component) {
        // True when the update report lists any conflict for the component.
        Collection problems = report.getConflictsForComponent(component);
        return !problems.isEmpty();
    }

    static Collection<ILogicalChange> getConflictsWith(IComponentHandle component, IChangeSummary appliedChange,
            ILogicalConflictReport conflictReport) {
        // A null conflict report is treated as having no pending changes rather than raising an
        // error.
        return conflictReport != null ? conflictReport.getPendingChanges(component, appliedChange) : Collections
                .<ILogicalChange> emptyList();
    }

    static Collection<ILogicalChange> getConflictFor(IComponentHandle component, IChangeSummary proposedChange,
            ILogicalConflictReport conflictReport) {
        // Looks up the report's change by the proposed change's item; a null report gives an empty
        // list.
        return conflictReport != null ? conflictReport.getChange(component, proposedChange.item()) : Collections
                .<ILogicalChange> emptyList();
    }

    /**
     * @param itemBaseReports
     *            IItemBaseReports
     * @return list of the reports' IVersionableHandles
     */
    static List getVersionableHandles(Collection itemBaseReports) {
        List handles = new ArrayList();
        for (Iterator iter = itemBaseReports.iterator(); iter.hasNext();) {
            IItemBaseReport itemReport = (IItemBaseReport) iter.next();
            handles.add(itemReport.item());

        }
        return handles;
    }

    /**
     * True if any summary's item has the same item id as the handle; state ids are not compared.
     */
    static boolean contains(List changeSummaries, IVersionableHandle handle) {
        for (Iterator iter = changeSummaries.iterator(); iter.hasNext();) {
            IChangeSummary changeSummary = (IChangeSummary) iter.next();
            if (changeSummary.item().sameItemId(handle)) {
                return true;
            }
        }
        return false;
    }

    public static IProgressMonitor monitorFor(IProgressMonitor monitor) {
        // Lets callers pass null and still call beginTask, worked and done without null checks.
        return (monitor == null) ? new NullProgressMonitor() : monitor;
    }

    public static String[] getPathHint(IChangeSummary changeSummary) {
        // For summaries whose change type 8 is set, the new path hint is returned instead of the
        // old one.
        if (!changeSummary.isChangeType(8)) {
            return changeSummary.getPathHint();
        }
        return changeSummary.getNewPathHint();
    }

    // APIs IItemHandle
    public static IItemHandle find(List itemHandles, IItemHandle item, boolean checkStateId) {
        // Null arguments are rejected outright rather than treated as "not found".
        if (itemHandles == null || item == null) {
            throw new IllegalArgumentException();
        }
        for (Iterator iter = itemHandles.iterator(); iter.hasNext();) {
            IItemHandle current = (IItemHandle) iter.next();
            if (current.sameItemId(item)) {
                // An id match with a different state does not stop the scan, because a later entry
                // with the same id may match the state as well. For example, with checkStateId
                // true, [X@s1, X@s2] searched for X@s2 returns the second entry.
                if (!checkStateId || current.sameStateId(item)) {
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * Returns every component of the connection except the target, which are the components to
     * leave out of a workspace compare. A baseline connection has only its one component, so the
     * result is either empty or that component.
     */
    static List excludedComponents(IConnection connection, IComponentHandle target) {
        List excludedComponents = new ArrayList();
        try {
            List components = null;
            if (connection instanceof IWorkspaceConnection) {
                components = ((IWorkspaceConnection) connection).getComponents();
            } else if (connection instanceof IBaselineConnection) {
                components = Collections.singletonList(((IBaselineConnection) connection).getComponent());
            } else {
                throw new IllegalArgumentException("Unsupported Type " + connection); //$NON-NLS-1$
            }
            for (Iterator iComponents = components.iterator(); iComponents.hasNext();) {
                IComponentHandle component = (IComponentHandle) iComponents.next();
                if (!component.sameItemId(target)) {
                    excludedComponents.add(component);
                }
            }
            return excludedComponents;
        } catch (TeamRepositoryException e) {
            StatusUtil.log(CompareToNode.class, e);
        }
        return excludedComponents;
    }

    /**
     * A workspace keeps a history per component, so the component is needed there. A baseline
     * connection has a single history, so the component argument is ignored for it.
     */
    public static IChangeHistory changeHistory(IConnection connection, IComponentHandle component) throws TeamRepositoryException {
        if (connection instanceof IWorkspaceConnection) {
            return ((IWorkspaceConnection) connection).changeHistory(component);
        } else if (connection instanceof IBaselineConnection) {
            return ((IBaselineConnection) connection).changeHistory();
        }
        throw new IllegalArgumentException("Unsupported type " + connection); //$NON-NLS-1$
    }

    /**
     * When tracing is on, the elapsed time is printed in the finally block, so failed compares are
     * timed too.
     */
    public static IChangeHistorySyncReport compareTo(IConnection connectionFrom, IConnection connectionTo, int flags,
            IComponentHandle target, IProgressMonitor monitor) throws TeamRepositoryException {
        long traceBegin = 0;
        if (TRACE_REFRESH) {
            traceBegin = logBegin("ModelUtil.compareTo"); //$NON-NLS-1$
        }
        try {
            // Two workspaces are compared on the server side. Given a target, every other
            // component is excluded, so the report covers the target alone; with no target, all
            // components are compared.
            if (connectionTo instanceof IWorkspaceConnection && connectionFrom instanceof IWorkspaceConnection) {
                List excludedComponents;
                if (target != null) {
                    excludedComponents = excludedComponents(connectionFrom, target);
                } else {
                    excludedComponents = Collections.EMPTY_LIST;
                }
                return ((IWorkspaceConnection) connectionFrom).compareTo((IWorkspaceConnection) connectionTo, flags, excludedComponents,
                        monitor);
            } else {
                // When at least one side is a baseline connection and no target was given, the
                // baseline's own component is used. The destination is checked first, so it wins
                // when both sides are baselines.
                if (target == null) {
                    // If one connection is an IBaselineConnection, use it to compute the component.
                    if (connectionTo instanceof IBaselineConnection) {
                        target = ((IBaselineConnection) connectionTo).getComponent();
                    } else if (connectionFrom instanceof IBaselineConnection) {
                        target = ((IBaselineConnection) connectionFrom).getComponent();
                    }
                }
                // Both histories are fetched for the same component and then compared. A
                // connection that is neither kind makes changeHistory throw
                // IllegalArgumentException.
                return changeHistory(connectionFrom, target).compareChangeHistories(changeHistory(connectionTo, target), monitor);
            }
        } finally {
            if (TRACE_REFRESH) {
                logEnd("ModelUtil.compareTo", traceBegin); //$NON-NLS-1$
            }
        }
    }

    /**
     * Calls getComponents, so a connection whose components cannot be found counts as having none.
     */
    public static boolean hasComponent(IConnection connection, IComponentHandle component) throws TeamRepositoryException {
        List components = getComponents(connection);
        for (Iterator iComponents = components.iterator(); iComponents.hasNext();) {
            IComponentHandle current = (IComponentHandle) iComponents.next();
            if (component.sameItemId(current)) {
                return true;
            }
        }
        return false;
    }


    public static List<IComponentHandle> getComponents(IConnection connection) throws TeamRepositoryException {
        try {
            if (connection instanceof IWorkspaceConnection) {
                return ((IWorkspaceConnection) connection).getComponents();
            } else if (connection instanceof IBaselineConnection) {
                return Collections.singletonList(((IBaselineConnection) connection).getComponent());
            }
        } catch (ItemNotFoundException e) {
            return Collections.emptyList();
        }
        throw new IllegalArgumentException("Unsupported type " + connection); //$NON-NLS-1$
    }

    /**
     * @param c1
     * @param c2
     * @return common {@link IComponentHandle} in the given connections
     * @throws TeamRepositoryException
     */
    public static List getCommonComponents(IConnection c1, IConnection c2) throws TeamRepositoryException {
        List components1 = getComponents(c1);
        List result = new ArrayList();
        for (Iterator iComponents1 = components1.iterator(); iComponents1.hasNext();) {
            IComponentHandle component = (IComponentHandle) iComponents1.next();
            // hasComponent re-reads c2's components for every component of c1. The result follows
            // c1's order.
            if (hasComponent(c2, component)) {
                result.add(component);
            }
        }
        return result;
    }

    /**
     * The change sets that are new after the basis of the given contexts.
     * 
     * @param contexts
     * @param includeActiveChangeSets
     * @param monitor
     * @return all ChangeSets modified after basis
     */
    public static Collection<IChangeSetHandle> newChangeSetsAfterBasis(Collection<IComponentSyncContext> contexts,
            boolean includeActiveChangeSets, IProgressMonitor monitor) {
        // Each context is given one progress tick, which is consumed only if the context gets as
        // far as the cache fetch.
        SubMonitor progress = SubMonitor.convert(monitor, contexts.size());
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();
        try {
            for (IComponentSyncContext context : contexts) {
                context.getComponentSyncModel();
                // The context's model must be a ComponentSyncModel, or this cast throws
                // ClassCastException. Its compare flags are passed to the cache so the fetched
                // report matches the model's settings.
                final int flags = ((ComponentSyncModel) context.getComponentSyncModel()).getCompareToFlags();
                IWorkspaceConnection source = context.getOutgoingTeamPlace();
                if (source == null) {
                    continue;
                }
                IWorkspaceConnection target = context.getIncomingTeamPlace();
                if (target == null) {
                    continue;
                }
                IComponent component = context.getComponent();
                // Active change sets are added before the type check, so contexts of every type
                // contribute them when requested.
                if (includeActiveChangeSets) {
                    result.addAll(source.activeChangeSets(component));
                }
                // Only contexts whose getType() is 2 go on to the report comparison.
                if (context.getType() != 2) {
                    continue;
                }
                IChangeHistorySyncReport oldReport = context.getChangeHistorySyncReport();
                // The fresh report comes from SyncCache for this source, target and flags pair. A
                // missing entry or report skips the context.
                SyncCache.SyncDataFlow data = SyncCache.get().fetch(source, target, flags, progress.newChild(1));
                IChangeHistorySyncReport newReport = (data != null) ? data.syncReport : null;
                if (newReport == null) {
                    continue;
                }
                // With no earlier report, every change set after the basis, incoming and outgoing,
                // is reported.
                if (oldReport == null) {
                    result.addAll(newReport.incomingChangeSetsAfterBasis(component));
                    result.addAll(newReport.outgoingChangeSetsAfterBasis(component));
                    continue;
                }
                // Otherwise only what ComponentBaselineUtil.diff returns for the new and old lists
                // is added, for incoming and then outgoing. The result is a List, so a change set
                // reported by several contexts can appear more than once.
                result.addAll(ComponentBaselineUtil.diff(newReport.incomingChangeSetsAfterBasis(component), oldReport
                        .incomingChangeSetsAfterBasis(component)));
                result.addAll(ComponentBaselineUtil.diff(newReport.outgoingChangeSetsAfterBasis(component), oldReport
                        .outgoingChangeSetsAfterBasis(component)));
            }
            return result;
        } catch (TeamRepositoryException e) {
            return Collections.emptyList();
        }
    }

    public static void log(String log) {
        System.out.println(log);
    }

    public static void log(String log, boolean showStackTrace) {
        // Prints the message with the current stack trace to standard output, which shows the
        // caller's location.
        new Throwable(log).printStackTrace(System.out);
    }

    /**
     * Returns the start time in milliseconds; pass it to logEnd with the same label to print the
     * elapsed time.
     */
    public static long logBegin(String log) {
        long begin = System.currentTimeMillis();
        System.out.println("BEGIN:\t" + log + " (" + new Date(begin) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return begin;
    }

    public static void logEnd(String log, long begin) {
        // For example, a begin value 2500 ms before now prints "2500 ms>>".
        long delay = System.currentTimeMillis() - begin;
        System.out.println("END:\t" + log + " (" + delay + " ms" + marker(delay) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Marks slow spans by duration: under 1 second gives nothing, under 10 seconds ">>", under 1
     * minute ">>>", under 5 minutes ">>>>", and anything longer ">>>>>". For example, 45000 ms
     * gives ">>>".
     */
    private static String marker(long delay) {
        if (delay < 1000) {
            return ""; //$NON-NLS-1$
        }
        if (delay < 10000) {
            return ">>"; //$NON-NLS-1$
        }
        if (delay < 60000) {
            return ">>>"; //$NON-NLS-1$
        }
        if (delay < 5 * 60000) {
            return ">>>>"; //$NON-NLS-1$
        }
        return ">>>>>"; //$NON-NLS-1$
    }
}
