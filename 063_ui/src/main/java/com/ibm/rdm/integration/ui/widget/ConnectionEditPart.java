/*
 * GEF edit part whose model is a ReqProConnection. It builds a ConnectionFigure from that model
 * and lends the figure its own LocalResourceManager for fonts. It disposes that manager once the
 * part is removed.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.common.ReqProConnection;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;

public class ConnectionEditPart extends AbstractGraphicalEditPart {

   private LocalResourceManager localResourceManager = new LocalResourceManager(JFaceResources.getResources());
   
   // the model is the ReqPro connection shown by this part
   public ConnectionEditPart (ReqProConnection reqProConnection)
   {
      super();
      setModel(reqProConnection);
   }
   
   protected void createEditPolicies() {}
   
   /* (non-Javadoc)
    * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
    */
   protected IFigure createFigure() {
	   return new ConnectionFigure((ReqProConnection) getModel(), localResourceManager);
   }
   
   @Override
   public void removeNotify()
   {    
      super.removeNotify();
      // Disposing after super.removeNotify releases the title font that the figure created through
      // this manager.
      localResourceManager.dispose();
   }
}
