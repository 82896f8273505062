package com.ibm.rdm.ui.explorer.userdashboard.util;

import com.ibm.rdm.ui.explorer.dialogs.AttributeUpdatesErrorInfoDialog;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Shows the rows of the table of artifacts whose attributes could not be updated: the artifact's
 * name in the first column, the error in the second.
 */
public class ArtifactUpdateErrorColumnLabelProvider extends LabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof AttributeUpdatesErrorInfoDialog.ArtifactErrorEntry)) {
			// Elements of other types get no text.
			return null;
		}
		AttributeUpdatesErrorInfoDialog.ArtifactErrorEntry entry = (AttributeUpdatesErrorInfoDialog.ArtifactErrorEntry) element;
		// Column 0 is the name; every other index, not only 1, gets the error text.
		return columnIndex == 0 ? entry.getArtifactName() : entry.getErrorText();
	}
}
