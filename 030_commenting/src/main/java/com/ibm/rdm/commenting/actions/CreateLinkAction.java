/*
 * Creates hyperlinks in rich text by opening a CreateLinkDialog and turning its result into an
 * AnchorDescriptor. launchDialog presets the dialog's label, create type and repository from the
 * URL of the resource holding the selection. The filterRequirements field, set through
 * setFilterRequirements before the dialog opens, decides whether the dialog filters artifact
 * types. calculateEnabled blocks the action when the selection already holds an anchor. The static
 * init(IAction) gives an action this action's id, command id, icons and labels.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.commenting.ui.RDMCommentsPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

public class CreateLinkAction extends AbstractLinkAction implements ISelectionChangedListener {

	/**
	 * Read every time launchDialog runs; the commenting action factory sets it to false.
	 */
	private boolean filterRequirements = true;
	
	public CreateLinkAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * Cancel gives an AnchorDescriptor with a null target and a null description. OK gives the
	 * chosen target and the label, and the label is null when it still equals the default passed
	 * in.
	 */
	protected AnchorDescriptor launchDialog(URI repositoryLink, String description) {
		CreateLinkDialog dlg = new CreateLinkDialog(getShell());
		
		//Show artifacts only if the action has specifically been configured to do so
		dlg.setFilterTypes(filterRequirements);
		
		// the description param is the default label for the link to create
        description = (description != null) ? description : "";
        dlg.setDefaultLinkDescription(description);
        dlg.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXISTING);
        
        // Takes the resource URI from the EMF model at the start of the selection range, so that
        // model must be an EObject in a resource.
        URI resourceURI = ((EObject)getSelectionRange().begin.part.getModel()).eResource().getURI(); 
        URL myURL = null;
        try{
            // A URI that is not a valid URL leaves myURL null, and the repository defaults are
            // then skipped.
            myURL = new URL(resourceURI.toString());
        }catch(MalformedURLException e){
        	//intentionally empty
        	//no need to log
        }
        if(myURL!=null){
            // The repository may be null, and it is passed to the dialog as the default either
            // way.
            Repository defaultRepo = RepositoryList.getInstance().findRepositoryForResource(myURL);
            dlg.setDefaultRepository(defaultRepo);
            String projectName = ProjectUtil.getInstance().getProjectName(myURL);
            if (defaultRepo != null) {
                defaultRepo.getProject(projectName);
            }
        }
        int result = dlg.open();
		if (result == Window.OK) {
			//Check if user had set the description  
			String desc = dlg.getLinkDescription();
			// When the label is left empty, the target's short name is fetched from its
			// repository. If no repository matches, the label stays empty.
			if (desc.equals("")) {
			    try {
                    URL myResourceURL = new URL(dlg.getLinkTargetURI().toString());
                    Repository myResRepository = RepositoryList.getInstance().findRepositoryForResource(myResourceURL);
                    if (myResRepository != null) {
                        Entry resourceLink = FetchProperties.fetch(myResRepository.getJFSRepository(),
                            dlg.getLinkTargetURI().toString(), Entry.class);
                        desc = resourceLink.getShortName();
                    }
                }
                catch (MalformedURLException e) {
                    RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
                };
			    
			}
			// For example, with the default "Spec", a user who keeps "Spec" gets a null
			// description rather than the default text.
			if(desc.equals(description))
			    desc = null;
			return new AnchorDescriptor(dlg.getLinkTargetURI(), desc);
		}
		// user hit cancel, so do nothing
		return new AnchorDescriptor(null, null);
	}

	/**
	 * Delegates to the static init so that this action and any other action passed to init share
	 * the same id, command id, icons and labels.
	 */
	protected void init() {
		init(this);
	}

	@Override
	protected boolean calculateEnabled() {
		if(super.calculateEnabled()){
			// Adds one rule to the inherited check: no anchor may already sit in the contracted
			// selection, so a link cannot be created over an existing one.
			if(findSelectedAnchor(getContractedRange()) == null){
				return true;
			}
		}
		return false;
	}

	public static IAction init(IAction action) {
		action.setId("com.ibm.rdm.richtext.link"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.richtext.link"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_HYPERLINK);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_HYPERLINK);
		action.setToolTipText(Messages.CreateLinkAction_CreateLinkTooltip);
		action.setText(Messages.CreateLinkAction_CreateLink);
		return action;
	}

	 /**
	  * Ignores the event's contents and only calls the inherited update().
	  */
	 public void selectionChanged(final SelectionChangedEvent event) {
	  		update();
	 }


	/**
	 * Takes effect the next time launchDialog runs, so it must be called before the action runs.
	 */
	public void setFilterRequirements(boolean filter) {
		this.filterRequirements = filter;
	}
}
