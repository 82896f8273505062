package com.ibm.rdm.ui.explorer.dashboard.common;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class AbstractArtifactsPage implements ISelectionChangedListener, IArtifactListControlFigureListener, DisposeListener {

	protected interface IHighlightEntryConditionManager {
		public HighlightEntriesJob.IHighlightEntryCondition getCondition();
		public void setCondition(HighlightEntriesJob.IHighlightEntryCondition condition);
		public HighlightEntriesJob.IHighlightEntryCondition createCondition();
		
	}


	protected static class MultiResultSet extends Results
	{
		public MultiResultSet(Class<? extends Entry> entry)
		{
			super(entry);
		}
		
		/**
		 * The current entries are replaced instead of appended to. An empty list leaves the set
		 * empty.
		 */
		public void setResults(List<Entry> results)
		{
			this.getEntries().clear();
			this.getEntries().addAll(results);
		}
	}
	
	public enum Section
	{
		ALL, TAG, FOLDER, ATTRIBUTE, ARTIFACTS
	}
		

	private ArtifactListTableEditPartFactory listFactory = new ArtifactListTableEditPartFactory();	
	private boolean refreshRunning = false;
	private List<Section> queuedSectionsToRefresh = new ArrayList<Section>();
	private LoadArtifactsListJob loadArtifactsListJob;

	private Label dashboardFilterStatusLabel;
	private Label foldersStatusLabel;

	public void setDashboardFilterStatus(String status)
	{
		if (!dashboardFilterStatusLabel.isDisposed())
			dashboardFilterStatusLabel.setText(status);
	}

	public void setFolderStatus(String status)
	{
		if (!foldersStatusLabel.isDisposed())
			foldersStatusLabel.setText(status);
	}
	
	protected ArtifactsPageFilterCriteria getAllFolderArtifactsFor(List<FilterFolderPart> parts) 
	{
		return getAllTaggedFolderArtifactsFor(parts, new ArrayList<FilterTagPart>());
	}

	
	protected ArtifactsPageFilterCriteria getAllTaggedArtifactsFor(List<FilterTagPart> parts) 
	{
		return getAllTaggedFolderArtifactsFor(new ArrayList<FilterFolderPart>(), parts);
	}

	
	/**
	 * Folder parts with no tree widget are skipped. The URL comes from the part stored on the tree
	 * item, not from the part that was passed in.
	 */
	protected ArtifactsPageFilterCriteria getAllTaggedFolderArtifactsFor(List<FilterFolderPart> folderParts, List<FilterTagPart> tagParts) 
	{
		List<String> tags = new ArrayList<String>();

		for (FilterTagPart part : tagParts)
		{
			tags.add(part.getModel().getURL().toString());
		}
		
		List<String> folders = new ArrayList<String>();
		
		for (FilterFolderPart part : folderParts)
		{
			TreeItem item = (TreeItem)part.getWidget();
			if (item == null)
				continue;
			
			FilterFolderPart itemPart = (FilterFolderPart)item.getData();
			folders.add(itemPart.getModel().getURL().toString());
		}

		ArtifactsPageFilterCriteria criteria = new ArtifactsPageFilterCriteria();
		criteria.folderUrls = folders;
		criteria.tagUrls = tags;
		return criteria;
	}

	protected void updateActions(List actionIds) {
		ActionRegistry registry = getActionRegistry();

		Iterator iter = actionIds.iterator();
		while (iter.hasNext()) {
			IAction action = registry.getAction(iter.next());
			if (action instanceof UpdateAction)
				((UpdateAction) action).update();
		}
	}

	/**
	 * Every action in the registry is cast to Action, so a registry holding any other IAction type
	 * throws ClassCastException here.
	 */
	protected static void updateActions(ActionRegistry registry) {
		Iterator iter = registry.getActions();
		while (iter.hasNext()) {
			IAction action = (Action) iter.next();
			if (action instanceof UpdateAction)
				((UpdateAction) action).update();
		}
	}
	

	private List selectionActions = new ArrayList();
	protected List getSelectionActions() {
		return selectionActions;
	}

	/**
	 * sort the results by the current sort column, then group them when grouping is on
	 */
	private Results groupAndSortResults(Results results)
	{
		// The list is sorted by the sort column first. When grouping is on it is sorted again by
		// the group column. This only keeps the sort-column order inside each group if
		// ResultsComparator is used by a stable sort, which Collections.sort is.
		Collections.sort(results.getEntries(), new ResultsComparator(new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) }, sortBy.isAscending()));
		if (ArtifactControlListEvent.GroupBy.noGroup == groupBy)
		{
			results.setGroups(null);
		}
		else
		{
			QueryProperty queryProperty = ArtifactControlListEvent.toQueryProperty(groupBy);
			Collections.sort(results.getEntries(), new ResultsComparator(new QueryProperty[] { queryProperty }, sortBy.isAscending()));
			// The sort property is passed along so that group() can order entries within each
			// group by it.
			queryProperty.group(results, sortBy.isAscending(), new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) });
		}
		return results;
	}

	/**
	 * This follows the same two-pass sort as the private overload, but the sorted list is wrapped
	 * in a new MultiResultSet. The caller's list is sorted in place and then copied.
	 */
	protected Results groupAndSortResults(List<Entry> entries)
	{
		Collections.sort(entries, new ResultsComparator(new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) }, sortBy.isAscending()));
		if (ArtifactControlListEvent.GroupBy.noGroup != groupBy)
		{
			Collections.sort(entries, new ResultsComparator(new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(groupBy) }, sortBy.isAscending()));
		}
		MultiResultSet allResults = new MultiResultSet(null);
		allResults.setResults(entries);
		if (ArtifactControlListEvent.GroupBy.noGroup != groupBy)
		{
			ArtifactControlListEvent.toQueryProperty(groupBy).group(allResults, sortBy.isAscending(), new QueryProperty[] { ArtifactControlListEvent.toQueryProperty(sortBy) });
		}
		return allResults;
	}

	protected ArtifactControlListEvent.SortBy sortBy = ArtifactControlListEvent.SortBy.name;
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	protected ArtifactControlListEvent.DisplayMode currentDisplayMode = ArtifactControlListEvent.DisplayMode.table;

	protected FilterTagViewer tagViewer;
    protected FolderTreeViewer folderViewer;
    protected ScrolledForm form;
    protected List<FilterByAttribute> attributeFilters;

    protected boolean initialized;


	/**
	 * signal the page is completely initialized
	 */
	public boolean isComplete()
	{
		return false;
	}
	
	/**
	 * If no sections are queued, everything is refreshed. Otherwise only the queued sections are
	 * reloaded, after a 100 ms delay.
	 */
	public void refresh() {
		if (queuedSectionsToRefresh.isEmpty())
			refresh(true, 100);
		else
			refresh(true, 100, queuedSectionsToRefresh.toArray(new Section[queuedSectionsToRefresh.size()]));
	}

	protected boolean needRefreshOnInitialize = true;
    
	/**
	 * refresh the data in this folder, if reloadContents is true (the default) after a delay
	 * @param reloadContents
	 */
	public void refresh(boolean reloadContents, long delay) {
		refresh(reloadContents, delay, Section.ALL); // refresh everything
	}

	public void refresh(boolean reloadContents, long delay, Section... sections) {
		initialized = false;
		// reloadContents false leaves the page needing a refresh once it initializes, because no
		// job is scheduled to reload it.
		needRefreshOnInitialize = !reloadContents;
		
		// Only one reload job runs at a time. A call made while one is running is queued by
		// section, and the job's done listener replays the queue through refresh().
		if (reloadContents && !refreshRunning) {
			refreshRunning = true;
			job = new GetSavedFiltersFolderTreeAndTagsJob(sections);
			job.addJobChangeListener(new JobChangeAdapter() {
				
				@Override
				public void done(IJobChangeEvent event) {
					super.done(event);
					// The flag is cleared before the queue is checked, so the refresh() below can
					// start a new job instead of re-queuing the sections.
					refreshRunning = false;
					if (!queuedSectionsToRefresh.isEmpty())
						refresh();
				}
			});
			
			// The queue is cleared before scheduling, because these sections are now covered by
			// the new job. Anything queued after this point waits for the next run.
			queuedSectionsToRefresh.clear();
			job.schedule(delay);
		}
		else
		{
			storeRefresh (sections);
		}
	}

	/**
	 * add the sections to refresh for later
	 * @param toQueue - section(s) to queue up
	 */
	private void storeRefresh(Section... toQueue)
	{
		for (Section s : toQueue)
		{
			if (!queuedSectionsToRefresh.contains(s))
			{
				queuedSectionsToRefresh.add(s);
			}
		}
	}
  
     /**
      * The pending selection is applied once and then reset, so a later seed call does not
      * reselect it. Null entries stand for a selected root and are skipped when ancestors are
      * collected for expansion.
      */
     public void seedFilterByFolderPart(){
		if(folderViewer != null){
	    	FilterByFolderPart filterByFolderPart = (FilterByFolderPart)folderViewer.getContents();
	    	filterByFolderPart.setSelectedFolders(selectFolders);
	    	//find all the ancestors of these folders and make sure they are expanded
	    	ArrayList<FolderTag> expandFolders = new ArrayList<FolderTag>();
	    	for(FolderTag folderTag:selectFolders){
	    		if(folderTag != null){
	    			expandFolders.addAll(folderTag.getAncestors());
	    		}
	    	}
	    	filterByFolderPart.setExpandedFolders(expandFolders);
			selectFolders = new ArrayList<FolderTag>();
		}
		
	}    
	/**
	 * Like the folder seed, the pending tag selection is consumed and reset after it is applied.
	 */
	protected void seedFilterByTagPart(){
		if(tagViewer != null){
			FilterByTagContainerPart filterByTagPart = (FilterByTagContainerPart)tagViewer.getContents();
			filterByTagPart.setSelectedTags(selectTags);
			selectTags = new ArrayList<Tag>();
		}
	}
	protected Job job;
    List<FolderTag> selectFolders = new ArrayList<FolderTag>();
	protected List<Tag> selectTags = new ArrayList<Tag>();
	private Map<ArtifactControlListEvent.HighlightMode, IHighlightEntryConditionManager> highlightManagers;
	private HighlightEntriesJob highlightEntriesJob = new HighlightEntriesJob();
	private FormColors formColors;


	/**
	 * Subclasses register their managers through primInitializeHighlightManagers. By default the
	 * map stays empty.
	 */
	private void initiliazeHighlightManagers()
	{
		highlightManagers = new HashMap<ArtifactControlListEvent.HighlightMode, AbstractArtifactsPage.IHighlightEntryConditionManager>();
		primInitializeHighlightManagers(highlightManagers);
	}
	
	protected void primInitializeHighlightManagers(Map<ArtifactControlListEvent.HighlightMode, IHighlightEntryConditionManager> highlightManagers) 
	{
	
	}


	/**
	 * Background jobs are cancelled and the form colors are released when the widget is disposed.
	 * Jobs that never ran are skipped through the null checks.
	 */
	public void widgetDisposed(DisposeEvent e) {
		
		if (loadArtifactsListJob != null)
		{
			loadArtifactsListJob.cancel();
		}
		if (job != null)
		{
			job.cancel();
		}
		if(highlightEntriesJob != null){
			highlightEntriesJob.cancel();
		}
		if (formColors != null) {
			formColors.dispose();
		}

	}
	
	public void saveState(IMemento memento) {
		StructuredSelection selection = null;
		boolean saveSelection = false;

		IMemento sorting = memento.createChild(getSortByKey());
		sorting.putString("fieldName", sortBy.getFieldName()); //$NON-NLS-1$
		sorting.putString("fieldNamespace", sortBy.getNamespace()); //$NON-NLS-1$
		sorting.putString("fieldType", sortBy.getFieldType().name()); //$NON-NLS-1$
		sorting.putString("sortAscending", new Boolean(sortBy.isAscending()).toString()); //$NON-NLS-1$

		IMemento grouping = memento.createChild(getGroupByKey());
		grouping.putString(ArtifactControlListEvent.GroupBy.class.getSimpleName(), groupBy.name());

		IMemento display = memento.createChild(getDisplayModeKey());
		display.putString(ArtifactControlListEvent.DisplayMode.class.getSimpleName(), currentDisplayMode.name());

		if (folderViewer != null) {
			selection = (StructuredSelection) folderViewer.getSelection();
			// A selection that is only the whole-tree part is not saved, so restoring it falls
			// back to the default.
			saveSelection = !(selection.size() == 1 && selection.getFirstElement() instanceof FilterByFolderPart);
			if (saveSelection) {
				Iterator iter = selection.iterator();
				IMemento selectionMem = memento.createChild(getFolderSelectionMemento());
				while (iter.hasNext()) {
					Object next = iter.next();
					if (next instanceof FilterFolderPart) {
						FilterFolderPart part = (FilterFolderPart) next;
						String url = part.getModel().getURL().toString();
						IMemento folderMem = selectionMem.createChild("folder"); //$NON-NLS-1$
						folderMem.putString("url", url); //$NON-NLS-1$
					} else if (next instanceof FilterByFolderRootPart) {
						// A root selection is stored as a folder child with no url. restoreState
						// turns that into a null entry in selectFolders.
						selectionMem.createChild("folder"); //$NON-NLS-1$
					}
				}
			}
		}

		if (tagViewer != null) {
			selection = (StructuredSelection) tagViewer.getSelection();
			saveSelection = !(selection.size() == 1 && selection.getFirstElement() instanceof FilterByTagPart);
			if (saveSelection) {
				Iterator iter = selection.iterator();
				IMemento selectionMem = memento.createChild(getTagSelectionMemento());
				while (iter.hasNext()) {
					Object next = iter.next();
					if (next instanceof FilterTagPart) {
						FilterTagPart part = (FilterTagPart) next;
						String url = part.getModel().getURL().toString();
						IMemento folderMem = selectionMem.createChild("tag"); //$NON-NLS-1$
						folderMem.putString("url", url); //$NON-NLS-1$
					}
				}
			}
		}

		// This child is always created, even when there are no attribute filters, so restoreState
		// finds an empty child.
		IMemento selectionMem = memento.createChild(getAttributeFilterMemento());

		if (attributeFilters != null) {
			for (FilterByAttribute attr : attributeFilters) {
				attr.saveState(selectionMem);
			}
		}
		
		IMemento viewCustomizationsMemento = memento.createChild(primGetViewCustomizationsMemento());
		// -1 means the user never set a width. Nothing is written in that case, and restore keeps
		// the default layout.
		if (userSpecifiedFilterPaneWidth != -1) {
			viewCustomizationsMemento.putInteger("filterPaneWidth", userSpecifiedFilterPaneWidth);
		}
	}
	
	protected abstract String primGetViewCustomizationsMemento();


	public abstract void saveColumnProperties(IMemento memento);
	
	protected boolean shouldPersistColumnProperties() {
		if (listFactory.getCustomOffsets() != null) {
			return true;
		}
		return false;
	}

	public abstract void restoreColumnProperties(IMemento memento);

	public abstract void saveSavedFilter(SavedFilter savedFilter, boolean replace) throws Exception;

	protected abstract URI getRandomResourceURI();

	protected abstract String getSavedFilterURL(String name, String description) throws IOException;

	public void saveAttributesState(SavedFilter filterModel) {
		if (attributeFilters != null) {
			for (FilterByAttribute attr : attributeFilters) {
				attr.saveState(filterModel);
			}
		}
	}
	
	protected String getAttributeFilterMemento() {
		return "attributeSelection";
	}
	
	protected String getFolderSelectionMemento() {
		return "folderSelection";
	}
	
	protected String getTagSelectionMemento() {
		return "tagSelection";
	}
	
	public abstract void loadSavedFilter(String url);

	public abstract void deleteSavedFilter(String url);
	
	public abstract void renameSavedFilter(String oldName, String newName);

	
	public void restoreState(IMemento memento) {
		IMemento selectionMem = null;
		// A saved folder selection is only restored when the subclass has not already chosen
		// folders.
		if (primGetSelectedFolders().isEmpty())
		{
			selectionMem = memento.getChild(getFolderSelectionMemento());
			if (selectionMem != null) {
				IMemento[] folderMems = selectionMem.getChildren("folder"); //$NON-NLS-1$
				for (int i = 0; i < folderMems.length; i++) {
					String url = folderMems[i].getString("url"); //$NON-NLS-1$
					if (url == null) {
						selectFolders.add(null);
					} else {
						// A malformed saved url is dropped silently, so only the well-formed
						// folders are reselected.
						try {
							FolderTag folder = primCreateFolderForRestore(url);
							selectFolders.add(folder);
						} catch (MalformedURLException e) {
							// ignore
						}
					}
				}
			}
		}

		selectionMem = memento.getChild(getTagSelectionMemento());
		if (selectionMem != null) {
			IMemento[] tagMems = selectionMem.getChildren("tag"); //$NON-NLS-1$
			for (int i = 0; i < tagMems.length; i++) {
				String url = tagMems[i].getString("url"); //$NON-NLS-1$
				try {
					// A tag without a url gives a null string here, and that fails as a malformed
					// URL and is skipped.
					Tag tag = new Tag(new URL(url));
					selectTags.add(tag);
				} catch (MalformedURLException e) {
					// ignore
				}
			}
		}

		selectionMem = memento.getChild(getAttributeFilterMemento());

		if (selectionMem != null && attributeFilters != null) {
			for (FilterByAttribute attr : attributeFilters) {
				// Each filter is cleared without notification before restoring, so state from the
				// memento replaces the current filters instead of adding to them.
				attr.removeFilter(false);
				attr.restoreState(selectionMem);
			}
		}

		try {
			selectionMem = memento.getChild(getSortByKey());
			if (selectionMem != null) {
				String sortName = selectionMem.getString("fieldName"); //$NON-NLS-1$
				String sortNamespace = selectionMem.getString("fieldNamespace"); //$NON-NLS-1$
				// A missing namespace becomes an empty string so the SortBy can still be built.
				if (sortNamespace == null)
					sortNamespace = ""; //$NON-NLS-1$

				String sortType = selectionMem.getString("fieldType"); //$NON-NLS-1$
				String sortAscending = selectionMem.getString("sortAscending"); //$NON-NLS-1$

				if (sortType != null) {
					// valueOf throws on an unknown type name. The catch below then logs it and
					// falls back to sorting by name.
					AttributeType type = AttributeType.valueOf(sortType);

					if (sortName != null && type != null) {
						sortBy = new ArtifactControlListEvent.SortBy(sortName, sortNamespace, type);
						sortBy.setAscending(Boolean.TRUE.toString().equals(sortAscending));
						getArtifactListControlsFigure().setSortBy(sortBy);
					}
				} else {
					// Mementos without a field type are looked up by name alone, with name sorting
					// as the fallback.
					sortBy = ArtifactControlListEvent.SortBy.get(sortName);
					if (sortBy == null)
						sortBy = ArtifactControlListEvent.SortBy.name;
				}
			}
		} catch (Exception ex) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), ex);
			sortBy = ArtifactControlListEvent.SortBy.name;
		}

		selectionMem = memento.getChild(getGroupByKey());
		if (selectionMem != null) {
			String group = selectionMem.getString(ArtifactControlListEvent.GroupBy.class.getSimpleName());
			if (group != null) {
				// An unknown group or display name makes valueOf throw. It is not caught here, so
				// the rest of the restore is skipped.
				groupBy = ArtifactControlListEvent.GroupBy.valueOf(group);
				getArtifactListControlsFigure().setGroupBy(groupBy);
			}
		}

		selectionMem = memento.getChild(getDisplayModeKey());
		if (selectionMem != null) {
			String display = selectionMem.getString(ArtifactControlListEvent.DisplayMode.class.getSimpleName());
			if (display != null) {
				currentDisplayMode = ArtifactControlListEvent.DisplayMode.valueOf(display);
				getArtifactListControlsFigure().setDisplayMode(currentDisplayMode);
			}
		}
		
		IMemento viewCustomizationsMem = memento.getChild(primGetViewCustomizationsMemento());

		if (viewCustomizationsMem != null) {
			Integer filterPaneWidth = viewCustomizationsMem.getInteger("filterPaneWidth");
			if (filterPaneWidth != null) {
				userSpecifiedFilterPaneWidth = filterPaneWidth;
				if (form != null) {
					// The saved width is applied to the form's layout data, and the parent is laid
					// out again so the pane resizes right away.
					FormData fData = (FormData)form.getLayoutData();
					configureFilterPaneLayoutData(fData);
					form.setLayoutData(fData);
					form.getParent().layout(); // force page re-layout
				}
			}
		}

	}

	protected FolderTag primCreateFolderForRestore(String url) throws MalformedURLException {
		FolderTag folder = new FolderTag(new URL(url));
		return folder;
	}

	/**
	 * -1 means no width has been chosen by the user.
	 */
	int userSpecifiedFilterPaneWidth = -1;

}
