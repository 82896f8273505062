/*
 * Draws an HSB color picker: a hue ring around a triangle that shows saturation and brightness for
 * the current hue, and lets the user drag in either part to change the color. Ring and triangle
 * pixels are computed into static ImageData shared by every instance, with alpha taken from an
 * anti-aliased mask. The triangle colors are recomputed only when the hue differs from appliedHue.
 * A press chooses RING or TRIANGLE mode; drags then update hue, sat or bright, clear the cached
 * marker point, repaint and notify action listeners.
 */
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

public class ColorPickerFigure extends Figure {
	
	// hue currently rendered into the shared triangle image
	static float appliedHue = -1;
	
	/**
	 * Float color on the 0-255 scale, used for blending without rounding. plus and times change
	 * this object and return it, so callers copy first when the original is still needed.
	 */
	static class RGBf{
		
		float b;
		float g;
		float r;
		
		RGBf (float r, float g, float b){
			this.r = r;
			this.g = g;
			this.b = b;
		}
		RGBf(RGB rgb){
			r = rgb.red;
			g = rgb.green;
			b = rgb.blue;
		}
		/**
		 * Weighted mix: weight 1 gives left, 0 gives right, and 0.25 gives a quarter of left plus
		 * three quarters of right.
		 */
		static RGBf combine(RGBf left, float weight, RGBf right){
			return new RGBf(left.r*weight + right.r*(1-weight),
					left.g*weight + right.g*(1-weight),
					left.b*weight + right.b*(1-weight));
		}
		RGBf copy() {
			return new RGBf(r, g, b);
		}
		RGBf plus(RGBf other){
			r += other.r;
			g += other.g;
			b += other.b;
			return this;
		}
		RGBf times(float factor){
			r *= factor;
			g *= factor;
			b *= factor;
			return this;
		}
		RGB toRGB(){
			return new RGB(Math.round(r), Math.round(g), Math.round(b));
		}
}

	private static final double COS_60 = 0.5;
	private static final double SIN_60 = Math.sqrt(3)/2d;
	static final int SIZE = 160;
	static final int BORDERSIZE = 3;
	static final int TRIANGLE_RING_WIDTH = 6;
	static final int WHEEL_RING_WIDTH = 6;
	static final int LINE_WIDTH = 18;
	/**
	 * With SIZE 160, RADIUS is 71, the middle of the 18-pixel ring whose outer edge is 80 and
	 * inner edge 62 from the center.
	 */
	static final int RADIUS = SIZE/2 - 9;
	static final int TRIANGLE_WIDTH;
	static final int TRIANGLE_HEIGHT;
	static final int[] TRIANGLE; 
	static final Dimension TRIANGLE_OFFSET ;
	static ImageData triangleData, colorRingData;
	static Image triangleImage, colorRingImage;
	
	enum ClickMode {
		NONE, RING, TRIANGLE};
	static {
		// With innerRadius 53, TRIANGLE_WIDTH is round(79.5) = 80, TRIANGLE_HEIGHT is round(80 /
		// 0.866) = 92 and TRIANGLE_OFFSET is (53, 34). TRIANGLE lists the vertices top-left (0,0),
		// right middle (79,45) and bottom-left (0,91).
		int innerRadius = RADIUS - LINE_WIDTH;
		TRIANGLE_WIDTH = (int) Math.round(innerRadius * (3d/2));
		TRIANGLE_HEIGHT = (int) Math.round(TRIANGLE_WIDTH / SIN_60);
		TRIANGLE_OFFSET = new Dimension(
				(SIZE - innerRadius) / 2,
				(SIZE - TRIANGLE_HEIGHT) / 2);
		
		TRIANGLE = new int [] { 0, 0, 
				TRIANGLE_WIDTH-1, (TRIANGLE_HEIGHT-1)/2, 
				0, TRIANGLE_HEIGHT - 1};
	}

	public void addActionListener(ActionListener listener) {
		addListener(ActionListener.class, listener);
	}

	/**
	 * Only opaque ring or triangle pixels count, so clicks in the transparent corners and in the
	 * gap between the two parts miss this figure.
	 */
	public boolean containsPoint(int x, int y) {
		return hitTestRing(x, y) || hitTestTriangle(x, y);
	}

