/*
 * The two kinds of structural change: a property added or deleted.
 */
package com.ibm.rdm.fronting.server.common.diff;

public enum RDFStructureChangeType {
		Added,
		Deleted
}
