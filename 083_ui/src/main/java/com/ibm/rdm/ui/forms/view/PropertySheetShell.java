/*
 * Shows a page book in a borderless popup shell placed beside a rectangle in the owner control's
 * shell. The constructor builds the whole popup in order: it adds listeners, places the shell,
 * creates a FigureCanvas holding the page book presentation, sizes the shell and opens it. Losing
 * activation closes the popup on a later event-loop turn. Disposing the canvas marks the page book
 * inactive again.
 */
package com.ibm.rdm.ui.forms.view;

import com.ibm.rdm.ui.forms.PageBook;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * <p>
 * Displays a PageBook inside a popup shell.
 * </p>
 * 
 */
public class PropertySheetShell {
    PageBook pageBook;
    FigureCanvas figureCanvas;
    
    /**
     * The default width and height are used both as placement margins and, for the width, as the
     * sizing hint; PADDING is the gap from the target rectangle.
     */
    private final static int DEFAULT_WIDTH = 240;
    private final static int DEFAULT_HEIGHT = 200;
	private final static int PADDING = 6;
	/**
	 * Extra lift added when the popup is placed above its anchor instead of below it.
	 */
	private final static int CONTEXTMENU_HEIGHT = 30;

    /**
     * Displays the page in a popup shell beside a selected location within a skinnable control.
     * 
     * @param pageBook
     *            The PageBook to display.
     * @param context
     *            The control that owns the skin and selected location to popup
     *            near.
     * @param where
     *            The skin selected location to popup near.
     */
    public static void popupNear(PageBook pageBook, Control context,
            Rectangle where) {
        // The instance is not kept; the shell's listeners hold everything needed afterward.
        new PropertySheetShell(pageBook, context, where);
    }

    private PropertySheetShell(final PageBook pageBook, final Control context,
            Rectangle where) {
        // NO_TRIM drops the title bar and borders, and ON_TOP keeps the popup above its parent.
        final Shell shell = new Shell(context.getShell(), SWT.NO_TRIM
                | SWT.TOOL | SWT.ON_TOP);
        shell.addShellListener(new ShellAdapter() {

            @Override
            public void shellClosed(ShellEvent e) {
                //by default, closing a shell does not return focus -- do it manually
                shell.removeShellListener(this);
                // Hands activation back to the owner's shell so the user is not left without an
                // active window.
                context.getShell().setActive();
            }

            @Override
            public void shellDeactivated(ShellEvent e) {
                // Removing the listener first means the deferred close does not reach shellClosed,
                // so the owner shell is not reactivated on this path.
                shell.removeShellListener(this);
                // make sure the shell close is processed outside of this event
                Display.getCurrent().asyncExec(new Runnable() {
                    public void run() {
                        // The close is deferred with asyncExec so that it runs only after the
                        // deactivation event has been handled.
                        shell.close();
                    }
                });
            }
        });
		
		shell.addHelpListener(new HelpListener() {
            public void helpRequested(HelpEvent evt) {
            	IWorkbench workbench = PlatformUI.getWorkbench();
            	IWorkbenchWindow activeWorkbenchWindow = 
            		workbench.getActiveWorkbenchWindow();
            	// Activating the workbench window deactivates this popup, which closes it through
            	// shellDeactivated.
            	activeWorkbenchWindow.getShell().setActive();
            }
        });
        
        // The shell is positioned before its contents are built; its size is set separately at the
        // end.
        placeShell(context, shell, where);

        shell.setLayout(new FillLayout());
        
        figureCanvas = new FigureCanvas(shell);
        figureCanvas.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // This pairs with setActive(true) below, so the page book is inactive once the
                // popup's canvas is gone.
                pageBook.setActive(false);
            }
        });
        figureCanvas.getViewport().setContentsTracksHeight(true);
        figureCanvas.getViewport().setContentsTracksWidth(true);

        String helpContextId = pageBook.getHelpContextId();
        if (helpContextId != null) {
        	IWorkbench workbench = PlatformUI.getWorkbench();
        	IWorkbenchHelpSystem workbenchHelp = workbench.getHelpSystem();
        	// The help context is attached to the shell, not to the canvas.
        	workbenchHelp.setHelp(shell, helpContextId);
        }        
        figureCanvas.setBackground(ColorConstants.listBackground);
        pageBook.putAdapter(Composite.class, figureCanvas);
        figureCanvas.setContents(pageBook.getPresentation());
        
        pageBook.setActive(true);

        // The first call finds the height needed at a width of 240, and the second finds the width
        // needed for that height. For example, results of (240,180) and then (300,180) give a
        // 300x180 shell, so the width is never narrower than the content requires.
        Point prefSize = shell.computeSize(DEFAULT_WIDTH, SWT.DEFAULT);
        Point sizeForHeight = shell.computeSize(SWT.DEFAULT, prefSize.y);
        prefSize.x = Math.max(prefSize.x, sizeForHeight.x);
        shell.setSize(prefSize);
        shell.open();
    }
    
    /**
     * Tries three placements in order: right of where, left of where, then at the mouse cursor.
     * Bounds come from the owner shell, and where is compared with them directly.
     */
    private void placeShell(Control context, final Shell shell, final Rectangle where) {
        int x = 0;
		int y = 0;
		Shell activeShell = context.getShell();
		org.eclipse.swt.graphics.Rectangle displayBounds = activeShell.getBounds();
		Point cursorPt = context.getDisplay().getCursorLocation();
		org.eclipse.draw2d.geometry.Point tempPt = null;
		
		// The right side is used when at least 246 pixels lie between the right edge of where and
		// the shell width. For example, a width of 1000 and a right edge of 600 leave 400, so x
		// becomes 606.
		if (displayBounds.width - where.getTopRight().x >= DEFAULT_WIDTH+PADDING) { // start drawing to right of where
			tempPt = where.getTopRight();
			x = tempPt.x + PADDING;
			// The popup is placed above when no more than 206 pixels remain below the top of
			// where. With y=0, a height of 800 and a top of 650, 150 remain, so with a bottom of
			// 670 y becomes 670-230=440.
			if (displayBounds.height + displayBounds.y - where.getTop().y <= DEFAULT_HEIGHT+PADDING) { // start drawing above bottom of where
				tempPt = where.getBottomRight();
				x = tempPt.x + PADDING;
				y = tempPt.y - (DEFAULT_HEIGHT+CONTEXTMENU_HEIGHT);
			} else {
				// Otherwise the popup starts 4 pixels above the top edge of where.
				y = tempPt.y - 4;
			}
		} else if (where.getTopLeft().x >= DEFAULT_WIDTH+PADDING) { // start drawing to left of where
			tempPt = where.getTopLeft();
			x = tempPt.x - DEFAULT_WIDTH - PADDING;
			if (displayBounds.height + displayBounds.y - where.getTop().y <= DEFAULT_HEIGHT+PADDING) { // start drawing above bottom of where
				tempPt = where.getBottomLeft();
				x = tempPt.x - DEFAULT_WIDTH - PADDING;
				y = tempPt.y - (DEFAULT_HEIGHT+CONTEXTMENU_HEIGHT);
			} else {
				y = tempPt.y - 4;
			}
		} else { // start drawing at cursor
			x = cursorPt.x;
			if (displayBounds.height + displayBounds.y - where.getTop().y <= DEFAULT_HEIGHT+PADDING) { // start drawing above cursor
				y = cursorPt.y - (DEFAULT_HEIGHT+CONTEXTMENU_HEIGHT);
			} else {
				y = cursorPt.y;
			}
		}

		shell.setLocation(x, y);
    }

}
