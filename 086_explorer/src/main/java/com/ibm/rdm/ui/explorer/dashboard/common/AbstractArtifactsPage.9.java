package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.ui.dnd.DragAndDropUtility;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.editparts.DashboardFilterListContainerPart;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterListContainerPart;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.tag.editparts.TagViewer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.EditorPart;

public abstract class AbstractArtifactsPage implements ISelectionChangedListener, IArtifactListControlFigureListener, DisposeListener {
	public enum Section {ALL, TAG, FOLDER, ATTRIBUTE, ARTIFACTS}

	/**
	 * Made with a null device and held in a static field, so it is shared by every page instance
	 * and is never disposed here.
	 */
	protected static final Color FOLDER_TREE_FOREGROUND = new Color(null, 48, 105, 199);
	
	protected static class WarningMessage {
		String text;
		SelectionListener[] selectionListeners;
		private WarningMessage(String text, SelectionListener... selectionListeners) {
			this.text = text;
			this.selectionListeners = selectionListeners;
		}
		public static WarningMessage create(String text, SelectionListener... selectionListeners) {
			return new WarningMessage(text, selectionListeners);
		}
	}

	protected interface IHighlightEntryConditionManager {
		HighlightEntriesJob.IHighlightEntryCondition getCondition();
		void setCondition(HighlightEntriesJob.IHighlightEntryCondition condition);
		HighlightEntriesJob.IHighlightEntryCondition createCondition();
	}
	
	protected ActionRegistry folderActions = new ActionRegistry();
	protected boolean loadingMetaData = false;
	List<FolderTag> selectFolders = new ArrayList<FolderTag>();
	protected List<Tag> selectTags = new ArrayList<Tag>();
	
	protected FilterTagViewer tagViewer;
	protected FolderTreeViewer folderViewer;
	protected FilterSavedFilterViewer savedFilterViewer;
	protected FilterDashboardFilterViewer dashboardFilterViewer;

	protected TreeItem[] cachedSelection = new TreeItem[0];
	protected Map<String, SavedFilter> savedFilterCache = new HashMap<String, SavedFilter>();
	protected Map<String, DashboardFilter> dashboardFilterMap = new HashMap<String, DashboardFilter>();

	Map<String, ExtendedTag> publicTagMap = new HashMap<String, ExtendedTag>();
	Map<String, Tag> privateTagMap = new HashMap<String, Tag>();
	Map<String, List<FolderTag>> folderTreeMap = new HashMap<String, List<FolderTag>>();

	protected List<AttributeGroupStyle> attributeGroups;
	
	private static class FilterSectionMouseInfo {
		boolean mouseDown;
		// for mouse down, this is the x at which the mouse was pressed, the x for drag otherwise.
		int x;
		// for mouse up and down events, 0; for drag events, this is the left/right movement amount
		int drag;
		private FilterSectionMouseInfo(boolean isDown, int x, int drag) {
			this.mouseDown = isDown;
			this.x = x;
			this.drag = drag;
		}
		static FilterSectionMouseInfo mouseDown(MouseEvent e) { 
			return new FilterSectionMouseInfo(true, e.x, 0);
		}
		static FilterSectionMouseInfo mouseUp(MouseEvent e) { 
			return new FilterSectionMouseInfo(false, e.x, 0);
		}
		static FilterSectionMouseInfo mouseDragged(int x,  int dragAmount) {
			return new FilterSectionMouseInfo(true, x, dragAmount);
		}
		static FilterSectionMouseInfo initial() {
			// An x of -1 means no mouse press has been recorded yet.
			return new FilterSectionMouseInfo(false, -1, 0);
		}
	}
	private Composite composite;
	protected Composite artifactsMessageComposite;
	private Link dashboardClearBtn;
	private FilterByAttributeValue attributeValuesFilter;
	
	protected class FilterTagViewer extends TagViewer {
		public FilterTagViewer(com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite contents) {
			super(contents, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}

		/**
		 * fireSelectionChanged is turned off around the change so that changing the selection in
		 * code does not notify listeners; user selections still do.
		 */
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}

