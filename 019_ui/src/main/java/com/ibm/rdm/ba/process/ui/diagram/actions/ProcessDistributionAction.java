package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.requests.AlignmentDistributeRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Transposer;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class ProcessDistributionAction extends SelectionAction {

    public static final String ID_PROCESS_DIST_HORIZONTALLY ="com.ibm.rdm.ba.process.distribute_horizontal";
    public static final String ID_PROCESS_DIST_VERTICALLY ="com.ibm.rdm.ba.process.distribute_vertical";
    
    private int direction;
    
    /**
     * Only HORIZONTAL or VERTICAL are accepted; any other direction throws.
     */
    public ProcessDistributionAction(IWorkbenchPart part, int direction) {
        super(part);
        this.direction= direction;
        
        switch (direction) {
            case PositionConstants.HORIZONTAL: {
                setId(ID_PROCESS_DIST_HORIZONTALLY);
                setText(Messages.AlignDistributeHorizontally_title);
                setToolTipText(Messages.AlignDistributeHorizontally_tooltip);
                setDisabledImageDescriptor(ProcessUIPlugin.findImageDescriptor("icons/dtool16/dist_horiz.gif")); //$NON-NLS-1$
                setImageDescriptor(ProcessUIPlugin.findImageDescriptor("icons/etool16/dist_horiz.gif")); //$NON-NLS-1$
                break;
            }
            case PositionConstants.VERTICAL: {
                setId(ID_PROCESS_DIST_VERTICALLY);
                setText(Messages.AlignDistributeVertically_title);
                setToolTipText(Messages.AlignDistributeVertically_tooltip);
                setDisabledImageDescriptor(ProcessUIPlugin.findImageDescriptor("icons/dtool16/dist_vert.gif")); //$NON-NLS-1$
                setImageDescriptor(ProcessUIPlugin.findImageDescriptor("icons/etool16/dist_vert.gif")); //$NON-NLS-1$
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    
    }
    
    protected Command createCommand() 
    {
        final Transposer transposer = new Transposer();
        // When enabled the transposer marks the horizontal case; each axis choice below reads
        // width and x for horizontal, height and y for vertical.
        transposer.setEnabled(direction==PositionConstants.HORIZONTAL);
        
        // All alignment is carried out on relative to a 'primary', ie. an edit part that stays
        // in place. Here, the primary will be figured out (the last object in the selection list),
        // plus the direction of the alignment. If there is no primary, or no alignment specified,
        // then there is no command.
        AlignmentDistributeRequest request = new AlignmentDistributeRequest(RequestConstants.REQ_ALIGN);
        request.setAlignment(transposer.isEnabled() ? PositionConstants.CENTER : PositionConstants.MIDDLE);
        final Map<GraphicalEditPart,PrecisionRectangle> editPart2BoundMap = new HashMap<GraphicalEditPart,PrecisionRectangle>();
        
      // Get the parts that understand the alignment request, assuming that
      // they form the only candidates for the new children constraint
      List<EditPart> targetEditParts = getTargetEditParts(request);
      
      // At least three parts are needed, since the two outer ones stay put and only the inner ones
      // move.
      if (targetEditParts.size()<3)
          return null;
      
      // begin constructing the map from edit parts to bounds
      for (EditPart editPart : targetEditParts) {
          IFigure figure = ((GraphicalEditPart)editPart).getFigure();
          
          // get bounds from figure
          PrecisionRectangle rect=new PrecisionRectangle(figure.getBounds());
          // Absolute coordinates let parts with different parents be compared and spaced against
          // one another.
          figure.translateToAbsolute(rect);
          editPart2BoundMap.put((GraphicalEditPart)editPart, rect);
      }
      
      PrecisionRectangle unionRect = null;
      double figureHeight=0;
      for (GraphicalEditPart gep : editPart2BoundMap.keySet()) {
          PrecisionRectangle r = editPart2BoundMap.get(gep);
          if (unionRect==null)
              unionRect = new PrecisionRectangle(r);
          else
              unionRect.union(r);
          figureHeight += transposer.isEnabled() ?  r.preciseWidth : r.preciseHeight;
      }
      // The gap is the free space split evenly. Example: span 300, widths 50+50+50, three parts
      // give (300-150)/2 = 75.
      double step = ((transposer.isEnabled() ? unionRect.preciseWidth : unionRect.preciseHeight) - figureHeight ) / (targetEditParts.size()-1);
      

      // sort out most top/leftmost edit part, and least botton/rightmost edit part from list
      List<GraphicalEditPart> sortedEditParts = new ArrayList<GraphicalEditPart>(editPart2BoundMap.keySet());
      Collections.sort(sortedEditParts,new Comparator<GraphicalEditPart>() {
        public int compare(GraphicalEditPart o1, GraphicalEditPart o2) {
            PrecisionRectangle r1 = editPart2BoundMap.get(o1);
            PrecisionRectangle r2 = editPart2BoundMap.get(o2);

            // get difference of the centers (this is precise as we are dealing with PrecisionRectangles
            double diff = transposer.isEnabled() ? (r1.preciseX + r1.preciseWidth / 2) - (r2.preciseX + r2.preciseWidth / 2)
                    : (r1.preciseY + r1.preciseHeight / 2) - (r2.preciseY + r2.preciseHeight / 2);
            
            // convert to int.
            return (int) (100*diff);
        }
    });
      
      // now generate the alignment map (moving irrelevant items from calculations)
      Map<Rectangle,Rectangle> figureRect2AlignRect = new HashMap<Rectangle,Rectangle>();
      // Placement begins at the far edge of the first part; each inner part is put one gap after
      // the previous one's far edge.
      PrecisionRectangle topBounds = editPart2BoundMap.get(sortedEditParts.get(0));
      double top = transposer.isEnabled() ? topBounds.preciseRight() :  topBounds.preciseBottom();
      // The first and last sorted parts are left out, so they are anchors and are never moved.
      for (int i = 1; i < sortedEditParts.size()-1; i++) {
          GraphicalEditPart editPart = sortedEditParts.get(i);
          Rectangle figureRect = editPart2BoundMap.get(editPart);
          PrecisionRectangle alignRect = new PrecisionRectangle(figureRect);
          if (transposer.isEnabled()) {
              alignRect.preciseX = top +step;
              alignRect.updateInts();
              top = alignRect.preciseRight();
          } else {
              alignRect.preciseY = top+step;
              alignRect.updateInts();
              top = alignRect.preciseBottom();
          }
          figureRect2AlignRect.put(figureRect, alignRect);
      }
      request.setAlignmentRectangleMap(figureRect2AlignRect);
      
      // Generate commands and add them to the result compound command
      CompoundCommand command = new CompoundCommand();
      command.setDebugLabel(getText());
      for (int i = 1; i < sortedEditParts.size()-1; i++) {
          GraphicalEditPart gep = sortedEditParts.get(i);
          Command cmd = gep.getCommand(request);
          command.add(cmd);
      }

      return command;
    }

    /**
     * Returns the EditParts on which this action operates. First, the primary (or last) 
     * object is selected, then the rest of the selection is disjoined.
     * @param request the alignment request
     * @return editparts that can handle the alignment request
     */
    private List<EditPart> getTargetEditParts(AlignmentRequest request)
       {
          List<EditPart> result = new ArrayList<EditPart>(1);
          // Fewer than two selected objects means nothing to distribute.
          if (getSelectedObjects().size()<2)
              return Collections.emptyList();
          
          Object primary = getSelectedObjects().get(getSelectedObjects().size()-1);
          
          for (Iterator<Object> selection = getSelectedObjects().iterator(); selection.hasNext();) {
             Object o = selection.next();
             if (o instanceof GraphicalEditPart)
                result.add((GraphicalEditPart)o);
          }
          
          ToolUtilities.filterEditPartsUnderstanding(result, request);
          
          // The last selected object must survive the filter, or the action is disabled.
          if (result.size() <2 || !result.contains(primary))
              // filter objects to objects that can be aligned, and that contain primary
              return Collections.emptyList();
          return result;
       }


    protected boolean calculateEnabled() 
    {
       // Builds the full command every time enablement is checked, so each selection change pays
       // the cost of measuring and sorting.
       Command cmd = createCommand();
       if (cmd == null)
          return false;
       return cmd.canExecute();
    }

    public void run() 
    {
       execute(createCommand());
    }
    
    public void dispose()
    {
        super.dispose();
        setWorkbenchPart(null);
        setSelectionProvider(null);
    }

}
