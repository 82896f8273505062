/*
 * Parses one component element of the components extension point. initialize collects the model
 * and service children through processChild and then reads the id, name and componentConfiguration
 * attributes. The getters hand out the resulting lists and values. Model lookups search the model
 * list in declaration order.
 */
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A <code>component</code> element of the components extension point:
 * 
 * <pre>
 * &lt;component id="<i>component id</i>" name="<i>display name</i>" componentConfiguration="<i>configuration id</i>"&gt;
 *    &lt;model .../&gt;*
 *    &lt;service .../&gt;*
 * &lt;/component&gt;
 * </pre>
 */
class ComponentElementDescriptor extends AbstractElementDescriptor implements IComponentElementDescriptor {

    /**
     * This is package-visible so ComponentRegistry can skip elements with other names.
     */
    static final String ELEMENT_NAME = "component"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_COMPONENT_CONFIGURATION = "componentConfiguration"; //$NON-NLS-1$

    private String id;
    private String name;
    private String componentConfiguration;
    private List<IModelElementDescriptor> models;
    private List<IServiceElementDescriptor> services;

    ComponentElementDescriptor(IConfigurationElement element) {
        super(element, ELEMENT_NAME);
    }

    @Override
    protected void initialize() {
        // processChild adds to these lists, so they must exist before any call to it and must stay
        // modifiable until they are wrapped below.
        models = new ArrayList<IModelElementDescriptor>(1);
        services = new ArrayList<IServiceElementDescriptor>();
        super.initialize();
        // Once wrapped, the lists are returned directly by the getters, and callers cannot change
        // them.
        models = Collections.unmodifiableList(models);
        services = Collections.unmodifiableList(services);
        id = getAttribute(ATTR_ID);
        // When the name attribute is missing, the id is used as the display name.
        name = getAttribute(ATTR_NAME, id);
        componentConfiguration = getAttribute(ATTR_COMPONENT_CONFIGURATION);
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // Children are sorted by element name; names other than model and service go to the base
        // class.
        if (ModelElementDescriptor.ELEMENT_NAME.equals(child.getName())) {
            models.add(new ModelElementDescriptor(child));
        } else if (ServiceElementDescriptor.ELEMENT_NAME.equals(child.getName())) {
            services.add(new ServiceElementDescriptor(child));
        } else {
            super.processChild(child);
        }
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        // This reads the id field, so it depends on initialize having set it.
        checkAttributeIsSet(id, ATTR_ID);
    }

    public String getIdAttribute() {
        return id;
    }

    public String getNameAttribute() {
        return name;
    }

    public String getComponentConfigurationAttribute() {
        return componentConfiguration;
    }

    public IModelElementDescriptor getModelElementDescriptor() {
        // Returns the first declared model, or null when the component declares none.
        return models.isEmpty() ? null : models.get(0);
    }

    public IModelElementDescriptor getModelElementDescriptor(String modelUri) {
        for (IModelElementDescriptor model : models) {
            // This is a linear search in declaration order, so the first match wins when a URI is
            // declared twice; a null modelUri matches nothing and gives null.
            if (model.getUriAttribute().equals(modelUri)) {
                return model;
            }
        }
        return null;
    }

    public List<IModelElementDescriptor> getModelElementDescriptors() {
        return models;
    }

    public List<IServiceElementDescriptor> getServiceElementDescriptors() {
        return services;
    }

    @Override
    protected void printOn(StringBuffer buffer) {
        super.printOn(buffer);
        // Adds the id to the output that the base class prints.
        printOn(buffer, ATTR_ID, id);
    }
}
