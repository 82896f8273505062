package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.figures.PolylineConnectionEx;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of the dashed connection attaching a note to a diagram element.
 */
public class NoteAttachmentEditPart extends ConnectionNodeEditPart {

	public NoteAttachmentEditPart(View view) {
		super(view);
	}

	@Override
	protected Connection createConnectionFigure() {
		PolylineConnectionEx connection = new PolylineConnectionEx();
		// The dash is set once, when the figure is made. Nothing else in this part restyles it.
		connection.setLineStyle(Graphics.LINE_DASH);
		return connection;
	}
}
