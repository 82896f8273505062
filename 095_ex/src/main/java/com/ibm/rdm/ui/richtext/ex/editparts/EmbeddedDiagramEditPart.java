/*
 * Shows an embedded diagram as an EmbeddedDiagramFigure. The figure gets an icon chosen from the
 * content type, an Opener mouse listener and a tooltip. setURLRedirector and
 * setFetchPropertiesHelper must be called before the figure is created, because createFigure
 * passes both fields to the figure. refreshImage and refreshTooltip are empty, so calls to them do
 * nothing here.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.ui.SetImageTooltipJob;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.richtext.editparts.AnchorEditPart;
import com.ibm.rdm.ui.richtext.editparts.ImageTypePart;
import com.ibm.rdm.ui.richtext.editparts.Opener;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.figures.EmbeddedDiagramFigure;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class EmbeddedDiagramEditPart extends ImageTypePart<ImageType> {
	
	protected boolean editable = true;
	protected URLRedirector urlRedirector;
	private IFetchPropertiesHelper fetchPropertiesHelper;
	
	
	public EmbeddedDiagramEditPart(EObject model) {
		super(model);
	}

	/**
	 * imgFig is taken from the new figure so that image-related calls act on the diagram's inner
	 * image figure.
	 */
	protected IFigure createFigure() {
		EmbeddedDiagramFigure fig = new EmbeddedDiagramFigure(getModel(), getViewer(), 
				getEmbedIcon(), fetchPropertiesHelper, urlRedirector);
		imgFig = fig.getImageFigure();
		fig.addMouseListener(new Opener(this));
		createToolTip(fig);
		
		return fig;
	}
	
	/**
	 * The content type's extension picks the icon id, "a.<ext>" or "" when none is registered. The
	 * image is owned by the resource manager.
	 */
	protected Image getEmbedIcon(){
		
		String contentType = EditorInputHelper.getContentType(getModel().getUri());
		String extension = MimeTypeRegistry.findExtensionForMimeType(contentType);
		return getResourceManager().createImage(DocumentUtil
				.lookupImageDescriptor(contentType, extension == null ? "" : "a." + extension)); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected String getDebugText(){
		return Messages.EmbeddedDiagramEditPart_diagram;
	}
	
	protected void refreshImage(){
	}
	
	protected void refreshTooltip(URI uri){
	}
	
	public void setEditable(boolean value){
		this.editable = value;
	}
	
	protected void setImageDescriptor(ImageDescriptor desc)
	{
		getFigure().setImageDescriptor(desc);
	}

	public EmbeddedDiagramFigure getFigure(){
		return (EmbeddedDiagramFigure)super.getFigure();
	}

	/**
	 * A null redirector is ignored. Otherwise the redirector is stored before the URL is parsed,
	 * so a malformed model URI still leaves it set, with the URI unchanged. A null normalized URL
	 * also keeps the current URI.
	 */
	public void setURLRedirector(URLRedirector urlRedirector)
	{
		try
		{
			if (urlRedirector != null)
			{
				this.urlRedirector = urlRedirector;
				
				URL url = new URL(getModel().getUri().toString());
				
				URL normalizedURL = urlRedirector.normalizeURL(url);
				if (normalizedURL != null)
					getModel().setUri(URI.createURI(normalizedURL.toString()));
			}
		}
		catch (MalformedURLException e)
		{
			//do nothing
		}
	}
	
	public void setFetchPropertiesHelper(IFetchPropertiesHelper fetchPropertiesHelper)
	{
		this.fetchPropertiesHelper = fetchPropertiesHelper;
	}
	

	/*
	 * Attaches a tooltip describing the embedded resource,
	 * followed by the standard anchor tooltip footer.
	 */
	protected void createToolTip(IFigure figure)
	{
		TooltipFigure toolTip = new TooltipFigure(getResourceManager());
		SetImageTooltipJob job = new SetImageTooltipJob(toolTip, getModel().getUri())
		{
			// The anchor footer is appended after whatever lines the job supplies when it builds
			// the tooltip.
			protected void constructTooltip(Object... lines){
				super.constructTooltip(lines);
				toolTip.addLine(null, AnchorEditPart.TOOLTIP_FOOTER);
			}
		};
										
		job.updateURI(getModel().getUri());
		figure.setToolTip(toolTip);		
	}
	
}
