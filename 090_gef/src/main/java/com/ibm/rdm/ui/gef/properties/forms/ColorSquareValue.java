/*
 * Shows color choices as small clickable squares. Colored squares without a text label also get a
 * three-line tooltip giving the color as RGB components, as a hex number and as hue, saturation
 * and brightness. createClickableFor supplies the figure for a choice according to whether an icon
 * or text is given. The addChoice override attaches the tooltip once the superclass has added the
 * choice. The readOnly flag is the only local state and decides whether new squares are enabled.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.forms.figures.ColorSquareBorder;
import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.figures.OneLineBorder;

import org.eclipse.draw2d.CheckBox;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class ColorSquareValue extends MultipleChoiceValue<RGB>
{
    public ColorSquareValue(boolean multipleAllowed, boolean isReadOnly)
    {
        super(multipleAllowed, isReadOnly);
        this.readOnly = isReadOnly; //clickables created by this instance are disabled when read only
    }
    
    /**
     * Kept so that createClickableFor can enable or disable each square it builds.
     */
    private boolean readOnly;
    
    
    /**
     * Picks the figure by what is supplied. With neither icon nor text it builds a plain CheckBox,
     * with only an icon a transparent Clickable around the image, and with text a ToggleButton
     * showing that text, ignoring any icon. The rgb argument is not used here.
     */
    protected Clickable createClickableFor(RGB rgb, org.eclipse.swt.graphics.Image icon, String text)
    {
        Clickable square;
        if(icon == null && text == null )
        {
            square = new CheckBox();
        }
        else
        {
            if(text == null )
            {
                square = new Clickable(new ImageFigure(icon));
                square.setOpaque(false);
            }
            else
            {                   
                square = new ToggleButton(text);
                
            }
            // Only the icon and text cases get the square border and rollover feedback; the
            // CheckBox keeps its own look.
            square.setBorder(ColorSquareBorder.INSTANCE);
            square.setRolloverEnabled(true);
        }
           
        // With focus disabled, clicking a square does not take keyboard focus and tab traversal
        // skips it.
        square.setRequestFocusEnabled(false);
        square.setFocusTraversable(false);
        square.setEnabled(!readOnly);
        return square;
    }
    
    
    /*
     * Overridden to generate tooltips for the clickables if no text and nonNull rgb is provided
     * @see com.ibm.rdm.ui.forms.figures.MultipleChoiceValue#addChoice(java.lang.Object, org.eclipse.swt.graphics.Image, java.lang.String)
     */
    @Override
    public ColorSquareValue addChoice(RGB choice, Image icon, String text)
    {
        // When text is given or the choice is null, the superclass behaviour is used and no
        // tooltip is added; only colored squares without text get the color readout.
        if(text != null || choice == null )
        {
            return (ColorSquareValue) super.addChoice(choice, icon, text);
        }
        else
        {
            // The superclass runs first so that the choice exists before its entry is looked up
            // below.
            ColorSquareValue cellColor = (ColorSquareValue) super.addChoice(choice, icon, null);
            String rgbColor = NLS.bind(Messages.ColorSquareValue_RGBColorDisplay, new Object[]{
                    choice.red, //0-255
                    choice.green,
                    choice.blue
            });
            // Packs the components into 0xRRGGBB. For (42,83,136) that is 0x2A5388, which
            // toHexString gives as 2a5388. Leading zeros are not kept, so (0,0,255) gives ff.
            int newnum = (choice.red <<16) 
                    + (choice.green << 8) 
                    + choice.blue;
            String rgbColorValue = Integer.toHexString(newnum);
            String hexValue = NLS.bind(Messages.ColorSquareValue_RGBHexadecimalDisplay, rgbColorValue);
            float[] hsb = choice.getHSB();
            // getHSB gives hue in degrees and saturation and brightness as fractions, so the last
            // two are scaled to percent before rounding; a brightness of 0.533 shows as 53.
            int shownHue = Math.round(hsb[0]); //0-360
            int shownSat = Math.round(hsb[1]*100); //0-100
            int shownBri = Math.round(hsb[2]*100); //0-100
            String hslValue = NLS.bind(Messages.ColorSquareValue_HSBColorDisplay, new Object[]{
                    shownHue,
                    shownSat,
                    shownBri});
            Label rgbColorLabel = new Label(rgbColor);
            Label hexValueLabel = new Label(hexValue);
            Label hslLabel = new Label(hslValue);
            hslLabel.setBorder(new MarginBorder(2, 0, 2, 0));
            
            // The tooltip is a centred vertical stack of three rows: RGB text, hex text and HSB
            // text. The first two rows sit in their own figures so that each can carry a one-pixel
            // line along its bottom as a separator.
            Figure tooltip = new Figure();
            ToolbarLayout tlayout = new ToolbarLayout();
            tlayout.setStretchMinorAxis(true);
            tlayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
            tooltip.setLayoutManager(tlayout);
            tooltip.setBorder(new MarginBorder(4));
            Figure firstFig = new Figure();
            FlowLayout thisLayout = new FlowLayout();
            firstFig.setLayoutManager(thisLayout);
            firstFig.add(rgbColorLabel);
            firstFig.setBorder(new OneLineBorder(ColorSectionFigure.LINE, 1, PositionConstants.BOTTOM));
            rgbColorLabel.setBorder(new MarginBorder(0, 0, 5, 0));
            Figure secondFig = new Figure();
            FlowLayout hexLayout = new FlowLayout();
            secondFig.setLayoutManager(hexLayout);
            secondFig.add(hexValueLabel);
            secondFig.setBorder(new OneLineBorder(ColorSectionFigure.LINE, 1, PositionConstants.BOTTOM));
            hexValueLabel.setBorder(new MarginBorder(2, 0, 5, 0));
            tooltip.add(firstFig);
            tooltip.add(secondFig);
            tooltip.add(hslLabel);
            
            // Reads the inherited map for this choice after super.addChoice has run and puts the
            // tooltip on that entry.
            map.get(choice).setToolTip(tooltip);
            
            return cellColor;
            
        }
    }
}
