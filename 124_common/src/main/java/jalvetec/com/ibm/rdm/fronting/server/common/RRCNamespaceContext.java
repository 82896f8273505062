package jalvetec.com.ibm.rdm.fronting.server.common;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import jalvetec.com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;

/**
 * NamespaceContext implementation for IBM RRC rdf models. Should be primed with
 * all the possible namespaces it may encounter.
 */
public class RRCNamespaceContext implements IRRCNamespaceContext {

    /**
     * Lazily created on the first getInstance call and shared afterwards; there is no
     * synchronization, so two threads racing on that first call can each build an instance.
     */
    private static RRCNamespaceContext INSTANCE = null;
    
    /**
     * The logger is obtained under the DescribeQueryResultsParser class name, so warnings from
     * this class show up under that category.
     */
    private static Log logger = LogFactory
            .getLog(DescribeQueryResultsParser.class);
    
    /**
     * One map holds both directions: prefix keys map to URIs and URI keys map to prefixes, so a
     * prefix spelled like some URI would collide with it.
     */
    private HashMap<String, String> namespaceMap = null; 

    /**
     * Private constructor. Call the public
     * <code>getInstance</code> method instead.
     */
    private RRCNamespaceContext() {
        // The map is filled once here and never changed afterwards.
        initMap();
    }

    /**
     * Returns an instance of <code>RRCNamespaceContext</code>.
     * 
     * @return an instance of <code>RRCNamespaceContext</code>.
     */
    public static RRCNamespaceContext getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RRCNamespaceContext();
        }
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("The prefix cannot be null.");
        }

        // Because the map is bidirectional, passing a URI here returns its prefix rather than
        // null.
        String namespaceURI = namespaceMap.get(prefix);
        // If the uri is unexpectedly null, but not the "" prefix,
        // we might miss something...
        if (namespaceURI == null && !prefix.equals("")) {
            // A miss on the empty prefix is expected and returns null silently; any other miss is
            // logged and still returns null.
            String warning = this.getClass().getCanonicalName()
                    + " :The namespace prefix "
                    + prefix
                    + " has no matching namespace URI.";
            // Hint that the prefix or map list isn't up-to-date.
            logger.warn(warning, new NullPointerException());
        }
        return namespaceURI;
    }

    /**
     * {@inheritDoc}
     */
    public String getPrefix(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException(
                    "The namespace uri cannot be null.");
        }

        // The same shared map is used, so passing a prefix here returns its URI.
        String prefix = namespaceMap.get(namespaceURI);
        // If the prefix is unexpectedly null, but not the "" uri,
        // we might miss something...
        if (prefix == null && !namespaceURI.equals("")) {
            // A miss on the empty URI returns null silently; any other miss is logged and still
            // returns null.
            String warning = this.getClass().getCanonicalName()
                    + " :The namespaceURI "
                    + namespaceURI
                    + " has no matching prefix.";
            // Hint that the prefix or map list isn't up-to-date.
            logger.warn(warning, new NullPointerException());
        }

        return prefix;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator getPrefixes(String namespaceURI) {
        // Not used in this implementation
        return null;
    }

    /**
     * Initializer for the namespace prefixes and their associated namespace
     * uri's. The IBM RRC set of namespace prefixes and namespaces have been
     * loaded into this map.
     */
    private void initMap() {
        // Entries are added in order, so a later putBiDirectional call overwrites whichever
        // direction it shares with an earlier one.
        namespaceMap = new HashMap<String, String>();
        
        // Note: putBiDirectional calls take these parameters (uri, prefix)
        
        putBiDirectional("http://www.w3.org/2005/Atom", "atom");
        putBiDirectional("http://www.omg.org/bpmn20", "bpmn20");
        putBiDirectional("http://purl.org/dc/elements/1.1/", "dc");
        putBiDirectional("http://purl.org/dc/terms/", "dcterms");
        putBiDirectional("http://www.telelogic.com/rdm/doors-syntax", "doors");
        putBiDirectional("http://xmlns.com/foaf/0.1/", "foaf");
        putBiDirectional("http://www.w3.org/TR/REC-html40", "h");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Actor/v0.1", "actor");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base");
        putBiDirectional("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "calm");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Collection/v1.0/", "rrmCollection");
        putBiDirectional("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "jd");
        putBiDirectional("http://galbenia.net/xmlns/indexing/v0.6", "jzindex");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Part/v0.1", "part");
        putBiDirectional("http://galbenia.net/xmlns/properties/v0.6#", "prop");
        putBiDirectional("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "jp");
        putBiDirectional("http://galbenia.net/xmlns/prod/jazz/process/0.6/", "jp06");
        // This repeats the "prop" entry above and leaves the map unchanged.
        putBiDirectional("http://galbenia.net/xmlns/properties/v0.6#", "prop");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#", "ref");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1", "requirement");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/RichText/v0.1", "rte");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1", "flow");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Sketch/v0.1", "sketch");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1", "story");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/UseCase/v0.1", "usecase");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1", "usecasecontext");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1", "ui");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/UserInterfaceDiagram/v0.1", "dgm");
        putBiDirectional("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/", "jfs");
        putBiDirectional("http://galbenia.net/xmlns/v0.6", "jrs");
        putBiDirectional("http://www.eclipse.org/gmf/runtime/1.0.1/notation", "notation");
        putBiDirectional("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "ds");
        putBiDirectional("http://open-services.net/xmlns/cm/1.0/", "oslc_cm");
        putBiDirectional("http://open-services.net/xmlns/discovery/1.0/", "oslc_disc");
        putBiDirectional("http://open-services.net/xmlns/qm/1.0/", "oslc_qm");
        putBiDirectional("http://www.w3.org/2002/07/owl#", "owl");
        putBiDirectional("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf");
        // This URI is given twice, so the next call replaces the uri->prefix entry. getPrefix for
        // it returns "attribute", while both "group" and "attribute" still resolve to the URI.
        putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute", "group");
        putBiDirectional("http://schema.ibm.com/rdm/2008/Attribute", "attribute");
        putBiDirectional("http://com.ibm.rdm/navigation#", "rrmNav");
        putBiDirectional("http://www.ibm.com/xmlns/rrm/1.0/", "rrm");
        putBiDirectional("http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/", "rrmResDesc");
        putBiDirectional("http://www.ibm.com/xmlns/rrm/reviews/1.0/", "rrmReview");
        putBiDirectional("http://www.ibm.com/xmlns/rrm/savedfilters/1.0/", "rrmSavedFilters");
        putBiDirectional("http://www.w3.org/1999/xhtml", "xhtml");
        putBiDirectional("http://www.w3.org/XML/1998/namespace", "xml");
        putBiDirectional("http://www.w3.org/2000/xmlns/", "xmlns");
        putBiDirectional("http://www.w3.org/2001/XMLSchema", "xsd");
    }

    /**
     * Puts key and value so they work both ways,
     * prefix->uri and uri->prefix
     */
    private void putBiDirectional(String uri, String prefix) {
        // The uri->prefix entry goes in first, so a later call with the same URI replaces the
        // prefix it maps to.
        namespaceMap.put(uri, prefix);
        namespaceMap.put(prefix, uri);
    }
}
