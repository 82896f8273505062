/*
 * Builds the halo figure for an event by picking an SVG template from the event's first trigger or
 * result definition. The template is rendered as a fixed-size scalable image, with the minimum
 * size taken from the element's class properties.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.CatchEvent;
import com.ibm.bpmn20.Event;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.LinkEventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.bpmn20.ThrowEvent;
import com.ibm.bpmn20.TimerEventDefinition;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;

import org.eclipse.emf.common.util.EList;

public class EventHaloEditPolicy extends ProcessSVGHaloEditPolicy {

  /**
   * Override createHalo method in ProcessSVGHaloEditPolicy,
   * in order to override the figure used for drawing the element's halo.
   */
  @Override
  protected ScalableImageFigure createHalo() {
    // This default is kept when the event has no definitions or its first one is not a message,
    // timer or link definition.
    String id = "DEFAULT_SVG";
    if (!(getHost() instanceof GraphicalEditPart))
      return null;

    // Process event triggers.
    GraphicalEditPart host = (GraphicalEditPart) getHost();
    // Assumes the host's notation view element is an Event. Catch events contribute their
    // triggers, throw events their results, and any other event leaves the list null.
    Event event = (Event) host.getNotationView().getElement();
    EList<EventDefinition> trigger = null;
    if (event instanceof CatchEvent)
      trigger = ((CatchEvent) event).getTrigger();
    if (event instanceof ThrowEvent)
      trigger = ((ThrowEvent) event).getResult();

    // Choose a template depending on the first trigger type.
    if (trigger != null && trigger.size() > 0) {
      // For example, a catch event whose first trigger is a TimerEventDefinition selects
      // "TIMER_TRIGGER"; later definitions are ignored.
      if (trigger.get(0) instanceof MessageEventDefinition)
        id = "MESSAGE_TRIGGER";
      else if (trigger.get(0) instanceof TimerEventDefinition)
        id = "TIMER_TRIGGER";
      else if (trigger.get(0) instanceof LinkEventDefinition)
        id = "LINK_TRIGGER";
    }
    // The template URL and the minimum size are both looked up by the resolved semantic element's
    // EClass, so each event class reads its own properties.
    ScalableImageFigure haloFigure = new FixedSizeScalableImageFigure(RenderedImageFactory.getInstance(
        ProcessPropertiesUtil.getProperties(host.resolveSemanticElement().eClass()).getSVGURL(id, true)), true, false, true);
    haloFigure.setMinimumSize(ProcessPropertiesUtil.getMinimumSize(host
        .resolveSemanticElement().eClass()));

    return haloFigure;
  }
}
