/*
 * Shows a toggle as a label whose icon follows the selection: a change listener swaps the icon
 * each time the selected property changes. The two icons are created on first use and kept in
 * static fields that all instances share.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;

import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.ChangeEvent;
import org.eclipse.draw2d.ChangeListener;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Toggle;
import org.eclipse.swt.graphics.Image;

/**
 * A toggle drawn as a radio button with a text beside it.
 */
public class RadioButton extends Toggle {

	private static Image selectedImage;

	private static Image unselectedImage;

	private Label label;

	public RadioButton(String text) {
		label = new Label(text, getImage(false));
		setContents(label);
		addChangeListener(new ChangeListener() {
			public void handleStateChanged(ChangeEvent event) {
				// Other button model changes leave the icon as it is.
				if (ButtonModel.SELECTED_PROPERTY.equals(event.getPropertyName()))
					label.setIcon(getImage(isSelected()));
			}
		});
	}

	private static Image getImage(boolean selected) {
		if (selected) {
			if (selectedImage == null)
				selectedImage = RichTextActionIds.ICON_RADIO_SELECTED.createImage();
			return selectedImage;
		}
		if (unselectedImage == null)
			unselectedImage = RichTextActionIds.ICON_RADIO_UNSELECTED.createImage();
		return unselectedImage;
	}
}
