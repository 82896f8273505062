/*
 * Creates a separate Usecase-style Actor artifact for an actor on a use case diagram and links the
 * diagram element to it. Both calculateEnabled and run read the first selected edit part through
 * getActorRef, so run expects to be called only after enablement was computed on that same
 * selection. run fills the new-actor wizard's defaults from the diagram's project, folder and
 * element name. When the wizard finishes, it copies the description into a blank artifact, points
 * the ActorRef at it, recolors the node, notifies the editor's link helper and opens the artifact.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.ba.usecase.ui.Messages;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.ActorEditPart;
import com.ibm.rdm.ba.usecase.ui.util.UseCaseDiagramColorConstants;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

/**
 * Create a New Child artifact of an Actor diagram element.
 * The New Child Artifact is of type Actor.  To be enabled the selected 
 * diagram element must be of the ActorEditPart graphical class.
 * 
 *
 */
public class CreateActorAction extends AbstractCreateAction {
	
	/**
	 * ACTION_ID
	 */
	public final static String ACTION_ID = "com.ibm.rdm.ba.actor"; //$NON-NLS-1$
	/**
	 * Holds the same part the superclass constructor casts; getActorRef and run read this field
	 * rather than the inherited one.
	 */
	private BaseDiagramEditor editor;
	
    /**
     * Constructor
     * @param part
     */
    public CreateActorAction(IWorkbenchPart part) {
        // The superclass constructor also casts the part to BaseDiagramEditor, so a part of any
        // other type fails there with a ClassCastException.
        super(part);
		editor = (BaseDiagramEditor)part;
    }

    /**
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#init()
     */
    protected void init() {
        super.init();
        // One id serves as both action id and command definition id, so key bindings to that
        // command reach this action.
        setId(ACTION_ID);
		setActionDefinitionId(ACTION_ID);
        setText(Messages.CreateActorAction_0);
        setToolTipText(Messages.CreateActorAction_1);
    }

