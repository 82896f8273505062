/*
 * Common contract for one recorded change: the affected resource and property URIs.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

public interface IRDFChange {
	
	String getResourceUri();
	
	String getPropertyUri();

}
