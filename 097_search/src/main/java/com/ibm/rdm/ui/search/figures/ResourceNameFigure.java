/*
 * Shows a resource name as hyperlink text that runs an ActionHandler when clicked; the link-string
 * constructors supply a handler that opens an editor on the URI parsed from the link. A Clickable
 * wraps a FlowPage that holds the HyperlinkTextFlow, but the Clickable's own mouse handlers are
 * disabled, so only presses and releases on the text arm and disarm its button model. A change
 * listener turns a disarm, while the pointer is still over the text, into doClick, which fires the
 * action listener and so navigateLink. Colours, opacity, enablement and mouse-motion listeners set
 * on this figure are passed on to the text.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ChangeEvent;
import org.eclipse.draw2d.ChangeListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class ResourceNameFigure extends Figure {

	/**
	 * Never null, because the constructor puts "?" in place of a null name; setName changes the
	 * shown text but not this field.
	 */
	String resourceName;
	/**
	 * Recorded from the constructor and also handed to HyperlinkTextFlow; nothing else in this
	 * class reads it.
	 */
	boolean backgroundChange;
	/**
	 * Its button model's armed and mouse-over flags are set by the listeners on the text flow, not
	 * by the Clickable's own mouse handling.
	 */
	protected Clickable hyperlink;

	protected HyperlinkTextFlow label;

	private FlowPage fPage;

	/**
	 * Stored as given by the last constructor, which every other constructor reaches, and run by
	 * navigateLink on each click.
	 */
	private ActionHandler actionHandler;

	public interface ActionHandler
	{
		/**
		 * Handles the action.
		 */
		void handleAction();
	}
	
	/**
	 * Handler used by the link-taking constructors: the link string is turned into an EMF URI only
	 * when the click happens, and data is passed unchanged to EditorInputHelper.openEditor.
	 */
	private static class NavigateLinkActionHandler implements ActionHandler
	{
		String resourceLink;
		private Object data;

		public NavigateLinkActionHandler(String link, Object data) {
			this.resourceLink = link;
			this.data = data;
		}
		
		public void handleAction() {
			URI uri = URI.createURI(resourceLink);
			EditorInputHelper.openEditor(uri, data);
		}
		
	}


	/**
	 * Constructor
	 * 
	 * @param name
	 * @param resourceLink
	 */
	public ResourceNameFigure(String name, String resourceLink)
	{
		this(name, resourceLink, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param resourceLink
	 */
	public ResourceNameFigure(String name, String resourceLink, Object data)
	{
		// The constructors chain into one another: link forms wrap link and data in a
		// NavigateLinkActionHandler, an omitted foreground is null (turned into blue at the end of
		// construction) and an omitted background flag is true.
		this(name, resourceLink, data, null, true);
	}
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param resourceLink
	 */
	public ResourceNameFigure(String name, String resourceLink, Object data, Color foreground)
	{
		this(name, resourceLink, data, foreground, true);
	}
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param actionHandler Handles the click action
	 */
	public ResourceNameFigure(String name, ActionHandler actionHandler)
	{
		this(name, actionHandler, null, true);
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param resourceLink
	 * @param foreground
	 */
	public ResourceNameFigure(String name, String resourceLink,
			Color foreground) {
		this(name, resourceLink, foreground, true);
	}
	


	public ResourceNameFigure(String name, String resourceLink,
			Color foreground, boolean hasBackgroundChange) {
		this(name, resourceLink, null, foreground, hasBackgroundChange);
	}
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param resourceLink
	 * @param foreground
	 */
	public ResourceNameFigure(String name, String resourceLink, Object data,
			Color foreground, boolean hasBackgroundChange) {
		this(name, new NavigateLinkActionHandler(resourceLink, data), foreground, hasBackgroundChange);
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param actionHandler Handles the click action
	 * @param foreground
	 */
	public ResourceNameFigure(String name, ActionHandler actionHandler,
			Color foreground, boolean hasBackgroundChange) {
		super();
		this.resourceName = name == null ? "?" : name; //$NON-NLS-1$
		this.actionHandler = actionHandler;
		this.backgroundChange = hasBackgroundChange;
		fPage = new FlowPage();

		label = new HyperlinkTextFlow(resourceName, foreground, hasBackgroundChange);
		// These listeners read the hyperlink field only when events arrive; it is assigned further
		// down, before the figure can be added anywhere and receive events.
		label.addMouseMotionListener(new MouseMotionListener.Stub() {

			public void mouseDragged(MouseEvent me) {
				// Drags over the text go to this figure's parent and are consumed, so the text
				// does not handle them itself.
				getParent().handleMouseDragged(me);
				me.consume();
			}

			public void mouseEntered(MouseEvent me) {
				hyperlink.getModel().setMouseOver(true);
			}

			public void mouseExited(MouseEvent me) {
				hyperlink.getModel().setMouseOver(false);
				// Leaving the text while the button is held disarms the link. The armed-state
				// listener does not fire the click, as the pointer is no longer over the text.
				if (hyperlink.getModel().isArmed())
					hyperlink.getModel().setArmed(false);
			}

		});

		label.addMouseListener(new MouseListener.Stub() {

			public void mousePressed(MouseEvent me) {
				// Only button 1 arms the link, and that press is consumed so it is not handled
				// further up.
				if (1 == me.button) {
					hyperlink.getModel().setArmed(true);
					me.consume();
				}
			}

			public void mouseReleased(MouseEvent me) {
				if (1 == me.button) {
					// Disarming here is what can trigger the click: the armed listener below
					// clicks only if mouse-over is still set. The release is not consumed.
					hyperlink.getModel().setArmed(false);
				}
			}

		});
		label.setCursor(Cursors.HAND);

		fPage.add(label);

		// The Clickable takes the FlowPage as its content; its mouse handlers are overridden so
		// that entering, pressing or releasing outside the text does nothing.
		hyperlink = new Clickable(fPage) {

			public void handleMouseEntered(MouseEvent event) {
				// do nothing, we only want rollover when over the text itself
			}

			public void handleMousePressed(MouseEvent event) {
				// do nothing, we only want pressed when over the text itself
			}

			public void handleMouseReleased(MouseEvent event) {
				// do nothing, we only want released when over the text itself
			}

		};

		// With focus requests and traversal turned off, the link can only be activated with the
		// mouse.
		hyperlink.setRequestFocusEnabled(false);
		hyperlink.setFocusTraversable(false);
		hyperlink.setRolloverEnabled(true);
		hyperlink.addChangeListener(new ChangeListener() {

			public void handleStateChanged(ChangeEvent event) {
				// Clicks on an armed-to-disarmed change while mouse-over is still true; for
				// example, press and release on the text gives a click, but press on the text,
				// move off and release gives none, since mouseExited already cleared mouse-over
				// and disarmed.
				if ("armed" == event.getPropertyName()) { //$NON-NLS-1$
					if (!((Clickable) event.getSource()).getModel().isArmed()
							&& ((Clickable) event.getSource()).getModel().isMouseOver()) {
						// The cursor is cleared for the duration of the action and set back to the
						// hand by navigateLink once the handler returns.
						label.setCursor(null);
						hyperlink.doClick();
					}
				}
			}
		});
		// StackLayout sizes the Clickable to fill this figure.
		setLayoutManager(new StackLayout());
		add(hyperlink);

		hyperlink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				navigateLink();
			}
		});

		// Goes through the overridden setForegroundColor so the text flow gets the same colour; a
		// null foreground becomes blue.
		setForegroundColor(foreground == null ? ColorConstants.blue
				: foreground);
	}

	/**
	 * @param name
	 */
	public void setName(String name) {
		// Changes only the shown text; resourceName keeps the constructor value.
		label.setText(name);
	}

	protected void navigateLink() {
		// The handler runs on the calling thread while the default display shows the busy cursor,
		// and the hand cursor is restored only after it returns.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				actionHandler.handleAction();
				label.setCursor(Cursors.HAND);
			}
		});
	}

	/**
	 * @param alignment
	 */
	public void setHorizontalAligment(int alignment) {
		fPage.setHorizontalAligment(alignment);
	}

	@Override
	public void addMouseMotionListener(MouseMotionListener listener) {
		super.addMouseMotionListener(listener);
		// The listener is added to both this figure and the text flow, so it can receive events
		// from each.
		label.addMouseMotionListener(listener);
	}

	/**
	 * @param b
	 */
	public void setUnderlined(boolean b) {
		label.setAlwaysUnderline(b);
	}

	/**
	 * These overrides keep the text flow's enablement, colours and opacity the same as the
	 * figure's own.
	 */
	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		label.setEnabled(value);
	}

	@Override
	public void setBackgroundColor(Color bg) {
		super.setBackgroundColor(bg);
		label.setBackgroundColor(bg);
	}

	@Override
	public void setOpaque(boolean opaque) {
		super.setOpaque(opaque);
		label.setOpaque(opaque);
	}

	@Override
	public void setForegroundColor(Color fg) {
		super.setForegroundColor(fg);
		label.setForegroundColor(fg);
	}
}
