package com.ibm.rdm.ui.gef.properties.forms;

import java.util.Iterator;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;

public class ColorPickerFigure extends Figure  {
	enum ClickMode { NONE, RING, TRIANGLE }

	/**
	 * Hue whose gradient is currently painted into the shared triangleData; static, so every
	 * instance shares it and -1 forces the first repaint of the triangle.
	 */
	static float appliedHue = -1;
	private static final double COS_60 = .5;
	private static final double SIN_60 = Math.sqrt(3)/2;
	static final int SIZE = 160;
	static final int BORDERSIZE = 3;
	static final int TRIANGLE_RING_WIDTH = 6;
	static final int WHEEL_RING_WIDTH = 6;
	static final int LINE_WIDTH = 18;
	static final int RADIUS = (SIZE - LINE_WIDTH) / 2;
	/**
	 * With SIZE 160 and LINE_WIDTH 18, RADIUS is 71, so the triangle is round(53 * 1.5) = 80 wide
	 * and round(80 / sin 60) = 92 tall.
	 */
	static final int TRIANGLE_WIDTH = (int)Math.round((RADIUS - LINE_WIDTH) * 1.5);
	static final int TRIANGLE_HEIGHT = (int)Math.round(TRIANGLE_WIDTH / SIN_60);
	/**
	 * Offsets the triangle inside the SIZE square: x = (160 - 53) / 2 = 53, y = (160 - 92) / 2 =
	 * 34.
	 */
	static final Dimension TRIANGLE_OFFSET = new Dimension((SIZE - (RADIUS - LINE_WIDTH)) / 2, (SIZE - TRIANGLE_HEIGHT)/2);
	/**
	 * Vertices of a triangle pointing right: top-left, right-middle tip, bottom-left, in
	 * triangle-image pixels.
	 */
	static final int[] TRIANGLE = new int[]{
		0,0,
		TRIANGLE_WIDTH - 1,(TRIANGLE_HEIGHT - 1) / 2,
		0,TRIANGLE_HEIGHT -1
	};
	/**
	 * Static, so all instances share one triangle buffer and one ring buffer; updateTriangle
	 * rewrites the triangle pixels for every figure.
	 */
	static ImageData triangleData, colorRingData; 
	static Image triangleImage, colorRingImage; // shared caches of the rendered ring and triangle
	ClickMode clickMode = ClickMode.NONE;
	
	float hue, sat, bright;
	Point ringLocation, triangleLocation; 
	static class RGBf {
		float r, g, b;
		RGBf(float red, float green, float blue) {
			r = red;
			g = green;
			b = blue;
		}
		RGBf(RGB rgb) {
			r = rgb.red;
			g = rgb.green;
			b = rgb.blue;
		}
		/**
		 * ratio 1 gives left, ratio 0 gives right; for example ratio .25 of white(255) with
		 * black(0) gives 63.75 per channel.
		 */
		static RGBf combine (RGBf left, float ratio, RGBf right) {
			return new RGBf(
				left.r * ratio + right.r * (1 - ratio),
				left.g * ratio + right.g * (1 - ratio),
				left.b * ratio + right.b * (1 - ratio)
			);
		}
		RGBf copy() {
			return new RGBf(r,g,b);
		}
		/**
		 * plus and times change this object in place, so call them on a copy when the original is
		 * still needed.
		 */
		RGBf plus(RGBf other) {
			r += other.r;
			g += other.g;
			b += other.b;
			return this;
		}
		RGBf times(float factor) {
			r *= factor;
			g *= factor;
			b *= factor;
			return this;
		}
		RGB toRGB() {
			return new RGB(
				Math.round(r),
				Math.round(g),
				Math.round(b));
		}
	}
	
	/**
	 * Add a listener object to fire when this figure is clicked.
	 * @param listener
	 */
	public void addActionListener(ActionListener listener) {
		addListener(ActionListener.class, listener);
	}

