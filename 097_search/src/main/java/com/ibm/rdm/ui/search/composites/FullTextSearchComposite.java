/*
 * Full-text search tab made of a search field, a single Search/Cancel button and a read-only type
 * combo filled from the keys of QueryControlsComposite.CONTENT_TYPES. The button's label doubles
 * as state: searchStarted switches it to Cancel, searchFinished restores Search, and a click
 * either starts or cancels the search through the owning QueryControlsComposite. createQuery reads
 * the widgets to build a FullTextSearchQuery on the chosen project. computeResults is called off
 * the UI thread, so it builds that query through Display.syncExec and then runs it. The button is
 * kept disabled while the text is empty or just "*".
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FullTextSearchQuery;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.widget.Panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FullTextSearchComposite extends Panel implements QueryControlsTab,
		TraverseListener, SelectionListener, KeyListener {
	
	private Button searchButton;
	private Text searchText;
	private Combo typeCombo;	

	/**
	 * Owner that supplies the repository and project and actually runs or cancels searches.
	 */
	private QueryControlsComposite queryControlsComposite;

	private boolean searchInProgress;
	
	/**
	 * Builds every widget at once; the field and button start disabled when the owner has no
	 * repository yet.
	 */
	public FullTextSearchComposite(Composite parent, int style,
			QueryControlsComposite queryControlsComposite) {
		super(parent, style);
		this.queryControlsComposite = queryControlsComposite;
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		setLayout(layout);
		setBackground(QueryControlsComposite.CLR_BG);

		createSimpleComposite();
	}
	
	/**
	 * Lays out a two-column row with the label spanning both columns, then the text field and
	 * button, and below it a horizontal row holding the type combo.
	 */
	private void createSimpleComposite() {
		Composite comp = new Composite(this, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		comp.setLayout(new GridLayout(2, false));
		comp.setBackground(QueryControlsComposite.CLR_BG);

		Label label = new Label(comp, SWT.LEFT);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		label.setText(RDMUISearchMessages.SearchString);
		label.setBackground(QueryControlsComposite.CLR_BG);

		searchText = new Text(comp, SWT.BORDER | SWT.SINGLE);
		searchText.setLayoutData(new GridData(
				SWT.FILL, SWT.CENTER, true, false, 1, 1));
		searchText.addTraverseListener(this);
		searchText.addKeyListener(this);
		searchText.setEnabled(queryControlsComposite.getRepository() != null);

		Composite buttonsComp = new Composite(comp, SWT.NONE);
		buttonsComp.setLayoutData(new GridData(
				SWT.FILL, SWT.CENTER, false, false, 1, 1));
		FillLayout layout = new FillLayout(SWT.HORIZONTAL);
		layout.spacing = 5;
		buttonsComp.setLayout(layout);

		Composite searchButtonComp = new Composite(buttonsComp, SWT.NONE);
		searchButtonComp.setLayout(new FillLayout());

		searchButton = new Button(searchButtonComp, SWT.PUSH);
		searchButton.setText(RDMUISearchMessages.Search);
		searchButton.addSelectionListener(this);
		searchButton.setEnabled(queryControlsComposite.getRepository() != null);
		
		// add an advanced composite criteria section
		Composite advancedComposite = new Composite(this, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.spacing = 10;
		advancedComposite.setLayout(rowLayout);
		advancedComposite.setLayoutData(gd);
		advancedComposite.setBackground(QueryControlsComposite.CLR_BG);
		
		typeCombo = AdvancedQueryComposite.createVericalLabelCombo(advancedComposite, SWT.READ_ONLY,
				RDMUISearchMessages.FullTextSearchComposite_Type_Colon);
		// fill combo with mime type values
		List<String> values = new ArrayList<String>(QueryControlsComposite.CONTENT_TYPES.keySet());
		// Case-insensitive ordering, so for example "html" and "HTML" sort together instead of all
		// upper-case names coming before all lower-case ones.
		Collections.sort(values, new Comparator<String>(){
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}			
		});
		for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
			typeCombo.add(iter.next());			
		}
		
		comp.pack();
	}

	/**
	 * The tab never blocks a search for missing input; the button state alone gates it.
	 */
	public boolean isComplete() {		
		return true;
	}

	public void clearControls() {
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * The label decides the action: "Search" starts a query, anything else (the Cancel label set
	 * in searchStarted) cancels the running one.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (searchButton == e.getSource()) {
			if (RDMUISearchMessages.Search.equals(searchButton.getText())) {
				queryControlsComposite.doSearch();
			} else {
				queryControlsComposite.cancelSearch();
			}
		}
	}

	/**
	 * Pressing Return in the field moves focus to the search button instead of submitting
	 * directly.
	 */
	public void keyTraversed(TraverseEvent e) {
		switch (e.detail) {
		case SWT.TRAVERSE_RETURN:
			searchButton.setFocus();
			break;
		}
	}

	public Query createQuery() {
		Query query = null;
		
		String searchString = searchText.getText();
		
		String mimeType = null;
		// An empty combo selection leaves mimeType null, so the query is not restricted by type;
		// otherwise the display name is mapped to its content type.
		String mimeTypeText = getMimeType();
		if (mimeTypeText.length() != 0) {
			mimeType = QueryControlsComposite.CONTENT_TYPES.get(mimeTypeText);			
		}
	
		Repository repository = queryControlsComposite.getRepository().getJFSRepository();
		String projectName = queryControlsComposite.getProject();
		// Without a selected project name the query runs across the whole repository.
		Project project = (null == projectName) ? null : repository.getProject(projectName);
		
		query = new FullTextSearchQuery(searchString, mimeType, project);
		
		query.setRepository(repository);

		/*
		 * Force only one page.
		 */
		query.setReturnResultsUpToPage(1);
		// One page of results, read as plain Entry objects carrying all resource properties.
		query.setEntryClass(Entry.class);

		query.addProperty(ResourceProperties.ALL_PROPERTIES);
		return query;
	}
	
	public String getMimeType() {		
		// Returns "" when the combo is missing or disposed, which createQuery treats as no type
		// filter.
		return typeCombo != null && !typeCombo.isDisposed() ? typeCombo.getText() : "";
	}
	
	public void projectChanged() {
		
	}

	/**
	 * A new repository re-enables the field, but the button only if some text is already entered.
	 */
	public void repositoryChanged() {
		searchButton.setEnabled(searchText.getText().length() != 0);
		searchText.setEnabled(true);
	}

	public void repositoryUnset() {
		searchButton.setEnabled(false);
		searchText.setEnabled(false);
	}

	public void searchStarted() {
		searchInProgress = true;
		searchButton.setText(RDMUISearchMessages.Cancel);
	}

	/**
	 * Widget checks guard against the search ending after the panel was disposed; the button is
	 * also disabled again if the text is empty or "*".
	 */
	public void searchFinished() {
		searchInProgress = false;
		if (!searchButton.isDisposed()) {
			searchButton.setText(RDMUISearchMessages.Search);
			if (searchText.getText().length() == 0 || "*".equals(searchText.getText())) {
				searchButton.setEnabled(false);
			}
		}
		
		if (!searchText.isDisposed()) {
			searchText.setEnabled(true);
		}
	}

	public void searchCancelled() {
		searchFinished();
	}

	/**
	 * Text set from outside enables the button only when a repository exists and the new text is
	 * not empty.
	 */
	public void setMainText(String text) {
		searchText.setText(text);
		searchButton.setEnabled(queryControlsComposite.getRepository() != null
				&& searchText.getText().length() != 0);
	}

	public void keyPressed(KeyEvent e) {
	}

	/**
	 * Runs after each key: non-empty text other than "*" enables the button; otherwise it is
	 * disabled, but only while it shows Search, so a running search can still be cancelled.
	 */
	public void keyReleased(KeyEvent e) {
		if (searchText.getText().length() != 0 && !"*".equals(searchText.getText())) {
			if (!searchButton.isEnabled()) {
				searchButton.setEnabled(true);
			}
		} else {
			if (RDMUISearchMessages.Search.equals(searchButton.getText())
					&& searchButton.isEnabled()) {
				searchButton.setEnabled(false);
			}
		}
	}

	public void performSearch() {
		if (searchButton.isEnabled() && searchText.getText().length() != 0) {
			queryControlsComposite.doSearch();
		}
	}

	/**
	 * Full-text results are always sorted by relevance and never grouped, whatever the caller
	 * asked for.
	 */
	public ArtifactControlListEvent.SortBy adjustSortBy(ArtifactControlListEvent.SortBy sortBy) {
		return ArtifactControlListEvent.SortBy.relevance;
	}

	public ArtifactControlListEvent.GroupBy adjustGroupBy(ArtifactControlListEvent.GroupBy groupBy) {
		return ArtifactControlListEvent.GroupBy.noGroup;
	}
	
	/**
	 * queryOut is a one-element array used to hand the built query back to the caller together
	 * with the results.
	 */
	public Results computeResults(ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy,
			final Query[] queryOut) {

		// In order to access the widgets we must execute this on the UI thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				queryOut[0] = createQuery();
			}
		});

		// Limits the result to the first page with up to 100 entries, overriding any page size set
		// during creation.
		queryOut[0].setReturnResultsUpToPage(1);
		queryOut[0].setPageSize(100);
		return queryOut[0].runOptimized();
	}

	public boolean isFullText() {
		return true;
	}
}
