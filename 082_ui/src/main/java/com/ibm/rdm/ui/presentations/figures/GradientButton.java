/*
 * Builds a Draw2d button that stacks a gradient-filled RoundedRectangle beneath a Label and
 * switches between inactive, hover and active looks. Each look has a colour array with interval
 * sizes, a border colour and an icon; setGradients, setBorderColors and setIconImages store these
 * and show the inactive look. Mouse enter and exit switch between hover and inactive unless the
 * border has the active colour. A press switches to active, and none of the listeners leave the
 * active look again.
 */
package com.ibm.rdm.ui.presentations.figures;

import com.ibm.rdm.ui.gef.figures.RoundedLineBorder;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class GradientButton extends Figure {
	
	protected Label label;
	
	protected RoundedRectangle gradient;
	
	// Gradients
	protected boolean isVertical = false;
	protected Color[] inactiveGradient;
	protected int[] inactiveGradientInterval;
	protected Color inactiveBorderColor;
	protected Image inactiveIcon;
	
	protected Color[] activeGradient;
	protected int[] activeGradientInterval;
	protected Color activeBorderColor;
	protected Image activeIcon;
	
	protected Color[] hoverGradient;
	protected int[] hoverGradientInterval;
	protected Color hoverBorderColor;
	protected Image hoverIcon;

	/**
	 * The corner arc width and height are passed to every RoundedLineBorder this figure creates.
	 */
	protected Dimension roundedDimensions = new Dimension(6,6);
	
	public GradientButton(String title) {
		super();
		// StackLayout places children on the same bounds, so the gradient at index 0 paints first
		// and the label at index 1 paints over it.
		StackLayout manager = new StackLayout();
		setLayoutManager(manager);
		label = new Label(title);
		label.setLabelAlignment(4);
		label.setIconTextGap(4);
		label.setTextPlacement(8);
		label.setBorder(new MarginBorder(new Insets(2,6,3,3)));
		// inactiveBorderColor is still null here; setBorderColors later replaces this border with
		// one in a real colour.
		setBorder(new RoundedLineBorder(inactiveBorderColor, roundedDimensions));
		setOpaque(false);
		setBackgroundColor(ColorConstants.black);
		addMouseMotionListener(new MouseMotionListener.Stub(){
			@Override
			public void mouseEntered(MouseEvent me) {
				// Comparing against activeBorderColor keeps a pressed button's active look while
				// the pointer moves over it or leaves it.
				if (!((RoundedLineBorder)getBorder()).getColor().equals(activeBorderColor)){
					updateHover();
				}
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				if (!((RoundedLineBorder)getBorder()).getColor().equals(activeBorderColor)){
					updateInActive();
				}
			}
		});
		addMouseListener(new MouseListener.Stub(){
			@Override
			public void mousePressed(MouseEvent me) {
				updateActive();
			}
		});
		// This runs before any gradient arrays are set, so setGradient's null check adds no
		// children until setGradients is called.
		updateInActive();
	}
	
	public GradientButton(String title, Image icon) {
		this(title);
		label.setIcon(icon);
	}
	
	public void setGradients(Color[] activeGradient, int[] activeGradientInterval,
							 Color[] inactiveGradient, int[] inactiveGradientInterval,
							 Color[] hoverGradient, int[] hoverGradientInterval,
							 boolean isVertical){
		this.activeGradient = activeGradient;
		this.activeGradientInterval = activeGradientInterval;
		this.inactiveGradient = inactiveGradient;
		this.inactiveGradientInterval = inactiveGradientInterval;
		this.hoverGradient = hoverGradient;
		this.hoverGradientInterval = hoverGradientInterval;
		this.isVertical = isVertical;
		// Shows the inactive gradient at once, with zero insets like the update methods.
		setGradient(inactiveGradient, inactiveGradientInterval, isVertical, 0);
	}
	
	public void setBorderColors(Color activeBorder, Color inactiveBorder, Color hoverBorder){
		this.activeBorderColor = activeBorder;
		this.inactiveBorderColor = inactiveBorder;
		this.hoverBorderColor = hoverBorder;
		setBorder(new RoundedLineBorder(inactiveBorderColor, roundedDimensions));
	}
	
	public void setIconImages(Image activeIcon, Image inactiveIcon, Image hoverIcon){
		this.activeIcon = activeIcon;
		this.inactiveIcon = inactiveIcon;
		this.hoverIcon = hoverIcon;
		setIcon(inactiveIcon);
	}
	
	protected void setGradient(Color[] gradientColors, int[] gradientIntervals, boolean isVertical, int insets) {
		// Rebuilds only when there is exactly one interval for each pair of adjacent colours,
		// which matches the assertion in ComplexGradientBackground; for example, three colours
		// need two intervals. Otherwise the current children stay. removeAll clears the old
		// gradient and label before both are added again, so repeated state changes do not pile up
		// children.
		if (gradientColors != null && gradientIntervals != null && gradientColors.length - 1 == gradientIntervals.length){
			removeAll();
			gradient = new RoundedRectangle();
			gradient.setFill(false);
			gradient.setOutline(false);
			gradient.setLayoutManager(new BorderLayout());
			// The gradient is painted by a ComplexGradientBackground set as the inner figure's
			// border, and that figure fills the centre of the RoundedRectangle.
			Figure backGroundGradient = new Figure();
			backGroundGradient.setLayoutManager(new BorderLayout());
			ComplexGradientBackground gradientBackground = new ComplexGradientBackground(gradientColors, gradientIntervals, isVertical, insets);
			backGroundGradient.setBorder(gradientBackground);
			gradient.add(backGroundGradient, BorderLayout.CENTER);
			add(gradient,0);
			add(label,1);
		}
	}
	
	protected void setGradient(Image image) {
		// This image variant applies only to images at most one pixel wide. It tiles one
		// ImageFigure per pixel of the client-area width, so the tile count depends on the
		// figure's size at call time.
		if (image != null && image.getImageData().width <= 1) {
			gradient = new RoundedRectangle();
			FlowLayout manager = new FlowLayout(true);
			manager.setMajorSpacing(0);
			manager.setMinorSpacing(0);
			gradient.setLayoutManager(manager);
			Rectangle clientArea = getClientArea();
			for(int i=0; i < clientArea.width; i++) {
				gradient.add(new ImageFigure(image), 0);
			}
			add(gradient,0);
			add(label,1);
		}
	}
	
	protected void setIcon(Image icon){
		label.setIcon(icon);
	}
	
	public Label getLabel(){
		return label;
	}
	
	/**
	 * Each update method changes gradient, border and icon together. When the chosen gradient
	 * arrays are unset or do not match, setGradient leaves the previous gradient in place while
	 * the border and icon still change.
	 */
	public void updateActive(){
		setGradient(activeGradient, activeGradientInterval, isVertical, 0);
		setBorder(new RoundedLineBorder(activeBorderColor, roundedDimensions));
		setIcon(activeIcon);
	}
	
	public void updateInActive(){
		setGradient(inactiveGradient, inactiveGradientInterval, isVertical, 0);
		setBorder(new RoundedLineBorder(inactiveBorderColor, roundedDimensions));
		setIcon(inactiveIcon);
	}
	
	public void updateHover(){
		setGradient(hoverGradient, hoverGradientInterval, isVertical, 0);
		setBorder(new RoundedLineBorder(hoverBorderColor, roundedDimensions));
		setIcon(hoverIcon);
	}
	
}
