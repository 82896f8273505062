/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the metadata of a document specification (client, output locale ...).
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEMetadata extends RPEPropertyHolder {
}
