/*
 * Shows one IAction as a rollover button inside a decoration toolbar. Clicking the button runs the
 * action, the icon comes from the action's mini icon or its image descriptor, and the button is
 * visible only while the action is enabled. Changes on the action, and on the owner's highlight
 * count provider after the button is added, trigger updateIconAndToolTip, which runs later on the
 * UI thread. That refresh hides a trailing separator when its whole group is hidden, and it
 * requests a highlight count that a callback shows on the icon.
 */
package com.ibm.rdm.ui.gef.handles;

import com.ibm.rdm.ui.gef.actions.IMiniAction;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightImageFigure;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountReceivedCallback;

import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * A decorating clickable button for a figure. Provides an IAction associated
 * with the containing figure.
 * 
 */
public class HighlightActionButton extends Clickable {

	/**
	 * the action represented by this button
	 */
	private IAction action;
	
	/**
	 * the EditPart that this button is associated with
	 */
	private GraphicalEditPart owner;

	/**
	 * the icon figure, which also shows the highlight count
	 */
	private HighlightImageFigure imageFigure = null;

	/**
	 * an EditPart-provided interface into any highlights
	 */
	private IHighlightCountProvider highlightCountProvider = null;

	
	/**
	 * This fill colour appears only while the mouse is over the button or the button is selected;
	 * see paintFigure.
	 */
	private static final Color BACKGROUND_COLOR = new Color(null, 254, 221, 168);
	
	/**
	 * listens for action updates and asks for necessary figure refresh
	 */
	private IPropertyChangeListener propertyListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			updateIconAndToolTip();
		}
	};
	
	/**
	 * receives highlight counts and shows them on the icon
	 */
	private IHighlightCountReceivedCallback callbackHandler;
	
	public HighlightActionButton(IAction act, GraphicalEditPart owner) {
		super();
		this.owner = owner;
		action = act;
		// Any property change on the action refreshes this button. dispose removes the listener
		// again.
		action.addPropertyChangeListener(propertyListener);
		// Look up the highlight count provider from the owner
		highlightCountProvider = owner.getAdapter(IHighlightCountProvider.class);
		callbackHandler = new IHighlightCountReceivedCallback() {

			public void highlightCountIs(final int count) {
				// The count is applied through asyncExec, so the figure is changed only on the UI
				// thread. It is skipped when the icon does not exist yet or is hidden.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// Show the number of highlights for this part
						if (null != imageFigure && imageFigure.isVisible()) {
							imageFigure.setCount(count);
						}
					}
				});
			}
		};
		setStyle(STYLE_BUTTON);
		// The refresh is deferred by asyncExec, so the getParent call inside it runs later, after
		// the caller has had the chance to add this button to its container.
		updateIconAndToolTip();
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				action.run();
			}
		});
	
		setOpaque(false);
		setRolloverEnabled(true);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setBorder(new HighlightActionButtonBorder());
	}
	
	/**
	 * @see org.eclipse.draw2d.Figure#getPreferredSize(int, int)
	 */
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// A hidden button reports zero size, so the toolbar layout leaves no gap where it would
		// be.
		if (!isVisible()) 
			return new Dimension(0,0);
		else
			return super.getPreferredSize(wHint, hHint);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Only actions with a registered Highlight listen to the provider, so their count is
		// requested again when the provider reports a change.
		if (null != highlightCountProvider && null != Highlight.getHighlight(action.getId())) {
			highlightCountProvider.addPropertyChangeListener(propertyListener);
		}
	}
	
	public void dispose() {
		if (action != null)
			action.removePropertyChangeListener(propertyListener);
		if (highlightCountProvider != null) {
			highlightCountProvider.removePropertyChangeListener(propertyListener);
		}
		highlightCountProvider = null;
		
		if (imageFigure != null) {
			remove(imageFigure);
			imageFigure = null;
		}
		
		owner = null;
		action = null;
	}
	
	@Override
	public void removeNotify() {
		// Taking the button out of the figure tree disposes it, which releases its listeners even
		// if the container's own dispose is never called.
		dispose();
		super.removeNotify();
	}

	public void updateIconAndToolTip() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
				if (action == null)
					return;
				HighlightActionButton.this.setVisible(action.isEnabled());
				List figures = HighlightActionButton.this.getParent().getChildren();

				// separatorIndex ends as the last separator before this button. The scan from
				// there to the next separator hides that next separator when no button in between
				// is visible. For example, with children [A, sep, B, C, sep2, D] and B and C
				// disabled, the refresh for B scans B, then C, and then sets sep2 invisible.
				int separatorIndex = -1;
				for (int i = 0; i < figures.size(); i++) {
					IFigure figure = (IFigure) figures.get(i);
					if (figure.getClass() == HandleDecorationSeparator.class) {
						separatorIndex = i;
					}
					if (HighlightActionButton.this == figures.get(i)) {
						boolean at_least_one_visible = false;
						for (int y = separatorIndex+1; y < figures.size(); y++) {
							IFigure sibling = (IFigure) figures.get(y);
							if (sibling.getClass() == HandleDecorationSeparator.class) {
								sibling.setVisible(at_least_one_visible);
								break;
							} else {
								at_least_one_visible |= sibling.isVisible();
							}
						}
						break;
					}
				}
				
				Highlight highlight = Highlight.getHighlight(action.getId());
				// The icon figure is built once, on the first refresh that succeeds. A
				// DeviceResourceException leaves it null, so a later refresh tries again.
				if (imageFigure == null) {
					try {
						ImageDescriptor desc = null != action && action instanceof IMiniAction ? 
								((IMiniAction)action).getMiniIcon() : action.getImageDescriptor();
						Image img = 
							owner.getViewer().getResourceManager().createImage(desc);
						imageFigure = new HighlightImageFigure(img) {
							public void setCount(int count) {
								setCount(count, false);
							}
						};
						setContents(imageFigure);
					} catch (DeviceResourceException ignore) {
						// ignore
					}
				}
				
				// This will trigger the call back when the value comes back from the provider 
				if (null != highlightCountProvider && null != highlight) {
					// No count is returned here. callbackHandler sets it on the icon when the
					// provider answers.
					highlightCountProvider.getHighlightCount(highlight, callbackHandler);
				} else if (imageFigure != null) {
					// Without a provider, or without a highlight for this action, the shown count
					// is reset to zero.
					imageFigure.setCount(0);
				}
				
				if(action != null){
					Label tooltip = new Label(action.getToolTipText());
					tooltip.setBorder(new MarginBorder(1,2,1,1));
					setToolTip(tooltip);
				}
			}
		});
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		setBackgroundColor(BACKGROUND_COLOR);
		// The background is filled only when rollover is enabled and the mouse is over the button
		// or the button is selected. This gives the hover highlight.
		setOpaque(isRolloverEnabled() && (getModel().isMouseOver() || getModel().isSelected()));
		super.paintFigure(graphics);
		graphics.restoreState();
	}
	
	
}
