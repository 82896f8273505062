/*
 * Shows a string in a white, square-cornered box and lets the user edit it in place. The text
 * lives in an EMFTextFlow child stacked by a ToolbarLayout. Releasing the left button opens a
 * direct-edit cell editor placed by EMFTextBoxLocator, but only after associateGraphicalEditPart
 * has supplied a part. setText stores the string, shows it, and by default hands it to every
 * registered listener.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.ui.diagram.figures.ITextBoxListener;
import com.ibm.rdm.ba.ui.diagram.figures.ITextFigure;
import com.ibm.rdm.ba.ui.diagram.util.EMFTextDirectEditManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

/**
 * A figure that is editable.
 */
public class EMFTextBoxFigure extends RoundedRectangle implements ITextFigure {

    /**
     * Null entries are dropped the next time listeners are notified.
     */
    private List<ITextBoxListener> listeners= new ArrayList<ITextBoxListener>();
	private GraphicalEditPart part;
	private EMFTextFlow textBoxFlow;
	/**
	 * Null until setText is first called; getText returns this rather than the flow's text.
	 */
	private String currentString;
	private int style;

    /**
     * A Locator for the in-place editor. 
     */
    public class EMFTextBoxLocator implements CellEditorLocator {

        /**
         * @see CellEditorLocator#relocate(org.eclipse.jface.viewers.CellEditor)
         */
        public void relocate(CellEditor celleditor) {
            // Copies the bounds so translating to absolute coordinates doesn't move the figure
            // itself. For example, bounds of 100x10 cropped by the flow's 2-pixel margin give
            // 96x6, and the height is then raised to the text's line height if that is larger.
            Rectangle rect = getBounds().getCopy();
            translateToAbsolute(rect);
            Text text= (Text) celleditor.getControl();
            // shrink to the area inside the text flow's border
            rect.crop(textBoxFlow.getInsets());
            text.setBounds(rect.x,rect.y,rect.width,Math.max(rect.height, text.getLineHeight()));           
        }

    }

	/**
	 * The Constructor
	 * @param style 
	 */
    public EMFTextBoxFigure(int style) {
    	this.style = style;
        setBackgroundColor(ColorConstants.white);
        setCornerDimensions(new Dimension(0, 0));
        
        ToolbarLayout layout= new ToolbarLayout();
        // Stretches the text flow across the box's full width.
        layout.setStretchMinorAxis(true); 
        setLayoutManager(layout);
        
        textBoxFlow= new EMFTextFlow();
        textBoxFlow.setBorder(new MarginBorder(2, 2, 2, 2));
        addMouseListener(new MouseListener.Stub() {
        	/* (non-Javadoc)
        	 * @see org.eclipse.draw2d.MouseListener.Stub#mousePressed(org.eclipse.draw2d.MouseEvent)
        	 */
        	public void mousePressed(MouseEvent me) {
        		// Only the left button is consumed here; the edit itself starts on release below.
        		if (me.button == 1)
        			me.consume();
        	}
        	/* (non-Javadoc)
        	 * @see org.eclipse.draw2d.MouseListener.Stub#mouseReleased(org.eclipse.draw2d.MouseEvent)
        	 */
        	public void mouseReleased(MouseEvent me) {
        		if (me.button == 1) {
        			me.consume();
        		    performDirectEdit();
        		}
        	}
        }); 
       
        add(textBoxFlow);
    }

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.IFigure#getPreferredSize(int, int)
	 */
	public Dimension getPreferredSize(int width, int h) {
		Dimension d = super.getPreferredSize(width, h);
		// Rewrapping at a 600-pixel hint keeps long text from widening the box past that;
		// multi-line styles then get a minimum height of 71.
		if (d.width > 600)
			d = super.getPreferredSize(600, h);
		
		if (d.height < 71 && (style & SWT.MULTI) != 0)
			d.height = 71;
		return d;
	}
	
    public void addTextBoxListener(ITextBoxListener listener) {
        listeners.add(listener);
    }

    /**
     * Called when the figure has been added to a editable edit part
     */
    public void associateGraphicalEditPart(GraphicalEditPart part) {
    	this.part = part;
    	
    }

	public String getText() {
        return currentString;
    }
 
    public Figure getTextFlow() {
        return textBoxFlow;
    }

    /**
     * Enable user to change the text in figure dynamically. 
     */ 
    public void performDirectEdit() { 
    	// Does nothing until an edit part is associated.
    	if (part != null) 
			EMFTextDirectEditManager.show(part, new EMFTextBoxLocator(),
					getText(), ' ', style, this);
    }

    /**
     * Push the changed value to the model
     */
    private void notifyListeners() {
        for (Iterator<ITextBoxListener> it = listeners.iterator(); it.hasNext();) {
            ITextBoxListener listener = it.next();
            // Removing through the iterator avoids a ConcurrentModificationException.
            if (listener == null) {
                it.remove();
                continue;
            }
            // Each listener receives the stored string, which may be null.
            listener.textBoxBroughtDown(getText());            
        }
    }

	public void setPreferredSize(Dimension size) {
		super.setPreferredSize(size);
	}

	/**
	 * Update the text 
	 */
    public void setText(String text) {
        setText(text, true);
    }

    /**
     * Update the text content in the figure. The model will be updated if value is true
     */
    public void setText(String text, boolean value) {
        // Passing false updates the stored and shown text without notifying listeners.
        this.currentString = text;
        textBoxFlow.setText(text);
		if (value)
			notifyListeners();
    }

	public void setTextColor(Color textColor) {
		textBoxFlow.setForegroundColor(textColor);
	}
}