		public void updateSelection(ISelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;			
		}
		@Override
		protected void fireSelectionChanged() {
			if (fireSelectionChanged)
				super.fireSelectionChanged();
		}
	}
	
	protected class FilterSavedFilterViewer extends SavedFilterViewer {

		public FilterSavedFilterViewer(AbstractArtifactsPage hostPage, com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite parent) {
			super(hostPage, parent, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}
		
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}
		
		public void updateSelection(ISelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;			
		}
		@Override
		protected void fireSelectionChanged() {
			if (fireSelectionChanged)
				super.fireSelectionChanged();
		}
		
	}

	public class FolderTreeViewer extends TreeViewer {
		
		boolean fireSelectionChanged = true;

		/**
		 * Adds listeners to the created Tree; the toolkit argument is never used.
		 */
		public Control createControl(Composite parent, FormToolkit toolkit) {
			Tree tree = (Tree) super.createControl(parent);
	    	//when a node holding a selected descendant collapses, select the node itself
	    	tree.addListener(SWT.Collapse, new Listener() {
				
				@Override
				public void handleEvent(Event e) {
					TreeItem item = (TreeItem)e.item;					
					List<TreeItem> allChildren = getAllChildren(item);
					// If any cached selected item lies under the collapsing node, the selection
					// moves to the node itself so it does not stay on a hidden item.
					for (int i=0; i<cachedSelection.length; i++) {
						TreeItem selected = cachedSelection[i];
						if (allChildren.contains(selected)) {
					    	item.getParent().select(item);
					    	break;
						}
					}
				}
			});
			
	    	//remember the current tree selection
	    	tree.addListener(SWT.Selection, new Listener() {
				
				@Override
				public void handleEvent(Event e) {
					TreeItem item = (TreeItem)e.item;					
					// Keeps the SWT selection for the Collapse listener, since getSelection no
					// longer reports items hidden by a collapse; any saved filter selection is
					// cleared because a folder pick replaces it.
					cachedSelection = item.getParent().getSelection();
					resetSavedFiltersSelection();
				}
			});
			
	    	//make rows taller than default.  Done by manipulating height of a cell and forcing SWT to
	    	//redo the layout accordingly.
	    	tree.addListener(SWT.MeasureItem, new Listener() {			
    			@Override
    			public void handleEvent(Event event) {
    				// Row height is 1.65 times the font height; with a 15 pixel font that is (int)
    				// 24.75, so 24 pixels.
    				event.height = (int) (event.gc.getFontMetrics().getHeight()*1.65);
    				}
    			});
	    	
	    	//color the tree
	    	tree.setForeground(FOLDER_TREE_FOREGROUND);
	    	
	    	return tree;
		}
		
		/**
		 * Depth-first and recursive: each child is added before its own descendants, and an item
		 * with no children gives an empty list.
		 */
		protected List<TreeItem> getAllChildren(TreeItem item) {
			ArrayList<TreeItem> allChildren = new ArrayList<TreeItem>();
			
			TreeItem[] children = item.getItems();
			for (int i=0; i<children.length; i++) {
				TreeItem child = children[i];
				allChildren.add(child);
				allChildren.addAll(getAllChildren(child));				
			}
			
			return allChildren;
		}
		
		public void clearSelection() {
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}

		public void updateSelection(StructuredSelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;			
		}
		
