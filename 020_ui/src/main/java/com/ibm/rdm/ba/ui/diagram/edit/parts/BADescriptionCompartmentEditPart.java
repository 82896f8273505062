/*
 * Description compartment edit part that shows its text in a BAWrapLabel and keeps the label
 * figure's width in step with the primary view. The width is recomputed through FixedWidthUtil on
 * each visual refresh and whenever a layout constraint or width changes. A listener on the primary
 * view, added and removed together with the notational listeners, delivers those changes here.
 * Subclasses supply the ElementPropertiesUtil used for the width computation.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.util.FixedWidthUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.NotationPackage;

/**
 * Description compartment that uses a BAWrapLabel and keeps the figure's
 * width in line with the primary view's width settings.
 */
public abstract class BADescriptionCompartmentEditPart extends
DescriptionCompartmentEditPart 
{
	public BADescriptionCompartmentEditPart(EObject model)
	{
		super(model);
	}
	
    protected WrapLabel createWrapLabel()
    {
       WrapLabel label = new BAWrapLabel();
        label.setLabelAlignment(8);
        label.setTextAlignment(8);

        return label;
    }	
    
	protected void refreshVisuals()
	{
		// The width is applied first, and only then does the inherited refresh run.
		refreshWidth();
		super.refreshVisuals();
	}

	protected void refreshWidth()
	{
        FixedWidthUtil.refreshWidth(getPrimaryView(), getFigure(), getPropertiesUtil());
	}
	
     protected void handleNotificationEvent(Notification event) {
         Object feature =event.getFeature();
         // Either feature triggers a width refresh, and every event still goes on to the inherited
         // handler.
         if (NotationPackage.eINSTANCE.getLayoutConstraint().equals(feature)||
        		 NotationPackage.eINSTANCE.getSize_Width().equals(feature))
        	 refreshWidth();
         super.handleNotificationEvent(event);
     }       

     protected abstract ElementPropertiesUtil getPropertiesUtil(); 

     protected void addNotationalListeners() {
    	 super.addNotationalListeners();
    	 // The "PrimaryView" key must match the one removed in removeNotationalListeners, or the
    	 // listener stays registered.
    	 addListenerFilter("PrimaryView", this, getPrimaryView());
    	}

     protected void removeNotationalListeners() {
    	 super.removeNotationalListeners();
    	 removeListenerFilter("PrimaryView");
    	}
}
