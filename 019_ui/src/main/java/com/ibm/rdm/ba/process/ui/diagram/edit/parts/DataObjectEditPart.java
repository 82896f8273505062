/*
 * Edit part for a data object node. Its plate is 50 by 70 device units converted to logical units,
 * and its primary shape is a DataObjectFigure. It installs policies for semantics, decoration
 * handles, connection creation, halo selection feedback, hover and selection notification.
 * getCurrentDecoration gives callers of the ImageDecoration interface the figure's default
 * decoration image.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ProcessSVGHaloEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.figures.DataObjectFigure;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ImageDecoration;
import com.ibm.rdm.ba.ui.diagram.figures.ImageElementNodeFigure;
import com.ibm.rdm.ui.gef.editpolicies.DecorationEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gmf.runtime.notation.View;

public class DataObjectEditPart extends ProcessComponentEditPart implements ImageDecoration{

	public DataObjectEditPart(View view) {
		super(view);
	}
	
	protected NodeFigure createNodePlate() {
		// DPtoLP converts device pixels into HiMetricMapMode logical units, so the plate stays 50
		// and 70 pixels on screen whatever the logical scale.
		return new ImageElementNodeFigure(HiMetricMapMode.INSTANCE.DPtoLP(50), HiMetricMapMode.INSTANCE.DPtoLP(70));
	}
	
	protected IFigure createNodeShape() {
		DataObjectFigure figure = new DataObjectFigure();
		// primaryShape is inherited state; storing the figure there is what lets
		// getCurrentDecoration reach it later.
		primaryShape = figure;
		return primaryShape;
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new BPMNElementItemSemanticEditPolicy());
		installEditPolicy("HandleDecoration", new DecorationEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy());
		// The selection feedback uses the process SVG halo, where event parts use
		// EventHaloEditPolicy.
		installEditPolicy("Selection Feedback", new ProcessSVGHaloEditPolicy());
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy());
	}

	public ScalableImageFigure getCurrentDecoration() {
		// Returns null before createNodeShape has run, or if primaryShape holds a figure of
		// another type.
		if(primaryShape instanceof DataObjectFigure) {
			return ((DataObjectFigure)primaryShape).getDefaultDataObjectDecoration();
		}
		return null;
	}
}