		@SuppressWarnings("unchecked")
		protected void showSelection() {
			// The selection may be pushed after the control is disposed or before it is created;
			// in both cases there is nothing to do.
			if (getControl() == null || getControl().isDisposed()) {
				return;
			}
			List selection = getSelectedEditParts();
			Tree tree = (Tree) getControl();
			List treeParts = new ArrayList();
			for (int i = 0; i < selection.size(); i++) {
				TreeEditPart part = (TreeEditPart) selection.get(i);
				// Only parts whose widget is a TreeItem can be selected in the Tree; the root
				// part's widget is the Tree itself, so it is skipped.
				if (part.getWidget() instanceof TreeItem) {
					treeParts.add(part);
				}
			}
			TreeItem[] treeItems = new TreeItem[treeParts.size()];
			for (int i = 0; i < treeParts.size(); i++) {
				TreeEditPart part = (TreeEditPart) treeParts.get(i);
				treeItems[i] = (TreeItem) part.getWidget();
			}
			tree.setSelection(treeItems);
			tree.redraw();
		}
		
		@Override
		protected void fireSelectionChanged() {
			// showSelection runs even when notifications are suppressed, so the SWT tree always
			// mirrors the edit part selection.
			if (fireSelectionChanged)
				super.fireSelectionChanged();
			showSelection();
		}
		
	}
	
	class GetSavedFiltersFolderTreeAndTagsJob extends Job {
		private List<Section> sectionsToRefresh;
		private boolean refreshAll = false;

		public GetSavedFiltersFolderTreeAndTagsJob(Section... sections) {
			super(ExplorerMessages.ProjectEditor_1);
			// Arrays.asList gives a fixed-size view of the varargs array; getSections hands out
			// that same list, so callers cannot add or remove sections.
			this.sectionsToRefresh = Arrays.asList(sections);
			// ALL anywhere among the sections turns on every isRefreshing check, and also the
			// cache and attribute group loads that only refreshAll triggers.
			this.refreshAll = sectionsToRefresh.contains(Section.ALL);
		}

		public List<Section> getSections() {
			return this.sectionsToRefresh;
		}
		
		protected boolean isRefreshing(Section section) {
			if (refreshAll)
				return true;
			return sectionsToRefresh.contains(section);
		}
		
