/*
 * Adds a link from the single selected GEF edit part to an artifact. The action is enabled only
 * when the part adapts to AbstractLinksHelper and, if it is an IFragment2, allows linking. On run
 * it reads the location id and description from the part's fragment and asks LinkingFacade for a
 * link through a dialog on the workbench window shell. It then hands the resulting href and title
 * to the helper's createLink.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.actions.IMiniAction;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IFragment2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class AddLinkAction extends SingleSelectionAction implements IMiniAction, IAddLinkAction {

	/**
	 * Reuses the image descriptor set in init, so the normal icon and the mini icon are the same
	 * add_link.gif.
	 */
	public ImageDescriptor getMiniIcon() {
		return getImageDescriptor();
	}
	
	public AddLinkAction(IWorkbenchPart part, EditPartViewer viewer) {
		super(part);
        setSelectionProvider(viewer);
	}
	
	/**
	 * Get the fragment implied by the selection or the GEF EditPart
	 */
	public IFragment getSelectedFragment() {
		EditPart editpart = getSelectedPart();
		if (editpart == null) 
			return null;
		// A part that is itself an IFragment is used directly; otherwise the part's adapter
		// supplies one, which may be null.
		return editpart instanceof IFragment ? (IFragment) editpart : editpart.getAdapter(IFragment.class);
	}
		
	/**
	 * Get the single selected edit part
	 */
	@Override
	public EditPart getSelectedPart() {
		// Requires a non-empty selection whose first element is an EditPart; any other element
		// fails the cast.
		return (EditPart) getSelectedObjects().get(0);
	}
	
	protected void init() {
		setId("com.ibm.rdm.linking.actions.addlink"); 
		setActionDefinitionId("com.ibm.rdm.linking.actions.addlink");
		setText(Messages.AddLinkAction_AddLink);
		setToolTipText(Messages.AddLinkAction_LinkToArtifacts);
		setImageDescriptor(ImageDescriptor.createFromFile(AddLinkAction.class, "add_link.gif")); 
	}

	protected boolean calculateEnabled(EditPart editpart) {
		AbstractLinksHelper helper =editpart.getAdapter(AbstractLinksHelper.class);
		// An IFragment2 that refuses linking disables the action even if it adapts to a helper.
		if(editpart instanceof IFragment2 && !((IFragment2)editpart).allowLinking())
		{
			return false;
		}
		else if(helper != null)
		{
			return true;
		}
		
		return false;
	}

	public void run() {
		
		
		IFragment fragment = getSelectedFragment();
		if (fragment == null)
			return;

		String elementId = fragment.getLocationId();
		String description = fragment.getLocationDescription();
		
		AbstractLinksHelper helper = getSelectedPart().getAdapter(AbstractLinksHelper.class);
		
		if (helper != null) {
            ILink targetLink = LinkingFacade.getInstance().createGenericElementLink(getWorkbenchPart().getSite().getWorkbenchWindow().getShell(),
                elementId, description, null);
            // When the facade returns null, no link is created and nothing changes.
            if (targetLink != null) {
                URI targetURI = targetLink.getHref();
                String linkDescription = targetLink.getAlternative();
                
                Map<Object, Object> options = new HashMap<Object, Object>();
                // The href is stored as the URI's string form under LINK__HREF, and the link's
                // alternative text becomes the title.
                options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
                options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);
                helper.createLink(options);
            }

		}
	}
}
