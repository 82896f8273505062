/*
 * Builds the selection halo for an actor node as a fixed-size scalable SVG figure, so the halo
 * handles match the size of the actor image. The image depends on the actor. An actor that refers
 * to a shared actor uses a reuse image, or a broken-reuse image when its linked actor was not
 * found. Any other actor uses the default image for its model class. The minimum size and the
 * fixed size are both set from the same per-class minimum size.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.edit.policies.SVGHaloEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.ActorEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.elementproperties.UsecasePropertiesUtil;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

public class ActorHaloEditPolicy extends SVGHaloEditPolicy {


    @Override
    protected ScalableImageFigure createHalo() {
        // Any host other than an ActorEditPart gets a null halo, which is why the cast below never
        // fails.
        if (!(getHost() instanceof ActorEditPart)) {
            return null;
        }
        // create an SVG Halo and set the minimum and fixed sizes so
        // that the halo handles conform to the size of the SVG item
        FixedSizeScalableImageFigure haloFigure = null;
        ActorEditPart actorEP = (ActorEditPart) getHost();
        if (actorEP.getSharedActor() != null) {
            // Shared actors take their image from the actor-ref properties rather than from the
            // semantic element's own class, so every shared actor looks the same whatever it links
            // to.
            String svgImage = "REUSE";
            if(actorEP.isLinkedActorNotFound()) {
                svgImage = "REUSE_BROKEN";
            }
            haloFigure = new FixedSizeScalableImageFigure(
            		RenderedImageFactory.getInstance(
            				UsecasePropertiesUtil
            				.getProperties(UsecasecontextPackage.Literals.ACTOR_REF)
            				.getSVGURL(
                        			svgImage, true
                        			)
                        		)
                        		, 
                        		true, false, 
                        		true );
        } else {
            haloFigure = new FixedSizeScalableImageFigure(
            		RenderedImageFactory.getInstance(
            				UsecasePropertiesUtil
            				.getProperties(
            						actorEP.resolveSemanticElement().eClass())
            				.getSVGURL(
                        			"DEFAULT_SVG", true)),
                        			true, false, true );

        }
        // The minimum size and the fixed size use the same value, so the halo can neither shrink
        // below nor grow beyond the actor's minimum size.
        haloFigure.setMinimumSize(UsecasePropertiesUtil.getMinimumSize(
				actorEP.resolveSemanticElement().eClass()));

		haloFigure.setFixedSize(UsecasePropertiesUtil.getMinimumSize(
				actorEP.resolveSemanticElement().eClass()));

        return haloFigure;
    }

}
