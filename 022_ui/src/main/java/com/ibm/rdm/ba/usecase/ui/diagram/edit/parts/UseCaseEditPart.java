/*
 * Draws and manages a use case node that either holds its own name and description or points
 * through a link to a shared use case. For a shared use case, the constructor asks the linking
 * facade for the target's properties and copies its name and description into the local
 * UsecaseRef. When that lookup fails, it sets a not-found flag, which the inner figure reads to
 * pick a normal or broken image and a tooltip. An open request opens the linked resource, and the
 * description adapter becomes a read-only view of the copied text.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.parts;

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
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.AssociationCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.UseCaseSemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.policies.UsecaseHaloEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.elementproperties.UsecasePropertiesUtil;
import com.ibm.rdm.ba.usecase.ui.linking.UCLinksHelper;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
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
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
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

public class UseCaseEditPart extends DecoratedElementShapeEditPart implements ImageDecoration {
	private URL usecaseSVGURL;
	/**
	 * Set when the lookup returns no properties, the href string is null, or a runtime exception
	 * is thrown. It is read only when the figure next builds its image.
	 */
	private boolean linkedUsecaseNotFound = false;
	private Body descriptionBody;
	private String sharedUsecaseName;
	/**
	 * Keeps the custom description helper from being rebuilt on every adapter request while the
	 * node has a shared link.
	 */
	private boolean isCustomDescription;

	/**
	 * @param view
	 */
	public UseCaseEditPart(View view) {
		super(view);
	    // Only nodes with a shared link fetch its properties. Passing true keeps the copied values
	    // from sending change notifications while the part is being built.
	    if (getSharedUsecase() != null) {
			loadUsecaseAndUpdateEmbed(true);			
		}

	}
	
	/**
	 * Overrides addNotify() to trigger the links cache to start listening when the editor opens
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		if (getSharedUsecase() != null) {
			// The editor part is reached through the edit domain, so this cast expects a
			// DefaultEditDomain. If the outgoing-links adapter is absent, nothing is refreshed.
			DefaultEditDomain editDomain = (DefaultEditDomain) getViewer().getEditDomain();
			AbstractLinksOutgoingHelper linksCache = editDomain.getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
			if (linksCache != null) {
				linksCache.linksChanged();
			}
		}
	}
	
	
	/**
	 * Uses the link properties' alternative text as the name and their relation text as the
	 * description. The local values are written only when a name comes back; otherwise the
	 * reference keeps its current values.
	 */
	public void loadUsecaseAndUpdateEmbed(boolean constructorCall) {
		if (getSharedUsecase() != null) {
    		try {
    			String uri = getSharedUsecase().getHref().toString();
    			if(uri != null){
    				// A shell is passed only when shouldCheckLink allows it and a window is active;
    				// with null the lookup gets no shell to show UI on.
    				IWorkbenchWindow activeWindow = shouldCheckLink() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
    				ILink linkProps =
    					LinkingFacade.getInstance().getLinkProperties(activeWindow != null ? activeWindow.getShell() : null,
								                                      getUsecaseRef().getId(), 
								                                      uri);
    				if ( linkProps != null) {
    					sharedUsecaseName = linkProps.getAlternative();
    					String description = linkProps.getRelation();
    					if(sharedUsecaseName != null) {
    						if(constructorCall){
    							// During construction, EMF notification delivery is switched off
    							// so that setting the name and description does not notify
    							// listeners; it is switched back on right after.
    							getUsecaseRef().eSetDeliver(false);
    						}
    						getUsecaseRef().setName(sharedUsecaseName);
    						descriptionBody = ElementDescriptionHelper.toBody(description);
    						getUsecaseRef().setDescription(descriptionBody);
    						if(constructorCall){
    							getUsecaseRef().eSetDeliver(true);
    						}
    					}
    				} else {
    					setLinkedUsecaseNotFound(true);
    				}
    			} else {
    				setLinkedUsecaseNotFound(true);
    			}
    		} catch (RuntimeException ex) {
    			setLinkedUsecaseNotFound(true);
    		}
		}	
	}
	/**
	 * Returns false when the workbench is not running and true when there is no active window,
	 * page or editor. Otherwise it returns true only if the active editor has no unsaved changes;
	 * with a dirty active editor the result is false, and the lookup gets no shell.
	 */
	private boolean shouldCheckLink()
	{
		boolean value = true;

		if(!PlatformUI.isWorkbenchRunning()){
			return false;
		}
		if (PlatformUI.getWorkbench() != null)
		{

			btIF: if (PlatformUI.getWorkbench() != null) {
				
				IWorkbenchWindow wbWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (wbWindow == null)
					break btIF;
				IWorkbenchPage page = wbWindow.getActivePage();
				if (page == null)
					break btIF;
				IEditorPart part= page.getActiveEditor();
				if (part == null)
					break btIF;
				value= !part.isDirty();
			}
			
	        
		}
		return value;
	}

	public void setLinkedUsecaseNotFound(boolean linkedUsecaseNotFound) {
		this.linkedUsecaseNotFound = linkedUsecaseNotFound;
	}

	public boolean isLinkedUsecaseNotFound() {
		return linkedUsecaseNotFound;
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("GraphicalNodeEditPolicy",
				new AssociationCreationGraphicalNodeEditPolicy());
		installEditPolicy("SemanticPolicy", new UseCaseSemanticEditPolicy());
		installEditPolicy("Selection Feedback", new UsecaseHaloEditPolicy()); 
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy());
	}

	protected IFigure createNodeShape() {
		primaryShape = new UseCaseFigure();
		return primaryShape;
	}

	/**
	 * Only the image inside the figure receives the colour, and the superclass is not called, so
	 * the rectangle's own background is left as it was.
	 */
	protected void setBackgroundColor(Color color) {
		primaryShape.setBackgroundColor(color);
	}

	@Override
	protected void setForegroundColor(Color color) {
		super.setForegroundColor(color);
		primaryShape.setForegroundColor(color);
	}

	@Override
	public void performRequest(Request request) {
		// For a linked node, an open request opens the target in an editor, with its href
		// normalized through the resource set's URI converter. Unlinked nodes get the default
		// handling.
		if (RequestConstants.REQ_OPEN == request.getType()) {
			UsecaseRef usecase = (UsecaseRef)((Node) getModel()).getElement();
			Link usecaseLink = usecase.getUsecase();
			if (usecaseLink != null) {
				EditorInputHelper.openEditor(usecaseLink.eResource().getResourceSet().getURIConverter().normalize(usecaseLink.getHref()));
			} else {
				super.performRequest(request);	
			}
		} else {
			super.performRequest(request);		}
	}
	@Override
	public Object getAdapter(Class key) {
		if(ElementDescriptionHelper.class.equals(key)){
			if(getSharedUsecase() != null){
				// Once the flag is set, the field is returned as it stands and is not rebuilt.
				// Without a shared link, the flag is cleared and the request goes on to the
				// superclass.
				if(descriptionHelper == null && !isCustomDescription){
					isCustomDescription = true;
					updateDescriptionHelper();
				} 
				
				return descriptionHelper;

			} else {
				isCustomDescription= false;
			}
		}
		else if(AbstractLinksHelper.class.equals(key)) {
			if(linksHelper == null) {
				// Tied to USECASE_REF__USECASE, the same reference that getSharedUsecase reads.
				linksHelper = new UCLinksHelper(this, UsecasecontextPackage.Literals.USECASE_REF__USECASE);
			} 
			return linksHelper;
		}

		return super.getAdapter(key);
	}
	
	/**
	 * The popup control shows the copied descriptionBody rather than the node's own description,
	 * and its text area is made read-only.
	 */
	public void updateDescriptionHelper(){
		descriptionHelper = new ElementDescriptionHelper(this){
			@Override
			public IInformationControl createControl(Shell parent) {
				descriptionDecorationControl = new DescriptionDecorationControl(parent){
					public void setInput(Object input) {
						assert input instanceof ElementDescriptionHelper;
						editPart = (ElementDescriptionHelper)input;
						StringBuilder body = new StringBuilder();
						if(UseCaseEditPart.this.descriptionBody != null){
							// Copies the whole body, from offset 0 to its text length; with no
							// body, the popup shows an empty string.
							UseCaseEditPart.this.descriptionBody.getText(body,  0, UseCaseEditPart.this.descriptionBody.getTextLength());
						}
						initTextArea(body.toString());
						getTextArea().setEditable(false);
					}
				};
				return descriptionDecorationControl;
			}
		};
	}

	protected NodeFigure createNodePlate() {
		// The plate is 40 by 40 device pixels, converted to logical units by the HiMetric map
		// mode.
		NodeFigure result = new ImageElementNodeFigure(HiMetricMapMode.INSTANCE
				.DPtoLP(40), HiMetricMapMode.INSTANCE.DPtoLP(40));
		// A null background makes the plate use its parent's background colour in Draw2d.
		result.setBackgroundColor(null);
		return result;
	}
	
	public Link getSharedUsecase(){
		UsecaseRef usecase = (UsecaseRef)((Node) getModel()).getElement();
		return usecase.getUsecase();
	}
	/**
	 * Assumes the model is a Node whose element is a UsecaseRef; any other model fails the cast.
	 */
	protected UsecaseRef getUsecaseRef(){
		return (UsecaseRef)((Node) getModel()).getElement();
	}

	public UseCaseFigure getUsecaseFigure() {
		if (primaryShape != null) {
			return (UseCaseFigure) primaryShape;
		}
		return null;
	}

	public ScalableImageFigure getCurrentDecoration() {
		if (getUsecaseFigure() != null) {
			return getUsecaseFigure().getCurrentScalableImage();
		}
		return null;
	}
	
	/**
	 * An outline-less rectangle holding the use case image and a name label. Its image is what
	 * getCurrentDecoration exposes.
	 */
	public class UseCaseFigure extends RectangleFigure implements IImageElementFigure {

		private WrapLabel nameLabel;
		private FixedSizeScalableImageFigure sif;
		
		public ScalableImageFigure getCurrentScalableImage() {
			return sif;
		}
		public IFigure getImageFigure() {
			return getCurrentScalableImage();
		}

		
		public UseCaseFigure() {
			setOutline(false);
			setMinimumSize(new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(75),
					HiMetricMapMode.INSTANCE.DPtoLP(65)));
			createContents();
		}

		public void createContents() {
			nameLabel = new BAWrapLabel();
			nameLabel.setText(""); //$NON-NLS-1$
			// The image is added before the label, so the label is always the child after the
			// image.
			createSVG();
			add(nameLabel);
		}
		

		protected void createSVG() {
			// The URL is cached and is chosen again only when null, which refresh arranges by
			// clearing it first.
			if (usecaseSVGURL == null) {
				if (getSharedUsecase() != null) {
					String href = "REUSE"; 
					if (isLinkedUsecaseNotFound()) {
						href = "REUSE_BROKEN";
						// The tooltip shows the local name and the href's last path segment; for
						// an href ending in a/b/c, the segment is c.
						String sharedUsecaseURIString = getSharedUsecase().getHref().toString();
						String tooltip = NLS.bind(Messages.Artifact_Not_Found,
							    getUsecaseRef().getName(),
							    sharedUsecaseURIString.substring(sharedUsecaseURIString.lastIndexOf(RDMConstants.FORWARD_SLASH)+1));
						Label defaultTip = new Label(tooltip);
						defaultTip.setBorder(new MarginBorder(1,2,1,2));
						this.setToolTip(defaultTip);
					}
					usecaseSVGURL = UsecasePropertiesUtil.getProperties(UsecasecontextPackage.Literals.USECASE_REF).getSVGURL(href);
				} else {
					usecaseSVGURL = UsecasePropertiesUtil.getDefaultSVG(UsecasecontextPackage.Literals.USECASE_REF);
				}
			}
			sif = new FixedSizeScalableImageFigure(RenderedImageFactory.getInstance(usecaseSVGURL),
					true, false, true);
			sif.setMinimumSize(UsecasePropertiesUtil.getMinimumSize(UsecasecontextPackage.Literals.USECASE_REF));
			sif.setFixedSize(UsecasePropertiesUtil.getMinimumSize(UsecasecontextPackage.Literals.USECASE_REF));
			add(sif);
		}		

		public WrapLabel getNameLabel() {
			return nameLabel;
		}
		public ScalableImageFigure getScalableImageFigure() {
			return sif;
		}


		@Override
		public void setForegroundColor(Color fg) {
			super.setForegroundColor(fg);
			// The image's foreground is a darker shade than the rectangle's.
			sif.setForegroundColor(BAColorUtil.darker(fg));
		}
		
		@Override
		public void setBackgroundColor(Color bg) {
			sif.setBackgroundColor(bg);
		}

		public void refresh() {
			// Clearing the URL makes createSVG pick the image again from the current not-found
			// flag. The label is removed and re-added so it stays after the new image.
			usecaseSVGURL = null;
			remove(nameLabel);	
			remove(sif);
			createSVG();
			add(nameLabel);
		}
	}


}
