/*
 * Opens a requirement dialog pre-filled from an existing outgoing link and, when the user
 * confirms, rewrites that link so it points at the chosen requirement. The constructor asks the
 * helper for the link's source URI once. run() turns that URI into a URL to find the repository,
 * shows the dialog, then passes new href, title and relation values to helper.modifyLink. The link
 * returned by modifyLink replaces the stored one, so getLink reflects the change.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.dialogs.Dialog;

public class ModifyRequirementAction extends WorkbenchPartAction {

	ILink link;
	AbstractLinksOutgoingHelper helper;
	URI artifactURI;
	
	public ModifyRequirementAction(AbstractLinksOutgoingHelper helper, ILink link) {
		super(helper.getPart());
		this.helper = helper;
		this.link = link;
		this.artifactURI = helper.getSourceURI(link);
	}

	public void run(){
		
		// If the URI is not a valid URL, the error is logged and resourceUrl stays null, so the
		// default-repository step below is skipped.
		URL resourceUrl = null;
		try {
			resourceUrl = new URL(artifactURI.toString());
		} catch (MalformedURLException e) {			
			RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e.getMessage(), Status.OK, e, 4);
		}
		
		ProjectUtil.getInstance().getProjectName(resourceUrl);
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceUrl);
		
		CreateRequirementDialog dialog = new CreateRequirementDialog(getWorkbenchPart().getSite().getShell()
				, link.getAlternative(), null,  artifactURI, repository, CreateLinkDialog.LinkCreateType.EXISTING, link.getHref(), false, true);

		if( resourceUrl != null ) {
			dialog.setDefaultRepository(RepositoryList.getInstance().findRepositoryForResource(resourceUrl));			
		}

		if (dialog.open() == Dialog.OK) {
			CreateRequirementDialog.FinalStateInfo fsInfo = dialog.getFinalStateInfo();
			if (fsInfo != null){
				URI targetURI = fsInfo.requirementURI;
				String linkDescription = null;
				// A description the user typed wins; otherwise the dialog's generated description
				// becomes the link title.
				if (dialog.isLinkDescriptionDefined())
					linkDescription = dialog.getLinkDescription();
				else
					linkDescription = dialog.getGeneratedLinkDescription();
							
				Map<Object,Object> options = new HashMap<Object,Object>();
				options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
				options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);
				options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact"); //$NON-NLS-1$
				// modifyLink may hand back a different link object, so the field is reassigned.
				link = helper.modifyLink(link, options);
			}

		}

	}
	
	
	public ILink getLink() {
		return link;
	}

	@Override
	protected boolean calculateEnabled() {
		// Enablement depends only on having a helper, not on the link or the URI.
		if (helper != null)
			return true;
		
		return false;
	}
	
}
