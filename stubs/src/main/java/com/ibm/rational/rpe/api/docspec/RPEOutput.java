/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): an output of a document (its type, path and settings).
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEOutput extends RPEPropertyHolder {
}
