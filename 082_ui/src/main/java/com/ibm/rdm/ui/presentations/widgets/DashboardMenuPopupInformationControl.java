/*
 * Builds a popup menu that drops down from a dashboard button: a search row, a home page entry per
 * repository, the user's project folders, and a toggle for the project navigator view.
 * createDialogArea stacks these sections top to bottom in one two-column grid. It then starts
 * background jobs that fetch each repository's user and project areas. Their results return to the
 * UI thread through Display.asyncExec, which adds menu item figures and calls resize to grow the
 * shell. Every clickable item closes the popup through close(), which resets the button and
 * removes any registered query listeners.
 */
package com.ibm.rdm.ui.presentations.widgets;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.SearchView;
import com.ibm.rdm.ui.dialogs.ProjectSelectionDialog;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.presentations.figures.DashboardButton;
import com.ibm.rdm.ui.utils.SearchUtil;
import com.ibm.rdm.ui.widget.CustomText;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

/**
 * A PopupDialog whose body is made of SWT controls and Draw2D figures on FigureCanvases; the
 * draw2d menu items call back into the enclosing instance (close, performAdvancedSearch) because
 * they are inner classes.
 */
public class DashboardMenuPopupInformationControl extends PopupDialog{

	//Colors used within the dialog
	protected static final Color COLOR_POPUP_BG = new Color(null, 224,233,246);
	protected static final Color COLOR_CONTROL_BG = ColorConstants.white;
	protected static final Color COLOR_POPUP_FG = new Color(null, 60,114,200);
	protected static Color COLOR_INFO_FG = new Color(null, 150, 152, 156);

	/**
	 * Pixel width of the image column: MenuItemLayout gives each item's first child exactly this
	 * width and shifts the label right by it, and RightMenuItemLayout places the image slot this
	 * wide just left of the label.
	 */
	private static final int menuItemIndent = 20;

	//Controls that may be referenced from other places in the class
	protected CustomText searchText;
	protected Button searchButton;
	protected Label foldersMenuMessage;
	protected Label userDashboardMessage;
	protected Menu menu;
	protected DashboardButton dashboardButton;
	private Composite dialogControl;
	private Figure foldersMenuContents;
	/**
	 * Sorted, lower-cased names of repositories whose home page entry has been added; each new
	 * entry's insertion index is its position in this set, so entries stay in name order whatever
	 * order the per-repository jobs finish in.
	 */
	private Set<String> userDashboardRepoNames = new TreeSet<String>();
	private MenuFigure userDashboardContents;
	/**
	 * Replaced with a fresh list on each open(); close() removes queryFolderListener from every
	 * query in it.
	 */
	private List<Query> queries = new ArrayList<Query>();
	private QueryListener queryFolderListener;
	private Figure foldersMenuMessageFigure;
	private Figure userDashboardMessageFigure;
	/**
	 * Static, so the images it creates are shared by all popup instances rather than tied to one
	 * dialog's lifetime.
	 */
	private static ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	private static Image REPOSITORY_CONNECTION_ERROR_IMAGE = Icons.getErrorImageDescrptor(resourceManager, Icons.REPOSITORY_ICON).createImage();

