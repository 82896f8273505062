/*
 * Provides a workbench view with a repository tree above a table that lists the contents of the
 * project or folder selected in the tree. A tree selection change records the selection as the
 * current project or current folder, shows a loading row, and schedules a background job that
 * queries the repository. The job then hands sorted entries back to the UI thread, unless the
 * selection has moved on. Repository list events rebuild or patch the tree, and batched resource
 * events refresh the table or patch single rows. Entries registered by callers for a folder are
 * merged into query results until the server returns them.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.RenameEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryListEvent;
import com.ibm.rdm.repository.client.utils.RepositoryListListener;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderEvent;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dnd.DragAndDropUtility;
import com.ibm.rdm.ui.dnd.ResourceDropTargetListener;
import com.ibm.rdm.ui.dnd.UploadDropTargetListener;
import com.ibm.rdm.ui.explorer.actions.NewRepositoryAction;
import com.ibm.rdm.ui.explorer.actions.RefreshAction;
import com.ibm.rdm.ui.explorer.editparts.FolderEditPart;
import com.ibm.rdm.ui.explorer.editparts.ProjectEditPart;
import com.ibm.rdm.ui.explorer.editparts.RepositoriesEditPart;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.search.ResourceArrayDropTargetListener;
import com.ibm.rdm.ui.search.URLDragSourceListener;
import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * View part that also acts as a refresh listener for the tree's RefreshAction, so a refresh of the
 * selected tree node forces the table to be queried again. Its state is shared by three kinds of
 * code: the UI-thread listeners, the background population jobs, and the resource-change
 * callbacks.
 */
