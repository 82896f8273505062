/*
 * Shows the artifacts of one collection inside the collection editor, reusing the project
 * artifacts page but taking its rows from the URLs of the collection's artifacts instead of a
 * folder or project query. When the collection refers to a project snapshot, results come from
 * that baseline, entry URLs are rewritten to the baselined revisions, and artifacts absent from
 * the snapshot are recorded in missingEntryUrls. The part factories read that list later to flag
 * those rows, so primCalculateResults must run before entry parts are created. Artifacts are added
 * through the add dialog or by dropping URLs on the list, both as AddArtifactCommand instances on
 * the root context's command stack. Toolbar and menu actions are contributed through two extension
 * points, and attribute groups switch to baseline-aware lookups while a snapshot is referenced.
 */
package com.ibm.rdm.collection.ui.editor;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.SavedFilterServiceClient;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.AbstractCollectionToolbarProvider;
import com.ibm.rdm.collection.ui.AbstractManageCollectionToolbarMenuItemProvider;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.CollectionUIPlugin;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.collection.ui.commands.AddArtifactCommand;
import com.ibm.rdm.collection.ui.dialogs.AddArtifactsDialog;
import com.ibm.rdm.collection.ui.editparts.CollectionEntryDetailsPart;
import com.ibm.rdm.collection.ui.editparts.CollectionEntryPart;
import com.ibm.rdm.collection.ui.util.CollectionActionUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil.ResourceQueryCriteria;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.dialogs.SaveDirtyEditorsDialog;
import com.ibm.rdm.ui.explorer.actions.EditAttributesAction;
import com.ibm.rdm.ui.explorer.dashboard.common.ArtifactsPageFilterCriteria;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter.SavedFilterType;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectArtifactsTablePart;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectArtifactsThumbnailListPart;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectArtifactsThumbnailsPart;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectHomePageArtifactsPage;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * Collection-specific page: it overrides the folder, filter and column hooks of the project page
 * to fit a collection, and keeps snapshot state in getBaselineEntry and missingEntryUrls.
 */
public class CollectionArtifactsPage extends ProjectHomePageArtifactsPage {

	/**
	 * Passed to getAttributeColumnIdentifiers when building entry detail parts, so that only the
	 * collection's own column information is used.
	 */
	private static final boolean SAVE_COLLECTION_COLUMN_INFORMATION_ONLY = true;
	
	/**
	 * Memento key returned by primGetViewCustomizationsMemento, keeping this page's view
	 * customizations apart from those of other artifact pages.
	 */
	private static final String MEM_VIEW_CUSTOMIZATIONS = "catViewCust";
	
	/**
	 * Only configuration elements with this name under EXTENSION_ID are instantiated as toolbar
	 * providers; other element names are ignored.
	 */
	private static final String EXTENSION_NAME = "collectionToolbarProvider"; //$NON-NLS-1$
	private static final String EXTENSION_ID = "com.ibm.rdm.collection.ui.collectionToolbarProvider"; //$NON-NLS-1$
	
	/**
	 * Element name and extension point for the entries of the manage collection drop-down menu,
	 * read the same way as the toolbar providers.
	 */
	private static final String MENU_EXTENSION_NAME = "manageCollectionToolbarMenuItemProvider"; //$NON-NLS-1$
	private static final String MENU_EXTENSION_ID = "com.ibm.rdm.collection.ui.manageCollectionToolbarMenuItemProvider"; //$NON-NLS-1$

	/**
	 * Attribute holding the implementation class that createExecutableExtension instantiates.
	 */
	private static final String CLASS_ATTR = "class"; //$NON-NLS-1$

	/**
	 * Both colors are created once in the constructor from the supplied resource manager and used
	 * only by createSnapshotInfoComposite.
	 */
	private Color snapshotInfoBackground;
	private Color snapshotInfoText;

	private CollectionRootContext rootContext;
	private Project project;
	/**
	 * Rebuilt on each primCalculateResults: URLs of collection artifacts that the baseline query
	 * did not return. Stays empty when no snapshot is referenced, so no row is flagged then.
	 */
	private List<String> missingEntryUrls = new LinkedList<String>();
	/**
	 * Cached lookup for the collection's project snapshot; getBaselineEntry replaces it when the
	 * snapshot URI changes and clears it when there is no snapshot.
	 */
	private BaselineEntry baselineEntry;

	/**
	 * Replaced with a new list on every getProjectAttributeColumns call.
	 */
	private DashboardColumnList projectAttributeColumns;

