/*
 * Start event edit part whose icon depends on the first trigger definition: a message definition
 * or a timer definition gives its own SVG, and anything else gives the default icon. Only a change
 * to the trigger feature asks for a repaint.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.bpmn20.StartEvent;
import com.ibm.bpmn20.TimerEventDefinition;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;

import java.net.URL;

import org.eclipse.emf.common.util.EList;
import org.eclipse.gmf.runtime.notation.View;

public class StartEventEditPart extends EventEditPart {

	public StartEventEditPart(View view) {
		super(view);
	}

      @Override
      protected boolean shouldRepaint(Object modifiedFeature)
      {
         // Changes to any other feature leave the icon as it is, so they skip the repaint.
         if (modifiedFeature.equals(Bpmn20Package.eINSTANCE.getCatchEvent_Trigger()))
         {
            // Trigger changed, shape may need to be repainted
            return true;
         }
         return false;
      }

      protected URL getCurrentEventSVGURL()
      {
         // With no view or no semantic element, the default icon is used.
         if (getNotationView() == null || getNotationView().getElement() == null)
         {
            return getDefaultEventSVGURL();
         }
         StartEvent startEvent = (StartEvent) getNotationView().getElement();
         EList<EventDefinition> type = startEvent.getTrigger();
         if (type != null)
         {
            // Passes the trigger list with a null feature, so it goes through the same path as a
            // notification's new value.
            return getEventSVGURL(null, type);
         }
         return getDefaultEventSVGURL();
      }

      protected URL getEventSVGURL(Object modifiedFeature, Object newValue)
      {
         if (newValue == null) return getDefaultEventSVGURL();
         // For a list, only the first entry counts: [timer definition, message definition] gives
         // TIMER_TRIGGER, and an empty list gives the default icon.
         if (newValue instanceof EList)
         {
            if (((EList)newValue).size() <=0) return getDefaultEventSVGURL();
            newValue = ((EList)newValue).get(0);
         }
         if (newValue instanceof MessageEventDefinition)
         {
            // The SVG is looked up by key in the StartEvent properties from ProcessPropertiesUtil.
            return ProcessPropertiesUtil.getProperties(Bpmn20Package.eINSTANCE.getStartEvent()).getSVGURL("MESSAGE_TRIGGER");
         }
         if (newValue instanceof TimerEventDefinition)
         {  
            return ProcessPropertiesUtil.getProperties(Bpmn20Package.eINSTANCE.getStartEvent()).getSVGURL("TIMER_TRIGGER");
         }
         return getDefaultEventSVGURL();
      }
}
