/*
 * Builds one horizontal row of draw2d labels that summarises a comment. The row can hold its
 * number, a from-review glyph, a high-priority glyph, the bold title with a tooltip, a deleted
 * marker and, for top-level comments, a reply count. When the comment is resolved, every label
 * uses the resolved colour. Otherwise a high-priority title is shown in red. Mouse hover and click
 * events are passed up to the parent figure. refresh updates the existing labels in place and
 * inserts or removes the priority glyph as needed, relying on the child order set up by the
 * constructor.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.commenting.model.ICommentElement;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.text.MessageFormat;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;

public class CommentSubjectFigure extends Figure {

	/**
	 * Creates the icons and the bold font, so images and fonts made here belong to this manager.
	 */
	private ResourceManager resourceManager;
	private Label subject;
	private Label subjectToolTip;
	private Label number;
	private Label priorityLabel;
	private Label replies;
	private Label deleted;

	private static Color CLR_TITLE = new Color(null, 67, 117, 197);
	private static final Color CLR_NUMBER = new Color(null, 3, 3, 3);
	private static Color CLR_DELETED = ColorConstants.black;
	/**
	 * Shares the same Color instance as CLR_NUMBER.
	 */
	private static Color CLR_REPLIES = CLR_NUMBER;
	private static Color CLR_HIGH = ColorConstants.red;

	public CommentSubjectFigure(Comment comment, ResourceManager resourceManager) {
		// Passes true, so the number label becomes the first child.
		this(comment, resourceManager, true);
	}

	/**
	 * Children are added in a fixed order: number, review glyph, priority glyph, subject, deleted
	 * marker, replies. refresh depends on this order when it inserts the priority glyph by the
	 * subject's index.
	 */
	public CommentSubjectFigure(Comment comment, ResourceManager resourceManager, boolean addNumberFigure) {
		this.resourceManager = resourceManager;
		setBorder(new MarginBorder(2,0,0,0));
		setOpaque(false);
		
		CommentToolbarLayout layout = new CommentToolbarLayout();
		setLayoutManager(layout);
		// A non-vertical toolbar layout places children left to right, 5 pixels apart.
		layout.setVertical(false);
		layout.setSpacing(5);
		
		if(addNumberFigure) {
			addNumberFigure(this, comment);
		}
		
		// if the comment is created from a Review, show the FromReview glyph
		if (comment.reviewId != null && comment.reviewId.length() != 0) {
			IFigure fromReviewLabel = createFromReviewLabel(comment);
			add(fromReviewLabel);
		}
		
		// if a comment is HIGH priority, show a high priority glyph
		Image priorityIcon = getPriorityImage(comment);
		if (priorityIcon != null) {
			priorityLabel = new Label();
			priorityLabel.setIcon(priorityIcon);
			add(priorityLabel);
		}
		
		subject = new Label(comment.title);
		subjectToolTip = new Label(comment.title);
		subject.setToolTip(subjectToolTip);
		subject.setForegroundColor(getSubjectColor(comment));
		add(subject);
		
		if(comment.isDeleted){
			deleted = new Label(Messages.CommentSubjectFigure_Deleted);
			add(deleted);
			deleted.setForegroundColor(getDeletedColor(comment));
		}
	
		// Only top-level comments show a count. With zero replies no label is created, though
		// refresh may add one later.
		if (!comment.isReply()) {
			int numReplies = comment.getAllReplies().size();
			if (numReplies > 0) {
				String message = Messages.CommentSubjectFigure_NReplies;
				// Fills the message pattern's argument with the count, so 3 replies produce the
				// pattern with 3 substituted.
				message = MessageFormat.format(message, numReplies);
				replies = new Label(message);
				add(replies);
				replies.setForegroundColor(getRepliesColor(comment));
			}
		}
		
		// Hover and click events are forwarded to the parent, so the whole comment figure reacts
		// as one. The figure must already be added to a parent when these events arrive.
		addMouseMotionListener(new MouseMotionListener.Stub() {

			public void mouseEntered(MouseEvent me) {
				CommentSubjectFigure.this.getParent().handleMouseEntered(me);
			}

			public void mouseExited(MouseEvent me) {
				CommentSubjectFigure.this.getParent().handleMouseExited(me);
			}
			
		});
		
		addMouseListener(new MouseListener() {
			
			public void mouseDoubleClicked(MouseEvent me) {
				CommentSubjectFigure.this.getParent().handleMouseDoubleClicked(me);
			}
			
			public void mousePressed(MouseEvent me) {
				CommentSubjectFigure.this.getParent().handleMousePressed(me);
			}
			
			public void mouseReleased(MouseEvent me) {
				CommentSubjectFigure.this.getParent().handleMouseReleased(me);
			}
			
		});
	}

	/**
	 * The glyph opens the review only on Ctrl+click. A plain press returns without consuming the
	 * event.
	 */
	private IFigure createFromReviewLabel(final Comment comment) {
		Label fromReviewLabel = new Label();
		fromReviewLabel.setIcon(resourceManager.createImage(Icons.FROM_REVIEW));
		fromReviewLabel.setIconAlignment(PositionConstants.BOTTOM);
		fromReviewLabel.setBorder(new MarginBorder(0,0,4,0));
		fromReviewLabel.setToolTip(new Label(Messages.CommentSubjectFigure_FromReviewTooltip));
		fromReviewLabel.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				if ((me.getState() & SWT.CTRL) == 0)
					return;
				URI resourceURI = getResourceURI(comment);
				if (resourceURI != null) {
					me.consume();
					// Drops the last two segments of the resource URI, then appends "reviews" and
					// the review id. For example, .../p/q/x/y becomes .../p/q/reviews/<reviewId>.
					URI reviewURI = resourceURI.trimSegments(2).appendSegment("reviews").appendSegment(comment.reviewId); //$NON-NLS-1$
					EditorInputHelper.openEditor(reviewURI);
				}
			}
			// Walks up through Comment parents until it reaches a CommentElementGroup. It returns
			// null when the chain ends in any other parent or in null.
			private URI getResourceURI(Comment comment) {
				ICommentElement parent = comment.parent;
				if (parent instanceof CommentElementGroup) {
					return ((CommentElementGroup)parent).resourceURI;
				}
				else if (parent instanceof Comment) {
					return getResourceURI(((Comment)parent));
				}
				return null;
			}
		});
		return fromReviewLabel;
	}

	/**
	 * A fixed indent of 18 pixels, passed to the byline so it lines up under this row.
	 */
	public int getHorizontalIndent() {
		return 18;
	}

	/**
	 * Label text is the number followed by a period, so 4 becomes "4.". This sets the number field
	 * that refresh recolours.
	 */
	protected void addNumberFigure(Figure parent, Comment comment) {
		number = new Label(comment.number+"."); //$NON-NLS-1$
		number.setBorder(new MarginBorder(0,2,0,0));
		number.setForegroundColor(getNumberColor(comment));
		parent.add(number);
	}

	/**
	 * In this method and the three colour methods below, the resolved state takes precedence over
	 * every other colour.
	 */
	protected Color getNumberColor(Comment comment) {
		if(comment.isResolved)
			return CommentFigure.CLR_RESOLVED;
		return CLR_NUMBER;
	}
	
	protected Color getSubjectColor(Comment comment){
		if(comment.isResolved)
			return CommentFigure.CLR_RESOLVED;
		// Reached only for unresolved comments, so a resolved high-priority title shows the
		// resolved colour rather than red.
		if(comment.priority.equals(Comment.Priority.HIGH))
			return CLR_HIGH;
		return CLR_TITLE;
	}
	
	protected Color getDeletedColor(Comment comment){
		if(comment.isResolved)
			return CommentFigure.CLR_RESOLVED;
		return CLR_DELETED;
	}
	
	protected Color getRepliesColor(Comment comment){
		if(comment.isResolved)
			return CommentFigure.CLR_RESOLVED;
		return CLR_REPLIES;
	}

	/**
	 * Only HIGH priority gets a glyph, with a separate icon once resolved. Any other priority
	 * returns null, which means no priority label.
	 */
	protected Image getPriorityImage(Comment comment) {
		if (comment.priority.equals(Comment.Priority.HIGH)) {
			if (comment.isResolved) {
				return getImage(Icons.HIGH_PRIORITY_RES);
			}
			return getImage(Icons.HIGH_PRIORITY);
		}
		return null;
	}
	
	/**
	 * Uses the first FontData of the label's current font and ORs SWT.BOLD into its style, so an
	 * italic font becomes bold italic. On DeviceResourceException it returns null, and
	 * setFont(null) makes the label inherit its parent's font.
	 */
	protected Font getBoldFont(Label label) {
		Font parnetFont = label.getFont();
		FontData data = parnetFont.getFontData()[0];
		FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			try {
				return resourceManager.createFont(fontdesc);
			} catch (DeviceResourceException e) {
				// fall back to no font
			}
		}
		return null;
	}
	
	protected Image getImage(ImageDescriptor descriptor) {
		return resourceManager.createImage(descriptor);
	}

	protected void paintFigure(Graphics g) {
		// Bolding runs on every paint, before super paints the children.
		subject.setFont(getBoldFont(subject));
		super.paintFigure(g);
	}
	
	/**
	 * Updates the labels in place rather than rebuilding them. The deleted marker is only
	 * recoloured and is never added or removed here.
	 */
	protected void refresh(Comment comment){
		subject.setText(comment.title);
		subject.setForegroundColor(getSubjectColor(comment));
		number.setForegroundColor(getNumberColor(comment));
		if(deleted != null)
			deleted.setForegroundColor(getDeletedColor(comment));
		Image priority = getPriorityImage(comment);
		// Covers four cases: create and insert the glyph, change its icon, remove it, or do
		// nothing when there was no glyph and none is needed.
		if (priorityLabel == null) {
			if (priority != null) {
				priorityLabel = new Label();
				// Inserts the priority glyph directly before the subject label so it keeps its
				// place ahead of it, rather than landing after it.
				add(priorityLabel, getChildren().indexOf(subject));
				priorityLabel.setIcon(priority);
			}
		} else {
			if (priority != null) {
				priorityLabel.setIcon(priority);
			} else {
				remove(priorityLabel);
				priorityLabel = null;
			}
		}
		if (!comment.isReply()) {
			int numReplies = comment.getAllReplies().size();
			// Once the replies label exists, it is kept and its text updated even when the count
			// drops to zero.
			if (replies != null) {
				replies.setText(MessageFormat.format(Messages.CommentSubjectFigure_NReplies, numReplies));
				replies.setForegroundColor(getRepliesColor(comment));
			} else if (numReplies > 0) {
				replies = new Label(MessageFormat.format(Messages.CommentSubjectFigure_NReplies, numReplies));
				// The new replies label is always appended at the end, after any priority glyph,
				// subject and deleted label, matching the constructor.
				add(replies);
				replies.setForegroundColor(getRepliesColor(comment));
			}
		}
	}
}
