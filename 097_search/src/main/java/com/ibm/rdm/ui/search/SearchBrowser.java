/*
 * A GEF graphical editor that shows the contents of one repository folder. setInput turns the URI
 * input into a folder tag and fetches its properties, and initializeGraphicalViewer and
 * showEditorInput then build a SearchPart root from that folder. The editor registers with the
 * resource change notifier in init and removes itself in dispose, and each non-queued repository
 * event refreshes the whole contents. Images come from a local resource manager created in the
 * constructor and released in dispose.
 */
package com.ibm.rdm.ui.search;

import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.TagFactory;
import com.ibm.rdm.ui.dnd.UploadDropTargetListener;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.gef.editor.MultiViewerSelectionProvider;
import com.ibm.rdm.ui.search.editparts.SearchPart;
import com.ibm.rdm.ui.search.icons.Icons;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

public class SearchBrowser extends GraphicalEditor implements ResourceChangeListener, IShowEditorInput {
	
	/**
	 * FolderrMatchingStrategy compares editor ids against this value, so changing it also changes
	 * which editors that strategy can reuse.
	 */
	public static final String ID = "com.ibm.rdm.ui.search.SearchBrowserEditor"; //$NON-NLS-1$
	
	/**
	 * Viewer property key under which the action registry is stored, so that code holding only the
	 * viewer can reach the editor's actions.
	 */
	public static final String ACTION_REGISTRY = "actionRegistry";
	

	/**
	 * Set by setInput; stays null until an input has been converted.
	 */
	protected FolderTag folder;
	protected KeyHandler handler;
	protected ResourceManager localResourceManager;
	protected Image projectFolderImage;
	protected Image folderImage;
	protected MultiViewerSelectionProvider selectionProvider;
	
	public SearchBrowser() {
		super();
		setEditDomain(new DefaultEditDomain(this));	
		// Images are created here, before any input exists, so the title image can be set during
		// setInput.
		loadResources();
	}
	
	private void loadResources() {
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
		projectFolderImage = localResourceManager.createImage(Icons.EXPLORER_PROJECT);
		folderImage = localResourceManager.createImage(Icons.EXPLORER_FOLDER);
	}
	
	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		GraphicalViewer viewer = getGraphicalViewer();
		viewer.setProperty(ACTION_REGISTRY, getActionRegistry());
		// Stores the editor itself under the IWorkbenchPart class name, so code holding only the
		// viewer can reach the part.
		viewer.setProperty(IWorkbenchPart.class.toString(), this);
		viewer.setContextMenu(new SearchBrowserContextMenuProvider(viewer, getActionRegistry()));
		
		//Add a drag and drop listener.
		viewer.addDragSourceListener(new URLDragSourceListener(viewer));
		viewer.addDropTargetListener(new UploadDropTargetListener.FileUploadDropTargetListener(viewer, false));
		viewer.addDropTargetListener(new UploadDropTargetListener.URLDropTargetListener(viewer));
	}
	
	
	@Override
	protected void createActions() {
		super.createActions();
	}
	@Override
	public void dispose() {
		super.dispose();
		// Unregisters the listener added in init; without this the notifier would keep calling
		// repositoryChanged on a disposed editor.
		ResourceChangeNotifier.getInstance().removeListener(this); //need to removeListener
		localResourceManager.dispose();
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		
	}

	protected FolderTag getFolder() {
		return folder;
	}
	
	
	protected KeyHandler getKeyHandler() {
		// Built lazily and only once a viewer exists; before that it returns null.
		// initializeGraphicalViewer runs after the viewer is created, so it gets a real handler.
		if(handler == null && getGraphicalViewer() != null){
			handler = new CustomGraphicalKeyHandler(getGraphicalViewer());
		}
		
		return handler;
	}
	
	
	protected MultiViewerSelectionProvider getSelectionProvider() {
		// Created on first request, so each later call returns the same provider that the viewer
		// was registered with.
		if(selectionProvider == null){
			selectionProvider = new MultiViewerSelectionProvider();
		}
		return selectionProvider;
	}
	
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		ResourceChangeNotifier.getInstance().addListener(this); //need to removeListener
	}
	
	
	@Override
	protected void initializeGraphicalViewer() {
		GraphicalViewer entryViewer = getGraphicalViewer();
		entryViewer.setRootEditPart(new ScalableRootEditPart(){
			@Override
			public DragTracker getDragTracker(Request req) {
				// With no drag tracker on the root, dragging on empty canvas starts no marquee
				// selection.
				return null; //this will prevent the marquee tracker
			}
		});
		// The root content is built from the folder that setInput resolved.
		entryViewer.setContents(new SearchPart(folder));
		entryViewer.setContextMenu(new SearchBrowserContextMenuProvider(entryViewer, getActionRegistry()));

		KeyHandler handler = getKeyHandler();
		entryViewer.setKeyHandler(handler);
		// Binds the Delete key to the same delete action that the context menu offers.
		handler.put(KeyStroke.getPressed(SWT.DEL, SWT.DEL, 0), getActionRegistry().getAction(ActionFactory.DELETE.getId()));
		getSelectionProvider().addSelectionProvider(entryViewer);
		// Registers the viewer and makes it the active source of selection for this provider.
		getSelectionProvider().activateSelectionProvider(entryViewer);
	}
	
	public void repositoryChanged(ResourceEvent event) {
		// Any event, whatever resource it names, rebuilds the view from the current root part.
		getGraphicalViewer().getContents().refresh();
	}
	
	public void repositoryChanged(QueuedBatchResourceEvent event) {
		// ignore queued events
	}
	
	public boolean canProcessQueuedEvents() {
		return false; // this listener just refreshes the search page when any repo event is seen and doesn't matter how many or which ones are seen so we don't need to queue them
	}
	
	@Override
	protected void setInput(IEditorInput input) {
		super.setInput(input);
		// Requires a URIEditorInput; any other input type fails on this cast.
		URI uri =  (( URIEditorInput) input).getURI();
		try {
			 folder = TagFactory.createFolderTag(new URL(uri.toString()));
			// Loads the folder's properties before its name and image are used below; the empty
			// array requests no extra query properties.
			folder.fetchProperties(null, new QueryProperty[0]);
			setTitleImage(getFolderTitleImage());
		} catch (MalformedURLException e) {
		}
		setPartName(folder.getName());
	}

	private Image getFolderTitleImage() {
		// Falls back to the default title image while no folder has been resolved.
		if(folder == null) {
			return super.getTitleImage(); 
		}
		return folderImage;
	}
	
	
	/**
	 * Called when the workbench reuses this editor for a new input. It re-resolves the folder and
	 * replaces the root part and selection in place instead of opening a second editor.
	 */
	public void showEditorInput(IEditorInput editorInput) {
		setInput(editorInput);
		SearchPart contentPart = new SearchPart(folder);
		getGraphicalViewer().setContents(contentPart);
		getGraphicalViewer().setSelection(new StructuredSelection(contentPart));
		setTitleImage(getFolderTitleImage());
	}
	
	
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class type) {
		// Lets callers get the search plugin's preferences or the shown folder through the adapter
		// lookup; all other types go to the superclass.
		if (type == IPreferenceStore.class) {
			return RDMSearchUIPlugin.getDefault().getPreferenceStore();
		}
		
		if(type == FolderTag.class){
			return getFolder();
		}
		return super.getAdapter(type);
		
	}
}
