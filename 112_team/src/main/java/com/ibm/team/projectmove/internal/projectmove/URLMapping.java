/*
 * Declares the model contract for an item that maps a source URL to a target URL and links back to
 * a move status through its handle; each property has get, set, unset and is-set operations.
 */
package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.common.IURLMapping;
import com.ibm.team.repository.common.model.SimpleItem;

public interface URLMapping extends SimpleItem, URLMappingHandle, IURLMapping {
    String getTargetURL();
    void setTargetURL(String newTargetURL);
    void unsetTargetURL();
    boolean isSetTargetURL();
    String getSourceURL();
    void setSourceURL(String newSourceURL);
    void unsetSourceURL();
    boolean isSetSourceURL();
    IProjectMoveStatusHandle getProjectMoveStatus();
    void setProjectMoveStatus(IProjectMoveStatusHandle newProjectMoveStatus);
    void unsetProjectMoveStatus();
    boolean isSetProjectMoveStatus();
}
