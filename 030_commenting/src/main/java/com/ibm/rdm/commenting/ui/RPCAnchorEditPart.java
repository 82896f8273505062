/*
 * Renders a link anchor whose target may be an artifact in a known repository, and gives such
 * links richer tooltips. On hover, the part asks for the target's content type, finds a tooltip
 * provider for it and shows a popup control just below the pointer. On refreshVisuals, it fetches
 * the target's properties and fills a TooltipFigure with type, name, folder path and last-modified
 * lines. curFilePath remembers which href the figure was last filled for, so that repeated
 * refreshes skip the fetch. contentType is computed once and kept for the life of the part.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.richtext.editparts.AnchorEditPart;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.IToolTipProvider;
import com.ibm.rdm.ui.utils.ToolTipRegistry;
import com.ibm.rdm.ui.utils.TooltipControlManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * An extension of the standard AnchorEditPart which provides an enhanced tooltip if the anchor points to an artifact in an RPC
 *
 */
public class RPCAnchorEditPart extends
		AnchorEditPart {
	
	TooltipControlManager toolTipManager = new TooltipControlManager();
	String contentType;
	/**
	 * Starts empty, so the first refresh with any non-empty href performs a fetch.
	 */
	String curFilePath = "";
	ImageDescriptor tooltipImageDesc = null;

	public RPCAnchorEditPart(
			EObject model) {
		super(model);
	}

	protected IFigure createFigure(boolean createListener)
	{
		IFigure figure = super.createFigure(createListener);
		figure.addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseHover(MouseEvent me) {
				// Anchors without a model or href get no popup.
				if (getModel() == null || getModel().getHref() == null)
					return;

				if (isRPCServer(getModel().getHref())) {

					// getContentType caches its answer. A null result means the query failed, and
					// in that case no popup is shown.
					String contentType = getContentType();

					if (contentType != null) {
						IToolTipProvider tooltipProvider = getToolTipProvider(contentType);

						if (tooltipProvider != null && tooltipProvider.providesTooltipFor(getModel().getHref())) {
							// The popup control is installed on the viewer's control and
							// configured anew on every qualifying hover.
							toolTipManager.install(getViewer().getControl());
							toolTipManager.setToolTipProvider(tooltipProvider);
							toolTipManager.setUri(getModel().getHref());

							
							// place the tooltip directly under the hover location
							Point pt = me.getLocation();
							// Worked example: a hover at (10, 4) over a figure 16 pixels tall
							// gives (10, 25), which places the popup 5 pixels below the figure's
							// height, measured from the hover point.
							pt.x += 0;
							pt.y += figure.getSize().height + 5;

							// pt for the tooltip are with respect to to this
							// figure, translate to absolute (page) coordinates
							figure.translateToAbsolute(pt);
							// The cast assumes the viewer's control is an SWT Canvas, which is
							// needed for the conversion to display coordinates.
							Canvas canvas = (Canvas) getParent().getViewer().getControl();

							// convert to display coordinates
							org.eclipse.swt.graphics.Point point = canvas.toDisplay(pt.x, pt.y);
							// location for the tooltip
							toolTipManager.setReferenceLocation(point);
							// Lets the popup take focus once it is visible, so the user can
							// interact with it.
							toolTipManager.takesFocusWhenVisible(true);
							toolTipManager.setPart(RPCAnchorEditPart.this);
							toolTipManager.showInformation();
							// the figures own default tool tip should never be set
							figure.setToolTip(null);
						}
					}
				}
			}

			public void mouseExited(MouseEvent me) {
				// Leaving the anchor disposes the popup control.
				toolTipManager.disposeInformationControl();
			}
		});
		return figure;
	}
	
	protected IFigure createFigure() {
		// defer to the base class's overide...let's not assume the base class's behaviour
		return createFigure(true);
	}
	
	protected String getContentType() {
		if (contentType == null){
			try {
				// MalformedURLException is an IOException, so a non-URL href is also logged here.
				// The field then stays null, and the next hover retries the query.
				contentType = ProjectUtil.getInstance().getContentType(new URL(getModel().getHref().toString()));
			} catch (IOException e) {
				RDMPlatform.log(RDMCommentsPlugin.PLUGIN_ID, 
						NLS.bind(Messages.RPCAnchorEditPart_Problem_Querying, getModel().getHref()), e, IStatus.WARNING);
			}
		}
		return contentType;
	}
	
	protected IToolTipProvider getToolTipProvider(String contentType) {
		// The registry may return null for an unknown content type, and the hover path checks for
		// that.
		return ToolTipRegistry.getRegistry().getProviderFor(contentType);
	}
	
	public void refreshTooltip() {
		// Uses the part's own figure and resource manager.
		refreshTooltip(figure, getResourceManager());		
	}
	
	public void refreshTooltip(IFigure figure, ResourceManager resourceManager) {
		if (getModel() == null || getModel().getHref() == null)
			return;
		
		// Work happens only when the href differs from the last one filled in and a known
		// repository claims it.
		if (!curFilePath.equals(getModel().getHref().toString()) && isRPCServer(getModel().getHref())) {
			// An existing TooltipFigure is reused, and any other tooltip is replaced.
			if (figure.getToolTip() == null || !(figure.getToolTip() instanceof TooltipFigure)) {
				figure.setToolTip(new TooltipFigure(resourceManager));
			}
			try {
				curFilePath = getModel().getHref().toString();
				// curFilePath is updated before parsing. A malformed href therefore ends the
				// refresh silently, and the same href is not tried again.
				URL curUrl = new URL(curFilePath);
				// A blocking fetch with no progress reporting, which requests only the NAME
				// property.
				Entry entry = FetchProperties.fetch(curUrl, new NullProgressMonitor(), new QueryProperty[] {ResourceProperties.NAME});
				TooltipFigure toolTip = (TooltipFigure)figure.getToolTip();
				if (entry != null) {
					String mimeType = entry.getMimeType();
					String extension = MimeTypeRegistry.findExtensionForMimeType(mimeType);
					
					// The lookup gets a dummy file name: an extension "doc" becomes "a.doc", and a
					// null extension becomes an empty string.
					tooltipImageDesc = DocumentUtil.lookupImageDescriptor(mimeType, (extension == null) ? "" : "a."+extension);
					String documentType = MimeTypeRegistry.findNameForMimeType(mimeType);
					String resourceName = entry.getShortName();
					String pathToResource = FolderUtil.getFolderPathString(entry, "/");

					// date format
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
					// The medium date style follows the default locale.
					String dateString = dateFormat.format(entry.getLastModifiedDate());
					String lastModified = NLS.bind(Messages.RPCAnchorEditPart_Date_by_User, new String[] {
							dateString,
							RepositoryUtil.getInstance().getLastModifiedByUserName(entry)});

					// Clearing first keeps lines from piling up across refreshes.
					toolTip.clearLines();
					toolTip.addLine(tooltipImageDesc,
							NLS.bind(Messages.RPCAnchorEditPart_Bound_Colon, documentType),
							resourceName);
					toolTip.addLine(Messages.RPCAnchorEditPart_Location, pathToResource);
					toolTip.addLine(Messages.RPCAnchorEditPart_Last_Modified, lastModified);
					// add the footer, always the last line
					toolTip.addLine(null, TOOLTIP_FOOTER);
				} else {
					// Without an entry, the tooltip shows a not-found line carrying the URL.
					toolTip.clearLines();
					if (entry == null)
						toolTip.addLine(com.ibm.rdm.ui.Icons.UNKOWN_OBJECT, Messages.RPCAnchorEditPart_DocumentNotFound, curUrl.toString());
					else {
						tooltipImageDesc = LinkUtil.getImageDescriptor(getModel().getHref());
						toolTip.addLine(tooltipImageDesc, Messages.RPCAnchorEditPart_External_URL, curUrl.toString());
						toolTip.addLine(null, TOOLTIP_FOOTER);
					}

				}
			} catch (MalformedURLException e) {}
		}
	}
	
	/**
	 * Every visual refresh also refreshes the tooltip, which is cheap unless the href has changed.
	 */
	public void refreshVisuals() {
		super.refreshVisuals();
		
		 refreshTooltip();
	}
	
	public void removeNotify() {
		super.removeNotify();
		// Clears the tooltip's lines when the part leaves the viewer.
		if (getFigure().getToolTip() instanceof TooltipFigure) {
			((TooltipFigure)getFigure().getToolTip()).clearLines();
		}
	}
	
	/**
	 * Returns true only when the URI parses as a URL and a registered repository claims it. A
	 * malformed URI returns false.
	 */
	private boolean isRPCServer(URI uri) {
		// See if the URL belongs to one of the known repositories
		try {
			URL url = new URL(uri.toString());
			if (RepositoryList.getInstance().findRepositoryForResource(url) != null) {
				return true;
			}
		} catch (MalformedURLException mue) {
			return false;
		}
		return false;
	}
	
}
