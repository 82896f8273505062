/*
 * Declares no members and extends nothing; only the type itself is declared.
 */
package com.ibm.team.projectmove.service;

public interface IProjectMoveProgressService {
}
