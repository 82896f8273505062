/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): a variable of a template (its name, access, default and value).
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEVariable extends RPEPropertyHolder {
}
