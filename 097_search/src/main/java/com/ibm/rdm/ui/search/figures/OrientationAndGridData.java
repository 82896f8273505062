/*
 * Pairs an SWT text orientation with the draw2d GridData for one properties-grid cell.
 */
package com.ibm.rdm.ui.search.figures;

import org.eclipse.draw2d.GridData;

class OrientationAndGridData {
	int orientation;
	GridData gridData;

	public OrientationAndGridData(int orientation, GridData gridData) {
		this.orientation = orientation;
		this.gridData = gridData;
	}
}
