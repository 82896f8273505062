/*
 * Shows a checked-out revision of the document in a pane beside the main diagram, inside a
 * horizontal SashForm whose left child holds the revision and whose right child holds the main
 * editor content. createRootComposite must run first because it creates the sash form and revision
 * composite that every later step uses. An edit model event of type 32 checks out the latest
 * revision and calls revealRevision, which builds the merge header, revision header and revision
 * viewer. Type 64 or closeEditor calls closeRevision, which tears them down again. While the
 * revision viewer is the active selection provider, getAdapter answers from it. Zoom and scroll
 * position come from a preference file in the plug-in state location.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramEditPart;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.dnd.URILinksDropTargetListener;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BADiagramRootEditPart;
import com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory;
import com.ibm.rdm.ba.ui.util.ExtendedEMFCreationFactory;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.BaseResourceUtil;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.MergeHeaderContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.gef.operations.IResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.ResourceMergeHandler;
import com.ibm.rdm.ui.utils.ShortcutKeyListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.gef.dnd.TemplateTransferDropTargetListener;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.AbstractEditPartViewer;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.rulers.RulerComposite;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public abstract class RevisionContainerEditor extends BAGraphicalEditor {

	/**
	 * Drop listener for template transfers that builds a CreateRequest from the dragged template
	 * and, after the drop, selects the edit part created for the new view.
	 */
	protected static class DropListener extends
			TemplateTransferDropTargetListener {
		public DropListener(EditPartViewer viewer) {
			super(viewer);
			// The drop is enabled only when the create request yields an executable command, not
			// merely when the transfer type matches.
			setEnablementDeterminedByCommand(true);
		}

		/**
		 * Factory for the {@link org.eclipse.gef.requests.CreateRequest}.
		 */
		protected Request createTargetRequest() {
			CreateRequest request = new CreateRequest();
			Object t = TemplateTransfer.getInstance().getTemplate();

			// Notation factories contribute only their view type, under the VIEW__TYPE key;
			// extended EMF factories copy their whole extended data map into the request.
			if (t instanceof NotationDnDCreationFactory) {
				NotationDnDCreationFactory viewFactory = (NotationDnDCreationFactory) t;
				request.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE,
						viewFactory.getViewType());
			} else if (t instanceof ExtendedEMFCreationFactory) {
				request.getExtendedData().putAll(((ExtendedEMFCreationFactory) t).getExtendedData());
			}

			// getFactory(t) is the inherited lookup that turns the template into the request's
			// creation factory.
			request.setFactory(getFactory(t));
			return request;
		}

		/**
		 * Handle the finished drop
		 */
		protected void handleDrop() {
			super.handleDrop();
			selectObject();
		}

		/**
		 * Helper method to select object after Drop
		 */
		protected void selectObject() {
			// The "New View" entry is read back from the request after the drop has run. The
			// registry is looked up first by that object and then, for an Element, by its id,
			// because the registry may be keyed either way. Nothing is selected if neither lookup
			// finds an EditPart.
			Object object = getCreateRequest().getExtendedData().get("New View"); //$NON-NLS-1$
			if (object != null) {
				Object viewObject = getViewer().getEditPartRegistry().get(object);
				if (viewObject == null && object instanceof Element) {
					viewObject = getViewer().getEditPartRegistry().get(((Element)object).getId());
				}
				if (viewObject instanceof EditPart) {
					getViewer().select((EditPart) viewObject);
				}
			}
		}
	}

	/**
	 * Created lazily and cached by getWorkspaceViewerPreferenceStore; null until that method first
	 * runs.
	 */
	protected PreferenceStore workspaceViewerPreferenceStore = null;

	private Composite revisionComposite;

	/**
	 * Returned by getSaveHandler and passed to the MergeHeaderContext when the revision pane
	 * opens.
	 */
	protected IResourceSaveHandler mergeHandler = new ResourceMergeHandler();
	/**
	 * Non-null exactly while the revision pane is shown. revealRevision and closeRevision use it
	 * as their open/closed flag.
	 */
	private GraphicalViewerContext mergeHeaderContext;
	protected GraphicalViewerContext revisionHeaderContext;
	protected GraphicalViewer revisionGraphicalViewer;
	private RulerComposite revisionDiagramComposite;

	/**
	 * The edit model of the latest checked-out revision; set in handleEditModelChanged before
	 * revealRevision reads it.
	 */
	protected EditModel revision;
	protected EditDomain revisionEditDomain;

	protected abstract UIContext<EditModel> getRootContext();

	protected abstract EditPartFactory createEditPartFactory();

	protected abstract ContextMenuProvider getContextMenuProvider(EditPartViewer viewer);

	/**
	 * The save flag is ignored; closing here only tears down the revision pane.
	 */
	protected void closeEditor(boolean save) {
		closeRevision();
	}

	@Override
	protected void handleEditModelChanged(EditModelEvent event) {
		super.handleEditModelChanged(event);
		// Only event types 32 and 64 are handled here; every other type is left to the superclass
		// call above.
		switch (event.type) {
		case 32: {
			// check out the latest revision of the document and show it
			ProgressMonitorDialog progress = new ProgressMonitorDialog(getEditorSite().getShell());
			try {
				// run(false, false, ...) runs the work on the UI thread without a cancel button.
				// That thread is needed because revealRevision creates SWT controls.
				progress.run(false, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException,
							InterruptedException {
						// The wait cursor is reset both after a normal finish and before a
						// MalformedURLException is rethrown.
						getEditorSite().getShell().setCursor(Cursors.WAIT);
						try {
							URI uri = URI.createURI(GEFFacade.getInstance().getLatestRevisionUrl(event.document));
							OperationHistoryCommandStack commandStack = createOperationHistoryCommandStack(uri);
							BAModelManager modelManager = new BAModelManager(commandStack, getResourceSet());
							// The new edit model uses its own OperationHistoryCommandStack, so
							// edits to the revision stay apart from the main model's stack. If the
							// pane is already open, revealRevision leaves the existing controls in
							// place.
							revision = modelManager.checkoutEditModel(uri);
							revealRevision(revision);
						} catch (MalformedURLException e) {
							getEditorSite().getShell().setCursor(null);
							throw new InvocationTargetException(e);
						}
						getEditorSite().getShell().setCursor(null);
					}
				});
			} catch (Exception ex) {
				// Any failure from the runnable, including the wrapped MalformedURLException, is
				// logged and then reported to the user in an error dialog.
				RDMPlatform.log("com.ibm.rdm.ba.ui", Messages.EditModel_Save_Failed, ex, 4); //$NON-NLS-1$
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.EditModel_Save_Failed_Title,
						NLS.bind(Messages.EditModel_Resource_Could_Not_Save, ex.getLocalizedMessage()));
			}
			break;
		}
		case 64:
			closeRevision();
			break;
		default:
			break;
		}
	}

	/**
	 * Teardown runs in a fixed order: hide the divider and controls, dispose the revision viewer
	 * and headers, then detach the merge context and null it so revealRevision can open the pane
	 * again.
	 */
	protected void closeRevision() {
		if (mergeHeaderContext != null) {
			sashFormComposite.setSashWidth(0);
			mergeHeaderContext.getControl().setVisible(false);
			revisionComposite.setVisible(false);
			disposeRevision();
			mergeHeaderContext.dispose();
			if (!mergeHeaderContext.getControl().isDisposed()) {
				mergeHeaderContext.getControl().dispose();
			}
			getRootContext().remove(mergeHeaderContext);
			mergeHeaderContext = null;
			// The sash form was attached below the merge header control, which is now disposed. It
			// is attached again to all four parent edges so it fills the editor.
			FormData data = new FormData();
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			data.top = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(100, 0);
			sashFormComposite.setLayoutData(data);
			revisionComposite.layout();
			sashFormComposite.layout();
			sashFormComposite.getParent().layout();
		}
	}

	/**
	 * revisionHeaderContext is dereferenced with no null check, so it must be non-null on entry;
	 * within this class it is only ever cleared. SWT errors from already-disposed widgets are
	 * swallowed, and the finally block still disposes the composite and header control.
	 */
	protected void disposeRevision() {
		try {
			revisionHeaderContext.dispose();
			getRootContext().remove(revisionHeaderContext);
			if (revisionGraphicalViewer != null) {
				revisionGraphicalViewer.getControl().setVisible(false);
				getEditorContextManager().unregisterContext(revisionGraphicalViewer.getControl());
				getSelectionProvider().removeSelectionProvider(revisionGraphicalViewer);
				// The edit part tree is deactivated and unhooked from its figures before the
				// contents are detached, so no listeners on the revision model stay live.
				if (revisionGraphicalViewer.getContents() != null) {
					revisionGraphicalViewer.getContents().deactivate();
					revisionGraphicalViewer.getContents().removeNotify();
					revisionGraphicalViewer.setContents(null);
				}
			}
		} catch (SWTException e) {
			// ignored, the controls are disposed below anyway
		} finally {
			if (revisionDiagramComposite != null) {
				revisionDiagramComposite.dispose();
			}
			if (!revisionHeaderContext.getControl().isDisposed()) {
				revisionHeaderContext.getControl().dispose();
			}
		}
		// This disposes the revision model's command stack, which doCreateRevisionContexts
		// installed. Clearing the domain makes getRevisionEditDomain build a fresh one the next
		// time a revision is revealed.
		getRevisionEditDomain().getCommandStack().dispose();
		revisionEditDomain = null;
		revisionGraphicalViewer = null;
		revisionHeaderContext = null;
	}

	protected IResourceSaveHandler getSaveHandler() {
		return mergeHandler;
	}

	/**
	 * The merge header is created in the sash form's parent, which has the FormLayout, and is
	 * pinned to the top. The sash form is then attached below the header so both share the editor
	 * height.
	 */
	private void doCreateRevisionControls(Composite revision, Resource resource) {
		Control c = mergeHeaderContext.createPartControl(sashFormComposite.getParent());
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		c.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(c, 0);
		data.bottom = new FormAttachment(100, 0);
		sashFormComposite.setLayoutData(data);

		createRevisionControls(revisionComposite, resource);
	}

	/**
	 * The header sits at the top with a minimum height of 50 pixels and no extra vertical space.
	 * The ruler composite below it takes the remaining space.
	 */
	protected void createRevisionControls(Composite revision, Resource resource) {
		revisionHeaderContext.createPartControl(revision);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.minimumHeight = 50;
		revisionHeaderContext.getControl().setLayoutData(gd);

		revisionDiagramComposite = createGraphicalControl(revision);
		// The viewer's control is created inside the ruler composite, so the composite must exist
		// first and can be given the viewer only afterwards.
		revisionGraphicalViewer = createRevisionViewer(revisionDiagramComposite, resource);
		// Hook the graphical revision viewer to the revision composite.
		revisionDiagramComposite.setGraphicalViewer((ScrollingGraphicalViewer) revisionGraphicalViewer);
	}

	/**
	 * The merge header is initialised with the main editor's edit model, not the revision. The
	 * revision edit domain takes the revision's command stack, so undo in the revision viewer acts
	 * on the revision model.
	 */
	private void doCreateRevisionContexts(EditModel revision) {
		getRootContext().add((mergeHeaderContext = new MergeHeaderContext(getSaveHandler())));
		mergeHeaderContext.init(getEditModel());
		getRevisionEditDomain().setCommandStack(revision.getCommandStack());
	}

	/**
	 * Does nothing while the pane is already open. Contexts are created before controls because
	 * the controls come from those contexts.
	 */
	protected void revealRevision(EditModel revision) {
		if( mergeHeaderContext == null ) {
			doCreateRevisionContexts(revision);
			doCreateRevisionControls(revisionComposite, revision.getResource());
			// A width of 5 shows the divider; closeRevision and createRootComposite set it to 0 to
			// hide it.
			sashFormComposite.setSashWidth(5);
			mergeHeaderContext.getControl().setVisible(true);
			revisionComposite.setVisible(true);
			sashFormComposite.layout();
			sashFormComposite.getParent().layout();
		}
	}
	
	/**
	 * Set by createRootComposite; null before that method runs.
	 */
	private SashForm sashFormComposite;

	/**
	 * The parent gets a FormLayout so that a header can later be attached above the sash form. The
	 * revision composite is created first, so the horizontal SashForm places it on the left. It
	 * stays hidden until revealRevision.
	 */
	protected Composite createRootComposite(Composite parent) {
		parent.setLayout(new FormLayout());
		sashFormComposite = new SashForm(parent, SWT.HORIZONTAL);
		sashFormComposite.setSashWidth(0);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		sashFormComposite.setLayoutData(data);

		revisionComposite = new Composite(sashFormComposite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		revisionComposite.setLayout(gl);
		revisionComposite.setVisible(false);

		Composite contentComposite = new Composite(sashFormComposite, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		contentComposite.setLayout(gl);

		// The returned right-hand composite is where the main editor content is placed.
		return contentComposite;
	}

	protected RulerComposite createGraphicalControl(Composite revision) {
		RulerComposite diagramComposite = new RulerComposite(revision, SWT.NONE);
		diagramComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return diagramComposite;
	}

	/**
	 * Steps run in order: the control is created, then registered with the revision edit domain,
	 * the selection provider and the context manager, then configured. Contents are set before
	 * initializeContents, which reads the contents edit part.
	 */
	protected GraphicalViewer createRevisionViewer(Composite diagramComposite, Resource resource) {
		DiagramGraphicalViewer sGViewer = createDiagramGraphicalViewer();
		sGViewer.createControl(diagramComposite);

		getRevisionEditDomain().addViewer(sGViewer);
		getSelectionProvider().addSelectionProvider(sGViewer);
		GraphicalContext context = new GraphicalContext(sGViewer);
		getEditorContextManager().registerContext(sGViewer.getControl(), context);

		// The resource must contain a Document, because configureGraphicalViewer reads the
		// diagram's measurement unit without a null check.
		Document document = getDocument(resource);
		configureGraphicalViewer(sGViewer, document);
		sGViewer.setContents(getDiagram(document));
		initializeContents(sGViewer);
		return sGViewer;
	}

	/**
	 * Created lazily with this editor as the owning part.
	 */
	private EditDomain getRevisionEditDomain() {
		if (revisionEditDomain == null) {
			revisionEditDomain = new DefaultEditDomain(this);
		}

		return revisionEditDomain;
	}

	@Override
	public Object getAdapter(Class key) {
		// The revision viewer answers only while it is the active selection provider. The Document
		// case expects the revision domain's stack to be an OperationHistoryCommandStack.
		if (getSelectionProvider().getActiveSelectionProvider() == revisionGraphicalViewer
				&& revisionGraphicalViewer != null) {
			if (key == GraphicalViewer.class)
				return revisionGraphicalViewer;
			if (key == CommandStack.class)
				return getRevisionEditDomain().getCommandStack();
			if (key == ActionRegistry.class)
				return getActionRegistry();
			if (key == EditPart.class && revisionGraphicalViewer != null)
				return revisionGraphicalViewer.getRootEditPart();
			if (key == IFigure.class && revisionGraphicalViewer != null)
				return ((GraphicalEditPart) revisionGraphicalViewer.getRootEditPart())
						.getFigure();
			if (key == ZoomManager.class && revisionGraphicalViewer != null)
				return getZoomManager(revisionGraphicalViewer);
			if (key == Document.class)
				return getDocument(((OperationHistoryCommandStack) getRevisionEditDomain().getCommandStack())
						.getEditModel().getResource());
		}

		// In every other case, zoom and document requests resolve against the main viewer and the
		// main resource.
		if (key == ZoomManager.class)
			return getZoomManager(getGraphicalViewer());
		if (key == Document.class) {
			return getDocument(getResource());
		}

		return super.getAdapter(key);
	}

	protected DiagramGraphicalViewer createDiagramGraphicalViewer() {
		return new DiagramGraphicalViewer();
	}

	/**
	 * Returns false for a null resource or a null URI; otherwise the URI string decides.
	 */
	protected boolean isRevision(Resource resource) {
		return resource != null && resource.getURI() != null
				&& BaseResourceUtil.isRevision(resource.getURI().toString());
	}

	/**
	 * Configures the specified viewer for the given document.
	 * 
	 * @param viewer
	 *            The viewer to configure
	 */
	protected void configureGraphicalViewer(GraphicalViewer viewer, Document document) {

		viewer.getControl().setBackground(ColorConstants.listBackground);

		// Callers must pass a DiagramGraphicalViewer, because this cast is unchecked.
		DiagramGraphicalViewer serializable = (DiagramGraphicalViewer) viewer;

		serializable.addDropTargetListener(new DropListener(serializable));

		// The root edit part uses the diagram's measurement unit, and the workspace preference
		// store is hooked before the root is installed on the viewer.
		BADiagramRootEditPart rootEP = new BADiagramRootEditPart(getDiagram(document).getMeasurementUnit());
		rootEP.setPreferencesHint(getPreferencesHint());
		serializable.hookWorkspacePreferenceStore(getWorkspaceViewerPreferenceStore());
		serializable.setRootEditPart(rootEP);

		serializable.setEditPartFactory(createEditPartFactory());
		
		serializable.setProperty(IWorkbenchPart.class.toString(), this);
		serializable.setProperty("actionRegistry", getActionRegistry()); //$NON-NLS-1$

		ContextMenuProvider provider = getContextMenuProvider(serializable);
		if (provider != null) {
			serializable.setContextMenu(provider);
			// The provider is registered under the GMF diagram context menu id, so contributions
			// made to that menu also appear here. When no provider is returned, the viewer has no
			// context menu.
			getSite().registerContextMenu("org.eclipse.gmf.runtime.diagram.ui.DiagramEditorContextMenu", //$NON-NLS-1$
					provider, serializable);
		}

		serializable.setKeyHandler(getKeyHandler());
		rootEP.refreshShowGrid(getPreferencesHint());

		serializable.setProperty("SnapToGeometry.isEnabled", true); //$NON-NLS-1$
		// The control must be a FigureCanvas. Scroll bars are always shown, and painting goes
		// through CustomGraphicsSource.
		FigureCanvas cvs = (FigureCanvas) serializable.getControl();
		cvs.setScrollBarVisibility(FigureCanvas.ALWAYS);
		cvs.getLightweightSystem().getUpdateManager().setGraphicsSource(
				new CustomGraphicsSource((FigureCanvas) serializable.getControl()));
		createViewerActions(serializable);
	}

	protected PreferencesHint getPreferencesHint() {
		// A new hint is built on every call, keyed by this editor site's id.
		return new PreferencesHint(getEditorSite().getId());
	}

	public Element getSemantic(Document document) {
		return document == null ? null : document.getSemantic();
	}

	protected Diagram getDiagram(Document document) {
		return document == null ? null : (Diagram) document.getNotation();
	}

	/**
	 * Stored at the state location plus "/" plus the contributor id. When the file is missing or
	 * fails to load, only the default zoom of 1.0 is set and nothing is written to disk.
	 */
	public PreferenceStore getWorkspaceViewerPreferenceStore() {
		if (workspaceViewerPreferenceStore != null) {
			return workspaceViewerPreferenceStore;
		}

		IPath path = getStateLocation();
		String id = this.getContributorId();
		String fileName = new StringBuilder(path.toString()).append("/").append(id).toString(); //$NON-NLS-1$
		File file = new File(fileName);
		workspaceViewerPreferenceStore = new PreferenceStore(fileName);
		if (file.exists()) {
			try {
				workspaceViewerPreferenceStore.load();
			} catch (Exception e) {
				addDefaultPreferences();
			}
		} else {
			this.addDefaultPreferences();
		}

		return workspaceViewerPreferenceStore;
	}

	/**
	 * Defaults to the common UI plug-in's state folder.
	 */
	protected IPath getStateLocation() {
		return CommonUIPlugin.getPlugin().getStateLocation();
	}

	/**
	 * Adds four URI link drop listeners, for local selection, text, file and URL transfers, plus a
	 * key listener that runs shortcuts through the action registry. The URL transfer is looked up
	 * by class name.
	 */
	protected void initializeGraphicalViewer(AbstractEditPartViewer diagramViewer) {
		diagramViewer.addDropTargetListener(new URILinksDropTargetListener(diagramViewer, LocalSelectionTransfer
				.getTransfer()));
		diagramViewer.addDropTargetListener(new URILinksDropTargetListener(diagramViewer, TextTransfer.getInstance()));
		diagramViewer.addDropTargetListener(new URILinksDropTargetListener(diagramViewer, FileTransfer.getInstance()));
		diagramViewer.addDropTargetListener(new URILinksDropTargetListener(diagramViewer,
				URILinksDropTargetListener.getTransferInstance("org.eclipse.swt.dnd.URLTransfer")));

		diagramViewer.getControl().addKeyListener(new ShortcutKeyListener(getActionRegistry()));
	}

	/**
	 * This fixed id also becomes the preference file name.
	 */
	public String getContributorId() {
		return "org.eclipse.gmf.runtime.diagram.ui.properties"; //$NON-NLS-1$
	}

	/**
	 * Add the default zoom to the workspace preference store
	 */
	protected void addDefaultPreferences() {

		// A zoom of 1.0 shows the diagram at its natural size.
		workspaceViewerPreferenceStore.setValue("zoom", 1.0); //$NON-NLS-1$

	}

	/**
	 * Return the diagram edit part
	 * 
	 * @param gv
	 *            the graphical viewer
	 * @return diagramep the edit part
	 */
	protected DiagramEditPart getDiagramEditPart(DiagramGraphicalViewer gv) {
		// Returns null for a null viewer; otherwise the viewer's contents must be a
		// DiagramEditPart.
		DiagramEditPart diagramep = null;
		if (gv != null) {
			diagramep = (DiagramEditPart) gv.getContents();
		}
		return diagramep;
	}

	/**
	 * Initializes the viewport and zoom of the initial contents. Implementors
	 * can override this method to set the initial zoom and viewport location of
	 * the contents.
	 * 
	 * @param graphicalViewer
	 *            the graphical viewer
	 */
	protected void initializeContents(DiagramGraphicalViewer graphicalViewer) {
		// The viewer must already have contents, because the edit part is used without a null
		// check.
		DiagramEditPart editpart = getDiagramEditPart(graphicalViewer);

		// The zoom is applied and the viewport validated before scrolling, so the range models
		// hold the zoomed extents. Draw2d clamps setValue to minimum through maximum minus extent.
		// For example, a fresh store has zoom 1.0 and viewport.x and viewport.y both read as 0,
		// which scrolls to the top-left.
		getZoomManager(graphicalViewer).setZoom(getWorkspaceViewerPreferenceStore().getDouble("zoom")); //$NON-NLS-1$

		editpart.getViewport().validate();

		// set the vertical and horizontal displacement
		int x = getWorkspaceViewerPreferenceStore().getInt("viewport.x"); //$NON-NLS-1$
		int y = getWorkspaceViewerPreferenceStore().getInt("viewport.y"); //$NON-NLS-1$
		editpart.getViewport().getHorizontalRangeModel().setValue(x);
		editpart.getViewport().getVerticalRangeModel().setValue(y);
	}

	/**
	 * Return the zoom manager for the graphical viewer
	 * 
	 * @param gv
	 *            the graphical viewer
	 * @return ep.getZoomManager() the zoom manager
	 */
	protected ZoomManager getZoomManager(GraphicalViewer gv) {
		// The root must be a ScalableFreeformRootEditPart; a null viewer yields null.
		ScalableFreeformRootEditPart ep = (ScalableFreeformRootEditPart) getRootEditPart(gv);
		if (ep != null)
			return ep.getZoomManager();
		return null;
	}

	/**
	 * Return the root edit part of the graphical viewer
	 * 
	 * @param gv
	 *            the graphical viewer
	 * @return the rooteditpart
	 */
	protected RootEditPart getRootEditPart(GraphicalViewer gv) {
		RootEditPart rootep = null;
		if (gv != null) {
			rootep = gv.getRootEditPart();
		}
		return rootep;
	}

	protected Element getElement(Document document) {
		// Gives the same result as getSemantic; both return null for a null document.
		return document == null ? null : getSemantic(document);
	}

	/**
	 * Returns the first top-level Document in the resource, or null when there is none. The
	 * resource itself must not be null.
	 */
	protected Document getDocument(Resource resource) {
		for (Object object : resource.getContents()) {
			if (object instanceof Document) {
				return (Document) object;
			}
		}

		return null;
	}

	/**
	 * The main viewer also joins the selection synchronizer; createRevisionViewer does not add the
	 * revision viewer to it.
	 */
	protected void hookGraphicalViewer(GraphicalViewer viewer) {
		getSelectionSynchronizer().addViewer(viewer);
		getSelectionProvider().addSelectionProvider(viewer);
		GraphicalContext context = new GraphicalContext(viewer);
		getEditorContextManager().registerContext(viewer.getControl(), context);
	}

	/**
	 * Goes through getAdapter, so it returns the revision viewer while that viewer is the active
	 * selection provider.
	 */
	public GraphicalViewer getActiveGraphicalViewer() {
		return (GraphicalViewer) getAdapter(GraphicalViewer.class);
	}
}
