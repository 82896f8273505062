/*
 * Builds a search panel where the user types an artifact name and can narrow the search by content
 * type, last modifier, tags and attribute-group values, then turns those widget values into a
 * ResourceQueryCriteria. The constructor first builds the name row with a Search/Cancel button,
 * then a horizontal row of combos and two placeholders whose children are thrown away and rebuilt
 * when the repository, project or type changes. Users and attribute-group styles are loaded in
 * background Jobs and applied on the display thread through asyncExec. Loaded users are kept in
 * currentUsers and styles in contentTypesToAttributeGroupStyles, and both are reset on repository
 * or project change. computeResults builds the criteria on the UI thread with syncExec, then adds
 * sort, grouping and a page size of 100 before running the query.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.client.api.AttributeGroup;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil.ResourceQueryCriteria;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.tag.Icons;
import com.ibm.rdm.ui.tag.dialogs.TagSelectionDialog;
import com.ibm.rdm.ui.utils.SearchUtil;
import com.ibm.rdm.ui.widget.Panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Listens to its own widgets: Return in the name field, and selections on the search button, the
 * type combo and the tags button.
 */
public class AdvancedQueryComposite extends Panel implements QueryControlsTab, TraverseListener,SelectionListener {

	/**
	 * Controller that supplies the repository, the project name and the resource manager, and that
	 * runs or cancels the search.
	 */
	private QueryControlsComposite queryControlsComposite;

	/**
	 * Horizontal RowLayout holding the type combo, the last-modified combo and the tags and
	 * attribute-group placeholders, in that order.
	 */
	private Composite advancedComposite;
	private Combo typeCombo;
	private Button searchButton;
	private Text searchText;
	private Combo lastModifiedByCombo;
	private Text tagsText;
	private Button tagsButton;
	
	/**
	 * Each placeholder keeps one replaceable child, and the matching current* field points at the
	 * child now shown, which is disposed before a new one is built.
	 */
	private Composite tagsCompositePlaceholder;
	private Composite attributeGroupsCompositePlaceholder;
	private Composite currentTagsComposite;
	private AttributeGroupsComposite currentAttributeGroupsComposite;
	private Composite mimeSpecificCompositePlaceholder;
	/**
	 * Disposed and cleared whenever the type combo selection changes.
	 */
	private AttributesComposite currentMimeSpecificComposite;
	/**
	 * Cache keyed by the content type mapped from the type combo text, with "*" standing for all
	 * groups. It is filled by the attribute-group job and cleared on repository or project change
	 * so stale styles are not reused.
	 */
	protected Map<String, List<AttributeGroupStyle>> contentTypesToAttributeGroupStyles = new HashMap<String, List<AttributeGroupStyle>>();

	/**
	 * Replaced by the tag dialog's result, cleared when no project is chosen, and sent as tag URLs
	 * only while the tags composite exists.
	 */
	private List<Tag> selectedTags = new ArrayList<Tag>();
	/**
	 * Kept so the tags rebuild can switch its center flag between the hint label and the tags
	 * editor.
	 */
	private RowLayout advancedCompositeLayout;

	/**
	 * Static, so the map is shared by all instances of the panel.
	 */
	private static final Map<String, MimeSpecificCompositeFactory> documentTypeAttributesCompositeFactories = new HashMap<String, MimeSpecificCompositeFactory>();
	
	/**
	 * Stores the parameter arrays for one document type and hands them unchanged to
	 * SecondaryResourceAttributesComposite.create each time create is called.
	 */
	static class MimeSpecificCompositeFactory {
		private String documentTypeSimpleName;
		private String[] parameters;
		private boolean[] isFullText;
		private String[] displayNames;
		private String[] matchListDisplayNames;
		private String secondaryIndexIDName;
		
		/**
		 * Delegates with a null isFullText array.
		 */
		public MimeSpecificCompositeFactory(String documentTypeSimpleName, String[] parameters, String[] displayNames, String[] matchListDisplayNames, String secondaryIndexIDName) {
			this(documentTypeSimpleName, parameters, displayNames, matchListDisplayNames, secondaryIndexIDName, null);
		}
		
