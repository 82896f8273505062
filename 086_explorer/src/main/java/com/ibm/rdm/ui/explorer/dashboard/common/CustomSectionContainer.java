/*
 * Builds an SWT composite framed by border images in a three-column grid: a top row with two
 * corners and a title bar holding the title and a right-to-left button row, a middle row holding
 * the content and footer composites between side edges, and a bottom row of corners and a strip.
 * When collapsible, clicks on the title bar, title, button row or collapse icon toggle the middle
 * composite, and mouse enter and exit swap the icon's hover image. Height changes go through the
 * middle composite's GridData heightHint, set to its preferred height or to zero, followed by a
 * reflow of the ScrolledForm when one was given. Default images and the bold title font come from
 * a local resource manager that is released in dispose.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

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

/**
 * This class is a helper class to create a shared custom container 
 * to make sections of any size, but uses the same drawn outline on all 
 * sides.  Once instantiated the collapse widget will be created but
 * not the content.  Use the setButtonsLoaded method to set the loaded
 * flag and then the revealAndLayout method to force the page to reflow
 * and adjust the size.
 */

public class CustomSectionContainer extends Composite implements
		ICustomSectionContainer {
	
	public static final int MARGIN = 5;

	/**
	 * Background for the title and button row when the constructor gets no image background color.
	 */
	public static final Color DEFAULT_IMAGE_BKGD = new Color(null, 218, 229,
			242);

	private static final Color TITLE_TEXT_COLOR =  new Color(null, 96, 96, 96); //text color for faded grey
	
	// Inner parts of the widget
	public Composite content;
	/**
	 * Sits below content inside middleComposite, laid out in two equal columns, and is hidden
	 * together with the content when the section collapses.
	 */
	protected Composite footer;
	public Composite buttonComposite;


	// A boolean to determine if content is loaded and drawn
	//
	private boolean buttonsLoaded = false;

	// Resource manager to hold images
	private ResourceManager localResourceManager;

	// Array of images for the borders/corners
	private Image[] containerImages = new Image[8];

	// Images for collapse/hover
	private Image collapse;

	private Image collapseHover;

	private Image expand;

	private Image expandHover;
	
	// Color of area between drawn border and composite edges
	private Color imageBkgdColor;
	
	// Color of the content composite, defaults to white
	private Color contentBkgdColor;
	
	// The text the that header displays
	private String titleText;
	
	// Widgets
	protected Label collapseIcon; // collapse icon

	private Label bottomMiddle;

	private Label bottomLeftCorner;

	private Label bottomRightCorner;

	protected Composite middleComposite;
	protected Composite topMiddleComposite;

	// Form that is reflowed when the section changes size
	private ScrolledForm form;
	protected Label title;
	/**
	 * Decides whether the collapse icon and the toggle listeners are created; when false,
	 * collapseIcon stays null.
	 */
	private boolean collapsible;
	
	
	/**
	 * Constructor that takes parent, array of images, image background color,
	 * content background color, and the title text for the container header
	 */
	public CustomSectionContainer(Composite parent, Image[] images,
			Color imageBackground, Color contentColor, String title, ScrolledForm form, boolean collapsible) {
		super(parent, SWT.FILL);
		
		this.form=form;
		this.collapsible = collapsible;

		localResourceManager = new LocalResourceManager(JFaceResources
				.getResources());

		// Custom images are used only when exactly eight are passed; otherwise the default icons
		// are loaded. Only that default path creates the collapse, expand and hover images, so
		// they stay null when custom images are given.
		if (images == null || images.length != containerImages.length) {
			// if images not passed, load default images
			loadResources();
		} else {
			// Copies the references into this container's own array, so later changes to the
			// caller's array do not affect it.
			for (int i = 0; i < containerImages.length; i++) {
				containerImages[i] = images[i];
			}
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
		
		// The corner labels also take the parent's background, so the space outside the drawn
		// border matches the surrounding page.
		this.setBackground(parent.getBackground());

		// create the custom container
		createSection();

	}
	
	/**
	 * Recomputes the middle height hint from the current content and reflows the form before the
	 * normal layout, so this layout pass uses the new hint.
	 */
	public void layout(boolean changed) {
		computeSectionSize();
		if(form != null ) {
			this.form.reflow(true);
		}
		
		super.layout(changed);
	}

	/**
	 * Load the default images from Icons into an array
	 */
	private void loadResources() {
		containerImages[0] = localResourceManager
				.createImage(Icons.FILTER_TOP_LEFT);
		containerImages[1] = localResourceManager
				.createImage(Icons.FILTER_TOP_MIDDLE);
		containerImages[2] = localResourceManager
				.createImage(Icons.FILTER_TOP_RIGHT);
		containerImages[3] = localResourceManager.createImage(Icons.FILTER_LEFT);
		containerImages[4] = localResourceManager
				.createImage(Icons.FILTER_RIGHT);
		containerImages[5] = localResourceManager
				.createImage(Icons.FILTER_BOTTOM_LEFT);
		containerImages[6] = localResourceManager
				.createImage(Icons.FILTER_BOTTOM_MIDDLE);
		containerImages[7] = localResourceManager
				.createImage(Icons.FILTER_BOTTOM_RIGHT);

		collapse = localResourceManager
				.createImage(Icons.FILTER_COLLAPSE);
		expand = localResourceManager
				.createImage(Icons.FILTER_EXPAND);
		collapseHover = localResourceManager
				.createImage(Icons.FILTER_COLLAPSE_HOVER);
		expandHover = localResourceManager
				.createImage(Icons.FILTER_EXPAND_HOVER);

	}

	/**
	 * Create the container composites, the container layout, and populate with
	 * the widgets needed for header functionality
	 */
	protected void createSection() {
		// Columns are left edge, centre and right edge, with zero spacing so neighbouring border
		// images touch.
		GridLayout grid = new GridLayout(3, false);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = MARGIN;
		grid.verticalSpacing = 0;
		this.setLayout(grid);

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		createTop();

		createMiddle();

		createBottom();
	}

	protected void createTop() {

		Label topLeftCorner = new Label(this, SWT.LEFT);
		topLeftCorner.setBackground(getParent().getBackground());
		topLeftCorner.setImage(getImage(ImageNames.topLeft.ordinal()));

		topMiddleComposite = new Composite(this, SWT.FILL);
		// The hand cursor and the hover and click listeners are attached only when collapsible,
		// because the handlers use collapseIcon, which exists only then.
		if (collapsible) {
			topMiddleComposite.setCursor(Cursors.HAND);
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
		}
		
		// The top-middle image is the title bar's background image, so it repeats across whatever
		// width the bar gets.
		topMiddleComposite.setBackgroundImage(getImage(ImageNames.topMiddle
				.ordinal()));
		if (collapsible) {
		topMiddleComposite.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				shiftSections();
			}
		});
		}
		GridLayout topGrid = new GridLayout(2, false);
		topGrid.horizontalSpacing = 0;
		topGrid.marginTop = 3;
		topGrid.marginHeight = 0;
		topGrid.marginWidth = MARGIN;
		topGrid.verticalSpacing = 0;
		topMiddleComposite.setLayout(topGrid);
		
		title = new Label(topMiddleComposite, SWT.FILL);
		if (collapsible) {
			title.setCursor(Cursors.HAND);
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
		}
		title.setText(titleText);
		title.setBackground(imageBkgdColor);
		title.setForeground(TITLE_TEXT_COLOR);
		// Takes the first FontData of the label's current font and adds bold to it; creating the
		// font through localResourceManager ties its lifetime to this container.
		FontData fontArray = title.getFont().getFontData()[0];
		fontArray.setStyle(fontArray.getStyle() | SWT.BOLD);
	
		title.setFont(localResourceManager
				.createFont(FontDescriptor.createFrom(fontArray)));
		GridData gData = new GridData(SWT.LEFT, SWT.TOP, true, false);
		title.setLayoutData(gData);
		
		// Right-to-left orientation places buttons from the right edge of the title bar. This
		// composite gets the hand cursor even when the section is not collapsible.
		buttonComposite = new Composite(topMiddleComposite, SWT.RIGHT_TO_LEFT);
		buttonComposite.setCursor(Cursors.HAND);
		if (collapsible) {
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
		}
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

		if (collapsible) {
			// The collapse icon only exists when collapsible; changeCollapseHover and shiftSections
			// use it without a null check, so they are only hooked up when collapsible.
			collapseIcon = new Label(buttonComposite, SWT.TRAIL);
			collapseIcon.setBackground(imageBkgdColor);
			collapseIcon.setImage(collapse);
			collapseIcon.setCursor(Cursors.HAND);

			collapseIcon.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					shiftSections();
				}
			});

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
		}
		
		gData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The title bar's height is fixed to the top-left corner image's height, so the top strip
		// lines up with the corners; with no image the bar uses its computed height.
		Image image = getImage(ImageNames.topLeft.ordinal());
		if (image != null) {
			gData.heightHint = image.getBounds().height;
		}
		topMiddleComposite.setLayoutData(gData);
		Label topRightCorner = new Label(this, SWT.TRAIL);
		topRightCorner.setBackground(getParent().getBackground());
		topRightCorner.setImage(getImage(ImageNames.topRight.ordinal()));
	}

	protected void createMiddle() {

		Label left = new Label(this, SWT.LEFT);
		left.setBackgroundImage(getImage(ImageNames.left.ordinal()));
		GridData gData = new GridData(SWT.FILL, SWT.FILL, false, true);
		// A zero height hint keeps the side edges from adding to the row height; filling and
		// vertical grab stretch them to match the middle composite.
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
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		middleComposite.setLayoutData(gData);

		content = new Composite(middleComposite, SWT.FILL);
		content.setBackground(contentBkgdColor);
		grid = new GridLayout();
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = MARGIN;
		grid.marginTop = 5;
		// Children added by callers are spaced 7 pixels apart vertically and inset by MARGIN on
		// each side.
		grid.verticalSpacing = 7;
		content.setLayout(grid);
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gData);

		// Start of the footer composite
		footer = new Composite(middleComposite, SWT.FILL);
		footer.setBackground(contentBkgdColor);
		grid = new GridLayout(2, true);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 2;
		grid.marginWidth = MARGIN;
		grid.verticalSpacing = 0;
		footer.setLayout(grid);
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		footer.setLayoutData(gData);

		Label right = new Label(this, SWT.TRAIL);
		right.setBackgroundImage(getImage(ImageNames.right.ordinal()));
		gData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gData.heightHint = 0;
		right.setLayoutData(gData);
	}

	protected void createBottom() {
		// create the bottom of the container
		bottomLeftCorner = new Label(this, SWT.LEFT);
		bottomLeftCorner.setBackground(getParent().getBackground());
		bottomLeftCorner.setImage(getImage(ImageNames.bottomLeft.ordinal()));

		bottomMiddle = new Label(this, SWT.FILL);
		bottomMiddle.setBackgroundImage(getImage(ImageNames.bottomMiddle
				.ordinal()));
		// The bottom strip takes the bottom-left corner's height so the bottom row matches its
		// corners.
		GridData gData = new GridData(SWT.FILL, SWT.TOP, true, false);
		Image image = getImage(ImageNames.bottomLeft.ordinal());
		if (image != null) {
			gData.heightHint = image.getBounds().height;
		}
		bottomMiddle.setLayoutData(gData);

		bottomRightCorner = new Label(this, SWT.TRAIL);
		bottomRightCorner.setBackground(getParent().getBackground());
		bottomRightCorner.setImage(getImage(ImageNames.bottomRight.ordinal()));
	}

	/**
	 * Chooses one of four images from the middle composite's visibility and the enter or exit
	 * event: visible gives collapseHover or collapse, hidden gives expandHover or expand.
	 */
	private void changeCollapseHover(boolean mouseEnter) {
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

	public void revealAndLayout() {
		revealAndLayout(false);
	}
	
	/**
	 * Always shows the middle composite. If the icon is not already collapseHover, it becomes
	 * collapseHover when it was expandHover, since the pointer is still over it, and collapse
	 * otherwise. Then the height is recomputed, with 4 extra pixels when addPadding is true, and
	 * the form is reflowed.
	 */
	public void revealAndLayout(boolean addPadding) {
		if (middleComposite != null) {
			if(collapseIcon != null && collapseHover != collapseIcon.getImage()) {
				collapseIcon.setImage((expandHover==collapseIcon.getImage()) ? collapseHover : collapse);
			}
			middleComposite.setVisible(true);
			computeSectionSize(addPadding);
			if (form != null) {
				form.reflow(true);
			}
		}

	}

	/**
	 * Toggles the middle composite. Collapsing shows expandHover because the click happened under
	 * the pointer, hides the composite and sets its height hint to zero so the grid row shrinks;
	 * expanding restores the hint from the preferred size. Assumes collapseIcon exists, which
	 * holds only for collapsible containers.
	 */
	protected void shiftSections() {
		if (middleComposite != null) {
			boolean perspectiveVisible = middleComposite.isVisible();
			if (perspectiveVisible) {
				collapseIcon.setImage(expandHover);
				middleComposite.setVisible(false);
				((GridData) middleComposite.getLayoutData()).heightHint = 0;
			} else {
				collapseIcon.setImage(collapseHover);
				middleComposite.setVisible(true);
				computeSectionSize();

			}
			if (form != null) {
				form.reflow(true);
			}
		}
	}

	private void computeSectionSize() {
		computeSectionSize(false);
	}
	
	/**
	 * computeSize(-1, -1) asks for the preferred size with no width or height constraint; for
	 * example a preferred height of 120 gives a hint of 120, or 124 with padding.
	 */
	private void computeSectionSize(boolean addPadding) {		
		((GridData) middleComposite.getLayoutData()).heightHint = middleComposite.computeSize(-1,
				-1).y+(addPadding ? 4 : 0);
	}
	
	@Override
	public void dispose() {
		// Widgets are disposed first, then the manager frees the images and font it created;
		// images passed in by the caller are not created by the manager and are not freed here.
		super.dispose();
		localResourceManager.dispose();

	}

	/**
	 * The loaded flag is only stored and returned by this class and has no effect on drawing.
	 */
	public void setButtonsLoaded(boolean isLoaded) {
		buttonsLoaded = isLoaded;
	}

	public boolean getButtonsLoaded() {
		return buttonsLoaded;
	}

	/**
	 * Sums a fixed 20 pixels, the title text width measured in the title font, the collapse icon
	 * width when collapsible, both top corner widths and the form's vertical scrollbar width. For
	 * example 20 + 100 + 12 + 5 + 5 + 15 gives 157. The GC is disposed straight after measuring.
	 */
	protected int getMinimumWidth(Shell shell) {
		
		int total=0;
		
		total +=20;
		
		GC gc=new GC(shell);
		gc.setFont(title.getFont());
		total+=gc.textExtent(titleText).x;
		gc.dispose();
		
		if (collapsible && collapseIcon.getImage() != null){
			total+=collapseIcon.getImage().getImageData().width;
		}
		 
		Image image = getImage(ImageNames.topLeft.ordinal());
		if (image != null) {
			total +=image.getImageData().width;
		}
		image = getImage(ImageNames.topRight.ordinal());
		if (image != null) {
			total+=image.getImageData().width;
		}
		
		if (form!=null && form.getVerticalBar()!=null){
			total+= form.getVerticalBar().getSize().x;
		}
		return total;
	}

	protected void setTitleColor (Color color)
	{
		title.setForeground (color);
	}
	
	protected void setTitleBkgColor (Color color)
	{
		title.setBackground (color);
	}

	
	/**
	 * No bounds check is made; the index is an ImageNames ordinal and must fall within the
	 * eight-slot array.
	 */
	protected Image getImage(int index) {
		return containerImages[index];
	}
	
}
