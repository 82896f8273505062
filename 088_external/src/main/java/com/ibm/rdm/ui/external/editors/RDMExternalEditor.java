/*
 * Edits a repository artifact in the operating system's own program. init wraps the artifact's URI
 * in a TempFileEditorInput, checks out an ExternalEditorEditModel for it, registers a rename
 * listener and launches the local file with Program.launch. A FileDirtyMonitor polls the file's
 * timestamp on the UI thread and marks the editor dirty when the file changes. doSave lets the
 * edit model save, then PUTs the file's bytes back to the artifact's URL. createPartControl builds
 * a header, contributed bars, an optional flyout sidebar and a button panel. getAdapter exposes
 * the model, links helpers and sidebar sections to other code. dispose stops the monitor and
 * checks the model back in.
 */
package com.ibm.rdm.ui.external.editors;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksIncomingHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.LinksIncomingHelper;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.LinksListener;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.linking.ui.RequirementsSidebarSection;
import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.RenameEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.external.Activator;
import com.ibm.rdm.ui.external.header.ExternalEditorHeaderContext;
import com.ibm.rdm.ui.external.header.ExternalEditorModelManager;
import com.ibm.rdm.ui.external.header.ExternalEditorModelManager.ExternalEditorEditModel;
import com.ibm.rdm.ui.external.header.ExternalEditorRootContext;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.IContextFilter;
import com.ibm.rdm.ui.gef.contexts.IControlContextContributor;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.utils.EditorUtils;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.utils.DefaultTitleImageDecorator;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.utils.ITitleImageDecorator;
import com.ibm.rdm.ui.utils.TempFileEditorInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.services.IDisposable;

/**
 * Editor that opens a repository artifact as a temporary file in the
 * operating system's external program and writes it back on save.
 */
public class RDMExternalEditor extends EditorPart implements IRDMExternalEditor {
	/**
	 * Decides whether openEditor creates a FileDirtyMonitor. When false the monitor stays null, so
	 * the editor becomes dirty only through explicit setDirty calls.
	 */
	protected boolean usesMonitor = true;

	/**
	 * Monitors the changes to a given file. This is used for files that are
	 * edited outside of RDM. If the file changes, the editor is marked dirty.
	 */
	private class FileDirtyMonitor implements Runnable, IDisposable {
		/**
		 * Schedules each poll through timerExec, so run always executes on the UI thread.
		 */
		private Display display;
		/**
		 * The file being watched. dispose sets it to null.
		 */
		private File file;
		/**
		 * True from the first run of a timer chain until that chain ends. While it is true,
		 * startMonitor schedules nothing.
		 */
		private boolean running = false;

		/**
		 * Set by dispose so the next pending run ends the chain instead of rescheduling. run
		 * clears it again.
		 */
		private boolean stopMonitor = false;

		/**
		 * Baseline timestamp from the last reset. Any different value from the file counts as a
		 * change.
		 */
		private long lastModified;

		public FileDirtyMonitor(Display display) {
			this.display = display;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public synchronized void run() {
			// A chain ends in two cases: when a stop was requested, or when updateDirtyState found
			// a change. In either case running and stopMonitor are cleared, so a later reset can
			// start a fresh chain. The || order matters: after dispose the file is null, and
			// stopMonitor is checked first, so updateDirtyState is not reached.
			running = true;
			// if we've been requested to stop then don't continue
			if (stopMonitor || updateDirtyState()) {
				running = false;
				stopMonitor = false;
			}
			// continue to monitor
			else { // start again
				// Otherwise polls again every 500 ms.
				display.timerExec(500, this);
			}
		}

		/**
		 * Start the monitor if it isn't already running.
		 * 
		 * @return true if the monitor is running upon the conclusion of the
		 *         method.
		 */
		public synchronized boolean startMonitor() {
			// Returns false only when no file is set, as after dispose. Otherwise it returns true,
			// scheduling a first run when no chain is active.
			if (running) {
				// the monitor is running so nothing to do
				return true;
			}
			if (file == null) {
				// cannot start the monitor without a file to monitor
				return false;
			}
			// restart the monitor
			display.timerExec(500, this);
			return true;
		}

		/**
		 * Update the dirty state of the editor if the associated file has
		 * changed
		 * 
		 * @return true if the editor was marked dirty
		 */
		public boolean updateDirtyState() {
			// Compares against the baseline, not the previous poll. Example: baseline 1000 and the
			// external program saves, giving 2000. The next tick marks the editor dirty and
			// returns true, which ends polling until the next reset.
			if (lastModified != file.lastModified()) {
				// the file has changed outside of RDM
				RDMExternalEditor.this.setDirty(true);
				return true;
			}
			return false;

		}

		public synchronized void reset() {
			// Re-baselines the current file. doSave uses this after a save so the written file
			// counts as clean.
			reset(file);
		}

		/**
		 * Order matters: take the new baseline before starting, so the first pass compares against
		 * the fresh timestamp; a running chain keeps polling.
		 */
		public synchronized void reset(File file) {
			this.file = file;
			lastModified = file.lastModified();
			stopMonitor = false;
			startMonitor();
		}

		/**
		 * Does not cancel a pending timer. That run sees stopMonitor and ends the chain itself.
		 */
		public synchronized void dispose() {
			stopMonitor = true;
			file = null;
		}

	}