		public MimeSpecificCompositeFactory(String documentTypeSimpleName, String[] parameters, String[] displayNames, String[] matchListDisplayNames, String secondaryIndexIDName, boolean[] isFullText) {
			this.documentTypeSimpleName = documentTypeSimpleName;
			this.parameters = parameters;
			this.displayNames = displayNames;
			this.matchListDisplayNames = matchListDisplayNames;
			this.secondaryIndexIDName = secondaryIndexIDName;
			this.isFullText = isFullText;
		}
		
		AttributesComposite create(Composite parent, AdvancedQueryComposite qControlsComposite) {
			return SecondaryResourceAttributesComposite.create(parent, qControlsComposite, 0, documentTypeSimpleName, parameters, displayNames, matchListDisplayNames, secondaryIndexIDName, isFullText);
		}
	}

	/**
	 * Order matters: the name row comes first so searchButton and searchText exist, then the
	 * advanced row creates the placeholders that the update calls below fill.
	 */
	public AdvancedQueryComposite(Composite parent, int style, QueryControlsComposite queryControlsComposite) {
		super(parent, style);

		setBackground(QueryControlsComposite.CLR_BG);

		this.queryControlsComposite = queryControlsComposite;

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		setLayout(layout);

		createSimpleComposite();
		// createAdvancedComposite also assigns the field itself, because the placeholder helpers
		// it calls parent their composites on advancedComposite before this assignment happens.
		advancedComposite = createAdvancedComposite();
		
		// Both placeholders were already filled inside createAdvancedComposite, so here the tags
		// area is rebuilt at once and a second attribute-group job is scheduled.
		updateTagsCompositeASync();
		updateAttributeGroupsCompositeASync();
	}

	public boolean isComplete() {
		return true;
	}

