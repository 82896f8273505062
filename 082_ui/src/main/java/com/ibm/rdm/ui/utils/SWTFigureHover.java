/*
 * Shows a borderless popup shell, whose contents a subclass supplies, when the mouse hovers over a
 * draw2d figure. The popup hides half a second after the pointer leaves both the figure and the
 * popup. The shouldHide flag and the timer are shared between the figure listener, the popup's
 * tracker and the timer task: entering or moving cancels the pending hide, and exiting schedules
 * it. The shell is created on the first hover and then reused. dispose is tied to the resource
 * manager's disposal, and dispose in turn cancels that link.
 */
package com.ibm.rdm.ui.utils;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public abstract class SWTFigureHover {
	
	/**
	 * Vertical distance in pixels between the cursor and the top of the popup.
	 */
	protected static final int HOVER_GAP = 26;
	protected Shell shell;
	protected IFigure source;
	/**
	 * Read on the UI thread when the hide timer fires; any stopHiding call in between keeps the
	 * popup visible.
	 */
	protected boolean shouldHide = true;
	protected Timer timer;
	/**
	 * -1 in either dimension leaves the shell at its default size.
	 */
	protected int width = -1;
	protected int height = -1;
	protected ResourceManager resourceManager;


	public SWTFigureHover(IFigure source, ResourceManager resourceManager) {
		this.source = source;
		this.resourceManager = resourceManager;
		resourceManager.disposeExec(disposeRunnable);
		source.addMouseMotionListener(draw2dListener);
	}
	
	public SWTFigureHover(IFigure source, ResourceManager resourceManager, int width, int height) {
		this(source, resourceManager);
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Hook run on every hover after the shell exists and before it is positioned.
	 */
	protected void mouseHovering() {
	}
	
	public void dispose(){
		source.removeMouseMotionListener(draw2dListener);
		if (shell != null) {
			shell.dispose();
			shell = null;
		}
		resourceManager.cancelDisposeExec(disposeRunnable);
	}
	
	protected Shell getShell() {
		return this.shell;
	}
	
	protected void createShell() {
		// A NO_TRIM tool shell parented to the active workbench window; its only border is the one
		// painted below.
		shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NO_TRIM
				| SWT.TOOL);
		FillLayout layout = new FillLayout();
		layout.marginHeight = getMarginHeight();
		layout.marginWidth = getMarginWidth();
		shell.setLayout(layout);		
		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Point size = SWTFigureHover.this.shell.getSize();
				e.gc.setForeground(getBorderColor());
				// Subtracting one keeps the rectangle's right and bottom edges inside the shell.
				e.gc.drawRectangle(0, 0, size.x-1, size.y-1);
			}
		});
		// Starts hidden; mouseHover positions it before making it visible.
		shell.setVisible(false);
		if (this.width != -1 && this.height != -1)
			shell.setSize(this.width, this.height);
		shell.addMouseTrackListener(getHoverMouseTracker());
		shell.addMouseMoveListener(getHoverMouseTracker());

	}
	
	protected int getMarginHeight() {
		return 1;
	}

	protected int getMarginWidth() {
		return 1;
	}

	protected Color getBorderColor() {
		return ColorConstants.black;
	}

	
	/**
	 * Field initializers run before the constructor body, so this listener and disposeRunnable are
	 * already set when the constructor registers them.
	 */
	private MouseMotionListener draw2dListener = new MouseMotionListener.Stub() {
		@Override
		public void mouseEntered(MouseEvent me) {
			stopHiding();
		}

		@Override
		public void mouseExited(MouseEvent me) {
			startHiding();
		}

		@Override
		public void mouseHover(MouseEvent me) {
			stopHiding();
			// The first hover builds the shell and its contents, and the contents get the same
			// tracker so moving over them cancels hiding.
			if (shell == null) {
				createShell();
				Control control = createHover(shell);
				control.addMouseTrackListener(getHoverMouseTracker());
				control.addMouseMoveListener(getHoverMouseTracker());
			}
			mouseHovering();
			repositionHover(shell.getDisplay().getCursorLocation().x, shell.getDisplay().getCursorLocation().y);
			shell.setVisible(true);			
		}	
	};
	
	private HoverMouseTracker swtListener;

	protected HoverMouseTracker getHoverMouseTracker() {
		if (swtListener == null) {
			swtListener = new HoverMouseTracker();
		}
		return swtListener;
	}
	
	protected int getHoverGap() {
		return HOVER_GAP;
	}
	
	/**
	 * Repositions the editor hover if it is currently showing.
	 * @param eventX
	 * @param eventY
	 */
	protected void repositionHover(int eventX, int eventY) {
		// Returns when there is no shell yet or when called off a UI thread.
		if (shell == null || Display.getCurrent() == null) {
			return;
		}
		Rectangle r = shell.getDisplay().getClientArea();
		Point preferredLocation = new Point(eventX, eventY+getHoverGap());
		Point shellSize = this.shell.getSize();
		if ((preferredLocation.y + shellSize.y) > r.height) {
			// Flips the popup above the cursor: with client height 1000, eventY 900 and shell
			// height 200, 926 + 200 overflows, so y becomes 900 - 200 - 13 = 687.
			preferredLocation.y = eventY - shellSize.y - getHoverGap()/2;
		}
		if ((preferredLocation.x + shellSize.x) > r.width) {
			// Shifts left so the right edge ends 3 pixels inside: x 900, width 200 and area width
			// 1000 give 900 - (1103 - 1000) = 797.
			preferredLocation.x = preferredLocation.x - ((preferredLocation.x + shellSize.x + 3)- r.width);
		}
		shell.setLocation (preferredLocation);
	}
	
	public boolean isFocusControl() {
		if (shell != null && shell.isFocusControl())
			return true;
		return false;
	}
	
	protected void stopHiding() {
		shouldHide = false;
		if (timer != null) {
			timer.cancel();
		}
	}
	
	protected void startHiding() {
		shouldHide = true;
		if (timer != null) {
			timer.cancel();
		}
		// A daemon timer whose task runs the hide on the UI thread after 500 ms; any earlier timer
		// is cancelled first.
		timer = new java.util.Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (shouldHide) {
							hide();
						}
						timer.cancel();
					}
				});
			}
		}, 500);
	}
	
	public void hide() {
		if (shell != null) {
			// A focused popup stays open; the listener restarts the hide countdown once focus
			// leaves and then removes itself.
			if (isFocusControl()) {
				shell.addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent e) {
						startHiding();
						shell.removeFocusListener(this);
					}
				});
			} else {
				shell.setVisible(false);
			}
		}
	}
	
	
	protected abstract Control createHover(Shell shell);
		
	
	/**
	 * Shared by the shell and its contents; an exit whose cursor is still inside the shell bounds,
	 * such as moving onto a child control, does not start hiding.
	 */
	private class HoverMouseTracker extends MouseTrackAdapter implements MouseMoveListener {
		@Override
		public void mouseExit(org.eclipse.swt.events.MouseEvent e) {
			Point mouseLoc = Display.getCurrent().getCursorLocation();
			Rectangle r = getShell().getBounds();
			if (!r.contains(mouseLoc)) {
				startHiding();
			}
		}
		public void mouseMove(org.eclipse.swt.events.MouseEvent e) {
			stopHiding();
		}
	}	
	
	/**
	 * Registered with the resource manager so that disposing the manager also disposes this hover.
	 */
	private Runnable disposeRunnable = new Runnable() {
		public void run() {
			dispose();
		}
	};
}
