package com.ibm.rdm.ui.versioning.figures;

import com.ibm.rdm.ui.versioning.OverlayScrollPaneLayout;
import org.eclipse.gef.internal.ui.palette.editparts.PaletteScrollBar;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;

/**
 * This class encapsulates an area in which children can be scrolled sidewards.
 * It never shows a vertical ScrollBar, uses a horizontal palette scroll bar and provides
 * layers for primary, feedback and placeholder contents.   
 */
@SuppressWarnings("restriction")
public class ScrollingFigure extends ScrollPane implements LayerManager, LayerConstants {
   
    private static final Insets AUTOEXPOSE_THRESHOLD = new Insets(0, 18, 0, 18);
    private static final String PLACEHOLDER_LAYER = "placeholder"; //$NON-NLS-1$
    
    /**
     * Construction delegates to init(), so a subclass overriding init() runs before its own fields
     * are initialized.
     */
    public ScrollingFigure() {
        init();
    }
    
    protected void init() {
        // create a new viewport with height tracking
        Viewport viewport = new Viewport(true);
        viewport.setContentsTracksHeight(true);
        
        setViewport(viewport);
        // With contents tracking height the view can only overflow sideways, so the vertical bar
        // is suppressed for good.
        setVerticalScrollBarVisibility(NEVER);
        
        // create a new PaletteScrollBar with horizontal orientation
        PaletteScrollBar sb = new PaletteScrollBar();
        // Orientation 0 is the draw2d constant for horizontal; the step increment moves the view
        // 100 pixels per arrow click.
        sb.setOrientation(0);
        sb.setStepIncrement(100);
        setHorizontalScrollBar(sb);
        setLayoutManager(new OverlayScrollPaneLayout());
        
        // create layers and add them as contents (primary, feedback & placeholder)
        LayeredPane layers = new LayeredPane();
        // The placeholder layer is invisible and zero-sized, so anything routed to it never shows
        // and never affects the pane's preferred size.
        Layer temp = new Layer();
        temp.setVisible(false);
        temp.setPreferredSize(0, 0);
        layers.addLayerAfter(temp, PLACEHOLDER_LAYER, null);

        temp = new Layer();
        temp.setLayoutManager(new StackLayout());
        // Layers are added bottom to top: placeholder, primary, then feedback painted over the
        // primary contents.
        layers.addLayerAfter(temp, PRIMARY_LAYER, PLACEHOLDER_LAYER);

        temp = new Layer() {
            // The preferred size is the union of the children's current bounds, starting from an
            // empty rectangle at the origin, so a child at (50,0) of size 10x10 gives 60x10.
            public Dimension getPreferredSize(int wHint, int hHint) {
                Rectangle bounds = new Rectangle();
                for (int i = 0; i < getChildren().size(); i++) {
                    IFigure fig = (IFigure) getChildren().get(i);
                    bounds.union(fig.getBounds());
                }
                return bounds.getSize();
            }
        };
        // Disabling the feedback layer keeps it from taking mouse events meant for the primary
        // contents.
        temp.setEnabled(false);
        layers.addLayerAfter(temp, FEEDBACK_LAYER, PRIMARY_LAYER);

        setContents(layers);
    }

    public IFigure getLayer(Object key) {
        LayeredPane parent = ((LayeredPane) getContents());
        // Any key other than the primary, feedback or scaled feedback layer resolves to the hidden
        // placeholder layer, so this never returns null; keys are compared by identity, not
        // equals.
        if (key == SCALED_FEEDBACK_LAYER)
            key = FEEDBACK_LAYER;
        else if (key != PRIMARY_LAYER && key != FEEDBACK_LAYER)
            key = PLACEHOLDER_LAYER;
        return parent.getLayer(key);
    }

    public IFigure getContentPane() {
        return getLayer(PRIMARY_LAYER);
    }
}
