/*
 * Collects, while a SAX parser walks a service document, a map from each service element's name
 * attribute to its url attribute. It also records the majorVersion and version attributes of the
 * GlobalServiceDocument element. Read getServices and getServerVersions only after parsing
 * finishes.
 */
package com.ibm.rdm.fronting.server.common.services;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXProjectServiceDocumentHandler extends DefaultHandler
{

    private String currentName;

    private String currentUrl;

    private Map<String, String> services = new HashMap<String, String>();

    private String majorVersion;

    private String version;

    public void startElement( String uri, String localName, String name, Attributes attributes )
        throws SAXException
    {
        // Matched by qualified name, so only an unprefixed or jfs-prefixed service element counts.
        if ( "service".equals( name ) || "jfs:service".equals( name ) )
        {
            currentName = attributes.getValue( "name" ); //$NON-NLS-1$
            currentUrl = attributes.getValue( "url" ); //$NON-NLS-1$
        }
        else if ( "GlobalServiceDocument".equals( name ) )
        {
            majorVersion = attributes.getValue( "majorVersion" ); //$NON-NLS-1$
            version = attributes.getValue( "version" ); //$NON-NLS-1$
        }
    }

    public void endElement( String uri, String localName, String name )
    {
        if ( "service".equals( name ) || "jfs:service".equals( name ) )
        {
            // A repeated name replaces the earlier url; a service without a name attribute is
            // stored under a null key.
            services.put( currentName, currentUrl );
            currentName = null;
            currentUrl = null;
        }
    }

    public Map<String, String> getServices()
    {
        return this.services;
    }

    public String[] getServerVersions()
    {
        // Both entries are null when no GlobalServiceDocument element was seen.
        return new String[] { majorVersion, version };
    }

}
