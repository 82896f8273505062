/*
 * Holds the state behind a load wizard and turns the user's choices into load requests. The
 * constructor restores the load type, the load rule location and the extra wizard id from dialog
 * settings, and finished() writes them back. Repository data is fetched lazily and only for the
 * chosen load type: component wrappers, .project ancestor reports, root-level children or
 * out-of-sync shares. initialize() must run before any selection call because it creates the
 * SelectedFoldersSet; every change to that set rebuilds the load requests and revalidates.
 * Validation publishes a fresh ProblemReport, and after an evaluation it also publishes a
 * DilemmaHandlerConfiguration, both as property changes.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadRuleFactory;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.rcp.ui.internal.util.PathUtils;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.SetDiff;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.AbstractSetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetListener;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("restriction")
public class LoadWizardInput extends LoadOperationInput {

    /**
     * Dialog settings key for the last load type. finished() writes it and the private constructor
     * reads it; a missing value makes getInt throw NumberFormatException, which sends the
     * constructor to the extension lookup.
     */
    private static final String LOAD_TYPE_PREFERENCE = "com.ibm.team.filesystem.ide.ui.LoadTypePreference"; //$NON-NLS-1$
    /**
     * Dialog settings key for the id of the chosen extra load wizard. It is read only when the
     * restored load type is LOAD_FROM_EXTRA_WIZARD, and finished() writes it only for that type.
     */
    private static final String EXTRA_LOAD_WIZARD_ID = "com.ibm.team.filesystem.ide.ui.ExtraLoadWizardPreference"; //$NON-NLS-1$
    /**
     * Load type codes run from 1 to 7. When a type is restored from settings, ensureLoadTypeValid
     * turns any value outside that range, and DO_NOT_LOAD_ANYTHING, into LOAD_ECLIPSE_PROJECTS.
     */
    public static final int LOAD_ECLIPSE_PROJECTS = 1;
    public static final int LOAD_TOP_LEVEL_FOLDERS = 2;
    public static final int BROWSE_FOR_FOLDERS_TO_LOAD = 3;
    public static final int DO_NOT_LOAD_ANYTHING = 4;
    public static final int RELOAD_OUT_OF_SYNC = 5;
    public static final int LOAD_FROM_LOAD_RULE_FILE = 6;
    public static final int LOAD_FROM_EXTRA_WIZARD = 7;

    /**
     * Tells whether the load rule file is read from a local path or through RemoteLoadRuleWrapper.
     * sanitizeLoadRuleLocationType maps any other number to LOCAL_LOAD_RULE_TYPE.
     */
    public static final int LOCAL_LOAD_RULE_TYPE = 1;
    public static final int REMOTE_LOAD_RULE_TYPE = 2;
    /**
     * Property names passed to firePropertyChange. requiresValidationOnChange exempts the problem
     * report and dilemma configuration properties from revalidation, because those two are fired
     * during validation itself.
     */
    public static final String LOAD_TYPE_PROPERTY = "com.ibm.team.filesystem.ide.ui.LoadTypeProperty"; //$NON-NLS-1$
    public static final String PROBLEM_REPORT_PROPERTY = "com.ibm.team.filesystem.ide.ui.ErrorMessageProperty"; //$NON-NLS-1$
    public static final String DILEMMA_HANDLER_CONFIGURATION_PROPERTY = "com.ibm.team.filesystem.ide.ui.DilemmaHandlerConfigurationProperty"; //$NON-NLS-1$

    /**
     * These three keys serve both as fired property names and as dialog settings keys; finished()
     * stores them only when the load type is LOAD_FROM_LOAD_RULE_FILE.
     */
    public static final String LOAD_RULE_LOCATION_TYPE_PROPERTY = "com.ibm.team.filesystem.ide.ui.LoadRuleLocationTypeProperty" ; //$NON-NLS-1$
    public static final String LOCAL_LOAD_RULE_LOCATION_PROPERTY = "com.ibm.team.filesystem.ide.ui.LocalLoadRuleLocationProperty" ; //$NON-NLS-1$
    public static final String REMOTE_LOAD_RULE_PROPERTY = "com.ibm.team.filesystem.ide.ui.RemoteLoadRuleProperty" ; //$NON-NLS-1$

    private int loadType;
    private String extraLoadWizardId;
    /**
     * Set only through setExtraWizard. Every call to setLoadType that changes the type, and every
     * restore of a type other than LOAD_FROM_EXTRA_WIZARD, clears it back to null along with its
     * id.
     */
    private IExtraLoadWizard extraLoadWizard; // initialized lazily
    private ContributorPlaceWrapper workspaceWrapper;

    /**
     * Item ids of the components taken into account. They are copied from the handles in the
     * public constructor, or filled from the whole workspace in initializeConnection; they stay
     * null for the wrapper-based constructor until that runs.
     */
    private Set<ItemId<IComponent>> components;
    /**
     * Per component, the root folder's children by name, keeping only folders and file items.
     * initRoots fills it; null means it has not been fetched yet, which isRootsNull reports.
     */
    private Map<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> childrenForRoots;
    /**
     * Wrappers keyed by component UUID, built once by initWrappers. initProjects and initRoots
     * remove entries for components that the server returned nothing for, so every later lookup
     * treats those components as absent.
     */
    private Map<UUID, WorkspaceComponentWrapper> componentWrappers;
    /**
     * Per component, the .project ancestor reports keyed by the item UUID of the project folder.
     * It stays null until initProjects has finished completely.
     */
    private Map<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> dotProjectsMap;
    /**
     * Per component, the reports not nested under another project: a report is kept when its
     * overlap set has one entry or when no overlapping report has a shorter name-item chain.
     * selectAll offers only these projects.
     */
    private Map<WorkspaceComponentWrapper, Set<IAncestorReport>> outerDotProjectsMap;

    /**
     * Created once in initialize(), so it is null before that; every change made through it
     * reaches handleSelectionChange.
     */
    private SelectedFoldersSet selectedFolders;
    /**
     * Backing store shared with SelectedFoldersSet. The public constructor seeds it with the
     * initial selection before the set exists, so the set then starts out not stale.
     */
    Collection<NamedSiloedItem> elements = new HashSet<NamedSiloedItem> ();

    /**
     * Recreated and reset to the OK status on every call to initialize().
     */
    private IObservableValue overlapsOnDiskStatus;
    /**
     * Replaced by a new report on every checkForProblems call; the previous report becomes the old
     * value of the fired event.
     */
    private ProblemReport problems;
    private boolean hasInitialSelection;
    /**
     * Receives folders through updateFolderTree and answers path and ancestor lookups for load
     * requests and for getAncestorsFromTree.
     */
    private FolderTree folderTree = new FolderTree();
    /**
     * Created in the constructor, primed with a connection there or in initializeConnection, and
     * refreshed after each evaluation in loadRequestEvaluated.
     */
    private final SharesOnDisk sharesOnDisk;

    /**
     * Set by the dilemma handler inside initSharesOutOfSync; it becomes an empty set when no share
     * is reported, so selectAll can iterate it.
     */
    private Collection<IShareOutOfSync> sharesOutOfSync;
    /**
     * Set by loadRequestEvaluated and cleared by the next doValidate. Only the first validation
     * after an evaluation therefore passes true to checkForProblems and rebuilds the dilemma
     * handler configuration.
     */
    private boolean loadOpEvaluated;
    private DilemmaHandlerConfiguration dilemmaHandlerConfiguration;

    private int fLoadRuleLocationType;

    /**
     * Kept in canonical form; it is null when the saved setting is missing, empty or cannot be
     * parsed.
     */
    private PathLocation fLocalLoadRuleLocation;

    /**
     * Never null once the constructor finishes: an unreadable saved value falls back to a wrapper
     * around an empty map.
     */
    private RemoteLoadRuleWrapper fRemoteLoadRule;

    /**
     * Resolves a folder inside a component to its path under the component root, or returns null
     * when the folder is not known.
     */
    public interface IFolderTree {
        public String findFolder(IComponentHandle component, IFolderHandle folderToLoad);
    }

    /**
     * Keeps a tree of folders per component, grown from items the UI hands to updateFolderTree.
     * componentRoots holds one root per component UUID, while allFolders indexes every node, roots
     * included, by folder item id and component, so lookups by id skip the tree walk.
     */
    private class FolderTree implements IFolderTree {
        private Map<UUID, FolderNode> componentRoots;
        private Map<SiloedItemId<IFolder>, FolderNode> allFolders;

        public FolderTree() {
            componentRoots= new HashMap<UUID, FolderNode>();
            allFolders=new HashMap<SiloedItemId<IFolder>, FolderNode>();
        }

        /**
         * A pure index lookup: a folder never passed to addFolder, and not a component root, gives
         * null even if it exists in the repository. The path is built by joining the node names
         * from the root down.
         */
        public String findFolder(IComponentHandle component, IFolderHandle folderToLoad) {
            FolderNode folderNode = allFolders.get(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE,folderToLoad.getItemId(),component.getItemId()));
            if (folderNode!=null) {
                return folderNode.getPath();
            }
            return null;
        }

        /**
         * Maps each item to its chain from the component root downward, as built by the private
         * overload; elements that are not NamedSiloedItem are skipped.
         */
        public Map<NamedSiloedItem, List<NamedSiloedItem>> getAncestors(Set<NamedSiloedItem> set) {
            Map<NamedSiloedItem, List<NamedSiloedItem>> result= new HashMap<NamedSiloedItem, List<NamedSiloedItem>>();
            for (Object o : set) {
                if (o instanceof NamedSiloedItem) {
                    NamedSiloedItem item=(NamedSiloedItem)o;
                    List<NamedSiloedItem> ancestorNames= getAncestors(item);
                    result.put(item, ancestorNames);
                }
            }
            return result;
        }

        /**
         * Uses the item's FQ name, or else the tree path of its folder id, then walks that path's
         * segments from the component root. It stops at the first segment missing from the tree,
         * so the list holds only the known prefix: for segments a and b with only a in the tree,
         * the result is the root followed by a. With no root or no path, the list holds just the
         * item itself.
         */
        private List<NamedSiloedItem> getAncestors(NamedSiloedItem item) {
            FolderNode node = componentRoots.get(item.getComponentUUID());
            List<NamedSiloedItem> result = new ArrayList<NamedSiloedItem>();
            if (node != null) {
                String path=item.getFQName();
                if (path == null) {
                    FolderNode folderNode = allFolders.get(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE,item.getItemUUID(), item.getComponentUUID()));
                    if (folderNode != null) {
                        path = folderNode.getPath();
                    }
                }
                if (path != null) {
                    String[] segments=PathUtils.getSegments(path);
                    // The component root always leads the chain, ahead of the first segment.
                    result.add(node.toNamedSiloedItem());
                    for (int i = 0; i < segments.length; i++) {
                        String segment = segments[i];
                        node= node.getChild(segment);
                        if (node == null) {
                            break;
                        }
                        result.add(node.toNamedSiloedItem());
                    }
                }
            }
            // Guarantees that every input item has a non-empty chain, even when the tree knows
            // nothing about it.
            if (result.isEmpty()) {
                result.add(item);
            }

            return result;
        }

        /**
         * Attaches a folder only when its parent path already resolves in the tree, so parents
         * must be added before their children; an item whose parent is unknown is silently
         * ignored. The component root is created on demand.
         */
        public void addFolder(NamedSiloedItem namedSiloesItem) {
            FolderNode folderNode = allFolders.get(namedSiloesItem);
            if (folderNode == null) {
                UUID componentId = namedSiloesItem.getComponentUUID();
                // getRoot reads the component name from componentWrappers, so initWrappers must
                // have filled that map first.
                FolderNode componentRoot = getRoot(componentId);
                String parentFolderPath = PathUtils.getParentFolderPath(namedSiloesItem.getFQName());
                FolderNode parent = componentRoot.getNode(parentFolderPath);
                if (parent!=null) {
                    folderNode = parent.addChild(namedSiloesItem);
                    allFolders.put(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE,folderNode.getItemId(), componentId), folderNode);
                }
            }
        }

        /**
         * Creates the root node the first time a component is seen and registers it in both maps
         * under the component's root folder id.
         */
        private FolderNode getRoot(UUID componentId) {
            FolderNode folderNode = componentRoots.get(componentId);
            if (folderNode == null) {
                IComponent component = getComponent(componentId).getComponent();
                folderNode = new RootNode(componentId,component.getRootFolder().getItemId(), component.getName());
                componentRoots.put(componentId, folderNode);
                allFolders.put(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE,folderNode.getItemId(), componentId), folderNode);
            }
            return folderNode;
        }
    }

    /**
     * A node with children keyed by name; adding a child whose name already exists replaces the
     * earlier node in the name map.
     */
    private abstract class FolderNode {
        private final FolderNode parent;
        private final Map<String, FolderNode> children;

        protected FolderNode(FolderNode parent) {
            children = new HashMap<String, LoadWizardInput.FolderNode>();
            this.parent=parent;
        }

        public abstract NamedSiloedItem toNamedSiloedItem();
        public abstract String getPath();

        /**
         * An empty path resolves to this node; otherwise the segments are followed one child at a
         * time and the first missing segment gives null.
         */
        public FolderNode getNode(String path) {
            if (PathUtils.isEmptyPath(path)) {
                return this;
            }
            else {
                String[] segments=PathUtils.getSegments(path);
                FolderNode node = this;
                for (int i = 0; i < segments.length; i++) {
                    String segment = segments[i];
                    node= node.getChild(segment);
                    if (node == null) {
                        return null;
                    }
                }
                return node;
            }
        }
        private FolderNode getChild(String segment) {
            return children.get(segment);
        }

        public FolderNode getParent() {
            return parent;
        }

        public abstract String getName();

        public abstract UUID getItemId();

        /**
         * Always creates a new wrapper node, with no check for an existing child of the same name.
         */
        public FolderNode addChild(NamedSiloedItem namedSiloesItem) {
            FolderNode child = new NamedItemWrapperNode(this, namedSiloesItem);
            children.put(child.getName(),child);
            return child;
        }
    }

    private class NamedItemWrapperNode extends FolderNode {
        private final NamedSiloedItem namedSiloedItem;

        public NamedItemWrapperNode(FolderNode parent, NamedSiloedItem folderWrapper) {
            super(parent);
            this.namedSiloedItem = folderWrapper;
        }

        @Override
        public UUID getItemId() {
            return namedSiloedItem.getItemUUID();
        }

        @Override
        public String getName() {
            return namedSiloedItem.getName();
        }

        @Override
        public NamedSiloedItem toNamedSiloedItem() {
            return namedSiloedItem;
        }

        /**
         * Recurses up through the parents to a RootNode, whose path is the empty string, and
         * appends each name on the way back down.
         */
        @Override
        public String getPath() {
            return PathUtils.appendPath(getParent().getPath(), getName());
        }
    }

    /**
     * Stands for a component's root folder. Its name and path are empty, and it carries the
     * component name only so that toNamedSiloedItem can describe the component.
     */
    private class RootNode extends FolderNode {
        private final UUID componentId;
        private final UUID itemId;
        private final String componentName;

        public RootNode(UUID componentId,UUID itemId,  String componentName) {
            super(null);
            this.componentId = componentId;
            this.itemId = itemId;
            this.componentName = componentName;
        }

        @Override
        public UUID getItemId() {
            return itemId;
        }

        @Override
        public String getName() {
            return ""; //$NON-NLS-1$
        }

        @Override
        public NamedSiloedItem toNamedSiloedItem() {
            // Builds a new item on each call, named after the component with an empty path, so
            // equality rests on NamedSiloedItem.equals rather than on identity.
            return new NamedSiloedItem(componentName, componentId, itemId, ""); //$NON-NLS-1$
        }

        @Override
        public String getPath() {
            return getName();
        }

    }
    /**
     * Observable view over elements that reports every change as a SetDiff or a removal event.
     * Stale means the contents do not yet match the current load type; refreshSelectedFolders
     * replaces a stale selection through selectAll, and setLoadType and setExtraWizard mark it
     * stale.
     */
    public final class SelectedFoldersSet extends AbstractSetWithListeners<NamedSiloedItem> {

        @Override
        protected Collection<NamedSiloedItem> computeElements() {
            return elements;
        }

        /**
         * Starts stale when nothing was seeded, so the first refreshSelectedFolders call selects
         * everything available.
         */
        public SelectedFoldersSet() {
            if (elements.isEmpty()) {
                setStale(true);
            }
        }

        /**
         * Replaces the contents with newElements, skipping nulls, and fires one diff. For example,
         * with elements {A, B} and new elements {B, C}, C is added and A removed. It always clears
         * the stale flag and fires, even when the diff is empty.
         */
        public void update(Collection<NamedSiloedItem> newElements) {
            // refreshSelectedFolders reaches this through selectAll inside Display.syncExec, on
            // the display thread.
            checkThread();
            Collection<NamedSiloedItem> added= new HashSet<NamedSiloedItem>();
            Collection<NamedSiloedItem> removed= new HashSet<NamedSiloedItem>();

            for (NamedSiloedItem item : newElements) {
                if (item != null) {
                    if (!elements.contains(item)) {
                        elements.add(item);
                        added.add(item);
                    }
                }
            }

            for (Iterator<NamedSiloedItem> iterator = elements.iterator(); iterator.hasNext();) {
                NamedSiloedItem item = iterator.next();
                if (!newElements.contains(item)) {
                    iterator.remove();
                    removed.add(item);
                }
            }
            setStale(false);
            fireDiff(SetDiff.create(removed, added));
        }

        public void makeStale() {
            setStale(true);
        }

        /**
         * Does nothing for null or for an item that is already selected. With
         * removeOverlapingItems, any selected ancestor or descendant of the item is dropped first,
         * and those removals are fired together with the addition as one diff.
         */
        public void add(NamedSiloedItem item, boolean removeOverlapingItems) {
            if (item != null) {
                if (!elements.contains(item)) {
                    Collection<NamedSiloedItem> removed= new HashSet<NamedSiloedItem>();
                    internalAdd(item, removeOverlapingItems, removed);
                    Set<NamedSiloedItem> added= Collections.singleton(item);
                    fireDiff(SetDiff.create(removed, added));
                }
            }
        }

        /**
         * Works like add for each item but fires a single diff for the whole batch, and only when
         * something was actually added or removed.
         */
        public void addAll(Set<NamedSiloedItem> items, boolean removeOverlapingItems) {
            Collection<NamedSiloedItem> removed= new HashSet<NamedSiloedItem>();
            Collection<NamedSiloedItem> added= new HashSet<NamedSiloedItem>();
            for (NamedSiloedItem item : items) {
                if (item != null) {
                    if (!elements.contains(item)) {
                        internalAdd(item, removeOverlapingItems, removed);
                        added.add(item);
                    }
                }
            }
            if (removed.size() > 0 || added.size() > 0) {
                fireDiff(SetDiff.create(removed, added));
            }
        }

        /**
         * Overlap is checked in both directions, so adding a folder removes both its selected
         * parents and its selected subfolders.
         */
        private void internalAdd(NamedSiloedItem item, boolean removeOverlapingItems, Collection<NamedSiloedItem> removed) {
            if (removeOverlapingItems) {
                Iterator<NamedSiloedItem> iterator = elements.iterator();
                while (iterator.hasNext()) {
                    NamedSiloedItem other = iterator.next();
                    if (item.isParentOf(other) || other.isParentOf(item)) {
                        removed.add(other);
                        iterator.remove();
                    }
               }
            }
            elements.add(item);
        }

        /**
         * A selected item is removed on its own. Otherwise its selected descendants are removed
         * instead, and nothing is fired when there are none.
         */
        public void remove(NamedSiloedItem item, boolean removeChildren) {
            if (!elements.contains(item)) {
                // the item itself is not selected: remove its selected children instead
                Collection<NamedSiloedItem> removed= new HashSet<NamedSiloedItem>();
                for (Iterator<NamedSiloedItem> iterator = elements.iterator(); iterator.hasNext();) {
                    NamedSiloedItem other= iterator.next();
                    if (item.isParentOf(other)) {
                        removed.add(other);
                        iterator.remove();
                    }
                }
                if (removed.size() > 0) {
                    fireCollectionRemoved(removed);
                }
            }
            else {
                elements.remove(item);
                fireCollectionRemoved(Collections.singleton(item));
            }
        }

        /**
         * Ignores items that are not selected and reports all removals in one event.
         */
        public void removeAll(Set<NamedSiloedItem> items) {
            Collection<NamedSiloedItem> removed= new HashSet<NamedSiloedItem>();
            for (NamedSiloedItem item : items) {
                if (elements.contains(item)) {
                    elements.remove(item);
                    removed.add(item);
                }
            }
            if (removed.size() > 0) {
                fireCollectionRemoved(removed);
            }
        }

        /**
         * Returns a new set holding the selected items of the given component; changing it does
         * not alter the selection.
         */
        public Set<NamedSiloedItem> getFoldersFor(IComponent component) {
            Set<NamedSiloedItem> result= new HashSet<NamedSiloedItem>();
            for (NamedSiloedItem item : elements) {
                if (item.isContainedInComponent(component)) {
                    result.add(item);
                }
            }
            return result;
        }

        public boolean contains(NamedSiloedItem namedSiloedItem) {
            return elements.contains(namedSiloedItem);
        }

        /**
         * Copies the contents before clearing them, so listeners receive what was removed; an
         * empty set fires nothing.
         */
        @Override
        public void clear() {
            Collection<NamedSiloedItem> removed= new HashSet<NamedSiloedItem>();
            removed.addAll(elements);
            elements.clear();
            if (!removed.isEmpty()) {
                fireCollectionRemoved(removed);
            }
        }

        @Override
        public boolean isEmpty() {
            return elements.isEmpty();
        }

        /**
         * True when any selected item lies below the given parent, as reported by isParentOf.
         */
        public boolean containsChildOf(NamedSiloedItem parent) {
            for (NamedSiloedItem item : elements) {
                if (parent.isParentOf(item)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Starts with no connection and no components; initializeConnection later fills both from the
     * wrapper's workspace.
     */
    public LoadWizardInput(ContributorPlaceWrapper workspaceWrapper) {
        this(null, null);
        this.workspaceWrapper = workspaceWrapper;
    }

    /**
     * A non-null initial selection switches the restored type to BROWSE_FOR_FOLDERS_TO_LOAD unless
     * it is LOAD_FROM_EXTRA_WIZARD. Because elements is seeded here, before initialize creates the
     * set, the set starts non-stale and refreshSelectedFolders leaves this selection in place.
     */
    public LoadWizardInput(IWorkspaceConnection workspace, Collection<? extends IComponentHandle> components, Set<NamedSiloedItem> initialSelection, IProgressMonitor monitor) {
        this(workspace, monitor);

        // clone the list of components
        this.components = new HashSet<ItemId<IComponent>>();
        for (IComponentHandle handle : components) {
            ItemId<IComponent> component = ItemId.create(handle);
            this.components.add(component);
        }
        if (initialSelection != null) {
            if (loadType != LOAD_FROM_EXTRA_WIZARD) {
                loadType = BROWSE_FOR_FOLDERS_TO_LOAD;
                extraLoadWizard = null;
                extraLoadWizardId = null;
            }
            hasInitialSelection = true;
            elements.addAll(initialSelection);
        }
    }

    public String getCurrentExtraLoadWizardId() { return extraLoadWizardId; }

    public IExtraLoadWizard getCurrentExtraLoadWizard() { return extraLoadWizard; }

    /**
     * Restores the load type; getInt throws NumberFormatException when no type has been saved. In
     * that case the extension registry may supply a default extra wizard; otherwise
     * LOAD_ECLIPSE_PROJECTS is used.
     */
    private LoadWizardInput(IWorkspaceConnection connection, IProgressMonitor monitor) {
        super(connection);

        try {
            loadType = getSettings().getInt(LOAD_TYPE_PREFERENCE);

            extraLoadWizard = null;
            extraLoadWizardId = null;
            if (loadType == LOAD_FROM_EXTRA_WIZARD) {
                extraLoadWizardId = getSettings().get(EXTRA_LOAD_WIZARD_ID);
                // Extra load wizard is initialized lazily when it is needed.
            }

            ensureLoadTypeValid();
        } catch (NumberFormatException e) {
            // first time via wizard: get preference from extra load wizard
            IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.filesystem.ide.ui", "extraLoadWizards"); //$NON-NLS-1$ //$NON-NLS-2$
            for (IExtension extension : ep.getExtensions()) {
                for (IConfigurationElement ce : extension.getConfigurationElements()) {
                    String isDefault = ce.getAttribute("default"); //$NON-NLS-1$
                    if (isDefault != null && "true".equals(isDefault)) { //$NON-NLS-1$
                        loadType = LOAD_FROM_EXTRA_WIZARD;
                        extraLoadWizardId = ce.getAttribute("id"); //$NON-NLS-1$
                        extraLoadWizard = null;
                        break;
                    }
                }
            }
            // loadType is still 0 here only when getInt threw before assigning it and no default
            // extension was found.
            if (loadType==0) {
                // ok none: fall back to eclipse
                loadType = LOAD_ECLIPSE_PROJECTS;
                extraLoadWizardId = null;
                extraLoadWizard = null;
            }
        }

        // Must run after loadType is final, because the option bits depend on it.
        adjustEclipseSpecificOptions();

        // Always created; it is primed with a connection only when one was given, and
        // initializeConnection primes it otherwise.
        sharesOnDisk= new SharesOnDisk();
        if (connection != null) {
            sharesOnDisk.initialize(connection, monitor);
        }

        // An unsaved location type also throws NumberFormatException and falls back to local; a
        // saved value outside the two types is sanitized to local.
        try {
            /* Load Rule Location type */
            fLoadRuleLocationType = sanitizeLoadRuleLocationType(getSettings().getInt(LOAD_RULE_LOCATION_TYPE_PROPERTY)) ;
        } catch (NumberFormatException e) {
            // first time via wizard: use local load rule type as default
            fLoadRuleLocationType = LOCAL_LOAD_RULE_TYPE ;
        }

        /* Remote Load Rule File */
        String remoteLoadRulesValue = getSettings().get(REMOTE_LOAD_RULE_PROPERTY);
        // Any failure parsing the saved remote rule, including a missing value, yields a wrapper
        // around an empty map instead of a null field.
        try {
            fRemoteLoadRule = new RemoteLoadRuleWrapper(remoteLoadRulesValue);
        } catch (Exception e) {
            fRemoteLoadRule = new RemoteLoadRuleWrapper(new HashMap());
        }

        /* Local Load Rule File */
        fLocalLoadRuleLocation = sanitizeLocalLoadRuleLocation(getSettings().get(LOCAL_LOAD_RULE_LOCATION_PROPERTY));
    }

    /**
     * Example: a stored 0, 9 or 4 becomes 1, while 5 and 6 pass unchanged. Whenever the type is
     * reset, the extra wizard id and instance are cleared as well.
     */
    private void ensureLoadTypeValid() {
        if (loadType<=0) {
            loadType = LOAD_ECLIPSE_PROJECTS;
            extraLoadWizard = null;
            extraLoadWizardId = null;
        }
        if (loadType>LOAD_FROM_EXTRA_WIZARD) {
            loadType = LOAD_ECLIPSE_PROJECTS;
            extraLoadWizard = null;
            extraLoadWizardId = null;
        }
        if (loadType==DO_NOT_LOAD_ANYTHING) {
            loadType = LOAD_ECLIPSE_PROJECTS;
            extraLoadWizard = null;
            extraLoadWizardId = null;
        }
    }

    /**
     * The wrapper-based constructor has no connection at first, so the repository comes from the
     * wrapper when there is one.
     */
    @Override
    public ITeamRepository getRepository() {
        if (workspaceWrapper != null) {
            return workspaceWrapper.getRepository();
        }
        return super.getRepository();
    }

    /**
     * Used by the wrapper-based constructor. Seventy percent of the progress opens the workspace
     * connection and thirty primes sharesOnDisk. components is replaced by every component of that
     * workspace.
     */
    @Override
    protected IWorkspaceConnection initializeConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress= SubMonitor.convert(monitor, 100);
        IWorkspaceConnection workspaceConnection = workspaceWrapper.getWorkspaceConnection(progress.newChild(70));
        List<IComponentHandle> handles = workspaceConnection.getComponents();
        // clone the list of components
        this.components = new HashSet<ItemId<IComponent>>();
        for (IComponentHandle handle : handles) {
            ItemId<IComponent> component = ItemId.create(handle);
            this.components.add(component);
        }
        sharesOnDisk.initialize(workspaceConnection, progress.newChild(30));
        progress.done();
        return workspaceConnection;
    }

    /**
     * Runs once: later calls return at once because componentWrappers is no longer null. One
     * progress tick is spent per component. On cancellation it returns without assigning the
     * field, so the next call starts over.
     */
    private void initWrappers(IProgressMonitor monitor) throws TeamRepositoryException {
        if (componentWrappers == null) {
            SubMonitor sub= SubMonitor.convert(monitor, Messages.LoadComponentsAction_0, 100);
            login(sub.newChild(1));
            initialize(sub.newChild(1));
            sub.setWorkRemaining(components.size());

            Map<UUID, WorkspaceComponentWrapper> wrappers = new HashMap<UUID, WorkspaceComponentWrapper>();
            for (ItemId<IComponent> component : components) {
                if (sub.isCanceled()) {
                    monitor.done();
                    return;
                }
                WorkspaceComponentWrapper wrapper = WorkspaceComponentWrapper.constructFrom(WorkspaceNamespace.create(getWorkspaceConnection(), (IComponentHandle) component.toHandle()), sub.newChild(1));
                wrappers.put(component.getItemUUID(), wrapper);
            }
            // Assigned only after every wrapper is built, so other methods never see a partly
            // filled map.
            componentWrappers = wrappers;
            monitor.done();
        }
    }

    public boolean isProjectsNull() {
        if (dotProjectsMap==null) {
            return true;
        }
        return false;
    }

    /**
     * A single server call fetches .project ancestors for the whole configuration. Components with
     * no result are then dropped, out-of-sync shares are loaded when some component is missing,
     * the reports are filtered and indexed, and the outermost projects are computed. Nothing is
     * recomputed after a successful run.
     */
    public void initProjects(IProgressMonitor monitor) throws TeamRepositoryException {
        if (isProjectsNull()) {
            SubMonitor sub= SubMonitor.convert(monitor, Messages.LoadOperationInput_0, 100);
            login(sub.newChild(1));

            initWrappers(sub.newChild(50));
            sub.setWorkRemaining(components.size());

            Map<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> map = new HashMap<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>>();
            List<IComponentizedAncestorList> fetchAncestorsByName = getWorkspaceConnection().configuration().fetchAncestorsByName(".project", sub.newChild(components.size())); //$NON-NLS-1$
            Set<UUID> fetchedAncestorComponents = new HashSet<UUID>();
            for (IComponentizedAncestorList fetchedAncestorList : fetchAncestorsByName) {
                fetchedAncestorComponents.add(fetchedAncestorList.getComponent().getItemId());
            }
            //Remove any components from componentWrappers for which no ancestors were fetched
            //We do this first to avoid unnecessarily waiting for many server calls.
            for (ItemId<IComponent> selectedComponent : components) {
                // componentWrappers is shared, so a component dropped here is also missing later
                // for initRoots, getComponentName and FolderTree.getRoot.
                UUID selectedComponentUUID = selectedComponent.getItemUUID();
                if (!fetchedAncestorComponents.contains(selectedComponent.getItemUUID())) componentWrappers.remove(selectedComponentUUID);
            }
            //If fewer components were fetched than selected, some are out of sync,
            //so we need to fetch the out of sync components.
            //This may take time, so only do this if needed.
            if (fetchedAncestorComponents.size() < components.size()) {
                // Fills sharesOutOfSync through the dilemma handler built in initSharesOutOfSync.
                initSharesOutOfSync(sub.newChild(1));
            }


            for (IComponentizedAncestorList componentizedAncestorList : fetchAncestorsByName) {
                Collection<IAncestorReport> reports = componentizedAncestorList.getAncestorReports().values();
                Map<UUID, IAncestorReport> filteredReports = new HashMap<UUID, IAncestorReport>();
                for (IAncestorReport report : reports) {
                    // Reports shorter than two name-item pairs are logged and left out, so one bad
                    // report does not keep the component's other projects out of the map.
                    int size = report.getNameItemPairs().size();
                    if (size < 2) {
                        // something went wrong on the server side (bad dotProject file or repository corruption?)
                        Exception e= new IllegalArgumentException(Messages.CheckoutSelectedAction_8);
                        StatusUtil.log(FileSystemStatusUtil.getStatusFor(e));
                    }
                    else {
                        // Keyed by the project folder's item UUID, which is the key
                        // getAncestorReport later looks up with NamedSiloedItem.getItemUUID.
                        filteredReports.put(NamedSiloedItem.getProjectFolder(report).getItem().getItemId(), report);
                    }
                }
                // The wrapper is null for components dropped above; their reports are discarded.
                WorkspaceComponentWrapper wrapper = componentWrappers.get(componentizedAncestorList.getComponent().getItemId());
                if (wrapper != null)
                {
                    map.put(wrapper, filteredReports);
                }
            }

            // The index covers the project folders of every component in the map, and it is built
            // before the outer projects are computed for each component.
            outerDotProjectsMap= new HashMap<WorkspaceComponentWrapper, Set<IAncestorReport>>();
            Map<SiloedItemId<IFolder>, NamedSiloedItem> inverseProjectFolders= buildFolderId2ItemMap(map);
            for (Map.Entry<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> projectEntry : map.entrySet()) {
                WorkspaceComponentWrapper componentWrapper = projectEntry.getKey();
                Set<IAncestorReport> outerReports= findOuterDotProjects(componentWrapper.getComponent(), projectEntry.getValue().values(), inverseProjectFolders);
                outerDotProjectsMap.put(componentWrapper, outerReports);
            }

            // Assigned last, so isProjectsNull stays true until everything is computed; a failure
            // part way leaves the fetch to be retried.
            dotProjectsMap = map;
            monitor.done();
        }
    }

    /*
     * Create a @link IVerifyInSyncOperation and ask for any out of sync shares.
     */
    public void initSharesOutOfSync(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {

        // The handler only records the reported shares in the field; the verify operation is used
        // here just to collect them.
        OutOfSyncDilemmaHandler dilemmaHandler=new OutOfSyncDilemmaHandler() {

            @Override
            public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
                LoadWizardInput.this.sharesOutOfSync=sharesOutOfSync;
                return 0;
            }
        };

        // Three equal units: initialize, initWrappers and the verify run.
        SubMonitor sub= SubMonitor.convert(monitor, Messages.LoadWizardInput_VERIFYING_SYNCRONIZATION, 3);
        sub.setTaskName(Messages.LoadWizardInput_VERIFYING_SYNCRONIZATION);
        initialize(sub.newChild(1));
        initWrappers(sub.newChild(1));
        IWorkspaceConnection workspaceConnection = getWorkspaceConnection();
        IVerifyInSyncOperation verifyInSyncOperation=IOperationFactory.instance.getVerifyInSyncOperation(dilemmaHandler);

        // Every component in components is verified, including those dropped from
        // componentWrappers.
        for (ItemId<IComponent> componentId : getComponents()) {
            IComponentHandle componentHandle = (IComponentHandle)componentId.toHandle();
            verifyInSyncOperation.addToVerify(workspaceConnection, componentHandle);
        }
        verifyInSyncOperation.run(sub.newChild(1));
        // The handler is not called when nothing is out of sync, so the field may still be null
        // here.
        if (sharesOutOfSync==null) {
            sharesOutOfSync= Collections.<IShareOutOfSync>emptySet();
        }
    }

    /**
     * Maps the siloed id of each project folder to its item, across every component in the map, so
     * the overlap check can resolve a report's ancestors to other projects.
     */
    private Map<SiloedItemId<IFolder>, NamedSiloedItem> buildFolderId2ItemMap(Map<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> map) {
        Map<SiloedItemId<IFolder>, NamedSiloedItem> inverseProjectFolders = new HashMap<SiloedItemId<IFolder>, NamedSiloedItem> ();
        for (Map.Entry<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> entry : map.entrySet()) {
            WorkspaceComponentWrapper component = entry.getKey();
            for (IAncestorReport report : entry.getValue().values()) {
                NamedSiloedItem item= new NamedSiloedItem(component.getComponent(), report);
                inverseProjectFolders.put(item.asSiloedItem(), item);
            }
        }
        return inverseProjectFolders;
    }

    /**
     * Fills an overlap set for each project through ProblemReport.buildOverlapSets. A project is
     * outer when its set has exactly one entry, or when no overlapping report has fewer name-item
     * pairs. For example, a report with 3 pairs overlapping one with 4 keeps the first and drops
     * the second; two overlapping reports of equal length are both kept.
     */
    private Set<IAncestorReport> findOuterDotProjects(IComponent component, Collection<IAncestorReport> reports, Map<SiloedItemId<IFolder>, NamedSiloedItem> inverseProjectFolders) {
        Set<IAncestorReport> outerReports= new HashSet<IAncestorReport>();
        Map<NamedSiloedItem, Set<NamedSiloedItem>> overlapMap= new HashMap<NamedSiloedItem, Set<NamedSiloedItem>>();
        Map<NamedSiloedItem, IAncestorReport> itemToReportMap=new HashMap<NamedSiloedItem, IAncestorReport>();
        for (IAncestorReport report : reports) {
            NamedSiloedItem item= new NamedSiloedItem(component, report);
            itemToReportMap.put(item, report);
            overlapMap.put(item, new HashSet<NamedSiloedItem>());
        }
        for (IAncestorReport report : reports) {
            NamedSiloedItem item= new NamedSiloedItem(component, report);
            ProblemReport.buildOverlapSets(overlapMap, inverseProjectFolders, report, item);
        }

        for (Map.Entry<NamedSiloedItem, Set<NamedSiloedItem>> entry : overlapMap.entrySet()) {
            NamedSiloedItem item = entry.getKey();
            IAncestorReport report = itemToReportMap.get(item);
            int size = report.getNameItemPairs().size();
            Set<NamedSiloedItem> overlaps = entry.getValue();
            if (overlaps.size()==1) {
                outerReports.add(report);
            } else {
                boolean reportIsOutermost=true;
                for (NamedSiloedItem overlapingItem : overlaps) {
                    IAncestorReport overlap = itemToReportMap.get(overlapingItem);
                    int overlapSize = overlap.getNameItemPairs().size();
                    if (overlapSize<size) {
                        reportIsOutermost=false;
                        break;
                    }
                }
                if (reportIsOutermost) {
                    outerReports.add(report);
                }
            }
        }
        return outerReports;
    }

    /**
     * Calculates the corresponding NamespaceSetId
     *
     * @param monitor the progress monitor
     * @return the resulting namespace set id
     * @throws TeamRepositoryException
     */
    public NamespaceSetId getNamespaceSet(IProgressMonitor monitor) throws TeamRepositoryException {
        initialize(monitor);
        Set<ItemNamespace> namespaces = new HashSet<ItemNamespace>();
        for (ItemId<IComponent> component : components) {
            ItemNamespace namespace = WorkspaceNamespace.create(getWorkspaceConnection(), (IComponentHandle) component.toHandle());
            namespaces.add(namespace);
        }
        return NamespaceSetId.create(getRepository(), namespaces);
    }


    public boolean isRootsNull() {
        if (childrenForRoots==null) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors initProjects, fetching the children of every component's root folder in one call
     * instead of .project ancestors. Only folders and file items are kept, and nothing is
     * recomputed after a successful run.
     */
    public void initRoots(IProgressMonitor monitor) throws TeamRepositoryException {
        if (isRootsNull()) {
            SubMonitor sub= SubMonitor.convert(monitor, Messages.LoadOperationInput_0, 100);
            login(sub.newChild(1));

            initWrappers(sub.newChild(50));
            sub.setWorkRemaining(components.size());

            Map<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> map = new HashMap<WorkspaceComponentWrapper, Map<String, IVersionableHandle>>();
            Map<UUID, Map<String, IVersionableHandle>> childEntriesForRoots = getWorkspaceConnection().configuration().childEntriesForRoots(sub.newChild(components.size()));
            //Remove the components that have no root entries on the server from the component wrappers
            //so that we can avoid further server calls for them.
            //If the size of the server set and client set is off, we know at least one is out of sync
            for (ItemId<IComponent> selectedComponent : components) {
                UUID selectedComponentUUID = selectedComponent.getItemUUID();
                if (!childEntriesForRoots.keySet().contains(selectedComponent.getItemUUID())) componentWrappers.remove(selectedComponentUUID);
            }
            //If any of the initial components are no longer in the component wrappers, then we know
            //We need to fetch the out of sync components, so do so.
            if (componentWrappers.size() < components.size()) {
                // The check compares against componentWrappers rather than the server result, so
                // components already dropped by an earlier initProjects also trigger the
                // out-of-sync scan.
                initSharesOutOfSync(sub.newChild(1));
            }
            for (Map.Entry<UUID, Map<String, IVersionableHandle>> entry : childEntriesForRoots.entrySet()) {
                Map<String, IVersionableHandle> children = entry.getValue();
                Map<String, IVersionableHandle> versionables = new HashMap<String, IVersionableHandle>();
                for (Entry<String, IVersionableHandle> child : children.entrySet()) {
                    IVersionableHandle versionable = child.getValue();
                    // Other versionable item types at the root are left out, so neither selection
                    // nor getVersionables offers them.
                    if (IFolder.ITEM_TYPE.equals(versionable.getItemType()) || IFileItem.ITEM_TYPE.equals(versionable.getItemType())) {
                        versionables.put(child.getKey(), versionable);
                    }
                }
                // Components dropped from componentWrappers are skipped, even when the server
                // returned entries for them.
                WorkspaceComponentWrapper wrapper = componentWrappers.get(entry.getKey());
                if (wrapper != null) {
                    map.put(wrapper, versionables);
                }
            }

            childrenForRoots= map;
            monitor.done();
        }
    }

    /**
     * An error from the superclass wins outright. Otherwise a non-OK local problem status replaces
     * the superclass status, and an OK one leaves it in place. The evaluation flag is cleared
     * after a single use.
     */
    @Override
    protected IStatus doValidate() {
        IStatus superStatus= super.doValidate();
        if (superStatus.getSeverity()==Status.ERROR) {
            return superStatus;
        }
        IStatus localStatus= checkForProblems(loadOpEvaluated);
        loadOpEvaluated=false;
        if (localStatus.isOK()) {
            return superStatus;
        }
        return localStatus;
    }

    /**
     * Always builds a new ProblemReport and fires it with the previous report as the old value.
     * The dilemma handler model is recomputed only when the call follows an evaluated load
     * operation.
     */
    IStatus checkForProblems(boolean fromLoadOp) {
        ProblemReport previous = problems;
        problems= new ProblemReport(this, fromLoadOp);
        IStatus status = problems.evaluate();
        if (fromLoadOp) {
            calculateDilemmaHandlerModel();
        }
        firePropertyChange(PROBLEM_REPORT_PROPERTY, previous, problems);

        return status;
    }

    /**
     * When there is no tree, each item maps to a list holding only itself, matching the fallback
     * of FolderTree.getAncestors.
     */
    public Map<NamedSiloedItem, List<NamedSiloedItem>> getAncestorsFromTree(Set<NamedSiloedItem> set) {
        if (folderTree == null) {
            Map<NamedSiloedItem, List<NamedSiloedItem>> result= new HashMap<NamedSiloedItem, List<NamedSiloedItem>>();
            for (Object o : set) {
                if (o instanceof NamedSiloedItem) {
                    NamedSiloedItem item=(NamedSiloedItem)o;
                    result.put(item, Collections.<NamedSiloedItem>singletonList(item));
                }
            }
            return result;
        }
        return folderTree.getAncestors(set);
    }

    /**
     * Looks up the item's component wrapper by UUID, then its report by the project folder's item
     * UUID.
     */
    public IAncestorReport getAncestorReport(NamedSiloedItem namedSiloedItem) {
        WorkspaceComponentWrapper component= getComponent(namedSiloedItem);
        return getAncestorReport(component, namedSiloedItem);
    }


    /**
     * Returns null while the projects have not been fetched, rather than failing on the null map.
     */
    private IAncestorReport getAncestorReport(WorkspaceComponentWrapper component, NamedSiloedItem namedSiloedItem) {
        if (isProjectsNull()) {
            return null;
        }
        Map<UUID, IAncestorReport> reports = dotProjectsMap.get(component);
        return reports.get(namedSiloedItem.getItemUUID());
    }

    private WorkspaceComponentWrapper getComponent(NamedSiloedItem namedSiloedItem) {
        return componentWrappers.get(namedSiloedItem.getComponentUUID());
    }

    private WorkspaceComponentWrapper getComponent(UUID componentId) {
        return componentWrappers.get(componentId);
    }

    /**
     * The third argument is true only for RELOAD_OUT_OF_SYNC; the old configuration becomes the
     * old value of the fired event.
     */
    private void calculateDilemmaHandlerModel() {
        DilemmaHandlerConfiguration old= dilemmaHandlerConfiguration;
        dilemmaHandlerConfiguration= new DilemmaHandlerConfiguration(getLoadOperation(), getLoadDilemmaHandler(), getLoadType() == RELOAD_OUT_OF_SYNC);
        firePropertyChange(DILEMMA_HANDLER_CONFIGURATION_PROPERTY, old, dilemmaHandlerConfiguration);
    }

    public DilemmaHandlerConfiguration getDilemmaHandlerConfiguration() {
        return dilemmaHandlerConfiguration;
    }

    /**
     * Returns null until initWrappers has completed; otherwise it returns the live values view of
     * the map.
     */
    public Collection<WorkspaceComponentWrapper> getComponentWrappers() {
        if (componentWrappers==null) {
            return null;
        }
        return componentWrappers.values();
    }

    public Set<ItemId<IComponent>> getComponents() {
        return components;
    }

    /**
     * Valid only after initProjects, and only for a component that still has a wrapper.
     */
    public Collection<IAncestorReport> getProjects(WorkspaceComponentWrapper component) {
        return dotProjectsMap.get(component).values();
    }

    /**
     * Filters the root children down to folder handles, keyed by name. It returns null when the
     * component has no entry, and an empty map when the component has entries but no folders.
     */
    public Map<String, IFolderHandle> getFolders(WorkspaceComponentWrapper wrapper) {
        Map<String, IFolderHandle> foldersOnly = new HashMap<String, IFolderHandle>();
        Map<String, IVersionableHandle> children = childrenForRoots.get(wrapper);
        if (children == null) return null;
        for (Entry<String, IVersionableHandle> entry : children.entrySet()) {
            if (entry.getValue() instanceof IFolderHandle) {
                foldersOnly.put(entry.getKey(), (IFolderHandle) entry.getValue());
            }
        }
        return foldersOnly;
    }

    public Map<String, IVersionableHandle> getVersionables(WorkspaceComponentWrapper wrapper) {
        return childrenForRoots.get(wrapper);
    }

    public Set<IAncestorReport> getOuterDotProjects(WorkspaceComponentWrapper component) {
        return outerDotProjectsMap.get(component);
    }

    public ProblemReport getProblems() {
        return problems;
    }

    public int getLoadType() {
        return loadType;
    }

    /**
     * Does nothing when the type is unchanged. The selection is marked stale only when the
     * normalized types differ, so switching between LOAD_TOP_LEVEL_FOLDERS and
     * BROWSE_FOR_FOLDERS_TO_LOAD keeps it, while switching from 2 to 1 does not. The extra wizard
     * is always cleared, so setExtraWizard is what sets one.
     */
    public void setLoadType(int loadType) {
        if (this.loadType!=loadType)
        {
            int oldType= this.loadType;
            this.loadType = loadType;
            if (normalizeLoadType(oldType) != normalizeLoadType(loadType)) {
                getSelectedFolders().makeStale();
            }

            extraLoadWizard = null;
            extraLoadWizardId = null;

            // Old requests are dropped here; new ones are built only when the selection next
            // changes.
            removeAllRequests();
            firePropertyChange(LOAD_TYPE_PROPERTY, oldType, loadType);
            adjustEclipseSpecificOptions();
        }
    }

    /**
     * Sets the type directly. Unlike setLoadType, it fires no property change and leaves the load
     * requests and the eclipse-specific options unchanged; the selection is marked stale only when
     * arriving from another type.
     */
    public void setExtraWizard(IExtraLoadWizard extraLoadWizard, String wizardId) {
        extraLoadWizardId = wizardId;
        this.extraLoadWizard = extraLoadWizard;
        if (loadType != LOAD_FROM_EXTRA_WIZARD) {
            getSelectedFolders().makeStale();
        }
        loadType = LOAD_FROM_EXTRA_WIZARD;
    }

    /**
     * LOAD_ECLIPSE_PROJECTS forces the options to 1, and bit 4 is set only for RELOAD_OUT_OF_SYNC.
     * For example, options 5 under LOAD_TOP_LEVEL_FOLDERS become 1, while options 1 under
     * RELOAD_OUT_OF_SYNC become 5.
     */
    private void adjustEclipseSpecificOptions() {
        int options= getEclipseSpecificOptions();
        if (getLoadType() == LOAD_ECLIPSE_PROJECTS) {
            options=1;
        }
        if (getLoadType() == RELOAD_OUT_OF_SYNC) {
            options=options|4;
        }
        else {
            if ((options&4)!=0) {
                // The subtraction runs only when bit 4 is set, so it clears that bit without
                // touching the others.
                options-=4;
            }
        }
        setEclipseSpecificOptions(options);
    }

    @Override
    protected void rememberEclipseLoadPreference() {
        // The options for these two types are imposed by adjustEclipseSpecificOptions, so they are
        // not saved as the user's preference.
        if (getLoadType() == RELOAD_OUT_OF_SYNC || getLoadType() == LOAD_ECLIPSE_PROJECTS) {
            return;
        }

        super.rememberEclipseLoadPreference();
    }

    /**
     * Maps browsing onto top-level folders, because both select from the same root-level folders.
     */
    private int normalizeLoadType(int loadType2) {
        if (loadType2 == BROWSE_FOR_FOLDERS_TO_LOAD) {
            return LOAD_TOP_LEVEL_FOLDERS;
        }
        return loadType2;
    }

    @Override
    public void finished() {
        super.finished();
        // DO_NOT_LOAD_ANYTHING and RELOAD_OUT_OF_SYNC are not stored, so the next wizard starts
        // from the last regular choice.
        if (loadType != DO_NOT_LOAD_ANYTHING && loadType != RELOAD_OUT_OF_SYNC) {
            getSettings().put(LOAD_TYPE_PREFERENCE, loadType);
        }
        if (loadType == LOAD_FROM_LOAD_RULE_FILE) {
            // The location type is sanitized again because setLoadRuleLocationType accepts any
            // number.
            int locationType = sanitizeLoadRuleLocationType(getLoadRuleLocationType());
            getSettings().put(LOAD_RULE_LOCATION_TYPE_PROPERTY, locationType);

            if (locationType == LOCAL_LOAD_RULE_TYPE) {
                // The local path is stored in portable form, matching the Path.fromPortableString
                // call used when it is read back.
                IPath path = (IPath) getLocalLoadRuleLocation().getAdapter(IPath.class);
                if (path != null) {
                    getSettings().put(LOCAL_LOAD_RULE_LOCATION_PROPERTY, path.toPortableString());
                }
            } else if (locationType == REMOTE_LOAD_RULE_TYPE) {
                getSettings().put(REMOTE_LOAD_RULE_PROPERTY, fRemoteLoadRule.getDialogSettingProperty());
            }
        }
        if (loadType == LOAD_FROM_EXTRA_WIZARD) {
            getSettings().put(EXTRA_LOAD_WIZARD_ID, extraLoadWizardId);
        }
    }

    public SelectedFoldersSet getSelectedFolders() {
        return selectedFolders;
    }

    @SuppressWarnings("nls")
    public void refreshSelectedFolders(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        // Three units: login, fetching the data the current type needs, and the selection step.
        SubMonitor sub= SubMonitor.convert(monitor, Messages.LoadOperationInput_3, 3);
        login(sub.newChild(1));

        // The types other than projects, out-of-sync reload and load rule file all select from
        // root-level children, so initRoots serves them all, including the extra wizard.
        if (getLoadType()==LOAD_ECLIPSE_PROJECTS) {
            initProjects(sub.newChild(1));
        }
        else if (getLoadType() == RELOAD_OUT_OF_SYNC) {
            initSharesOutOfSync(sub.newChild(1));
        }
        else if (getLoadType() == LOAD_FROM_LOAD_RULE_FILE) {
            initWrappers(sub.newChild(1));
        }
        else {
            initRoots(sub.newChild(1));
        }
        // Load rule files do not use a selection. Only a stale selection is replaced, so choices
        // the user has already made survive a refresh.
        if (selectedFolders != null && getLoadType() != LOAD_FROM_LOAD_RULE_FILE) {
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (selectedFolders.isStale()) {
                        selectAll();
                    }
                }
            });
        }
    }

    /**
     * Builds the candidate list for the current type and hands it to update, which replaces the
     * selection and clears the stale flag. When the type is LOAD_FROM_EXTRA_WIZARD but no wizard
     * instance is set, the list stays empty and the selection is cleared.
     */
    public void selectAll() {
        Collection<NamedSiloedItem> newElements = new ArrayList<NamedSiloedItem>();
        if (getLoadType() == LOAD_ECLIPSE_PROJECTS) {
            for (Entry<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> entry: dotProjectsMap.entrySet()) {
                WorkspaceComponentWrapper component = entry.getKey();
                // Only the outermost projects are offered, so nested projects are not selected on
                // top of their containers.
                Set<IAncestorReport> reports = getOuterDotProjects(component);
                for (IAncestorReport report : reports) {
                    newElements.add(new NamedSiloedItem(component.getComponent(), report));
                }
            }
        } else if (getLoadType() == RELOAD_OUT_OF_SYNC) {
            for (IShareOutOfSync outOfSync : sharesOutOfSync) {
                NamedSiloedItem item = toNamedSiloedItem(outOfSync);
                newElements.add(item);
            }
        } else if (getLoadType() != LOAD_FROM_EXTRA_WIZARD) {
            for (Entry<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> entry : childrenForRoots.entrySet()) {
                WorkspaceComponentWrapper component = entry.getKey();
                Map<String, IVersionableHandle> value = entry.getValue();
                for (Entry<String, IVersionableHandle> folderEntry : value.entrySet()) {
                    if (folderEntry.getValue().getItemType() == Folder.ITEM_TYPE) {
                        newElements.add(new NamedSiloedItem(component.getComponent(), folderEntry.getKey(), folderEntry.getValue()));
                    }
                }
            }
        } else if (getLoadType() == LOAD_FROM_EXTRA_WIZARD) {
            IExtraLoadWizard extraLoadWizard = getCurrentExtraLoadWizard();
            if (extraLoadWizard != null) {
                // Root-level files are offered only when the extra wizard says it can load them.
                boolean selectFiles = extraLoadWizard.canLoadFiles();
                for (Entry<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> entry : childrenForRoots.entrySet()) {
                    WorkspaceComponentWrapper component = entry.getKey();
                    Map<String, IVersionableHandle> value = entry.getValue();
                    for (Entry<String, IVersionableHandle> folderEntry : value.entrySet()) {
                        if (folderEntry.getValue().getItemType() == Folder.ITEM_TYPE || (folderEntry.getValue().getItemType() == FileItem.ITEM_TYPE && selectFiles)) {
                            newElements.add(new NamedSiloedItem(component.getComponent(), folderEntry.getKey(), folderEntry.getValue()));
                        }
                    }
                }
            }
        }
        selectedFolders.update(newElements);
    }

    private NamedSiloedItem toNamedSiloedItem(IShareOutOfSync outOfSync) {
        return NamedSiloedItem.createFor(outOfSync);
    }

    public boolean hasInitialSelection() {
        return hasInitialSelection;
    }

    /**
     * The selection set, its listener, the first problem report and the first dilemma
     * configuration are created only on the first call; later calls just reset the disk-overlap
     * status. The closing handleSelectionChange builds load requests for any seeded initial
     * selection.
     */
    @Override
    public void initialize() {
        super.initialize();
        overlapsOnDiskStatus= new WritableValue();
        overlapsOnDiskStatus.setValue(Status.OK_STATUS);
        if (selectedFolders==null) {
            selectedFolders= new SelectedFoldersSet();
            selectedFolders.addListener(new ISetListener<NamedSiloedItem>() {
                @Override
                public void changed(SetDiff<NamedSiloedItem> diff) {
                    handleSelectionChange();
                }
            });
            problems = new ProblemReport(this, false);
            dilemmaHandlerConfiguration= new DilemmaHandlerConfiguration(getLoadOperation(), getLoadDilemmaHandler(), getLoadType() == RELOAD_OUT_OF_SYNC);
            handleSelectionChange();
        }
    }

    public IFolderTree getFolderTree() {
        return folderTree;
    }

    /**
     * Items are added in iteration order, and addFolder ignores a folder whose parent is not yet
     * in the tree. Validation runs only when something is selected.
     */
    public void updateFolderTree(Set<Object> additions) {
        FolderTree tree = folderTree;
        for (Iterator<Object> iterator = additions.iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            if (object instanceof NamedSiloedItem) {
                tree.addFolder((NamedSiloedItem) object);
            }
        }
        if (!selectedFolders.isEmpty()) {
            validate();
        }
    }

    /**
     * Every load request is rebuilt from scratch on each change, not patched by the diff.
     */
    private void handleSelectionChange() {
        updateLoadRequests();
        // validate is done after add/remove of folders!
        validate();
    }

    /**
     * Each selected item registers its own request through requestLoad, after every earlier
     * request has been removed.
     */
    private void updateLoadRequests() {
        removeAllRequests();
        Collection<NamedSiloedItem> selectedFolders2 = selectedFolders.toCollection();
        for (NamedSiloedItem namedSiloedItem : selectedFolders2) {
            namedSiloedItem.requestLoad(this);
        }
    }

    @Override
    protected void handleSandboxPathChange() {
        super.handleSandboxPathChange();
        // sandbox changed: reload request
        updateLoadRequests();
    }

    @Override
    protected boolean requiresValidationOnChange(String property) {
        // These two properties are fired from inside validation, so exempting them keeps a
        // validation from starting another one.
        if (property.equals(PROBLEM_REPORT_PROPERTY) || property.equals(DILEMMA_HANDLER_CONFIGURATION_PROPERTY)) {
            return false;
        }
        return super.requiresValidationOnChange(property);
    }

    public IObservableValue getOverlapsOnDiskStatus() {
        return overlapsOnDiskStatus;
    }

    public SharesOnDisk getSharesOnDisk() {
        return sharesOnDisk;
    }

    /**
     * The flag makes the next doValidate pass true to checkForProblems, which also recomputes the
     * dilemma handler configuration.
     */
    @Override
    protected void loadRequestEvaluated(IProgressMonitor monitor) {
        sharesOnDisk.updateAfterEvaluation(getSandboxPath(), getLoadOperation());
        loadOpEvaluated=true;
        super.loadRequestEvaluated(monitor);
    }

    /**
     * Returns null when the folder was never added to the tree.
     */
    @Override
    protected String findFolder(IComponentHandle component, IFolderHandle folderToLoad) {
        if (getFolderTree() == null) {
            return null;
        }
        return getFolderTree().findFolder(component, folderToLoad);
    }

    /**
     * A linear scan over the selection by item id, returning the first match's name; the
     * superclass provides the name when nothing matches.
     */
    @Override
    protected String getName(IVersionableHandle handle) {
        Collection<NamedSiloedItem> folders = getSelectedFolders().toCollection();
        for (Iterator<NamedSiloedItem> iterator = folders.iterator(); iterator.hasNext();) {
            NamedSiloedItem namedSiloedItem = iterator.next();
            if (handle.sameItemId(namedSiloedItem.toHandle())) {
                return namedSiloedItem.getName();
            }
        }
        return super.getName(handle);
    }

    /**
     * Returns null for a component unknown to componentWrappers, including those dropped by
     * initProjects or initRoots.
     */
    @Override
    public String getComponentName(UUID component) {
        WorkspaceComponentWrapper wrapper = componentWrappers.get(component);
        if (wrapper != null) {
            return wrapper.getComponent().getName();
        }
        return null;
    }

    @Override
    protected void handlePropertyChange(PropertyChangeEvent event) {
        // A change of sandbox path or eclipse options resets the dilemma handler before the
        // superclass handles the event.
        if(event.getProperty().equals("com.ibm.team.filesystem.ide.ui.SandboxPathProperty") //$NON-NLS-1$
                || event.getProperty().equals("com.ibm.team.filesystem.ide.ui.EclipseSpecificOptionsProperty")) { //$NON-NLS-1$
            getLoadDilemmaHandler().reset();
        }
        super.handlePropertyChange(event);
    }

    public int getLoadRuleLocationType() {
        return fLoadRuleLocationType ;
    }

    /**
     * Accepts any number without sanitizing it; finished() sanitizes before saving, and fires only
     * when the value really changes.
     */
    public void setLoadRuleLocationType(int newType) {
        int oldType = fLoadRuleLocationType ;

        if( newType == oldType ) {
            return ;
        }

        fLoadRuleLocationType = newType ;
        firePropertyChange( LOAD_RULE_LOCATION_TYPE_PROPERTY, oldType, newType );
    }

    /**
     * Example: 2 stays 2, while 0 or 7 becomes 1.
     */
    protected int sanitizeLoadRuleLocationType(int locationType) {
        int type = LOCAL_LOAD_RULE_TYPE;
        if (locationType == LOCAL_LOAD_RULE_TYPE || locationType == REMOTE_LOAD_RULE_TYPE) {
            type = locationType;
        }
        return type;
    }

    public PathLocation getLocalLoadRuleLocation() {
        return fLocalLoadRuleLocation;
    }

    /**
     * The new location is canonicalized before the comparison, so an equivalent path fires no
     * change.
     */
    public void setLocalLoadRuleLocation(PathLocation newLocation) {
        newLocation = (PathLocation) newLocation.getCanonicalForm();
        PathLocation oldLocation = fLocalLoadRuleLocation;

        if (!newLocation.equals(oldLocation)) {
            fLocalLoadRuleLocation = newLocation;
            firePropertyChange(LOCAL_LOAD_RULE_LOCATION_PROPERTY, oldLocation, newLocation);
        }
    }

    /**
     * Returns null for a null or empty setting and for any failure while building or
     * canonicalizing the path.
     */
    protected PathLocation sanitizeLocalLoadRuleLocation(String localLoadRuleString)
    {
        PathLocation location = null;
        if (localLoadRuleString != null && localLoadRuleString.length() > 0) {
            try {
                location = (PathLocation) (new PathLocation(Path.fromPortableString(localLoadRuleString)).getCanonicalForm());
            } catch (Exception e) {
                // did not get a proper path
                // ignore
            }
        }
        return location;
    }

    public RemoteLoadRuleWrapper getRemoteLoadRule() {
        return fRemoteLoadRule;
    }

    /**
     * Fires only when the new rule is not equal to the old one.
     */
    public void setRemoteLoadRule(RemoteLoadRuleWrapper newRemoteLoadRule) {
        RemoteLoadRuleWrapper oldRemoteLoadRule = fRemoteLoadRule;

        if (!newRemoteLoadRule.equals(oldRemoteLoadRule)) {
            fRemoteLoadRule = newRemoteLoadRule;
            firePropertyChange(REMOTE_LOAD_RULE_PROPERTY, oldRemoteLoadRule, newRemoteLoadRule);
        }
    }

    protected ContributorPlaceWrapper getWorkspaceWrapper() {
        return workspaceWrapper;
    }

    /**
     * Seven units are budgeted. Only LOAD_FROM_LOAD_RULE_FILE builds a new load operation here,
     * from the chosen rule file; every other type evaluates the operation already in place.
     */
    @Override
    public void evaluateLoadRequests(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {

        SubMonitor sub = SubMonitor.convert(monitor, null, 7);

        login(sub.newChild(1));

        if (getLoadType() == LOAD_FROM_LOAD_RULE_FILE) {
            ILoadRule2 loadRule = null;

            // The strict UTF-8 decoder reports malformed or unmappable bytes as errors instead of
            // replacing them; a missing file becomes a FileSystemException naming the path.
            if (getLoadRuleLocationType() == LOCAL_LOAD_RULE_TYPE && fLocalLoadRuleLocation != null) {
                Reader input = null;
                File file = new File(fLocalLoadRuleLocation.toOSString());
                try {
                    FileInputStream fis = new FileInputStream(file);
                    CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()  //$NON-NLS-1$
                                                .onMalformedInput(CodingErrorAction.REPORT)
                                                .onUnmappableCharacter(CodingErrorAction.REPORT) ;
                    input = new BufferedReader( new InputStreamReader( fis , decoder ) ) ;
                } catch (FileNotFoundException e) {
                    throw new FileSystemException(NLS.bind(Messages.LoadWizardInput_LocalLoadRuleNotFound, fLocalLoadRuleLocation.toOSString()), e);
                }
                loadRule = ILoadRuleFactory.loadRuleFactory.getLoadRule(getWorkspaceConnection(), input, true, sub.newChild(1)) ;
            } else if (getLoadRuleLocationType() == REMOTE_LOAD_RULE_TYPE && fRemoteLoadRule != null) {
                // A wrapper-based instance may have no connection yet, so one is obtained from the
                // wrapper.
                IWorkspaceConnection connection = getWorkspaceConnection();
                if (connection == null) {
                    connection = getWorkspaceWrapper().getWorkspaceConnection(sub.newChild(1));
                }
                loadRule = fRemoteLoadRule.getLoadRule(connection, true, sub.newChild(1));
            }

            // The rule is null when the chosen location type has nothing usable, such as a local
            // type with no path or a remote type with no rule.
            if (loadRule == null) {
                throw new FileSystemException(Messages.LoadWizardInput_ErrorCreatingLoadRule);
            }

            ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(getSandboxPath(), false);

            if (workspaceWrapper == null) {
                // list all components when workspaceWrapper is not specified
                List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(components.size());
                for (ItemId<IComponent> item : components) {
                    IComponentHandle handle = (IComponentHandle)item.toHandle();
                    componentHandles.add(handle);
                }
                setLoadOperation(loadRule.getLoadOp(sandbox, componentHandles, getLoadDilemmaHandler(), sub.newChild(1)));
            } else {
                // if workspaceWrapper is set, list only component in workspace
                setLoadOperation(loadRule.getLoadOp(sandbox, getLoadDilemmaHandler(), sub.newChild(1)));
            }
        }

        // Whatever the branch above used, the remaining two units go to evaluating the requests
        // and to the notification that follows.
        sub.setWorkRemaining(2);

        getLoadOperation().evaluateLoadRequests(sub.newChild(1));

        // Refreshes sharesOnDisk and sets the flag that the next validation consumes.
        loadRequestEvaluated(sub.newChild(1));
    }
}