	/**
	 * The images are static, so this clears them for every instance. getColorRing and
	 * getColorTriangle rebuild them from the kept ImageData on the next paint.
	 */
	public void dispose() {
		if (colorRingImage != null){
			colorRingImage.dispose();
			colorRingImage = null;
		}
		if (triangleImage != null) {
			triangleImage.dispose();
			triangleImage = null;
		}
	}
	
	/**
	 * Each marker is a black circle with a white one a pixel up and to the left, so it stays
	 * visible on light and dark colors. The marker points are relative to the figure, which is why
	 * they are translated by getLocation.
	 */
	protected void drawFocusRings(Graphics g){
		Point pt;
		pt = getRingLocation().getTranslated(getLocation());
		g.setAntialias(SWT.ON);
		g.setForegroundColor(ColorConstants.black);
		g.drawOval(pt.x - 3, pt.y - 2, 6, 6);
		g.setForegroundColor(ColorConstants.white);
		g.drawOval(pt.x - 4, pt.y - 3, 6, 6);
		pt = getTriangleLocation().getTranslated(getLocation());
		g.setForegroundColor(ColorConstants.black);
		g.drawOval(pt.x - 3, pt.y - 2, 6, 6);
		g.setForegroundColor(ColorConstants.white);
		g.drawOval(pt.x - 4, pt.y - 3, 6, 6);
	}

	/**
	 * Every listener gets the same event, with this figure as its source.
	 */
	void fireColorPicked() {
		ActionEvent event = new ActionEvent(this);
		for (Iterator<ActionListener> iter = getListeners(ActionListener.class); iter.hasNext(); ) 
			iter.next().actionPerformed(event);
	}
	
	Image getColorRing() {
		if (colorRingImage == null)
			colorRingImage = new Image(null, getColorRingData());
		return colorRingImage;
	}

	/**
	 * Draws a white ring on black with anti-aliasing, then uses each pixel's red value as alpha,
	 * so the ring edges blend softly. Only pixels with non-zero alpha get a hue color.
	 */
	ImageData getColorRingData(){
		if (colorRingData != null) return colorRingData;
		Image mask = new Image(null, SIZE, SIZE);
		GC gc = new GC(mask);
		gc.setBackground(ColorConstants.black);
		gc.fillRectangle(0, 0, SIZE, SIZE);
		Rectangle r = new Rectangle(0,0,SIZE,SIZE);
		gc.setBackground(ColorConstants.white);
		gc.setAntialias(SWT.ON);
		gc.fillOval(r.x, r.y, r.width, r.height);
		// Shrinks the circle by LINE_WIDTH on each side, so the black inner oval leaves a ring 18
		// pixels wide.
		r.crop(new Insets(LINE_WIDTH));
		gc.setBackground(ColorConstants.black);
		gc.fillOval(r.x, r.y, r.width, r.height);
		gc.dispose();
		ImageData maskImageData = mask.getImageData();
		mask.dispose();
		colorRingData = new ImageData(SIZE, SIZE, maskImageData.depth, maskImageData.palette);
		PaletteData palette = colorRingData.palette;
		int alpha;
		for (int x = 0; x < SIZE; x++){
			for (int y = 0; y < SIZE; y++){
				alpha = palette.getRGB(maskImageData.getPixel(x,y)).red;
				colorRingData.setAlpha(x, y, alpha);
				if (alpha != 0)
					colorRingData.setPixel(x, y, 
							palette.getPixel(getColorRingRGB(x, y)));
			}
		}
		return colorRingData;
	}
	
	/**
	 * Hue is the pixel's angle around the center. Brightness is 0.8 plus a bevel: correction rises
	 * toward +0.2 beyond radius 71 + 5.4 and falls toward -0.2 inside 71 - 5.4. Either value is
	 * scaled by the cosine between the pixel offset and the up-left light (-1,-2). Example: an
	 * outer-edge pixel at radius 80 that faces the light gets 0.8 + 0.2 = 1.0.
	 */
	RGB getColorRingRGB(int x, int y) {
		// Doubling and adding 1 measures from the pixel center, so this ray is twice the real
		// offset and radius halves it back.
		Ray offsetRay = new Ray(x*2+1-SIZE, y*2+1-SIZE);
		Ray lightSource = new Ray(-1,-2);
		double degrees = xyToDegrees(x, y);
		double radius = offsetRay.length() / 2d;
		float bright = 0.8f;
		double correction = (float)(radius - RADIUS)/9;
		if (correction >= 0)
			correction = Math.max(0d, 
					Math.min(correction-0.6d, 0.2d));
		else
			correction = Math.min(0d, 
					Math.max(correction+0.6d, -0.2d));
		correction *= offsetRay.dotProduct(lightSource)
					/ (offsetRay.length() * lightSource.length());
		bright += correction;
		bright = Math.min(bright, 1);
		// Three floats select SWT's HSB constructor.
		return new RGB((float)degrees, 0.9f, bright);
	}

