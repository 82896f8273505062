/*
 * Stand-in for the team build platform (com.ibm.team.build.common.model): the phases of a build
 * in which a build configuration element takes part.
 */
package com.ibm.team.build.common.model;

public enum BuildPhase {
	PRE_BUILD, BUILD, POST_BUILD
}
