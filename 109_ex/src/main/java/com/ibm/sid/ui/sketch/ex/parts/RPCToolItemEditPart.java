package com.ibm.sid.ui.sketch.ex.parts;

import com.ibm.rdm.ui.SetImageTooltipJob;
import com.ibm.sid.ui.sketch.editparts.ToolItemEditPart;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * EditPart for the toolItem instance of the given widget tool
 */
public class RPCToolItemEditPart extends ToolItemEditPart {
	/**
	 * Last URI handed to the job; compared by reference, so an equal but distinct URI object still
	 * triggers updateURI.
	 */
	private URI cachedUri;

	private SetImageTooltipJob job;

	public RPCToolItemEditPart(EObject widget) {
		super (widget);
	}
	@Override
	protected void refreshTooltip(URI objectURI){
		if (objectURI != null)
		{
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
