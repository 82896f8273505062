/*
 * Presents a fixed palette of colours as a row of 14x14 swatches that the user picks from.
 * createMultipleChoice builds one icon and one choice per entry of rgbs, and requires the
 * three-argument constructor to have set that array. showValue turns an incoming StyleValue into
 * showRGB and selects the matching swatch. handleSelectionChanged keeps the chosen flags in step
 * with a pick and notifies the registered listeners. createCommand turns a pick into a style
 * command for styleID, and dispose frees the generated icons.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.forms.MultipleChoiceEntry;
import com.ibm.rdm.ui.forms.figures.ChoiceSelectionListener;
import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;

import java.util.ArrayList;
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

public class EnumColorEntry extends MultipleChoiceEntry {

	private  final static Rectangle BOUNDS = new Rectangle(0, 0, 14, 14);
	/**
	 * Shared by every instance and only read: createColorIcon paints into the ImageData taken from
	 * it, so the template itself is never drawn on.
	 */
	private  final static Image TEMPLATE_IMAGE = new Image(Display.getDefault(), BOUNDS);

	
	private String styleID;
	private List<ChoiceSelectionListener> listeners;
	private ColorSquareValue colorEntries;
	private Vector<Image> colorIcons;
		/**
		 * auto fills the swatch of a null choice, and redLine draws the diagonal across it.
		 */
		private RGB auto = new RGB(255,255,255);
		private RGB redLine = new RGB(255,0,0);
		/**
		 * Colour from the last showValue call, or null after a call whose value was neither an
		 * RGBColor nor an Integer.
		 */
		private RGB showRGB;
		private RGB [] rgbs;
	
		
	public EnumColorEntry(String styleID, String name) {
		super(name);
		this.styleID = styleID;
		this.listeners = new ArrayList();
		this.colorIcons = new Vector<Image>();
	}
	
	
	public EnumColorEntry(String styleID, String name, RGB [] rgbs) {
		this(styleID, name);
		this.rgbs = rgbs;
	}

	public void dispose() {
		if (getColorIcons() != null) {
			for (Image img : getColorIcons()) {
				img.dispose();
			}
			getColorIcons().clear();
		}
	}

	@SuppressWarnings("unchecked")
	protected MultipleChoiceValue<RGB> createMultipleChoice() {
		colorEntries = new ColorSquareValue(false, isReadOnly());
		FlowLayout l = new FlowLayout();
		l.setMinorSpacing(3);
		l.setMajorSpacing(0);
		colorEntries.setLayoutManager(l);
		// A null entry stays a null choice key and gets the white swatch with the red diagonal.
		for (int i = 0; i< rgbs.length;i++){
			RGB rgb = null;
			if (rgbs[i] != null){
				rgb = rgbs[i];
			}
			Image colorIcon = createColorIcon(rgb);
			this.colorIcons.add(colorIcon);
			colorEntries.addChoice(rgb, colorIcon, null);
		}
		return this.colorEntries;	
	}



	/**
	 * This RGB overload always answers false; the Object overload further down compares against
	 * getSelectedChoice.
	 */
	protected boolean getSelected(RGB choice) {
		return false;
	}

	/**
	 * Requires a StyleProvider adapter; the chosen key, possibly null, is passed on unchanged as
	 * the style value.
	 */
	protected Command createCommand(Object choice, boolean value) {
		StyleProvider styleProvider = (StyleProvider) getAdapter(StyleProvider.class);
		return styleProvider.getSetStyleCommand(styleID, choice);
	}

	protected Image createColorIcon(RGB rgb) {
		ImageData imageData = getTemplateImage().getImageData();
		for (int i = 0; i < imageData.height; i++) {
			for(int j = 0; j < imageData.width; j++)
			{
				// setPixel takes i as x and j as y, which swaps the loop roles; this only works
				// because the template is square.
				if (i == j && rgb == null){
					//draw the red line on the auto
					imageData.setPixel(i, j, imageData.palette.getPixel(this.redLine));
				}else {
					if(rgb == null){
						imageData.setPixel(i, j, imageData.palette.getPixel(this.auto));
					}else{
						//draw the highlighter grey color around the icons
						if (rgb.equals(new RGB(255,255,255)) && (i == 0 || i == imageData.height -1 || j == 0 || j == imageData.width -1 )){
							imageData.setPixel(i, j, imageData.palette.getPixel(new RGB(204,204,204)));
						}else {
							imageData.setPixel(i, j, imageData.palette.getPixel(rgb));
						}
					}
				}
			}
		}
		return new Image(Display.getDefault(), imageData);
	}

	@SuppressWarnings("unchecked")	
	protected void handleSelectionChanged(Object key, boolean value) {
		if (this.colorEntries!= null){
			Vector <RGB> rgbs = this.colorEntries.getChoices();
			for (Object object:rgbs){
				RGB rgb = (RGB) object;
				// Every choice other than key is unchosen, including the null one; picking the
				// colour already shown returns early, without notifying listeners.
				if (rgb == null || (!rgb.equals(key)) ){
					this.colorEntries.setChosen((RGB) rgb, false);
				}else {
					if (rgb.equals(getSelectedChoice())){
						return;
					}
					this.colorEntries.setChosen((RGB)rgb, true);
				}
			}
		}
		// Listeners are always passed true, whatever value arrived.
		for (ChoiceSelectionListener listener : listeners) {
			listener.selectionChanged(key, true);
		}
	}

	public void addChoiceSelectionListener(ChoiceSelectionListener listener) {
		this.listeners.add(listener);
		
	}


	protected IFigure createPresentation() {
		setContent( (IFigure) createContent());
		return getContent();
	}
	
	protected boolean getSelected(Object choice) {
		if (choice != null && choice.equals(getSelectedChoice())){
			return true;
		}
		return false;
	}


	/**
	 * Matches against showRGB rather than the chosen flags, and skips null choices.
	 */
	protected Object getSelectedChoice() {
		Vector <RGB> rgbs = this.colorEntries.getChoices();
		for (RGB rgb:rgbs){
			if (rgb == null){
				continue;
			}
			if (rgb.equals(showRGB)){
				return rgb;
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public void deselectAll(){
		Vector <RGB> rgbs = this.colorEntries.getChoices();
		for (RGB rgb:rgbs){
			this.colorEntries.setChosen((RGB) rgb, false);
		}
	}

	public void showValue(StyleValue value){
		this.showRGB = null;
		this.deselectAll();
		if ( value != null && value.getValue() instanceof RGBColor){
			RGBColor rGBColor = ((RGBColor) value.getValue());
			this.showRGB = new RGB( rGBColor.red, rGBColor.green, rGBColor.blue);
		}else if ( value != null && value.getValue() instanceof Integer){
			int val = ((Integer) value.getValue()).intValue();
			// The int is packed as 0xBBGGRR, so 0x0000FF gives red 255 and 0x00FF00 gives green
			// 255.
			this.showRGB = new RGB(val&0xFF, (val&0xFF00)>>8, (val&0xFF0000)>>16);
		}else {
			return;
		}
		@SuppressWarnings("unchecked")
		Vector <RGB> rgbs = this.colorEntries.getChoices();
		for (RGB rgb:rgbs){
			if(rgb == null){
				continue;
			}
			if (rgb.equals(this.showRGB)){
				this.colorEntries.selectChoice(rgb);
				this.updatePresentation();
				return;
			}
		}		
		for (RGB rgb:rgbs){
			if(rgb == null && this.showRGB == null){
				this.colorEntries.selectChoice(rgb);
				this.updatePresentation();
				return;
			}
		}		
		// No swatch matched, so all stay deselected and only the presentation is refreshed.
		this.updatePresentation();
	}


	public MultipleChoiceValue<RGB> getColorEntries() {
		return colorEntries;
	}


	public void setColorEntries(ColorSquareValue colorEntries) {
		this.colorEntries = colorEntries;
	}


	public Image getTemplateImage() {
		return TEMPLATE_IMAGE;
	}


	public Vector<Image> getColorIcons() {
		return colorIcons;
	}



}
