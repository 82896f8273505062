/*
 * Creates an SWT composite that draws a collapsible, framed section from eight border images laid
 * out in a three-column grid. The top row holds the corners and a clickable title bar, the middle
 * row holds the edge strips and a composite with content and footer, and the bottom row closes the
 * frame. A click on the title bar, title, button area or collapse icon calls shiftSections. That
 * method hides or shows the middle composite, sets its height hint to 0 or to its measured height,
 * and reflows the enclosing form. Hover listeners swap the collapse icon between plain and hover
 * images for the current state. Locally loaded images and the bold font belong to a local resource
 * manager that is disposed with the container.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class CustomSectionContainer extends Composite implements
		ICustomSectionContainer {

	public final static int MARGIN = 5;
	protected static final Color DEFAULT_IMAGE_BKGD = new Color(null, 218, 229,
			242);
	private static final Color TITLE_TEXT_COLOR = new Color(null, 96, 96, 96);

	// images
	private Image[] containerImages = new Image[8];

	private Image collapse, collapseHover, expand, expandHover;
	private Color imageBkgdColor, contentBkgdColor;
	private String titleText;

	// UI components
	protected Label collapseIcon;
	protected Composite content, footer, buttonComposite, middleComposite;
	private Label bottomMiddle, bottomLeftCorner, bottomRightCorner;
	private ScrolledForm form;
	private Label title;

	// We need to load images locally if no images are passed in
	private ResourceManager localResourceManager;
	/**
	 * Only stored and returned here; the shown code never reads it to decide anything.
	 */
	private boolean buttonsLoaded = false;

	/**
	 * Caller images are used only when exactly eight are given. Null or any other length, for
	 * example seven, loads the whole set locally, including the collapse and expand icons. Null
	 * colors fall back to defaults, and a null title becomes an empty string.
	 */
	public CustomSectionContainer(Composite parent, Image[] images,
			Color imageBackground, Color contentColor, String title,
			ScrolledForm form) {
		super(parent, SWT.FILL);
		this.form = form;
		// This manager is needed even when images are supplied, because createTop also allocates
		// the bold title font through it.
		localResourceManager = new LocalResourceManager(JFaceResources
				.getResources());
		if (images != null && images.length == containerImages.length) {
			for (int i = 0; i < containerImages.length; i++) {
				containerImages[i] = images[i];
			}
		} else {
			loadResources();
		}

		if (imageBackground == null) {
			imageBkgdColor = DEFAULT_IMAGE_BKGD;
		} else {
			imageBkgdColor = imageBackground;
		}

		if (contentColor == null) {
			contentBkgdColor = ColorConstants.white;
		} else {
			contentBkgdColor = contentColor;
		}

		if (title != null) {
			titleText = title;
		} else {
			titleText = "";
		}
		setBackground(parent.getBackground());

		createSection();
	}
	
	public void layout(boolean changed) {
		// The middle height hint is recomputed from the current content before laying out, so
		// newly added content gets room, and the reflow lets the scrolled form update its extents.
		computeSectionSize();
		
		if (form != null) {
			form.reflow(true);
		}
		
		super.layout(changed);
	}

	/**
	 * Loads the button images.
	 */
	private void loadResources() {

		containerImages[0] = localResourceManager
				.createImage(Icons.FILTER_TOP_LEFT);
		containerImages[1] = localResourceManager
				.createImage(Icons.FILTER_TOP_MIDDLE);
		containerImages[2] = localResourceManager
				.createImage(Icons.FILTER_TOP_RIGHT);

		containerImages[3] = localResourceManager
				.createImage(Icons.FILTER_LEFT);
		containerImages[4] = localResourceManager
				.createImage(Icons.FILTER_RIGHT);

		containerImages[5] = localResourceManager
				.createImage(Icons.FILTER_BOTTOM_LEFT);
		containerImages[6] = localResourceManager
				.createImage(Icons.FILTER_BOTTOM_MIDDLE);
		containerImages[7] = localResourceManager
				.createImage(Icons.FILTER_BOTTOM_RIGHT);

		collapse = localResourceManager.createImage(Icons.FILTER_COLLAPSE);
		expand = localResourceManager.createImage(Icons.FILTER_EXPAND);
		collapseHover = localResourceManager
				.createImage(Icons.FILTER_COLLAPSE_HOVER);
		expandHover = localResourceManager
				.createImage(Icons.FILTER_EXPAND_HOVER);
	}

	/**
	 * Creates the layout for the control.
	 */
	private void createSection() {
		// Three columns match the left edge, centre and right edge of each row, and zero spacing
		// keeps the border images touching.
		GridLayout grid = new GridLayout(3, false);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = MARGIN;
		grid.verticalSpacing = 0;
		setLayout(grid);

		GridData gData = new GridData(SWT.FILL, SWT.FILL, true, false);
		setLayoutData(gData);

		createTop();
		createMiddle();
		createBottom();
	}

	/**
	 * Creates the top of the custom section container - contains the title and
	 * the button area.
	 */
	private void createTop() {
		Label topLeftCorner = new Label(this, SWT.LEFT);
		// The corner label takes the parent's background, so any area of the corner image it
		// doesn't cover blends with the surroundings.
		topLeftCorner.setBackground(getParent().getBackground());
		topLeftCorner.setImage(containerImages[ImageNames.topLeft.ordinal()]);
		
		Composite topMiddleComposite = new Composite(this, SWT.FILL);
		topMiddleComposite.setCursor(Cursors.HAND);
		
		//setting a mouse track listener so that we can update the expand/collapse icon on hover of the middle composite's background
		topMiddleComposite.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				changeCollapseHover(true);
			}
			
			public void mouseExit(MouseEvent e) {
				changeCollapseHover(false);
			}

			public void mouseHover(MouseEvent e) {
			}
			
		});
		// The top-middle image is set as a background, so it fills the whole stretchable title bar
		// behind the title and buttons.
		topMiddleComposite.setBackgroundImage(containerImages[ImageNames.topMiddle.ordinal()]);
		topMiddleComposite.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				shiftSections();
			}
		});
		
		// Two columns put the title on the left and the button composite on the right.
		GridLayout topGrid = new GridLayout(2, false);
		topGrid.horizontalSpacing = 0;
		topGrid.marginTop = 3;
		topGrid.marginHeight = 0;
		topGrid.marginWidth = MARGIN;
		topGrid.verticalSpacing = 0;
		topMiddleComposite.setLayout(topGrid);

		title = new Label(topMiddleComposite, SWT.FILL);
		title.setCursor(Cursors.HAND);

		//setting a mouse track listener so that we can update the expand/collapse icon on hover
		title.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				changeCollapseHover(true);
			}
			public void mouseExit(MouseEvent e) {
				changeCollapseHover(false);
			}

			public void mouseHover(MouseEvent e) {
			}			
		});
		title.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				shiftSections();
			}
		});
		title.setText(titleText);
		title.setBackground(imageBkgdColor);
		title.setForeground(TITLE_TEXT_COLOR);
		// bold the title
		FontData fontArray = title.getFont().getFontData()[0];
		fontArray.setStyle(fontArray.getStyle() | SWT.BOLD);
		// The bold font is created through the local manager, so it is released when the container
		// is disposed.
		title.setFont(localResourceManager.createFont(FontDescriptor
				.createFrom(fontArray)));
		GridData gData = new GridData(SWT.LEFT, SWT.TOP, true, false);
		title.setLayoutData(gData);

		// buttons created here
		buttonComposite = new Composite(topMiddleComposite, SWT.RIGHT_TO_LEFT);
		buttonComposite.setCursor(Cursors.HAND);

		//setting a mouse track listener so that we can update the expand/collapse icon on hover
		buttonComposite.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				changeCollapseHover(true);
			}
			public void mouseExit(MouseEvent e) {
				changeCollapseHover(false);
			}

			public void mouseHover(MouseEvent e) {
			}			
		});
		buttonComposite.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				shiftSections();
			}
		});
		
		buttonComposite.setBackground(imageBkgdColor);
		RowLayout buttonRow = new RowLayout();
		buttonRow.spacing = 3;
		buttonRow.marginTop = 0;
		buttonRow.marginRight = 0;
		buttonRow.marginBottom = 0;
		buttonRow.marginLeft = 0;
		buttonRow.marginHeight = 0;
		buttonRow.marginWidth = 0;
		buttonRow.wrap = false;
		buttonComposite.setLayout(buttonRow);

		collapseIcon = new Label(buttonComposite, SWT.RIGHT);
		collapseIcon.setBackground(imageBkgdColor);
		collapseIcon.setImage(collapse);
		collapseIcon.setCursor(Cursors.HAND);
		collapseIcon.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				shiftSections();
			}
		});
		
		//setting a mouse track listener so that we can update the expand/collapse icon on hover
		collapseIcon.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				changeCollapseHover(true);

			}
			
			public void mouseExit(MouseEvent e) {
				changeCollapseHover(false);
			}

			public void mouseHover(MouseEvent e) {
			}
		});

		gData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The bar's height follows the top-left corner image, so the title row lines up with the
		// corners.
		gData.heightHint = containerImages[ImageNames.topLeft.ordinal()]
				.getBounds().height;
		topMiddleComposite.setLayoutData(gData);

		Label topRightCorner = new Label(this, SWT.RIGHT);
		topRightCorner.setBackground(getParent().getBackground());
		topRightCorner
				.setImage(containerImages[ImageNames.topRight.ordinal()]);
	}

	/**
	 * Create the center part of the custom section container, holding the
	 * content and the footer.
	 */
	private void createMiddle() {
		Label left = new Label(this, SWT.LEFT);
		left
				.setBackgroundImage(containerImages[ImageNames.left.ordinal()]);
		// With a height hint of 0 and vertical fill, the edge strip adds no height of its own and
		// stretches to whatever height the middle composite sets for the row.
		GridData gData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gData.heightHint = 0;
		left.setLayoutData(gData);

		middleComposite = new Composite(this, SWT.FILL);
		middleComposite.setBackground(contentBkgdColor);
		GridLayout grid = new GridLayout(1, true);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		grid.verticalSpacing = 0;
		middleComposite.setLayout(grid);

		// The middle composite grabs space in both directions; its height is actually controlled
		// by the heightHint that computeSectionSize and shiftSections write.
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		middleComposite.setLayoutData(gData);

		content = new Composite(middleComposite, SWT.FILL);
		content.setBackground(contentBkgdColor);
		grid = new GridLayout();
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = MARGIN;
		// A top margin separates the first content row from the title bar; rows inside content are
		// spaced 7 px apart.
		grid.marginTop = MARGIN;
		grid.verticalSpacing = 7;
		content.setLayout(grid);
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gData);

		footer = new Composite(middleComposite, SWT.FILL);
		footer.setBackground(contentBkgdColor);
		// The footer has two equal-width columns.
		grid = new GridLayout(2, true);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 2;
		grid.marginWidth = MARGIN;
		grid.verticalSpacing = 0;
		footer.setLayout(grid);
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		footer.setLayoutData(gData);

		Label right = new Label(this, SWT.RIGHT);
		right.setBackgroundImage(containerImages[ImageNames.right.ordinal()]);
		gData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gData.heightHint = 0;
		right.setLayoutData(gData);
	}

	/**
	 * Create the end (bottom) part of the custom section container.
	 */
	private void createBottom() {
		bottomLeftCorner = new Label(this, SWT.LEFT);
		bottomLeftCorner.setBackground(getParent().getBackground());
		bottomLeftCorner
				.setImage(containerImages[ImageNames.bottomLeft.ordinal()]);

		bottomMiddle = new Label(this, SWT.FILL);
		bottomMiddle.setBackgroundImage(containerImages[ImageNames.bottomMiddle
				.ordinal()]);
		GridData gData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The bottom strip's height follows the bottom-left corner image, matching the top row's
		// rule for the title bar.
		gData.heightHint = containerImages[ImageNames.bottomLeft.ordinal()]
				.getBounds().height;
		bottomMiddle.setLayoutData(gData);

		bottomRightCorner = new Label(this, SWT.RIGHT);
		bottomRightCorner.setBackground(getParent().getBackground());
		bottomRightCorner.setImage(containerImages[ImageNames.bottomRight
				.ordinal()]);
	}
	
	/**
	 * Changes the image of the collapse icon based upon the middleComposite's visibility,
	 * as well as mouse hover state.
	 * @param mouseEnter - A state telling if the mouse has entered or left the button.
	 */
	private void changeCollapseHover(boolean mouseEnter) {
		// There are four cases: when expanded, enter shows collapseHover and exit shows collapse;
		// when collapsed, enter shows expandHover and exit shows expand.
		if (middleComposite.isVisible()) {
			if (mouseEnter) {
				collapseIcon.setImage(collapseHover);
			} else {
				collapseIcon.setImage(collapse);
			}
		} else {
			if (mouseEnter) {
				collapseIcon.setImage(expandHover);
			} else {
				collapseIcon.setImage(expand);
			}
		}
	}

	/**
	 * Reveals and layouts out the section without any padding.
	 */
	public void revealAndLayout() {
		revealAndLayout(false);
	}

	/**
	 * Reveals and layouts out the section.
	 */
	public void revealAndLayout(boolean addPadding) {
		if (middleComposite != null) {
			// The icon is left alone if it already shows collapseHover. Otherwise expandHover
			// becomes collapseHover, since the pointer is still over the bar, and any other image
			// becomes collapse.
			if (collapseHover != collapseIcon.getImage()) {
				collapseIcon
						.setImage(expandHover == collapseIcon.getImage() ? collapseHover
								: collapse);
			}

			middleComposite.setVisible(true);

			// reset on the grid data so the middle section will be sized correctly
			computeSectionSize(addPadding);

			if (form != null) {
				form.reflow(true);
			}
		}
	}

	/**
	 * Shifts the sections either revealing or compressing them based on whether
	 * or not they are currently shown.
	 */
	protected void shiftSections() {
		if (middleComposite != null) {
			if (middleComposite.isVisible()) {
				// The hover variant is used because the click arrives while the pointer is over
				// the bar.
				collapseIcon.setImage(expandHover);
				middleComposite.setVisible(false);

				// reset on the grid data so the middle section will be sized
				// correctly
				GridData gData = (GridData) middleComposite.getLayoutData();
				// A zero hint lets the hidden composite take no height in the grid row, so the
				// section shrinks to its top and bottom strips.
				gData.heightHint = 0;

			} else {
				collapseIcon.setImage(collapseHover);
				middleComposite.setVisible(true);

				// Before reflowing, the height hint is restored from the content's measured size.
				computeSectionSize();
			}	

			if (form != null) {
				form.reflow(true);
			}
		}
	}

	/**
	 * Resets the size hint for the middle composite section so that it will be
	 * resized correctly.
	 */
	private void computeSectionSize() {
		computeSectionSize(false);
	}
	
	private void computeSectionSize(boolean addPadding) {
		GridData gData = (GridData) middleComposite.getLayoutData();
		// computeSize(-1, -1) asks for the preferred size with no width or height hint. For
		// example, content measuring 120 px high gives a hint of 124 with padding and 120 without.
		gData.heightHint = middleComposite.computeSize(-1, -1).y + (addPadding ? 4 : 0);
	}
	
	public void dispose() {
		// The widgets are disposed before the local manager frees the images and font it created;
		// images supplied by the caller were not created by it.
		super.dispose();
		localResourceManager.dispose();
	}

	public void setButtonsLoaded(boolean isLoaded) {
		buttonsLoaded = isLoaded;
	}

	public boolean getButtonsLoaded() {
		return buttonsLoaded;
	}

	/**
	 * The minimum width is the sum of a 20 px margin, the title text width in the bold font, the
	 * collapse icon width, both top corner widths and the form's vertical scrollbar width. For
	 * example, 20 + 100 + 16 + 5 + 5 + 17 = 163.
	 */
	protected int getMinimumWidth(Shell shell) {
		int total = 0;
		
		//margin
		total += 20;
		
		// The GC holds a native graphics handle, so it is disposed right after the title is
		// measured.
		GC gc = new GC(shell);
		gc.setFont(title.getFont());
		total += gc.textExtent(titleText).x;
		gc.dispose();
		
		//arrow icon; it has no image when the caller gave the border images
		if (collapseIcon.getImage() != null) {
			total += collapseIcon.getImage().getImageData().width;
		}
		
		total += containerImages[ImageNames.topLeft.ordinal()].getImageData().width;
		total += containerImages[ImageNames.topRight.ordinal()].getImageData().width;
		if ((form != null) && (form.getVerticalBar() != null)) {
			total += form.getVerticalBar().getSize().x;
		}
		return total;
	}
}
