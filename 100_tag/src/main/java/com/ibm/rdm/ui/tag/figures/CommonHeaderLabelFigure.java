/*
 * Abstract header item showing an icon and a text label with a tooltip, laid out horizontally.
 * Subclasses supply the icon through createIconFigure and the label content through updateLabel.
 * The constructor calls both hooks, so they run before the subclass's own field initializers.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;

import java.util.StringTokenizer;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.RGB;

public abstract class CommonHeaderLabelFigure extends Figure {

	private static final ColorDescriptor FOREGROUND_COLOR = ColorDescriptor.createFrom(new RGB(46, 106, 194));

	protected IFigure icon;

	protected Label label;

	protected Entry resource;
	
	protected Project project;

	protected ResourceManager rsrcMgr;

	protected GraphicalEditPart parent;
	
	public CommonHeaderLabelFigure(Entry resource, GraphicalEditPart parent) {

		this.resource = resource;
		// The project is looked up once at construction and then shared with the subclasses.
		this.project = ProjectUtil.getInstance().getProject(resource);
		this.parent = parent;

		rsrcMgr = parent.getViewer().getResourceManager();

		// Foreground
		setForegroundColor(rsrcMgr.createColor(FOREGROUND_COLOR));

		// Layout
		setBorder(new MarginBorder(0, 0, 0, 10));
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(6);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		setLayoutManager(layout);

		// Order matters: updateLabel relies on the label and tooltip that createSections creates.
		createSections();
		updateLabel();
	}

	public Entry getResource()
	{
		return resource;
	}

	protected void createSections() {

		// Icon Figure is always left
		createIconFigure();
		add(icon);

		// Text label to the right
		// Note - custom label to support truncation of uncontained tags
		label = new TagsLabel();
		label.setTextAlignment(PositionConstants.MIDDLE);
		label.setText(TagUIMessages.CommonHeaderTagsFigure_Loading);
		Label tooltip = new Label(
				TagUIMessages.CommonHeaderTagsFigure_Loading);
		tooltip.setBorder(new MarginBorder(1, 2, 1, 1));
		label.setToolTip(tooltip);
		add(label);
	}

	protected abstract void updateLabel();

	protected abstract void createIconFigure();

	/**
	 * Assumes the tooltip is the Label installed in createSections; a different tooltip figure
	 * would fail the cast.
	 */
	protected void updateToolTip(String text) {
		((Label) label.getToolTip()).setText(text);
	}

	public void addNotify() {
		super.addNotify();
	}

	/**
	 * Resources are released before the figure leaves the hierarchy, through the destroyResources
	 * hook.
	 */
	public void removeNotify() {
		// destroy resources
		destroyResources();
		super.removeNotify();
	}

	protected void destroyResources() {}
	
	class TagsLabel extends Label {

		/**
		 * When the text contains ';' after its first character, the truncation suffix gives the
		 * number of ';'-separated tokens. Example: "a;b;c" yields "... (3)". Otherwise an empty
		 * suffix is returned.
		 */
		protected String getTruncationString() {
	
			String currentText = getText();
			String tagSeparator = ";"; //$NON-NLS-1$
	
			if (currentText != null && currentText.indexOf(tagSeparator) > 0) {
				StringTokenizer st = new StringTokenizer(currentText,
						tagSeparator);
				return "... (" + String.valueOf(st.countTokens()) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
	
			return ""; //$NON-NLS-1$
		}
	}
}