		/**
		 * Runs on a background thread: the first syncExec blocks until the UI has shown the
		 * loading statuses and saved the part state, the loads then run off the UI thread, and the
		 * final asyncExec applies the results to the widgets without blocking the job.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			// Raised for the whole load phase and lowered before the UI update is queued, so the
			// flag is already false when the asyncExec runnable runs.
			loadingMetaData = true;
			
			//set filter status messages
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					if (dashboardFilterViewer != null && refreshAll)
						setDashboardFilterStatus(ExplorerMessages.AbstractArtifactsPage_3);
					if (savedFilterViewer != null && refreshAll) {
						setSavedFilterStatus(ExplorerMessages.AbstractArtifactsPage_0);
					}
					if (tagViewer != null && isRefreshing(Section.TAG)) {
						// Folders or tags picked before the reload are seeded into the part; with
						// none picked, the part's current state is saved so the refresh below can
						// restore it.
						if (selectTags.size() > 0) {
							seedFilterByTagPart();
						} else if (tagViewer != null) {
							final FilterByTagContainerPart filterTagPart = (FilterByTagContainerPart) tagViewer.getContents();
							// This call already runs on the UI thread, so the nested syncExec just
							// runs its runnable at once.
							Display.getDefault().syncExec(new Runnable() {
								
								public void run() {
									filterTagPart.saveState();
								}
							});
						}
						refreshFilterSections();
						refreshAppliedFilters();
						setTagStatus(ExplorerMessages.ProjectEditor_2);						
					}
					if (folderViewer != null && isRefreshing(Section.FOLDER)) {
						if (selectFolders.size() > 0) {
							seedFilterByFolderPart();
						} else if (folderViewer != null) {
							final FilterByFolderPart filterByFolderPart = (FilterByFolderPart)folderViewer.getContents();
							Display.getDefault().syncExec(new Runnable() {
								
								public void run() {
									filterByFolderPart.saveState();
								}
							});
						}
						setFolderStatus(ExplorerMessages.ProjectEditor_3);
					}
				}
			});

			//load cached data
			if (refreshAll) {
				doLoadCache();
			}
			//if refreshing folders
			if (isRefreshing(Section.FOLDER)) {
				doLoadFolders();				
			}
			//if refreshing tags
			if (isRefreshing(Section.TAG)) {
				doLoadTags();				
			}
			//if refreshing attribute groups
			if (refreshAll) {
				doLoadAttributeGroups();
			}
			loadingMetaData = false;
			
			//get parts
			final FilterByFolderPart filterFolderPart = folderViewer == null? null : (FilterByFolderPart) folderViewer.getContents();
			final FilterByTagContainerPart filterTagPart = tagViewer == null? null : (FilterByTagContainerPart) tagViewer.getContents();
			final SavedFilterListContainerPart filterSavedFilterPart = savedFilterViewer == null? null : (SavedFilterListContainerPart) savedFilterViewer.getContents();
			final DashboardFilterListContainerPart filterDashboardFilterPart = dashboardFilterViewer == null? null : (DashboardFilterListContainerPart) dashboardFilterViewer.getContents();
			// Built here on the job thread, before the asyncExec, and then captured by the UI
			// runnable.
			final WarningMessage message = primGetWarningMessage(null);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {					
					//stop if the page's controls have already been disposed
					if (dashboardClearBtn != null && dashboardClearBtn.isDisposed()) {
						return;
					}

					if (filterDashboardFilterPart != null && refreshAll) {
						
						filterDashboardFilterPart.refreshSelectedDashboardFilters(dashboardFilterMap);
						setDashboardFilterStatus(""); //$NON-NLS-1$
						dashboardClearBtn.setEnabled(dashboardFilterMap.size() > 0);
						dashboardClearBtn.redraw();
						filterDashboardFilterPart.refresh(dashboardFilterMap);
					}

					if (filterSavedFilterPart != null && refreshAll) {
						filterSavedFilterPart.saveState();
						filterSavedFilterPart.refreshSelectedSavedFilters(savedFilterCache);
						setSavedFilterStatus(""); //$NON-NLS-1$
						filterSavedFilterPart.refresh(savedFilterCache);
					}	
					if (attributeValuesFilter != null && isRefreshing(Section.ATTRIBUTE)) {
						attributeValuesFilter.initializeAttributeGroups(attributeGroups);
					}
				
					if (filterTagPart != null && isRefreshing(Section.TAG)) {
						filterTagPart.refreshSelectedTags(publicTagMap, privateTagMap);
						filterTagPart.refreshSelection();
						setTagStatus(""); //$NON-NLS-1$
						filterTagPart.refresh(publicTagMap, privateTagMap);
					}
					
					if (filterFolderPart != null && isRefreshing(Section.FOLDER)) {
						if(folderTreeMap != null){
							// Rebuilding the folder tree would otherwise notify selection
							// listeners once per restored item; the flag is set back to true right
							// after so later user selections are reported again.
							folderViewer.fireSelectionChanged = false;
							filterFolderPart.refresh(folderTreeMap);
							DragAndDropUtility.getInstance().primeCaches(folderTreeMap);
							folderViewer.fireSelectionChanged = true;
						}
						
						// Expansion is restored before selection so that the items to select
						// already exist as visible tree items.
						filterFolderPart.refreshExpansion();
						filterFolderPart.refreshSelection();
						if (!filterFolderPart.getSelectedFolders().isEmpty()) {
							updateActions(folderActions);
						}
						// Recaches the selection after the tree is rebuilt, since the old TreeItem
						// references no longer belong to the new tree and the Collapse listener
						// compares against this array.
						cachedSelection = ((Tree)filterFolderPart.getWidget()).getSelection();
						setFolderStatus(""); //$NON-NLS-1$
					}
					//set artifacts and warning messages
					if (isRefreshing(Section.ARTIFACTS))
						reloadArtifactsList();
					// A warning is shown only when no artifacts message is already visible, so an
					// existing message is not overwritten.
					if (!artifactsMessageComposite.isVisible() && message != null)
						showWarning(message);
					updateSortingOptions();
				}
			});

			return Status.OK_STATUS;
		}
	}

}
