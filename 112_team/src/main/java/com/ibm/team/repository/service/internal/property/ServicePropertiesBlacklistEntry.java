/*
 * Describes one service entry of a properties blacklist read from a configuration element: the
 * service implementation class, a mode and a list of property names. The superclass is built with
 * the element and the expected element name "service". Children passed to processChild that are
 * named "property" are collected by processProperty, and any other child is handed back to the
 * superclass. The property list is filled only through that path.
 */
package com.ibm.team.repository.service.internal.property;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class ServicePropertiesBlacklistEntry extends AbstractElementDescriptor implements IServicePropertiesBlacklistEntry {

    private static final String ELEMENT = "service";
    private static final String IMPL_CLASS_ATTRIBUTE = "implClass";
    private static final String MODE_ATTRIBUTE = "mode";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String PROPERTY_ELEMENT = "property";

    /**
     * Created lazily when the first non-empty name arrives, so it stays null when no property
     * child has a usable name; duplicate names are all kept.
     */
    private List<String> propertyList;

    /**
     * Constructor.
     *
     * @param element
     *          the configuration element.
     */
    public ServicePropertiesBlacklistEntry(IConfigurationElement element) {
        super(element, ELEMENT);
    }

    /**
     * @see com.ibm.team.repository.service.internal.property.IServicePropertiesBlacklistEntry#getMode()
     */
    public Mode getMode() {
        String mode = this.getAttribute(MODE_ATTRIBUTE);
        // Any value other than "JTS", compared ignoring case, yields APPLICATION; for example
        // "jts" gives JTS, while "other" gives APPLICATION.
        if (mode.equalsIgnoreCase("JTS")) {
            return Mode.JTS;
        }
        return Mode.APPLICATION;
    }

    /**
     * @see com.ibm.team.repository.service.internal.property.IServicePropertiesBlacklistEntry#getProperties()
     */
    public List<String> getProperties() {
        // Returns the immutable shared empty list when nothing was collected, so callers never get
        // null. Otherwise the internal list itself is returned.
        return propertyList != null ? propertyList : Collections.EMPTY_LIST;
    }

    /**
     * @see com.ibm.team.repository.service.internal.property.IServicePropertiesBlacklistEntry#getServiceImplementationName()
     */
    public String getServiceImplementationName() {
        return getElement().getAttribute(IMPL_CLASS_ATTRIBUTE);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.transport.AbstractElementDescriptor#processChild(org.eclipse.core.runtime.IConfigurationElement)
     */
    @Override
    protected void processChild(IConfigurationElement child) {
        if (child.getName().equals(PROPERTY_ELEMENT)) {
            processProperty(child);
        }
        else {
            super.processChild(child);
        }
    }

    private void processProperty(IConfigurationElement child) {
        String propertyName = child.getAttribute(NAME_ATTRIBUTE);
        // Null and empty names are skipped, so a property child with no usable name adds nothing
        // to the list.
        if (propertyName != null && !"".equals(propertyName)) {
            if (propertyList == null) {
                propertyList = new ArrayList<String>();
            }
            propertyList.add(propertyName);
        }
    }
}