	/**
	 * Returns <code>true</code> if point with the given coordinates is inside
	 * the color ring or inside the triangle, otherwise <code>false</code>.
	 */
	public boolean containsPoint(int x, int y) {
		if (!(hitTestRing(x,  y) || hitTestTriangle(x,y))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Clean up any resources
	 */
	public void dispose() {
		if (colorRingImage != null ) {
			colorRingImage.dispose();
			colorRingImage = null;
		}
		if (triangleImage != null ) {
			triangleImage.dispose();
			triangleImage = null;
		}
	}

	/**
	 * Draw the indicators for the selected hue on the ring and the selected point in the triangle.
	 */
	protected void drawFocusRings(Graphics g) {
		// Each indicator is a black circle with a white circle one pixel up-left, so it stays
		// visible on light and dark areas.
		Point pt = getRingLocation().getTranslated(getLocation());
		g.setAntialias(SWT.ON);
		g.setForegroundColor(ColorConstants.black);
		g.drawOval(pt.x -3 , pt.y -2 , 6, 6);
		g.setForegroundColor(ColorConstants.white);
		g.drawOval(pt.x-4, pt.y-3,6, 6);

		pt = getTriangleLocation().getTranslated(getLocation());
		g.setForegroundColor(ColorConstants.black);
		g.drawOval(pt.x -3 , pt.y -2 , 6, 6);
		g.setForegroundColor(ColorConstants.white);
		g.drawOval(pt.x -4, pt.y -3 , 6, 6);
	}
	/**
	 * Send action events
	 */
	void fireColorPicked() {
		ActionEvent event = new ActionEvent(this);
		Iterator<ActionListener> listeners = getListeners(ActionListener.class);
		while(listeners.hasNext()) {
			listeners.next().actionPerformed(event);
		}
	}
	
	/**
	 * Get the cached color ring image.
	 */
	Image getColorRing() {
		if (colorRingImage == null) {
			colorRingImage = new Image(null, getColorRingData());
		}
		return colorRingImage;
	}
	
	/**
	 * Build an Image data describing a color ring.
	 * Image is built using an independent mask and pixel data.
	 */
	ImageData getColorRingData() {
		// Built once and cached statically; the ring does not depend on the selection.
		if (colorRingData != null)
			return colorRingData;
		// create an antialiased ring mask in monochrome.
		Image mask = new Image(null, SIZE,SIZE);
		GC gc = new GC(mask);
		gc.setBackground(ColorConstants.black);
		gc.fillRectangle(0,0,SIZE,SIZE);
		Rectangle r = new Rectangle(0,0, SIZE, SIZE);
		gc.setBackground(ColorConstants.white);
		gc.setAntialias(SWT.ON);
		gc.fillOval(r.x,r.y,r.width,r.height);
		// Cropping by LINE_WIDTH on every side leaves an 18-pixel-wide ring once the inner oval is
		// drawn in black.
		r.crop(new Insets(LINE_WIDTH));
		gc.setBackground(ColorConstants.black);
		gc.fillOval(r.x,r.y,r.width,r.height);
		gc.dispose();
		// Hand create a mask using the brightness of the channels of the above image as alpha.
		ImageData maskImageData = mask.getImageData();
		mask.dispose();
		colorRingData = new ImageData(SIZE,SIZE,maskImageData.depth, maskImageData.palette);
		PaletteData palette = colorRingData.palette; 
		for (int y = 0; y < SIZE; y++) {
			for(int x = 0; x < SIZE; x++) {
				// The mask is grey-scale, so its red channel serves as the antialiased alpha of
				// 0..255.
				int alpha = palette.getRGB(maskImageData.getPixel(x, y)).red;
				colorRingData.setAlpha(x, y, alpha);
				// Pixels outside the ring keep alpha 0 and are left uncoloured.
				if (alpha != 0) {
					colorRingData.setPixel(x, y, palette.getPixel(getColorRingRGB(x,y)));
				}
			}
		}
		return colorRingData;
	}
	
	RGB getColorRingRGB(int x, int y) {
		// Doubled coordinates keep pixel centres whole: pixel 0 of 160 maps to -159, pixel 79 maps
		// to -1.
		Ray pixelRay = new Ray(x * 2 + 1 - SIZE, y * 2 + 1 - SIZE); // doubled coordinates relative to the center
		Ray lightSource = new Ray(-1,-2); // direction used to shade the ring edges
		double degrees = xyToDegrees(x,y);
		double radius = pixelRay.length() / 2;		
		float bright = .8f; // baseline			
		// The correction is 0 for the middle of the ring and grows to at most +-.2 near its inner
		// and outer edges; it is then scaled by the cosine to the light direction, so those edges
		// become lighter or darker.
		double correction = (float)(radius - RADIUS) / 9; // tests of the radius against expected outer bound of inner circle
		if (correction >= 0) {
			correction = Math.max(0, Math.min(correction - .6, .2));
		} else {
			correction = Math.min(0, Math.max(correction + .6, -.2));
		}
		correction *= pixelRay.dotProduct(lightSource) / (pixelRay.length() * lightSource.length());
		bright += correction;
		bright = (float) Math.min(bright, 1);
		// This RGB constructor takes hue in degrees, saturation and brightness, not red, green and
		// blue.
		return new RGB(((float)(degrees)), .9f, bright);
	}
	
	/**
	 * Get a color triangle image for the current hue.<br>
	 * Returned Image must not be released/disposed
	 * @param degrees not used; the current hue is applied
	 * @return Image not to be disposed
	 */
	Image getColorTriangle(double degrees) {
		// The image is rebuilt only when hue differs from appliedHue; the argument is not used.
		updateTriangle(hue);
		if (triangleImage == null) {
			triangleImage = new Image(null, getColorTriangleData());
		}
		return triangleImage;
	}
	
	/**
	 * Get the image data for the triangle.
	 * @return ImageData
	 */
	ImageData getColorTriangleData() {
		if (triangleData != null)
			return triangleData;
		// Create a mask in monochrome, with alias'
		Image mask = new Image(null, TRIANGLE_WIDTH, TRIANGLE_HEIGHT);
		GC gc = new GC(mask);
		SWTGraphics g = new SWTGraphics(gc);
		g.setBackgroundColor(ColorConstants.black);
		g.fillRectangle(0,0,TRIANGLE_WIDTH, TRIANGLE_HEIGHT);
		g.setForegroundColor(ColorConstants.white);
		g.setBackgroundColor(ColorConstants.white);
		g.setAntialias(SWT.ON);
		// The outline is drawn before the half-pixel-shifted fill so the edges of the mask come
		// out antialiased.
		g.drawPolygon(TRIANGLE);
		
		g.translate(.5f, .5f);
		g.fillPolygon(TRIANGLE);
		gc.dispose();

		// Retrieve the mask's ImageData for manipulation.
		ImageData maskImageData = mask.getImageData();
		mask.dispose();
		
		// Now we create the delivery ImageData, applying the above mask as alpha.
		
		// Create an independent 24 bit direct palette.
		PaletteData pData = new PaletteData(0xFF,0xFF00,0xFF0000);
		triangleData = new ImageData(TRIANGLE_WIDTH,TRIANGLE_HEIGHT,24, pData);
		PaletteData palette = triangleData.palette;
		for (int y = 0; y < TRIANGLE_HEIGHT; y++) {
			for(int x = 0; x < TRIANGLE_WIDTH; x++) {
				int alpha = palette.getRGB(maskImageData.getPixel(x, y)).red; // pull alpha from mask
				triangleData.setAlpha(x, y, alpha); // apply alpha
			}
		}
		return triangleData;
	}
	
	/**
	 * Get the preferred size of this figure.
	 * @param wHint width hint
	 * @param hHint height hint
	 * @return Dimension
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		// Computed once; the 3-pixel margin border is set here, and 6 is that margin on both
		// sides.
		if (prefSize == null) {
			setBorder(new MarginBorder(3));
			prefSize = new Dimension(SIZE + 6,SIZE + 6);
		}
		return prefSize;
	}
	
	/**
	 * Return the currently selected color.
	 * @return RGB the chosen RGB value
	 */
	public RGB getRGB() {
		return new RGB(hue, sat, bright);
	}
	
	Point getRingLocation() {
		if (ringLocation == null) {
			double radians = Math.toRadians(hue);
			// Subtracting .5 before rounding moves the marker onto the ring pixel; y is negated
			// because screen y grows downwards while hue grows counter-clockwise.
			ringLocation = new Point(
				Math.round(Math.cos(radians) * RADIUS - .5), 
				Math.round(-Math.sin(radians) * RADIUS - .5));
			ringLocation.translate(SIZE / 2, SIZE / 2);
		}
		return ringLocation.getTranslated(getRingOffset());
	}
	
	Point getRingOffset() {
		Point result = new Point();
		// Centres the SIZE square inside larger bounds: half of the extra width and height.
		Dimension s = this.getSize().shrink(SIZE,SIZE).scale(.5); 
		result.translate(s);
		return result;
	}
	
	Point getTriangleLocation() {
		if (triangleLocation == null) {
			// Maps saturation and brightness onto the triangle: brightness moves the point toward
			// the tip and saturation moves it across, both measured in TRIANGLE_HEIGHT units.
			double s = (sat - .5) * bright;
			double b = bright * SIN_60;
			
			triangleLocation = new Point(
				Math.round(TRIANGLE_HEIGHT * (b * COS_60 + s * SIN_60)), 
				Math.round(TRIANGLE_HEIGHT - 1 - TRIANGLE_HEIGHT * (b * SIN_60 - s * COS_60)) );
			triangleLocation.translate(TRIANGLE_OFFSET);
		}
		return triangleLocation.getTranslated(getRingOffset());
	}
	
	Point getTriangleOffset() {
		Point result = new Point(TRIANGLE_OFFSET.width, TRIANGLE_OFFSET.height);
		Dimension s = this.getSize().shrink(SIZE,SIZE).scale(.5); 
		result.translate(s);
		return result;
	}

	/**
	 * Listener method for MouseEvent ( DRAGGED )
	 * @param me MouseEvent GEF/Draw2d
	 */
	public void handleMouseDragged(MouseEvent me) {
		// Converts to coordinates within the SIZE square so that xyToDegrees measures the angle
		// from its centre.
		Point pt = new Point(me.x, me.y).translate(getLocation().translate(getRingOffset()).negate());
		if(clickMode == ClickMode.RING) {
			setHue(xyToDegrees(pt.x, pt.y));
			updateTriangle(hue);
			ringLocation = null;
			repaint();
			fireColorPicked();
		} else if (clickMode == ClickMode.TRIANGLE){
			pt.translate(-TRIANGLE_OFFSET.width, -TRIANGLE_OFFSET.height);
			// hitTestTriangle takes absolute coordinates, so me is passed rather than pt; drags
			// outside the triangle leave the colour unchanged.
			if (!hitTestTriangle(me.x, me.y)) {
				return;
			}
			// The colour is read back from the rendered triangle pixel instead of being computed
			// from its position.
			int pixel = getColorTriangleData().getPixel(pt.x,pt.y);
			handleRGBPicked(getColorTriangleData().palette.getRGB(pixel));
			fireColorPicked();
		}
	}
	
	/**
	 * Listener method for Mouse Pressed
	 * @param me MouseEvent GEF/Draw2D
	 */
	public void handleMousePressed(MouseEvent me) {
		me.consume();
		// Only button 1 starts a pick; other buttons reset the mode so that later drags are
		// ignored.
		if (me.button != 1) {
			clickMode = ClickMode.NONE;
			return;
		}
		if (hitTestRing(me.x, me.y)) {
			clickMode = ClickMode.RING;
		} else clickMode = ClickMode.TRIANGLE;
		// Treats the press as the first drag step so one click already picks a colour.
		handleMouseDragged(me);       
	}
	
	void handleRGBPicked(RGB rgb) {
		float[] hsb = rgb.getHSB();
		sat = hsb[1];
		bright = hsb[2];
		// Resetting the cache makes getTriangleLocation place the marker at the new value; hue is
		// left unchanged.
		triangleLocation = null;
		repaint();
	}
	
	/**
	 * Hit test coordinates that are on the color ring.
	 * @param x	x coordinate
	 * @param y	y coordinate
	 * @return boolean true for a hit
	 */
	boolean hitTestRing(int x, int y) {
		Point offset = getRingOffset();
		x -= bounds.x + offset.x;
		y -= bounds.y + offset.y;
		if (x >= 0 && y >= 0 && x < getColorRingData().width && y < getColorRingData().height) {
			// Only opaque ring pixels count, so the transparent middle and corners miss.
			if (getColorRingData().getAlpha(x, y) > 0)
				return true;
		}
		return false;
	}
	/**
	 * Hit test coordinates that are on the triangle.<br>
	 * Coordinates are relative to the parent.
	 * @param x	x coordinate
	 * @param y	y coordinate
	 * @return boolean true for a hit
	 */
	boolean hitTestTriangle(int x, int y) {
		Point offset = getTriangleOffset();
		x -= bounds.x + offset.x;
		y -= bounds.y + offset.y;
		if (x >= 0 && y >= 0 && x < getColorTriangleData().width && y < getColorTriangleData().height) {
			if (getColorTriangleData().getAlpha(x, y) > 0)
				return true;
		}
		return false;
	}
	
	protected boolean isMouseEventTarget() {
			return true;
	}
	
	protected void paintFigure(Graphics g) {
		Rectangle where = new Rectangle(bounds.x, bounds.y, SIZE - 1, SIZE - 1);
		where.translate(getRingOffset());
		g.drawImage(getColorRing(), where.x, where.y);
		g.pushState();
	
		g.setAntialias(SWT.ON);
		Pattern pattern = new Pattern(null, where.x, where.y, where.right(), where.bottom(), 
				ColorConstants.black, 255, ColorConstants.black, 0);
		g.setForegroundPattern( pattern);
		g.drawOval(where.getExpanded(new Insets(BORDERSIZE)));
		// The inner outline sits 2 pixels inside the ring's inner edge at LINE_WIDTH.
		g.drawOval(where.getCropped(new Insets(LINE_WIDTH+2)));
		where.translate(TRIANGLE_OFFSET.width, TRIANGLE_OFFSET.height);
		PointList tri = new PointList(TRIANGLE).getCopy();
		// The grey backing is shifted by (-1, -2) so that it shows as a rim around the triangle
		// image.
		tri.translate(where.x - 1, where.y - 2);
		g.setBackgroundColor(ColorConstants.lightGray);
		g.fillPolygon(tri);
		pattern.dispose();
		g.popState();
		g.drawImage(getColorTriangle(hue),where.getLocation());
		drawFocusRings(g);
	}
	
	/**
	 * Set the value of hue that is the source color for rendering the triangle.
	 *  
	 * @param degrees
	 */
	void setHue(double degrees) {
		hue = (float)degrees;
	}
	
	/**
	 * Set the RGB and update the display properly.
	 * @param rgb
	 */
	public void setRGB(RGB rgb) {
		// An unchanged colour only repaints, so the cached marker positions are kept.
		if(getRGB().equals(rgb)) {
			repaint();
			return;
		}
		float[] hsb = rgb.getHSB();
		hue = hsb[0];
		sat = hsb[1];
		bright = hsb[2];
		triangleLocation = null;
		ringLocation = null;
		repaint();
	}

	void updateTriangle(float degrees) {
		// Exact float comparison; the triangle is rebuilt only when the hue actually changes.
		if (degrees == appliedHue)
			return;
		appliedHue = degrees;
		// Get rid of old images.
		if (triangleImage != null) {
			triangleImage.dispose();
			triangleImage = null;
		}	
		RGBf hue = new RGBf(new RGB(degrees, 1,1)),
			white = new RGBf(255,255,255);
		ImageData data = getColorTriangleData();
		PaletteData palette = data.palette; 
		int yMax = data.height , xMax = data.width;
		RGBf color;
		for (int y = 0; y < yMax; y++) {
			// grey
			int value =  255 * (yMax - y) / yMax;
			RGBf left = new RGBf(
				value, value, value);
			RGBf right = null;

			// weight is 1 at the top and bottom rows and 0 in the middle row.
			float weight = Math.abs(y * 2f - yMax) / yMax;
			// horizontal extent of the gradient in this row
			int xCutoff = Math.max(1, Math.round((1 - weight) * xMax));
			// upper half blends the hue with white, lower half darkens it
			if (y < yMax / 2) {
				right = RGBf.combine(white, weight, hue);
			}
			else {
				right = hue.copy().times(1-weight);
			}
			for(int x = 0; x < xMax; x++) {
				// Past xCutoff the row holds the pure right colour; before it the row fades from
				// the grey left column.
				weight = (float)(x)/xCutoff;	
				float alpha = Math.min(weight, 1);
				color = RGBf.combine(right, alpha, left);
				data.setPixel(x, y, palette.getPixel(color.toRGB()));
			}
		}
	}
	
	/**
	 * compute and return the degrees of angle between an X,Y point, and the center of the ring.<br>
	 * Angle values increase in a counter-clockwise direction.
	 * @param x
	 * @param y
	 * @return degrees angle on the ring
	 */
	private double xyToDegrees(int x, int y) {
		int offset = SIZE / 2;
		// Screen y is flipped so that angles grow counter-clockwise, then the range is normalised
		// to 0..360.
		double theta = Math.atan2(offset - y, x - offset);
		if (theta < 0) {
			theta += Math.PI * 2;
		}
		return Math.toDegrees(theta);
	}

}
