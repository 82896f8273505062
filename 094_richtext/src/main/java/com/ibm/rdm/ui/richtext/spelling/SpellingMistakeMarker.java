/*
 * Draws a red squiggle under one spelling mistake in a graphical text viewer. On construction it
 * resolves the mistake's range in the viewer and, if found, attaches a paint listener to the
 * figure of the block that contains the range's start. That listener draws after the block paints,
 * converting the caret positions at both ends of the range into the block's coordinates. dispose
 * detaches the listener; a marker whose range never resolved has nothing to detach.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.draw2d.text.FlowFigure;
import com.ibm.rdm.draw2d.text.PaintListener;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.jface.SquigglesStrategy;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;

public class SpellingMistakeMarker {

    private SpellingMistake sp;

    /**
     * Null when the mistake was not found in the viewer or after dispose; block and listener are
     * set only together with it.
     */
    private SelectionRange range;

    private FlowFigure block;

    private PaintListener listener;

    private GraphicalTextViewer textViewer;

    public SpellingMistakeMarker(SpellingMistake mistake, GraphicalTextViewer textViewer) {
        this.sp = mistake;
        this.textViewer = textViewer;
        init();
    }

    protected PaintListener createPaintListener() {
        return new PaintListener.Stub() {
            public void post(FlowFigure figure, Graphics g) {
                try {
                    if (range.isValid()) { // only draw squiggles if start and end are flowing on the same line
                        CaretInfo startInfo = range.begin.part.getCaretPlacement(range.begin.offset, false);
                        CaretInfo endInfo = range.end.part.getCaretPlacement(range.end.offset, true);
                        // Both carets must share a baseline, so a word wrapped across two lines
                        // gets no squiggle.
                        if (startInfo.getBaseline() == endInfo.getBaseline()) {
                            Point start = new Point(startInfo.getX(), startInfo.getBaseline());
                            Point end = new Point(endInfo.getX(), endInfo.getBaseline());
                            // translateToRelative converts both points into the block's coordinate
                            // space before the polyline is computed and drawn.
                            block.translateToRelative(start);
                            block.translateToRelative(end);
                            g.setForegroundColor(ColorConstants.red);
                            g.drawPolyline(SquigglesStrategy.computePolyline(start, end));
                        }
                    }
                } catch (RuntimeException e) { // just eat any runtime exceptions
                }
            }
        };
    }

    public void dispose() {
        // The null check makes repeated dispose calls, and disposing a marker that never found its
        // range, do nothing.
        if (range != null) {
            block.removePaintListener(listener);
            range = null;
            block = null;
            listener = null;
        }
    }

    public SelectionRange getSelectionRange() {
        return range;
    }
    
    public SpellingMistake getSpellingMistake() {
        return sp;
    }
    
    public GraphicalTextViewer getViewer() {
        return textViewer;
    }

    protected void init() {
        // The range is resolved once here; the manager builds new markers when the service reports
        // mistakes again.
        range = sp.determineRange(textViewer);
        if (range != null) {
            listener = createPaintListener();
            block = (FlowFigure)range.begin.part.getContainingBlock().getFigure();
            block.addPaintListener(listener);
        }
    }

}
