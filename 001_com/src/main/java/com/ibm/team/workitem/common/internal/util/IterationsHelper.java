package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.ProcessConfigurationManager;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Functionality on a team area, process area and project area for resolving the
 * development lines
 */
public class IterationsHelper {
	private static final class DeliverableInverseComparator implements Comparator<IDeliverable> {
		@Override
		public int compare(IDeliverable o1, IDeliverable o2) {
			int seq1 = ((Deliverable) o1).getSequenceValue();
			int seq2 = ((Deliverable) o2).getSequenceValue();
			// The subtraction sorts by descending sequence value. Both arguments must be
			// Deliverable instances, or the cast throws ClassCastException.
			return seq2 - seq1;
		}
	}

	public static final String ITERATION_NAME_PROPERTY = ProcessCommon.getPropertyName(IIteration.class, "name"); //$NON-NLS-1$
	public static final String ITERATION_START_DATE_PROPERTY = ProcessCommon.getPropertyName(IIteration.class, "startDate"); //$NON-NLS-1$
	public static final String ITERATION_END_DATE_PROPERTY = ProcessCommon.getPropertyName(IIteration.class, "endDate"); //$NON-NLS-1$

	public static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$
	/**
	 * This matches a single "/" that has no "/" directly before or after it, which means a
	 * separator and not half of an escaped "//".
	 */
	public static final String PATH_SEPARATOR_REGEX = "(?<!"+PATH_SEPARATOR+")"+PATH_SEPARATOR+"(?!"+PATH_SEPARATOR+")"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String PATH_SEPARATOR_ESCAPED = PATH_SEPARATOR+PATH_SEPARATOR;
	
	public static IIterationHandle findCurrentMilestone(IAuditableCommon auditableCommon, IDevelopmentLineHandle developmentLine, IProgressMonitor monitor) throws TeamRepositoryException {		
		List<IIteration> currentIterations = auditableCommon.findCurrentIterations(developmentLine, monitor);
		
		// The iterator starts at the end, so the last current iteration that has a deliverable
		// wins. It returns null if none has one.
		ListIterator<IIteration> iter = currentIterations.listIterator(currentIterations.size());
	    while (iter.hasPrevious()) {
			IIteration aboutEnd = iter.previous();
			if (aboutEnd.hasDeliverable())
		    	return (IIterationHandle) aboutEnd.getItemHandle();
		}
	    return null;
	}

	/**
	 * Finds iterations that the roles that are currently assigned have access
	 * to.
	 * @deprecated replaced by {@link #findProjectAreaIterations(IAuditableCommon, IProjectAreaHandle, ItemProfile, boolean, boolean, IProgressMonitor)}
	 * and will search all development lines in the project area pulling only those which have IIterations with associated deliverables.
	 */
	@Deprecated
	public static List<IIteration> findIterations(IAuditableCommon auditableCommon, IProjectAreaHandle projectAreaHandle, ItemProfile<IIteration> profile, boolean includeArchived, IProgressMonitor monitor) throws TeamRepositoryException {
		return findProjectAreaIterations(auditableCommon, projectAreaHandle, profile, includeArchived, true, monitor);
	}
	
	/**
	 * Finds all iterations that the roles that are currently assigned have access
	 * to.
	 * @deprecated replaced by {@link #findProjectAreaIterations(IAuditableCommon, IProjectAreaHandle, ItemProfile, boolean, boolean, IProgressMonitor)}
	 */
	@Deprecated
	public static List<IIteration> findAllIterations(IAuditableCommon auditableCommon, IProjectAreaHandle projectAreaHandle, ItemProfile<IIteration> profile, boolean includeArchived, IProgressMonitor monitor) throws TeamRepositoryException {
		return findProjectAreaIterations(auditableCommon, projectAreaHandle, profile, includeArchived, false, monitor);
	}

	/**
	 * Retrieves iterations for a project area.
	 * @param auditableCommon
	 * @param projectAreaHandle the project area from which the iterations are to be queried
	 * @param profile
	 * @param includeArchived whether archived iterations are to be returned
	 * @param requireDeliverable exclude iterations which do not have associated deliverables
	 * @param monitor
	 * @return the {@link List} of {@link IIteration}s from the project area
	 * @throws TeamRepositoryException
	 */
	public static List<IIteration> findProjectAreaIterations(IAuditableCommon auditableCommon, IProjectAreaHandle projectAreaHandle, ItemProfile<IIteration> profile, boolean includeArchived, boolean requireDeliverable, IProgressMonitor monitor) throws TeamRepositoryException {
		return findProjectAreaIterationsWithCurrentInfo(auditableCommon, projectAreaHandle, profile, includeArchived, requireDeliverable, null, monitor);
	}
	