	/**
	 * Holds the edit model's command stack once setEditModel runs. dispose disposes that stack.
	 */
	private DefaultEditDomain editDomain;

	public RDMExternalEditor() {

		setEditDomain(new DefaultEditDomain(this));
	}

	protected void setEditDomain(DefaultEditDomain domain) {
		editDomain = domain;
	}
	/**
	 * Kept so init can destroy the previous title image in JFaceResources before creating a new
	 * one.
	 */
	private ImageDescriptor imageDescriptor = null;
	/**
	 * @see EditorPart#doSave(IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		// A non-editable model only notifies and returns, skipping both the upload and the monitor
		// reset.
		if (! getEditModel().isEditable()) {
			getEditModel().notifyEditNotAllowed();
			return;
		}
		
		// Without an original URI or an existing temp file, nothing is uploaded, but the monitor
		// is still reset below.
		URI origLoc = getEditorInput().getAdapter(URI.class);
		if(origLoc != null) {
			if (getPathEditorInput().exists()) {
				// The model saves first. The upload runs only if the model reports itself clean
				// afterwards.
				getEditModel().editorSaved(monitor);


				if (!getEditModel().isDirty())
				{
				try {
	            	URL url = new URL(origLoc.toString());
	            	// Resolves which repository owns the artifact URL, so the PUT goes to that
	            	// repository's JFS endpoint.
	            	Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
	            	
	            	Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
					// The project URL of the artifact is sent as the owning-context request
					// header.
					String artifactUrl = repository.getProject(getRepositoryResource().getProjectName()).getURL().toString();
		            requestHeaderAttributes.put("net.galbenia.jfs.owning-context", artifactUrl); //$NON-NLS-1$
					
					// The request body is the whole temp file, read into memory, with the content
					// type of the temp file input.
					CachingRRCRestClient.INSTANCE.performPut(repository.getJFSRepository(), origLoc
							.toString(),getTempFileInputStream(), getTempFileEditorInput().getContentType(),
							requestHeaderAttributes); 	
					
				} catch (Exception ex) {
					// Keeps the editor dirty so the user can retry. The root cause is logged when
					// there is one, and the message shown is the outer exception's.
					setDirty(true);
					RDMPlatform.log(Activator.getPluginId(),com.ibm.rdm.ui.gef.Messages.EditModel_Save_Failed,ex.getCause() == null ? ex : ex.getCause(), Status.ERROR);
	
					Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	
					MessageDialog.openError(parent,
						com.ibm.rdm.ui.gef.Messages.EditModel_Save_Failed_Title, NLS.bind(com.ibm.rdm.ui.gef.Messages.EditModel_Resource_Could_Not_Save, ex.getLocalizedMessage()));
				}
				}
			}
		}
		// Reached on every path past the editability check, including a failed upload. It takes a
		// new timestamp baseline and restarts polling.
		if (this.monitor != null) {
			this.monitor.reset();
		}
	}

	/**
	 * Copies the file into memory in 2048-byte chunks, so the returned stream needs no file
	 * handle. Example: a 5000-byte file reads 2048, 2048 and 904 bytes, then -1 ends the loop. The
	 * finally closes the file even if a read throws.
	 */
	protected InputStream getTempFileInputStream() throws IOException{
		String filePath = getPathEditorInput().getPath().toOSString();
		FileInputStream fileStream = new FileInputStream(filePath);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(2048);

		byte[] byteArray = new byte[2048];
		int bytesRead = 0;
		try {
			while (bytesRead != -1)	{
				bytesRead = fileStream.read(byteArray);
				if (bytesRead != -1) {
					outputStream.write(byteArray, 0, bytesRead);
				}
			}
		} finally {
			fileStream.close();
		}
		return new ByteArrayInputStream(outputStream.toByteArray());
	}
	/**
	 * @return - TempFileEditorInput
	 */
	protected IPathEditorInput getPathEditorInput() {
		// setInput wraps every non-temp input, so after init this is expected to be the
		// TempFileEditorInput.
		return getEditorInput().getAdapter(IPathEditorInput.class);
	}
	
