/*
 * Reacts to a project area opting in to configuration management. It fetches the full project area
 * from its handle and derives the area's URI. It then marks that URI as CM-enabled, has the
 * archived-links service process the links stored for the project, and posts a ProjectCmEnabled
 * event. The steps run in order, so the event is posted only if the earlier steps return without
 * throwing.
 */
package com.ibm.rdm.fronting.server.rrs.vvcproxy;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.services.links.IArchivedLinksService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.ProjectCmEnabled;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.configurationmanagement.IProjectAreaOptInParticipant;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Sets the isCmEnabled property.
 */
   public class DngProjectAreaOptInParticipant extends AbstractService implements
    IProjectAreaOptInParticipant {


   /**
    * Receives only a handle, so the item must be fetched before a URI can be derived from it.
    */
   @Override
   public void run(IProjectAreaHandle projectAreaHandle)
       throws TeamRepositoryException {

	 IRepositoryItemService serviceRepositoryItem = (IRepositoryItemService) ServiceManager.getService(this, IRepositoryItemService.class);
	 IProcessServerService serviceProcessServer = (IProcessServerService) ServiceManager.getService(this, IProcessServerService.class);
	 
	 IProjectArea projectArea = (IProjectArea)serviceRepositoryItem.fetchItem(projectAreaHandle, null);
	 // This one URI is the key shared by the opt-in call, the archived-links processing and the
	 // posted event.
	 String sProjectUri = serviceProcessServer.getURIForProcessArea(projectArea);
	  
	 //set isCmEnabled
	 ProjectAreaService.optIn(sProjectUri);
	 
	 //process the archived links that are stored for the recently opted in project
	 IArchivedLinksService serviceArchivedLinks = (IArchivedLinksService)Activator.getInstance().getService(IArchivedLinksService.class);
	 // Runs after optIn, so the archived links are processed for a project already marked as
	 // CM-enabled.
	 serviceArchivedLinks.onProjectOptIn(sProjectUri);

	//fire the project cm enabled event
	 ProjectCmEnabled projectCmEnabledEvent = new ProjectCmEnabled(sProjectUri);
	 ((RRSEventDispatcher)Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(projectCmEnabledEvent);
   }

}
