/*
 * Builds one draw2d sidebar row for a review. On the left is a 40-pixel column holding the current
 * user's role icon and the review's state icon; on the right is a details column with the review
 * link, its due date and a last-modified line. The constructor builds everything through
 * createContents. After that, the customizations object supplies the container width and fires a
 * resize callback that re-sizes the details column. The first paint sets the details height from
 * font metrics, and a static cached width keeps due dates aligned across rows.
 */
package com.ibm.rdm.review.ui.sidebar;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.RecentActivityEntryFigure;
import com.ibm.rdm.ui.explorer.sidebar.result.figures.SidebarResultFigure;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class ReviewEntrySidebarEntryFigure extends SidebarResultFigure {

	/**
	 * Callback fired by the customizations object when the sidebar container changes size;
	 * createContents registers one per row.
	 */
	public interface ContainerResizeListener {
		public void containerResized();
	}
	
	/**
	 * Pairs the role icon label with the tooltip text that goes on its holder figure; the tooltip
	 * may be null for participant types with no message.
	 */
	private static class MessageFigureAndTooltip {
		Label messageFigure;
		String toolTip;

		public MessageFigureAndTooltip(Label messageFigure, String toolTip) {
			this.messageFigure = messageFigure;
			this.toolTip = toolTip;
		}
	}
	
	/**
	 * Supplied by the host: extra pixels added to the details height, the current container width
	 * used to size the details column, and registration of resize callbacks.
	 */
	public interface ReviewSidebarFigureCustomizations {
		public int getDetailsFigureHeightAdjustment();
		public int getContainerWidth();
		public void addContainerResizeListener(ContainerResizeListener listener);
	}
	
	private Project project;
	/**
	 * Right-hand column; its preferred width tracks the container width, and its grid height hint
	 * is replaced once on first paint.
	 */
	private IFigure detailsFigure;
	/**
	 * Role icon label, or null when the user is neither a participant nor the owner; this null
	 * decides the state icon's left margin and whether the first resize sets a border.
	 */
	private IFigure messageFigure;
	/**
	 * Guards the one-time height update in paintClientArea, which needs a Graphics to read font
	 * metrics.
	 */
	private boolean detailsFigureHeightInitialized;
	private ReviewSidebarFigureCustomizations customizations;
	
	/**
	 * customizations must be non-null because createContents calls it at once; project supplies
	 * the current user id.
	 */
	public ReviewEntrySidebarEntryFigure(ClientSideReview review, ResourceManager resourceManager, SidebarSection sidebarSection,
			Project project, ReviewSidebarFigureCustomizations customizations) {
		super(resourceManager, sidebarSection);
		this.project = project;
		this.customizations = customizations;
		createContents(review);
	}
	
	/**
	 * Two grid columns: a fixed 40-pixel horizontal toolbar column with the role and state icons,
	 * then the details column, which grabs the remaining width.
	 */
	protected void createContents(ClientSideReview review) {
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 1;
		gridLayout.verticalSpacing = 0;
		setLayoutManager(gridLayout);
		
		Figure messageAndStateFigure = new Figure();
		ToolbarLayout manager = new ToolbarLayout(true);
		manager.setSpacing(5);
		messageAndStateFigure.setLayoutManager(manager);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		gridData.widthHint = 40;
		add(messageAndStateFigure, gridData); // 38 is width for toolbar area
		
		// Null when no role applies; the empty holder built below still reserves the slot so the
		// state icon sits at the same x in every row.
		MessageFigureAndTooltip messageFigureAndTooltip = createMessageIcon(review);
		
		IFigure fig = new Figure();
		if (messageFigureAndTooltip != null) {
			gridLayout = new GridLayout();
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 6;
			fig.setLayoutManager(gridLayout);
			fig.add(messageFigure = messageFigureAndTooltip.messageFigure, new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true));
			fig.setToolTip(new Label(messageFigureAndTooltip.toolTip));
		}
		// A fixed 18-pixel width keeps the role slot the same size whether or not it holds an
		// icon.
		fig.setPreferredSize(new Dimension(18, 0));
		messageAndStateFigure.add(fig);
		
		fig = createStateIcon(review);
		// With no role icon the state icon is pulled 2 pixels left instead of pushed 1 right, and
		// the 12-pixel top margin lowers it below the role icon row.
		fig.setBorder(new MarginBorder(12, messageFigure == null ? -2 : 1, 0, 0));
		messageAndStateFigure.add(fig);
		
		detailsFigure = createDetailsFigure(review);
		// Sets the preferred width from the current container width before the figure is added to
		// the layout.
		updateDetailsFigureSize();
		detailsFigure.setBorder(new MarginBorder(0, 3, 0, 5));
		add(detailsFigure, new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		
		// Each anonymous listener keeps its own firstResize flag, so the role icon border is set
		// only on the first resize after this row is built.
		customizations.addContainerResizeListener(new ContainerResizeListener() {
			private boolean firstResize = true;
			
			@Override
			public void containerResized() {
				updateDetailsFigureSize();
				if (firstResize) {
					firstResize = false;
					if (messageFigure != null) {
						messageFigure.setBorder(new MarginBorder(0, 1, 0, 0)); // correct spacing now that we have data
					}
				}
			}
		});
		
	}

	/**
	 * Both hints are ignored; the minimum is the preferred size computed for a height hint of 36.
	 */
	public Dimension getMinimumSize(int hint, int hint2) {
		return super.getPreferredSize(hint, 36); // 3 rows
	}
	
	private void updateDetailsFigureSize() {
		// Worked example: a container width of 400 gives 360 here, then the compound assignment
		// truncates 360 - 18.0 to 342; the preferred height stays fixed at 30.
		int availWidth = customizations.getContainerWidth() - 40; // 38 for toolbar area, 2 for border
		availWidth -= availWidth * 0.05; // leave 5% for scrollbar
		detailsFigure.setPreferredSize(new Dimension(availWidth, 30));
	}
	
	@Override
	protected void paintClientArea(Graphics graphics) {
		// Painting after super puts the toolbar lines on top of the default painting; translate
		// makes the coordinates below relative to this figure's top-left corner.
		super.paintClientArea(graphics);
		
		Dimension size = getSize();
		graphics.pushState();
		graphics.translate(getLocation());
		
		// draw toolbar background line (only need to draw top 2 because of drawRectangle in super method and negative borders from IconCommandsComposite)
		graphics.setBackgroundColor(SidebarContentComposite.COLOR_TOOLBAR_BG);
		graphics.fillRectangle(1, 1, size.width, 2);

		// draw vertical separator line of the toolbar area
		graphics.setForegroundColor(SidebarContentComposite.COLOR_TOOLBAR_BOTTOM_LINE);
		// With the grid's 1-pixel margin, the 18-pixel role slot ends at x = 19, so this separator
		// falls between the role icon and the state icon.
		graphics.drawLine(19, 1, 19, size.height - 3);

		graphics.popState();
		graphics.restoreState();
		
		// Example: a font height of 15 and an adjustment of 0 give a height hint of 15 * 2 + 8 =
		// 38. The new constraint replaces the one given when the details figure was added, so the
		// row is laid out again with this height.
		if (!detailsFigureHeightInitialized) {
			detailsFigureHeightInitialized = true;
			// update the details figure height hint to [FontMetrics height * 2 (for two lines of text) + 8 (for dueDate figure border)]
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.heightHint = graphics.getFontMetrics().getHeight() * 2 + 8 + customizations.getDetailsFigureHeightAdjustment();
			detailsFigure.getParent().setConstraint(detailsFigure, gridData);
		}
	}
	
	/**
	 * Returns the participant-type icon if the current user is a participant. Otherwise it returns
	 * the owner icon when the user id equals the review owner, and otherwise null. The owner is
	 * checked only for non-participants.
	 */
	protected MessageFigureAndTooltip createMessageIcon(ClientSideReview review) {
		String userName = project.getRepository().getUserId();
		ParticipantInfo participant = ReviewUtil.getParticipant(userName, review);
		if (participant != null)  {
			Label label = new Label(resourceManager.createImage(Icons.getIconForParticipantType(participant.getType())));
			String toolTip = null;
			// Approver and Reviewer are chained, while OptionalReviewer is tested separately; any
			// other type keeps the icon but leaves the tooltip null.
			if (participant.getType() == ParticipantType.Approver)
				toolTip = Messages.ReviewEntrySidebarEntryFigure_user_is_approver;
			else if (participant.getType() == ParticipantType.Reviewer) 
				toolTip = Messages.ReviewEntrySidebarEntryFigure_user_is_reviewer;
			if (participant.getType() == ParticipantType.OptionalReviewer) 
				toolTip = Messages.ReviewEntrySidebarEntryFigure_user_is_optional_reviewer;
			return new MessageFigureAndTooltip(label, toolTip);
		} else if (userName.equals(review.getReviewInfo().getOwner())) {
			Label label = new Label(resourceManager.createImage(Icons.ROLE_OWNER));
			return new MessageFigureAndTooltip(label, Messages.ReviewEntrySidebarEntryFigure_user_is_owner);
		}
		return null;
	}
	
	/**
	 * The icon always reflects the review status. The tooltip tells users who are neither
	 * participant nor owner that they are not in the review; everyone else gets the state
	 * description.
	 */
	protected IFigure createStateIcon(ClientSideReview review) {
		String userName = project.getRepository().getUserId();
		IFigure fig = null;
		String tooltip = null;
		ParticipantInfo participant = ReviewUtil.getParticipant(userName, review);
		fig = new Label(resourceManager.createImage(Icons.getIconForState(review.getStatus())));
		if (participant == null && !userName.equals(review.getReviewInfo().getOwner())) 
			tooltip = Messages.ReviewEntrySidebarEntryFigure_user_is_not_participant_tooltip;
		else
			tooltip = ReviewUtil.getTooltipForState(review.getStatus().getDisplayText());
		if (tooltip != null) 
			fig.setToolTip(new Label(tooltip));
		return fig;
	}
	
	/**
	 * Stacks two rows: the link with the due date, then the user-modified-when line, all drawn in
	 * the details color.
	 */
	protected IFigure createDetailsFigure(ClientSideReview review) {
		
		IFigure detailsFigure = new Figure();
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		detailsFigure.setLayoutManager(gridLayout);
		detailsFigure.setForegroundColor(resourceManager.createColor(RecentActivityEntryFigure.DETAILS_COLOR));
		
		IFigure linkAndDueDateFigure = new Figure();
		gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		linkAndDueDateFigure.setLayoutManager(gridLayout);
		linkAndDueDateFigure.setBorder(new MarginBorder(4, 0, 0, 0));
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.heightHint = 18;
		detailsFigure.add(linkAndDueDateFigure, gridData);
		
		ResourceNameFigure link = new ResourceNameFigure(review.getReviewInfo().getName(), review.getReviewInfo().getURI(), review);
		// Registers this row for the link's mouse motion events, so hovering the link reaches the
		// row's own handling.
		link.addMouseMotionListener(this);
		linkAndDueDateFigure.add(link, new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		link.setBorder(new MarginBorder(1, 0, 0, 0));
		
		Label dueDate = new Label();
		
		// One overdue decision drives the due date's icon, text color and tooltip.
		boolean isOverdue = isOverdue(review);
		
		dueDate.setIcon(resourceManager.createImage(isOverdue ? Icons.OVERDUE : Icons.DUE_DATE));
		
		Date dueDateDate = review.getReviewInfo().getDueDate();
		// MEDIUM style in the default locale, the same format used when measuring the widest date,
		// so the padding below lines up.
		String dueDateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dueDateDate);
		dueDate.setText(dueDateStr);
		dueDate.setIconAlignment(PositionConstants.TOP);
		dueDate.setForegroundColor(isOverdue? SidebarContentComposite.COLOR_ERROR_TEXT : SidebarContentComposite.COLOR_LIGHT_TEXT);
		dueDate.setToolTip(new Label(isOverdue	? Messages.ReviewEntrySidebarEntryFigure_overdue
												: NLS.bind( Messages.ReviewEntrySidebarEntryFigure_due, dueDateStr)));
		
		gridData = new GridData(GridData.END, SWT.BEGINNING, true, false);
		// A temporary GC on the active shell, set to the dialog font, measures text widths; it is
		// disposed in finally because GCs hold native resources.
		GC gc = new GC(ReviewUIPlugin.getActiveShell());
		try {
			gc.setFont(JFaceResources.getDialogFont());
			// Right padding = widest width minus this date's width. Example: a widest width of 110
			// and this text plus icon at 96 give 14 pixels, so every row's end-aligned due date
			// starts at the same x.
			dueDate.setBorder(new MarginBorder(0, 0, 0, getMaxWidthForDueDateFigure(gc) - getWidthForDueDateFigure(gc, dueDateStr)));
		} finally {
			gc.dispose();
		}
		
		linkAndDueDateFigure.add(dueDate, gridData);
		
		Date modifiedDate = review.getReviewInfo().getLastModifiedDate();
		String lastModifiedBy = review.getReviewInfo().getLastModifiedBy();
		IFigure userModifiedWhenFigure = RecentActivityEntryFigure.createUserModifiedWhenFigure(SidebarContentComposite.COLOR_LIGHT_TEXT, 
				project, lastModifiedBy, modifiedDate, resourceManager, false);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		userModifiedWhenFigure.setBorder(new MarginBorder(1, 0, 0, 0));
		detailsFigure.add(userModifiedWhenFigure, gridData);
		
		return detailsFigure;
	}
	
	/**
	 * Text width plus the DUE_DATE icon width; the same icon width is used whichever icon the
	 * label shows.
	 */
	private int getWidthForDueDateFigure(GC gc, String dueDateStr) {
		return gc.textExtent(dueDateStr).x + Icons.DUE_DATE.getImageData().width;
	}
	
	/**
	 * Shared by all rows; -1 means not yet measured, so the measurement runs once with whichever
	 * GC arrives first.
	 */
	private static int maxWidthForDueDateFigure = -1;
	
	/**
	 * Formats day 22 of each month, a day every month has, for January through December. roll
	 * changes the month without touching the year, so the loop stops after 12 passes when it wraps
	 * back to January.
	 */
	private static int getMaxWidthForDueDateFigure(GC gc) {
		if (maxWidthForDueDateFigure == -1) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			int dateLength;
			int longestDateLength = -1;
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MONTH, Calendar.JANUARY); 
			do {
				cal.set(Calendar.DAY_OF_MONTH, 22); // use 2d digit # for day of month
				dateLength = gc.textExtent(dateFormat.format(cal.getTime())).x;
				longestDateLength = Math.max(longestDateLength, dateLength);
				cal.roll(Calendar.MONTH, 1); 
			} while(cal.get(Calendar.MONTH) != Calendar.JANUARY);

			
			// The dueDate figure is end-aligned; padding every date up to the same max width
			//   (dueDate text max width + icon width) keeps it from shifting horizontally.
			
			maxWidthForDueDateFigure = longestDateLength + Icons.DUE_DATE.getImageData().width;
		}
		
		return maxWidthForDueDateFigure;
	}
	
	/**
	 * Only Started, Paused and Complete reviews can be overdue. The threshold is the due date with
	 * its hour set to 0, plus one day, so a review due on the 10th becomes overdue early on the
	 * 11th; any current time at or after the threshold counts.
	 */
	private boolean isOverdue(ClientSideReview review) {
		ClientSideReviewStatus status = review.getStatus();
		if (status.equals(ClientSideReviewStatus.Started) || status.equals(ClientSideReviewStatus.Paused) || status.equals(ClientSideReviewStatus.Complete)) {
			Calendar currentTime = Calendar.getInstance();
			Calendar dueDate = Calendar.getInstance();
			dueDate.setTime(review.getReviewInfo().getDueDate());
			dueDate.set(Calendar.HOUR_OF_DAY, 0);
			dueDate.add(Calendar.DAY_OF_YEAR, 1);
			if (currentTime.getTime().equals(dueDate.getTime()) || currentTime.getTime().after(dueDate.getTime())) {
				return true;
			} 
		}
		return false;
	}
	
}
