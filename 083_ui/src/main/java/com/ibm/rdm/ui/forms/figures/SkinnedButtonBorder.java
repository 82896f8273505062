/*
 * Button border that paints one of five backgrounds from button.xml, chosen from the Clickable's
 * ButtonModel state; the figure must be a Clickable. MultipleChoiceValue uses the shared INSTANCE
 * for its image and text toggles.
 */
package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.ui.skins.Skin;
import com.ibm.rdm.ui.skins.SkinnedBorder;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;

class SkinnedButtonBorder extends SkinnedBorder {
	final SkinnedBorder over, armed, selected, selectedOver;

	public static final Border INSTANCE = new SkinnedButtonBorder(SkinResources.SKIN_BUTTON);
	
	SkinnedButtonBorder(Skin skin) {
		super(skin.getSkin("default")); //$NON-NLS-1$
		over = new SkinnedBorder(skin.getSkin("over")); //$NON-NLS-1$
		armed = new SkinnedBorder(skin.getSkin("armed")); //$NON-NLS-1$
		
		selected = new SkinnedBorder(skin.getSkin("selected")); //$NON-NLS-1$
		selectedOver = new SkinnedBorder(skin.getSkin("selectedOver")); //$NON-NLS-1$
	}

	public void paintBackground(IFigure figure, Graphics graphics, Insets insets) {
		ButtonModel model = ((Clickable) figure).getModel();
		// Armed wins over everything. Mouse-over comes next and splits on selected. Selection
		// alone comes after that, and otherwise the default skin is drawn. For example, pressing
		// an already selected toggle paints armed, not selected.
		if (model.isArmed())
			armed.paintBackground(figure, graphics, insets);
		else if (model.isMouseOver())
			if (model.isSelected())
				selectedOver.paintBackground(figure, graphics, insets);
			else
				over.paintBackground(figure, graphics, insets);
		
		else if (model.isSelected())
			selected.paintBackground(figure, graphics, insets);	
		else
			super.paintBackground(figure, graphics, insets);
	}

}
