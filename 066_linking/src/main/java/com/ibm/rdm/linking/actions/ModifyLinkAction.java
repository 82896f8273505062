/*
 * Edits an existing outgoing link through a CreateLinkDialog that is prefilled from that link. The
 * source URI is resolved once in the constructor and picks the dialog's default repository. The
 * link's own state decides whether the dialog starts on a new, an external or an existing target.
 * On OK the helper's modifyLink result replaces the link; on cancel getLink returns null.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.window.Window;

public class ModifyLinkAction extends WorkbenchPartAction {

	ILink link;
	AbstractLinksOutgoingHelper helper;
	URI artifactURI;
	
	public ModifyLinkAction(AbstractLinksOutgoingHelper helper, ILink link) {
		super(helper.getPart());
		this.helper = helper;
		this.link = link;
		// Resolved once at construction and reused by each run.
		this.artifactURI = helper.getSourceURI(link);
	}

	public void run() {

        CreateLinkDialog dialog = new CreateLinkDialog(getWorkbenchPart().getSite().getShell());

		URL resourceUrl = null; // Get the default repostiory used for linking
		try {
			// A missing or malformed source URI leaves resourceUrl null, so the dialog gets no
			// default repository.
			if (artifactURI != null) 
				resourceUrl = new URL(artifactURI.toString());
		} catch (MalformedURLException e) {
		}
		if (resourceUrl != null)
			dialog.setDefaultRepository(RepositoryList.getInstance().findRepositoryForResource(resourceUrl));

		dialog.setDefaultLinkDescription(LinkUtil.getLinkDescription(link));
		//Set the default selection based on the link
		if (LinkUtil.isPlaceholderLink(link))
			dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.NEW);
		else {
			URI uri = helper.getResolvedURI(link);
			// External targets are shown decoded, so a stored "a%20b" appears as "a b" in the
			// dialog.
			if (BaseDocumentUtil.isExternalURI(uri)) {
				dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXTERNAL);
				dialog.setDefaultExternalLinkTarget(URI.decode(uri.toString()));
			} else {
				dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXISTING);
				dialog.setDefaultExistingLinkTarget(uri);
			}
		}
		
		int optionSelected = dialog.open();
		if (optionSelected == Window.OK) {
			URI targetURI = dialog.getLinkTargetURI();
			String linkDescription = null;
	
			// A description typed by the user wins; otherwise the dialog's generated description
			// is used.
			if (dialog.isLinkDescriptionDefined()) {
				linkDescription = dialog.getLinkDescription();
			}
			else {
				linkDescription = dialog.getGeneratedLinkDescription();
			}
			
            Map<Object, Object> options = new HashMap<Object, Object>();
            options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);
            options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
            // The value returned by modifyLink replaces the field, so getLink yields the link
            // exactly as the helper returns it.
            link = helper.modifyLink(link, options);
		}
		else
			link = null;

		
	}
	
	public ILink getLink() {
		return link;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
	 */
	protected boolean calculateEnabled() {
		
		// Enablement depends only on having a helper, which is fixed at construction.
		if (helper != null) {
			return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();		
		// Clears the workbench part reference after the superclass has disposed.
		setWorkbenchPart(null);
	}
}
