/*
 * Editor that shows one repository folder in a GEF graphical viewer, placed inside a flyout
 * sidebar that holds an overview section. createPartControl first builds the sidebar and its
 * contents composite, then lets the superclass create the viewer inside that composite.
 * configureGraphicalViewer and initializeGraphicalViewer then set up the viewer: root part, folder
 * contents, context menu, drop support, and Delete/Enter bindings to actions registered in
 * createActions. Between init and dispose the editor listens to the shared ResourceChangeNotifier,
 * and each repository event refreshes the viewer on the UI thread. The folder, image, key handler
 * and selection provider live in inherited fields.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.actions.EmailArtifactAction;
import com.ibm.rdm.ui.dnd.ResourceDropTargetListener;
import com.ibm.rdm.ui.explorer.actions.DeleteAction;
import com.ibm.rdm.ui.explorer.actions.DownloadAction;
import com.ibm.rdm.ui.explorer.actions.MoveFolderAction;
import com.ibm.rdm.ui.explorer.actions.NewFolderAction;
import com.ibm.rdm.ui.explorer.actions.RefreshAction;
import com.ibm.rdm.ui.explorer.actions.RenameAction;
import com.ibm.rdm.ui.explorer.editparts.FolderPart;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.gef.editor.MultiViewerSelectionProvider;
import com.ibm.rdm.ui.search.SearchBrowser;
import com.ibm.rdm.ui.search.actions.ManageAction;
import com.ibm.rdm.ui.search.actions.OpenAction;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.sidebar.legacy.EditorDelegatingSidebarContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

public class FolderBrowser extends SearchBrowser
{

    /**
     * Editor id; FolderrMatchingStrategy compares an open editor's id against it to decide whether
     * that editor can be reused for a folder input.
     */
    public static final String ID = "com.ibm.rdm.ui.explorer.FolderEditor";

    public static final String ACTION_REGISTRY = "actionRegistry";

    /**
     * Parent of the graphical viewer's control; it is null until createSidebar runs, so
     * createPartControl must call createSidebar first.
     */
    private Composite contentsComposite;
    
    private SidebarContext sbContext;
    private FlyoutSidebarComposite sidebarComposite;
    private OverviewSection overviewSection;

    public FolderBrowser()
    {
        // GEF's editor init reads the command stack from the edit domain, so the domain has to
        // exist before the workbench calls init.
        setEditDomain(new DefaultEditDomain(this));
        loadResources();
    }
    
    private void loadResources() {
        // Images made through this manager are freed when dispose disposes it, so folderImage is
        // valid only for the editor's lifetime.
        localResourceManager = new LocalResourceManager(JFaceResources.getResources());
        folderImage = localResourceManager.createImage(Icons.FOLDER_ICON);
    }

    protected void configureGraphicalViewer()
    {
        super.configureGraphicalViewer();
        GraphicalViewer viewer = getGraphicalViewer();
        viewer.setContextMenu(
                new FolderBrowserContextMenuProvider(viewer,getActionRegistry()));

        // Lets resources be dragged and dropped onto the folder view.
        viewer.addDropTargetListener(new ResourceDropTargetListener(viewer));
    }
    
    protected void createActions()
    {
        super.createActions();
        ActionRegistry registry = getActionRegistry();
        IAction action;
        // Delete and email are registered without joining the selection-action list, unlike every
        // action after them. The Delete and Enter key bindings in initializeGraphicalViewer look
        // actions up by id, so they only work if matching ids are registered here.
        action = new DeleteAction(this, getGraphicalViewer());
        registry.registerAction(action);

        action = new EmailArtifactAction(this, getGraphicalViewer());
        registry.registerAction(action);

        action = new MoveFolderAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());
        
        action = new RenameAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());
        
        action = new RefreshAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());
        
        action = new OpenAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());
        
        action = new DownloadAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());

        action = new ManageAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());

        action = new NewFolderAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());
        
        action = new CopyAsLinkAction(this, getGraphicalViewer());
        registry.registerAction(action);
        getSelectionActions().add(action.getId());
    }
    
    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.part.EditorPart#dispose()
     */
    @Override
    public void dispose() {
        // Removes the listener added in init, then disposes the resource manager, which also frees
        // folderImage.
        super.dispose();
        ResourceChangeNotifier.getInstance().removeListener(this);
        localResourceManager.dispose();
    }

    public void doSave(IProgressMonitor monitor)
    {}

    protected KeyHandler getKeyHandler()
    {
        // Created lazily and only once a viewer exists; before the viewer is created this returns
        // null.
        if (handler == null && getGraphicalViewer() != null)
            handler = new CustomGraphicalKeyHandler(getGraphicalViewer());
        return handler;
    }

    protected MultiViewerSelectionProvider getSelectionProvider()
    {
        // A single lazily created provider; initializeGraphicalViewer adds the viewer to it and
        // activates it.
        if (selectionProvider == null)
            selectionProvider = new MultiViewerSelectionProvider();
        return selectionProvider;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
     * org.eclipse.ui.IEditorInput)
     */
    @Override
    public void init(final IEditorSite site, IEditorInput input)
            throws PartInitException {
        super.init(site, input);
        // From here until dispose, repositoryChanged is called for each repository event.
        ResourceChangeNotifier.getInstance().addListener(this);
    }

    protected void initializeGraphicalViewer()
    {
        GraphicalViewer entryViewer = getGraphicalViewer();

        // With no drag tracker on the root, dragging on empty canvas starts no marquee selection.
        entryViewer.setRootEditPart(new ScalableRootEditPart() {
            @Override
            public DragTracker getDragTracker(Request req) {
                return null;
            }
        });
        
        // Contents are set only when a folder is already known; otherwise showEditorInput can set
        // them later.
        if (folder != null){
            entryViewer.setContents(new FolderPart(folder));
        }
        entryViewer.setContextMenu(
                new FolderBrowserContextMenuProvider(entryViewer, getActionRegistry()));
        
        // Delete and Enter keys trigger the delete and open actions
        KeyHandler handler = getKeyHandler();
        entryViewer.setKeyHandler(handler);
        // The handler binds whatever the registry holds under these ids. createActions registers
        // those actions during init, which runs before the viewer is built.
        handler.put(KeyStroke.getPressed(SWT.DEL, 127, 0),
                getActionRegistry().getAction(ActionFactory.DELETE.getId()));
        handler.put(KeyStroke.getPressed(SWT.CR, 13, 0),
                getActionRegistry().getAction("rdm.ui.search.open"));
        // Registering and then activating the viewer makes its selection the one this editor's
        // selection provider reports.
        getSelectionProvider().addSelectionProvider(entryViewer);
        getSelectionProvider().activateSelectionProvider(entryViewer);
    }
    
    public void repositoryChanged(final ResourceEvent event) {
        // update the viewer on the SWT thread
        Display.getDefault().asyncExec(new Runnable() {
            
            public void run() {
                // Only an event for this folder's own URL with type 0 re-fetches the folder's
                // properties and renames the tab; any other event just refreshes the shown
                // contents. The check runs inside the Runnable, so folder is read at run time
                // rather than when the event arrives.
                if (event.url != null && event.url.equals(folder.getURL())
                        && event.eventType == 0) {
                    folder.fetchProperties(null, new QueryProperty[0]);
                    FolderBrowser.this.setPartName(folder.getName());
                }
                FolderBrowser.this.getGraphicalViewer().getContents().refresh();
            }
        });
    }
    
    @Override
    protected void setInput(IEditorInput input) {
        super.setInput(input);
    };
    
    private Image getFolderTitleImage() {
        return folderImage;
    }

    /**
     * Shows the folder of the given input in the viewer.
     * 
     * @param editorInput
     */
    public void showEditorInput(IEditorInput editorInput) {
        // folder is read after setInput, so it reflects whatever the superclass derives from the
        // new input; a null folder leaves the viewer unchanged.
        setInput(editorInput);
        if (folder != null) {
            GraphicalEditPart contentPart = new FolderPart(folder);
            getGraphicalViewer().setContents(contentPart);
            // Selecting the content part publishes the folder as the current selection through the
            // viewer.
            getGraphicalViewer().setSelection(new StructuredSelection(contentPart));
            setTitleImage(getFolderTitleImage());
        }
    }
    
    @Override
    public void createPartControl(Composite parent) {
        // The sidebar is built first because it creates contentsComposite, which the superclass
        // then uses as the viewer's parent instead of parent.
        createSidebar(parent);
        super.createPartControl(contentsComposite);
    }
    
    protected void createSidebar(Composite parent) {
        
        // main container to host sidebar contents
        GridLayout layout = new GridLayout();
        // Zero margins and spacing let the sidebar fill the editor area edge to edge.
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        parent.setLayout(layout);
        Composite detail = new Composite(parent, SWT.NONE);
        layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        detail.setLayout(layout);
        
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        detail.setLayoutData(gd);
        
        // The sidebar context delegates to this editor, and its only section is the overview.
        sbContext = new EditorDelegatingSidebarContext(this);
        overviewSection = new OverviewSection();
        sbContext.add(overviewSection);
           
        // The plugin's preferences are passed in so applyStatePreference can restore the sidebar's
        // stored state.
        sidebarComposite = new FlyoutSidebarComposite(detail, sbContext, RDMUIExplorerPlugin.getDefault().getPluginPreferences());
        contentsComposite = new Composite(sidebarComposite, SWT.NONE);
        FillLayout fillLayout = new FillLayout();
        fillLayout.marginHeight = 0;
        fillLayout.marginWidth = 0;
        contentsComposite.setLayout(fillLayout);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        contentsComposite.setLayoutData(gd);
        contentsComposite.setBackground(ColorConstants.white);
        
        // The white contents composite becomes the control the flyout hosts next to its sidebar.
        sidebarComposite.setGraphicalControl(contentsComposite);
        sidebarComposite.applyStatePreference();
        sidebarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));        
    }

    public Object getAdapter(Class type)
    {
        // FolderTag and Resource requests both return the same folder object, which is null until
        // an input sets it; other types go to the superclass.
        if (type == IPreferenceStore.class)
            return RDMUIExplorerPlugin.getDefault().getPreferenceStore();
        else if (type == FolderTag.class)
            return folder;
        else if(type == Resource.class)
            return folder; 
        return super.getAdapter(type);
    }
    
    
}
