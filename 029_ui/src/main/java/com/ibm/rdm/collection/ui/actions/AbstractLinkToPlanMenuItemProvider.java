/*
 * Supplies one lazily built link-creation action for a menu, with subclasses choosing only the
 * link type through getLinkType. The first getAction call takes the links model from the part's
 * links sidebar section and the current view URI from the part's URL adapter, then caches the
 * action. Later calls return that same cached action, whatever part is passed.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.collection.ui.AbstractManageCollectionToolbarMenuItemProvider;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.ui.CalmLinksModel;
import com.ibm.rdm.integration.calm.ui.actions.CreateCalmLinkAction;
import com.ibm.rdm.linking.ui.LinksSidebarSection;

import java.net.URI;
import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractLinkToPlanMenuItemProvider extends AbstractManageCollectionToolbarMenuItemProvider
{

	private CreateCalmLinkAction createCalmAction;

	@Override
	public IAction getAction(IWorkbenchPart part, ISelectionProvider provider)
	{

		// Set on every call, before the cache check, so the inherited flag is cleared even when
		// the cached action is returned.
		alwaysVisible= false;
		if (createCalmAction == null) {
			CalmLinksModel model = null;
			LinksSidebarSection section = part.getAdapter(LinksSidebarSection.class);
			if (section != null) {
				model = section.findAdapter(CalmLinksModel.class);
			}

			URL selectedResourceURL = part.getAdapter(URL.class);
			URI curView = null;

			if(selectedResourceURL!=null)
				curView = URI.create(selectedResourceURL.toString());

			// model is still null here when the part has no links sidebar section or the section
			// has no CalmLinksModel adapter, and curView is null when the part has no URL adapter.
			createCalmAction = new CreateCalmLinkAction(model, getLinkType(), curView, true);
		}

		return createCalmAction;
	}

	protected abstract OSLCLinkType getLinkType();
}
