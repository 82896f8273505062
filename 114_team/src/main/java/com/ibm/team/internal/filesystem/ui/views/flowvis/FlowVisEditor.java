/*
 * Loads a flow diagram from one of four kinds of editor input, shows it in a GEF graphical viewer
 * with zoom, palette, context menu and drag and drop, and writes it back to disk with Java
 * serialization. setInput runs first and fills the diagram field. configureGraphicalViewer and
 * initializeGraphicalViewer both read that field and return early when it is null, so a failed
 * load leaves an empty viewer. Saving copies the current zoom into the diagram before serializing
 * it, then marks the command stack's save location. That clears the dirty state that
 * commandStackChanged reports to the workbench.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis;

import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.ui.editor.RemoteFileEditorInput;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.gradient.FlowVisScalableFreeformLayeredPane;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisDiagram;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.MouseWheelZoomHandler;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Editor with GEF to view a flow topology view as a graph.
 * <p>
 * The GEF viewer is initialized with content of {@link FlowVisDiagram} type.
 * 
 */
public class FlowVisEditor extends GraphicalEditorWithFlyoutPalette implements ITabbedPropertySheetPageContributor {

	/**
	 * Also returned by getContributorId, so it is the contributor id that the tabbed property page
	 * is keyed on.
	 */
	public static final String ID = "com.ibm.team.filesystem.ui.editors.flowvis";//$NON-NLS-1$

	private PaletteRoot paletteRoot;
	/**
	 * Set only by setInput, and null after a failed load; the viewer setup methods and the Save
	 * path all work on this one instance.
	 */
	private FlowVisDiagram diagram;
	private ResourceManager resourceManager;
	/**
	 * Built once by getCommonKeyHandler and used as the parent of the viewer's own key handler.
	 */
	private KeyHandler sharedKeyHandler;

	/**
	 * Created on the first outline adapter request and returned again for later requests.
	 */
	private FlowVisOutlinePage outline;

