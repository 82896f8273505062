/*
 * Turns each model object of a sketched screen into the edit part for its type. It checks the
 * diagram, the layer and each widget kind in turn, and throws for anything else.
 */
package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.parts.Reuse;
import com.ibm.sid.model.widgets.Cell;
import com.ibm.sid.model.widgets.ColumnHeader;
import com.ibm.sid.model.widgets.Combo;
import com.ibm.sid.model.widgets.ContentArea;
import com.ibm.sid.model.widgets.Menu;
import com.ibm.sid.model.widgets.MenuBar;
import com.ibm.sid.model.widgets.MenuItem;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.Row;
import com.ibm.sid.model.widgets.Shell;
import com.ibm.sid.model.widgets.ToolBar;
import com.ibm.sid.model.widgets.ToolItem;
import com.ibm.sid.model.widgets.TreeTable;
import com.ibm.sid.model.widgets.UIDiagram;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Makes the edit parts of sketched screens and their widgets.
 */
public class SketchEditPartFactory implements EditPartFactory {

	/**
	 * The checks run in order and the first match wins, so a model that is an instance of more
	 * than one listed type gets the earlier type's edit part. Moving a check can change which edit
	 * part such a model gets.
	 */
	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof UIDiagram)
			return new UIDiagramEditPart((UIDiagram) model);
		if (model instanceof UILayer)
			return new SketchUILayerEditPart((UILayer) model);
		if (model instanceof Shell)
			return new ShellEditPart((EObject) model);
		if (model instanceof ContentArea)
			return new ContentAreaEditPart((EObject) model);
		if (model instanceof MenuBar)
			return new MenuBarEditPart((EObject) model);
		if (model instanceof Menu)
			return new MenuEditPart((EObject) model);
		if (model instanceof MenuItem)
			return new MenuItemEditPart((EObject) model);
		if (model instanceof Combo)
			return new ComboEditPart((EObject) model);
		if (model instanceof ToolBar)
			return new ToolBarEditPart((EObject) model);
		if (model instanceof ToolItem)
			return new ToolItemEditPart((EObject) model);
		if (model instanceof TreeTable)
			return new TreeTableEditPart((EObject) model);
		if (model instanceof ColumnHeader)
			return new ColumnHeaderEditPart((EObject) model);
		if (model instanceof Row)
			return new RowEditPart((EObject) model);
		if (model instanceof Cell)
			return new CellEditPart((EObject) model);
		if (model instanceof Picture)
			return new ImageEditPart((EObject) model);
		if (model instanceof Reuse)
			return new ReuseEditPart((EObject) model);
		// A null model fails every instanceof check and ends up here too, as does any model type
		// not listed above.
		throw new IllegalArgumentException("No edit part for " + model); //$NON-NLS-1$
	}
}
