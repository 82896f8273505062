/*
 * Edit part for a data association connection, drawn as a dashed polyline one pixel wide with an
 * open image decoration at its target end. The figure sets its target decoration in its
 * constructor, and refreshDecoration on the edit part rebuilds that decoration on the figure
 * already on screen.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.DataAssociationEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.figures.ImageDecoration;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.gmf.runtime.notation.View;

public class DataAssociationEditPart extends DecoratedElementConnectionEditPart {

	public DataAssociationEditPart(View view) {
		super(view);
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		// Installed after the base policies, so any base policy with the same role key is
		// replaced.
		installEditPolicy("ConnectionEditPolicy", new DataAssociationEditPolicy());
		installEditPolicy("SemanticPolicy", new BPMNElementItemSemanticEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy());
	}
	
	protected Connection createConnectionFigure() {
		return new DataAssociationFigure();
	}
	
	/**
	 * Static nested figure: fill and outline are drawn without XOR, and the decoration is created
	 * only after the line settings are in place.
	 */
	public static class DataAssociationFigure extends BAPolylineConnectionEx{
		public DataAssociationFigure() {
			setFill(true);
			setFillXOR(false);
			setOutline(true);
			setOutlineXOR(false);
			setLineWidth(1);
			setLineStyle(Graphics.LINE_DASH);
			refreshDecorations();
		}
		
		/**
		 * Each call builds a new ImageDecoration and sets it as the target decoration; the
		 * previous one is not reused.
		 */
		public void refreshDecorations(){
			setTargetDecoration(createTargetDecoration());
		}
		
		private RotatableDecoration createTargetDecoration(){
			return new ImageDecoration(ImageDecoration.IconType.OPEN,false);
		}
		
	}
	
	/**
	 * The cast holds only while createConnectionFigure returns a DataAssociationFigure; any other
	 * figure type would throw ClassCastException here.
	 */
	public void refreshDecoration(){
		((DataAssociationFigure)getFigure()).refreshDecorations();
	}
	
}
