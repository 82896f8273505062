package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.gef.editpolicies.ResizableEditPolicy;

/**
 * The drag policy of a shape: it can be moved and resized.
 */
public class ResizableShapeEditPolicy extends ResizableEditPolicy {
}
