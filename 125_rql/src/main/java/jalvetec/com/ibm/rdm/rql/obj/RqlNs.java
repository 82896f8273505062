/*
 * Pairs each namespace prefix with its URI for the query vocabulary, result sets, Dublin Core
 * terms and RDF.
 */
package jalvetec.com.ibm.rdm.rql.obj;

public class RqlNs {
	public static final String RQL_NAMESPACE_PREFIX = "rql";
	public static final String RQL_NAMESPACE = "http://www.ibm.com/xmlns/rdm/rql/";
	public static final String RQL_RESULT_NAMESPACE_PREFIX = "rs";
	public static final String RQL_RESULT_NAMESPACE = "http://www.w3.org/2001/sw/DataAccess/tests/result-set#";
	public static final String DC_TERMS_NAMESPACE_PREFIX = "dcterms";
	public static final String DC_TERMS_NAMESPACE = "http://purl.org/dc/terms/";
	public static final String RDF_NAMESPACE_PREFIX = "rdf";
	/**
	 * Same value as RdfObj.TYPE_P without its trailing "type" local name.
	 */
	public static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
}
