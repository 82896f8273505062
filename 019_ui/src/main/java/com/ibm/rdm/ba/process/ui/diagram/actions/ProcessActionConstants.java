/*
 * String ids shared by the alignment drop-down and its retarget action, including the two
 * distribution entries listed last in that menu.
 */
package com.ibm.rdm.ba.process.ui.diagram.actions;

import org.eclipse.ui.IWorkbenchActionConstants;

public class ProcessActionConstants implements IWorkbenchActionConstants  {
	
    public static final String PROCESS_ALIGNMENT_GROUP = "com.ibm.rdm.ba.process.alignment_group"; //$NON-NLS-1$
    public static final String PROCESS_DIST_HORIZONTALLY = "com.ibm.rdm.ba.process.distribute_horizontal"; //$NON-NLS-1$
    public static final String PROCESS_DIST_VERTICALLY = "com.ibm.rdm.ba.process.distribute_vertical"; //$NON-NLS-1$

}
