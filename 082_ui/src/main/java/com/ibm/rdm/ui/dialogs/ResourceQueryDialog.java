/*
 * Provides a dialog in which the user picks a repository and project, types search text, and
 * selects one or more resources from a table of query results. Each edit of the search text
 * updates the shared query and reschedules one reusable background job, delayed 500 ms, so only
 * the last of several quick keystrokes starts a run. The job first probes the text as an artifact
 * id, then runs the query, then passes both results to the UI thread, where the table is refilled
 * with the id match on top. A change of repository or project rebuilds the query from the criteria
 * and clears the table. The cancelled flag and the hand-off of results are guarded by one lock
 * object. Pressing OK copies the selected rows' URIs and entries into fields that stay readable
 * after the dialog closes.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.QueryNode;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.ProjectControl;
import com.ibm.rdm.ui.repository.ProjectControlEvent;
import com.ibm.rdm.ui.repository.ProjectControlListener;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.SearchUtil;
import com.ibm.rdm.ui.widget.CustomText;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ResourceQueryDialog extends Dialog {
    /**
     * Delay in milliseconds before a search runs. Because reschedule cancels the pending job
     * first, typing "abc" within 500 ms leads to a single run for "abc".
     */
    private static final int QUERY_DELAY_ON_KEY_PRESSED = 500;
    /**
     * Initial search text. When it is non-null, createDialogArea sets textModified so that the
     * repository and project listeners search with it.
     */
    private String defaultSeachText;
    private boolean multiSelect;
    private String okButtonLabel;

    // potential artifact id based on the enetered text
    private String potentialArtifactId;
    
	/**
	 * Replaced as a whole by buildExtendedResourceQuery, given its search string by
	 * handleSearchStringChanged on the UI thread, and run by QueryJob on the job thread.
	 */
	private Query query;
	/**
	 * Guards the cancelled flag and the check-then-hand-off step in QueryJob.run, so an abort
	 * falls either before the check or after the results have been queued for the table.
	 */
	Object lock = new Object();
	/**
	 * A single job instance is used for every search in this dialog.
	 */
	QueryJob job = new QueryJob();
	
	class QueryJob extends Job {

		/**
		 * Set by abort when the dialog closes. This flag is separate from Job.cancel, and it is
		 * checked after the HEAD request and after the query, so an aborted run never reaches the
		 * table.
		 */
		boolean cancelled = false;
		
		public QueryJob() {
			super("Query"); //$NON-NLS-1$
		}

		void abort() {
			synchronized (lock) {
				cancelled = true;				
			}
		}
		
		/**
		 * Shows the searching label, tries the text as an artifact id, runs the query, and then
		 * either marks the results cancelled or hands them to queryFinished. The query's status is
		 * returned, or OK when there is no display.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			if (display != null){
			    display.asyncExec(new Runnable() {
			        public void run() {
			            // check if the dialog has been closed; if so we can just exit
			            if(getShell() == null || getShell().isDisposed()) {
			                return;
			            }

			            // Shown here and hidden again by the runnable that queryFinished posts.
			            setQueryRunning(true);
			        }
			    });
			
				Entry matchFromId = null;
		       // Clears a previous abort so that this fresh run is not reported as cancelled.
		       cancelled = false;
	           // Set by handleSearchStringChanged through SearchUtil.getResourceId, and null when
	           // the text does not look like an id.
	           if(potentialArtifactId != null) {
	               final String urlString = currentRepository.getJFSRepository().getResourcesUrl().toString() + "/" + potentialArtifactId;  //$NON-NLS-1$
	                try {
	                    // A HEAD request first, so an id that does not exist costs no property
	                    // fetch. Only a 200 response, with no abort, leads to fetching the entry's
	                    // properties.
	                    RestResponse response = RRCRestClient.INSTANCE.performHead(currentRepository.getJFSRepository(), urlString);
	                    if(200 == response.getResponseCode() && !cancelled) {
	                        Entry e = FetchProperties.fetch(currentRepository.getJFSRepository(), urlString);
	                        // The entry is kept only when its resource context id maps to a known
	                        // project and the dialog's filters accept it.
	                        if(ProjectUtil.getInstance().getProjectByResourceContextId(currentRepository.getJFSRepository(), e.getProperty(ResourceProperties.RESOURCE_CONTEXT_ID)) != null) {
	                            if(acceptResultsFromArtifactIdMatch(e))
	                            {
		                              matchFromId = e;
		                        }
	                        }
	                    }
	                } catch (IOException e1) {
	                	//failed to find an artifact matching the id
	                }
	            }
				
				// if we got any results from the head request, we will include it as the first hit.
				
				Results results = query.runOptimized();
				
				synchronized (lock) {
					if (cancelled){
						// The status is replaced with CANCEL so that the job reports the run as
						// cancelled and the table keeps its rows.
						results.setStatus(new Status(IStatus.CANCEL, "com.ibm.rdm.repository.client", "Query Canceled")); //$NON-NLS-1$ //$NON-NLS-2$
						return results.getQueryStatus();
					}			
					queryFinished(matchFromId, results);
				}
				return results.getQueryStatus();
			}
			// Without a display, nothing is queried and the table is not touched.
			return Status.OK_STATUS;
		}
		
	}
	
	public void schedule(long delay){
		job.schedule(delay);
	}

/**
 * Check the entry returned from a artifact_id match, and determine if it should be included in the results.
 * False is returned when the:
 *  - dialog is filtering on a specific project,
 *      and only add the artifact if it is in a matching project (global assets are filtered out)
 *  - the criteria specifies a list of mimetypes,
 *      and only add the artifact if it is has a matching mime type
 */
public boolean acceptResultsFromArtifactIdMatch(Entry e) {
	// A null mime-type list means no restriction. Otherwise, an entry whose mime type is missing
	// from the list is rejected; for example, an image/png entry against a list holding only
	// text/html is rejected.
	if (this.criteria.getMimeTypes() != null && ! this.criteria.getMimeTypes().contains(e.getMimeType())) {
        return false;
	}
	// selectedProject is null when all projects are chosen, so every project then passes.
	if (this.selectedProject != null && !this.selectedProject.equals((e.getProjectName()))) {
        return false;
	}
	return true;
}

	/**
	 * Cancelling before scheduling drops a run that has not yet started, which gives the delay its
	 * debounce effect.
	 */
	public void reschedule(long delay){
		job.cancel();
		schedule(delay);
	}

	/**
	 * Sets the abort flag first so that a run already executing discards its results, then cancels
	 * any pending run.
	 */
	public void cancel(){
		job.abort();
		job.cancel();
	}	

	/**
	 * Called on the job thread while the lock is held. postProcess runs there too, and the widget
	 * updates are posted to the UI thread.
	 */
	public void queryFinished(final Entry idMatch, final Results results) {
		// getShell is null once the dialog has closed, so no post-processing or table update
		// happens.
		if (getShell() != null){
		postProcess(results);
        Display display = PlatformUI.getWorkbench().getDisplay();
        if (display != null) {
            display.asyncExec(new Runnable() {
                public void run() {
                    // check if the dialog has been closed; if so we can just exit
                    if (getShell() == null || getShell().isDisposed()) {
                        return;
                    }

                    if (queryRunning != null && !queryRunning.isDisposed()) {
                        setQueryRunning(false);
                    }

                    if (resultsTable != null && !resultsTable.isDisposed()) {
                        refreshTable(idMatch, results);
                    }
                }
            });
        }
	}
	}
	
	
	/**
	 * Owns every image that getImage creates. It is disposed when the shell is disposed, so table
	 * icons must not outlive the dialog.
	 */
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	/**
	 * Null until OK is pressed, then holds one slot per selected row.
	 */
	private URI[] result;
	private List<Entry> entries;
	private String resultsLabel;
	private Table resultsTable = null;

	private String searchFieldLabel;
	private ModifyListener searchListener;
	private Text searchText;
	/**
	 * Reset whenever the table is rebuilt, so stale indices never refer to removed rows.
	 */
	private int[] previousSelectionIndices = new int[0];
	private String shellText;
	
	/**
	 * Supplies the folders, mime types, properties and sorts for createQuery, and the mime filter
	 * for the artifact id match.
	 */
	private final ResourceQueryUtil.ResourceQueryCriteria criteria;
	
	/**
	 * The currently selected Repository
	 */
	protected Repository currentRepository;
	
    /**
     * Parameter used to filter on resources by name
     */
    QueryParameter<String> newNameParameter= null;
	
	/**
	 * The chosen project name, or null for all projects. It is reset on a repository change
	 * because project names belong to a repository.
	 */
	private String selectedProject;

    /**
     * Once true, a repository or project change re-runs the search with the current text rather
     * than leaving the table empty.
     */
    protected boolean textModified;
	private Project defaultProject;
	
	public ResourceQueryDialog(Shell parentShell, ResourceQueryUtil.ResourceQueryCriteria criteria, boolean multiSelect){
		this(parentShell, criteria, multiSelect, null);
	}
	
	/**
	 * The criteria must be assigned before setDefaults, because setDefaults builds the first query
	 * from it. The sorts list is made non-null here so that createQuery can always call toArray on
	 * it. multiSelect is set after setDefaults, but it is only read when the table is created.
	 */
	public ResourceQueryDialog(Shell parentShell, ResourceQueryUtil.ResourceQueryCriteria criteria, boolean multiSelect, Project defaultProject){
	    
		super(parentShell);
		this.criteria = criteria;
		this.defaultProject = defaultProject;
		
	     //Always sort by name.
        List<QueryProperty> sorts= criteria.getSorts();
        if(sorts == null) {
            sorts= new ArrayList<QueryProperty>();
            sorts.add(ResourceProperties.NAME);
            criteria.setSorts(sorts);
        }else{
            sorts.add(ResourceProperties.NAME);
        }
		
		RepositoryDialogChecker.showRepositoryDialog(getShell());
	    // Adds resizing to the default dialog shell style.
	    setShellStyle(getShellStyle() | SWT.RESIZE);
		setDefaults();
		this.multiSelect = multiSelect;
	}
	
	/**
	 * Hook for subclasses, called on the job thread before the table update is posted; it does
	 * nothing by default.
	 */
	protected void postProcess(Results results){
	}
	
	
	@Override
	public boolean close() {
	    if ( query != null )
	        cancel();
		return super.close();
	}
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getShellText());
		// Releases the images held by resourceManager together with the shell.
		newShell.addListener(SWT.Dispose, new Listener() {
			
			public void handleEvent(Event event) {
				resourceManager.dispose();
			}
		});
	}
	

	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID, getOKButtonLabel(), true);
		// Stays disabled until updateButtons sees a selected row that carries a URI.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
	
		createWorkArea(composite);
	
	    applyDialogFont(composite);

	    // ensure that a search is performed if there is initial search string
        if(getDefaultSearchFieldText() != null) {
            // The default text is set before the modify listener is attached, so no query runs at
            // that point. This flag lets the repository and project listeners start the search.
            textModified= true;
        }

        return composite;
	}

	protected void createRepositoryControl(Composite parent) {
		repoControl = new RepositoryControl(parent, SWT.NONE, RepositoryControl.REPOSITORY_PROJECT_STRINGS);
		repoControl.addRepositoryControlListener(new RepositoryControlListener() {
			
			public void repositoryChanged(RepositoryControlEvent rcEvent) {
				if (rcEvent.getRepository() != null){
					// The project control is pointed at the new repository.
					currentRepository = rcEvent.getRepository();
					selectedProject = null;
					projectControl.setRepository(rcEvent.getRepository());
					// The query is rebuilt for the new repository. Stale rows are cleared until
					// the next query finishes.
					buildExtendedResourceQuery();
					resultsTable.removeAll();
					// The old query's search string does not carry over to the rebuilt query, so
					// the current text is applied again.
					if(textModified) {
						handleSearchStringChanged(searchText.getText());
					}
				}
			}
		});
	}

	protected void createResultsArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns: the results label on the left and the searching indicator on the right; the
		// table spans both.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
		Label label = new Label(composite, 1);
		GridData gd = new GridData(SWT.FILL);
		label.setLayoutData(gd);
		label.setText(getResultsLabel());
		
		queryRunning = new Label(composite, SWT.NONE);
		queryRunning.setLayoutData(new GridData(SWT.END, SWT.DEFAULT, false, false));
		queryRunning.setText(RDMUIMessages.QueryDialog_searching);
		queryRunning.setVisible(false);
				
		// getMulti chooses SWT.MULTI or SWT.SINGLE from the constructor flag.
		resultsTable = new Table(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | getMulti());
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.heightHint = 300;
		gd.widthHint = 300;
		resultsTable.setLayoutData(gd);
		
		resultsTable.addSelectionListener(new SelectionAdapter() {
				
			public void widgetSelected(SelectionEvent e) {
					// Re-evaluates the OK button on every selection change.
					updateButtons();
					for (int index: previousSelectionIndices){
						TableItem item = resultsTable.getItem(index);
						Entry entry = (Entry) item.getData();
					}
					for (int index: resultsTable.getSelectionIndices()){
						TableItem item = resultsTable.getItem(index);
						Entry entry = (Entry) item.getData();
					}
					previousSelectionIndices = resultsTable.getSelectionIndices();
				}
		});
			
		resultsTable.addMouseListener(new MouseAdapter() {
			
			public void mouseDoubleClick(MouseEvent e) {
				// A double click accepts the row only if it yields a URI.
				tableDoubleClicked();
			}
		});
	}

	
	protected void createSearchFieldArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));	
		
		Label label = new Label(composite, SWT.NONE);
		GridData gd = new GridData(SWT.FILL);
		gd.grabExcessHorizontalSpace = true;
		label.setLayoutData(gd);
		label.setText(getSearchFieldLabel());
	
		searchText = new CustomText(composite, SWT.BORDER, RDMUIMessages.QueryDialog_search);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		searchText.setLayoutData(gd);
		String initialtext = getDefaultSearchFieldText();
		if (initialtext == null){
			initialtext = ""; //$NON-NLS-1$
		}
		searchText.setText(initialtext);
		// Selects the default text so that the first keystroke replaces it.
		searchText.selectAll();
	
		searchText.addModifyListener(new ModifyListener() {
	
			public void modifyText(ModifyEvent e) {
				// Each edit marks the text as user-modified and reschedules the delayed search.
				textModified= true;
				handleSearchStringChanged(searchText.getText());
			}
		});
	
		searchText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// The down arrow moves focus from the text field into the table.
				handleKeyInput(e.keyCode);

			}
		});
		searchText.forceFocus();
	}

	protected void createWorkArea(Composite composite) {
		createRepositoryControl(composite);
		createProjectControl(composite);
		createSearchFieldArea(composite);
		createResultsArea(composite);
	}

	private void createProjectControl(Composite composite) {
		
		// Reads the repository control's active repository, so createWorkArea must create the
		// repository control first.
		projectControl = new ProjectControl(composite, SWT.NONE, repoControl.getActiveRepository(), defaultProject, true, false, RepositoryControl.REPOSITORY_PROJECT_STRINGS);
		projectControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		
		projectControl.addProjectControlListener(new ProjectControlListener() {
			@Override
			public void projectChanged(ProjectControlEvent rcEvent) {
				// All projects maps to null, which leaves the rebuilt query without a resource
				// context.
				if (rcEvent.isAllProjects()){
					selectedProject = null;
				}else{
					selectedProject = rcEvent.getProjectName();
				}
				buildExtendedResourceQuery();
				resultsTable.removeAll();
		        if(textModified) {
		            handleSearchStringChanged(searchText.getText());
		        }

			}
		});
	}

	
	protected String getDefaultSearchFieldText(){
		return defaultSeachText;
	}

	private Image getImage(ImageDescriptor imageDesc) {
		// The image is owned by resourceManager and must not be disposed by the caller.
		return resourceManager.createImage(imageDesc);
	}

	protected int getMulti() {
		return multiSelect ? SWT.MULTI : SWT.SINGLE;
	}

	protected String getOKButtonLabel(){
		return okButtonLabel;
	}
	
	public URI[] getResult() {
		return result;
	}
	
	protected String getResultsLabel(){
		return resultsLabel;
	}
	
	protected Table getResultsTable() {
		return resultsTable;
	}
	
	protected String getSearchFieldLabel(){
		return searchFieldLabel;
	}

	protected ModifyListener getSearchFieldListener(){
		return searchListener;
	}

	/**
	 * Returns one slot per selected row, and an empty array rather than null when nothing is
	 * selected. Entry data becomes a URI built from its URL, URI data is used as it is, and any
	 * other row leaves null. For example, the gray separator row has no data, so selecting it
	 * gives [null] and updateButtons keeps OK disabled.
	 */
	protected URI[] getSelectedURI() {
		TableItem[] selection = resultsTable.getSelection();
		URI[] result = new URI[selection.length];
		if (selection.length > 0){
			for (int i=0; i < result.length; i++){
				Object listEntry = selection[i].getData();
				if (listEntry instanceof Entry) {
					Entry entry = (Entry)listEntry ;
					URL url = entry.getUrl();
					result[i] = URI.createURI(url.toString());
				} else if(listEntry instanceof URI) {
					result[i] = (URI) listEntry;
				}
			}
			return result;
		}
		
		return result;
	}

	/**
	 * @return - the entries selected when the dialog was confirmed
	 */
	public List<Entry> getEntries() {
	    return this.entries;
	}
	
	/**
	 * @return - selected entries. 
	 */
	protected List<Entry> getSelectedEntries() {
	    // Returns null when nothing is selected. Rows whose data is not an Entry, such as the
	    // separator, are skipped.
	    TableItem[] selection = resultsTable.getSelection();
	    List<Entry> list= null;
	        if (selection.length > 0){
	            list= new ArrayList<Entry>(selection.length);
	            for (int i=0; i < result.length; i++){
	                Object listEntry = selection[i].getData();
	                if (listEntry instanceof Entry) {
	                    Entry entry = (Entry)listEntry ;
	                    list.add(entry);
	                }
	            }
	            return list;
	        }
	        
	        return list;
	}

	protected String getShellText(){
		return shellText;
	}
	
	private void handleKeyInput(int keyCode) {
		if (keyCode == SWT.ARROW_DOWN){
			selectTable();
		}
	}
	
	
	protected void handleSearchStringChanged(String searchString) {
		
		// A null string clears the text search and the artifact id. Otherwise, the text becomes
		// both a title-starts-with filter and a possible artifact id.
		if(searchString == null) {
		    potentialArtifactId = null;
		    query.setTextSearchString(null);
		} else {
		    potentialArtifactId = SearchUtil.getResourceId(searchString);
		    query.setSearchParamForTitleStartsWith(searchString);
		}
		refreshResults();
	}
	
	private ProjectControl projectControl;
	private RepositoryControl repoControl;
	private Label queryRunning;
	
	/**
	 * @return A project instance from the current repository & project name.
	 *      May be null if none was chosen.
	 */
	private com.ibm.rdm.client.api.Project getProject() {
		// Both a repository and a chosen project are needed; otherwise the result is null.
		if (currentRepository != null && selectedProject != null)
		{
			return currentRepository.getJFSRepository().getProject(selectedProject);
		}
		return null;
	}

    /**
     * Get the query parameter used to filter on resource names.
     * 
     * @return query parameter filter on name. Might be null. 
     */
    protected QueryParameter<String> getDefaultQueryParameter() {
        return newNameParameter;
    }
	
	@Override
	protected void okPressed() {
		// Both values are captured before super.okPressed closes the dialog and disposes the
		// table.
		setResult(getSelectedURI());
		setEntries(getSelectedEntries());
		super.okPressed();
	}
	
	protected void refreshResults() {
		this.reschedule(QUERY_DELAY_ON_KEY_PRESSED);
	}
	
	protected void refreshTable(Entry idEntry, Results results) {
		// Redraw is suspended while the rows are rebuilt and is restored in the finally block,
		// even if filling the table throws.
		resultsTable.setRedraw(false);
		try {
			resultsTable.removeAll();
			previousSelectionIndices = new int[0];
			List<Entry> entries = results.getEntries();
			
			if(idEntry != null)
			{
				// The id match comes first, with its id in the label, followed by a gray separator
				// row. With one match and three results there are five rows: match, separator and
				// three entries.
				handleEntry(idEntry, true);
				TableItem item = new TableItem (resultsTable, SWT.NONE);
				item.setForeground(ColorConstants.gray);

				// The separator row is still added when there are no query results, but it then
				// has no text.
				if(!entries.isEmpty())
					item.setText("- - - - - - - - - - - - - - - -"); //$NON-NLS-1$
			}
			for (int i=0; i < entries.size(); i++) {
				final Entry entry = entries.get(i);
				handleEntry(entry, false);
			}
			// Selet the first index (only if there are items)
			if (resultsTable.getItemCount() > 0) {
			    // Selecting row 0 lets updateButtons enable OK straight away when that row has a
			    // URI.
			    resultsTable.setSelection(0);
			}
		} finally {
			resultsTable.setRedraw(true);
		}
		updateButtons();
	}

	protected void handleEntry(final Entry entry, boolean includeIdInLabel) {
		// Entries without a TITLE property get no row at all, so the row count can be smaller than
		// the number of results.
		if (entry.getProperty(ResourceProperties.TITLE) != null) {
			TableItem item = new TableItem (resultsTable, SWT.NONE);
			item.setText(getElementLabel(entry, includeIdInLabel));
			item.setData(entry);
			ImageDescriptor icon = null;
			// Project resources get the folder icon; other resources get an icon looked up from
			// their mime type and short name, and may have none.
			if(entry.getMimeType().equalsIgnoreCase(MimeTypeRegistry.PROJECT.getMimeType()))
			{
					icon = Icons.PROJECT_FOLDER_ICON;
			}
			else
			{
				icon = DocumentUtil.lookupImageDescriptor(entry.getMimeType(),entry.getShortName());
			}
			if (icon != null){
				item.setImage(getImage(icon));
			}
		}
	}	

	protected String getElementLabel(Entry entry, boolean includeIdInLabel) {
		String result = entry.getShortName();
		boolean doId = includeIdInLabel;

		String id = entry.getArtifactId();
		// The id is added only on request and when the entry has one. The short name and id are
		// bound into the message pattern; otherwise the label is just the short name.
		if (doId && id != null)
			result = NLS.bind(Messages.RecentActivityUtil_How_Recent_Title, result, id);
		
		return result;
	}
	
	private String getElementLabelVerbose(Entry entry) {
		// Builds "name (in project/.../folder)" from the folder tag hierarchy, walking the list
		// from last to first, so tags [A, B] give "name (in proj/B/A)". It resolves the project in
		// the default repository.
		String result = entry.getShortName();
	
		String projectName = entry.getProjectName();
		Repository repo = RepositoryList.getInstance().getDefaultRepository();
		Project project = repo.getProject(projectName);
	
		ArrayList<FolderTag> tags = FolderUtil.getFolderTagHierarchy(project, entry.getUrl());
		
		StringBuffer sb = new StringBuffer();
		sb.append(" (" + RDMUIMessages.QueryDialog_in + " "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(entry.getProjectName());
		for (int i = tags.size()-1;  i >= 0; i--){
			sb.append("/"); //$NON-NLS-1$
			sb.append(tags.get(i).getName());
		}
		sb.append(")"); //$NON-NLS-1$
		result = result + sb;
		return result;
	}
	
	
	private void selectTable() {
		// Select the first index (only if there are items)
        if(resultsTable.getItemCount() > 0) {
            resultsTable.select(0);
            resultsTable.setFocus();
        }
	}

	
	/**
	 * Called from the constructor before any widget exists. Subclasses can override the labels,
	 * and the first query is built against the default repository.
	 */
	protected void setDefaults(){
		setSearchFieldLabel(RDMUIMessages.QueryDialog_select_resource);
		setResultsLabel(RDMUIMessages.QueryDialog_results);
		setOKButtonLabel(IDialogConstants.OK_LABEL);
		setShellText(RDMUIMessages.QueryDialog_link_to);
		
		// Start from the default repository.
        currentRepository = RepositoryList.getInstance().getDefaultRepository();

        buildExtendedResourceQuery();
	}		
	
	
	/**
	 * Builds a fresh query: repository, optional project context, a part-of condition on the
	 * resources URL, folder and mime-type filters, the properties to fetch and the sort order. The
	 * search text is not included; handleSearchStringChanged adds it.
	 */
	protected com.ibm.rdm.repository.client.query.model.Query createQuery() {
		com.ibm.rdm.repository.client.query.model.Query query = 
			new com.ibm.rdm.repository.client.query.model.Query();
		
		query.setRepository(currentRepository.getJFSRepository());
		if (selectedProject != null)
		{
	                        query.setResourceContext(new com.ibm.rdm.client.api.Project[] {
	                        	currentRepository.getProject(selectedProject).getJFSProject()});
		}
		
		query.addCondition(ResourceParameters.newPartOfParameter(currentRepository.getJFSRepository().getResourcesUrl(), false));
        
        // build the query graph    
        QueryNode root = new QueryNode(QueryNode.Operation.and);
        query.setRootNode(root);
              
        QueryNode filters = new QueryNode(QueryNode.Operation.and);
        boolean addFilters = false;

        // folders specified for the query?
        if(criteria.getFolders() != null && !criteria.getFolders().isEmpty())
        {
            QueryNode folderParameterNode = null;
            
            // For example, folders [f1, f2] give an OR node of two parent-folder parameters, and
            // null URIs are skipped. A single null folder adds no folder filter.
            if(criteria.getFolders().size() != 1) { // more than one folder; need a sub or node
                folderParameterNode = new QueryNode(QueryNode.Operation.or);
                for(String folderURI : criteria.getFolders()) {
                    if(folderURI != null) {
                        folderParameterNode.addNodes(ResourceParameters.newParentFolderParameter(folderURI));
                    }
                }
            } else { // single folder; don't need sub node
                String singleURI = criteria.getFolders().get(0);
                if(singleURI != null) {
                    folderParameterNode = ResourceParameters.newParentFolderParameter(singleURI);
                }
            }
            
            if(folderParameterNode != null) {
                filters.addNodes(folderParameterNode);
                addFilters = true;
            }
        }
      
		if (criteria.getMimeTypes() != null && !criteria.getMimeTypes().isEmpty())
		{	
			query.addCondition( ResourceParameters.newFormatParameter(criteria.getMimeTypes().toArray(new String[]{})));
		}
		
        if(addFilters) {
            root.addNodes(filters);
        }
        
        List<QueryParameter> rootNodeParameters = new ArrayList<QueryParameter> ();
        if(root != null) {
            // Collects every parameter in the node tree and adds each one to the query as a flat
            // condition.
            root.getAllParameters(rootNodeParameters);
        
            for(QueryParameter parameter : rootNodeParameters) {
                query.addCondition(parameter);   
            }
        }
       
        // Wrapper content types need the mime type and wrapped reference properties. The remaining
        // properties come either from the criteria or from all properties except CONTENT_TYPE.
        if(criteria.getWrapperContentTypes() != null && criteria.getWrapperContentTypes().size() > 0) {
    		query.addProperty(ResourceProperties.MIME_TYPE);		
    		query.addProperty(ResourceProperties.WRAPPED_REFERENCE);
    		
            if(criteria.getProperties() == null) {
                for(QueryProperty prop: ResourceProperties.ALL_PROPERTIES) {
                    // don't overwrite the included CONTENT_TYPE property
                    if(ResourceProperties.CONTENT_TYPE != prop) {
                        query.addProperty(prop);
                    }
                }
            } else { 
                query.addProperty(criteria.getProperties().toArray(new QueryProperty[criteria.getProperties().size()]));
            }    		
        } else if(criteria.getProperties() != null) {
            query.addProperty(criteria.getProperties().toArray(new QueryProperty[criteria.getProperties().size()]));
        } else {
            query.addProperty(ResourceProperties.ALL_PROPERTIES);
        }
        
        // make sure there is a sort
        query.setSortBy(criteria.getSorts().toArray(new QueryProperty[0]));
        query.setUseGraphClause(true);
        
		return query;
	}
	
	// re-creates the query from the current repository, project and criteria
	protected void buildExtendedResourceQuery() {
        // Replaces the query as a whole, so any search string set on the old query is lost until
        // handleSearchStringChanged runs again.
        query = createQuery();
        query.setRepository(currentRepository.getJFSRepository());
	}

	public void setDefaultSearchFieldText(String text) {
		this.defaultSeachText = text;
	}
	
	public void setOKButtonLabel(String string) {
		this.okButtonLabel = string;
	}
	
	private void setQueryRunning(boolean flag){
		// Touches a widget, so it must run on the UI thread; the job posts it through asyncExec.
		queryRunning.setVisible(flag);
	}
	
	protected void setResult(URI... result) {
		this.result = result;
	}
	
	protected void setEntries(final List<Entry> entries) {
            this.entries = entries;
    }

	public void setResultsLabel(String string) {
		this.resultsLabel = string;
	}
	
	
	public void setSearchFieldLabel(String string) {
		this.searchFieldLabel = string;
	}
	
	public void setSearchListener(ModifyListener listner){
		this.searchListener = listner;
	}
	
	
	public void setShellText(String string) {
		this.shellText = string;
	}
	
	private void tableDoubleClicked() {
		// Accepts the double click only when the first selected row yields a URI, so the separator
		// row is ignored.
		URI[] selectedURI = getSelectedURI();
		if (( selectedURI != null) && (selectedURI.length>0) && (selectedURI[0]!=null))
		    okPressed();
	}
		
	protected void updateButtons() {
		boolean enabled = false;
		// OK is enabled only when the first selected row yields a URI; an empty selection or the
		// separator row leaves it disabled.
		URI[] selectedURIs = getSelectedURI();
		
		if (selectedURIs != null && selectedURIs.length > 0){
			if (selectedURIs[0] != null){
				enabled = true;
			}
		}
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}
	
}
