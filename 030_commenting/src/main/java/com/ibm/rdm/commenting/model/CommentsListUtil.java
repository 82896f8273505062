package com.ibm.rdm.commenting.model;

import com.ibm.rdm.repository.client.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The orderings and author grouping the comments list and its groups use.
 */
public class CommentsListUtil {

	public static final CommentsListUtil INSTANCE = new CommentsListUtil();

	private CommentsListUtil() {
	}

	/**
	 * Newest activity (the comment or its latest reply) first.
	 */
	public Comparator<Comment> getCommentByDateComparator() {
		return new Comparator<Comment>() {
			public int compare(Comment c1, Comment c2) {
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
				return getAuthorName(c1).compareToIgnoreCase(getAuthorName(c2));
			}
		};
	}

	/**
	 * One group per author, in the order the authors first appear, each holding that author's
	 * comments.
	 */
	public List<CommentGroup> getAuthorGroups(List<Comment> comments) {
		Map<User, CommentAuthorGroup> groups = new LinkedHashMap<User, CommentAuthorGroup>();
		for (Comment comment : comments) {
			CommentAuthorGroup group = groups.get(comment.fromUser);
			if (group == null) {
				group = new CommentAuthorGroup(comment.fromUser, getAuthorName(comment));
				groups.put(comment.fromUser, group);
			}
			group.addComment(comment);
		}
		return new ArrayList<CommentGroup>(groups.values());
	}

	private static String getAuthorName(Comment comment) {
		String name = comment.fromUser == null ? null : comment.fromUser.getName();
		return name == null ? "" : name; //$NON-NLS-1$
	}
}
