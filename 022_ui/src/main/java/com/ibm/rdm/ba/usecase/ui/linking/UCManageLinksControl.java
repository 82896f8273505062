/*
 * Link management control that stops users from deleting the link to the shared actor or shared
 * use case of the selected diagram part. Other parts use the inherited delete rule.
 */
package com.ibm.rdm.ba.usecase.ui.linking;

import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.ActorEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.ui.LinkManagementControl;

import org.eclipse.swt.widgets.Shell;

public class UCManageLinksControl extends LinkManagementControl {

	public UCManageLinksControl(Shell parent) {
		super(parent);
		
	}
	
	@Override
	protected boolean canDelete(ILink selectedLink){
		// An actor part allows deleting any link except the one whose link object equals its
		// shared actor. A use case part applies the same check with its shared use case.
		if (linksHelper.getPart() instanceof ActorEditPart){
			ActorEditPart actorEP = (ActorEditPart)linksHelper.getPart(); 
			return !selectedLink.getLinkObject().equals(actorEP.getSharedActor());
		}
		
		if (linksHelper.getPart() instanceof UseCaseEditPart){
			UseCaseEditPart usecaseEP = (UseCaseEditPart)linksHelper.getPart();
			return !selectedLink.getLinkObject().equals(usecaseEP.getSharedUsecase());
		}
		return super.canDelete(selectedLink);
	}

}
