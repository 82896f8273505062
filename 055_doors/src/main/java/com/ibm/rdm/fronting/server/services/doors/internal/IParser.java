/*
 * Parses a T from either a byte array or a stream.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import java.io.InputStream;

public interface IParser<T>
{
    public T parse(byte[] bs) throws Exception;
    public T parse(InputStream is) throws Exception;
}
