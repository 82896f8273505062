/*
 * Shows a row with a label, the chosen project's name and a drop-down menu of the projects
 * readable in a repository. When a repository is set, the children are replaced by a loading
 * message and a LoadProjectsJob is scheduled. The job reports on its own thread through
 * LoadProjectsJobListener, and the callbacks rebuild the widgets on the UI thread with asyncExec.
 * When names arrive, projectListChanged builds either the selection area with its menu or a
 * create-new link. Choosing a menu entry sets selectedProject, updates the label and sends a
 * ProjectControlEvent to each registered ProjectControlListener, while resource events under the
 * repository's teams URL start a reload.
 */
package com.ibm.rdm.ui.repository;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.wizards.NewProjectWizard;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public class ProjectControl extends Composite implements
		ResourceChangeListener {
	/**
	 * Default neighbouring labels passed to RepositoryControl.calculateLabelWidth, so this row's
	 * label lines up with the rows beside it.
	 */
	public static final String[] PROJECT_STRING = new String[] { RDMUIMessages.ProjectControl_project };
	
	/**
	 * Background load: finds the repository user, turns each project-area path into a display name
	 * and hands the whole array to every listener; an unavailable repository, an unknown user or
	 * any exception goes to queryFailed instead.
	 */
	private static class LoadProjectsJob extends Job {
		private Repository repository;
		private List<LoadProjectsJobListener> listeners = new ArrayList<LoadProjectsJobListener>();
		
		public LoadProjectsJob() {
			super(RDMUIMessages.ProjectControl_Load_Projects);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// An unavailable repository is reported with the same invalid-user message as a
				// missing user.
				if (repository.isAvailable())
				{
					RepositoryUtil.RepositoryUser repositoryUser = RepositoryUtil
							.getInstance().getUser(repository,
									repository.getUserId());

					if (repositoryUser == null) {
						for (LoadProjectsJobListener listener : listeners)
							listener
									.queryFailed(new Exception(
											MessageFormat
													.format(
															RDMUIMessages.RepositoryDialog_invalid_user,
															repository.getUserId())));
					} else {
						List<String> projectPaths = repositoryUser.getProjectAreas();

						String[] results = new String[projectPaths.size()];
						int i = 0;
						for (String projectPath : projectPaths) {
							String name = projectPath;
							// Keeps only the last path segment and URL-decodes it as UTF-8, e.g.
							// "/areas/My%20Project" becomes "My Project"; a path with no slash is
							// decoded whole.
							int slash = name.lastIndexOf('/');
							if (slash != -1)
								name = name.substring(slash + 1);
							name = URIUtil.decode(name, "UTF-8"); //$NON-NLS-1$
							results[i++] = name;
						}
						for (LoadProjectsJobListener listener : listeners)
							listener.queryFinished(results);
					}
				} else {
					for (LoadProjectsJobListener listener : listeners)
						listener
								.queryFailed(new Exception(
										MessageFormat
												.format(
														RDMUIMessages.RepositoryDialog_invalid_user,
														repository
																.getUserId())));
				}
			} catch (Exception e) {
				for (LoadProjectsJobListener listener : listeners)
					listener.queryFailed(e);
			}
			// Always returns severity 0 (OK); callers learn the outcome only through the listener
			// callbacks.
			return new Status(0, "com.ibm.rdm.ui", null); //$NON-NLS-1$
		}

		public void setRepository(Repository repository) {
			this.repository = repository;
		}
		
		public void addListener(LoadProjectsJobListener loadProjectsJobListener) {
			this.listeners.add(loadProjectsJobListener);
		}
	}
	
	/**
	 * Both callbacks run on the job's thread, so UI work inside them must be posted to the
	 * display.
	 */
	private interface LoadProjectsJobListener {
		void queryFinished(String[] results);
		void queryFailed(Exception e);
	}

	/**
	 * Compared with == elsewhere, so only this exact instance counts as the all-projects entry; a
	 * project whose name has the same text is treated as an ordinary project.
	 */
	private static final String ALL_PROJECTS = RDMUIMessages.ProjectControl_all_projects;
	private int labelWidth = -1;

	private String labelValue = RDMUIMessages.ProjectControl_project;
	private Repository repository;
	private Label currentSelection;
	private MenuManager menuManager;
	private ToolBar toolBar;
	private ToolItem toolItem;
	private Label repositoryLabel;

	private LoadProjectsJob query;

	/**
	 * Names from the last finished load; null until a load finishes or after the repository is
	 * cleared.
	 */
	private String[] queryResults;
	private String selectedProject;
	private boolean truncateSelectionText = false;
	
	private boolean addAllProjectsItem;

	private boolean addNewProjectActionToMenu;

	private List<ProjectControlListener> listeners = new ArrayList<ProjectControlListener>();
	private String[] neighboringControlLabels;

	public ProjectControl(Composite parent, int style, Repository repo,
			Project defaultProject, boolean addAllProjectsItem,
			boolean addNewProjectActionToMenu) {
		this(parent, style, repo, defaultProject, addAllProjectsItem,
				addNewProjectActionToMenu, PROJECT_STRING);
	}

	/**
	 * Fields read while widgets are built are assigned before setRepository, because that call
	 * builds the loading message at once. The default project is assigned afterwards because
	 * setRepository clears selectedProject.
	 */
	public ProjectControl(Composite parent, int style, Repository repo,
			Project defaultProject, boolean addAllProjectsItem,
			boolean addNewProjectActionToMenu, String[] neighborControlLabels) {
		super(parent, style);
		this.neighboringControlLabels = neighborControlLabels;
		this.addAllProjectsItem = addAllProjectsItem;
		this.addNewProjectActionToMenu = addNewProjectActionToMenu;
		setRepository(repo);
		if (defaultProject != null)
			this.selectedProject = defaultProject.getName();
		// Drops the reference to any job scheduled by setRepository above; that job still runs and
		// reports to this control, and the next refresh creates a new job.
		this.query = null;
		this.queryResults = null;
		createControl();
		ResourceChangeNotifier.getInstance().addListener(this);
		// Deregistration is tied to the parent's disposal, not to this control's.
		parent.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				ResourceChangeNotifier.getInstance().removeListener(ProjectControl.this);
			}
		});
	}

	private void createControl() {
		// Three columns: label, selection text and menu toolbar (or its hidden placeholder).
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		// queryResults is still null here unless a load has already finished, so this area is
		// usually built later by projectListChanged.
		if (getProjectNames().length > 0)
		{
			createProjectSelectionArea();
		}
	}
	
	private void createViewMenu() {
		toolBar = new ToolBar(this, SWT.FLAT);
		toolItem = new ToolItem(toolBar, SWT.PUSH, 0);
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.horizontalAlignment = SWT.FILL;
		toolBar.setLayoutData(data);
		// Both a mouse-down on the toolbar and a selection of its item open the menu.
		toolBar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showViewMenu();
			}
		});
		
		toolItem.setImage(WorkbenchImages.getImage("IMG_LCL_VIEW_MENU")); //$NON-NLS-1$
		toolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showViewMenu();
			}
		});
		
		menuManager = new MenuManager();
		fillViewMenu(menuManager);
	}
	
	/**
	 * Adds an action for each visible name, then restores the previous selection if it is still in
	 * the menu. Otherwise the selection is cleared and, with the all-projects option, the first
	 * entry is chosen: results {"A","B"} give [all, A, B] and select the all-projects entry, while
	 * the single result {"A"} gives [A] and selects "A".
	 */
	private void fillViewMenu(MenuManager menuManager) {
		menuManager.removeAll();

		String[] projects = getProjectNames();
		// Names of the projects that were added to the menu
		Set<String> projectNames = new HashSet<String>();
		for (int i = 0; i < projects.length; i++) {
			if (isProjectVisible(projects[i])) {
				Action action = new Action(projects[i]) {
					public void run() {
						// The action's text is the project name, so the menu entry selects itself.
						projectSelected(getText());
					}
				};
				menuManager.add(action);
				projectNames.add(projects[i]);
			}
		}

		// Restoring the selection calls projectSelected, so listeners are notified again on every
		// rebuild.
		if (selectedProject != null
				&& projectNames.contains(selectedProject)) {
			projectSelected(selectedProject);
		} else {
			this.selectedProject = null;
			// projects is never empty here, because this method runs only from the selection area,
			// which is built only when names exist.
			if (addAllProjectsItem)
				projectSelected(projects[0]);
		}
		if (addNewProjectActionToMenu) {
			menuManager.add(new Separator());
			Action newProjectAction = new Action(
					RDMUIMessages.ProjectControl_new_project) {
				public void run() {
					launchNewProjectDialog();
				}
			};
			menuManager.add(newProjectAction);
		}
	}
	
	private void showViewMenu() {
		Menu menu = menuManager.createContextMenu(getShell());
		Rectangle bounds = toolItem.getBounds();
		// Places the menu under the tool item's bottom-left corner, converted from toolbar to
		// display coordinates.
		Point topLeft = new Point(bounds.x, bounds.y + bounds.height);
		topLeft = toolBar.toDisplay(topLeft);
		menu.setLocation(topLeft.x, topLeft.y);
		menu.setVisible(true);
	}
	
	
	/**
	 * Shown when there are no project names; the link spans all three columns. Nulling the label
	 * fields makes updateLabelValue and updateTruncatedSelectionText do nothing.
	 */
	private void createNewProjectArea() {
		currentSelection = null;
		repositoryLabel = null;
		Link link = new Link(this, SWT.NONE);
		link.setText(new StringBuilder("<a>").append(RDMUIMessages.ProjectControl_create_new).append("</a>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.horizontalSpan = 3;
		link.setLayoutData(gd);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				launchNewProjectDialog();
			}
		});
	}
	
	/**
	 * Displays a status text (loading or failure) with the same label and width as the selection
	 * area.
	 */
	private void createMessageArea(String message) {
		currentSelection = null;
		repositoryLabel = new Label(this, SWT.NONE);
		repositoryLabel.setText(labelValue);
		GridData gd = new GridData(SWT.BEGINNING);
		labelWidth = RepositoryControl.calculateLabelWidth(getShell(), neighboringControlLabels);
		gd.widthHint = labelWidth;
		repositoryLabel.setLayoutData(gd);

		currentSelection = new Label(this, SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		currentSelection.setLayoutData(gd);
		currentSelection.setText(message);
		// An invisible toolbar fills the third column so the row has the same three cells as the
		// selection area.
		ToolBar toolBar = new ToolBar(this, SWT.FLAT);
		new ToolItem(toolBar, SWT.PUSH, 0);
		toolBar.setVisible(false);
	}
	
	
	
	private void createProjectSelectionArea() {
		repositoryLabel = new Label(this, SWT.NONE);
		repositoryLabel.setText(labelValue);
		GridData gd = new GridData(SWT.BEGINNING);
		labelWidth = RepositoryControl.calculateLabelWidth(getShell(), neighboringControlLabels);
		gd.widthHint = labelWidth;
		repositoryLabel.setLayoutData(gd);

		currentSelection = new Label(this, SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		currentSelection.setLayoutData(gd);
		createViewMenu();
		updateTruncatedSelectionText();
	}

	private void setCurrentSelectionText(String text) {
		String textCopy = new String(text);
		int length = textCopy.length();
		// Names longer than 15 characters keep the first 12 and the last 3 around "...", e.g.
		// "RequirementsProject" (19) becomes "Requirements...ect" (18).
		if (truncateSelectionText && length > 15)
			textCopy = new StringBuilder(
					textCopy.substring(0, 12)).append( "..." ).append( //$NON-NLS-1$
					textCopy.substring(length - 3)).toString();
		currentSelection.setText(textCopy);
	}

	private String[] getProjectNames() {
		String[] projectNames = new String[0];
		if (queryResults != null)
		{
			int index = 0;
			// The all-projects entry is put first only when there are zero or at least two
			// results; a single project is listed alone. An empty array means nothing has loaded.
			if (addAllProjectsItem && queryResults.length != 1)
			{
				projectNames = new String[queryResults.length + 1];
				projectNames[0] = ALL_PROJECTS;
				index = 1;
			}
			else
			{
				projectNames = new String[queryResults.length];
				index = 0;
			}
			for (int i = 0; i < queryResults.length; i++) {
				projectNames[index + i] = queryResults[i];
			}
			return projectNames;
		}
		return projectNames;
	}

	private void launchNewProjectDialog() {
		IWizardRegistry wizardRegistry = RDMUIPlugin.getDefault().getWorkbench().getNewWizardRegistry();
		IWizardDescriptor descriptor = wizardRegistry.findWizard(NewProjectWizard.ID);
		
		NewProjectWizard wizard = null;
		try {
			wizard = (NewProjectWizard) descriptor.createWizard();
		} catch (CoreException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
		}
		if (wizard != null) {
			wizard.init(RDMUIPlugin.getDefault().getWorkbench(), null);
			
			WizardDialog wizardDialog = new WizardDialog(getShell(), wizard);
			int status = wizardDialog.open();

			// Any result other than cancel reloads the list, so a new project shows up in the
			// menu.
			if (WizardDialog.CANCEL != status)
				refreshProjects();
		}
	}

	/**
	 * The parent is laid out again because the new text can change the label's size.
	 */
	private void projectSelected(String project) {
		this.selectedProject = project;
		setCurrentSelectionText(project);
		getParent().layout(true, true);
		notifyListeners();
	}

	/**
	 * Replaces all children with the area that fits the current names; the grandparent is laid out
	 * because this row's height can change.
	 */
	public void projectListChanged() {

		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++)
			children[i].dispose();
		if (getProjectNames().length > 0)
			createProjectSelectionArea();
		else 
			createNewProjectArea();
		getParent().getParent().layout(true, true);
	}

	public void setLabelValue(String value) {
		labelValue = value;
		updateLabelValue();
	}
	
	public String getLabelValue() {
		return labelValue;
	}

	/**
	 * Only stores the value; each area built later recomputes labelWidth from the neighbouring
	 * labels.
	 */
	public void setLabelWidth( int labelWidth )
	{
		this.labelWidth = labelWidth ;
	}

	public void truncateSelectionText(boolean truncateSelectionText) {
		this.truncateSelectionText = truncateSelectionText;
		updateTruncatedSelectionText();
	}
	
	private void updateLabelValue()
	{
		if (repositoryLabel != null)
			repositoryLabel.setText(labelValue);
	}
	
	private void updateTruncatedSelectionText() {
		if (!truncateSelectionText || currentSelection == null) return;
		
		// Skipped when RepositoryList has no repositories.
		if (RepositoryList.getInstance().getRepositories().size() <= 0) return;
		
		GridData gd = (GridData)currentSelection.getLayoutData();
		// Width is ten times the system font height plus 2, e.g. a font height of 9 gives 92.
		gd.widthHint = Display.getCurrent().getSystemFont().getFontData()[0].getHeight()*10+2;
		setCurrentSelectionText(currentSelection.getText());
	}

	/**
     * Sets the Repository for this object to load projects from and refreshes
     * the projects list through refreshProjects().
     *
     * @param repo the repository to be set
     */
	public void setRepository(Repository repo) {
		this.repository = repo;
		// A new repository drops the old selection before the reload.
		this.selectedProject = null;
		refreshProjects();
	}

	protected void refreshProjects() {
		if (repository != null)
		{
			// One job is reused for later refreshes and given the current repository each time.
			if (query == null)
				query = createQuery();
			query.setRepository(repository);
			Control[] children = getChildren();
			for (int i = 0; i < children.length; i++)
				children[i].dispose();
			createMessageArea(RDMUIMessages.ProjectControl_loading);
			getParent().getParent().layout(true, true);
			// Runs after a 200 ms delay; the loading message is already shown.
			query.schedule(200);
		}
		else {
			queryResults = null;
			projectListChanged();
		}
	}
	
	protected LoadProjectsJob createQuery() {
		LoadProjectsJob query = new LoadProjectsJob();
		query.addListener(new LoadProjectsJobListener() {

			public void queryFailed(final Exception e) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// The control can be disposed between the job's report and this runnable.
						if (isDisposed())
							return;
						Control[] children = getChildren();
						for (int i = 0; i < children.length; i++)
							children[i].dispose();
						createMessageArea(RDMUIMessages.ProjectControl_connection_failed);
						getParent().getParent().layout(true, true);
						// The error dialog appears only when the repository goes from available to
						// unavailable. Marking it unavailable makes the next load fail quietly
						// through the unavailable branch, so the dialog is not repeated.
						if (ProjectControl.this.repository.isAvailable()) {
							ProjectControl.this.repository.setAvailable(false);
							String serverReason = null;

							if (null != e && null != e.getMessage())
								serverReason = NLS.bind(
										Messages.Repo_open_error_message_reason, new String[] {
												ProjectControl.this.repository.getName(),
												ProjectControl.this.repository.getUrl()
														.toString(),
												e.getMessage() });
							else
								serverReason = NLS.bind(Messages.Repo_open_error_message,
										new String[] {
												ProjectControl.this.repository.getName(),
												ProjectControl.this.repository.getUrl()
														.toString() });
							MessageDialog.openError(Display.getDefault().getActiveShell(),
									Messages.Repo_open_error_title, serverReason);
						}
					}

				});
			}

			// Runs on the job thread: queryResults is assigned here, but the widgets are rebuilt
			// only through asyncExec, with disposal checked again inside the runnable.
			public void queryFinished(String[] results) {
				if (! isDisposed()) {
					queryResults = results;
					String[] projects = getProjectNames();
					for (int i = 0; i < projects.length; i++)
						isProjectVisible(projects[i]);
	
					if (! isDisposed()) 
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								if (!isDisposed())
									projectListChanged();
							}
						});
				}
			}			
		});
		return query;
	}

	public String getSelectedProject() {
		// Returns null for the all-projects entry, so callers get either a real project name or
		// null.
		return (ALL_PROJECTS == selectedProject) ? null : selectedProject;
	}

	/**
	 * Notifies the registered listeners of the currently selected project.
	 */
	private void notifyListeners() {
		// The all-projects entry produces an event with no name; any other selection carries its
		// name.
		ProjectControlEvent pcEvent = (ALL_PROJECTS == selectedProject) ?
									  ProjectControlEvent.createForAllProjects() :
									  ProjectControlEvent.create(selectedProject);
		Iterator<ProjectControlListener> li = listeners.iterator();
		while (li.hasNext()) {
			ProjectControlListener listener = li.next();
			listener.projectChanged(pcEvent);
		}
	}

	public void addProjectControlListener(ProjectControlListener listener) {
		listeners.add(listener);
	}

	public void removeProjectControlListener(ProjectControlListener listener) {
		// remove drops one occurrence, so a listener added twice stays registered once.
		if (listeners.contains(listener))
			listeners.remove(listener);
	}
	
	/**
	 * A project is hidden only when a Project object can be built and the user has no role in it;
	 * if Factory returns null, the name is shown.
	 */
	private boolean isProjectVisible(String projectName) {
		// The all-projects entry is always visible
		if (ALL_PROJECTS == projectName) {
			return true;
		}
		Project project = Factory.createProject(repository, projectName);
		if (project != null) {
			Repository.Role userRole = project.getRole(repository.getUserId());
			if (userRole == null) {
				return false;
			}
		}
		return true;
	}

	public boolean canProcessQueuedEvents() {
		return false;
	}

	public void repositoryChanged(ResourceEvent event) {
		// Matches when the event URL begins with the repository's teams URL, ignoring letter case;
		// other events, or a null repository, are ignored.
		if (repository != null && event.url.toString().toLowerCase().startsWith(repository.getTeamsUrl().toString().toLowerCase()))
			refreshProjects();
	}

	public void repositoryChanged(QueuedBatchResourceEvent event) {
		// NOT CALLED SINCE BATCH EVENTS AREN'T QUEUED
	}

}
