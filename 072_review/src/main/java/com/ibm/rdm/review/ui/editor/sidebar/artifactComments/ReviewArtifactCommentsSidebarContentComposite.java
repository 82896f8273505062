/*
 * Shows the comments on a review's artifacts in a sidebar section, using a GEF graphical viewer,
 * with toolbar controls to sort, group, filter and refresh them. Construction runs initialize and
 * then populateView. populateView loads a ReviewArtifactCommentsModel on a background job, sorts
 * it with the current sorter and hands it back to the UI thread. Every later filter change or sort
 * and group change goes through updateViewer, which filters the loaded model, groups the result
 * and sets it as the viewer contents. The edit part factory turns the strings, model, groups and
 * comments into edit parts, and a single-selection manager keeps at most one of them selected.
 */
package com.ibm.rdm.review.ui.editor.sidebar.artifactComments;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.commenting.model.CommentsListUtil;
import com.ibm.rdm.commenting.model.CommentsListUtil.AuthorProvider;
import com.ibm.rdm.commenting.ui.CommentFilterComposite;
import com.ibm.rdm.commenting.ui.CommentFilterComposite.FilterPriorityType;
import com.ibm.rdm.commenting.ui.CommentGroupEditPart;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.RecentActivityUtil.RecentActivityTimeFrame;
import com.ibm.rdm.repository.client.query.RecentActivityUtil.ResourceEntry;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.editparts.CommentFromExternalEditPart;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.RecentActivityEntryFigure;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.utils.GroupAndSortMenu;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.GroupOrSortChangeListener;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Grouper;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Sorter;
import com.ibm.rdm.ui.utils.MessageEditPart;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.UpdateManager;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The class is its own GroupOrSortChangeListener, so menu choices arrive in groupOrSortChanged. It
 * is also the AuthorProvider given to the participant grouper.
 */
