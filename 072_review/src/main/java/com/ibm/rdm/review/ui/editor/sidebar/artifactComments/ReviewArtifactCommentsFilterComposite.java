/*
 * Lays out the comment filter controls for the review's artifact-comments sidebar in a two-column
 * grid. It places the priority, for and by combos, then a blank cell, then the resolved and
 * show-all checkboxes. The widgets come from the superclass's create methods.
 */
package com.ibm.rdm.review.ui.editor.sidebar.artifactComments;

import com.ibm.rdm.commenting.ui.CommentFilterComposite;
import com.ibm.rdm.repository.client.User;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ReviewArtifactCommentsFilterComposite extends CommentFilterComposite {

	public ReviewArtifactCommentsFilterComposite(Composite parent, List<User> gcUsers) {
		super(parent, gcUsers);
	}
	
	@Override
	protected void createControl() {
    // GridData only takes effect when the parent uses a GridLayout; filling and grabbing in both
    // directions lets this composite take all the space its parent gives it.
    GridData gd = new GridData(GridData.FILL, // horizontal alignment 
        GridData.FILL, // vertical alignment 
        true, // grabExcessHorizontalSpace 
        true); // grabExcessVerticalSpace 
    this.setLayoutData(gd); 
    // Create the layout 
    GridLayout grid = new GridLayout(2, true); 
    // Columns are equal width (the true passed to GridLayout), with wider gaps between columns
    // than between rows.
    grid.horizontalSpacing = 15;
    grid.verticalSpacing = 3;
    grid.marginHeight = 5;
    grid.marginWidth = 5;
    setLayout(grid);     
    this.setBackground(COLOR_FILTER_BG);
    
    createPriorityCombo(this);
    createForCombo(this);
    createByCombo(this);
    
    // An empty label fills one grid cell. Every control placed after it moves one cell further
    // along the two-column rows.
    new Label(this, SWT.NONE);
    
    createResolvedCheckbox(this);
    createShowAllCheckbox(this);
	}
}
