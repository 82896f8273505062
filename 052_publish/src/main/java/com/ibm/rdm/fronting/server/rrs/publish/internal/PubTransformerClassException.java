/*
 * Checked exception raised by PubTransformerClassLoader when a named transformer class cannot be
 * found or instantiated; the loader supplies only a message.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

public class PubTransformerClassException extends Exception
{

    private static final long serialVersionUID = -6129797755073409640L;

    public PubTransformerClassException()
    {
    }

    public PubTransformerClassException(String message)
    {
        super(message);
    }

    public PubTransformerClassException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PubTransformerClassException(Throwable cause)
    {
        super(cause);
    }

}
