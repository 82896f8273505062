/*
 * Lists XML and RDF namespaces, each constant pairing a namespace URI with a short prefix that is
 * read back through getURL and getPrefix. Values are fixed when the enum class loads. The enum
 * offers no lookup by prefix or by URI, so finding a constant that way means iterating values().
 * Prefixes are not unique: OSLC_RM and OSLC_RM_20 both use oslc_rm, so a map keyed by prefix and
 * built from values() keeps whichever entry is put last.
 */
package jalvetec.com.ibm.rdm.fronting.server.common;

public enum XmlNamespaces{
	Atom (			"http://www.w3.org/2005/Atom","atom"		),
	Dc (			"http://purl.org/dc/elements/1.1/","dc"		),
	DcTerms (		"http://purl.org/dc/terms/", "dcterms"		),
	Foaf (			"http://xmlns.com/foaf/0.1/", "foaf"		),
	Html40 (		"http://www.w3.org/TR/REC-html40", "h"		),
	Jfs (			"http://galbenia.net/xmlns/foundation/1.0/", "jfs"),
	JfsUi (			"http://galbenia.net/ns/ui#","ju"),
	JfsPresentation(	"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/","jp"		),
	JfsProcess10 (	"http://galbenia.net/xmlns/prod/jazz/process/1.0/","jp10"		),
	JfsProcess (	"http://galbenia.net/xmlns/prod/jazz/process/0.6/","jp06"		),
	JfsDiscovery (	"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "jd"		),		
	FrontingProcess("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/","fp"),
	OWL	(			"http://www.w3.org/2002/07/owl#", "owl"		),
	Rdf (			"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"),
	Rdfs (			"http://www.w3.org/2000/01/rdf-schema#", "rdfs"),
	RRMCollection(	"http://galbenia.net/xmlns/alm/rm/Collection/v1.0/", "rrmCollection"),
	RRMLogging(		"http://com.ibm.rdm/xmlns/rrm/logging#","rrmLog" ),
	RRMMultiRequest("http://com.ibm.rdm/multi-request#", "rrmMulti"       ),
	RRMNavigation( 	"http://com.ibm.rdm/navigation#", "rrmNav"),
	RRMReviews( 	"http://www.ibm.com/xmlns/rrm/reviews/1.0/", "rrmReview" ),
	RRMSavedFilters("http://www.ibm.com/xmlns/rrm/savedfilters/1.0/", "rrmSavedFilters"),
	RRMResourceDescriptor("http://www.ibm.com/xmlns/rrm/resource/descriptor/1.0/", "rrmResDesc"),
	RRMAttributeGroup("http://schema.ibm.com/rdm/2008/Attribute#", "rrmAttributeGroup"),
	RMProjectTemplates("http://schema.ibm.com/rdm/projectTemplates#", "projectTemplates"),
	OSLC_CM_20(		"http://open-services.net/xmlns/cm/2.0#", "oslc_cm"		),
	OSLC_RM(		"http://open-services.net/xmlns/rm/1.0/", "oslc_rm"  ), // older spec
	/**
	 * This constant shares its prefix with OSLC_RM, so the prefix alone cannot tell the two specs
	 * apart; compare URIs instead.
	 */
	OSLC_RM_20(		"http://open-services.net/ns/rm#", "oslc_rm"		),  // newer spec
	OSLC_Core(		"http://open-services.net/ns/core#", "oslc"		),  // generic oslc from newer spec
	CALM (			"http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "calm"),
	RRMBase("http://www.ibm.com/xmlns/rrm/1.0/", "rrm"),
	RRMEvents	("http://www.ibm.com/xmlns/rrm/3.0/changeevents/", "rrmevents"),
	RRS30("http://www.ibm.com/xmlns/rdm/rdf/","rm"),
	RRS30Types("http://www.ibm.com/xmlns/rdm/types/","rmTypes"),
	XHTML(			"http://www.w3.org/1999/xhtml", "xhtml"		),
	XS(				"http://schema.w3.org/xs/", "xs"		),
	Xsd(			"http://www.w3.org/2001/XMLSchema#", "xsd" ),
	Rql(		"http://www.ibm.com/xmlns/rdm/rql/", "rql" ),
	RqlResult(	"http://www.w3.org/2001/sw/DataAccess/tests/result-set#", "rs" )
	;
	
	private final String url;
	private final String prefix;
	
	/**
	 * Enum constructors are implicitly private, and each field is assigned once here per constant.
	 */
	XmlNamespaces(String url, String prefix){
		this.prefix = prefix;
		this.url=url;
	}
	
	/**
	 * Returns the namespace URI exactly as given, including any trailing # or /.
	 */
	public String getURL() {
		return url;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	
}
