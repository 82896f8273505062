package com.ibm.rdm.ui.gef.editpolicies;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Indicates that the layout manager associated with an editpart allows constraints to be applied ad-hoc
 * and that there is an edit policy that implements the request to apply such constraints. This may be called
 * in situations where there is a logical relationship between two figures. It is up to the layout manager to 
 * decide how to arrange the graph based on these relationships and this interface provides a way to tell the 
 * edit policy to reapply these values.
 *
 */
public interface ConstrainedLayoutPolicy 
{
    /**
     * Asks the policy to reapply the layout constraint for owner, for example after a related
     * figure changes.
     */
    void refreshConstraint(GraphicalEditPart owner);
}
