package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.RenderInfo;
import com.ibm.rdm.ba.infra.ui.render.RenderedImage;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageKey;
import com.ibm.rdm.ba.infra.ui.render.image.RenderHelper;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class ImageDecoration extends PolygonDecoration 
{
	public enum IconType { CLOSED, OPEN, FILLED }	
	public enum Orientation { LEFT, RIGHT, UP, DOWN, GENERIC  }	

	private RenderedImage currentDecoration;	
	/**
	 * Icon type maps to orientation, then to a bundle-relative SVG path. OPEN and FILLED have no
	 * GENERIC entry, so a source decoration of those types gets a null path.
	 */
	private static Map<IconType, Map<Orientation, String>> icons = new HashMap<IconType, Map<Orientation, String>>();	
	
	static {
		Map<Orientation, String> closedIcons = new HashMap<Orientation, String>();
		closedIcons.put(Orientation.LEFT, "icons/point/closed-left.svg"); //$NON-NLS-1$
		closedIcons.put(Orientation.RIGHT, "icons/point/closed-right.svg"); //$NON-NLS-1$
		closedIcons.put(Orientation.UP, "icons/point/closed-up.svg"); //$NON-NLS-1$
		closedIcons.put(Orientation.DOWN, "icons/point/closed-down.svg"); //$NON-NLS-1$
		closedIcons.put(Orientation.GENERIC, "icons/point/closed-start.svg"); //$NON-NLS-1$
		icons.put(IconType.CLOSED, closedIcons);
		
		Map<Orientation, String> openIcons = new HashMap<Orientation, String>();
		openIcons.put(Orientation.LEFT, "icons/point/open-left.svg"); //$NON-NLS-1$
		openIcons.put(Orientation.RIGHT, "icons/point/open-right.svg"); //$NON-NLS-1$
		openIcons.put(Orientation.UP, "icons/point/open-up.svg"); //$NON-NLS-1$
		openIcons.put(Orientation.DOWN, "icons/point/open-down.svg"); //$NON-NLS-1$
		icons.put(IconType.OPEN, openIcons);
		
		Map<Orientation, String> filledIcons = new HashMap<Orientation, String>();
		filledIcons.put(Orientation.LEFT, "icons/point/filled-left.svg"); //$NON-NLS-1$
		filledIcons.put(Orientation.RIGHT, "icons/point/filled-right.svg"); //$NON-NLS-1$
		filledIcons.put(Orientation.UP, "icons/point/filled-up.svg"); //$NON-NLS-1$
		filledIcons.put(Orientation.DOWN, "icons/point/filled-down.svg"); //$NON-NLS-1$
		icons.put(IconType.FILLED, filledIcons);
	}
	
	
	private Map<Orientation, String> images;
	
	private RenderInfo rndInfo;
	private Orientation currentOrientation;
	private IconType storedIconType;
	private boolean isSourceDecoration = false;
	
	protected boolean isSourceDecoration() {
		return isSourceDecoration;
	}


	/**
	 * Static cache of path to bundle URL. A null lookup result is stored too, but it is looked up
	 * again on every call because null counts as a miss.
	 */
	private static Map<String, URL> imageURLs = new HashMap<String, URL>();
	
	public static URL getImageURL(String imagePath) {
		URL imageURL = imageURLs.get(imagePath);
		if (imageURL==null) {
			//look the image up in the plugin bundle
			imageURL = FileLocator.find(ProcessUIPlugin.getInstance().getBundle(), new Path(imagePath), null);
			imageURLs.put(imagePath, imageURL);
		}
		return imageURL;
	}
	
	public ImageDecoration(IconType iconsType, boolean isSource) {
		storedIconType = iconsType;
		images = icons.get(storedIconType);
		
		isSourceDecoration = isSource;
		
		if (isSourceDecoration()) {
			// Source ends get a 5x5 device-pixel point and target ends 10x10, converted to logical
			// units.
			setScale(HiMetricMapMode.INSTANCE.DPtoLP(5), HiMetricMapMode.INSTANCE.DPtoLP(5)); // Makes the point 5*5
		} else {
			setScale(HiMetricMapMode.INSTANCE.DPtoLP(10), HiMetricMapMode.INSTANCE.DPtoLP(10)); // Makes the point XSize 10*10
		}
		setLineStyle(Graphics.LINE_SOLID);
		setLineWidth(1);
		setOutline(false);
	}	
	
	/**
	 * Paints the SVG recolored with the connection color. CLOSED icons use the background color as
	 * fill, and the other types use the foreground color.
	 */
	protected void fillShape(Graphics g) {
		RGB backgroundColor = getForegroundColor().getRGB();
		if (storedIconType ==  IconType.CLOSED) {
			backgroundColor = getBackgroundColor().getRGB();
		}
		
		/**
		 * The problem here is that we wish the decoration color to match that of the connection 
		 * however we only have SVG representations, therefore replacing the color in the SVG 
		 * 
		 * RenderInfo is created the first time to store the current decoration color and is then just
		 * updated and passed to the new RenderedImage each time paint is called. 
		 * 
		 */
		if (rndInfo == null) {
			rndInfo = new RenderedImageKey();
			rndInfo.setValues(rndInfo.getWidth(), rndInfo.getHeight(), rndInfo.shouldMaintainAspectRatio(), 
					rndInfo.shouldAntiAlias(), backgroundColor, getForegroundColor().getRGB());
			currentOrientation = getOrientation();
		}
		
		// Orientation is compared with the orientation the current image was built for. A change
		// forces a reload of the matching SVG.
		boolean refreshDecoration = currentOrientation != getOrientation();
        //whenever the decoration is first used 
		if (currentDecoration == null || refreshDecoration) {
			
			currentDecoration = RenderedImageFactory.getInstance(getImageURL(getImagePath()), rndInfo);
			rndInfo = currentDecoration.getRenderInfo(); //should be the same physically (value wise) as the param passed above
			currentOrientation = getOrientation();
		}
		// Runs on every paint, so the image always reflects the current rndInfo.
		currentDecoration = currentDecoration.getNewRenderedImage(rndInfo);

		RenderHelper renderHelper = RenderHelper.getInstance(
				HiMetricMapMode.INSTANCE.getScale(), false,
				false, null);
		
		//draw the decoration within the clientarea
		renderHelper.drawRenderedImage(g, currentDecoration, getClientArea().getCopy(), null);
	}
	
	/**
	 * Returns the path of the decoration image for the current orientation.
	 * 
	 * @return String the image path for this decoration.
	 */
	protected String getImagePath() {
		// Source decorations always use the GENERIC icon, whatever the orientation.
		if (isSourceDecoration) {
			return images.get(Orientation.GENERIC);
		}

		
		switch (getOrientation()) {
		case LEFT:
			return images.get(Orientation.LEFT);
		case RIGHT:
			return images.get(Orientation.RIGHT);
		case UP:
			return images.get(Orientation.UP);
		case DOWN:
			return images.get(Orientation.DOWN);
		case GENERIC:
			return images.get(Orientation.GENERIC);
		}
		// Reached only if the switch falls through; getOrientation never returns GENERIC, and null
		// is returned here.
		return null;
	}
	/**
	 * Returns a Point representing the translation required to position the decoration at 
	 * the wire end for the given orientation.
	 * 
	 * @return Point the translation for the given orientation.
	 */
	protected Point getTranslationToWireEnd(Image img, Orientation orientation) {
		// Offsets are in logical units and are halved on the axis across the wire. For example,
		// with a 10px-high image, LEFT gives (0, -DPtoLP(5)).
		switch (orientation) {
		case LEFT:
			return new Point(0, -HiMetricMapMode.INSTANCE.DPtoLP(img.getBounds().height / 2));

		case RIGHT:
			return new Point(-HiMetricMapMode.INSTANCE.DPtoLP(img.getBounds().width), 
					-HiMetricMapMode.INSTANCE.DPtoLP(img.getBounds().height / 2));
		

		case UP:
			return new Point(-HiMetricMapMode.INSTANCE.DPtoLP(img.getBounds().width / 2), 0);
			
		case DOWN:
			return new Point(-HiMetricMapMode.INSTANCE.DPtoLP(img.getBounds().width / 2), 
					-HiMetricMapMode.INSTANCE.DPtoLP(img.getBounds().height));
		}
		return new Point(0, 0);
	}
	
	
	/**
	 * Returns the orientation of the decoration derived from its first and last points.
	 * 
	 * @return Orientation the orientation of the decoration.
	 */
	protected Orientation getOrientation() {
		// The direction comes from comparing the first and last template points. Ties on x or y
		// fall to LEFT or DOWN.
		Point first = getPoints().getFirstPoint();
		Point last = getPoints().getLastPoint();
		if (first.x>last.x) { /* RIGHT OR UP */
			if (first.y>last.y) { /* RIGHT */
				return Orientation.RIGHT;
			}
			/* UP */
			return Orientation.UP;
		}
		if (first.y>last.y) {
			return Orientation.DOWN;
		}
		return Orientation.LEFT;
	}
	
	public void setForegroundColor(Color fg) {
		super.setForegroundColor(fg);
		// Clearing both fields makes the next fillShape rebuild the SVG in the new color.
		if (currentDecoration!=null) { //set the current decoration to null so that paint will cause the svg to be updated
			rndInfo = null;
			currentDecoration = null;
		}
	}
}
