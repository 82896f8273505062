/*
 * Orders ComponentWrapper objects by component name, ignoring case.
 */
package com.ibm.team.internal.filesystem.ui.views.search.component;

import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;

import java.util.Comparator;

public final class ComponentWrapperComparator implements Comparator {
    public int compare(Object arg0, Object arg1) {
        ComponentWrapper cw1 = (ComponentWrapper)arg0;
        ComponentWrapper cw2 = (ComponentWrapper)arg1;
        
        // Both arguments must be ComponentWrapper objects with a named component; for example,
        // "alpha" and "Beta" compare as 'a' against 'b', so "alpha" sorts first.
        return cw1.getComponent().getName().compareToIgnoreCase(cw2.getComponent().getName());
    }
}
