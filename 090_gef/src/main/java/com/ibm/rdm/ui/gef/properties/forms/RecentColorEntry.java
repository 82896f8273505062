package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * Colour squares built from the saved recent colours instead of a fixed array.
 */
public class RecentColorEntry extends EnumColorEntry
{
        
    public RecentColorEntry(String styleID, String name)
    {
        super(styleID, name);
    }

    @Override
    protected MultipleChoiceValue<RGB> createMultipleChoice()
    {
        ColorSquareValue colorEntries = new ColorSquareValue(false, isReadOnly());
        FlowLayout layout = new FlowLayout();
        layout.setMinorSpacing(3);
        layout.setMajorSpacing(0);
        colorEntries.setLayoutManager(layout);
        
        createColorSquares(colorEntries);
        setColorEntries(colorEntries);
        return colorEntries;
    }
    
    /**
     * Rebuilds every square, disposing the old icons first so repeated updates do not leak images.
     */
    private void createColorSquares(MultipleChoiceValue<RGB>colorEntries)
    {
        if (colorEntries == null) 
            return;
        
        //empty the square display
        colorEntries.removeAll();
        //dispose the images we created for the last square display
        Vector<Image> icons = getColorIcons();
        for (Iterator<Image> iconIt = icons.iterator(); iconIt.hasNext();)
            iconIt.next().dispose();
        //empty our list of images
        icons.removeAllElements();
        
        Vector<RGB> colors = getColors();
        // With no recent colours the display stays empty.
        if(colors == null) {
            return;
        }
        
        for (Iterator<RGB> it = colors.iterator(); it.hasNext();)
        {
            //get the color value
            RGB rgb = it.next();
            //create an icon for the color
            Image colorIcon = createColorIcon(rgb);
            //we store this so we can dispose it later
            icons.add(colorIcon);
            //add a square to the display
            colorEntries.addChoice(rgb, colorIcon, null);
        }

    }
    
    protected Vector<RGB> getColors()
    {
        return ColorPreferences.getRecentColors();
    }

    
    /**
     * Call after the recent colours change so the squares match them.
     */
    public void updateColors()
    {
        MultipleChoiceValue<RGB> cv = getColorEntries();
        createColorSquares(cv);
    }


    public int getNumEntries() {
        Vector<RGB> colors = getColors();
        if (colors == null)
            return 0;
        
        return colors.size();
    }


}
