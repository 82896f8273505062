/*
 * Lists the XML namespaces the server works with. Each constant holds a namespace URI and the
 * short prefix to bind it to, and callers read them back through getURL and getPrefix.
 */
package com.ibm.rdm.fronting.server.common;

/**
 * Contains information about commonly used xml namespaces
 * 
 */
public enum XmlNamespaces {
    /**
     * Constructor arguments take the URI first, then the prefix. Some URIs end in '/' and others
     * in '#', and that ending is part of the namespace, so copy it exactly when adding a constant.
     */
    Dc("http://purl.org/dc/elements/1.1/", "dc"),
    DcTerms("http://purl.org/dc/terms/", "dcterms"),
    Foaf("http://xmlns.com/foaf/0.1/", "foaf"),
    Html40("http://www.w3.org/TR/REC-html40", "h"),
    Jfs("http://galbenia.net/xmlns/foundation/1.0/", "jfs"),
    JfsPresentation("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "jp"),
    Rdf("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"),
    Rdfs("http://www.w3.org/2000/01/rdf-schema#", "rdfs"),
    RRMLogging("http://com.ibm.rdm/xmlns/rrm/logging#", "rrmLog"),
    RRMMultiRequest("http://com.ibm.rdm/multi-request#", "rrmMulti"),
    RRMNavigation("http://com.ibm.rdm/navigation#", "rrmNav"),
    RRMReviews("http://www.ibm.com/xmlns/rrm/reviews/1.0/", "rrmReview"),
    RRMSavedFilters("http://www.ibm.com/xmlns/rrm/savedfilters/1.0/", "rrmSavedFilters"),
    RRMResourceDescriptor("http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/", "rrmResDesc"),
    RRMAttributeGroup("http://schema.ibm.com/rdm/2008/Attribute#", "rrmAttributeGroup"),    
    OSLC_RM("http://open-services.net/xmlns/rm/1.0/", "oslc_rm"),
    CALM("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "calm"),
	/**
	 * The semicolon after this constant closes the constant list, so new constants go above it.
	 */
	RRMBase("http://www.ibm.com/xmlns/rrm/1.0/", "rrm"); 
    
    /**
     * Both fields are final and set once in the constructor, so a constant's URI and prefix never
     * change at run time.
     */
    private final String url;
    private final String prefix;

    XmlNamespaces(String url, String prefix) {
        this.prefix = prefix;
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public String getPrefix() {
        return prefix;
    }

}