	public void doSaveAs() {
	}

	/**
	 * The editor's own dirty flag, separate from the edit model's. It changes only through
	 * setDirty.
	 */
	private boolean isDirty = false;
	/**
	 * Created lazily in openEditor when usesMonitor is set. It is set back to null in dispose.
	 */
	private FileDirtyMonitor monitor = null;

	/**
	 * Replaced in setInput when the input supplies an ITitleImageDecorator customization.
	 */
	private ITitleImageDecorator titleImageDecorator = DefaultTitleImageDecorator.INSTANCE;
	/**
	 * Chosen in setInput and used by getRepositoryResource when fetching properties.
	 */
	private IFetchPropertiesHelper fetchPropertiesHelper;
	/**
	 * The outgoing and incoming helpers are created lazily on their first getAdapter request.
	 */
	private OutgoingLinksHelper outgoingLinksHelper;
	private AbstractLinksIncomingHelper incomingLinksHelper;
	/**
	 * These three are filled by their setters and only returned from getAdapter.
	 */
	private IFragment fragment;
	private AbstractLinksHelper linksHelper;
	protected IRequirementSource requirementSource;
	private  ActionRegistry actionRegistry;
	/**
	 * Read-only field showing the original location, created only by createErrorContent.
	 */
	private Text resourceURI;
	private FlyoutSidebarComposite sidebarComposite;
	private SidebarContext sbContext;
	
	
	
	/**
	 * @see EditorPart#init(IEditorSite, IEditorInput); Creates an edit model
	 *      (which keeps a temporary copy of the file as necessary in the temp
	 *      folder) and an editor site.
	 */
	public void init(final IEditorSite site, IEditorInput input) throws PartInitException {
		 // The failed flag is a one-element array so the anonymous runnable's handleException can
		 // report back to this method.
		 assert input instanceof URIEditorInput;
		 
		 final boolean[] failed = new boolean[1];
		 
		 // Only a plain URI input goes through the repository connection runner. A
		 // TempFileEditorInput is used as it is.
		 if(!(input instanceof TempFileEditorInput)) {
			 final URIEditorInput uriEditorInput = (URIEditorInput)input;
			
			 input = RepositoryConnectionRunner.execute(com.ibm.rdm.ui.gef.Messages.RootContext_Reading_Artifact, 
					new RepositoryConnectionRunner.RepositoryRunnable.Stub<IEditorInput>(){
			
				@Override
				public IEditorInput run() throws Exception {
					
					// create the temp file input, then fetch the properties of the remote artifact
					TempFileEditorInput tempFileEditorInput = new TempFileEditorInput(uriEditorInput.getURI());			
					// Fetches the remote artifact's properties through the repository's JFS client
					// before the temp input is returned.
					FetchProperties.fetch(getRepository().getJFSRepository(), uriEditorInput.getURI().toString());
					return tempFileEditorInput;
				}
				
				protected Repository doGetRepository() {
					return RepositoryList.getInstance().findRepositoryForResource(uriEditorInput.getURI().toString());
				}
				
				// The connection-failed dialog offers closing all editors for this input.
				public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions() {	
					return new RepositoryConnectionFailedDialog.OptionalAction[] {
							RepositoryConnectionFailedDialog.createCloseAllEditorsAction(RDMExternalEditor.this, uriEditorInput)
					};	
				}
		
				// Only records the failure. init checks the flag after execute returns.
				public void handleException(Exception exception) {
					failed[0] = true;
				}
				 
			}); 
		 }
		 
		 // On failure, site and input are never set. The editor is closed once it has finished
		 // opening.
		 if(failed[0]) {
			 EditorUtils.closeEditorAfterItsOpened(this);
			 return;
		 }
		
		 setSite(site); 	
		 site.setSelectionProvider(new EmptySelectionProvider());
	
		 setInput(input);
	
		 // Runs after setInput, so the input's name and tooltip replace the ones setEditModel took
		 // from the document.
		 setPartName(input.getName());
		 setTitleToolTip(input.getToolTipText());
	
		if (imageDescriptor != null) {
			JFaceResources.getResources().destroyImage(imageDescriptor);
		}
	
		// Uses the icon of the system program registered for the file name, if there is one.
		imageDescriptor = PlatformUI.getWorkbench().getEditorRegistry().getSystemExternalEditorImageDescriptor(input.getName());
		// fall back to the default external editor icon
		if (imageDescriptor == null) {
			imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.external",//$NON-NLS-1$
					"icons/view16/external-ed.gif"); //$NON-NLS-1$
		}
		// The descriptor is non-null here, and createImageWithDefault supplies a default image if
		// it cannot be loaded.
		setTitleImage(JFaceResources.getResources().createImageWithDefault(imageDescriptor));
		
