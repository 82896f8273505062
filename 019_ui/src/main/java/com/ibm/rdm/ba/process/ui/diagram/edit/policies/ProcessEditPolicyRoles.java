package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

/**
 * Defines constants for GEF edit policies installed on process 
 */
public class ProcessEditPolicyRoles
{
    /**
     * Role of the edit policy that moves messages.
     */
    public static final String MESSAGE_MOVE_ROLE = "MessageMove"; //$NON-NLS-1$
}
