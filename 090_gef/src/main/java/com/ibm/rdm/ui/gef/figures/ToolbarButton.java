/*
 * A clickable toolbar button whose contents are an optional icon, an optional dark blue label and
 * an optional appended figure, laid out left to right. Each setter that changes these pieces, and
 * setEnabled, rebuilds the whole contents figure from the stored fields. paintFigure then
 * underlines the label while underlining is on. Enabled and disabled images are kept separately,
 * and setEnabled picks which one becomes the current icon.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.ButtonBorder;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;

public class ToolbarButton extends Clickable
{

	// contentsFigure is where the icon & label are added
	protected boolean hasIcon=false;
	protected boolean hasLabel=false;
	protected Image iconImage;
	protected String labelText;
	protected IFigure appendedFigure;
	protected Figure contentsFigure;
	protected ImageFigure iconImageFigure;
	/**
	 * Underlining is on by default, so a button with a label shows the underline unless
	 * setUnderline(false) is called.
	 */
	private boolean isUnderline = true;

	protected Label buttonLabel;

	protected Image disabledImage;
	protected Image enabledImage;

	public ToolbarButton()
	{
		super();
		setStyle(STYLE_BUTTON);
		setOpaque(false);
		setRolloverEnabled(true);
		setBorder(ButtonBorder.BUTTON);
	}

	/**
	 * A null icon is ignored, so it cannot be used to remove an icon that is already set.
	 */
	public void setIcon(Image icon)
	{
		if (icon != null)
		{
			iconImage = icon;
			enabledImage = icon;
			hasIcon = true;
			createContents();
		}
	}
	
	/**
	 * Any call marks the button as having a label, even with null text, and the label is added on
	 * the next rebuild.
	 */
	public void setLabel(String labelText)
	{
		this.labelText = labelText;
		hasLabel = true;
		createContents();
	}
	
	public void appendFigure(IFigure figure)
	{
		appendedFigure = figure;
		createContents();
	}
	
	/**
	 * Populate the contentsFigure with the icon and label, and merge the contentsFigure with the button model
	 */
	private void createContents()
	{
		// Every rebuild creates new icon and label figures in a new container, so references from
		// getButtonLabel taken earlier stop matching the shown label. The appended figure is the
		// same object each time and is re-added to the new container.
		contentsFigure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		contentsFigure.setLayoutManager(toolbarLayout);
		if (hasIcon)
		{
			iconImageFigure = new ImageFigure(iconImage);
			contentsFigure.add(iconImageFigure);
		}
		if (hasLabel)
		{
			buttonLabel = new Label();
			buttonLabel.setForegroundColor(ColorConstants.darkBlue);
			buttonLabel.setText(labelText);
			contentsFigure.add(buttonLabel);
		}
		if (appendedFigure != null)
		{

			contentsFigure.add(appendedFigure);
		}
		// setContents replaces the Clickable's previous contents figure with this one.
		setContents(contentsFigure);
	}
	
	@Override
	protected void paintFigure(Graphics graphics)
	{
		super.paintFigure(graphics);
		if (isUnderline && hasLabel)
		{
			// The start of the line comes from the label's location, and its width comes from the
			// label text measured in the label's font. The vertical drop is measured with the
			// button's own font, so the two fonts can differ.
			Point offset = buttonLabel.getLocation();
			Dimension d = FigureUtilities.getTextExtents(buttonLabel.getText(),buttonLabel.getFont());
			
            FontMetrics fm= FigureUtilities.getFontMetrics(getFont());
            offset.y+= fm.getHeight() - fm.getLeading() + 1;

			graphics.setForegroundColor(ColorConstants.darkBlue);
			graphics.drawLine(offset, offset.getTranslated(d.width,0));
		}
	}

	public void setUnderline(boolean isUnderline)
	{
		if (this.isUnderline != isUnderline)
		{
			this.isUnderline = isUnderline;
			repaint();
		}
	}		

	/**
	 * Sets icon to be either the enabled or the disabled one, according to arg,
	 * and rebuilds the contents.
	 */
	public void setEnabled(boolean value)
	{
		super.setEnabled(value);
		// When value is true but no enabled image exists, the else branch still applies and the
		// disabled image becomes the icon if there is one. For example, a button set up only with
		// setDisabledIcon shows that image in both states.
		if (value && enabledImage != null)
		{
			iconImage = enabledImage;
		}
		else if (disabledImage != null)
		{
			iconImage = disabledImage;
		}
		// The contents are rebuilt so that the chosen image is shown at once.
		createContents();
	}

	public void setDisabledIcon(Image icon)
	{
		// without an icon, the disabled image is used as the icon
		if (!hasIcon) {
			iconImage = icon;
			hasIcon = icon != null;
		}
		// The contents are not rebuilt here; the disabled image appears after the next setEnabled
		// or other rebuilding call.
		disabledImage = icon;
	}

	public Label getButtonLabel() {
		return buttonLabel;
	}
}
