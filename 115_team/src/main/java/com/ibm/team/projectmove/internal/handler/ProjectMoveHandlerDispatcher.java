/*
 * Every handler is looked up in the ProjectMoveHandlerRegistry singleton at each call; this class
 * keeps no state of its own, so handlers registered later are seen at once. Per-item steps find
 * the component through ComponentRegistry from the item's type, per-component steps take a
 * component id, and the two preparation steps ask every handler and gather the statuses into one
 * MultiStatus. Exceptions thrown by a handler pass straight to the caller. storeData is the one
 * step that throws when a component has no handler instead of doing nothing.
 */
package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.projectmove.internal.impl.ProjectMoveHandlerRegistry;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;

import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Hands each step of a project move to the handlers of the components concerned: the handlers of a
 * named component, of the component an item belongs to, or of all components. Where a component
 * has no handler, a step changes nothing (items pass unchanged, iterators are null).
 */
public class ProjectMoveHandlerDispatcher {

    /**
     * Plugin id given to the MultiStatus results of the two preparation steps.
     */
    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$

    /**
     * Read fresh on every lookup; nothing is cached in this class.
     */
    private ProjectMoveHandlerRegistry getRegistry() {
        return ProjectMoveHandlerRegistry.INSTANCE;
    }

    /**
     * Because the component comes from the item type, every state of one type reaches the same
     * handler; the callers below treat a null id as no handler.
     */
    private String getComponentId(IItem item) {
        return ComponentRegistry.INSTANCE.getComponentId(item.getItemType());
    }

    /**
     * Null when the item's type maps to no component or that component has no source handler;
     * callers then fall back to their no-handler result.
     */
    private IProjectMoveSourceHandler getSourceHandler(IItem item) {
        String componentId = getComponentId(item);
        return componentId == null ? null : getRegistry().getSourceHandler(componentId);
    }

    /**
     * Same lookup as getSourceHandler, on the target side.
     */
    private IProjectMoveTargetHandler getTargetHandler(IItem item) {
        String componentId = getComponentId(item);
        return componentId == null ? null : getRegistry().getTargetHandler(componentId);
    }

    // --- source repository

    /**
     * All source handlers prepare; the result has their statuses.
     */
    public IStatus preProjectMoveInSource(List<IItemHandle> projectAreasMoved, String targetRepositoryURL) throws TeamRepositoryException {
        // Starts as OK; MultiStatus takes on the worst severity of the children added, so one
        // handler's error makes the whole result an error.
        MultiStatus result = new MultiStatus(PLUGIN_ID, IStatus.OK, "Preparing the project move in the source repository", null); //$NON-NLS-1$
        for (IProjectMoveSourceHandler handler : getRegistry().getAllSourceHandlers()) {
            // A handler that throws ends the loop: later handlers are not asked and the statuses
            // gathered so far are not returned.
            IStatus status = handler.preProjectMove(projectAreasMoved, targetRepositoryURL);
            // A handler may return null to report nothing; such results are left out of the
            // MultiStatus.
            if (status != null) {
                result.add(status);
            }
        }
        return result;
    }