public class ReviewArtifactCommentsSidebarContentComposite extends SidebarContentComposite
		implements GroupOrSortChangeListener, AuthorProvider {

	/**
	 * Graphical viewer to display the comments.
	 */
	protected ScrollingGraphicalViewer viewer;

	/**
	 * Holds the user defined XQuery
	 */
	protected XQuery query;

	/**
	 * Toolbar item to perform a simple refresh
	 */
	protected ToolItem refreshToolItem;

	/**
	 * state info to prevent non-dynamic sorting
	 */
	protected List<RecentActivityTimeFrame> collapsedGroups;

	/**
	 * Same control as the viewer's, cast once in configureViewer so that its lightweight system
	 * and viewport can be set up.
	 */
	protected FigureCanvas canvas;

	/**
	 * total number of children, including grand-children
	 */
	private int totalChildren;

	/**
	 * Filled by getUsers on its first call and returned from then on.
	 */
	private List<User> users = null;
	/**
	 * The filter criteria are kept here so that a newly built filter panel can start from them.
	 * The two user id fields hold CommentFilterComposite.ANY_USER rather than null when
	 * unrestricted, and their getters turn that into null.
	 */
	private boolean filterResolved;
	private String filterByUserId;
	private String filterForUserId;
	private FilterPriorityType filterPriority;
	/**
	 * Assigned a new model each time populateView runs. Filter and grouping changes reuse it
	 * without reloading.
	 */
	private ReviewArtifactCommentsModel artifactComments;
	/**
	 * Looked up from the section's adapters in initialize, then read by the load job, the artifact
	 * grouper and getAuthors.
	 */
	private ClientSideReview review;
	/**
	 * The current menu choices. They start as the first entries of getSorts and getGroups until
	 * the user picks others.
	 */
	protected Sorter sorter;
	protected Grouper grouper;
	private GroupAndSortMenu groupAndSortMenu;
	private ToolItem sortToolItem;
	/**
	 * Kept so that the edit part factory can tell, by identity, whether comments are grouped by
	 * artifact.
	 */
	private Grouper<List<Comment>, CommentGroup, Comment> byArtifactGrouper;

	/**
	 * @param parent
	 *            the container
	 * @param section
	 *            the associated sidebar section
	 */
	public ReviewArtifactCommentsSidebarContentComposite(Composite parent, SidebarSection section) {
		super(parent, section);
		// initialize runs first so that review is set before the job started by populateView reads
		// it.
		initialize();
		populateView();
	}

	@Override
	protected void initialize() {
		// The filter defaults and the review are set before super.initialize, so anything the base
		// initialization triggers already finds them.
		filterResolved = false;
		filterByUserId = CommentFilterComposite.ANY_USER;
		filterForUserId = CommentFilterComposite.ANY_USER;
		filterPriority = FilterPriorityType.ALL;
		review = getSection().findAdapter(ClientSideReview.class);
		
		super.initialize();
	}

	public void reloadContents() {
		refresh();
	}

	@Override
	protected void refresh() {
		super.refresh();
	}

	protected void populateView() {
		layout(this);
		// -1 makes updateCount show the loading title instead of a count.
		updateCount(-1);
		// The factory turns a String model into a centred MessageEditPart, so the loading message
		// fills the viewer until the job posts its result.
		viewer.setContents(ExplorerMessages.Loading_Message);

		// Assigned before the job is scheduled, so the grouper and factory, which read this field,
		// see the same model the job fills.
		artifactComments = new ReviewArtifactCommentsModel();
		Job populate = new Job("Load Review Artifact Comments") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Runs on the job's worker thread. The model is filled and sorted here, off the UI
				// thread, and only the viewer update below is posted to the display.
				artifactComments.populate(review);
				sorter.sort(artifactComments.getComments());

				// Skips the UI update when there is no viewer control to get a display from.
				if (viewer != null && viewer.getControl() != null) {
					viewer.getControl().getDisplay().asyncExec(new Runnable() {
						public void run() {
							updateViewer(artifactComments);
							// The count covers all loaded comments, before any filter. Later
							// filter changes call only updateViewer and leave this count
							// unchanged.
							updateCount(artifactComments.getComments().size());
						}
					});
				}

				return new Status(IStatus.OK, ReviewUIPlugin.getPluginId(), null);
			}
		};

		// Starts the job after a 100 ms delay.
		populate.schedule(100);
	}

	protected void createContents(Composite contentComposite) {
		viewer = new ScrollingGraphicalViewer();
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.createControl(contentComposite).setLayoutData(layoutData);
		// configureViewer needs the control created just above, because it casts it to a
		// FigureCanvas.
		configureViewer();
	}

	/**
	 * Configure the viewer.
	 */
	public void configureViewer() {
		viewer.getControl().setBackground(ColorConstants.listBackground);

		canvas = (FigureCanvas) viewer.getControl();
		LightweightSystem lightweightSystem = canvas.getLightweightSystem();
		UpdateManager updateManager = lightweightSystem.getUpdateManager();
		// Installs the custom graphics source on the update manager, so the canvas paints through
		// it.
		CustomGraphicsSource graphicsSource = new CustomGraphicsSource(canvas);
		updateManager.setGraphicsSource(graphicsSource);
		viewer.setRootEditPart(createRootEditPart());
		viewer.setSelectionManager(createSelectionManager());
		// The contents are sized to the viewport's width and height.
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
		EditDomain domain = new EditDomain();
		viewer.setEditDomain(domain);
		viewer.setEditPartFactory(getEditPartFactory());
	}

	/**
	 * @return the RootEditPart for this viewer.
	 */
	protected RootEditPart createRootEditPart() {
		return new SimpleRootEditPart();
	}

	/**
	 * @return the SelectionManager that makes this viewer single-select
	 */
	protected SelectionManager createSelectionManager() {
		return new SingleSelectionManager();
	}

	/**
	 * @return the EditPartFactory for this viewer.
	 */
	protected EditPartFactory getEditPartFactory() {
		return new EditPartFactory() {
			public EditPart createEditPart(EditPart context, Object model) {
				// String models cover the loading message. A model of any type not listed gets a
				// placeholder part instead of failing.
				if (model instanceof String) {
					MessageEditPart messageEditPart = new MessageEditPart((String) model);
					messageEditPart.setAlignment(1);
					return messageEditPart;

				} else if (model instanceof ReviewArtifactCommentsModel) {
					return new ReviewArtifactCommentsEditPart((ReviewArtifactCommentsModel) model);
				} else if (model instanceof CommentGroup) {
					// Groups are created expanded, so grouped comments show without a click.
					CommentGroupEditPart groupEditPart = new CommentGroupEditPart((CommentGroup) model,
							viewer.getResourceManager());
					groupEditPart.expand();
					return groupEditPart;

				} else if (model instanceof Comment) {
					// Each comment part gets the resource entry that the model holds for that
					// comment.
					CommentFromExternalEditPart commentPart = new CommentFromExternalEditPart((Comment) model,
							artifactComments.getResourceEntry((Comment) model));
					// The artifact is shown on each comment unless the current grouper is the
					// by-artifact one, compared by identity.
					commentPart.setShowArtifact(grouper != byArtifactGrouper);
					return commentPart;					
				} else {
					return new MessageEditPart("Unknown!"); //$NON-NLS-1$
				}
			}
		};
	}

	@Override
	protected void fillToolBar(ToolBar sideBarToolBar) {
		// The sort and group item is created first, and creating it also sets sorter and grouper
		// to their defaults.
		createSortAndGroupItem(sideBarToolBar);
		createFilterToolItem(sideBarToolBar, null, ExplorerMessages.RecentActivitySidebarContentComposite_1);
		addSeparator(sideBarToolBar);
		refreshToolItem = createRefreshToolItem(sideBarToolBar, null, ExplorerMessages.UserDashboardHeaderEditPart_2);
	}

	private void createSortAndGroupItem(ToolBar sideBarToolBar) {
		Sorter[] sorts = getSorts();
		// Date sort is the default.
		sorter = sorts[0];
		
		// The participant and artifact sorters are passed to their groupers, which match them
		// later. So the order in getSorts matters: index 1 must be the participant sorter and
		// index 2 the artifact sorter.
		Grouper[] groups = getGroups(sorts[1], sorts[2]);
		// No grouping is the default.
		grouper = groups[0];
		
		sortToolItem = new ToolItem(sideBarToolBar, SWT.DROP_DOWN);
		sortToolItem.setImage(createImage(Icons.SORT_GROUP));
		sortToolItem.setToolTipText(Messages.ReviewArtifactCommentsSidebarContentComposite_SortGroup);
		
		groupAndSortMenu = new GroupAndSortMenu(sorts, sorter, groups, grouper, false);
		groupAndSortMenu.install(sortToolItem, sideBarToolBar);
		groupAndSortMenu.addChangeListener(this);
	}

	private Sorter[] getSorts() {
		return new Sorter[] {
				CommentsListUtil.INSTANCE.getCommentByDateSorter(),
				CommentsListUtil.INSTANCE.getCommentByAuthorSorter(Messages.ReviewArtifactCommentsSidebarContentComposite_SortByParticipant),
				getByArtifactSorter()
				};
	}

	private Grouper[] getGroups(Sorter participantSorter, Sorter artifactSorter) {
		return new Grouper[] {
				GroupAndSortMenu.getNoGroupInstance(),
				CommentsListUtil.INSTANCE.getAuthorGrouper(Messages.ReviewArtifactCommentsSidebarContentComposite_GroupByParticipant, participantSorter, this),
				getByArtifactGrouper(artifactSorter)
				};
	}

	public List<User> getAuthors() {
		List<User> result = new ArrayList<User>();
		
		// Finds the repository holding the review by its URI, then puts the users of that
		// repository's first project into a map keyed by user id.
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(review.getReviewInfo().getURI());
		Project project = repo.getJFSRepository().getProjects()[0];
		Map<String, com.ibm.rdm.client.api.User> userMap = new HashMap<String,com.ibm.rdm.client.api.User>();
		for (com.ibm.rdm.client.api.User user : project.getUsers()) {
			userMap.put(user.getUserId(), user);
		}

		return result;
	}

	private Sorter getByArtifactSorter() {
		return new Sorter<Comment>() {
			public int compare(Comment e1, Comment e2) {
				// Both comments need a resource entry in the model. Names are compared in reverse:
				// for names Alpha and Beta, compare(Alpha, Beta) is positive, so Beta sorts first.
				String name1 = artifactComments.getResourceEntry(e1).name;
				String name2 = artifactComments.getResourceEntry(e2).name;
				return name2.compareTo(name1); // sort backwards
			}

			public String getDisplayName() {
				return Messages.ReviewArtifactCommentsSidebarContentComposite_SortByArtifact; 
			}

			public ImageDescriptor getIcon() {
				return null;
			}
		};
	}

	private Grouper getByArtifactGrouper(final Sorter byArtifactSorter) {
		return byArtifactGrouper = new Grouper<List<Comment>, CommentGroup, Comment>() {

			public String getDisplayName() {
				return Messages.ReviewArtifactCommentsSidebarContentComposite_GroupByArtifact;
			}

			public ImageDescriptor getIcon() {
				return null;
			}

			public List<CommentGroup> group(List<Comment> comments, Sorter<Comment> sorter) {
				// Every artifact in the review is seeded with an empty list under its URI with the
				// review query appended, so artifacts without comments still get a group.
				// mapForEmpty keeps each ArtifactInfo so those groups can be named.
				Map<String, ArtifactInfo> mapForEmpty = new HashMap<String, ArtifactInfo>();
				HashMap<String, List<Comment>> artifactMap = new HashMap<String, List<Comment>>();
				for (ArtifactInfo artifact : review.getReviewInfo().getArtifacts()) {
					String uri = ReviewUtil.appendReviewQuery(artifact.getURI(), review).toString();
					artifactMap.put(uri, new ArrayList<Comment>());
					mapForEmpty.put(uri, artifact);
				}

				for (Comment comment : comments) {
					// A comment whose URI matches no seeded artifact gets a new list, so it is
					// grouped rather than dropped. Such a key has no ArtifactInfo, but its list is
					// never empty.
					String uri = artifactComments.getResourceEntry(comment).uri;
					List<Comment> userComments = artifactMap.get(uri);
					if (userComments == null) {
						userComments = new ArrayList<Comment>();
						artifactMap.put(uri, userComments);
					}
					userComments.add(comment);
				}

				ArrayList<CommentGroup> artifactGroups = new ArrayList<CommentGroup>();
				// HashMap order is arbitrary, so the Collections.sort below decides the final
				// order of the groups.
				Iterator iter = artifactMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					ArrayList<Comment> artifactComments = (ArrayList<Comment>) entry
							.getValue();
					ResourceEntry resourceEntry = null;
					// An empty group takes its name and content type from the ArtifactInfo,
					// because there is no comment to read an entry from. For example, a review of
					// artifacts A and B with two comments on A gives a group of two for A and an
					// empty group for B, named from B's ArtifactInfo.
					if (artifactComments.isEmpty()) {						
						ArtifactInfo entryForEmpty = mapForEmpty.get(entry.getKey());
						resourceEntry = new ResourceEntry();
						resourceEntry.name = entryForEmpty.getName();
						resourceEntry.contentType = entryForEmpty.getContentType();
					} else {
						Comment firstComment = artifactComments.get(0);
						// The local list shadows the field of the same name, hence the qualified
						// outer reference. The first comment's entry stands for the whole group,
						// since every comment in the list was filed under the same URI.
						resourceEntry = ReviewArtifactCommentsSidebarContentComposite.this.artifactComments
								.getResourceEntry(firstComment);
					}

					CommentArtifactGroup group = new CommentArtifactGroup(resourceEntry);
					for (Comment artifactComment : artifactComments) {
						group.addComment(artifactComment);
					}
					// Comments within a group are ordered by the sorter passed in, not by the
					// field.
					group.sortComments(sorter);
					artifactGroups.add(group);
				}
				// Groups are ordered by CommentArtifactGroup's own Comparable ordering.
				Collections.sort(artifactGroups);
				return artifactGroups;
			}

			public boolean matches(Sorter s) {
				// Matches only the exact artifact sorter instance this grouper was built with.
				if (byArtifactSorter == s)
					return true;
				return false;
			}
		};
	}

	@Override
	protected String getCollapsedTitle() {
		return getSection().getText();
	}

	protected boolean isFilterAllowed() {
		return true;
	}

	protected void updateCount(int newChildCount) {
		String text;
		// -1 is the loading marker set by populateView. Any other value, 0 included, is formatted
		// into the count pattern as a string; 5 becomes "5".
		totalChildren = newChildCount;
		if (-1 == totalChildren) {
			text = getSectionNameLoading();
		} else {
			text = MessageFormat.format(getSectionNameWithCount(), Integer.toString(totalChildren));
		}
		getSection().setText(text);
	}

	private boolean isLoadingFigure(Object child) {
		if (child instanceof RecentActivityEntryFigure) {
			if (((RecentActivityEntryFigure) child).getExtendedResource() == null)
				return true;
		}
		return false;
	}

	@Override
	protected Composite createFilterCriteriaComposite(Composite parent) {
		// Scrolls horizontally only. showFilterComposite later sets its minimum size and the
		// height of the panel.
		final ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final CommentFilterComposite composite = new ReviewArtifactCommentsFilterComposite(sc, getUsers());
		// The new panel starts from the stored criteria, so reopening it shows the earlier
		// choices.
		composite.setFilterResolved(filterResolved);
		composite.setFilterByUserId(filterByUserId);
		composite.setFilterForUserId(filterForUserId);
		composite.setFilterPriority(filterPriority);
		composite.updateCriterion();

		PanelChangeListener observer = new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				// Only a complete change is copied back and applied. The viewer is then refiltered
				// from the loaded model, without a reload.
				if (event.isComplete()) {
					filterResolved = composite.getFilterResolved();
					filterByUserId = composite.getFilterByUserId();
					filterForUserId = composite.getFilterForUserId();
					filterPriority = composite.getFilterPriority();
					updateViewer(artifactComments);
				}
			}
		};

		composite.addPanelListener(observer);

		// Sized to its preferred size before it is set as the scrolled content.
		composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));		
		sc.setContent(composite);
		sc.setExpandHorizontal(true);
		sc.setAlwaysShowScrollBars(true);
		
		return sc;
	}

	protected void doLayout() {
		layout(this);
	}

	@Override
	protected List<User> getUsers() {
		// Built once. Every later call returns the same fixed-size list from Arrays.asList.
		if (null == users) {		 
			User[] fetchedUsers = new User[0];
			users = Arrays.asList(fetchedUsers);
		}
		return users;
	}

	public boolean accept(Object entry) {
		return true;
	}

	public com.ibm.rdm.commenting.model.Comment.Priority getFilterPriority() {
		com.ibm.rdm.commenting.model.Comment.Priority priority = null;
		// The result stays null when ALL is selected. LOW, MEDIUM and HIGH map to the Comment
		// priority of the same name.
		if (filterPriority != FilterPriorityType.ALL) {
			switch (filterPriority) {
			case LOW:
				priority = com.ibm.rdm.commenting.model.Comment.Priority.LOW;
				break;
			case MEDIUM:
				priority = com.ibm.rdm.commenting.model.Comment.Priority.MEDIUM;
				break;
			case HIGH:
				priority = com.ibm.rdm.commenting.model.Comment.Priority.HIGH;
				break;
			default:
				break;
			}		
		}
		return priority;
	}

	public String getFilterByUserId() {
		String fromUserId = null;
		// ANY_USER becomes null. filterByUserId must not be null here, and initialize ensures that
		// for its starting value.
		if (!filterByUserId.equals(CommentFilterComposite.ANY_USER)) {
			fromUserId = filterByUserId;
		}
		return fromUserId;
	}

	public String getFilterToUserId() {
		String toUserId = null;
		// Same mapping as getFilterByUserId, applied to the recipient criterion.
		if (!filterForUserId.equals(CommentFilterComposite.ANY_USER)) {
			toUserId = filterForUserId;
		}
		return toUserId;
	}

	protected String getSectionNameLoading() {
		return Messages.ReviewArtifactCommentsSidebarContentComposite_sectionNameLoading;
	}

	protected String getSectionNameWithCount() {
		return Messages.ReviewArtifactCommentsSidebarContentComposite_sectionNameCount;
	}

	@Override
	protected void showFilterComposite() {
		// A new criteria composite is built each time the panel is shown, starting from the stored
		// filter fields.
		filterCriteriaComposite = createFilterCriteriaComposite(filterComposite);
		filterToolItem.setSelection(true);

		Point size = filterCriteriaComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		((ScrolledComposite) filterCriteriaComposite).setMinSize(size);		
		
		// The height hint makes the filter area exactly as tall as the criteria's preferred
		// height. This expects filterComposite to carry GridData.
		GridData gd = (GridData) filterComposite.getLayoutData();
		gd.heightHint = size.y;
		layout(filterComposite);

		isFilteringActive = true;
	}

	public void groupOrSortChanged(Sorter newSort, Grouper newGroup) {
		// Stores the menu's choices and regroups the loaded model. Nothing is reloaded from the
		// repository.
		grouper = newGroup;
		sorter = newSort;
		updateViewer(artifactComments);
	}

	private void updateViewer(ReviewArtifactCommentsModel artifactComments) {
		// Filters first, passing null for any criterion left at its "any" value, then groups with
		// the current grouper and sorter. The parameter shadows the field, and every caller passes
		// that field.
		viewer.setContents(artifactComments.filter(getFilterPriority(), filterResolved, getFilterByUserId(), getFilterToUserId()).group(grouper, sorter));
	}

	/*
	 * Allows only one item to be selected at a time and make sure that only a
	 * StructuredSelection will be set
	 */
	protected static class SingleSelectionManager extends SelectionManager {

		public SingleSelectionManager() {
			super();
		}

		@Override
		public void appendSelection(EditPart editpart) {
			// Clearing first keeps at most one edit part selected.
			deselectAll();
			super.appendSelection(editpart);
		}

		@Override
		public void setSelection(ISelection newSelection) {
			// Any other kind of selection is ignored, and the current selection stays.
			if (!(newSelection instanceof IStructuredSelection))
				return;

			IStructuredSelection structuredSelection = (IStructuredSelection) newSelection;
			// A selection of several items is cut down to its first element.
			if (structuredSelection.size() > 1) {
				structuredSelection = new StructuredSelection(structuredSelection.getFirstElement());
			}
			super.setSelection(structuredSelection);
		}
	}

}
