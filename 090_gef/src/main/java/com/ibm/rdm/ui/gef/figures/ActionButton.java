/*
 * Shows an IAction as a toolbar-style button whose image, enabled state and tooltip follow the
 * action. On addNotify it syncs from the action and starts listening for property changes, so
 * updates continue while the button sits in a figure tree; removeNotify calls dispose, which stops
 * listening and releases the current image from the ResourceManager. A click runs the action after
 * the usual action listeners fire.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.ButtonBorder;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ActionButton extends Clickable {
	private IAction action;
	private ImageDescriptor desc;
	private ImageFigure imageFigure = null;
	private IPropertyChangeListener propertyListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			updateFromAction();
		}
	};
	private ResourceManager resources;
	
	/**
	 * Constructs a ActionButton with the given Action and ResourceManager.
	 * 
	 * @param anAction
	 *            the Action
	 * @param manager
	 *            the ResourceManager
	 */
	public ActionButton(IAction anAction, ResourceManager manager) {
		this.action = anAction;
		this.resources = manager;
		setStyle(STYLE_BUTTON);
		setOpaque(false);
		setRolloverEnabled(true);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setBorder(ButtonBorder.TOOLBAR);
		ImageFigure image = new ImageFigure();
		setContents(imageFigure = image);
	}

	public void addNotify() {
		super.addNotify();
		updateFromAction();
		action.addPropertyChangeListener(propertyListener);
	}

	public void dispose() {
		action.removePropertyChangeListener(propertyListener);
		if (desc != null)
			setImageDescriptor(null);
	}

	/**
	 * @see Clickable#fireActionPerformed()
	 */
	protected void fireActionPerformed() {
		super.fireActionPerformed();
		action.run();
	}

	/**
	 * @see Figure#getPreferredSize(int, int)
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		// Hidden buttons report zero size so layouts leave no gap for them.
		if (!isVisible())
			return new Dimension(0, 0);
		else
			return super.getPreferredSize(wHint, hHint);
	}

	/**
	 * @see Figure#removeNotify()
	 */
	public void removeNotify() {
		dispose();
		super.removeNotify();
	}

	/**
	 * The previous image is destroyed in the manager before the new one is created, so each button
	 * holds at most one image there; a null descriptor just clears the image.
	 */
	private void setImageDescriptor(ImageDescriptor desc) {
		if (this.desc != null) {
			resources.destroyImage(this.desc);
			imageFigure.setImage(null);
		}
		this.desc = desc;
		if (this.desc != null)
			imageFigure.setImage(resources.createImageWithDefault(desc));
	}

	void updateFromAction() {
		boolean enabled = action.isEnabled();
		ImageDescriptor desc;
		// Disabled actions show their disabled image; if that descriptor is null the button ends
		// up with no image.
		if (enabled)
			desc = action.getImageDescriptor();
		else
			desc = action.getDisabledImageDescriptor();

		setImageDescriptor(desc);
		setEnabled(enabled);

		// A new tooltip label is built on every update so it reflects the current tooltip text.
		Label tooltip = new Label(action.getToolTipText());

		tooltip.setBorder(new MarginBorder(1, 2, 1, 1));
		setToolTip(tooltip);
	}
}
