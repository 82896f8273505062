/*
 * Note attachment edit part whose connection figure is a BAPolylineConnectionEx drawn as a dotted
 * line.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.NoteAttachmentEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Overridden for a custom line style.
 */
public class BANoteAttachmentEditPart extends NoteAttachmentEditPart {

	public BANoteAttachmentEditPart(View view) {
		super(view);
	}
	
    protected Connection createConnectionFigure() {
    	// The dotted style is set when the figure is created, so each attachment connection starts
    	// dotted.
    	BAPolylineConnectionEx conn = new BAPolylineConnectionEx();
    	conn.setLineStyle(Graphics.LINE_DOT);
    	return conn; 
    }

}
