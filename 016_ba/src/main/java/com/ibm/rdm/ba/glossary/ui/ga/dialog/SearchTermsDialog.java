/*
 * Runs glossary term searches in a non-modal dialog and shows the sorted results as edit parts in
 * a GEF viewer. The repository, project and scope controls plus the term text feed createQuery,
 * which builds a Query, disables Search and schedules the single QueryJob after a 500 ms delay.
 * The job runs the query off the UI thread and, under lock, either drops cancelled results or
 * passes them to queryFinished, which sorts them and sets the viewer contents on the UI thread.
 * Editing the text cancels any query and clears the viewer, while changing repository, project or
 * scope clears it and re-enables Search. close() cancels any query and copies the selected terms
 * into the list that getSelectedEntries returns.
 */
package com.ibm.rdm.ba.glossary.ui.ga.dialog;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.EntryGroupEditPart;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.NoResultsEditPart;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.TermEditPart;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.TermsListEditPart;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.diagram.dnd.LinkDataDragSourceListener;
import com.ibm.rdm.ba.ui.diagram.dnd.URLDragSourceListener;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.ProjectControl;
import com.ibm.rdm.ui.repository.ProjectControlEvent;
import com.ibm.rdm.ui.repository.ProjectControlListener;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.widget.CustomText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SearchTermsDialog extends GraphicalViewerDialog {
	
	protected Results currentContents = null;
	/**
	 * Resolved from the constructor's resourceURL to preselect the repository and project
	 * controls; both stay null when the URL is null or empty.
	 */
	private Repository initialRepository = null;
	private Project initialProject = null;
	/**
	 * Null means all projects; it is passed as is to TermUtil.createQuery.
	 */
	private String selectedProject;
	
	protected CustomText searchText = null;	

	/**
	 * Never null after the constructor, which turns a null argument into an empty string.
	 */
	protected String initialSearchText;
	/**
	 * Set to true by the text modify listener on every edit.
	 */
	protected boolean textModified;
	
	protected boolean showCloseButton = false;

	private RepositoryControl repoControl;
	private ProjectControl projectControl;
	private Button nameStartsWithSearch;
	private Button nameContainsSearch;
	private Button nameAndDefinitionSearch;
	
	private Button performSearch;

	/**
	 * dialog_type chooses the help context in createDialogArea; any value other than
	 * DIALOG_TYPE_SEARCH gets the link-to help.
	 */
	public final static int DIALOG_TYPE_SEARCH = 1;
	public final static int DIALOG_TYPE_LINKTO = 2;
	
	int dialog_type;
	
	private Query query;
	
	/**
	 * Guards QueryJob.cancelled so that abort and the job's final check cannot interleave: an
	 * abort that comes first drops the results, and one that comes later finds them already
	 * delivered.
	 */
	Object lock = new Object();
	/**
	 * One job instance is reused for every search, so rescheduling replaces a waiting run instead
	 * of stacking runs.
	 */
	QueryJob job = new QueryJob();
	
	private Label queryRunning;
	/**
	 * Delay in milliseconds that refreshResults passes to reschedule before the query starts.
	 */
	private static final int QUERY_DELAY_ON_KEY_PRESSED = 500;

	class QueryJob extends Job{

		/**
		 * Set by abort; run clears it at the start of each run so an earlier abort does not cancel
		 * a new search.
		 */
		boolean cancelled = false;
		
		public QueryJob() {
			super("Query"); //$NON-NLS-1$
		}
	
		void abort(){
			synchronized(lock) {
				cancelled = true;
			}
		}
	
		@Override
		protected IStatus run(IProgressMonitor monitor) {

			// With no display the query is not run and the job reports OK.
			Display display = PlatformUI.getWorkbench().getDisplay();

			if (display != null) {
				// Widgets may only be touched on the UI thread, so the searching label is shown
				// through asyncExec, guarded against a closed dialog.
				display.asyncExec(new Runnable() {
					public void run() {
						if(getShell() == null || getShell().isDisposed()) {
							return;
						}
						setQueryRunning(true);
					}
				});

				cancelled = false;
				// Runs on the job's worker thread and blocks it until the query returns.
				Results results = query.runOptimized();

				synchronized(lock) {
					if(cancelled) {
						// The results are marked cancelled and never reach the viewer.
						results.setStatus(new Status(IStatus.CANCEL, "com.ibm.rdm.repository.client", "Query Canceled")); //$NON-NLS-1$ //$NON-NLS-2$
						return results.getQueryStatus();
					}
					// queryFinished only posts work to the UI thread, so the lock is held briefly.
					queryFinished(results);
				}
				return results.getQueryStatus();
			}
			return Status.OK_STATUS;
		}
	}

	public void schedule(long wait){
		job.schedule(wait);
	}
	/**
	 * Used by createQuery so each search starts QUERY_DELAY_ON_KEY_PRESSED milliseconds after it
	 * is requested.
	 */
	protected void refreshResults() {
		reschedule(QUERY_DELAY_ON_KEY_PRESSED);
	}
	/**
	 * Job.cancel removes a waiting run, so several calls within the delay leave only the last one;
	 * a job already running is queued to run again after it ends.
	 */
	public void reschedule(long wait){
		job.cancel();
		schedule(wait);
	}

	/**
	 * abort makes a running query drop its results, and job.cancel removes a run that has not
	 * started yet.
	 */
	public void cancel() {
		job.abort();
		job.cancel();
	}

	
	/**
	 * Constructor for SearchTermsDialog
	 * 
	 * @param parentShell	the parent shell
	 * @param initSearchText the initial search text to search with
	 */
	public SearchTermsDialog(Shell parentShell, String initSearchText, String resourceURL) {
		// Defaults to the search type, which selects the search help context.
		this(parentShell, initSearchText, resourceURL, DIALOG_TYPE_SEARCH);
	}
	public SearchTermsDialog(Shell parentShell, String initSearchText, String resourceURL, int type) {
		super(parentShell);
		this.dialog_type = type;
		
		if (initSearchText == null)
			initSearchText = ""; //$NON-NLS-1$
		this.initialSearchText = initSearchText;
		
		// An empty or null URL leaves both initial selections null.
		if ( resourceURL != null && resourceURL.length() > 0) {
			initialRepository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
			initialProject = ProjectUtil.getInstance().getProject(resourceURL);
		}

		// Non-modal, so opening a term edit part runs its normal open action instead of closing
		// the dialog.
		setModal(false);
		
		setDefaults();
	}
	
	/**
	 * Initialize defaults
	 */
	protected void setDefaults() {
		setTitle(Messages.SearchTermsDialog_0); 
		selectedProject = null;
	}
	
	/**
	 * Creates the dialog contents
	 * 
	 * @param parent the parent composite
	 * @return the created content control
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// The help context differs between the search and link-to uses of the dialog.
		Composite composite = (Composite) super.createDialogArea(parent);

		// Set Online Help
		if(dialog_type == DIALOG_TYPE_SEARCH)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.ibm.rdm.ba.glossary.ui.srchglos0100"); //$NON-NLS-1$
		else
			PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.ibm.rdm.ba.glossary.ui.linkterm0100"); //$NON-NLS-1$
		return composite;
	}
	
	/* (non-Javadoc)
	 * @see GraphicalViewerDialog#preconfigureDialogArea
	 * (org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void preconfigureDialogArea(Composite dialogArea) {
		// Controls are added to the dialog area in this order; the project control reads
		// repoControl's active repository, so the repository control must be created first.
		createRepositoryControl(dialogArea);
		createProjectControl(dialogArea);
		createSearchScopeArea(dialogArea);
		createSearchFieldArea(dialogArea);
	}
	
	protected void createRepositoryControl(Composite parent) {
		//Initialize repo-project controls
		repoControl = new RepositoryControl(parent,SWT.NONE,
				initialRepository,
				RepositoryControl.REPOSITORY_PROJECT_STRINGS);						
		
		// Listen to repository control and pass the new repository on to the project control
		repoControl.addRepositoryControlListener(new RepositoryControlListener(){
			// A null repository is ignored; otherwise the project control follows the new
			// repository and results from the old one are cleared.
			public void repositoryChanged(RepositoryControlEvent rcEvent) {
				if (rcEvent.getRepository() != null) {
					projectControl.setRepository(rcEvent.getRepository());
					getGraphicalViewer().setContents(null);
				}
			}	
		});
		
	}
	
	
	private void createProjectControl(Composite composite) {
		projectControl = new ProjectControl(composite, SWT.NONE, 
				repoControl.getActiveRepository(), 
				initialProject, true, false,
				RepositoryControl.REPOSITORY_PROJECT_STRINGS);		
		
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		projectControl.setLayoutData(layoutData);

		projectControl.addProjectControlListener(new ProjectControlListener() {

			// Choosing all projects stores null, which the query treats as no project filter.
			public void projectChanged(ProjectControlEvent rcEvent) {
				if (rcEvent.isAllProjects())
					selectedProject = null;
				else
					selectedProject = rcEvent.getProjectName();

				// Old results are cleared but no query runs until Search is pressed again.
				getGraphicalViewer().setContents(null);
				enableQuery();
			}
		});
	}

	/**
	 * The three radio buttons share one group and so exclude each other; name starts with is
	 * selected initially.
	 */
	protected void createSearchScopeArea(Composite parent) {
		Group scopeGroup = new Group(parent, SWT.NONE);
		scopeGroup.setText("Search Scope");
		scopeGroup.setLayout(new GridLayout(3, false));
		scopeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		nameStartsWithSearch = new Button(scopeGroup, SWT.RADIO);
		nameStartsWithSearch.setSelection(true);
		nameStartsWithSearch.setText("Name starts with");
		nameStartsWithSearch.addSelectionListener(new SelectionListener(){ 
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				handleScopeEvent(e);
			}});
	
		nameContainsSearch = new Button(scopeGroup, SWT.RADIO);
		nameContainsSearch.setText("Name contains");
		nameContainsSearch.addSelectionListener(new SelectionListener(){ 
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				handleScopeEvent(e);
			}});
		
		nameAndDefinitionSearch = new Button(scopeGroup, SWT.RADIO);
		nameAndDefinitionSearch.setText("Name and Definition");
		nameAndDefinitionSearch.addSelectionListener(new SelectionListener(){ 
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				handleScopeEvent(e);
			}});
	}
	
	/**
	 * SWT sends a selection event to the button losing the selection as well as to the one gaining
	 * it; only the newly selected one clears the viewer.
	 */
	private void handleScopeEvent(SelectionEvent e) {
		if (((Button)e.getSource()).getSelection()) {
			getGraphicalViewer().setContents(null);
			enableQuery();
		}
	}
	
	/**
	 * Three-column row holding the label, the text field and the Search button.
	 */
	protected void createSearchFieldArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.Term_Label+":");
		
		searchText = new CustomText(composite, SWT.SINGLE | SWT.BORDER, Messages.SearchTermsDialog_3); 
		searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The text is set before the modify listener is added, so the initial value does not
		// cancel or clear anything.
		searchText.setText(initialSearchText);
		searchText.selectAll();
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
					// Any edit stops a pending or running query, hides the searching label and
					// clears results; the new text is searched only when Search is pressed.
					cancel();
					setQueryRunning(false);
					getGraphicalViewer().setContents(null);
					textModified = true;
					enableQuery();
			}
		});
		searchText.forceFocus();
		
		performSearch = new Button(composite, SWT.PUSH);
		performSearch.setText(RDMUIMessages.QueryDialog_search);
		performSearch.setEnabled(true);
		performSearch.addSelectionListener(new SelectionListener(){ 
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				createQuery();
			}});
	}

	/**
	 * Reads every control at the time of the click; for example "cust" with name contains selected
	 * builds a contains query, disables Search and starts the job 500 ms later.
	 */
	protected void createQuery() {
		query = TermUtil.createQuery(repoControl.getActiveRepository(), selectedProject,
				nameStartsWithSearch.getSelection(),
				nameContainsSearch.getSelection(),
				nameAndDefinitionSearch.getSelection(),
				searchText.getText());
		// Search stays disabled until a text, project or scope change calls enableQuery.
		performSearch.setEnabled(false);
		refreshResults();
	}

	protected void enableQuery() {
		performSearch.setEnabled(true);
	}
	
	/**
	 * Creates a Close button instead of the default ones when {@link #showCloseButton} is set,
	 * and makes the search button the default button.
	 * 
	 * @param parent the parent composite
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// With showCloseButton set, Close replaces the default buttons; buttonPressed maps it to
		// OK.
		if (showCloseButton) {
			// create a close button instead of cancel/ok
			createButton(parent, IDialogConstants.CLOSE_ID,
					IDialogConstants.CLOSE_LABEL, false);
		} else
			super.createButtonsForButtonBar(parent);
		
		// Making Search the default button lets Enter in the text field start a search.
		Shell shell = parent.getShell();
		if (shell != null) {
			shell.setDefaultButton(performSearch);
		}
	}
	
    /**
     * Notifies that a button has been pressed. The Close button is handled like OK.
     */
	@Override
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.CLOSE_ID == buttonId) {
			// okPressed sets the OK return code and closes, so close() still collects the
			// selection.
			okPressed();
		} else
			super.buttonPressed(buttonId);
	}
	
	/**
	 * Shows or hides the searching label, indicating whether the query is running.
	 * @param isRunning indicates if the query is running or not.
	 */
	private void setQueryRunning(boolean isRunning) {
		// queryRunning is created in createGraphicalViewer; background callers reach this method
		// only through asyncExec.
		queryRunning.setVisible(isRunning);
	}
	/**
	 * Parameter to indicate whether the search dialog would have a close button instead of OK & Cancel.
	 * @param close true to show a close button
	 */
	public void setShowCloseButton(boolean close) {
		showCloseButton = close;
	}


	/* (non-Javadoc)
	 * @see GraphicalViewerDialog#createRootEditPart()
	 */
	@Override
	protected RootEditPart createRootEditPart() {
		return new ScalableRootEditPart();
	}


	/* (non-Javadoc)
	 * @see GraphicalViewerDialog#configureGraphicalViewer()
	 */
	@Override
	protected void configureGraphicalViewer() {
		
		super.configureGraphicalViewer();
		
		// Vertical scroll bar always shown, and the contents follow the viewport size so the list
		// wraps to the visible width.
		final FigureCanvas canvas = (FigureCanvas)getGraphicalViewer().getControl();
		canvas.setVerticalScrollBarVisibility(FigureCanvas.ALWAYS);
		
		//make the canvas contents track the viewport size
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
		
		// set initial sizes on the layout data for the canvas or the parent
		// composite
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		canvas.setLayoutData(layoutData);
		layoutData = new GridData(GridData.FILL_BOTH);
		// Initial size hints in pixels for the bordered container around the canvas, which grows
		// to fill the dialog.
		layoutData.widthHint = 500;
		layoutData.heightHint = 250;
		canvas.getParent().setLayoutData(layoutData);
		
		addDragSupport();
	}
	
	
	/**
	 * Selected terms can be dragged out as URLs or as link data.
	 */
	private void addDragSupport() {

		getGraphicalViewer().addDragSourceListener(
				new URLDragSourceListener(getGraphicalViewer()));
		getGraphicalViewer().addDragSourceListener(
				new LinkDataDragSourceListener(getGraphicalViewer()));
	}
	
	/**
	 * Called from the job thread while it holds lock; the null shell check skips posting work for
	 * a dialog that is already closed.
	 */
	public void queryFinished(final Results results) {
		// if the shell is gone,
		// either the dialog has been closed or the perspective has changed
		// and the results view disposed.
		// either way, we cannot complete the query, so return now.
		if(getShell() == null) {
			return;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display != null) {
			display.asyncExec(new Runnable() {
				public void run() {
					// if the shell has been disposed,
					// either the dialog has been closed or the perspective has changed
					// and the results view disposed.
					// either way, we cannot complete the query, so return now.
					if(getShell() == null || getShell().isDisposed()) {
						return;
					}

					if(queryRunning != null && !queryRunning.isDisposed()) {
					setQueryRunning(false);
					}
					GraphicalViewer graphicalViewer = getGraphicalViewer();
					if(graphicalViewer != null && graphicalViewer.getControl() != null) {
						// The list is sorted in place with ENTRY_COMPARATOR and then set as viewer
						// contents, which the factory turns into a TermsListEditPart.
						List<TermEntry> entries = (List<TermEntry>) (List<?>) results.getEntries(); // the query made TermEntries
						// sort the results
						Collections.sort(entries, TermUtil.ENTRY_COMPARATOR);

						graphicalViewer.setContents(entries);
					}
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see GraphicalViewerDialog#getCurrentContents
	 * ()
	 */
	@Override
	protected Object getCurrentContents() {
		return currentContents;
	}
	
	/* (non-Javadoc)
	 * @see GraphicalViewerDialog#getEditPartFactory
	 * ()
	 */
	@Override
	protected EditPartFactory getEditPartFactory() {
		// Maps each model type to an edit part: a List to the term list, an EntryGroup to a group,
		// a TermEntry to a term, a String to the no-results part, and anything else to null.
		return new EditPartFactory(){

		
			public EditPart createEditPart(EditPart context, Object model) {
				
				if (model instanceof List) {
					return new TermsListEditPart((List)model);
				}
				if (model instanceof EntryGroup) {
					return new EntryGroupEditPart((EntryGroup)model);
				}
				if (model instanceof TermEntry) {
		

					return new TermEditPart((TermEntry)model, context.getViewer().getResourceManager(), getContents()) {
							@Override
							protected void performOpen() {
								// When the dialog is modal, opening a term closes the dialog so it
								// becomes the selection; otherwise the term's own open action
								// runs.
								if (SearchTermsDialog.this.isModal()) {
									SearchTermsDialog.this.close();
								} else {
									super.performOpen();
								}
							}
						};
				}
				if (model instanceof String) {
					return new NoResultsEditPart((String)model);
				}
				return null;
			}
		};
	}
	
	
	/**
	 * Filled by close() from the viewer selection and read by callers after the dialog closes; it
	 * is appended to and never cleared.
	 */
	private final List<TermEntry> selection = new ArrayList<TermEntry>();
	public List<TermEntry> getSelectedEntries(){
		return selection;
	}
	
	@Override
	public boolean close(){
		
		// A query exists only after Search was pressed, so there is nothing to cancel before that.
		if(query!=null){
			cancel();
		}

		List<?> selectedParts = getGraphicalViewer().getSelectedEditParts();
			
		// Copies the TermEntry model of each selected edit part before super.close() disposes the
		// viewer.
		for(Object o : selectedParts){
			selection.add(((TermEditPart)o).getModel());
		}

		return super.close();
	}
	
	@Override
	protected void createGraphicalViewer(Composite parent) {
		// Bordered container stacking the viewer canvas above the right-aligned searching label.
		Composite container = new Composite(parent, SWT.BORDER);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);

		super.createGraphicalViewer(container);

		queryRunning = new Label(container, SWT.NONE);
		GridData gridData = new GridData (SWT.END, SWT.DEFAULT, false, false);
		queryRunning.setLayoutData(gridData);

		queryRunning.setText(RDMUIMessages.QueryDialog_searching);
		// Hidden until a query starts; the job shows it and queryFinished or a text edit hides it
		// again.
		queryRunning.setVisible(false);
	}
}
