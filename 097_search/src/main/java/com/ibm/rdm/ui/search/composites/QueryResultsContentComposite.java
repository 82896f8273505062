/*
 * Shows query results in a GEF graphical viewer inside an SWT composite, with a second viewer
 * above it that draws a column header for the table mode. The constructor builds both canvases in
 * a FormLayout. It then has updateEditPartFactory pick one of three edit part factories from the
 * display mode, lets configureViewer install the root part, selection manager and edit domain, and
 * registers the highlight managers. setContents and updateContents replace the viewer contents,
 * and updateContents first regroups and resorts the current Results. Around each change the shared
 * HighlightEntriesJob is cancelled and rescheduled, and setHighlight adds or removes conditions on
 * that job.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob.IHighlightEntryCondition;
import com.ibm.rdm.ui.search.editparts.ArtifactDetailsEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactThumbnailsEditPart;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupThumbnailsPart;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.editparts.EntryThumbnailPart;
import com.ibm.rdm.ui.search.editparts.FullTextSearchEntryPart;
import com.ibm.rdm.ui.search.editparts.ResultsChildProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.HighlightMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.figures.FullTextSearchEntryHeaderFigure;
import com.ibm.rdm.ui.search.views.OperationHistoryCommandStack;
import com.ibm.rdm.ui.utils.MessageEditPart;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

public class QueryResultsContentComposite extends Composite {

	/**
	 * This class ensures that only a single edit part can be selected.
	 */
	protected static class SingleSelectionManager extends SelectionManager {

		public SingleSelectionManager() {
		}

		/**
		 * Clears any current selection before appending, so selecting a part replaces the
		 * selection rather than extending it.
		 */
		public void appendSelection(EditPart editpart) {
			deselectAll();
			super.appendSelection(editpart);
		}

		/**
		 * Non-structured selections are ignored; a structured selection of two or more elements is
		 * cut down to its first element, so three selected entries become just the first.
		 */
		public void setSelection(ISelection newSelection) {
			//if the selection is not structured then do nothing
			if (!(newSelection instanceof IStructuredSelection)) {
				return;
			}
			IStructuredSelection structuredSelection = (IStructuredSelection) newSelection;
			if (structuredSelection.size() > 1) {
				Object firstObject = structuredSelection.getFirstElement();
				newSelection = new StructuredSelection(firstObject);
			}
			super.setSelection(newSelection);
		}
	}

	/**
	 * Builds edit parts for the table display mode: Results become an ArtifactListEditPart over a
	 * ResultsChildProvider, groups, entries and String messages get their own parts, and any other
	 * model yields null. groupBy is fixed when the factory is built, so updateEditPartFactory
	 * makes a new factory on each change.
	 */
	private class ListEditPartFactory implements EditPartFactory {
		private ArtifactControlListEvent.GroupBy groupBy;

		ListEditPartFactory(ArtifactControlListEvent.GroupBy groupBy) {
			this.groupBy = groupBy;
		}

		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results) {
				Results results = (Results) model;
				ResultsChildProvider provider = new ResultsChildProvider(results);
				return new ArtifactListEditPart(provider, groupBy);
			} else if (model instanceof EntryGroup) {
				return new EntryGroupPart((EntryGroup) model, groupBy);
			} else if (model instanceof Entry) {
				// isFullText is read when each part is created, so the entry part kind follows the
				// flag last set by setContents; both kinds receive the same folder and tag cache
				// maps.
				return isFullText ? new FullTextSearchEntryPart((Entry) model, folderCache, tagCache, groupBy)
						: new EntryPart((Entry) model, folderCache, tagCache, groupBy);
			} else if (model instanceof String) {
				return new MessageEditPart((String) model);
			}
			return null;
		}
	}

	/**
	 * Builds edit parts for the thumbnailList mode with the same model dispatch as the list
	 * factory, but entries get an EntryDetailsPart whatever isFullText holds.
	 */
	private class DetailsEditPartFactory implements EditPartFactory {
		private ArtifactControlListEvent.GroupBy groupBy;

		DetailsEditPartFactory(ArtifactControlListEvent.GroupBy groupBy) {
			this.groupBy = groupBy;
		}

		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results) {
				Results results = (Results) model;
				return new ArtifactDetailsEditPart(
						new ResultsChildProvider(results), groupBy);
			} else if (model instanceof EntryGroup) {
				return new EntryGroupDetailsPart((EntryGroup) model, groupBy);
			} else if (model instanceof Entry) {
				return new EntryDetailsPart((Entry) model, folderCache, tagCache, groupBy, null, null, null);
			} else if (model instanceof String) {
				return new MessageEditPart((String) model);
			}
			return null;
		}
	}

	/**
	 * Builds edit parts for the thumnails mode; the results and group parts receive the viewer's
	 * control, read from the viewer field each time a part is created.
	 */
	private class ThumbnailsEditPartFactory implements EditPartFactory {
		private ArtifactControlListEvent.GroupBy groupBy;

		ThumbnailsEditPartFactory(ArtifactControlListEvent.GroupBy groupBy) {
			this.groupBy = groupBy;
		}

		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results) {
				Results results = (Results) model;
				return new ArtifactThumbnailsEditPart(results,
						groupBy, viewer.getControl());
			} else if (model instanceof EntryGroup) {
				return new EntryGroupThumbnailsPart((EntryGroup) model, groupBy, viewer.getControl());
			} else if (model instanceof Entry) {
				return new EntryThumbnailPart((Entry) model, groupBy);
			} else if (model instanceof String) {
				return new MessageEditPart((String) model);
			}
			return null;
		}
	}

	/**
	 * Read through isSingleSelection by createSelectionManager, which configureViewer calls from
	 * the constructor while this is still false; a later change only matters if configureViewer
	 * runs again.
	 */
	protected boolean isSingleSelection = false;
	/**
	 * The Results last passed to setContents; updateContents sorts and groups this same object. It
	 * is null until setContents runs.
	 */
	protected Results results;

	/**
	 * Used to style results as details
	 */
	public static final int RESULTS_STYLE_DETAILS = 0;

	/**
	 * Used to style results as a list
	 */
	public static final int RESULTS_STYLE_LIST = 1;

	protected QueryResultsContentViewer viewer;
	/**
	 * Maps each highlight mode to an accessor that creates, reads and clears its condition field;
	 * filled by initiliazeHighlightManagers in the constructor.
	 */
	private Map<HighlightMode, IHighlightEntryConditionManager> highlightManagers;
	/**
	 * One job shared by every content change: it is cancelled before contents are replaced and
	 * scheduled again with the new root edit part.
	 */
	private HighlightEntriesJob highlightEntriesJob = new HighlightEntriesJob();
	private HighlightEntriesJob.IHighlightEntryCondition recentlyModifiedCondition;
	private CommentedArtifactsHighlightCondition recentlyCommentedCondition;
	private ArtifactListControlsFigure controlsFig;
	private Repository repository;

	private boolean isFullText;
	/**
	 * Filled by refreshFolderAndTagMaps; these same map instances are passed to every entry edit
	 * part the list and details factories build.
	 */
	private Map<String,FolderTag> folderCache = new HashMap<String,FolderTag>();
	private Map<String,Tag> tagCache = new HashMap<String,Tag>();
	private Composite artifactsHeaderComposite;
	private ScrollingGraphicalViewer artifactsHeaderViewer;
	private Composite artifactsComposite;
	private ResourceManager resourceManager;
	private FigureCanvas artifactsHeaderCanvas;
	private FigureCanvas artifactsCanvas;

	/**
	 * Builds the header area above the results area, both spanning the full width. The header
	 * contents are set before the results viewer exists, and setup ends with the factory, viewer
	 * configuration and highlight managers, in that order.
	 */
	public QueryResultsContentComposite(Composite parent, int style, DisplayMode viewMode, SortBy sortBy, GroupBy groupBy, ArtifactListControlsFigure controlsFig, ResourceManager resourceManager)
	{
		super(parent, style);
		this.resourceManager = resourceManager;
		
		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		
		setLayout(layout);
		
		this.controlsFig = controlsFig;
		
		artifactsHeaderComposite = new Composite(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		// This later assignment overrides the zero set above, leaving a five pixel top margin
		// above the header canvas.
		gridLayout.marginTop = 5;
		artifactsHeaderComposite.setBackground(ColorConstants.white);
		artifactsHeaderComposite.setLayout(gridLayout);
		artifactsHeaderViewer = new ScrollingGraphicalViewer();
		artifactsHeaderCanvas = (FigureCanvas)artifactsHeaderViewer.createControl(artifactsHeaderComposite);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true); 
		gd.horizontalSpan = 2;
		artifactsHeaderCanvas.setLayoutData(gd);
		// The header figure follows the canvas width, so its columns stretch with the composite.
		artifactsHeaderCanvas.getViewport().setContentsTracksWidth(true);
		updateHeaderContents(groupBy);
		
		artifactsComposite = new Composite(this, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		artifactsComposite.setLayout(gridLayout);
		artifactsComposite.setBackground(ColorConstants.white);
		viewer = new QueryResultsContentViewer();
		artifactsCanvas = (FigureCanvas)viewer.createControl(artifactsComposite);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true); 
		gd.horizontalSpan = 2;
		artifactsCanvas.setLayoutData(gd);
	
		
		
		Listener layoutHeaderListener = new Listener() {	
			//we keep the header columns sized consistent with the contents
			//when the vertical scrollbar is shown or hidden.
			public void handleEvent(Event event) {
				IFigure figure = ((GraphicalEditPart)artifactsHeaderViewer.getContents()).getFigure();
				LayoutManager layoutManager = figure.getLayoutManager();
				// Invalidating first makes the layout manager recompute the header instead of
				// reusing sizes computed before the scrollbar changed.
				layoutManager.invalidate();
				layoutManager.layout(figure);							
			}
		};
		
		artifactsCanvas.getVerticalBar().addListener(SWT.Show, layoutHeaderListener);
		artifactsCanvas.getVerticalBar().addListener(SWT.Hide, layoutHeaderListener);

		
		// The header is pinned to the top edge and the results composite runs from the header to
		// the bottom; updateEditPartFactory moves the results top up to the header's top when the
		// header is hidden.
		FormData fData = new FormData();
		fData.left = new FormAttachment(0);
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(0);
		fData.bottom = new FormAttachment(artifactsComposite);
		artifactsHeaderComposite.setLayoutData(fData);
		
		fData = new FormData();
		fData.left = new FormAttachment(0);
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(artifactsHeaderComposite);
		fData.bottom = new FormAttachment(100);
		artifactsComposite.setLayoutData(fData);
		
		updateEditPartFactory( viewMode, sortBy, groupBy );
		
		configureViewer();
		initiliazeHighlightManagers();
	}

	/**
	 * Replaces the header viewer's contents with a fresh edit part whose figure is a full-text or
	 * plain header, chosen by isFullText when the figure is created. Each figure reduces its
	 * available width by the results canvas's vertical scrollbar width, so a 17 pixel bar gives an
	 * adjustment of -17 and the header columns line up with the rows beside the bar.
	 */
	private void updateHeaderContents(final ArtifactControlListEvent.GroupBy groupBy) { 
		artifactsHeaderViewer.setContents(new AbstractGraphicalEditPart() {
			protected void createEditPolicies() {
			}

			protected IFigure createFigure() {
				EntryHeaderFigure entryHeaderFigure = isFullText ? new FullTextSearchEntryHeaderFigure(groupBy, controlsFig, artifactsHeaderViewer.getResourceManager()) {
					protected int doGetAvailableWidthAdjustment() {
						
						ScrollBar verticalBar = ((Scrollable)viewer.getControl()).getVerticalBar();
						return -1 * verticalBar.getSize().x;
					}
				}
				: new EntryHeaderFigure(groupBy, controlsFig, artifactsHeaderViewer.getResourceManager()) {
					protected int doGetAvailableWidthAdjustment() {
						
						ScrollBar verticalBar = ((Scrollable)viewer.getControl()).getVerticalBar();
						return -1 * verticalBar.getSize().x;
					}
				};
				// getBoldFont returns null if the resource manager cannot create the font, and
				// that null is what the figure receives.
				entryHeaderFigure.setFont(getBoldFont());
				return entryHeaderFigure;
			}
		});				
	}
	
	/**
	 * Writes the new width into both FormData widths and both GridData width hints, so the two
	 * canvases are laid out at the composite's full width rather than at their preferred sizes.
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		((FormData)artifactsHeaderComposite.getLayoutData()).width = width;
		((FormData)artifactsComposite.getLayoutData()).width = width;		
		((GridData)artifactsHeaderCanvas.getLayoutData()).widthHint = width;
		((GridData)artifactsCanvas.getLayoutData()).widthHint = width;
	}

	/**
	 * Casts the viewer control to FigureCanvas, so it needs the control created first. The
	 * graphics source, root part and selection manager are installed before setContents, so the
	 * first edit parts are built under them. The vertical bar is always shown, which keeps the
	 * header's scrollbar width adjustment in effect from the start.
	 */
	public void configureViewer() {
		viewer.getControl().setBackground(ColorConstants.listBackground);
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager()
				.setGraphicsSource(new CustomGraphicsSource(canvas));
		viewer.setRootEditPart(createRootEditPart());
		viewer.setSelectionManager(createSelectionManager());
		
		canvas.getViewport().setContentsTracksHeight(true);

		EditDomain domain = new EditDomain();
		domain.setCommandStack(new OperationHistoryCommandStack());
		viewer.setEditDomain(domain);
		viewer.setContents(getCurrentContents());
		canvas.setVerticalScrollBarVisibility(FigureCanvas.ALWAYS);
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
	}

	/**
	 * Subclasses can override this to supply other initial contents; here it returns the results
	 * field.
	 */
	protected Object getCurrentContents() {
		return results;
	}

	/**
	 * Stops any pending highlight run before the edit parts are replaced. The full-text flag is
	 * stored before setContents so the factories and header see it, then highlighting is
	 * rescheduled on the new root contents.
	 */
	public void setContents(boolean isFullText, final Results contents) {		
		highlightEntriesJob.cancel();
		this.isFullText = isFullText;
		this.results = contents;
		getGraphicalViewer().setContents(contents);
		highlightEntriesJob.schedule(viewer.getContents());
	}

	/**
	 * Rebuilds the header, factory and content for a new display, sort or grouping choice. The
	 * factory is swapped before setContents because the parts are created during that call. It
	 * works on the results field, so setContents must have run first.
	 */
	public void updateContents(DisplayMode viewMode,
			final SortBy sortBy, final GroupBy groupBy) {
		highlightEntriesJob.cancel();
		updateHeaderContents(groupBy);
		updateEditPartFactory(viewMode, sortBy, groupBy );
		Results groupedAndSortedResults = groupAndSortResults(results, sortBy, groupBy);
		getGraphicalViewer().setContents(groupedAndSortedResults);
		highlightEntriesJob.schedule(viewer.getContents());
	}

	/**
	 * Sorts entries by the sort property in the chosen direction; with noGroup the groups are
	 * cleared. Otherwise entries are resorted by the group property with the two-argument
	 * comparator, and the property's group call builds the groups from the sort direction and sort
	 * property. Returns the same Results object it was given.
	 */
	private Results groupAndSortResults(Results results, SortBy sortBy, GroupBy groupBy) {
		Collections.sort(results.getEntries(), new ResultsComparator(new QueryProperty[] { ArtifactControlListEvent
				.toQueryProperty(sortBy) }, sortBy.isAscending()));
		if(GroupBy.noGroup == groupBy) {
			results.setGroups(null);
		} else {
			QueryProperty queryProperty = ArtifactControlListEvent.toQueryProperty(groupBy);
			Collections.sort(results.getEntries(), new ResultsComparator(new QueryProperty[] { queryProperty }));
			queryProperty.group(results, sortBy.isAscending(), new QueryProperty[] { ArtifactControlListEvent
				.toQueryProperty(sortBy) });
		}
		return results;
	}
	/**
	 * Lets the owner cancel any pending highlight run when it is disposed.
	 */
	public void parentDisposed() {
		if (highlightEntriesJob != null) {
			highlightEntriesJob.cancel();
		}
	}

	protected RootEditPart createRootEditPart() {
		return new ScalableRootEditPart() {
			/**
			 * The drag tracker is being returned as null so that the rubber band
			 * selection does not show up.
			 */
			public DragTracker getDragTracker(Request req) {
				return null;
			}

			// With both tracking flags set, the contents figure is sized to the viewport in each
			// direction.
			protected org.eclipse.draw2d.Viewport createViewport() {
				Viewport viewport = super.createViewport();
				viewport.setContentsTracksHeight(true);
				viewport.setContentsTracksWidth(true);
				return viewport;
			}
		};
	}

	public void setSingleSelection(boolean isSingleSelection)
	{
		this.isSingleSelection = isSingleSelection;
	}
	
	public boolean isSingleSelection()
	{
		return isSingleSelection;
	}
	
	/**
	 * Chosen once, in configureViewer: the default manager allows multiple selection, and
	 * SingleSelectionManager keeps at most one part selected.
	 */
	protected SelectionManager createSelectionManager() {
		if (!isSingleSelection()) {
			return SelectionManager.createDefault();
		}
		return new SingleSelectionManager();
	}

	public GraphicalViewer getGraphicalViewer() {
		return viewer;
	}

	public boolean isShowDocTypes() {
		return viewer.isShowDocTypes();
	}

	public void setShowDocTypes(boolean showDocTypes) {
		viewer.setShowDocTypes(showDocTypes);
	}

	public boolean isShowTerms() {
		return viewer.isShowTerms();
	}

	public void setShowTerms(boolean showTerms) {
		viewer.setShowTerms(showTerms);
	}

	/**
	 * Scrolling viewer with two display flags, set and read through the composite's delegating
	 * accessors.
	 */
	class QueryResultsContentViewer extends ScrollingGraphicalViewer {

		protected ActionRegistry actionRegistry;
		
		
		protected boolean showDocTypes;
		protected boolean showTerms;

		/**
		 * @return the showDocTypes
		 */
		public boolean isShowDocTypes() {
			return showDocTypes;
		}

		/**
		 * @param showDocTypes the showDocTypes to set
		 */
		public void setShowDocTypes(boolean showDocTypes) {
			this.showDocTypes = showDocTypes;
		}

		/**
		 * @return the showTerms
		 */
		public boolean isShowTerms() {
			return showTerms;
		}

		/**
		 * @param showTerms the showTerms to set
		 */
		public void setShowTerms(boolean showTerms) {
			this.showTerms = showTerms;
		}
	}

	/**
	 * Table mode shows the header and attaches the results below it. Both thumbnail modes hide the
	 * header and give the results the header's top attachment, so the results fill the freed
	 * space. Any other mode changes nothing before the final relayout, and layout(true) on this
	 * composite applies the changed attachments.
	 */
	public void updateEditPartFactory(DisplayMode viewMode, SortBy sortBy, GroupBy groupBy) {
		FormData artifactHeaderData = (FormData) artifactsHeaderComposite.getLayoutData();
		FormData artifactListData = (FormData) artifactsComposite.getLayoutData();
		if (DisplayMode.table == viewMode) {
			artifactsHeaderComposite.setVisible(true);
			artifactListData.top = new FormAttachment(artifactsHeaderComposite);
			viewer.setEditPartFactory(new ListEditPartFactory(groupBy));
		} else if (DisplayMode.thumbnailList == viewMode) {
			artifactsHeaderComposite.setVisible(false);
			artifactListData.top = artifactHeaderData.top;
			viewer.setEditPartFactory(new DetailsEditPartFactory(groupBy));
		} else if (DisplayMode.thumnails == viewMode) {
			artifactsHeaderComposite.setVisible(false);
			artifactListData.top = artifactHeaderData.top;
			viewer.setEditPartFactory(new ThumbnailsEditPartFactory(groupBy));
		}
		artifactsHeaderComposite.getParent().layout(true);
	}

	/**
	 * Registers two managers, each storing its condition in its own field of this class, so
	 * setHighlight and setRepository work on the same condition object.
	 */
	private void initiliazeHighlightManagers() {
		highlightManagers = new HashMap<HighlightMode, IHighlightEntryConditionManager>();

		highlightManagers.put(HighlightMode.recentArtifacts, new IHighlightEntryConditionManager() {
			public IHighlightEntryCondition createCondition() {
				setCondition(new ModifiedArtifactsHighlightCondition(2));
				return getCondition();
			}

			public IHighlightEntryCondition getCondition() {			
				return recentlyModifiedCondition;
			}

			public void setCondition(IHighlightEntryCondition condition) {
				recentlyModifiedCondition = condition;				
			}
		});

		highlightManagers.put(HighlightMode.recentComments, new IHighlightEntryConditionManager() {
			public IHighlightEntryCondition createCondition() {
				// Reads the repository field when the condition is made; setRepository updates a
				// condition that already exists.
				setCondition(new CommentedArtifactsHighlightCondition(repository, 2));
				return getCondition();
			}

			public IHighlightEntryCondition getCondition() {
				return recentlyCommentedCondition;
			}

			public void setCondition(IHighlightEntryCondition condition) {
				recentlyCommentedCondition = (CommentedArtifactsHighlightCondition) condition;
			}
		});
	}
	
	/**
	 * Unknown kinds do nothing. An existing condition is removed from the job and cleared first,
	 * so enabling twice replaces it instead of adding a duplicate, and disabling only removes it.
	 * Highlighting is then rescheduled on the current contents either way.
	 */
	public void setHighlight(Object highlightKind, boolean enabled) {

		IHighlightEntryConditionManager condManager = highlightManagers.get(highlightKind);
		if (condManager != null) {
			IHighlightEntryCondition cond = condManager.getCondition();
			if (cond != null) {
				highlightEntriesJob.removeHighLightCondition(cond);
				condManager.setCondition(null);
			}

			if (enabled == true) {
				cond = condManager.createCondition();
				highlightEntriesJob.addHighlightCondition(cond);
			}

			highlightEntriesJob.schedule(viewer.getContents());
		}

	}

	/**
	 * Also passes the new repository to a live comment condition, which was built with the earlier
	 * value.
	 */
	public void setRepository(Repository repository) {
		this.repository = repository;

		if (recentlyCommentedCondition != null) {
			recentlyCommentedCondition.setRepository(repository);
		}
	}

	public GraphicalViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Clears both caches, then collects project names: every non-null project name in the results
	 * when no project is selected, otherwise only the selected one. Folders from each project are
	 * merged into folderCache; when two projects share a key, the one iterated later wins, and the
	 * HashSet gives no fixed order.
	 */
	public void refreshFolderAndTagMaps( String selectedProject, Results results )
	{
		folderCache.clear();
		tagCache.clear();
		
		Set<String> projectNames = new HashSet<String>();
		
		if( selectedProject == null )
		{
			for( Entry entry : results.getEntries() )
			{
				String projectName = entry.getProjectName();
				if( null != projectName )
				{
					projectNames.add(projectName);
				}
			}
		}
		else
		{
			projectNames.add(selectedProject);
		}
		
		for( String projectName : projectNames )
		{
			// Needs setRepository to have been called, since the repository field is used
			// directly.
			Project project = repository.getProject(projectName);
			folderCache.putAll(FolderUtil.getFolders(project));
		}
	}
	
	/**
	 * Copies the name, height and style of the composite font's first FontData and adds SWT.BOLD.
	 * The font is created by resourceManager, which owns and releases it, and a
	 * DeviceResourceException yields null.
	 */
	protected Font getBoldFont() {
		Font parnetFont = getFont();
		FontData data = parnetFont.getFontData()[0];

		FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);

		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData); 
			try {
				return resourceManager.createFont(fontdesc);
			} catch (DeviceResourceException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Accessor pair plus factory for one highlight mode; createCondition both makes a condition
	 * and stores it through setCondition, so getCondition returns it afterwards.
	 */
	private interface IHighlightEntryConditionManager {
		IHighlightEntryCondition getCondition();

		void setCondition(IHighlightEntryCondition condition);

		IHighlightEntryCondition createCondition();
	}

}
