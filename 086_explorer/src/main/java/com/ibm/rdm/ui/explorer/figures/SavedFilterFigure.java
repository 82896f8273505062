/*
 * Builds an opaque figure with a hand cursor, holding one coloured label with a saved filter's
 * name and a tooltip with the full name. The label text is trimmed to fit the viewer control by
 * measuring with a GC on the control's shell in the label's font. Trimming happens at construction
 * and again in refresh, after a rename.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the name of a saved filter, shortened with "..." to fit the viewer.
 */
public class SavedFilterFigure extends Figure {

	/**
	 * Shared by every instance; the null device makes SWT use the current display.
	 */
	private static final Color TEXT_COLOR = new Color(null, 16, 78, 139);

	protected ResourceManager resourceManager;
	protected SavedFilter savedFilter;
	protected Label label;
	protected GraphicalEditPart parent;

	public SavedFilterFigure(SavedFilter savedFilter, GraphicalEditPart parent) {
		this.savedFilter = savedFilter;
		this.parent = parent;
		resourceManager = parent.getViewer().getResourceManager();
		setOpaque(true);
		setBorder(new MarginBorder(0, 0, 0, 0));
		setLayoutManager(new BorderLayout());
		setCursor(Cursors.HAND);

		label = new Label();
		label.setText(calculateLabelText(label, savedFilter.getName()));
		label.setForegroundColor(TEXT_COLOR);
		label.setBorder(new MarginBorder(0, 1, 0, 0));
		add(label, BorderLayout.LEFT);
		setToolTip(new Label(savedFilter.getName()));
	}

	/**
	 * The name as far as it fits into 85% of the viewer's width, else shortened with "...".
	 */
	private String calculateLabelText(Label label, String name) {
		EditPartViewer viewer = parent.getViewer();
		// Without a control, or while the control still has zero width, there is nothing to
		// measure against, so the full name is shown.
		if (viewer == null || viewer.getControl() == null) {
			return name;
		}
		Control control = viewer.getControl();
		int parentWidth = control.getSize().x;
		if (parentWidth == 0) {
			return name;
		}
		// Keeps 85% of the width: a control 400 pixels wide leaves 340 pixels for the text.
		parentWidth = (int) (parentWidth - parentWidth * 0.15);
		GC gc = new GC(control.getShell());
		try {
			gc.setFont(label.getFont());
			String displayName = name;
			int i = 1;
			// Each pass cuts one more trailing character and appends "...", until the text is
			// narrower than the limit. Because i stops at the name's length, a very narrow viewer
			// ends with just "..." for the whole name cut away.
			while (gc.textExtent(displayName).x >= parentWidth && i <= name.length()) {
				displayName = name.substring(0, name.length() - i++) + "..."; //$NON-NLS-1$
			}
			return displayName;
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Shows the (renamed) saved filter.
	 */
	public void refresh(SavedFilter savedFilter) {
		this.savedFilter = savedFilter;
		label.setText(calculateLabelText(label, savedFilter.getName()));
		setToolTip(new Label(savedFilter.getName()));
	}

	public SavedFilter getSavedFilter() {
		return savedFilter;
	}

	public Label getLabel() {
		return label;
	}
}
