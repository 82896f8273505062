/*
 * Draw2D layout that sizes and centers only the first child of a container and reports that
 * child's preferred size as the container's own; any further children are neither measured nor
 * positioned.
 */
package com.ibm.rdm.ui.versioning;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 *  Centers the first child figure horizontally and vertically within the parent figure. 
 */
public class CenterLayout extends AbstractHintLayout 
{
	
    /**
     * @see org.eclipse.draw2d.AbstractLayout#calculatePreferredSize()
     */
    @SuppressWarnings("unchecked")
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) 
	{
    	// An empty container asks for no space.
    	if ( container.getChildren().size() == 0 )
    		return new Dimension(0, 0);

    	// Size hints are ignored, and the first child must be a Figure or the cast fails.
    	Figure child = (Figure)container.getChildren().get(0);        	
        return child.getPreferredSize();
    }
	
	@SuppressWarnings("unchecked")
    @Override
    public void layout(IFigure container) 
    {	
    	if ( container.getChildren().size() != 0 )
    	{
	        Figure child = (Figure)container.getChildren().get(0);
	        Rectangle rect = container.getClientArea().getCopy();
	        int width = child.getPreferredSize().width;
	        int height = child.getPreferredSize().height;
	        // A child that does not fit in either dimension is collapsed to an empty rectangle at
	        // the origin rather than clipped.
	        if ( rect.height >= height && rect.width >= width  )
	        {
		        // For example, a client area at x 10 with width 100 and a child 40 wide gives
		        // center 60, so x is 40.
		        int x = rect.getCenter().x - width / 2;
		        int y = rect.getCenter().y - height / 2;
		        child.setBounds(new Rectangle(x, y, width, height));  
	        }
	        else
	        {
	        	child.setBounds(new Rectangle(0, 0, 0, 0));
	        }
        }
    }
}
