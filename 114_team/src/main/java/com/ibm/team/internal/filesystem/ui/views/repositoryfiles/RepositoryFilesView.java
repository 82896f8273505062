/*
 * Shows the contents of a repository snapshot as a tree, with a placeholder page until an input
 * arrives. The constructor builds the tree viewer, its label, sort, drag, double-click and
 * status-line handling, and registers a preference listener, then shows the placeholder. Each new
 * input switches to the tree and queues a background operation that loads the snapshot and its
 * connection, moves the permission-change listener to that connection, and sets the tree input on
 * the UI thread only if the input is still current. Component nodes are converted to their
 * wrappers for labels, selections and context menus. dispose undoes the registrations made in the
 * constructor and in inputChanged.
 */
package com.ibm.team.internal.filesystem.ui.views.repositoryfiles;

import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.snapshot.ISnapshot;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.rcp.ui.internal.RcpUiPlugin;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.inputs.RepositoryFilesViewInput;
import com.ibm.team.filesystem.ui.queries.AbstractFilesystemQuery;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.SymbolicLinkItemWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.changes.CustomSimpleTreeViewer;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer;
import com.ibm.team.internal.filesystem.ui.labelproviders.BaselineLabelProvider;
import com.ibm.team.internal.filesystem.ui.labelproviders.FileItemLabelProvider;
import com.ibm.team.internal.filesystem.ui.labelproviders.SymbolicLinkItemLabelProvider;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.parts.StackLayoutExt;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingSelectionProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingSet;
import com.ibm.team.repository.rcp.ui.internal.viewers.FilteredSetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.IDynamicFunction;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.IStaleListener;
import com.ibm.team.repository.rcp.ui.internal.viewers.ITreeProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.MixedTypeComparator;
import com.ibm.team.repository.rcp.ui.internal.viewers.MixedTypeLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTreeViewer;
import com.ibm.team.repository.rcp.ui.labelproviders.LabelProviders;
import com.ibm.team.repository.rcp.ui.openactions.OpenAction;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.LoggedInRunner;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.parts.AbstractViewWithInput;
import com.ibm.team.repository.rcp.ui.parts.IContextMenuHandler;
import com.ibm.team.repository.rcp.ui.parts.IPartSite;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;

public class RepositoryFilesView extends AbstractViewWithInput {
	
    /**
     * Tree of the current snapshot; its control is one of the two pages that the stack layout
     * switches between.
     */
    private SimpleTreeViewer viewer;
    /**
     * The same instance is handed to the tree provider at construction, so updates made by
     * getVersionDisplayMode change what the provider shows after the next refresh.
     */
    private AbstractFilesystemQuery.VersionDisplayMode versionDisplayMode;

    /**
     * Placeholder page with instructions, shown while there is no input.
     */
    private Composite noInputContents;
	private StackLayoutExt layout;
	/**
	 * Runs snapshot loading in the background; each new input cancels whatever it still holds
	 * queued.
	 */
	private LoggedInRunner loggedInRunner;
	/**
	 * Refreshes the tree when item permission change events arrive; registered in inputChanged and
	 * removed in dispose.
	 */
	private IListener listener;
	/**
	 * Connection that currently holds the permission listener; null until the first input has
	 * loaded.
	 */
	private IConnection currentConnection;
	private final IPropertyChangeListener versionIdentifiersPropertyChangeListener;
	private PushAction refreshAction;
	
	/**
	 * The ID for this view.
	 */	
	public static final String FILESYSTEM_VIEW_ID = "com.ibm.team.filesystem.history.FileSystemView"; //$NON-NLS-1$

