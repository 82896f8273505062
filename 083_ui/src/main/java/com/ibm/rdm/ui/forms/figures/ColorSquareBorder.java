/*
 * Skinned button border that picks its background skin from the state of the Clickable it
 * decorates. It keeps one skin border per state and falls back to the default skin, and a single
 * shared instance is exposed.
 */
package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.ui.skins.SkinnedBorder;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;

public class ColorSquareBorder extends SkinnedBorder
{
	public final static Border INSTANCE = new ColorSquareBorder();
	
	final SkinnedBorder over = new SkinnedBorder(SkinResources.SKIN_BUTTON.getSkin("over"));
	final SkinnedBorder armed = new SkinnedBorder(SkinResources.SKIN_BUTTON.getSkin("armed"));
	final SkinnedBorder selected = new SkinnedBorder(SkinResources.SKIN_BUTTON.getSkin("selected"));
	final SkinnedBorder selectedOver = new SkinnedBorder(SkinResources.SKIN_BUTTON.getSkin("selectedOver"));
	
	public ColorSquareBorder()
	{
		super(SkinResources.SKIN_BUTTON.getSkin("default"));
	}

	@Override
	public void paintBackground(IFigure figure, Graphics g, Insets insets)
	{
		// The figure must be a Clickable, or the cast fails. Armed wins over hover, and hover
		// combined with selection has its own skin; for example, a hovered, selected, unarmed
		// button paints selectedOver.
		ButtonModel model = ((Clickable) figure).getModel();
		if(model.isArmed()){
			armed.paintBackground(figure, g, insets);
		}
		else if(model.isMouseOver()) {
			if(model.isSelected())
				selectedOver.paintBackground(figure, g, insets);
			else
				over.paintBackground(figure, g, insets);
		}
		else if(model.isSelected())
			selected.paintBackground(figure, g, insets);
		else
			super.paintBackground(figure, g, insets);
	}
}
