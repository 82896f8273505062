package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.repository.client.User;

import java.text.DateFormat;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * The line under a comment's subject: the author's picture and name, the users the comment is
 * directed to, and when it was last changed. The user names are links that open a menu to mail the
 * user about the comment.
 */
public class CommentBylineFigure extends Figure {

	/**
	 * Grey for the date of an unresolved comment. One Color is shared by every byline.
	 */
	private static final Color CLR_DATE = new Color(null, 102, 102, 102);

	private final Control control;
	private final EditPartViewer viewer;
	private final ResourceManager resourceManager;

	/**
	 * @param horizontalIndent the left margin, so the byline lines up under the subject
	 */
	public CommentBylineFigure(Comment comment, String resourceUrl, int horizontalIndent, Control control,
			EditPartViewer viewer, ResourceManager resourceManager) {
		this.control = control;
		this.viewer = viewer;
		this.resourceManager = resourceManager;
		FlowLayout layout = new FlowLayout(true);
		// There are 4 px between items and no gap between wrapped rows. The items are centred
		// vertically in each row.
		layout.setMajorSpacing(4);
		layout.setMinorSpacing(0);
		layout.setMinorAlignment(FlowLayout.ALIGN_CENTER);
		setLayoutManager(layout);
		// The left margin is horizontalIndent, with a 2 px gap below the byline.
		setBorder(new MarginBorder(0, horizontalIndent, 2, 0));
		setOpaque(false);
		// Hovering the byline counts as hovering the comment it belongs to.
		addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseEntered(MouseEvent me) {
				// The parent is null while the byline is detached, so the event is forwarded only
				// when a parent exists.
				if (getParent() != null)
					getParent().handleMouseEntered(me);
			}

			public void mouseExited(MouseEvent me) {
				if (getParent() != null)
					getParent().handleMouseExited(me);
			}
		});
		createContents(comment, resourceUrl);
	}

	private void createContents(Comment comment, String resourceUrl) {
		// A comment without an author shows neither picture nor name.
		if (comment.fromUser != null) {
			GradientHeaderFigure.createUserImageFigure(this, comment, resourceManager);
			add(createUserFigure(comment, resourceUrl, comment.fromUser));
		}
		if (!comment.getToUsers().isEmpty()) {
			add(createLabel(Messages.CommentBylineFor, comment));
			for (User to : comment.getToUsers()) {
				add(createUserFigure(comment, resourceUrl, to));
			}
		}
		if (comment.lastModifiedDate != null) {
			Label date = createLabel(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(
					comment.lastModifiedDate), comment);
			// The date is turned grey only when the comment is unresolved. A resolved date keeps
			// the CLR_RESOLVED colour that createLabel set.
			if (!comment.isResolved)
				date.setForegroundColor(CLR_DATE);
			add(date);
		}
	}

	private Label createLabel(String text, Comment comment) {
		Label label = new Label(text);
		label.setFont(CommentTextFigure.SMALL_BODY_FONT);
		if (comment.isResolved)
			label.setForegroundColor(CommentFigure.CLR_RESOLVED);
		return label;
	}

	private Figure createUserFigure(Comment comment, String resourceUrl, User user) {
		CommentLinkedUserFigure userFigure = new CommentLinkedUserFigure(user, resourceManager);
		userFigure.setFont(CommentTextFigure.SMALL_BODY_FONT);
		// Without a control the user names are still shown, but they open no menu.
		if (control != null) {
			userFigure.addShowMenuActionListener(new UserActionMenu(comment, resourceUrl, user, comment.title), control);
		}
		return userFigure;
	}

	/**
	 * Shows the comment's current authors, addressees and date.
	 */
	protected void refresh(Comment comment, String resourceUrl) {
		// The old children are removed first; otherwise rebuilding would add a second set of
		// items.
		removeAll();
		createContents(comment, resourceUrl);
	}

	protected EditPartViewer getViewer() {
		return viewer;
	}
}
