/*
 * Shows hover tooltips for rich-text links whose href a registered repository claims. On hover, a
 * content type is looked up once and cached. If a tooltip provider is registered for that type and
 * accepts the href, a TooltipControlManager popup opens below the link. Otherwise a draw2d
 * TooltipFigure is filled from the entry properties that fetchPropertiesHelper returns.
 * curFilePath remembers the href the figure tooltip was last built for, so properties are fetched
 * again only when the href changes. Leaving the figure disposes the popup, and removeNotify
 * empties the figure tooltip.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.richtext.editparts.AnchorEditPart;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.IToolTipProvider;
import com.ibm.rdm.ui.utils.ToolTipRegistry;
import com.ibm.rdm.ui.utils.TooltipControlManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

public class RPCAnchorEditPart extends AnchorEditPart {

	/**
	 * One manager is shared by every hover on this part; it is installed on the viewer control
	 * each time a provider is found.
	 */
	TooltipControlManager toolTipManager = new TooltipControlManager();
	/**
	 * Cached content type; it stays null after a failed lookup, so the next hover queries again.
	 */
	String contentType;
	/**
	 * Starts empty so that the first repository href gets a tooltip built; refreshRRCTooltip
	 * compares against it to avoid refetching the same link.
	 */
	String curFilePath;
	ImageDescriptor tooltipImageDesc;
	private IFetchPropertiesHelper fetchPropertiesHelper;
	
	/**
	 * The helper is not null-checked here; refreshRRCTooltip calls it directly.
	 */
	public RPCAnchorEditPart(EObject model, IFetchPropertiesHelper fetchPropertiesHelper) {
		super(model);
		this.fetchPropertiesHelper = fetchPropertiesHelper;
		curFilePath = "";
		tooltipImageDesc = null;
	}

	

	@Override
	protected IFigure createFigure() {
		IFigure figure = super.createFigure();
		figure.addMouseMotionListener(new MouseMotionListener.Stub(){
			
			public void mouseHover(MouseEvent me)
			{
				// Each guard must pass, in order, before the content type is queried: a model, an
				// href, and a repository that claims the href.
				if(getModel() != null){
					if(getModel().getHref() != null){
						if (isRPCServer(getModel().getHref()) ) {
							String contentType = getContentType();
							if(contentType != null)
							{
								IToolTipProvider tooltipProvider = getToolTipProvider(contentType);
								if(tooltipProvider != null && tooltipProvider.providesTooltipFor(getModel().getHref()))
								{
									toolTipManager.install(getViewer().getControl());
									toolTipManager.setToolTipProvider(tooltipProvider);
									
									Anchor anchor = getModel();
									// Normalizes through the resource set's URI converter, so the
									// anchor must be attached to a resource inside a resource set.
									URI uri = anchor.eResource().getResourceSet().getURIConverter().normalize(anchor.getHref());
									toolTipManager.setUri(uri);
									Point pt = me.getLocation();
									pt.x += 0;
									// Moves the reference point 5 pixels below the figure's
									// height, e.g. a hover at y=10 on a 16-pixel-high figure gives
									// y=31, which is then made absolute and converted to display
									// coordinates through the canvas.
									pt.y += figure.getSize().height + 5;
									figure.translateToAbsolute(pt);
									Canvas canvas =(Canvas) getParent().getViewer().getControl();
									org.eclipse.swt.graphics.Point point = canvas.toDisplay(pt.x, pt.y);
									toolTipManager.setReferenceLocation(point);  
									toolTipManager.takesFocusWhenVisible(true);
									toolTipManager.setPart(RPCAnchorEditPart.this);
									toolTipManager.showInformation();
									// Removes the figure's own tooltip so it is not shown
									// alongside the popup; the return skips the fallback below.
									figure.setToolTip(null);
									return;
								}
							}
							// Reached when there is no content type, no provider, or the provider
							// declines the href.
							refreshRRCTooltip();
						}
					}
				}
			}
			
			
			
			public void mouseExited(MouseEvent me) {
				toolTipManager.disposeInformationControl();
			}
			
		});
		return figure;
	}
	
	/**
	 * Builds a URL from the href text; on any IOException, including a malformed URL, it logs and
	 * returns null, and the field stays null so a later call retries.
	 */
	protected String getContentType() {
        if (contentType == null) {
        	try {
        		contentType = ProjectUtil.getInstance().getContentType(new URL(getModel().getHref().toString()));
        	}
        	catch(IOException e) {
            	RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", NLS.bind(Messages.RPCAnchorEditPart_Problem_Querying, getModel().getHref()), e, 2);
        	}
        }
        return contentType;
    }
	
	/**
	 * May return null when no provider is registered for the type; the hover handler checks for
	 * this.
	 */
	protected IToolTipProvider getToolTipProvider(String contentType) {
        return ToolTipRegistry.getRegistry().getProviderFor(contentType);
    }

	
	/**
	 * Rebuilds only when the href differs from curFilePath. The path is recorded before fetching,
	 * so a null entry still produces fallback lines and is not fetched again for the same href.
	 */
	protected void refreshRRCTooltip() {
		if(getModel() != null){
			if(getModel().getHref() != null){
				if (!(curFilePath.equals(getModel().getHref().toString())) && isRPCServer(getModel().getHref()) ){
					curFilePath = getModel().getHref().toString();
					Anchor anchor = getModel();
					URI uri = anchor.eResource().getResourceSet().getURIConverter().normalize(anchor.getHref());
					Entry entry = fetchPropertiesHelper.fetch(uri);
					updateRRCTooltip(entry);
				}
			}
		}
	}
	
	/**
	 * With an entry, three lines are written: type and name, folder path, and date plus modifier.
	 * Without one, the repository lookup picks an external-URL line, a home-page line for a
	 * repository URL, or project name and repository for a project URL, and otherwise the raw
	 * path. Every branch ends with the footer and a forced update.
	 */
	private void updateRRCTooltip(Entry entry) {
		try {
			URL curUrl;
			curUrl = new URL(curFilePath);
			
			// Reuses an existing TooltipFigure and replaces any other kind of tooltip.
			if ((figure.getToolTip() == null) || (!(figure.getToolTip() instanceof TooltipFigure))) {
				figure.setToolTip(new TooltipFigure(getResourceManager()));
			}
			TooltipFigure toolTip = (TooltipFigure) figure.getToolTip();
			// Cleared first so lines from an earlier href do not accumulate.
			toolTip.clearLines();
			
			if (entry != null) {
				
				String mimeType = entry.getMimeType();
				String extension = MimeTypeRegistry.findExtensionForMimeType(mimeType);
				// A file name is built from the extension for the image lookup; an empty name is
				// passed when the MIME type has no known extension.
				tooltipImageDesc = DocumentUtil.lookupImageDescriptor(mimeType,(extension == null) ? "" : "a." + extension);
				
				String documentType = MimeTypeRegistry.findNameForMimeType(mimeType);
				String resourceName = entry.getShortName();
				String pathToResource = FolderUtil.getFolderPathString(entry, "/");
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);			
				String dateString = dateFormat.format(entry.getLastModifiedDate());
				String lastModified = NLS.bind(Messages.RPCAnchorEditPart_Date_by_User, new String[] {dateString, entry.getLastModifiedBy()});
			
				toolTip.addLine(tooltipImageDesc, NLS.bind(Messages.RPCAnchorEditPart_Bound_Colon, documentType), resourceName);
				toolTip.addLine(Messages.RPCAnchorEditPart_Location, pathToResource);
				toolTip.addLine(Messages.RPCAnchorEditPart_Last_Modified, lastModified);			
			
			} else {
				Repository repo = RepositoryList.getInstance().findRepositoryForResource(curUrl);
				if (repo == null) {
					tooltipImageDesc = LinkUtil.getImageDescriptor(getModel().getHref());
					toolTip.addLine(tooltipImageDesc, Messages.RPCAnchorEditPart_External_URL, curFilePath);
				} else if (repo.isRepositoryURL(curUrl)) {
					RepositoryUtil.RepositoryUser user = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
					String userName;
					// Falls back to the raw user id when no user record is found.
					if (user == null) {
							userName = repo.getUserId();
					} else {
						userName = user.getName();
					}
					
					String name = NLS.bind(RDMUIMessages.DashboardMenuPopupInformationControl_Open_Home_Page_Action, new String[] { userName });
					
					toolTip.addLine(Icons.REPOSITORY_ICON, name, "");
				} else {
					Project project = repo.getProjectFromProjectURL(curUrl);
					if (project != null) { 
						toolTip.addLine(Icons.BROWSE_PROJECT_ICON, project.getName(), "");
						toolTip.addLine(Messages.RPCAnchorEditPart_Location, repo.getName());
					} else {
						// Neither the repository root nor a known project matched, so only the URL
						// text is shown.
						toolTip.addLine(null, curFilePath);
					}
				}
			}
			toolTip.addLine(null, TOOLTIP_FOOTER);
			toolTip.getUpdateManager().performUpdate();
			
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e);
		}
	}
	
	/**
	 * Refresh the visuals with the current model 
	 */
	@Override
	public void refreshVisuals() {
	    super.refreshVisuals();
	}
	
	/**
	 * Empties the TooltipFigure's lines once the part leaves the viewer.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		if (getFigure().getToolTip() instanceof TooltipFigure) {
			((TooltipFigure)getFigure().getToolTip()).clearLines();
		}
	}
	
	
	/**
	 * Returns true only when the href parses as a URL and a registered repository claims it; a
	 * malformed href yields false.
	 */
	private boolean isRPCServer(URI uri) {
		try {
			URL url = new URL(uri.toString());
			if(RepositoryList.getInstance().findRepositoryForResource(url) !=  null){
				return true;
			}
		} catch (MalformedURLException e) {
		}
		return false;
	}
}
