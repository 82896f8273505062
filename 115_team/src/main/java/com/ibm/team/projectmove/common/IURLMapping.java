/*
 * A simple item holding a pair of URLs, a source URL and a target URL, each read and written
 * through its own getter and setter.
 */
package com.ibm.team.projectmove.common;

import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;

public interface IURLMapping extends ISimpleItem, IURLMappingHandle {

    /**
     * Looked up once, when the interface is initialized, in the item type registry by the model
     * class name and the package namespace URI.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProjectmovePackage.eINSTANCE.getURLMapping().getName(), ProjectmovePackage.eNS_URI);

    String getSourceURL();


    void setSourceURL(String newSourceURL);

    void setTargetURL(String newTargetURL);

    String getTargetURL();
}