	/**
	 * Collects the ids of the current iterations of all development lines in the
	 * project area.
	 * @param auditableCommon
	 * @param projectAreaHandle the project area whose development lines are queried
	 * @param monitor
	 * @return the set of UUID values of the current iterations
	 * @throws TeamRepositoryException
	 */
	public static Set<String> findCurrentIterationIds(IAuditableCommon auditableCommon, IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Set<String> currentIterations = new HashSet<String>();
		// find all development lines in the process area
		IProjectArea projectArea = (IProjectArea) auditableCommon.resolveAuditable(projectAreaHandle, ItemProfile.createProfile(IProjectArea.ITEM_TYPE, new String[] {ProcessCommon.getPropertyName(IProjectArea.class, "developmentLines")}), progress.newChild(30)); //$NON-NLS-1$
		// This is a permission-aware resolve, so lines the caller cannot read may be left out. The
		// ids returned come only from accessible lines.
		List<IDevelopmentLine> developmentLines= auditableCommon.resolveAuditablesPermissionAware(
				Arrays.asList(projectArea.getDevelopmentLines()),
				ItemProfile.DEVELOPMENT_LINE_DEFAULT,
				progress.newChild(70));
		
		for (IDevelopmentLine line: developmentLines) {
			IIterationHandle handle = line.getCurrentIteration();
			if (handle != null) {
				currentIterations.add(handle.getItemId().getUuidValue());
			}
		}
		return currentIterations;
	}
	
	
	/**
	 * Retrieves iterations for a project area.
	 * @param auditableCommon
	 * @param projectAreaHandle the project area from which the iterations are to be queried
	 * @param profile
	 * @param includeArchived whether archived iterations are to be returned
	 * @param requireDeliverable exclude iterations which do not have associated deliverables
	 * @param currentIterations if not <code>null</code>, receives the ids of the current iterations of the development lines
	 * @param monitor
	 * @return the {@link List} of {@link IIteration}s from the project area
	 * @throws TeamRepositoryException
	 */
	public static List<IIteration> findProjectAreaIterationsWithCurrentInfo(IAuditableCommon auditableCommon, IProjectAreaHandle projectAreaHandle, ItemProfile<IIteration> profile, boolean includeArchived, boolean requireDeliverable, Set<String> currentIterations, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		List<IIteration> iterations = new ArrayList<IIteration>();
		// find all development lines in the process area
		IProjectArea projectArea = (IProjectArea) auditableCommon.resolveAuditable(projectAreaHandle, ItemProfile.createProfile(IProjectArea.ITEM_TYPE, new String[] {ProcessCommon.getPropertyName(IProjectArea.class, "developmentLines")}), progress.newChild(20)); //$NON-NLS-1$
		List<IDevelopmentLine> developmentLines= auditableCommon.resolveAuditablesPermissionAware(
				Arrays.asList(projectArea.getDevelopmentLines()),
				ItemProfile.DEVELOPMENT_LINE_DEFAULT,
				progress.newChild(20));
		
		// The remaining 60 ticks are split evenly, one child per development line.
		SubMonitor	loopProgress = progress.newChild(60).setWorkRemaining(developmentLines.size());
		for (IDevelopmentLine line: developmentLines) {
			// The caller's set is filled as a side effect, and only when the caller passes a
			// non-null set.
			if (currentIterations != null) {
				IIterationHandle handle = line.getCurrentIteration();
				if (handle != null) {
					currentIterations.add(handle.getItemId().getUuidValue());
				}
			}
			iterations.addAll(findIterations(auditableCommon, line.getIterations(), profile, includeArchived, requireDeliverable, loopProgress.newChild(1)));
		}
		
		return iterations;
	}
	
	
	/**
	 * Finds iterations with deliverables for a given development line that the roles
	 * that are currently assigned have access to.
	 * @deprecated replaced by {@link #findTimelineIterations(IAuditableCommon, IDevelopmentLineHandle, ItemProfile, boolean, boolean, IProgressMonitor)}
	 */
	@Deprecated
	public static List<IIteration> findIterations(IAuditableCommon auditableCommon, IDevelopmentLineHandle developmentLine, ItemProfile<IIteration> profile, boolean includeArchived, IProgressMonitor monitor) throws TeamRepositoryException {
		return findTimelineIterations(auditableCommon, developmentLine, profile, includeArchived, true, monitor);
	}

	/**
	 * Finds iterations from the given development line.
	 * @param auditableCommon
	 * @param developmentLine
	 * @param profile
	 * @param includeArchived whether archived iterations are to be returned
	 * @param requireDeliverable exclude iterations which do not have associated deliverables
	 * @param monitor
	 * @return the list of iterations
	 * @throws TeamRepositoryException
	 */
	public static List<IIteration> findTimelineIterations(IAuditableCommon auditableCommon, IDevelopmentLineHandle developmentLine, ItemProfile<IIteration> profile, boolean includeArchived, boolean requireDeliverable, IProgressMonitor monitor) throws TeamRepositoryException {
		IDevelopmentLine line = (IDevelopmentLine) auditableCommon.resolveAuditable(developmentLine, ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor);
		return findIterations(auditableCommon, line.getIterations(), profile, includeArchived, requireDeliverable, monitor);
	}
	
