/*
 * Holds the state behind a load wizard: the chosen load type, the components to load, the user's
 * selection of folders or projects, and the load-rule settings, and turns that selection into load
 * requests on the inherited load operation. The constructor reads stored dialog settings first,
 * then the connection and its components, then any initial selection. initialize() must run
 * afterwards to create the SelectedFoldersSet, whose listener rebuilds every load request and
 * revalidates on each change. refreshSelectedFolders picks, by load type, which lazy repository
 * fetch to run (initProjects, initRoots, initSharesOutOfSync or initWrappers), and selectAll then
 * fills the selection from that data. finished() writes the chosen type and load-rule settings
 * back for the next run.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadRuleFactory;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.ContextNameUtil;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.rcp.ui.internal.util.PathUtils;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.SetDiff;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.AbstractSetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetListener;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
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

public class LoadWizardInput extends LoadOperationInput {

	/**
	 * Dialog-settings keys for the last load type and the extra wizard's id. initializeLoadType
	 * reads them and finished writes them.
	 */
	private static final String LOAD_TYPE_PREFERENCE = "com.ibm.team.filesystem.ide.ui.LoadTypePreference"; 
	private static final String EXTRA_LOAD_WIZARD_ID = "com.ibm.team.filesystem.ide.ui.ExtraLoadWizardPreference"; 
	/**
	 * Sentinel kept in storedPathWithinSandbox when the user opts out of a parent folder.
	 * storeSandboxSubfolder turns it into an empty parent folder on the workspace connection, and
	 * useParentFolder and getPathWithinSandbox treat it like an empty path.
	 */
	private static final String DO_NOT_USE_PARENT_FOLDER = "_dO_NoT_uSe_PaReNt_FoLdEr_";
	
	/** Load Eclipse Projects in a component.  */
	public static final int LOAD_ECLIPSE_PROJECTS = 1;
	/** Load top-level Folders and folder with no parents or project relations.  */
	public static final int LOAD_TOP_LEVEL_FOLDERS = 2;
	/** Browse for Folders to load in.  */
	public static final int BROWSE_FOR_FOLDERS_TO_LOAD = 3;
	/** Do not load anything into the Sandbox. */
	public static final int DO_NOT_LOAD_ANYTHING = 4;
	/** Reload out of sync items from the last previous load. */
	public static final int RELOAD_OUT_OF_SYNC = 5;
	/** Load using a Load Rule file. */
	public static final int LOAD_FROM_LOAD_RULE_FILE = 6;
	/** Load using a Load Wizard (extension point) */
	public static final int LOAD_FROM_EXTRA_WIZARD = 7;
	
	/** Load Rule is located in the sandbox */
	public static final int LOCAL_LOAD_RULE_TYPE = 1;
	/** Load Rule is located in the repository */
	public static final int REMOTE_LOAD_RULE_TYPE = 2;

	
	/**
	 * Property names passed to firePropertyChange. requiresValidationOnChange exempts
	 * PROBLEM_REPORT_PROPERTY and DILEMMA_HANDLER_CONFIGURATION_PROPERTY from triggering
	 * revalidation.
	 */
	public static final String LOAD_TYPE_PROPERTY = "com.ibm.team.filesystem.ide.ui.LoadTypeProperty"; //$NON-NLS-1$
	public static final String PROBLEM_REPORT_PROPERTY = "com.ibm.team.filesystem.ide.ui.ErrorMessageProperty"; //$NON-NLS-1$
	public static final String DILEMMA_HANDLER_CONFIGURATION_PROPERTY = "com.ibm.team.filesystem.ide.ui.DilemmaHandlerConfigurationProperty"; //$NON-NLS-1$
	public static final String LOAD_RULE_LOCATION_TYPE_PROPERTY = "com.ibm.team.filesystem.ide.ui.LoadRuleLocationTypeProperty"; //$NON-NLS-1$
	public static final String LOCAL_LOAD_RULE_LOCATION_PROPERTY = "com.ibm.team.filesystem.ide.ui.LocalLoadRuleLocationProperty"; //$NON-NLS-1$
	public static final String REMOTE_LOAD_RULE_PROPERTY = "com.ibm.team.filesystem.ide.ui.RemoteLoadRuleProperty"; //$NON-NLS-1$
	public static final String PRESERVE_LOCAL_CHANGES_PROPERTY = "com.ibm.team.filesystem.ide.ui.RemoteLoadRuleProperty"; //$NON-NLS-1$
	
	/**
	 * Holds one of the LOAD_* constants. When read from settings, ensureLoadTypeValid limits it to
	 * 1..7 and excludes DO_NOT_LOAD_ANYTHING.
	 */
	private int loadType;
	/**
	 * Only meaningful while loadType is LOAD_FROM_EXTRA_WIZARD. setLoadType and
	 * ensureLoadTypeValid clear it, together with extraLoadWizard.
	 */
	private String extraLoadWizardId;
	private IExtraLoadWizard extraLoadWizard;
	
	/**
	 * Components to load. They come from the constructor argument or, when that is null, from
	 * initializeComponentsFromConnection: all components of a workspace connection, or the single
	 * component of a baseline connection.
	 */
	private Set<ItemId<IComponent>> components;
	/**
	 * Filled by initRoots with each component's root children by name, kept only when they are
	 * folders or files. It stays null until then, which isRootsNull uses as its flag.
	 */
	private Map<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> childrenForRoots;
	
	/**
	 * Wrappers by component UUID, built once by initWrappers. initProjects and initRoots remove
	 * the wrappers of components the server reply left out, so this map can hold fewer entries
	 * than components.
	 */
	private Map<UUID, WorkspaceComponentWrapper>  componentWrappers;
	/**
	 * Filled by initProjects with each component's .project ancestor reports, keyed by the project
	 * folder's item id. Null means not fetched yet; it is assigned last, after
	 * outerDotProjectsMap.
	 */
	private Map<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> dotProjectsMap;
	/**
	 * For each component, the project reports not nested inside another project, as chosen by
	 * findOuterDotProjects. selectAll uses it for LOAD_ECLIPSE_PROJECTS.
	 */
	private Map<WorkspaceComponentWrapper, Set<IAncestorReport>> outerDotProjectsMap;
	private SelectedFoldersSet selectedFolders;
	/**
	 * initializeSelection can fill this before the SelectedFoldersSet exists. The set's
	 * constructor then finds it non-empty and does not start out stale.
	 */
	Collection<NamedSiloedItem> elements = new HashSet<NamedSiloedItem>();  // Master contents of SelectedFoldersSet listeners
	/**
	 * Created in initialize with an OK status and handed out through getOverlapsOnDiskStatus.
	 */
	private IObservableValue overlapsOnDiskStatus;
	/**
	 * The latest report. checkForProblems replaces it and fires the old and new values under
	 * PROBLEM_REPORT_PROPERTY.
	 */
	private ProblemReport problems;
	private boolean hasInitialSelection;
	
	private final FolderTree folderTree = new FolderTree();
	private final SharesOnDisk sharesOnDisk = new SharesOnDisk();
	/**
	 * Set by the dilemma handler in initSharesOutOfSync, or to an empty set when the verify run
	 * reported nothing. selectAll iterates it in RELOAD_OUT_OF_SYNC mode.
	 */
	private Collection<IShareOutOfSync> sharesOutOfSync;
	/**
	 * Set by loadRequestEvaluated, then read and cleared by the next doValidate. Only the
	 * validation right after an evaluation builds a new dilemma handler model.
	 */
	private boolean loadOpEvaluated;
	private DilemmaHandlerConfiguration dilemmaHandlerConfiguration;
	
	/**
	 * Either LOCAL_LOAD_RULE_TYPE or REMOTE_LOAD_RULE_TYPE after loading, because
	 * initializeLoadRuleData sanitizes the stored value.
	 */
	private int fLoadRuleLocationType;
	/**
	 * Kept in canonical form by setLocalLoadRuleLocation and sanitizeLocalLoadRuleLocation. It is
	 * null when no usable path was stored.
	 */
	private PathLocation fLocalLoadRuleLocation;
	private RemoteLoadRuleWrapper fRemoteLoadRule;
	
	/**
	 * Its inverse is passed to the load operation's setPreserveLocalChanges in initialize and
	 * whenever it changes.
	 */
	private boolean overwriteLocalChanges;
	
	/**
	 * Comes from the workspace configuration and is the last fallback in useParentFolder.
	 */
	private boolean useSandboxSubfolderAsDefault = false;
	/**
	 * The parent folder stored on the workspace connection, or "" for other connection types. It
	 * is set once in initializeConnection.
	 */
	private String currentSandboxSubfolder;
	/**
	 * The value the user last set through setAndRefreshPathWithinSandbox. It is null until then
	 * and takes precedence over currentSandboxSubfolder.
	 */
	private String storedPathWithinSandbox;
	private IConnection connection;
	/**
	 * True when the constructor got no component list, so the whole connection is loaded.
	 * evaluateLoadRequests then uses the getLoadOp overload without explicit components.
	 */
	private boolean workspaceSelected;
	
	/**
	 * An in-memory folder tree per component, grown from the items passed to updateFolderTree.
	 * Root nodes are created lazily from the component wrapper. allFolders indexes every node by
	 * folder id and component id, so lookups by handle need no tree walk.
	 */
	private class FolderTree implements IFolderTree{
		private final Map<UUID, FolderNode> componentRoots = new HashMap<UUID, FolderNode>();
		private final Map<SiloedItemId<IFolder>, FolderNode> allFolders = new HashMap<SiloedItemId<IFolder>, FolderNode>();


		/**
		 * Returns the folder's path relative to its component root, or null if that folder has not
		 * been added to the tree.
		 */
		public String findFolder(IComponentHandle component, IFolderHandle folderToLoad) {
			FolderNode folderNode = allFolders.get(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE, folderToLoad.getItemId(), component.getItemId()));
			if (folderNode != null)
				return folderNode.getPath();
			return null;
		}
		
		/**
		 * Maps each item to its chain of ancestors from the component root down. Entries that are
		 * not NamedSiloedItem are skipped.
		 */
		public Map<NamedSiloedItem, List<NamedSiloedItem>> getAncestors(Set<NamedSiloedItem> set) {
			Map<NamedSiloedItem, List<NamedSiloedItem>> result = new HashMap<NamedSiloedItem, List<NamedSiloedItem>>();
			for (Object o : set) {
				if (o instanceof NamedSiloedItem) {
					NamedSiloedItem item = (NamedSiloedItem)o;
					result.put(item, getAncestors(item));
				}
			}
			return result;
		}

		/**
		 * Walks the item's path segment by segment from the component root and collects each node
		 * it reaches. For example, path "a/b" with nodes for a and b gives [root, a, b]; if only a
		 * exists, the walk stops and gives [root, a].
		 */
		private List<NamedSiloedItem> getAncestors(NamedSiloedItem item) {
			FolderNode node = componentRoots.get(item.getComponentUUID());
			List<NamedSiloedItem> result = new ArrayList<NamedSiloedItem>();
			if (node != null) {
				String path = item.getFQName();
				// Items without a fully qualified name are found through allFolders by item id, so
				// their path comes from the tree.
				if (path == null) {
					FolderNode folderNode = allFolders.get(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE, item.getItemUUID(), item.getComponentUUID()));
					if (folderNode != null) {
						path = folderNode.getPath();
					}
				} 
				if (path != null) {
					String[] segments = PathUtils.getSegments(path);
					result.add(node.toNamedSiloedItem());
					for (int i = 0; i < segments.length; i++) {
						String segment = segments[i];
						node = node.getChild(segment);
						if (node == null)
							break;
						else
							result.add(node.toNamedSiloedItem());
					}
				}
			}
			// When the component has no root yet or the path cannot be resolved, the item stands
			// as its own single ancestor, so callers never get an empty list.
			if (result.isEmpty())
				result.add(item);
			return result;
		}

		/**
		 * Attaches the item under the node at its parent path. If that parent is not in the tree
		 * yet, the item is dropped, so parents must be added before children. For example, adding
		 * "a/b" before "a" leaves "a/b" out.
		 */
		public void addFolder(NamedSiloedItem namedSiloesItem) {
			if (allFolders.get(namedSiloesItem) == null) {
				final UUID componentId = namedSiloesItem.getComponentUUID();
				FolderNode componentRoot = getRoot(componentId);
				FolderNode parent = componentRoot.getNode(PathUtils.getParentFolderPath(namedSiloesItem.getFQName()));
				if (parent != null) {
					FolderNode folderNode = parent.addChild(namedSiloesItem);
					allFolders.put(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE, folderNode.getItemId(), componentId), folderNode);
				}
			}
		}

		/**
		 * Creates the component's root node on first use from its wrapper. componentWrappers must
		 * already hold that component, because the lookup result is used without a null check.
		 */
		private FolderNode getRoot(UUID componentId) {
			FolderNode folderNode = componentRoots.get(componentId);
			if (folderNode == null) {
				final IComponent component = getComponent(componentId).getComponent();
				folderNode = new RootNode(componentId, component.getRootFolder().getItemId(), component.getName());
				componentRoots.put(componentId, folderNode);
				allFolders.put(new SiloedItemId<IFolder>(IFolder.ITEM_TYPE, folderNode.getItemId(), componentId), folderNode);
			}
			return folderNode;
		}
	}
	
	/**
	 * A tree node whose children are keyed by name. The parent link lets subclasses build paths
	 * upward.
	 */
	private abstract class FolderNode {
		
		private final FolderNode parent;
		private final Map<String, FolderNode> children = new HashMap<String, FolderNode>();
		
		protected FolderNode(FolderNode parent) {
			this.parent = parent;
		}
		
		public abstract NamedSiloedItem toNamedSiloedItem();

		public abstract String getPath();
		
		/**
		 * Resolves a relative path one segment at a time. An empty path returns this node, and any
		 * missing segment returns null.
		 */
		public FolderNode getNode(String path) {
			if (PathUtils.isEmptyPath(path))
				return this;
			String[] segments = PathUtils.getSegments(path);
			FolderNode node = this;
			for (int i = 0; i < segments.length; i++) {
				String segment = segments[i];
				node = node.getChild(segment);
				if (node == null)
					return null;
			}
			return node;
		}
		
		private FolderNode getChild(String segment) {
			return children.get(segment);
		}

		public FolderNode getParent() { return parent; }
		public abstract String getName();
		public abstract UUID getItemId();
		
		/**
		 * A new child replaces any existing child with the same name.
		 */
		public FolderNode addChild(NamedSiloedItem namedSiloesItem) {
			FolderNode child = new NamedItemWrapperNode(this, namedSiloesItem);
			children.put(child.getName(), child);
			return child;
		}

	}
	
	/**
	 * Wraps a selected or browsed item. Its path is built recursively from the parent's path plus
	 * its own name.
	 */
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
		
		@Override
		public String getPath() {
			return PathUtils.appendPath(getParent().getPath(), getName());
		}
	}

	/**
	 * Stands for a component's root folder. Its empty name and path mean child paths start
	 * directly below the root, and toNamedSiloedItem yields an item carrying the component name
	 * and an empty path.
	 */
	private class RootNode extends FolderNode {
		private final UUID componentId;
		private final UUID itemId;
		private final String componentName;

		public RootNode(UUID componentId, UUID itemId, String componentName) {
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
			return new NamedSiloedItem(componentName, componentId, itemId, ""); //$NON-NLS-1$
		}
		
		@Override
		public String getPath() {	
			return getName();
		}
	}

	/**
	 * An observable set backed by the outer elements collection. Every change fires a SetDiff or
	 * removal event to listeners; initialize registers handleSelectionChange as one.
	 */
	public final class SelectedFoldersSet extends AbstractSetWithListeners<NamedSiloedItem> {
		
		public SelectedFoldersSet(){
			if (elements.isEmpty()) {
				setStale(true);  //only updated manually the first time
			}
		}
		
		@Override
		protected Collection<NamedSiloedItem> computeElements() {
			return elements;
		}
		
		/**
		 * Replaces the contents with newElements and fires one diff, even when nothing changed,
		 * after clearing the stale flag. Null entries are not added. For example, elements {A,B}
		 * updated to {B,C} adds C, removes A and fires removed {A}, added {C}.
		 */
		public void update(Collection<NamedSiloedItem> newElements) {
			checkRealm();
			Collection<NamedSiloedItem> added = new HashSet<NamedSiloedItem>();
			Collection<NamedSiloedItem> removed = new HashSet<NamedSiloedItem>();
			for (NamedSiloedItem item : newElements) {
				if (item != null && !elements.contains(item)) {
					elements.add(item);
					added.add(item);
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
		 * Does nothing for null or already selected items. With removeOverlapingItems, any
		 * selected ancestor or descendant of the item is removed and reported in the same diff.
		 */
		public void add(NamedSiloedItem item, boolean removeOverlapingItems) {
			if (item != null && !elements.contains(item)) {
				Collection<NamedSiloedItem> removed = new HashSet<NamedSiloedItem>();
				internalAdd(item, removeOverlapingItems, removed);
				Set<NamedSiloedItem> added = Collections.singleton(item);
				fireDiff(SetDiff.create(removed, added));
			}
		}
		
		/**
		 * Adds each new item in turn and fires a single combined diff, and only when something
		 * changed.
		 */
		public void addAll(Set<NamedSiloedItem> items, boolean removeOverlapingItems) {
			Collection<NamedSiloedItem> removed = new HashSet<NamedSiloedItem>();
			Collection<NamedSiloedItem> added = new HashSet<NamedSiloedItem>();
			for (NamedSiloedItem item : items) {
				if (item != null && !elements.contains(item)) {
					internalAdd(item, removeOverlapingItems, removed);
					added.add(item);
				}
			}
			if (removed.size() > 0 || added.size() > 0)
				fireDiff(SetDiff.create(removed, added));
		}
		
		/**
		 * The overlap check also sees items added earlier in the same addAll call. Of two nested
		 * items passed together, the later one survives.
		 */
		private void internalAdd(NamedSiloedItem item, boolean removeOverlapingItems, Collection<NamedSiloedItem> removed) {
			if (removeOverlapingItems) {
				for (Iterator<NamedSiloedItem> iterator = elements.iterator(); iterator.hasNext();) {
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
		 * If the item itself is not selected, every selected descendant is removed in one event;
		 * otherwise only the item is removed. For example, with {a/b, a/c} selected, removing a
		 * drops both.
		 */
		public void remove(NamedSiloedItem item, boolean removeChildren) {
			if (!elements.contains(item)) {
				Collection<NamedSiloedItem> removed = new HashSet<NamedSiloedItem>();
				for (Iterator<NamedSiloedItem> iterator = elements.iterator(); iterator.hasNext();) {
					NamedSiloedItem other = iterator.next();
					if (item.isParentOf(other)) {
						removed.add(other);
						iterator.remove();
					}
				}			
				if (removed.size() > 0) {
					fireCollectionRemoved(removed);
				}
			} else {
				elements.remove(item);
				fireCollectionRemoved(Collections.singleton(item));
			}
		}
		
		/**
		 * Items that are not selected are ignored. One removal event is fired if anything was
		 * removed.
		 */
		public void removeAll(Set<NamedSiloedItem> items) {
			Collection<NamedSiloedItem> removed = new HashSet<NamedSiloedItem>();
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
		 * Collects the selected items that belong to the given component.
		 */
		public Set<NamedSiloedItem> getFoldersFor(IComponent component) {
			Set<NamedSiloedItem> result = new HashSet<NamedSiloedItem>();
			for (NamedSiloedItem item : elements) {
				if (item.isContainedInComponent(component))
					result.add(item);
			}
			return result;
		}

		public boolean contains(NamedSiloedItem namedSiloedItem) {
			return elements.contains(namedSiloedItem);
		}

		/**
		 * Copies the contents before clearing so listeners receive what was removed. Nothing is
		 * fired when the set was already empty.
		 */
		@Override
		public void clear() {
			Collection<NamedSiloedItem> removed = new HashSet<NamedSiloedItem>();
			removed.addAll(elements);
			elements.clear();
			if (!removed.isEmpty())
				fireCollectionRemoved(removed);
		}
		
		@Override
		public boolean isEmpty() {
			return elements.isEmpty();
		}

		/**
		 * Iterate through the items selected and determine if any of them are children of the 
		 * parent passed in.
		 * @param parent
		 * @return
		 */
		public boolean containsChildOf(NamedSiloedItem parent) {
			for (Iterator<NamedSiloedItem> itr = elements.iterator(); itr.hasNext();) {
				NamedSiloedItem item = itr.next();
				if (parent.isParentOf(item)) return true;
			}
			return false;
		}
	}

	/**
	 * Order matters: the stored load type is read first so initializeSelection can override it,
	 * and the connection must be set before any fetch. The SelectedFoldersSet is not created here;
	 * initialize() does that.
	 */
	public LoadWizardInput(IConnection connection, Collection<? extends IComponentHandle> components, Set<NamedSiloedItem> initialSelection, IProgressMonitor monitor) throws TeamRepositoryException {
		initializeLoadType();
		initializeLoadRuleData();
		initializeConnection(connection, components, monitor);
		initializeSelection(initialSelection);	
	}
	
	/**
	 * Any non-null selection, even an empty one, switches to BROWSE_FOR_FOLDERS_TO_LOAD, except
	 * when an extra wizard is the chosen type. The selection is also added to elements.
	 */
	private void initializeSelection(Set<NamedSiloedItem> initialSelection) {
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

	/**
	 * Stores the connection and components, then gives 30% of the progress to reading shares on
	 * disk and 70% to the workspace's parent folder configuration.
	 */
	private void initializeConnection(IConnection connection, Collection<? extends IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException {
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		this.connection = connection;
		if (components != null) {
			this.components = new HashSet<ItemId<IComponent>>();
			for (IComponentHandle handle : components) {
				ItemId<IComponent> component = ItemId.create(handle);
				this.components.add(component);
			}
		}
		else {
			workspaceSelected = true;
			initializeComponentsFromConnection(connection);
		}
		sharesOnDisk.initialize(connection, progress.newChild(30));
		
		// currentSandboxSubfolder has no initializer, so this runs on construction and records the
		// connection's parent folder. Non-workspace connections get "".
		if (currentSandboxSubfolder == null) {
			useSandboxSubfolderAsDefault = getWorkspaceConnection().getWorkspaceParentFolderConfigurationData(progress.newChild(70));
		    currentSandboxSubfolder = ""; //$NON-NLS-1$
			if (connection != null && connection instanceof IWorkspaceConnection) {
				IWorkspaceConnection wsConnection = (IWorkspaceConnection) connection;
				currentSandboxSubfolder = wsConnection.getParentFolder();
			}
		}
	}

	
	public String getCurrentExtraLoadWizardId() {
		return extraLoadWizardId;
	}
	
	public IExtraLoadWizard getCurrentExtraLoadWizard() {
		return extraLoadWizard;
	}
	
	/**
	 * Restores the last load type from settings, and the extra wizard id when that type was an
	 * extra wizard.
	 */
	private void initializeLoadType() {
		try {
			loadType = getSettings().getInt(LOAD_TYPE_PREFERENCE);
			extraLoadWizard = null;
			extraLoadWizardId = null;
			if (loadType == LOAD_FROM_EXTRA_WIZARD) {
				extraLoadWizardId = getSettings().get(EXTRA_LOAD_WIZARD_ID);
			}
			ensureLoadTypeValid();
		} catch (NumberFormatException e) {
			IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.team.filesystem.ide.ui", "extraLoadWizards"); //$NON-NLS-1$ //$NON-NLS-2$
			for (IExtension extension : ep.getExtensions()) {
				for (IConfigurationElement ce : extension.getConfigurationElements()) {
					String isDefault = ce.getAttribute("default"); //$NON-NLS-1$
					if (isDefault != null) {
						if ("true".equals(isDefault)) { //$NON-NLS-1$
							loadType = LOAD_FROM_EXTRA_WIZARD;
							extraLoadWizardId = ce.getAttribute("id"); //$NON-NLS-1$
							extraLoadWizard = null;
							break;
						}
					}
				}
			}
			// no stored preference and no default extra wizard
			if (loadType == 0) {
				loadType = LOAD_ECLIPSE_PROJECTS;
				extraLoadWizardId = null;
				extraLoadWizard = null;
			}
		}
		// Runs last so the Eclipse option bits match whichever type was finally chosen.
		adjustEclipseSpecificOptions();
	}
	
	/**
	 * Each stored value falls back on its own: the location type to local, the remote rule to a
	 * wrapper built from an empty map, and the local location to null.
	 */
	private void initializeLoadRuleData() {
		
		try {
			fLoadRuleLocationType = sanitizeLoadRuleLocationType(getSettings().getInt(LOAD_RULE_LOCATION_TYPE_PROPERTY));
		} catch (NumberFormatException e) {
			fLoadRuleLocationType = LOCAL_LOAD_RULE_TYPE;
		}
		
		String remoteLoadRulesValue = getSettings().get(REMOTE_LOAD_RULE_PROPERTY);
		try {
			fRemoteLoadRule = new RemoteLoadRuleWrapper(remoteLoadRulesValue);
		} catch (Exception e) {
			fRemoteLoadRule = new RemoteLoadRuleWrapper(new HashMap());
		}
		
		fLocalLoadRuleLocation = sanitizeLocalLoadRuleLocation(getSettings().get(LOCAL_LOAD_RULE_LOCATION_PROPERTY));
	}
	
	/**
	 * Replaces out-of-range or unusable stored types with LOAD_ECLIPSE_PROJECTS. For example, a
	 * stored 9 or 4 both become 1.
	 */
	private void ensureLoadTypeValid() {
		if (loadType <= 0) {
			loadType = LOAD_ECLIPSE_PROJECTS;
			extraLoadWizard = null;
			extraLoadWizardId = null;
		}
		if (loadType > LOAD_FROM_EXTRA_WIZARD ) {
			loadType = LOAD_ECLIPSE_PROJECTS;
			extraLoadWizard = null;
			extraLoadWizardId = null;
		}
		if (loadType == DO_NOT_LOAD_ANYTHING ) {
			loadType = LOAD_ECLIPSE_PROJECTS;
			extraLoadWizard = null;
			extraLoadWizardId = null;
		}
	}
	
	
	public IConnection getConnection() {
		return connection;
	}
	
	/**
	 * Always yields a non-null set. It stays empty for a connection that is neither a workspace
	 * nor a baseline connection.
	 */
	private void initializeComponentsFromConnection(IConnection connection) throws TeamRepositoryException {
		components = new HashSet<ItemId<IComponent>>();
		if (connection instanceof IWorkspaceConnection) {
			IWorkspaceConnection workspaceConnection = (IWorkspaceConnection) connection;
			List<IComponentHandle> handles = workspaceConnection.getComponents();
			for (IComponentHandle handle : handles) {
				ItemId<IComponent> component = ItemId.create(handle);
				components.add(component);
			}
			return;
		}
		if (connection instanceof IBaselineConnection) {
			IBaselineConnection baselineConnection = (IBaselineConnection) connection;
			ItemId<IComponent> component = ItemId.create(baselineConnection.getComponent());
			components.add(component);
		}
	}
	
	
	/**
	 * Builds the wrappers once, giving one tick to login and one per component. Canceling returns
	 * with componentWrappers still null, so a later call starts over. The map is filled locally
	 * and assigned only when complete.
	 */
	private void initWrappers(IProgressMonitor monitor) throws TeamRepositoryException {
		if (componentWrappers == null) {
			SubMonitor sub = SubMonitor.convert(monitor, Messages.LoadComponentsAction_0, 100);
			login(sub.newChild(1));
			sub.setWorkRemaining(components.size());
			Map<UUID, WorkspaceComponentWrapper> wrappers = new HashMap<UUID, WorkspaceComponentWrapper>();
			for (ItemId<IComponent> component : components) {
				if (sub.isCanceled()) {
					monitor.done();
					return;
				}
				WorkspaceComponentWrapper wrapper = WorkspaceComponentWrapper.constructFrom(WorkspaceNamespace.create(getWorkspaceConnection(), (IComponentHandle)(component.toHandle())), sub.newChild(1));
				wrappers.put(component.getItemUUID(), wrapper);
			}
			componentWrappers = wrappers;
			monitor.done();
		}
	}
	
	/**
	 * dotProjectsMap is assigned last in initProjects, so a non-null value means
	 * outerDotProjectsMap is ready too.
	 */
	public boolean isProjectsNull() {
		// Check a single variable and all will be updated
		if (dotProjectsMap == null) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Fetches every .project ancestor for all components in one server call. It drops wrappers of
	 * components missing from the reply, keys each remaining report by its project folder id, then
	 * computes the outermost projects for each component.
	 */
	public void initProjects(IProgressMonitor monitor) throws TeamRepositoryException {
		if (isProjectsNull()) {
			SubMonitor sub = SubMonitor.convert(monitor, Messages.LoadOperationInput_0, 100);
			login(sub.newChild(1));
			initWrappers(sub.newChild(50));
	
			sub.setWorkRemaining(components.size());
			Map<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> map = new HashMap<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>>();
			List<IComponentizedAncestorList> fetchAncestorsByName= getWorkspaceConnection().configuration().fetchAncestorsByName(".project", sub.newChild(components.size())); //$NON-NLS-1$
			// Save the component uuids we got from the fetchAncestors call
			Set<UUID> fetchedAncestorComponents = new HashSet<UUID>();
			for (IComponentizedAncestorList fetchedAncestorList : fetchAncestorsByName) {
				fetchedAncestorComponents.add(fetchedAncestorList.getComponent().getItemId());
			}
			// We want to verify what we asked for is in sync on disk
			// if what we asked for is not in sync, it won't show up in the fetchAncestorsByName list
			// so straighten out the wrappers so they are consistent with what we got
			for (ItemId<IComponent> selectedComponent : components) {
				UUID selectedComponentUUID = selectedComponent.getItemUUID();
				if (!fetchedAncestorComponents.contains(selectedComponent.getItemUUID())) {
					componentWrappers.remove(selectedComponentUUID);
				}
			}
			// if what we asked for doesn't match
			if (fetchedAncestorComponents.size() < components.size()) {
				initSharesOutOfSync(sub.newChild(1));
			}
			
			for (IComponentizedAncestorList componentizedAncestorList : fetchAncestorsByName) {
				Collection<IAncestorReport> reports = componentizedAncestorList.getAncestorReports().values();
				Map<UUID, IAncestorReport> filteredReports = new HashMap<UUID, IAncestorReport>();
				for (IAncestorReport report : reports) {
					int size = report.getNameItemPairs().size();
					// Reports with fewer than two name/item pairs are logged as errors and left
					// out, so getProjectFolder is only called on the rest.
					if (size < 2) {
						Exception e = new IllegalArgumentException(Messages.CheckoutSelectedAction_8);
						StatusUtil.log(FileSystemStatusUtil.getStatusFor(e));
						continue;
					}
					filteredReports.put(NamedSiloedItem.getProjectFolder(report).getItem().getItemId(), report);
				}
				WorkspaceComponentWrapper wrapper = componentWrappers.get(componentizedAncestorList.getComponent().getItemId());
				// Components whose wrapper was removed above get no entry.
				if (wrapper != null) {
					map.put(wrapper, filteredReports);
				}
			}
			outerDotProjectsMap = new HashMap<WorkspaceComponentWrapper, Set<IAncestorReport>>();
			// The index spans all components, so the overlap checks in findOuterDotProjects can
			// match project folders from any of them.
			Map<SiloedItemId<IFolder>, NamedSiloedItem> inverseProjectFolders = buildFolderId2ItemMap(map);
			for (Map.Entry<WorkspaceComponentWrapper, Map<UUID,IAncestorReport>> projectEntry : map.entrySet()) {
				final WorkspaceComponentWrapper componentWrapper = projectEntry.getKey();
				Set<IAncestorReport> outerReports = findOuterDotProjects(componentWrapper.getComponent(), projectEntry.getValue().values(), inverseProjectFolders );
				outerDotProjectsMap.put(componentWrapper, outerReports);
			}
			dotProjectsMap = map;
			monitor.done();
		}
	}

	/**
	 * Runs a verify-in-sync operation over every component. The anonymous handler records the
	 * reported shares and returns 0. Afterwards, null is replaced by an empty set so selectAll can
	 * iterate it.
	 */
	public void initSharesOutOfSync(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		OutOfSyncDilemmaHandler dilemmaHandler = new OutOfSyncDilemmaHandler() {
			public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
				LoadWizardInput.this.sharesOutOfSync = sharesOutOfSync;
				// Only the collected shares are of interest here
				return 0;
			}};
			SubMonitor sub = SubMonitor.convert(monitor, Messages.LoadWizardInput_VERIFYING_SYNCRONIZATION, 3);
			sub.setTaskName(Messages.LoadWizardInput_VERIFYING_SYNCRONIZATION);
			initWrappers(sub.newChild(1));			

			IWorkspaceConnection workspaceConnection = getWorkspaceConnection();
			IVerifyInSyncOperation verifyInSyncOperation = IOperationFactory.instance
			.getVerifyInSyncOperation(dilemmaHandler);
			for (ItemId<IComponent> componentId : getComponents()) {
				IComponentHandle componentHandle = (IComponentHandle)componentId.toHandle();
				verifyInSyncOperation.addToVerify(workspaceConnection, componentHandle);
			}
			verifyInSyncOperation.run(sub.newChild(1));
			if (sharesOutOfSync == null) {
				sharesOutOfSync = Collections.emptySet();
			}
	}
	
	/**
	 * Maps each project folder's siloed id to its item across all components.
	 */
	private Map<SiloedItemId<IFolder>, NamedSiloedItem> buildFolderId2ItemMap(
			Map<WorkspaceComponentWrapper, Map<UUID, IAncestorReport>> map) {
		Map<SiloedItemId<IFolder>, NamedSiloedItem> inverseProjectFolders = new HashMap<SiloedItemId<IFolder>, NamedSiloedItem>();
		for (Map.Entry<WorkspaceComponentWrapper, Map<UUID,IAncestorReport>> entry : map.entrySet()) {
			WorkspaceComponentWrapper component = entry.getKey();
			for(IAncestorReport report : entry.getValue().values()) {
				NamedSiloedItem item = new NamedSiloedItem(component.getComponent(), report);
				inverseProjectFolders.put(item.asSiloedItem(), item);
			}
		}
		return inverseProjectFolders;
	}

	/**
	 * Gives each report's item an overlap set filled by ProblemReport.buildOverlapSets. A report
	 * counts as outer when its set holds a single item, or when no overlapping report has a
	 * shorter ancestor chain.
	 */
	private Set<IAncestorReport> findOuterDotProjects(IComponent component, Collection<IAncestorReport> reports, Map<SiloedItemId<IFolder>, NamedSiloedItem> inverseProjectFolders) {
		Set<IAncestorReport> outerReports = new HashSet<IAncestorReport>();
		Map<NamedSiloedItem, Set<NamedSiloedItem>> overlapMap = new HashMap<NamedSiloedItem, Set<NamedSiloedItem>>();
		Map<NamedSiloedItem, IAncestorReport> itemToReportMap = new HashMap<NamedSiloedItem, IAncestorReport>();
		for (IAncestorReport report : reports) {
			NamedSiloedItem item = new NamedSiloedItem(component, report);
			itemToReportMap.put(item,  report);
			overlapMap.put(item, new HashSet<NamedSiloedItem>());
		}
		for (IAncestorReport report : reports) {
			ProblemReport.buildOverlapSets(overlapMap, inverseProjectFolders, report, new NamedSiloedItem(component, report));
		}
		for (Map.Entry<NamedSiloedItem, Set<NamedSiloedItem>> entry : overlapMap.entrySet()) {
			NamedSiloedItem item = entry.getKey();
			IAncestorReport report = itemToReportMap.get(item);
			int size = report.getNameItemPairs().size();
			Set<NamedSiloedItem> overlaps = entry.getValue();
			// Example: reports for a/.project with 3 pairs and a/b/.project with 4 that overlap.
			// The 4-pair report sees a shorter overlap and is dropped, while the 3-pair report is
			// kept. Reports of equal length are both kept.
			if (overlaps.size() == 1) {
				// there is only a single item
				outerReports.add(report);
			} else {
				// more than one item, compare sizes
				boolean reportIsOutermost = true;
				for (NamedSiloedItem overlapingItem : overlaps) {
					IAncestorReport overlap = itemToReportMap.get(overlapingItem);
					int overlapSize = overlap.getNameItemPairs().size();
					if (overlapSize < size) {
						reportIsOutermost = false;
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
	 * childrenForRoots is assigned last in initRoots, so a non-null value means the fetch
	 * finished.
	 */
	public boolean isRootsNull() {
		// Check a single variable and all will be updated
		if (childrenForRoots == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fetches the root children of all components in one call and keeps only folders and files.
	 * Components missing from the reply lose their wrapper. If fewer wrappers than components
	 * remain, out-of-sync shares are verified. For example, 3 components with 2 wrappers left
	 * triggers it.
	 */
	public void initRoots(IProgressMonitor monitor) throws TeamRepositoryException {
		if (isRootsNull()) {
			SubMonitor sub = SubMonitor.convert(monitor, Messages.LoadOperationInput_0, 100);
			login(sub.newChild(1));
			initWrappers(sub.newChild(50));
	
			sub.setWorkRemaining(components.size());
			Map<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> map = new HashMap<WorkspaceComponentWrapper, Map<String, IVersionableHandle>>();
			Map<UUID, Map<String, IVersionableHandle>> childEntriesForRoots = getWorkspaceConnection().configuration().childEntriesForRoots(sub.newChild(components.size()));
			// Save the component uuids we got from the childEntries call
			// if what we asked for is not in sync on disk, it won't show up in the list
			// so straighten out the wrappers so they are consistent with what we got
			for (ItemId<IComponent> selectedComponent : components) {
				UUID selectedComponentUUID = selectedComponent.getItemUUID();
				if (!childEntriesForRoots.keySet().contains(selectedComponent.getItemUUID())) {
					componentWrappers.remove(selectedComponentUUID);
				}
			}
			if (componentWrappers.size() < components.size()) {
				initSharesOutOfSync(sub.newChild(1));
			}

			
			for (Map.Entry<UUID, Map<String, IVersionableHandle>> entry : childEntriesForRoots.entrySet()) {
				Map<String, IVersionableHandle> children = entry.getValue();
				Map<String, IVersionableHandle> versionables = new HashMap<String, IVersionableHandle>();
				for (Map.Entry<String, IVersionableHandle> child : children.entrySet()) {
					IVersionableHandle versionable = child.getValue();
					if (IFolder.ITEM_TYPE.equals(versionable.getItemType()) || IFileItem.ITEM_TYPE.equals(versionable.getItemType())) {
						versionables.put(child.getKey(),  versionable);
					}
				}
				WorkspaceComponentWrapper wrapper = componentWrappers.get(entry.getKey());
				if (wrapper != null) {
					map.put(wrapper, versionables);
				}
			}
			childrenForRoots = map;
			monitor.done();
		}
	}
	
	/**
	 * An error from the parent validation wins. Otherwise a problem found here replaces the parent
	 * status. loadOpEvaluated is cleared so only the first validation after an evaluation counts
	 * as coming from the load operation.
	 */
	protected IStatus doValidate() {
		IStatus superStatus = super.doValidate();
		if (superStatus.getSeverity() == IStatus.ERROR) {
			return superStatus;
		}
		IStatus localStatus = checkForProblems(loadOpEvaluated);
		loadOpEvaluated = false;
		if (localStatus.isOK())
			return superStatus;
		else
			return localStatus;
	}

	/**
	 * The dilemma handler model is rebuilt only when the load operation was just evaluated.
	 * Listeners receive both the previous and the new report.
	 */
	IStatus checkForProblems(final boolean fromLoadOp) {
		final ProblemReport previous = problems;
		problems = new ProblemReport(this, fromLoadOp);
		final IStatus status = problems.evaluate();
		if (fromLoadOp) {
			calculateDilemmaHandlerModel();
		}
		firePropertyChange(PROBLEM_REPORT_PROPERTY, previous, problems);
		return status;
	}
	
	/**
	 * Delegates to FolderTree.getAncestors, which maps each item to its chain from the component
	 * root.
	 */
	public Map<NamedSiloedItem, List<NamedSiloedItem>> getAncestorsFromTree(Set<NamedSiloedItem> set) {
		if (folderTree == null) {
			Map<NamedSiloedItem, List<NamedSiloedItem>> result = new HashMap<NamedSiloedItem, List<NamedSiloedItem>>();
			for (Object o : set) {
				if (o instanceof NamedSiloedItem) {
					NamedSiloedItem item = (NamedSiloedItem)o;
					result.put(item, Collections.singletonList(item));
				}
			}
			return result;
		}
		return folderTree.getAncestors(set);
	}

	public IAncestorReport getAncestorReport(NamedSiloedItem namedSiloedItem) {
		WorkspaceComponentWrapper component = getComponent(namedSiloedItem);
		return getAncestorReport(component, namedSiloedItem);
	}	

	/**
	 * Returns null until initProjects has run.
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
	 * The last argument is true only in RELOAD_OUT_OF_SYNC mode. Listeners receive the old and new
	 * configuration.
	 */
	private void calculateDilemmaHandlerModel() {
		DilemmaHandlerConfiguration old = dilemmaHandlerConfiguration;
		dilemmaHandlerConfiguration = new DilemmaHandlerConfiguration(getLoadOperation(), getLoadDilemmaHandler(), getLoadType() == RELOAD_OUT_OF_SYNC);
		firePropertyChange(DILEMMA_HANDLER_CONFIGURATION_PROPERTY, old, dilemmaHandlerConfiguration);
	}
	public DilemmaHandlerConfiguration getDilemmaHandlerConfiguration() { return dilemmaHandlerConfiguration; }
	
	/**
	 * Returns null until initWrappers has run.
	 */
	public Collection<WorkspaceComponentWrapper> getComponentWrappers() {
		if (componentWrappers == null) {
			return null;
		}
		return componentWrappers.values();
	}
	
	public Set<ItemId<IComponent>> getComponents() {
		return components;
	}
	
	public Collection<IAncestorReport> getProjects(WorkspaceComponentWrapper component) {
		return dotProjectsMap.get(component).values();
	}
	
	/**
	 * Keeps only folder handles from the root children. Returns null when the wrapper has no
	 * entry.
	 */
	public Map<String, IFolderHandle> getFolders(WorkspaceComponentWrapper wrapper) {
		Map<String, IFolderHandle> foldersOnly = new HashMap<String, IFolderHandle>();
		Map<String, IVersionableHandle> children = childrenForRoots.get(wrapper);
		if (children == null) {
			return null;
		}
		for (Map.Entry<String, IVersionableHandle> entry : children.entrySet()) {
			if (entry.getValue() instanceof IFolderHandle) {
				foldersOnly.put(entry.getKey(), (IFolderHandle)entry.getValue());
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
	 * BROWSE_FOR_FOLDERS_TO_LOAD and LOAD_TOP_LEVEL_FOLDERS normalize to the same value, so
	 * switching between them keeps the selection; any other switch marks it stale so
	 * refreshSelectedFolders reselects everything. For example, 2 to 3 keeps the selection, while
	 * 2 to 1 marks it stale. Requests and the extra wizard are cleared either way.
	 */
	public void setLoadType(int loadType) {
		if (this.loadType != loadType) {
			final int oldType = this.loadType;
			this.loadType = loadType;
			final int old = normalizeLoadType(oldType);
			final int newType = normalizeLoadType(loadType);
			if (old != newType) {
				getSelectedFolders().makeStale();
			}
			extraLoadWizard = null;
			extraLoadWizardId = null;
			removeAllRequests();
			firePropertyChange(LOAD_TYPE_PROPERTY, oldType, loadType);
			adjustEclipseSpecificOptions();
			
			adjustLocalChangePreservationOption();
		}
	}


	/*
	 * When the loadType is reload out of sync -loads all out of sync items- which involves
	 * the possibility to include unreverted local changes. This behavior should be different than
	 * a user-selected reload (eg, loadType == 1, etc). When the user selects the radio button for this
	 * option, we should clear the 'overwrite local changes'
	 */
	private void adjustLocalChangePreservationOption() {
		if (getLoadType() == RELOAD_OUT_OF_SYNC) {
			setOverwriteLocalChanges(false);
		}
	}


	/**
	 * Switches to LOAD_FROM_EXTRA_WIZARD without firing LOAD_TYPE_PROPERTY or removing requests.
	 * The selection is marked stale only when coming from another type.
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
	 * Sets the option bits from the load type while keeping bit 8. LOAD_ECLIPSE_PROJECTS resets
	 * the options to 1, RELOAD_OUT_OF_SYNC adds 4, and other types clear 4. For example, 12
	 * becomes 9 for LOAD_ECLIPSE_PROJECTS, and 9 becomes 13 for RELOAD_OUT_OF_SYNC.
	 */
	private void adjustEclipseSpecificOptions() {
		int originalOptions = getEclipseSpecificOptions();
		int newOptions = originalOptions;
		if (getLoadType() == LOAD_ECLIPSE_PROJECTS) {
			newOptions = 1;
		} 
		if (getLoadType() == RELOAD_OUT_OF_SYNC) {
			newOptions |= 4;
		} else {
			if ((newOptions & 4) != 0) {
				newOptions -= 4;
			}
		}
		if ((originalOptions & 8) == 8) {
			newOptions |= 8;
		}
		setEclipseSpecificOptions(newOptions);
		
	}
	
	/**
	 * For the two types whose option bits adjustEclipseSpecificOptions forces, the parent's
	 * rememberEclipseLoadPreference is not called.
	 */
	protected void rememberEclipseLoadPreference() {
		if (getLoadType() == RELOAD_OUT_OF_SYNC || getLoadType() == LOAD_ECLIPSE_PROJECTS) {
			return;
		}
		super.rememberEclipseLoadPreference();
	}
	
	
	private int normalizeLoadType(int loadType) {
		if (loadType == BROWSE_FOR_FOLDERS_TO_LOAD) {
			return LOAD_TOP_LEVEL_FOLDERS;
		}
		return loadType;
	}

	/**
	 * The type is stored unless it is DO_NOT_LOAD_ANYTHING or RELOAD_OUT_OF_SYNC. In load-rule
	 * mode, the sanitized location type is stored along with either the local path in portable
	 * form, only when it adapts to IPath, or the remote rule's setting string.
	 */
	@Override
	public void finished() {
		super.finished();
		if (loadType != DO_NOT_LOAD_ANYTHING && loadType != RELOAD_OUT_OF_SYNC) {
			getSettings().put(LOAD_TYPE_PREFERENCE, loadType);
		}
		if (loadType == LOAD_FROM_LOAD_RULE_FILE) {
			int locationType = sanitizeLoadRuleLocationType(getLoadRuleLocationType());
			getSettings().put(LOAD_RULE_LOCATION_TYPE_PROPERTY, locationType);
			if (locationType == LOCAL_LOAD_RULE_TYPE) {
				IPath path = (IPath)getLocalLoadRuleLocation().getAdapter(IPath.class);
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
	
	/**
	 * Fetches the data the current type needs and then, on the UI thread, reselects everything if
	 * the selection is stale. Extra-wizard and folder types use initRoots. Load-rule mode only
	 * builds wrappers and leaves the selection alone, because evaluateLoadRequests builds the
	 * operation from the rule.
	 */
	public void refreshSelectedFolders(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		SubMonitor sub = SubMonitor.convert(monitor, Messages.LoadOperationInput_3, 3);
		login(sub.newChild(1));
		if (getLoadType() == LOAD_ECLIPSE_PROJECTS) {
			initProjects(sub.newChild(1));
		} else if (getLoadType() == RELOAD_OUT_OF_SYNC) {
			initSharesOutOfSync(sub.newChild(1));
		}  else if (getLoadType() == LOAD_FROM_LOAD_RULE_FILE) {
			initWrappers(sub.newChild(1));
		} else {
			initRoots(sub.newChild(1));
		} 
		if (selectedFolders != null && getLoadType() != LOAD_FROM_LOAD_RULE_FILE) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					if (selectedFolders.isStale()) {
						selectAll();
					}
				}});
		}
	}
	
	/**
	 * Rebuilds the selection from the data fetched for the current type and replaces the set
	 * through update. Folder types take only root folders, while an extra wizard also takes files
	 * if it can load them. With no extra wizard set, the selection is emptied.
	 */
	public void selectAll() {
		Collection<NamedSiloedItem> elements = new ArrayList<NamedSiloedItem>();
		if (getLoadType() == LOAD_ECLIPSE_PROJECTS) {
			for (WorkspaceComponentWrapper component : dotProjectsMap.keySet()) {
				Set<IAncestorReport> reports = getOuterDotProjects(component);
				for (IAncestorReport report : reports) {
					elements.add(new NamedSiloedItem(component.getComponent(), report));
				}
			}
		} else if (getLoadType() == RELOAD_OUT_OF_SYNC) {
			for (IShareOutOfSync outOfSync : sharesOutOfSync) {
				NamedSiloedItem item = toNamedSiloedItem(outOfSync);
				elements.add(item);
			}
		} else if (getLoadType() != LOAD_FROM_EXTRA_WIZARD) { // Tree-based Folder options
			for (Map.Entry<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> entry : childrenForRoots.entrySet()) {
				WorkspaceComponentWrapper component = entry.getKey();
				Map<String, IVersionableHandle> value = entry.getValue();
				for (Map.Entry<String, IVersionableHandle> folderEntry : value.entrySet()) {
					if (folderEntry.getValue().getItemType() == Folder.ITEM_TYPE) {
						elements.add(new NamedSiloedItem(component.getComponent(), folderEntry.getKey(), folderEntry.getValue()));
					}
				}
			}
		} else if (getLoadType() == LOAD_FROM_EXTRA_WIZARD) { // Tree-based Folder/Item options
			IExtraLoadWizard extraLoadWizard = getCurrentExtraLoadWizard();
			if (extraLoadWizard != null) {
				boolean selectFiles = extraLoadWizard.canLoadFiles();
				for (Map.Entry<WorkspaceComponentWrapper, Map<String, IVersionableHandle>> entry : childrenForRoots.entrySet()) {
					WorkspaceComponentWrapper component = entry.getKey();
					Map<String, IVersionableHandle> value = entry.getValue();
					for (Map.Entry<String, IVersionableHandle> folderEntry : value.entrySet()) {
						if (folderEntry.getValue().getItemType() == Folder.ITEM_TYPE || 
								(folderEntry.getValue().getItemType() == FileItem.ITEM_TYPE && selectFiles)) {
							elements.add(new NamedSiloedItem(component.getComponent(), folderEntry.getKey(), folderEntry.getValue()));
						}
					}
				}
			}
		}
		selectedFolders.update(elements);
	}
	
	private NamedSiloedItem toNamedSiloedItem(IShareOutOfSync outOfSync) {
		return NamedSiloedItem.createFor(outOfSync);
	}

	public boolean hasInitialSelection() {
		return hasInitialSelection;
	}
	
	/**
	 * Creates the selected-folders set only on the first call. That call also builds an initial
	 * problem report and dilemma configuration, then runs handleSelectionChange so any initial
	 * selection already produces load requests.
	 */
	public void initialize() {
		super.initialize();
		getLoadOperation().setPreserveLocalChanges(!overwriteLocalChanges);
		overlapsOnDiskStatus = new WritableValue();
		overlapsOnDiskStatus.setValue(Status.OK_STATUS);
		if (selectedFolders == null) {
			selectedFolders = new SelectedFoldersSet();
			selectedFolders.addListener(new ISetListener<NamedSiloedItem>() {
				public void changed(SetDiff<NamedSiloedItem> diff) {
					handleSelectionChange();
				}});
			problems = new ProblemReport(this, false);
			dilemmaHandlerConfiguration = new DilemmaHandlerConfiguration(getLoadOperation(), getLoadDilemmaHandler(), getLoadType() == RELOAD_OUT_OF_SYNC);
			
			handleSelectionChange();
		}
	}

	public IFolderTree getFolderTree() {
		return folderTree;
	}
	
	/**
	 * Adds each NamedSiloedItem to the folder tree and ignores other objects. Revalidation runs
	 * only when something is selected.
	 */
	public void updateFolderTree(Set<Object> additions) {
		FolderTree tree = folderTree;
		for (Object object : additions) {
			if (object instanceof NamedSiloedItem) {
				tree.addFolder((NamedSiloedItem)object);
			}
		}
		if (!selectedFolders.isEmpty()) {
			validate();
		}
	}
	
	private void handleSelectionChange() {
		// New additions - load what has changed 
		updateLoadRequests();
		validate();
	}
	
	/**
	 * Rebuilds all requests from scratch. Each selected item registers its own request by calling
	 * back into requestLoad.
	 */
	private void updateLoadRequests() {
		removeAllRequests();
		for (NamedSiloedItem  namedSiloedItem: selectedFolders.toCollection()) {
			namedSiloedItem.requestLoad(this);
		}
	}
	
	
	/**
	 * Requests are rebuilt after a sandbox path change so they match the new path.
	 */
	@Override
	protected void handleSandboxPathChange() {
		super.handleSandboxPathChange();
		updateLoadRequests();
	}
	
	/**
	 * Both properties are fired from inside validation by checkForProblems and
	 * calculateDilemmaHandlerModel. Exempting them keeps validation from being triggered by its
	 * own events.
	 */
	protected boolean requiresValidationOnChange(String property) {
		if (property.equals(PROBLEM_REPORT_PROPERTY)) {
			return false;
		}
		if (property.equals(DILEMMA_HANDLER_CONFIGURATION_PROPERTY)) {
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
	 * Writes to the workspace connection only when the user's value differs from the connection's
	 * current parent folder, and the sentinel becomes "". A permission error is logged as a
	 * warning and any other repository error is logged.
	 */
	protected void storeSandboxSubfolder(IProgressMonitor monitor) {
		if (storedPathWithinSandbox != null && !storedPathWithinSandbox.equals(currentSandboxSubfolder)) {
			IWorkspaceConnection wsConnection = (IWorkspaceConnection) connection;
			try {
				if (storedPathWithinSandbox.equals(DO_NOT_USE_PARENT_FOLDER)) {
					wsConnection.setParentFolder("", monitor); //$NON-NLS-1$
				} else {
					wsConnection.setParentFolder(storedPathWithinSandbox, monitor); 
				}
			} catch (PermissionDeniedException e) {
				StatusUtil.log(LoadWizardInput.this, IStatus.WARNING, e.getMessage());
			} catch (TeamRepositoryException e) {
				StatusUtil.log(LoadWizardInput.this, e);
			}
		}
	}
	
	/**
	 * The shares on disk are refreshed and the flag set before the parent call, so a validation
	 * run from there sees the new evaluation.
	 */
	@Override
	protected void loadRequestEvaluated(IProgressMonitor monitor) {
		sharesOnDisk.updateAfterEvaluation(getSandboxPath(), getLoadOperation());
		loadOpEvaluated = true;
		super.loadRequestEvaluated(monitor);
	}

	@Override
	protected String findFolder(IComponentHandle component, IFolderHandle folderToLoad) {
		if (getFolderTree() == null)
			return null;
		return getFolderTree().findFolder(component, folderToLoad);
	}
	
	/**
	 * Prefers the name carried by a selected item with the same item id, and falls back to the
	 * parent's name otherwise.
	 */
	protected String getName(IVersionableHandle handle) {
		for (Iterator<NamedSiloedItem> iterator = getSelectedFolders().toCollection().iterator(); iterator.hasNext();) {
			NamedSiloedItem  namedSiloedItem = iterator.next();
			if (handle.sameItemId(namedSiloedItem.toHandle())) {
				return namedSiloedItem.getName();
			}
		}
		return super.getName(handle);
	}
	
	/**
	 * Returns null for a component without a wrapper.
	 */
	@Override
	public String getComponentName(UUID component) {
		WorkspaceComponentWrapper wrapper =  componentWrappers.get(component);
		if (wrapper != null) {
			return wrapper.getComponent().getName();
		}
		return null;
	}
	
	/**
	 * Changes to the sandbox path, the path within the sandbox or the Eclipse options reset the
	 * dilemma handler before the parent handles the event.
	 */
	@Override
	protected void handlePropertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals("com.ibm.team.filesystem.ide.ui.SandboxPathProperty") //$NON-NLS-1$
				|| event.getProperty().equals("com.ibm.team.filesystem.ide.ui.PathWithinSandboxProperty") //$NON-NLS-1$
				|| event.getProperty().equals("com.ibm.team.filesystem.ide.ui.EclipseSpecificOptionsProperty")) { //$NON-NLS-1$
			getLoadDilemmaHandler().reset();
		}
		super.handlePropertyChange(event);
	}
	
	public int getLoadRuleLocationType() {
		return fLoadRuleLocationType;
	}
	
	/**
	 * The value is not sanitized here; finished sanitizes it before storing.
	 */
	public void setLoadRuleLocationType(int newType) {
		int oldType = fLoadRuleLocationType;
		if (newType != oldType) {
			fLoadRuleLocationType = newType;
			firePropertyChange(LOAD_RULE_LOCATION_TYPE_PROPERTY, oldType, newType);
		}
	}
	
	/**
	 * Sanitize a given load rule location, i.e., make sure the load rule location
	 * type constant represents a valid value.  If invalid, return a sanitized
	 * value (a preset default)
	 * @param locationType
	 * @return
	 */
	protected int sanitizeLoadRuleLocationType(int locationType) {
		// For example, 2 is kept, while 0 or 3 become LOCAL_LOAD_RULE_TYPE.
		int type = LOCAL_LOAD_RULE_TYPE;
		if (locationType == LOCAL_LOAD_RULE_TYPE || 
				locationType == REMOTE_LOAD_RULE_TYPE) {
			type = locationType;
		}
		return type;
	}
	
	
	public PathLocation getLocalLoadRuleLocation() {
		return fLocalLoadRuleLocation;
	}
	
	/**
	 * Converting to canonical form before comparing means equal paths written differently fire no
	 * event.
	 */
	public void setLocalLoadRuleLocation(PathLocation newLocation) {
		// Always store instance in the "canonical form"
		newLocation = (PathLocation)newLocation.getCanonicalForm();
		PathLocation oldLocation = fLocalLoadRuleLocation;
		if (!newLocation.equals(oldLocation)) {
			fLocalLoadRuleLocation = newLocation;
			firePropertyChange(LOCAL_LOAD_RULE_LOCATION_PROPERTY, oldLocation, newLocation);
		}
	}
	
	/**
	 * Sanitize a given local load rule location, i.e., make sure the local load rule location
	 * string represents an absolute path or return null for any other case.
	 * @param localLoadRuleString
	 * @return
	 */
	protected PathLocation sanitizeLocalLoadRuleLocation(String localLoadRuleString) {
		// Null or empty input yields null, and so does any exception while parsing or
		// canonicalizing the path.
		PathLocation location = null;
		if (localLoadRuleString != null && localLoadRuleString.length() > 0) {
			try {
				location = (PathLocation)new PathLocation(Path.fromPortableString(localLoadRuleString)).getCanonicalForm();
			} catch (Exception e) {
				// ignore, location is already set to "null"
			}
		}
		return location;
	}
	
	public RemoteLoadRuleWrapper getRemoteLoadRule() {
		return fRemoteLoadRule;
	}
	
	/**
	 * Fires only when the new wrapper is not equal to the current one.
	 */
	public void setRemoteLoadRule(RemoteLoadRuleWrapper newRemoteLoadRule) {
		RemoteLoadRuleWrapper oldRemoteLoadRule = fRemoteLoadRule;
		if (!newRemoteLoadRule.equals(oldRemoteLoadRule)) {
			fRemoteLoadRule = newRemoteLoadRule;
			firePropertyChange(REMOTE_LOAD_RULE_PROPERTY, oldRemoteLoadRule, newRemoteLoadRule);
		}
	}
	
	/**
	 * Uses 7 ticks in all. In load-rule mode it builds a rule from a local file or the remote
	 * wrapper, then a load operation for the sandbox, either for the given components or for the
	 * whole workspace, and installs it. Every mode then evaluates the requests and calls
	 * loadRequestEvaluated.
	 */
	@Override
	public void evaluateLoadRequests(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		final SubMonitor sub = SubMonitor.convert(monitor, null, 7);

		login(sub.newChild(1));
		
		// If in load rule mode, we push a new loadOp into the LoadOperationInput class so that
		// we can use that in the validation/evaluation code that follows.  This has the
		// effect of resetting the loadOp and losing any of the previously set folder/project
		// selections.  We are OK with this as we set these options separately.
		if (getLoadType() == LOAD_FROM_LOAD_RULE_FILE) {
			ILoadRule2 loadRule = null;
			ILoadOperation loadOp = null;
			
			if (getLoadRuleLocationType() == LOCAL_LOAD_RULE_TYPE && fLocalLoadRuleLocation != null) {
				Reader input = null;
				File file = new File(fLocalLoadRuleLocation.toOSString());
		    	try {
					FileInputStream fis = new FileInputStream(file);
					// With REPORT, bad or unmappable UTF-8 bytes raise an error while reading
					// instead of being replaced with substitute characters.
					CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder() //$NON-NLS-1$
							.onMalformedInput(CodingErrorAction.REPORT)
							.onUnmappableCharacter(CodingErrorAction.REPORT);
					input = new BufferedReader(new InputStreamReader(fis, decoder));
		    	} catch (FileNotFoundException e) {
					throw new FileSystemException(NLS.bind(Messages.LoadWizardInput_LocalLoadRuleNotFound, fLocalLoadRuleLocation.toOSString()), e);
		    	}
				
				loadRule = ILoadRuleFactory.loadRuleFactory.getLoadRule(getWorkspaceConnection(), input, true, sub.newChild(1));
				
			} else if (getLoadRuleLocationType() == REMOTE_LOAD_RULE_TYPE && fRemoteLoadRule != null) {
				loadRule = fRemoteLoadRule.getLoadRule(connection, true, sub.newChild(1));			
			} 
			
			// This is also reached when the local type has no stored location, or when the
			// location type matches neither branch.
			if (loadRule == null) {
				throw new FileSystemException(Messages.LoadWizardInput_ErrorCreatingLoadRule);
			}
			
			ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(getSandboxPath(), false);
			if (!workspaceSelected) {
				List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(components.size());
				for (ItemId<IComponent> item : components) {
					IComponentHandle handle = (IComponentHandle)item.toHandle();
					componentHandles.add(handle);
				}
				loadOp = loadRule.getLoadOp(sandbox, componentHandles, getLoadDilemmaHandler(), sub.newChild(1));
			} else {
				loadOp = loadRule.getLoadOp(sandbox, getLoadDilemmaHandler(), sub.newChild(1));
			}
			loadOp.setPreserveFileTimestamps(isPreserveFileTimestamps());
			setLoadOperation(loadOp);
		}
		 
		// Resets the remaining work so both paths end with the same two ticks.
		sub.setWorkRemaining(2);
		getLoadOperation().evaluateLoadRequests(sub.newChild(1));
		loadRequestEvaluated(sub.newChild(1));
	}

	public boolean isOverwriteLocalChanges() {
		return overwriteLocalChanges;
	}

	/**
	 * Keeps the load operation's preserve flag the inverse of this field.
	 */
	public void setOverwriteLocalChanges(boolean overwriteLocalChanges) {
		if (this.overwriteLocalChanges != overwriteLocalChanges) {
			this.overwriteLocalChanges = overwriteLocalChanges;
			getLoadOperation().setPreserveLocalChanges(!this.overwriteLocalChanges);
			firePropertyChange(REMOTE_LOAD_RULE_PROPERTY, !overwriteLocalChanges, overwriteLocalChanges);
		}
	}
	
	/**
	 * Returns the workspace name or the resolved baseline's context name, and null for other
	 * connection types.
	 */
	public String getConnectionName() {
		if (connection instanceof IWorkspaceConnection) {
			final IWorkspaceConnection wc = (IWorkspaceConnection)connection;
			return wc.getName();
		}
		if (connection instanceof IBaselineConnection) {
			final IBaselineConnection bc = (IBaselineConnection)connection;
			return ContextNameUtil.getContextName(bc.getResolvedBaseline());
		}
		return null;
	}

	/**
	 * The user's stored value comes first, then the connection's parent folder, then the
	 * configured default. For example, stored "" gives false; with nothing stored and a current
	 * folder "src", the result is true.
	 */
	@Override
	public boolean useParentFolder() {
		//Check the current value first
		if (storedPathWithinSandbox != null) {
			return !storedPathWithinSandbox.equals(DO_NOT_USE_PARENT_FOLDER) && !storedPathWithinSandbox.equals(""); //$NON-NLS-1$		
		}
		if (currentSandboxSubfolder != null) {
			if (currentSandboxSubfolder.equals(DO_NOT_USE_PARENT_FOLDER) || currentSandboxSubfolder.equals("")) { //$NON-NLS-1$
				return false;
			}
			return true;
		}
		return useSandboxSubfolderAsDefault;
	}

	/**
	 * Returns a real stored path first. Otherwise it returns the connection's parent folder when
	 * that is in use and non-empty, and the connection name after that. For example, with nothing
	 * stored, parent folder "src" gives "src", while parent "" gives the connection name.
	 */
	@Override
	public String getPathWithinSandbox() {
		if (storedPathWithinSandbox != null 
				&& !storedPathWithinSandbox.equals("") //$NON-NLS-1$
				&& !storedPathWithinSandbox.equals(DO_NOT_USE_PARENT_FOLDER)) { 
			return storedPathWithinSandbox;
		}
		if (connection != null) {
			if (useParentFolder() && currentSandboxSubfolder != null && !currentSandboxSubfolder.equals("")) { //$NON-NLS-1$
				return currentSandboxSubfolder;
			}
			return connection.getName();
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Stores the sentinel, so useParentFolder reports false and getPathWithinSandbox falls back
	 * past it.
	 */
	public void unuseParentFolder() {
		setAndRefreshPathWithinSandbox(DO_NOT_USE_PARENT_FOLDER);
	}
	
	/**
	 * Updates both the inherited pathWithinSandbox and the stored copy, rebuilds the requests, and
	 * then fires the change.
	 */
	public void setAndRefreshPathWithinSandbox(String newLocation) {
		Object old = pathWithinSandbox;
		pathWithinSandbox = newLocation;
		storedPathWithinSandbox = newLocation;
		// force copy location to the file system and compute changes to the shares on disk
		updateLoadRequests();

		firePropertyChange("com.ibm.team.filesystem.ide.ui.PathWithinSandboxProperty", old, newLocation); //$NON-NLS-1$
	}
	/**
	 * Lets callers resolve a folder handle to its path within a component without seeing the tree.
	 */
	public static interface IFolderTree {

		public String findFolder(IComponentHandle component,
				IFolderHandle folderToLoad);
		
	}
}
