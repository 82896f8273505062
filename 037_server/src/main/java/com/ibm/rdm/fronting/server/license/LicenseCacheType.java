/*
 * Names the cache region that holds users whose license check has passed; the key string
 * identifies the region and INSTANCE is the shared object used for lookups.
 */
package com.ibm.rdm.fronting.server.license;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;

public class LicenseCacheType extends SimpleCacheType
{
    public static String LICENSE_KEY = "RDM_LICENSE_CACHE"; //$NON-NLS-1$
    public static LicenseCacheType INSTANCE = new LicenseCacheType();

    @SuppressWarnings("unchecked")
    @Override
	public String getTypeKey()
    {
        return LICENSE_KEY;
    }


}