		// Removed again in dispose.
		ResourceChangeNotifier.getInstance().addListener(renameListener);
				
		// Launches the external program during init, before any part control exists.
		openEditor();

	} 
		
	public TempFileEditorInput getTempFileEditorInput() {
		// A direct cast: it throws ClassCastException if the adapter is another kind of
		// IPathEditorInput.
		return (TempFileEditorInput)getEditorInput().getAdapter(IPathEditorInput.class);
	}
	/**
	 * @see EditorPart#setInput(IEditorInput)
	 */
	protected void setInput(IEditorInput input) {
		assert input instanceof URIEditorInput;
		
		//If we are opening an un-synched local temp file,use that, else create a temp file editor input
		if (!(input instanceof TempFileEditorInput)) {
			// The wrapped input replaces the parameter, so everything below, including the model
			// checkout, sees the temp input.
			input = new TempFileEditorInput(((URIEditorInput)input).getURI());
		}
	
		super.setInput(input);
		ITitleImageDecorator titleImageCustomization = EditorUtil
				.getEditorCustomization(input, ITitleImageDecorator.class);
		if (titleImageCustomization != null) {
			titleImageDecorator = titleImageCustomization;
		}

		fetchPropertiesHelper = EditorUtil
				.getEditorCustomization(input, IFetchPropertiesHelper.class);
		if (fetchPropertiesHelper == null) {
			fetchPropertiesHelper = DefaultFetchPropertiesHelper.INSTANCE;
		}
		
		// initializes the edit model such that it represents the temp file
		try {
			// Checks out the model for the temp input. On failure the error is only logged and no
			// edit model is set.
			ExternalEditorEditModel document =(ExternalEditorEditModel)getModelManager().checkoutEditModel(input);
			setEditModel(document);
		} catch (Exception oops) {
			RDMPlatform.log(Activator.getPluginId(), oops);
		}
	}

	protected void setEditModel(ExternalEditorEditModel document) {			
		// May run only once per editor. A second call fails the assertion.
		Assert.isTrue(editmodel == null, "Swapping the editor's document not anticipated"); //$NON-NLS-1$
		editmodel = document;
		
		if (document != null) {
			setPartName(document.getName());
			setTitleToolTip(document.getURI().toString());
			// The edit domain then uses the model's command stack.
			getEditDomain().setCommandStack(getEditModel().getCommandStack());
		}
	
	}

	public DefaultEditDomain getEditDomain() {
		return editDomain;
	}