	/**
	 * updateTriangle must run first. It disposes the image when the hue has changed, so the next
	 * line builds a fresh image from the recolored data.
	 */
	Image getColorTriangle(double degrees) {
		updateTriangle(hue);
		if (triangleImage == null)
			triangleImage = new Image(null, getColorTriangleData());
		return triangleImage;
	}
	
	/**
	 * Builds only the shape: a 24-bit image whose alpha comes from an anti-aliased white triangle
	 * drawn on black. updateTriangle fills in the colors.
	 */
	ImageData getColorTriangleData(){
		if (triangleData != null) return triangleData;
		Image mask = new Image(null, TRIANGLE_WIDTH, TRIANGLE_HEIGHT);
		GC gc = new GC(mask);
		SWTGraphics g = new SWTGraphics(gc);
		g.setBackgroundColor(ColorConstants.black);
		g.fillRectangle(0,0,TRIANGLE_WIDTH, TRIANGLE_HEIGHT);
		g.setForegroundColor(ColorConstants.white);
		g.setBackgroundColor(ColorConstants.white);
		g.setAntialias(SWT.ON);
		g.drawPolygon(TRIANGLE);
		g.translate(0.5f,0.5f);
		g.fillPolygon(TRIANGLE);
		gc.dispose();
		ImageData maskImageData = mask.getImageData();
		mask.dispose();
		PaletteData pData = new PaletteData(0xFF, 0xFF00, 0xFF0000);
		triangleData = new ImageData(TRIANGLE_WIDTH, TRIANGLE_HEIGHT, 24, pData);
		PaletteData palette = triangleData.palette;
		for (int y = 0; y < TRIANGLE_HEIGHT; y++){
			for (int x = 0; x < TRIANGLE_WIDTH; x++){
				int alpha = palette.getRGB(maskImageData.getPixel(x,y)).red;
				triangleData.setAlpha(x, y, alpha);
			}
		}
		return triangleData;
	}

	/**
	 * Sets a 3-pixel margin on the first call and asks for 166 x 166, which is the picker square
	 * plus the border on each side.
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		if (prefSize == null){
			setBorder(new MarginBorder(BORDERSIZE));
			prefSize = new Dimension(SIZE + BORDERSIZE * 2,
					SIZE + BORDERSIZE * 2);
		}
		return prefSize;
	}

	public RGB getRGB() {
		return new RGB(hue, sat, bright);
	}

	

	/**
	 * Current color in HSB form: hue in degrees, sat and bright from 0 to 1.
	 */
	float hue, sat, bright;

	/**
	 * Cached marker points. Each is set to null when its value changes, so the getter recomputes
	 * it.
	 */
	Point ringLocation, triangleLocation;

	/**
	 * Chosen on press, so a drag keeps acting on the part where it started even when the pointer
	 * moves over the other part.
	 */
	ClickMode clickMode = ClickMode.NONE;

	/**
	 * Places the ring marker at RADIUS along the hue angle, with y flipped for screen coordinates.
	 * Example: hue 0 gives (round(70.5), round(-0.5)) = (71, 0), which becomes (151, 80) after
	 * centering.
	 */
	Point getRingLocation() {
		if (ringLocation == null){
			double radians = Math.toRadians(hue);
			ringLocation = new Point(
					(int)Math.round(RADIUS * Math.cos(radians) - 0.5d),
					(int)Math.round(-RADIUS * Math.sin(radians) - 0.5d));
			ringLocation.translate(SIZE/2, SIZE/2);
		}
		return ringLocation.getTranslated(getRingOffset());
	}

