/*
 * The detail list figure built without a selector control, with an accessor for a header figure
 * that subclasses may set.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ResourceManager;

public class ArtifactListFigure extends ArtifactDetailsFigure 
{
	protected IFigure headerFigure;
	public ArtifactListFigure(GroupBy groupBy, ResourceManager rManager) 
	{
		super(groupBy,rManager);
	}
	public IFigure getHeaderFigure() {
		return headerFigure;
	}
	

}