	protected void openEditor() {
		// Does nothing when the temp file is missing. createEditorContent shows error content in
		// that case.
		if (getPathEditorInput().exists()) {
			TempFileEditorInput tfInput = (TempFileEditorInput)getPathEditorInput();
			String fileName = tfInput.getPath().toOSString();
			File tempFile = new File(fileName);
			// set up a monitor to track for changes outside of RDM
			final Display display = getEditorSite().getShell().getDisplay();
			if (usesMonitor && monitor == null) {
				monitor = new FileDirtyMonitor(display);
			}
			if (monitor != null) {
				// Re-baselines only while clean. If the editor is already dirty, the old baseline
				// and the stopped chain are left alone, so the dirty state is not lost.
				if (!isDirty()) {
					// start tracking the temp file for changes
					monitor.reset(tempFile);
				}
			}

			// open the temp file in the OS default editor
			Program.launch(fileName);
		}
	}

	/**
	 * @see EditorPart#isDirty()
	 */
	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * @param isDirty
	 */
	public void setDirty(boolean isDirty) {
		// only trigger events when there is a change
		boolean fireEvent = this.isDirty ^ isDirty;
		this.isDirty = isDirty;
		if (fireEvent) {
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	/**
	 * @see EditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	public void setAbstractLinksHelperAdapter(AbstractLinksHelper linksAdapter) {
		this.linksHelper = linksAdapter;
		
	}

	
	public void setIFragmentAdapter(IFragment fragment) {
		this.fragment = fragment;
		
	}
	
	public void setIRequirementSourceAdapter(
			IRequirementSource requirementSource) {
		this.requirementSource = requirementSource;
	}
		
	/**
	 * Adapters are checked in order, and anything unmatched goes to EditorPart.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		if (adapter == IPreferenceStore.class) {
			return Activator.getDefault().getPreferenceStore();
		}

		if (adapter == Resource.class) {
			return getRepositoryResource();
		}

		// Any failure building the folder is swallowed, and the request falls through to the later
		// checks and finally to super.
		if (adapter == Folder.class) {
			try {
				return Factory.createFolder(getRepositoryResource().getURL());
			} catch (Exception e) {
			}
		}

		if (adapter == Element.class) {
			return getEditModel().getWrapperElement();
		}

		if (adapter == org.eclipse.emf.ecore.resource.Resource.class) {
			return getEditModel().getWrapperElement().eResource();
		}

		if (adapter == CommentsSidebarSection.class) {
			return commentsSection;
		}

		if (adapter == LinksSidebarSection.class) {
			return linksSection;
		}

		if (adapter == RequirementsSidebarSection.class) {
			return requirementsSection;
		}

		if (adapter == AbstractLinksOutgoingHelper.class) {
			// On creation, a LinksListener is also added to the wrapper element's adapters.
			// dispose removes it.
			if (outgoingLinksHelper == null) {
				outgoingLinksHelper = new OutgoingLinksHelper(this,
						getEditModel().getWrapperElement(),
						getEditModel().getWrapperElement().getContentType());
				linksListener = new LinksListener(outgoingLinksHelper);
				getEditModel().getWrapperElement().eAdapters().add(
						linksListener);
			}
			return outgoingLinksHelper;
		}

		if (adapter == AbstractLinksIncomingHelper.class) {
			if (incomingLinksHelper == null) {
				// Built from the artifact's repository URL. It is null if getRepositoryResource
				// could not create the resource.
				incomingLinksHelper = new LinksIncomingHelper(URI
						.createURI(getRepositoryResource().getURL().toString()));
			}
			return incomingLinksHelper;
		}

		if (adapter == IWorkbenchPartSite.class) {
			return getSite();
		}

		if (adapter == EditModel.class) {
			return getEditModel();
		}

		if (IFragment.class == adapter) {
			return fragment;
		}

		if (AbstractLinksHelper.class == adapter) {
			return linksHelper;
		}

		if (IRequirementSource.class == adapter) {
			return requirementSource;
		}
		
		if (adapter == GraphicalViewer.class)
		{
			return headerContext.getGraphicalViewer();
		}
		
		if (adapter ==  CommandStack.class) {
			return getEditModel().getCommandStack();
		}
		if (adapter == ActionRegistry.class) {
			return getActionRegistry();
		}
		// Both viewer-based adapters fall through when the header has no viewer yet.
		if (adapter == EditPart.class && headerContext.getGraphicalViewer() != null)
		{
			return headerContext.getGraphicalViewer().getRootEditPart();
		}
		if (adapter == IFigure.class && headerContext.getGraphicalViewer() != null)
		{
			return ((GraphicalEditPart)headerContext.getGraphicalViewer().getRootEditPart()).getFigure();
		}
		

		return super.getAdapter(adapter);
	}
	
	/**
	 * Fetched once from the root context's ActionService and then cached.
	 */
	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = getRootContext().getService(ActionService.class).getActionRegistry();
		}
		return actionRegistry;
	}
	
	
	// resource management just for customizations created images and fonts
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	private ExternalEditorHeaderContext headerContext;
	private ExternalEditorRootContext externalEditorRootContext;
	private ExternalEditorEditModel editmodel;
	private ExternalEditorModelManager modelManager;
	private CommentsSidebarSection commentsSection;
	private LinksSidebarSection linksSection;
	private RequirementsSidebarSection requirementsSection;


