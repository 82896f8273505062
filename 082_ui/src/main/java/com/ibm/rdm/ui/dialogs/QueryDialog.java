/*
 * Runs a repository query and shows the resources it finds in a table, so the user can pick one or
 * more of them. The constructor calls setDefaults, which builds the query through the subclass's
 * createQuery hook and attaches queryListener. Each edit of the search text updates the subclass's
 * default parameter and reschedules the query. The listener hands the finished results to the UI
 * thread, where refreshTable rebuilds the rows. On OK, the selected rows become URIs and entries
 * that callers read from getResult and getEntries after the dialog closes.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Path;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.CustomText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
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

public abstract class QueryDialog extends Dialog {

	private String defaultSeachText;

	private boolean multiSelect;

	private String okButtonLabel;

	/**
	 * Created in setDefaults during construction, so it exists before any widget and before any
	 * listener below can reschedule it.
	 */
	private Query query;

	/**
	 * queryFinished is not assumed to run on the UI thread, so table work is posted with asyncExec
	 * onto the workbench display.
	 */
	private QueryListener queryListener = new QueryListener() {

		public void queryFinished(final ResultSet results) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable() {
					public void run() {
						// The runnable can run after the dialog has closed; once the shell is
						// gone, the table and labels must not be touched.
						if (getShell() == null || getShell().isDisposed()) {
							return;
						}

						setQueryRunning(false);
						refreshTable(results);
					}
				});
		}
	};

	private Label queryRunning;

	private RepositoryControl repoControl;

	/**
	 * Owns every row icon made by getImage; the images are freed together when the shell is
	 * disposed.
	 */
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

	/**
	 * Set only by okPressed; it stays null if the dialog is cancelled.
	 */
	private URI[] result;

	private List<Entry> entries;

	private String resultsLabel;

	private Table resultsTable = null;

	private String searchFieldLabel;

	private ModifyListener searchListener;

	private Text searchText;

	/**
	 * Rows that currently show the verbose label, so the next selection change can put them back
	 * to the short label.
	 */
	private int[] previousSelectionIndices = new int[0];

	private String shellText;

	public QueryDialog(Shell parentShell, boolean multiSelect) {
		super(parentShell);
		RepositoryDialogChecker.showRepositoryDialog(getShell());

		setShellStyle(getShellStyle() | SWT.RESIZE);
		// This runs createQuery while the superclass constructor is still running, before any
		// subclass constructor body, so createQuery must not depend on state those bodies set.
		setDefaults();
		this.multiSelect = multiSelect;
	}

	public boolean close() {
		// Detaching stops later query completions from posting work for this dialog.
		if (query != null) {
			query.removeQueryListener(queryListener);
		}
		return super.close();
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getShellText());
		// Disposing with the shell, rather than in close, also covers the shell being disposed by
		// other means.
		newShell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				resourceManager.dispose();
			}
		});
	}

	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID, getOKButtonLabel(), true);
		// OK stays disabled until updateButtons finds at least one selected row.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected Control createDialogArea(Composite parent) {
		// Create overall composite
		Composite composite = (Composite) super.createDialogArea(parent);
		createWorkArea(composite);
		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Called once, from setDefaults; the returned query is the one every search, repository change
	 * and condition setter acts on.
	 */
	protected abstract Query createQuery();

	protected void createRepositoryControl(Composite parent) {
		repoControl = new RepositoryControl(parent, SWT.NONE);
		// Choosing another repository retargets the same query and reruns it; a null repository is
		// ignored, and the query keeps its previous one.
		repoControl.addRepositoryControlListener(new RepositoryControlListener() {
			public void repositoryChanged(RepositoryControlEvent rcEvent) {
				if (rcEvent.getRepository() != null) {
					query.setRepository(rcEvent.getRepository());
					refreshResults();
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
		GridData gd = new GridData(SWT.FILL);
		label.setLayoutData(gd);
		label.setText(getResultsLabel());
		
		// Shown by refreshResults and hidden when results arrive, so it is visible only while a
		// query is outstanding.
		queryRunning = new Label(composite, SWT.NONE);
		queryRunning.setLayoutData(new GridData(SWT.END, SWT.DEFAULT, false, false));
		queryRunning.setText(RDMUIMessages.QueryDialog_searching); 
		queryRunning.setVisible(false);
		
		// Spans both grid columns, beneath the results label and the searching indicator that
		// share the first row.
		resultsTable = new Table(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | getMulti());
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.heightHint = 300;
		gd.widthHint = 300;
		resultsTable.setLayoutData(gd);
		resultsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only the rows whose selection changed get their text rewritten, which keeps the
				// verbose lookup to one or a few rows per click.
				updateButtons();
				
				// fix the text of previously selected element
				for (int index : previousSelectionIndices) {
					// Indices are cleared when refreshTable calls removeAll, so an index here
					// points at a current row.
					TableItem item = resultsTable.getItem(index);
					Entry entry = (Entry) item.getData();
					item.setText(getElementLabel(entry));
				}
				
				// fix text of newly selected elements
				for (int index : resultsTable.getSelectionIndices()) {
					TableItem item = resultsTable.getItem(index);
					Entry entry = (Entry) item.getData();
					item.setText(getElementLabelVerbose(entry));
				}
				// Saved after relabelling, so the next event restores exactly these rows.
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
		GridData gd = new GridData(SWT.FILL);
		gd.grabExcessHorizontalSpace = true;
		label.setLayoutData(gd);
		label.setText(getSearchFieldLabel());
		
		searchText = new CustomText(composite, SWT.BORDER, RDMUIMessages.QueryDialog_search); 
		gd = new GridData(GridData.FILL_HORIZONTAL);
		searchText.setLayoutData(gd);
		// The default text is set before the modify listener is added, so it does not start a
		// query of its own.
		searchText.setText(getDefaultSearchFieldText());
		searchText.selectAll();
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleSearchStringChanged(searchText.getText());
			}
		});
		searchText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				handleKeyInput(e.keyCode);
			}
		});
		searchText.forceFocus();
	}

	/**
	 * The order of these calls is the order the three areas stack inside the dialog's composite.
	 */
	protected void createWorkArea(Composite composite) {
		createRepositoryControl(composite);
		createSearchFieldArea(composite);
		createResultsArea(composite);
	}

	/**
	 * Updated in place on each edit of the search text, so it must be one of the conditions of the
	 * query built by createQuery for typing to change the results.
	 */
	protected abstract QueryParameter<String> getDefaultQueryParameter();

	/**
	 * @return the defaultSeachText
	 */
	protected String getDefaultSearchFieldText() {
		return defaultSeachText;
	}

	private Image getImage(ImageDescriptor imageDesc) {
		return resourceManager.createImage(imageDesc);
	}

	protected int getMulti() {
		return multiSelect ? SWT.MULTI : SWT.SINGLE;
	}

	/**
	 * @return the okButtonLabel
	 */
	protected String getOKButtonLabel() {
		return okButtonLabel;
	}

	public URI[] getResult() {
		return result;
	}

	protected String getResultsLabel() {
		return resultsLabel;
	}

	protected Table getResultsTable() {
		return resultsTable;
	}

	protected String getSearchFieldLabel() {
		return searchFieldLabel;
	}

	/**
	 * @return the searchListener
	 */
	protected ModifyListener getSearchFieldListener() {
		return searchListener;
	}

	/**
	 * Returns an array the same length as the selection, never null; it is empty when nothing is
	 * selected. A slot stays null if its row holds neither an Entry nor a URI.
	 */
	protected URI[] getSelectedURI() {
		TableItem[] selection = resultsTable.getSelection();
		URI[] result = new URI[selection.length];
		if (selection.length > 0) {
			for (int i = 0; i < result.length; i++) {
				Object listEntry = selection[i].getData();
				if (listEntry instanceof Entry) {
					Entry entry = (Entry) listEntry;
					URL url;
					if ("application/x-com.ibm.rdm.reference+xml".equals(entry.getMimeType())) { //$NON-NLS-1$
						// calculate the referenced resources location
						
						String urlText = entry.getUrl().toString();
						int indexOf = urlText.indexOf("/jazz/"); //$NON-NLS-1$
						try {
							url = new URL(urlText.substring(0, indexOf) + entry.getProperty(ResourceProperties.WRAPPED_RESOURCE).toString());
						} catch (MalformedURLException e) {
							// If the combined text is not a valid URL, the reference's own URL is
							// used instead.
							url = entry.getUrl();
						}
					}
					else {
						url = entry.getUrl();
					}
					
					result[i] = URI.createURI(url.toString());
				}
				else if (listEntry instanceof URI) {
					result[i] = (URI) listEntry;
				}
			}
			return result;
		}

		return result;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	protected List<Entry> getSelectedEntries() {
		TableItem[] selection = resultsTable.getSelection();
		// Unlike getSelectedURI, this returns null rather than an empty list when nothing is
		// selected.
		List<Entry> list = null;
		if (selection.length > 0) {
			list = new ArrayList<Entry>(selection.length);
			for (int i = 0; i < result.length; i++) {
				Object listEntry = selection[i].getData();
				if (listEntry instanceof Entry) {
					Entry entry = (Entry) listEntry;
					list.add(entry);
				}
			}
			return list;
		}

		return list;
	}

	/**
	 * @return the shellText
	 */
	protected String getShellText() {
		return shellText;
	}

	private void handleKeyInput(int keyCode) {
		if (keyCode == SWT.ARROW_DOWN) {
			selectTable();
		}
	}

	/**
	 * Each change schedules a fresh query, one per keystroke.
	 */
	protected void handleSearchStringChanged(final String text) {
		getDefaultQueryParameter().is(text);
		refreshResults();
	}

	protected void okPressed() {
		// Both values are stored before super.okPressed closes the dialog, so they are still
		// readable after open returns.
		setResult(getSelectedURI());
		setEntries(getSelectedEntries());
		super.okPressed();
	}

	protected void refreshResults() {
		// The results come back asynchronously through queryListener, which hides the indicator
		// again.
		setQueryRunning(true);
		query.schedule();
	}

	protected void refreshTable(ResultSet results) {
		// Redraw is suspended while rows are rebuilt; the finally block turns it back on even if
		// building a row throws.
		resultsTable.setRedraw(false);
		try {
			resultsTable.removeAll();
			// removeAll invalidates every stored row index, so the saved verbose rows are
			// forgotten too.
			previousSelectionIndices = new int[0];
			for (Entry entry : results.getEntries()) {
				TableItem item = new TableItem(resultsTable, SWT.NONE);
				item.setText(getElementLabel(entry));
				item.setData(entry);
				ImageDescriptor icon = null;
				// Project entries get the project folder icon; any other entry takes its icon from
				// its MIME type and short name. A row gets no image when the lookup returns null.
				if (entry.getMimeType().equalsIgnoreCase(MimeTypeRegistry.PROJECT.getMimeType())) {
					icon = Icons.PROJECT_FOLDER_ICON;
				}
				else {
					icon = DocumentUtil.lookupImageDescriptor(entry.getMimeType(), entry.getShortName());
				}
	
				if (icon != null) {
					item.setImage(getImage(icon));
				}
			}
	
			// Selecting in code sends no SWT selection event, so the first row keeps its short
			// label and the OK button is refreshed explicitly below.
			if (resultsTable.getItemCount() > 0) {
				resultsTable.setSelection(0);
			}
		} finally {
			resultsTable.setRedraw(true);
		}
		updateButtons();
	}
	
	/**
	 * Creates the label for the given entry, including its path if the entry has one.
	 */
	protected String getElementLabel(Entry entry) {
		String result = entry.getShortName();

		Path path = entry.getProperty(ResourceProperties.PATH);
		// The path suffix is added only when the path has at least one segment; otherwise the
		// label is just the short name.
		if (path != null && !path.getSegments().isEmpty()) {
			result += " (" + RDMUIMessages.QueryDialog_in + " " + path.toString() + ")"; 
		}
		
		return result;
	}
	
	/**
	 * Creates the label for the given entry, including its project and the
	 * folder hierarchy it belongs to.
	 */
	private String getElementLabelVerbose(Entry entry) {
		String result = entry.getShortName();
		
		String projectName = entry.getProjectName();
		// The project is looked up in the default repository, whichever repository the repository
		// control has selected.
		Project project = RepositoryList.getInstance().getDefaultRepository().getProject(projectName);
		ArrayList<FolderTag> tags = FolderUtil.getFolderTagHierarchy(project, entry.getUrl());
		
		StringBuffer sb = new StringBuffer();
		sb.append(" (" + RDMUIMessages.QueryDialog_in + " "); //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append(entry.getProjectName());
		
		// The tag list is read back to front, so with tags [c, b, a] and project P the suffix
		// reads "P/a/b/c" after the in-text.
		for (int i = tags.size() -1; i >= 0; i--) {
			sb.append("/"); //$NON-NLS-1$
			sb.append(tags.get(i).getName());
		}
		sb.append(")"); //$NON-NLS-1$
		
		result += sb;
		
		return result;
	}

	private void selectTable() {
		if (resultsTable.getItemCount() > 0) {
			// With no rows, the arrow key leaves focus in the search field.
			resultsTable.select(0);
			resultsTable.setFocus();
		}
	}

	protected void setDefaults() {
		setSearchFieldLabel(RDMUIMessages.QueryDialog_select_resource);
		setDefaultSearchFieldText(new String());
		setResultsLabel(RDMUIMessages.QueryDialog_results); 
		setOKButtonLabel(IDialogConstants.OK_LABEL);
		setShellText(RDMUIMessages.QueryDialog_link_to); 
		// The listener is attached once here and detached in close.
		query = createQuery();
		query.addQueryListener(queryListener);
		query.setRepository(RepositoryList.getInstance().getDefaultRepository());
	}

	/**
	 * @param defaultSeachText
	 *            the defaultSeachText to set
	 */
	public void setDefaultSearchFieldText(String defaultSeachText) {
		this.defaultSeachText = defaultSeachText;
	}

	/**
	 * @param okButtonLabel
	 *            the okButtonLabel to set
	 */
	public void setOKButtonLabel(String okButtonLabel) {
		this.okButtonLabel = okButtonLabel;
	}

	private void setQueryRunning(boolean b) {
		queryRunning.setVisible(b);
	}

	protected void setResult(URI... result) {
		this.result = result;
	}

	protected void setEntries(List<Entry> entries) {
		this.entries = entries;
	}

	public void setResultsLabel(String string) {
		this.resultsLabel = string;
	}

	public void setSearchFieldLabel(String string) {
		this.searchFieldLabel = string;
	}

	/**
	 * @param listner
	 *            the searchListener to set
	 */
	public void setSearchListener(ModifyListener listner) {
		this.searchListener = listner;
	}

	/**
	 * @param shellText
	 *            the shellText to set
	 */
	public void setShellText(String shellText) {
		this.shellText = shellText;
	}

	private void tableDoubleClicked() {
		// Double-click accepts under the same rule as the OK button: at least one selected row.
		if (getSelectedURI() != null && getSelectedURI().length > 0) {
			okPressed();
		}
	}

	protected void updateButtons() {
		URI[] selectedURIs = getSelectedURI();
		boolean okEnabled = false;
		if (selectedURIs != null && selectedURIs.length > 0) {
			okEnabled = true;
		}

		getButton(IDialogConstants.OK_ID).setEnabled(okEnabled);
	}
	
	public void setQueryCondition(QueryParameter... conditions) {
		// Condition and sort changes go to the shared query and take effect only at the next
		// refreshResults, such as the next keystroke or repository change.
		query.setConditions(conditions);
	}
	
	public void addQueryCondition(QueryParameter condition) {
		query.addCondition(condition);
	}
	
	public void setSortBy(QueryProperty... sortOrder) {
		query.setSortBy(sortOrder);
	}
	
	
}