public class RepositoryExplorer extends ViewPart
    implements RefreshAction.IRefreshListener
{
    /*
      * Generates a URI for a Project in a Jazz/rdm/teams style URL
      */
    private String getProjectURI(String project)
    {
        // Percent-encodes the project name as a UTF-8 path segment and appends it to a fixed teams
        // path. For example, "My Team" becomes "My%20Team" at the end of the path. Either encoding
        // or URI syntax failure is logged under the repository client plugin id, and the method
        // then returns an empty string instead of throwing.
        try{
            String encodedProject = URIUtil.encodePath(project, "UTF-8"); 
            URI projectURI = new URI("/jazz/projects/rdm/teams/"+encodedProject); 
            return projectURI.toString();
        }catch(URISyntaxException e)
        {
            RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e); 
        }catch(URIException e)
        {
            RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e); 
        }
        return ""; 
    }

    /**
     * Actions for the tree, filled by registerTreeActions; the context menu and the DEL and CR key
     * bindings look them up by id.
     */
    private ActionRegistry treeActions = new ActionRegistry();

    /**
     * Actions for the table, created against a selection provider that reads the table's current
     * selection.
     */
    private ActionRegistry tableActions = new ActionRegistry();

    /**
     * The most recently scheduled population job; it is cancelled before a new one is scheduled,
     * so only the latest selection's job is tracked.
     */
    private Job contentsJob;

    /**
     * The parent composite from createPartControl; updateControl disposes its children and
     * rebuilds them when the repository count moves between zero and non-zero.
     */
    private Composite composite;

    /**
     * Created lazily by getKeyHandler and shared with the tree viewer.
     */
    private KeyHandler handler;

    /**
     * Created eagerly, so its control exists only after createRepositoryArea; listeners added
     * before that are attached to a viewer with no control yet.
     */
    private TreeViewer treeViewer = new TreeViewer();

    /**
     * Created in createTable; rows carry either an Entry as data, or the loading message string
     * while a query runs.
     */
    private Table table;

    /**
     * Orders table entries by their NAME property; used after every query and after a rename
     * patch.
     */
    private final static Comparator<Entry> resourceTableComparator = new ResultsComparator(new QueryProperty[] {
        ResourceProperties.NAME
    });

    /**
     * Static, so it is shared by every instance of the view; table icons are created through it on
     * top of the JFace global resources.
     */
    private static ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

    /**
     * Exists only while the repository area is shown; saveState reads its weights only when
     * currentRepos is above zero.
     */
    private SashForm sashForm;

    /**
     * Used as a flag for which area is shown: zero means the no-repository link, and any positive
     * value means the sash with tree and table. It is set to the repository count in
     * configureViewer and to 1 or 0 in updateControl.
     */
    private int currentRepos = 0;

    /**
     * Created in createPartControl and disposed in dispose.
     */
    private RepoExplorerRefresher treeRefresher;
    
    /**
     * Entries that callers add for a folder URL string before a query returns them. Each
     * population job merges the list for its key and drops the key once every entry shows up in
     * the results.
     */
    protected Map<String, List<Entry>> manualEntryAdditions = new HashMap<String, List<Entry>>();


    /**
     * Passes false so that reselecting the already current project or folder does not trigger a
     * new query.
     */
    private ISelectionChangedListener treeSelectionListener = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event)
        {
            refreshTable(false);

        }
    };

    /**
     * Repository list events are re-posted to the UI thread with asyncExec, because updateControl
     * disposes and creates widgets.
     */
    private RepositoryListListener listListener = new RepositoryListListener() {

        public void repositoryListChanged(final RepositoryListEvent event)
        {
            Display.getDefault().asyncExec(new Runnable() {
                public void run()
                {
                    updateControl(event);
                }
            });

        }
    };

    /**
     * Background job that lists the entries under a project's root folder and shows them in the
     * table, provided the project is still the current one when the results arrive.
     */
    class PopulateTableWithProjectContentsJob extends Job
    {
        Project project;

        /**
         * The label is fixed text; the project is held for the equality checks against
         * currentProject.
         */
        PopulateTableWithProjectContentsJob(Project project)
        {
            super("Populate table with project contents");
            this.project = project;
        }

        /**
         * Returns OK_STATUS on every path, including when the selection has moved on and nothing
         * is queried. Query failures reach the user only through primGetResources.
         */
        protected IStatus run(IProgressMonitor monitor)
        {
            // Checked before querying so that a job which became stale while waiting in the queue
            // does no repository work.
            if (this.project.equals(currentProject))
            {
                // The query is limited to the project's root folder, an empty tag list and this
                // project. Only content type, name and parent folder are requested.
                ArrayList<String> folders = new ArrayList<String>();
                // Get the root project folder
                folders.add(FolderUtil.getRootProjectFolder(project).getURL().toString());

                // restrict the query to the selected project
                List<com.ibm.rdm.client.api.Project> projects = new ArrayList<com.ibm.rdm.client.api.Project>();
                projects.add(project.getJFSProject());

                ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
                criteria.setFolders(folders);
                criteria.setTags(new ArrayList<>());
                criteria.setProjects(projects);
                criteria.setEntryType(Entry.class);

                 
                List<QueryProperty> properties = new ArrayList<QueryProperty>();
                properties.add(ResourceProperties.CONTENT_TYPE);
                properties.add(ResourceProperties.NAME);
                properties.add(ResourceProperties.PARENT_FOLDER );                               
                criteria.setProperties(properties);

                // Returns null if the query did not complete inside primGetResources; that case is
                // treated as an empty result.
                Results results= primGetResources(project, criteria);

                final List<Entry> entries = results != null ? results.getEntries() : new ArrayList<Entry>();

                // Reads the additions stored under the null key. The URL-string matches against
                // the results are removed, so only entries the server has not yet returned are
                // appended. For example, with additions [A, B] and results containing A, only B is
                // appended and the key stays. Once both appear, the key is removed.
                List<Entry> additions = new ArrayList<Entry>();
                List<Entry> list = manualEntryAdditions.get(null);
                if (list != null)
                {
                    additions.addAll(list);
                    // The labelled continue stops comparing an addition as soon as it is found in
                    // the results. Removal is done on the copy, so the list being iterated is not
                    // modified.
                    outer: for (Entry entry : list)
                    {
                        for (Entry resultEntry : entries)
                        {
                            if (entry.getUrl().toString().equals(resultEntry.getUrl().toString()))
                            {
                                additions.remove(entry);
                                continue outer;
                            }

                        }
                    }
                    if (additions.isEmpty())
                    {
                        manualEntryAdditions.remove(null);
                    }
                }

                // Appended before sorting, so manual entries take their place by name among the
                // queried ones.
                entries.addAll(additions);

                Collections.sort(entries, resourceTableComparator);

                // Runs on the job thread, so the drag-and-drop caches are ready before the rows
                // become draggable.
                DragAndDropUtility.getInstance().primeCaches(entries);

                // if the current project isn't the project we were querying on
                // ( because selection has changed) then don't attempt to display
                if (this.project.equals(currentProject))
                {

                    // Widgets may be touched only on the UI thread. The disposed check covers the
                    // view closing while the job ran. Table data records the project so that
                    // resource events can tell what the table shows.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run()
                        {
                            if (!table.isDisposed())
                            {
                                table.setData(project);
                                refreshTable(entries);
                            }
                        }
                    });
                }
            }

            return Status.OK_STATUS;
        }
    }

    /**
     * Background job for a folder: same flow as the project job, but keyed by the folder's URL
     * string and checked against currentFolder.
     */
    class PopulateTableWithFolderContentsJob extends Job
    {
        Project project;

        FolderTag folder;

        /**
         * The job label falls back to the project name when no folder is given.
         */
        PopulateTableWithFolderContentsJob(Project project, FolderTag folder)
        {
            super("Populate table with folder contents for " + 
                  (folder == null ? "Project " + project.getName() : folder.getName()) );
            this.project = project;
            this.folder = folder;
        }

        protected IStatus run(IProgressMonitor monitor)
        {
            // Equality rather than identity is used here, while refreshTable compares by identity.
            // A job is therefore kept for any folder that equals the current one.
            if (this.folder.equals(currentFolder))
            {
                final String folderString = folder.getURL().toString();
                ArrayList<String> folders = new ArrayList<String>();
                folders.add(folder.getURL().toString());

                // Restricts the query to this folder. The project filter is added only when the
                // folder's repository can resolve its project by name.
                ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
                criteria.setFolders(folders);
                criteria.setTags(new ArrayList<>());
                criteria.setEntryType(Entry.class);

                // This local shadows the field. The repository's own project object is preferred,
                // and the project built by runResourceQuery is used for the query only when this
                // lookup returns null.
                Project project = currentFolder.getRepository().getProject(currentFolder.getProjectName());
                if (project != null)
                {
                    criteria.setProjects(Arrays.asList( project.getJFSProject() ));
                }

                // Unlike the project job, this also requests the resource context id property.
                List<QueryProperty> properties = new ArrayList<QueryProperty>();
                properties.add(ResourceProperties.CONTENT_TYPE);
                properties.add(ResourceProperties.NAME);
                properties.add(ResourceProperties.PARENT_FOLDER );
                properties.add(ResourceProperties.RESOURCE_CONTEXT_ID);
                criteria.setProperties(properties);

                Results results  = primGetResources(project != null ? project : this.project, criteria);

                final List<Entry> entries = results != null ? results.getEntries() : new ArrayList<Entry>();
            
                List<Entry> additions = new ArrayList<Entry>();
                // Manual additions are looked up by the same folder URL string that
                // addManualAdditionsToTable stores under. They are reconciled exactly as in the
                // project job, and the key is removed once all of them are returned.
                List<Entry> list = manualEntryAdditions.get(folderString);
                if (list != null)
                {
                    additions.addAll(list);
                    outer: for (Entry entry : list)
                    {
                        for (Entry resultEntry : entries)
                        {
                            if (entry.getUrl().toString().equals(resultEntry.getUrl().toString()))
                            {
                                additions.remove(entry);
                                continue outer;
                            }
                            
                        }
                    }
                    if (additions.isEmpty())
                    {
                        manualEntryAdditions.remove(folderString);
                    }
                }
                
                entries.addAll(additions);

                Collections.sort(entries, resourceTableComparator);

                DragAndDropUtility.getInstance().primeCaches(entries);

                // if the current folder isn't the folder we were querying on (
                // because selection has changed) then don't attempt to display
                if (this.folder.equals(currentFolder))
                {

                    // Table data is set to the folder, so folder events can compare URLs with it
                    // and request a forced refresh.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run()
                        {
                            if (!table.isDisposed())
                            {
                                table.setData(folder);
                                refreshTable(entries);
                            }
                        }
                    });
                }
            }

            return Status.OK_STATUS;
        }
    }

    /**
     * Runs the repository query inside RepositoryConnectionFailedDialog.safeRun for the project's
     * repository, and returns null when the runnable does not finish setting a result.
     */
    private Results primGetResources(final Project project, final ResourceQueryUtil.ResourceQueryCriteria criteria) 
    {
      // One-element array, because the anonymous runnable cannot assign a local variable of the
      // enclosing method.
      final Results[] results = new Results[1];
      RepositoryConnectionFailedDialog.safeRun(project.getRepository(), new RepositoryConnectionFailedDialog.Runnable() {
        public void run() throws IOException
        {
            results[0] = ResourceQueryUtil.getInstance().getResources(project.getRepository().getJFSRepository(), criteria, false, new Query[1]);  
            // An error status whose exception is an IOException is rethrown, so safeRun sees a
            // connection failure rather than an empty result. Other error statuses are returned as
            // normal results.
            if( IStatus.ERROR == results[0].getQueryStatus().getCode() 
                  && results[0].getQueryStatus().getException() instanceof IOException )
                throw (IOException)results[0].getQueryStatus().getException();
        }
      });
      return results[0];
    }

    /**
     * The constructor.
     */
    public RepositoryExplorer()
    {
        // The list listener is registered for the whole life of the view object, even before any
        // control exists. dispose removes it.
        super();
        RepositoryList.getInstance().addListener(listListener);
    }

    /**
     * Runs the new repository action at once with this view as its part.
     */
    private void launchNewRepositoryDialog()
    {
        NewRepositoryAction action = new NewRepositoryAction(this, null);
        action.run();
    }

    /**
     * Lazily creates the single key handler that configureViewer fills with bindings.
     */
    protected KeyHandler getKeyHandler()
    {
        if (handler == null)
        {
            handler = new KeyHandler();
        }
        return handler;
    }

    /**
     * Sets a white background with a margin-free grid layout, then builds either the no-repository
     * link or the tree and table. Drag and drop listeners and the tree refresher are attached to
     * the viewer whichever area was built.
     */
    public void createPartControl(Composite parent)
    {
        parent.setBackground(ColorConstants.white);

        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);

        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Kept so updateControl can later swap between the two areas inside the same parent.
        composite = parent;

        // check if we have repos to connect to
        if (RepositoryList.getInstance().getRepositories().size() == 0)
        {
            createNoRepositoryArea(composite);
        }
        else
        {
            createRepositoryArea(composite);
        }

        // The tree accepts file uploads, URLs, single resources and resource arrays as drops, and
        // offers URLs as a drag source.
        treeViewer.addDragSourceListener(new URLDragSourceListener(treeViewer));
        treeViewer.addDropTargetListener(new UploadDropTargetListener.FileUploadDropTargetListener(treeViewer, true));
        treeViewer.addDropTargetListener(new UploadDropTargetListener.URLDropTargetListener(treeViewer));
        treeViewer.addDropTargetListener(new ResourceDropTargetListener(treeViewer));
        treeViewer.addDropTargetListener(new ResourceArrayDropTargetListener(treeViewer));
        
        // hook in our tree refresh listener
        treeRefresher = new RepoExplorerRefresher(treeViewer,this);

        // Attaches the explorer's context help id to the parent composite.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, RDMUIExplorerPlugin.REPOSITORY_EXPLORER_CSH);
    }

    /**
     * The provider builds a fresh StructuredSelection of the table's selected items every time it
     * is asked. Its listener methods do nothing, so actions learn about selection changes only
     * through updateActions.
     */
    private void registerTableActions(final Table table)
    {
        // only supplies the current table selection to the actions
        ISelectionProvider provider = new ISelectionProvider() {

            public void addSelectionChangedListener(ISelectionChangedListener listener)
            {
            }
            
            public ISelection getSelection()
            {
                return new StructuredSelection(table.getSelection());
            }

            public void removeSelectionChangedListener(ISelectionChangedListener listener)
            {
            }

            public void setSelection(ISelection selection)
            {
            }
        };
        
        // Fills tableActions with the artifact list actions bound to this part and provider, with
        // an empty extra list.
        ArtifactListActionUtil.createActions(this, provider, tableActions,new ArrayList<>());

    }

    /**
     * Every RefreshAction made for the tree reports back to this view, which re-queries the table
     * through partRefreshed.
     */
    private class RepoExplorerRefreshActionFactory implements RDMExplorerActionRegistryUtil.RefreshActionFactory
    {
        public IAction createRefreshAction(IWorkbenchPart workbenchPart, ISelectionProvider selectionProvider)
        {
            RefreshAction refreshAction = new RefreshAction(workbenchPart, selectionProvider);
            refreshAction.addRefreshListener(RepositoryExplorer.this);
            return refreshAction;
        }
    }

    private void registerTreeActions(final TreeViewer treeViewer)
    {
        RDMExplorerActionRegistryUtil.registerFolderActions(treeActions, this, treeViewer, new RepoExplorerRefreshActionFactory());
    }

    /**
     * Must run after the viewer control exists. It registers actions before the context menu and
     * key bindings look them up by id, and sets the root edit part so the tree has contents.
     */
    private void configureViewer(TreeViewer treeViewer)
    {
        registerTreeActions(treeViewer);

        treeViewer.setContextMenu(new ExplorerContextMenu(treeViewer, treeActions));

        treeViewer.setContents(new RepositoriesEditPart());
        // Records the repository count so saveState and updateControl know the sash area is
        // showing.
        currentRepos = RepositoryList.getInstance().getRepositories().size();

        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event)
            {
                updateActions(treeActions);
            }

        });

        // DEL maps to the workbench delete action id and CR to the open action id from
        // treeActions. If an action is not registered, getAction yields null for that binding.
        KeyHandler handler = getKeyHandler();

        handler.put(KeyStroke.getPressed(SWT.DEL, SWT.DEL, 0), treeActions.getAction(ActionFactory.DELETE.getId()));
        handler.put(KeyStroke.getPressed(SWT.CR, SWT.CR, 0), treeActions.getAction("rdm.ui.search.open"));
        treeViewer.setKeyHandler(handler);

        // A GEF viewer needs an edit domain; a fresh one is created for this viewer alone.
        new EditDomain().addViewer(treeViewer);
    }

    /**
     * Stores only the top pane weight of the sash. With weights [400, 600] it writes 400. The
     * write is skipped when no sash exists.
     */
    public void saveState(IMemento memento)
    {
        // get the size of the first sash.
        if (currentRepos > 0)
        {
            int[] weights = sashForm.getWeights();
            RDMUIExplorerPlugin.getDefault().getPreferenceStore().setValue("rdm.explorer.tree.weight",
                weights[0]);
        }
    }

    /**
     * Builds a vertical sash with the tree on top and the table below. The tree becomes the site's
     * selection provider, and the stored top weight is restored. The treeSelectionListener is
     * added only here, so updateControl removes it when going back to the no-repository area.
     */
    public void createRepositoryArea(Composite parent)
    {
        sashForm = new SashForm(parent, SWT.VERTICAL);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        sashForm.setLayout(layout);

        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

        treeViewer.createControl(sashForm);

        Composite viewerComposite = (Composite)treeViewer.getControl();

        viewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        configureViewer(treeViewer);

        treeViewer.addSelectionChangedListener(treeSelectionListener);
        createTable(sashForm);

        getSite().setSelectionProvider(treeViewer);

        // Weights are out of 1000. A stored top weight of 400 gives [400, 600].
        int topWeight = RDMUIExplorerPlugin.getDefault().getPreferenceStore().getInt(
            "rdm.explorer.tree.weight");
        sashForm.setWeights(new int[] {
            topWeight, 1000 - topWeight
        });
    }

    /**
     * Creates a multi-select table in the sash, and wires double-click and key opening, a context
     * menu rebuilt on each request, delete, drag support and the table actions.
     */
    private void createTable(Composite parent)
    {

        table = new Table(sashForm, SWT.BORDER | SWT.MULTI);

        table.setLayoutData(new GridData(GridData.FILL_BOTH));

        table.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e)
            {
                handleTableDoubleClick(e);
            }
        });

        // Enablement is updated first, then a new MenuManager is built. It has open and new groups
        // plus the standard GEF groups, and an Open With submenu that is visible only when
        // buildOpenWithMenu reports it added something.
        table.addMenuDetectListener(new MenuDetectListener()
        {

            public void menuDetected(MenuDetectEvent e)
            {
                updateActions(tableActions);

                MenuManager menu = new MenuManager();
                menu.add(new Separator("group.open"));
                menu.add(new Separator("group.new"));
                GEFActionConstants.addStandardActionGroups(menu);                
                ArtifactListActionUtil.buildContextMenu(menu, tableActions);
                IMenuManager openWithMenu = new MenuManager(RDMUIMessages.OpenWith);
                openWithMenu.add(new Separator("group.openwith"));
                menu.appendToGroup("group.open", openWithMenu);
                openWithMenu.setVisible( ArtifactListActionUtil.buildOpenWithMenu(openWithMenu, tableActions));
                menu.createContextMenu(table).setVisible(true);
            }
        });

        // Acts only on the first selected row; getSelectionIndex is -1 when nothing is selected.
        // CR opens the row and DEL deletes it.
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e)
            {
                int selectionIndex = table.getSelectionIndex();
                if (selectionIndex >= 0)
                {
                    TableItem item = table.getItem(selectionIndex);
                    if (e.character == SWT.CR)
                        handleTableOpen(item);
                    if (e.character == SWT.DEL)
                        handleTableDelete(item);

                }

            }
        });

        initDragSupport(table);

        registerTableActions(table);

        table.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                updateActions(tableActions);
            }
        });

    }

    /**
     * Kept as a field because setData changes its transfer types for each drag.
     */
    private DragSource dragSource;
	/**
	 * At most one of these two is non-null after refreshTable. Population jobs compare against
	 * them to drop stale results.
	 */
	private Project currentProject;
	private FolderTag currentFolder;

    /**
     * Drags from the table carry entry URLs. Copy, move and link are offered, with URL and text
     * transfers registered up front.
     */
    private void initDragSupport(final Table table)
    {
        // setup drag support for table

        dragSource = new DragSource(table, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);

        dragSource
            .setTransfer(new Transfer[] {
                URLTransfer.getInstance(), TextTransfer.getInstance()
            });

        dragSource.addDragListener(new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event)
            {
                setData(event);
            }

            @Override
            public void dragSetData(DragSourceEvent event)
            {
                setData(event);
            }

            // Used for both dragStart and dragSetData. One row with an Entry gives its URL as a
            // URL transfer. Several rows give their URLs joined by "|", for example "u1|u2", as
            // text or URL. With no selection, a single row without an Entry, or any row without
            // one among several, doit is set to false and the drag is refused.
            private void setData(DragSourceEvent event)
            {
                TableItem[] items = table.getSelection();
                // single item url
                if (items.length == 1)
                {
                    dragSource.setTransfer(new Transfer[] {
                        URLTransfer.getInstance()
                    });
                    TableItem t = items[0];
                    Entry e = (Entry)t.getData();
                    if (e != null)
                    {
                        event.data = e.getUrl().toString();
                        return;
                    }
                }
                if (items.length > 1)
                {
                    dragSource.setTransfer(new Transfer[] {
                        TextTransfer.getInstance(), URLTransfer.getInstance(),
                    });
                    boolean nullEntry = false;
                    StringBuffer sb = new StringBuffer();
                    for (TableItem t : items)
                    {
                        Entry e = (Entry)t.getData();
                        if (e != null)
                        {
                            if (sb.length() != 0)
                            {
                                sb.append("|");
                            }
                            sb.append(e.getUrl().toString());
                        }
                        else
                        {
                            nullEntry = true;
                        }
                    }
                    if (!nullEntry)
                    {
                        event.data = sb.toString();
                        return;
                    }
                }
                event.doit = false;
            }
        });
    }

    /**
     * Acts only when exactly one tree part is selected, or none. A multi-part selection leaves the
     * table as it is.
     */
    private void refreshTable(boolean forceCurrentSelectionRefresh)
    {
        List<EditPart> selection = treeViewer.getSelectedEditParts();
        if (selection.size() == 1)
        {
            EditPart part = selection.get(0);
            FolderTag folder = part.getAdapter(FolderTag.class);
            Project project = part.getAdapter(Project.class);
            Repository repo = part.getAdapter(Repository.class);
            // Project is tested first, so a part that adapts to both project and folder is treated
            // as a project. Identity comparison means a new query runs only for a different
            // object, unless the caller forces one.
            if (project != null && (project != currentProject || forceCurrentSelectionRefresh) )
            {
                currentProject   = project;
                currentFolder = null;
                setTableLoading();
                runResourceQuery(project);
            }
            else if (project == null && folder != null && ( folder != currentFolder || forceCurrentSelectionRefresh) )
            {
                currentProject   = null;
                currentFolder = folder;
                setTableLoading();
                runResourceQuery(folder);
            } 
            else if (repo != null)
            {
            	// A repository node has no table contents, so the table is simply cleared.
            	currentProject = null;
            	currentFolder = null;
                table.removeAll();
            }
        }
        else if (selection.size() == 0)
        {
            // An empty selection clears the current project and folder and empties the table.
            currentProject = null;
            currentFolder = null;
            table.removeAll();
            table.setSelection(0);
        }

    }

    /**
     * Cancels the previous job before scheduling. The project passed on is built with Factory from
     * the folder's repository and project name, and the job uses it only as a fallback.
     */
    private void runResourceQuery(FolderTag folder)
    {
        if (contentsJob != null)
        {
            contentsJob.cancel();
        }
        Project project = Factory.createProject(folder.getRepository(), folder.getProjectName());
        contentsJob = new PopulateTableWithFolderContentsJob(project, folder);
        contentsJob.schedule();
    }

    /**
     * Cancels the previous job before scheduling the project job.
     */
    private void runResourceQuery(Project project)
    {
        if (contentsJob != null)
        {
            contentsJob.cancel();
        }

        contentsJob = new PopulateTableWithProjectContentsJob(project);
        contentsJob.schedule();
    }

    /**
     * Replaces all rows with one disabled loading row whose data is the message string. The
     * disabled state also makes removal events skip the table until results arrive.
     */
    private void setTableLoading()
    {
        table.setRedraw(false);
        try
        {
            table.removeAll();
            table.setEnabled(false);
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(ExplorerMessages.Loading_Message);
            item.setData(ExplorerMessages.Loading_Message);
        }
        finally
        {
            table.setRedraw(true);
        }
    }

    /**
     * Populate the table with the {@link Entry}s in the {@link List}
     * 
     * @param entries
     */
    private void refreshTable(List<Entry> entries)
    {
        // Redraw is suspended while rows are rebuilt. The finally block restores redraw and
        // re-enables the table, undoing setTableLoading even if building a row throws.
        table.setRedraw(false);
        try
        {
            table.removeAll();
            for (Entry entry : entries)
            {

                // Rows are EntryTableItems so that rename and removal events can find their Entry
                // through getAdapter. Rows with an artifact id show it bound into the message next
                // to the short name.
                TableItem item = new EntryTableItem(table, SWT.NONE, entry);
                String artifactId = entry.getArtifactId();
                if( artifactId == null ) 
                    item.setText(entry.getShortName());
                else
                    item.setText(NLS.bind( com.ibm.rdm.repository.client.Messages.RecentActivityUtil_How_Recent_Title, 
                                           entry.getShortName(), artifactId ) );
                item.setData(entry);

                // Builds a file-like name only for the icon lookup. A missing name becomes "a",
                // and the MIME type's extension is appended when the name lacks it, so "spec" with
                // extension "doc" becomes "spec.doc".
                String ext = MimeTypeRegistry.findExtensionForMimeType(entry.getMimeType());
                String name = entry.getShortName();
                if (name == null)
                {
                    name = "a";
                }

                if (ext != null && !name.endsWith(ext))
                {
                    name += ('.' + ext);
                }
                ImageDescriptor imageDesc = DocumentUtil.lookupImageDescriptor(entry.getMimeType(),name);
                if( imageDesc != null ) {
                    // Icons are drawn in their read-only form when the entry's project does not
                    // grant the save-resource permission.
                    Project project = ProjectUtil.getInstance().getProject(entry);
                    boolean isWriter = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed();
                    if( ! isWriter )
                        imageDesc = Icons.getReadOnlyImageDescrptor(resourceManager, imageDesc);
                    item.setImage(getImage(imageDesc));
                }
            }
        }
        finally
        {
            table.setRedraw(true);
            table.setEnabled(true);
        }
    }
    
    /**
     * Replaces any earlier list for that folder. It is not shown until the folder's next
     * population job merges it.
     */
    public void addManualAdditionsToTable(URL folderURL, List<Entry> entries)
    {
        manualEntryAdditions.put(folderURL.toString(), entries);
    }


    /**
     * Creates the image through the shared resource manager.
     */
    private Image getImage(ImageDescriptor imageDesc)
    {
        return resourceManager.createImage(imageDesc);
    }

    /**
     * Shows a link that opens the new repository dialog. It clears the tree selection and removes
     * the site selection provider, because no tree control is shown in this state.
     */
    public void createNoRepositoryArea(Composite parent)
    {
        Link link = new Link(parent, SWT.NONE);
        link.setBackground(parent.getBackground());

        link.setText(com.ibm.rdm.ui.explorer.ExplorerMessages.RepositoryExplorer_Create_Repo_Connection);
        GridData gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
        gd.horizontalIndent = 5;
        gd.verticalIndent = 5;
        link.setLayoutData(gd);
        link.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e)
            {
                launchNewRepositoryDialog();
            }
        });

        // Clears the selection on the viewer, which has no control in this state.
        treeViewer.setSelection(new StructuredSelection());
        getSite().setSelectionProvider(null);
    }

    /**
     * Calls update on every UpdateAction in the registry so enablement matches the current
     * selection; other actions are left as they are.
     */
    @SuppressWarnings("unchecked")
    protected void updateActions(ActionRegistry registry)
    {
        Iterator iter = registry.getActions();
        while (iter.hasNext())
        {
            Action action = (Action)iter.next();
            if (action instanceof UpdateAction)
            {
                ((UpdateAction)action).update();
            }
        }
    }

    /**
     * Runs on the UI thread through listListener. It swaps between the link and the sash when the
     * repository count crosses zero, and otherwise patches the tree for the event. The final
     * relayout on the grandparent makes the new children take their space.
     */
    protected void updateControl(RepositoryListEvent event)
    {
        Control[] control = composite.getChildren();

        if (RepositoryList.getInstance().getRepositories().size() == 0)
        {

            // Children are disposed only when the sash was showing. Going from zero to zero keeps
            // the existing link, and the link is not created a second time.
            if (currentRepos > 0)
            {
                // dispose of the sash form
                for (int i = 0; i < control.length; i++)
                {
                    control[i].dispose();
                }
            }
            // Clearing the contents and the listener stops the hidden viewer from driving table
            // queries.
            treeViewer.removeSelectionChangedListener(treeSelectionListener);

            treeViewer.setContents(null);
            if (currentRepos != 0)
            {
                createNoRepositoryArea(composite);
            }
            currentRepos = 0;

        }
        else
        {
            // check current control is the message and dispose and create the
            // contents.
            if (currentRepos == 0)
            {

                // When going from zero repositories to some, the link is disposed and the full
                // tree and table area is built.
                for (int i = 0; i < control.length; i++)
                {
                    control[i].dispose();
                }

                createRepositoryArea(composite);
            }
            else
            {
                handleRepositoryListChange(event);
            } // or update the contents
            // Set to 1 rather than the real count; later code only distinguishes zero from
            // non-zero.
            currentRepos = 1;
        }
        composite.getParent().layout(true, true);
    }

    /**
     * Removed, added and changed events each update only the affected repository node. Any other
     * type refreshes the whole tree and clears the table.
     */
    private void handleRepositoryListChange(RepositoryListEvent event)
    {
        RepositoriesEditPart contents = (RepositoriesEditPart)treeViewer.getContents();
        if (RepositoryListEvent.Type.Repository_Removed.equals(event.type))
        {
            contents.removeRepository(event.repository);
            // Identity comparison with the event's repository. Only the table of a project in the
            // removed repository is cleared; a current folder is not checked here.
            if (currentProject != null && currentProject.getRepository() == event.repository) {
            	currentProject = null;
                table.removeAll();
                table.setSelection(0);
            }
        }
        else if (RepositoryListEvent.Type.Repository_Added.equals(event.type))
        {
            contents.addRepository(event.repository);
        }
        else if (RepositoryListEvent.Type.Repository_Changed.equals(event.type))
        {
            contents.refreshRepository(event.repository);
        }
        else
        // not sure what's happened - refresh everything
        {
            refreshRepositoryArea();
        }
    }

    /**
     * Walks up the parent chain recursively and returns the first ancestor that adapts to Project.
     * The part itself is not tested, and null is returned once the root is passed.
     */
    protected EditPart findProjectEditPart(EditPart part)
    {
        if (part.getParent() != null)
        {
            EditPart parentPart = part.getParent();
            Project project = parentPart.getAdapter(Project.class);
            if (project == null)
            {
                return findProjectEditPart(parentPart);
            }
            return parentPart;
        }
        return null;
    }

    /**
     * Collects one project per selected project or folder part. Folder projects are resolved by
     * name through the folder's repository, and other parts, such as repositories, add nothing.
     */
    public List<Project> getActiveProjects()
    {
        List parts = treeViewer.getSelectedEditParts();
        ArrayList<Project> projects = new ArrayList<Project>(parts.size());
        for (Object part : parts)
        {
            if (part instanceof ProjectEditPart)
            {
                ProjectEditPart projectPart = (ProjectEditPart)part;
                projects.add(projectPart.getModel());
            }
            else if (part instanceof FolderEditPart)
            {
                FolderEditPart folderPart = (FolderEditPart)part;
                FolderTag folder = folderPart.getModel();
                Project project = folder.getRepository().getProject(folder.getProjectName());
                projects.add(project);
            }
        }
        return projects;
    }

    /**
     * Refreshes the whole tree, clears the selection and empties the table.
     */
    private void refreshRepositoryArea()
    {
        treeViewer.getContents().refresh();
        treeViewer.setSelection(new StructuredSelection());
        currentProject   = null; 
        table.removeAll();
        table.setSelection(0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchPart#init(org.eclipse.ui.IViewSite)
     */
    @Override
    public void init(IViewSite site)
        throws PartInitException
    {
        // Resource events are listened to from init and removed in dispose.
        super.init(site);
        ResourceChangeNotifier.getInstance().addListener(resourceListener);

    }

    /**
     * handle returns true when a handler takes an event as the one that drives its work. consume
     * returns true for the later events of the same batch that this work already covers.
     */
    private interface BatchedEventHandler
    {
        boolean handle(ResourceEvent event);

        boolean consume(ResourceEvent event);
    }

    /**
     * Holds one handler, so each batch dispatches at most one event to a handler. The handler acts
     * on event type 7, whose events are cast to FolderEvent.
     */
    private BatchedEventHandler BATCHED_EVENT_HANDLERS[] = new BatchedEventHandler[] {

    new BatchedEventHandler() {
        // Covers every type 7 event, and type 2 or 0 events whose URL a known repository
        // recognises as a resource URL, since the forced table refresh already reloads them.
        public boolean consume(ResourceEvent event)
        {
            if (7 == event.eventType)
            {
                return true;
            }

            if ((2 == event.eventType || event.eventType == 0))
            {
                Repository repository = RepositoryList.getInstance().findRepositoryForResource(event.url);
                if (repository != null && repository.isResourceURL(event.url))
                {
                    return true;
                }
            }

            return false;
        }

        // For a type 7 event, reads the table's data on the UI thread with syncExec, so the result
        // is known before returning. A refresh is queued only when the table shows that folder, or
        // a project whose root folder has the same URL string. It returns true for any type 7
        // event, even when no refresh is queued.
        public boolean handle(ResourceEvent event)
        {
            // One-element array, so the runnable can report its result back to this thread.
            final boolean isFolderSelected[] = {
                false
            };
            if (7 == event.eventType)
            {
                final FolderTag folder = ((FolderEvent)event).getFolder();
                Display.getDefault().syncExec(new Runnable() {
                    public void run()
                    {
                        Object tableData = table.getData();
                        if( tableData instanceof FolderTag ) 
                            isFolderSelected[0] = ((FolderTag)tableData).getURL().toString().equals(folder.getURL().toString());
                        else if( tableData instanceof Project ) 
                            isFolderSelected[0] = FolderUtil.getRootProjectFolder( (Project) tableData ).getURL().toString().equals(folder.getURL().toString());
                    }
                });
                if (isFolderSelected[0])
                {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run()
                        {
                            refreshTable(true);
                        }
                    });
                }

                return true;
            }

            return false;
        }
    }
    };

    /**
     * Accepts queued batches, and processes each batch in three passes: dispatch, consume, then
     * per-event handling.
     */
    private ResourceChangeListener resourceListener = new ResourceChangeListener.ResourceChangeListenerAdapter() {

        public boolean canProcessQueuedEvents()
        {
            return true;
        }

        public void repositoryChanged(QueuedBatchResourceEvent batchedEvent)
        {
            List<ResourceEvent> events = new ArrayList<ResourceEvent>(
                batchedEvent.events);
            // Handlers that took an event move from the dispatch list to the steering list, so
            // each handles at most one event per batch. For example, with folder events for A and
            // B plus a type 2 event, A is handled, and B and the type 2 event are consumed in the
            // second pass.
            List<BatchedEventHandler> steeringHandlers = new ArrayList<BatchedEventHandler>();
            List<BatchedEventHandler> dispatchHandlers = new ArrayList<BatchedEventHandler>(
                Arrays.asList(BATCHED_EVENT_HANDLERS));

            // each handler takes at most one event of the batch
            for (Iterator<ResourceEvent> iter = events.iterator(); iter
                .hasNext();)
            {
                final ResourceEvent event = iter.next();
                for (Iterator<BatchedEventHandler> dispatchIter = dispatchHandlers
                    .iterator(); dispatchIter.hasNext();)
                {
                    BatchedEventHandler eventHandler = dispatchIter.next();
                    // The handled event and the handler are both removed, and the break ends the
                    // search for this event.
                    if (eventHandler.handle(event))
                    {
                        steeringHandlers.add(eventHandler);
                        iter.remove();
                        dispatchIter.remove();
                        break;
                    }
                }
            }

            // drop the events already covered by the active handlers
            for (Iterator<ResourceEvent> iter = events.iterator(); iter
                .hasNext();)
            {
                final ResourceEvent event = iter.next();
                for (BatchedEventHandler eventHandler : steeringHandlers)
                {
                    if (eventHandler.consume(event))
                    {
                        iter.remove();
                    }
                }
            }

            // Events that no handler took or consumed go through the single-event path.
            for (Iterator<ResourceEvent> iter = events.iterator(); iter
                .hasNext();)
            {
                repositoryChanged(iter.next());
            }

        }

        // Everything is posted to the UI thread. The second asyncExec inside defers the row work
        // one more turn of the event loop.
        public void repositoryChanged(final ResourceEvent event)
        {
            Display.getDefault().asyncExec(new Runnable() {
                public void run()
                {

                    // For a type 0 RenameEvent, the first row whose entry URL string matches gets
                    // the new name as its text and TITLE property. If a row changed, every row's
                    // data is collected, sorted and rebuilt, so the renamed entry moves to its
                    // sorted place.
                    if (event.eventType == 0
                        && event instanceof RenameEvent)
                    {
                        Display.getCurrent().asyncExec(new Runnable() {
                            public void run()
                            {

                                boolean updated = false;
                                for (int i = 0; i < table.getItemCount(); i++)
                                {
                                    if (table.getItem(i) instanceof EntryTableItem)
                                    {
                                        EntryTableItem item = (EntryTableItem)table
                                            .getItem(i);
                                        if (item != null && !item.isDisposed())
                                        {

                                            Entry entry = (Entry)item
                                                .getAdapter(Entry.class);

                                            if (entry != null
                                                && entry.getUrl().toString()
                                                    .equals(event.url.toString()))
                                            {
                                                if (event instanceof RenameEvent)
                                                {
                                                    RenameEvent e = (RenameEvent)event;
                                                    item.setText(e.getName());
                                                    entry
                                                        .setProperty(
                                                            ResourceProperties.TITLE,
                                                            e.getName(), true);
                                                }
                                                item.setData(entry);
                                                updated = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (updated)
                                {
                                    TableItem[] items = table.getItems();
                                    List<Entry> sortedEntries = new ArrayList<Entry>();
                                    for (int i = 0; i < items.length; i++)
                                    {
                                        sortedEntries.add((Entry)items[i]
                                            .getData());
                                    }
                                    Collections.sort(sortedEntries,
                                        resourceTableComparator);
                                    refreshTable(sortedEntries);
                                }
                            }
                        });
                    }
                    else if (event.eventType == 1
                        || event.eventType == 4)
                    {

                        // For type 1 or 4, the first row whose entry URL equals the event URL is
                        // removed. The table is skipped when disposed or disabled, which also
                        // covers the loading state.
                        Display.getCurrent().asyncExec(new Runnable() {
                            public void run()
                            {
                                if (table.isDisposed()
                                    || !table.isEnabled())
                                {
                                    return;
                                }

                                for (int i = 0; i < table.getItemCount(); i++)
                                {
                                    if (table.getItem(i) instanceof EntryTableItem)
                                    {
                                        EntryTableItem item = (EntryTableItem)table
                                            .getItem(i);

                                        Entry entry = (Entry)item
                                            .getAdapter(Entry.class);

                                        if (entry != null
                                            && entry.getUrl().equals(
                                                event.url))
                                        {
                                            table.remove(i);
                                            return;
                                        }
                                    }
                                }

                            }
                        });
                    }
                }
            });
        }
    };

	/**
	 * Called by the RefreshAction listener. The table is queried again only when the refreshed
	 * part is among the selected tree parts.
	 */
	public void partRefreshed(final EditPart editPart)
	{
		if (treeViewer != null && treeViewer.getSelectedEditParts().contains(editPart))
		{
			refreshTable(true);
		}
	}

    /**
     * Gives focus to the tree, unless there is no default repository or no tree control.
     */
    public void setFocus() {
		if (RepositoryList.getInstance().getDefaultRepository() == null || treeViewer == null
				|| treeViewer.getControl() == null) {
            return;
        }

        treeViewer.getControl().setFocus();
    }

    
    /**
     * Unregisters both singleton listeners added in init and the constructor, and disposes the
     * tree refresher, before the part itself is disposed.
     */
    @Override
    public void dispose()
    {
        ResourceChangeNotifier.getInstance().removeListener(resourceListener);
        RepositoryList.getInstance().removeListener(listListener);
        if (treeRefresher != null)
        {
            treeRefresher.dispose();
        }
        super.dispose();
    }

    /**
     * getItem returns null for a click below the last row, and handleTableOpen ignores null.
     */
    private void handleTableDoubleClick(MouseEvent event)
    {
        TableItem item = table.getItem(new Point(event.x, event.y));
        handleTableOpen(item);
    }

    /**
     * Opens an editor from the row's Entry, with the entry URL converted to an EMF URI.
     */
    private void handleTableOpen(TableItem item)
    {
        if (item != null)
        {
            Entry entry = (Entry)item.getData();

            EditorInputHelper.openEditor(org.eclipse.emf.common.util.URI.createURI(entry.getUrl().toString()), entry);
        }
    }

    /**
     * The delete action runs only when it is enabled. update is called first, so it acts on the
     * table's current selection.
     */
    private void handleTableDelete(TableItem item)
    {
        if (item != null)
        {
            IAction action = tableActions
                .getAction(ActionFactory.DELETE.getId());
            if (action.isEnabled())
            {
                ((UpdateAction)action).update();
                action.run();
            }

        }
    }
}
