/*
 * Lets the user pick the active repository from the shared RepositoryList singleton, where
 * "active" always means the list's default repository. When the list holds repositories it shows a
 * caption label, a label with the current name and a drop-down toolbar menu; otherwise it shows a
 * single link that opens the new-repository dialog. It listens to the RepositoryList and rebuilds
 * its children on the UI thread whenever the list changes, then tells its own
 * RepositoryControlListeners. Reachability checks run in background Jobs that enable menu items
 * and the name label only after a repository answers.
 */
package com.ibm.rdm.ui.repository;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryException;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryListEvent;
import com.ibm.rdm.repository.client.utils.RepositoryListListener;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.RepositoryDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryErrorRegistry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchImages;

/**
 * widget that allows selection of or creation of new repo connection
 */
public class RepositoryControl extends Composite implements RepositoryListListener {

	/**
	 * Caption sets passed to calculateLabelWidth so this control's caption gets the same width as
	 * captions of neighbouring controls.
	 */
	public static final String[] REPOSITORY_STRING = new String[] { RDMUIMessages.RepositoryControl_repository};
	public static final String[] REPOSITORY_PROJECT_STRINGS = new String[] { RDMUIMessages.RepositoryControl_repository, RDMUIMessages.ProjectControl_project};
	
	/**
	 * Stays -1 until createRepositorySelectionArea measures the captions, so getLabelWidth returns
	 * -1 while only the create link is shown.
	 */
	private int labelWidth = -1;
	/**
	 * When true, names longer than 15 characters are shortened in setCurrentSelectionText and the
	 * name label gets a fixed width hint.
	 */
	private boolean truncateSelectionText = false;
	private String labelValue = RDMUIMessages.RepositoryControl_repository;   // default to repository label
	/**
	 * Null while the create-repository link is shown; both label fields are reset whenever the
	 * children are rebuilt.
	 */
	private Label currentSelection;
	
	private List<RepositoryControlListener> listeners = new ArrayList<RepositoryControlListener>();
	private MenuManager menuManager;
	private ToolBar toolBar;
	private ToolItem toolItem;
	private Label repositoryLabel;
	private String[] neighboringControlLabels;
	
	public RepositoryControl(Composite parent, int style) {
		this(parent, style, REPOSITORY_STRING);
	}
	
	public RepositoryControl(Composite parent, int style, String[] neighborControlLabels) {
		this(parent, style, null, neighborControlLabels);
	}
	
	public RepositoryControl(Composite parent, int style, Repository defaultRepository) {
		this(parent, style, defaultRepository, REPOSITORY_STRING);
	}
	
