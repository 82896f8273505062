/*
 * A detail figure for thumbnails. Without grouping, entries go into an adaptive grid sized to the
 * default thumbnail width and tied to the selector control. With grouping, it uses the inherited
 * list with separators.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.figures.AdaptiveGridLayout;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;

public class ArtifactThumbnailsFigure extends ArtifactDetailsFigure
{

	public ArtifactThumbnailsFigure(GroupBy groupBy, Control Selectorpart, ResourceManager resourceManager) 
	{
		super(groupBy,resourceManager,Selectorpart);
	}
	
	/**
	 * The noGroup branch ignores the passed layout and builds a plain rectangle without the
	 * separator handling of the inherited contents figure.
	 */
	protected RectangleFigure doCreateSearchContentsFigure(LayoutManager layout, Control Selectorpart) {
		if (GroupBy.noGroup == groupBy) {
			contentsFigure = new RectangleFigure();
			contentsFigure.setBackgroundColor(ColorConstants.listBackground);
			contentsFigure.setFill(true);
			contentsFigure.setOpaque(true);
			contentsFigure.setOutline(false);
			contentsFigure.setLayoutManager(new AdaptiveGridLayout(contentsFigure,Selectorpart,ImageProvider.DEFAULT_THUMB_SIZE.width));
			return contentsFigure;
		}
		return super.doCreateSearchContentsFigure(layout, Selectorpart);
	}



}
