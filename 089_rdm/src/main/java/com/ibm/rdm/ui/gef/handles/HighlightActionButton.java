/*
 * Toolbar button that runs a JFace action and shows its icon with a highlight count.
 * updateIconAndToolTip refreshes visibility, icon, count and tooltip. It runs at construction,
 * after each click, and whenever the action or the owner's highlight count provider fires a
 * property change. Counts arrive through a callback that posts the change to the UI thread.
 */
package com.ibm.rdm.ui.gef.handles;

import com.ibm.rdm.ui.gef.actions.IMiniAction;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightImageFigure;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountRecievedCallback;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ButtonBorder;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class HighlightActionButton extends Clickable {

	private IAction action;
	private GraphicalEditPart owner;
	private HighlightImageFigure imageFigure = null;
	private IHighlightCountProvider highlightCountProvider = null;
	/**
	 * One listener instance is registered with both the action and the provider, so removeNotify
	 * can detach it from each.
	 */
	private IPropertyChangeListener propertyListener = new IPropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent event) {
			updateIconAndToolTip();

		}

	};
	private IHighlightCountRecievedCallback callbackHandler;

	public HighlightActionButton(IAction act, GraphicalEditPart owner) {
		super();

		this.owner = owner;
		action = act;
		action.addPropertyChangeListener(propertyListener);

		// May be null if the owner does not adapt to a provider; the count is then set to 0 on
		// every update.
		highlightCountProvider = (IHighlightCountProvider) owner.getAdapter(IHighlightCountProvider.class);

		callbackHandler = new IHighlightCountRecievedCallback() {

			public void highlightCountIs(final int count) {
				// Counts may be reported off the UI thread. The change is posted to the display
				// and dropped if there is no image or it is hidden.
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						if (null != imageFigure && imageFigure.isVisible()) {
							imageFigure.setCount(count);
						}

					}

				});

			}

		};

		setStyle(STYLE_BUTTON);
		updateIconAndToolTip();

		addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				HighlightActionButton.this.action.run();
				updateIconAndToolTip();

			}

		});
		setOpaque(false);
		setRolloverEnabled(true);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setBorder(ButtonBorder.TOOLBAR);
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// A hidden button, one whose action is disabled, reports zero size so it adds no space to
		// its parent's layout.
		if (!isVisible()) {
			return new Dimension(0, 0);
		}
		return super.getPreferredSize(wHint, hHint);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The button listens to the provider only when the action id has a Highlight, the only
		// case in which a count is requested.
		if (null != highlightCountProvider && null != Highlight.getHighlight(action.getId())) {
			highlightCountProvider.addPropertyChangeListener(propertyListener);
		}
	}

	@Override
	public void removeNotify() {
		action.removePropertyChangeListener(propertyListener);
		if (null != highlightCountProvider) {
			highlightCountProvider.removePropertyChangeListener(propertyListener);
		}

		super.removeNotify();
	}

	protected void updateIconAndToolTip() {
		setVisible(action.isEnabled());
		Highlight highlight = Highlight.getHighlight(action.getId());

		// The image figure is created once. If the image cannot be made, it stays null and the
		// next update tries again.
		if (null == imageFigure) {
			try {
	            ImageDescriptor desc;
				if (action instanceof IMiniAction) {
					desc = ((IMiniAction)action).getMiniIcon();
				} else {
					desc = action.getImageDescriptor();
				}
	            Image img = owner.getViewer().getResourceManager().createImage(desc);
				imageFigure = new HighlightImageFigure(img) {
					@Override
					public void setCount(int count) {
						// Routes one-argument calls, including those from the callback, to the
						// two-argument form with false.
						setCount(count, false);
					}
				};
				setContents(imageFigure);
			} catch (DeviceResourceException e) {

			}
		}

		if (null != highlightCountProvider && null != highlight) {

			highlightCountProvider.getHighlightCount(highlight, callbackHandler);

		} else if (null != imageFigure) {
			imageFigure.setCount(0);
		}

		Label tooltip = new Label(action.getToolTipText());
		tooltip.setBorder(new MarginBorder(1, 2, 1, 1));
		setToolTip(tooltip);
	}
}
