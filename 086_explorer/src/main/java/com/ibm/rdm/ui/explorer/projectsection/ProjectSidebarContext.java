/*
 * A sidebar context whose adapter lookup falls back to a supplied IAdaptable when the inherited
 * lookup finds nothing; the inherited result wins whenever it is non-null.
 */
package com.ibm.rdm.ui.explorer.projectsection;

import com.ibm.rdm.platform.ui.sidebar.SidebarContext;

import org.eclipse.core.runtime.IAdaptable;

public class ProjectSidebarContext extends SidebarContext {
    
    private IAdaptable adaptable;
    
    public ProjectSidebarContext(IAdaptable adaptable) {
        super();
        this.adaptable = adaptable;
    }

    public <T> T findAdapter(Class<T> adapter) {
        T result = super.findAdapter(adapter);
        if (result == null) {
            result = adaptable.getAdapter(adapter);
        }
        return result;
    }
}