	/**
	 * Half of the extra space beyond SIZE in each direction, which centers the picker square in a
	 * larger figure. At the preferred size this is (3, 3).
	 */
	Point getRingOffset() {
		Point result = new Point();
		result.translate(getSize().shrink(SIZE, SIZE).scale(0.5f));
		return result;
	}

	/**
	 * Maps sat and bright onto the triangle to match the colors updateTriangle paints. bright 0
	 * gives (0, 91), the black corner. bright 1 with sat 1 gives (80, 45), the pure-hue corner.
	 * bright 1 with sat 0 gives (0, -1), the white corner.
	 */
	Point getTriangleLocation() {
		if (triangleLocation == null){
			double s = (sat - 0.5d) * bright; 
			double b = bright * SIN_60;
			
			triangleLocation = new Point(
				(int)Math.round(TRIANGLE_HEIGHT * (b * COS_60 + s * SIN_60)),
				(int)Math.round((TRIANGLE_HEIGHT-1) - TRIANGLE_HEIGHT * (b * SIN_60 - s * COS_60)));
			triangleLocation.translate(TRIANGLE_OFFSET);
		}
		return triangleLocation.getTranslated(getRingOffset());
	}
	
	Point getTriangleOffset() {
		Point result = new Point(
				TRIANGLE_OFFSET.width, TRIANGLE_OFFSET.height);
		result.translate(getSize().shrink(SIZE, SIZE).scale(0.5f));
		return result;
	}
	

	/**
	 * Converts the event point to picker-square coordinates. In RING mode any point sets the hue
	 * by its angle, even a point off the ring. In TRIANGLE mode the color under the pointer is
	 * read from the triangle data.
	 */
	public void handleMouseDragged(MouseEvent me) {
		Point pt = new Point(me.x, me.y).translate(
				getLocation().translate(getRingOffset()).negate());
		
		if (clickMode ==ClickMode.RING) {
			setHue(xyToDegrees(pt.x, pt.y));
			updateTriangle(hue);
			ringLocation = null;
			repaint();
			fireColorPicked();
		} else if (clickMode == ClickMode.TRIANGLE) {
			pt.translate(-TRIANGLE_OFFSET.width, 
					-TRIANGLE_OFFSET.height);
			// The hit test takes the raw event point because it subtracts the bounds and the
			// triangle offset itself.
			if (! hitTestTriangle(me.x, me.y))
				return;
			int pixel = getColorTriangleData().getPixel(pt.x, pt.y);
			handleRGBPicked(getColorTriangleData().palette.getRGB(pixel));
			fireColorPicked();
		}
	}

	/**
	 * Consumes every press. A button other than the left one sets NONE, so later drags do nothing.
	 * A left press outside the ring counts as a triangle press and is applied at once as a drag.
	 */
	public void handleMousePressed(MouseEvent event) {
		event.consume();
		if (event.button != 1) {
			clickMode = ClickMode.NONE;
			return;
		}
		if (hitTestRing(event.x, event.y))
			clickMode = ClickMode.RING;
		else 
			clickMode = ClickMode.TRIANGLE;
		handleMouseDragged(event);
	}

	/**
	 * The hue is left as set on the ring; only sat and bright come from the picked pixel.
	 */
	void handleRGBPicked(RGB rgb){
		float[] hsb  = rgb.getHSB();
		sat = hsb[1];
		bright = hsb[2];
		triangleLocation = null;
		repaint();
	}

	/**
	 * Tests against the ring mask alpha after converting to picker-square coordinates, so
	 * anti-aliased edge pixels count as hits.
	 */
	boolean hitTestRing(int x, int y){
		Point offset = getRingOffset();
		x -= bounds.x + offset.x;
		y -= bounds.y + offset.y;
		if (x >= 0 && y >= 0 && x < getColorRingData().width && y < getColorRingData().height){
			if (getColorRingData().getAlpha(x, y) > 0) return true;
		}
		return false;
	}
	boolean hitTestTriangle(int x, int y){
		Point offset = getTriangleOffset();
		x -= bounds.x + offset.x;
		y -= bounds.y + offset.y;
		if (x >= 0 && y >= 0 && x < getColorTriangleData().width && y < getColorTriangleData().height){
			if (getColorTriangleData().getAlpha(x, y) > 0) return true;
		}
		return false;
	}

