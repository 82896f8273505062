/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): a document the engine produced (its path).
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEResult extends RPEPropertyHolder {
}
