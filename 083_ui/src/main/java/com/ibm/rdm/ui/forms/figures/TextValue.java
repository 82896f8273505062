package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.ui.skins.Skin;
import com.ibm.rdm.ui.skins.SkinnedBorder;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Insets;

/**
 * An editable text value. Contains a draw2d Label to display its value.
 *  
 */
public class TextValue extends Figure {
	/**
	 * One shared border instance serves every TextValue; it reads the figure's state at paint
	 * time, so it holds no per-figure data.
	 */
	static final Border BORDER = new SkinnedTextBorder(SkinResources.SKIN_TEXT_VALUE);
	static final Border MARGIN = new MarginBorder(0, 3, 0, 6);
	
	/**
	 * The display states. Determines how the text value looks.
	 */
	public enum State {
		EDITING,
		NONE,
		OVER
	}

	Label label;
	/**
	 * Starts in OVER, so a new value paints with the "over" skin until setState is called.
	 */
	State state = State.OVER;

	/**
	 * Creates a new text value.
	 */
	public TextValue() {
		this.label = new Label();

		setBorder(BORDER);
		// StackLayout stretches the single label to fill the client area inside the border.
		setLayoutManager(new StackLayout());
		setCursor(Cursors.IBEAM);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setBorder(MARGIN);
		add(label);
	}

	/**
	 * Returns the current text value.
	 * 
	 * @return the displayed text
	 */
	public String getValue() {
		return label.getText();
	}

	/**
	 * Sets the display state of the widget.
	 * @param state the display state
	 */
	public void setState(State state) {
		// Only a repaint is needed because the border picks its skin from this field while
		// painting.
		this.state = state;
		repaint();
	}

	/**
	 * Sets the text value.
	 * @param value the text to display
	 */
	public void setValue(String value) {
		label.setText(value);
	}
	
	static class SkinnedTextBorder extends SkinnedBorder {
		final SkinnedBorder over;
		final SkinnedBorder editing;
		
		SkinnedTextBorder(Skin skin) {
			// The skin must contain "default", "over" and "editing" sub-skins; getSkin returns
			// null for a missing key.
			super(skin.getSkin("default")); //$NON-NLS-1$
			over = new SkinnedBorder(skin.getSkin("over")); //$NON-NLS-1$
			editing = new SkinnedBorder(skin.getSkin("editing")); //$NON-NLS-1$
		}

		public void paintBackground(IFigure figure, Graphics graphics,
				Insets insets) {
			// The cast holds only while this border is installed on TextValue figures, as BORDER
			// is.
			TextValue value = (TextValue)figure;
			// NONE, and any other state, falls back to the default skin.
			if (value.state == State.OVER)
				over.paintBackground(figure, graphics, insets);
			else if (value.state == State.EDITING)
				editing.paintBackground(figure, graphics, insets);
			else
				super.paintBackground(figure, graphics, insets);
		}
	}
}
