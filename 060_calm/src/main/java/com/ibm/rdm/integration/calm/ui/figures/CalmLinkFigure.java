/*
 * Draws one link as a clickable hyperlink label with an icon. A click opens an editor on the
 * link's first target URL, and a right-click shows a menu with copy and delete actions. The figure
 * listens to the shared CompactRenderingService for its target URI. When a rendering arrives, it
 * replaces the label text and icon and swaps the login widget for a rich hover. When none is
 * available, it restores the saved name and image. Every label change runs later on the display
 * thread through asyncExec. The figure stops listening when its resource manager is disposed, when
 * it is removed from its parent, or when a callback finds it not showing.
 */
package com.ibm.rdm.integration.calm.ui.figures;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.xml.jfs.CompactRenderingDocument;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.CompactRenderingService;
import com.ibm.rdm.integration.calm.ICompactRenderingServiceListener;
import com.ibm.rdm.integration.calm.ui.ICalmLinksModel;
import com.ibm.rdm.integration.calm.ui.Icons;
import com.ibm.rdm.integration.calm.ui.actions.CopyCalmLinkAction;
import com.ibm.rdm.integration.calm.ui.actions.DeleteCalmLinkAction;
import com.ibm.rdm.linking.ui.HyperlinkLabel;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Figure that represents an outgoing CALM link
 * 
 */
public class CalmLinkFigure extends Figure implements ICompactRenderingServiceListener, ICalmLinksModel {

	/**
	 * getDefaultLabel cuts the link label after the first occurrence of this separator, so "[Work]
	 * Fix crash" becomes "Fix crash".
	 */
	private static final String LABEL_PREFIX_SEPARATOR = "] "; //$NON-NLS-1$

	/**
	 * Background shade given to the label when a filter is set; the color is allocated through
	 * resourceManager.
	 */
	private static final ColorDescriptor FILTER_COLOR_DESC = ColorDescriptor.createFrom(new RGB(216,223,241));
	private ClientLink link;
	private Clickable clickable;
	private OSLCLinkType linkType;
	private Image defaultImage;
	private HyperlinkLabel linkLabel;
	private MenuManager contextMenu;
	private ResourceManager resourceManager;
	private RichHoverWidget richHoverWidget;
	private UserLoginWidget userLoginWidget;
	private URI targetUri;
	private Control control;
	/**
	 * Last default name and image; they are shown again when no rendering is available, and
	 * oldImage is the fallback icon when a repository returns no icon.
	 */
	private String oldName;
	private Image oldImage;
	private ImageDescriptor filteredImageDesc;
	private ImageDescriptor defaultImageDesc;
	private CalmLinkUtil.CalmFilter filter;
	
	/**
	 * Registered with resourceManager.disposeExec so that, once the manager's images go away, the
	 * service stops calling back into this figure; it then removes itself from the manager's
	 * dispose list.
	 */
	private Runnable disposeListener = new Runnable(){
		public void run() {
			CompactRenderingService.getInstance().removeListener(CalmLinkFigure.this);	
			resourceManager.cancelDisposeExec(disposeListener);
		}
	};

