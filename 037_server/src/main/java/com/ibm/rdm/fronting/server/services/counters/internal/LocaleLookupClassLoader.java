/*
 * Lets lookups for English property files fall back to the base file. A resource ending in
 * _en.properties that the parent chain cannot find is retried under the same name ending in
 * .properties.
 */
package com.ibm.rdm.fronting.server.services.counters.internal;

import java.net.URL;

class LocaleLookupClassLoader extends ClassLoader {   
    private static final String EN_PROPERTIES_SUFFIX = "_en.properties"; //$NON-NLS-1$
    private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$
    
    LocaleLookupClassLoader( ClassLoader parent ) {
        super( parent );
    }

    @Override
    public URL getResource( String resName ) {
        URL resource = super.getResource( resName );

        // Example: a missing x_en.properties is retried as x.properties. Null and other names
        // return the parent's result.
        if( resource == null && resName != null && resName.endsWith( EN_PROPERTIES_SUFFIX ) ) {
            String withoutSuffix = resName.substring( 0, resName.length() - EN_PROPERTIES_SUFFIX.length() );
            String newResourceName = withoutSuffix + PROPERTIES_SUFFIX;
            resource = super.getResource( newResourceName );
        }

        return resource;
    }
}