	/**
	 * Root constructor. Construct an instance within the provided shell.
	 * @param parent The parent shell to contain this instance
	 */
	public DashboardMenuPopupInformationControl(Shell parent, DashboardButton button) {
		// Arguments are: no extra shell style, take focus on open, persist size, persist location,
		// no dialog menu, no persist actions, and empty title and info text.
		super(parent, SWT.NONE, true, true, true, false, false, "",""); //$NON-NLS-1$
		this.dashboardButton = button;
		// Clearing title and info text before the shell is created keeps PopupDialog from building
		// its title and info rows.
		this.setTitleText(null);
		this.setInfoText(null);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		// Closes the popup as soon as its shell loses activation, for example when the user clicks
		// elsewhere in the workbench.
		shell.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event) {
				// The widget check limits this to deactivation of the popup shell itself, and the
				// disposal checks skip events that arrive while the shell is being torn down.
				if (getShell()!=null
						&& !getShell().isDisposed()
						&& event.widget == getShell()) {
					close();
				}
			}
		});
	}

	/**
	 * Create the body/contents - literally...
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// Sections are added to this composite in call order, and each one except the search row
		// spans both grid columns, so the order of the calls below is the vertical order of the
		// menu.
		dialogControl = (Composite) super.createDialogArea(parent);

		// the search area
		createSearchSection();

		addSeparator();

		// the home page area
		createHomepageSection();
		
		addSeparator();
		
		// the folder area
		createFoldersSection();

		// separator
		addSeparator();

		// the misc menu area
		createMiscSection();

		// resize the control as initialized with default size
		resize();
		// The jobs start only after the sections exist, because their UI callbacks add figures to
		// foldersMenuContents and userDashboardContents and call resize on dialogControl.
		queryProjectFolders();
		loadUserDashboardFigure();
		return dialogControl;
	}

	private void createSearchSection() {
		// the layout
		GridLayout layout = new GridLayout(2, /* equal size */false);
		layout.horizontalSpacing = 4;
		dialogControl.setLayout(layout);

		// search text field
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		searchText = new CustomText(dialogControl, SWT.BORDER | SWT.SINGLE, RDMUIMessages.DashboardMenuPopupInformationControl_2);
		searchText.setLayoutData(gridData);
		searchText.setBackground(ColorConstants.white);
		searchText.setForeground(ColorConstants.gray);
		// Keeps the search button's enabled state in step with the text on every edit.
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleTextChange();
			}
		});
		searchText.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Return runs the search only when the button is enabled, i.e. when there is text,
				// so an empty field neither searches nor closes the popup.
				if (e.detail == SWT.TRAVERSE_RETURN && searchButton.isEnabled()) {
					e.doit = true;
					performSearch();
					close();
				}
			}
		});

		searchButton = new Button(dialogControl, SWT.PUSH);
		searchButton.setText(RDMUIMessages.DashboardMenuPopupInformationControl_8);
		gridData = new GridData(GridData.END, SWT.CENTER, false, false);
		searchButton.setLayoutData(gridData);


		searchButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				performSearch();
				close();
			}
		});

		// Starts disabled because the field is empty until the first modify event.
		searchButton.setEnabled(false);

		// advance search menu item
		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
		// Indents the advanced search link under the text field; it spans both columns.
		gridData.horizontalIndent = 18;
		gridData.horizontalSpan = 2;
		FigureCanvas canvas = new FigureCanvas(dialogControl);
		canvas.setLayoutData(gridData);
		FillLayout fillLayout = new FillLayout();
		canvas.setLayout(fillLayout);

		MenuFigure menu = new MenuFigure();
		canvas.setContents(menu);

		// Passes no image; AdvanceSearchMenuItem swaps in RightMenuItemLayout, which right-aligns
		// the label within this canvas.
		AdvanceSearchMenuItem advanceSearchMenuItem = new AdvanceSearchMenuItem(RDMUIMessages.DashboardMenuPopupInformationControl_9, null);
		advanceSearchMenuItem.setFocusTraversable(true);
		advanceSearchMenuItem.setRequestFocusEnabled(true);
		menu.add(advanceSearchMenuItem);
	}

	/**
	 * Adds a 2-pixel-high canvas spanning both columns and paints a 1-pixel gray line across its
	 * full current width at y = 1 on every repaint, so the line follows the popup width after
	 * resizes.
	 */
	private void addSeparator() {
		Canvas canvas = new Canvas(dialogControl, SWT.NONE);
		canvas.setLayoutDeferred(true);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 2;
		gridData.heightHint = 2;
		canvas.setLayoutData(gridData);
		canvas.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				Canvas canvas = (Canvas) e.widget;
				Point size = canvas.getSize();
				e.gc.setLineWidth(1);
				e.gc.setForeground(ColorConstants.gray);
				e.gc.drawLine(0, 1, size.x, 1);
			}
		});

	}

	/**
	 * The folder list starts with a gray placeholder row; showProjectFolders either rewrites its
	 * text or removes it when folders arrive.
	 */
	private void createFoldersSection() {
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 2;
		FigureCanvas canvas = new FigureCanvas(dialogControl);
		// Scroll bars are turned off so the canvas never scrolls; resize instead grows the shell
		// to the figure's preferred size.
		canvas.setVerticalScrollBarVisibility(FigureCanvas.NEVER);
		canvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
		canvas.setLayoutData(gridData);
		FillLayout layout = new FillLayout();
		canvas.setLayout(layout);

		foldersMenuContents = new MenuFigure();

		canvas.setContents(foldersMenuContents);

		foldersMenuMessageFigure = new Figure();
		foldersMenuMessageFigure.setLayoutManager(new MenuItemLayout());
		// Empty ImageFigure fills the image slot, because MenuItemLayout reads children 0 and 1
		// and needs both to exist.
		foldersMenuMessageFigure.add(new ImageFigure(null));
		
		foldersMenuMessage = new Label(RDMUIMessages.DashboardMenuPopupInformationControl_3);
		foldersMenuMessage.setLabelAlignment(PositionConstants.LEFT);
		foldersMenuMessageFigure.add(foldersMenuMessage);
		
		foldersMenuMessage.setForegroundColor(ColorConstants.gray);
		foldersMenuMessageFigure.setForegroundColor(ColorConstants.gray);
		
		foldersMenuContents.add(foldersMenuMessageFigure);
		

	}
	
	/**
	 * Same structure as the folder section: a canvas with a placeholder row that the home page
	 * jobs replace via removeUserDashboardMessageFigure.
	 */
	private void createHomepageSection() {
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 2;
		FigureCanvas canvas = new FigureCanvas(dialogControl);
		canvas.setVerticalScrollBarVisibility(FigureCanvas.NEVER);
		canvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
		canvas.setLayoutData(gridData);
		FillLayout layout = new FillLayout();
		canvas.setLayout(layout);

		userDashboardContents = new MenuFigure();

		canvas.setContents(userDashboardContents);

		userDashboardMessageFigure = new Figure();
		userDashboardMessageFigure.setLayoutManager(new MenuItemLayout());
		// Placeholder image slot so MenuItemLayout has its two required children.
		userDashboardMessageFigure.add(new ImageFigure(null));
		
		userDashboardMessage = new Label(RDMUIMessages.DashboardMenuPopupInformationControl_11);
		userDashboardMessage.setLabelAlignment(PositionConstants.LEFT);
		userDashboardMessageFigure.add(userDashboardMessage);
		
		userDashboardMessage.setForegroundColor(ColorConstants.gray);
		userDashboardMessageFigure.setForegroundColor(ColorConstants.gray);
		
		userDashboardContents.add(userDashboardMessageFigure);
		

	}
	
	/**
	 * Maximum number of folder rows shown directly; beyond it a single "Show All" row leads to a
	 * project selection dialog.
	 */
	private static int PROJECT_LIMIT = 20;
	protected void showProjectFolders(Project[] projects, int totalQueryCount) {
		// A null array (no repositories, or a caller with nothing to report) or an empty array
		// while the placeholder is still the only child turns the placeholder into the final
		// message instead of listing folders.
		if (projects == null || (projects.length == 0 && (foldersMenuContents.getChildren().size() == 1))) {
			foldersMenuMessage.setText(RDMUIMessages.DashboardMenuPopupInformationControl_4);
			resize();
			return;
		}

		// The parent check makes removal happen at most once, even if this method runs more than
		// once.
		if (foldersMenuMessageFigure != null && foldersMenuContents != null && foldersMenuMessageFigure.getParent() == foldersMenuContents) {
			foldersMenuContents.remove(foldersMenuMessageFigure);
		}		
		
		// The repository name is appended to each row only when more than one repository is
		// configured, where names could otherwise be ambiguous.
		boolean showRepository = RepositoryList.getInstance().getRepositories().size() > 1;
		int i = 0;
		
		for (Project project : projects) {
			URI folderUri = URI.createURI(project.getURL().toString());

			String folderName = project.getName();
			String repoName = null;
			if (showRepository) {
				repoName = project.getRepository().getName();
			}
			// FolderNavigateMenuItem adds a third figure for the repository name when repoName is
			// non-null, which switches MenuItemLayout to its three-child sizing.
			FolderNavigateMenuItem menuItemFigure = new FolderNavigateMenuItem(folderName, repoName, resourceManager.createImage(Icons.PROJECT_FOLDER_ICON), folderUri);

			foldersMenuContents.add(menuItemFigure);
			i++;
			// Stops after the 20th row only when more exist: with 23 projects, rows 1 to 20 are
			// added followed by "Show All... (3 more)"; with exactly 20, all 20 are added and no
			// extra row appears.
			if (i == PROJECT_LIMIT && projects.length > PROJECT_LIMIT) {
				IFigure moreFoldersFigure = new ShowMoreProjectsMenuItem(projects);
				foldersMenuContents.add(moreFoldersFigure);
				break;
			}
		}

		resize();
	}

	private void queryProjectFolders() {
		// With no repositories the message is set synchronously and no job is scheduled.
		if (RepositoryList.getInstance().getRepositories().isEmpty()) {
			showProjectFolders(null, 0);
			return;
		}

		Job job = new Job(RDMUIMessages.DashboardMenuPopupInformationControl_Load_Projects) {
			// Runs off the UI thread; only repositories reporting available are queried, and a
			// repository whose user lookup throws or returns null contributes no projects.
			protected IStatus run(IProgressMonitor monitor) {
				List<Project> projects = new ArrayList<Project>();
				for (Repository repo : RepositoryList.getInstance().getRepositories()) {
					if (repo.isAvailable()) {
						RepositoryUtil.RepositoryUser user = null;
						try {
							user = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
						} catch (Exception e) {
						}
						if (user != null) {
						    for(String projectName : user.getProjectAreas()) {
						        // Keeps only the text after the last slash as the project name,
						        // e.g. "areas/teamA/Specs" becomes "Specs"; a name without a slash
						        // is used unchanged.
						        int i = projectName.lastIndexOf('/');
						        if(i != -1) {
						            projectName = projectName.substring(i+1);
						        }
						        projects.add(repo.getProject(projectName));
						    }
						}
					}
				}

				final Project[] projectsArray = projects.toArray(new Project[projects.size()]);
				// Widget changes must happen on the UI thread; the disposal check drops the result
				// if the popup closed while the job ran.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (dialogControl != null && !dialogControl.isDisposed()) {
							showProjectFolders(projectsArray, RepositoryList.getInstance().getRepositories().size());
						}
					}
				});

				return new Status(Status.OK, "com.ibm.rdm.ui" , null); //$NON-NLS-1$
			}
		};
		job.schedule();
	}
	
	/**
	 * Schedules one job per repository, each delayed 500 ms, to fetch the repository user and add
	 * either a home page row or an error row; with no repositories a single getting-started row is
	 * added synchronously.
	 */
	private void loadUserDashboardFigure() {
		final List<Repository> repos = RepositoryList.getInstance().getRepositories();
		if (repos.size() > 0) {
			for(int i=0; i < repos.size(); i++) {
				final Repository repo = repos.get(i);
				Job job = new Job(RDMUIMessages.DashboardMenuPopupInformationControl_Load_Projects) {
					protected IStatus run(IProgressMonitor monitor) {
						final URI uri = URI.createURI(repo.getUrl().toString());
						final String repoName = repo.getName();
						final String lowerCaseRepoName = repoName.toLowerCase();
						try {
							RepositoryUtil.RepositoryUser user = null;
							// Repository list notifications are switched off around the user
							// lookup and restored to their previous setting in the finally block,
							// whether or not the lookup throws.
							boolean oldNotify = RepositoryList.getInstance().isNotificationEnabled();
							try{
								RepositoryList.getInstance().enableNotification(false);
								user = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
								if (user == null) {
									// A missing user is turned into an exception so it takes the
									// same path as a failed connection and ends up as an
									// ErrorMenuItem.
									throw new Exception(RDMUIMessages.RepositoryDialog_invalid_user);
								}
							}finally{
								RepositoryList.getInstance().enableNotification(oldNotify);
							}
							final RepositoryUtil.RepositoryUser repoUser = user;
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									// The placeholder stays until the last repository's row is
									// about to be added: with two repositories the first callback
									// sees one child (the placeholder) and keeps it, and the
									// second sees two children and removes it.
									removeUserDashboardMessageFigure();
									String userName = null;
									if (repoUser == null) {
										userName = repo.getUserId();
									}
									else {
										userName = repoUser.getName();
									}
									MenuItemFigure figure = null;
									String name = NLS.bind(RDMUIMessages.DashboardMenuPopupInformationControl_Open_Home_Page_Action, new String[] {userName});
									figure = new UserDashboardMenuItem(name, repoName, Icons.USER_DASHBOARD.createImage(), uri);
									// keep the entries sorted by repository name
									userDashboardRepoNames.add(lowerCaseRepoName);
									// Index comes from the sorted name set: if "Beta" finishes
									// first it goes to index 0, and when "alpha" follows, the set
									// is [alpha, beta], so alpha is inserted at index 0 ahead of
									// it.
									userDashboardContents.add(figure, new ArrayList<String>(userDashboardRepoNames).indexOf(lowerCaseRepoName));
									resize();
								}
							});
						} catch(final Exception e) {
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									
									removeUserDashboardMessageFigure();
									// A failed lookup still gets a row in the repository's sorted
									// slot, so every repository is represented whether it
									// succeeded or not.
									MenuItemFigure figure = new ErrorMenuItem(MessageFormat.format(RDMUIMessages.DashboardMenuPopupInformationControl_10, repo.getName()), repo, e);
									userDashboardRepoNames.add(lowerCaseRepoName);
									userDashboardContents.add(figure, new ArrayList<String>(userDashboardRepoNames).indexOf(lowerCaseRepoName));
									resize();
								}
							});
						}
						return new Status(Status.OK, "com.ibm.rdm.ui" , null); //$NON-NLS-1$
					}
				};
				// Each repository's job is scheduled with a 500 ms delay.
				job.schedule(500);
			}
		}
		else {	
			removeUserDashboardMessageFigure();
			// Fixed URI handed to the home page editor when there are no repositories.
			URI uri = URI.createURI("http://getting-started"); //$NON-NLS-1$
			IFigure figure = new UserDashboardMenuItem(RDMUIMessages.DashboardMenuPopupInformationControl_Get_Started, null, Icons.USER_DASHBOARD.createImage(), uri);
			userDashboardContents.add(figure);
			resize();
		}
	}
	
	/**
	 * Synchronized and guarded by the parent check so the placeholder is removed at most once;
	 * clearing the field afterwards makes later calls no-ops.
	 */
	private synchronized void removeUserDashboardMessageFigure() {
		int numRepositories = RepositoryList.getInstance().getRepositories().size();
		if (userDashboardMessageFigure != null && userDashboardContents != null && userDashboardMessageFigure.getParent() == userDashboardContents) {
			// Removal happens only when there are no repositories or when the section holds
			// exactly as many children as there are repositories, which with the placeholder still
			// present means every other repository's row has already arrived.
			if(numRepositories == 0 || userDashboardContents.getChildren().size() == numRepositories) {
				userDashboardContents.remove(userDashboardMessageFigure);
				userDashboardMessageFigure = null;
			}
		}
	}

	@SuppressWarnings("restriction")
	private void createMiscSection() {
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 2;
		FigureCanvas canvas = new FigureCanvas(dialogControl);
		canvas.setLayoutData(gridData);
		FillLayout layout = new FillLayout();
		canvas.setLayout(layout);

		MenuFigure menu = new MenuFigure();

		canvas.setContents(menu);

		// The item picks its show or hide label itself from the current state of the repository
		// explorer view.
		ToggleProjectNavigatorMenuItem showProjectNavigatorAction = new ToggleProjectNavigatorMenuItem(RDMUIMessages.DashboardMenuPopupInformationControl_6, RDMUIMessages.DashboardMenuPopupInformationControl_7, null);

		menu.add(showProjectNavigatorAction);
	}

	@Override
	public void create() {
		// Colors are applied after super.create so they reach every control the dialog area built,
		// overriding the per-control colors set earlier.
		super.create();
		// set white background and menu foreground on all controls
		applyBackgroundColor(ColorConstants.white, getContents());
		applyForegroundColor(ColorConstants.menuForeground, getContents());
	}

	@Override
	public int open() {
		// Each opening starts with an empty query list, so close() only detaches listeners from
		// queries registered during this opening.
		queries = new ArrayList<Query>();
		return super.open();
	}

	@Override
	public boolean close() {
		// Tells the dashboard button the popup is no longer open before the shell goes away.
		dashboardButton.updateInActive();
		if(queries != null && !queries.isEmpty() && queryFolderListener!= null){
			for(Query query : queries) {
				query.removeQueryListener(queryFolderListener);
			}			
		}
		boolean value = super.close();
		// process pending repaints right away
		Display.getCurrent().update();
		return value;
	}

	public void handleTextChange() {
		// A whitespace-only entry still counts as text and enables the button.
		if (searchText.getText() == null || searchText.getText().length() == 0) {
			searchButton.setEnabled(false);
		} else {
			searchButton.setEnabled(true);
		}
	}

	private void performSearch() {

		// Simple search always runs against the default repository with the raw field text.
		SearchUtil.performSearchFromWorkbench(RepositoryList.getInstance().getDefaultRepository(), searchText.getText());
	}

	private void performAdvancedSearch() {
		String text = searchText.getText();

		// Opens the search view; when it cannot be shown, nothing further happens and the typed
		// text is not used.
		SearchView searchView = SearchUtil.showSearchView();
		if (searchView != null) {
			Repository repoToUse = RepositoryList.getInstance().getDefaultRepository();
			if (repoToUse == null) {
				repoToUse = RepositoryList.getInstance().getDefaultRepository();
			}
			searchView.performSetContextAndOpenAdvanced(repoToUse, text);
		}
	}

	/**
	 * Lays items out vertically; stretching the minor axis makes each item as wide as the menu, so
	 * hover highlights span the full row.
	 */
	public class MenuFigure extends Figure {
		public MenuFigure() {
			ToolbarLayout manager = new ToolbarLayout(false);
			manager.setStretchMinorAxis(true);
			this.setLayoutManager(manager);
		}
	}

	/**
	 * Default Menu item figure base class for a menu item.
	 */
	public class MenuItemFigure extends Figure{

		/**
		 * Rows are built from a full-size background rectangle with the image-and-label row
		 * stacked over it; hovering recolors the rectangle and the label.
		 */
		protected Label menuLabel;
		protected RectangleFigure menuBackground;
		protected ImageFigure menuImage;
		protected Figure imageAndLabelFigure;

		/**
		 * StackLayout gives both children the item's full bounds; the background is added at index
		 * 0 and the content at index 1 so the content paints on top.
		 */
		public MenuItemFigure(String name, Image image){
			StackLayout layout = new StackLayout();
			this.setLayoutManager(layout);
			menuBackground = new RectangleFigure();
			menuBackground.setFill(true);
			menuBackground.setOutline(false);
			add(menuBackground, 0);

			imageAndLabelFigure = new Figure();
			imageAndLabelFigure.setLayoutManager(new MenuItemLayout());

			menuImage = new ImageFigure(image);
			menuImage.setBorder(new MarginBorder(2,0, 2,0));
			menuImage.setAlignment(PositionConstants.TOP);
			imageAndLabelFigure.add(menuImage);
			menuLabel = new Label(name);
			menuLabel.setLabelAlignment(PositionConstants.LEFT);
			menuLabel.setBorder(new MarginBorder(2,0, 2,0));
			imageAndLabelFigure.add(menuLabel);

			this.add(imageAndLabelFigure, 1);

			addMouseMotionListener(new MouseMotionListener.Stub(){
				public void mouseEntered(MouseEvent me) {
					menuBackground.setBackgroundColor(ColorConstants.menuBackgroundSelected);
					menuLabel.setForegroundColor(ColorConstants.menuForegroundSelected);
				}

				public void mouseExited(MouseEvent me) {
					menuBackground.setBackgroundColor(ColorConstants.white);
					menuLabel.setForegroundColor(ColorConstants.menuForeground);
				}
			});
		}

	}

	/**
	 * Right-aligned text link that opens the search view in advanced mode with the current search
	 * text, then closes the popup.
	 */
	public class AdvanceSearchMenuItem extends MenuItemFigure {

		public AdvanceSearchMenuItem(String name, Image image){

			super(name, image);

			imageAndLabelFigure.setLayoutManager(new RightMenuItemLayout());

			addMouseListener(new MouseListener.Stub(){
				public void mouseDoubleClicked(MouseEvent me) {
					// A double click is routed to the press handler.
					mousePressed(me);
				}

				public void mousePressed(MouseEvent me) {
					performAdvancedSearch();
					close();
				}
			});
		}

	}



	/**
	 * Only created by showProjectFolders when there are more than PROJECT_LIMIT projects, so the
	 * count in the label is always at least 1.
	 */
	public class ShowMoreProjectsMenuItem extends MenuItemFigure {
		public ShowMoreProjectsMenuItem(final Project[] projects){
			super(MessageFormat.format("Show All... ({0} more)",Integer.toString(projects.length - PROJECT_LIMIT)), null); //$NON-NLS-1$

			imageAndLabelFigure.setLayoutManager(new MenuItemLayout());

			addMouseListener(new MouseListener.Stub() {
				public void mouseDoubleClicked(MouseEvent me) {
					mousePressed(me);
				}

				public void mousePressed(MouseEvent me) {
					final ProjectSelectionDialog dialog = new ProjectSelectionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, false);
					// The popup closes and the project editor opens only when the selection dialog
					// returns OK; cancelling leaves the popup as it was.
					if(dialog.open()==OK){
						URI uri = URI.createURI(dialog.getProject().getURL().toString());
						EditorInputHelper.openEditor(Workbench.getInstance().getActiveWorkbenchWindow(), uri, "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
						close();
					}
				}
			});

		}

	}

	/**
	 * Label is set from the view's state when the item is built: if the repository explorer is
	 * open and not a fast view, the item offers to hide it, otherwise to show it.
	 */
	public class ToggleProjectNavigatorMenuItem extends MenuItemFigure {

		String enabledName;
		String disabledName;

		public ToggleProjectNavigatorMenuItem(String showName, String hideName, Image image) {
			super(showName, image);
			enabledName = showName;
			disabledName = hideName;
			IViewReference projectNavigator = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference("com.ibm.rdm.ui.views.RepositoryExplorer"); //$NON-NLS-1$

			if(projectNavigator != null && !projectNavigator.isFastView()){
				menuLabel.setText(disabledName);
			}else{
				menuLabel.setText(enabledName);
			}

			addMouseListener(new MouseListener.Stub(){
				public void mouseDoubleClicked(MouseEvent me) {
					mousePressed(me);
				}

				public void mousePressed(MouseEvent me) {
					// The popup closes before the workbench page changes, so view activation does
					// not compete with the popup shell.
					close();
					try{
						IViewReference projectNavigator = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference("com.ibm.rdm.ui.views.RepositoryExplorer"); //$NON-NLS-1$
						// Three cases: view not open, so show it; fast view, so restore then show
						// it; otherwise minimize its stack.
						if (projectNavigator == null) {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ibm.rdm.ui.views.RepositoryExplorer"); //$NON-NLS-1$
						}else if(projectNavigator.isFastView()) {
							IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							wp.setPartState(projectNavigator, IWorkbenchPage.STATE_RESTORED);
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(projectNavigator.getId());
						}
						else {
							// The workbench has no fast views; minimizing the view's stack puts it
							// in the trim the same way.
							IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							wp.setPartState(projectNavigator, IWorkbenchPage.STATE_MINIMIZED);
						}
					}catch(PartInitException e){
						// A view that fails to initialize is logged and the popup stays closed.
						RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
					}
				}
			});

		}
	}

	/**
	 * Folder row that closes the popup and opens the project editor on the folder URI; when a
	 * repository name is given, a gray third label and a tooltip with the repository name are
	 * added.
	 */
	public class FolderNavigateMenuItem extends MenuItemFigure {

		URI folderUri;
		Label repoLabel;

		public FolderNavigateMenuItem(String name, String repoName, Image image, URI folderUri){
			super(name, image);

			this.folderUri = folderUri;

			final URI uri = folderUri;
			if (repoName != null) {
				repoLabel = new Label("(" + repoName + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				repoLabel.setForegroundColor(ColorConstants.gray);
				repoLabel.setLabelAlignment(PositionConstants.LEFT);
				repoLabel.setBorder(new MarginBorder(2,3, 2,0));			
				// Becomes the third child of the image-and-label row, handled by MenuItemLayout's
				// three-child branch.
				imageAndLabelFigure.add(repoLabel);
			}
			addMouseListener(new MouseListener.Stub(){
				public void mouseDoubleClicked(MouseEvent me) {
					mousePressed(me);
				}

				public void mousePressed(MouseEvent me) {
					close();
					EditorInputHelper.openEditor(Workbench.getInstance().getActiveWorkbenchWindow(), uri, "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
				}
			});

			// Keeps the repository label's color in step with the main label's hover highlight.
			addMouseMotionListener(new MouseMotionListener.Stub() {
				public void mouseEntered(MouseEvent me) {
					if (repoLabel != null) {
						repoLabel.setForegroundColor(ColorConstants.menuForegroundSelected);
					}
				}
				public void mouseExited(MouseEvent me) {	
					if (repoLabel != null) {
						repoLabel.setForegroundColor(ColorConstants.gray);
					}
				}
			});
			
			// Tooltip shows the full name, since MenuItemLayout may cut the label to the available
			// width.
			String tooltipString = name;
			if (repoName != null) {
				tooltipString = name + " (" + repoName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			Label tooltipLabel = new Label(tooltipString);
			tooltipLabel.setBorder(new MarginBorder(2,2,2,2));
			setToolTip(tooltipLabel);
		}


	}
	
	/**
	 * Home page row: clicking closes the popup and opens the user dashboard editor on the given
	 * URI.
	 */
	public class UserDashboardMenuItem extends MenuItemFigure {

		URI folderUri;
		Label repoLabel;

		public UserDashboardMenuItem(String name, String repoName, Image image, URI userDashboard){
			super(name, image);

			final URI uri = userDashboard;
			if (repoName != null) {
				repoLabel = new Label("(" + repoName + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				repoLabel.setForegroundColor(ColorConstants.gray);
				repoLabel.setLabelAlignment(PositionConstants.LEFT);
				repoLabel.setBorder(new MarginBorder(2,3, 2,0));			
				imageAndLabelFigure.add(repoLabel);
			}
			addMouseListener(new MouseListener.Stub(){
				public void mouseDoubleClicked(MouseEvent me) {
					mousePressed(me);
				}

				public void mousePressed(MouseEvent me) {
					close();
					IEditorInput editorInput = new URIEditorInput(uri);
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					IWorkbenchPage page = window.getActivePage();
					try {
						// MATCH_INPUT reuses an editor already open on the same URI instead of
						// opening a second one.
						page.openEditor(editorInput, "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard", true, IWorkbenchPage.MATCH_INPUT);
					}catch(PartInitException e) {
						RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
					}
				}
			});

			addMouseMotionListener(new MouseMotionListener.Stub() {
				public void mouseEntered(MouseEvent me) {
					if (repoLabel != null) {
						repoLabel.setForegroundColor(ColorConstants.menuForegroundSelected);
					}
				}
				public void mouseExited(MouseEvent me) {	
					if (repoLabel != null) {
						repoLabel.setForegroundColor(ColorConstants.gray);
					}
				}
			});
			String tooltipString = name;
			if (repoName != null) {
				tooltipString = name + " (" + repoName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			Label tooltipLabel = new Label(tooltipString);
			tooltipLabel.setBorder(new MarginBorder(2,2,2,2));
			setToolTip(tooltipLabel);
		}
		


	}
	
	/**
	 * Row shown for a repository whose user could not be loaded; it uses the workbench error
	 * image, and clicking opens the connection failure dialog for that repository and exception.
	 */
	public class ErrorMenuItem extends MenuItemFigure {

		URI folderUri;

		public ErrorMenuItem(String name, final Repository repo, final Exception ex){
			super(name, PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
			repo.getName();
			addMouseListener(new MouseListener.Stub(){
				public void mouseDoubleClicked(MouseEvent me) {
					mousePressed(me);
				}

				public void mousePressed(MouseEvent me) {
					close();
					new RepositoryConnectionFailedDialog(Display.getDefault().getActiveShell(), repo, ex, null).open();
				}
			});

			// Only an exception with a message gets a tooltip.
			String tooltipString = ex.getMessage();
			if (tooltipString != null) {
				Label tooltipLabel = new Label(MessageFormat.format(RDMUIMessages.DashboardMenuPopupInformationControl_12, tooltipString));
				tooltipLabel.setBorder(new MarginBorder(2,2,2,2));
				setToolTip(tooltipLabel);
			}
		}


	}


	/**
	 * Lays out a menu row as an image slot of fixed width followed by a label, with an optional
	 * third figure after the label; it needs at least two children.
	 */
	static class MenuItemLayout extends AbstractLayout {

		private static final int indentValue = menuItemIndent; 

		/**
		 * Preferred width is the sum of child widths plus insets, the indent and border; height is
		 * the tallest child. Example: image 16 wide and label 80 wide give 16 + 80 + 20 = 116
		 * before insets and border.
		 */
		protected Dimension calculatePreferredSize(IFigure container, int hint, int hint2) {
			Dimension result = new Dimension();

			for (IFigure child: (Iterable<IFigure>) container.getChildren()) {
				Dimension childSize = child.getPreferredSize();
				result.expand(childSize.width, 0);
				result.union(new Dimension(0, childSize.height));
			}

			result.expand(container.getInsets().getWidth(), container.getInsets()
					.getHeight());

			result.expand(indentValue,0);

			Dimension borderPreferred = getBorderPreferredSize(container);
			result.expand(borderPreferred);   
			return result;
		}

		/**
		 * @see org.eclipse.draw2d.LayoutManager#layout(org.eclipse.draw2d.IFigure)
		 */
		public void layout(IFigure container) {
			Rectangle rect = container.getClientArea();

			// Children 0 and 1 must exist; every row built in this class adds an image figure
			// first and a label second.
			IFigure child1 = (IFigure) container.getChildren().get(0);
			IFigure child2 = (IFigure) container.getChildren().get(1);
			IFigure child3 = null;
			if (container.getChildren().size() > 2){
				child3 = (IFigure) container.getChildren().get(2);
			}
			int firstChildWidth = child1.getPreferredSize().width;
			int secondChildWidth = 0;
			if (child3 != null) {
				// With a trailing figure, the label keeps its preferred width unless that exceeds
				// the space left after the image. Example: client width 200, image 16, label 150,
				// repository label: the label gets min(150, 184) = 150 and the repository label
				// starts at x + 170 with width 200 - 16 - 150 = 34.
				if (child2.getPreferredSize().width > rect.width - firstChildWidth){
					secondChildWidth = rect.width - firstChildWidth;
				}else{
					secondChildWidth = child2.getPreferredSize().width;
				}
			} else {
				// Without a third figure, the label takes all the width left after the image's
				// preferred width.
				secondChildWidth = rect.width - firstChildWidth;
			}
			child1.setBounds(new Rectangle(rect.x, rect.y, indentValue, 
					rect.height));
			child2.setBounds(new Rectangle(rect.x + indentValue, rect.y, 
					secondChildWidth, rect.height));
			if(child3 != null){
				child3.setBounds(new Rectangle(rect.x + indentValue + secondChildWidth, rect.y, 
						rect.width - firstChildWidth - secondChildWidth, rect.height));
			}
		}
	}

	/**
	 * Lays out a row with the label flush right and the image slot immediately to its left.
	 */
	static class RightMenuItemLayout extends AbstractLayout {


		/**
		 * Preferred size is the largest child width and height plus insets, then widened to at
		 * least the border's preferred size.
		 */
		protected Dimension calculatePreferredSize(IFigure container, int hint, int hint2) {
			Dimension result = new Dimension();

			for (IFigure child: (Iterable<IFigure>) container.getChildren()) {
				result.union(child.getPreferredSize());
			}

			result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());

			Dimension borderPreferred = getBorderPreferredSize(container);
			result.union(borderPreferred);     
			return result;
		}

		/**
		 * @see org.eclipse.draw2d.LayoutManager#layout(org.eclipse.draw2d.IFigure)
		 */
		public void layout(IFigure container) {
			Rectangle rect = container.getClientArea();

			IFigure child1 = (IFigure) container.getChildren().get(0);
			IFigure child2 = (IFigure) container.getChildren().get(1);

			int width2 = child2.getPreferredSize().width;

			// text is aligned right, the image sits just left of it
			child2.setBounds(new Rectangle(rect.x + rect.width - width2, rect.y, width2, rect.height));

			// Example: client area at x 0 and width 250 with a label 90 wide puts the label at x
			// 160 and the 20-wide image slot at x 140.
			child1.setBounds(new Rectangle(rect.x + rect.width - width2 - menuItemIndent, rect.y, menuItemIndent, 
					rect.height));

		}
	}

	@SuppressWarnings("restriction")
	private boolean isProjectVisible(Entry entry, Repository repo) {
		String projectName = entry.getTitle();
		final Project project = Factory.createProject(repo, projectName);
		if (project != null) {
			Repository.Role role = project.getRole(repo.getUserId());
			if (role == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sizes the shell to the dialog area's preferred size, but no narrower than 250 pixels, e.g. a
	 * computed 180 x 300 becomes 250 x 300.
	 */
	private void resize(){
		// Asynchronous callbacks may arrive after the popup closed, so a disposed area is skipped.
		if(!dialogControl.isDisposed()){
			Point computeSize = dialogControl.computeSize(-1, -1);
			// The dialog area sits inside PopupDialog's contents composite, whose parent is the
			// popup shell, so this resizes the whole popup.
			dialogControl.getParent().getParent().setSize(Math.max(250, computeSize.x) , computeSize.y);
		}
	}
}
