/*
 * Binds the name getDDNames to the GetDDNamesTask class and returns each through the
 * IBuildExtensionsTaskItem getters; neither value changes after the class loads.
 */
package com.ibm.team.enterprise.smpe.toolkit.internal.utilities.item;

import com.ibm.team.build.extensions.common.IBuildExtensionsTaskItem;
import com.ibm.team.enterprise.smpe.toolkit.ant.utilities.task.GetDDNamesTask;

/**
 * Item used to provide access to the GetDDNamesTask.
 * <p>
 */
public class GetDDNamesItem implements IBuildExtensionsTaskItem {
    /**
     * Returned by getName; matches the element name in the task's usage snippet.
     */
    private static final String itemName = "getDDNames";  //$NON-NLS-1$

    /**
     * Returned by getItemClass; a class literal, so it ties directly to GetDDNamesTask.
     */
    private static final Class<?> itemClass = GetDDNamesTask.class;

    /**
     * Constructor.
     */
    public GetDDNamesItem() {
    }

    /**
     * @see com.ibm.team.build.extensions.common.IBuildExtensionsTaskItem#getName()
     */
    public String getName() {
        return itemName;
    }

    /**
     * @see com.ibm.team.build.extensions.common.IBuildExtensionsTaskItem#getItemClass()
     */
    public Class<?> getItemClass() {
        return itemClass;
    }
}
