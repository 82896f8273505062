/*
 * Base layout policy for the use case diagram's containers. It supplies the view factory, the
 * properties util and the collision and containment answers that the inherited layout logic asks
 * for. getNameFor picks the default name of a new element: the repository name of a linked shared
 * actor or use case if there is one, otherwise an autoname built from getContainedEObjects, which
 * subclasses must provide.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.diagram.edit.policies.FeedbackLayoutEditPolicy;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.diagram.elementproperties.UsecasePropertiesUtil;
import com.ibm.rdm.ba.usecase.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.usecase.util.UsecaseAutonameHelper;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.CreateRequest;

public abstract class UseCaseContainerLayoutEditPolicy
	extends FeedbackLayoutEditPolicy {

	/**
	 * Overridde so we can fill in the preferences hint for the creation of the
	 * size on drop feedback (ordinary feedback does not require this that information becuase it uses the IGraphicalEditPart.getPrimaryShape() figure which is of the proper type
	 */
	@Override
	protected IFigure createSizeOnDropFeedback(CreateRequest createRequest) {
		// Size-on-drop feedback builds a throwaway figure for a type that has no edit part yet, so
		// it needs the diagram's preferences hint; it is put into the request's extended data
		// before the superclass builds the figure.
		createRequest.getExtendedData().put(
			PreferencesHint.class,
			((IGraphicalEditPart) getHost()).getDiagramPreferencesHint());
		return super.createSizeOnDropFeedback(createRequest);
	}

        protected ViewFactory getViewFactory() {
            return CompositeViewFactory.INSTANCE;
        }

    /**
     * Every new object type counts as able to collide, with no exception by type.
     */
    protected boolean canCollide(Object newObjType) {
        return true;
    }

	/**
	 * Works out the default name of a new element. A reference that points to a shared actor or
	 * use case takes the name stored in the repository; any other model object gets an autoname
	 * unique among its siblings; anything else gets an empty string.
	 */
	protected String getNameFor(Object newObjectType) {
		// Stays null unless the new object is an actor or use case reference whose target is set.
		URI sharedHref = null;
		if (newObjectType instanceof ActorRef && ((ActorRef)newObjectType).getActor() != null)
			sharedHref = ((ActorRef)newObjectType).getActor().getHref();
		else if (newObjectType instanceof UsecaseRef && ((UsecaseRef)newObjectType).getUsecase() != null)
			sharedHref = ((UsecaseRef)newObjectType).getUsecase().getHref();

		if (sharedHref != null) {
			try {
				// The shared href may be relative, so it is resolved against the URI of the
				// resource holding the host's model. Only the name property is fetched, and this
				// call blocks with no progress reporting.
				Entry fetch = FetchProperties.fetch(
						new URL(sharedHref.resolve(((EObject)getHost()
						.getModel()).eResource().getURI()).toString()),
						new NullProgressMonitor(),
						new QueryProperty[] { ResourceProperties.NAME });
				return fetch
						.getProperty(ResourceProperties.NAME);
			} catch (MalformedURLException e) {
				// A bad URL is only logged; the method then falls through to the autoname branch
				// below.
				RDMPlatform.log(UseCaseUIPlugin.getPluginId(), e);
			}
		}
		
		// An EClass is only a type to be created, not an instance, so it cannot be autonamed and
		// ends up with the empty name.
		if (newObjectType instanceof EObject && !(newObjectType instanceof EClass)) {
			EObject newObjectEObj = (EObject)newObjectType;
			return UsecaseAutonameHelper.HELPER_INSTANCE.getAutoname(
					getContainedEObjects(), newObjectEObj,
					UsecaseAutonameHelper.HELPER_INSTANCE
							.getNameFeature(newObjectEObj));
		}
		return ""; //$NON-NLS-1$
	}

    protected ElementPropertiesUtil getPropertiesUtil() {
        return UsecasePropertiesUtil.INSTANCE;
    }
    
	protected boolean isContainer(EditPart child) {
		// usecases and actors have static attributes, they can only 'contain' comment attachments which neither want to be children
		return false;
	}

}
