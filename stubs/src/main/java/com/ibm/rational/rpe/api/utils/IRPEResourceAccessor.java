/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): reads the resources of a document specification (templates, images ...) for the
 * engine on the host application's behalf. The stand-in engine reads none, so the type has no members.
 */
package com.ibm.rational.rpe.api.utils;

public interface IRPEResourceAccessor {
}
