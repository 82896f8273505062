/*
 * Static helpers that wrap a string, Reader, File, InputStream or classpath resource in a
 * StreamSource for XML transformation; the string and classpath variants delegate to the reader
 * and stream variants.
 */
package com.ibm.rqm.xml.source;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

/**
 * A utility class for creating {@link StreamSource} objects from various types of input.
 */
public final class Sources
{
    /**
     * Private constructor: the class offers only static methods.
     */
    private Sources() { super(); }
    
    public static StreamSource fromString(String string)
    {
        return (Sources.fromReader(new StringReader(string)));
    }
    
    public static StreamSource fromReader(Reader reader)
    {
        return (new StreamSource(reader));
    }
    
    public static StreamSource fromFile(File file)
    {
        return (new StreamSource(file));
    }
    
    /**
     * Uses the loader that loaded Sources itself, so the resource must be visible to it.
     */
    public static StreamSource fromClasspath(String classpathResource)
    {
        return (Sources.fromClasspath(classpathResource, Sources.class.getClassLoader()));
    }
    
    public static StreamSource fromClasspath(String classpathResource, ClassLoader classLoader)
    {
        // getResourceAsStream gives null for a missing resource, and that null is wrapped as it
        // is.
        return (Sources.fromInputStream(classLoader.getResourceAsStream(classpathResource)));
    }
    
    public static StreamSource fromInputStream(InputStream inputStream)
    {
        return (new StreamSource(inputStream));
    }
}
