/*
 * Holds the HTTP headers and parameters for one internal request and never changes them after
 * construction. The constructors are package-private, so only this package can build one. Either
 * getter can return null, so callers must check both. The array constructor keeps the caller's
 * array as it is, and getHeaders returns that same array, so later changes to it show through.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import org.apache.http.Header;
import org.apache.http.params.HttpParams;

public class RqInternalRequestPacket 
{
    private final Header[] headers;
    private final HttpParams params;
    
    RqInternalRequestPacket( Header[] headers, HttpParams params )
    {
        this.headers = headers;
        this.params = params;
    }
    
    RqInternalRequestPacket( Header[] headers )
    {
        this.headers = headers;
        this.params = null;
    }
    
    RqInternalRequestPacket( Header header, HttpParams params )
    {
        // A missing header, or one whose name and value are both null, is stored as a null array
        // rather than a one-element array. For example, a header with a null name and a null value
        // gives getHeaders() == null.
        if ( header == null || ( header.getName() == null && header.getValue() == null ) )
        {
            this.headers = null;
        }
        else
        {
            this.headers = new Header[] { header };
        }
        this.params = params;
    }
        
    RqInternalRequestPacket(HttpParams params)
    {
        this.headers = null;
        this.params = params;
    }

    RqInternalRequestPacket( Header header )
    {
        if ( header == null || ( header.getName() == null && header.getValue() == null ) )
        {
            this.headers = null;
        }
        else
        {
            this.headers = new Header[] { header };
        }
        this.params = null;
    }
    
    public Header[] getHeaders()
    {
        return headers;
    }

    public HttpParams getParams()
    {
        return params;
    }
}
