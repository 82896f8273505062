/*
 * Property section for appearance settings, shown only when the selection is a single shape node
 * or connection name edit part.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.editparts.ShapeNodeEditPart;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ConnectionNameEditPart;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.jface.viewers.IStructuredSelection;

public class AppearanceSection extends Section {

    private static final String SECTION_ID = "com.ibm.rdm.ba.ui.diagram.properties.AppearanceSection"; //$NON-NLS-1$

    protected AppearanceSection() {
        super(Messages.AppearanceSection_1, Icons.APPEARANCE, SECTION_ID);
        setTags(new String[] {
                Messages.AppearanceSection_2
        });
    }

    /**
     * The section is visible only when the selection qualifies and the superclass also allows it;
     * the selection check runs first.
     */
    @Override
    protected boolean calculateVisibility() {
        if (calculateEnabled(getSelection()) && super.calculateVisibility()) {
            return true;
        }
        return false;
    }

    /**
     * Exactly one element must be selected, so an empty or multiple selection returns false.
     */
    private boolean calculateEnabled(IStructuredSelection selection) {
        if (selection.size() == 1 &&
            (selection.getFirstElement() instanceof ShapeNodeEditPart ||
            selection.getFirstElement() instanceof ConnectionNameEditPart)) {
            return true;
        }
        return false;
    }

}