	/**
	 * Used only while a baseline entry exists (see primGetAttributeGroupsHelper); it resolves
	 * group styles as they were in the current snapshot's baseline rather than the live ones.
	 */
	private AttributeGroupsHelper attributeGroupsHelper = new AttributeGroupsHelper() {
		@Override
		public AttributeGroupStyle getCachedStyle(String nextToken, Project project) throws IOException { 
			return AttributeGroupStyleQueryManager.getInstance().getCachedStyleInBaseline(nextToken, project.getJFSProject(), getBaselineEntry().getUrl().toString());
		}
	};
	
	/**
	 * The project is resolved through the static getProject because the rootContext field is not
	 * assigned until after the super call returns.
	 */
	public CollectionArtifactsPage(CollectionRootContext rootContext,
			ResourceManager resourceManager) {
		super(rootContext.getEditor(), getProject(rootContext));
		this.rootContext = rootContext;
		this.snapshotInfoBackground = resourceManager.createColor(ColorDescriptor.createFrom(new RGB(255, 255, 217)));
		this.snapshotInfoText = resourceManager.createColor(ColorDescriptor.createFrom(new RGB(114, 99, 17)));
	}
	
	/**
	 * Only a CollectionEditor provides a resource manager here; any other editor yields null.
	 */
	@Override
	protected ResourceManager getResourceManager(EditorPart editor) {
		ResourceManager rm = null;
		if (editor instanceof CollectionEditor)
			rm = ((CollectionEditor)editor).getResourceManager();
		return rm;
	}
	
	/**
	 * Reuses the cached entry while its URL equals the snapshot URI and looks it up again
	 * otherwise; for example, moving the snapshot from baseline A to B triggers one new
	 * BaselineUtil lookup, and removing the snapshot resets the cache to null.
	 */
	private BaselineEntry getBaselineEntry()
	{
		Artifact snapshot = rootContext.getCollection().getProjectSnapshot();
		if (snapshot != null && snapshot.getUri() != null){
			if (baselineEntry == null || !snapshot.getUri().toString().equals(baselineEntry.getUrl().toString()))
				baselineEntry = BaselineUtil.getBaselineEntry(getProject(), snapshot.getUri().toString());
		}
		else
			baselineEntry = null;
		return baselineEntry;
	}

	/**
	 * JFS-level project, used for repository access, permission checks and equality tests against
	 * dropped URLs.
	 */
	public com.ibm.rdm.client.api.Project getProject() {
		return getRDMProject().getJFSProject();
	}
	
	/**
	 * Resolved lazily on first use and then cached in the project field.
	 */
	public Project getRDMProject() {
		if (project == null) {
			// the project needed for this projects editor is the project
			// of the collection itself
			project = getProject(rootContext);
		}
		return project;
	}
	
	/**
	 * Finds the project from the URI string of the resource that holds the collection model.
	 */
	protected static Project getProject(CollectionRootContext rootContext) {
		return ProjectUtil.getInstance().getProject(rootContext.getModel().eResource().getURI().toString());
	}
	
	@Override
	protected void addContextSensitiveHelp(Control control) {
	       // add context-sensitive help to the specified control
        PlatformUI.getWorkbench().getHelpSystem().setHelp(control, "com.ibm.rdm.collection.ui.collect_editor0100"); //$NON-NLS-1$
	}