	/**
	 * Construct a new flow visualization editor.
	 */
	public FlowVisEditor() {
		// The edit domain owns the command stack that getCommandStack, dirty tracking and
		// undo/redo rely on, so it is set before any other setup.
		setEditDomain(new DefaultEditDomain(this));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.EventListener#commandStackChanged(java.util.EventObject)
	 */
	public void commandStackChanged(EventObject event) {
		// Makes the workbench re-read isDirty, which GEF computes from the command stack's save
		// location.
		firePropertyChange(IEditorPart.PROP_DIRTY);
		super.commandStackChanged(event);
	}

	/**
	 * @return the palette root
	 */
	protected PaletteRoot getPaletteRoot() {
		// Built lazily on first request, then the same palette is reused.
		if (paletteRoot == null)
			paletteRoot = FlowVisPaletteFactory.createPalette();
		return paletteRoot;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.
	 * IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		// The cast holds because setInput only hands the workbench a FlowVisEditorInput.
		FlowVisEditorInput editorInput = (FlowVisEditorInput) getEditorInput();
		File file = editorInput.getFile();
		// An input built from a repository has no file yet, and a file may have been deleted; both
		// cases prompt for a path instead.
		if (file != null && file.exists()) {
			performSave(file);
		} else {
			performSaveAs();
		}
	}

	/**
	 * Saves the file out to disk.
	 * 
	 * @param file
	 *            the path of the file to write
	 */
	private void performSave(File file) {
		try {
			// The zoom is stored first so that it becomes part of the serialized diagram.
			saveProperties();

			FileOutputStream out = new FileOutputStream(file);
			// Closing the ObjectOutputStream also closes this file stream. If an IOException is
			// thrown, the save location below is not marked and the error is logged and shown.
			writeToOutputStream(out);

			// Marking the save location makes the editor report itself as not dirty.
			getCommandStack().markSaveLocation();
		} catch (IOException e) {
			handleException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.EditorPart#doSaveAs()
	 */
	public void doSaveAs() {
		performSaveAs();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Prompts the user for a path which the editor contents will be saved to.
	 * Saves the file at the chosen location to disk.
	 * 
	 * @return <code>true</code> if the file was saved, <code>false</code>
	 *         otherwise.
	 */
	public boolean performSaveAs() {
		FileDialog dialog = new FileDialog(getSite().getWorkbenchWindow().getShell(), SWT.SAVE);
		FlowVisEditorInput editorInput = (FlowVisEditorInput) getEditorInput();
		File originalFile = editorInput.getFile();
		// With no file yet, the default name is the input name plus the extension; for example,
		// input "Flow" suggests "Flow.sfv".
		if (originalFile == null)
			dialog.setFileName(editorInput.getName() + ".sfv"); //$NON-NLS-1$
		else
			dialog.setFileName(originalFile.getName());
		dialog.setFilterExtensions(new String[] { "*.sfv" }); //$NON-NLS-1$

		String path = dialog.open();
		// A null path means the user cancelled, so nothing is written and false is returned.
		if (path == null)
			return false;

		File file = new File(path);
		performSave(file);
		// Recording the new file here means a later doSave writes straight to it without prompting
		// again.
		editorInput.setFile(file);
		setPartName(editorInput.getName());
		return true;
	}

	/**
	 * Serializes the diagram into the given output stream.
	 * 
	 * @param os
	 *            an output stream
	 * @throws IOException
	 */
	protected void writeToOutputStream(OutputStream os) throws IOException {
		// Serializes the whole diagram object graph; readInputStream reads the same format back.
		ObjectOutputStream out = new ObjectOutputStream(os);
		out.writeObject(getDiagram());
		out.close();
	}

	/**
	 * Persists the zoom level in the diagram instance.
	 */
	private void saveProperties() {
		// Reads the zoom manager from the viewer through getAdapter; it is null until the root
		// edit part is installed, and then the stored zoom is left as it was.
		ZoomManager zoomManager = (ZoomManager) getAdapter(ZoomManager.class);
		if (zoomManager != null)
			getDiagram().setZoom(zoomManager.getZoom());
	}

	/**
	 * Returns the current diagram. This is the model data for the editor.
	 * 
	 * @return the diagram
	 */
	public FlowVisDiagram getDiagram() {
		return diagram;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.EditorPart#setInput(org.eclipse.ui.IEditorInput)
	 */
	protected void setInput(IEditorInput input) {
		// Stays null when loading fails, which makes the final super.setInput call be skipped.
		FlowVisEditorInput newInput = null;
		if (input instanceof FlowVisEditorInput) {
			newInput = (FlowVisEditorInput) input;
			// A repository input starts a new, empty diagram bound to that input's repository.
			FlowVisUtil util = new FlowVisUtil(this, newInput.getRepository());
			diagram = new FlowVisDiagram(util);
		} else if (input instanceof IFileEditorInput) {
			/*
			 * Read the serialized diagram from a file in the workspace.
			 */
			IFileEditorInput fileInput = (IFileEditorInput) input;
			IFile file = fileInput.getFile();
			InputStream is = null;
			try {
				is = file.getContents(true);
				// readInputStream closes the stream and returns null on any read error.
				diagram = readInputStream(is);
				if (diagram != null) {
					// The original input is wrapped together with the repository that was restored
					// while reading the diagram.
					newInput = new FlowVisEditorInput(fileInput, diagram.getUtil().getRepository());
					setPartName(newInput.getName());
				} else {
					// The error is shown only when the editor has a site and a shell; otherwise
					// the failure passes silently.
					IWorkbenchPartSite site = getSite();
					if (site != null) {
						Shell shell = site.getWorkbenchWindow().getShell();
						if (shell != null) {
							MessageDialog.openError(shell, Messages.FlowVisEditor_2,
									NLS.bind(Messages.FlowVisEditor_3, file.getFullPath().toOSString()));
						}
					}
				}
			} catch (CoreException e) {
				IStatus status = StatusUtil.newStatus(this, e);
				StatusUtil.log(status);
			}
		} else if (input instanceof FileStoreEditorInput) {
			/*
			 * Read the serialized diagram from a file on the file system.
			 */
			FileStoreEditorInput fileStoreInput = (FileStoreEditorInput) input;
			// Converts the file store URI to a local File before opening it.
			File file = new File(fileStoreInput.getURI());
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				diagram = readInputStream(is);
				if (diagram != null) {
					newInput = new FlowVisEditorInput(fileStoreInput, diagram.getUtil().getRepository());
					setPartName(newInput.getName());
				} else {
					IWorkbenchPartSite site = getSite();
					if (site != null) {
						Shell shell = site.getWorkbenchWindow().getShell();
						if (shell != null) {
							MessageDialog.openError(shell, Messages.FlowVisEditor_2,
									NLS.bind(Messages.FlowVisEditor_3, file.getAbsolutePath()));
						}
					}
				}
			} catch (FileNotFoundException e) {
				IStatus status = StatusUtil.newStatus(this, e);
				StatusUtil.log(status);
			}
		} else if (input instanceof RemoteFileEditorInput) {
			// The remote read runs in a cancellable progress dialog, and the runnable assigns the
			// diagram field directly.
			final RemoteFileEditorInput remoteFileInput = (RemoteFileEditorInput) input;
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// All 100 work units are handed to the stream provider's download.
					SubMonitor progress = SubMonitor.convert(monitor, Messages.FlowVisEditor_1, 100);
					InputStream inStream = null;

					try {
						IInputStreamProvider inStreamProvider = remoteFileInput.getInputStreamProvider();
						if (inStreamProvider != null) {
							inStream = inStreamProvider.getInputStream(progress.newChild(100));
							if (inStream != null) {
								diagram = readInputStream(inStream);
							}
						}
					} catch (FileNotFoundException e) {
						IStatus status = StatusUtil.newStatus(this, e);
						StatusUtil.log(status);
					} catch (IOException e) {
						IStatus status = StatusUtil.newStatus(this, e);
						StatusUtil.log(status);
					} finally {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {
								IStatus status = StatusUtil.newStatus(this, e);
								StatusUtil.log(status);
							}
						}
					}
					return;
				}
			};
			// run returns only after the runnable ends, so diagram is checked after it has been
			// read. If there is no shell, the runnable does not run at all.
			run(op);
			if (diagram != null) {
				newInput = new FlowVisEditorInput(remoteFileInput, diagram.getUtil().getRepository());
				setPartName(newInput.getName());
			} else {
				IWorkbenchPartSite site = getSite();
				if (site != null) {
					Shell shell = site.getWorkbenchWindow().getShell();
					if (shell != null) {
						MessageDialog.openError(shell, Messages.FlowVisEditor_2,
								NLS.bind(Messages.FlowVisEditor_3, remoteFileInput.getName()));
					}
				}
			}
		} else {
			// Any other input type is rejected, so the editor cannot open with it.
			throw new IllegalArgumentException(input.getClass().toString());
		}

		// When no diagram was loaded, the workbench input is never set.
		if (diagram != null) {
			super.setInput(newInput);
		}
	}

	/**
	 * @param op
	 * @return true if the operation completed
	 */
	private boolean run(IRunnableWithProgress op) {
		// Forks the operation and allows cancel. Returns true only when it finishes without an
		// exception or cancellation, and false when there is no site or shell.
		IWorkbenchPartSite site = getSite();
		if (site != null) {
			Shell shell = site.getWorkbenchWindow().getShell();
			if (shell != null) {
				try {
					(new ProgressMonitorDialog(shell)).run(true, true, op);
				} catch (InvocationTargetException e) {
					// For a CoreException cause, its own status is logged and shown. Any other
					// cause is wrapped in a new status and shown only.
					Throwable t = e.getCause();
					if (t instanceof CoreException) {
						CoreException ce = (CoreException) t;
						StatusUtil.log(this, ce);
						ErrorDialog.openError(shell, null, null, ((CoreException) t).getStatus());
					} else {
						ErrorDialog.openError(shell, null, null, StatusUtil.newStatus(this, t));
					}
					return false;
				} catch (InterruptedException e) {
					// Ignore
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the input stream and gets the restored diagram instance.
	 * 
	 * @param is
	 *            an input stream
	 * @return a diagram instance
	 */
	private FlowVisDiagram readInputStream(InputStream is) {
		// Stays null if reading fails, for example on a class the filter rejects, which surfaces
		// as an IOException and is only logged.
		FlowVisDiagram fvDiagram = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(is);
			// Only the classes a saved diagram holds are read; any other class in the file fails
			// the read before it is created.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"com.ibm.team.internal.filesystem.ui.views.flowvis.model.*;java.util.HashSet;java.util.Map$Entry;java.util.ArrayList;java.lang.Object;java.util.Date;java.lang.Integer;java.lang.Number;org.eclipse.draw2d.geometry.Rectangle;!*"));
			fvDiagram = (FlowVisDiagram) ois.readObject();
			// The repository is found from the saved URI, plus a UUID when one can be obtained.
			String repoURI = fvDiagram.getRepositoryURI();
			UUID repoUUID = fvDiagram.getRepositoryUUID();
			// A diagram with no stored UUID borrows one from its flow nodes.
			if (repoUUID == null) {
				repoUUID = getRepoUuidFromFlowNodes(fvDiagram);
			}
			// With a UUID, the lookup uses both URI and UUID; without one, it uses the URI only.
			ITeamRepository repository = repoUUID == null ? RepositoryUtils.getTeamRepository(repoURI) : RepositoryUtils.getTeamRepository(repoURI, repoUUID);
			FlowVisUtil util = new FlowVisUtil(this, repository);
			// setInput later reads the repository back through this util to build the editor
			// input.
			fvDiagram.setUtil(util);
		} catch (IOException e) {
			IStatus status = StatusUtil.newStatus(this, e);
			StatusUtil.log(status);
		} catch (ClassNotFoundException e) {
			IStatus status = StatusUtil.newStatus(this, e);
			StatusUtil.log(status);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					IStatus status = StatusUtil.newStatus(this, e);
					StatusUtil.log(status);
				}
			}
		}
		return fvDiagram;
	}

	/**
	 * Get the UUID for the repository defined by the repoURI
	 * 
	 * @param fvDiagram
	 * @return UUID
	 */
	private UUID getRepoUuidFromFlowNodes(FlowVisDiagram fvDiagram) {
		// Returns the UUID of the first node whose repository URL equals the diagram's URI, or
		// null if none matches or there are no nodes.
		UUID repoUuid = null;
		String repoURI = fvDiagram.getRepositoryURI();
		for (FlowNode node : fvDiagram.getFlowNodes()) {
			if (repoURI.equals(node.getRepositoryUrl())) {
				repoUuid = node.getRepoUUID();
				break;
			}
		}
		return repoUuid;
	}

	/**
	 * Gives an error indication of the specified problem.
	 * 
	 * @param e
	 *            a problem
	 */
	private void handleException(Throwable e) {
		// Every failure is logged; a dialog is added only when a window shell is available.
		IStatus status = StatusUtil.newStatus(this, e);
		StatusUtil.log(status);
		IWorkbenchPartSite site = getSite();
		if (site != null) {
			Shell shell = site.getWorkbenchWindow().getShell();
			if (shell != null)
				ErrorDialog.openError(shell, null, null, status);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette#createActions()
	 */
	protected void createActions() {
		// The superclass registers the standard actions such as Save, Undo, Redo and Delete, which
		// the lookups below expect to find.
		super.createActions();
		ActionRegistry registry = getActionRegistry();
		registry.registerAction(new SaveImageAction(getSite().getPage()));

		IAction action;

		// Give the Save action the save image icons
		action = registry.getAction(ActionFactory.SAVE.getId());
		// The registered Save action is given the same enabled and disabled icons as
		// SaveImageAction.
		action.setImageDescriptor(SaveImageAction.getEnabledImage());
		action.setDisabledImageDescriptor(SaveImageAction.getDisabledImage());

		// Register the DirectEdit (rename) action into the registry
		action = new DirectEditAction(this);
		registry.registerAction(action);
		// Listing it as a selection action lets its enablement follow the viewer selection.
		getSelectionActions().add(action.getId());

		// Routes the workbench's global Undo, Redo and Delete to this editor's registered actions.
		IActionBars bars = getEditorSite().getActionBars();
		String id = ActionFactory.UNDO.getId();
		bars.setGlobalActionHandler(id, registry.getAction(id));
		id = ActionFactory.REDO.getId();
		bars.setGlobalActionHandler(id, registry.getAction(id));
		id = ActionFactory.DELETE.getId();
		action = registry.getAction(id);
		// The Delete action is given a new label and tooltip before it is installed as the global
		// handler.
		action.setText(Messages.FlowVisEditor_0);
		action.setToolTipText(Messages.FlowVisEditor_0);
		bars.setGlobalActionHandler(id, action);
		bars.updateActionBars();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#getGraphicalViewer()
	 */
	public GraphicalViewer getGraphicalViewer() {
		return super.getGraphicalViewer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#configureGraphicalViewer()
	 */
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();

		// Without a loaded diagram, only the superclass setup is done.
		if (diagram == null)
			return;

		// The resource manager is tied to the viewer control, which already exists at this point.
		getGraphicalViewer().setEditPartFactory(new FlowVisEditPartFactory(getResourceManager()));

		ScalableFreeformRootEditPart root = newScalableFreeformRootEditPart();
		getGraphicalViewer().setRootEditPart(root);

		@SuppressWarnings("unchecked")
		List<String> zoomLevels = new ArrayList<String>(3);
		zoomLevels.add(ZoomManager.FIT_ALL);
		zoomLevels.add(ZoomManager.FIT_WIDTH);
		zoomLevels.add(ZoomManager.FIT_HEIGHT);
		ZoomManager zoomManager = root.getZoomManager();
		zoomManager.setZoomLevelContributions(zoomLevels);
		// Restores the zoom that saveProperties stored; a new diagram uses whatever zoom
		// FlowVisDiagram starts with.
		zoomManager.setZoom(diagram.getZoom());

		IAction zoomIn = new ZoomInAction(zoomManager);
		IAction zoomOut = new ZoomOutAction(zoomManager);
		getActionRegistry().registerAction(zoomIn);
		getActionRegistry().registerAction(zoomOut);
		IHandlerService handler = (IHandlerService) getSite().getService(IHandlerService.class);
		// Activating the handlers lets the zoom commands' key bindings reach these actions.
		handler.activateHandler(zoomIn.getActionDefinitionId(), new ActionHandler(zoomIn));
		handler.activateHandler(zoomOut.getActionDefinitionId(), new ActionHandler(zoomOut));
		// Holding the platform's primary modifier (Ctrl, or Command on Mac) while scrolling the
		// mouse wheel zooms the diagram.
		getGraphicalViewer().setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1), MouseWheelZoomHandler.SINGLETON);

		// Keys not handled by the viewer's handler fall through to the shared handler, which binds
		// F2.
		getGraphicalViewer().setKeyHandler(new GraphicalViewerKeyHandler(getGraphicalViewer()).setParent(getCommonKeyHandler()));

		FlowVisContextMenuProvider contextMenuProvider = new FlowVisContextMenuProvider(getGraphicalViewer(), getSite(), getActionRegistry(), diagram);
		getGraphicalViewer().setContextMenu(contextMenuProvider);
	}

	/**
	 * Returns a scalable root edit part.
	 * 
	 * @return A scalable root edit part
	 */
	private static ScalableFreeformRootEditPart newScalableFreeformRootEditPart() {
		// Replaces the default scaled layers so that diagrams are drawn on the flow visualization
		// pane.
		ScalableFreeformRootEditPart root = new ScalableFreeformRootEditPart() {

			/* Override to use the flow visualization layered pane. */
			protected ScalableFreeformLayeredPane createScaledLayers() {
				ScalableFreeformLayeredPane layers = new FlowVisScalableFreeformLayeredPane();
				// Layers are stacked in the order they are added: grid, then printable content,
				// then scaled feedback on top.
				layers.add(createGridLayer(), GRID_LAYER);
				layers.add(getPrintableLayers(), PRINTABLE_LAYERS);
				FreeformLayer freeformLayer = new FreeformLayer();
				freeformLayer.setEnabled(true);
				layers.add(freeformLayer, SCALED_FEEDBACK_LAYER);
				return layers;
			}
		};
		return root;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette#getCommonKeyHandler
	 * ()
	 */
	protected KeyHandler getCommonKeyHandler() {
		if (sharedKeyHandler == null) {
			sharedKeyHandler = new KeyHandler();
			// The direct edit action is looked up once, when the handler is first built; it comes
			// from the registry filled in createActions.
			sharedKeyHandler.put(KeyStroke.getPressed(SWT.F2, 0), getActionRegistry().getAction(org.eclipse.gef.ui.actions.GEFActionConstants.DIRECT_EDIT));
		}
		return sharedKeyHandler;
	}

	/**
	 * Returns the resource manager.
	 * 
	 * @return the resource manager
	 */
	private ResourceManager getResourceManager() {
		// Created on first use against the viewer control, so the viewer must already exist;
		// dispose releases it.
		if (resourceManager == null)
			resourceManager = new LocalResourceManager(JFaceResources.getResources(), getGraphicalViewer().getControl());
		return resourceManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.gef.ui.parts.GraphicalEditor#initializeGraphicalViewer()
	 */
	protected void initializeGraphicalViewer() {
		super.initializeGraphicalViewer();

		if (diagram == null)
			return;

		// Setting the contents makes the edit part factory build the parts for the diagram.
		getGraphicalViewer().setContents(getDiagram());

		// listen for dropped parts
		getGraphicalViewer().addDropTargetListener(new FlowTransferDropTargetListener(getGraphicalViewer(), diagram.getUtil().getRepository()));

		requestShowPropertiesView();
	}

	/**
	 * Show the properties view.
	 */
	public static void requestShowPropertiesView() {
		final String id = IPageLayout.ID_PROP_SHEET;

		// Uses the active window's page rather than this editor's site, which is why the method
		// can be static.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return;
		}

		try {
			// VIEW_VISIBLE shows the view without giving it focus; a failure to open it is
			// ignored.
			page.showView(id, null, IWorkbenchPage.VIEW_VISIBLE);
		} catch (PartInitException exception) {
			// ignore
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	public void dispose() {
		// Frees the colors and fonts held for the edit parts; the field is cleared so dispose can
		// run again safely.
		if (resourceManager != null) {
			resourceManager.dispose();
			resourceManager = null;
		}
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor#getContributorId()
	 */
	@Override
	public String getContributorId() {
		return ID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.EditorPart#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class type) {
		if (type == IPropertySheetPage.class) {
			// A new tabbed property page is built for every request.
			return new TabbedPropertySheetPage(this);
		} else if (type == IContentOutlinePage.class) {
			if (outline == null) {
				outline = new FlowVisOutlinePage(getGraphicalViewer());
			}
			return outline;
		} else if (type == ZoomManager.class)
			return getGraphicalViewer().getProperty(ZoomManager.class.toString());
		return super.getAdapter(type);
	}
}
