/*
 * Builds the halo image for use case shapes. A use case linked to a shared element gets a reuse
 * image, or a broken-reuse image when the linked use case cannot be found; other use cases get
 * their class's default image.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.edit.policies.SVGHaloEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.elementproperties.UsecasePropertiesUtil;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

	/**
	 * Halo edit policy for usecases
	 *
	 */
	public class UsecaseHaloEditPolicy extends SVGHaloEditPolicy {
			
		/* (non-Javadoc)
		 * @see com.ibm.rdm.ba.ui.diagram.edit.policies.SVGHaloEditPolicy#createHalo()
		 */
		protected ScalableImageFigure createHalo() {
			// A host that is not a use case edit part gets no halo.
			if (!(getHost() instanceof UseCaseEditPart))
				return null;
			FixedSizeScalableImageFigure haloFigure = null;
			UseCaseEditPart usecaseEP = (UseCaseEditPart)getHost();
			if (usecaseEP.getSharedUsecase() != null) {
				String svgImage = "REUSE";
				// The broken variant replaces the reuse image when the link target is missing, so
				// the user can see the reference no longer resolves.
				if (usecaseEP.isLinkedUsecaseNotFound())
					svgImage = "REUSE_BROKEN";
				
				haloFigure = new FixedSizeScalableImageFigure(
						RenderedImageFactory.getInstance(
								UsecasePropertiesUtil.getProperties(
										UsecasecontextPackage.Literals.USECASE_REF)
										.getSVGURL(svgImage, true)), true, false, true);
			}
			else {
				// Unshared use cases look up the image by their own semantic class instead of the
				// use case reference properties.
				haloFigure = new FixedSizeScalableImageFigure(
						RenderedImageFactory.getInstance(
								UsecasePropertiesUtil.getProperties(
										usecaseEP.resolveSemanticElement().eClass())
										.getSVGURL("DEFAULT_SVG", true)), true, false, true);
			}
			
			// Minimum and fixed size both use the class's minimum size, so the halo keeps that
			// size whatever the shape's size.
			haloFigure.setMinimumSize(UsecasePropertiesUtil.getMinimumSize(usecaseEP.resolveSemanticElement().eClass()));
			haloFigure.setFixedSize(UsecasePropertiesUtil.getMinimumSize(usecaseEP.resolveSemanticElement().eClass()));
			return haloFigure;
		}

}
