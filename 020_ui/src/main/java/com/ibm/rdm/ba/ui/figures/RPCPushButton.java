/*
 * Clickable button whose contents are a horizontal row of an optional icon, an optional label with
 * a margin and an optional appended figure inside an outlined rectangle. Each setter stores its
 * value and calls createContents, which replaces the whole contents figure, so the figure fields
 * refer to the latest build. Enabling switches between the enabled and disabled icons and
 * recolours the label. paintFigure draws a dark blue underline beneath the label text unless
 * underlining is switched off.
 */
package com.ibm.rdm.ba.ui.figures;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.SimpleRaisedBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;

/**
 * Simple push button with a label and optional image.
 * 
 *
 */
public class
RPCPushButton extends Clickable
{
	protected boolean hasIcon = false;
	protected boolean hasLabel = false;
	/**
	 * iconImage is the image shown; enabledImage and disabledImage are the two choices setEnabled
	 * picks from.
	 */
	protected Image iconImage, disabledImage, enabledImage;
	protected String labelText;
	protected IFigure appendedFigure;
	protected RectangleFigure contentsFigure;   
	protected ImageFigure iconImageFigure;
    private boolean  isUnderline = true;
	protected Label buttonLabel;
    
	public 
	RPCPushButton()
	{
		setStyle(STYLE_BUTTON);
		setOpaque(false);
		setRolloverEnabled(true);
		setBorder(new SimpleRaisedBorder(0));
	}
	
	public void 
	setIcon(Image image)
	{
		this.iconImage = image;
		this.hasIcon = (iconImage != null);
		this.enabledImage = image;
		createContents();
	}

	public void 
	setLabel(String text)
	{
		this.labelText = text;
		// hasLabel becomes true even for null text.
		this.hasLabel = true;
		createContents();
	}
	
	public void
	appendFigure(IFigure f)
	{
		this.appendedFigure = f;
		createContents();
	}
	
	
	private void 
	createContents(){
		// A new rectangle is built on every call, so earlier icon and label figures are dropped.
		contentsFigure =
			new RectangleFigure();

		// Children are placed left to right, 5 pixels apart, in the order icon, label, appended
		// figure.
		ToolbarLayout contentsLayout = new ToolbarLayout(true);
		contentsLayout.setSpacing(5);
		contentsFigure.setLayoutManager(contentsLayout);
		
		if (hasIcon)
		{
			iconImageFigure = new ImageFigure(iconImage);
			contentsFigure.add(iconImageFigure);
		}
		
		if (hasLabel)
		{
			buttonLabel = new Label();
			buttonLabel.setBorder(new MarginBorder(5, 5, 5, 5));
			if (isEnabled()){
				buttonLabel.setForegroundColor(ColorConstants.black);
			}else{
				buttonLabel.setForegroundColor(ColorConstants.buttonDarker);
			}
			buttonLabel.setText(labelText);
			contentsFigure.add(buttonLabel);
		}
		
		if ( appendedFigure != null)
			contentsFigure.add(appendedFigure);

		contentsFigure.setOutline(true);
		contentsFigure.setForegroundColor(ColorConstants.black);
	    contentsFigure.setBackgroundColor(ColorConstants.button);
		
		setContents(contentsFigure);
	}
	
	protected void
	paintFigure(Graphics graphics) 
	{
		super.paintFigure(graphics);
		if (isUnderline && hasLabel){
			Point offset = buttonLabel.getLocation();
			Dimension d = FigureUtilities.getTextExtents(labelText, buttonLabel.getFont());			
			FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
			offset.y += fm.getHeight() - fm.getLeading() + 1;
			graphics.setForegroundColor(ColorConstants.darkBlue);
			// The line is as long as the label text is wide in the label's font.
			graphics.drawLine(offset, offset.getTranslated(d.width, 0));
		}
		
	}
	
	public void setUnderline(boolean isUnderline){
		if (this.isUnderline != isUnderline){
			this.isUnderline = isUnderline;
			repaint();
		}
	}
	
	public void setEnabled(boolean value){
		super.setEnabled(value);
		// Enabling without an enabled image but with a disabled image shows the disabled image;
		// with neither, the icon stays as it was.
		if (value && enabledImage != null){
			iconImage = enabledImage;		
		} else if (disabledImage != null){
			iconImage = disabledImage;
		}
		createContents();
	}
	
	public void setDisabledIcon(Image image) {
		// With no icon yet, the disabled image also becomes the shown icon; since createContents
		// is not called here, it appears on the next rebuild.
		if( !hasIcon ){
			this.iconImage = image;
			this.hasIcon = (iconImage != null);
		}	
		this.disabledImage = image;
	}
}
