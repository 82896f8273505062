package com.ibm.team.repository.common.transport.internal.services;

/**
 * The answer of a remote team service call as it travels in the body of the message: the
 * service interface, the method and the return value. The return value is kept in its encoded
 * form (the <code>returnValue</code> element of an XML message, or the <code>returnValue</code>
 * object of a JSON message) until the receiver decodes it for the method's return type; see
 * {@link com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller}.
 */
public class Response {

    private String method;
    private String interfaceName;
    /**
     * Typed Object because the encoded form depends on the message format.
     */
    private Object returnValue;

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
     * @return the encoded return value (an org.w3c.dom.Element or a JSON object), or null when the
     *         message holds none
     */
    public Object getReturnValue() {
        return returnValue;
    }

    /**
     * The value's type is not checked here; whoever decodes it has to handle both the XML element
     * and the JSON form, and null.
     */
    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }
}