	/**
	 * Construct the figure.
	 * 
	 * @param link The link to represent.
	 * @param linkType
	 * @param control
	 * @param resourceManager 
	 * @param filter 
	 */
	public CalmLinkFigure(ClientLink link, OSLCLinkType linkType, Control control, final ResourceManager resourceManager, CalmLinkUtil.CalmFilter filter) {
		this.link = link;
		this.linkType = linkType;
		this.resourceManager = resourceManager;
		this.resourceManager.disposeExec(disposeListener);
		this.filter = filter;
		this.control = control;
		// The link must carry at least one target URL; only the first one is used, both here and
		// by the click action.
		this.targetUri = URI.create(link.getTargetURLs().get(0));
		setLayoutManager(new ToolbarLayout());
		clickable = new Clickable();
		clickable.setBorder(new MarginBorder(0, 0, 0, 0));
		clickable.setCursor(Cursors.HAND);
		clickable.setLayoutManager(new FlowLayout());

		// Saved before any rendering arrives, so that compactRenderingUnavailable has something to
		// restore.
		oldName = getDefaultLabel();
		oldImage = getDefaultImage();

		linkLabel = new HyperlinkLabel(getDefaultLabel(), getDefaultImage());
		linkLabel.setForegroundColor(ColorConstants.darkBlue);
		// With a filter, the filter's icon and a shaded background mark the label.
		if (filter != null){
			if (getFilteredImage() != null){
				linkLabel.setIcon(getFilteredImage());
			}
			linkLabel.setOpaque(true);
			linkLabel.setBackgroundColor(resourceManager.get(FILTER_COLOR_DESC));
		}
		linkLabel.setTextAlignment(PositionConstants.LEFT);
		linkLabel.setIconAlignment(PositionConstants.TOP);
		linkLabel.setLabelAlignment(PositionConstants.LEFT);
		clickable.add(linkLabel);
		clickable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				EditorInputHelper.openEditor(org.eclipse.emf.common.util.URI.createURI(CalmLinkFigure.this.link.getTargetURLs().get(0)));
			}
		});

		clickable.setRequestFocusEnabled(false);
		clickable.setFocusTraversable(false);
		clickable.setRolloverEnabled(true);

		// Must run after linkLabel is built, because the copy action takes the label's current
		// text.
		addContextMenuActions(getContextMenu());

		clickable.addMouseListener(new MouseListener.Stub() {
			public void mouseReleased(MouseEvent me) {
				// Button 3 is the right button. Open hovers are hidden so they do not overlap the
				// menu, and the SWT menu is built on the host control on every release.
				if (me.button == 3) {
					if (richHoverWidget != null) {
						richHoverWidget.hide();
					}
					if (userLoginWidget != null) {
						userLoginWidget.hide();
					}
					getContextMenu().createContextMenu(CalmLinkFigure.this.control);
					getContextMenu().getMenu().setVisible(true);
					getContextMenu().getMenu().addMenuListener(new MenuAdapter() {
						@Override
						public void menuHidden(MenuEvent e) {
							// Deferring the dispose to the display queue lets events already
							// pending for the menu finish before it is torn down.
							Display.getCurrent().asyncExec(new Runnable() {
								public void run() {
									getContextMenu().dispose();
								}
							});
						}
					});
					me.consume();
				}
			}

			public void mousePressed(MouseEvent me) {
				// Consuming the press as well keeps other listeners from treating a right-click as
				// a normal press.
				if (me.button == 3) {
					me.consume();
				}
			}
		});

		add(clickable);

		CompactRenderingService.getInstance().addListener(this);


		// With no rendering yet, this sets up the login widget for the target's repository.
		addHover(null);

		setRequestFocusEnabled(false);
		setFocusTraversable(false);
	}

	/**
	 * Maps the filter to its icon descriptor once and caches it in filteredImageDesc. Filter
	 * values not handled by the switch leave the descriptor unset.
	 */
	protected Image getFilteredImage() {
		if (filteredImageDesc == null && filter != null){
			switch(filter){
			case DEVELOPMENT_OPEN_ITEMS:
				filteredImageDesc = Icons.FILTER_OPEN_DEVELOPMENT_ITEMS;
				break;
			case DEVELOPMENT_RESOLVED_ITEMS:
				filteredImageDesc = Icons.FILTER_RESOLVED_DEVELOPMENT_ITEMS;
				break;
			case TESTS_PASSED:
				filteredImageDesc = Icons.FILTER_PASSING_TEST_CASES;
				break;
			case TESTS_FAILED:
				filteredImageDesc = Icons.FILTER_FAILING_TEST_CASES;
				break;
			case TESTS_UNATTEMPTED:
				filteredImageDesc = Icons.FILTER_UNATTEMPTED_TEST_CASES;
				break;
			default:
				break;
			}
		}
		
		return getResourceManager().get(filteredImageDesc);
	}

	protected MenuManager getContextMenu() {
		if (contextMenu == null) {
			contextMenu = new MenuManager();
		}
		return contextMenu;
	}

	/**
	 * The delete action gets the first source URL, the target, this figure as its links model, and
	 * the link type.
	 */
	protected void addContextMenuActions(MenuManager menu) {
		// Add copy url action
		menu.add(new CopyCalmLinkAction(getTargetURI(), linkLabel.getText()));

		// Add delete link action
		menu.add(new DeleteCalmLinkAction(URI.create(link.getSourceURLs().get(0)), getTargetURI(), this, linkType));
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Detaching from the figure tree ends rendering callbacks, so a removed figure is not
		// updated.
		CompactRenderingService.getInstance().removeListener(this);
	}

	public URI getTargetURI() {
		return targetUri;
	}

	/**
	 * Update the UI with a loading icon and label.
	 */
	public void setLoadingRender() {
		// Runs on the UI thread. It recomputes the saved name and image, overlays the loading
		// decoration at the bottom left of the icon, and binds the name into the loading message.
		Display.getDefault().asyncExec(new Runnable(){
			public void run(){
				oldName = getDefaultLabel();
				oldImage = getDefaultImage();
				DecorationOverlayIcon decorated = new DecorationOverlayIcon(oldImage, Icons.LOADING_OVERLAY, IDecoration.BOTTOM_LEFT);
				linkLabel.setIcon(getResourceManager().get(decorated));
				linkLabel.setText(NLS.bind(CalmMessages.CalmOutgoingLinkFigure_LoadingText,oldName));
			}
		});
	}

	private ResourceManager getResourceManager() {
		return resourceManager;
	}

	private String getDefaultLabel() {
		String name = link.getLabel();

		// Chop off the leading "[target] "
		int index = name.indexOf(LABEL_PREFIX_SEPARATOR);
		if(index != -1 ) {
			name = name.substring(index + LABEL_PREFIX_SEPARATOR.length());
		}
		return name;
	}

	/**
	 * With a filter, this always returns the filter icon. Otherwise it caches an icon by link
	 * type: ImplementedBy gives a work item and ValidatedBy gives a test case. Other link types
	 * leave defaultImageDesc unset.
	 */
	private Image getDefaultImage() {
		if (filter != null){
			defaultImage = getFilteredImage();
		} else if(defaultImage == null) {
			switch(linkType) {
			case ImplementedBy:
				defaultImageDesc = Icons.WORK_ITEM;
				break;
			case ValidatedBy:
				defaultImageDesc = Icons.TEST_CASE;
				break;
			default:
				break;
			}
			defaultImage = getResourceManager().get(defaultImageDesc);
		}
		return defaultImage;
	}

	private String stripTags(String title) {

		// Removes every "<...>" run, so "<b>Fix</b> crash" becomes "Fix crash"; text outside tags
		// is kept as is.
		Pattern p = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		Matcher m = p.matcher(title);
		return m.replaceAll(""); //$NON-NLS-1$
	}

	/**
	 * A null document means no rendering: any rich hover is dropped and a login widget is made if
	 * none exists. A document drops the login widget and makes a rich hover only if there is none,
	 * so an existing rich hover is kept and not rebuilt for a newer document.
	 */
	private void addHover(CompactRenderingDocument compactRenderingDocument) {
		if(compactRenderingDocument == null && richHoverWidget != null) {
			richHoverWidget.dispose();
			richHoverWidget = null;
		}
		if(compactRenderingDocument != null && userLoginWidget != null) {
			userLoginWidget.dispose();
			userLoginWidget = null;
		}
		if(compactRenderingDocument != null && richHoverWidget == null) {
			richHoverWidget = new RichHoverWidget(clickable, getTargetURI(),
					compactRenderingDocument, getResourceManager(), linkType);
		} else if (compactRenderingDocument == null && userLoginWidget == null) {
			CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(getTargetURI(), linkType);
			userLoginWidget = new UserLoginWidget(clickable, resourceManager, repo, getTargetURI());
		}
	}

	public void compactRenderingAvailable(URI uri, final CompactRenderingDocument document) {
		// A figure that is no longer showing or has no parent unregisters itself on the first
		// callback instead of updating.
		if (isShowing() && getParent() != null){
			if (getTargetURI().equals(uri)){
				CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(uri, linkType);
				// The icon lookup and image allocation hold the resource manager's lock, which
				// serializes them with any other code locking the same manager.
				synchronized(getResourceManager()){
					ImageDescriptor desc = repo.getImageDescriptor(document.getIconURI(), uri);
					final Image fetchedIcon = (desc != null)?getResourceManager().get(desc):oldImage;
					Display.getDefault().asyncExec(new Runnable(){
						public void run(){
							// A filter icon takes priority over the fetched icon. The title is
							// stripped of tags, and a blank result falls back to the placeholder
							// name.
							if (filter == null){
								linkLabel.setIcon(fetchedIcon);
							} else {
								linkLabel.setIcon(getFilteredImage());
							}
							linkLabel.setText(getLabel(stripTags(document.getTitle())));
							addHover(document);
						}
					});
				}
			}
		} else {
			CompactRenderingService.getInstance().removeListener(this);
		}
	}

	private String getLabel(String label) {
		// A null or whitespace-only label becomes the short-name message with an empty argument,
		// so the link never shows blank.
		if(label == null || label.trim().length() == 0) {
			label = NLS.bind(RDMUIMessages.SidebarContentComposite_Short_Name_Dots, ""); //$NON-NLS-1$
		}
		return label;
	}

	public void compactRenderingUnavailable(URI uri) {
		if (isShowing() && getParent() != null){
			if (getTargetURI().equals(uri)){
				Display.getDefault().asyncExec(new Runnable(){
					public void run(){
						// Restores the name and image saved at construction or by
						// setLoadingRender, and returns to the login widget.
						linkLabel.setIcon(oldImage);
						linkLabel.setText(getLabel(oldName));
						addHover(null);
					}
				});
			}
		} else {
			CompactRenderingService.getInstance().removeListener(this);
		}
	}

	/**
	 * New links are not added here; this figure only reacts to its own removal.
	 */
	public void addLink(URI remoteURI, String label, OSLCLinkType linkType) {
		//Do nothing
	}

	public void removeLink(URI remoteURI, OSLCLinkType linkType) {
		// Acts only when both the URI and the link type match and the figure is still attached.
		// Its parent must be a CalmDashboardColumnFigure, or the cast fails.
		if (getTargetURI().equals(remoteURI) && this.linkType == linkType && isShowing() && getParent() != null){
			((CalmDashboardColumnFigure)getParent()).removeFigure(this);
		}
	}
}
