/*
 * Holds the prefix, URI and element names of one discovery vocabulary as string constants, with
 * the same prefix and URI values as OSLC.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc.constants;

public interface OSLC_DISC {
    public static final String NAMESPACE = "oslc_disc";
    public static final String NAMESPACE_URI = "http://open-services.net/xmlns/discovery/1.0/";
    
    public static final String DETAILS = "details";
    
    public static final String ENTRY = "entry";

    public static final String SERVICES = "services";
    public static final String SERVICE_PROVIDER = "ServiceProvider";
    public static final String SERVICE_PROVIDER_CATALOG = "ServiceProviderCatalog";
}
