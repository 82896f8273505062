/*
 * Builds the halo overlay for process shapes from the SVG image registered for the host's semantic
 * element class. It returns a fixed-size scalable image figure whose minimum size comes from the
 * same class's properties. It returns null when the host is not a GraphicalEditPart or has no
 * figure yet.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.edit.policies.SVGHaloEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;

import org.eclipse.draw2d.IFigure;

public class ProcessSVGHaloEditPolicy extends SVGHaloEditPolicy {

    protected ScalableImageFigure createHalo() {
        ScalableImageFigure currentHalo = null;
        if ( getHost() instanceof GraphicalEditPart) {
            IFigure primaryShape = ((GraphicalEditPart)getHost()).getFigure();            
            if (primaryShape != null) {
                // The image is built from the DEFAULT_SVG URL in the properties looked up by the
                // resolved semantic element's EClass, so the halo matches the element type and not
                // the current figure.
                currentHalo = new FixedSizeScalableImageFigure(RenderedImageFactory.getInstance(ProcessPropertiesUtil.getProperties(((GraphicalEditPart)getHost()).resolveSemanticElement().eClass()).getSVGURL("DEFAULT_SVG", true)), //$NON-NLS-1$
                                true, false, true);
                // The minimum size is set from the same EClass, so the halo is never rendered
                // smaller than the element type allows.
                currentHalo.setMinimumSize(ProcessPropertiesUtil.getMinimumSize(((GraphicalEditPart)getHost()).resolveSemanticElement().eClass()));
            }
        } 
        return currentHalo;

    }
}