	/**
	 * Parent is a single column with no spacing. Header, custom bars and contents stack
	 * vertically, and only the contents grab extra height.
	 */
	public void createPartControl(Composite parent) {
		//top control is single column table
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 0;
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		parent.setLayout(gridLayout);
		parent.setLayoutData(gridData);
		
		Composite headerComposite = new Composite(parent, SWT.NONE);
		gridLayout = new GridLayout(1, true);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 0;
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The header row keeps at least 50 pixels and does not grow vertically.
		gridData.minimumHeight=50;
		headerComposite.setLayout(gridLayout);
		headerComposite.setBackground(ColorConstants.red);
		headerComposite.setLayoutData(gridData);

		getTempFileEditorInput().getOriginalLocation();
		Composite contentsComposite;
		// The sidebar is null when a context filter hides it. In that case the contents go
		// directly into the parent.
		SidebarContext sidebarContext = createSidebar();
		if (sidebarContext != null){
			sidebarComposite =  new FlyoutSidebarComposite(parent, sidebarContext, RDMLinkingPlugin.getDefault().getPluginPreferences());
			contentsComposite = new Composite(sidebarComposite, SWT.NONE);
			sidebarComposite.setGraphicalControl(contentsComposite);
			sidebarComposite.applyStatePreference();
			sidebarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		} else {
			contentsComposite = new Composite(parent, SWT.NONE);
		}
		// Runs after createSidebar, so the root context receives the sidebar first, then the
		// header and then contributed contexts.
		createHeader(headerComposite);
		createCustomBars(headerComposite);	
	
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentsComposite.setLayout(new FillLayout());
		contentsComposite.setLayoutData(gridData);		
		
		
		createEditorContent(contentsComposite);
		// Decorates the title image for revision and read-only models. The new image belongs to
		// resourceManager.
		setTitleImage(titleImageDecorator.decorateTitleImage(getTitleImage(), getEditModel().isRevision(), getEditModel()
				.isReadOnly(), resourceManager));
	
	}
	
