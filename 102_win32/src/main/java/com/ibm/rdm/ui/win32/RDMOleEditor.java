/*
 * A Windows OLE-based editor that shows a repository resource through a local temp file, framed by
 * a header, an optional flyout sidebar and contributed bars, and uploads the temp file back to the
 * repository on save. The input is wrapped as a TempFileEditorInput in init and setInput, which
 * also check out the shared edit model; createPartControl then builds the header, sidebar, custom
 * bars and the OLE control, in that order. Dirty state combines the OLE client site's flag with
 * the editor's own flag, and a polling monitor keeps them in step. A part listener starts the
 * monitor, and the listener and other registrations are released in dispose.
 */
package com.ibm.rdm.ui.win32;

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
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.external.editors.IRDMExternalEditor;
import com.ibm.rdm.ui.external.header.ExternalEditorHeaderContext;
import com.ibm.rdm.ui.external.header.ExternalEditorModelManager;
import com.ibm.rdm.ui.external.header.ExternalEditorRootContext;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.IContextFilter;
import com.ibm.rdm.ui.gef.contexts.IControlContextContributor;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.utils.DefaultTitleImageDecorator;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.utils.ITitleImageDecorator;
import com.ibm.rdm.ui.utils.TempFileEditorInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.editorsupport.win32.OleEditor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RDMOleEditor extends OleEditor implements IRDMExternalEditor{
	/**
	 * The editor's own dirty flag, OR-ed with the base editor's flag in isDirty. Once it is true,
	 * updateDirtyState stops copying the client site's value into it until a save clears it.
	 */
	private boolean isDirty = false;
	/**
	 * Checked by ClientSiteDirtyMonitor before each tick. It is set by deactivateClient and
	 * dispose and cleared by startClientSiteDirtyMonitor.
	 */
	protected boolean stopMonitor = false;
	/**
	 * When true, activateClient returns early and the dirty monitor is not started on activation.
	 */
	protected boolean isStatic = false;
	private LinksListener linksListener;
	/**
	 * Helper used when fetching the properties of the repository resource
	 */
	private IFetchPropertiesHelper fetchPropertiesHelper;
	/**
	 * The <code>DefaultEditDomain</code> representing the Edit Domain
	 * for this editor
	 */
	private DefaultEditDomain editDomain;
	
	/**
	 * The edit domain starts with its own command stack; setEditModel replaces it with the edit
	 * model's stack once a model is checked out.
	 */
	public RDMOleEditor(){
		super();
		setEditDomain(new DefaultEditDomain(this)); 
	}
	
	/**
	 * A subclass should call this method from its constructor. This method is
	 * intended to be called once during the construction of the
	 * <code>EditorPart</code>
	 * 
	 * @param ed
	 *            the edit domain to set
	 */
	protected void setEditDomain(DefaultEditDomain ed) {
		editDomain = ed;
	}

	public DefaultEditDomain getEditDomain() {
		return editDomain;
	}
	
	/**
	 * Sets the document being edited
	 * 
	 * @param document
	 *            the document being edited
	 */
	protected void setEditModel(ExternalEditorModelManager.ExternalEditorEditModel document) {
		// The model may be set only once: any call made after a model is stored fails this
		// assertion. A null document is accepted and leaves the part name, tooltip and command
		// stack unchanged.
		Assert.isTrue(editmodel == null, "Swapping the editor's document not anticipated"); //$NON-NLS-1$

		editmodel = document;

		if (document != null) {
			setPartName(document.getName());
			setTitleToolTip(document.getURI().toString());
			// From here on the edit domain and the edit model share one command stack, which
			// dispose later disposes through getEditDomain().
			getEditDomain().setCommandStack(getEditModel().getCommandStack());
		}
	}
	
	/**
	 * Registered on the page in init and removed in dispose. The part argument is not checked, so
	 * activating or deactivating any part on the page starts or stops the dirty monitor.
	 */
	private IPartListener partListener = new IPartListener() {
		public void partActivated(IWorkbenchPart part) {
			activateClient(part);
		}
		public void partBroughtToTop(IWorkbenchPart part) {
		}
		public void partClosed(IWorkbenchPart part) {
		}
		
		public void partOpened(IWorkbenchPart part) {
		}
		
		public void partDeactivated(IWorkbenchPart part) {
			deactivateClient(part);
		}
	};
	/**
	 * Sidebar context to handle customization/visibility.
	 */
	private SidebarContext sbContext;
	private FlyoutSidebarComposite sidebarComposite;
	private OutgoingLinksHelper outgoingLinksHelper;
	private AbstractLinksIncomingHelper incomingLinksHelper;
	private IFragment fragment;
	private AbstractLinksHelper linksHelper;
	protected IRequirementSource requirementSource;
	private ActionRegistry actionRegistry;
	private ExternalEditorHeaderContext headerContext; 
	private  ExternalEditorRootContext externalEditorRootContext;
	private CommentsSidebarSection commentsSection;
	private LinksSidebarSection linksSection;
	private RequirementsSidebarSection requirementsSection;
	
	/**
	 * A Runnable that queries whether the OLE Client has changed its' dirty
	 * flag. MUST keep the RDMOLEEditor's dirty status up with what the OLE
	 * Client thinks it should be.
	 */
	private class ClientSiteDirtyMonitor implements Runnable {

		/**
		 * Display used to reschedule this runnable; timerExec runs it again on the UI thread.
		 */
		private Display display;

		public ClientSiteDirtyMonitor(Display display) {
			this.display = display;

		}

		/**
		 * Each tick copies the client site's dirty flag into the editor. It stops when stopMonitor
		 * is set, when the site is gone or disposed, or once the editor is dirty. For example, if
		 * the site turns dirty on the third tick, setDirty(true) fires PROP_DIRTY and the monitor
		 * is not rescheduled; doSave restarts it.
		 */
		public void run() {
			boolean dirtyChange = false;
			if (stopMonitor || getClientSite() == null || getClientSite().isDisposed())
				return;
			dirtyChange = updateDirtyState();
			if (dirtyChange == true) {
				return; //once the editor is dirty, we don't need to run the monitor anymore
			}
			//check if the clientsite is still valid
			if (getClientSite() == null || getClientSite().isDisposed())
				return;
			// Polls again after 50 ms. A stop request therefore takes effect within roughly one
			// interval.
			display.timerExec(50, this);
		}
	};
	
	/**
	 * Sets the AbstractLinksHelper for this editor.
	 * 
	 * @param linksHelper
	 */
	public void setAbstractLinksHelperAdapter(AbstractLinksHelper linksHelper) {
		this.linksHelper = linksHelper;
	}
	
	/**
	 * Sets the IFragment for this editor.
	 * 
	 * @param fragment
	 */
	public void setIFragmentAdapter(IFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Sets the IRequirementSource for this editor.
	 * 
	 * @param requirementSource
	 */
	public void setIRequirementSourceAdapter(IRequirementSource requirementSource) {
		this.requirementSource = requirementSource;
	}
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter)
	{
		// Adapter types are tested in a fixed order, and the first match wins. Header-based cases
		// return null-safe results only for EditPart and IFigure. Anything unmatched falls through
		// to the base editor.
		if (adapter == IPreferenceStore.class)
		{
			return Activator.getDefault().getPreferenceStore();
		}
		if (adapter == Resource.class) {
			return getRepositoryResource();
		} 
		if (adapter == Folder.class) {
			try {
				// If folder creation throws, the exception is swallowed and the lookup continues
				// to the later checks and finally super.getAdapter.
				return Factory.createFolder(getRepositoryResource().getURL());
			} catch (Exception e) {
				// Ignore
			}
		}
		if (adapter == Element.class)
		{
			return getEditModel().getWrapperElement();
		} 
		if (adapter == org.eclipse.emf.ecore.resource.Resource.class) {
			return getEditModel().getWrapperElement().eResource();
		}
		if (adapter == CommentsSidebarSection.class)
		{
			return commentsSection;
		}
		if (adapter == LinksSidebarSection.class)
		{
			return linksSection;
		}
		if (adapter == RequirementsSidebarSection.class)
		{
			return requirementsSection;
		}
		if (adapter == AbstractLinksOutgoingHelper.class)
		{
			if (outgoingLinksHelper == null)
			{
				// The outgoing links helper is built once, from the wrapper element and its
				// content type. Later requests reuse the cached instance.
				outgoingLinksHelper = new OutgoingLinksHelper(this, getEditModel().getWrapperElement(), getEditModel().getWrapperElement().getContentType());
				// we're a model object, so install a listener that will dispose the linksHelper when we're unloaded
				linksListener = new LinksListener(outgoingLinksHelper);
				// The listener is attached to the wrapper element's adapters and is removed again
				// in dispose while the edit model is still held.
				getEditModel().getWrapperElement().eAdapters().add(linksListener);
			}
			return outgoingLinksHelper;
		}
		if (adapter == AbstractLinksIncomingHelper.class)
		{
			if (incomingLinksHelper == null)
			{
				// The incoming helper is created once from the repository resource's URL string
				// and cached for later requests.
				incomingLinksHelper = new LinksIncomingHelper(URI.createURI(getRepositoryResource().getURL().toString()));
		    }
			return incomingLinksHelper;
		}
		
		if (adapter == IWorkbenchPartSite.class)
			return getSite();
		if (adapter == EditModel.class)
			return getEditModel();
		if (IFragment.class == adapter) {
			return fragment; 
		} else if (AbstractLinksHelper.class == adapter) {
			return linksHelper;
		} else if (IRequirementSource.class == adapter) { 
			return requirementSource;
		}
		
		// headerContext is assigned only in createHeader, so this case and the two header cases
		// below need createPartControl to have run.
		if(adapter == GraphicalViewer.class)
			return headerContext.getGraphicalViewer();
		
		if(adapter == CommandStack.class)
			return getEditModel().getCommandStack();
		
		if(adapter == ActionRegistry.class)
			return getActionRegistry();
		
		if(adapter == EditPart.class && headerContext.getGraphicalViewer() != null)
			return headerContext.getGraphicalViewer().getRootEditPart();
		
		
		if(adapter == IFigure.class && headerContext.getGraphicalViewer() != null)
			return ((GraphicalEditPart)headerContext.getGraphicalViewer().getRootEditPart()).getFigure();

		return super.getAdapter(adapter);
	}
	
	/**
	 * Looked up once from the root context's ActionService and cached for later calls.
	 */
	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null)
			actionRegistry = getRootContext().getService(ActionService.class).getActionRegistry();
		return actionRegistry;
	}
	/**
	 * The part argument is ignored; only isStatic decides whether polling starts.
	 */
	private void activateClient(IWorkbenchPart part) {
		if (isStatic)
			return;
		startClientSiteDirtyMonitor();
	}
	
	/**
	 * Only raises the flag: a running monitor sees it on its next tick and stops rescheduling
	 * itself.
	 */
	private void deactivateClient(IWorkbenchPart part) {
		// stop the monitor if it is running
		stopMonitor = true;

	}
	
	@Override
	public void createPartControl(Composite parent) {
		// The parent becomes a single-column grid with no spacing or margins. Row one holds the
		// header; row two holds the sidebar composite or the content and takes the remaining
		// space.
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		parent.setLayout(gl);
		parent.setLayoutData(gd);
		
		Composite headerComposite = new Composite(parent, SWT.NONE);
		gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The header fills horizontally but does not grab extra height, and keeps at least 50
		// pixels.
		gd.minimumHeight = 50;
		headerComposite.setLayout(gl);
		headerComposite.setBackground(ColorConstants.red);
		headerComposite.setLayoutData(gd);
		
		createHeader(headerComposite);

		
		
		Composite contentsComposite;

		getTempFileEditorInput().getOriginalLocation();
		// createSidebar returns null when a context filter hides the sidebar; the content
		// composite is then placed directly in the parent.
		SidebarContext sidebarContext = createSidebar();
		if (sidebarContext != null)
		{
			// The flyout composite wraps the content composite as its graphical control and
			// restores its saved state from the linking plugin's preferences.
			sidebarComposite = new FlyoutSidebarComposite(parent, sidebarContext, RDMLinkingPlugin.getDefault().getPluginPreferences());
			contentsComposite = new Composite(sidebarComposite, SWT.NONE);
			sidebarComposite.setGraphicalControl(contentsComposite);
			sidebarComposite.applyStatePreference();
			sidebarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		} else
			contentsComposite = new Composite(parent, SWT.NONE);
		
		// Contributed bars go into the header composite below the header context, after the
		// sidebar has been registered with the root context.
		createCustomBars(headerComposite);
		
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentsComposite.setLayout(new FillLayout());
		contentsComposite.setLayoutData(gd);

		
		// The OLE control is created only when the temp file exists. Otherwise the error message
		// is shown, and the root context gets no control.
		if (getTempFileEditorInput().exists())
		{
			super.createPartControl(contentsComposite);
			setRootContextControl(contentsComposite);
		} else {
			createErrorContent(contentsComposite);
		}
	}
	
	/**
	 * Adds the control contexts contributed by editor customizations
	 * @param parent
	 */
	protected void createCustomBars(Composite parent)
	{
		// Each contributed context passes through filterContext; surviving ones are added to the
		// root context, initialized with the original location, and given a full-width row in the
		// header.
		for (IControlContextContributor additionalContextContributor : EditorUtil.getEditorCustomizations(getEditorInput(), IControlContextContributor.class)) {
			for (ControlContext customContext : additionalContextContributor.contributeContexts()) {
				customContext = filterContext(customContext);
				if (customContext != null) {
					getRootContext().add(customContext);
					try {
						URL url = new URL(getTempFileEditorInput().getOriginalLocation().toString());
						customContext.init(url);
					}catch (MalformedURLException e) {
						// A malformed original location is only logged; the context's control is
						// still created below.
						RDMPlatform.log(Activator.getPluginId(), e);
					}

					Control customControl = customContext.createPartControl(parent);
					GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
					customControl.setLayoutData(gd);			
				}
			}
		}
		
	}
	
	/**
	 * Returns null as soon as any filter hides the context. With no filters registered, the
	 * context is returned unchanged.
	 */
	private <T extends ControlContext> T filterContext(T context)
	{
		List<IContextFilter> editorCustomizations = EditorUtil.getEditorCustomizations(getEditorInput(), IContextFilter.class);
		for (IContextFilter filter: editorCustomizations)
		{
			if (filter.hideContext(context))
				return null;
		}
		return context;
	}
	/**
	 * Create content to display if we got an error trying to open the file
	 * @param parent
	 */
	protected void createErrorContent(Composite parent)
	{
		// Four columns: a label, the read-only original location spanning two cells, and a
		// trailing label, which together fill one row.
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		c.setLayout(layout);
		GridData data = new GridData();
		Label label = new Label(c, SWT.NONE);
		
		label.setLayoutData(data);
		label.setText(Messages.RDMOleEditor_0);
		
		Text resourceURI = new Text(c, SWT.NONE);
		data = new GridData();
		data.horizontalSpan = 2;
		resourceURI.setLayoutData(data);
		TempFileEditorInput tfInput = getTempFileEditorInput();
		URI origLoc = tfInput.getOriginalLocation();
		resourceURI.setText(origLoc.toString());
		resourceURI.setEditable(false);
			
		
		label = new Label(c, SWT.NONE);
		label.setText(Messages.RDMOleEditor_1);
		label.setLayoutData(new GridData());
		
	}
	private ITitleImageDecorator titleImageDecorator = DefaultTitleImageDecorator.INSTANCE;
	private ExternalEditorModelManager.ExternalEditorEditModel editmodel;
	private ExternalEditorModelManager modelManager;
	/**
	 * Allows for customizing sidebar.
	 * @return
	 */
	protected SidebarContext createSidebar()
	{
		// The field is overwritten with null if a filter hides the sidebar. In that case the three
		// section fields stay unset and getAdapter returns null for them.
		sbContext = new SidebarContext();

		sbContext = filterContext(sbContext);
		
		if (sbContext != null) {
			// Sections are added in display order: overview, comments, requirements, links. The
			// last three are kept in fields so getAdapter can hand them out.
			sbContext.add(new OverviewSection());
			
			commentsSection = new CommentsSidebarSection();
			sbContext.add(commentsSection);
			
			requirementsSection = new RequirementsSidebarSection();
			sbContext.add(requirementsSection);
			
			linksSection = new LinksSidebarSection();
			sbContext.add(linksSection);
	
			getRootContext().add(sbContext);
		}
		return sbContext;

		
	}

	/**
	 * Sets the control of the root context
	 * @param c
	 */
	
	protected void setRootContextControl(Control c)
	{
		getRootContext().setContextControl(c);
	}
	/**
	 * Create the top of the editor
	 * @param parent
	 */
	protected void createHeader(Composite parent)
	{
		// The header is registered with the root context before it is initialized with the wrapper
		// element and its control is built.
		headerContext = new ExternalEditorHeaderContext(80, 
				EditorUtil.getEditorCustomization(getEditorInput(),IHeaderCustomization.class));
		getRootContext().add(headerContext);
		headerContext.init(getEditModel().getWrapperElement());
		headerContext.createPartControl(parent);
	}
	
	/**
	 * Created on first use and initialized with whatever edit model is held at that moment, so
	 * setInput must already have checked one out.
	 */
	private ExternalEditorRootContext getRootContext(){
		if(externalEditorRootContext == null){
			externalEditorRootContext = new ExternalEditorRootContext(this);
			externalEditorRootContext.init(getEditModel());
		}
		return externalEditorRootContext;
	}
	
	protected ExternalEditorModelManager.ExternalEditorEditModel getEditModel(){
		return editmodel;
	}
	
	/**
	 * Created lazily. The same manager is used to check the model out in setInput and to check it
	 * back in during dispose.
	 */
	protected ExternalEditorModelManager getModelManager(){
		if (modelManager == null)
			modelManager = new ExternalEditorModelManager(this);
		return modelManager;
	}
	
	@Override
	public boolean isDirty() {
		if (super.isDirty() || isDirty)
			return true;
		return false;
	}
	
	public void setDirty(boolean isDirty){
		// XOR is true only when the value actually changes, so false to true fires PROP_DIRTY but
		// true to true does not.
		boolean fireEvent = this.isDirty ^ isDirty;
		this.isDirty = isDirty;
		if(fireEvent){
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}
	
	/**
	 * Runnable to run at intervals checking for dirty state changes
	 */
	private Runnable monitor = null;
	

	private ImageDescriptor imageDescriptor;

	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

	private com.ibm.rdm.repository.client.Resource repositoryResource;
 
	/**
	 * The display is fetched only to decide whether polling can start.
	 */
	private void startClientSiteDirtyMonitor() {
		Display display = getSite().getShell().getDisplay();

		// create the monitor if one did not exist
		if (monitor == null) {
			// One monitor instance is created and reused for every restart.
			monitor = new ClientSiteDirtyMonitor(getSite().getShell().getDisplay());
		}
		if (display != null) {
			// Clearing the flag before run() lets a monitor stopped by deactivation resume. run()
			// performs the first check immediately on the calling thread.
			stopMonitor = false;
			// start the runnable
			monitor.run();
		}
	}
	
	@Override
	public void dispose() {
		// Polling stops first so no tick runs against a disposed site during teardown.
		stopMonitor = true;
		if ( (getSite() != null) && (getSite().getPage() != null)) {
			getSite().getPage().removePartListener(partListener);
		}
		if(editmodel != null) {
			// The links listener is removed while editmodel is still set, because getEditModel()
			// returns null after the check-in below.
			if (linksListener != null)
				getEditModel().getWrapperElement().eAdapters().remove(linksListener);

			getModelManager().checkinEditModel(editmodel);
			editmodel = null;
		}
		
		ResourceChangeNotifier.getInstance().removeListener(renameListener);
		
		// This is the edit model's stack when a model was set, otherwise the edit domain's
		// original one.
		getEditDomain().getCommandStack().dispose();
			
		if( externalEditorRootContext != null){
			externalEditorRootContext.dispose();
		}
		
		// Disposing the resource manager also frees the title image created through it in init.
		resourceManager.dispose();
		
		super.dispose();
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		
		// A read-only model only reports the refusal; the dirty flags and the monitor are left
		// untouched.
		if (!getEditModel().isEditable())
		{
			getEditModel().notifyEditNotAllowed();
			return;
		}
		
		URI origLoc = getEditorInput().getAdapter(URI.class);
		// Upload happens only when the input adapts to an original URI and the temp file exists.
		// Otherwise only the dirty notification and monitor restart below run.
		if ((origLoc != null) && getTempFileEditorInput().exists()) {
		
			//indicate a save
			getEditModel().editorSaved (monitor);
		
			// The editor's own flag is cleared before the save and upload. A failed upload sets
			// the flag again and the file stays dirty until a later save succeeds.
			setDirty(false);
			// This is always true right after setDirty(false), so the upload block runs on every
			// save that reaches this point.
			if (!isDirty) {
				try {
					try {
						// The base editor's save runs before the temp file is read, so the upload
						// sends the file as left after that save.
						super.doSave(monitor);
					} catch (NullPointerException e) {
						// ignored
					}
					
					//Put the saved changes to the server
					URL url = new URL(origLoc.toString());
					RepositoryList repositoryList = RepositoryList.getInstance();
					Repository reposity = repositoryList.findRepositoryForResource(url);
					   Map<String,String> requestHeaderAttributes = new HashMap<String, String>();
					   // The URL of the resource's project in its repository, sent as the
					   // owning-context request header with the upload.
					   String artifactUrl = reposity.getProject(getRepositoryResource().getProjectName()).getURL().toString();

						requestHeaderAttributes.put("net.galbenia.jfs.owning-context",artifactUrl);
					// The temp file is read fully into memory and PUT to the original location
					// with the temp input's content type.
					CachingRRCRestClient.INSTANCE.performPut(reposity.getJFSRepository(), origLoc.toString(), 
							getTempFileInputStream(), getTempFileEditorInput().getContentType(),
							requestHeaderAttributes);
				} catch (Exception ex) {
					// Any failure, including a missing repository or project, marks the editor
					// dirty again, logs the cause when there is one, and shows an error dialog.
					setDirty(true);
					RDMPlatform.log(Activator.getPluginId(), com.ibm.rdm.ui.gef.Messages.EditModel_Save_Failed,
							ex.getCause() == null ? ex : ex.getCause(),
									IStatus.ERROR);
					
					Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					MessageDialog.openError (parent, com.ibm.rdm.ui.gef.Messages.EditModel_Save_Failed_Title,  NLS.bind(com.ibm.rdm.ui.gef.Messages.EditModel_Resource_Could_Not_Save, ex.getLocalizedMessage()));
				}
			}
		}
		
		// PROP_DIRTY is fired even when the upload was skipped. updateDirtyState then re-reads the
		// client site, and polling resumes.
		firePropertyChange(IEditorPart.PROP_DIRTY);
		updateDirtyState();
		//restart the monitor
		startClientSiteDirtyMonitor();
		
			
	}
	
	/**
	 * The whole file is copied into memory in 2048-byte reads. For a 5000-byte file the reads
	 * return 2048, 2048, 904 and then -1, which ends the loop.
	 */
	protected InputStream getTempFileInputStream() throws IOException
	{
		String filePath =  getTempFileEditorInput().getPath().toOSString();
		
		FileInputStream is = new FileInputStream(filePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		byte byteArray[] = new byte[2048];
		int count = 0;
		try {
			while (count != -1) {
				count = is.read(byteArray);
				if (count != -1) {
					baos.write(byteArray, 0, count);
				}
			}
		} finally {
			// The file stream is closed even when a read throws; the exception still reaches the
			// caller.
			is.close();
		}

		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	public TempFileEditorInput getTempFileEditorInput()
	{
		// The IPathEditorInput adapter of the input is cast to TempFileEditorInput, so the input
		// must be one of those wrappers.
		return (TempFileEditorInput) getEditorInput().getAdapter(IPathEditorInput.class);
	}
	
	/**
	 * Query the client site to figure out if it is dirty. The editor only
	 * takes over the client site's dirty state while it is not dirty itself.
	 * 
	 * @return whether this editor is dirty
	 */
	private boolean updateDirtyState() {
		// If isDirty is false and the site is dirty, setDirty(true) fires PROP_DIRTY. If isDirty
		// is already true it stays true even when the site reports clean.
		boolean siteDirty = getClientSite().isDirty();
		if (!isDirty && siteDirty != isDirty) {
			setDirty(siteDirty);
		}
		return isDirty;

	}

	protected void setInputWithNotify(IEditorInput input)
	{
		super.setInputWithNotify(input);
		// Calling setInput here means the input wrapping and model checkout also happen on init's
		// path for a temp file that does not exist yet.
		setInput(input);
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// A plain URIEditorInput is wrapped in a TempFileEditorInput for its URI; an input that is
		// already a temp-file input is used as is.
		Object o = input;
		assert o instanceof URIEditorInput;
		if (!(o instanceof TempFileEditorInput)) {	
			o = new TempFileEditorInput(((URIEditorInput) o).getURI());
		} 
		// When the temp file exists, the base editor initializes normally. Otherwise the temp
		// input is initialized and the site and input are set directly.
		if (((TempFileEditorInput)o).exists())
			super.init(site, (IEditorInput)o);
		else {
			((TempFileEditorInput)o).initialize();
			setSite(site);
			setInputWithNotify((IEditorInput) o);
		}
		// This relies on setInput having checked out an edit model.
		setPartName(getEditModel().getName());
		site.getPage().addPartListener(partListener);
		
		IEditorRegistry er = PlatformUI.getWorkbench().getEditorRegistry();
		// The system icon for the file name is used when one is registered, with the plugin's
		// default icon as fallback. Either is then decorated for revision and read-only state.
		imageDescriptor = er.getSystemExternalEditorImageDescriptor(((IEditorInput)o).getName());
		if (imageDescriptor == null)
		{
			imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.external", "icons/view16/external-ed.gif");//$NON-NLS-1$ //$NON-NLS-2$
		}
		Image image = titleImageDecorator.decorateTitleImage(resourceManager.createImageWithDefault(imageDescriptor),
				editmodel.isRevision(),editmodel.isReadOnly(), resourceManager);
		setTitleImage (image);
		
		// Paired with the removal in dispose.
		ResourceChangeNotifier.getInstance().addListener(renameListener);
	}
	/** 
	 * Wraps the input in a TempFileEditorInput and checks out its edit model.
	 */
	protected void setInput(IEditorInput input) {
		// Runs for every input change: it wraps the input, applies the title image and
		// fetch-properties customizations, and checks out the edit model.
		Object o = input;
		assert o instanceof URIEditorInput;
		if (!(o instanceof TempFileEditorInput)) {
			o = new TempFileEditorInput(((URIEditorInput)o).getURI());
		} 
		super.setInput((IEditorInput) o);
		
		ITitleImageDecorator titleImageCustomization = EditorUtil.getEditorCustomization((IEditorInput) o, ITitleImageDecorator.class);
		if (titleImageCustomization != null) {
			titleImageDecorator = titleImageCustomization; 
		}
		
		fetchPropertiesHelper = EditorUtil.getEditorCustomization((IEditorInput) o, IFetchPropertiesHelper.class);
		if (fetchPropertiesHelper == null) {
			// Without a customization, the default fetch helper is used by getRepositoryResource.
			fetchPropertiesHelper = DefaultFetchPropertiesHelper.INSTANCE; 
		}
		
		try {	
			ExternalEditorModelManager.ExternalEditorEditModel document = (ExternalEditorModelManager.ExternalEditorEditModel) getModelManager().checkoutEditModel(((IEditorInput) o));
			setEditModel(document);
		} catch (Exception e) {
			// A failed checkout is only logged; the edit model stays null, and later calls through
			// getEditModel would fail.
			RDMPlatform.log(Activator.getPluginId(),e);
		}
	}
	
	/**
	 * Built lazily from the original location, with its properties fetched once. A malformed URL
	 * is logged and null is returned, so the next call tries again.
	 */
	public Resource getRepositoryResource() {
		if (repositoryResource == null) {
			try  {
				URL url = new URL(getTempFileEditorInput().getOriginalLocation().toString());
				repositoryResource = Factory.createResource(url);
				
				repositoryResource.fetchProperties2(null,fetchPropertiesHelper, new QueryProperty[0]);
			}catch (MalformedURLException ex) {
				RDMPlatform.log(Activator.getPluginId(), ex);
			}
		}
		return repositoryResource;
	}
	
	public void setFocus() {
		// Focus is forwarded only once the root context exists, meaning after the part controls
		// have been built.
		if(externalEditorRootContext != null){
			externalEditorRootContext.setFocus();
			externalEditorRootContext.getControl().setFocus();
		}
	}
	ResourceChangeListener renameListener = new ResourceChangeListener(){
		
		// Returning false here means events are delivered singly through
		// repositoryChanged(ResourceEvent); the batch overload is left empty.
		public boolean canProcessQueuedEvents() {
			return false;
		}
		
		public void repositoryChanged(ResourceEvent event) {
			if ((Object) event instanceof RenameEvent) {
				// The part name changes only for a rename of this editor's resource, matched by
				// comparing the string forms of the two URLs.
				if (getEditModel().getURI().toString().equals(event.url.toString())){
					RenameEvent e = (RenameEvent)(Object)event;
					setPartName(e.getName());
				}
			}
		}
		
		public void repositoryChanged(QueuedBatchResourceEvent event) {}
		
		
	};
	
}