	/**
	 * Finds iterations associated with the development line handles.
	 * Use of this method is discouraged, callers are advised to use instead {@link #findTimelineIterations(IAuditableCommon, IDevelopmentLineHandle, ItemProfile, boolean, boolean, IProgressMonitor)}.
	 * @param developmentLines - non-null list of {@link IDevelopmentLine}s for fetching iterations
	 * @return the list of iterations of all given development lines
	 * @throws TeamRepositoryException
	 */
	public static List<IIteration> findIterationsForTimelines(IAuditableCommon auditableCommon, List<IDevelopmentLine> developmentLines, ItemProfile<IIteration> profile, boolean includeArchived, boolean requireDeliverable, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IIteration> iterations = new ArrayList<IIteration>();
		// Unlike the other finders, this resolve is not permission-aware.
		List<IDevelopmentLine> resolvedDevelopmentLines= auditableCommon.resolveAuditables(
				developmentLines,
				ItemProfile.DEVELOPMENT_LINE_DEFAULT,
				monitor);
		for (Iterator<IDevelopmentLine> iterator = resolvedDevelopmentLines
				.iterator(); iterator.hasNext();) {
			IDevelopmentLine line = iterator.next();
			// Every line gets the same monitor, with no subdivision of work.
			iterations.addAll(findIterations(auditableCommon, line.getIterations(), profile, includeArchived, requireDeliverable, monitor));
		}
		return iterations;
	}
	
	/**
	 * Gets the given iterations together with their descendant iterations
	 * @param auditableCommon
	 * @param parents the parent iterations
	 * @param monitor
	 * @return the list of the parent and descendant iterations
	 * @throws TeamRepositoryException
	 * @deprecated replaced by {@link #findChildIterations(IAuditableCommon, IIterationHandle[], ItemProfile, boolean, boolean, IProgressMonitor)}
	 */
	@Deprecated
	public static List<IIteration> findAllIterations(IAuditableCommon auditableCommon, IIterationHandle[] parents, ItemProfile<IIteration> profile, boolean includeArchived, IProgressMonitor monitor) throws TeamRepositoryException {
		return findChildIterations(auditableCommon, parents, profile, includeArchived, true, monitor);
	}
	
	/**
	 * Gets the current/default timelines of the given work item
	 * 
	 * @param auditableCommon
	 * @param workItem
	 * @param projectAreaHandle - used if work item is null or the category is not found otherwise default project timeline is not resolved
	 * @param monitor
	 * @return the list of current timelines
	 * @throws TeamRepositoryException
	 */
	public static List<IDevelopmentLine> getCurrentTimelines(IAuditableCommon auditableCommon, IWorkItem workItem, IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		
		List<IDevelopmentLine> resolvedTimelines = new ArrayList<IDevelopmentLine>();
		
		if(workItem != null) {
	        // process configuration specific timelines
	        ICategoryHandle categoryHandle = workItem.getCategory();
			if(categoryHandle != null){
				
				// The category's associated team areas and its default team area decide which
				// timelines belong to the work item.
				ICategory category = (ICategory) auditableCommon.resolveAuditable(categoryHandle, ICategory.FULL_PROFILE, monitor);
				
				// work item for the given project area?
				IProjectArea projectArea = (IProjectArea) auditableCommon.resolveAuditable(workItem.getProjectArea(),  ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);
				ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();
				List<ITeamAreaHandle> teamAreas = category.getAssociatedTeamAreas();
				List<IDevelopmentLineHandle> timelineHandles = new ArrayList<IDevelopmentLineHandle>();
				for(ITeamAreaHandle team: teamAreas){
					IDevelopmentLineHandle timelineHandle = teamAreaHierarchy.getDevelopmentLine(team);
					if(timelineHandle != null)
						timelineHandles.add(timelineHandle);
				}
				
				// add all collected timelines
				if(!timelineHandles.isEmpty()) {
					resolvedTimelines.addAll(auditableCommon.resolveAuditablesPermissionAware(timelineHandles, ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor));
				}
				
				// default team area defined?
				if(category.getDefaultTeamArea() == null){
					// get default team area of project area
					IDevelopmentLine defaulProjectTimetLine = auditableCommon.findDefaultDevelopmentLine(projectAreaHandle, monitor);
					if(defaulProjectTimetLine != null) {
						resolvedTimelines.add(defaulProjectTimetLine);
					}
				}
			}
		}
		
		// project area timeline => fallback
		if(resolvedTimelines.isEmpty()) {
			IDevelopmentLine defaulProjectTimetLine = auditableCommon.findDefaultDevelopmentLine(projectAreaHandle, monitor);
			if(defaulProjectTimetLine != null) {
				resolvedTimelines.add(defaulProjectTimetLine);
			}
		}
		
		return resolvedTimelines;
	}

	/**
	 * Finds the paths of all iterations that are considered backlog iterations
	 * for the given {@link IProjectAreaHandle}.
	 * 
	 * @param projectAreaHandle
	 *            {@link IProjectAreaHandle} for which to get the backlog
	 *            iteration paths
	 * @param auditableCommon
	 *            {@link IAuditableCommon} to use to resolve the
	 *            {@link IProjectArea} and {@link IDevelopmentLine}s
	 * @param monitor
	 * @return The set of iteration paths
	 * @throws TeamRepositoryException
	 */
	public static Set<String> getProjectAreaBacklogIterationPaths(IProjectAreaHandle projectAreaHandle, IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		ProcessConfigurationManager processConfigurationManager = new ProcessConfigurationManager(auditableCommon);
		return processConfigurationManager.getProjectAreaBacklogIterationPaths(projectAreaHandle, monitor);
	}
	
