/*
 * Declares a helper model type holding a flattened trace string and a component string, each with
 * get, set, unset and is-set operations.
 */
package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IStackTrace;
import com.ibm.team.repository.common.model.Helper;

public interface StackTrace extends Helper, IStackTrace {
    String getFlattened();
    void setFlattened(String newFlattened);
    void unsetFlattened();
    boolean isSetFlattened();
    String getComponent();
    void setComponent(String newComponent);
    void unsetComponent();
    boolean isSetComponent();
}