    /**
     * Null, not an empty iterator, when the component has no source handler, so callers must check
     * before iterating.
     */
    public RepositoryIterator<IReportItem> analyzeItemsInProjects(String componentId, List<IItemHandle> projectAreasMoved, String targetRepositoryURL)
            throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getRegistry().getSourceHandler(componentId);
        return handler == null ? null : handler.analyzeItemsInProjects(projectAreasMoved, targetRepositoryURL);
    }

    /**
     * A null result can mean either no handler or a handler that returned null; when present, the
     * iterator yields states in the copy order the handler chose.
     */
    public RepositoryIterator<ItemHandleDTO> getItemsToCopy(String componentId, List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getRegistry().getSourceHandler(componentId);
        return handler == null ? null : handler.getItemsToCopy(projectAreasMoved);
    }

    /**
     * Only the named component's handler decides what is deleted; no other handler is consulted.
     */
    public RepositoryIterator<IItemHandle> getItemsToDelete(String componentId, List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getRegistry().getSourceHandler(componentId);
        return handler == null ? null : handler.getItemsToDelete(projectAreasMoved);
    }

    /**
     * Asked of the handler of the item's component; an item of a component without one is not
     * associated.
     */
    public boolean isItemAssociatedWithProjectAreas(IItem item, List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getSourceHandler(item);
        return handler != null && handler.isItemAssociatedWithProjectAreas(item, projectAreasMoved);
    }

    /**
     * Without a handler the item goes through unchanged; with one, the handler's result is
     * returned as is, including null, which by the source handler contract means nothing is sent.
     */
    public IItem preCopyItemToTarget(IItem item, boolean isCurrent, Object context, List<IItemHandle> projectAreasMoved, String targetRepositoryURL)
            throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getSourceHandler(item);
        return handler == null ? item : handler.preCopyItemToTarget(item, isCurrent, context, projectAreasMoved, targetRepositoryURL);
    }

    /**
     * Does nothing when the item's component has no source handler.
     */
    public void postCopyItemToTarget(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object context, String targetRepositoryURL)
            throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getSourceHandler(sourceItem);
        if (handler != null) {
            handler.postCopyItemToTarget(sourceItem, copyStatus, isCurrent, context, targetRepositoryURL);
        }
    }

    /**
     * Short-circuits to false without a handler, so no id mapping is asked for on items of such
     * components.
     */
    public boolean shouldAddItemIdMapping(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object context) throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getSourceHandler(sourceItem);
        return handler != null && handler.shouldAddItemIdMapping(sourceItem, copyStatus, isCurrent, context);
    }

    /**
     * Takes the component id directly, unlike the per-item steps; without a handler nothing
     * happens.
     */
    public void preDeleteItemsInSource(String componentId, List<IItemHandle> projectAreasMoved, String targetRepositoryURL) throws TeamRepositoryException {
        IProjectMoveSourceHandler handler = getRegistry().getSourceHandler(componentId);
        if (handler != null) {
            handler.preDeleteItemsInSource(projectAreasMoved, targetRepositoryURL);
        }
    }

    // --- target repository

    /**
     * All target and data handlers prepare; the result has their statuses.
     */
    public IStatus preProjectMoveInTarget() throws TeamRepositoryException {
        // Target handlers are asked first, then data handlers; all report into the one
        // MultiStatus, whose severity becomes the worst one added.
        MultiStatus result = new MultiStatus(PLUGIN_ID, IStatus.OK, "Preparing the project move in the target repository", null); //$NON-NLS-1$
        for (IProjectMoveTargetHandler handler : getRegistry().getAllTargetHandlers()) {
            add(result, handler.preProjectMove());
        }
        for (IProjectMoveDataHandler handler : getRegistry().getAllDataHandlers()) {
            add(result, handler.preProjectMove());
        }
        return result;
    }

    /**
     * Null filter for the target-side loops; the source-side loop does the same check inline.
     */
    private static void add(MultiStatus result, IStatus status) {
        if (status != null) {
            result.add(status);
        }
    }

    /**
     * Only target handlers get a closing step; the data handler interface declares none. A handler
     * that throws stops the loop, so later handlers are not called.
     */
    public void postProjectMove() throws TeamRepositoryException {
        for (IProjectMoveTargetHandler handler : getRegistry().getAllTargetHandlers()) {
            handler.postProjectMove();
        }
    }

    /**
     * mayCommit is passed on as is so the handler can set element 0; without a handler the item
     * comes back unchanged and mayCommit keeps its value.
     */
    public IItem preSaveItemInTarget(IItem item, boolean isCurrent, InputStream additionalContent, boolean[] mayCommit, ItemCopyStatus copyStatus)
            throws TeamRepositoryException {
        IProjectMoveTargetHandler handler = getTargetHandler(item);
        return handler == null ? item : handler.preSaveItemInTarget(item, isCurrent, additionalContent, mayCommit, copyStatus);
    }

    /**
     * Gives a portion of a component's data to that component's data handler.
     */
    public void storeData(String componentId, InputStream data) throws TeamRepositoryException {
        // For example, storeData("x", in) with no data handler registered for "x" throws
        // TeamRepositoryException, and this method never reads the stream.
        IProjectMoveDataHandler handler = getRegistry().getDataHandler(componentId);
        if (handler == null) {
            throw new TeamRepositoryException("No project move data handler for the component " + componentId); //$NON-NLS-1$
        }
        handler.storeData(data);
    }

}
