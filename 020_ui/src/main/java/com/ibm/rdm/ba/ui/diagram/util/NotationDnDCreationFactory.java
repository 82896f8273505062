/*
 * Creation factory that carries only a requested view type: getNewObject and getObjectType both
 * return null, and getViewType returns the type given at construction.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import org.eclipse.gef.requests.CreationFactory;

public class NotationDnDCreationFactory implements CreationFactory {

    protected Object type;

    public NotationDnDCreationFactory(Object requestedType) {
        type = requestedType;
    }

    public Object getNewObject() {
        return null;
    }

    public Object getObjectType() {
        return null;
    }

    public Object getViewType() {
        return type;
    }

}
