/*
 * Describes a property value change whose old and new values are strings.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

public interface IRDFPropertyValueChange extends IRDFChange {

	String getFrom();
	
	String getTo();
}
