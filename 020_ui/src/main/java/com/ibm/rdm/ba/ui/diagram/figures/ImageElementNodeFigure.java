package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.IPolygonAnchorableFigure;
import com.ibm.rdm.ba.infra.ui.figures.SlidableAnchor;
import com.ibm.rdm.ba.infra.ui.geometry.PointListUtilities;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Figure for an Element that has an image, an anchor point near the image, and a label
 */
public class ImageElementNodeFigure extends DefaultSizeNodeFigure implements IPolygonAnchorableFigure {
    
    public ImageElementNodeFigure(Dimension defSize) {
        super(defSize);
    }
    
    public ImageElementNodeFigure(int width, int height) {
        super(width, height);
    }

    /**
     * Returns null unless there is exactly one child and it is an IImageElementFigure. Two or more
     * children always give null.
     */
    protected IImageElementFigure getImageElementFigure() {
        // NOTE: Assume either no child set, or one child, a center 
        // aligned Image Element Figure
        if (getChildren().size() == 1) {
            IFigure fig = (IFigure)getChildren().get(0);
            if (fig instanceof IImageElementFigure) {
                return (IImageElementFigure)fig;
            }
        }
        return null;
    }
    
    public PointList getPolygonPoints() {    
        
        IImageElementFigure figure = getImageElementFigure();
        // no image figure - anchor is whole figure
        if (figure == null || figure.getImageFigure() == null) {
            // With no image, the anchor region is the figure's full bounds.
            return PointListUtilities.createPointsFromRect(getBounds());
        }
        
        IFigure imageFigure = figure.getImageFigure();
        if (imageFigure != null) {        
            // get bounds of the image figure
            Rectangle boxBounds = getImageElementFigure().getImageFigure().getBounds();
            IFigure label = figure.getNameLabel();
            
            // if part of label is below the image, extend the anchor region to include it 
            // TODO only handling case where label is below the image, 
            // doesn't take into account if it is to the side of the image
            if (label != null && label.getBounds().bottom() > boxBounds.bottom()) {
                boxBounds = boxBounds.getCopy();
                // Extends the region down to the label's bottom. For example, an image at y=10
                // with height 40 and a label bottom at 70 gives a height of 60.
                boxBounds.height = label.getBounds().bottom() - boxBounds.y;
            }
           
            return PointListUtilities.createPointsFromRect(boxBounds);
        }
        else {
            return PointListUtilities.createPointsFromRect(getBounds());
        }
    }

    protected ConnectionAnchor createDefaultAnchor() {
        return new ImageElementNodeSlidableAnchor(this);
    }

    protected ConnectionAnchor createAnchor(PrecisionPoint p) {
        return new ImageElementNodeSlidableAnchor(this, p);
    }

    // Slidable anchor that keeps the orthogonal location on the image rather than the area below it
    private static class ImageElementNodeSlidableAnchor extends SlidableAnchor {
        
        public ImageElementNodeSlidableAnchor(IFigure f) {
            super(f);
        }

        public ImageElementNodeSlidableAnchor(IFigure f, PrecisionPoint p) {
            super(f, p);
        }
        
        /**
         * Snaps reference points that lie below the image, but still inside the anchor box, up to
         * the image bottom. Connections then attach to the image and not the label area.
         */
        public Point getOrthogonalLocation(Point referencePoint) {  
            ImageElementNodeFigure owner = (ImageElementNodeFigure)getOwner();
            IImageElementFigure fig = owner.getImageElementFigure();
            IFigure imageFigure = fig != null ? fig.getImageFigure() : null;
            
            if (imageFigure != null) {                
                PrecisionRectangle boxBounds = new PrecisionRectangle(imageFigure.getBounds());
                // The image bounds are converted to absolute coordinates to match referencePoint
                // and getBox().
                imageFigure.translateToAbsolute(boxBounds);

                // move the point to the bottom of the image if it lies below the image but still within the anchor box
                Rectangle bounds = getBox();
                double referenceY = referencePoint instanceof PrecisionPoint ? ((PrecisionPoint) referencePoint).preciseY : referencePoint.y;
                if ((boxBounds.preciseY + boxBounds.preciseHeight) < referenceY && referenceY < (bounds.y + bounds.height)) {
                    // The copy keeps the caller's point from being changed.
                    referencePoint = referencePoint.getCopy();
                    
                    if (referencePoint instanceof PrecisionPoint) {
                        PrecisionPoint p = (PrecisionPoint)referencePoint;
                        p.preciseY = boxBounds.preciseBottom();
                        // Without updateInts, the integer x and y would keep the old position.
                        p.updateInts();
                    }
                    else {
                        referencePoint.y = boxBounds.bottom();
                    }
                   
                }
            }
            return super.getOrthogonalLocation(referencePoint);
        }

    };
    
}
