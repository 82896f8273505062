/*
 * Declares no members and extends nothing; only the type itself is declared.
 */
package com.ibm.team.projectmove.internal.handler;

public interface IProjectMoveLinkHandler {
}
