/*
 * Draws a rounded dashboard button with an icon, a text label and, unless a subclass turns it off,
 * a drop-down arrow, painted as two colour bands under an outline. The constructor builds the
 * children, hooks mouse and mouse-track listeners on the edit part's viewer control, and sets the
 * inactive colours. The three update methods choose the outline, top and bottom colours for the
 * inactive, hover or active look and repaint; paintFigure reads those fields.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.icons.Icons;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public abstract class DashboardButtonFigure extends RoundedRectangle implements MouseListener, DashboardButtonColorConstants {
    /**
     * Set by the update methods from resourceManager and read on each paint; the constructor's
     * updateInActive call gives the first values.
     */
    protected Color outlineColor;
    protected Color topColor;
    protected Color bottomColor;
    /**
     * True only after an enabled updateActive; while true, pointer enter and exit leave the
     * colours as they are.
     */
    private boolean isActive;
    protected boolean isEnabled = true;
    protected ResourceManager resourceManager;
    protected GraphicalEditPart part;
    
    public DashboardButtonFigure(ResourceManager resourceManager, GraphicalEditPart part, Font labelFont){
        this(resourceManager,part,labelFont,true);
    }
    
    public DashboardButtonFigure(ResourceManager resourceManager, GraphicalEditPart part, Font labelFont,boolean _isEnabled){
       this.part = part;
       this.isEnabled = _isEnabled;
       this.resourceManager = resourceManager;
       BorderLayout layout = new BorderLayout();
       setLayoutManager(layout);
       
       //add the image and label
       createImageAndLabel(labelFont);
       
       // Also called during construction, so an override must not rely on subclass fields either.
       if(needsDropDown()){
           //add the drop-down arrow
           Image dropDown = resourceManager.createImage(Icons.DROP_DOWN_ARROW);
           ImageFigure arrowFigure = new ImageFigure(dropDown);
           arrowFigure.setBorder(new MarginBorder(0,0,0,10));
           add(arrowFigure, BorderLayout.RIGHT);
       }
       //add mouse listener so when mouse click it will fire mouseDown(MouseEvent newEvent)
        part.getViewer().getControl().addMouseListener(this);
        part.getViewer().getControl().addMouseTrackListener(new MouseTrackListener(){
            public void mouseEnter(MouseEvent e) {
                if(!isActive){
                    updateHover();
                }
            }
            public void mouseExit(MouseEvent e) {
                if(!isActive){
                    updateInActive();
                }
            }
            public void mouseHover(MouseEvent e) {
            	
            }
        });
       // Gives the colour fields their first values before any paint.
       updateInActive();
    }
   
    protected abstract String getLabelText();
    
    protected void updateActive(){
        outlineColor = resourceManager.createColor(ACTIVE_OUTLINE_COLOR);
        // When disabled, the fill stays in the disabled colours and isActive is left unchanged;
        // only the outline follows the state.
        if(isEnabled){
            topColor = resourceManager.createColor(ACTIVE_TOP_COLOR);
            bottomColor = resourceManager.createColor(ACTIVE_BOTTOM_COLOR);
            isActive= true;
        }else{
            topColor = resourceManager.createColor(DISABLED_TOP_COLOR);
            bottomColor = resourceManager.createColor(DISABLED_BOTTOM_COLOR);
        }
        repaint();
    }
    
    protected void updateInActive(){
        outlineColor = resourceManager.createColor(OUTLINE_COLOR);
        if(isEnabled){
            topColor = resourceManager.createColor(TOP_COLOR);
            bottomColor = resourceManager.createColor(BOTTOM_COLOR);
            // Clearing isActive here lets hover colours apply again on the next mouse enter.
            isActive=false;
        }else{
            topColor = resourceManager.createColor(DISABLED_TOP_COLOR);
            bottomColor = resourceManager.createColor(DISABLED_BOTTOM_COLOR);
        }
        repaint();
    }
    
    protected void updateHover(){
        outlineColor = resourceManager.createColor(HOVER_OUTLINE_COLOR);
        if(isEnabled){
            topColor = resourceManager.createColor(HOVER_TOP_COLOR);
            bottomColor = resourceManager.createColor(HOVER_BOTTOM_COLOR);
            isActive=false;
        }else{
            topColor = resourceManager.createColor(DISABLED_TOP_COLOR);
            bottomColor = resourceManager.createColor(DISABLED_BOTTOM_COLOR);
        }
        repaint();
    }
   /** 
    * Subclasses could overide this to remove the drop down
    */
   protected boolean needsDropDown(){
       return true;
   }
   
   
    public void paintFigure(Graphics g) {
        super.paintFigure(g);
        
        // Rectangle.SINGLETON is shared scratch space, so each step below overwrites all four
        // fields before using it.
        Rectangle f = Rectangle.SINGLETON;
        Rectangle r = getBounds();
        g.setBackgroundColor(topColor);
        
        // First fills the whole shape, inset by half the line width, in the top colour.
        f.x = r.x + lineWidth / 2;
        f.y = r.y + lineWidth / 2;
        f.width = r.width - lineWidth;
        f.height = r.height - lineWidth;
        g.fillRoundRectangle(f, corner.width, corner.height);
        
        g.setBackgroundColor(bottomColor);
        // Then fills the lower half in the bottom colour; for bounds 100 wide and 30 tall this
        // area is 96 wide and 13 tall, starting at y 15.
        f.x = r.x + 2;
        f.y = r.height /2 ;
        f.width = r.width -4;
        f.height = r.height /2 -2;
        g.fillRoundRectangle(f, corner.width, corner.height);
        
        // A plain 4-pixel strip over the top of the lower band squares off its rounded upper
        // corners, so the two colours meet in a straight line.
        f.x = r.x + 2;
        f.y = r.height /2 ;
        f.width = r.width -4;
        f.height = 4;
        g.fillRectangle(f);
        
        //set the foreground color to the color for the outline
        g.setForegroundColor(outlineColor);
        // The outline is drawn last so it lies over both fills.
        outlineShape(g);
    }
    
    /**
     * A double click is handled as a mouse down.
     */
    public void mouseDoubleClick(MouseEvent me) {
        mouseDown(me);
    }
    /**
     * Does nothing here; this is the hook for click handling.
     */
    public void mouseDown(MouseEvent e) {
        
    }
    public void mouseUp(MouseEvent e) {
        
    }
    
    protected abstract ImageDescriptor getImageDescriptor();
    
    protected void createImageAndLabel(Font labelFont){
        // Lays the icon and text side by side, 5 pixels apart and aligned to the top, in the left
        // region of the border layout; the drop-down arrow sits on the right with a 10-pixel right
        // margin.
        Figure imageAndLabel = new Figure();
        ToolbarLayout layout = new ToolbarLayout();
        layout.setVertical(false);
        layout.setSpacing(5);
        
        layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
        
        imageAndLabel.setLayoutManager(layout);
        
        Label label = new Label();
        Image image = resourceManager.createImage(getImageDescriptor());
        label.setIcon(image);
        label.setTextAlignment(PositionConstants.LEFT);
        imageAndLabel.add(label);
        
        label =new Label();
        label.setText(getLabelText());
        label.setFont(labelFont);
        // Disabled buttons draw the text in the disabled foreground colour instead of black.
        if(isEnabled){
            label.setForegroundColor(ColorConstants.black);
        }else{
            label.setForegroundColor(resourceManager.createColor(DISABLED_FG_COLOR));
        }
        imageAndLabel.add(label);
        add(imageAndLabel,BorderLayout.LEFT);
    }
}
