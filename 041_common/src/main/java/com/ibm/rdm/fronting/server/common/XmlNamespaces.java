package com.ibm.rdm.fronting.server.common;

/**
 * Common Namespace enum for the URL and prefix
 *
 */
public enum XmlNamespaces {
	/**
	 * Atom Namespace.
	 */
	Atom("http://www.w3.org/2005/Atom",							"atom"),
	
	/**
	 * DC namespace
	 */
	Dc("http://purl.org/dc/elements/1.1/", 						 "dc"),
	
	/**
	 * DCTerms namespace
	 */
	
	DcTerms("http://purl.org/dc/terms/",	 					"dcterms"),
	
	/**
	 * Foaf namespace
	 */
	Foaf("http://xmlns.com/foaf/0.1/",             				"foaf"),
	
	/**
	 * HTML 4.0 namespace
	 */
	Html40("http://www.w3.org/TR/REC-html40",            		"h"),
	
	/**
	 * Jfs namespace
	 */
	Jfs("http://galbenia.net/xmlns/foundation/1.0/",                "jfs"),
	
	/**
	 * Jfs ui namespace
	 */
	JfsUi("http://galbenia.net/ns/ui#",                              "ju"),
	
	/**
	 * Jfs ui Entry namespace
	 */
	JsfUiEntry("http://galbenia.net/ns/ui/entry#",						"juentry"),      
	
	/**
	 * JFS presentation namespace
	 */
	JfsPresentation("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "jp"),  
	
	/**
	 * JFS process 1.0 namespace 
	 */
	JfsProcess10("http://galbenia.net/xmlns/prod/jazz/process/1.0/", 		 "jp10"),
	
	/**
	 * JFS process namespace
	 */
	JfsProcess("http://galbenia.net/xmlns/prod/jazz/process/0.6/",  "jp06"),  
	
	/**
	 * JFS discovery namespace
	 */
	JfsDiscovery("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/",  "jd"),  
	
	/**
	 * Fronting application process namespace
	 */
	FrontingProcess("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "fp"), 
	
	/**
	 * OWL namespace
	 */
	OWL("http://www.w3.org/2002/07/owl#",  "owl"),
	
	/**
	 * RDF namespace
	 */
	Rdf("http://www.w3.org/1999/02/22-rdf-syntax-ns#",  "rdf"),
	 
	/**
	 * RDF Schema namespace
	 */
	Rdfs("http://www.w3.org/2000/01/rdf-schema#",  "rdfs"),
	
    /*
     * RRM collection namespace
     */
    RRMCollection("http://galbenia.net/xmlns/alm/rm/Collection/v1.0/", "rrmCollection"),
    
    /*
     * Logging details 
     */
    RRMLogging("http://com.ibm.rdm/xmlns/rrm/logging#", "rrmLog"),
    
    
    /*
     * Multi-request 
     */
    RRMMultiRequest("http://com.ibm.rdm/multi-request#", "rrmMulti"),
    
    /*
     * Navigation namespace
     */
    
    RRMNavigation("http://com.ibm.rdm/navigation#", "rrmNav"),
    
    /*
     * Reviews namespace
     */
    RRMReviews("http://www.ibm.com/xmlns/rrm/reviews/1.0/", "rrmReview"),
    
    /**
     * Terms namespace
     */
    RRCTerm("http://galbenia.net/xmlns/alm/rm/Term/v0.1", "term"),
    
    /**
     * RRM Saved Filters namespace
     */
    RRMSavedFilters("http://www.ibm.com/xmlns/rrm/savedfilters/1.0/", "rrmSavedFilters"),
    
    /*
     * Stored queries namespace
     */
    RRMStoredQueries("http://www.ibm.com/xmlns/rrm/storedqueries/1.0/","rrmStoredQueries"),
    
    /**
     * Resource Descriptor namespace
     */
    RRMResourceDescriptor("http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/", "rrmResDesc"),
    
    /**
     * RRM AttributeGroup namespace
     */
    RRMAttributeGroup("http://schema.ibm.com/rdm/2008/Attribute#", "rrmAttributeGroup"),

    /**
     * Project templates namespace
     */
    RMProjectTemplates("http://schema.ibm.com/rdm/projectTemplates#", "projectTemplates"),
		
	/**
	 * Constants below have no doc comments; each pairs a namespace URL with its usual prefix.
	 */
	Public_RM_10("http://www.ibm.com/xmlns/rm/public/1.0/", "public_rm_10"),
	  
	/**
	 * Shares the prefix "oslc_cm" with the 1.0 URI mapped in RRCNamespaceContext; the prefix alone
	 * does not tell the versions apart.
	 */
	OSLC_CM_20("http://open-services.net/xmlns/cm/2.0#", "oslc_cm"),
	
	OSLC_RM("http://open-services.net/xmlns/rm/1.0/", "oslc_rm"),
	/**
	 * OSLC_RM and OSLC_RM_20 share the prefix "oslc_rm", so a lookup by prefix over these values
	 * cannot pick one uniquely.
	 */
	OSLC_RM_20("http://open-services.net/ns/rm#", "oslc_rm"),
	OSLC_Core("http://open-services.net/ns/core#", "oslc"),
    
    CALM("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "calm"),
    
    // RRM Base URI 
    RRMBase("http://www.ibm.com/xmlns/rrm/1.0/", "rrm"),
    
    // RRM change events
    RRMEvents("http://www.ibm.com/xmlns/rrm/3.0/changeevents/", "rrmevents"),
    
    // RRM 3.0 Base
    RRS30("http://www.ibm.com/xmlns/rdm/rdf/", "rm"), 
    
    // RRM3.0 types
	RRS30Types("http://www.ibm.com/xmlns/rdm/types/", "rmTypes"), 
	
	/* xhtml namespace */
	XHTML("http://www.w3.org/1999/xhtml", "xhtml"),

	/**
	 * XS and Xsd are separate constants with different URLs and prefixes.
	 */
	XS("http://schema.w3.org/xs/", "xs"),
	Xsd("http://www.w3.org/2001/XMLSchema#", "xsd"),
	
	Rql("http://www.ibm.com/xmlns/rdm/rql/", "rql"),
	RRMViewData("http://com.ibm.rdm/viewdata#", "rrmViewdata"),
	RqlResult("http://www.w3.org/2001/sw/DataAccess/tests/result-set#", "rs"),
	RMAttrUris("http://www.ibm.com/xmlns/rdm/attributeuris/","rmattruris");
		
	private final String url;
	private final String prefix;

	/**
	 * Parameter order is url then prefix, matching every constant above.
	 */
	private XmlNamespaces(String url, String prefix) {
		this.prefix = prefix;
		this.url = url;
	}
	
	/**
	 * Returns the first constant, in declaration order, whose URL equals the argument exactly (no
	 * normalisation, trailing "#" or "/" matters); null if none matches. A null url throws
	 * NullPointerException.
	 */
	public static XmlNamespaces findByUrl(String url){
		for ( XmlNamespaces xmlNamespace : values()){
			if (url.equals(xmlNamespace.getURL())){
				return xmlNamespace;
			}
		}
		return null;
	}

	public String getURL() {
		return url;
	}

	public String getPrefix() {
		return prefix;
	}
	
	
	

}
