/*
 * Sets up in-place text editing for a diagram label. The locator places the cell editor control
 * over the label's client area in absolute coordinates. createCellEditorOn makes a single-line
 * editor for a WrapLabel with wrapping off, and a wrapping multi-line one otherwise.
 * initCellEditor fills the editor with the given text or the figure's text, applies the figure's
 * font and selects all the text.
 */
package com.ibm.rdm.ba.infra.ui.tools;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the text of a label in place, with a text cell editor over the label that starts with the
 * label's edit text.
 */
public class TextDirectEditManager extends DirectEditManager {

	/**
	 * Places the editor over the label, at least as wide as a line of its text.
	 */
	public static class LabelCellEditorLocator implements CellEditorLocator {
		private final IFigure label;

		public LabelCellEditorLocator(IFigure label) {
			this.label = label;
		}

		public void relocate(CellEditor celleditor) {
			Control control = celleditor.getControl();
			// translateToAbsolute changes the rectangle in place, so a copy is translated rather
			// than the rectangle the figure returned.
			Rectangle rect = label.getClientArea().getCopy();
			label.translateToAbsolute(rect);
			org.eclipse.swt.graphics.Point preferred = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// The box grows but never shrinks: a label 40 wide whose text prefers 60 gets an
			// editor 60 wide at the label's position.
			control.setBounds(rect.x, rect.y, Math.max(rect.width, preferred.x), Math.max(rect.height, preferred.y));
		}
	}

	private final String initialText;

	public TextDirectEditManager(GraphicalEditPart source, IFigure label, String initialText) {
		super(source, TextCellEditor.class, new LabelCellEditorLocator(label));
		this.initialText = initialText;
	}

	public TextDirectEditManager(GraphicalEditPart source, Class<?> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
		this.initialText = null;
	}

	@Override
	protected CellEditor createCellEditorOn(org.eclipse.swt.widgets.Composite composite) {
		int style = SWT.MULTI | SWT.WRAP;
		IFigure figure = getEditPart().getFigure();
		if (figure instanceof WrapLabel && !((WrapLabel) figure).isTextWrapOn()) {
			style = SWT.SINGLE;
		}
		return new TextCellEditor(composite, style);
	}

	@Override
	protected void initCellEditor() {
		// Text given at construction wins; the second constructor leaves it null, so the figure's
		// WrapLabel text is used, or an empty string for any other figure.
		String text = initialText;
		if (text == null) {
			IFigure figure = getEditPart().getFigure();
			text = figure instanceof WrapLabel ? ((WrapLabel) figure).getText() : ""; //$NON-NLS-1$
		}
		getCellEditor().setValue(text);
		Control control = getCellEditor().getControl();
		control.setFont(getEditPart().getFigure().getFont());
		if (control instanceof Text) {
			((Text) control).selectAll();
		}
	}
}
