/*
 * Shows a repository snapshot as a tree in a dialog part so the user can pick files, folders or
 * components, and reports the choice through the part input's result callback. The constructor
 * builds the widgets in order: an optional message label, the tree viewer, a status label and an
 * OK/Cancel bar. It then calls handleInput, which queues a background operation to load the
 * snapshot and resolve paths for the initial selection; back on the display thread, that operation
 * sets the viewer input, expands ancestors and selects the initial files. OK is enabled by
 * updateSelection, and okayClicked queues a second operation that turns the selection into
 * component-qualified ids, paths and owning components before closing. The static pickFolder
 * methods open this part as a dialog.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.ISnapshot;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.RemotePathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.ui.views.SimplePartInput;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.views.repositoryfiles.RepositoryFilesComponentNode;
import com.ibm.team.internal.filesystem.ui.views.repositoryfiles.RepositoryFilesView;
import com.ibm.team.internal.filesystem.ui.views.repositoryfiles.RepositoryFilesViewTreeProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ButtonBar;
import com.ibm.team.repository.rcp.ui.internal.viewers.ITreePathRunnable;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTreeViewer;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.AbstractPart;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.PartFactory;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

/**
 * Provides a simple UI to pick files and/or folders from the repository files
 * view without requiring a shared project of checked-out workspace.
 */
public class RepositoryFilesPicker extends AbstractPart {

    /**
     * Tree viewer over the snapshot; its selection drives OK enablement and is the source of the
     * picker's result.
     */
    private SimpleTreeViewer viewer;
    /**
     * Assigned only in handleInput; updateSelection and okayClicked read the picker options and
     * deliver the result through it.
     */
    private SimplePartInput<RepositoryFilesPickerInput, RepositoryFilesPickerOutput> input;
    /**
     * Holds the icon and message written by setStatus.
     */
    private CLabel statusLabel;
    /**
     * Its enabled state is also the guard in okayClicked, so a disabled OK blocks double-click and
     * Return as well.
     */
    private Button okayButton;

    /*
     * Create a RepositoryPicker
     */
    public RepositoryFilesPicker(IControlSite site, SimplePartInput<RepositoryFilesPickerInput, RepositoryFilesPickerOutput> newInput) {
        this(com.ibm.team.internal.filesystem.ui.Messages.RepositoryFilesPicker_0, site, newInput);
    }

