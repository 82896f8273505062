package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Writes single attribute values as text: a UUID as its string form, a date or timestamp as an
 * ISO 8601 date-time in UTC with milliseconds, an enumeration value as its literal, anything else
 * as its string form. Reading text back is not possible without the attribute's type.
 */
public class AttributeValueMarshaller extends AbstractMarshaller {

    /**
     * Reported as JSON, but the factory returns the JSON marshaller for that kind and this one
     * only by value class.
     */
    public MarshallerType getMarshallerType() {
        return MarshallerType.JSON_LITERAL;
    }

    public void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset,
            Map<String, String> requestingConfiguration) throws MarshallingException {
        try {
            out.write(toText(object).getBytes(charsetOrDefault(charset)));
            out.flush();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    /** The text read, as a string. */
    public Object demarshalInputStreamToObject(InputStream in, Charset charset) throws MarshallingException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream; read returns -1 only there.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            // Decoded only after every byte is in, so a multibyte character split across two
            // buffers is not broken.
            return new String(bytes.toByteArray(), charsetOrDefault(charset));
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof UUID) {
            return ((UUID) value).getUuidValue();
        }
        if (value instanceof Date) {
            // A new format per call, as SimpleDateFormat is not thread-safe. Example: new Date(0)
            // gives 1970-01-01T00:00:00.000Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
            format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
            return format.format((Date) value);
        }
        // Tested after UUID and Date; an enumeration value is written by its literal, not by its
        // name.
        if (value instanceof Enumerator) {
            return ((Enumerator) value).getLiteral();
        }
        return String.valueOf(value);
    }
}