	/**
	 * Builds a three-column toolbar row above the artifact list and returns it, even when it stays
	 * empty.
	 */
	@Override
	protected Composite setCreateContents(Composite parent) {
		// Creates the toolbar buttons shown above the table
	    Composite buttonsComposite = new Composite(parent, SWT.NONE);
	    // Shares the page's gradient painting so the toolbar row matches the page background.
	    buttonsComposite.addPaintListener(this.paintGradientListener);
	    GridLayout layout = new GridLayout(3, false);
	    layout.marginTop = 1;
	    buttonsComposite.setLayout(layout);

	    // Don't show the toolbar buttons when looking at a past revision.
	    if (!rootContext.getCollection().eResource().getURI().toString().contains("?revision=")) {
	    	// add artifact button
	    	Button addArtifact = getToolBarButton(buttonsComposite, CollectionUIMessages.AddArtifactFigure_AddArtifactLabel, Icons.ADD_ARTIFACT_BUTTON);
	    	addArtifact.addSelectionListener(new SelectionAdapter() {
	    		public void widgetSelected(SelectionEvent e) {
	    			// A new resizable shell parented to the active shell serves as the dialog's
	    			// parent.
	    			Shell shell = new Shell(CollectionUIPlugin.getActiveShell(),
	    			SWT.RESIZE);

	    			// Collection and root context are taken from the active workbench part's
	    			// adapters at click time; the local rootContext hides the field of the same
	    			// name.
	    			WorkbenchPart benchPart = (WorkbenchPart) CollectionUIPlugin
	    			.getDefault().getWorkbench().getActiveWorkbenchWindow()
	    			.getActivePage().getActivePart();
	    			ArtifactCollection collection = benchPart.getAdapter(ArtifactCollection.class);

	    			CollectionRootContext rootContext = (CollectionRootContext) (benchPart
	    					.getAdapter(RootContext.class));

	    			AddArtifactsDialog dialog = new AddArtifactsDialog(shell, collection);
			    	int dialogResult = dialog.open();
			    	// Nothing happens on cancel or when the dialog returns no URIs; otherwise one
			    	// add command per URI goes into one compound command, so the whole addition
			    	// undoes as a single step.
			    	if (dialogResult == Window.OK)
			    	{
			    		org.eclipse.emf.common.util.URI[ ] uris = dialog.getCollectionURIs();

			    		if (uris.length > 0)
			    		{
			    			CompoundCommand cc = new CompoundCommand();
			    			for (URI uri : uris) {
			    				AddArtifactCommand addCommand 
							= new AddArtifactCommand(uri.toString(), collection);
			    				cc.add(addCommand);
			    			}

			    			// unwrap hands a single add command to the stack directly instead of a
			    			// one-element compound.
			    			rootContext.getCommandStack().execute(cc.unwrap());
			    		}
			    	}
	    		}
	    	});
	    	// Without the save-resource permission the button is shown but disabled.
	    	if (!ProjectUtil.getInstance().hasPermission("com.ibm.rrs.saveResource", getProject())) //$NON-NLS-1$
	    		addArtifact.setEnabled(false);

			// shows the actions that were contributed by others
	    	List<AbstractCollectionToolbarProvider> providerList = new LinkedList<AbstractCollectionToolbarProvider>();
			
	    	// A provider that fails to instantiate is logged and skipped, so one broken
	    	// contribution does not stop the editor from opening.
	    	IConfigurationElement[] providerElements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_ID);
			for (IConfigurationElement element : providerElements) {
				String name = element.getName();
				if (name.equals(EXTENSION_NAME)) {
					try {
						AbstractCollectionToolbarProvider provider = (AbstractCollectionToolbarProvider) element
						.createExecutableExtension(CLASS_ATTR);
						providerList.add(provider);
					} catch(CoreException e) {
						// log the error and move on so we don't crash the editor
						RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e);
					}
				}
			}
			
