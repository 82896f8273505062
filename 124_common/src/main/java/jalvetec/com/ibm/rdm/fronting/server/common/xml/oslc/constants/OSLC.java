package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc.constants;

/**
 * Holds namespace prefixes and URIs for two vocabularies, plus a few element names and one
 * hyphenated name, as string constants.
 */
public interface OSLC {
    /**
     * Has the same prefix and URI values as OSLC_DISC, so names taken from either interface
     * resolve to one namespace.
     */
    public static final String NAMESPACE = "oslc_disc";
    public static final String NAMESPACE_URI = "http://open-services.net/xmlns/discovery/1.0/";
    public static final String CORE_NAMESPACE_URI = "http://open-services.net/ns/core#";
    public static final String CORE_NAMESPACE = "oslc";
    public static final String OSLC_CORE_VERSION = "OSLC-Core-Version";

    public static final String DETAILS = "details";

    public static final String SERVICES = "services";
    public static final String SERVICE_PROVIDER = "ServiceProvider";

    public static final String USAGE = "usage";
}