    /*
     * Create a RepositoryPicker
     */
    public RepositoryFilesPicker(String title, IControlSite site, SimplePartInput<RepositoryFilesPickerInput, RepositoryFilesPickerOutput> newInput) {
        super(site, newInput);
        site.getNameable().setName(title);

        WidgetToolkit toolkit = site.getToolkit();

        String message = newInput.getInput().getMessage();
        // The label is created only when the message is not empty; a null message would throw
        // here, so the input must always supply a string.
        if (!message.equals("")) { //$NON-NLS-1$
            toolkit.createLabel(site.getParent(), message, SWT.WRAP);
        }

        int flags = SWT.NONE;
        // Without SWT.MULTI the tree allows a single selection, so the picker returns at most one
        // item or component node.
        if (newInput.getInput().isMulti()) {
            flags |= SWT.MULTI;
        }
        Tree theTree = toolkit.createTree(site.getParent(), flags);
        final RepositoryFilesPickerInput pickerInput = newInput.getInput();
        // The provider gets the input's folders-only flag and the inverse of its component-output
        // flag, together with the site's operation runner.
        viewer = new SimpleTreeViewer(theTree, new RepositoryFilesViewTreeProvider(getControlSite().getOperationRunner(), pickerInput.isFoldersOnly(), !pickerInput.allowComponentOutput(), false)).setProgressService(site);
        viewer.setLabelProvider(RepositoryFilesView.createLabelProvider(viewer.getKnownElements()));
        viewer.setSorter(RepositoryFilesView.createSorter());
        RepositoryFilesView.makeAutoExpandable(viewer);
        
        // Only a double-click on a folder acts as OK; double-clicks on files or component nodes
        // are ignored by this handler.
        viewer.setDoubleClickHandler(new ITreePathRunnable() {
			public void run(TreePath selectedObject, Shell targetShell) {
				if (selectedObject.getLastSegment() instanceof FolderItemWrapper) {
					doDoubleClick();
				}
			}
		});
        

        // A set is used because several initial items can share tree paths, and an item can be
        // reached by more than one path.
        Set<TreePath> initial = new HashSet<TreePath>();
        for (SiloedItemId<IVersionable> versionable : pickerInput.getInitialSelection()) {
            initial.addAll(viewer.getPathsToElement(versionable));
        }
        
        // This runs before handleInput gives the viewer its snapshot input; selectAll selects the
        // initial files again once the tree is loaded.
        viewer.selectAndReveal(new TreeSelection(initial.toArray(new TreePath[initial.size()])));

        // The filter is optional; when present it is added after the initial selection is applied.
        if (pickerInput.getFilter() != null) {
            viewer.addFilter(pickerInput.getFilter());
        }
        
        // The listener is registered after the initial selection and filter, because
        // updateSelection reads input, which is assigned only by handleInput at the end of the
        // constructor.
        viewer.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateSelection();
			}
		});
        

        statusLabel = new CLabel(site.getParent(), SWT.WRAP);

        // The bar offers the confirm choices; any result other than OK closes the site without
        // setting a result.
        ButtonBar theButtonBar = new ButtonBar(site.getParent(), MessageDialogFactory.getChoicesForType(MessageDialog.CONFIRM), new IPartResult() {
            public void setResult(Object result) {
                if (result == MessageDialogFactory.OKAY.getValue()) {
                    okayClicked();
                } else {
                    getControlSite().close();
                }
            }
        });

        okayButton = theButtonBar.getButton(MessageDialogFactory.OKAY.getValue());
        // Making OK the default button routes Return through the same okayClicked path and its
        // enablement guard.
        site.setDefaultButton(okayButton);
        site.setSelectionProvider(viewer.getSelectionProvider());
        // The layout is generated after every child control exists, so it covers the label, tree,
        // status label and button bar.
        GridLayoutFactory.fillDefaults().generateLayout(getControlSite().getParent());

        // handleInput must run before updateSelection, which dereferences input; with nothing
        // selected yet, updateSelection leaves OK disabled.
        handleInput(newInput);
        updateSelection();
    }

    /*
     * Create and return a new input for this part
     */
    private static SimplePartInput<RepositoryFilesPickerInput, RepositoryFilesPickerOutput> createInput(RepositoryFilesPickerInput pickerInput, IPartResult<RepositoryFilesPickerOutput> result) {
        // Pairs the picker options with the result callback that receives the
        // RepositoryFilesPickerOutput.
        return new SimplePartInput<RepositoryFilesPickerInput, RepositoryFilesPickerOutput>(pickerInput, result);
    }

    /*
     * Update the enablement state of the buttons on the widget based on what is
     * selected.
     */
    protected void updateSelection() {

        // An empty selection always disables OK; otherwise the selection is split into item
        // wrappers and component nodes.
        ITreeSelection selection = getSelection();
        if (selection.isEmpty()) {
            setOkayEnabled(false);
        } else {
            List<AbstractFileSystemItemWrapper> resultIds = NewCollection.arrayList();
            List<RepositoryFilesComponentNode> resultNodes = NewCollection.arrayList();

            getSelection(selection.toList(), resultIds, resultNodes);
            // OK is enabled when at least one file or folder wrapper is selected, or when
            // component output is allowed and a component node is selected; for example, selecting
            // only a component node with component output disallowed leaves OK disabled.
            setOkayEnabled(!resultIds.isEmpty() || (input.getInput().allowComponentOutput() && !resultNodes.isEmpty()));
        }
    }

    /*
     * Return the selection from the viewer
     */
    protected ITreeSelection getSelection() {
        return viewer.getSelection();
    }

    /**
     * Answer the image to be used for the given status.
     * 
     * @param status
     * @return the image for the given status
     */
    private Image findImage(IStatus status) {
        // Null and OK statuses map to no image, so the label shows no icon for them.
        if (status == null) {
            return null;
        }
        if (status.isOK()) {
            return null;
        }
        // Severities are checked from most to least serious, so a multi-status carrying both ERROR
        // and WARNING bits gets the error icon; a status matching none of these three, such as
        // CANCEL, gets no image.
        if (status.matches(IStatus.ERROR)) {
            return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_ERROR_TSK"); //$NON-NLS-1$
        }
        if (status.matches(IStatus.WARNING)) {
            return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_WARN_TSK"); //$NON-NLS-1$
        }
        if (status.matches(IStatus.INFO)) {
            return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_INFO_TSK"); //$NON-NLS-1$
        }
        return null;
    }

    /*
     * Set the status to be displayed in the dialog. Does not close the dialog.
     */
    protected void setStatus(IStatus status) {
        Image image = findImage(status);
        String string = null;
        // Only a non-OK status contributes text; null, OK or a null message all become an empty
        // label, which clears any earlier message.
        if (status != null && !status.isOK()) {
            string = status.getMessage();
        }
        if (string == null) {
            string = ""; //$NON-NLS-1$
        }

        statusLabel.setImage(image);
        statusLabel.setText(string);
    }

    protected void setOkayEnabled(boolean enabled) {
        okayButton.setEnabled(enabled);
    }

    /**
     * Appends to the caller's lists without clearing them; elements that are neither item wrappers
     * nor component nodes are skipped.
     */
    private void getSelection(List<Object> list, List<AbstractFileSystemItemWrapper> itemsIds, List<RepositoryFilesComponentNode> components) {
        for (Object next : list) {
            if (next instanceof AbstractFileSystemItemWrapper) {
                AbstractFileSystemItemWrapper item = (AbstractFileSystemItemWrapper) next;
                itemsIds.add(item);
            } else if (next instanceof RepositoryFilesComponentNode) {
                RepositoryFilesComponentNode node = (RepositoryFilesComponentNode) next;
                components.add(node);
            }
        }
    }

    /*
     * Resolve the selected items and components and report them as the result
     * of the picker.
     */
    protected void okayClicked() {
        if (!okayButton.isEnabled()) { 
            // Ignore double clicks and Return after input has completed.
            return;
        }
        // The display and selection are captured here on the UI thread, because the operation
        // below runs off it and must post its result back.
        final Display display = Display.getCurrent();
        final List<Object> resultList = viewer.getSelection().toList();

        getControlSite().getOperationRunner().enqueue(com.ibm.team.internal.filesystem.ui.Messages.RepositoryFilesPicker_2, new RepositoryOperation() {

            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // The 100 units are split as 40 for component fetches, 40 for opening the
                // connection and 20 for path resolution.
                SubMonitor progress = SubMonitor.convert(monitor, 100);

                /*
                 * Create the info from the selection and recast it into
                 * SiloedItemId objects
                 */
                final List<AbstractFileSystemItemWrapper> resultIds = NewCollection.arrayList();
                final List<RepositoryFilesComponentNode> resultNodes = NewCollection.arrayList();
                Map<SiloedItemId<IVersionable>, VersionablePath> filePaths = NewCollection.hashMap();
                Map<ItemId<IComponent>, IComponent> fullComponents = NewCollection.hashMap();
                Map<SiloedItemId<IVersionable>, IComponent> owningComponents = NewCollection.hashMap();

                RepositoryFilesPicker.this.getSelection(resultList, resultIds, resultNodes);
                // Namespaces are deduplicated so each workspace is fetched once; for example,
                // three items from one workspace cause a single component lookup.
                Set<ItemNamespace> namespaces = NewCollection.hashSet();
                for (AbstractFileSystemItemWrapper wrapper : resultIds) {
                    namespaces.add(wrapper.getWorkspace());
                }

                // Each namespace takes two units, one for its component id and one for the full
                // component, so two namespaces give four units.
                SubMonitor fetchProgress = progress.newChild(40).setWorkRemaining(namespaces.size() * 2);
                Map<ItemNamespace, ItemId<IComponent>> components = NewCollection.hashMap();
                for (ItemNamespace namespace : namespaces) {
                    ItemId<IComponent> componentId = namespace.fetchComponentId(fetchProgress.newChild(1));
                    components.put(namespace, componentId);
                    // The full component is stored under its id so every selected item can be
                    // mapped to its owning component below.
                    IComponent fullComponent = (IComponent) RepoFetcher.fetchCurrent(namespace.getRepository(), componentId, fetchProgress.newChild(1));
                    fullComponents.put(componentId, fullComponent);
                }

                // The same SiloedItemId goes into an untyped list for the output and a typed list
                // for the path resolver.
                final List<SiloedItemId> itemIds = NewCollection.arrayList();
                final List<SiloedItemId<IVersionable>> itemIds2 = NewCollection.arrayList();
                final List<WorkspaceComponentWrapper> componentNamespaces = NewCollection.arrayList();

                for (AbstractFileSystemItemWrapper item : resultIds) {
                    // Every item's workspace was put in the namespace set above, so its component
                    // id is present in this map.
                    ItemId<IComponent> component = components.get(item.getWorkspace());
                    SiloedItemId siloedItem = SiloedItemId.create(item.getItem(), component);
                    itemIds.add(siloedItem);
                    itemIds2.add(siloedItem);
                    owningComponents.put(siloedItem, fullComponents.get(component));
                }

                for (RepositoryFilesComponentNode node : resultNodes) {
                    // The node's wrapper is cast to WorkspaceComponentWrapper, so a component node
                    // wrapping another type would throw ClassCastException here.
                    componentNamespaces.add((WorkspaceComponentWrapper) node.getWrapper());
                }

                IConnection connection = ((RepositoryFilesPickerInput)input.getInput()).getSnapshot().getConnection(progress.newChild(40));
                // With no connection, filePaths stays the empty map created above and the output
                // carries no paths.
                if (connection != null) {
                    IPathResolver resolver = new RemotePathResolver(connection);
                    filePaths = resolver.resolve(itemIds2, progress.newChild(20));
                }

                // Completes the monitor whether or not path resolution ran and used its 20 units.
                progress.setWorkRemaining(0);
                final RepositoryFilesPickerOutput result = new RepositoryFilesPickerOutput(itemIds, componentNamespaces, filePaths, owningComponents);
                // The result is handed to the UI thread; the disposed check skips delivery and the
                // close if the dialog was already closed, for example by Cancel, while the
                // operation ran.
                display.asyncExec(new Runnable() {

                    public void run() {
                        if (!okayButton.isDisposed()) {
                            input.setResult(result);
                            getControlSite().close();
                        }
                    }
                });
            }
        });
    }

    /*
     * Do what needs to be done when a folder is double clicked
     */
    protected void doDoubleClick() {
        // Routes through okayClicked, so the OK enablement guard also applies to double-clicks.
        okayClicked();
    }

    public ISelectionProvider getSelectionProvider() {
        return viewer.getSelectionProvider();
    }

    /*
     * Fill the widget with the contents of the initial input
     */
    private void handleInput(final SimplePartInput<RepositoryFilesPickerInput, RepositoryFilesPickerOutput> newInput) {
        // Assigned before the background work is queued, because updateSelection and the queued
        // runnables read input.
        this.input = newInput;

        final SnapshotId namespace = newInput.getInput().getSnapshot();

        final Display display = Display.getCurrent();
        final Control parent = getControlSite().getParent();
        // The 100 units are split evenly between loading the snapshot and resolving paths for the
        // initial selection.
        getControlSite().getOperationRunner().enqueue(com.ibm.team.internal.filesystem.ui.Messages.RepositoryFilesPicker_3, new RepositoryOperation() {

            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                final ISnapshot snapshot;
				try {
					snapshot = namespace.getSnapshot(progress.newChild(50));
				} catch (TeamRepositoryException e) {
					throw new OperationFailedException(StatusUtil.newStatus(this, e));
				}

                SnapshotPathResolver pathResolver = SnapshotPathResolver.create(namespace);
                // The resolved paths are used only to find which components and folders to expand,
                // so the initial items become visible nodes.
                final Map<SiloedItemId<IVersionable>, VersionablePath> versionables = pathResolver.resolve(((RepositoryFilesPickerInput)input.getInput()).getInitialSelection(), progress.newChild(50));
                
                // Viewer updates are passed to SWTUtil.greedyExec with the display and parent
                // control captured on the UI thread.
                SWTUtil.greedyExec(display, parent, new Runnable() {

                    public void run() {
                        // Order matters: the input must be set before expanding, and expansion
                        // creates the file nodes that selectAll then matches.
                        viewer.setInput(snapshot);
                        RepositoryFilesPicker.expandAll(viewer, versionables.values());
                        selectAll(((RepositoryFilesPickerInput)input.getInput()).getInitialSelection());
                    }
                });
            }
        });
    }

    
    /**
     * Collects the root component of every path and the parent of every path segment, then expands
     * component nodes and folder wrappers found in those sets; for a path whose segments have
     * parents P1, P2 and P3, all three folders are expanded along with the root component. Every
     * other element stays collapsed.
     */
    @SuppressWarnings("unchecked")
	public static void expandAll(final SimpleTreeViewer viewer, Collection<VersionablePath> values) {
    	final Set<ItemId<IComponent>> components = NewCollection.hashSet();
    	final Set<ItemId<IFolder>> folders = NewCollection.hashSet();
    	
    	for (VersionablePath nextPath : values) {
    		components.add(nextPath.getSiloedRoot().getComponent());
    		for (int idx=0; idx<nextPath.segmentCount(); idx++) {
    			VersionablePathSegment nextSeg = nextPath.segment(idx);
    			folders.add(nextSeg.getParent());
    		}	
    	}
    	
    	viewer.expandMatching(new IFilter() {
			public boolean select(Object toTest) {
				if (toTest instanceof RepositoryFilesComponentNode) {
					RepositoryFilesComponentNode componentNode = (RepositoryFilesComponentNode) toTest;
					return components.contains(componentNode.getContext().getComponent());
				}
				else if (toTest instanceof FolderItemWrapper) {
					FolderItemWrapper fiw = (FolderItemWrapper) toTest;
					return folders.contains(fiw.getItem());
				}
				
				return false;
			}
    	});
	}

	/**
     * Display a dialog that allows the user to pick a folder.
     * 
     * @param parentShell
     * @param input
     * @param result
     */
    public static void pickFolder(Shell parentShell, 
    		RepositoryFilesPickerInput input,
            IPartResult<RepositoryFilesPickerOutput> result) {
        // Opens the picker non-modally; the caller learns the choice only through the result
        // callback.
        Parts.openDialog(parentShell, createInput(input, result), new PartFactory(RepositoryFilesPicker.class));
    }

    /**
     * Open a modal dialog that lets the user pick a folder.
     * @param shell The parent shell for the picker dialog
     * @param connection The connection context in which to display the repository structure
     * @param component The owning component
     * @param initialSelection The items to select initially
     * @param message The message to display in the dialog
     * @return The IFolderHandle that is selected, or <code>null</code> if none.
     */
    public static IFolderHandle pickFolder(final Shell shell, IWorkspaceConnection connection, IComponentHandle component, IVersionableHandle[] initialSelection, String message) {
    	// Each initial handle is qualified by the given component, so all initial items are
    	// treated as belonging to it.
    	Set<SiloedItemId<IVersionable>> initialItems = NewCollection.hashSet();
    	for (int idx=0; idx<initialSelection.length; idx++) {
    		initialItems.add(SiloedItemId.create(initialSelection[idx], component));
    	}
    	
    	RepositoryFilesPickerInput input = new RepositoryFilesPickerInput(NamespaceSetId.create(WorkspaceNamespace.create(connection, component)), true, false, message, false, initialItems, null);
        // A one-element array lets the anonymous callback store the chosen handle for the
        // enclosing method to return.
        final IFolderHandle[] handle = new IFolderHandle[1];
        IPartResult<RepositoryFilesPickerOutput> result = new IPartResult<RepositoryFilesPickerOutput>() {
            public void setResult(RepositoryFilesPickerOutput output) {
                List<SiloedItemId> result = output.getItemIds();
                if (result != null && !result.isEmpty()) {
                    // Only the first selected item is returned, and it is cast to IFolderHandle,
                    // so the picker must yield folders here.
                    handle[0] = (IFolderHandle) result.iterator().next().toHandle();
                }
            }

        };

        Parts.openModalDialog(shell, createInput(input, result), new PartFactory(RepositoryFilesPicker.class));
        
        // Stays null when the dialog closes without a result or with an empty item list.
        return handle[0];

    }

	/**
	 * Selects only file wrappers whose item id appears in the initial set; initial folders and
	 * components are not selected by this step. The comparison uses the item id without its
	 * component, so the same file shown under another component also matches.
	 */
	private void selectAll(Set<SiloedItemId<IVersionable>> initialSelection) {

		final Set<ItemId<IVersionable>> computedSelection = NewCollection.hashSet();
		
		for (SiloedItemId<IVersionable> next : initialSelection) {
			computedSelection.add(next.getItemId());
		}
		
		
		viewer.selectMatching(new IFilter() {
			@SuppressWarnings("synthetic-access")
			public boolean select(Object toTest) {
				if (toTest instanceof FileItemWrapper) {
					FileItemWrapper fiw = (FileItemWrapper) toTest;
					return computedSelection.contains(fiw.getItem());
				}
				return false;
			}
		});
	}

}