	/**
	 * Return in the name field only moves focus to the search button; it does not start a search.
	 * Other traversal keys leave the event as it was.
	 */
	public void keyTraversed(TraverseEvent e) {
		switch (e.detail) {
			case SWT.TRAVERSE_RETURN:
			searchButton.setFocus();
				break;
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Works out which widget fired by comparing the event source with the stored button and combo
	 * references.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (searchButton == e.getSource()) {
			// The same button starts a search or cancels the one running
			if (RDMUISearchMessages.Search.equals(searchButton.getText())) {
				queryControlsComposite.doSearch();
			}
			else {
				queryControlsComposite.cancelSearch();
			}
		}
		else if (typeCombo == e.getSource()) {
			// A new type needs different attribute groups, so the old composite is disposed and
			// the placeholder, reused while it is alive, is refilled by a new job for the selected
			// type.
			if (currentAttributeGroupsComposite != null && !currentAttributeGroupsComposite.isDisposed()) {
				currentAttributeGroupsComposite.dispose();
			}
			createAttributeGroupsCompositeInPlaceholder();
			if (currentMimeSpecificComposite != null && !currentMimeSpecificComposite.isDisposed()) {
				currentMimeSpecificComposite.dispose();
				// The parent row and the container are laid out again so the space of the removed
				// composite is given back.
				advancedComposite.layout(true);
				getParent().layout(true);
				currentMimeSpecificComposite = null;
			}
		}
		else if (tagsButton == e.getSource()) {
			// tagsButton exists only when a project is chosen, so the project lookup here has a
			// name to use. Cancelling the dialog keeps the earlier selection.
			TagSelectionDialog dialog = new TagSelectionDialog(getShell(), queryControlsComposite.getRepository().getProject(queryControlsComposite.getProject()), selectedTags, RDMUISearchMessages.SelectTags);
			if (dialog.open() == Window.OK){
				selectedTags = dialog.getSelectedTags();
				refreshTagText();
			}
		}
	}
	
	/**
	 * Joins tag names with "; " in selection order, for example tags A, B and C give "A; B; C".
	 * With no tags the text shows the SelectTags prompt instead.
	 */
	private void refreshTagText() {
		if (!selectedTags.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (Iterator<Tag> iter = selectedTags.iterator(); iter.hasNext();) {
				Tag tag = iter.next();
				sb.append(tag.getName());
				if (iter.hasNext()) {
					sb.append("; "); //$NON-NLS-1$
				}
			}
			tagsText.setText(sb.toString());
		}
		else {
			tagsText.setText(RDMUISearchMessages.SelectTags);
		}
	}
	
	/**
	 * Builds a two-column grid: the label spans both columns, then the name field, which takes the
	 * spare width, sits beside the button container. Both controls start disabled when there is no
	 * repository, and repositoryChanged enables them again.
	 */
	private void createSimpleComposite() {
		Composite comp = new Composite(this, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		comp.setLayout(new GridLayout(2, false));
		comp.setBackground(QueryControlsComposite.CLR_BG);

		Label label = new Label(comp, SWT.LEFT);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		label.setText(RDMUISearchMessages.ArtifactName);
		label.setBackground(QueryControlsComposite.CLR_BG);
		
		searchText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		searchText.addTraverseListener(this);
		searchText.setEnabled(queryControlsComposite.getRepository() != null);
		
		Composite buttonsComp = new Composite(comp, SWT.NONE);
		buttonsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		FillLayout layout = new FillLayout(SWT.HORIZONTAL);
		layout.spacing = 5;
		buttonsComp.setLayout(layout);
		
	
		// The button sits in its own FillLayout composite inside the horizontal FillLayout row.
		Composite searchButtonComp = new Composite(buttonsComp, SWT.NONE);
		searchButtonComp.setLayout(new FillLayout());
		searchButton = new Button(searchButtonComp, SWT.PUSH);
		searchButton.setText(RDMUISearchMessages.Search);
		searchButton.addSelectionListener(this);
		searchButton.setEnabled(queryControlsComposite.getRepository() != null);
		
		comp.pack();
	}

	/**
	 * Stacks a label above a new combo in a vertical RowLayout with zero margins and 7 px spacing,
	 * and returns only the combo. The combo's parent is this wrapper, and the wrapper's parent is
	 * the container passed in, which is why the user loader goes up two levels.
	 */
	static Combo createVericalLabelCombo(Composite parent, int style, String labelText) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setBackground(QueryControlsComposite.CLR_BG);
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.marginBottom = 0;
		layout.spacing = 7;
		comp.setLayout(layout);
		Label label = new Label(comp, SWT.NONE);
		label.setText(labelText);
		label.setBackground(QueryControlsComposite.CLR_BG);
		return new Combo(comp, style);
	}
	
	/**
	 * Returns two controls: index 0 is the Text and index 1 is the Button, and callers cast by
	 * index. The label sits above a two-column grid in which the text fills and takes extra width
	 * but never goes below textMinimumWidth.
	 */
	static Control[] createVericalLabelEditBoxAndButton(Composite parent, int textStyle, int textMinimumWidth, int buttonStyle, String labelText) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setBackground(QueryControlsComposite.CLR_BG);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginTop = 0;
		rowLayout.marginRight = 0;
		rowLayout.marginLeft = 0;
		rowLayout.marginBottom = 0;
		rowLayout.spacing = 0;
		comp.setLayout(rowLayout);
		Label label = new Label(comp, SWT.NONE);
		label.setText(labelText);
		label.setBackground(QueryControlsComposite.CLR_BG);
		Composite bottom = new Composite(comp, SWT.NONE);
		bottom.setBackground(QueryControlsComposite.CLR_BG);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		bottom.setLayout(gridLayout);
		Control[] result = new Control[] { new Text(bottom, SWT.BORDER | textStyle), new Button(bottom, buttonStyle) };
		GridData layoutData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		layoutData.minimumWidth = textMinimumWidth;
		result[0].setLayoutData(layoutData);
		result[1].setBackground(QueryControlsComposite.CLR_BG);
		result[1].setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		return result;
	}

