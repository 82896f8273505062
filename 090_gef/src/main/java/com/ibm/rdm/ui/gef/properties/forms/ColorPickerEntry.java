/*
 * A form entry that wraps a ColorPickerFigure. A click on the figure sends the figure's current
 * RGB to the parent ColorGroup's applyValue, and showValue sets the figure's RGB from the current
 * style.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.forms.Entry;
import com.ibm.rdm.ui.gef.actions.StyleValue;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.RGB;

@SuppressWarnings("unchecked")
public class ColorPickerEntry extends Entry<ColorPickerFigure> implements
		ActionListener {

	public ColorPickerEntry() {
		super(null);
	}
	
	
	/**
	 * 
	 * When widget is clicked, apply the appropriate selection result
	 *
	 */
	public void actionPerformed(ActionEvent event) {
		getParent().applyValue(getContent().getRGB());
	}

	protected IFigure createPresentation() {
		setContent(new ColorPickerFigure());
		getContent().addActionListener(this);
		return getContent();
	}

	public void dispose() {
		getContent().dispose();
	}

	@Override
	protected ColorGroup getParent() {
		return (ColorGroup) super.getParent();
	}

	public void showValue(StyleValue value) {
		// Same decoding as ColorGroup.getRGBFromStyleValue, except that a null or unrecognised
		// value returns early and leaves the figure's current color unchanged.
		RGB retValue = null;
		
		if ((value != null) && (value.getValue() instanceof RGBColor)) {
			RGBColor color = (RGBColor) value.getValue();
			retValue = new RGB(color.red, color.green, color.blue);
		} else if ((value != null) && (value.getValue() instanceof Integer)) {
			int i = ((Integer) value.getValue()).intValue();
			retValue = new RGB(i & 0xFF, (i & 0xFF00) >> 8, (i & 0xFF0000) >> 16);
		} else {
			return;
		}
		
		getContent().setRGB(retValue);
	}

}
