/*
 * Turns a class name into a new PubResourceBase instance by reflection, and reports lookup or
 * construction failures as PubTransformerClassException carrying only the original message.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PubTransformerClassLoader
{
    public static PubResourceBase getTransformer(String className) throws PubTransformerClassException
    {
        Class<?> transformer = null;
        try
        {
            transformer = Class.forName(className);
        }
        catch (ClassNotFoundException e1)
        {
            throw new PubTransformerClassException(e1.getMessage());
        }
        Constructor<?> allConstructors[] = transformer.getConstructors();
        try
        {
            // Calls the first public constructor with no arguments, so the class needs a public
            // no-argument constructor there; with no public constructor, index 0 throws
            // ArrayIndexOutOfBoundsException, and a non-PubResourceBase instance throws
            // ClassCastException, neither of which is wrapped.
            return (PubResourceBase) allConstructors[0].newInstance();
        }
        catch (IllegalArgumentException e)
        {
            throw new PubTransformerClassException(e.getMessage());
        }
        catch (InstantiationException e)
        {
            throw new PubTransformerClassException(e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            throw new PubTransformerClassException(e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            throw new PubTransformerClassException(e.getMessage());
        }
    }
}
