/*
 * Creates a separate Usecase artifact for a use case on a diagram and links the diagram element to
 * it. Both calculateEnabled and run locate the element through getUsecaseRef, which reads the
 * first selected edit part, so run assumes enablement was computed on that same selection. Before
 * the wizard opens, run seeds its defaults with the diagram's project, parent folder and the
 * element's cleaned name. On finish, it copies the description into a blank artifact, links the
 * UsecaseRef to it, recolors the node, notifies the editor's link helper and opens the artifact.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.usecase.Usecase;
import com.ibm.rdm.ba.usecase.ui.Messages;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.ba.usecase.ui.util.UseCaseDiagramColorConstants;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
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
 * Create a New Child artifact of a UseCase diagram element.
 * The New Child Artifact is of type UseCase.  To be enabled the selected 
 * diagram element must be of the UseCaseEditPart graphical class.
 * 
 *
 */
public class CreateUsecaseAction extends AbstractCreateAction {

	/**
	 * ACTION_ID
	 */
	public final static String ACTION_ID = "com.ibm.rdm.ba.usecase_resource"; //$NON-NLS-1$
	
    /**
     * Constructor
     * @param part
     */
    public CreateUsecaseAction(IWorkbenchPart part) {
        // There is no field of its own here: the inherited editor, cast by the superclass
        // constructor, is what getUsecaseRef and run use.
        super(part);
    }

    /**
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#init()
     */
    protected void init() {
        super.init();
        // The same id is used as action id and command definition id, so key bindings for that
        // command trigger this action.
        setId(ACTION_ID);
		setActionDefinitionId(ACTION_ID);
        setText(Messages.CreateUsecaseAction_0);
        setToolTipText(Messages.CreateUsecaseAction_1);
    }

    /**
     * Run the action.  Open the wizard to create a new child artifact.
     */
    public void run() {
        // A null result means wizard creation failed and was logged; nothing else happens.
        NewDocumentWizard wizard = getNewDocumentWizard();
        if (wizard != null) {
            // The action opens the editor itself at the end, after linking and updating the
            // diagram, so the wizard must not.
            wizard.setOpenEditor(false);
            wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);

			// Non-null only when the first selected part is a UseCaseEditPart; the next line
			// relies on that.
			UsecaseRef usecase = getUsecaseRef();
			URI resourceURI = usecase.eResource().getURI();
			URL currentURL = null;
			try {
				// The EMF URI becomes a URL to find the diagram's project and parent folder; a
				// malformed URI is logged and null is passed to those lookups.
				currentURL = new URL(resourceURI.toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log(UseCaseUIPlugin.getPluginId(), e);
			}
			Project project = ProjectUtil.getInstance().getProject(currentURL);
			FolderTag folder = FolderUtil.getParentFolder(project, currentURL);
			wizard.setDefaultFolder(folder);
			
			// Line breaks become spaces and the name is trimmed, e.g. "Place\nOrder" gives "Place
			// Order"; names with < or > give null.
			wizard.setDefaultResourceName(getSuggestedArtifactName(usecase));
			wizard.setDefaultProject(project);
			
            WizardDialog wizardDialog = new WizardDialog(getWorkbenchPart().getSite().getShell(), wizard);
            if (wizardDialog.open() == WizardDialog.OK) {
            	URI createdURI = wizard.getCreatedURI();
    			// Only a blank, template-free artifact receives the element's description,
    			// converted to a rich text body and saved at once.
    			if (wizard.getTemplateURL() == null) {
    				ResourceSet resourceSet = new CommonResourceSetImpl();
    				Resource res = resourceSet.getResource(createdURI, true);
    				// Expects the Usecase to be the first root object in the resource.
    				Usecase createdUsecase = (Usecase)res.getContents().get(0);
    				
    				createdUsecase.setDetails(ElementDescriptionHelper.toBody(usecase.getDescription()));
    				try {
    					res.save(Collections.EMPTY_MAP);
    				} catch (IOException e) {
    					RDMPlatform.log(UseCaseUIPlugin.getPluginId(), e);
    				}
    			}

    			/* Link the new artifact back to the diagram element */
            	Link link = RichtextFactory.eINSTANCE.createLink(); 
            	link.setHref(createdURI);
            	link.setTitle(Messages.CreateUsecaseAction_5);
            	// After this link is set, calculateEnabled returns false for this element.
            	usecase.setUsecase(link);
            	// The element takes the name entered on the wizard's first page.
            	usecase.setName(wizard.getStartingPage().getName());
        		
            	/* Link the new artifact to the shared file */
            	GraphicalEditPart selectedEditPart =  (GraphicalEditPart)getSelectedObjects().get(0);
				// Reloading, recoloring and refreshing happen only for a UseCaseEditPart; the link
				// notification and editor opening below run either way.
				if (selectedEditPart instanceof UseCaseEditPart) {
					((UseCaseEditPart)selectedEditPart).loadUsecaseAndUpdateEmbed(false);
					
					/* Change the shared element color */
    				Object model = ((UseCaseEditPart)selectedEditPart).getModel();
    				if (model instanceof View) {
    					View view = (View) model;
    					FillStyle fillStyle = (FillStyle) view.getStyle(NotationPackage.Literals.FILL_STYLE);
    					if (fillStyle != null) {
    						// The fill color is stored as an integer in the notation model; views
    						// without a FillStyle are left unchanged.
    						fillStyle.setFillColor(FigureUtilities.colorToInteger(UseCaseDiagramColorConstants.sharedFillColor));
    					}
    				}    				    		

					((UseCaseEditPart)selectedEditPart).refresh();
					
					/* Update the edit part's description helper (so hover text has new description) */
					((UseCaseEditPart)selectedEditPart).updateDescriptionHelper();
				}
				// The cast assumes the editor supplies this adapter; the helper is told that
				// outgoing links changed.
				AbstractLinksOutgoingHelper linksHelper = ((AbstractLinksOutgoingHelper)editor.getAdapter(AbstractLinksOutgoingHelper.class));
				linksHelper.linksChanged();
				
				/* Open the new shared artifact in an editor */    			
				EditorInputHelper.openEditor(createdURI);
            }           
        }
    }

    /**
     * Answer the NewDocumentWizard that is launched to collect information
     * for the new use case.
     * 
     * @return
     */
	private NewDocumentWizard getNewDocumentWizard() {
	    IWizardRegistry registry = PlatformUI.getWorkbench().getNewWizardRegistry();
		// Looks up the new-use-case wizard by its registered id; a CoreException is logged and
		// null returned.
		IWizardDescriptor descriptor = registry.findWizard("com.ibm.rbp.ui.usecase.wizards.new"); //$NON-NLS-1$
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
		UsecaseRef usecase = getUsecaseRef();
		// Enabled only for a use case element not yet linked to an artifact.
		if (usecase != null && usecase.getUsecase() == null) {
			return true;
		}
		return false;
	}

    /*
     * get the use case reference of the selected use case edit part
     */
	private UsecaseRef getUsecaseRef() {
		// Uses the editor's diagram viewer selection; no viewer or an empty selection gives null.
		GraphicalViewer gv = editor.getDiagramGraphicalViewer();
	    if (gv != null) {
	        List epts = gv.getSelectedEditParts();
	        if (epts != null && epts.size() > 0) {
	        	// Only the first selected part is checked; its model is expected to be a Node
	        	// whose element is a UsecaseRef.
	        	EditPart ep = (EditPart) epts.get(0);
	        	if (ep instanceof UseCaseEditPart) {
	        		return (UsecaseRef) ((Node) ep.getModel()).getElement();
	        	}	        	
	        }
	    }					
	    return null;
	}
}
