/*
 * Builds the properties section that shows an ID entry and a name entry, and hides itself unless
 * exactly one item is selected. Subclasses can replace either entry by overriding its factory
 * method, which the constructor calls.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.Entry;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.jface.viewers.IStructuredSelection;

public class CoreSection extends Section {

    private static final String SECTION_ID = "com.ibm.rdm.ba.ui.diagram.properties.CoreSection";

    protected CoreSection() {
        super(Messages.CoreSection_1, Icons.CORE, SECTION_ID);
        setTags(new String[] { Messages.CoreSection_2 });
        add(getIDEntry());
        add(getNameEntry());
    }

    protected Entry getIDEntry() {
        return new IDEntry();
    }

    protected Entry getNameEntry() {
        return new NameEntry();
    }

    @Override
    protected boolean calculateVisibility() {
        // With two selected items calculateEnabled fails and the base visibility check is skipped;
        // one item still needs the base section to agree.
        if (calculateEnabled(getSelection()) && super.calculateVisibility()) {
            return true;
        }
        return false;
    }

    private boolean calculateEnabled(IStructuredSelection selection) {
        if (selection.size() == 1) {
            return true;
        }
        return false;
    }

}