	private Composite createAdvancedComposite() {
		advancedComposite = new Composite(this, SWT.NONE);

		advancedCompositeLayout = new RowLayout(SWT.HORIZONTAL);
		advancedCompositeLayout.spacing = 10;
		advancedComposite.setLayout(advancedCompositeLayout);

		advancedComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		advancedComposite.setBackground(QueryControlsComposite.CLR_BG);

		typeCombo = createVericalLabelCombo(advancedComposite, SWT.READ_ONLY, RDMUISearchMessages.AdvancedQueryComposite_Type_Colon);
		// Entries are the keys of CONTENT_TYPES, sorted without regard to case, so "beta" and
		// "Alpha" appear as "Alpha", "beta". No item is selected at first, and createQuery treats
		// the empty text as no type filter.
		List<String> values = new ArrayList<String>(QueryControlsComposite.CONTENT_TYPES.keySet());
		Collections.sort(values, new Comparator<String>() {

			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
			
		});
		for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
			typeCombo.add(iter.next());
		}
		typeCombo.addSelectionListener(this);

		lastModifiedByCombo = createVericalLabelCombo(advancedComposite, SWT.READ_ONLY, RDMUISearchMessages.AdvancedQueryComposite_Last_Modified_By_Colon);
		// The combo starts empty and is filled later by the user-loading job.
		updateUserListASync();

		// The placeholders are created after the combos, so they appear to the right of them in
		// the row.
		createTagsCompositeInPlaceholder();
		
		createAttributeGroupsCompositeInPlaceholder();

