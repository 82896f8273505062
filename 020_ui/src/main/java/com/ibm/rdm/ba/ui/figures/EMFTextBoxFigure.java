/*
 * A white, square-cornered text box that holds one EMFTextBoxFlow to show its text. A left click
 * starts in-place editing through EMFTextDirectEditManager, but only once an edit part has been
 * associated. setText stores the string and pushes it to the flow. Unless told not to, it also
 * passes the new text to each registered listener. The box's preferred size also sets the size of
 * the flow.
 */
package com.ibm.rdm.ba.ui.figures;

import com.ibm.rdm.ba.ui.diagram.figures.ITextBoxListener;
import com.ibm.rdm.ba.ui.diagram.figures.ITextFigure;
import com.ibm.rdm.ba.ui.diagram.util.EMFTextDirectEditManager;
import com.ibm.rdm.ba.ui.util.EMFTextBoxLocator;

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
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public class EMFTextBoxFigure extends RoundedRectangle implements ITextFigure {
	
	private String currentString;
	private EMFTextBoxFlow textBoxFlow;
	private GraphicalEditPart part;
	private List<ITextBoxListener> listeners = new ArrayList<ITextBoxListener>();
	private int style;

	public EMFTextBoxFigure(final int style) {
		super();
		this.style = style;
		setBackgroundColor(ColorConstants.white);
		setCornerDimensions(new Dimension(0, 0));
		setLayoutManager(new ToolbarLayout());
		textBoxFlow = new EMFTextBoxFlow(this);
		textBoxFlow.setBorder(new MarginBorder(2, 2, 2, 2));
		// Both the press and the release of button 1 are consumed so the click goes no further,
		// and the editor opens on release.
		addMouseListener(new MouseListener.Stub(){
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.button == 1){
					me.consume();
				}
			}
			@Override
			public void mouseReleased(MouseEvent me) {
				if (me.button == 1){
					me.consume();
					performDirectEdit();
				}
			}
		});
		
		// EMFTextBoxFlow reports this size as its own preferred size, so changing it resizes the
		// text area too.
		setPreferredSize(170, 15);
		add(textBoxFlow);
		
		
	}
	
	public void addTextBoxListener(ITextBoxListener listener){
		listeners.add(listener);
	}

	public void associateGraphicalEditPart(GraphicalEditPart part) {
		this.part = part;
	}

	public String getText() {
		return currentString;
	}

	public Figure getTextFlow() {
		return textBoxFlow;
	}

	public void performDirectEdit() {
		// With no associated edit part a click does nothing. Otherwise the editor starts from the
		// current text and is placed over the flow by EMFTextBoxLocator.
		if (part != null){
			EMFTextDirectEditManager.show(part, new EMFTextBoxLocator(textBoxFlow), getText(), Character.valueOf(' '), style, this);
		}
		
		
	}
	
	private void notifyListeners(){
		Iterator<ITextBoxListener> iter = listeners.iterator();
		while(iter.hasNext()){
			ITextBoxListener listener = iter.next();
			// Null entries are dropped through the iterator, which keeps the walk valid while the
			// list shrinks.
			if (listener == null){
				iter.remove();
			}else{
				listener.textBoxBroughtDown(getText());
			}
		}
	}
	
	public void setPreferredSize(Dimension size){
		super.setPreferredSize(size);
	}

	public void setText(String text) {
		setText(text, true);
	}
	
	/**
	 * Passing false updates the stored and shown text without calling textBoxBroughtDown on any
	 * listener.
	 */
	public void setText(String text, boolean notify) {
		currentString = text;
		textBoxFlow.setText(text);
		if (notify){
			notifyListeners();
		}
	}

	public void setTextColor(Color textColor) {
		textBoxFlow.setForegroundColor(textColor);
	}



}