	protected boolean isMouseEventTarget() {
		return true;
	}

	/**
	 * Paint order is: the ring; gradient outlines just outside and inside it, fading from opaque
	 * black at the top-left to transparent at the bottom-right; a light gray triangle shifted by
	 * (-1, -2); then the triangle image and the markers on top.
	 */
	protected void paintFigure(Graphics g) {
		Rectangle where = new Rectangle(bounds.x, bounds.y, SIZE - 1, SIZE - 1);
		where.translate(getRingOffset());
		g.drawImage(getColorRing(), where.x, where.y);

		g.pushState();
		g.setAntialias(SWT.ON);
		Pattern pattern = new Pattern(null,
				where.x, where.y, where.right(), where.bottom(),
				ColorConstants.black, 255, ColorConstants.black, 0);
		g.setForegroundPattern(pattern);
		g.drawOval(where.getExpanded(new Insets(3)));
		g.drawOval(where.getCropped(new Insets(20)));

		where.translate(TRIANGLE_OFFSET.width, TRIANGLE_OFFSET.height);
		PointList tri = new PointList(TRIANGLE).getCopy();
		tri.translate(where.x - 1, where.y - 2);
		
		g.setBackgroundColor(ColorConstants.lightGray);
		g.fillPolygon(tri);
		
		// restore
		pattern.dispose();
		// Restores the antialias and pattern settings before the images are drawn.
		g.popState();
		g.drawImage(getColorTriangle(hue), where.getLocation());
		drawFocusRings(g);
	}

	void setHue(double degrees) {
		hue = (float)degrees;
	}

	/**
	 * An equal color only repaints. Any other color resets all three HSB fields and both cached
	 * marker points.
	 */
	public void setRGB(RGB rgb) {
		if (getRGB().equals(rgb)) {
			repaint();
			return;
		}
		float[] hsb  = rgb.getHSB();
		hue = hsb[0];
		sat = hsb[1];
		bright = hsb[2];
		triangleLocation = null;
		ringLocation = null;
		repaint();
	}
	
	/**
	 * Recolors the shared triangle data for a hue, and does nothing when that hue is already
	 * applied. Each row blends from a gray at x = 0 (255 at the top, near 0 at the bottom) to an
	 * edge color reached at xCutoff, the triangle's width in that row. Above the middle the edge
	 * color mixes white into the hue; below the middle it darkens the hue. Example with height 92:
	 * row 46 has weight 0, xCutoff 80 and gray 127.
	 */
	void updateTriangle(float degrees){
		if (degrees == appliedHue) return;
		appliedHue = degrees;
		if (triangleImage != null){
			triangleImage.dispose();
			triangleImage = null;
		}
		RGBf hue = new RGBf(new RGB(degrees, 1, 1));
		ImageData data = getColorTriangleData();
		PaletteData palette = data.palette;
		int yMax = data.height;
		int xMax = data.width;
		RGBf white = new RGBf(255,255,255);
		for (int y = 0; y < yMax; y++){
			int value = (255*(yMax - y)) / yMax;
			RGBf left = new RGBf(value, value, value);
			RGBf right = null;
			float weight = Math.abs(y*2f - yMax)/yMax;
			// In the top and bottom rows the width rounds to 0, so the minimum of 1 keeps the
			// division below from dividing by zero.
			int xCutoff =Math.max(1, Math.round((1-weight)*xMax));
			if (y < yMax / 2)
				right = RGBf.combine(white, weight, hue);
			else
				right = hue.copy().times(1-weight);
				
			for (int x = 0; x < xMax; x++){
				float blend = Math.min((float)x/xCutoff, 1);
				data.setPixel(x, y, palette.getPixel(RGBf.combine(right, blend, left).toRGB()));
			}
		}
	}
	
	/**
	 * Angle counterclockwise from the right, with y flipped, from 0 to 360 degrees. Example: (160,
	 * 80) gives 0 and (80, 0) gives 90.
	 */
	private double xyToDegrees(int x, int y){
		int offset = SIZE/2;
		double theta = Math.atan2(offset - y, x - offset);
		if (theta< 0) theta += 2 * Math.PI;
		return Math.toDegrees(theta);
	}
	
}
