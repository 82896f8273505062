/*
 * Dashboard control figure whose embedded viewer shows a create-project edit part for the
 * dashboard's repository.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.editparts.CreateProjectEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

public class CreateProjectControlFigure extends ControlFigure {

    public CreateProjectControlFigure(Composite parent, UserDashboard dashboard, ResourceManager manager) {
        super(parent, dashboard, manager);
    }

    /**
     * Runs from the superclass constructor, where repo has already been set.
     */
    @Override
    protected EditPart getRootEditPart() {
        return new CreateProjectEditPart(repo);        
    }
}
