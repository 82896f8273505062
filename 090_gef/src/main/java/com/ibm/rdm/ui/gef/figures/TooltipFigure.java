/*
 * A tooltip figure that stacks lines vertically with no spacing. Each line is a small horizontal
 * row made of an optional image, an optional grey header and a value label. Images are created
 * through the ResourceManager given to the constructor, and clearLines releases them again before
 * removing all lines. With a null manager, no images are created and none are released.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;

public class TooltipFigure extends Figure {
	/**
	 * One row of the tooltip. It keeps its image descriptor so clearLines can destroy exactly the
	 * image created for it.
	 */
	protected class TooltipLabel extends Figure {
		private ImageDescriptor imageDesc;

		protected TooltipLabel(ImageDescriptor image,String header, String value) {
			imageDesc = image;
			setBorder(new MarginBorder(0, 2, 0, 0));
			FlowLayout layout = new FlowLayout();
			setLayoutManager(layout);
			// An image label is added only when both a descriptor and a resource manager exist,
			// which matches the null check in clearLines that guards image disposal.
			if(imageDesc != null && resourceMananger != null) {
				Label label = new Label(resourceMananger.createImage(imageDesc));
				label.setLabelAlignment(PositionConstants.LEFT);
				add(label);
			}
			if (header != null) {
				Label label = new Label(header);
				label.setLabelAlignment(PositionConstants.LEFT);
				label.setForegroundColor(ColorConstants.gray);
				add(label);
			}
			Label label = new Label(value);
			label.setLabelAlignment(PositionConstants.LEFT);
			add(label);
		}
		
		public ImageDescriptor getImageDesc() {
			return imageDesc;
		}
		
	}

	protected ResourceManager resourceMananger;

	public TooltipFigure(ResourceManager resourceMananger) {
		super();
		this.resourceMananger = resourceMananger;

		setBorder(new MarginBorder(2, 0, 1, 2));
		// A FlowLayout built with false runs vertically, so each added line sits under the
		// previous one.
		FlowLayout layout = new FlowLayout(false);
		layout.setMajorSpacing(0);
		layout.setMinorSpacing(0);
		setLayoutManager(layout);
	}

	public void addLine(String label, String value) {
		add(new TooltipLabel(null, label, value));
		repaint();
	}

	public void addLine(ImageDescriptor image, String label, String value) {
		add(new TooltipLabel(image, label, value));
		repaint();
	}
	
	public void clearLines() {
		if(resourceMananger != null) {
			// Each image created by a TooltipLabel is released through the same manager before the
			// children are removed, so that repeated clearing and refilling does not keep images
			// allocated.
			for (Object obj : getChildren()) {
				if(obj instanceof TooltipLabel) {
					ImageDescriptor imageDesc = ((TooltipLabel)obj).getImageDesc();
					if(imageDesc != null) {
						resourceMananger.destroyImage(imageDesc);
					}
				}
			}
		}
		removeAll();
		repaint();
	}
}
