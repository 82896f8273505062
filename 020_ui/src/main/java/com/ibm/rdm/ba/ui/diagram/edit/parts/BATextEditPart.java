/*
 * Text edit part that takes its starting background color from the view's fill style. It builds a
 * BATextFigure whose default size of 100 by 13 device pixels is converted to logical units. It
 * shares the note part's connection creation, attachment reorient and drag policies. Direct-edit
 * and open requests go to the primary child first, then to the inherited handler.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.TextEditPart;
import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BANoteAttachmentReorientEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BAResizableShapeEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.ConnectionCreationGraphicalNodeEditPolicy;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.Style;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

/**
 * Overridden for a custom drag edit policy, fill color and figure.
 */
public class BATextEditPart extends TextEditPart {

	private static final int TEXT_DEFAULT_WIDTH_DP = 100;
	private static final int TEXT_DEFAULT_HEIGHT_DP = 13;

	public BATextEditPart(View part) {
		super(part);
		// Without a fill style on the view, the figure keeps its default background.
		Style style = part.getStyle(NotationPackage.Literals.FILL_STYLE);
		if(style instanceof FillStyle){
			FillStyle fillStyle = (FillStyle) style;
			// The overridden setBackgroundColor calls getFigure(), which in GEF creates the figure
			// on first use, so the figure is built here during construction.
			setBackgroundColor(FigureUtilities.integerToColor(fillStyle.getFillColor()));
		}
	}

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();

		installEditPolicy("GraphicalNodeEditPolicy",
				new ConnectionCreationGraphicalNodeEditPolicy());
		installEditPolicy("NoteAttachmentReorient", 
				new BANoteAttachmentReorientEditPolicy());
	}
	
    public EditPolicy getPrimaryDragEditPolicy()
    {
        return new BAResizableShapeEditPolicy();
    }

    protected void setBackgroundColor(Color color) {
        getFigure().setBackgroundColor(color);
    } 
    
	protected NodeFigure createNodeFigure() {
		// Both device-pixel constants are converted to logical units through the HiMetric map
		// mode.
		Dimension defaultSize = new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(TEXT_DEFAULT_WIDTH_DP),
				HiMetricMapMode.INSTANCE.DPtoLP(TEXT_DEFAULT_HEIGHT_DP));
			
		return new BATextFigure(defaultSize);
	}
	
	public void performRequest(Request request) {
		// A matching request reaches the primary child when one exists, and always the inherited
		// handler as well.
		if (RequestConstants.REQ_DIRECT_EDIT == request.getType()
				|| RequestConstants.REQ_OPEN == request.getType()) {
			EditPart editPart = this.getPrimaryChildEditPart();
			if (editPart != null) {
				editPart.performRequest(request);
			}
		}
		super.performRequest(request);

	}
}
