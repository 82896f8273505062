/*
 * Edit part for bold, italic and span inline nodes that derives its figure's font from the parent
 * figure's font and, for spans, sets background and foreground colours. activate and
 * refreshVisuals both recompute the font, and refreshVisuals then applies colours through the
 * static overload, which works on any figure and model. In debug mode the figure gets a border
 * labelled with the node's tag.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.ui.richtext.figures.DebugTagBorder;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * The part associated with a FontStyle node.
 *
 */
public class FontStyleEditPart extends InlineContainerPart {
	
	/**
	 * Creates a new part from the model
	 * @param model - the model instance
	 */
	public FontStyleEditPart(EObject model) {
		super(model);
	}
	
	@Override
	public void activate() {
		// refreshFont reads the parent figure's font, so the figure must already have a parent
		// with a font when this runs.
		refreshFont();
		super.activate();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDebugText() {
		if(getModel() instanceof Bold) {
			return "b"; //$NON-NLS-1$
		} else if (getModel() instanceof Italics) {
			return "i"; //$NON-NLS-1$
		} else if (getModel() instanceof Span) {
			return "span"; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void refreshBorder() {
		boolean debug = inDebugMode();
		// The border changes only when debug mode flips, so an existing border is kept while debug
		// stays on; turning debug off removes whatever border is set.
		if(debug && getFigure().getBorder() == null) {
			getFigure().setBorder(new DebugTagBorder(getDebugText()));
		} else if(!debug && getFigure().getBorder() != null) {
			getFigure().setBorder(null);
		}
	}

	/**
	 * Apply the font style to the font of the parent figure.
	 */
	protected void refreshFont()  {
		// Only the first FontData entry is used.
		FontData data = getFigure().getParent().getFont().getFontData()[0]; // default to parent font
		
		int style = data.getStyle();		
		int height = data.getHeight();
		String name = data.getName();
		
		// Styles are OR-ed onto the parent's, so a Bold inside an italic parent gives BOLD|ITALIC;
		// a Span keeps the parent style and overrides height only when the feature is explicitly
		// set, and name only when non-null.
		if (getModel() instanceof Bold) {
			style |= SWT.BOLD;
			
		} else if (getModel() instanceof Italics) {
			style |= SWT.ITALIC;
			
		} else if (getModel() instanceof Span) {
			// apply any Span features set
			Span span = (Span) getModel();
			if (span.eIsSet(RichtextPackage.Literals.SPAN__FONT_HEIGHT)) {
				height = span.getFontHeight();
			}
			if (span.getFontName() != null) {
				name = span.getFontName();
			}
		}
		
		FontData newData = new FontData(name, height, style);
		applyFontData(newData);
	}
	
	public static void refreshVisuals(IFigure fig, Object model) {
		
		// Non-span models leave the colours untouched; a null background clears the colour and
		// makes the figure transparent, and a null foreground lets draw2d fall back to the
		// parent's colour.
		if (model instanceof Span) {
			RGBColor background = ((Span)model).getBackgroundColor();
			if(background == null) {
				fig.setBackgroundColor(null);
				fig.setOpaque(false);
			} else {
				ResourceManager mgr = JFaceResources.getResources();	
				fig.setBackgroundColor(
					mgr.createColor(new RGB(background.red, background.green, background.blue)));		
				fig.setOpaque(true);
			}
		
	
			RGBColor foreground = ((Span)model).getFontColor();
			if(foreground == null) {
				fig.setForegroundColor(null);
			} else {
				ResourceManager mgr = JFaceResources.getResources();	
				fig.setForegroundColor(mgr.createColor(new RGB(foreground.red, foreground.green, foreground.blue)));		
			}
		}
	}
	
	@Override
	protected void refreshVisuals() {		
		super.refreshVisuals();
		// The font is recomputed after the superclass refresh, and colours are applied last.
		refreshFont();		//Update the font based on the changed attributes 
		refreshVisuals(getFigure(), getModel());
	}	
}
