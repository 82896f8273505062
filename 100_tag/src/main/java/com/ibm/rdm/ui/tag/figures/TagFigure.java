/*
 * Draws one tag as a hand-cursor figure, with the tag name on the left, trimmed to fit the viewer
 * control, and a ';' separator on the right. The name's colour is reapplied on every paint from
 * the tag's scope. Hovering shows a tag tooltip near the cursor, and leaving the figure hides it.
 * refresh rebuilds both the label text and the installed TagToolTip from a new Tag, so callers can
 * keep the figure in step with model changes.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.gef.utils.RRCSingleFigureTooltipFigure;
import com.ibm.rdm.ui.gef.utils.RRCTooltipHelper;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

public class TagFigure extends Figure {

	protected ResourceManager resourceManager;
	protected Tag tag;
	protected Label label;

    protected Label separator;
	protected GraphicalEditPart parent;
	public Control control;

	public TagFigure(Tag tag, GraphicalEditPart parent) {

		super();

		this.tag = tag;

        this.parent = parent;
		// The resource manager and control come from the parent's viewer, so the parent must
		// already be attached to a viewer when this figure is built.
		resourceManager = parent.getViewer().getResourceManager();
		control = parent.getViewer().getControl();
        this.setOpaque(true);

        this.setBorder(new MarginBorder(0,0,0,0));
		BorderLayout layout = new BorderLayout();
		
		layout.setObserveVisibility(true);
		this.setLayoutManager(layout);
        this.setCursor(Cursors.HAND);


        label = new Label();
        
        label.setText(calculateLabelText(label, tag.getName()));
        label.setBorder(new MarginBorder(0,1,0,0));
        add(label, BorderLayout.LEFT);

        separator = new Label(";"); //$NON-NLS-1$
       
        add(separator, BorderLayout.RIGHT);

        
        RRCTooltipHelper.IRRCToolTip toolTipFigure = new RRCSingleFigureTooltipFigure(new TagToolTip(tag));
        // The helper pops a tooltip up at the cursor's display position on hover and pops it down
        // on exit; it is a separate mechanism from the figure tooltip set below.
        final RRCTooltipHelper toolTipHelper = new RRCTooltipHelper(control);
        
        this.addMouseMotionListener(new MouseMotionListener.Stub(){
            
            @Override
            public void mouseExited(MouseEvent me) {
                toolTipHelper.popdown();
            }
            
            @Override
            public void mouseHover(MouseEvent me) {
                toolTipHelper.displayToolTipNear(TagFigure.this, toolTipFigure, control.getDisplay().getCursorLocation().x, control.getDisplay().getCursorLocation().y);
            }
        });

        // This tooltip must stay a TagToolTip, because getToolTip casts to it and refresh calls
        // its refresh.
        this.setToolTip(new TagToolTip(tag));    
		
	}
	
	/**
     *  Calculates the prefferred tag label text. 
     *  Calculation is based on tag name and the text label.
	 * @param label 
     * 
     * @param name
     * @return  tag label if it fits the paraent's control else it will permorm trimming.
     */
    private String calculateLabelText(Label label, String name) {
        
        EditPartViewer viewer = parent.getViewer();
        if (viewer != null) {
            Control control = viewer.getControl();
            if (control != null) {
                int parentWidth = control.getSize().x;
                // A control with zero width, such as one not yet laid out, gives no measure, so
                // the full name is kept.
                if (parentWidth == 0)
                    return name;
                
                // Only 85% of the control width is allowed: a 400-pixel control gives a limit of
                // 340 pixels.
                parentWidth = (int) (parentWidth - parentWidth*0.15);
                GC gc = new GC(control.getShell());                 
                gc.setFont(label.getFont());
                
                String displayName = name;
                int i = 1;
                // Each pass drops one more character from the original name, so the loop ends
                // once the text fits. When even "..." alone does not fit, the loop stops at "...".
                while(gc.textExtent(displayName).x >= parentWidth && i <= name.length()) {
                    // For the name "Backlog", i=1 gives "Backlo..." and then "Backl...", each
                    // measured with the label's font until one is narrower than the limit.
                    displayName = name.substring(0, name.length() - i++) + "...";
                }
                gc.dispose();
                return displayName;
            }
        }
        return name;
    }

    public void refresh(Tag tag) {
        label.setText(calculateLabelText(label, tag.getName()));
        getToolTip().refresh(tag);
	}

    public TagToolTip getToolTip() {
      return (TagToolTip) super.getToolTip();
    }
    
	protected void paintFigure(Graphics graphics) {

        super.paintFigure(graphics);
        // Public tags are drawn dark blue, and every other scope dark green.
        if(Tag.Scope.PUBLIC == tag.getScope())
       {
            label.setForegroundColor(resourceManager
                    .createColor(ColorConstants.darkBlue.getRGB()));
       }
        else
        {
            label.setForegroundColor(resourceManager
                    .createColor(ColorConstants.darkGreen.getRGB()));
        }
	}
	public Tag getTag() {
		return tag;
	}
	
}