	protected void createEditorContent(Composite parent) {
		// A 3-column grid: two message labels span the full width, and three buttons share one
		// row.
		if (!getPathEditorInput().exists()) {
			createErrorContent(parent);
		} else {
			
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(3, false);
			composite.setLayout(layout);
			
			GridData data = new GridData();
			data.horizontalSpan = 3;
			Label label = new Label(composite, SWT.NONE);
			label.setLayoutData(data);
			label.setText(Messages.RDMExternalEditor_1);
			
			data = new GridData();
			data.horizontalSpan = 3;
			label = new Label(composite, SWT.NONE);
			label.setLayoutData(data);
			label.setText(Messages.RDMExternalEditor_2);
			
			Button button = new Button(composite, SWT.NONE);
			data = new GridData();
			data.grabExcessVerticalSpace = false; 
			button.setLayoutData(data);
			button.setText(Messages.RDMExternalEditor_3);
			button.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					// Only the first mouse button triggers these actions.
					if (e.button == 1) {
						openEditor();
					}			
				} 
			});
			final Button closeButton = new Button(composite, SWT.NONE);
			data = new GridData();
			data.grabExcessVerticalSpace = false; 
			closeButton.setLayoutData(data);
			closeButton.setText(Messages.RDMExternalEditor_4);
			closeButton.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					if (e.button == 1) {
						// Save and close asks before closing when the save fails and leaves the
						// editor dirty.
						doSave(null);
						// The second argument asks the user to confirm the close when the save
						// left the editor dirty.
						getSite().getPage().closeEditor(RDMExternalEditor.this, isDirty());
					}			
				} 
			});
			// Keeps Save and close enabled only while there is something to save. The line after
			// the listener sets its initial state.
			addPropertyListener(new IPropertyListener() {
	
				public void propertyChanged(Object source, int propId) {
					if (propId == IEditorPart.PROP_DIRTY) {
						 closeButton.setEnabled(isDirty());
					}
					
				}
				
			});
			closeButton.setEnabled(isDirty());
	
			button = new Button(composite, SWT.NONE);
			data = new GridData();
			data.grabExcessVerticalSpace = false; 
			button.setLayoutData(data);
			button.setText(Messages.RDMExternalEditor_5);
			button.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					if (e.button == 1) {
						// Closes without a save prompt, even when dirty.
						getSite().getPage().closeEditor(RDMExternalEditor.this, false);
					}			
				} 
			});
			
			// This control is what setFocus later focuses through the root context.
			setRootContextControl(composite);
			
		}
	}
	
	/**
	 * Sets the root context control associated with the current file input. This value might be null.
	 * @param control
	 */
	protected void setRootContextControl(Control control){
		// getRootContext creates the root context if it does not exist yet, so this needs an edit
		// model to be set.
		getRootContext().setContextControl(control);
		
	}
		
	protected void createErrorContent(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		// Shows the artifact's original URI in a read-only text field between two message labels.
		GridLayout layout = new GridLayout(4, false);
		composite.setLayout(layout);
		
		GridData data = new GridData();
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(data);
		label.setText(Messages.RDMExternalEditor_6);
	
		resourceURI = new Text(composite, SWT.NONE);
		data = new GridData();
		data.horizontalSpan = 2;
		resourceURI.setLayoutData(data);
		
		TempFileEditorInput tfInput = (TempFileEditorInput)getPathEditorInput();
		URI origLoc = tfInput.getOriginalLocation();
		resourceURI.setText(origLoc.toString());
		resourceURI.setEditable(false);
		
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.RDMExternalEditor_7);
		label.setLayoutData(new GridData());
	}

	protected void createHeader(Composite parent) {
		// The header context is added to the root context before init and control creation, and
		// receives any header customization on the input.
		headerContext = new ExternalEditorHeaderContext(80,EditorUtil
				.getEditorCustomization(getEditorInput(), IHeaderCustomization.class));
		getRootContext().add(headerContext);
		headerContext.init(getEditModel().getWrapperElement());
		headerContext.createPartControl(parent);
	}
	
	protected void createCustomBars(Composite parent){
		// Every context from every contributor goes through filterContext. Hidden ones are neither
		// added, initialised nor shown.
		for(IControlContextContributor additionalContextContributor : EditorUtil.getEditorCustomizations(getEditorInput(), IControlContextContributor.class)){
			for(ControlContext customContext : additionalContextContributor.contributeContexts()){
				customContext = filterContext(customContext);
				if (customContext!=null){
					getRootContext().add(customContext);
					try {
						URL url;
						// A malformed location is only logged, and the context's control is still
						// created.
						url = new URL(getTempFileEditorInput().getOriginalLocation().toString());
						customContext.init(url);
					} catch (MalformedURLException e) {
						RDMPlatform.log(Activator.getPluginId(), e);
					}
					Control versionControl = customContext.createPartControl(parent);
					GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
					// Each contributed control spans the header row's full width without growing
					// vertically.
					versionControl.setLayoutData(gridData);
				}
			}
		}
	}
	
	/*
	 * Hide objects of type T that EditorUtil extensions say should be hidden
	 * If hidden then it's not initted and simply is not added to the rootContext
	 */
	private <T extends ControlContext> T filterContext(T context){
		// The first filter that hides the context returns null. With no filters the context is
		// returned unchanged.
		List<IContextFilter> editorCustomizations = EditorUtil.getEditorCustomizations(getEditorInput(), IContextFilter.class);
		for(IContextFilter filter : editorCustomizations){
			if (filter.hideContext(context)){
				return null;
			}
		}
		return context;
	}
	
	
	protected ExternalEditorEditModel getEditModel() {
		return editmodel;
	}
		
	protected ExternalEditorModelManager getModelManager() {
		// Created once, with this editor, on first use.
		if (modelManager == null) {
			modelManager = new ExternalEditorModelManager(this);
		}
	
		return modelManager;
	}
	

	protected SidebarContext createSidebar() {
		// When hidden, no sections are created, so getAdapter returns null for the comments, links
		// and requirements sections.
		sbContext = filterContext(new SidebarContext());
		if (sbContext != null){
			sbContext.add(new OverviewSection());
			//init section to context
			commentsSection = new CommentsSidebarSection();
			sbContext.add(commentsSection);
		
			requirementsSection = new RequirementsSidebarSection();
			sbContext.add(requirementsSection);
	
			linksSection = new LinksSidebarSection();
			sbContext.add(linksSection);
					
			// adds the sidebar context to the root context
			getRootContext().add(sbContext);
		}
		return sbContext;
		
	}

	/**
	 * Created on first use and initialised with the current edit model, so it must not be reached
	 * before setEditModel.
	 */
	private ExternalEditorRootContext getRootContext() {
    	if (null == externalEditorRootContext) {
    		//create root context
    		externalEditorRootContext = new ExternalEditorRootContext (this);
    		//initialize root context to model
    		externalEditorRootContext.init(getEditModel());
    	}
		return externalEditorRootContext;
	}

	public void setFocus() {
		// Does nothing until the root context exists.
		if (externalEditorRootContext!=null){
			externalEditorRootContext.setFocus();
			externalEditorRootContext.getControl().setFocus();
		}
		
	}
	
	ResourceChangeListener renameListener = new ResourceChangeListener(){

		// Returns false for canProcessQueuedEvents, and the batch handler below does nothing.
		public boolean canProcessQueuedEvents() {
			return false;
		}

		public void repositoryChanged(ResourceEvent event) {
			if (event instanceof RenameEvent) {
				// Renames the editor tab only when the renamed resource's URL string equals the
				// model's URI string.
				if(getEditModel().getURI().toString().equals(event.url.toString())){
	            	RenameEvent e = (RenameEvent)event;
	            	setPartName(e.getName());
				}
			}
		}

		public void repositoryChanged(QueuedBatchResourceEvent event) {
		}
		
	};
	/**
	 * Created lazily by getRepositoryResource.
	 */
	private Resource repositoryResource;
	private LinksListener linksListener;

	/*
	 * Disposes of all things
	 *  ResourceManager including header
	 *  RootContext
	 *  EditModel
	 *  @see IWorkbenchPart#dispose()
	 */
	public void dispose() {
		// Stops polling first, so no timer marks the editor dirty during teardown.
		if (monitor != null) {
			monitor.dispose();
			monitor = null;
		}
		if (editmodel != null) {
			if (linksListener != null) {
				// The listener is removed from the wrapper element before the model is checked in.
				getEditModel().getWrapperElement().eAdapters().remove(linksListener);
			}
			getModelManager().checkinEditModel(editmodel);
			editmodel = null;
		}
		// Disposes the model's command stack, which setEditModel gave to the edit domain.
		getEditDomain().getCommandStack().dispose();
		if (externalEditorRootContext != null) {
			externalEditorRootContext.dispose();
		}
		resourceManager.dispose();
		
		// Matches the registration in init.
		ResourceChangeNotifier.getInstance().removeListener(renameListener);
		super.dispose();
	}
	
	public com.ibm.rdm.repository.client.Resource getRepositoryResource() {
		// Created once from the original location, with its properties fetched using the helper
		// chosen in setInput. A malformed URL is logged and null is returned, and the next call
		// tries again.
		if (repositoryResource == null) {
			try {
				URL url = new URL(getTempFileEditorInput().getOriginalLocation().toString());
		    	repositoryResource = Factory.createResource(url);
		    	// fetch properties for the resource
		    	repositoryResource.fetchProperties2(null,fetchPropertiesHelper, new QueryProperty[]{});
		    	
			} catch (MalformedURLException ex) {
				RDMPlatform.log(Activator.getPluginId(), ex);
			}
		}
		return repositoryResource;
	}
	
}
