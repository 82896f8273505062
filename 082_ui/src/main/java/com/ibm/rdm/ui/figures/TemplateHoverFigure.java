/*
 * Builds a tooltip-style card describing a template entry: an image area on the left and, stacked
 * to its right, the entry's bold short name, its author line and its summary line. A gradient
 * border paints the card's background and pads its content. Colors, fonts and images come from one
 * ResourceManager, which removeNotify disposes only when the one-argument constructor created it.
 * Images given to either setTemplateImage overload are stretched to 100 by 100.
 */
package com.ibm.rdm.ui.figures;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.ui.RDMUIMessages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class TemplateHoverFigure extends Figure {
	
	public final static int MAX_USER_IMAGE_WIDTH = 100;
	public final static int MAX_USER_IMAGE_HEIGHT = 100;
	
	private final static RGB GRADIENT_TOP_COLOR = new RGB(216, 224, 240);
	private final static Color GRADIENT_BOTTOM_COLOR = ColorConstants.white;
	private final static boolean GRADIENT_VERTICAL = true;	
	
	/**
	 * Shared by all instances and never cleared, so each source descriptor is scaled once and its
	 * scaled descriptor is reused afterwards.
	 */
	private static Map<ImageDescriptor,ImageDescriptor> scaledImageDescriptors = new HashMap<ImageDescriptor, ImageDescriptor>();
	
	private ImageFigure picture;
	private Label name;
	private Label author;
	private Label description;
	
	private ResourceManager resourceManager;
	private boolean isResourceManagerLocal;
	private Entry template;

	/**
	 * Use this constructor for quick and dirty, non-performance-critical scenarios.
	 * It instantiates a new {@link LocalResourceManager} instance backed by the
	 * JFace resources.
	 * <div style="padding: 1em; border-left: 5px solid red"><strong>REMEMBER:</strong>
	 * Make sure to dispose of the resource manager when finished with it in order to
	 * avoid memory leaks!  Since this constructor instantiates the resource manager,
	 * this class will automatically dispose of the resource manager upon receiving a
	 * call to {@link Figure#removeNotify()}.
	 * </div>
	 */
	public TemplateHoverFigure(Entry template) {
		this(template, new LocalResourceManager(JFaceResources.getResources()));
		// Set only after this(...) returns, so the flag is still false while the two-argument
		// constructor runs; it just marks the manager for disposal in removeNotify.
		this.isResourceManagerLocal = true;
	}

	/**
	 * 
	 * @param template the template entry to describe
	 * @param resourceManager Use this resource manager to manage any figure resources
	 * (Colors, Fonts, etc.).
	 */
	public TemplateHoverFigure(Entry template, ResourceManager resourceManager) {
		
		this.resourceManager = resourceManager;
		this.template = template;
		BorderLayout layout = new BorderLayout();
		layout.setHorizontalSpacing(6);
		setLayoutManager(layout);
		
		
		// The top color is created through resourceManager and lives as long as that manager; the
		// bottom color is a shared draw2d constant. This one border object both fills the
		// background and supplies the insets.
		setBorder(new GradientBackground(
			resourceManager.createColor(GRADIENT_TOP_COLOR), 
			GRADIENT_BOTTOM_COLOR, 
			GRADIENT_VERTICAL
		));
		setOpaque(true);

		picture = new ImageFigure();
		ImageDescriptor desc = null;
		if (desc != null)
			setTemplateImage(desc);
		
		Figure container = new Figure();
		ToolbarLayout containerLayout = new ToolbarLayout();
		// ToolbarLayout stacks children vertically by default, so name, author and description
		// appear in that order from top to bottom.
		container.setLayoutManager(containerLayout);
		
		name= new Label(template.getShortName());
		name.setForegroundColor(ColorConstants.black);
		name.setLabelAlignment(PositionConstants.LEFT);
		name.setFont(resourceManager.createFont(FontDescriptor.createFrom("Arial", 9, SWT.BOLD)));
		container.add(name);
		
		
		author= new Label(NLS.bind(RDMUIMessages.TemplateHoverFigure_Created_By,template.getAuthor()));
		author.setForegroundColor(ColorConstants.black);
		author.setLabelAlignment(PositionConstants.LEFT);
		container.add(author);

		// A null summary becomes an empty string, so the description line is bound with an empty
		// value rather than a null argument.
		String temp = "";
		if (template.getSummary()!=null) {
			temp = template.getSummary();
		}
		description= new Label(NLS.bind(RDMUIMessages.TemplateHoverFigure_Description,temp));
		description.setForegroundColor(ColorConstants.black);
		description.setLabelAlignment(PositionConstants.LEFT);
		container.add(description);

		
		// With BorderLayout the picture takes its preferred width at the left, 6 pixels of spacing
		// follow, and the text column fills the rest.
		add(picture, BorderLayout.LEFT);
		add(container, BorderLayout.CENTER);
	}

	public void removeNotify() {
		// A manager passed in by the caller is left alone here; only the one built by the
		// convenience constructor is disposed.
		if (this.isResourceManagerLocal)
			this.resourceManager.dispose();
		
		super.removeNotify();
	}

	public void setTemplateImage(ImageDescriptor image) {
		// scaled descriptors are cached per source descriptor
		ImageDescriptor scaledID = scaledImageDescriptors.get(image);
		if (scaledID == null) {
			// scaledTo stretches to exactly 100 by 100 without keeping the aspect ratio, so a 200
			// by 50 source is drawn as a square.
			scaledID = ImageDescriptor.createFromImageData(image.getImageData().scaledTo(MAX_USER_IMAGE_WIDTH, MAX_USER_IMAGE_HEIGHT));
			scaledImageDescriptors .put(image, scaledID);
		}
		Image img = resourceManager.createImage(scaledID);
		picture.setImage(img);
	}
	public void setTemplateImage(Image image) {
		ImageDescriptor descriptor = ImageDescriptor.createFromImageData(image.getImageData().scaledTo(MAX_USER_IMAGE_WIDTH, MAX_USER_IMAGE_HEIGHT));
		// Unlike the descriptor overload, this one scales on every call with no caching, and each
		// resulting image is held by resourceManager.
		picture.setImage(resourceManager.createImage(descriptor));
	}
	

	public void setName(String newName) {
		name.setText(newName);
	}
	
	private class GradientBackground extends AbstractBackground {
		
		private final static int DEFAULT_INSET = 6;
		private Insets insets;
		private Color c1;
		private Color c2;
		private boolean vertical;
		
		public GradientBackground(Color c1, Color c2, boolean vertical,int t,int l,int b, int r) {
			insets = new Insets(t,l,b,r);
			this.c1 = c1;
			this.c2 = c2;
			this.vertical = vertical;
		}
		
		public GradientBackground(Color c1, Color c2, boolean vertical) {
			this(c1, c2, vertical, DEFAULT_INSET, DEFAULT_INSET,DEFAULT_INSET,DEFAULT_INSET);
		}
		
		public void paintBackground(IFigure figure, Graphics graphics, Insets insets) {
			// Stores c1 and c2 as the outer figure's foreground and background colors. It then
			// fills the figure's full bounds, not the inset area, with fillGradient, which blends
			// the graphics foreground into its background, top to bottom when vertical is true.
			TemplateHoverFigure.this.setForegroundColor(c1);
			TemplateHoverFigure.this.setBackgroundColor(c2);
			
			graphics.fillGradient(figure.getBounds(), vertical);
		}

		public Insets getInsets(IFigure figure) {
			// Fixed padding, 6 pixels on each side when built through the three-argument
			// constructor.
			return insets;
		}
		
	}
	
}
