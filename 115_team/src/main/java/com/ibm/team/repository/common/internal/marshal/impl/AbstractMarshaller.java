package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the marshallers: the shorter forms of the operations pass UTF-8 and no requesting
 * configuration to the full forms.
 */
public abstract class AbstractMarshaller implements Marshaller {

    public void marshalObjectToOutputStream(Object object, OutputStream out) throws MarshallingException {
        // A null charset and null configuration stand for UTF-8 and no client configuration, so
        // subclasses only implement the four-argument form.
        marshalObjectToOutputStream(object, out, null, null);
    }

    public void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset) throws MarshallingException {
        marshalObjectToOutputStream(object, out, charset, null);
    }

    public Object demarshalInputStreamToObject(InputStream in) throws MarshallingException {
        return demarshalInputStreamToObject(in, null);
    }

    /**
     * Shared by all subclasses, so the text of an attribute value is the same whatever the
     * marshaller kind; it never throws.
     */
    public String marshalAttributeValue(Object value) {
        return AttributeValueMarshaller.toText(value);
    }

    /** The charset, UTF-8 for null. */
    protected static Charset charsetOrDefault(Charset charset) {
        return charset == null ? StandardCharsets.UTF_8 : charset;
    }

}
