/*
 * Shows a floating, draggable hover window for a linked remote item. It is built from a compact
 * rendering document and holds an icon, a title link, an embedded browser preview and an open
 * link, plus an expand control when a large preview exists. The constructor sizes the preview area
 * from the document's preferred dimensions, and createHover builds the controls. resetToSmallHover
 * and resetToLargeHover switch a stack layout between the small browser and a large browser
 * created on demand, then resize and repack the shell. Each browser's progress listener sets
 * cookies and reloads on its first completed load, then restyles the page on later loads. A
 * compact rendering listener replaces the document when a fetch returns a different entity tag,
 * and updates the widgets on the UI thread.
 */
package com.ibm.rdm.integration.calm.ui.figures;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.CompactRenderingDocument;
import com.ibm.rdm.integration.calm.BrowserUtil;
import com.ibm.rdm.integration.calm.CalmConnectionException;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.CompactRenderingService;
import com.ibm.rdm.integration.calm.ICompactRenderingServiceListener;
import com.ibm.rdm.integration.calm.ui.Icons;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.SWTFigureHover;

import java.net.URI;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class RichHoverWidget extends SWTFigureHover
{
	/**
	 * getPreferredSize strips this suffix so that a size such as "300px" parses as an integer.
	 */
	private static final String PX = "px"; //$NON-NLS-1$
	/**
	 * Kept as descriptors so that resourceManager allocates and owns the SWT Color objects; the
	 * constructor resolves each one once.
	 */
	private static final ColorDescriptor  BG_COLOR_DESC = ColorDescriptor.createFrom(
			new RGB(251, 251, 236));
	private static final ColorDescriptor  BORDER_COLOR_DESC = ColorDescriptor.createFrom(
			new RGB(205, 205, 153));
	private static final ColorDescriptor DOTTED_LINE_DESC = ColorDescriptor.createFrom(
			new RGB(178, 211, 211));

	/**
	 * The small browser is the control createHover returns; largeBrowser exists only while the
	 * large view is in use, and resetToSmallHover disposes it when a small preview exists.
	 */
	private Browser browser;
	private Browser largeBrowser;
	/**
	 * Each listener records the URL that its browser reloads after cookies have been set.
	 */
	private BrowserListener browserListener;
	private BrowserListener largeBrowserListener;
	private Composite browserComposite;
	private StackLayout stackLayout;
	private OSLCLinkType linkType;
	private ResourceManager resourceManager;
	private Color borderColor;
	private Color bgColor;
	private Color dottedLineColor;
	private CompactRenderingDocument compactDocument;
	private Image closeImage;
	private Image closeHoverImage;
	private Image expandImage;
	private Image expandHoverImage;
	private CLabel expandLabel;
	private URI remoteUri;
	private CLabel imgLabel;
	private Link label;
	private Link openLabel;
	/**
	 * Drag state shared by mouseListener and mouseDragListener; lastLocation holds the last cursor
	 * position in display coordinates.
	 */
	private boolean isMoving;
	private Point lastLocation;

	/**
	 * Pressing on the shell starts a drag and records the cursor position; releasing ends it. Only
	 * the shell gets this listener, so presses on child controls do not start a drag.
	 */
	private MouseListener mouseListener = new MouseAdapter() {

		@Override
		public void mouseDown(MouseEvent e) {
			isMoving = true;
			lastLocation = Display.getCurrent().getCursorLocation();
			getShell().setCursor(Cursors.SIZEALL);
		}

		@Override
		public void mouseUp(MouseEvent e) {
			isMoving = false;
			getShell().setCursor(Cursors.ARROW);
		}

	};

	private MouseMoveListener mouseDragListener = new MouseMoveListener() {

		public void mouseMove(MouseEvent e) {

			// if mouse is pressed, enable dragging and drop behaviour
			if (isMoving) {
				Point newPoint = Display.getCurrent().getCursorLocation();

				int xDiff = newPoint.x - lastLocation.x;
				int yDiff = newPoint.y - lastLocation.y;

				Point newLoc = getShell().getLocation();
				newLoc.x += xDiff;
				newLoc.y += yDiff;

				getShell().setLocation(newLoc);
				// Without this update, each move would add the whole distance from the press point
				// again, and the shell would run away from the cursor.
				lastLocation = newPoint;
			}
		}

	};

	/**
	 * mouseHovering registers this listener when there is no preview left to load. It receives
	 * fetched documents, and only those for remoteUri are acted on.
	 */
	private ICompactRenderingServiceListener compactRenderingListener = new ICompactRenderingServiceListener() {

		public void compactRenderingAvailable(URI uri, CompactRenderingDocument document) {
			// A document is accepted only when the current one has an entity tag and the new tag
			// differs; when the current tag is null, updates are ignored.
			if (uri.equals(remoteUri) && compactDocument.getETag() != null && !compactDocument.getETag().equals(document.getETag())) {
				compactDocument = document;
				final Image newIcon;
				CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(remoteUri, linkType);
				// The new icon is resolved before the asyncExec, while holding the resource
				// manager's lock. It falls back to the link type's default icon, so the runnable
				// only has to touch widgets.
				synchronized (resourceManager) {
					ImageDescriptor desc = repo.getImageDescriptor(compactDocument.getIconURI(), remoteUri);
					if (desc == null) {
						desc = getDefaultImageDescriptor(linkType);
					}
					newIcon = desc != null ? resourceManager.get(desc) : null;
				} 
				// SWT widgets may only be used on the UI thread. Each update is skipped when its
				// widget is null, disposed or not visible.
				Display.getDefault().asyncExec(new Runnable() {
					
					public void run() {

						if (browser != null && !browser.isDisposed() && browser.isVisible()) {
							String url = compactDocument.getSmallPreviewURI().toString();
							browser.setUrl(url);
							// Recording the URL in the listener makes the reload after cookies go
							// to the new preview rather than the old one.
							browserListener.setUrl(url);
						}
						
						if (label != null && !label.isDisposed() && label.isVisible()) {
							label.setText(compactDocument.getTitle());
							// Relayout because the new title may have a different width.
							label.getParent().layout();
						}

						if (imgLabel != null && !imgLabel.isDisposed() && imgLabel.isVisible()) {
							imgLabel.setImage(newIcon);
						}
					}
				});
			}
		}

		public void compactRenderingUnavailable(URI uri) {
		}
		
	};
	/**
	 * Passes zero sizes to the superclass, then overwrites width and height with the small
	 * preview's preferred size, or with the large one's when there is no small preview. With
	 * neither preview, they keep the values the superclass set.
	 */
	public RichHoverWidget(IFigure source, URI remoteUri, CompactRenderingDocument compactDocument, 
						   ResourceManager resourceManager, OSLCLinkType linkType) 
	{
		super(source, resourceManager, 0, 0);
		if (compactDocument.hasSmallPreview()) {
			width = getPreferredSize(compactDocument.getSmallPreviewPreferredWidth());
			height = getPreferredSize(compactDocument.getSmallPreviewPreferredHeight());
		}
		else if (compactDocument.hasLargePreview()) {
			width = getPreferredSize(compactDocument.getLargePreviewPreferredWidth());
			height = getPreferredSize(compactDocument.getLargePreviewPreferredHeight());
		}
		this.remoteUri = remoteUri;
		this.linkType = linkType;
		this.resourceManager = resourceManager;
		this.compactDocument = compactDocument;
		bgColor = resourceManager.get(BG_COLOR_DESC);
		borderColor = resourceManager.get(BORDER_COLOR_DESC);
		dottedLineColor = resourceManager.get(DOTTED_LINE_DESC);
		closeImage = resourceManager.get(Icons.CLOSE);
		closeHoverImage = resourceManager.get(Icons.CLOSE_HOVER);
		expandImage = resourceManager.get(Icons.EXPAND);
		expandHoverImage = resourceManager.get(Icons.EXPAND_HOVER);
	}

	/**
	 * Returns Icons.WORK_ITEM for ImplementedBy and Icons.TEST_CASE for ValidatedBy, and null for
	 * any other link type. On null, createHover leaves the icon unset and the listener sets a null
	 * image.
	 */
	private ImageDescriptor getDefaultImageDescriptor(OSLCLinkType linkType) {
		ImageDescriptor desc = null;
		switch (linkType) {
			case ImplementedBy:
				desc = Icons.WORK_ITEM;
				break;
			case ValidatedBy:
				desc = Icons.TEST_CASE;
				break;
		}
		return desc;
	}

	/**
	 * Parses a pixel size: for "250px", indexOf gives 3 and the substring "250" parses to 250, and
	 * "180" parses directly to 180. Other units such as "250em" throw NumberFormatException.
	 */
	private int getPreferredSize(String size) {
		int retVal = 0;
		int index = size.indexOf(PX);
		if (index != -1)
			retVal = Integer.parseInt(size.substring(0, index));
		else
			retVal = Integer.parseInt(size);
		return retVal;
	}
	
	@Override
	protected void mouseHovering() {
		super.mouseHovering();
		if (browser != null && browser.getUrl().equals("") && compactDocument.hasSmallPreview()) { //$NON-NLS-1$
			String url = compactDocument.getSmallPreviewURI().toString();
			browser.setUrl(url);
			browserListener.setUrl(url);
		}
		else if (!compactDocument.hasSmallPreview() && largeBrowser != null && largeBrowser.getUrl().equals("") && compactDocument.hasLargePreview()) { //$NON-NLS-1$
			String url = compactDocument.getLargePreviewURI().toString();
			largeBrowser.setUrl(url);
			largeBrowserListener.setUrl(url);
		}
		else {
			CompactRenderingService.getInstance().addListener(compactRenderingListener);
			CompactRenderingService.getInstance().fetchCompactRendering(linkType, remoteUri);
		}
	}
	
	@Override
	protected void createShell() {
		super.createShell();
		// Draws a white rectangle one pixel inside the shell edge. For a 200x100 shell,
		// drawRectangle(1, 1, 197, 97) covers pixels 1 to 198 across and 1 to 98 down, which
		// leaves the outer pixel for the border.
		getShell().addPaintListener(new PaintListener() {
			
			public void paintControl(PaintEvent e) {
				Point size = shell.getSize();
				e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
				e.gc.drawRectangle(1, 1, size.x-3, size.y-3);
			}
		});
	}

	/**
	 * Used as the FormLayout margins in createHover.
	 */
	protected int getMarginHeight() {
		return 2;
	}

	protected int getMarginWidth() {
		return 2;
	}
	
	protected Color getBorderColor() {
		return borderColor;
	}
	
	/**
	 * Focus inside either embedded browser counts as the hover having focus.
	 */
	@Override
	public boolean isFocusControl() {
		if(super.isFocusControl() ||
		   (browser != null && browser.isFocusControl()) ||
		   (largeBrowser != null && largeBrowser.isFocusControl()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Lays out the shell with a FormLayout: the close control at the top right and the icon at the
	 * top left with the title beside it. The preview composite sits below the icon across the full
	 * width, with the open link and the optional expand control under it. imgLabel and
	 * browserComposite must be created before the controls whose attachments refer to them.
	 */
	protected Control createHover(Shell shell) {
		FormData fd;
		FormLayout layout = new FormLayout();
		layout.marginWidth = getMarginWidth();
		layout.marginHeight = getMarginHeight();
		shell.setLayout(layout);
		shell.setBackground(bgColor);
		shell.addMouseListener(mouseListener);
		shell.addMouseMoveListener(mouseDragListener);

		final CLabel closeLabel = new CLabel(shell, SWT.NONE);
		closeLabel.setBackground(bgColor);
		closeLabel.setCursor(Cursors.HAND);
		closeLabel.setImage(closeImage);
		closeLabel.addMouseTrackListener(new MouseTrackAdapter() {
			
			@Override
			public void mouseEnter(MouseEvent e) {
				closeLabel.setImage(closeHoverImage);
			}			
			
			@Override 
			public void mouseExit(MouseEvent e) {
				closeLabel.setImage(closeImage);
			}			
		});
		
		closeLabel.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Hides rather than disposes the shell, and returns to the small view so the next
				// showing starts small.
				getShell().setVisible(false);
				resetToSmallHover();
			}			
		});
		fd = new FormData();
		fd.top = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		closeLabel.setLayoutData(fd);
		// Each child receives its own mouse events instead of the shell, so every child also gets
		// the superclass's hover mouse tracker.
		closeLabel.addMouseTrackListener(getHoverMouseTracker());
		closeLabel.addMouseMoveListener(getHoverMouseTracker());

		imgLabel = new CLabel(shell, SWT.LEFT);
		imgLabel.setBackground(bgColor);
		// Uses the repository's icon for the document's icon URI, or else the default for the link
		// type; when both are null, no image is set.
		CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(remoteUri, linkType);
		ImageDescriptor desc = repo.getImageDescriptor(compactDocument.getIconURI(), remoteUri);
		if (desc == null) {
			desc = getDefaultImageDescriptor(linkType);
		}
		if (desc != null) {
			imgLabel.setImage(resourceManager.get(desc));
		}
		fd = new FormData();
		fd.top = new FormAttachment(0);
		fd.left = new FormAttachment(0);
		imgLabel.setLayoutData(fd);
		imgLabel.addMouseTrackListener(getHoverMouseTracker());
		imgLabel.addMouseMoveListener(getHoverMouseTracker());

		label = new Link(shell, SWT.LEFT);
		label.setBackground(bgColor);
		label.setForeground(ColorConstants.darkBlue);
		label.setText(compactDocument.getTitle());
		// The font data array is copied, set to height 10 and turned into a font through
		// resourceManager, so the manager owns the new font.
		FontData[] fontDatas = label.getFont().getFontData();
		for (FontData fontData : fontDatas) {
			fontData.setHeight(10);
		}
		label.setFont(resourceManager.createFont(FontDescriptor.createFrom(fontDatas)));
		fd = new FormData();
		fd.top = new FormAttachment(0, 3);
		// Attached 3 pixels below the top edge, with its left edge on the icon label's right side.
		fd.left = new FormAttachment(imgLabel);
		label.setLayoutData(fd);
		label.addMouseTrackListener(getHoverMouseTracker());
		label.addMouseMoveListener(getHoverMouseTracker());
		// Wraps the text in anchor tags while the pointer is over it, so it renders as a link only
		// then.
		label.addMouseTrackListener(new LinkHoverListener(label));
		label.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getShell().setVisible(false);
				resetToSmallHover();
				// Converts the java.net.URI to an EMF URI through its string form before opening
				// the editor.
				EditorInputHelper.openEditor(org.eclipse.emf.common.util.URI.createURI(remoteUri.toString()));				
			}
		});

		browserComposite = new Composite(shell, SWT.NONE);
		browserComposite.setBackground(bgColor);
		fd = new FormData();
		fd.top = new FormAttachment(imgLabel, 5, SWT.BOTTOM);
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		browserComposite.setLayoutData(fd);
		
		// Only stackLayout.topControl is shown; the reset methods swap it between the two
		// browsers.
		stackLayout = new StackLayout();
		browserComposite.setLayout(stackLayout);
		
		browserComposite.addMouseTrackListener(getHoverMouseTracker());
		browserComposite.addMouseMoveListener(getHoverMouseTracker());

		browser = new Browser(browserComposite, SWT.NONE);
		browserListener = new BrowserListener(browser);
		browser.addProgressListener(browserListener);
		browser.addMouseTrackListener(getHoverMouseTracker());
		browser.addMouseMoveListener(getHoverMouseTracker());
		
		openLabel = new Link(shell, SWT.LEFT);
		openLabel.setBackground(bgColor);
		openLabel.setForeground(ColorConstants.darkBlue);
		openLabel.setText(CalmMessages.RichHoverWidget_OpenItem);
		fontDatas = openLabel.getFont().getFontData();
		for (FontData fontData : fontDatas) {
			fontData.setHeight(10);
		}
		openLabel.setFont(resourceManager.createFont(FontDescriptor.createFrom(fontDatas)));
		fd = new FormData();
		fd.top = new FormAttachment(browserComposite, 5, SWT.BOTTOM);
		fd.left = new FormAttachment(0, 5);
		openLabel.setLayoutData(fd);
		openLabel.addMouseTrackListener(getHoverMouseTracker());
		openLabel.addMouseMoveListener(getHoverMouseTracker());
		openLabel.addMouseTrackListener(new LinkHoverListener(openLabel));
		openLabel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getShell().setVisible(false);
				resetToSmallHover();
				EditorInputHelper.openEditor(org.eclipse.emf.common.util.URI.createURI(remoteUri.toString()));				
			}
		});
		
		// The expand control exists only when a large preview exists, so expandLabel stays null
		// otherwise.
		if (compactDocument.hasLargePreview()) {
			expandLabel = new CLabel(shell, SWT.NONE);
			expandLabel.setBackground(bgColor);
			expandLabel.setCursor(Cursors.HAND);
			expandLabel.setImage(expandImage);
			expandLabel.addMouseTrackListener(new MouseTrackAdapter() {

				@Override
				public void mouseEnter(MouseEvent e) {
					expandLabel.setImage(expandHoverImage);
				}			

				@Override 
				public void mouseExit(MouseEvent e) {
					expandLabel.setImage(expandImage);
				}			
			});

			expandLabel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseUp(MouseEvent e) {
					resetToLargeHover();
				}			
			});
			fd = new FormData();
			fd.top = new FormAttachment(browserComposite, 5, SWT.BOTTOM);
			fd.right = new FormAttachment(100);
			expandLabel.setLayoutData(fd);
			expandLabel.addMouseTrackListener(getHoverMouseTracker());
			expandLabel.addMouseMoveListener(getHoverMouseTracker());
		}

		getShell().addPaintListener(new PaintListener() {
			
			public void paintControl(PaintEvent e) {
				int width = browserComposite.getSize().x-2;
				int height = browserComposite.getSize().y+4;
				int y = browserComposite.getLocation().y - 2;
				e.gc.setForeground(dottedLineColor);
				for(int i = 5; i < width; i+=3) {
					e.gc.drawPoint(i, y);
					e.gc.drawPoint(i, y+height);
				}
			}
		});
		
		
		// Fixes the preview's size in its FormData from the constructor's values, unless either
		// one is -1.
		if (width != -1 && height != -1) {

			FormData formData = (FormData) browserComposite.getLayoutData();
			formData.width = width;
			formData.height = height;
		}
		// Chooses the initial small or large view before the browser is returned.
		resetToSmallHover();
		return browser;
	}

	/**
	 * Adds a second browser with its own listener to the same composite; it appears only once
	 * resetToLargeHover makes it topControl.
	 */
	protected void createLargeBrowser() {
		largeBrowser = new Browser(browserComposite, SWT.NONE);
		largeBrowserListener = new BrowserListener(largeBrowser);
		largeBrowser.addProgressListener(largeBrowserListener);
		largeBrowser.addMouseTrackListener(getHoverMouseTracker());
		largeBrowser.addMouseMoveListener(getHoverMouseTracker());
	}
		
	@Override
	public void hide() {
		super.hide();
		if (browser != null && !browser.isDisposed() && browser.isFocusControl())
		{
			browser.addFocusListener(new FocusAdapter()
			{
		    	@Override
		        public void focusLost(FocusEvent e) 
		        {
		    		RichHoverWidget.this.startHiding();
		    		browser.removeFocusListener(this);
		        }
		    });
		}
		if (largeBrowser != null && !largeBrowser.isDisposed() && largeBrowser.isFocusControl())
		{
			largeBrowser.addFocusListener(new FocusAdapter()
			{
		    	@Override
		        public void focusLost(FocusEvent e) 
		        {
					RichHoverWidget.this.startHiding();
					largeBrowser.removeFocusListener(this);
		        }
		    });
		}
		if (getShell() != null && !getShell().isVisible()) {
			resetToSmallHover();
		}
	}

	/**
	 * With a small preview, shows the small browser, sizes the composite to the small preferred
	 * size, shows the expand control and repacks. It then disposes the large browser, so the next
	 * expand creates a fresh one and reloads it. Without a small preview it falls through to the
	 * large view, and with neither preview it does nothing. The two reset methods call each other
	 * only when the other preview exists, so they cannot recurse endlessly.
	 */
	private void resetToSmallHover() {
		if (compactDocument.hasSmallPreview()) {
			stackLayout.topControl = browser;
			int width = getPreferredSize(compactDocument.getSmallPreviewPreferredWidth());
			int height = getPreferredSize(compactDocument.getSmallPreviewPreferredHeight());
			FormData formData = (FormData) browserComposite.getLayoutData();
			formData.width = width;
			formData.height = height;
			// the expand label only exists when a large preview is available
			if (expandLabel != null)
				expandLabel.setVisible(true);
			if (getShell() != null && !getShell().isDisposed()) 
				getShell().pack();
			if (largeBrowser != null) {
				largeBrowser.dispose();
				largeBrowser = null;
			}
		}
		else if (compactDocument.hasLargePreview()) {
			resetToLargeHover();
		}
	}
	
	/**
	 * Creates the large browser when needed, sizes the composite to the large preferred size,
	 * hides the expand control and repacks. It loads the large preview only while that browser has
	 * no URL set.
	 */
	private void resetToLargeHover() {
		if (compactDocument.hasLargePreview()) {
			if (largeBrowser == null) {
				createLargeBrowser();
			}
			stackLayout.topControl = largeBrowser;
			int width = getPreferredSize(compactDocument.getLargePreviewPreferredWidth());
			int height = getPreferredSize(compactDocument.getLargePreviewPreferredHeight());
			FormData formData = (FormData) browserComposite.getLayoutData();
			formData.width = width;
			formData.height = height;
			// Not null here, because createHover creates the expand control whenever a large
			// preview exists.
			expandLabel.setVisible(false);
			if (getShell() != null && !getShell().isDisposed()) {
				getShell().pack();
			}
			if (largeBrowser.getUrl().equals("")) { //$NON-NLS-1$
				String url = compactDocument.getLargePreviewURI().toString();
				largeBrowser.setUrl(url);
				largeBrowserListener.setUrl(url);
			}
		}
		else if (compactDocument.hasSmallPreview()) {
			resetToSmallHover();
		}
	}
	
	/**
	 * Works in two phases per browser. The first completed load sets cookies for the loaded URI
	 * and reloads the recorded URL, or the current one when none was recorded. cookiesSet takes
	 * the result of setUrl, so if the reload is refused, or cookie setup throws
	 * CalmConnectionException, the next completion tries again.
	 */
	private class BrowserListener extends ProgressAdapter {
		private Browser browser;
		boolean cookiesSet = false;
		private String url;
		
		public BrowserListener(Browser browser) {
			this.browser = browser;
		}
		
		@Override
		public void completed(ProgressEvent event) {
			if (!cookiesSet) {
				try {
					BrowserUtil.setCookiesForURI(URI.create(browser.getUrl()), browser, linkType);
					cookiesSet = browser.setUrl(url == null ? browser.getUrl() : url);
				} catch (CalmConnectionException e) { }
			}
			else {
				// After cookies are set, every load is restyled: vertical scrolling only, a
				// background colour set for the page, and links opened externally. Opening an
				// external link hides the hover and returns it to the small view.
				browser.execute("document.body.style.overflowY = 'auto';"); //$NON-NLS-1$
				browser.execute("document.body.style.overflowX = 'hidden';"); //$NON-NLS-1$
				
				browser.execute("document.bgColor = '#fbfcec';"); //$NON-NLS-1$
				browser.execute("document.body.style.backgroundColor = '#fbfcec';"); //$NON-NLS-1$
				BrowserUtil.setLinksToOpenExternally(browser, new BrowserUtil.BrowserUtilCallback() {
					
					public void externalLinkOpened(String url) {
						getShell().setVisible(false);
						resetToSmallHover();
					}
				});
			}
	    }
		
		/**
		 * Recorded so that the reload after cookies uses this URL instead of whatever the browser
		 * shows.
		 */
		public void setUrl(String url) {
			this.url = url;
		}
    }
	
	/**
	 * Saves the text on enter and restores it on exit; in between, "Open" becomes "<a>Open</a>".
	 */
	private class LinkHoverListener extends MouseTrackAdapter {
		private String originalStr;
		
		private Link link;
		public LinkHoverListener(Link link) {
			this.link = link;
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			originalStr = link.getText();
			link.setText(new StringBuilder().append("<a>").append(originalStr).append("</a>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}			
		
		@Override 
		public void mouseExit(MouseEvent e) {
			link.setText(originalStr);
		}	
	}
}
