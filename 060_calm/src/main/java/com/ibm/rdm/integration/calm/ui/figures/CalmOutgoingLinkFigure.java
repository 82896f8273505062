/*
 * Renders one sidebar row for an outgoing link and swaps the target's name and icon for a live
 * preview from the compact rendering service. While the row is in a hierarchy it listens to that
 * service. setLoadingRendering saves the current name and icon and shows a loading overlay. A
 * rendering event for this target either sets the icon, the tag-stripped title and a rich hover,
 * or restores the saved name and icon and attaches a user login widget. The source figure is
 * removed, and right-clicking the target opens a copy/delete context menu.
 */
package com.ibm.rdm.integration.calm.ui.figures;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.CompactRenderingDocument;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.CompactRenderingService;
import com.ibm.rdm.integration.calm.ICompactRenderingServiceListener;
import com.ibm.rdm.integration.calm.ui.CalmLinksModel;
import com.ibm.rdm.integration.calm.ui.Icons;
import com.ibm.rdm.integration.calm.ui.actions.CopyCalmLinkAction;
import com.ibm.rdm.integration.calm.ui.actions.DeleteCalmLinkAction;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingLink;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingTarget;
import com.ibm.rdm.linking.ui.OutgoingLinkFigure;
import com.ibm.rdm.ui.RDMUIMessages;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class CalmOutgoingLinkFigure extends OutgoingLinkFigure implements ICompactRenderingServiceListener {
	/**
	 * Marker ending a prefix in the link's alternative text; for "[x] Task 12" the default name is
	 * "Task 12".
	 */
	private static final String SERVER_STR = "] ";

	/**
	 * The latest rendering; while it is null no hover widget is created.
	 */
	private CompactRenderingDocument compactRenderingDocument;

	private RichHoverWidget richHoverWidget;

	private UserLoginWidget userLoginWidget;

	private ResourceManager resourceManager;

	private MenuManager contextMenu;

	private OSLCLinkType linkType;

	private URI resourceUri;

	private CalmLinksModel linksModel;

	private URI remoteUri;

	/**
	 * oldName and oldImage are saved by setLoadingRendering, restored when no rendering is
	 * available, and oldImage is the fallback icon.
	 */
	private String oldName;

	private Image oldImage;

	public CalmOutgoingLinkFigure(OutgoingLink link, Control control, URI resourceUri, CalmLinksModel linksModel,
			OSLCLinkType linkType, ResourceManager resourceManager) {
		super(link, control);
		// Only the target side of the link is shown in this row.
		remove(getSourceFigure());
		this.resourceManager = resourceManager;
		// When the resource manager is disposed, this runnable detaches the row from the rendering
		// service.
		resourceManager.disposeExec(disposeListener);
		this.linkType = linkType;
		this.resourceUri = resourceUri;
		this.linksModel = linksModel;
		addContextMenuActions(getContextMenu());
		// The URI compared against the URIs in rendering-service events.
		remoteUri = URI.create(getLink().target.getURI().toString());
	}
	
	protected void addContextMenuActions(MenuManager menu) {
		menu.add(new CopyCalmLinkAction(URI.create(getLink().target.getURI().toString()),getDefaultTargetName()));
		menu.add(new DeleteCalmLinkAction(resourceUri, URI.create(getLink().target.getURI().toString()), linksModel, linkType));
	}

	@Override
	public void addNotify() {
		super.addNotify();
		CompactRenderingService.getInstance().addListener(this);
		// Every time the row enters a hierarchy, it shows the loading state until a rendering
		// event arrives.
		setLoadingRendering();
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		CompactRenderingService.getInstance().removeListener(this);
	}
	
	private Runnable disposeListener = new Runnable() {
		@Override
		public void run() {
			CompactRenderingService.getInstance().removeListener(CalmOutgoingLinkFigure.this);
			resourceManager.cancelDisposeExec(disposeListener);
		}
	};
	
	protected ResourceManager getResourceManager() {
		return resourceManager;
	}
	
	@Override
	public CalmLinkTargetFigure getTargetFigure() {
		// Created lazily with the shared context menu, so right-clicks open the copy and delete
		// actions.
		if (linkTarget == null) {
			linkTarget = new CalmLinkTargetFigure(getLink().target, getContextMenu());
		}
		return (CalmLinkTargetFigure) linkTarget;
	}
	
	protected MenuManager getContextMenu() {
		if (contextMenu == null) {
			contextMenu = new MenuManager();
		}
		return contextMenu;
	}
	
	protected void addHover(){
		// Without a document there is nothing to hover, so no UI work is posted.
		if( compactRenderingDocument == null ){
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The hover replaces the login widget once a document exists; an existing hover is
				// kept rather than rebuilt.
				if ((compactRenderingDocument == null) && richHoverWidget != null) {
					richHoverWidget.dispose();
					richHoverWidget = null;
				}
				if ((compactRenderingDocument != null) && (userLoginWidget != null)) {
					userLoginWidget.dispose();
					userLoginWidget = null;
				}
				if ((compactRenderingDocument != null) && (richHoverWidget == null)) {
					richHoverWidget = new RichHoverWidget(getTargetFigure(), remoteUri, compactRenderingDocument, getResourceManager(), linkType);
				}
			}
		});
	}
	
	/**
	 * Falls back to the whole alternative text when the marker is absent.
	 */
	public String getDefaultTargetName(){
		String name = getLink().target.getLink().getAlternative();
		int index = name.indexOf(SERVER_STR);
		if (index != -1) {
			name = name.substring(index+SERVER_STR.length());
		}
		return name;
	}
	
	protected void setCompactRenderingDocument(CompactRenderingDocument compactRenderingDocument){
		this.compactRenderingDocument = compactRenderingDocument;
		addHover();
	}
	
	public class CalmLinkTargetFigure extends LinkTargetFigure {

		private String calmName;
		
		private Image calmImage;
		
		public CalmLinkTargetFigure(OutgoingTarget target, final MenuManager manager) {
			super(target);
			
			// The icon is placed on top of the label text.
			targetLabel.setIconAlignment(PositionConstants.TOP);
			addMouseListener(new MouseListener.Stub() {
				@Override
				public void mouseReleased(MouseEvent me) {
					// On a right-click (button 3), open widgets are hidden so they do not overlap
					// the menu, and the menu is disposed after it closes.
					if (me.button == 3) {
						if (richHoverWidget != null) {
							richHoverWidget.hide();
						}
						if (userLoginWidget != null) {
							userLoginWidget.hide();
						}					
						manager.createContextMenu(control);
						manager.getMenu().setVisible(true);
						manager.getMenu().addMenuListener(new MenuAdapter() {
							@Override
							public void menuHidden(MenuEvent e) {
								Display.getCurrent().asyncExec(new Runnable() {
									@Override
									public void run() {
										manager.dispose();
									}
								});		
							}
						});
						// Consuming the event keeps it from other draw2d mouse listeners.
						me.consume();
					}
				}
			});	
		}
		
		public String getName() {
			// The rendering's title, once set, overrides the default name.
			return calmName == null ? getDefaultTargetName() : calmName;
		}
		
		/**
		 * Link relations choose a work-item or test-case icon, but a rendering icon set through
		 * setImage takes precedence.
		 */
		public Image getImage() {
			Image image = null;
			if( getResourceManager() != null && OSLCLinkType.ImplementedBy.toString().equals(target.getLink().getRelation()) ){
				image = getResourceManager().get(Icons.WORK_ITEM); 
			} else if( getResourceManager() != null && OSLCLinkType.ValidatedBy.toString().equals(target.getLink().getRelation()) ){
				image = getResourceManager().get(Icons.TEST_CASE); 
			}
			else{
			 image = super.getImage();
			}
			return calmImage == null ? image : calmImage;
		}	
		
		public void setImage(final Image image) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// The field is set on the UI thread, so getImage returns the previous image
					// until this runnable has run.
					CalmLinkTargetFigure.this.calmImage = image;
					targetLabel.setIcon(calmImage);
					repaint();
				}
			});
		}
		
		public void setName(final String name) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					CalmLinkTargetFigure.this.calmName = name;
					String label = name;
					// A null or blank name is shown as the short placeholder text.
					if( label == null || label.trim().length() == 0){
						label = NLS.bind(RDMUIMessages.SidebarContentComposite_Short_Name_Dots, ""); //$NON-NLS-1$
					}
					targetLabel.setText(label);
					repaint();
				}
			});
		}
	}

	/**
	 * Removes markup from a title, e.g. "<b>Task</b> 5" becomes "Task 5".
	 */
	private String stripTags(String title) {
		Pattern p = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(title);
		return m.replaceAll("");
	}

	/**
	 * Toggles the name and icon to indicate that it's loading the live preview
	 */
	public void setLoadingRendering() {
		// The values are captured immediately, before the UI update is posted, so they hold the
		// label shown before loading.
		oldName = getTargetFigure().getName();
		oldImage = getTargetFigure().getImage();
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				getTargetFigure().setName(NLS.bind(CalmMessages.CalmOutgoingLinkFigure_LoadingText, oldName));
				// Overlays the loading marker at the bottom-left of the previous icon; the
				// resource manager creates the image and holds it.
				DecorationOverlayIcon decorated = new DecorationOverlayIcon(oldImage, Icons.LOADING_OVERLAY,
						IDecoration.BOTTOM_LEFT);
				getTargetFigure().setImage(getResourceManager().get(decorated));
			}
		});
	}
	
	@Override
	public void compactRenderingAvailable(final URI uri, final CompactRenderingDocument document) {
		// A row that is no longer showing unsubscribes but still handles this event.
		if( !isShowing() || getParent() == null ){
			CompactRenderingService.getInstance().removeListener(this);
		}
		if( remoteUri.equals(uri) ){
			CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(uri, linkType);		
			// Image creation through the shared resource manager is serialized on that manager.
			synchronized (getResourceManager()) {
				ImageDescriptor desc = repo.getImageDescriptor(document.getIconURI(), uri);
				// If the repository gives no descriptor for the rendering's icon URI, the icon
				// saved before loading is used.
				final Image icon = desc != null ? getResourceManager().get(desc) : oldImage;
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						getTargetFigure().setImage(icon);
						getTargetFigure().setName(stripTags(document.getTitle()));
						// Storing the document schedules creation of the rich hover.
						setCompactRenderingDocument(document);
					}
				});
			}
		}
	}

	@Override
	public void compactRenderingUnavailable(final URI uri) {
		if( !isShowing() || getParent() == null ){
			CompactRenderingService.getInstance().removeListener(this);
		}
		if( remoteUri.equals(uri) ){
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(uri, linkType);
					// A failed rendering restores the name and icon saved by setLoadingRendering.
					getTargetFigure().setName(oldName);
					getTargetFigure().setImage(oldImage);
					if( richHoverWidget != null ){
						richHoverWidget.dispose();
						richHoverWidget = null;
					}
					// A new login widget is attached for the target's repository and URI after any
					// hover has been disposed.
					userLoginWidget = new UserLoginWidget(getTargetFigure(), resourceManager, repo, uri);
				}
			});
		}
	}
	
}