    /**
     * The site must adapt to a context menu handler, because the viewer's menu is registered with
     * it further down.
     */
    public RepositoryFilesView(IPartSite site, Object initialInput) {
    	super(site, RepositoryFilesViewInput.class, initialInput);
        IContextMenuHandler cmh = (IContextMenuHandler) Adapters.getAdapter(site, IContextMenuHandler.class);
        if (cmh == null)
            throw new IllegalArgumentException("This view can only be hosted in a site that supports context menus");

        // Both the tree and the placeholder are created on the site's parent, and this stack
        // layout shows one of them at a time.
        this.layout = new StackLayoutExt();
        this.loggedInRunner = new LoggedInRunner(site.getOperationRunner());
        site.getParent().setLayout(layout);

        // Create the tree viewer
        int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
        Tree tree = new Tree(site.getParent(), style);
        versionDisplayMode = new AbstractFilesystemQuery.VersionDisplayMode();
        // Called for its side effect, which fills versionDisplayMode from the preferences before
        // the tree provider is created with it.
        this.getVersionDisplayMode();
        
        ITreeProvider treeProvider = new RepositoryFilesViewTreeProvider(versionDisplayMode, site.getOperationRunner());
        final CustomTreeViewer customTreeViewer = new CustomTreeViewer(tree);
        // CustomSimpleTreeViewer wraps the JFace viewer; the label provider and drag support are
        // attached to customTreeViewer later, while sorting and expansion go through this wrapper.
        viewer = new CustomSimpleTreeViewer(customTreeViewer, treeProvider).
        	setProgressService(site);
        
        ContextMenuHelper.addNewSubmenu(viewer.getContextMenu(), false);

        // learn when versionIdentifiers preference changes -- repositoryFiles by number or uuid-based item id?
        this.versionIdentifiersPropertyChangeListener  = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Kept so the refresh can be skipped when versions are hidden both before and
				// after the change.
				AbstractFileSystemItemWrapper.VersionDisplayOption oldOpt = versionDisplayMode.getVersionDisplayOpt();
				// Re-reads both preferences into the shared mode object, which the tree provider
				// uses on the next refresh.
				getVersionDisplayMode();
				// can skip to update if we don't have any file versions
				if(oldOpt != AbstractFileSystemItemWrapper.VersionDisplayOption.DO_NOT_SHOW_VERSION_INFO
						|| versionDisplayMode.getVersionDisplayOpt() != AbstractFileSystemItemWrapper.VersionDisplayOption.DO_NOT_SHOW_VERSION_INFO){
					String property = event.getProperty();
					if("pref_show_version_identifiers_repository_files".equals(property) || //$NON-NLS-1$
							"pref_show_version_identifiers_repository_id".equals(property)){ //$NON-NLS-1$
						
						//update all rendering
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								if(!viewer.getControl().isDisposed()){
									viewer.refresh();	// update all rendering
								}
							}
						});
					}
				}
			}
		};
        RcpUiPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(versionIdentifiersPropertyChangeListener);
        
        ISetWithListeners knownElements = viewer.getKnownElements();
		// Maps each known element to what labels, menus and selections should see: a component
		// node becomes its wrapper, and any other element stays as it is.
		IDynamicFunction wrapperConversion = createWrapperConversion(knownElements);
		
		SimpleTreeViewer treeViewer = viewer;
        // Makes chains of single children open automatically when a node is expanded.
        makeAutoExpandable(treeViewer);
        
        // Set up the context menu
        ISelectionProvider selectionProvider = new 
        	ConvertingSelectionProvider(viewer.getSelectionProvider(), wrapperConversion);

        
        // Context menu actions get the converted selection, so they see wrappers rather than
        // component nodes.
        cmh.registerContextMenu(viewer.getContextMenu(), selectionProvider);
        
        // Set up the label provider
         MixedTypeLabelProvider wrapperLabelProvider = new MixedTypeLabelProvider().
        put(BaselineWrapper.class,
        	new BaselineLabelProvider(Messages.RepositoryFilesView_0,
        			(ISetWithListeners) FilteredSetWithListeners.createTypeFilter(wrapperConversion.getRange(), BaselineWrapper.class),
        			site.getOperationRunner())).
        put(FileItemWrapper.class, new FileItemLabelProvider(true)).
        put(SymbolicLinkItemWrapper.class, new SymbolicLinkItemLabelProvider(true)).
        put(Object.class,LabelProviders.create(wrapperConversion.getRange()));
        
        // Each element is converted first, and the converted object is matched by class:
        // baselines, files and symbolic links get their own providers, and anything else falls
        // back to the Object entry.
        ILabelProvider labelProvider = new ConvertingLabelProvider(wrapperLabelProvider, wrapperConversion);
		DecoratingLabelProvider decoratedLabelProvider = new DecoratingLabelProvider(labelProvider, 
													new LocalSynchronizeDecorator(true));
        // The decorator adds local synchronize decorations on top of the converted labels.
        customTreeViewer.init(decoratedLabelProvider);
        
        // Set up the drag source
        customTreeViewer.addDragSupport(
                DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT,
                new Transfer[] { LocalSelectionTransfer.getTransfer() },
                new DragSourceListener() {
                    public void dragStart(DragSourceEvent event) {
                        ISelection selection = customTreeViewer.getSelection();
                        // A selection that is not structured returns without setting doit to
                        // false, so the drag is not cancelled here.
                        if (!(selection instanceof IStructuredSelection)) {
                            return;
                        }
                        if (selection.isEmpty()) {
                            // Do not start on an empty selection
                            event.doit = false;
                            return;
                        }
                        IStructuredSelection s = (IStructuredSelection) selection;
                        Object[] elements = s.toArray();
                        // dragPermitted returns true, so every non-empty structured selection can
                        // be dragged.
                        if (!dragPermitted(elements)) {
                            event.doit = false;
                            return;
                        }
                        // The selection is placed in the shared local transfer so that dragSetData
                        // can hand it to the drop target.
                        LocalSelectionTransfer.getTransfer().setSelection(selection);

                    }

                    public void dragSetData(DragSourceEvent event) {
                        if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
                            event.data = LocalSelectionTransfer.getTransfer().getSelection();
                        }
                    }

                    public void dragFinished(DragSourceEvent event) {
                        // Clears the shared transfer so the dragged selection is not kept after
                        // the drag ends.
                        LocalSelectionTransfer.getTransfer().setSelection(null);
                    }

                    boolean dragPermitted(Object[] elements) {
                        return true;
                    }
                });
        
        // Set up the sorter and item viewer
        viewer.setSorter(createSorter());
        // Double-clicking a folder or component node opens or closes it in place, and any other
        // element goes to the normal open action.
        viewer.setDoubleClickHandler(new OpenAction(site.getPage()) {
			public void run(TreePath path, Shell targetShell) {
				Object selection = path.getLastSegment();
				if (selection instanceof FolderItemWrapper || selection instanceof RepositoryFilesComponentNode) {
					viewer.toggleExpandedState(path);
				} else {
					super.run(selection, targetShell);
				}
			}
		});
		
		// The site also gets the converting provider, so other parts see wrappers for the view's
		// selection.
		site.setSelectionProvider(selectionProvider);

		
		// Update the status line message
		viewer.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				// With one file system item selected, the message is its name plus its parent
				// folder; for example, the full name /proj/src/A.java gives name A.java and folder
				// proj/src in OS form, while /A.java has one segment and shows just A.java. With
				// one element that is not such an item, the message stays null. Any other
				// selection size binds the count, for example 3 items.
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				String message = null;
				if (selection != null) {
					int size = selection.size();
					if (size == 1) {
						Object firstElement = selection.getFirstElement();
						if (firstElement instanceof AbstractFileSystemItemWrapper) {
							AbstractFileSystemItemWrapper fsItem = (AbstractFileSystemItemWrapper) firstElement;
							String name = fsItem.getName();
							Path fqPath = new Path(fsItem.getFQName());
							// Paths with fewer than two segments have no parent folder to show, so
							// only the last segment is used.
							if(fqPath.segmentCount()<2) {
								message = fqPath.lastSegment();
							} else {
								fqPath = fqPath.removeLastSegments(1);
								fqPath = fqPath.makeRelative();
								message = NLS.bind(Messages.RepositoryFilesView_singleSelectionStatusLineMessage,
										name,
										fqPath.toOSString());
							}
						}
					} else {
						message = NLS.bind(Messages.RepositoryFilesView_multiSelectionStatusLineMessage, Integer.valueOf(size));
					}
				}
				((IViewSite)getSite().getPart().getSite()).getActionBars().getStatusLineManager().setMessage(message);
			}
		});
		
		WidgetToolkit toolkit = site.getToolkit();
		// Placeholder with wrapped instructions, laid out by a generated grid layout with standard
		// margins.
		noInputContents = toolkit.createComposite(getSite().getParent());
		toolkit.createLabel(noInputContents, Messages.RepositoryFilesView_emptyViewInstructions, SWT.WRAP);
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).generateLayout(noInputContents);
		
		listener = new IListener() {
			public void handleEvents(List events) {
				// Permission events can require the tree contents to be recomputed; the refresh is
				// posted to the UI thread and skipped if the tree is already disposed.
				Display.getDefault().asyncExec(new Runnable() {
					
					public void run() {
						if(!viewer.getControl().isDisposed()) {
							viewer.refresh();
						}
					}
				});
			}
		};
		
		// Shared by the view menu and the toolbar; it refreshes the whole tree.
		refreshAction = new PushAction(ImagePool.REFRESH_ICON, Messages.RepositoryFilesView_refreshAction, new Runnable() {
			public void run() {
				viewer.refresh();
			}
		});		
		
		// The view starts on the placeholder, and inputChanged switches to the tree.
		layout.setCurrent(noInputContents);
		getControlSite().getParent().layout(false);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(site.getParent(),
		"com.ibm.team.filesystem.ide.ui.view_repositoryfiles"); //$NON-NLS-1$
    }
    
    /**
     * Based on user's preference, initialize VersionDisplayMode field.
     */
	private void getVersionDisplayMode() {
		// Hide it when the repository files versionIdentifiers preference is disabled
		if (!RcpUiPlugin.getDefault().getPreferenceStore().getBoolean("pref_show_version_identifiers_repository_files")) { //$NON-NLS-1$
			// this is for checking repositoryFiles view
			versionDisplayMode.setVersionDisplayOpt(AbstractFileSystemItemWrapper.VersionDisplayOption.DO_NOT_SHOW_VERSION_INFO);
		} else { // Otherwise, need to know which identifier mode to display
			// Only read when showing version identifiers is enabled; true selects the version id,
			// false selects the version number.
			if (RcpUiPlugin.getDefault().getPreferenceStore().getBoolean("pref_show_version_identifiers_repository_id")) { //$NON-NLS-1$
				// for checking repositoryFiles view
				versionDisplayMode.setVersionDisplayOpt(AbstractFileSystemItemWrapper.VersionDisplayOption.SHOW_VERSION_ID);
			} else {
				// for checking repositoryFiles view
				versionDisplayMode.setVersionDisplayOpt(AbstractFileSystemItemWrapper.VersionDisplayOption.SHOW_VERSION_NUMBER);
			}
		}
	}

	/**
	 * When a node is expanded and its children have finished loading, a node with exactly one
	 * child has that child expanded along every path to it. Calling setResult again for each
	 * expanded child repeats this, so the chain a, b, c of single children opens down to the first
	 * node with zero or several children.
	 */
	public static void makeAutoExpandable(final SimpleTreeViewer treeViewer) {
		treeViewer.addExpandListener(new IPartResult() {
        	public void setResult(Object result) {
        		// The expansion result may arrive after the view is closed.
        		if (treeViewer.getControl().isDisposed()) {
        			return;
        		}
        		final ISetWithListeners childrenSet = treeViewer.getKnownChildren(result);
        		// A null children set means the viewer tracks no children for that element, so
        		// there is nothing to expand.
        		if (childrenSet == null) {
        			return;
        		}
        		whenStable(childrenSet, new Runnable() {
					public void run() {
		        		Collection childSet = childrenSet.toCollection();				
						if (childSet.size() == 1) {
	        				Collection<TreePath> paths = treeViewer.getPathsToElement(childSet.iterator().next());
	        				treeViewer.expand(paths);
	        				for (TreePath next : paths) {
	        					setResult(next.getLastSegment());
	        				}
	        				return;
	        			}
					}
				});
        	}
        });
	}

	/**
	 * Builds a label provider for outside callers with the same component-node-to-wrapper
	 * conversion, but with only the generic label providers.
	 */
	public static BaseLabelProvider createLabelProvider(ISetWithListeners elements) {
        IDynamicFunction wrapperConversion = createWrapperConversion(elements);
        return new ConvertingLabelProvider(LabelProviders.create(wrapperConversion.getRange()), wrapperConversion);
        
    }

	private static IDynamicFunction createWrapperConversion(ISetWithListeners knownElements) {
		// Component nodes are replaced by their wrappers, and any other source is returned
		// unchanged.
		IDynamicFunction conversion = new ConvertingSet(knownElements, new IConversion() {
        	public Object createAdapter(Object source) {
        		if (source instanceof RepositoryFilesComponentNode) {
            				RepositoryFilesComponentNode node = (RepositoryFilesComponentNode) source;
            				return node.getWrapper();
        		}
        		return source;
        	}
        }, true);
		return conversion;
	}
	
	/**
	 * Runs the runnable once the children set is no longer stale. A set that is already loaded
	 * gets the runnable posted to its realm. Otherwise a stale listener waits for the first change
	 * to not stale, removes itself first so it fires only once, and runs the runnable directly.
	 */
	protected static void whenStable(final ISetWithListeners childrenSet, final Runnable runnable) {
		if (!childrenSet.isStale()) {
 			// children set has finished loading
     		childrenSet.getRealm().asyncExec(runnable);
		} else {
			childrenSet.addStaleListener(new IStaleListener() {
				public void setStale(Object staleObject, boolean isStale) {
					if (!isStale) {
						// children set has finished loading
						childrenSet.removeStaleListener(this);
						runnable.run();
					}
				}
			});
		}
	}
	
    /**
     * Folders and files are sorted by name ignoring case. Component nodes whose wrappers are both
     * baselines are ordered by component name first, so baselines of alpha come before those of
     * Beta. Ties and any other component nodes fall back to the context names, ignoring case.
     */
    public static Comparator createSorter() {
    	return new  MixedTypeComparator().
        	put(FolderItemWrapper.class, new Comparator<FolderItemWrapper>() {
        		public int compare(FolderItemWrapper o1, FolderItemWrapper o2) {
        			return o1.getName().compareToIgnoreCase(o2.getName());
        		}
        	}).
    		put(FileItemWrapper.class, new Comparator<FileItemWrapper>() {
        		public int compare(FileItemWrapper o1, FileItemWrapper o2) {
        			return o1.getName().compareToIgnoreCase(o2.getName());
        		}
        	}).
    		put(RepositoryFilesComponentNode.class, new Comparator<RepositoryFilesComponentNode>() {
        		public int compare(RepositoryFilesComponentNode o1, RepositoryFilesComponentNode o2) {
        			IItemContext c1 = o1.getContext();
        			IItemContext c2 = o2.getContext();
        			Object w1 = o1.getWrapper();
        			Object w2 = o2.getWrapper();
                    BaselineWrapper b1, b2;
        			if (w1 instanceof BaselineWrapper && w2 instanceof BaselineWrapper) {
        				b1 = (BaselineWrapper) w1;
        				b2 = (BaselineWrapper) w2;
        				int compare = b1.getComponent().getName().compareToIgnoreCase(b2.getComponent().getName());
        				if (compare != 0) {
        					return compare;
        				}
        			}
        			return c1.getName().compareToIgnoreCase(c2.getName());
        		}
        	});
    }
    
    @Override
    public void addMenuEntries(List output) {
    	// The refresh entry is put before the entries added by the superclass.
    	output.add(refreshAction);
    	super.addMenuEntries(output);
    }
    
    @Override
    public void addToolbarEntries(List output) {
    	output.add(refreshAction);
    	super.addToolbarEntries(output);
    }

    @Override
    protected void inputCleared() {
    	// Shows the placeholder again and lays out the parent without flushing cached sizes.
    	layout.setCurrent(noInputContents);
        getControlSite().getParent().layout(false);

        super.inputCleared();
    }

    @Override
    public void inputChanged(Object newInput) {
    	// The tree is shown at once, and its contents arrive when the background operation
    	// finishes.
    	layout.setCurrent(viewer.getControl());
        getControlSite().getParent().layout(false);
    	
    	RepositoryFilesViewInput input = (RepositoryFilesViewInput) newInput;
    	final SnapshotId namespace = input.getSnapshot();
    	// Captured so the final UI step can tell whether another input replaced this one during
    	// loading.
    	final Object theInput = getInput();
    	final Display display = Display.getCurrent();
    	final Control control = getControlSite().getParent();
    	// Drops queued loads for earlier inputs before queuing this one.
    	loggedInRunner.cancelAll();
    	loggedInRunner.enqueue(input.getSnapshot().getRepository(), Messages.RepositoryFilesView_fetchingConfigurationJobName, new Operation()  {
    		public void run(IProgressMonitor reporter, IStatusCollector problems) throws OperationFailedException {
				// Progress is split into 100 units: 50 for loading the snapshot and 50 for the
				// connection.
				final SubMonitor progress = SubMonitor.convert(reporter, 100);
				SWTUtil.greedyExec(display, control, new Runnable() {
					public void run() {
						// Shows pending text as the description until the snapshot name is known.
						setInputDescription(theInput, Messages.RepositoryFilesView_pendingText);
					}
				});
				final ISnapshot snapshot;
				try {
					snapshot = namespace.getSnapshot(progress.newChild(50));
					IConnection connection = namespace.getConnection(progress.newChild(50));
					// The old listeners are removed before the new ones are added, so a connection
					// shared with the previous input keeps its listener.
					if (currentConnection != null) {
						currentConnection.removeGenericListener("item_permission_change_event", listener); //$NON-NLS-1$
						SCMPlatform.getWorkspaceManager(currentConnection.teamRepository()).removeGenericListener("item_permission_change_event", listener); //$NON-NLS-1$
					}
					if (connection != null) {
						connection.addGenericListener("item_permission_change_event", listener); //$NON-NLS-1$
					}
					// The permission listener is also added to the workspace manager of the
					// snapshot's repository, so both sources trigger a refresh.
					IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(snapshot.getRepository());
					workspaceManager.addGenericListener("item_permission_change_event", listener); //$NON-NLS-1$
					// Remembered so the next input or dispose can remove the listeners registered
					// here.
					currentConnection = connection;
				} catch (TeamRepositoryException e) {
					// A repository failure stops the operation with a status; the tree keeps its
					// previous contents and the pending description.
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}
				
				SWTUtil.greedyExec(display, new Runnable() {
					public void run() {
			    		// Only relabel and set the tree contents if the input has not changed while
			    		// the snapshot loaded.
			    		if (theInput == getInput()) {
			    			setInputDescription(theInput, snapshot.getName());
			    			viewer.setInput(snapshot);
			    		}
			    		
					}
				});
    		}
    	});
    }

	@Override
	public void dispose() {
    	// The background runner is disposed first, then the preference and permission listeners
    	// are removed, and then the superclass is disposed.
    	loggedInRunner.dispose();
    	
        RcpUiPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this.versionIdentifiersPropertyChangeListener);
    	// Only a connection from a completed load holds listeners; with none loaded there is
    	// nothing to remove.
    	if (currentConnection != null) {
			currentConnection.removeGenericListener("item_permission_change_event", listener); //$NON-NLS-1$
			SCMPlatform.getWorkspaceManager(currentConnection.teamRepository()).removeGenericListener("item_permission_change_event", listener); //$NON-NLS-1$
		}
    	
    	super.dispose();
	}
}
