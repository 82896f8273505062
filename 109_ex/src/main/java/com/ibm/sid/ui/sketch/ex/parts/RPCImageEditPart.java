/*
 * Image edit part whose tooltip shows an image loaded for its object URI by one lazily created,
 * reused SetImageTooltipJob.
 */
package com.ibm.sid.ui.sketch.ex.parts;

import com.ibm.rdm.ui.SetImageTooltipJob;
import com.ibm.sid.ui.sketch.editparts.ImageEditPart;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class RPCImageEditPart extends ImageEditPart {

	private URI cachedUri;

	private SetImageTooltipJob job;

	public RPCImageEditPart(EObject control) {
		super(control);
	}
	@Override
	protected void refreshTooltip(URI objectURI){
		if (objectURI != null)
		{
			// Reference comparison: only a different URI object calls updateURI; a null URI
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
