/*
 * Loads one project area's team areas, development lines and work item categories into memory,
 * builds a tree of category nodes from the categories sorted by category id, and in writable mode
 * saves edited nodes back. The factory constructs the manager and then calls initialize, which
 * runs updateTeamAreas before resolveTree because the category lookups need the project area it
 * resolves; until then the maps and root are null. The team area maps are shared by getTeamArea,
 * getTeamAreaPath, getDevelopmentLine and getTeamAreasForContributor. The writable flag set while
 * building the tree decides whether save is allowed and whether getTeamArea refreshes stale
 * entries.
 */
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class CategoriesManager {

    /**
     * Joins team area names in getTeamAreaPath and splits category id strings in resolveTree,
     * where the id strings are handled as ending in this delimiter, such as "/a/b/".
     */
    private static final String HIERARCHICAL_NAME_DELIMITER = "/"; //$NON-NLS-1$
    /**
     * Loads only the state id, so getTeamArea can test a cached team area for staleness without
     * fetching the whole item.
     */
    private static final ItemProfile<ITeamArea> TEAM_AREA_STATE_PROFILE =
        ItemProfile.createProfile(ITeamArea.ITEM_TYPE, new String[] {ITeamArea.STATE_ID_PROPERTY});

    /**
     * Shorthand for a writable manager.
     */
    public static CategoriesManager createInstance(IAuditableCommon common, IProjectAreaHandle projectAreaHandle,
                        IProgressMonitor monitor) throws TeamRepositoryException {
        return createInstance(common, true, projectAreaHandle, monitor);
    }

    public static CategoriesManager createInstance(IAuditableCommon common, boolean writable,
            IProjectAreaHandle projectAreaHandle,
                        IProgressMonitor monitor) throws TeamRepositoryException {
        CategoriesManager manager = new CategoriesManager(common, projectAreaHandle);
        manager.initialize(writable, monitor);
        return manager;
    }

    private IAuditableCommon fAuditableCommon;
    private IProjectAreaHandle fProjectAreaHandle;
    private IProjectArea fProjectArea;
    private CategoryTreeNode fRoot;
    /**
     * Set by resolveTree; when false, save fails its assertion and getTeamArea refreshes changed
     * team areas.
     */
    private boolean fWritable = false;
    private Map<UUID,ITeamArea> fTeamAreas;
    private Map<UUID,IDevelopmentLine> fDevelopmentLines;
    /**
     * Maps a team area id to its development line id; the value is null for a team area the
     * hierarchy gives no development line.
     */
    private Map<UUID,UUID> fTeamAreaToDevelopmentLineMap;
    /**
     * Consulted first by getTeamAreaPath and emptied whenever updateTeamAreas reloads the team
     * areas.
     */
    private Map<UUID,String> fTeamAreaPaths = new HashMap<UUID, String>();

    /**
     * Stores the arguments only; nothing is loaded until initialize or updateTeamAreas runs.
     */
    public CategoriesManager(IAuditableCommon common, IProjectAreaHandle projectAreaHandle) {
        fAuditableCommon = common;
        fProjectAreaHandle = projectAreaHandle;
    }

    public IProjectArea getProjectArea() {
        return fProjectArea;
    }

    public CategoryTreeNode getRoot() {
        return fRoot;
    }

    /**
     * Returns the cached team area, or null if the id is not in the map. In read-only mode it
     * first fetches just the state id and, if that differs, loads the default profile and replaces
     * the cache entry; a repository error is swallowed and the cached value is returned. Writable
     * managers never refresh here.
     */
    public ITeamArea getTeamArea(ITeamAreaHandle handle) {
        ITeamArea result = fTeamAreas.get(handle.getItemId());
        if (!fWritable && result != null) {
            try {
                ITeamArea current = (ITeamArea)getAuditableCommon().resolveAuditable(handle, TEAM_AREA_STATE_PROFILE, null);
                if (!result.sameStateId(current)) {
                    result = (ITeamArea)getAuditableCommon().resolveAuditable(handle, ItemProfile.TEAM_AREA_DEFAULT, null);
                    fTeamAreas.put(handle.getItemId(), result);
                }
            } catch (TeamRepositoryException e) {}
        }
        return result;
    }

    /**
     * Two map lookups; null when the team area is unknown or has no development line.
     */
    public IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea) {
        UUID devLineId = fTeamAreaToDevelopmentLineMap.get(teamArea.getItemId());
        return devLineId != null ? fDevelopmentLines.get(devLineId) : null;
    }

    /**
     * The values view of the current map; after updateTeamAreas swaps in a new map, an earlier
     * view keeps showing the old lines.
     */
    public Collection<IDevelopmentLine> getDevelopmentLines() {
        return fDevelopmentLines.values();
    }

    /**
     * Hierarchical name of a (live) team area.
     */
    public String getTeamAreaPath(ITeamAreaHandle teamArea) {
        String path = fTeamAreaPaths.get(teamArea.getItemId());
        if (path != null) {
            return path;
        }
        StringBuilder result = new StringBuilder();
        ITeamAreaHierarchy hierarchy = getProjectArea().getTeamAreaHierarchy();

        ITeamArea current = getTeamArea(teamArea);
        while (current != null) {
            result.insert(0, current.getName());
            result.insert(0, HIERARCHICAL_NAME_DELIMITER);
            current = hierarchy.getParent(current) != null
                ? getTeamArea(hierarchy.getParent(current))
                : null;
        }
        return result.length() > 0 ? result.substring(1) : "";
    }

    /**
     * Does nothing when no categories were found.
     */
    public void removeNewArchived() {
        if (fRoot == null) {
            return;
        }
        removeNewArchived(fRoot);
    }

    private void removeNewArchived(CategoryTreeNode node) {
        // An archived node that was never saved is dropped along with its subtree; the root has no
        // parent and is never removed.
        if (node.isArchived() && node.getItem().isNewItem() && node.getParent() != null) {
            // node had been deleted
            node.getParent().removeChild(node);
        } else {
            // Iterates over a copy because a recursive call can remove a child from this node's
            // list.
            ArrayList<CategoryTreeNode> children = new ArrayList<CategoryTreeNode>(node.getChildren());
            for (CategoryTreeNode child : children) {
                removeNewArchived(child);
            }
        }
    }

    /**
     * Depth-first search from the root in pre-order, returning the first node with the same item
     * id, or null.
     */
    public CategoryTreeNode findNode(ICategoryHandle category) {
        return findNode(getRoot(), category);
    }

    private CategoryTreeNode findNode(CategoryTreeNode node,
            ICategoryHandle category) {
        if (node.getCategory().sameItemId(category)) {
            return node;
        }
        for (CategoryTreeNode child : node.getChildren()) {
            CategoryTreeNode found = findNode(child, category);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Same search as findNode, but matching on category id equality.
     */
    public CategoryTreeNode findNodeByCategoryId(CategoryId categoryId) {
        return findNodeByCategoryId(getRoot(), categoryId);
    }

    private CategoryTreeNode findNodeByCategoryId(CategoryTreeNode node,
            CategoryId categoryId) {
        if (node.getCategoryId().equals(categoryId)) {
            return node;
        }
        for (CategoryTreeNode child : node.getChildren()) {
            CategoryTreeNode found = findNodeByCategoryId(child, categoryId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gathers all dirty nodes, saves them in one call, then puts each returned category back into
     * the node with the same item id, so nodes hold the saved state; nodes whose id is not in the
     * result keep their item.
     */
    public void save(IProgressMonitor monitor) throws TeamRepositoryException {
        Assert.isTrue(fWritable);
        if (fRoot == null) {
            return;
        }

        List<ICategory> dirtyCategories = new ArrayList<ICategory>();
        collectDirtyCategories(fRoot, dirtyCategories);
        if (dirtyCategories.isEmpty()) {
            return;
        }
        WorkItemCommon common = (WorkItemCommon)(fAuditableCommon.getPeer(IWorkItemCommon.class));
        List<ICategory> savedCategories = common.saveCategories(dirtyCategories, monitor);
        Map<UUID, ICategory> updates = new HashMap<UUID, ICategory>();
        for (ICategory category : savedCategories) {
            updates.put(category.getItemId(), category);
        }
        updateNodes(fRoot, updates);
    }

    /**
     * Pre-order, so a parent's category comes before its children's in the list.
     */
    private void collectDirtyCategories(CategoryTreeNode parent, List<ICategory> categories) {
        if (parent.isDirty()) {
            categories.add(parent.getItem());
        }
        for (CategoryTreeNode child : parent.getChildren()) {
            collectDirtyCategories(child, categories);
        }
    }

    private void updateNodes(CategoryTreeNode parent, Map<UUID, ICategory> categories) {
        ICategory category = categories.get(parent.getCategory().getItemId());
        if (category != null) {
            parent.setItem(category);
        }
        for (CategoryTreeNode child : parent.getChildren()) {
            updateNodes(child, categories);
        }
    }

    /**
     * Builds the new maps in locals and assigns the fields only at the end, so an exception while
     * resolving leaves the previous project area and maps in place.
     */
    public void updateTeamAreas(IProgressMonitor monitor) throws TeamRepositoryException {
        // in case project area or team areas data changed since last fetched
        IProjectArea projectArea = (IProjectArea)fAuditableCommon.resolveAuditable(fProjectAreaHandle, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);

        Map<UUID, ITeamArea> teamAreas = new HashMap<UUID, ITeamArea>();
        List<ITeamArea> teamAreaList = fAuditableCommon.resolveAuditablesPermissionAware(projectArea.getTeamAreas(), ItemProfile.createFullProfile(ITeamArea.ITEM_TYPE), monitor);
        for (ITeamArea teamArea : teamAreaList) {
            teamAreas.put(teamArea.getItemId(), teamArea);
        }

        Map<UUID, IDevelopmentLine> devLines = new HashMap<UUID, IDevelopmentLine>();
        List<IDevelopmentLine> devLineList = fAuditableCommon.resolveAuditablesPermissionAware(Arrays.asList(projectArea.getDevelopmentLines()), ItemProfile.createFullProfile(IDevelopmentLine.ITEM_TYPE), monitor);
        for (IDevelopmentLine devLine : devLineList) {
            devLines.put(devLine.getItemId(), devLine);
        }

        Map<UUID, UUID> teamAreaMap = new HashMap<UUID, UUID>();
        for (ITeamArea teamArea : teamAreaList) {
            // The hierarchy is read from the newly resolved project area, matching the team areas
            // just loaded.
            IDevelopmentLineHandle devLineHandle = projectArea.getTeamAreaHierarchy().getDevelopmentLine(teamArea);
            UUID devLineId = devLineHandle != null ? devLineHandle.getItemId() : null;
            teamAreaMap.put(teamArea.getItemId(), devLineId);
        }

        fProjectArea = projectArea;
        fTeamAreas = teamAreas;
        fDevelopmentLines = devLines;
        fTeamAreaToDevelopmentLineMap = teamAreaMap;
        // invalidate team area paths
        fTeamAreaPaths.clear();
    }

    /**
     * Team areas first, because resolveTree queries categories through getProjectArea.
     */
    private void initialize(boolean writable, IProgressMonitor monitor) throws TeamRepositoryException {
        updateTeamAreas(monitor);
        fRoot = resolveTree(writable, monitor);
    }

    /**
     * Writable mode queries category handles, resolves them, drops null results, and for each
     * handle carrying a state id that differs from the resolved item, fetches the current version
     * in its place. Read-only mode takes all categories of the project area from the work item
     * peer.
     */
    private CategoryTreeNode resolveTree(boolean writable, IProgressMonitor monitor) throws TeamRepositoryException {
        fWritable = writable;
        List<ICategory> categories;
        if (writable) {
            List<ICategoryHandle> handles = WorkItemQueries.categoryByProjectArea(fAuditableCommon, getProjectArea()).toList(monitor);
            categories = new ArrayList<ICategory>(fAuditableCommon.resolveAuditablesPermissionAware(handles, ICategory.FULL_PROFILE, monitor));
            categories.removeAll(Collections.singleton(null));
            Map<UUID, ICategoryHandle> handlesById = new HashMap<UUID, ICategoryHandle>();
            for (ICategoryHandle handle : handles) {
                handlesById.put(handle.getItemId(), handle);
            }
            // look for changed categories
            for (int i = 0; i < categories.size(); i++) {
                ICategory category = categories.get(i);
                ICategoryHandle handle = handlesById.get(category.getItemId());
                if (handle.getStateId() != null && !category.sameStateId(handle)) {
                    ICategory current = (ICategory)((AuditableCommon)fAuditableCommon).fetchCurrentAuditable(handle, ICategory.FULL_PROFILE, monitor);
                    categories.set(i, current);
                }
            }
        } else {
            IWorkItemCommon common = (IWorkItemCommon)(fAuditableCommon.getPeer(IWorkItemCommon.class));
            categories = ((WorkItemCommon)common).findAllCategories(getProjectArea(), ICategory.FULL_PROFILE, monitor);
        }
        // Copies the list so the sort and the removal of the root do not touch the list returned
        // by the repository call.
        categories = new ArrayList<ICategory>(categories);
        Collections.sort(categories, new Comparator<ICategory>() {
            public int compare(ICategory o1, ICategory o2) {
                return o1.getCategoryId().compareTo(o2.getCategoryId());
            }
        });

        // A project area without categories leaves the root null, which removeNewArchived and save
        // check for.
        if (categories.isEmpty()) {
            return null;
        }

        // After sorting by category id the first category becomes the root.
        ICategory rootCategory = categories.remove(0);
        CategoryTreeNode root = CategoryTreeNode.createRoot(this, rootCategory);
        CategoryTreeNode current = root;

        // this assumes that the list is properly sorted. TODO use maps to improve performance
        String currentString = rootCategory.getCategoryId().getInternalRepresentation();
        for (ICategory category : categories) {
            CategoryId id = category.getCategoryId();
            String idString = id.getInternalRepresentation();
            // A category with the same id string as the node just added is skipped.
            if (idString.equals(currentString)) {
                continue; // skip duplicate
            }
            // move up in tree as necessary until current is a parent of category
            while (!idString.startsWith(currentString)) {
                current = current.getParent();
                Assert.isNotNull(current);
                int index = currentString.lastIndexOf(HIERARCHICAL_NAME_DELIMITER, currentString.length()-2);
                Assert.isTrue(index != -1);
                currentString = currentString.substring(0, index+1);
            }
            // create the missing parents, if any
            List<String> missingParents = new ArrayList<String>();
            // Walks up from the category's parent id to the current node, collecting the last name
            // segment of each level not in the tree; reversing puts them top-down. Under "/a/", a
            // category "/a/x/y/" whose parent "/a/x/" has no node gets node "x" created first, and
            // currentString becomes "/a/x/".
            CategoryId missingParentId = category.getParentId2();
            while (missingParentId != null && !missingParentId.getInternalRepresentation().equals(currentString)) {
                String[] namePath = CategoriesHelper.getNamePath(missingParentId);
                missingParents.add(namePath[namePath.length-1]);
                missingParentId = CategoriesHelper.getParentId(missingParentId);
            }
            Collections.reverse(missingParents);
            for (String parentName : missingParents) {
                current = current.createChild(parentName);
                // Each created parent takes the archived flag of the category that required it.
                current.setArchived(category.isArchived()); // keep status TODO maybe add child exists
                currentString += parentName + HIERARCHICAL_NAME_DELIMITER;
            }
            // The new node becomes current so later categories sorted below it attach as its
            // descendants.
            current = current.createChildFromExisting(category);
            currentString = id.getInternalRepresentation();
        }
        return root;
    }

    public IAuditableCommon getAuditableCommon() {
        return fAuditableCommon;
    }

    /**
     * Goes through getTeamArea so read-only refreshes apply before the membership check; result
     * order follows the hash map's iteration order.
     */
    public List<ITeamAreaHandle> getTeamAreasForContributor(IContributorHandle contributorHandle) {
        List<ITeamAreaHandle> teamAreasForContributor = new ArrayList<ITeamAreaHandle>();

        for (ITeamAreaHandle teamAreaHandle : fTeamAreas.values()) {
            ITeamArea teamArea = getTeamArea(teamAreaHandle);
            if (teamArea != null && teamArea.hasMember(contributorHandle)) {
                teamAreasForContributor.add(teamAreaHandle);
            }
        }

        return teamAreasForContributor;
    }
}
