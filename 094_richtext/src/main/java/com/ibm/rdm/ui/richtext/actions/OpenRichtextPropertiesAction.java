/*
 * Opens property editing for rich text. It is enabled only when the first selected element is a
 * SelectionRange whose begin and end cells have a common table. run first tries to bring an
 * already-open Properties view to the front. If none is open on the active page, it pops up a
 * standalone property shell beside the start of the selection. That shell reuses the single
 * RichtextProperties built in the constructor.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.ui.forms.view.PropertySheetShell;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.properties.RichtextProperties;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class OpenRichtextPropertiesAction extends SelectionAction {

	private RichtextProperties properties;

	public OpenRichtextPropertiesAction(IWorkbenchPart part) {
		super(part);
		setText(Messages.OpenRichtextPropertiesAction_PropertySheet);
		setId(ActionFactory.PROPERTIES.getId());
		setActionDefinitionId("org.eclipse.ui.file.properties"); //$NON-NLS-1$
		// Built once and shared by every popup this action opens.
		properties = new RichtextProperties(getWorkbenchPart());	
	}

	protected boolean calculateEnabled() {
		ISelection selection = getSelection();
		// A selection that is not structured is tested directly as a possible SelectionRange.
		Object selectedElement = selection;
		if (selection instanceof IStructuredSelection) {
			selectedElement = ((IStructuredSelection)selection).getFirstElement();
		}

		if( selectedElement instanceof SelectionRange) {
			SelectionRange selectionRange = (SelectionRange)selectedElement;
			if(TableUtil.findCommonTable(TableUtil.getTableDataPart(selectionRange.begin.part), TableUtil.getTableDataPart(selectionRange.end.part)) != null) { 
				return true;
			} else {
				return false;
			}
		} 

		return false;
	}

	public void run() {
		// Attempt to bring up the regular properties view first, failing that bring up the standalone shell
		if (!showPropertySheetView())
			openPropertySheetShell();
	}


	private void openPropertySheetShell() {			
		GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);		

		Control context = viewer.getControl();
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		// Takes the first selected element, which calculateEnabled has already required to be a
		// SelectionRange.
		SelectionRange selectionRange = ((SelectionRange)selection.toArray()[0]);

		GraphicalEditPart part = selectionRange.begin.part;		
		IFigure figure = part.getFigure();	
		Rectangle where = null;
		// Handle bounds are used when the figure offers them, and getCopy keeps
		// translateToAbsolute from changing the figure's own rectangle.
		if( figure instanceof HandleBounds )
			where = ((HandleBounds)figure).getHandleBounds().getCopy();
		else
			where = figure.getBounds().getCopy();

		// Converts figure-relative coordinates to viewer-absolute ones and then to screen
		// coordinates, because the popup shell is placed in display space.
		figure.translateToAbsolute(where);		
		Point abs = context.toDisplay(where.x, where.y);
		Rectangle displayRect = new Rectangle(abs.x, abs.y, where.width, where.height);
		PropertySheetShell.popupNear(properties, context, displayRect);

	}

	private boolean showPropertySheetView() {
		IWorkbenchPage page = getWorkbenchPart().getSite().getWorkbenchWindow().getActivePage();
		// findView returns only a view that is already open, so a null result sends run to the
		// popup shell.
		IViewPart propertySheet = page.findView("org.eclipse.ui.views.PropertySheet"); //$NON-NLS-1$
		if (propertySheet != null) {
			page.activate(propertySheet);
			return true;
		} else
			return false;

	}
}
