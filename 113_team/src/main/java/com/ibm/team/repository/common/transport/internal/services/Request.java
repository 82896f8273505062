package com.ibm.team.repository.common.transport.internal.services;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A call of a remote team service as it travels in the body of the message: the service
 * interface, the method and the arguments. The arguments are kept in their encoded form (one
 * <code>parameters</code> element each, in the order of the method's parameters) until the
 * receiver knows the method's parameter types; see
 * {@link com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller}.
 */
public class Request {

    private String method;
    private String interfaceName;
    /**
     * Final and handed out as is by getParameters, so the sender fills it in place; the element
     * order has to match the method's parameter order.
     */
    private final List<Element> parameters = new ArrayList<Element>();

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @return the name of the service interface
     */
    public String getInterface() {
        return interfaceName;
    }

    public void setInterface(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * @return the encoded arguments, one element per parameter of the method; a live list
     */
    public List<Element> getParameters() {
        return parameters;
    }
}
