package com.ibm.sid.ui.sketch.editparts;

import org.eclipse.gef.editparts.ScalableRootEditPart;

/**
 * The root of a viewer showing sketched screens or screen flows.
 */
public class SketchRootEditPart extends ScalableRootEditPart {
}
