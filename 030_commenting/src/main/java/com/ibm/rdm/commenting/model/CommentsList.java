/*
 * Loads the comments of one resource from the comment server when constructed, keeps them in
 * per-location element groups with replies threaded under their parents, and caches review
 * metadata looked up by review id. The element groups in elementCommentGroups are the master
 * store: counts, titles, lookups and filtering walk them. Other views (by date, author or review)
 * are built lazily by getCommentGroups and cached in commentGroups until setGroupBy changes the
 * mode. New comments go through doCreateComment, which posts them via CommentHelper and then
 * inserts them into both the master groups and the cached view. Location names come from the
 * editor's graphical viewer, read on the display thread.
 */
package com.ibm.rdm.commenting.model;

import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.commenting.customizations.CompoundCommentDecorator;
import com.ibm.rdm.commenting.customizations.ICommentByReviewFilter;
import com.ibm.rdm.commenting.customizations.ICommentDecorator;
import com.ibm.rdm.commenting.customizations.ICommentFilter;
import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment.HowRecent;
import com.ibm.rdm.commenting.model.Comment.Priority;
import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.commenting.ui.RDMCommentsPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.query.model.properties.ReviewProperties;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * Holds the comment state for one editor and one resource URI; constructing it runs initialize,
 * which performs the server queries.
 */
public class CommentsList {

	/**
	 * Labels for the grouping modes come from Messages; ARTIFACT overrides no toString, so it
	 * shows its constant name.
	 */
	public static enum GroupBy {
		NONE {
			public String toString() {
				return Messages.CommentsList_None;
			}
		},
		ELEMENT {
			public String toString() {
				return Messages.CommentsList_Element;
			}
		},
		DATE {
			public String toString() {
				return Messages.CommentsList_Date;
			}
		},
		AUTHOR {
			public String toString() {
				return Messages.CommentsList_Author;
			}
		},
		REVIEW {
			public String toString() {
				return Messages.CommentsList_Review;
			}
		},
		ARTIFACT;
	}

	public static enum SortBy {
		DATE {
			public String toString() {
				return Messages.CommentsList_Date;
			}
		},
		AUTHOR {
			public String toString() {
				return Messages.CommentsList_Author;
			}
		}
	}

	/**
	 * Puts the comment in a throwaway element group at pathName, with the query stripped from the
	 * target URI, so the helper knows where to post it; the group is not added to any
	 * CommentsList.
	 */
	public static Comment createComment(final URI baseTargetLocation,
			String pathName, final Comment c) {
		CommentElementGroup group = new CommentElementGroup(pathName, "name"); //$NON-NLS-1$
		group.resourceURI = baseTargetLocation.trimQuery();
		c.parent = group;

		return CommentHelper.getInstance().createComment(c);
	}

	private static final String STORYBOARD_EDITOR_ID = "com.ibm.sid.StoryboardEditor"; //$NON-NLS-1$
	private static final String COLLECTIONS_EDITOR_ID = "com.ibm.rdm.collection.ui.editor.CollectionEditor"; //$NON-NLS-1$
	private static final String REVIEW_EDITOR_ID = "com.ibm.rdm.ReviewEditor"; //$NON-NLS-1$
	private static final String URI_SEP = "/"; //$NON-NLS-1$

	private GroupBy groupBy = GroupBy.NONE;
	private SortBy sortBy = SortBy.DATE;
	private IEditorPart part;
	private URI uri;
	/**
	 * Master list; each entry is a CommentElementGroup, which the casts in getCommentElementGroup
	 * and getCommentElementGroups rely on.
	 */
	private ArrayList<CommentGroup> elementCommentGroups = new ArrayList<CommentGroup>();
	/**
	 * Cache for the current grouping; null means it is rebuilt on the next getCommentGroups call.
	 * In ELEMENT mode it is the same list object as elementCommentGroups.
	 */
	private List<CommentGroup> commentGroups = null;
	private EditCommentAction editCommentAction = null;
	/**
	 * Keyed by the last path segment of each review's resource URL, as stored by readReview.
	 */
	private Map<String, ReviewInfo> reviews = new HashMap<String, ReviewInfo>();

	/**
	 * Set at the end of initialize to the editor's first ICommentByReviewFilter customization, or
	 * DEFAULT when there is none.
	 */
	private ICommentByReviewFilter byReviewFilter;

	public CommentsList(URI u, IEditorPart p) {
		uri = u;
		part = p;
		initialize();
	}

