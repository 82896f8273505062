/*
 * Gathers the namespace prefix and URI, element names and attribute names of one
 * service-description vocabulary as string constants. Interface fields are implicitly public,
 * static and final, so the repeated modifiers change nothing.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc.constants;

public interface OSLC_CM {
    public static final String NAMESPACE = "oslc_cm";
    public static final String NAMESPACE_URI = "http://open-services.net/xmlns/cm/1.0/";

    public static final String SERVICE_DESCRIPTOR = "ServiceDescriptor";
    public static final String ICON = "icon";

    public static final String CHANGE_REQUESTS = "changeRequests";
    public static final String FACTORY = "factory";
    public static final String SIMPLE_QUERY = "simpleQuery";
    public static final String SELECTION_DIALOG = "selectionDialog";
    public static final String CREATION_DIALOG = "creationDialog";

    public static final String URL = "url";

    public static final String SERVICE_PROVIDERS = "cmServiceProviders";

    /**
     * Attribute names, kept apart from the element names above. hintWidth and hintHeight are only
     * names here, and this interface fixes no unit or range for their values.
     */
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_ATTENDED = "attended";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_HINT_WIDTH = "hintWidth";
    public static final String ATTR_HINT_HEIGHT = "hintHeight";
    public static final String ATTR_LABEL = "label";
    public static final String ATTR_COLLREF = "collref";
}
