/*
 * Holds string constants for one XML vocabulary: its namespace prefix and URI, and the local names
 * for friend entries and root services.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs.constants;

/**
 * Constants for Jazz Discovery (JD).
 */
public interface JD {

	public static final String NAMESPACE = "jd"; //$NON-NLS-1$
	public static final String NAMESPAC_URI = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$
	public static final String FRIENDS = "friends";
	public static final String FRIEND = "Friend";
	public static final String ROOT_SERVICES = "rootServices";
}
