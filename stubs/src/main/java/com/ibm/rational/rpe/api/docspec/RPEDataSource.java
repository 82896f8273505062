/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): a data source of a template (its name, URI and credentials).
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEDataSource extends RPEPropertyHolder {
}
