/*
 * Turns text typed as three numbers split by punctuation into an RGB and hands it to the parent
 * ColorGroup's applyValue, and shows a style value's colour back as text. createCommand checks the
 * text against MATCH_RGB, splits it on the same punctuation class, range-checks each part and then
 * applies it. showValue accepts either an RGBColor or a packed Integer and ignores anything else.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;
import com.ibm.rdm.ui.forms.figures.EntryFigure;
import com.ibm.rdm.ui.forms.figures.TextValue;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.actions.StyleValue;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.RGB;

public class RGBColorPickerEntry extends TextCellEditorEntry {
	
	/**
	 * One to three Unicode numeric characters, held possessively, so the pattern allows 0–999 and
	 * the 0–255 limit is checked after parsing.
	 */
	private static final String MATCH_0_TO_999 = "\\p{N}{1,3}+";
	
	/**
	 * Any "other punctuation" character, not only a comma, so "10.20.30" and "10;20;30" also
	 * match.
	 */
	private static final String COMMA = "\\p{Po}";
	private static final String MATCH_RGB = MATCH_0_TO_999+"\\s*"+COMMA+"\\s*"+MATCH_0_TO_999+"\\s*"+COMMA+"\\s*"+MATCH_0_TO_999;

	public RGBColorPickerEntry() {
		super(Messages.RGBColorPickerEntry_RGB);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.forms.TextCellEditorEntry#createCommand(java.lang.String)
	 */
	@Override
	protected Command createCommand(String value) {
		value = value.trim();
		
		if(value.equals("")) //$NON-NLS-1$
			return null;
		
		if(value.matches(MATCH_RGB)){
			try{
				// The string already matched MATCH_RGB, so the split yields exactly three parts.
				String[] divided = value.split(COMMA);
				
				int red = Integer.parseInt(divided[0].trim());
				int green = Integer.parseInt(divided[1].trim());
				int blue = Integer.parseInt(divided[2].trim());
				
				// For example, "300, 0, 0" passes the regex but fails here, and the handler at the
				// second catch only logs it.
				if(red > 255 || red < 0 || green > 255 || green < 0 || blue > 255 || blue < 0)
					throw new IllegalArgumentException(Messages.RGBColorPickerEntry_Out_Of_Range);
				
				((ColorGroup)getParent())
					.applyValue(new RGB(red,green,blue));
				
			}catch(NumberFormatException exc){
				RDMPlatform.log("com.ibm.rdm.ui.gef", exc); //$NON-NLS-1$
				// Numeric characters that parseInt cannot read end up here, and the shown text is
				// refreshed from the model.
				updatePresentation();
			} catch (IllegalArgumentException e) {
				RDMPlatform.log("com.ibm.rdm.ui.gef", e); //$NON-NLS-1$
			}
		}
		
		// Always null: a valid colour takes effect through applyValue, not through a returned
		// command.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.forms.TextCellEditorEntry#showValue(com.ibm.rdm.ui.gef.actions.StyleValue)
	 */
	@Override
	public void showValue(StyleValue value) {
		
		RGB rgb = null;
		
		if(value != null && value.getValue() instanceof RGBColor){
			RGBColor color = (RGBColor) value.getValue();
			rgb = new RGB(color.red, color.green, color.blue);
		}else if(value != null && value.getValue() instanceof Integer){
			// packed color: red in the lowest byte, blue in the third
			int iRGB = ((Integer)value.getValue()).intValue();
			// For example, 0x00302010 gives red 0x10 = 16, green 0x20 = 32 and blue 0x30 = 48.
			rgb = new RGB(iRGB&0xff, (iRGB&0xff00)>>8, (iRGB&0xff0000)>>16);
		}else
			return;
		
		String textValue = NLS.bind(Messages.RGBColorPickerEntry_RBG_Entry, 
									new String[] {""+rgb.red, ""+rgb.green, ""+rgb.blue}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		((TextValue)getContent()).setValue(textValue);

	}

	@Override
	protected IFigure createPresentation() {
		// overriden because we don't have any check box selector
		setContent(createContent());
		return new EntryFigure(getName(), getContent());
	}

	@Override
	public void setSelected(boolean value) {
		// we don't have a checkbox
	}

}
