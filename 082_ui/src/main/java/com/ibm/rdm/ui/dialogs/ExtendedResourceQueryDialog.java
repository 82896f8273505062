/*
 * A modal dialog that lets a user pick one or more repository resources by typing a name pattern
 * and narrowing the search by repository and project. The constructor fixes the sort order and
 * name parameter on the shared criteria and builds a first query before any widget exists.
 * Changing the repository or project rebuilds the query, cancelling the old one and moving the
 * shared listener to the new one. Typing updates the name parameter and reschedules the query;
 * when it finishes, the listener moves to the UI thread to hide the searching label and refill the
 * table. OK or a double-click turns the selected rows into URIs and entries, which callers read
 * afterward through getResult and getEntries.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Path;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.ProjectControl;
import com.ibm.rdm.ui.repository.ProjectControlEvent;
import com.ibm.rdm.ui.repository.ProjectControlListener;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.CustomText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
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

/**
 * This dialog searches the repository with an extended resource query.  The dialog allows users 
 * to search for links to resources.
 */
public class ExtendedResourceQueryDialog extends Dialog {
	
	/**
	 * a generic query listener for updating the UI when the query completes. 
	 */
	private QueryListener queryListener = new QueryListener() {
		
		// Widget work is queued onto the display thread with asyncExec, since SWT widgets may only
		// be touched from that thread.
		public void queryFinished(final ResultSet results) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			
			if (display != null) {
				display.asyncExec(new Runnable() {					
					public void run() {
						// The dialog may be closed between the query finishing and this runnable
						// running, so the shell and each widget are checked for disposal before
						// use.
						if ((getShell() != null) && ! getShell().isDisposed()) {						
							if (queryRunning != null && ! queryRunning.isDisposed()) {
								setQueryRunning(false);
							}
							
							if (resultsTable != null && ! resultsTable.isDisposed()) {
								refreshTable(results);
							}
						}
					}
				});
			}
		}
	};
		
	//members
	private String defaultSeachText;
	/**
	 * Turned into SWT.MULTI or SWT.SINGLE by getMulti when the results table is created.
	 */
	private boolean multiSelect;	
	private String okButtonLabel;
	/**
	 * The current query; buildExtendedResourceQuery replaces it, and close cancels it and detaches
	 * queryListener.
	 */
	private Query query;
	private Label queryRunning;
	private RepositoryControl repoControl;
	private ProjectControl projectControl;
	/* Initialize an instance of LocalResourceManager to maintain images in this class */ 
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	/**
	 * Filled by okPressed from the selection, so it stays null if the dialog is cancelled.
	 */
	private URI[] result;
	private List<Entry> entries;
	private String resultsLabel;
	private Table resultsTable = null;
	private String searchFieldLabel;
	private ModifyListener searchListener;
	private Text searchText;
	/**
	 * Rows that show verbose labels from the last selection, kept so they can be reset to short
	 * labels; cleared whenever the table is refilled, because old indices would point at new rows.
	 */
	private int[] previousSelectionIndices = new int[0];
	private String shellText;
	/**
	 * Shared by every query this dialog builds; createQuery rewrites its project list on each
	 * call.
	 */
	private final ExtendedResourceUtil.ExtendedResourceQueryCriteria extendedResourceCriteria;
	
	/**
	 * Repository that queries run against; starts as the default repository and follows the
	 * repository control.
	 */
	protected Repository currentRepository;
	
	/* name parameter of the query; subclasses may supply another one through getDefaultQueryParameter */
	QueryParameter<String> newNameParameter = null;
	
	/**
	 * Name of the project the query is limited to, or null for all projects.
	 */
	private String selectedProject;
	
	/**
	 * Set once the user edits the search text or a default text is given; projectChanged reruns
	 * the search only when it is set.
	 */
	protected boolean textModified;
	
	public ExtendedResourceQueryDialog(Shell parentShell, ExtendedResourceUtil.ExtendedResourceQueryCriteria extendedResourceCriteria, boolean multiSelect) {
		super(parentShell);
		this.extendedResourceCriteria=extendedResourceCriteria;
		
		// When the criteria has no sort list, a new list holding only the name sort is stored;
		// otherwise the name sort is added to the end of the list the criteria already holds.
		List<QueryProperty> sorts=extendedResourceCriteria.getSorts();
		if (sorts==null)
		{
			sorts=new ArrayList<QueryProperty>();
			sorts.add(ResourceProperties.NAME);			
			extendedResourceCriteria.setSorts(sorts);
		}
		else
			sorts.add(ResourceProperties.NAME);
		
		RepositoryDialogChecker.showRepositoryDialog(getShell());
		setShellStyle(getShellStyle() | SWT.RESIZE); // Set resize as an option
		// setDefaults builds the first query here, so query is non-null before any widget or
		// listener can use it.
		setDefaults();
		
		this.multiSelect = multiSelect;
	}
	
	/**
	 * Cancelling and detaching the listener keeps a late result from trying to refresh a dialog
	 * that is closing.
	 */
	public boolean close() {
		if (query != null) {
			query.cancel();
			query.removeQueryListener(queryListener);
		}
		return super.close();
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
 		newShell.setText(getShellText());
		// Every image from getImage belongs to resourceManager, so disposing the manager with the
		// shell frees them all at once.
		newShell.addListener(SWT.Dispose, new Listener() {			
			public void handleEvent(Event event) {
				resourceManager.dispose();
			}
		});
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts disabled; updateButtons enables it once the selection yields at least one URI.
		Button okButton = createButton(parent, IDialogConstants.OK_ID, getOKButtonLabel(), true);
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);	
        createWorkArea(composite); 
        applyDialogFont(composite);  
        // A default search text counts as an edit, so the first project change runs a search with
        // it.
        if (getDefaultSearchFieldText() != null) {
        	textModified = true;
        }
        return composite;
	}

	protected void createRepositoryControl(Composite composite) {
		repoControl = new RepositoryControl(composite, SWT.NONE,
				RepositoryControl.REPOSITORY_PROJECT_STRINGS);
		repoControl.addRepositoryControlListener(new RepositoryControlListener() {
			// Events that carry no repository are ignored, leaving the query and table as they
			// are.
			public void repositoryChanged(RepositoryControlEvent rcEvent) {
				if (rcEvent.getRepository() != null) {
					projectControl.setRepository(rcEvent.getRepository());
					// The query is rebuilt for the new repository, with no project of the old one,
					// and the old results are cleared. The project list follows the same repository.
					currentRepository=rcEvent.getRepository();
					selectedProject=null;
					buildExtendedResourceQuery();
					// Old rows are cleared, but unlike projectChanged no new search is started
					// here.
					resultsTable.removeAll();
				}				
			}
		});
	}

	protected void createResultsArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(composite, 1);
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		label.setLayoutData(gd);
		label.setText(getResultsLabel());

		queryRunning = new Label(composite, SWT.NONE);
		queryRunning.setLayoutData(new GridData(16777224, -1, false, false));
		queryRunning.setText(RDMUIMessages.QueryDialog_searching);
		queryRunning.setVisible(false);

		// getMulti decides whether the table allows one selected row or several.
		resultsTable = new Table(composite, SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER | getMulti());

		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		// The hints give a starting size of 300 by 300; the grab flags let the table grow when the
		// dialog is resized.
		gd.heightHint = 300;
		gd.widthHint = 300;
		resultsTable.setLayoutData(gd);

		resultsTable.addSelectionListener(new SelectionAdapter() {
			// Rows selected last time get their short label back first, then every row now
			// selected gets the verbose label, so a row that stays selected ends up verbose.
			public void widgetSelected(SelectionEvent e) {
				updateButtons();

				TableItem item;
				for (int index : previousSelectionIndices) {
					item = resultsTable.getItem(index);
					Entry entry = (Entry) item.getData();
					item.setText(getElementLabel(entry));
				}
				for (int index : resultsTable.getSelectionIndices()) {
					item = resultsTable.getItem(index);
					Entry entry = (Entry) item.getData();
					item.setText(getElementLabelVerbose(entry));
				}

				// Stored so the next selection change knows which rows to reset.
				previousSelectionIndices = resultsTable.getSelectionIndices();

			}
		});

		resultsTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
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
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gd.grabExcessHorizontalSpace = true;
		label.setLayoutData(gd);
		label.setText(getSearchFieldLabel());
		searchText = new CustomText(composite, SWT.BORDER, RDMUIMessages.QueryDialog_search);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		searchText.setLayoutData(gd);
		String initialtext = getDefaultSearchFieldText();
		if (initialtext == null) {
			initialtext = ""; //$NON-NLS-1$
		}
		searchText.setText(initialtext);
		// Selecting the text lets the first keystroke replace any default text.
		searchText.selectAll();
		// The listener is added after setText, so the initial text does not start a search by
		// itself.
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				textModified = true;
				handleSearchStringChanged(searchText.getText());
			}
		});
		// The down arrow moves focus from the search field to the first result.
		searchText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				handleKeyInput(e.keyCode);
			}
		});
		searchText.forceFocus();

	}	
	
	/**
	 * Creates the main work area.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	protected void createWorkArea(Composite composite) {
		// The repository control must exist before the project control, because
		// createProjectControl reads its active repository; the listeners wired here use
		// resultsTable, which createResultsArea creates before any event can arrive.
		createRepositoryControl(composite);
		createProjectControl(composite);		
		createSearchFieldArea(composite);
		createResultsArea(composite);
	}

	private void createProjectControl(Composite composite) {
		projectControl = new ProjectControl(composite,
				SWT.NONE, repoControl.getActiveRepository(),
				null, true, false, RepositoryControl.REPOSITORY_PROJECT_STRINGS);
		projectControl.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		projectControl.addProjectControlListener(new ProjectControlListener() {
			public void projectChanged(ProjectControlEvent rcEvent) {
				// Choosing all projects clears the filter, so createQuery sets no project list.
				if (rcEvent.isAllProjects()){
					selectedProject=null;
				}					
				else{
					selectedProject=rcEvent.getProjectName();
				}
				
				buildExtendedResourceQuery();
				resultsTable.removeAll();
				// Without an edit or a default text the table stays empty until the user types.
				if (textModified) {
        			handleSearchStringChanged(searchText.getText());
        		}
								
			}

		});
	}

	protected String getDefaultSearchFieldText() {
		return defaultSeachText;
	}

	/**
	 * The image is created through resourceManager, which disposes it when the shell is disposed.
	 */
	private Image getImage(ImageDescriptor imageDesc) {
		return resourceManager.createImage(imageDesc);
	}

	protected int getMulti() {
		return this.multiSelect ? SWT.MULTI : SWT.SINGLE;
	}

	protected String getOKButtonLabel() {
		return okButtonLabel;
	}

	public URI[] getResult() {
		return result;
	}

	/**
	 * @return Returns the resultsLabel.
	 */
	protected String getResultsLabel() {
		return resultsLabel;
	}

	/**
	 * @return Returns the resultsTable.
	 */
	protected Table getResultsTable() {
		return resultsTable;
	}

	/**
	 * @return Returns the searchFieldLabel.
	 */
	protected String getSearchFieldLabel() {
		return searchFieldLabel;
	}

	/**
	 * @return Returns the searchListener.
	 */
	protected ModifyListener getSearchFieldListener() {
		return searchListener;
	}

	/**
	 * Builds one URI per selected row, in selection order, so an empty selection gives an empty
	 * array and never null. Rows holding a URI are used as they are, and a row holding neither an
	 * Entry nor a URI leaves its slot null.
	 */
	protected URI[] getSelectedURI() {
		TableItem[] selection = resultsTable.getSelection();
		URI[] result = new URI[selection.length];
		if (selection.length > 0) {
			for (int i = 0; i < result.length; i++) {
				
				Object listEntry = selection[i].getData();
				if (listEntry instanceof Entry) {
					Entry entry = (Entry)listEntry;
					
					URL url = null;
					
					// for a reference entry, resolve the wrapped resource against the server part of the entry URL
					if ("application/x-com.ibm.rdm.reference+xml".equals(entry.getMimeType())) { //$NON-NLS-1$
						String string = entry.getUrl().toString();
						int indexOf = string.indexOf("/jazz/");
						try {
							url = new URL(string.substring(0, indexOf) + entry.getProperty(ResourceProperties.WRAPPED_RESOURCE).toString());
						} catch (MalformedURLException e) {
							// fall back to the URL of the entry
							url = entry.getUrl();
						}
					} else {
						url = entry.getUrl();
					}
					
					result[i] = URI.createURI(url.toString());
				} else if (listEntry instanceof URI){
					result[i] = (URI)listEntry;
				}
 
			}
			return result;
		} else {
			return result;
		}
	}

	public List<Entry> getEntries() {
		return entries;
	}
	
	/**
	 * Returns null, not an empty list, when no row is selected.
	 */
	protected List<Entry> getSelectedEntries() {
		TableItem[] selection = resultsTable.getSelection();
		List<Entry> list = null;
		if (selection.length > 0) {
			list = new ArrayList<Entry>(selection.length);
			for (int i = 0; i < result.length; i++) {				
				Object listEntry = selection[i].getData();
				if (listEntry instanceof Entry) {
					Entry entry = (Entry)listEntry;
					list.add(entry);
				}
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * @return Returns the shellText.
	 */
	protected String getShellText() {
		return shellText;
	}
	
	private void handleKeyInput(int keyCode) {
		switch (keyCode) {
		case SWT.ARROW_DOWN:
			selectTable();
			break;
		default:
			break;
		}
	}
	
	/**
	 * An empty or null field becomes the search string "*", so a query still runs. The value goes
	 * through getDefaultQueryParameter, which subclasses may override to supply another parameter.
	 */
	protected void handleSearchStringChanged(String text) {
		if (text == null || text.length() == 0) {
			text = "*"; //$NON-NLS-1$
		}
        getDefaultQueryParameter().is(new String[] { text });
        refreshResults();
	}		
	
	protected QueryParameter<String> getDefaultQueryParameter() {
		return newNameParameter;
	}	

	/**
	 * Result and entries are read before super.okPressed closes the dialog and its table.
	 */
	protected void okPressed() {
		setResult(getSelectedURI());
		setEntries(getSelectedEntries());
		
		super.okPressed();
	}
	
	/**
	 * The label shown here is hidden again by queryListener when the query finishes; 200 is passed
	 * as the reschedule delay.
	 */
	protected void refreshResults() {
        setQueryRunning(true);
        query.reschedule(200L);
	}	
	
	/**
	 * Redraw is switched off while the rows are rebuilt, and the finally block always turns it
	 * back on. Project entries get the project folder icon, other entries an icon looked up by
	 * mime type and short name, and a row gets no image if the lookup returns null. Selecting the
	 * first row lets updateButtons enable OK; as a programmatic selection in SWT, it sends no
	 * selection event, so that row keeps its short label.
	 */
	protected void refreshTable(ResultSet results) {
		resultsTable.setRedraw(false);
		try {
			resultsTable.removeAll();
			previousSelectionIndices = new int[0];
			for (Entry entry : results.getEntries()) {
				TableItem item = new TableItem(resultsTable, SWT.NONE);
				item.setText(getElementLabel(entry));
				item.setData(entry);
				ImageDescriptor icon = null;
				if (entry.getMimeType().equalsIgnoreCase(MimeTypeRegistry.PROJECT.getMimeType())) {
					icon = Icons.PROJECT_FOLDER_ICON;
				} else {
					icon = DocumentUtil.lookupImageDescriptor(entry.getMimeType(), entry.getShortName());
				}
				if (icon != null) {
					item.setImage(getImage(icon));
				}
			}
			if (resultsTable.getItemCount() > 0) {
				resultsTable.setSelection(0);
			}
		} finally {
			resultsTable.setRedraw(true);
		}
		updateButtons();
	}

	/**
	 * A short name R with a non-empty path P gives "R (" + the "in" message + " P)"; a null path,
	 * or one with no segments, gives just R.
	 */
	protected String getElementLabel(Entry entry) {
		String result = entry.getShortName();
		Path path = entry.getProperty(ResourceProperties.PATH);
		if (path != null && ! path.getSegments().isEmpty()) {
			result += " (" + RDMUIMessages.QueryDialog_in + " " + path.toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return result;
	}

	/**
	 * Uses the project of that name in the default repository and its folder tag hierarchy for the
	 * entry URL.
	 */
	private String getElementLabelVerbose(Entry entry) {
		String result = entry.getShortName();
		// Generate the full tags path
		String projectName = entry.getProjectName();
		Project project = RepositoryList.getInstance().getDefaultRepository().getProject(projectName);
		ArrayList<FolderTag> tags = FolderUtil
				.getFolderTagHierarchy(project, entry.getUrl());

		StringBuffer sb = new StringBuffer();
		sb.append(" (" + RDMUIMessages.QueryDialog_in + " "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(entry.getProjectName());
		// The tag list is written from its last element to its first: tags [C, B, A] in project
		// Proj give "name (" + the "in" message + " Proj/A/B/C)".
		for (int i = tags.size()-1; i >= 0; i--) {
			sb.append("/"); //$NON-NLS-1$
			// Add the tag name to the full tag path
			sb.append(tags.get(i).getName());
		}
		sb.append(")"); //$NON-NLS-1$
		
		result += sb;
		return result;
	}

	/**
	 * Does nothing on an empty table, so the focus stays in the search field.
	 */
	private void selectTable() {
		if (resultsTable.getItemCount() > 0) {
			resultsTable.select(0);
			resultsTable.setFocus();
		}
	}
	
	/**
	 * Runs from the constructor before any widget exists; a subclass override also runs before
	 * that subclass's own field initializers. The name parameter is put into the criteria before
	 * the first query is built, so createQuery always finds one.
	 */
	protected void setDefaults() {
		// set some default values
		setSearchFieldLabel(RDMUIMessages.QueryDialog_select_resource);
		setResultsLabel(RDMUIMessages.QueryDialog_results);
		setOKButtonLabel(IDialogConstants.OK_LABEL);
		setShellText(RDMUIMessages.QueryDialog_link_to);
		currentRepository=RepositoryList.getInstance().getDefaultRepository();
		newNameParameter = ResourceQuery.newNameParameter(true,true);
		extendedResourceCriteria.setNameParameter(newNameParameter);			
		buildExtendedResourceQuery();
	}
	
	/**
	 * The project list is replaced on every call: a one-element list for a chosen project, or null
	 * for all projects.
	 */
	protected Query createQuery(){
		if (selectedProject!=null)
		{
			extendedResourceCriteria.setProjects(Arrays.asList(currentRepository.getProject(selectedProject)));			
		}
		else
		{
			extendedResourceCriteria.setProjects(null);
		}
		Query query= ExtendedResourceUtil.getInstance().buildExtendedResourceQuery(currentRepository, extendedResourceCriteria,false );
		return query;
	}
	
	/**
	 * The old query is cancelled and detached first, so only the newest query can update the
	 * table.
	 */
	protected void buildExtendedResourceQuery(){
		if (query != null) {
			query.cancel();
			query.removeQueryListener(queryListener);
		}
		query=createQuery();
		query.addQueryListener(queryListener);
		query.setRepository(currentRepository);
	}

	public void setDefaultSearchFieldText(String text) {
		this.defaultSeachText = text;
	}

	public void setOKButtonLabel(String label) {
		this.okButtonLabel = label;
	}
	
	/**
	 * Shows or hides the searching label beside the results label.
	 */
	private void setQueryRunning(boolean running) {
        queryRunning.setVisible(running);
    }

	/**
	 * Varargs, so a single URI or an array can be stored.
	 */
	protected void setResult(URI ... uris) {
		this.result = uris;
	}
		
	protected void setEntries(List<Entry> entries) {
		this.entries = entries;
	}
	
	
	public void setResultsLabel(String label) {
		this.resultsLabel = label;
	}
	
	public void setSearchFieldLabel(String label) {
		this.searchFieldLabel = label;
	}

	public void setSearchListener(ModifyListener listner) {
		this.searchListener = listner;
	}
	
	/**
	 * @param text
	 *            The shellText to set.
	 */
	public void setShellText(String text) {
		this.shellText = text;
	}
	
	/**
	 * Accepts the dialog only when the selection yields at least one URI, the same test
	 * updateButtons uses to enable OK.
	 */
	private void tableDoubleClicked() {
		if (getSelectedURI() != null && getSelectedURI().length > 0) {
			okPressed();
		}
	}
	
	/**
	 * getSelectedURI returns an array as long as the selection, so OK is enabled whenever at least
	 * one row is selected.
	 */
	protected void updateButtons() {
		URI[] selectedURIs = getSelectedURI();
		boolean okEnabled = false;
		if (selectedURIs != null && selectedURIs.length > 0) {
			okEnabled = true;
		}
		getButton(IDialogConstants.OK_ID).setEnabled(okEnabled);
	}
}