	public static List<IIteration> findChildIterations(IAuditableCommon auditableCommon, IIterationHandle[] parents, ItemProfile<IIteration> profile, boolean includeArchived, boolean requireDeliverable, IProgressMonitor monitor) throws TeamRepositoryException {
		return findIterations(auditableCommon, parents, profile, includeArchived, requireDeliverable, monitor);
	}
	
	/**
	 * Resolves the given iterations and all their descendants, then drops the
	 * archived ones (unless included) and those without deliverable (if required).
	 */
	private static List<IIteration> findIterations(IAuditableCommon auditableCommon, IIterationHandle[] parents, ItemProfile<IIteration> profile, boolean includeArchived, boolean requireDeliverable, IProgressMonitor monitor) throws TeamRepositoryException {
		// The children, hasDeliverable and archived properties are added to the profile if
		// missing, because the traversal and filter below read them. Without them, the getters
		// would fail on a partial item.
		String childrenProperty = ProcessCommon.getPropertyName(IIteration.class, "children"); //$NON-NLS-1$
		if (!profile.contains(childrenProperty)) {
			profile = profile.createExtension(Collections.singleton(childrenProperty));
		}
		String hasDeliverableProperty = ProcessCommon.getPropertyName(IIteration.class, "hasDeliverable"); //$NON-NLS-1$
		if (!profile.contains(hasDeliverableProperty)) {
			profile = profile.createExtension(Collections.singleton(hasDeliverableProperty));
		}
		String isArchivedProperty = ProcessCommon.getPropertyName(IIteration.class, "archived"); //$NON-NLS-1$
		if (!profile.contains(isArchivedProperty)) {
			profile = profile.createExtension(Collections.singleton(isArchivedProperty));
		}
		List<IIteration> all = new ArrayList<IIteration>();
		// This is a breadth-first walk. Each pass resolves one whole level of handles in a single
		// call, then queues their children. It ends when a level has no children.
		List<IIterationHandle> found = new ArrayList<IIterationHandle>(Arrays.asList(parents));
		while (!found.isEmpty()) {
			// Items the caller cannot read are dropped, so their subtrees are never visited.
			List<IIteration> list = auditableCommon.resolveAuditablesPermissionAware(found, profile, monitor);
			all.addAll(list);
			found.clear();
			for (IIteration iteration : list) {
				found.addAll(Arrays.asList(iteration.getChildren()));
			}
		}
		// Filtering happens after the full walk, so the children of an archived iteration, or of
		// one with no deliverable, are still visited and judged on their own.
		Iterator<IIteration> iter = all.iterator();
		while (iter.hasNext()) {
			IIteration iteration = iter.next();
			if ((iteration.isArchived() && !includeArchived) || (!iteration.hasDeliverable() && requireDeliverable)) {
				iter.remove();
			}
		}
		return all;
	}
	
	/**
	 * Gets the deliverables whose iteration is the given iteration, sorted by
	 * descending sequence value.
	 * 
	 * @param projectAreaHandle
	 * @param targetIterationUUID
	 * @param workItemCommon
	 * @param monitor
	 * @return the list of deliverables or <code>null</code> if no iteration
	 *         id is given.
	 * @throws TeamRepositoryException
	 */
	public static List<IDeliverable> findDeliverablesForIteration(IProjectAreaHandle projectAreaHandle, UUID targetIterationUUID, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		// A null id returns null instead of an empty list, so callers must tell these two cases
		// apart.
		if (targetIterationUUID == null)
			return null;
		List<IDeliverable> deliverables = workItemCommon.findDeliverablesByProjectArea(projectAreaHandle, true, IDeliverable.FULL_PROFILE, monitor);
		// Sorting first makes the matches come out in descending sequence order.
		Collections.sort(deliverables, new DeliverableInverseComparator());
		List<IDeliverable> matches = new ArrayList<IDeliverable>();
		for (Iterator<IDeliverable> iterator = deliverables.iterator(); iterator.hasNext();) {
			IDeliverable deliverable = (IDeliverable) iterator.next();
			IIterationHandle deliverableIteration = deliverable.getIteration();
			if (deliverableIteration != null && deliverableIteration.getItemId().equals(targetIterationUUID)) {
				matches.add(deliverable);
			}
		}
		return matches;
	}