	/**
	 * The default repository is stored on the shared list before createControl, so the selection
	 * area shows it straight away.
	 */
	public RepositoryControl(Composite parent, int style, Repository defaultRepository, String[] neighborControlLabels) {
		super(parent, style);
	
		neighboringControlLabels = neighborControlLabels;
		if (defaultRepository != null) {
			RepositoryList.getInstance().setDefaultRepository(defaultRepository);
		}
		
		// add this as a repository list listener
		RepositoryList.getInstance().addListener(this);
		
		createControl();

		// remove ourself from being a listener to the repository list
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				removeListListener();
			}
		});
	}
	
	private void addRepository(Repository repository){
		RepositoryList.getInstance().addRepository(repository);
	}

	private void notifyListeners() {
		// The event carries whatever the list's default repository is at the moment of
		// notification.
		RepositoryControlEvent rcEvent = new RepositoryControlEvent(getActiveRepository());
		Iterator<RepositoryControlListener> iterator = listeners.iterator();
		while(iterator.hasNext()){
			RepositoryControlListener listener = iterator.next();
			listener.repositoryChanged(rcEvent);
		}
	}
	
	public void addRepositoryControlListener(RepositoryControlListener listener){
		listeners.add(listener);
	}
	
	private void createControl(){
		// Three columns: caption, current name, and the menu toolbar.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		
		// if we have any repositories, display the repository selection area
		if (getRepositoryNames().length > 0) {
			createRepositorySelectionArea();
		} else {
			createNewRepositoryArea();
		}
	}
	
	private void createViewMenu() {
		// create tool bar
		toolBar = new ToolBar(this, SWT.FLAT);
		toolItem = new ToolItem(toolBar, SWT.PUSH, 0);
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		data.horizontalAlignment = SWT.FILL;
		toolBar.setLayoutData(data);
		
		// Clicks on the bar itself and selection of its only item both open the same menu.
		toolBar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showViewMenu();
			}
		});

		toolItem.setImage(WorkbenchImages.getImage("IMG_LCL_VIEW_MENU"));
		
		toolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				showViewMenu();
			}
		});
		
		// create menu manager
		menuManager = new MenuManager();
		fillViewMenu(menuManager);
	}
	
	private Repository getRepository(String name) {
		return RepositoryList.getInstance().getRepository(name);
	}
	
	/**
	 * Rebuilds the menu from scratch on each call: one action per repository, a separator, then
	 * the new and edit actions. Each repository action starts disabled and gets its own Job,
	 * delayed 200 ms, that enables it only if isRepositoryAccessible returns true.
	 */
	private void fillViewMenu(MenuManager menuManager) {
		menuManager.removeAll();
		// add a menu item for each repository connection
		List<Repository> repos = RepositoryList.getInstance().getRepositories();
		for (int i = 0; i < repos.size(); i++) {
			final Repository repo = repos.get(i);
			final Action action = new Action(repo.getName()) {
				@Override
				public void run() {
					// The repository is looked up again by the action's text, i.e. the name it had
					// when the menu was filled.
					repositorySelected(getRepository(getText()));
				}
			};
			
			// disable the repos for the moment!
			action.setEnabled(false);
			
			Job job = new Job("RepositoryControlComputeRepositoryEnablementJob") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// see if the repository connection is accessible
					if (isRepositoryAccessible(repo)) {
						action.setEnabled(true);
					}
					
					return new Status(IStatus.OK, "com.ibm.rdm.ui", null);
				}				
			};
			job.schedule(200);
						
			menuManager.add(action);
		}
		menuManager.add(new Separator());
		
		Action newRepoAction = new Action(RDMUIMessages.RepositoryControl_new_repo) {
			@Override
			public void run() {
				launchNewRepositoryDialog();
			}
		};
		
		Action preferenceAction =  new Action(RDMUIMessages.RepositoryControl_edit_repo) {
			@Override
			public void run() {
				//open the preference page
				String typeFilterID = "com.ibm.rdm.ui.general"; //$NON-NLS-1$
				// The dialog is opened on this plugin's general page and filtered to show only
				// that page.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(), typeFilterID, new String[] {typeFilterID}, null);	
				dialog.open();
				
				// Repositories may have been edited in the preferences, so the children are
				// rebuilt the same way createControl builds them; redraw is suspended meanwhile to
				// avoid flicker.
				Control[] children = getChildren();
				setRedraw(false);
				for (int i = 0; i < children.length; i++) {
					children[i].dispose();
				}
				// if we have any repositories, display the repository selection area
				if (getRepositoryNames().length > 0) {
					createRepositorySelectionArea();
				} else {
					createNewRepositoryArea();
				}
				setRedraw(true);
				layout(true, true);
				
				// update the repository menu
				fillViewMenu(menuManager);
			}
		};
		
		menuManager.add(newRepoAction);
		menuManager.add(preferenceAction);
	}
	
	/**
	 * Repositories the user asked to retry from the failure dialog; membership forces one check
	 * even when isAvailable is false and is cleared by that check.
	 */
	private Set reposToRetry = new HashSet();
	
	/**
	 * Synchronized so the per-repository jobs check one at a time and share reposToRetry. Returns
	 * true only when a HEAD request to the service document succeeds and the user id resolves to a
	 * user. An IllegalArgumentException caused by a RepositoryException returns false quietly;
	 * other exceptions return false and may raise the failure dialog.
	 */
	private synchronized boolean isRepositoryAccessible(final Repository repo) {
		// One-element array so the anonymous Runnable below can read the caught exception.
		final Exception[] exception = new  Exception[1];
		// Lets the registry be asked whether an error for this repository was already recorded
		// during this check, in which case no second dialog is shown.
		final long startTime = System.currentTimeMillis();
		boolean isAvailable = repo.isAvailable();
		if (isAvailable || reposToRetry.contains(repo)) {
			if (reposToRetry.contains(repo)) {
				reposToRetry.remove(repo);
			}
			try {
				CachingRRCRestClient.INSTANCE.performHead(repo.getJFSRepository(), repo.getJFSRepository().getServiceDocumentUrl().toString());
			    if (RepositoryUtil.getInstance().getUser(repo, repo.getUserId()) == null) {
			    	throw new Exception(MessageFormat.format(RDMUIMessages.RepositoryDialog_invalid_user, repo.getUserId()));
			    }
			    return true;
			} catch (IllegalArgumentException e) {
				if (e.getCause() instanceof RepositoryException) {
					return false;
				}
			} catch (Exception e) {
				exception[0] = e;
			}
			if (exception[0] != null) {
				RepositoryErrorRegistry.RepositoryError errorSince = RepositoryErrorRegistry.INSTANCE.getErrorSince(repo, startTime);
				if (errorSince == null) {
					// The check runs inside a Job, so the dialog is opened on the UI thread.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							new RepositoryConnectionFailedDialog(
									Display.getDefault().getActiveShell(), 
									repo, 
									exception[0], 
									new RepositoryConnectionFailedDialog.TryAgainHandler() {
										
										public void tryAgain() {
											// Marks the repository for a forced recheck, then
											// rebuilds the control, which schedules that check.
											reposToRetry.add(repo);
											repositoryListChanged();											
										}
									}).open();
						}
					});
				}
			} else {
				// Reached only when an IllegalArgumentException without a RepositoryException
				// cause was caught, leaving exception[0] null.
				repo.setAvailable(true, false);
			}
		}
		return false;
	}
	
	private String getUnaccessibleRepositoryTip(String repositoryName) {
		// Looks the repository up by name in the shared list to add its URL to the message.
		return MessageFormat.format(RDMUIMessages.RepositoryControl_not_accessible, new Object[] { repositoryName, 
						RepositoryList.getInstance().getRepository(repositoryName).getUrl().toString()  });
	}

	private void showViewMenu() {
		Menu menu = menuManager.createContextMenu(getShell());
		Rectangle bounds = toolItem.getBounds();
		// Anchors the menu at the item's bottom-left corner, converted from toolbar to display
		// coordinates.
		Point topLeft = new Point(bounds.x, bounds.y + bounds.height);
		topLeft = toolBar.toDisplay(topLeft);
		menu.setLocation(topLeft.x, topLeft.y);
		menu.setVisible(true);
	}
	
	/**
	 * this area serves as a place holder when no repositories have yet been created
	 */
	private void createNewRepositoryArea(){
		// Cleared so updateLabelValue and later code see that no labels exist.
		currentSelection = null;
		repositoryLabel = null;
		// create a link to create a repository
		Link link = new Link(this, SWT.NONE);
		link.setText("<a>" + RDMUIMessages.RepositoryControl_create_repo + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		// Spans all three grid columns so the link takes the whole row.
		gd.horizontalSpan = 3;
		link.setLayoutData(gd);
		
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				launchNewRepositoryDialog();
			}
		});
	}
	
	private void createRepositorySelectionArea() {
		repositoryLabel = new Label(this, SWT.NONE);
		repositoryLabel.setText(labelValue);
		GridData gd = new GridData(GridData.BEGINNING);
		// Width is the widest neighbouring caption, which keeps captions of stacked controls
		// aligned.
		labelWidth = calculateLabelWidth(getShell(), neighboringControlLabels);
		gd.widthHint = labelWidth;
		repositoryLabel.setLayoutData(gd);
			
		currentSelection = new Label(this, SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		currentSelection.setLayoutData(gd);
		
		final Repository defaultRepository = getDefaultRepository();
		setCurrentSelectionText(defaultRepository.getName());
		
		// Stays disabled until the background job below finds the default repository reachable.
		currentSelection.setEnabled(false);
		
		// check accessibility asynchronously
		Job job = new Job("RepositoryControlComputeRepositoryEnablementJob") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Waits for running repository-connection jobs to finish before checking, so a
					// connection still being set up is not tested early.
					getJobManager().join(RepositoryDialog.FAMILY_REPOSITORY_CONNECTION, monitor);
					// see if the default repository is accessible
					if (isRepositoryAccessible(defaultRepository)) {
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								// The control may be rebuilt or disposed before this runnable
								// executes.
								if (!isDisposed()) {
									currentSelection.setEnabled(true);
								}
							}
						});
					}
				} catch (OperationCanceledException e) {
				} catch (InterruptedException e) {
				}
				return new Status(IStatus.OK, "com.ibm.rdm.ui", null);
			}				
		};
		job.schedule(200);

		createViewMenu();
		updateTruncatedSelectionText();
	}
	
	private void setCurrentSelectionText(String text) {
		String textCopy = new String(text);
		int length = textCopy.length();
		if (truncateSelectionText && (length > 15)) {
			// Keeps the first 12 and last 3 characters; a 20-character name "abcdefghijklmnopqrst"
			// becomes "abcdefghijkl...rst", 18 characters.
			textCopy = textCopy.substring(0,12) + "..." + textCopy.substring(length - 3); //$NON-NLS-1$
		}
		currentSelection.setText(textCopy);
	}
	
	private Repository getDefaultRepository(){
		return RepositoryList.getInstance().getDefaultRepository();
	}
	
	private String[] getRepositoryNames(){
		return RepositoryList.getInstance().getRepositoryNames();
	}
	
	public Repository getActiveRepository(){
		// No field holds the selection; the answer always comes from the shared list.
		return RepositoryList.getInstance().getDefaultRepository();
	}
	
	public void setSelectedRepository(Repository repo) {
		setSelectedRepository(repo, false);
	}
	
	public void setSelectedRepository(Repository repo, boolean notifyListeners) {
		// A null repository is ignored; listeners hear of the change only when the flag is true.
		if (repo != null){
			setCurrentSelectionText(repo.getName());
			RepositoryList.getInstance().setDefaultRepository(repo);
			
			if (notifyListeners) {
				notifyListeners();
			}
		}
	}

	private void launchNewRepositoryDialog(){
		//create a new repository connection
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		RepositoryDialog dialog = new RepositoryDialog(shell,
				new RepositoryDialog.OnFinish(){
					// Runs when the dialog validates a connection: the new repository is added and
					// becomes the default.
					public void doConnectionValidated(String ignoredName, Repository repo){
						addRepository(repo);
						// set the default repository to this repository
						RepositoryList.getInstance().setDefaultRepository(repo);
					}
				});
		dialog.create();
		dialog.open();

		// Runs after open returns, whether or not the callback fired.
		notifyListeners();
	}

	public void removeRepositoryControlListener(RepositoryControlListener listener){
		if(listeners.contains(listener)){
			listeners.remove(listener);
		}
	}
	
	private void repositorySelected(Repository repo) {
		setCurrentSelectionText(repo.getName());

		// set the default repository to this repository
		RepositoryList.getInstance().setDefaultRepository(repo);
		notifyListeners();		
		// The parent is laid out again because the new name may need a different width.
		getParent().layout(true, true);
	}

	// RepositoryListener interface methods
	public void repositoryListChanged(RepositoryListEvent event) {
		repositoryListChanged();
	}
		
	public void repositoryListChanged() {
		// The list may change on any thread, so the rebuild is posted to the UI thread. All
		// children are disposed, then rebuilt as in createControl, and listeners are told because
		// the default repository may have changed.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Control[] children = getChildren();
					for (int i = 0; i < children.length; i++) {
						children[i].dispose();
					}
					// if we have any repositories, display the repository selection area
					if (getRepositoryNames().length > 0) {
						createRepositorySelectionArea();
						fillViewMenu(menuManager);
					} else {
						createNewRepositoryArea();
					}
					notifyListeners();
					// Lays out from the grandparent so containers around this control also resize.
					getParent().getParent().layout(true, true);
			}
		});
	}
	
	private void removeListListener() {
		RepositoryList.getInstance().removeListener(this);
	}
	
	/**
	 * Set the text which is used as the label
	 * @param value
	 */
	public void setLabelValue(String value) {
		labelValue = value;
		updateLabelValue();
	}
	
	public String getLabelValue() {
		return labelValue;
	}
	
	public void truncateSelectionText(boolean truncateSelectionText) {
		this.truncateSelectionText = truncateSelectionText;
		updateTruncatedSelectionText();
	}
	
	private void updateLabelValue() {
		if (repositoryLabel != null) {
			repositoryLabel.setText(labelValue);
		}
	}
	
	/**
	 * Only applies when repositories exist, i.e. the selection area and its name label are shown.
	 */
	private void updateTruncatedSelectionText() {
		if (truncateSelectionText &&  (RepositoryList.getInstance().getRepositories().size() > 0)) {
			((GridData)currentSelection.getLayoutData()).widthHint = Display.getCurrent().getSystemFont().getFontData()[0].getHeight() * 10 + 2;
			// Re-applies the current text so the truncation rule takes effect.
			setCurrentSelectionText(currentSelection.getText());
		}
	}

	/**
	 * Measures each label in the dialog font, adds 2 pixels, and returns the largest; an empty
	 * array gives 0. The GC is disposed after measuring.
	 */
	static int calculateLabelWidth(Shell shell, String[] labels){
		int width = 0;
		
		GC gc = new GC(shell);
		gc.setFont(JFaceResources.getDialogFont());
		
		for(String label : labels){
			int stringWidth = gc.textExtent(label).x + 2;
			if(stringWidth > width){
				width = stringWidth;
			}
		}
		
		gc.dispose();
		
		return width;
	}

	public int getLabelWidth(){
		return labelWidth;
	}
	
}
