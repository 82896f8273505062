/*
 * The two kinds of structural change: a property was added or deleted.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

public enum RDFStructureChangeType {
	Added,
	Deleted,
}