	/**
	 * @deprecated Set the default backlog iteration through project configuration
	 *             administration.
	 * <p>
	 * Sets the default team area.
	 * 
	 * @param teamAreaHandle
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	@Deprecated
	public static void setDefaultTeamArea(IAuditableCommon auditableCommon, ITeamAreaHandle teamAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
		workItemCommon.setDefaultTeamArea(teamAreaHandle, monitor);
	}
	
	/**
	 * Gets the iteration that corresponds to the given path from the project
	 * area of the given process area. The path must begin with the "/"
	 * character, followed by the id of the development line and the ids of the
	 * iterations, each separated by "/". A path that names only the development
	 * line does not return an iteration.
	 * <p>
	 * The ids must match case-sensitively. To enable case-insensitive matching,
	 * use {@link #resolveIterationFromPath(IProcessAreaHandle, String, IAuditableCommon, boolean, IProgressMonitor)}.
	 * 
	 * @param processAreaHandle
	 *            the process area whose project area defines the iteration
	 * @param iterationPath
	 *            the path that must begin with a development line id
	 *            followed by child iteration ids separated by "/".
	 * @param auditableCommon
	 *            for resolving the items
	 * @param monitor
	 *            for being able to cancel long running operations
	 * @return the iteration that corresponds to the given path, or
	 *         <code>null</code> if none corresponds to the given path.
	 * @throws TeamRepositoryException
	 */
	public static IIteration resolveIterationFromPath(IProcessAreaHandle processAreaHandle, String iterationPath, IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		return resolveIterationFromPath(processAreaHandle, iterationPath, auditableCommon, true, monitor);
	}
	
	/**
	 * Gets the iteration that corresponds to the given path from the project
	 * area of the given process area. The path must begin with the "/"
	 * character, followed by the id of the development line and the ids of the
	 * iterations, each separated by "/". A path that names only the development
	 * line does not return an iteration.
	 * <p>
	 * Depending on the value of <code>caseSensitive</code>, the ids in the
	 * path must match exactly or ignoring case.
	 * 
	 * @param processAreaHandle
	 *            the process area whose project area defines the iteration
	 * @param iterationPath
	 *            the path that must begin with a development line id
	 *            followed by child iteration ids separated by "/".
	 * @param auditableCommon
	 *            for resolving the items
	 * @param caseSensitive
	 *            whether the ids must match the path case sensitively
	 * @param monitor
	 *            for being able to cancel long running operations
	 * @return the iteration that corresponds to the given path, or
	 *         <code>null</code> if none corresponds to the given path.
	 * @throws TeamRepositoryException
	 */
	public static IIteration resolveIterationFromPath(IProcessAreaHandle processAreaHandle, String iterationPath, IAuditableCommon auditableCommon, boolean caseSensitive, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 4);
		IProcessArea processArea = (IProcessArea) auditableCommon.resolveAuditable(processAreaHandle, ItemProfile.PROCESS_AREA_DEFAULT, progress.newChild(1));
		IProjectArea projectArea = (IProjectArea) auditableCommon.resolveAuditable(processArea.getProjectArea(), ItemProfile.PROJECT_AREA_DEFAULT, progress.newChild(1));
		
		IterationPath path = new IterationPath(iterationPath);
		
		// An invalid path returns null before any development line is resolved.
		if (!path.isValid())
			return null;
		
		String timeLineId = path.getTimelineId();
		IDevelopmentLineHandle[] lines = projectArea.getDevelopmentLines();
		IDevelopmentLine line = null;
		// The first two ticks have been used. The rest are one per line checked, plus one spare.
		progress.setWorkRemaining(1+lines.length);
		for (IDevelopmentLineHandle lineHandle : lines) 
		{
			IDevelopmentLine candidate = (IDevelopmentLine) auditableCommon.resolveAuditable(lineHandle, ItemProfile.DEVELOPMENT_LINE_DEFAULT, progress.newChild(1));
			// An exact match is tried first. In case-insensitive mode both sides are lower-cased
			// with Locale.ROOT, so the result does not depend on the default locale.
			if (candidate.getId().equals(timeLineId) || (!caseSensitive && candidate.getId().toLowerCase(Locale.ROOT).equals(timeLineId.toLowerCase(Locale.ROOT)))) {
				line = candidate;
				break;				
			}
		}
		
		if (line == null)
			return null;

		IIteration result = null;
		IIterationHandle[] iterations = line.getIterations();
		List<String> iterationIds = path.getIterationIds();
		// Each path segment resolves the iterations at the current level in one call. That call is
		// charged iterations.length ticks.
		progress.setWorkRemaining(iterationIds.size() * iterations.length);
		for (Iterator<String> iterator = iterationIds.iterator(); iterator.hasNext();) {
			String iterationId = iterator.next();
			IIteration current = null;
			List<IIteration> items = auditableCommon.resolveAuditablesPermissionAware(Arrays.asList(iterations), ItemProfile.ITERATION_DEFAULT, progress.newChild(iterations.length));
			for (IIteration candidate : items) 
			{
				if (iterationId.equals(candidate.getId()) || (!caseSensitive && candidate.getId().toLowerCase(Locale.ROOT).equals(iterationId.toLowerCase(Locale.ROOT)))) {
					current = candidate;
					break;			
				}
			}
			// Only the last segment sets the result. Any missing segment returns null straight
			// away, and earlier segments narrow the search to the children of the match.
			if (current != null && !iterator.hasNext()) {
				result = current;
			}
			else if (current == null) {
				return null;
			}
			else {
				iterations = current.getChildren();
			}
		}
		// done() is called here only on success. The early returns above leave the monitor as it
		// is.
		if (monitor != null)
			monitor.done();
			
