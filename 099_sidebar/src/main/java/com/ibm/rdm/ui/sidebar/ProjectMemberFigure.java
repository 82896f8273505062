/*
 * Draws one project member as a thumbnail: a 40x40 image slot above a centered text block with the
 * user's name and, on the next line in gray, their role's display name. The figure's width is the
 * larger of the image width and the widest role name in the default font, so it does not depend on
 * this member's own role. setParent hands that width to the parent as a GridData width hint, and
 * paintFigure works out the height from the wrapped text. The image is supplied later through
 * setThumbnailImage, and a double-click runs a CreateEmailAction for the user and project name.
 */
package com.ibm.rdm.ui.sidebar;

import com.ibm.rdm.draw2d.text.TextUtilities;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.actions.CreateEmailAction;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

public class ProjectMemberFigure extends Figure implements MouseListener {

	private ImageFigure icon;

	protected static final int MAX_USER_IMAGE_WIDTH = 40;
	protected static final int MAX_USER_IMAGE_HEIGHT = 40;
	private User user;
	private FlowPage fPage;
	/**
	 * Computed once in the constructor; paired with MAX_USER_IMAGE_WIDTH to get the figure's
	 * width.
	 */
	private int longestRoleLength;
	private String projectName;
	/**
	 * Has a fixed 40x40 preferred size, so the text stays in the same place whether or not an
	 * image has been set.
	 */
	private Figure imageContainer;

	public ProjectMemberFigure(User model, String projectName) {
		this.user = model;
		this.projectName = projectName;
		setOpaque(true);
		// Vertical stacking: the image container is added first and the text page second, so the
		// text sits below the image.
		ToolbarLayout toolbarLayout = new ToolbarLayout(false);
		toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		setLayoutManager(toolbarLayout);
		
		imageContainer = new Figure();
		imageContainer.setPreferredSize(MAX_USER_IMAGE_WIDTH, MAX_USER_IMAGE_HEIGHT);
		imageContainer.setLayoutManager(new BorderLayout());
		add(imageContainer);
		
		fPage = new FlowPage();
		TextFlow tFlow = new TextFlow(model.getName());		
		tFlow.setLayoutManager(new ParagraphTextLayout(tFlow,
				ParagraphTextLayout.WORD_WRAP_SOFT));
		fPage.add(tFlow);

		// The leading newline starts the role on its own line under the name.
		tFlow = new TextFlow("\n" + model.getRole().getDisplayName());
		tFlow.setLayoutManager(new ParagraphTextLayout(tFlow,
				ParagraphTextLayout.WORD_WRAP_SOFT));
		tFlow.setForegroundColor(ColorConstants.gray);
		fPage.add(tFlow);
		fPage.setHorizontalAligment(PositionConstants.CENTER);
		add(fPage);

		longestRoleLength = calculateLongestRoleLength();
		addMouseListener(this);
	}

	/**
	 * Measure the widest role name so that we can set our width to a standard
	 * size for all user thumbnails
	 * 
	 * @return the width in pixels of the widest role display name
	 */
	public static int calculateLongestRoleLength() {
		int longestRoleLength = 0;
		// Every role is measured, not only this user's, so members with different roles get the
		// same width.
		for (Repository.Role role : Repository.Role.values()) {
			Dimension area = TextUtilities.INSTANCE.getTextExtents(role
					.getDisplayName(), JFaceResources.getDefaultFont());
			longestRoleLength = Math.max(longestRoleLength, area.width);
		}
		return longestRoleLength;
	}

	@Override
	public void setParent(IFigure parent) {
		super.setParent(parent);
		// A null parent means the figure was removed, so there is no layout to constrain.
		if (parent == null) {
			return;
		}
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.BEGINNING;
		// For example, if the widest role measures 65 px the hint is 65; if every role is under 40
		// px the hint is 40.
		gridData.widthHint = Math.max(longestRoleLength, MAX_USER_IMAGE_WIDTH);
		parent.setConstraint(this, gridData);
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		// figure out how many lines of text we need
		int width = Math.max(longestRoleLength, MAX_USER_IMAGE_WIDTH);
		// A height hint of -1 leaves the height open, so the FlowPage wraps at this width and
		// reports the height it needs.
		Dimension preferredSize = fPage.getPreferredSize(width, -1);
		// Height is the image slot plus the text; for example, text needing 30 px gives 40 + 30 =
		// 70.
		setPreferredSize(width, MAX_USER_IMAGE_HEIGHT + preferredSize.height);
		super.paintFigure(graphics);

	}

	public void setThumbnailImage(Image image) {
		// Always reports 40x40, whatever the image's real size.
		icon = new ImageFigure(image) {
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(MAX_USER_IMAGE_WIDTH,
						MAX_USER_IMAGE_HEIGHT);
			}
		};
		imageContainer.add(icon, BorderLayout.CENTER);
	}

	public void mouseDoubleClicked(MouseEvent me) {
		// Only a double-click acts; press and release do nothing.
		new CreateEmailAction(user, projectName).run();
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}

}
