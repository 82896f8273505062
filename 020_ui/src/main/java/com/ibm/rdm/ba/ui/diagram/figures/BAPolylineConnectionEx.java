/*
 * Paints a connection as a layered wire and bends it around jump links. outlineShape derives
 * wireOuterColor, sets the dash pattern and saves the graphics state. It then reroutes the points
 * and passes them to drawRoundedPolyline under a RectilinearRouter, or to drawPolyline otherwise.
 * Both draw through drawWireLine and drawWireArc, which restore that saved state, so they only
 * work inside outlineShape's pushState/popState pair.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.PolylineConnectionEx;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.geometry.LineSeg;
import com.ibm.rdm.ba.infra.ui.geometry.PointListUtilities;
import com.ibm.rdm.ba.infra.ui.routers.RectilinearRouter;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;

import java.util.ListIterator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class BAPolylineConnectionEx extends PolylineConnectionEx {
    private static final double HIMETRIC_SCALE = HiMetricMapMode.INSTANCE
            .DPtoLP(1);
    public static final Color WIRE_PADDING_COLOR = ColorConstants.white;
	/**
	 * Upper bound on the corner radius that drawRoundedPolyline uses at each bend.
	 */
	public static final int MAX_ROUNDED_CORNER_RADIUS = 100;

    /**
     * Lighter shade of the foreground colour, recomputed on every outlineShape call and used for
     * the middle stroke of each segment and arc.
     */
    private Color wireOuterColor;    
    
    protected void drawPolyline(Graphics g, PointList displayPoints){
        for (int i = 0; i < displayPoints.size() - 1; i++) {
        	Point start = displayPoints.getPoint(i);
        	Point end = displayPoints.getPoint(i + 1);    		
            drawWireLine(g, start, end);      
        }
    }
    
    /**
     * Replaces each interior bend with a quarter-circle arc. With two or fewer points there is no
     * bend, so a single straight wire is drawn.
     */
    protected void drawRoundedPolyline(Graphics g, PointList displayPoints){
    	if (displayPoints.size() <= 2) {
            drawWireLine( g, displayPoints.getFirstPoint(), displayPoints.getLastPoint() );
    		return;
    	}
    	    	   
    	Point ptStart = null;
    	Point ptArcTopLeftCorner = new Point();
    	int nStartAngle = 0;
    	int nEndAngle = 90;
    	int nRadius = 0;
    	Point ptArcBottomLeftCorner = new Point();
    	Point ptArcTopRightCorner = null;
    	Point ptEnd = null;
    	
    	// Each pass handles the bend at point i. After the first pass, ptStart is the end of the
    	// previous arc, so each straight part begins where the last arc finished.
    	for (int i = 1; i < displayPoints.size() - 1; i++) {
    		// Work out the needed radius
        	nRadius = MAX_ROUNDED_CORNER_RADIUS;

    		ptEnd = new Point();
        	Point ptCur = displayPoints.getPoint(i);
        	if (ptStart == null)
        		ptStart = displayPoints.getPoint(i - 1);
        	ptArcTopRightCorner = displayPoints.getPoint(i + 1);
        	
        	// The radius is limited by the segments before and after the bend point
   			if (i + 2 < displayPoints.size() ) {
		    	// Use half the shorter neighbouring segment, if that is less
	    		int nPointDistance = new Double( Math.sqrt( ptCur.getDistance2(ptArcTopRightCorner) ) ).intValue();
	    		
	    		// Away from the final segment, the radius is half the shorter of the two segments
	    		// meeting here, capped at the maximum. For example, lengths 150 and 80 give 80,
	    		// which is under 200, so the radius is 40. This leaves room for the next arc on
	    		// the shared segment.
	    		nPointDistance = Math.min( nPointDistance, new Double(Math.sqrt( (double)ptStart.getDistance2(ptCur) )).intValue() );
	    		if ( nPointDistance < 2 * nRadius ) {
	    			nRadius = nPointDistance / 2;
	    		}
    		} else {
    	    	// Second last point: use the whole shorter neighbouring segment, if that is less
    			int nHalf = ptStart.getDistance2(ptCur);
    			
    			// At the bend before the last point, squared distances are compared and the whole
    			// shorter segment may be used. For example, lengths 60 and 300 give 3600 against
    			// 10000, so the radius becomes 60.
    			nHalf = Math.min( nHalf, ptCur.getDistance2(ptArcTopRightCorner) );
    			if ( nHalf < ( nRadius * nRadius ) )
    				nRadius = new Double(Math.sqrt((double)nHalf)).intValue();
    		}
    		
    	   // An incoming segment with equal x values is treated as vertical, any other as
    	   // horizontal. The straight part stops nRadius short of ptCur, and ptEnd lies nRadius
    	   // past it toward the next point. ptArcBottomLeftCorner is the top-left of the 2r square
    	   // that holds the arc, placed so that ptCur is one of its corners.
    	   if (ptStart.x == ptCur.x) {
    			// For a vertical bend, we just keep our start x on ptCur
    			ptArcTopLeftCorner.x = ptCur.x;
    			ptArcTopLeftCorner.y = ptCur.y + ( ptCur.y > ptStart.y ? -nRadius : nRadius );

    			ptEnd.x = ptCur.x + ( ptArcTopRightCorner.x > ptCur.x ? nRadius : -nRadius );
    			ptEnd.y = ptCur.y;
    	   
    			ptArcBottomLeftCorner.x = ptCur.x + ( ptCur.x > ptArcTopRightCorner.x ? -2 * nRadius : 0 );
    			ptArcBottomLeftCorner.y = ptCur.y + ( ptStart.y > ptCur.y ? 0 : -2 * nRadius );
    		} else {
    			// For a horizontal bend, we just keep our start y on ptCur.
    			ptArcTopLeftCorner.x = ptCur.x + ( ptCur.x > ptStart.x ? -nRadius : nRadius );
    			ptArcTopLeftCorner.y = ptCur.y;

    			ptEnd.x = ptCur.x;
    			ptEnd.y = ptCur.y + ( ptArcTopRightCorner.y > ptCur.y ? nRadius : -nRadius );
    			
    			ptArcBottomLeftCorner.x = ptCur.x + ( ptCur.x > ptStart.x ? -2 * nRadius : 0 );
    			ptArcBottomLeftCorner.y = ptCur.y + ( ptArcTopRightCorner.y > ptCur.y ? 0 : -2 * nRadius );
    		}	
    	   
    		// The start angle picks the quarter of the circle next to ptCur's corner, measured
    		// counter-clockwise from three o'clock: top-left gives 90, bottom-left 180, top-right
    		// 0 and bottom-right 270, each sweeping 90 degrees.
    		if (ptArcBottomLeftCorner.x == ptCur.x) {
    			if (ptArcBottomLeftCorner.y == ptCur.y) {
        			nEndAngle = 90;
        			nStartAngle = 90;
    			} else {
        			nEndAngle = 90;
        			nStartAngle = 180;
    			}
    		} else {
    			if (ptArcBottomLeftCorner.y == ptCur.y) {
        			nEndAngle = 90;
        			nStartAngle = 0;
    			} else {
        			nEndAngle = 90;
        			nStartAngle = 270;
    			}
    		}

    		drawWireLine( g, ptStart, ptArcTopLeftCorner );
    		drawWireArc( g, ptArcBottomLeftCorner.x, ptArcBottomLeftCorner.y, 2 * nRadius, 2 * nRadius, nStartAngle, nEndAngle );    	   
    		ptStart = ptEnd;
    	}
    	drawWireLine( g, ptEnd, ptArcTopRightCorner );
    }
    
    protected void outlineShape(Graphics g) {
    	wireOuterColor = BAColorUtil.lighter(getForegroundColor());
    	
		if (getLineStyle()==SWT.LINE_DASH){
			// Dashes of 5 on and 3 off, or dots of 3 and 3, are scaled and clamped to at least 1,
			// so a small scale never gives a zero-length dash.
			int dash1 = Math.max(1, (int)(5 * g.getAbsoluteScale() * HIMETRIC_SCALE));
			int dash2 = Math.max(1, (int)(3 * g.getAbsoluteScale() * HIMETRIC_SCALE));
			g.setLineDash(new int[]{dash1, dash2});
    	} else if (getLineStyle() == SWT.LINE_DOT){
    		int dash = Math.max(1, (int)(3 * g.getAbsoluteScale() * HIMETRIC_SCALE));
    		g.setLineDash(new int[]{dash, dash});  		
        }
    		
		        g.pushState();
        PointList displayPoints = getSmoothPoints();
    	int incline = calculateJumpLinkIncline(isFeedbackLayer());    	
        if (shouldJumpLinks()){
        	regenerateJumpLinks();
            PolylineConnectionEx.JumpLinkSet pJumpLinkSet = getJumpLinkSet();
            if (pJumpLinkSet != null && pJumpLinkSet.m_pJumpLinks != null) {
            	int nSmoothNess = 0;
            	if (isJumpLinksSmooth()) {
            		nSmoothNess = 30;
            	}
            	
            	boolean bOnBottom = isJumpLinksOnBottom();
            	ListIterator<?> linkIter = pJumpLinkSet.m_pJumpLinks.listIterator();
            	// Each jump link reroutes the current point list, so the detours accumulate link
            	// by link. A null result leaves the list unchanged.
            	while (linkIter.hasNext()) {
            		PolylineConnectionEx.JumpLink pJumpLink = (PolylineConnectionEx.JumpLink) linkIter.next();
            		PointList jumpLinkPoints =
            			PointListUtilities.routeAroundPoint(displayPoints,
            					pJumpLink.m_ptIntersect,
            					pJumpLink.m_nHeight,
            					pJumpLink.m_nWidth,
            					nSmoothNess,
            					incline,
            					!bOnBottom);
            		if (jumpLinkPoints != null){
            			displayPoints = jumpLinkPoints;
            		}
            	}
            }
        }
	              
        if (getConnectionRouter() instanceof RectilinearRouter) {
            drawRoundedPolyline(g, displayPoints);
        } else {
            drawPolyline(g, displayPoints);
        }
        g.popState();
    }
    
    /**
     * Draws three strokes over the same segment: 5 wide in the padding colour, then 3 wide in
     * wireOuterColor, then one in the state saved by the caller's pushState. drawWireArc does the
     * same for arcs.
     */
    protected void drawWireLine(Graphics g, Point start, Point end){
        g.setForegroundColor(WIRE_PADDING_COLOR);
        g.setLineStyle(SWT.LINE_SOLID);
        g.setLineWidth(5);
        g.drawLine( start, end );
        g.restoreState();
        g.setForegroundColor( wireOuterColor );
        g.setLineWidth(3);
        g.drawLine( start, end );
        g.restoreState();
        g.drawLine(start, end);        
    }
    
    protected void drawWireArc(Graphics g, int x, int y, int w, int h, int startingAngle, int angle){
        g.setForegroundColor(WIRE_PADDING_COLOR);
        g.setLineStyle(SWT.LINE_SOLID);
        g.setLineWidth(5);
    	g.drawArc(x, y, w, h, startingAngle, angle);
        g.restoreState();
        g.setForegroundColor( wireOuterColor );
        g.setLineWidth(3);
    	g.drawArc(x, y, w, h, startingAngle, angle);
        g.restoreState();
    	g.drawArc(x, y, w, h, startingAngle, angle);    	
    }    
    /**
     * When a hidden child contains the point, the answer is this connection if the point lies
     * within lpTolerance of a segment, and null otherwise. Only the first such child is checked.
     */
    public IFigure findFigureAt(int x, int y, TreeSearch search) {
		for (Object childFigure : getChildren()) {
			if (childFigure instanceof IFigure) {
				IFigure label = (IFigure) childFigure;
				if (!label.isVisible() && label.containsPoint(x, y)) {
					for (LineSeg seg : PointListUtilities.getLineSegments(getPoints())) {						
						if (seg.distanceToPoint(x, y) < lpTolerance) {
							return this;
						}
					}
					return null;
				}
			}
		}
    	return super.findFigureAt( x, y, search );
    }
}
