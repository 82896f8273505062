/*
 * Offers a fixed palette of colors as clickable squares and keeps their selection in step with the
 * style value of the current target. createMultipleChoice builds a ColorSquareValue with one
 * generated 14-pixel icon per palette entry, where null entries stand for no color. showValue
 * decodes the target's color into showRGB and selects the matching square. handleSelectionChanged
 * updates the squares for a chosen color and notifies registered listeners, and createCommand asks
 * the StyleProvider adapter for a command that sets the style. Generated icons are kept in
 * colorIcons until dispose frees them.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.forms.MultipleChoiceEntry;
import com.ibm.rdm.ui.forms.figures.ChoiceSelectionListener;
import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class EnumColorEntry extends MultipleChoiceEntry
{
    /**
     * One shared 14x14 image used only as a source of image data; each icon is drawn on new data
     * read from it.
     */
    private static final Rectangle BOUNDS = new Rectangle(0, 0, 14, 14);
    private static final Image TEMPLATE_IMAGE = new Image(Display.getDefault(), BOUNDS);

    private String styleID;
    private List<ChoiceSelectionListener> listeners;
    private ColorSquareValue colorEntries;
    private Vector<Image> colorIcons;
    /**
     * Background of the icon for a null choice; redLine draws that icon's diagonal.
     */
    private RGB auto = new RGB(255, 255, 255);
    private RGB redLine = new RGB(255, 0, 0);
    /**
     * Color last decoded by showValue. It is null until a color value is shown and is reset at the
     * start of each showValue call.
     */
    private RGB showRGB;
    /**
     * Palette from the three-argument constructor; it may contain null entries.
     */
    private RGB[] rgbs;


    public EnumColorEntry(String styleID, String name)
    {
        super(name);
        this.styleID = styleID;
        this.listeners = new ArrayList<ChoiceSelectionListener>();
        this.colorIcons = new Vector<Image>();
    }

    
    public EnumColorEntry(String styleID, String name, RGB[] rgbs)
    {
        this(styleID, name);
        this.rgbs = rgbs;
    }


    /**
     * Frees every generated icon and empties the list, so a second call does nothing. The template
     * image is not touched.
     */
    public void dispose()
    {
        if (getColorIcons() != null)
        {
            for (Image img : getColorIcons())
            {
                img.dispose();
            }
            
            getColorIcons().clear();
        }
    }

    /**
     * Needs rgbs from the three-argument constructor. The created value is stored in colorEntries,
     * which showValue, deselectAll and getSelectedChoice read.
     */
    protected MultipleChoiceValue<RGB> createMultipleChoice()
    {
        colorEntries = new ColorSquareValue(false, isReadOnly());
        FlowLayout layout = new FlowLayout();
        layout.setMinorSpacing(3);
        layout.setMajorSpacing(0);
        colorEntries.setLayoutManager(layout);

        RGB rgb;

        for (int i = 0; i < rgbs.length; i++)
        {
            // A null palette entry stays a null choice and gets the white icon with the red
            // diagonal.
            rgb = null;
            if (rgbs[i] != null)
            {
                rgb = rgbs[i];
            }
            Image colorIcon = createColorIcon(rgb);

            // kept so the icons can be disposed later
            colorIcons.add(colorIcon);

            colorEntries.addChoice(rgb, colorIcon, null);
        }
        return colorEntries;
    }

    /**
     * Calls whose argument has static type RGB resolve to this overload, which always answers
     * false; the Object overload below compares against the shown color.
     */
    protected boolean getSelected(RGB choice)
    {
        return false;
    }


    /**
     * The boolean is ignored; the command sets styleID to the given choice, which may be null.
     */
    protected Command createCommand(Object choice, boolean value)
    {
    	return getAdapter(StyleProvider.class).getSetStyleCommand(styleID, choice);
    }


    /**
     * Fills every pixel of the template's image data. A null color gives a white square with a red
     * top-left to bottom-right diagonal, and white gets a one-pixel (204,204,204) edge so that it
     * stays visible. Any other color gives a solid fill. The caller owns the returned Image and
     * must dispose it.
     */
    protected Image createColorIcon(RGB rgb)
    {
        ImageData data = getTemplateImage().getImageData();
        for (int i = 0; i < data.height; i ++)
            for (int j = 0; j < data.width; j ++)
                if (i == j && rgb == null)
                    data.setPixel(i, j, data.palette.getPixel(redLine));
                else if (rgb == null)
                    data.setPixel(i, j, data.palette.getPixel(auto));
                else if (rgb.equals(new RGB(255, 255, 255)) && ((i == 0) || (i == data.height - 1) || (j == 0) || (j == data.width - 1)))
                    data.setPixel(i, j, data.palette.getPixel(new RGB(204, 204, 204)));
                else
                    data.setPixel(i, j, data.palette.getPixel(rgb));

        return new Image(Display.getDefault(), data);
    }


    /**
     * Marks the square equal to the given choice as chosen and clears the others. If that square
     * is already the shown color, the method returns at once, before later squares are visited and
     * without notifying anyone. Otherwise every listener is told true whatever the selected
     * argument was. For example, with (42,83,136) shown, clicking that square changes nothing.
     */
    protected void handleSelectionChanged(Object choice, boolean selected)
    {
        if (colorEntries != null)
        {
            Iterator choiceIt = colorEntries.getChoices().iterator();
            while (choiceIt.hasNext())
            {
                Object choiceChosen = choiceIt.next();
                // Null entries never match, so a null choice clears every square and still
                // notifies the listeners.
                if (choiceChosen != null && choiceChosen.equals(choice))
                {
                    if (choiceChosen.equals(getSelectedChoice()))
                    {
                        return;
                    }
                    else
                    {
                        colorEntries.setChosen((RGB)choiceChosen, true);
                    }
                }
                else
                {
                    colorEntries.setChosen((RGB)choiceChosen, false);
                }
            }
        }

        for (ChoiceSelectionListener listener : listeners)
        {
            listener.selectionChanged(choice, true);
        }
    }


    public void addChoiceSelectionListener(ChoiceSelectionListener listener)
    {
        listeners.add(listener);
    }


    protected IFigure createPresentation()
    {
        setContent(createContent());
        return getContent();
    }
    
    /**
     * Requires createMultipleChoice to have run, because colorEntries is read without a null
     * check.
     */
    public void deselectAll()
    {
        Iterator iter = colorEntries.getChoices().iterator();
        while (iter.hasNext())
        {
            colorEntries.setChosen((RGB) iter.next(), false);
        }
    }

    /**
     * Always clears every square first. A null value, or one that is neither RGBColor nor Integer,
     * leaves all squares cleared and skips updatePresentation.
     */
    public void showValue(StyleValue value)
    {
        showRGB = null;
        
        deselectAll();
        
        if (value != null && value.getValue() instanceof RGBColor) {
        	final RGBColor color = (RGBColor) value.getValue();
        	showRGB = new RGB(color.red, color.green, color.blue);
        } else if (value != null && value.getValue() instanceof Integer) {
            // Integer values are laid out as 0xBBGGRR with red in the low byte: 0x88532A gives red
            // 42, green 83 and blue 136.
            int rgbInt = ((Integer)value.getValue()).intValue();        
            int red = (rgbInt & 0xff);
            int green = (rgbInt & 0xff00) >> 8;
            int blue = (rgbInt & 0xff0000) >> 16;
            
            showRGB = new RGB(red, green, blue);
        } else {
        	return;
        }
        
        // Selects the first square equal to the decoded color. When none matches, all squares stay
        // cleared and only the presentation is refreshed.
        Iterator choiceIt = colorEntries.getChoices().iterator();
        while (choiceIt.hasNext()){
        	RGB choice = (RGB)choiceIt.next();
        	if (choice == null && showRGB == null) {
        		colorEntries.selectChoice(choice);
        		updatePresentation();
        		return;
        	}
        	
        	if (choice != null && choice.equals(showRGB)){
        		colorEntries.selectChoice(choice);
        		updatePresentation();
        		return;
            }
        }
        updatePresentation();
    }

    /**
     * True only for the palette entry equal to showRGB; null is never selected.
     */
    protected boolean getSelected(Object choice)
    {
        if(choice != null && choice.equals(getSelectedChoice()))
        {
            return true;
        }
        
        return false;
    }

	/**
	 * Returns the palette's own RGB instance equal to showRGB, or null when the shown color is not
	 * in the palette or none is shown.
	 */
	protected Object getSelectedChoice() {
		Iterator choiceIt = colorEntries.getChoices().iterator();
        while (choiceIt.hasNext()){
        	RGB choice = (RGB)choiceIt.next();
        	if (choice != null && choice.equals(showRGB)){
        		return choice;
            }
        }
        
		return null;
	}
	
	public MultipleChoiceValue<RGB> getColorEntries() {
		return colorEntries;
	}
	
	/**
	 * Lets subclasses that build their own value, such as RecentColorEntry, store it for the
	 * methods above.
	 */
	public void setColorEntries(ColorSquareValue colorEntries) {
		this.colorEntries = colorEntries;
	}

	public Image getTemplateImage() {
		return TEMPLATE_IMAGE;
	}

	/**
	 * Returns the live vector itself; RecentColorEntry clears and refills it directly.
	 */
	public Vector<Image> getColorIcons() {
		return colorIcons;
	}
}
