/*
 * Contract for checking an object given as a string against the URL it was read from.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

public interface IObjectChecker {
	void checkObject(String obj, String urlBeingRead);
}
