/*
 * Declares no members; it serves only as a type to name.
 */
package com.ibm.rdm.fronting.server.core.internal;

public interface ISynchronisationService
{

}
