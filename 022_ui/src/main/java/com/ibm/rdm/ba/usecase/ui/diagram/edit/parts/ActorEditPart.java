/*
 * Shows a use case actor node as an SVG image with a wrapping name label, and keeps a linked
 * (shared) actor in step with the artifact its link points to. When the model element holds a
 * link, the constructor resolves it through the linking facade. It copies the linked name and
 * description into the model, or sets a not-found flag when resolution fails. The figure then uses
 * that flag to pick a reuse image, or a broken-reuse image with an error tooltip. Opening the node
 * opens the linked artifact, and adapter lookups lazily build the links helper and a read-only
 * description helper.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editpolicies.ConnectionLabelsEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.decoration.DescriptionDecorationControl;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ImageDecoration;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.figures.IImageElementFigure;
import com.ibm.rdm.ba.ui.diagram.figures.ImageElementNodeFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;
import com.ibm.rdm.ba.usecase.ui.Messages;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.ActorHaloEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.ActorItemSemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.AssociationCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.elementproperties.UsecasePropertiesUtil;
import com.ibm.rdm.ba.usecase.ui.linking.UCLinksHelper;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.Request;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ActorEditPart extends DecoratedElementShapeEditPart implements ImageDecoration {
	/**
	 * Image URL chosen by createSVG and shared with the inner figure; null means the next
	 * createSVG must choose again, which refresh forces.
	 */
	private URL actorSVGURL;
    /**
     * Only loadActorAndUpdateEmbed sets this, on failed resolution; createSVG reads it, so it must
     * be set before the image is built for the broken image and tooltip to appear.
     */
    private boolean linkedActorNotFound = false;
    
	/**
	 * Rich text form of the linked actor's description, kept so the read-only description popup
	 * can show it.
	 */
	private Body descriptionBody;
	/**
	 * Name read from the link's alternative text; stays null until a link resolves with a name.
	 */
	private String sharedActorName;
    
    /**
     * Rectangle without an outline whose children are the actor image followed by the name label;
     * refresh keeps that order by re-adding the label after the rebuilt image.
     */
    public class ActorFigure extends RectangleFigure implements IImageElementFigure {
		private WrapLabel nameLabel;
		private FixedSizeScalableImageFigure sif;
		
		public IFigure getImageFigure() {
			return getCurrentScalableImage();
		}

		public ScalableImageFigure getCurrentScalableImage() {
			return sif;
		}

		public ActorFigure() {
			setOutline(false);
			createContents();
		}
		
		public void createContents(){
            nameLabel = new BAWrapLabel();
            nameLabel.setText(""); //$NON-NLS-1$
            
            // The image is added before the label so that it is the first child.
            createSVG();
            
            add(nameLabel);
		}
		protected void createSVG(){

			// A URL is chosen only when none is cached, so repeated builds reuse the same image
			// until refresh clears it.
			if(actorSVGURL == null){
				// A linked actor gets the reuse variant of the actor image; an unlinked one gets
				// the default actor image.
				if(getSharedActor() != null){
					String svgImage = "REUSE"; //$NON-NLS-1$
					if (isLinkedActorNotFound()) {
						svgImage = "REUSE_BROKEN"; //$NON-NLS-1$
                        String sharedActorURIString = getSharedActor().getHref().toString();
                        // The tooltip shows the actor's name and the text after the last slash of
                        // the href, e.g. "a/b/c" gives "c"; an href without a slash is used whole,
                        // since lastIndexOf returns -1 and substring(0) keeps everything.
                        String errorText = NLS.bind(Messages.Artifact_Not_Found, getActorRef().getName(), sharedActorURIString.substring(sharedActorURIString.lastIndexOf(RDMConstants.FORWARD_SLASH) + 1));
                    	Label label = new Label(errorText);
                    	label.setBorder(new MarginBorder(1,2,1,2));
                    	setToolTip(label);
					}
					actorSVGURL = UsecasePropertiesUtil.getProperties(UsecasecontextPackage.Literals.ACTOR_REF).getSVGURL(svgImage);
				}else{
					actorSVGURL = UsecasePropertiesUtil.getDefaultSVG(UsecasecontextPackage.Literals.ACTOR_REF);
				}
			}
			
			// A new image figure is made on every call and pinned to the actor type's minimum
			// size.
			sif = new FixedSizeScalableImageFigure(RenderedImageFactory.getInstance(actorSVGURL), true, false, true);
			sif.setFixedSize(UsecasePropertiesUtil.getMinimumSize(UsecasecontextPackage.Literals.ACTOR_REF));
            add(sif);
		}

		public WrapLabel getNameLabel() {
			return nameLabel;
		}
		
		@Override
		public void setForegroundColor(Color fg) {
			super.setForegroundColor(fg);
			sif.setForegroundColor(BAColorUtil.darker(fg));
		}

		@Override
		public void setBackgroundColor(Color bg) {
			sif.setBackgroundColor(bg);
		}
		
		/**
		 * Call after the link or the not-found flag changes, so that the reuse, broken or default
		 * image is chosen again.
		 */
		public void refresh() {
			// clear svg so that it rebuilds it next time
			actorSVGURL = null;
			// remove the name label too so it is re-added after the rebuilt image
			remove(nameLabel);
			remove(sif);
			createSVG();
			add(nameLabel);
		}
	}

	/**
	 * Resolves a linked actor at construction, so the model's name, description and not-found flag
	 * are current before the figure is first built.
	 */
	public ActorEditPart(View view) {
		super(view);
        if (getSharedActor() != null ) {
            loadActorAndUpdateEmbed(true);
        }
	}
	
	/**
	 * Once the part joins a viewer, a linked actor tells the editor's outgoing-links helper, if
	 * the editor adapts to one, that links changed.
	 */
	public void addNotify() {
		super.addNotify();
		if (getSharedActor() != null ) {
    		DefaultEditDomain editDomain= (DefaultEditDomain) getViewer().getEditDomain();
    		AbstractLinksOutgoingHelper helper = editDomain.getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
    		if (helper != null) {
        		helper.linksChanged();
    		}
		}
	}
	
    /**
     * Loads the actor from the link adapter and updates its name and description.
     * @param constructorCall if true, model notifications are suppressed while updating
     */
    public void loadActorAndUpdateEmbed(boolean constructorCall) {
        // Does nothing for an unlinked actor.
        if ( getSharedActor() != null ) {
            try {
                String href = getSharedActor().getHref().toString();
                if (href != null) {
                    Shell shell = null;
                    // The active window's shell is passed only when shouldCheckLink allows it;
                    // otherwise the facade receives null.
                    if (shouldCheckLink())
                      shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                    ILink linkInfo = LinkingFacade.getInstance().getLinkProperties(shell, getActorRef().getId(), href);
                    if (linkInfo != null) {
                        // The link's alternative text becomes the actor name and its relation text
                        // becomes the description.
                        sharedActorName = linkInfo.getAlternative();
                        String description = linkInfo.getRelation();
                        // With no name, the model is left untouched and the not-found flag stays
                        // as it was.
                        if ( sharedActorName != null ) {
                            if (constructorCall) {
                                // During construction, EMF notification delivery on the ActorRef
                                // is switched off, so these model writes send no change events; it
                                // is switched back on right after.
                                getActorRef().eSetDeliver(false);
                            }
                            getActorRef().setName(sharedActorName);
                            descriptionBody = ElementDescriptionHelper.toBody(description);
                            getActorRef().setDescription(descriptionBody);
                            if (constructorCall) {
                                getActorRef().eSetDeliver(true);
                            }
                        }
                    } else {
                        setLinkedActorNotFound(true);
                    }
                } else {
                    setLinkedActorNotFound(true);
                }
            } catch (RuntimeException ex) {
                setLinkedActorNotFound(true);
            }
        }
    }

    /**
     * Returns false when no workbench is running or the active editor has unsaved changes, and
     * true otherwise, including when there is no active window, page or editor.
     */
    private boolean shouldCheckLink() {
	     if (!PlatformUI.isWorkbenchRunning())
	       return false;
	     else if (PlatformUI.getWorkbench()!=null){
	       IWorkbenchWindow wbWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	       if (wbWindow != null){
	         IWorkbenchPage page = wbWindow.getActivePage();
	         if (page != null) {
	           IEditorPart part = page.getActiveEditor();
	           if (part != null){
	             return !part.isDirty();
	           }
	         }
	       }
	     }
        return true;
    }
    
    public void setLinkedActorNotFound( boolean linkedActorNotFound ) {
        this.linkedActorNotFound = linkedActorNotFound;
    }

    public boolean isLinkedActorNotFound() {
        return linkedActorNotFound;
    }

	/**
	 * Policies are registered by role string; a role that super also installs is replaced by the
	 * one given here.
	 */
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();		

		installEditPolicy("GraphicalNodeEditPolicy", new AssociationCreationGraphicalNodeEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SemanticPolicy", new ActorItemSemanticEditPolicy()); //$NON-NLS-1$
		installEditPolicy("ConnectionLabelsPolicy", new ConnectionLabelsEditPolicy()); //$NON-NLS-1$
		installEditPolicy("Selection Feedback", new ActorHaloEditPolicy()); //$NON-NLS-1$
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy()); //$NON-NLS-1$
	}

	protected IFigure createNodeShape() {
		// The figure is stored in primaryShape, which the colour setters, getActorFigure and
		// getCurrentDecoration read.
		ActorFigure figure = new ActorFigure();
		return primaryShape = figure;
	}

	//Provide specific behaviour for Actor node to open links
	public void performRequest(Request request) {
	    // On an open request, a linked actor opens its target, with the href normalised by the
	    // resource set's URI converter; an unlinked actor gets the inherited handling.
	    if ("open" == request.getType()) { //$NON-NLS-1$
	        ActorRef actor = (ActorRef)((Node)getModel()).getElement();
	
	        Link actorLink = actor.getActor();
	        if(actorLink != null){
	            URI actorURI = actor.eResource().getResourceSet().getURIConverter().normalize(actorLink.getHref());
	            EditorInputHelper.openEditor(actorURI);
	        }else{
	            super.performRequest(request);
	        }
	    } else if ("add children" == request.getType()) { //$NON-NLS-1$
	        super.performRequest(request);
	    } else {
	        super.performRequest(request);
	    }
	}
	
	public Object getAdapter(Class key) {
		// For a linked actor, the read-only helper is built only when no helper exists and
		// isCustomDescription is false, and the flag then stops rebuilding; for an unlinked actor
		// the flag is cleared and the inherited helper is used.
		if (ElementDescriptionHelper.class.equals(key)){
			//lazy create description helper
			if (getSharedActor() != null) {
				if ( descriptionHelper == null && !isCustomDescription ) {
				    isCustomDescription = true;	
					updateDescriptionHelper();
				}
				return descriptionHelper;
			}else{
				isCustomDescription = false;
				return super.getAdapter(key);
			}
		} else if(AbstractLinksHelper.class.equals(key)){
			//lazy create links helper
			if(linksHelper == null){
				linksHelper = new UCLinksHelper(this, UsecasecontextPackage.Literals.ACTOR_REF__ACTOR);
			}
			return linksHelper;
		}
		return super.getAdapter(key);
	}
	
	/**
	 * True once the read-only description helper has been installed for a linked actor.
	 */
	private boolean isCustomDescription = false;
	/**
	 * Replaces descriptionHelper with one whose popup shows descriptionBody as plain text; when
	 * descriptionBody is null the popup shows empty text.
	 */
	public void updateDescriptionHelper() {
		descriptionHelper = new ElementDescriptionHelper(this) {
			
			public IInformationControl createControl(Shell parent) {
				descriptionDecorationControl = new DescriptionDecorationControl(parent){

					public void setInput(Object input) {
						// The assert is checked only when assertions are enabled; otherwise a
						// wrong input type fails at the cast.
						assert input instanceof ElementDescriptionHelper;
						editPart = (ElementDescriptionHelper)input;
						
						StringBuilder builder = new StringBuilder();
						// Copies the whole body, from offset 0 to its text length, into the
						// builder.
						if(descriptionBody != null)
							descriptionBody.getText(builder, 0, descriptionBody.getTextLength());
						
						initTextArea(builder.toString());
						// The text mirrors the linked actor's description, so it is shown but
						// cannot be edited here.
						getTextArea().setEditable(false);
					}
				};
				return descriptionDecorationControl;
			}
		};
		
	}

	/**
	 * The node plate is 20 by 45 device pixels, converted to HiMetric logical units.
	 */
	protected NodeFigure createNodePlate() {
		
		return new ImageElementNodeFigure(
			HiMetricMapMode.INSTANCE.DPtoLP(20), HiMetricMapMode.INSTANCE.DPtoLP(45));
	}

	protected void setBackgroundColor(Color color) {
		// Only the actor figure receives the background; the inherited handling is skipped.
		primaryShape.setBackgroundColor(color);
	}

	protected void setForegroundColor(Color color) {
		// super gets the colour first, then the actor figure, which darkens it for the image.
		super.setForegroundColor(color);
		primaryShape.setForegroundColor(color);
	}

	/**
	 * A null result means the ActorRef is unlinked, and most link branches in this class test for
	 * that.
	 */
	public Link getSharedActor(){
		ActorRef actor = getActorRef();
		return actor.getActor();
	}

	protected ActorRef getActorRef() {
		return (ActorRef) ((Node) getModel()).getElement();
	}
	
	public ActorFigure getActorFigure() {
		// Returns null until createNodeShape has set primaryShape.
		if(primaryShape != null)
			return (ActorFigure)primaryShape;
		return null;
	}
	
	/**
	 * Supplies the current actor image for image decoration, or null before the figure exists.
	 */
	public ScalableImageFigure getCurrentDecoration() {
		if(getActorFigure() != null)
			return getActorFigure().getCurrentScalableImage();
		return null;
	}
}
