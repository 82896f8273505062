/*
 * Shows one repository as a tree node and loads its projects as child nodes in the background.
 * refreshChildren cancels any running query, snapshots and clears the current projects, and shows
 * a single loading child. It then schedules a QueryForProjectsJob, which fills queryResults and
 * repoUser under a lock on this part. It finishes on the UI thread through superRefreshChildren,
 * which rebuilds the children from those results, expands the node and selects a pending child.
 * modelChanged compares the stored connection settings with the model's to choose between a
 * visual-only refresh and a full re-query.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.TreeItemAutoexposeHelper;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryErrorRegistry;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.tools.DragTreeItemsTracker;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

public class RepositoryEditPart 
	extends AbstractTreeEditPart 
{
	/**
	 * The current project query; each refreshChildren cancels and replaces it while holding the
	 * lock on this part.
	 */
	Job queryJob;
	Job rootProjectRoleJob;
	Object loadingProjectModelObject = new Object();
	protected List<Project> projects = new ArrayList<Project>();
	/**
	 * Null while a query is pending, which getModelChildren turns into one loading child; set by
	 * the job only if it was not cancelled.
	 */
	private List<Project> queryResults;
	/**
	 * Set together with queryResults; projects are copied from queryResults only when this is
	 * non-null.
	 */
	private RepositoryUtil.RepositoryUser repoUser;
	/**
	 * Model of the child to select once the children are rebuilt; superRefreshChildren reads it
	 * and removeChildAndExpand clears it.
	 */
	private Object selectModelAfterExpand;
	/**
	 * Projects shown before the last query started, used to close editors of projects that are no
	 * longer listed.
	 */
	private List<Project> previousProjects;
	/**
	 * Connection settings as of the last full refresh, which modelChanged compares with the
	 * model's current values.
	 */
	private String currentUser;
	private String currentPassword;
	private String currentUrl;
	/**
	 * Availability seen at the last full refresh or successful query, also compared in
	 * modelChanged.
	 */
	private boolean repoAvailable;
	private boolean isAuthorized;
	
	/**
	 * Orders projects by name with the default locale's Collator, so the order follows locale
	 * rules rather than raw character codes.
	 */
	private static Comparator<Project> projectNameComparator = new Comparator<Project>() {

		public int compare(Project o1, Project o2) {
			return Collator.getInstance().compare(o1.getName(), o2.getName());
		}
	};
	
	/**
	 * Records the starting connection settings so the first modelChanged call has values to
	 * compare against.
	 */
	public RepositoryEditPart(Repository repo) {
		setModel(repo);
		currentUrl = repo.getJFSRepository().getUrlString();
		currentUser = repo.getUserId();
		currentPassword = repo.getPassword();
	}

	/**
	 * Appends the failed-to-connect message in parentheses to the name when the repository is
	 * unavailable, for example "Name (message)".
	 */
	protected String getText() {
		StringBuffer sb = new StringBuffer();
		Repository model = getModel();
		sb.append(model.getName());
		if(!model.isAvailable()){
			sb.append(" ("); //$NON-NLS-1$
			sb.append(ExplorerMessages.FailedToConnect); 
			sb.append(")"); //$NON-NLS-1$
		}
		return sb.toString();
	}
	
	/**
	 * Swaps in the error variant of the repository icon when the repository is unavailable; both
	 * images come from the viewer's resource manager.
	 */
	protected Image getImage() {
		Object o = Icons.REPOSITORY_ICON;;
		if (!getModel().isAvailable()){
			o = Icons.getErrorImageDescrptor(getViewer().getResourceManager(), (ImageDescriptor)o);
		}
		return getViewer().getResourceManager().createImage((ImageDescriptor)o);
	}
	
	/**
	 * Any model that is not a Project, such as the placeholder from getModelChildren, becomes a
	 * loading item.
	 */
	protected EditPart createChild(Object model) {
		if (model instanceof Project) {
			Project project = (Project) model;
			return new ProjectEditPart(project);
		}
		return new ProjectEditPart.LoadingProjectEditPart();
	}
	
	/**
	 * Gives the repository, a tree auto-expose helper and the repository URL to callers that ask
	 * by type.
	 */
	public Object getAdapter(Class key) {
		if (key == Repository.class) {
			return getModel();
		}
		if (key == AutoexposeHelper.class) {
			return new TreeItemAutoexposeHelper(this);
		}
		if (key == URL.class) {
			return getModel().getUrl();
		}
		return super.getAdapter(key);
	}
	
	/**
	 * Yields no children for an unavailable repository, one placeholder while the query runs, and
	 * otherwise the sorted project list.
	 */
	protected List getModelChildren() {
		if (!getModel().isAvailable()) {
			return Collections.EMPTY_LIST;
		}
		if (queryResults == null) {
			ArrayList<Object> loadingList = new ArrayList<Object>();
			loadingList.add(new Object());
			return loadingList; 			
		}		
		// Projects are filled from the query only when the list is empty, so projects added by
		// addProjectAndSelect are kept as they are.
		if (projects.isEmpty()) {
			if (repoUser != null) {
				for (Project project : queryResults) {
					projects.add(project);
				}
			}
			Collections.sort(projects, projectNameComparator);
		}	
		// Runs only once queryResults is set, by which point refreshChildren has already assigned
		// previousProjects.
		closeEditorsForRemovedProjects();
		return projects;
	}
	
	/**
	 * For each project from the previous listing that is now missing, checks every open editor and
	 * closes those on that project.
	 */
	private void closeEditorsForRemovedProjects() {
		for (Project oldProject : previousProjects) {
			if (!projects.contains(oldProject)) {
				List<IEditorReference> references = EditorUtil.getEditorReferences();
				for (int i = 0; i < references.size(); i++) {
					IEditorReference reference = references.get(i);
					closeEditorsForRemovedProject(oldProject, reference);
				}
			}
		}
	}

	/**
	 * Maps the editor's input URI to a project; a malformed URL leaves the project null, so that
	 * editor stays open.
	 */
	private void closeEditorsForRemovedProject(Project project, IEditorReference reference) {
		URI uri = EditorUtil.getEditorInputURI(reference);
		Project editorProject = null;
		if (uri != null) {
			try {
				editorProject = ProjectUtil.getInstance().getProject(new URL(uri.toString()));
			} catch (MalformedURLException e) {
			}
		}
		if (uri != null && project.equals(editorProject)) {
			EditorUtil.closeEditor(reference);
		}
	}
	
	/**
	 * Builds a query whose base URL is the repository's teams URL and whose results are sorted by
	 * title.
	 */
	protected Query createQuery() {
		Query query = new Query() {
			protected URL getQueryBaseUrl() {
				return RepositoryEditPart.this.getModel().getTeamsUrl();
			}
		};
		query.setRepository(getModel());
		query.setSortBy(new QueryProperty[] {  ResourceProperties.TITLE });
		return query;
	}
		
	/**
	 * Stores the child to select, then refreshes; the selection happens later in
	 * superRefreshChildren, after the query finishes.
	 */
	public void refreshAndExpand(Object selectedChild) {
	    this.selectModelAfterExpand = selectedChild;
	    super.refresh();
	}
	
	/**
	 * Calls the inherited refreshChildren directly, so the new project is shown in sorted order
	 * without starting a new query.
	 */
	public void addProjectAndSelect(Project child) {
		projects.add(child);
		Collections.sort(projects, projectNameComparator);
	    super.refreshChildren();
	}
	
	/**
	 * Clears any pending selection, removes the first child part whose model equals the given
	 * child, drops it from projects and keeps the node expanded.
	 */
	public void removeChildAndExpand(Object child) {
	    selectModelAfterExpand = null;
	    if (children != null && child != null) {
            Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                EditPart part = (EditPart) iterator.next();
                if (((ProjectEditPart) part).getModel().equals(child)) {
                    try{
                        removeChild((ProjectEditPart) part);
                    } catch(NullPointerException e) {
                        // ignored, the project is still removed from the list below
                    }
                    break;
                }
            }
        }
	    projects.remove(child);
	    ((TreeItem)getWidget()).setExpanded(true);
	}
	
	/**
	 * Runs on the UI thread after the query; does nothing if the part is no longer active,
	 * otherwise rebuilds the children from the results, expands and selects.
	 */
	protected void superRefreshChildren() {
		if(isActive()){
		    super.refreshChildren();
		    ((TreeItem)getWidget()).setExpanded(true);
	        if (selectModelAfterExpand != null) {
	            EditPart childPart = (EditPart) getViewer().getEditPartRegistry().get(selectModelAfterExpand);
	            if (childPart != null) {
	                getViewer().select(childPart);
	            }
	        }
	    }
	}
		
	// Restarts the project query in the background; until it finishes a loading child is shown.
	protected void refreshChildren() {
		// Holding the lock while the fields are reset keeps a finishing job from writing results
		// between the cancel and the reset.
		synchronized (this) {
		if (queryJob != null) {
			queryJob.cancel();
		}
		if(rootProjectRoleJob != null) {
			rootProjectRoleJob.cancel();
		}
		queryJob = new QueryForProjectsJob();
		queryResults = null;
		repoUser = null;
		}
		// The snapshot must be taken before clearing, so closeEditorsForRemovedProjects can see
		// which projects disappeared.
		previousProjects = new ArrayList<Project>(projects);
		projects.clear();
		// Starts the job after a 100 ms delay; the inherited refresh below then shows the loading
		// child at once, because queryResults is null.
		queryJob.schedule(100);
		super.refreshChildren();
	}

	@Override
	public void refresh() {
		super.refresh();
	}	

	class QueryForProjectsJob extends Job {
		public QueryForProjectsJob() {
			super("Query for projects job"); //$NON-NLS-1$
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			Repository repo = RepositoryEditPart.this.getModel();
			if (repo != null) {
				// Locking on the repository makes queries for the same repository run one at a
				// time.
				synchronized (repo) {
					if (repo.isAvailable()) {
						final Exception[] exception = new Exception[1];
						long startTime = System.currentTimeMillis();

						try {
							// A HEAD request on the service document checks that the server is
							// reachable before the user and project lookups.
							CachingRRCRestClient.INSTANCE.performHead(repo.getJFSRepository(),
								repo.getJFSRepository().getServiceDocumentUrl().toString());
							isAuthorized = RepositoryUtil.isUserAuthorized(repo);
							RepositoryUtil.RepositoryUser user = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
							// An unauthorized user goes to the same failure path as a connection
							// error.
							if (!isAuthorized) {
								throw new Exception(MessageFormat.format(RDMUIMessages.RepositoryDialog_invalid_user, repo.getUserId()));
							}
							List<String> projectPaths = Collections.emptyList();
							if(user!=null){
								projectPaths = user.getProjectAreas(); 
							}
							List<Project> results = new ArrayList<Project>();
							for (String projectPath : projectPaths) {
								// Keeps only the text after the last slash, so "a/b/Proj" becomes
								// "Proj"; a path without a slash is used whole.
								int slashIndex = projectPath.lastIndexOf('/');
								if (slashIndex != -1) {
									projectPath = projectPath.substring(slashIndex + 1);
								}
								Project project = repo.getProject(projectPath);
								if (project != null) {
									results.add(project);
								}
							}
							// Results are published only if this job was not cancelled in the
							// meantime, so a newer query's state is never overwritten.
							synchronized (RepositoryEditPart.this) {
								if (!monitor.isCanceled()) {
									repoUser = user;
									queryResults = results;
								}
							}
																		
						}
						catch (Exception e) {
							exception[0] = e;
						}

						// Any failure marks the repository unavailable, so the node shows the
						// error text and icon and no children.
						if (exception[0] != null) {
							if (repo.isAvailable()) {
								repo.setAvailable(false);
							}
							RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), exception[0]);
						}

						// If another error for this repository was registered after the job
						// started, the UI update and dialog are skipped.
						RepositoryErrorRegistry.RepositoryError errorSince = RepositoryErrorRegistry.INSTANCE.getErrorSince(repo, startTime);
						if(errorSince == null) {
							// Tree and dialog work must happen on the display thread, so the
							// rebuild is posted there.
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									RepositoryEditPart.this.superRefreshChildren();
									if(exception[0] != null) {
										new RepositoryConnectionFailedDialog(
												PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
												repo,
												exception[0],
												new RepositoryConnectionFailedDialog.TryAgainHandler() {
													public void tryAgain() {
														// Marks the repository available again and
														// refreshes, which restarts the query.
														repo.setAvailable(true, false);
														RepositoryEditPart.this.refresh();
													}
												}
										).open();
									}
								}
							});
						}					
						// Records success for the comparison in modelChanged; after a failure the
						// field keeps its previous value.
						if (repo.isAvailable()) {
							repoAvailable = true;
						}

					}					
				}
			}
			return Status.OK_STATUS;			
		}
	}

	// Loads the users of the repository's root project so that they are cached for later use.
	class PrimeUserRolesInRootProjectCache extends Job {

		public PrimeUserRolesInRootProjectCache() {
			super( "RepositoryEditPart$LoadUserRoles" );
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Refreshes the label on the UI thread and waits for it before the network calls.
			Display.getDefault().syncExec(
				new Runnable() {
					public void run() {
						RepositoryEditPart.this.refreshVisuals();
					}					
				}
			);
			Repository model = RepositoryEditPart.this.getModel();
			try {
				CachingRRCRestClient.INSTANCE.performHead(model.getJFSRepository(), 
					model.getJFSRepository().getServiceDocumentUrl().toString());
		    	      	
				// Looks up the root project by the repository URL and asks for its users; any
				// failure is ignored.
				Project rootProject = model.getProject(model.getUrl().toString());
				rootProject.getUsers();
			} catch (Exception e) {
				// Ok if this fails but not retry here			
			}
			// only refresh if the repository is still in the list
			if (RepositoryList.getInstance().getRepositories().contains(RepositoryEditPart.this.getModel())) {
				Display.getDefault().syncExec(
					new Runnable() {
						public void run() {
							RepositoryEditPart.this.refreshVisuals();
						}
					}
				);
			}			
			return new Status(Status.OK, RDMUIExplorerPlugin.getPluginId(), null);
		}
	}

	/**
	 * Opens the user dashboard editor on the repository URL.
	 */
	private void performOpen() {
		Repository repo = getModel();
		URI uri  = URI.createURI(repo.getUrl().toString());
		EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard"); //$NON-NLS-1$
	}
	
	public void performRequest(Request req) {
		if (req.getType() == "open") { //$NON-NLS-1$
			performOpen();
		}
		super.performRequest(req);
	}

	public DragTracker getDragTracker(Request req) {
		return new DragTreeItemsTracker(this);
	}
	
	public Repository getModel(){
		return (Repository)super.getModel();
	}

	/**
	 * An unchanged user, password, URL and availability only update the label and icon; any
	 * difference stores the new values and re-runs the query.
	 */
	public void modelChanged() {
		Repository repo = getModel();
		// super.refresh() re-runs the project query; only do that when the connection
		// settings or the availability have changed.
		if (currentUser.equals(repo.getUserId()) && 
				currentPassword != null &&
				currentPassword.equals(repo.getPassword()) && 
				currentUrl.equals(repo.getJFSRepository().getUrlString()) &&
				repoAvailable == repo.isAvailable()) {
			super.refreshVisuals();
		} else {
			// A null stored password never matches, so this branch is always taken while it is
			// null.
			currentUrl = repo.getJFSRepository().getUrlString();
			currentUser = repo.getUserId();
			currentPassword = repo.getPassword();
			repoAvailable = repo.isAvailable();
			super.refresh();
		}
	}
}
