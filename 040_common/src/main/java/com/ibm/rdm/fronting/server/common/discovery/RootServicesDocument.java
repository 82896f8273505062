/*
 * Collects the descriptive fields of a server and renders them as an RDF/XML rootservices
 * document. Callers fill the fields through the setters, then call getRdfXmlString, which writes
 * the title, description, version values, a fixed RM catalog link and the infocenter root,
 * followed by the optional service entries. Values are concatenated into the markup as they are,
 * so an unset field appears as the text null.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.List;
import java.util.Map;

public class RootServicesDocument {

    private String dcTitle; // Human-readable identifier by which this entity is formally known or titled.
    private String dcDescription; // Human-readable description of the server
    /**
     * The three version fields below are emitted as oslc_rm:version, oslc_rm:majorVersion and
     * oslc_rm:buildVersion respectively; the setters do not check their format.
     */
    private String serverVersion;
    private String serverMajorVersion;
    private String buildVersion;
    private String url; // The URL to which "/rootservices" can be appended to yield the URL of an OSLC rootservices resource.
    private String infocenterRoot; // The Infocenter root URL.

    public void setTitle(String title) {
        this.dcTitle = title;
    }

    public String getTitle() {
        return this.dcTitle;
    }

    public void setDescription(String description) {
        this.dcDescription = description;
    }

    public String getDescription() {
        return this.dcDescription;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getServerVersion() {
        return this.serverVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getBuildVersion() {
        return this.buildVersion;
    }

    public void setServerMajorVersion(String serverMajorVersion) {
        this.serverMajorVersion = serverMajorVersion;
    }

    public String getServerMajorVersion() {
        return this.serverMajorVersion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setInfocenterRoot(String infocenterRoot) {
        this.infocenterRoot = infocenterRoot;
    }

    /**
     * Private because its only reader is getRdfXmlString, which puts the value into the
     * rdf:resource of jd:infocenterRoot.
     */
    private String getInfocenterRoot() {
        return this.infocenterRoot;
    }

    /**
     * Builds the whole document in one buffer and returns it; nothing is cached, so each call
     * reflects the current field values. The root element's rdf:about is url plus "/rootservices"
     * and the catalog link is url plus "/discovery/RMCatalog", so a url ending in a slash would
     * produce a double slash. Either argument may be null, which skips its section.
     */
    public String getRdfXmlString(Map<String, String> jfsServiceMap, List<String> discoveryOSLCServices) {
        StringBuffer xmlContent = new StringBuffer();
        xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                          "<rdf:Description\n" +
                          "\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
                          "\txmlns:dc=\"http://purl.org/dc/terms/\"\n" +
                          "\txmlns:oslc_rm=\"" + XmlNamespaces.OSLC_RM.getURL() + "\"\n" +
                          "\txmlns:jfs=\"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/\"\n" +
                          "\txmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\"\n" +
                          "\txmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\"\n" +
                          "\trdf:about=\"" + this.getUrl() + "/rootservices\">\n"
        );

        // Write out the dcTitle
        xmlContent.append("\t<dc:title>" + dcTitle + "</dc:title>\n");

        // Write out the dcDescription
        xmlContent.append("\t<dc:description>" + dcDescription + "</dc:description>\n");

        // Write out the serverMajorVersion
        xmlContent.append("\t<oslc_rm:majorVersion>" + this.getServerMajorVersion() + "</oslc_rm:majorVersion>\n");

        // Write out the serverVersion
        xmlContent.append("\t<oslc_rm:version>" + this.getServerVersion() + "</oslc_rm:version>\n");

        // Write out the buildVersion
        xmlContent.append("\t<oslc_rm:buildVersion>" + this.getBuildVersion() + "</oslc_rm:buildVersion>\n");

        // Write out static URLs for OSLC RM services
        xmlContent.append("\t<!-- Catalog of Requirements Management Service Providers on this server -->\n" +
                          "\t<oslc_rm:rmServiceProviders rdf:resource=\"" + this.getUrl() + "/discovery/RMCatalog\" />\n"
        );

        // Write out the infocenter root
        xmlContent.append("\t<!-- Infocenter -->\n" +
                          "\t<jd:infocenterRoot rdf:resource=\"" + this.getInfocenterRoot() + "\" />\n");

        // Write out the list of JFS service properties, if any
        if (discoveryOSLCServices != null) {
            // Each entry is written after a tab exactly as given, with no newline added, so every
            // string must be a complete XML fragment carrying its own line break.
            xmlContent.append("\n\t<!-- Available JFS Services -->\n");
            for (String prop : discoveryOSLCServices) {
                xmlContent.append("\t" + prop);
            }
        }

                        // Write out the list of JFSServices, if any
        if (jfsServiceMap != null) {
            // Entries come out in the map's keySet iteration order, so a LinkedHashMap keeps
            // insertion order while a HashMap gives no fixed order.
            xmlContent.append("\n\t<!-- Deprecated JFS Service elements -->\n");
            for (String key : jfsServiceMap.keySet()) {
                String value = jfsServiceMap.get(key);
                // Builds one empty element per entry: key "a" with value "b" becomes a tab, then
                // <jfs:service name="a" url="b"/>, then a newline.
                xmlContent.append("\t");
                xmlContent.append("<jfs:service");
                xmlContent.append(" ");
                xmlContent.append("name=\"");
                xmlContent.append(key);
                xmlContent.append("\"");
                xmlContent.append(" ");
                xmlContent.append("url=\"");
                xmlContent.append(value);
                xmlContent.append("\"");
                xmlContent.append("/>");
                xmlContent.append("\n");
            }
        }

        // Closes the root element opened in the header, after a blank line.
        xmlContent.append("\n");
        xmlContent.append("</rdf:Description>\n");

        return xmlContent.toString();
    }
}
