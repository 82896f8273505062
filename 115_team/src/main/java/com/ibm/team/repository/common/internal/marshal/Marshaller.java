package com.ibm.team.repository.common.internal.marshal;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Writes objects to streams in one form (XML, JSON...) and reads them back. A null charset means
 * UTF-8.
 */
public interface Marshaller {

    /**
     * The kind of form this marshaller writes and reads.
     */
    MarshallerType getMarshallerType();

    /**
     * Same as the charset form with a null charset, that is UTF-8.
     */
    void marshalObjectToOutputStream(Object object, OutputStream out) throws MarshallingException;

    void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset) throws MarshallingException;

    /**
     * @param requestingConfiguration the component versions (component id to version) of the
     *        client the object is written for, or null
     */
    void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset,
            Map<String, String> requestingConfiguration) throws MarshallingException;

    /**
     * Reads one object written by the same kind of marshaller; a null charset means UTF-8 here
     * too.
     */
    Object demarshalInputStreamToObject(InputStream in) throws MarshallingException;

    Object demarshalInputStreamToObject(InputStream in, Charset charset) throws MarshallingException;

    /**
     * The text form of a single attribute value.
     */
    String marshalAttributeValue(Object value) throws MarshallingException;
}
