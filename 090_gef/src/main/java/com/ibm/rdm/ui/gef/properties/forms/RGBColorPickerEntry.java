/*
 * Lets the user type a color as three numbers separated by punctuation and applies it through the
 * parent ColorGroup; showValue writes the current style color back into the text field. Input is
 * trimmed, matched against MATCH_RGB, split, range-checked and turned into an RGB. No command is
 * ever returned, because the change goes through applyValue.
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


    //anything from 0-999
    private static final String MATCH_0_TO_999 = "\\p{N}{1,3}+"; //$NON-NLS-1$
    
    //comma, or any other punctuation
    private static final String COMMA = "\\p{Po}";
    /**
     * The whole input must match: three runs of one to three number characters, each pair
     * separated by one punctuation mark with optional spaces. Both "12, 200 ,7" and "12.200.7"
     * match.
     */
    private static final String MATCH_RGB = (MATCH_0_TO_999 
                                            + "\\s*" + COMMA + "\\s*" //dont care how much whitespace surrounds the comma
                                            + MATCH_0_TO_999 + "\\s*" + COMMA + "\\s*" 
                                            + MATCH_0_TO_999);
    
    public RGBColorPickerEntry() {
        super(Messages.RGBColorPickerEntry_RGB);
    }

    
    protected Command createCommand(String value) {
        value = value.trim();
        //nothing to pick if nothing entered
        if(value.equals(""))return null; //$NON-NLS-1$
        // if it matches the red,green,blue format we can make a color
        if(value.matches(MATCH_RGB)){
            try{
                // The pattern allows only two punctuation marks, so the split yields three parts.
                String[] rgb = value.split(COMMA);
                int red = Integer.parseInt(rgb[0].trim());
                int green = Integer.parseInt(rgb[1].trim());
                int blue = Integer.parseInt(rgb[2].trim());
                // Values from 256 to 999 pass the pattern and are rejected here; 300,0,0 is logged
                // and nothing is applied.
                if(red>255 || red<0 ||
                        green>255 || green <0 ||
                        blue>255 || blue <0){
                    throw new IllegalArgumentException(Messages.RGBColorPickerEntry_Out_Of_Range);
                }
                RGB rgbChoice = new RGB(red, green, blue);
                
                // Requires the parent to be a ColorGroup.
                ColorGroup group = (ColorGroup) getParent();
                group.applyValue(rgbChoice);
                
                
            }
            catch(NumberFormatException e){
                // NumberFormatException extends IllegalArgumentException, so this handler must
                // come first. It catches number characters that pass the pattern but are not
                // decimal digits, such as a fraction sign, and then refreshes the presentation.
                RDMPlatform.log("com.ibm.rdm.ui.gef.base", e); //$NON-NLS-1$
                
                updatePresentation();
            }
            catch (IllegalArgumentException e){
                // Out-of-range input is only logged; the presentation is not refreshed.
                RDMPlatform.log("com.ibm.rdm.ui.gef.base", e); //$NON-NLS-1$
            }
        }
        // Always null, even on success, because the color is applied through the group.
        return null;
    }

    public void showValue(StyleValue value)
    {
        RGB rgb = null;
        if (value != null && value.getValue() instanceof RGBColor){
            RGBColor color = (RGBColor) value.getValue();
            rgb = new RGB(color.red, color.green, color.blue);
        }
        else if (value != null && value.getValue() instanceof Integer){
            // Uses the same 0xBBGGRR layout as EnumColorEntry, so 0x0000FF decodes as red 255.
            int rgbInt = ((Integer)value.getValue()).intValue();        
            int red = (rgbInt & 0xff);
            int green = (rgbInt & 0xff00) >> 8;
            int blue = (rgbInt & 0xff0000) >> 16;
            
            rgb = new RGB(red, green, blue);
        }
        else{
            // A null or non-color value leaves the text unchanged.
            return;
        }
        String textValue = NLS.bind(Messages.RGBColorPickerEntry_RBG_Entry, new String[]{
                    "" + rgb.red, //$NON-NLS-1$
                    "" + rgb.green, //$NON-NLS-1$
                    "" + rgb.blue //$NON-NLS-1$
            }); //$NON-NLS-1$
        TextValue textContent = getContent();
        textContent.setValue(textValue);
    }
    
    protected IFigure createPresentation()
    {
        setContent(createContent());

        // Wraps the text field in an EntryFigure labelled with the entry name.
        return new EntryFigure(getName(), getContent());
    }


	/**
	 * Ignores selection, so the text field never shows as selected.
	 */
	public void setSelected(boolean value) {
		//my text entry figure should never be selectable
	}
	
	
}