			for (final AbstractCollectionToolbarProvider provider : providerList) {
				
				Button providerButton = getToolBarButton(buttonsComposite, provider.getActionTitle(), provider.getImageDescriptor());
				
				// create an action for this selection so we can control its state similar to the context menu actions etc.
				final WorkbenchPartAction action = provider.getAction(primGetWorkbenchPart(), artifactsViewer);
				// Enablement is computed once here, when the toolbar is built, and copied to the
				// button.
				action.update();
				providerButton.setEnabled(action.isEnabled());
				providerButton.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							CollectionEditor editor = rootContext.getEditor();
							// For providers that need a saved editor, a dirty editor first shows
							// the save dialog; dirtiness is checked again afterwards, so if the
							// user declines to save, the action does not run.
							if (provider.needsSave()){
								if (editor.isDirty())
									new SaveDirtyEditorsDialog(editor.getSite().getShell(), new IEditorPart[] {editor}, null).open();
							}
							if (!provider.needsSave() || !editor.isDirty())
								action.run();
						}
					}
				);
			}
			
			// Menu providers are collected the same way as the toolbar providers above, logging
			// and skipping any that fail.
			List<AbstractManageCollectionToolbarMenuItemProvider> providers = new LinkedList<AbstractManageCollectionToolbarMenuItemProvider>();
			
			// The manage button has no action of its own; its click only opens the menu built
			// below.
			final Button manageCollection = getToolBarButton(buttonsComposite, CollectionUIMessages.CollectionMessage_6, Icons.MANAGE_COLLECTION_BUTTON);
			final Menu menu = new Menu(buttonsComposite);
			
			IConfigurationElement[] pElements = Platform.getExtensionRegistry().getConfigurationElementsFor(MENU_EXTENSION_ID);
			for (IConfigurationElement element : pElements) {
				String name = element.getName();
				if (name.equals(MENU_EXTENSION_NAME)) {
					try {
						AbstractManageCollectionToolbarMenuItemProvider provider = (AbstractManageCollectionToolbarMenuItemProvider) element
						.createExecutableExtension(CLASS_ATTR);
						providers.add(provider);
					} catch(CoreException e) {
						// log the error and move on so we don't crash the editor
						RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e);
					}
				}
			}
			
			for (AbstractManageCollectionToolbarMenuItemProvider provider : providers) {
				IAction action = provider.getAction(primGetWorkbenchPart(), artifactsViewer);
				// A disabled action is left out of the menu unless its provider asks to stay
				// visible, in which case it appears greyed out.
				if (!provider.isAlwaysVisible() && !action.isEnabled())
					continue;
				MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
				menuItem.setText(provider.getActionTitle());
				menuItem.setImage(resourceManager.createImage(provider.getImageDescriptor()));
				menuItem.setEnabled(action.isEnabled());
				// Each menu item gets its own adapter instance holding the action from this loop
				// iteration.
				class CollectionActionAdapter extends SelectionAdapter{
					
					IAction a;
					CollectionActionAdapter(IAction a){
						this.a = a;
					}
					@Override
					public void widgetSelected(SelectionEvent e) {
						a.run();
					}
					
				};
				menuItem.addSelectionListener(new CollectionActionAdapter(action));
			}
			
			// When every provider was skipped, the manage button is disabled rather than opening
			// an empty menu.
			if (menu.getItemCount() == 0){
				manageCollection.setEnabled(false);
			}
			
			manageCollection.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Places the menu under the button: its bounds are relative to the parent, so
					// the bottom-left corner (x, y + height) is converted to display coordinates
					// first.
					if (menu != null && !menu.isVisible()) {
						
						Rectangle bounds = manageCollection.getBounds();
						Point menuLoc = manageCollection.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
						menu.setLocation(menuLoc.x, menuLoc.y);
						menu.setVisible(true);
					}
				}
			});
		}
		return buttonsComposite;
	}
	
	/**
	 * Push button with the label and image given; its background is copied from the toolbar
	 * composite's parent, and the image is created through the page's resource manager.
	 */
	private Button getToolBarButton(Composite parent, String label, ImageDescriptor image){
		Button button = new Button(parent, SWT.PUSH);
		button.setBackground(parent.getParent().getBackground());
		button.setImage(resourceManager.createImage(image));
		button.setText(label);
		return button;
	}

	/** our add artifacts button will be positioned based on where it is located **/
	@Override
	protected void initializeCreateViewer(FormColors colors) {	    
	}

	/** need the "Add Artifacts..." button to be shown at its default size **/
	@Override
	protected void setCreateButtonCompositeWidth(FormData buttonComposite) {
	}

	/**
	 * No filter is required before the collection's contents are shown.
	 */
	@Override
	protected boolean filterRequired() {
		return false;
	}
	
	/**
	 * Reuses the editor's edit domain, so commands from this page share the editor's command
	 * stack.
	 */
	@Override
	protected EditDomain primCreateEditDomain() {
		return (EditDomain) rootContext.getEditor().getAdapter(EditDomain.class);
	}
	
	/** Collection Editors use their own saved filter type **/
	@Override
	public SavedFilterType getSavedFiltersType() {	
		return SavedFilterType.CollectionEditor;
	}

	/** Collection Editors don't have the description for the table size presented **/
	@Override
	protected void primArtifactCountChanged(int numArtifactsShown) {
	}
	
	/**
	 * Collection models get the project-level table part bound to this collection's project; any
	 * other model falls back to the inherited factory. The two thumbnail factories below follow
	 * the same rule.
	 */
	@Override
	protected EditPart primCreateTableEditPart(Object model, GroupBy groupBy, String collectionReference){
		EditPart part = null;
		
		if (model instanceof ArtifactCollection)
			part = new ProjectArtifactsTablePart(getRDMProject(), groupBy, collectionReference);
		else
			part = super.primCreateTableEditPart(model, groupBy, collectionReference);
		return part;
	}
	
	@Override
	protected EditPart primCreateThumbnailListEditPart(Object model, GroupBy groupBy, String collectionReference){
		EditPart part = null;
		
		if (model instanceof ArtifactCollection)
			part = new ProjectArtifactsThumbnailListPart(getRDMProject(), collectionReference, groupBy);
		else
			part = super.primCreateThumbnailListEditPart(model, groupBy, collectionReference);
		return part;
	}
	
	@Override
	protected EditPart primCreateThumbnailsEditPart(Object model, GroupBy groupBy, String collectionReference, Control parent){
		EditPart part = null;
		
		if (model instanceof ArtifactCollection)
			part = new ProjectArtifactsThumbnailsPart(getRDMProject(), collectionReference, groupBy, parent);
		else
			part = super.primCreateThumbnailsEditPart(model, groupBy, collectionReference, parent);
		return part;
	}

	/**
	 * Queries the artifacts of the collection by URL, applying the page's filter criteria to that
	 * set.
	 */
	@Override
	protected Results primCalculateResults(ArtifactsPageFilterCriteria filterCriteria) {
		missingEntryUrls.clear();
		Results result= null;
		// Get a list of all the artifacts in the collection and query them by URL
		List<String> collectedArtifacts = new LinkedList<String>();
		// Artifacts come from the model's RDF collection; URLs are gathered only when there is at
		// least one artifact and the editor adapts to an ArtifactCollection, so otherwise an empty
		// Results is returned.
		List<Artifact> artifacts = rootContext.getModel().getRDF().getCollection().getArtifacts();
		ArtifactCollection collection = (ArtifactCollection)rootContext.getEditor().getAdapter(ArtifactCollection.class);
		
		if (artifacts.size() > 0 && collection != null)
		{
			for (Artifact artifact : artifacts)
				collectedArtifacts.add(artifact.getUri().toString());
		}
		
		ResourceQueryCriteria queryCriteria = filterCriteria.toResourceQueryCriteria();
		// The URL list is put on the criteria even when empty; the empty case skips the query
		// below.
		queryCriteria.setUrls(collectedArtifacts.toArray(new String[collectedArtifacts.size()]));

		if (collectedArtifacts.isEmpty())
		{
			// If there are no artifacts, return an empty results list.
			result = new Results(Entry.class);
		}
		else
		{
			// If the collection references a baseline, query the baselined revisions of the resources.
			if (getBaselineEntry() != null) {
				missingEntryUrls.addAll(collectedArtifacts);
				result = ResourceQueryUtil.getInstance().getResourcesInBaseline(getProject().getRepository(), queryCriteria, collection.getProjectSnapshot().getUri().toString(), false, new Query[1]);
				// Entries returned from the baseline are not missing from it.
				List<Entry> entries = result.getEntries();
				for (Entry entry : entries) {
					missingEntryUrls.remove(entry.getUrl().toString());
					String revision = entry.getResourceRevisionID();
					// Point the entry's URL at the baselined revision by adding the baseline
					// query parameters onto it.
					if (revision != null){
						java.net.URI url = java.net.URI.create(ResourceUtil.getRevisionUri(entry.getUrl().toString(), revision));
						StringBuffer sb = new StringBuffer(url.toString());
						sb.append('&');
						BaselineUtil.appendBaselineQuery(sb, collection.getProjectSnapshot().getUri().toString()); 
						java.net.URI newUrl = java.net.URI.create(sb.toString());
						entry.setProperty(ResourceProperties.URL, newUrl, true);
					}
				}
				// Artifacts that are not in the snapshot are queried live, unless the filter
				// has attribute group or attribute criteria.
				if (!missingEntryUrls.isEmpty() && (queryCriteria.getAttributeGroups() == null || queryCriteria.getAttributeGroups().isEmpty())
						&& (queryCriteria.getAttributes() == null || queryCriteria.getAttributes().isEmpty())){
					// Should only attempt to get missing artifacts that match the filter query 
					queryCriteria.setUrls(missingEntryUrls.toArray(new String[missingEntryUrls.size()]));
					Results r = ResourceQueryUtil.getInstance().getResources( getProject().getRepository(), queryCriteria, false, new Query[1] );
					result.getEntries().addAll((List)r.getEntries());
				}
			}
			else {
				// Query all of the URLs of the collection with the filter criteria.
				result = ResourceQueryUtil.getInstance().getResources( getProject().getRepository(), queryCriteria, false, new Query[1]);
			}
		}
		return result;
	}
	
	/**
	 * Adds a drop target so URLs dragged from elsewhere can be added to the collection; only URL
	 * transfers with a move operation are accepted.
	 */
	@Override
	protected void initializeArtifactsViewer() {
		super.initializeArtifactsViewer();
		
		//set listener for drop operations on the artifacts list		
		DropTarget dropTarget = new DropTarget(artifactsViewer.getControl(), DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] {URLTransfer.getInstance()});
		dropTarget.addDropListener(new DropTargetAdapter() {
			// This listener state lives for as long as the drop target exists; dragEnter
			// recomputes it only when the collection contents or the dragged URL string differ
			// from the last drag.
			ArtifactCollection collection = rootContext.getModel().getRDF().getCollection();
			List<Artifact> collectionContents = new LinkedList<Artifact>();
			String urlsString = ""; //$NON-NLS-1$
			Set<String> urlsSet = new LinkedHashSet<String>();
			boolean shouldDrop = false;
			
			int initialDrop = DND.DROP_NONE;
			//reset state everytime there is an entry
			public void dragEnter(DropTargetEvent event){
				// The dragged URLs are read from the first offered data type as one string.
				String newUrlsString = (String)URLTransfer.getInstance().nativeToJava(event.dataTypes[0]);
				List<Artifact> newCollectionContents = collection.getArtifacts();
				
				// if anything has changed we need to reset the state
				if(null != newCollectionContents && null != collectionContents){
					boolean proceed = false;
					if(!newCollectionContents.equals(collectionContents)){
						collectionContents.clear();
						collectionContents.addAll(newCollectionContents);
						proceed = true;
					}
					if(!newUrlsString.equals(urlsString)){
						urlsString = newUrlsString;
						proceed = true;
					}
					
					// when we proceed we need to make the final analysis of the incoming data
					if(proceed){
						shouldDrop = false;
						urlsSet.clear();
						
						// The string is split on a literal '|' character, giving one candidate URL
						// per piece.
						String[] urls = Pattern.compile("|", Pattern.LITERAL).split(urlsString); //$NON-NLS-1$
						
						// a few rules:
						//	a) must match the currently open project
						//	b) must exist in current repository
						// 	c) cannot be an artifact collection
						//	d) should not already be in the list
						
						// create a String list of all of the artifacts in this collection
						List<String> artifactsList = new LinkedList<String>();
						for(Artifact artifact : collection.getArtifacts()){
							artifactsList.add(artifact.getUri().toString());
						}
						
						//check all of the proposed extra urls against the filters above
						for(String url: urls){
							// filters b) and d) are handled here
							if(!artifactsList.contains(url) && url.indexOf("?") == -1){ //$NON-NLS-1$
								Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
								if(null != repo && repo.isResourceURL(url)){
									try {
										// a) and c)
										java.net.URL urlObject = new java.net.URL(url);
										Project sourceProject = repo.getProjectFromResourceURL(urlObject);
										// Only URLs whose repository resolves them to this page's
										// own project pass.
										if(null != sourceProject && getProject().equals(sourceProject.getJFSProject())){
											// this is a valid project url in the same repository as this collection, now determine artifact type
											if(!(MimeTypeRegistry.COLLECTION.getMimeType().equals(ProjectUtil.getInstance().getContentType(urlObject)))){
												// no other tests have failed, this is a legitimate drop of an artifact type
												shouldDrop = true;
												urlsSet.add(url); // add to the list, even though it is not yet dropped
											}
										}
									} catch (MalformedURLException e) {
										RDMPlatform.log("com.ibm.rdm.collection.ui", e); //$NON-NLS-1$
									}
								}
							 }
						}
					}
				}
				
				// after all of the processing has been done, we can make a final veto on dnd at this point
				if (shouldDrop)
					event.detail = DND.DROP_MOVE;
				else
					event.detail = DND.DROP_NONE;
				
				// Remembered so that dragOperationChanged can restore it and modifier keys cannot
				// change the operation mid-drag.
				initialDrop = event.detail;
			}

			@Override
			public void drop(DropTargetEvent event) {
				// All URLs validated in dragEnter are added as one compound command, so one undo
				// removes the whole drop.
				CompoundCommand addArtifacts = new CompoundCommand();
				// All of the items are already validated to be a project artifact
				for(String url : urlsSet){
					AddArtifactCommand addCommand = new AddArtifactCommand(url, collection);
    				addArtifacts.add(addCommand);
				}

				rootContext.getCommandStack().execute(addArtifacts);
			}
			
			@Override
			public void dragOperationChanged(DropTargetEvent event) {	
				event.detail = initialDrop;
			}
		});
	}
	
	/**
	 * Registers the shared collection actions and an edit attributes action on the page's action
	 * registry.
	 */
	@Override
	protected void primCreateArtifactsViewerActions(GraphicalViewer viewer, ActionRegistry registry) {
		IWorkbenchPart part = primGetWorkbenchPart();
		CollectionActionUtil.createActions(part, viewer, getActionRegistry(),
				getSelectionActions());
		
		IAction edit = new EditAttributesAction(part, viewer, this);
		getActionRegistry().registerAction(edit);
		// Listing the id among the selection actions makes the edit attributes action update its
		// enablement when the selection changes.
		getSelectionActions().add("rdm.ui.attribute.editAttributes"); //$NON-NLS-1$
	}

	
	@Override
	protected MenuManager getContextMenu(){
		return new CollectionContextMenuProvider(artifactsViewer, getActionRegistry());
	}
	

	/** Collection Editors don't have folders **/		
	@Override
	protected void createFilterByFolderArea(Composite parent, FormToolkit toolkit) {
	}

	/**
	 * The viewer is filled from the collection held in the model's RDF.
	 */
	@Override
	protected void primInitializeArtifactsViewerContents() {
		updateArtifactsViewerContents(rootContext.getModel().getRDF().getCollection());
	}

	/**
	 * Returning null tells the base page there is no folder tree to build.
	 */
	@Override
	protected Map<String, List<FolderTag>> primInitializeFolderTreeMap(Map<String, FolderTag> folderInitializationMap) {
		// Collection Editors don't have a folder tree
		return null;
	}
	
	/**
	 * Fills the caller's map with the project's public tags and returns that same map.
	 */
	@Override
	protected Map<String, ExtendedTag> primInitializePublicTagMap(Map<String, ExtendedTag> tagInitializationMap) {
		tagInitializationMap.putAll(TagUtil.getInstance().getPublicTagsMap(getRDMProject()));
		return tagInitializationMap;
	}
	
	/**
	 * Rows of artifacts missing from the snapshot are flagged; the match is by prefix because the
	 * missing URL is compared against the entry's full URL string.
	 */
	protected EditPart createEntryPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, GroupBy groupBy, Map<CalmFilter, List<ClientLink>> filteredCalmLinks){
		// Flag entries that are not in the snapshot
		boolean notInSnapshot = false;
		for (String url : missingEntryUrls){
			if (entry.getUrl().toString().startsWith(url)){
				notInSnapshot = true;
				break;
			}
		}
		CollectionEntryPart part = new CollectionEntryPart(entry, folderCache, tagCache, groupBy, filteredCalmLinks, notInSnapshot);	
		// Baseline-aware when a snapshot is referenced, so attribute values of the row resolve
		// against the snapshot's group styles.
		part.setAttributeGroupsHelper(primGetAttributeGroupsHelper());
		return part;
	}
	
	/**
	 * Applies the same missing-from-snapshot check as createEntryPart, and passes the thumbnail
	 * columns' attribute identifiers and visible attributes in display order to the details part.
	 */
	protected EntryDetailsPart primCreateEntryDetailsPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, GroupBy groupBy, Map<CalmFilter, List<ClientLink>> filteredCalmLinks){
		boolean notInSnapshot = false;
		for (String url : missingEntryUrls){
			if (entry.getUrl().toString().startsWith(url)){
				notInSnapshot = true;
				break;
			}
		}
		return new CollectionEntryDetailsPart(entry, folderCache, tagCache, groupBy, projectEditor,
				dashboardThumnailsColumns.
				getAttributeColumnIdentifiers(SAVE_COLLECTION_COLUMN_INFORMATION_ONLY), 
				dashboardThumnailsColumns.
				getVisibleAttributesInOrder(),
				filteredCalmLinks, notInSnapshot);
	}
	
	/**
	 * Column properties are neither read from the memento here nor in saveColumnProperties below.
	 */
	@Override
	public void restoreColumnProperties(IMemento memento) {
		

	}

	@Override
	public void saveColumnProperties(IMemento memento) {
		
	}
	
	/**
	 * With a snapshot, groups are read from the baseline, so custom columns that exist only in the
	 * snapshot still appear; otherwise the project's current groups are used.
	 */
	@Override
	protected List<AttributeGroupStyle> primGetAttributeGroups() {
		// This collection may show artifact in current or a previous snapshot so we need to check for
		// custom columns in the snapshot that may not be in the current attribute group styles
		BaselineEntry entry = getBaselineEntry();
		if (entry != null)
			return AttributeUtil.getInstance().getAttributeGroupsInBaseline(getRDMProject(), entry.getUrl().toString());
		return AttributeUtil.getInstance().getAttributeGroups(getRDMProject());
	}

	/**
	 * Switches to the baseline-bound helper while a snapshot is referenced and to the inherited
	 * helper otherwise.
	 */
	@Override
	protected AttributeGroupsHelper primGetAttributeGroupsHelper(){
		if (getBaselineEntry() != null){
			return attributeGroupsHelper;
		}
		return super.primGetAttributeGroupsHelper();
	}
	
	/**
	 * Builds one attribute column per attribute style of every group, named "Group:Attribute" (for
	 * example "Risk:Level") with a width of 100, in group order.
	 */
	@Override
	protected DashboardColumnList getProjectAttributeColumns() {
		
		this.projectAttributeColumns = new DashboardColumnList();
		
		for (AttributeGroupStyle groupStyle : this.attributeGroups) {
			
			for (AttributeStyle attributeStyle : groupStyle.getAttributeStyles()) {
				
				String name = groupStyle.getDisplayName().concat(":").concat(attributeStyle.getDisplayName());
				
				DashboardColumn attributeColumn = new DashboardColumn(
														new ColumnIdentifier(groupStyle.getNamespace(), attributeStyle.getId(), attributeStyle.getType()),
														name, false);
				
				attributeColumn.setAttribute(true);
				attributeColumn.setWidth(100);
				projectAttributeColumns.addColumn(attributeColumn, false);
				
			}
			
		}
		
		return projectAttributeColumns;
		
	}
	
	/**
	 * Provides the displayName of all attribute groups of this page
	 */
	public String[] getProjectAttributeGroupNames(){
		// Names follow the order of attributeGroups; with no groups the result is an empty array.
		List<String> groupNames = new ArrayList<String>(this.attributeGroups.size());
		for (AttributeGroupStyle groupStyle : this.attributeGroups) {
			groupNames.add(groupStyle.getDisplayName());
		}
		return groupNames.toArray(new String[0]);
	}
	
	/**
	 * Bordered strip using the snapshot colors, with a collection snapshot composite filling it
	 * and a horizontal margin of 5.
	 */
	@Override
	protected Composite createSnapshotInfoComposite(Composite container){
		Composite comp = new Composite(container, SWT.BORDER);
		comp.setBackground(snapshotInfoBackground);
		FillLayout layout = new FillLayout();
		layout.marginWidth = 5;
		comp.setLayout(layout);
		new CollectionSnapshotComposite(comp, snapshotInfoText, rootContext, resourceManager, getBaselineEntry());
		return comp;
	}

	@Override
	protected String primGetViewCustomizationsMemento() {
    	return MEM_VIEW_CUSTOMIZATIONS; 
		
	}

	/**
	 * Derived from the last segment of the collection's resource URI; for example, a URI ending in
	 * "c1" gives "_c1_properties_".
	 */
	public String getAssociatedSavedFilterName() {
		URI resourceURI = rootContext.getModel().eResource().getURI();
		return new StringBuilder("_").append(resourceURI.lastSegment()) //$NON-NLS-1$
				.append("_properties_").toString(); //$NON-NLS-1$
	}

	/**
	 * associatedFilterLoaded makes the saved-filter lookup happen at most once per page;
	 * associatedFilterUrl stays null until a filter has been found.
	 */
	private boolean associatedFilterLoaded = false;
	private String associatedFilterUrl = null;
	
	/**
	 * Builds a new filter object on every call, with the current URL, which is null if no filter
	 * has been found yet.
	 */
	public SavedFilter getAssociatedFilter() {
		String name = getAssociatedSavedFilterName();
		URI resourceURI = rootContext.getModel().eResource().getURI();
		SavedFilter associatedFilter = new SavedFilter(name, SavedFilterType.CollectionProperties);
		associatedFilter.setAssociatedCollectionURI(resourceURI.toString());
		associatedFilter.setUrl(associatedFilterUrl);
		return associatedFilter;
	}

	@Override
	public void reloadArtifactsList() {
		
		// Once the lookup has been attempted, later reloads go straight to the base
		// implementation.
		if (associatedFilterLoaded){
			super.reloadArtifactsList();
			return;
		}
		
		String name = getAssociatedSavedFilterName();
		try {
			URI resourceURI = rootContext.getModel().eResource().getURI();
			// Looks the filter up by its name, type and collection URI; a null URL means no filter
			// is saved for this collection, and the state stays unchanged.
			String filterUrl = 
				SavedFilterServiceClient.getSavedFilterURL(project.getJFSProject(), 
						name, SavedFilter.SavedFilterType.CollectionProperties.name(), resourceURI.toString());
			
			if (filterUrl != null) {
				Model savedFilter =  SavedFilterServiceClient.getSavedFilter(project.getJFSProject(), filterUrl);
				SavedFilter associatedFilter = new SavedFilter(name, SavedFilterType.CollectionProperties);
				convertModel(savedFilter, associatedFilter);
				associatedFilter.setUrl(filterUrl);
				associatedFilterUrl = filterUrl;
				// The stored filter model is converted and applied to the page before the list is
				// reloaded below.
				restoreState(associatedFilter);
			}
		}
		catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.collection.ui", e); //$NON-NLS-1$
		}
		finally {
			// Marked as loaded even when the lookup threw, so a failed lookup is logged and not
			// retried, and the list is reloaded in every case.
			associatedFilterLoaded = true;
			super.reloadArtifactsList();
		}

	}

	@Override
	protected void updateSavedFilterContents(com.ibm.rdm.ui.explorer.model.SavedFilter filter){
		// Delegates with the extra flag set to true for collection editor filters.
		super.updateSavedFilterContents( filter,  true);
		
	}

}
