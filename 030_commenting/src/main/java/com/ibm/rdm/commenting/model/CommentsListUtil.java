package com.ibm.rdm.commenting.model;

import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Grouper;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Sorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The orderings and author grouping the comments list and its groups use.
 */
public class CommentsListUtil {

	/**
	 * The single shared instance. It holds no state, so one copy serves every comments list.
	 */
	public static final CommentsListUtil INSTANCE = new CommentsListUtil();

	private CommentsListUtil() {
	}

	/**
	 * Newest activity (the comment or its latest reply) first.
	 */
	public Comparator<Comment> getCommentByDateComparator() {
		return new Comparator<Comment>() {
			public int compare(Comment c1, Comment c2) {
				// c2 is compared with c1 so that the latest activity comes first.
				return c2.getLatestActivityDate().compareTo(c1.getLatestActivityDate());
			}
		};
	}

	/**
	 * By the author's name, ignoring case.
	 */
	public Comparator<Comment> getCommentByAuthorComparator() {
		return new Comparator<Comment>() {
			public int compare(Comment c1, Comment c2) {
				// A comment with no author or no author name sorts as "", which comes before any
				// named author.
				return getAuthorName(c1).compareToIgnoreCase(getAuthorName(c2));
			}
		};
	}

	/**
	 * One group per author, in the order the authors first appear, each holding that author's
	 * comments.
	 */
	public List<CommentGroup> getAuthorGroups(List<Comment> comments) {
		// The LinkedHashMap keeps the authors in the order they first appear. LinkedHashMap
		// accepts a null key, so all comments with no fromUser share one group keyed by null.
		Map<User, CommentAuthorGroup> groups = new LinkedHashMap<User, CommentAuthorGroup>();
		for (Comment comment : comments) {
			CommentAuthorGroup group = groups.get(comment.fromUser);
			if (group == null) {
				group = new CommentAuthorGroup(comment.fromUser, getAuthorName(comment));
				groups.put(comment.fromUser, group);
			}
			group.addComment(comment);
		}
		// This is a new modifiable list, so the grouper can append empty groups to it.
		return new ArrayList<CommentGroup>(groups.values());
	}

	/**
	 * Gives the users an author grouping shows a group for even when they wrote no comment.
	 */
	public interface AuthorProvider {
		List<User> getAuthors();
	}

	/**
	 * The by-date ordering as a sort choice of a group-and-sort menu.
	 */
	public Sorter<Comment> getCommentByDateSorter() {
		return new ComparatorSorter(getCommentByDateComparator(), Messages.CommentSidebarComposite_SortDLM);
	}

	/**
	 * The by-author ordering as a sort choice named displayName.
	 */
	public Sorter<Comment> getCommentByAuthorSorter(String displayName) {
		return new ComparatorSorter(getCommentByAuthorComparator(), displayName);
	}

	/**
	 * Groups comments by author: one group per author of a comment, plus an empty group for each
	 * author the provider names who wrote none; groups ordered by name, comments by the active
	 * sorter. It pairs with authorSorter alone.
	 */
	public Grouper<List<Comment>, CommentGroup, Comment> getAuthorGrouper(final String displayName, final Sorter authorSorter,
			final AuthorProvider authorProvider) {
		return new Grouper<List<Comment>, CommentGroup, Comment>() {
			public String getDisplayName() {
				return displayName;
			}

			public ImageDescriptor getIcon() {
				return null;
			}

			public boolean matches(Sorter s) {
				// This is an identity check: only the very sorter instance passed in pairs with
				// this grouping.
				return s == authorSorter;
			}

			public List<CommentGroup> group(List<Comment> comments, Sorter<Comment> sorter) {
				List<CommentGroup> groups = getAuthorGroups(comments);
				// With no provider, or a null list, only the authors of actual comments get
				// groups.
				List<User> authors = authorProvider == null ? null : authorProvider.getAuthors();
				if (authors != null) {
					for (User author : authors) {
						boolean found = false;
						// Each provider author is matched against the existing groups by equals on
						// the group id.
						for (CommentGroup group : groups)
							found |= author.equals(group.groupId);
						if (!found)
							groups.add(new CommentAuthorGroup(author, author.getName() == null ? "" : author.getName())); //$NON-NLS-1$
					}
				}
				// The comments inside each group are sorted first; then the groups are sorted by
				// CommentGroup's natural order.
				for (CommentGroup group : groups)
					group.sortComments(sorter);
				Collections.sort(groups);
				return groups;
			}
		};
	}

	private static class ComparatorSorter extends Sorter<Comment> {
		private final Comparator<Comment> comparator;
		private final String displayName;

		ComparatorSorter(Comparator<Comment> comparator, String displayName) {
			this.comparator = comparator;
			this.displayName = displayName;
		}

		public int compare(Comment c1, Comment c2) {
			return comparator.compare(c1, c2);
		}

		public String getDisplayName() {
			return displayName;
		}

		public ImageDescriptor getIcon() {
			return null;
		}
	}

	private static String getAuthorName(Comment comment) {
		// A missing user or a null name gives "", so the comparator and the group names never see
		// null.
		String name = comment.fromUser == null ? null : comment.fromUser.getName();
		return name == null ? "" : name; //$NON-NLS-1$
	}
}
