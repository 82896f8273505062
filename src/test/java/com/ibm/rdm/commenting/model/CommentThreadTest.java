package com.ibm.rdm.commenting.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.commenting.model.Comment.HowRecent;
import com.ibm.rdm.commenting.model.Comment.Priority;
import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.commenting.ui.EditDiagramCommentAction;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.UserImpl;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;

/**
 * A comment on an element of an artifact and a reply to it, threaded as the comments list
 * threads what the server sends.
 */
class CommentThreadTest {

	private static final User ANN = new UserImpl(null, "Ann", null, "ann", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final User BOB = new UserImpl(null, "bob", null, "bob", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static Date daysAgo(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		return calendar.getTime();
	}

	private static Comment comment(String url, User from, Date modified) {
		Comment comment = new Comment();
		comment.commentURL = url;
		comment.fromUser = from;
		comment.lastModifiedDate = modified;
		return comment;
	}

	private static CommentElementGroup group() {
		CommentElementGroup group = new CommentElementGroup("_elem1", "Login button"); //$NON-NLS-1$ //$NON-NLS-2$
		group.resourceURI = URI.createURI("http://host/jazz/resources/REQ1"); //$NON-NLS-1$
		return group;
	}

	/**
	 * Hangs the reply under its parent the way the comments list does once both are loaded.
	 */
	private static void reply(Comment parent, Comment reply) {
		reply.parentComment = parent.commentURL;
		reply.parent = parent;
		parent.getReplies().add(reply);
	}

	@Test
	void commentAndItsReplyFormOneThreadOnTheElement() {
		CommentElementGroup group = group();
		Comment question = comment("http://host/jazz/comments/1", ANN, daysAgo(3)); //$NON-NLS-1$
		question.parent = group;
		group.addComment(question);
		Comment answer = comment("http://host/jazz/comments/2", BOB, daysAgo(0)); //$NON-NLS-1$
		reply(question, answer);

		assertFalse(question.isReply());
		assertTrue(answer.isReply());
		assertSame(question, answer.getRootComment());
		assertSame(group, answer.getGroup());
		assertEquals(Arrays.asList(question), group.getComments());
		assertEquals(Arrays.asList(question, answer), group.getAllCommentsAndReplies());
		assertEquals("/jazz/resources/REQ1/", group.getCommentURL()); //$NON-NLS-1$

		// the thread is as recent as its latest reply
		assertEquals(HowRecent.PAST_WEEK, question.getHowRecent());
		assertEquals(answer.lastModifiedDate, question.getLatestActivityDate());
		assertEquals(HowRecent.TODAY, question.getHowRecentLastActivity());
		assertEquals("Login button (2 of 2)", group.header.getDisplayName()); //$NON-NLS-1$
	}

	private static List<Comment> withFilterFlag(CommentGroup group, boolean filtered) {
		List<Comment> result = new java.util.ArrayList<Comment>();
		for (Comment c : group.getAllCommentsAndReplies())
			if (c.isFiltered == filtered)
				result.add(c);
		return result;
	}

	@Test
	void filteringKeepsARootWhoseReplyIsShownAndGroupsByAuthor() {
		CommentElementGroup group = group();
		Comment question = comment("http://host/jazz/comments/1", ANN, daysAgo(40)); //$NON-NLS-1$
		question.parent = group;
		question.isResolved = true;
		group.addComment(question);
		Comment answer = comment("http://host/jazz/comments/2", BOB, daysAgo(1)); //$NON-NLS-1$
		answer.getToUsers().add(BOB);
		answer.getToUsers().add(ANN);
		reply(question, answer);
		Comment other = comment("http://host/jazz/comments/3", BOB, daysAgo(8)); //$NON-NLS-1$
		other.parent = group;
		other.setPriority(Priority.HIGH.toString());
		group.addComment(other);

		// hide resolved: the resolved root stays visible for the sake of its open reply
		for (Comment c : group.getAllCommentsAndReplies())
			c.setFiltered(null, null, true, null, null, false);
		assertTrue(question.isFiltered);
		assertEquals(Arrays.asList(question, other), group.getFilteredComments());
		assertEquals(Arrays.asList(answer, other), withFilterFlag(group, false));

		// a comment directed to several users matches any of them
		answer.setFiltered(null, null, false, null, "ann", false); //$NON-NLS-1$
		assertFalse(answer.isFiltered);
		other.setFiltered(null, null, false, null, "ann", false); //$NON-NLS-1$
		assertTrue(other.isFiltered);
		// each criterion on its own: priority, date range, author
		other.setFiltered(Priority.HIGH, null, false, null, null, false);
		assertFalse(other.isFiltered);
		other.setFiltered(null, HowRecent.PAST_MONTH, false, "bob", null, false); //$NON-NLS-1$
		assertFalse(other.isFiltered);
		question.setFiltered(null, HowRecent.EARLIER, false, "bob", null, false); //$NON-NLS-1$
		assertTrue(question.isFiltered);
		// an unknown priority text leaves the priority as it is
		other.setPriority("urgent"); //$NON-NLS-1$
		assertEquals(Priority.HIGH, other.priority);
		assertEquals(HowRecent.YESTERDAY, answer.getHowRecent());

		// author groups hold each author's threads, newest activity first
		List<CommentGroup> byAuthor = CommentsListUtil.INSTANCE
				.getAuthorGroups(Arrays.asList(question, other));
		assertEquals(2, byAuthor.size());
		assertSame(ANN, byAuthor.get(0).groupId);
		assertEquals(Arrays.asList(other), byAuthor.get(1).getComments());
		List<Comment> roots = group.getComments();
		roots.sort(CommentsListUtil.INSTANCE.getCommentByDateComparator());
		assertEquals(Arrays.asList(question, other), roots);
		roots.sort(CommentsListUtil.INSTANCE.getCommentByAuthorComparator());
		assertEquals(Arrays.asList(question, other), roots);
	}

	@Test
	void theDiagramCommentActionKeepsItsIdToItself() {
		EditCommentAction diagram = new EditDiagramCommentAction(null, null);
		EditCommentAction plain = new EditCommentAction(null, null);

		assertEquals(Highlight.DIAGRAMCOMMENT.getActionId(), diagram.getId());
		assertEquals(Highlight.COMMENT.getActionId(), plain.getId());
		assertEquals(Highlight.COMMENT.getActionId(), plain.getActionDefinitionId());
	}
}
