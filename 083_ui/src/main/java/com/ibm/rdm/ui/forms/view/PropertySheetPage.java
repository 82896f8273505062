/*
 * Shows a page book's presentation figure in a draw2d FigureCanvas inside a workbench property
 * sheet. The canvas is built once by createControl and cleared again when the widget is disposed.
 * The page book is marked active while the canvas exists and inactive when it goes away. Most
 * other page callbacks are left empty.
 */
package com.ibm.rdm.ui.forms.view;

import com.ibm.rdm.ui.forms.PageBook;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * <p>A PropertySheetPage that hosts a {@link FigureCanvas} in
 * which to display the contents of the page.</p>
 *
 */
public class PropertySheetPage implements IPropertySheetPage {
	PageBook pageBook;
	FigureCanvas canvas;
	
	/**
	 * Creates the new page.
	 * @param pageBook the PageBook
	 */
	public PropertySheetPage(PageBook pageBook) {
		this.pageBook = pageBook;
	}
	
	public void createControl(Composite parent) {
		// A non-null canvas means the control already exists, so repeated calls do nothing until
		// the dispose listener clears the field.
		if (canvas == null) {
			canvas = new FigureCanvas(parent);
			// Making the contents track both viewport dimensions lays the figure out at the canvas
			// size instead of letting it scroll.
			canvas.getViewport().setContentsTracksHeight(true);
			canvas.getViewport().setContentsTracksWidth(true);
			
			// Registering the canvas as the page book's Composite adapter lets code that holds
			// only the page book reach the hosting widget.
			pageBook.putAdapter(Composite.class, canvas);
			canvas.setContents(pageBook.getPresentation());
			
			canvas.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					pageBook.setActive(false);
					
					// Clearing the field lets a later createControl build a fresh canvas.
					canvas = null;
				}
			});
			
			String helpContextId = pageBook.getHelpContextId();
			if (helpContextId != null) {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchHelpSystem workbenchHelp = workbench.getHelpSystem();
				workbenchHelp.setHelp(canvas, helpContextId);
			}
			
			// The page book is activated only after its presentation has been installed as the
			// canvas contents.
			pageBook.setActive(true);
		}
	}
	
	public void dispose() {
 	}

	/**
	 * Returns null before createControl and after the canvas is disposed.
	 */
	public Control getControl() {
		return canvas;
	}

	public void setActionBars(IActionBars actionBars) {
	}

	public void setFocus() {		
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    }

}
