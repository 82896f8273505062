/*
 * Provides an Automatic button that clears a style color by applying a null value. Clicking the
 * button asks the ColorGroup adapter to apply null and marks the button selected, and showValue
 * keeps that selection in step with whether the target has a value. updateCommand builds the
 * null-style command itself and keeps only its latest command in the shared compound command.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.forms.Entry;
import com.ibm.rdm.ui.forms.Node;
import com.ibm.rdm.ui.forms.PropertiesCompoundCommand;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.graphics.Color;

public class NoColorEntry extends Entry<Clickable> {

	private String styleID;
	/**
	 * Last command this entry added to the compound command; updateCommand undoes and removes it
	 * before adding a new one.
	 */
	private Command lastCommand;

	/**
	 * A button drawn flat until it is selected or hovered, and then drawn with a blue border and a
	 * light blue fill.
	 */
	protected class NoColorButton extends Button {

		protected class NoColorButtonLineBorder extends LineBorder {

			public NoColorButtonLineBorder(Color c, int width) {
				super(c, width);
			}

			@Override
			public void paint(IFigure fig, Graphics gr, Insets ins) {
				// The border is drawn only while the button is selected or under the mouse.
				if (getModel().isSelected() || getModel().isMouseOver()) {
					super.paint(fig, gr, ins);
				}
			}

		}

		public NoColorButton(String string) {
			super(string);
			setBorder(new NoColorButtonLineBorder(ColorConstants.blue, 1));
		}

		/* (non-Javadoc)
		 * @see org.eclipse.draw2d.Button#paintClientArea(org.eclipse.draw2d.Graphics)
		 */
		@Override
		protected void paintClientArea(Graphics graphics) {
			// The background is set again on every paint; when not highlighted it copies the
			// parent presentation's background so that the button blends in.
			if (getModel().isSelected() || getModel().isMouseOver()) {
				setBackgroundColor(ColorConstants.lightBlue);
			} else {
				setBackgroundColor(NoColorEntry.this.getParent().getPresentation().getBackgroundColor());
			}

			super.paintClientArea(graphics);
		}
	}

	public NoColorEntry(String styleID) {
		super(Messages.AutoEntry_Automatic);
		this.styleID = styleID;
		lastCommand = null;
	}

	protected IFigure createPresentation() {
		final NoColorButton button = new NoColorButton(Messages.AutoEntry_Automatic);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A null value means no color; the button stays selected until showValue sees a
				// value.
				ColorGroup group = getAdapter(ColorGroup.class);
				group.applyValue(null);

				button.setSelected(true);
			}
		});

		return button;
	}

	/**
	 * Undoing first restores the state from before the last command, so repeated calls leave
	 * exactly one null-style command from this entry in the compound command.
	 */
	protected void updateCommand(){
		PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
		Command command = null;
		if (lastCommand != null)
		{
			lastCommand.undo();
			compoundCommand.remove(lastCommand);
		}
		command = getAdapter(StyleProvider.class).getSetStyleCommand(styleID, null);
		command.execute();
		compoundCommand.add(command);
		lastCommand = command;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.forms.Entry#isSelectable()
	 */
	protected boolean isSelectable() {
		// Not selectable as an entry; its selected look comes from the button model instead.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.forms.Entry#showValue(com.ibm.rdm.ui.gef.actions.StyleValue)
	 */
	public void showValue(StyleValue value) {
		Button button = (Button) (getPresentation());
		if (button != null)
		{
			// Selected when there is no value or the value is null and cleared otherwise; nothing
			// happens before the presentation exists.
			if (value == null || value.getValue() == null)
			{
				button.setSelected(true);
			}
			else
			{
				button.setSelected(false);
			}
		}
	}
}
