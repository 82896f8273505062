/*
 * Pairs a namespace prefix with its URL and offers ready-made pairs for the vocabularies used in
 * queries. Query writes each pair as "prefix=url" into the namespaces= parameter, and
 * getSparqlDeclaration gives the PREFIX form. The class keeps Object's equals, so Query's
 * duplicate checks compare instances by identity; reusing these constants avoids declaring the
 * same prefix twice.
 */
package com.ibm.rdm.repository.client.query.model;

public class QueryNamespace implements IQueryNamespace {

	public static final QueryNamespace DC = new QueryNamespace("dc", "http://purl.org/dc/terms/"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace NAV = new QueryNamespace("nav", "http://com.ibm.rdm/navigation#"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace JFS = new QueryNamespace("jfs", "http://galbenia.net/xmlns/properties/v0.6#"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace STYLE = new QueryNamespace("style", "http://schema.ibm.com/rdm/2008/attribute/style#"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace BASE = new QueryNamespace("b", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace ATTRIBUTE = new QueryNamespace("att", "http://schema.ibm.com/rdm/2008/Attribute#"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace RDFS = new QueryNamespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Same URL as RRM but under the prefix "links", so each prefix can be declared on its own.
	 */
	public static final QueryNamespace RRM_LINKS = new QueryNamespace("links", "http://www.ibm.com/xmlns/rrm/1.0/");
	public static final QueryNamespace WRAPPER = new QueryNamespace("wrapper", "http://galbenia.net/xmlns/alm/rm/Reference/v0.1#");
	public static final QueryNamespace JAZZ = new QueryNamespace("jazz", "http://galbenia.net/xmlns/foundation/1.0/"); //$NON-NLS-1$
	public static final QueryNamespace REQ = new QueryNamespace("req", "http://galbenia.net/xmlns/alm/rm/Requirement/v0.1#"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace BPMNEX = new QueryNamespace("bpmnex", "http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1#"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace BPMN20 = new QueryNamespace ("bpmn20","http://www.omg.org/bpmn20#"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Uses its own "rrm" prefix, so it can be declared in the same query as BPMN20.
	 */
	public static final QueryNamespace RRM = new QueryNamespace ("rrm","http://www.ibm.com/xmlns/rrm/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QueryNamespace COMMENTS_FEED = new QueryNamespace ("comFeed","http://com.ibm.rdm/commentsfeed#"); //$NON-NLS-1$ //$NON-NLS-2$
	
	public static final QueryNamespace RDF = new QueryNamespace ("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");


	/**
	 * Package-private and not final, so code in this package can change a pair after construction,
	 * shared constants included.
	 */
	String namespaceVariable;
	
	
	String namespaceUrl;
	
	
	public QueryNamespace(String variable, String url ) {
		this.namespaceVariable = variable;
		this.namespaceUrl = url;
	}

	/**
	 * Gives "PREFIX dc: <url>" followed by a newline for DC, with the namespace's URL in the angle
	 * brackets.
	 */
	public String getSparqlDeclaration() {
		return new StringBuilder ().append("PREFIX ").append(namespaceVariable).append(": <").append(namespaceUrl).append(">\n" ).toString();
	}

    /* (non-Javadoc)
     * @see com.ibm.rdm.repository.client.query.model.IQueryNamespace#getNamespaceVariable()
     */
    public String getNamespaceVariable() {
        return namespaceVariable;
    }

    /* (non-Javadoc)
     * @see com.ibm.rdm.repository.client.query.model.IQueryNamespace#getNamespaceUrl()
     */
    public String getNamespaceUrl() {
        return namespaceUrl;
    }
	
	

}
