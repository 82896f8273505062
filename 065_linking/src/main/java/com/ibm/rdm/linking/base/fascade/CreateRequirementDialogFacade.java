/*
 * Extends the link-dialog contract with init, which takes the requirement dialog's setup values,
 * and with getFinalStateInfo for its final state.
 */
package com.ibm.rdm.linking.base.fascade;

import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.IRepository;

import org.eclipse.emf.common.util.URI;

public interface CreateRequirementDialogFacade extends CreateLinkDialogFacade {
	void init(String title, String description, URI rootURI, IRepository defaultDefinedRepository, CreateLinkDialog.LinkCreateType type, URI selectedResource, boolean isDocument, boolean updateLinks, boolean isPrimaryDocument);
	CreateRequirementDialog.FinalStateInfo getFinalStateInfo();
	
	/**
	 * Adds no members, so init and getFinalStateInfo stay abstract beside the four methods the
	 * base class leaves open.
	 */
	public abstract class AbstractCreateRequirementDialogFacade extends CreateLinkDialogFacade.AbstractCreateLinkDialogFacade implements CreateRequirementDialogFacade {
	}	
}
