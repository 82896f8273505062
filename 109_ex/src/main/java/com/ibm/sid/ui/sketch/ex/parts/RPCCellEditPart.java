/*
 * Cell edit part whose tooltip shows an image loaded for the cell's object URI by one reused
 * SetImageTooltipJob.
 */
package com.ibm.sid.ui.sketch.ex.parts;

import com.ibm.rdm.ui.SetImageTooltipJob;
import com.ibm.sid.ui.sketch.editparts.CellEditPart;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class RPCCellEditPart extends CellEditPart {

	private URI cachedUri;

	private SetImageTooltipJob job;

	public RPCCellEditPart(EObject model) {
		super(model);
	}
	
	protected void refreshTooltip(URI objectURI) {
		if (objectURI != null)
		{
			// Compared by reference, so only a new URI object retargets the job; a null URI
			// removes the tooltip.
			if (cachedUri != objectURI)
			{
				if (job == null)
				{
					job = new SetImageTooltipJob(getTooltipFigure(), objectURI);
				}
				job.updateURI(objectURI);
				cachedUri = objectURI;
			}
			
			getFigure().setToolTip(getTooltipFigure());
		}
		else
			getFigure().setToolTip(null);
	}
}
