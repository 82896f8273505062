package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

/**
 * The drag policy of a label: it can be moved but not resized.
 */
public class NonResizableLabelEditPolicy extends NonResizableEditPolicy {
}
