/*
 * Supplies the image and text for each cell of a table whose rows are DashboardColumn objects.
 * Column 0 shows a checkbox-style image with empty text, column 1 shows the column's name, and any
 * higher column shows its width string. The three images are created once in a static block and
 * shared by every instance of the provider.
 */
package com.ibm.rdm.ui.explorer.userdashboard.util;

import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DashboardColumnLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	private static ResourceManager localResourceManager = new LocalResourceManager(
			JFaceResources.getResources());

	private static Image checkedImg, uncheckedImg, disabledCheckedImg;
	static {
		uncheckedImg = localResourceManager.createImage(Icons.UNCHECKED);
		checkedImg = localResourceManager.createImage(Icons.CHECKED);
		disabledCheckedImg = localResourceManager.createImage(Icons.CHECKED_DISABLED);
	}

	public Image getColumnImage(Object element, int columnIndex) {
		// Negative indexes also get an image. Read-only is checked before visibility, so a
		// read-only column shows the disabled checked image even when it is hidden.
		if (element instanceof DashboardColumn && columnIndex <= 0) {
			if (((DashboardColumn)element).isReadOnly()){
				return disabledCheckedImg;
			}
			if (((DashboardColumn)element).isVisible()) {
				return checkedImg;
			} else {
				return uncheckedImg;
			}
		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		// Column 0 always returns empty text, even for elements that are not DashboardColumn,
		// because that cell shows only the image.
		if (columnIndex == 0) {
			return "";
		} else if (!(element instanceof DashboardColumn)) {
			return null;
		} else if (1 == columnIndex) {
			return ((DashboardColumn) element).getName();
		} else {
			return ((DashboardColumn) element).getWidthString();
		}

	}

}
