package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.ui.skins.Skin;
import com.ibm.rdm.ui.skins.SkinnedBorder;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;

/**
 * Skinned border with configurable selected background skin. Use {@link Selectable} as the target of the border.
 */
public class SkinnedSelectionBorder extends SkinnedBorder {
	
	final SkinnedBorder selected;

	/**
	 * Create new SkinnedSelectionBorder
	 * 
	 * @param skin embedded skins names are: default and selected.
	 */
	protected SkinnedSelectionBorder(Skin skin) {
		super(skin.getSkin("default")); //$NON-NLS-1$
		selected = new SkinnedBorder(skin.getSkin("selected")); //$NON-NLS-1$
	}

	public void paintBackground(IFigure figure, Graphics graphics, Insets insets) {
		// Works only on figures that implement Selectable; others throw ClassCastException.
		Selectable sel = (Selectable) figure;
		if (sel.isSelected()) {
			selected.paintBackground(figure, graphics, insets);
		} else {
			super.paintBackground(figure, graphics, insets);
		}
	}

}
