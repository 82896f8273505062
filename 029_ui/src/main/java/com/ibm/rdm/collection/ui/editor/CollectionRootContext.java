/*
 * The root context of the collection editor. It pulls the DocumentRoot out of the edit model and
 * registers the model objects as adapters, then assembles child contexts: header, sidebar sections
 * and filtered custom contributions. It builds the layout around the artifacts page. Two listeners
 * keep the page current: one refreshes it after commands marked IRefreshCollectionCommand, and one
 * refreshes the tag section when tag events arrive from the repository. Saved-filter calls act
 * only when they target this context's own page.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.CollectionUIPlugin;
import com.ibm.rdm.collection.ui.commands.IRefreshCollectionCommand;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.ui.EditorLinksHelper;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.util.TagEvent;
import com.ibm.rdm.ui.explorer.ISavedFilterHandler;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.IContextFilter;
import com.ibm.rdm.ui.gef.contexts.IControlContextContributor;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class CollectionRootContext extends RootContext implements ISavedFilterHandler, ResourceChangeListener {

	private CollectionHeaderContext headerContext;
	private DocumentRoot documentRoot;
	private ResourceManager localResourceManager;
	private SidebarContext sbContext;
	private CollectionArtifactsPage artifactsPage;
	/**
	 * Holds the contributed contexts that passed filtering. init initialises them with the
	 * collection, and createPartControl lays out their controls.
	 */
	private List<ControlContext<?>> customContexts = new ArrayList<ControlContext<?>>();
	
	public CollectionRootContext(IEditorPart editor) {
		super(editor);
		
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
		putAdapter(ResourceManager.class, localResourceManager);
	}

	/**
	 * The resource URI is turned into a URL and a ResourceImpl. If it is malformed the error is
	 * logged, and the Resource and URL adapters are left unregistered.
	 */
	public void init(EditModel input) {
		super.init(input);
	
		try {
			URL url = new URL(input.getResource().getURI().toString());
			ResourceImpl res = new ResourceImpl(url);
			putAdapter(Resource.class, res);	
			putAdapter(URL.class, url);	
		} catch (MalformedURLException e) {
			RDMPlatform.log(CollectionUIPlugin.getDefault().getBundle().getSymbolicName(), e);
		}
		
		// This assumes the first content object is a DocumentRoot. The collection from its RDF is
		// registered under both ArtifactCollection and Element.
		documentRoot = (DocumentRoot) input.getResource().getContents().get(0);
		ArtifactCollection ac = documentRoot.getRDF().getCollection();
		putAdapter(DocumentRoot.class, documentRoot);
		putAdapter(ArtifactCollection.class, ac);
		putAdapter(Element.class, ac);
		
		// The page is refreshed only after a command has finished, that is on the post-change
		// event.
		input.getCommandStack().addCommandStackEventListener(new CommandStackEventListener() {
			
			public void stackChanged(CommandStackEvent event) {
				if(event.isPostChangeEvent()) {
					boolean refresh = false;
					if(event.getCommand() instanceof CompoundCommand) {
						CompoundCommand compound = (CompoundCommand) event.getCommand();
						
						// Only the top level of a compound is checked. It stops at the first
						// match, so a compound holding several refresh commands still causes one
						// refresh.
						for (Iterator iter = compound.getCommands().iterator(); iter.hasNext();) {
							Object element = iter.next();
							if(commandCausesRefresh((Command) element)) {
								refresh = true;
								break;
							}
							
						}
					}
					else {
						refresh = commandCausesRefresh(event.getCommand());
					}
					
					if(refresh) {
						refreshPage();
					}
				}
			}

			private boolean commandCausesRefresh(Command command) {
				return command instanceof IRefreshCollectionCommand;
			}
			
		});
		
		// createHeaderContext reads getModel(), so it must run after documentRoot is assigned
		// above.
		add(createHeaderContext());
		// sbContext is only created in initChildContexts, so this links helper is registered only
		// after that has run.
		if (sbContext != null) { 
			IEditorPart editorPart = findAdapter(IEditorPart.class);
			Element element = editorPart.getAdapter(Element.class);
			putAdapter(AbstractLinksOutgoingHelper.class, new RDFOutgoingLinksHelper(editorPart, element, MimeTypeRegistry.COLLECTION.getMimeType()));
		}
		
		// Each contributed context receives the collection as its input.
		for (UIContext customContext : customContexts) {
			customContext.init(ac);
		}
	}

	/**
	 * This removes the repository listener that createPartControl adds. The local resource manager
	 * is disposed after super.dispose.
	 */
	public void dispose() {
		super.dispose();
		localResourceManager.dispose();
		ResourceChangeNotifier.getInstance().removeListener(this);
	}
	
	public CommandStack getCommandStack() {
		return findAdapter(CommandStack.class);
	}

	/**
	 * A zero-margin grid stacks the header, then each custom context (filling the width, not the
	 * height), then the sidebar, which takes the remaining space. headerContext is set in init, so
	 * init must run first.
	 */
	public Control createPartControl(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		parent.setLayout(gridLayout);

		Control headerControl = headerContext.createPartControl(parent);
		GridData headerLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		headerControl.setLayoutData(headerLayoutData);
		
		for (ControlContext<?> customContext : customContexts) {
			Control customControl = customContext.createPartControl(parent);
			GridData customLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
			customControl.setLayoutData(customLayoutData);
		}

		Composite body = null;
		Composite page = null;
		// The artifacts page, its viewer adapter, the repository listener and the links helper are
		// created only in this branch. Without a sidebar context the method returns null.
		if (sbContext != null) { 
			FlyoutSidebarComposite sidebar = new FlyoutSidebarComposite(parent, sbContext, CollectionUIPlugin.getDefault().getPluginPreferences());
			body = new Composite(sidebar, SWT.NONE);
			FillLayout layout2 = new FillLayout();
			layout2.marginHeight = 0;
			layout2.marginWidth = 0;
			body.setLayout(layout2);
			body.setBackground(ColorConstants.white);
			sidebar.setGraphicalControl(body);
			sidebar.applyStatePreference();
			GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
			sidebar.setLayoutData(layoutData);
			
			artifactsPage = new CollectionArtifactsPage(this, getResourceManager());
			page = artifactsPage.createComposite(body);
			setControl(page);
			
			putAdapter(GraphicalViewer.class, artifactsPage.getArtifactsViewer());
			// Repository events reach repositoryChanged only after this point. dispose removes the
			// listener again.
			ResourceChangeNotifier.getInstance().addListener(this);
			
			// Links helper based on the root edit part of the artifacts viewer
			IEditorPart editorPart = findAdapter(IEditorPart.class);
			Element element = editorPart.getAdapter(Element.class);
			
			putAdapter(AbstractLinksHelper.class, new EditorLinksHelper((GraphicalEditPart) artifactsPage.getArtifactsViewer().getRootEditPart(), element));
	
		}
		return page;
	}
	
	
	public void loadSavedFilterAndUpdateDashboard(String savedFilterName, AbstractArtifactsPage hostPage) {
		// Each saved-filter method acts only when hostPage is this context's own artifacts page.
		// Otherwise it does nothing, or returns false.
		if (hostPage == artifactsPage) {
			artifactsPage.loadSavedFilter(savedFilterName);
		}
	}

	public void deleteSavedFilterAndUpdateSavedFilterViewer(String savedFilterName, AbstractArtifactsPage hostPage) {
		if (artifactsPage.equals(hostPage)) {
			artifactsPage.deleteSavedFilter(savedFilterName);
		}
	}

	public void renameSavedFilter(String savedFilterName, String newSavedFilterName, AbstractArtifactsPage hostPage) {
		if (artifactsPage.equals(hostPage)) {
			artifactsPage.renameSavedFilter(savedFilterName, newSavedFilterName);
		}
	}

	public boolean savedFilterAlreadyDefined(String savedFilterName, AbstractArtifactsPage hostPage) {
		if (artifactsPage.equals(hostPage)) {
			return artifactsPage.savedFilterAlreadyDefined(savedFilterName);
		}
		return false;
	}

	public ResourceManager getResourceManager() {
		return localResourceManager;
	}

	public CollectionEditor getEditor() {
		return (CollectionEditor)super.getEditor();
	}

	
	protected UIContext<?> createHeaderContext() {
		headerContext = new CollectionHeaderContext(getModel().getRDF().getCollection(), getEditor(), EditorUtil.getEditorCustomization(this, IHeaderCustomization.class));
		return headerContext;
	}

	/**
	 * Sidebar sections are added in this order: overview, comments, links. Comments and links are
	 * also registered as adapters so other code can find them.
	 */
	protected void initChildContexts(EditModel input) {
		super.initChildContexts(input);
		
		sbContext = new SidebarContext();
		
		sbContext.add(new OverviewSection());
		CommentsSidebarSection comments = new CommentsSidebarSection();
		sbContext.add(comments);
		putAdapter(CommentsSidebarSection.class, comments);

		LinksSidebarSection fLinksHelper = new LinksSidebarSection();
		sbContext.add(fLinksHelper);
		putAdapter(LinksSidebarSection.class, fLinksHelper);

		add(sbContext);
		
		// Contexts from every IControlContextContributor customization go through filterContext.
		// The survivors become children and are also remembered in customContexts.
		List<IControlContextContributor> contributors = EditorUtil.getEditorCustomizations(this, IControlContextContributor.class);
		for (IControlContextContributor additionalContextContributor : contributors) {
			for (ControlContext<?> customContext : additionalContextContributor.contributeContexts()) {
				customContext = filterContext(customContext);
				if (customContext != null) {
					add(customContext);
					customContexts.add(customContext);
				}
			}
		}
	}
	
	/**
	 * Returns null as soon as any IContextFilter's hideContext is true. With no filters the
	 * context is returned unchanged.
	 */
	private <T extends ControlContext<?>> T filterContext(T context) {
		List contextFilters = EditorUtil.getEditorCustomizations(this, IContextFilter.class);
		for (Iterator iter = contextFilters.iterator(); iter.hasNext();) {
			IContextFilter filter = (IContextFilter) iter.next();
			
			if (filter.hideContext(context)) {
				return null;
			}
		}
		return context;
	}

	protected DocumentRoot getModel() {
		return documentRoot;
	}
	
	public ArtifactCollection getCollection() {
		return getModel().getRDF().getCollection();
	}

	/**
	 * Focus is passed on to the artifacts page, which exists only when the sidebar branch of
	 * createPartControl has run.
	 */
	public void setFocus() {
		super.setFocus();
		
		// Forward the focus to the artifacts page 
		artifactsPage.setFocus();
	}

	public void refreshPage() {
		artifactsPage.refresh();
	}

	protected String getHelpContextId() {
		return "com.ibm.rdm.collection.ui.collect_editor0100"; //$NON-NLS-1$
	}

	/**
	 * Returning false sends events to the single-event handler. The batch handler below ignores
	 * its input.
	 */
	public boolean canProcessQueuedEvents() {
		return false;
	}
	
	public void repositoryChanged(ResourceEvent event) {
		// Only a TagEvent refreshes the page, and not when its eventType is 5 or 6. Only the TAG
		// section is refreshed, called with true and 100.
		if (event instanceof TagEvent
				&& event.eventType != 5
				&& event.eventType != 6) {
			artifactsPage.refresh(true, 100, new AbstractArtifactsPage.Section[]{AbstractArtifactsPage.Section.TAG});
		}
	}
	
	public void repositoryChanged(QueuedBatchResourceEvent event) {
		// Intentionally does nothing
	}

	public CollectionArtifactsPage getArtifactsPage() {
		return artifactsPage;
	}
}
