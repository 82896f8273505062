/*
 * Shows a links sidebar section for one outgoing link type, which each subclass picks through
 * getLinkType. init strips any query from the resource URL. It then finds or creates a
 * CalmLinksModel kept as an adapter on the composite's section, and builds the create action from
 * that model. The action's availability decides whether the section is visible, and its enabled
 * state decides whether it is contributed. Link counts come through the lazily created figure's
 * model.
 */
package com.ibm.rdm.integration.calm.ui;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.ui.actions.CreateCalmLinkAction;
import com.ibm.rdm.integration.calm.ui.figures.CalmOutgoingLinkCompositeFigure;
import com.ibm.rdm.linking.AbstractLinkSidebarSectionProvider;
import com.ibm.rdm.linking.ui.LinksSidebarComposite;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;

/**
 * Simple abstract Calm link provider that allows for creation and deletion of
 * links to a target calm project artifact.
 */
public abstract class AbstractCalmLinkSidebarSectionProvider extends
				AbstractLinkSidebarSectionProvider {
		
	private CalmOutgoingLinkCompositeFigure descriptionFigure;
	private CreateCalmLinkAction action;
	private URL resourceUrlNoQuery;
	
	@Override
	public void init(LinksSidebarComposite composite, URL resourceURL, String contentType, ResourceManager resourceManager) {
		super.init(composite, resourceURL, contentType,resourceManager);

		// When the URL has a query, the stripped copy is kept and returned by getResourceURL, so
		// the model and the action below both use the URL without it; a URL ending in res?rev=2
		// becomes one ending in res.
		if(getResourceURL().getQuery() != null){
			String resourceStr = getResourceURL().toString();
				try {
					resourceUrlNoQuery = new URL(resourceStr.substring(0, resourceStr.indexOf('?')));
				} catch (MalformedURLException e) {
					RDMPlatform.log("com.ibm.rdm.integration.calm", e);
				}
		}
		
		// Providers built on the same section share the one model stored on it.
		CalmLinksModel model = composite.getSection().findAdapter(CalmLinksModel.class);
		if(model == null){
			model = new CalmLinksModel(getLinksSidebarComposite(),getResourceURL());
			composite.getSection().putAdapter(CalmLinksModel.class, model);
		}
		action = new CreateCalmLinkAction(model,getLinkType(),URI.create(getResourceURL().toString()), MimeTypeRegistry.COLLECTION.getMimeType().equals(contentType));
	}	
	
	/**
	 * Return the resource URL without any query parameters if necessary for
	 * Calm operations.
	 */
	@Override
	public URL getResourceURL() {
		return resourceUrlNoQuery != null ? resourceUrlNoQuery : super.getResourceURL();
	}
	
	@Override
	public Collection<IAction> getContributedActions() {
		Collection<IAction> actions = super.getContributedActions();
		// action is only set in init, so this and isVisible need init to have run first.
		if(action.isEnabled()){
			actions.add(action);
		}
		return actions;
	}
	
	@Override
	public boolean isVisible() {
		if(super.isVisible() && action.isAvailable()){
			return true;
		}
		return false;
	}
	
	public abstract OSLCLinkType getLinkType();
	
	@Override
	public CalmOutgoingLinkCompositeFigure getContents() {
		if(descriptionFigure == null){
			descriptionFigure = new CalmOutgoingLinkCompositeFigure(this);
		}
		return descriptionFigure;
	}
	
	public void refresh() {
			getContents().refresh();
	}
	
	public int getLinkCount() {
		return getContents().getCalmLinksModel().getLinkCount(getLinkType());		
	}
}
