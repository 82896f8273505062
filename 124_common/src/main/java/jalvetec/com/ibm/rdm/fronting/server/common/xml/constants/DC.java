/*
 * Names the Dublin Core terms namespace, its prefix, and the local names of the title,
 * description, contributor, creator, identifier and date properties that the document readers look
 * up.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.constants;

public interface DC {

	final String NAMESPACE = "dcterms";
	final String NAMESPACE_URI = "http://purl.org/dc/terms/";
	
	final String TITLE = "title";
	final String DESCRIPTION = "description";
	final String CONTRIBUTOR = "contributor";
	final String CREATOR = "creator";
	final String IDENTIFIER = "identifier"; //$NON-NLS-1$
	final String MODIFIED = "modified"; //$NON-NLS-1$
	final String CREATED = "created";	
}
