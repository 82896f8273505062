/*
 * Lists every folder resource of the repository whose key is the server URL, sorted by path, in a
 * single-selection table, and returns the chosen row's text. The constructor builds a
 * ResourceQuery limited to the folder MIME type and registers a listener for its results.
 * createResultsArea builds the table and then schedules the query. Finished results are posted to
 * the UI thread, where refreshTable fills the rows, selects the first one and updates the OK
 * button. OK or a double-click copies the selected row text into result, which getResult reads
 * after the dialog has closed.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.FolderImpl;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;

import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Folder Browser dialog lists the folders of a repository so that one of
 * them can be selected.
 */
public class FolderBrowserDialog extends Dialog {

	private String resultsLabel;
	private String okButtonLabel;

	/**
	 * Shows or hides the "searching" label. queryRunning must already exist, so this is used only
	 * from populateResults and refreshTable, both of which run after createResultsArea has built
	 * the label.
	 */
	private void setQueryRunning(boolean b) {
		queryRunning.setVisible(b);
	}

	private Label queryRunning;

	private Table resultsTable = null;

	/**
	 * Set only in okPressed, so it stays null when the dialog is cancelled.
	 */
	private String result;

	private Query query;

	private URL serverPath;

	public FolderBrowserDialog(Shell parentShell, URL serverPath,
			String projectName) {
		super(parentShell);
		// RESIZE is added so the user can enlarge the shell, and the table grows with it through
		// its FILL_BOTH layout data.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setDefaults();
		this.serverPath = serverPath;

		query = new ResourceQuery();
		// The repository is looked up by the string form of the server URL.
		Repository repo = RepositoryList.getInstance().findRepository(
				serverPath.toString());
		query.setRepository(repo);
		QueryParameter<String> mimeType = ResourceQuery.newMimeTypesParameter();
		// This condition keeps only folder entries, and the PATH sort below makes the rows appear
		// in path order.
		mimeType.is(new String[] { MimeTypeRegistry.FOLDER.getMimeType() });
		query.addCondition(mimeType);
		query.setSortBy(new QueryProperty[] { ResourceProperties.PATH });

		query.addQueryListener(new QueryListener() {
			public void queryFinished(final ResultSet results) {
				// Results are handed to the display thread with asyncExec because SWT widgets may
				// only be changed there. The null/disposed check drops results that arrive before
				// the table exists or after the dialog has closed.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (resultsTable == null || resultsTable.isDisposed())
							return;
						refreshTable(results);
					}
				});
			}
		});

	}

	/*
	 * (non-Javadoc) Method declared in Window.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(RDMUIMessages.FolderBrowserDialog_select_location);
	}

	/*
	 * @see Dialog.createButtonsForButtonBar(Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID,
				getOKButtonLabel(), false);
		// OK starts disabled. updateButtons enables it once a row with non-empty text is selected.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createResultsArea(composite);
		applyDialogFont(composite);
		return composite;
	}

	protected void createResultsArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// The grid has two columns: the caption and the "searching" label share the top row, and
		// the table spans both columns below them.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(composite, SWT.BEGINNING);
		GridData gd = new GridData(SWT.FILL);
		label.setLayoutData(gd);
		label.setText(getResultsLabel());

		queryRunning = new Label(composite, SWT.NONE);
		queryRunning.setLayoutData(new GridData(SWT.END, -1, false, false));
		queryRunning.setText(RDMUIMessages.FolderBrowserDialog_searching);
		queryRunning.setVisible(false);

		resultsTable = new Table(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		// These width and height hints of 300 pixels set the table's preferred size and so the
		// dialog's initial size.
		gd.heightHint = 300;
		gd.widthHint = 300;
		resultsTable.setLayoutData(gd);
		
		// The query is started only here, after resultsTable exists, so that refreshTable has a
		// table to fill.
		populateResults("*"); //$NON-NLS-1$

		resultsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}
		});

		resultsTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click acts like pressing OK.
				tableDoubleClicked();
			}
		});

	}

	private void tableDoubleClicked() {
		// Ignores double-clicks when no row is selected, for example a click on empty space below
		// the rows.
		if (getSelectedFolder() == null || getSelectedFolder().length() <= 0)
			return;

		this.okPressed();
	}

	protected void populateResults(final String searchTerms) {
		setQueryRunning(true);
		query.schedule();
	}

	protected void refreshTable(ResultSet results) {
		// Redraw is turned off while all rows are rebuilt, so the table is repainted once instead
		// of once per item.
		resultsTable.setRedraw(false);
		resultsTable.removeAll();

		for (Entry entry : results.getEntries()) {
			TableItem item = new TableItem(resultsTable,
					SWT.NONE);
			Folder folder = new FolderImpl(entry.getUrl());
			// Each entry URL is wrapped in a FolderImpl to get its relative URL, which is then
			// percent-decoded for display. For example, "My%20Folder" is shown as "My Folder". The
			// row text, not the entry, is what later becomes the result.
			item.setText(URI.decode(folder.getRelativeUrl()));
			item.setData(entry);
		}

		if (resultsTable.getItemCount() > 0) {
			// SWT sends no selection event for a programmatic setSelection, so updateButtons is
			// called explicitly. When the result is empty, nothing is selected and OK stays
			// disabled.
			resultsTable.setSelection(0);
		}

		updateButtons();

		resultsTable.setRedraw(true);
		// Hides the "searching" label once the table reflects the finished query.
		setQueryRunning(false);
	}

	protected String getOKButtonLabel() {
		return okButtonLabel;
	}

	protected String getResultsLabel() {
		return resultsLabel;
	}

	/**
	 * Runs from the constructor. Callers can replace these labels with the setters before the
	 * dialog is opened, because the labels are read only when the buttons and results area are
	 * created.
	 */
	private void setDefaults() {
		setResultsLabel(RDMUIMessages.FolderBrowserDialog_folders);
		setOKButtonLabel(IDialogConstants.OK_LABEL);
	}

	public void setOKButtonLabel(String label) {
		okButtonLabel = label;
	}

	public void setResultsLabel(String label) {
		resultsLabel = label;
	}

	/**
	 * Returns the current user selection from the results list. May be
	 * <code>null</code>.
	 * 
	 * @return the current user selection
	 */
	protected String getSelectedFolder() {
		// Returns the first selected row's displayed text (the decoded relative URL), or null when
		// nothing is selected.
		TableItem[] selection = resultsTable.getSelection();
		String result = null;
		if (selection.length > 0) {
			result = selection[0].getText();
		}
		return result;
	}

	/**
	 * Sets the enable state of the OK button. The Ok button is enabled as
	 * default only when something is selected.
	 */
	protected void updateButtons() {
		String selectedFolder = getSelectedFolder();
		// OK is enabled only for a non-null, non-empty selection.
		getButton(IDialogConstants.OK_ID).setEnabled(
				selectedFolder != null && selectedFolder.length() > 0);
	}

	/**
	 * Returns the URL value of the selected folder.
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Sets the URL value of the selected folder.
	 */
	protected void setResult(String result) {
		this.result = result;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected void okPressed() {
		// The selection is read before super.okPressed closes the dialog and disposes the table.
		setResult(getSelectedFolder());
		super.okPressed();
	}

	@Override
	public boolean close() {
		return super.close();
	}
}