		return result;
	}
	
	public static IIterationHandle[] findIterationsForDeliverables(IProjectAreaHandle projectArea, List<IDeliverableHandle> deliverableHandles, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		IAuditableCommon auditableCommon = workItemCommon.getAuditableCommon();
		ItemProfile<IDeliverable> deliverableProfile = ItemProfile.createProfile(IDeliverable.ITEM_TYPE, new String[]{IDeliverable.ITERATION_PROPERTY});
		List<IIterationHandle> iterations = new ArrayList<IIterationHandle>();
		List<IDeliverable> deliverables = auditableCommon.resolveAuditables(deliverableHandles, deliverableProfile, monitor);
		for (IDeliverable deliverable : deliverables) {
			IIterationHandle iteration = deliverable.getIteration();
			if (iteration != null) {
				iterations.add(iteration);
			}
		}
		
		Set<UUID> iterationsWithDeliverable = getIterationsWithDeliverable(projectArea, workItemCommon, monitor);
		
		// A copy is iterated because addChildIterationsWithNoDeliverable appends to the iterations
		// list.
		for (IIterationHandle iterationH : iterations.toArray(new IIterationHandle[iterations.size()])) {
			IIteration iteration = (IIteration) auditableCommon.resolveAuditable(iterationH, ItemProfile.ITERATION_DEFAULT, null);
			// A new visited set is used for each root, so a descendant reachable from two roots
			// can be added twice.
			addChildIterationsWithNoDeliverable(iteration, iterations, iterationsWithDeliverable, new HashSet<UUID>(), workItemCommon);
		}
		return iterations.toArray(new IIterationHandle[iterations.size()]);
	}

	private static Set<UUID> getIterationsWithDeliverable(IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		Set<UUID> iterationsWithDeliverable = new HashSet<UUID>();
		
		ItemProfile<IDeliverable> deliverableProfile = ItemProfile.createProfile(IDeliverable.ITEM_TYPE, new String[]{IDeliverable.ITERATION_PROPERTY});
		List<IDeliverable> allProjectDeliverables = workItemCommon.findDeliverablesByProjectArea(projectArea, true, deliverableProfile, monitor);
		for (IDeliverable deliverable : allProjectDeliverables) {
			if (deliverable.getIteration() != null) {
				iterationsWithDeliverable.add(deliverable.getIteration().getItemId());
			}
		}
		return iterationsWithDeliverable;
	}

	private static void addChildIterationsWithNoDeliverable(IIteration iteration, List<IIterationHandle> childrenWithNoDeliverables, Set<UUID> iterationsWithDeliverable, Set<UUID> visitedIterations, IWorkItemCommon workItemCommon) throws TeamRepositoryException {
		visitedIterations.add(iteration.getItemId());
		IAuditableCommon auditableCommon = workItemCommon.getAuditableCommon();
		for (IIterationHandle childIterationH : iteration.getChildren()) {
			// Descent stops at any child that owns a deliverable, so only descendants up to that
			// boundary are collected.
			if (!iterationsWithDeliverable.contains(childIterationH.getItemId())) {
				childrenWithNoDeliverables.add(childIterationH);
				// The visited set stops repeated recursion if the same iteration is reached again
				// through the hierarchy.
				if (!visitedIterations.contains(childIterationH.getItemId())) {
					IIteration childIteration = (IIteration) auditableCommon.resolveAuditable(childIterationH, ItemProfile.ITERATION_DEFAULT, null);
					addChildIterationsWithNoDeliverable(childIteration, childrenWithNoDeliverables, iterationsWithDeliverable, visitedIterations, workItemCommon);
				}
			}
		}
	}
	
	/**
	 * Gets the deliverable of the given iteration or, if there is none, the
	 * deliverable of the nearest ancestor iteration.
	 * 
	 * @param projectAreaHandle
	 * @param targetIteration
	 * @param workItemCommon
	 * @param monitor
	 * @return the deliverable or <code>null</code> if there is no
	 *         deliverable available.
	 * @throws TeamRepositoryException
	 */
	public static IDeliverable resolveDeliverableFromIteration(IProjectAreaHandle projectAreaHandle, IIterationHandle targetIteration, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		if (targetIteration == null)
			return null;
		
		List<IDeliverable> deliverables = workItemCommon.findDeliverablesByProjectArea(projectAreaHandle, true, IDeliverable.FULL_PROFILE, monitor);
		
		// Deliverables are sorted by descending sequence value, so when several share an
		// iteration, the one with the highest sequence wins both here and in the ancestor search.
		Collections.sort(deliverables, new DeliverableInverseComparator());
		UUID targetIterationUUID = targetIteration.getItemId();
		for (IDeliverable deliverable : deliverables) {
			IIterationHandle deliverableIteration = deliverable.getIteration();
			if (deliverableIteration != null && deliverableIteration.getItemId().equals(targetIterationUUID))
				return deliverable;
		}
		
		IIteration resolvedIteration = (IIteration) workItemCommon.getAuditableCommon().resolveAuditable(targetIteration, ItemProfile.ITERATION_DEFAULT, null);
		// The map holds the target and all its ancestors, so the walk below looks parents up
		// without resolving them again.
		Map<UUID, IIteration> iterationMap = getAncestorMapForIteration(workItemCommon, projectAreaHandle, resolvedIteration, ItemProfile.ITERATION_DEFAULT);
		IDeliverable bestMatch = null;
		int bestMatchLevel = Integer.MAX_VALUE;
		for (IDeliverable deliverable : deliverables) {
			IIterationHandle deliverableIterationHandle = deliverable.getIteration();
			if (deliverableIterationHandle != null) {
				int level = 0;
				IIteration iteration = resolvedIteration;
				IIterationHandle parentIteration = iteration.getParent();
				// The search is bounded by bestMatchLevel, so each deliverable is only checked
				// against ancestors closer than the best match found so far. A deliverable on the
				// direct parent (level 0) returns at once.
				while (parentIteration != null && level < bestMatchLevel) {
					iteration = iterationMap.get(parentIteration.getItemId());
					if (iteration.getItemId().equals(deliverableIterationHandle.getItemId())) {
						if (level == 0)
							return deliverable;
						
						// A tie at the same level keeps the earlier deliverable, which is the one
						// with the higher sequence.
						bestMatchLevel = level;
						bestMatch = deliverable;
						break;
					}
					parentIteration = iteration.getParent();
					++level;
				}
			}
		}
		return bestMatch;
	}

	private static Map<UUID, IIteration> getAncestorMapForIteration(IWorkItemCommon workItemCommon, IProjectAreaHandle projectAreaHandle,
			IIteration targetIteration, ItemProfile<IIteration> profile) throws TeamRepositoryException {
		Map<UUID, IIteration> iterationMap = new HashMap<UUID, IIteration>();
		IIteration iteration = targetIteration;
		iterationMap.put(iteration.getItemId(), iteration);
		while (iteration.getParent() != null) {
			iteration = (IIteration) workItemCommon.getAuditableCommon().resolveAuditable(iteration.getParent(), ItemProfile.ITERATION_DEFAULT, null);
			iterationMap.put(iteration.getItemId(), iteration);
		}
		return iterationMap;
	}
	
	
    /**
     * Returns the path for the given iteration.
     * The path is created by {@link IterationPath#toIterationPathString(String, List)}. The path can be used 
     * as unique identifier for a iteration in the repository and can be restored by the method {@link #resolveIterationFromPath(IProcessAreaHandle, String, IAuditableCommon, IProgressMonitor)}.
     *
     * @param iterationHandle {@link IIterationHandle} for which to get the path
     * @param auditableCommon {@link IAuditableCommon} to use to resolve the {@link IIteration}s  
     * @param monitor
     * @return The path for a iteration 
     * @throws TeamRepositoryException if access is denied
     * 
     * @see #resolveIterationFromPath(IProcessAreaHandle, String, IAuditableCommon, IProgressMonitor)
     */
	public static String createIterationPath(IIterationHandle iterationHandle, IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {  	   
		List<String> iterationIds= new ArrayList<String>();
		// No total is given, so each newChild(1) takes a share of the remaining work.
		SubMonitor progress = SubMonitor.convert(monitor);
		IIteration iteration = null;
    	while (iterationHandle != null) {
			iteration= (IIteration) auditableCommon.resolveAuditable(iterationHandle, ItemProfile.ITERATION_DEFAULT, progress.newChild(1));
			// The path is built by walking up from the leaf and inserting at the front, so the
			// top-level iteration comes first.
			iterationIds.add(0, iteration.getId());
			iterationHandle= iteration.getParent();
		}
    	// This fails if the handle was null from the start, because then no iteration was
    	// resolved.
    	Assert.isNotNull(iteration);
    	
    	// The timeline comes from the top-level iteration reached last, which belongs to the same
    	// development line as the leaf.
    	IDevelopmentLine timeline=(IDevelopmentLine) auditableCommon.resolveAuditable(iteration.getDevelopmentLine(),ItemProfile.DEVELOPMENT_LINE_DEFAULT, progress.newChild(1));
    	return IterationPath.toIterationPathString(timeline.getId(), iterationIds);
    }

/**
 * Wrapper around a path pointing to a {@link IIteration}. The path is created
 * by {@link IterationPath#toIterationPathString(String, List)}. 
 *
 * @see IterationsHelper#resolveIterationFromPath(IProcessAreaHandle, String, IAuditableCommon, IProgressMonitor)
 */
public static class IterationPath {
    private boolean fIsValid;
    private String fTimelineId;
    private List<String> fIterationIds;
			
    public IterationPath(String path) {
    	List<String> ids= toIds(path);
    	// At least two ids are required, the timeline id and one iteration id. A path such as
    	// "/line" that names only the timeline is therefore invalid.
    	this.fIsValid= ids.size() > 1;
    
		if(this.fIsValid) {
			Iterator<String> iterator = ids.iterator();
			this.fTimelineId= iterator.next();
			this.fIterationIds= new ArrayList<String>(ids.size() - 1);
			while (iterator.hasNext()) {
				fIterationIds.add(iterator.next());
			}
		} else {
			// Both fields stay null for an invalid path, so the getters and isRootIteration must
			// only be used after isValid() returns true.
			this.fTimelineId= null;
			this.fIterationIds= null;
		}
    }
	
   /**
    * Checks whether the path is valid
    * 
    * @return Returns <code>true</code> iff the path is valid.
    */
    public boolean isValid() {
    	return fIsValid;
    }
	
   /**
    * Gets the timeline identifier
    * 
    * @return Returns the timeline identifier 
    */
    public String getTimelineId() {
    	return fTimelineId;
    }
	
   /**
    * Gets the list of identifiers of the iterations. The first item in the list is
    * the name of the ancestor iteration, the last one the name of the leaf iteration. 
    * 
    * @return Returns the list of iteration names relative to the timeline. 
    */
    public List<String> getIterationIds() {
    	return fIterationIds;
    }
	
   /**
    * Checks if leaf iteration is the top-level iteration of the timeline
    * 
    * @return Returns <code>true</code> iff the leaf iteration is the top-level iteration of the timeline
    */
    public boolean isRootIteration() {
		if(fIterationIds.size() == 1)
			return true;
		return false;
    }
	
   /**
    * Gets the path of the parent iteration.
    * 
    * @return Returns the path to the parent iteration; <code>null</code> if the iterationPath
    *   points to the top-level iteration. 
    */
    public String getParentPath() {
    	if(isRootIteration())
    		return null;
    	
    	// The parent path is re-encoded with the same escaping, so for "/line/a/b" it gives
    	// "/line/a".
    	return toIterationPathString(fTimelineId, fIterationIds.subList(0, fIterationIds.size() - 1));
    }
    
    public String getLeafIterationId() {
    	// This assumes a valid path. The list then holds at least one id.
    	return fIterationIds.get(fIterationIds.size() - 1);
    }
    
    /**
     * Parses the {@link IterationPath} into the ids of the timeline
     * and iterations. The first element of the list is the timeline id. All other elements are
     * the ids of the iterations. 
     * <p>Note: It is not checked if the iterations matches the path.</p>
     * 
     * @param iterationPath The iteration path.
     * @return Returns list. The first item of the list is the timeline 
     */
    public static List<String> toIds(String iterationPath) {
    	// A null, empty or relative path yields an empty list, which IterationPath treats as
    	// invalid.
    	if(iterationPath == null || iterationPath.isEmpty() || !iterationPath.startsWith(PATH_SEPARATOR))
    		return Collections.<String>emptyList();
    	
    	List<String> ids= new ArrayList<String>();
    	
    	// A freshly generated UUID serves as a temporary marker for escaped separators, so it
    	// cannot collide with text already in the path.
    	String escapeLiteral=UUID.generate().getUuidValue();
    	// The path is reversed before replacing "//" so that a run of three or more slashes pairs
    	// up from the right: in "/a///b" the reversed replace marks the last two slashes as an
    	// escape, leaving the first one as a separator, so the ids are "a/" and "b"... wait,
    	// reversed order keeps a separator before the escape, giving ids "a" and "/b".
    	iterationPath =  new StringBuilder(iterationPath).reverse().toString();
    	// The marker is reversed as well, so that after the second reversal it reads forwards
    	// again and can be matched by the replace in the token loop.
    	iterationPath = iterationPath.replace(PATH_SEPARATOR_ESCAPED, new StringBuilder(escapeLiteral).reverse().toString());//Temporally mark the escape separators
    	iterationPath = new StringBuilder(iterationPath).reverse().toString();
    	
    	// substring(1) drops the leading separator that the guard above requires. StringTokenizer
    	// skips empty tokens, so a trailing "/" adds no id.
    	StringTokenizer tokenizer= new StringTokenizer(iterationPath.substring(1), IterationsHelper.PATH_SEPARATOR);
    	while (tokenizer.hasMoreTokens()) {
			// Each escape marker turns back into a single "/" only after tokenizing, so an escaped
			// slash never splits an id.
			ids.add(tokenizer.nextToken().replace(escapeLiteral,PATH_SEPARATOR));//Replace escape separators at time of add them.
		}
    	
    	return ids;
    }

    /**
	 * Converts the iterationIds into a iteration path relative to the given
	 * timeline id.
	 * 
	 * @param timeLineId
	 *            The timeline id
	 * @param iterationIds
	 *            The iteration ids of the iteration
	 * 
	 * @return the iteration path.
	 */
	public static String toIterationPathString(String timeLineId, List<String> iterationIds) {
		StringBuilder result = new StringBuilder();

		result.append(PATH_SEPARATOR);
		// Every "/" inside an id is doubled, so toIds can tell it apart from a separator. For
		// example, timeline "x/y" with iteration "i" gives "/x//y/i".
		result.append(timeLineId.replace(PATH_SEPARATOR, PATH_SEPARATOR_ESCAPED));

		for (String iterationId : iterationIds) {
			result.append(PATH_SEPARATOR);
			result.append(iterationId.replace(PATH_SEPARATOR, PATH_SEPARATOR_ESCAPED));
		}

		return result.toString();
	}

}

}
