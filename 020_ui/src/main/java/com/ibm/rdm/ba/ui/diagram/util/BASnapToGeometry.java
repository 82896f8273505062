/*
 * Geometry snapping for a container's edit parts, with the snap threshold set to 500.01.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGeometry;

public class BASnapToGeometry extends SnapToGeometry {

    public BASnapToGeometry(GraphicalEditPart container) {
        super(container);
        setThreshold(500.01);
    }
}
