/*
 * Edit part for an association connection: it keeps the policies the base class installs, adds a
 * semantic policy and a connection-creation policy, and draws the line as a dashed polyline.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.ConnectionNodeEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseSemanticEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.ConnectionCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.gmf.runtime.notation.View;

public class AssociationEditPart extends ConnectionNodeEditPart {

	public AssociationEditPart(View view) {
		super(view);
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();

		// These policies are installed after the base call, so they replace any policy the base
		// class put under the same role key.
		installEditPolicy("SemanticPolicy", new BaseSemanticEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectionCreationGraphicalNodeEditPolicy());
	}
	
	protected Connection createConnectionFigure() {
		// The figure is built fresh on each call; only its line style is changed from the
		// polyline's defaults.
		BAPolylineConnectionEx conn = new BAPolylineConnectionEx();
		conn.setLineStyle(Graphics.LINE_DASH);
		
		return conn;
	}
}