	/**
	 * Gets the location description for the given location id.
	 * 
	 * @param pathName the location id
	 * @return the description, or null if the location is unknown
	 */
	public String getLocationName(String pathName) {
		// The whole map is rebuilt on each call, so every lookup makes a blocking round trip to
		// the display thread.
		return getLocationDescMap().get(pathName);
	}

	/**
	 * Counts every comment and reply, ignoring filters.
	 */
	public int getNumberOfComments() {
		int count = 0;
		for (CommentGroup g : elementCommentGroups) {
			count += g.getAllCommentsAndReplies().size();
		}
		return count;
	}

	/**
	 * gets the number of comments to show based on filter
	 * 
	 * @return the number of comments and replies passing the filter
	 */
	public int getNumberOfShowingComments() {
		int count = 0;
		for (CommentGroup g : elementCommentGroups) {
			count += g.getAllFilteredCommentsAndReplies().size();
		}
		return count;
	}

	/**
	 * Runs on the display thread through syncExec because it reads the viewer's edit part
	 * registry; the caller blocks until it finishes. If the editor has no graphical viewer, the
	 * map is returned empty, without even the artifact entry.
	 */
	protected HashMap<String, String> getLocationDescMap() {
		final HashMap<String, String> locationDescMap = new HashMap<String, String>();
		// adding location desc to artifacts
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				GraphicalViewer viewer = part
						.getAdapter(GraphicalViewer.class);
				if (viewer != null) {
					Collection<?> parts = viewer.getEditPartRegistry().values();
					if (parts != null) {
						Iterator<?> i = parts.iterator();
						while (i.hasNext()) {
							Object p = i.next();
							IFragment fragment = null;
							// Edit parts that are fragments, or adapt to one, contribute location
							// id to description pairs; a later part with the same id overwrites an
							// earlier one.
							if (p instanceof IFragment) {
								fragment = (IFragment) p;
							} else if (p instanceof IAdaptable) {
								fragment = ((IAdaptable) p)
										.getAdapter(IFragment.class);
							}

							if (fragment != null)
								locationDescMap.put(
										fragment.getLocationId(),
										fragment.getLocationDescription());
						}
					}

					// Artifact
					String artifactLocationPath = getArtifactLocationId();
					if (artifactLocationPath != null)
						locationDescMap.put(artifactLocationPath,
								getArtifactGroupName());
				}
			}
		});
		return locationDescMap;
	}

	protected String getArtifactGroupName() {
		return Messages.CommentsList_Artifact + part.getEditorInput().getName();
	}

	public boolean isStoryboardCommentList() {
		return part.getEditorSite().getId().equals(STORYBOARD_EDITOR_ID);
	}

	public boolean isCollectionCommentList() {
		return part.getEditorSite().getId().equals(COLLECTIONS_EDITOR_ID);
	}

	public boolean isReviewCommentList() {
		return part.getEditorSite().getId().equals(REVIEW_EDITOR_ID);
	}

	/**
	 * Re-sorts the comments inside each element group; groups already built for other modes are
	 * left as they are.
	 */
	public void setSortBy(SortBy sortBy) {
		this.sortBy = sortBy;
		for (CommentGroup g : elementCommentGroups) {
			g.setSortBy(sortBy);
			g.sort();
		}
	}

	public void setGroupBy(GroupBy groupBy) {

		// Returning early on an unchanged mode keeps the cached groups.
		if (this.groupBy == groupBy)
			return;

		this.groupBy = groupBy;

		// reset commentGroups so they are regenerated on next access
		commentGroups = null;
	}

	public SortBy getSortBy() {
		return sortBy;
	}

	/**
	 * Linear search by commentURL through every comment and reply; returns null when none matches.
	 */
	public Comment getComment(String commentId) {
		for (CommentGroup g : elementCommentGroups) {
			for (Comment c : g.getAllCommentsAndReplies()) {
				if (c.commentURL.equals(commentId)) {
					return c;
				}
			}
		}
		return null;
	}

	public CommentElementGroup getCommentElementGroup(String pathName) {
		for (CommentGroup g : elementCommentGroups) {
			CommentElementGroup elemGroup = (CommentElementGroup) g;
			if (elemGroup.locationId.equals(pathName))
				return elemGroup;
		}
		return null;
	}

	public GroupBy getGroupBy() {
		return groupBy;
	}

	/**
	 * Returns null in NONE mode, so callers must handle that. Groups are built and sorted once;
	 * later additions are patched in by refreshNewComment.
	 */
	public List<CommentGroup> getCommentGroups() {

		if (groupBy == GroupBy.NONE)
			return null;

		if (commentGroups == null) {
			switch (groupBy) {
			case ELEMENT:
				commentGroups = getElementGroups();
				break;
			case DATE:
				commentGroups = getDateGroups();
				break;
			case AUTHOR:
				commentGroups = getAuthorGroups();
				break;
			case REVIEW:
				commentGroups = getReviewGroups();
				break;
			}
			sortCommentGroups();
		}
		return commentGroups;
	}

	/**
	 * Searches the cached commentGroups directly, so getCommentGroups must have built them first.
	 */
	public CommentGroup getGroupFor(Comment findComment) {
		for (CommentGroup g : commentGroups) {
			for (Comment c : g.getAllCommentsAndReplies()) {
				if (c.equals(findComment)) {
					return g;
				}
			}
		}
		return null;
	}

	public String getArtifactLocationId() {
		return SidebarContentComposite.getArtifactLocationId();
	}

	public String getCollapsedTitle() {
		return getTitle();
	}

	/**
	 * The NofN message is formatted with the total first and the showing count second, for example
	 * 12 and 5 when five of twelve comments pass the filter.
	 */
	public String getTitle() {
		String message = Messages.CommentsList_NofN;

		int ofSize = 0;
		int showingSize = 0;
		for (CommentGroup g : elementCommentGroups) {
			ofSize += g.getNumberOfComments();
			showingSize += g.getNumberOfShowingComments();
		}

		return MessageFormat.format(message,
				new Object[] { Integer.valueOf(ofSize),
						Integer.valueOf(showingSize) });
	}

	/**
	 * Collects the filtered top-level comments of every element group. AUTHOR sorts by lowercased
	 * name, ascending; DATE sorts ascending by latest activity and then reverses, so the newest
	 * comment comes first.
	 */
	public ArrayList<Comment> getFilteredComments() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		for (CommentGroup g : elementCommentGroups) {
			comments.addAll(g.getFilteredComments());
		}

		// sort comment
		if (sortBy == SortBy.AUTHOR) {
			Comparator<Comment> comparator = new Comparator<Comment>() {
				@Override
				public int compare(Comment o1, Comment o2) {
					return o1.fromUser.getName().toLowerCase()
							.compareTo(o2.fromUser.getName().toLowerCase());
				}
			};
			Collections.sort(comments, comparator);
		} else if (sortBy == SortBy.DATE) {
			Comparator<Comment> comparator = new Comparator<Comment>() {
				@Override
				public int compare(Comment o1, Comment o2) {
					return o1.getLatestActivityDate().compareTo(
							o2.getLatestActivityDate());
				}
			};
			Collections.sort(comments, comparator);
			Collections.reverse(comments);
		}
		return comments;
	}

	/**
	 * Returns the master list itself, so sorting commentGroups in ELEMENT mode reorders
	 * elementCommentGroups too.
	 */
	private ArrayList<CommentGroup> getElementGroups() {
		return elementCommentGroups;
	}

	public ArrayList<CommentElementGroup> getCommentElementGroups() {
		ArrayList<CommentElementGroup> groups = new ArrayList<CommentElementGroup>();
		for (CommentGroup g : elementCommentGroups) {
			groups.add((CommentElementGroup) g);
		}
		return groups;
	}

	/**
	 * Uses only top-level comments (getComments); replies stay under their parent comments.
	 */
	private List<CommentGroup> getAuthorGroups() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		// flatten list of comments
		for (CommentGroup g : elementCommentGroups) {
			comments.addAll(g.getComments());
		}
		return CommentsListUtil.INSTANCE.getAuthorGroups(comments);
	}

	/**
	 * Builds date buckets from the top-level comments of all element groups.
	 */
	private ArrayList<CommentGroup> getDateGroups() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		// flatten list of comments
		for (CommentGroup g : elementCommentGroups) {
			comments.addAll(g.getComments());
		}

		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.MINUTE, 0);

		// create groups
		HashMap<HowRecent, CommentDateGroup> dateMap = new HashMap<HowRecent, CommentDateGroup>();
		ArrayList<CommentGroup> dateGroups = new ArrayList<CommentGroup>();
		
		// One group is created for every HowRecent value, so each bucket exists even when empty,
		// and the map lookup below never returns null.
		for (HowRecent recent : HowRecent.values()) {
			CommentDateGroup dateGroup = new CommentDateGroup(recent, recent
					.toString());
			dateMap.put(recent, dateGroup);
			dateGroups.add(dateGroup);
		}

		for (Comment c : comments) {
			HowRecent range = c.getHowRecentLastActivity();
			CommentDateGroup dateGroup = dateMap.get(range);
			dateGroup.addComment(c);
		}
		return dateGroups;
	}

	/**
	 * Buckets top-level comments by reviewId. Comments outside any review share the key their
	 * reviewId holds, such as an empty string.
	 */
	private ArrayList<CommentGroup> getReviewGroups() {

		ArrayList<Comment> comments = new ArrayList<Comment>();
		// flatten list of comments
		for (CommentGroup g : elementCommentGroups) {
			comments.addAll(g.getComments());
		}

		// sort by review id
		HashMap<String, ArrayList<Comment>> reviewMap = new HashMap<String, ArrayList<Comment>>();
		for (Comment comment : comments) {
			ArrayList<Comment> reviewComments = reviewMap.get(comment.reviewId);
			if (reviewComments == null) {
				reviewComments = new ArrayList<Comment>();
				reviewMap.put(comment.reviewId, reviewComments);
			}
			reviewComments.add(comment);
		}

		// create groups
		ArrayList<CommentGroup> reviewGroups = new ArrayList<CommentGroup>();
		for (Iterator<Map.Entry<String, ArrayList<Comment>>> iter = reviewMap
				.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, ArrayList<Comment>> entry = iter.next();
			ArrayList<Comment> reviewComments = entry.getValue();
			// Each list holds at least one comment, because a list is created only when its first
			// comment is added.
			Comment firstComment = reviewComments.get(0);
			// The ReviewInfo is null when the review was not loaded into the reviews cache.
			CommentGroup group = new CommentReviewGroup(
					getReviewById(firstComment.reviewId), getSortBy());
			for (Comment userComment : reviewComments) {
				group.addComment(userComment);
			}
			reviewGroups.add(group);
		}
		return reviewGroups;
	}

	/**
	 * Prefers the action from the viewer context's ActionService; if there is no context, it asks
	 * the editor's ActionRegistry. Without a viewer, it returns the action found by an earlier
	 * call, or null.
	 */
	public EditCommentAction getEditCommentAction() {
		EditPartViewer viewer = (EditPartViewer) part
				.getAdapter(GraphicalViewer.class);
		UIContext context;
		ActionService service;
		if (viewer != null) {
			context = (UIContext) GraphicalViewerContext.contextFor(viewer);
			if (context != null) {
				service = (ActionService) context
						.getService(ActionService.class);
				if (service != null)
					editCommentAction = (EditCommentAction) service
							.findAction(Highlight.COMMENT.getActionId());
			} else {
				ActionRegistry r = part.getAdapter(ActionRegistry.class);
				if (r != null)
					editCommentAction = (EditCommentAction) r.getAction(Highlight.COMMENT.getActionId());
			}
		}

		return editCommentAction;
	}

	/**
	 * Always appends a new element group for the location, named Deleted when the viewer no longer
	 * knows the location, and attaches the comment to it.
	 */
	public Comment createCommentFor(String locationPath, Comment comment) {
		String name = getLocationDescMap().get(locationPath);
		if (name == null)
			name = Messages.CommentsList_Deleted;
		CommentElementGroup group = new CommentElementGroup(locationPath, name);
		group.setSortBy(getSortBy());
		group.resourceURI = uri.trimQuery();
		group.locationId = locationPath;
		comment.parent = group;
		elementCommentGroups.add(group);
		return doCreateComment(comment);
	}

	public Comment createCommentFor(CommentElementGroup group, Comment comment) {
		comment.parent = group;
		return doCreateComment(comment);
	}

	/**
	 * Setting parentComment to the replied-to comment's URL lets the server thread the reply.
	 */
	public Comment createReplyFor(Comment replyToComment, Comment comment) {
		comment.parent = replyToComment;
		comment.parentComment = replyToComment.commentURL;
		return doCreateComment(comment);
	}

	/**
	 * Applies the editor's decorators, posts the comment through CommentHelper, then attaches the
	 * result to its element group or parent comment and updates the cached grouping. A null result
	 * leaves all local state untouched.
	 */
	private Comment doCreateComment(Comment comment) {
		Comment newComment = CommentHelper.getInstance().createComment(
				decorateComment(comment));
		// could possibly return null if there's a problem
		if (newComment != null) {
			if (newComment.parent instanceof CommentElementGroup) {
				CommentElementGroup group = (CommentElementGroup) comment.parent;
				group.addComment(newComment);
			} else if (newComment.parent instanceof Comment) {
				Comment parent = (Comment) newComment.parent;
				parent.addReply(newComment);
			}
			refreshNewComment(newComment);
		}
		return newComment;
	}

	/**
	 * Combines every ICommentDecorator customization of the editor input into one decorator.
	 */
	private Comment decorateComment(Comment comment) {
		return new CompoundCommentDecorator(EditorUtil.getEditorCustomizations(
				part.getEditorInput(), ICommentDecorator.class))
				.decorateComment(comment);
	}

	/**
	 * Recomputes isFiltered for every comment and reply. Because && binds tighter than ||, a
	 * comment hidden by setFiltered stays hidden. The review filter only applies when byReview is
	 * true, and it receives a null ReviewInfo for comments whose review is not cached.
	 */
	public void filterComments(Priority priority, HowRecent howRecent,
			boolean hideResolved, String fromUserId, String toUserId, boolean deleted,
			boolean byReview) {
		for (CommentGroup g : elementCommentGroups) {
			for (Comment c : g.getAllCommentsAndReplies()) {
				c.setFiltered(priority, howRecent,
						hideResolved, fromUserId, toUserId, deleted);
				ReviewInfo commentReview = getReviewById(c.reviewId);
				c.isFiltered = c.isFiltered || byReview 
						&& !byReviewFilter.accept(commentReview);
			}
		}

	}

	/**
	 * Patches the cached commentGroups instead of rebuilding them. For DATE, AUTHOR and REVIEW it
	 * expects getCommentGroups to have built the cache; NONE and ARTIFACT are not handled.
	 */
	private void refreshNewComment(Comment comment) {
		boolean groupFound = false;

		switch (groupBy) {
		case ELEMENT:

			// In ELEMENT mode the cache is the master list, which doCreateComment already updated.
			sortCommentGroups(); // just added comment to tree
			break;
		case DATE:
			// Only top-level comments get their own entry; a reply is shown through its parent.
			if (comment.parent instanceof CommentElementGroup) {
				for (CommentGroup dateGroup : commentGroups) {
					// Date groups carry their HowRecent value as groupId.
					if (dateGroup.groupId.equals(comment.getHowRecent())) {
						dateGroup.addComment(comment);
						break;
					}
				}
			}

			sortCommentGroups();
			break;
		case AUTHOR:
			if (comment.parent instanceof CommentElementGroup) {

				groupFound = false;

				for (CommentGroup authorGroup : commentGroups) {
					// Author groups carry the user object as groupId and are matched with equals;
					// an unknown author gets a new group named after the user.
					if (authorGroup.groupId.equals(comment.fromUser)) {
						authorGroup.addComment(comment);
						groupFound = true;
						break;
					}
				}

				if (!groupFound) {

					CommentAuthorGroup authorGroup = new CommentAuthorGroup(
							comment.fromUser, comment.fromUser.getName());
					authorGroup.addComment(comment);
					commentGroups.add(authorGroup);
				}
			}
			sortCommentGroups();
			break;
		case REVIEW:
			for (CommentGroup reviewGroup : commentGroups) {
				// A group with no review takes comments with an empty reviewId; otherwise the
				// group's review URI must end with the comment's reviewId, so a URI ending in
				// reviews/abc matches reviewId abc.
				if (((reviewGroup.groupId == null && comment.reviewId.length() == 0) || (reviewGroup.groupId != null
						&& comment.reviewId.length() != 0 && ((ReviewInfo)reviewGroup.groupId).getURI()
								.toString().endsWith(comment.reviewId)))) {
					reviewGroup.addComment(comment);
					groupFound = true;
					break;
				}
			}
			if (!groupFound) {
				ReviewInfo review = null;
				// The review is fetched from the server only for a non-empty id; an empty id gives
				// a group with a null review.
				if (comment.reviewId.length() != 0)
					review = readReview(comment.reviewId);
				CommentReviewGroup reviewGroup = new CommentReviewGroup(review, getSortBy());
				reviewGroup.addComment(comment);
				commentGroups.add(reviewGroup);
			}
			sortCommentGroups();
			break;
		}

	}

	/**
	 * DATE groups are ordered by HowRecent ordinal. REVIEW groups are ordered newest review start
	 * first, with groups that have no review placed after them. All other groups are ordered by
	 * case-insensitive name. Each group's comments are then sorted.
	 */
	private void sortCommentGroups() {
		// first sort by groups
		Comparator<CommentGroup> comparator = null;
		if (groupBy == GroupBy.DATE) {
			comparator = new Comparator<CommentGroup>() {
				public int compare(CommentGroup g1, CommentGroup g2) {
					HowRecent g1Range = (HowRecent) g1.groupId;
					HowRecent g2Range = (HowRecent) g2.groupId;
					if (g1Range.ordinal() < g2Range.ordinal())
						return -1;
					else if (g1Range.ordinal() == g2Range.ordinal())
						return 0;
					else
						return 1;
				}
			};
		} else if (groupBy == GroupBy.REVIEW) {
			comparator = new Comparator<CommentGroup>() {
				public int compare(CommentGroup g1, CommentGroup g2) {
					// Comparing a group with itself must give 0 before the null checks below.
					if (g1 == g2) {
						return 0;
					}
					// need to get the upload date of the reviews of the
					// group
					ReviewInfo r1 = getReviewByName(g1.getGroupName());
					ReviewInfo r2 = getReviewByName(g2.getGroupName());
					if (r1 == null) { // this if is Not in Review
						return 1;
					} else if (r2 == null) { // this is Not in Review
						return -1;
					}
					return r2.getStartTimestamp().compareTo(
							r1.getStartTimestamp());
				}
			};
		} else {
			comparator = new Comparator<CommentGroup>() {
				public int compare(CommentGroup g1, CommentGroup g2) {
					return g1.getGroupName().toLowerCase()
							.compareTo(g2.getGroupName().toLowerCase());
				}
			};
		}
		Collections.sort(commentGroups, comparator);

		// then sort by group's comments
		for (CommentGroup cg : commentGroups)
			cg.sort();
	}
	
	protected ReviewInfo getReviewByName(String name) {
		// This compares references with the message constant. Any other string, including an equal
		// copy, goes through the search by review name, which returns the first match or null.
		if (Messages.CommentReviewGroup_NotInReview == name)
			return null;
		
		for (Iterator<ReviewInfo> iter = reviews.values().iterator(); iter.hasNext();) {
			ReviewInfo element = iter.next();
			if (element.getName().equals(name))
				return element;
		}
		return null;
	}
	
	protected ReviewInfo getReviewById(String id) {
		// The id is the last segment of the review URL, the key readReview stores.
		return reviews.get(id);
	}

	/**
	 * Builds the master element groups. Failures to build the URL or fetch the comments are
	 * logged, and the list stays empty. ClientComments is initialised with the repository and
	 * project before fetching, and the collection comment count is reset and then counted up once
	 * for each fetched comment, shown or not.
	 */
	protected void initialize() {
		URL comment_url = null;
		try {
			comment_url = new URL(uri.trimQuery().toString());
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
			return;
		}

		List<ICommentFilter> commentFilters = EditorUtil
				.getEditorCustomizations(part.getEditorInput(),
						ICommentFilter.class);

		HashMap<String, ArrayList<Comment>> elements = new HashMap<String, ArrayList<Comment>>();
		HashMap<String, Comment> commentsTable = new HashMap<String, Comment>();
		Repository currentRepo = RepositoryList.getInstance()
				.findRepositoryForResource(comment_url);
		// The project name normally comes from the URL; otherwise it is fetched through the
		// editor's properties helper, accepting a cached result.
		String projectName = ProjectUtil.getInstance().getProjectName(comment_url);
		
		/*
		 * If the project can't be derived from the URL, look it up through the
		 * editor's fetch properties helper.
		 */
		if (projectName == null) {
			IFetchPropertiesHelper propertiesHelper = EditorUtil
					.getEditorCustomization(part.getEditorInput(),
							IFetchPropertiesHelper.class);
			if (propertiesHelper != null) {
				Entry entry = propertiesHelper.fetch(currentRepo
						.getJFSRepository(), comment_url.toString(),
						FetchProperties.CachingPolicy.TOLERATE_STALENESS);
				if (entry != null) {
					projectName = entry.getProjectName();
				}
			}
		}
		Project currentProject = currentRepo.getProject(projectName);
		List<CommentEntry> sds = null;

		ClientComments.init(currentRepo.getJFSRepository(), currentProject
				.getJFSProject());
		try {

			sds = ClientComments.getComments(trimQuery(comment_url.toString()));
			if (sds == null)
				sds = new ArrayList<CommentEntry>();
		} catch (Exception e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
			return;
		}

		CommentsCollectionUtil.getInstance().resetCommentCount(comment_url);

		// Walks the fetched comments from last to first, so comments reach their groups in reverse
		// server order.
		for (int i = sds.size() - 1; i >= 0; i--) {
			Comment comment = new Comment();
			CommentEntry sd = sds.get(i);

			CommentsCollectionUtil.getInstance().incrementCommentCount(
					comment_url);
			CommentHelper.getInstance().populateCommentUsingEntry(comment, sd,
					currentProject);
			// if there's no filter, show all comments, else process filters
			boolean showComment = commentFilters.isEmpty();
			for (Iterator<ICommentFilter> iter = commentFilters.iterator(); iter
					.hasNext()
					&& !showComment;) {
				showComment |= iter.next().showComment(
						comment);
			}

			if (showComment) {

				String elementId = sd.getContent().getComment().getLocationId();
				ArrayList<Comment> elementGroup = elements.get(elementId);
				if (elementGroup == null) {
					elementGroup = new ArrayList<Comment>();
					elements.put(elementId, elementGroup);
				}

				elementGroup.add(comment);
				// The table is keyed by commentURL, which the reply threading below uses to find
				// parents.
				commentsTable.put(comment.commentURL, comment);
			}
		}

		HashMap<String, String> nameMap = getLocationDescMap();
		ArrayList<Comment> removedComments = new ArrayList<Comment>();
		// for each element, create groups and populate with users and comments
		for (Iterator<Map.Entry<String, ArrayList<Comment>>> iter = elements
				.entrySet().iterator(); iter.hasNext();) {

			Map.Entry<String, ArrayList<Comment>> entry = iter.next();
			String path = entry.getKey();
			// Name can be null for storyboard, collection and review editors, whose groups are
			// then created with a null name.
			String name = nameMap.get(path);
			// outside collections, storyboards and reviews, comments on
			// elements without a known name (element deleted) are collected
			// for the artifact group
			if (name == null && !isStoryboardCommentList()
					&& !isCollectionCommentList() && !isReviewCommentList()) { 
				ArrayList<Comment> comments = entry.getValue();
				removedComments.addAll(comments);
				continue;
			}

			CommentElementGroup group = new CommentElementGroup(path, name);
			group.setSortBy(getSortBy());
			group.resourceURI = uri.trimQuery();
			group.locationId = path;
			ArrayList<Comment> comments = entry.getValue();
			for (Comment c : comments) {
				c.parent = group;
				group.addComment(c);
			}
			elementCommentGroups.add(group);
		}

		// Comments on unknown locations go to the artifact group, reusing one already present at
		// the artifact location, and are marked deleted.
		if (removedComments.size() > 0) {
			String locationPath = getArtifactLocationId();
			CommentElementGroup artifactGroup = getCommentElementGroup(locationPath);
			if (artifactGroup == null) { // create group if not yet available
				String name = getArtifactGroupName();
				artifactGroup = new CommentElementGroup(locationPath, name);
				artifactGroup.setSortBy(getSortBy());
				artifactGroup.resourceURI = uri.trimQuery();
				artifactGroup.locationId = locationPath;
				elementCommentGroups.add(artifactGroup);
			}
			for (Comment c : removedComments) {
				c.parent = artifactGroup;
				artifactGroup.addComment(c);
				c.isDeleted = true;
			}
		}

		Set<String> reviewIds = new HashSet<String>();
		// re-arrange comments into groups
		Collection<Comment> comments = commentsTable.values();
		for (Comment c : comments) {
			// A reply is moved from its element group into its parent's replies. If the parent was
			// filtered out or absent, the reply stays at top level in its group. The cast holds
			// because every shown comment received an element group parent above.
			if (c.parentComment != null && !c.parentComment.equals("")) { //$NON-NLS-1$
				// reply
				CommentElementGroup group = (CommentElementGroup) c.parent;
				Comment parent = commentsTable
						.get(c.parentComment);
				if (parent != null) { // parent might have been removed
					c.parent = parent;
					parent.getReplies().add(c);
					// remove child comment from group
					group.removeComment(c);
				}
			}
			// Collects ids not yet cached, so every missing review is fetched in one batched call.
			if (c.reviewId != null && c.reviewId.length() != 0 && !reviews.containsKey(c.reviewId)) {
				reviewIds.add(c.reviewId);
			}
		}
		
		if (!reviewIds.isEmpty()) {
			readReview(currentRepo.getJFSRepository(), reviewIds.toArray(new String[0]));
		}
		
		// filter used to hide comments by review
		List<ICommentByReviewFilter> byReviewFilters = EditorUtil
				.getEditorCustomizations(part.getEditorInput(),
						ICommentByReviewFilter.class);
		byReviewFilter = byReviewFilters.size() == 0 ? ICommentByReviewFilter.DEFAULT
				: byReviewFilters.get(0);
	}

	/**
	 * Resolves the repository from the full URI, fetches one review, and returns the cached entry.
	 * It returns null when the URL is malformed or the query did not return the review.
	 */
	private ReviewInfo readReview(String reviewId) {
		URL url = null;
		try {
			url = new URL(uri.toString());
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
			return null;
		}
		Repository repository = RepositoryList.getInstance()
				.findRepositoryForResource(url);
		readReview(repository.getJFSRepository(), reviewId);
		return getReviewById(reviewId);
	}
	
	private final static int MAX_QUERY_COUNT = 100;
	
	/**
	 * Queries reviews in batches. For 250 URLs the loop runs i = 0 to 2 with batches of 100, 100
	 * and 50; for 200 it runs i = 0 to 1 with two batches of 100; for none it does not run.
	 */
	private void readReview(com.ibm.rdm.client.api.Repository repository, String... reviewIds) {
		String[] urls = new String[reviewIds.length];
		for (int i = 0; i < reviewIds.length; i++) {
			urls[i] = getURI(repository, reviewIds[i]);
		}
		// query the reviews in batches of at most MAX_QUERY_COUNT urls
		for (int i = 0 ; i <= urls.length / MAX_QUERY_COUNT - (urls.length % MAX_QUERY_COUNT == 0 ? 1 : 0); i++ ){
			Query query = new Query();
			query.setRepository(repository);
			int subUrlCount = MAX_QUERY_COUNT;
			if (i == urls.length / MAX_QUERY_COUNT) {
				subUrlCount = urls.length % MAX_QUERY_COUNT;
				if (subUrlCount == 0)
					subUrlCount = MAX_QUERY_COUNT;
			}
			String[] subUrls = new String[subUrlCount];
			System.arraycopy(urls, i*MAX_QUERY_COUNT, subUrls, 0, subUrls.length);
			query.setConditions(new QueryParameter[]{
				ResourceParameters.newPartOfParameter(repository.getReviewsUrl(), false),
				ResourceParameters.newResourceUrlParameterAlwaysEquals(subUrls)
			});
			query.addProperty(new QueryProperty[]{ResourceProperties.NAME, ReviewProperties.REVIEWTIMESTAMP_PROPERTY, ReviewProperties.STATUS_PROPERTY, ResourceProperties.GRAPH});
			
			Results queryResults = query.run();
			for (Entry entry : queryResults.getEntries()) {
				String resourceUrl = entry.getResourceUrl();
				String name = entry.getName();
				Date startTimestamp = entry.getProperty(ReviewProperties.REVIEWTIMESTAMP_PROPERTY);
				String status = entry.getProperty(ReviewProperties.STATUS_PROPERTY);
				// Entries missing a URL, name, start timestamp or status are skipped; stored
				// entries are keyed by the text after the last slash.
				if (resourceUrl != null && name != null && startTimestamp != null && status != null ) {
					ReviewInfo info = new ReviewInfo(resourceUrl, name, startTimestamp, status);
					reviews.put(resourceUrl.substring(resourceUrl.lastIndexOf('/') + 1), info);
				}
			}
		}
	}
	
	/**
	 * No separator is inserted before reviews, so a repository URL ending in /rdm/ with id r1
	 * gives .../rdm/reviews/r1.
	 */
	private String getURI(com.ibm.rdm.client.api.Repository repository, String reviewId) {
		StringBuffer sb = new StringBuffer();
		sb.append(repository.getUrl());
		sb.append("reviews"); //$NON-NLS-1$
		sb.append(URI_SEP);
		sb.append(reviewId);
		return sb.toString();
	}

	/**
	 * Keeps everything before the first question mark, so a/b?x=1 becomes a/b; strings without one
	 * are returned unchanged.
	 */
	private String trimQuery(String selfURL) {
		int indexOf = selfURL.indexOf('?');
		if (-1 != indexOf)
			return selfURL.substring(0, indexOf);
		return selfURL;
	}

	/**
	 * Local state changes only on HTTP 200. Then the comment leaves its element group (found by
	 * location id) and its parent's reply list, and is marked deleted. Other codes change nothing,
	 * and exceptions from the client propagate.
	 */
	public void deleteComment(Comment comment) throws Exception {
		int responseCode = ClientComments.deleteComment(comment.commentURL);
		if (responseCode == HttpURLConnection.HTTP_OK) {
			CommentElementGroup commentElementGroup = getCommentElementGroup(comment
					.getGroup().locationId);
			commentElementGroup.removeComment(comment);
			// if comment is a reply, remove it from the parent's reply list
			if (comment.parent instanceof Comment) {
				((Comment) comment.parent).getReplies().remove(comment);
			}
			comment.isDeleted = true;
		}
	}
}