    /**
     * Run the action.  Open the wizard to create a new child artifact.
     */
    public void run() {
        // A null wizard means creating it failed and was logged, and the action then does nothing.
        NewDocumentWizard wizard = getNewDocumentWizard();
        if (wizard != null) {
            // The wizard does not open the editor itself; the action opens it at the end, after
            // the link and diagram updates.
            wizard.setOpenEditor(false);
            wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);

			// Assumes the action is enabled: getActorRef returns null unless the first selected
			// part is an ActorEditPart, and the next line dereferences the result.
			ActorRef actor = getActorRef();
			URI resourceURI = actor.eResource().getURI();
			URL currentURL = null;
			try {
				// The diagram resource's URI becomes a URL used to look up its project and parent
				// folder as wizard defaults; if it is malformed, the error is logged and null is
				// passed on.
				currentURL = new URL(resourceURI.toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log(UseCaseUIPlugin.getPluginId(), e);
			}
			Project project = ProjectUtil.getInstance().getProject(currentURL);
			FolderTag folder = FolderUtil.getParentFolder(project, currentURL);
			wizard.setDefaultFolder(folder);            
			// Line breaks become spaces and the name is trimmed, e.g. "Bank\r\nClerk " gives "Bank
			// Clerk"; a name containing < or > gives null.
			wizard.setDefaultResourceName(getSuggestedArtifactName(actor));
			wizard.setDefaultProject(project);
			
            WizardDialog wizardDialog = new WizardDialog(getWorkbenchPart().getSite().getShell(), wizard);
            if (wizardDialog.open() == WizardDialog.OK) {
            	URI createdURI = wizard.getCreatedURI();
    			// With no template the new artifact starts blank, so the element's description is
    			// converted to a rich text body, set as its details and saved; template content is
    			// left as is.
    			if (wizard.getTemplateURL() == null) {
    				ResourceSet resourceSet = new CommonResourceSetImpl();
    				Resource res = resourceSet.getResource(createdURI, true);
    				// Expects the Actor to be the resource's first root object.
    				Actor createdActor = (Actor)res.getContents().get(0);
    				
    				createdActor.setDetails(ElementDescriptionHelper.toBody(actor.getDescription()));
    				try {
    					res.save(Collections.EMPTY_MAP);
    				} catch (IOException e) {
    					RDMPlatform.log(UseCaseUIPlugin.getPluginId(), e);
    				}
    			}

    			/* Link the new artifact back to the diagram element */
            	Link link = RichtextFactory.eINSTANCE.createLink(); 
            	link.setHref(createdURI);
            	link.setTitle(Messages.CreateActorAction_5);
            	// Once the ref holds this link, calculateEnabled returns false, so the action is
            	// disabled for this element.
            	actor.setActor(link);
            	// The element's name is replaced with the name entered on the wizard's first page.
            	actor.setName(wizard.getStartingPage().getName());
        		
            	/* Link the new artifact to the shared file */
            	GraphicalEditPart selectedEditPart =  (GraphicalEditPart)getSelectedObjects().get(0);
				// Only an ActorEditPart is reloaded, recolored and refreshed; the link helper and
				// open-editor steps below run either way.
				if (selectedEditPart instanceof ActorEditPart) {
					((ActorEditPart)selectedEditPart).loadActorAndUpdateEmbed(false);
					
    				/* Change the shared element color */
    				Object model = ((ActorEditPart)selectedEditPart).getModel();
    				if (model instanceof View) {
    					View view = (View) model;
    					FillStyle fillStyle = (FillStyle) view.getStyle(NotationPackage.Literals.FILL_STYLE);
    					if (fillStyle != null) {
    						// Notation stores colors as integers, hence the conversion; a view
    						// without a FillStyle keeps its color.
    						fillStyle.setFillColor(FigureUtilities.colorToInteger(UseCaseDiagramColorConstants.sharedFillColor));
    					}
    				}    				    		

					((ActorEditPart)selectedEditPart).refresh();
					
					/* Update the edit part's description helper (so hover text has new description) */
					((ActorEditPart)selectedEditPart).updateDescriptionHelper();
				}            	
				// Notifies the editor's outgoing-links helper of the new link; the cast assumes
				// the editor supplies this adapter.
				AbstractLinksOutgoingHelper linksHelper = ((AbstractLinksOutgoingHelper)editor.getAdapter(AbstractLinksOutgoingHelper.class));
				linksHelper.linksChanged();
				
				/* Open the new shared artifact in an editor */    			
				EditorInputHelper.openEditor(createdURI);
            }           
        }
    }

    /**
     * Answer the NewDocumentWizard that is launched to collect information
     * for the new actor.
     * 
     * @return
     */
	private NewDocumentWizard getNewDocumentWizard() {
	    IWizardRegistry registry = PlatformUI.getWorkbench().getNewWizardRegistry();
		// Looks up the new-actor wizard by its registered id; a CoreException while creating it is
		// logged and null returned.
		IWizardDescriptor descriptor = registry.findWizard("com.ibm.rbp.ui.actor.wizards.new"); //$NON-NLS-1$
		NewDocumentWizard wizard = null;
        try {
            wizard = (NewDocumentWizard) descriptor.createWizard();
        } catch (CoreException e) {
			RDMPlatform.log(UseCaseUIPlugin.getPluginId(), e);
        }
        return wizard;
    }

    /**
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
     */
	protected boolean calculateEnabled() {
		ActorRef actor = getActorRef();
		// True only for an actor element not yet linked to an artifact.
		if (actor != null && actor.getActor() == null) {
			return true;
		}
		return false;
	}

    /*
     * get the actor reference of the selected actor edit part
     */
	private ActorRef getActorRef() {
		// Reads the selection from the editor's diagram viewer; no viewer or an empty selection
		// gives null.
		GraphicalViewer gv = editor.getDiagramGraphicalViewer();
	    if (gv != null) {
	        List epts = gv.getSelectedEditParts();
	        if (epts != null && epts.size() > 0) {
	        	// Only the first selected part counts; its model is expected to be a Node whose
	        	// element is an ActorRef.
	        	EditPart ep = (EditPart) epts.get(0);
	        	if (ep instanceof ActorEditPart) {
	        		return (ActorRef) ((Node) ep.getModel()).getElement();
	        	}	        	
	        }
	    }					
	    return null;
	}
}
