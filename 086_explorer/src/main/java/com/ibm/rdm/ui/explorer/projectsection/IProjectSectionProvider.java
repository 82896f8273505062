/*
 * Base for pluggable project sections, where each subclass builds its composite, buttons,
 * listeners and refresh, and the natural ordering sorts providers by getOrder. The sidebar
 * property methods and the content colour have empty defaults that subclasses may override.
 */
package com.ibm.rdm.ui.explorer.projectsection;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public abstract class IProjectSectionProvider implements Comparable{
    
    public abstract Composite addSection(Composite parent, ICustomSectionContainer factory, Project project);

    public abstract void addListener(IProjectSectionChangeListener listener);

    public abstract void refresh();

    public abstract void createSectionButtons(Composite parent);
    
    public abstract String getName();
    
    public abstract int getOrder();
    
    public List<String[]> getOverviewSidebarProperties(Project project) {
        return Collections.EMPTY_LIST;
    }
    
    public List<String> getOverviewSidebarPropertyNames(Project project) {
        return Collections.EMPTY_LIST;
    }
    
    public Color getContentColor() {
        return null;
    }
    
    @Override
    public int compareTo(Object o) {
        // Yields -1, 0 or 1 rather than a subtraction, so large orders cannot overflow. For
        // example, order 2 against order 3 gives -1, which places the lower order first. A
        // non-provider argument causes a ClassCastException at the cast.
        int compared = 0;
        if (getOrder() < ((IProjectSectionProvider) o).getOrder()) {
            compared--;
        } else if (getOrder() > ((IProjectSectionProvider) o).getOrder()) {
            compared++;
        }
        return compared;
    }
}
