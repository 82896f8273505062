package com.ibm.rdm.ui.versioning.figures;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.ui.versioning.RestoreVersionAction;
import com.ibm.rdm.ui.versioning.ViewVersionAction;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class VersionEntryFigure extends Figure
{
   private VersionEntryGroupFigure entryGroup;

   private Entry entry;
   private boolean isSelected;
   /**
    * Together with the group's entry count, this picks the position of this entry's colors along
    * the gradient.
    */
   private int    entryNumber; // index of the version within its group
   
   private Color  foregroundGradient;
   private Color  backgroundGradient;
   private boolean showLargerSize;
   
   private Image  selectionFrame;
   
   /** This is the constructor.
    * @param entry the entry containing the information to build this figure
    */
   public VersionEntryFigure(Entry entry, VersionEntryGroupFigure historyFigure, int entryNumber)
   {
      this.entryGroup = historyFigure;

      this.entry = entry;
      this.entryNumber = entryNumber;
      isSelected = false;
      showLargerSize = false;

      initialize();
   }

   /**
    * this method initialises the figure.
    */
   protected void initialize() {
      setOpaque(true);
      setPreferredSize(20, 20);
      // Called here to set the initial non-selected colors, so entryGroup must already be assigned
      // before initialize() runs.
      onMouseExit();
      initDoubleClickListener();
      initMouseMotionListener();
   }

   /** 
    * Add a listener which listens for left and right mouse presses on the figure.
    */
   protected void initDoubleClickListener() {
      addMouseListener(new MouseListener() {

         public void mouseDoubleClicked(MouseEvent me) {
         }

         public void mousePressed(MouseEvent me) {
            // Button 3 is the right button: it opens a context menu at the click point; the view
            // action is offered only when this version is not already selected.
            if (me.button == 3) {
               me.consume();
               EditPart editPart = entryGroup.getEditPart();
               Control editControl = editPart.getViewer().getControl();

               MenuManager manager = new MenuManager();
               if (!isSelected) {
                  manager.add(new ViewVersionAction(getEntry()));
               }
               manager.add(new RestoreVersionAction(getEntry(), editControl.getShell()));
               Menu menu = manager.createContextMenu(editControl);
               
               Point p = me.getLocation();
               
               // The event location is in figure coordinates; it must be made absolute before the
               // viewer control can map it to display coordinates for the menu.
               translateToAbsolute(p);
               org.eclipse.swt.graphics.Point displayPoint = editControl.toDisplay(p.x, p.y);

               menu.setLocation(displayPoint.x, displayPoint.y);
               menu.setVisible(true);
            } else if (me.button == 1 ){
               me.consume();
               if(!isSelected) {
                  ViewVersionAction action = new ViewVersionAction(getEntry());
                  action.run();
               }
            }
         }

         public void mouseReleased(MouseEvent me) {
         }
      });
   }

   /** 
    * Add a listener which listens for interactions with the mouse on the figure.
    */
   protected void initMouseMotionListener() {
      addMouseMotionListener(new MouseMotionListener()
      {
         public void mouseDragged(MouseEvent me) {
         }

         public void mouseEntered(MouseEvent me) {
            onMouseEnter();
         }

         public void mouseExited(MouseEvent me) {
            onMouseExit();
         }

         public void mouseHover(MouseEvent me) {
         }

         public void mouseMoved(MouseEvent me) {
         }

      });
   }
   
   @Override
   protected void paintFigure(Graphics g) {
      Rectangle r = getBounds().getCopy();
      // Leaves a 3-pixel margin on each side for the selection frame, plus one pixel less width;
      // unselected, unhovered entries shrink one more pixel per side.
      r.shrink(3,3);
      r.resize(-1,0);
      if (!showLargerSize) {      
         r.shrink(1, 1);         
      }
      /*
       * If this figure is the selected one, draw the selection frame around it 
       */
      if (isSelected) {
         // The frame is drawn before the gradient so the gradient fills over its inner area.
         Image selectionFrame = getSelectionFrame();
         Point p = getBounds().getTopLeft();
         g.drawImage(selectionFrame, p.x, p.y);
      }

      g.setForegroundColor(foregroundGradient);
      g.setBackgroundColor(backgroundGradient);
      g.fillGradient(r, false);
   }
   
   public Entry getEntry() {
      return entry;
   }
   
   public void select() {
      isSelected = true;
      showLargerSize = true;
      int maxEntryNumber = entryGroup.getEntries().size();
      // Both colors come from the same index, so the selected entry is filled with one flat color,
      // unlike the hover state which spans entryNumber to entryNumber+1.
      RGB fgColor = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber, maxEntryNumber);
      RGB bgColor = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber, maxEntryNumber);
      setGradientColors(fgColor, bgColor);
   }
   
   protected void onMouseEnter() {
      // A selected entry keeps its selected colors and size; hovering does not change it.
      if(!isSelected) {
         showLargerSize = true;
         int maxEntryNumber = entryGroup.getEntries().size();
         RGB fgColor = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber, maxEntryNumber);
         RGB bgColor = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber+1, maxEntryNumber);
         setGradientColors(fgColor, bgColor);
         repaint();
      }
   }

   protected void onMouseExit() {
      if(!isSelected) {
         showLargerSize = false;
         int maxEntryNumber = entryGroup.getEntries().size();
         RGB fgColor = entryGroup.getImageHelper().pixelFromNonSelectGradient(entryNumber, maxEntryNumber);
         RGB bgColor = entryGroup.getImageHelper().pixelFromNonSelectGradient(entryNumber+1, maxEntryNumber);
         setGradientColors(fgColor, bgColor);
         repaint();
      }
   }

   /**
    * Create the colors to be used by a figure later. These colors are used to create
    * the gradient effect. 
    * @param fgColor the color of the edge of the gradient
    * @param bgColor the gradient color, which the edge will fade into
    */
   protected void setGradientColors(RGB fgColor, RGB bgColor) {
      // Colors come from the viewer's resource manager, which owns them; they are not disposed
      // here.
      foregroundGradient = createColor(fgColor);
      backgroundGradient = createColor(bgColor);
   }
   
   private Color createColor(RGB rgb) {
      return entryGroup.getEditPart().getViewer().getResourceManager().createColor(rgb);
   }

   /** Return the frame for the selected version, which is to be drawn around the figure. Cache the frame so it only needs
    * to be computed once.
    * @return selectionFrame
    */
   public Image getSelectionFrame(){
      // The image is built once on the current display thread and reused for every repaint.
      if(selectionFrame == null) {
         ImageData tempFrame = entryGroup.getImageHelper().getSelectionFrame();
         selectionFrame = new Image(Display.getCurrent(), tempFrame);
      }
      return selectionFrame;
   }
}