		return advancedComposite;
	}
	
	// Loads the users in a background job, then fills the combo on the UI thread
	private void updateUserListASync() {
		// Runs only when users have not been loaded yet, the combo is alive and a repository is
		// set. repositoryChanged and projectChanged set currentUsers to null to force a reload.
		if (currentUsers == null && lastModifiedByCombo != null && !lastModifiedByCombo.isDisposed() && queryControlsComposite.getRepository() != null) {
			Job job = new Job(getClass().getName()) {

				protected IStatus run(IProgressMonitor monitor) {
					// Runs on the job thread and, as a side effect, sets currentUsers, which
					// createQuery later reads.
					final List<String> users = getUsers();
					Display.getDefault().asyncExec( new Runnable() {

						public void run() {
							lastModifiedByCombo.setItems(users.toArray(new String[0]));
							// An empty first item lets the user go back to no modifier filter,
							// since createQuery skips empty text.
							lastModifiedByCombo.add("", 0); //$NON-NLS-1$
							lastModifiedByCombo.pack(true);
							// Lays out the advanced row so it takes up the combo's new packed
							// width.
							lastModifiedByCombo.getParent().getParent().layout(true);
						}
					});
					return new Status(IStatus.OK, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
				}
			};
			job.schedule();
		}
	}
	
	/**
	 * Runs on the caller's thread and schedules no job. Without a project it shows a bold hint and
	 * clears the tag selection. With a project it builds a disabled text and an add-tag button
	 * that show the current selection. In both cases it then packs and lays out the chain up to
	 * the controller's parent.
	 */
	private void updateTagsCompositeASync() {
		if (tagsCompositePlaceholder != null && !tagsCompositePlaceholder.isDisposed()) {
			if (currentTagsComposite != null && !currentTagsComposite.isDisposed()) {
				currentTagsComposite.dispose();
			}
			currentTagsComposite = null;
			currentTagsComposite = new Composite(tagsCompositePlaceholder, SWT.NONE);
			if (queryControlsComposite.getProject() == null) {
				GridLayout layout = new GridLayout();
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				layout.marginBottom = 0;
				layout.marginRight = 0;
				layout.marginLeft = 0;
				layout.marginBottom = 0;
				currentTagsComposite.setLayout(layout);
				Label label = new Label(currentTagsComposite, SWT.WRAP);
				label.setText(RDMUISearchMessages.AdvancedSearchSelectProjectForMore);
				label.setBackground(ColorConstants.white);
				label.setFont(getBoldFont());
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
				// Cleared so that a query built with no project carries no tags from an earlier
				// project.
				selectedTags.clear();
				currentTagsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
				// Centers the hint label vertically among the combos; the editor branch turns this
				// off again.
				advancedCompositeLayout.center = true;
			}
			else {
				currentTagsComposite.setLayout(new FillLayout());
				Control[] createVericalLabelEditBoxAndButton = createVericalLabelEditBoxAndButton(currentTagsComposite, SWT.READ_ONLY, 100, SWT.PUSH, RDMUISearchMessages.Tags);
				tagsText = (Text) createVericalLabelEditBoxAndButton[0];
				// Disabled so tags can only be changed through the dialog opened by tagsButton.
				tagsText.setEnabled(false);
				tagsButton = (Button) createVericalLabelEditBoxAndButton[1];
				// The image comes from the controller's ResourceManager, so that manager controls
				// when it is freed.
				tagsButton.setImage(queryControlsComposite.getResourceManager().createImage(Icons.ADD_TAG_ICON));
				tagsButton.addSelectionListener(this);
				tagsButton.setToolTipText(RDMUISearchMessages.SelectTagsTooltip);
				refreshTagText();
				RowData gridData = new RowData();
				// A default RowData lets the placeholder take its computed size in the row.
				tagsCompositePlaceholder.setLayoutData(gridData);
				currentTagsComposite.pack();
				advancedCompositeLayout.center = false;
			}
			tagsCompositePlaceholder.pack();
			tagsCompositePlaceholder.getParent().pack();
			queryControlsComposite.resizeAdvancedQueryComposite();
			advancedComposite.layout(true);
			advancedComposite.getParent().layout(true);
			queryControlsComposite.getParent().layout(true);
		}
	}
	
	private void updateAttributeGroupsCompositeASync() {
		if (attributeGroupsCompositePlaceholder != null && !attributeGroupsCompositePlaceholder.isDisposed()) {
			// The combo is read here on the UI thread because the job below may not touch widgets.
			// A combo text that is not a key of CONTENT_TYPES gives null.
			final String contentType = QueryControlsComposite.CONTENT_TYPES.get(typeCombo.getText());
			Job job = new Job(getClass().getName()) {
	
				protected IStatus run(IProgressMonitor monitor) {
					// A one-element array lets the display Runnable read the value set by the job.
					// The generic array is created through the raw ArrayList type.
					final List<AttributeGroupStyle>[] resultSet = new ArrayList[1];
					final String projectName = queryControlsComposite.getProject();
					// Without a project nothing is loaded and resultSet[0] stays null, but the UI
					// branch tests projectName first, so isEmpty is never called on null.
					if (projectName != null) {
						// Styles are cached per content type until the repository or project changes
						resultSet[0] = contentTypesToAttributeGroupStyles.get(contentType);
						if (resultSet[0] == null) {
							Project project = queryControlsComposite.getRepository().getProject(projectName);
							// "*" asks for every attribute group of the project, and any other
							// type asks only for groups valid for that content type.
							resultSet[0] = "*".equals(contentType) ? getAttributeGroupStyleEntries(AttributeGroupStyleQueryManager.getInstance().getAttributeGroups(project)) : getAttributeGroupStyleEntries(AttributeGroupStyleQueryManager.getInstance().getByValidContentType(contentType, project)); //$NON-NLS-1$
							contentTypesToAttributeGroupStyles.put(contentType, resultSet[0]);
						}
					}
					Display.getDefault().asyncExec( new Runnable() {
	
						public void run() {
							// The old composite is always disposed on the UI thread before
							// anything new is shown, even when nothing new is built.
							if (currentAttributeGroupsComposite != null && !currentAttributeGroupsComposite.isDisposed()) {
								currentAttributeGroupsComposite.dispose();
							}
							currentAttributeGroupsComposite = null;
							if (projectName == null) {
								// RowData(0, 0) collapses the placeholder so no project or no
								// groups leaves no gap in the row.
								RowData gridData = new RowData(0, 0);
								attributeGroupsCompositePlaceholder.setLayoutData(gridData);
							}
							else if (resultSet[0].isEmpty()) {
								RowData gridData = new RowData(0, 0);
								attributeGroupsCompositePlaceholder.setLayoutData(gridData);
							}
							else {
								// The last argument is true only when the selected type maps to
								// the requirement MIME type.
								currentAttributeGroupsComposite = AttributeGroupsComposite.create(resultSet[0], attributeGroupsCompositePlaceholder, SWT.NONE, AdvancedQueryComposite.this, MimeTypeRegistry.REQUIREMENT.getMimeType().equals(contentType));
								RowData gridData = new RowData();
								attributeGroupsCompositePlaceholder.setLayoutData(gridData);
								currentAttributeGroupsComposite.pack();
							}
							attributeGroupsCompositePlaceholder.pack();
							attributeGroupsCompositePlaceholder.getParent().pack();
							queryControlsComposite.resizeAdvancedQueryComposite();
							advancedComposite.layout(true);
							advancedComposite.getParent().layout(true);
							queryControlsComposite.getParent().layout(true);
						}
					});
					return new Status(IStatus.OK, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
				}
			};
			job.schedule();
		}
	}

	/**
	 * Sorts the result entries in place by name, then converts each one into an
	 * AttributeGroupStyle, so the returned list is in name order. Every entry is cast to
	 * StyleEntry.
	 */
	protected List<AttributeGroupStyle> getAttributeGroupStyleEntries(List<AttributeGroup> attributeGroups) {
		ResultSet results = AttributeGroupStyleQueryManager.getInstance().getStyleResultSet(attributeGroups);
		List<AttributeGroupStyle> styles = new ArrayList<AttributeGroupStyle> ();
		Collections.sort(results.getEntries(),Entry.entryNameComparator);
		for (Entry entry : results.getEntries() ){
			styles.add(AttributeUtil.getInstance().getAttributeGroupStyle((StyleEntry)entry));
		}
		return styles;
	}
	
	/**
	 * The placeholder is created once with all margins at zero and reused while it is alive, and
	 * its content is rebuilt on every call.
	 */
	private void createTagsCompositeInPlaceholder() {
		if (tagsCompositePlaceholder == null || tagsCompositePlaceholder.isDisposed()) {
			tagsCompositePlaceholder = new Composite(advancedComposite, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginTop = 0;
			layout.marginRight = 0;
			layout.marginLeft = 0;
			layout.marginBottom = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			tagsCompositePlaceholder.setLayout(layout);
			tagsCompositePlaceholder.setBackground(QueryControlsComposite.CLR_BG);
		}
		updateTagsCompositeASync();
	}
	
	/**
	 * Same pattern as the tags placeholder, so repeated type changes reuse one placeholder and
	 * only replace its child.
	 */
	private void createAttributeGroupsCompositeInPlaceholder() {
		if (attributeGroupsCompositePlaceholder == null || attributeGroupsCompositePlaceholder.isDisposed()) {
			attributeGroupsCompositePlaceholder = new Composite(advancedComposite, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginTop = 0;
			layout.marginRight = 0;
			layout.marginLeft = 0;
			layout.marginBottom = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			attributeGroupsCompositePlaceholder.setLayout(layout);
			attributeGroupsCompositePlaceholder.setBackground(QueryControlsComposite.CLR_BG);
		}
		updateAttributeGroupsCompositeASync();
	}

	/**
	 * Maps a user's display name to the id used in queries. Null means the users are not loaded
	 * yet, and a later user with the same name overwrites an earlier one.
	 */
	private Map<String, String> currentUsers;

	/**
	 * Without a project, all repository users come from RepositoryUtil; with a project, only that
	 * project's users are used. Returns the names sorted without regard to case and sets
	 * currentUsers on the calling job thread.
	 */
	private List<String> getUsers() {
		Repository repository = queryControlsComposite.getRepository();
		String project = queryControlsComposite.getProject();
		
		if (project == null) {
			currentUsers = getUsers(RepositoryUtil.getInstance().getUsers(repository));
		}
		else {
			currentUsers = getUsers(repository.getProject(project).getUsers());
		}
		ArrayList<String> result = new ArrayList<String>(currentUsers.keySet());
		Collections.sort(result, SearchUtil.CASE_INSENSTIVE_COMPARATOR);
		return result;
	}

	/**
	 * Maps each name to its URL, which createQuery passes as the modifier id.
	 */
	private Map<String, String> getUsers(User[] users) {
		Map<String, String> result = new HashMap<String, String>();
		for (User user : users) {
			result.put(user.getName(), user.getURL());
		}
		return result;
	}
	
	/**
	 * Maps each name to its user id path, which createQuery passes as the modifier id.
	 */
	private Map<String, String> getUsers(List<RepositoryUtil.RepositoryUser> users) {
		Map<String, String> result = new HashMap<String, String>();
		for (RepositoryUtil.RepositoryUser user : users) {
			result.put(user.getName(), user.getUserIdPath());
		}
		return result;
	}
	
	Composite getAdvancedSection() {
		return advancedComposite;
	}

	/**
	 * Only the name field and button are disabled, and the advanced controls stay as they are.
	 */
	public void repositoryUnset() {
		searchButton.setEnabled(false);
		searchText.setEnabled(false);
	}

	/**
	 * The caches are reset before the reloads so the user job runs at all and the attribute-group
	 * job queries the new repository instead of reusing old styles.
	 */
	public void repositoryChanged() {
		currentUsers = null;
		updateUserListASync();
		contentTypesToAttributeGroupStyles.clear();
		updateTagsCompositeASync();
		updateAttributeGroupsCompositeASync();
		searchButton.setEnabled(true);
		searchText.setEnabled(true);
	}

	public void projectChanged() {
		currentUsers = null;
		updateUserListASync();
		updateTagsCompositeASync();
		// Cleared before the attribute-group job is scheduled, so styles for the new project are
		// loaded afresh.
		contentTypesToAttributeGroupStyles.clear();
		updateAttributeGroupsCompositeASync();
	}
	
	/**
	 * The button's label doubles as its state: widgetSelected treats any text other than Search as
	 * a request to cancel.
	 */
	public void searchStarted() {
		searchButton.setText(RDMUISearchMessages.Cancel);
	}
	
	public void searchFinished() {
		// Disposal is checked because the panel may already be closed when the search ends.
		if (!searchButton.isDisposed()) {
			searchButton.setText(RDMUISearchMessages.Search);
		}
		if (!searchText.isDisposed()) {
			searchText.setEnabled(true);
		}
	}
	
	public void searchCancelled() {
		if (!searchButton.isDisposed()) {
			searchButton.setText(RDMUISearchMessages.Search);
		}
		if (!searchText.isDisposed()) {
			searchText.setEnabled(true);
		}
	}

	/**
	 * Returns the type name (a key of CONTENT_TYPES) rather than a MIME string; createQuery maps
	 * it to MIME types. It is empty when the combo is gone.
	 */
	public String getMimeType() {
		return typeCombo != null && !typeCombo.isDisposed() ? typeCombo.getText() : ""; //$NON-NLS-1$
	}

	public void setMainText(String text) {
		searchText.setText(text);
	}

	/**
	 * Resets the type, the modifier and the name field; the selected tags and attribute values are
	 * left as they are.
	 */
	public void clearControls() {
		if (typeCombo != null && !typeCombo.isDisposed()) {
			typeCombo.setText(""); //$NON-NLS-1$
		}
		if (lastModifiedByCombo != null && !lastModifiedByCombo.isDisposed()) {
			lastModifiedByCombo.setText(""); //$NON-NLS-1$
		}
		setMainText(""); //$NON-NLS-1$
	}

	/**
	 * Reads widgets, so it must run on the UI thread, which computeResults arranges with syncExec.
	 * Each filter is added only when it has a value, and an unset filter puts no limit on the
	 * results.
	 */
	public ResourceQueryCriteria createQuery() {
		ResourceQueryCriteria args = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		args.setEntryType(com.ibm.rdm.repository.client.query.model.Entry.class);
		String searchString = searchText.getText();
		// Empty text or "*" adds no name filter, so "*" matches every name.
		if (searchString.length() > 0 && !"*".equals(searchString)) { //$NON-NLS-1$
			args.setNameParameter(searchString);
		}
		String mimeTypeText = getMimeType();
		if (mimeTypeText.length() != 0) {
			// A type listed in COMMON_MIME_TYPES_TO_MATCHES expands to its list of MIME types; any
			// other type becomes the single MIME type found by name in the registry.
			List<String> commonList = QueryControlsComposite.COMMON_MIME_TYPES_TO_MATCHES.get(mimeTypeText);
			if (commonList == null) {
				args.setMimeTypes(Arrays.asList(MimeTypeRegistry.findMimeTypeForName(mimeTypeText).getMimeType()));
			}
			else {
				args.setMimeTypes(commonList);
			}
		}
		String lastModifiedByText = lastModifiedByCombo != null && !lastModifiedByCombo.isDisposed() ? lastModifiedByCombo.getText() : "";
		if (lastModifiedByText.length() != 0) {
			// Gives no modifier filter when the users are not loaded yet or the name is unknown.
			String userID = currentUsers != null ? currentUsers.get(lastModifiedByText) : null;
			if (userID != null) {
				args.setModifiedByUserIds(Arrays.asList(userID));
			}
		}
		if (currentAttributeGroupsComposite != null && !currentAttributeGroupsComposite.isDisposed()) {
			List<String> attributeGroupParameters = currentAttributeGroupsComposite.toAttributeGroupParameters();
			// Empty lists are passed as null.
			args.setAttributeGroups(attributeGroupParameters.isEmpty() ? null : attributeGroupParameters);
			List<QueryParameter> attributeParameters = currentAttributeGroupsComposite.toAttributeParameters();
			args.setAttributes(attributeParameters.isEmpty() ? null : attributeParameters);
		}
		if (queryControlsComposite.getProject() != null) {
			args.setProjects(Arrays.asList(queryControlsComposite.getRepository().getJFSRepository().getProject(queryControlsComposite.getProject())));
		}
		if (currentTagsComposite != null && !currentTagsComposite.isDisposed()) {
			if (!selectedTags.isEmpty()) {
				args.setTags(getURIs(selectedTags));
			}
		}
		return args;
	}
	
	/**
	 * Returns the tag URLs as strings in selection order.
	 */
	private static List<String> getURIs(List<Tag> tagList) {
		List<String> result = new ArrayList<String>(tagList.size());
		for (Tag tag : tagList) {
			result.add(tag.getURL().toString());
		}
		return result;
	}

	public QueryControlsComposite getQueryControlsComposite() {
		return queryControlsComposite;
	}

	public void performSearch() {
		queryControlsComposite.doSearch();
	}

	/**
	 * Relevance is replaced by name order; every other sort passes through unchanged.
	 */
	public SortBy adjustSortBy(SortBy sortBy) {
		if (SortBy.relevance == sortBy) {
			return SortBy.name;
		}
		return sortBy;
	}

	public GroupBy adjustGroupBy(GroupBy groupBy) {
		return groupBy;
	}

	/**
	 * May be called off the UI thread: syncExec blocks until createQuery has run on the display
	 * thread. queryOut is passed straight to getResources.
	 */
	public com.ibm.rdm.repository.client.query.model.Results computeResults(SortBy sortBy, GroupBy groupBy, Query[] queryOut) {
		final ResourceQueryCriteria[] args = new ResourceQueryCriteria[1];
		// The query reads widget values, so it has to be built on the UI thread
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				args[0] = createQuery();
			}
		});
		args[0].setSorts(Arrays.asList(ArtifactControlListEvent.toQueryProperty(sortBy)));
		// GroupBy.noGroup is sent as no grouping, that is null.
		args[0].setGroupBy(GroupBy.noGroup == groupBy ? null : Arrays.asList(ArtifactControlListEvent.toQueryProperty(groupBy)));
		args[0].setPageSize(100);

		return ResourceQueryUtil.getInstance().getResources(queryControlsComposite.getRepository().getJFSRepository(), args[0], true, queryOut);
	}

	public boolean isFullText() {
		return false;
	}

	/**
	 * Takes the first FontData of the panel's font and adds BOLD to its style. The font is created
	 * through the controller's ResourceManager, which then controls when it is freed. Returns null
	 * if the device cannot create the font.
	 */
	protected Font getBoldFont() {
		Font parnetFont = getFont();
		FontData data = parnetFont.getFontData()[0];
		FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			try {
				return queryControlsComposite.getResourceManager().createFont(fontdesc);
			} catch (DeviceResourceException e) {
				return null;
			}
		}
		return null;
	}
	
	ResourceManager getResourceManager() {
		return queryControlsComposite.getResourceManager();
	}
}
